package galnoza;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

/**
 * Action triggered when validating first line to read.
 * If ok, it opens the data source
 *
 */
public final class StartRunListener implements ActionListener {
    /**
     * Application main window
     */
    private MainWindow owner;

    /**
     * StartRunListener constructor
     *
     * @param newOwner Application window to get from
     */
    protected StartRunListener(MainWindow newOwner) {
        owner = newOwner;
    }

    /**
     * Update of inherited method
     * <p>
     * Start running header and lines reading
     * </p>
     */
    @Override
    public final void actionPerformed(final ActionEvent e) {
        String errorMessage = null;
        int value;

        try {
            // The same parse as the first line field, so empty text counts as an invalid number.
            value = Integer.parseInt(owner.firstLineField.getText());
            // Stored before the source is opened, so reading starts from this line.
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
            // no error -> launch header reading
            try {
                // A failure to open is shown, and date detection and the refresh do not run.
                MainWindow.etlTool.openDatasource(MainWindow.etlTool.lastFileRead);
            } catch (IOException fnfe) {
                // unable to open file
                owner.messageLabel.setText(fnfe.getMessage());
                return;
            }

            // Date detection runs after opening so it sees the newly read source.
            MainWindow.etlTool.detectDateFields();

            owner.refreshFieldState();
        }
    }
}
