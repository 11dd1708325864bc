package galnoza;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.table.AbstractTableModel;

/**
 * Single-column table model holding entity names in ascending order, read once when the model is
 * constructed.
 */
public final class EntityNameTableModel
	extends AbstractTableModel {

	private Object[][] data;
	
	/**
	 * Constructor
	 */
	public EntityNameTableModel()
	{
		loadEntities();
	}

	/**
	 * Loads the data from the DB.
	 */
	private void loadEntities()
	{
		Connection cn = DatabaseHelper.openConnection(MainWindow.etlTool);
		ResultSet rs = DatabaseHelper.selectSortedRange("entities", "entity_name", "", "asc", cn);
		
		int rsCount = 0, k = 0;
		
		if (rs != null)
		{
			try {
				// rs.last() requires a scrollable result set. Afterwards getRow() gives the row
				// count, e.g. 12 rows yields 12.
				if (DatabaseHelper.isUsePostgres() && rs.last())
				{
					rsCount = rs.getRow();
				}
				
				if (DatabaseHelper.isUseMysql())
				{
					rsCount = DatabaseHelper.nextIdValue("entities", "entity_name", cn);
				}
				
				// With a zero count or a swallowed SQLException, data stays null.
				if (rsCount > 0)
				{
					data = new Object[rsCount][1];
					// Rewinds after last() so the loop starts at the first row; the MySQL result
					// is forward-only and has read nothing yet.
					if (DatabaseHelper.isUsePostgres())
						rs.beforeFirst();
					
					while (rs.next())
					{
						if (DatabaseHelper.isUsePostgres())
							data[rs.getRow()-1][0] = rs.getString(1);
						
						if (DatabaseHelper.isUseMysql())
						{
							data[k][0] = rs.getString(1);
							k++;
						}
					}
				}
			} 
			catch (SQLException e) {							
				EtlRun.logAtLevel(0, e.getMessage());
			}			
		}
		
		DatabaseHelper.closeConnection(cn);
	}		
	
	/**
	 * Returns the column count
	 */
	@Override
	public final int getColumnCount() {
		return 1;
	}
	
	/**
	 * Returns the row count
	 */
	@Override
	public final int getRowCount() {
		// No data is loaded when there are no entities
		return data == null ? 0 : data.length;
	}
	
	/**
	 * Gets the value at the specified position.
	 */
	@Override
	public final Object getValueAt(int rowIndex, int columnIndex) {
		return data[rowIndex][columnIndex];
	}
}
