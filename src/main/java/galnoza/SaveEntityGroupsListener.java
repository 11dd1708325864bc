package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Action trigerred when validating
 * entity groups to browse
 *
 */
public final class SaveEntityGroupsListener implements ActionListener {
    /**
     * Application main window
     */
    private MainWindow owner;

    /**
     * SaveEntityGroupsListener constructor
     *
     * @param newOwner Application main window
     */
    protected SaveEntityGroupsListener(MainWindow newOwner) {
        owner = newOwner;
    }

    /**
     * Update of inherited method
     * <p>
     * Deletes and re-insert entity groups
     * </p>
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        Connection curCnx;
        PreparedStatement deleteStmt = null;
        PreparedStatement insertStmt = null;
        // Deleting first and then inserting replaces every group link of the entity, which is
        // looked up by name.
        String sqlCmd = "DELETE FROM entities_to_groups WHERE entity_id=(SELECT entity_id FROM entities "
                   + "WHERE entity_name=?);";
        int curIdx = 0;
        boolean saved = true;
        // Each row of entityGroups is [group name, Boolean checked]; the cast below fails if
        // column 1 holds anything else.
        final int nbGroups = owner.entityGroups.length;

        curCnx = DatabaseHelper.openConnection(MainWindow.etlTool);

        try {
            // The delete and the inserts are kept or undone together: a failed step is logged and
            // undoes them all, and the refreshed view shows the links as they are.
            curCnx.setAutoCommit(false);
            deleteStmt = curCnx.prepareStatement(sqlCmd);
        } catch (SQLException sqle) {
            saved = false;
            EtlRun.logAtLevel(0, sqle.getMessage());
        }

        if (deleteStmt != null) {
            try {
                deleteStmt.setString(1, owner.entityName);
                deleteStmt.executeUpdate();
            } catch (SQLException sqle) {
                saved = false;
                EtlRun.logAtLevel(0, sqle.getMessage());
            }

            // The inserts run even if the delete failed, and are then undone.
            sqlCmd = "INSERT INTO entities_to_groups(entities_group_id,entity_id) VALUES((SELECT entities_group_id FROM entities_groups WHERE entities_group_name="
                  + "?),(SELECT entity_id FROM entities WHERE entity_name="
                  + "?));";

            try {
                insertStmt = curCnx.prepareStatement(sqlCmd);
            } catch (SQLException sqle) {
                saved = false;
                EtlRun.logAtLevel(0, sqle.getMessage());
            }

            while (curIdx < nbGroups) {
                // Only checked groups are inserted; unchecked ones stay removed by the delete.
                if ((Boolean) owner.entityGroups[curIdx][1]) {
                    final String groupName = owner.entityGroups[curIdx][0].toString();

                    // This log runs even when the insert statement could not be prepared.
                    EtlRun.logAtLevel(0, sqlCmd, " [", groupName, ", ", owner.entityName, "]");

                    if (insertStmt != null) {
                        // A failure on one group is logged and undoes the whole save.
                        try {
                            insertStmt.setString(1, groupName);
                            insertStmt.setString(2, owner.entityName);
                            insertStmt.executeUpdate();
                        } catch (SQLException sqle) {
                            saved = false;
                            EtlRun.logAtLevel(0, sqle.getMessage());
                        }
                    }
                }

                curIdx++;
            }
        }

        try {
            if (saved) {
                curCnx.commit();
            } else {
                curCnx.rollback();
            }
        } catch (SQLException sqle) {
            EtlRun.logAtLevel(0, sqle.getMessage());
        }
        // Statements are closed before their connection; either may still be null here.
        DatabaseHelper.closeStatement(insertStmt);
        DatabaseHelper.closeStatement(deleteStmt);
        DatabaseHelper.closeConnection(curCnx);

        // The view is refreshed on every path, including after a save that was undone.
        owner.refreshView();
    }
}
