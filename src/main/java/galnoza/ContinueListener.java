package galnoza;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Closes the float precision dialog and rebuilds the window as the options page: unique index,
 * every x lines and lines per batch. Its Continue is ScriptCreationListener, which checks them.
 */
public final class ContinueListener implements ActionListener {

    private MainWindow owner;

    protected ContinueListener(MainWindow owner) {
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        owner.closeDialog();
        owner.window.setTitle("Options of EtlTool");

        // Top panel: one label and its control per row, then the message
        owner.topPanel.removeAll();
        owner.topLayout.setRows(4);
        owner.topLayout.setColumns(2);
        owner.topPanel.setLayout(owner.topLayout);

        // The controls are created once, so their values survive going back and forth.
        if (owner.uniqueCombo == null) {
            owner.uniqueCombo = new JComboBox<String>(new String[] {"no", "yes"});
            owner.everyXLinesField = new JTextField("");
            owner.everyXLinesField.addActionListener(new LineLimitListener(owner));
            owner.batchLinesField = new JTextField("");
            owner.batchLinesField.addActionListener(new LineLimitListener(owner));
        }
        addRow("Unique index on data lines:", owner.uniqueCombo);
        addRow("Read one line every x lines (empty or 0: all):", owner.everyXLinesField);
        addRow("Lines per batch (empty or 0: one):", owner.batchLinesField);
        owner.topPanel.add(new JLabel(""));
        owner.messageLabel.setText("");
        owner.topPanel.add(owner.messageLabel);

        // Bottom panel: Back to the fields page, Continue to the script creation page
        owner.bottomPanel.removeAll();
        owner.bottomLayout.setRows(1);
        owner.bottomLayout.setColumns(4);
        owner.bottomPanel.setLayout(owner.bottomLayout);

        owner.backButton.removeActionListener(owner.backListener);
        owner.backListener = new RefreshListener(owner);
        owner.backButton.addActionListener(owner.backListener);
        owner.backButton.setEnabled(true);
        owner.bottomPanel.add(owner.backButton);
        owner.bottomPanel.add(new JLabel(""));

        owner.infoLabel.setText("After setting options:");
        owner.infoLabel.setFont(owner.font);
        owner.infoLabel.setForeground(Color.BLACK);
        owner.bottomPanel.add(owner.infoLabel);

        owner.continueButton.removeActionListener(owner.continueListener);
        owner.continueListener = new ScriptCreationListener(owner);
        owner.continueButton.addActionListener(owner.continueListener);
        owner.continueButton.setText("Continue");
        owner.continueButton.setEnabled(true);
        owner.bottomPanel.add(owner.continueButton);

        owner.showPage();
    }

    private void addRow(String text, java.awt.Component control) {
        JLabel label = new JLabel(text);
        label.setFont(owner.font);
        label.setForeground(Color.BLACK);
        owner.topPanel.add(label);
        control.setFont(owner.font);
        control.setForeground(Color.BLUE);
        owner.topPanel.add(control);
    }
}
