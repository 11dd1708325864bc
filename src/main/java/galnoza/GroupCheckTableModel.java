package galnoza;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Two-column table model: every entities group name with a tick, all unticked when read.
 */
public final class GroupCheckTableModel extends AbstractTableModel {

    /**
     * One row per group: {group name, Boolean ticked}.
     */
    Object[][] rows;

    /**
     * Reads the groups from entities_groups, in ascending order.
     */
    public GroupCheckTableModel() {
        List<Object[]> read = new ArrayList<>();
        Connection cn = DatabaseHelper.openConnection(MainWindow.etlTool);
        ResultSet rs = DatabaseHelper.selectSortedRange("entities_groups", "entities_group_name", "", "asc", cn);
        if (rs != null) {
            try {
                while (rs.next()) {
                    read.add(new Object[] {rs.getString(1), Boolean.FALSE});
                }
                DatabaseHelper.closeStatement(rs.getStatement());
            } catch (SQLException e) {
                EtlRun.logAtLevel(0, e.getMessage());
            }
            DatabaseHelper.closeResultSet(rs);
        }
        DatabaseHelper.closeConnection(cn);
        rows = read.toArray(new Object[0][]);
    }

    @Override
    public int getRowCount() {
        return rows.length;
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName(int column) {
        return column == 0 ? "Entities group" : "Member";
    }

    /**
     * The tick column shows as a check box.
     */
    @Override
    public Class<?> getColumnClass(int column) {
        return column == 0 ? String.class : Boolean.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        return rows[row][column];
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        rows[row][column] = value;
        fireTableCellUpdated(row, column);
    }
}
