/*
 * Rebuilds the float precision dialog from components held by MainWindow and shows it. The
 * precision panel is cleared and given a two-column row with a label and the precision combo. The
 * button panel is cleared and given a four-column row: set button, blank spacer, label and
 * continue button. Each opening replaces the button listeners, so the number of attached handlers
 * stays the same. The set button's listener refreshes field state, disables the controls and
 * closes the dialog.
 */
package galnoza;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Action triggered when clicking on change
 * precision button in main window
 *
 */
public final class ShowPrecisionPanelListener implements ActionListener {
    /**
     * Application main window
     */
    private MainWindow owner;

    /**
     * ShowPrecisionPanelListener constructor
     *
     * @param newOwner Application main window
     */
    protected ShowPrecisionPanelListener(MainWindow newOwner) {
        owner = newOwner;
    }

    /**
     * Update of inherited method
     * <p>
     * Refresh precision dialog with its listeners and show it
     * </p>
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        // Index 0 is "none" and the remaining choices are 1 to 6; these values are used only when
        // the combo is first created.
        String[] values = {
                "none", "1", "2", "3", "4", "5", "6"
        };
        JLabel precisionDescription;

        owner.precisionDialog.setTitle("Float precision");

        // go on with row
        owner.precisionPanel.removeAll();
        owner.precisionPanelLayout.setRows(1);
        owner.precisionPanelLayout.setColumns(2);
        owner.precisionPanel.setLayout(owner.precisionPanelLayout);

        //row with precision
        precisionDescription = new JLabel("Float precision in part formula:");

        precisionDescription.setFont(owner.font);
        precisionDescription.setForeground(Color.BLACK);

        owner.precisionPanel.add(precisionDescription);

        // The combo is built once and then reused, so a choice made before stays selected when the
        // dialog is opened again.
        if (owner.precisionCombo == null) {
            owner.precisionCombo = new JComboBox<>(values);
        }

        owner.precisionCombo.setFont(owner.font);
        owner.precisionCombo.setForeground(Color.BLUE);

        owner.precisionPanel.add(owner.precisionCombo);

        // go on with button panel
        owner.buttonPanel.removeAll();
        owner.buttonPanelLayout.setRows(1);
        // Four cells for the set button, the spacer, the label and the continue button, added
        // below in that order.
        owner.buttonPanelLayout.setColumns(4);
        owner.buttonPanel.setLayout(owner.buttonPanelLayout);

        // The old listener is detached before a new one is attached, so one click still runs one
        // handler after many openings.
        owner.setPrecisionButton.removeActionListener(owner.setPrecisionListener);
        owner.setPrecisionListener = new SetPrecisionListener(owner);
        owner.setPrecisionButton.addActionListener(owner.setPrecisionListener);
        owner.setPrecisionButton.setPreferredSize(new Dimension(125, 20));
        owner.setPrecisionButton.setSize(125, 20);
        owner.setPrecisionButton.setFont(owner.font);
        owner.setPrecisionButton.setForeground(Color.BLUE);

        owner.buttonPanel.add(owner.setPrecisionButton);
        // An empty label fills the second cell as a spacer.
        owner.buttonPanel.add(new JLabel());

        owner.afterPrecisionLabel.setText("After setting float precision:");
        owner.afterPrecisionLabel.setFont(owner.font);
        owner.afterPrecisionLabel.setForeground(Color.BLACK);

        owner.buttonPanel.add(owner.afterPrecisionLabel);

        // The continue listener is replaced the same way, so repeated openings do not stack
        // handlers.
        owner.continueButton.removeActionListener(owner.continueListener);
        owner.continueListener = new ContinueListener(owner);
        owner.continueButton.addActionListener(owner.continueListener);

        owner.continueButton.setText("Continue");
        owner.continueButton.setFont(owner.font);
        owner.continueButton.setForeground(Color.BLUE);
        // Continue is enabled each time the dialog opens, clearing a disabled state left by other
        // listeners such as the extra field name check.
        owner.continueButton.setEnabled(true);

        owner.buttonPanel.add(owner.continueButton);

        // The dialog is shown last, after both panels are filled.
        owner.precisionDialog.setVisible(true);
    }
}
