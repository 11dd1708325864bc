package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action triggered when refreshing
 * view state in main window
 *
 */
public final class RefreshListener implements ActionListener {
    /**
     * Application main window
     */
    private MainWindow owner;

    /**
     * RefreshListener constructor
     *
     * @param newOwner Application main window
     */
    protected RefreshListener(MainWindow newOwner) {
        owner = newOwner;
    }

    /**
     * Update of inherited method
     * <p>
     * Refresh view
     * </p>
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        // Only the main window is used; the event is ignored, so this listener can be attached to
        // any action source.
        owner.refreshView();
    }
}
