package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action triggered when clicking
 * on validating fields precision button
 *
 */
public final class SetPrecisionListener implements ActionListener {
    /**
     * Application main window
     */
    private MainWindow owner;

    /**
     * SetPrecisionListener constructor
     *
     * @param newOwner Application main window
     */
    protected SetPrecisionListener(MainWindow newOwner) {
        owner = newOwner;
    }

    /**
     * Update of inherited method
     * <p>
     * Refresh view state and close precision dialog
     * </p>
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        // Each click refreshes the field state, disables the controls and then closes the dialog,
        // in that order; the precision combo keeps its selection.
        owner.refreshFieldState();
        owner.setControlsEnabled(false);

        owner.closeDialog();
    }
}
