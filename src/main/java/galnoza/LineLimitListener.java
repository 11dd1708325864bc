package galnoza;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action triggered when validating
 * number of lines to read in data source
 *
 */
public final class LineLimitListener implements ActionListener {
    /**
     * Application main window
     */
    private MainWindow owner;

    /**
     * LineLimitListener constructor
     *
     * @param newOwner Application main window
     */
    protected LineLimitListener(MainWindow newOwner) {
        owner = newOwner;
    }

    /**
     * Update of inherited method
     * <p>
     * Validates number of lines in data source
     * </p>
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        // Null means no error; the only non-null value ever set is "invalid number".
        String errorMessage = null;

        // text for errors -> start by no error
        if ((owner.everyXLinesField.getText() != null) && (!"".equals(owner.everyXLinesField.getText()))) {
            // Empty text is skipped, so everyXLines keeps its previous value rather than being
            // reset.
            try {
                // Zero and negatives parse and are stored as is, for example "-5"; "1.5" or text
                // with spaces throws.
                final int value = Integer.parseInt(owner.everyXLinesField.getText());

                // A valid value is stored even if the batch field below turns out invalid.
                MainWindow.etlTool.everyXLines = value;
            } catch (NumberFormatException nfe) {
                errorMessage = "invalid number";
                EtlRun.logAtLevel(2, "X lines error: ", errorMessage);
            }
        }

        // empty or number -> no error
        if ((owner.batchLinesField.getText() != null) && (!"".equals(owner.batchLinesField.getText()))) {
            // Empty text leaves batchLines unchanged.
            try {
                final int value = Integer.parseInt(owner.batchLinesField.getText());

                MainWindow.etlTool.batchLines = value;
            } catch (NumberFormatException nfe) {
                // An error in either field disables the button; a valid batch value does not clear
                // an error from the first field.
                errorMessage = "invalid number";
                EtlRun.logAtLevel(2, "Batch lines error: ", errorMessage);
            }
        }

        // when error -> disable button and display message
        if ((errorMessage != null) && (errorMessage.contains("invalid number"))) {
            // number not okay -> do not allow to continue
            owner.getActionButton().setEnabled(false);

            owner.messageLabel.setText(errorMessage);
            owner.messageLabel.setFont(owner.font);
            owner.messageLabel.setForeground(Color.RED);
        } else {
            // no error -> message empty and enabled command
            owner.getActionButton().setEnabled(true);

            // Clearing the message also covers both fields being empty.
            owner.messageLabel.setText("");
        }
    }
}
