/*
 * Drives the entity group screens of the wizard's menu against the database that database() picks.
 * Before each test, data.csv is imported so that the entities alpha and beta exist. Screens open
 * from items of the first menu. The test reads the lists and tables found anywhere in the wizard
 * window and checks the stored links with SQL. All Swing access goes through on and get, so it
 * runs on the event thread.
 */
package galnoza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The entities group screens of the wizard's menu, after an import has stored entities.
 */
class GroupScreensTest extends WizardSupport {

    @BeforeEach
    void importEntities() throws Exception {
        control(database(), "first_line_to_read=\"1\"", ImportTest.ENTITY, ImportTest.DATE, "qty|yes|none|none|numeric");
        run();
    }

    void openScreen(int item) throws Exception {
        on(() -> wizard.window.getJMenuBar().getMenu(0).getItem(item).doClick());
    }

    List<Object> listed() throws Exception {
        return get(() -> {
            List<Object> values = new ArrayList<>();
            // Gathers the items of every JList in the window, in the order they sit in the
            // component tree, so the result is empty when no list is shown.
            for (JList<?> list : find(wizard.window, JList.class)) {
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    values.add(list.getModel().getElementAt(i));
                }
            }
            return values;
        });
    }

    @Test
    void createsAGroupAndRefusesBadNames() throws Exception {
        openScreen(0);
        enter(wizard.groupNameField, "a");
        click(button("Create"));
        // A one-letter name is refused because a group name needs more than 2 characters.
        assertEquals("Entity group name must have more than 2 characters", message());
        on(() -> wizard.groupNameField.setText("north"));
        click(button("Create"));
        assertEquals(List.of("north"), listed());
        on(() -> wizard.groupNameField.setText("north"));
        click(button("Create"));
        // A second group with a name that is already stored is refused with this message.
        assertEquals("entity group north already exists", message());
        try (Connection cn = connect(database());
                ResultSet rs = DatabaseHelper.selectSortedRange("entities_groups", "entities_group_name", "N-", "asc", cn)) {
            // The sorted range query on the stored group names must return at least one row now
            // that north exists.
            assertTrue(rs.next(), "a range open at its end");
        }

        click(button("Back"));
        assertEquals("EtlTool data.csv", get(wizard.window::getTitle));
        assertTrue(get(wizard.continueButton::isShowing));
    }

    @Test
    void savesTheTickedGroupsOfAnEntity() throws Exception {
        for (String group : new String[] {"north", "south"}) {
            openScreen(0);
            on(() -> wizard.groupNameField.setText(group));
            click(button("Create"));
        }
        openScreen(1);
        String sql = "SELECT entity_name, entities_group_name FROM entities_to_groups NATURAL JOIN entities NATURAL JOIN entities_groups";
        // Selects entity alpha and then ticks the second group, south. Add/Remove stores only the
        // ticked groups for the selected entity.
        clickRow(0, 0);
        clickRow(1, 1);
        click(button("Add/Remove"));
        assertEquals(List.of("alpha;south"), rows(database(), sql));

        clickRow(0, 0);
        // Selecting alpha again reloads its ticks from the database: north is unticked and south
        // is ticked.
        assertEquals(List.of(false, true), get(() -> List.of(table(1).getValueAt(0, 1), table(1).getValueAt(1, 1))));
        // Clicking north and then south flips both ticks, so the stored link moves from south to
        // north.
        clickRow(1, 0);
        clickRow(1, 1);
        click(button("Add/Remove"));
        assertEquals(List.of("alpha;north"), rows(database(), sql));
    }

    JTable table(int index) {
        return find(wizard.window, JTable.class).get(index);
    }

    /**
     * A click on a row of the entities table (0) or of the groups table (1).
     */
    void clickRow(int index, int row) throws Exception {
        // The column equals the table index, so the click lands in column 0 of the entities table
        // or in column 1 of the groups table, where the ticks are read.
        on(() -> table(index).changeSelection(row, index, false, false));
        // An empty task on the event thread returns only after the events queued by the selection
        // change have been handled.
        on(() -> { });
    }
}
