/*
 * Builds the add/remove screen inside the shared MainWindow when its action fires. The top panel
 * gets an entity-name table and a group table whose model holds a name and a tick for each row,
 * and the bottom panel gets Back and Add/Remove buttons. Both tables' selection listeners are
 * handed this object and the group model, and the public methods here change that model's tick
 * column and repaint groupTable. Those methods use groupTable, so they only work after
 * actionPerformed has built it.
 */
package galnoza;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

public final class AddRemoveScreenAction
	implements ActionListener {
	
	/**
	 * Both stay null until actionPerformed builds them, and each later run replaces them with new
	 * tables.
	 */
	private JTable entityTable, groupTable;
	final MainWindow frame;
	
	/**
	 * Constructor
	 * 
	 * @param frame The main window object.
	 */
	protected AddRemoveScreenAction(MainWindow frame)
	{
		this.frame = frame;
		entityTable = null;
		groupTable = null;
	}	
	
	/**
	 * Clears all groups selections.
	 */
	public final void clearSelections(TableModel model)
	{
		// Writes false straight into the model's rows array, where column 1 is the tick, so the
		// model must be a GroupCheckTableModel. The revalidate and repaint calls make the table
		// show the change.
		int numRows = model.getRowCount();
		for (int i=0; i<numRows; i++)
			((GroupCheckTableModel)model).rows[i][1] = false;
		
		this.groupTable.revalidate();
		this.groupTable.repaint();
	}	
	
	/**
	 * Selects all groups that the given
	 * entity is an element of.
	 * 
	 * @param model The table model of the group table.
	 * 
	 * @param entityName The entity name.
	 */
	public final void selectGroupsForEntity(TableModel model, String entityName)
	{
		ResultSet rs = null;
		PreparedStatement st = null;
		Connection cn = null;
		// Joins the link table to entities and groups, so the result holds the name of every group
		// that contains the given entity. The entity name is bound as a parameter.
		String sql = "SELECT entities_group_name FROM entities_to_groups AS etg, entities AS e, entities_groups AS eg " + 
				 	 	"WHERE etg.entity_id = e.entity_id AND etg.entities_group_id = eg.entities_group_id " + 
				 	 	"AND e.entity_name=?";
		if ((cn = DatabaseHelper.openConnection(MainWindow.etlTool)) != null)
		{
			try {
				// Postgres gets a scrollable result set so it can be rewound for each group row
				// below; the MySQL statement gives a forward-only result.
				if (DatabaseHelper.isUsePostgres())
					st = cn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
				
				if (DatabaseHelper.isUseMysql())
					st = cn.prepareStatement(sql);
				
				st.setString(1, entityName);
				rs = st.executeQuery();
				int numRows = model.getRowCount();
				// Every group row scans the whole result. For example, with three group rows and
				// an entity in two groups, each of the three rows is compared with both names and
				// the two matching rows get ticked. Ticks are only ever set here, so ticks left
				// from an earlier entity remain unless clearSelections runs first.
				for (int i=0; i<numRows; i++)
				{					
					if (DatabaseHelper.isUsePostgres())
						rs.beforeFirst();
					if (DatabaseHelper.isUseMysql())
					{
						DatabaseHelper.closeResultSet(rs);
						rs = st.executeQuery();
					}
					
					while (rs.next())
					{
						if (((GroupCheckTableModel)model).rows[i][0].equals(rs.getString(1)))
							((GroupCheckTableModel)model).rows[i][1] = true;
					}
				}
				
				groupTable.revalidate();
				groupTable.repaint();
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
		
		// Logs the query text at level 2 whether or not a connection was opened.
		EtlRun.logAtLevel(2, sql);
	}	
	
	/**
	 * Toggles the specified cell.
	 * 
	 * @param model The list table model.
	 * 
	 * @param row The row of the cell.
	 * 
	 * @param column The column of the cell.
	 */
	public final void toggleCell(TableModel model, int row, int column)
	{
		// Flips column 1 of the given row, whatever column was clicked. The flag keeps the second
		// test from undoing the first: without it, a true cell set to false would be read back as
		// false and set to true again.
		boolean toggled = false;
		
		if (((Boolean)model.getValueAt(row, 1)).booleanValue())
		{
			model.setValueAt(false, row, 1);
			toggled = true;
		}
		
		if (!toggled && !((Boolean)model.getValueAt(row, 1)).booleanValue())
			model.setValueAt(true, row, 1);
		
		this.groupTable.revalidate();
		this.groupTable.repaint();
	}	
	
	@Override
	public final void actionPerformed(ActionEvent event)
    {
		JScrollPane listScroller = null, entityScroller = null;
		ListSelectionModel groupSelectionModel, entitySelectionModel;
		
        frame.window.setTitle("Add/Remove entity to/from entities group");
        frame.window.setSize(800, 600);
        frame.window.setLocationRelativeTo(null);
        frame.window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.window.setResizable(false);
    	frame.font = new Font("Tahoma", Font.BOLD, 11);
        
        // Removes the previous screen's components before this screen's tables are added.
        frame.topPanel.removeAll();
        frame.topLayout.setColumns(1);
        frame.topLayout.setRows(1);
        frame.topPanel.setLayout(frame.topLayout);
    	
        // Build list table and set up its model.
        this.groupTable = new JTable(new GroupCheckTableModel());
        // frame.entityGroups is assigned the same array as the model's rows, so ticks made through
        // the model show through the frame.
        frame.entityGroups = ((GroupCheckTableModel)groupTable.getModel()).rows;
        
        listScroller = new JScrollPane(groupTable);
        groupTable.setPreferredScrollableViewportSize(new Dimension(300, 520));
        MainWindow.configureTable(groupTable);
        groupTable.setCellSelectionEnabled(true);
        groupTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        groupTable.setColumnSelectionAllowed(true);
        
        TableModel groupTableModel = groupTable.getModel();
        
        // Catch group table selection event.
        groupSelectionModel = groupTable.getSelectionModel();
        // The group listener is handed this object and the same group model that the methods above
        // change.
        groupSelectionModel.addListSelectionListener(
        	new GroupSelectionListener(this, groupTableModel));
        
        // Build entities table and set up its model.
        this.entityTable = new JTable(new EntityNameTableModel());
        
        entityScroller = new JScrollPane(entityTable);
        entityTable.setPreferredScrollableViewportSize(new Dimension(300, 520));
        entityTable.setRowSelectionAllowed(true);
        entityTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // The entity table is added to the top panel before the group table, so it comes first.
        frame.topPanel.add(entityScroller);
        
        TableModel entityTableModel = entityTable.getModel();
        
        // Catch entities table selection event.
        entitySelectionModel = entityTable.getSelectionModel();
        // The entity listener is handed this object, the group model and the entity model.
        entitySelectionModel.addListSelectionListener(
        	new EntityTableSelectionListener(this, groupTableModel, entityTableModel));
        
        frame.topPanel.add(listScroller);
        
        // Bottom panel
    	frame.bottomPanel.removeAll();
        frame.bottomLayout.setColumns(2);
        frame.bottomLayout.setRows(1);
        frame.bottomPanel.setLayout(frame.bottomLayout);
        
        JButton backButton = new JButton("Back");
        backButton.removeActionListener(frame.backListener);
        // A new BackListener is stored in frame.backListener and attached to this new button.
        frame.backListener = new BackListener(frame);
        backButton.addActionListener(frame.backListener);
        backButton.setPreferredSize(new Dimension(125, 20));
        backButton.setSize(125, 20);
        backButton.setFont(frame.font);
        backButton.setForeground(Color.BLUE);
        frame.bottomPanel.add(backButton);
        
        JButton selectButton = new JButton("Add/Remove");
        // Saving goes to SaveEntityGroupsListener, which gets the frame whose entityGroups shares
        // the group model's rows.
        selectButton.addActionListener(new SaveEntityGroupsListener(frame));
        selectButton.setPreferredSize(new Dimension(125, 20));
        selectButton.setSize(125, 20);
        selectButton.setFont(frame.font);
        selectButton.setForeground(Color.BLUE);
        frame.bottomPanel.add(selectButton);
        
        // Setting the content pane and showing the window makes the rebuilt panels appear.
        frame.window.setContentPane(frame.contentPane);
        frame.window.setVisible(true);
	}	
}
