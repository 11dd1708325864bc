package galnoza;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

/**
 * A click on a group row toggles its tick. The selection is then cleared, so that a second click
 * on the same row toggles it again.
 */
final class GroupSelectionListener implements ListSelectionListener {

    private final AddRemoveScreenAction screen;
    private final TableModel groups;

    GroupSelectionListener(AddRemoveScreenAction screen, TableModel groups) {
        this.screen = screen;
        this.groups = groups;
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        ListSelectionModel selection = (ListSelectionModel) event.getSource();
        int row = selection.getMinSelectionIndex();
        if (!event.getValueIsAdjusting() && row >= 0) {
            screen.toggleCell(groups, row, 1);
            SwingUtilities.invokeLater(selection::clearSelection);
        }
    }
}
