/*
 * Runs when the options page is left. It saves the unique-index choice and the every-x-lines and
 * batch-lines counts to the shared tool. It then rebuilds the owner's panels into a
 * script-creation page with a table-name field and a creation-mode combo. A non-numeric count
 * stops the move and keeps the current page with a red message. On the new page, Back runs
 * ContinueListener and Continue runs NameSetupListener; the table-name field and mode combo stay
 * on the owner for later steps.
 */
package galnoza;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public final class ScriptCreationListener implements ActionListener {

    private MainWindow owner;

    protected ScriptCreationListener(MainWindow owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {

        String[] scriptCreationMode = { "none", "complete", "no date",
                "no entity", "no date and entity" };
        String errText = null;
 
        // Only the exact texts "yes" and "no" change the setting; any other selection leaves the
        // unique-index flag as it was.
        if ("yes".equals(owner.uniqueCombo.getSelectedItem().toString())) {
            EtlTool.setUniqueIndex(true);
            EtlRun.logAtLevel(1, "We need unique data lines ",
                    owner.uniqueCombo.getSelectedItem().toString());
        }
        
        if ("no".equals(owner.uniqueCombo.getSelectedItem().toString())) {
            EtlTool.setUniqueIndex(false);
            EtlRun.logAtLevel(1, "We don't need unique date lines ",
                    owner.uniqueCombo.getSelectedItem().toString());
        }

        // Parse every x lines
        if (owner.everyXLinesField.getText() != null
                && !"".equals(owner.everyXLinesField.getText())) {
            // A value such as "12a" makes parseInt throw, so errText is set and nothing is stored
            // for this field.
            try {
                int number = Integer.parseInt(owner.everyXLinesField
                        .getText());
                MainWindow.etlTool.everyXLines = number;
            } catch (NumberFormatException ne) {
                errText = "invalid number";
                EtlRun.logAtLevel(2, "X lines error: ", errText);
            }
        }

        // Batch lines
        if (owner.batchLinesField.getText() != null
                && !"".equals(owner.batchLinesField.getText())) {
            // This count is parsed independently of the first one: if every-x-lines is valid but
            // batch lines is "abc", everyXLines is already stored when the page refuses to move
            // on.
            try {
                int number = Integer.parseInt(owner.batchLinesField
                        .getText());
                MainWindow.etlTool.batchLines = number;
            } catch (NumberFormatException ne) {
                errText = "invalid number";
                EtlRun.logAtLevel(2, "Batch lines error: ", errText);
            }
        }

        // Any parse failure returns before the panels are cleared, so the user stays on the
        // current page with its inputs intact.
        if (errText != null && errText.contains("invalid number")) {
            owner.getActionButton().setEnabled(false);
            owner.messageLabel.setText(errText);
            owner.messageLabel.setFont(owner.font);
            owner.messageLabel.setForeground(Color.RED);
            return;
        }

        owner.window.setTitle("Script creation");

        // Top panel
        owner.topPanel.removeAll();
        // The grid has four rows of two cells: each of the two help texts is paired with an empty
        // label, then come the table-name label and field, then the mode label and combo.
        owner.topLayout.setRows(4);
        owner.topLayout.setColumns(2);
        owner.topPanel.setLayout(owner.topLayout);

        JLabel scriptCreationLabel1 = new JLabel(
                "Here you can define the creation of a SQL script for inserts");
        scriptCreationLabel1.setFont(owner.font);
        scriptCreationLabel1.setForeground(Color.BLACK);
        owner.topPanel.add(scriptCreationLabel1);
        // dummy label
        owner.topPanel.add(new JLabel(""));

        JLabel scriptCreationLabel2 = new JLabel(
                "You can leave table name empty to use EtlTool name as table");
        scriptCreationLabel2.setFont(owner.font);
        scriptCreationLabel2.setForeground(Color.BLACK);
        owner.topPanel.add(scriptCreationLabel2);
        // dummy label
        owner.topPanel.add(new JLabel(""));

        JLabel tableNameLabel = new JLabel(
                "You can define a table name for creation script:");
        tableNameLabel.setFont(owner.font);
        tableNameLabel.setForeground(Color.BLACK);
        owner.topPanel.add(tableNameLabel);

        // The field and the combo are created only the first time, so coming back to this page
        // shows the previous table name and mode.
        if (owner.tableNameField == null) {
            owner.tableNameField = new JTextField("");
        }
        owner.tableNameField.setFont(owner.font);
        owner.tableNameField.setForeground(Color.BLUE);
        owner.topPanel.add(owner.tableNameField);

        // Script creation mode
        JLabel creationModeLabel = new JLabel("Script creation mode:");
        creationModeLabel.setFont(owner.font);
        creationModeLabel.setForeground(Color.BLACK);
        owner.topPanel.add(creationModeLabel);

        if (owner.modeCombo == null) {
            owner.modeCombo = new JComboBox<String>(scriptCreationMode);
        }
        owner.modeCombo.setFont(owner.font);
        owner.modeCombo.setForeground(Color.BLUE);
        owner.topPanel.add(owner.modeCombo);

        // Bottom panel
        owner.bottomPanel.removeAll();
        owner.bottomLayout.setRows(1);
        owner.bottomLayout.setColumns(4); // for back button, label,
                                        // info label, continue button
        owner.bottomPanel.setLayout(owner.bottomLayout);

        // Go back to previous page button item
        owner.backButton.removeActionListener(owner.backListener);
        owner.backListener = new ContinueListener(owner);
        owner.backButton.addActionListener(owner.backListener);
        owner.backButton.setPreferredSize(new Dimension(125, 20));
        owner.backButton.setSize(125, 20);
        owner.backButton.setFont(owner.font);
        owner.backButton.setForeground(Color.BLUE);
        owner.backButton.setEnabled(true);
        owner.bottomPanel.add(owner.backButton);

        // dummy label
        owner.bottomPanel.add(new JLabel());

        // info label
        owner.infoLabel.setText("After setting creation script mode:");
        owner.infoLabel.setFont(owner.font);
        owner.infoLabel.setForeground(Color.BLACK);
        owner.bottomPanel.add(owner.infoLabel);

        // Continue button item
        owner.continueButton.removeActionListener(owner.continueListener);
        owner.continueListener = new NameSetupListener(owner);
        owner.continueButton.addActionListener(owner.continueListener);
        owner.continueButton.setText("Continue");
        owner.continueButton.setFont(owner.font);
        owner.continueButton.setForeground(Color.BLUE);
        owner.continueButton.setEnabled(true);
        owner.bottomPanel.add(owner.continueButton);

        owner.window.setVisible(true);
    }

}
