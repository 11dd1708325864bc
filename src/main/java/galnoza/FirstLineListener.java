package galnoza;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action triggered when validating
 * first line to read in data source
 *
 */
public final class FirstLineListener implements ActionListener {
    /**
     * Application main window
     */
    private MainWindow owner;

    /**
     * FirstLineListener constructor
     *
     * @param newOwner Application main window
     */
    protected FirstLineListener(MainWindow newOwner) {
        owner = newOwner;
    }

    /**
     * Update of inherited method
     * <p>
     * Validates first line to read
     * </p>
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        String errorMessage = null;

        // text for errors -> start by no error

        try {
            // Empty text throws and is reported as invalid, unlike the line limit fields, where
            // empty is ignored. Negatives are accepted.
            final int value = Integer.parseInt(owner.firstLineField.getText());

            // Stored only on a successful parse; on error the previous first line is kept.
            MainWindow.etlTool.firstLineToRead = value;

            EtlRun.logAtLevel(0, "First line to read: ", value);
        } catch (NumberFormatException nfe) {
            errorMessage = "invalid number";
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

            owner.messageLabel.setText("");
        }
    }
}
