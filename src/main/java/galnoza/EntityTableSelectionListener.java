/*
 * Reacts to clicks in the entities table: once the selection settles on a row, it takes the entity
 * name from column 0, asks the screen to clear the group table and then select the groups for that
 * entity, and stores the name in the screen's frame.
 */
package galnoza;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

/**
 * A click on an entity ticks the groups it belongs to, and remembers its name for
 * SaveEntityGroupsListener.
 */
final class EntityTableSelectionListener implements ListSelectionListener {

    private final AddRemoveScreenAction screen;
    private final TableModel groups;
    private final TableModel entities;

    EntityTableSelectionListener(AddRemoveScreenAction screen, TableModel groups, TableModel entities) {
        this.screen = screen;
        this.groups = groups;
        this.entities = entities;
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        int row = ((ListSelectionModel) event.getSource()).getMinSelectionIndex();
        // getMinSelectionIndex gives -1 on an empty selection, and the adjusting events of a drag
        // are skipped, so the groups are reset once per settled choice.
        if (!event.getValueIsAdjusting() && row >= 0) {
            String entityName = entities.getValueAt(row, 0).toString();
            // Clearing first stops ticks from the entity chosen before from staying on.
            screen.clearSelections(groups);
            screen.selectGroupsForEntity(groups, entityName);
            screen.frame.entityName = entityName;
        }
    }
}
