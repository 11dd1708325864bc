/*
 * Checks the table name typed into frame.nameField and enables the action button only for a
 * usable, unused name. Spaces are removed first, so "my table" becomes "mytable". The name is then
 * tested as an identifier and probed with a COUNT query, and the message label reports any
 * rejection.
 */
package galnoza;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class CreateTableListener
	implements ActionListener {
	
	private MainWindow frame;
	
	protected CreateTableListener(MainWindow frame)
	{
		this.frame = frame;
	}		
	
	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		Statement st = null;
		Connection cn = null;
		ResultSet rs = null;
		String tableName = null;
		
		// An empty field does nothing and leaves the button as it was.
		if (frame.nameField.getText() != null && frame.nameField.getText().length() > 0)
		{
			tableName = frame.nameField.getText().replace(" ", "");
			if (!DatabaseHelper.isValidIdentifier(tableName))
			{
				frame.getActionButton().setEnabled(false);
				frame.messageLabel.setText(tableName + " is not a correct table name");
				frame.messageLabel.setForeground(Color.RED);
				return;
			}
			
			frame.messageLabel.setText("");
			frame.messageLabel.setForeground(Color.BLACK);
			
			// If the COUNT query throws, rs stays null and Create is enabled; a table that answers,
			// even with no row, exists.
			if ((cn = DatabaseHelper.openConnection(MainWindow.etlTool)) != null)
			{
				try {
					st = cn.createStatement();
					rs = st.executeQuery(
						"SELECT COUNT(*) FROM " + tableName + ";"); 
				} 
				catch (SQLException e) {
				}	
				
				try {
					// A COUNT query on an existing table returns one row, so a row means the name
					// is taken.
					if (rs != null && rs.next())
					{
						frame.getActionButton().setEnabled(false);
						frame.messageLabel.setText(tableName + " already exists");
						frame.messageLabel.setForeground(Color.RED);
					}
					else
					{
						// Writes the space-free name back so the field shows what will be used.
						frame.nameField.setText(tableName);
						frame.getActionButton().setEnabled(true);
					}
				} 
				catch (SQLException e) {
					EtlRun.logAtLevel(0, e.getMessage());
				}
				finally
				{
					DatabaseHelper.closeResultSet(rs);
					DatabaseHelper.closeStatement(st);
					DatabaseHelper.closeConnection(cn);
				}
			}
		}
	}
}
