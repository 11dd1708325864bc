/*
 * Rebuilds the shared main window into the create-group screen when its action fires. The top
 * panel lists the existing group names from entities_groups in four name ranges, read through one
 * shared connection. The bottom panel holds the message label, a new name field, and Back and
 * Create buttons. The Create button's EntityGroupSaveListener gets the frame, whose groupNameField
 * is the field made here.
 */
package galnoza;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public final class CreateGroupScreenAction implements ActionListener {

	private MainWindow frame;
	
	protected CreateGroupScreenAction(MainWindow frame)
	{
		this.frame = frame;
	}
	
	@Override
	public final void actionPerformed(ActionEvent evt)
    {
		Connection cn = null;
		
        frame.window.setTitle("Create an entities group");
        frame.window.setSize(800, 600);
        frame.window.setLocationRelativeTo(null);
        frame.window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.window.setResizable(false);
    	frame.font = new Font("Tahoma", Font.BOLD, 11);

    	frame.topPanel.removeAll();
    	// Two columns by five rows fit the heading row plus the four range rows, ten components in
    	// all.
    	frame.topLayout.setColumns(2);
    	frame.topLayout.setRows(5);
        frame.topPanel.setLayout(frame.topLayout);
        
        frame.topPanel.add(new JLabel("Existing entities groups:"));
        // The empty label fills the heading row's second cell, so each range label below pairs
        // with its list.
        frame.topPanel.add(new JLabel(""));
        
        // One connection serves all four list queries and is closed once they are built.
        cn = DatabaseHelper.openConnection(MainWindow.etlTool);
        
    	frame.topPanel.add(new JLabel("Entities groups [A-H] :"));
    	frame.topPanel.add(MainWindow.createGroupList("entities_groups", "entities_group_name", "A-H", "asc", cn));
		
    	frame.topPanel.add(new JLabel("Entities groups [I-P] :"));
    	frame.topPanel.add(MainWindow.createGroupList("entities_groups", "entities_group_name", "I-P", "asc", cn));
		
    	frame.topPanel.add(new JLabel("Entities groups [Q-Z] :"));
    	frame.topPanel.add(MainWindow.createGroupList("entities_groups", "entities_group_name", "Q-Z", "asc", cn));
		
    	frame.topPanel.add(new JLabel("Entities groups [0-9] :"));
    	frame.topPanel.add(MainWindow.createGroupList("entities_groups", "entities_group_name", "0-9", "asc", cn));
    	
    	DatabaseHelper.closeConnection(cn);

        // Bottom panel
    	frame.bottomPanel.removeAll();
    	// Two columns by three rows fit the six bottom components: a blank cell, the message, the
    	// name label and field, and the two buttons.
    	frame.bottomLayout.setColumns(2);
    	frame.bottomLayout.setRows(3);
        frame.bottomPanel.setLayout(frame.bottomLayout);
        
        frame.bottomPanel.add(new JLabel(""));
        
        // The message label is kept on the frame across screens, so its text is cleared to drop
        // any earlier screen's message.
        if (frame.messageLabel == null)
        	frame.messageLabel = new JLabel("");
        else
        	frame.messageLabel.setText("");
        
        frame.messageLabel.setForeground(Color.RED);
        frame.bottomPanel.add(frame.messageLabel);
    	
    	JLabel groupNameLabel = new JLabel("Entities group:");
    	groupNameLabel.setPreferredSize(new Dimension(125, 20));
    	groupNameLabel.setSize(125, 20);
        
    	frame.bottomPanel.add(groupNameLabel);
    	
        // A new field replaces the previous one. Listeners that read frame.groupNameField then see
        // this screen's field.
        frame.groupNameField = new JTextField("");
        frame.groupNameField.setPreferredSize(new Dimension(125, 20));
        frame.groupNameField.setSize(125, 20);
        
        frame.bottomPanel.add(frame.groupNameField);
        
        JButton btnBack = new JButton("Back");
        btnBack.removeActionListener(frame.backListener);
        frame.backListener = new BackListener(frame);
        btnBack.addActionListener(frame.backListener);
        btnBack.setPreferredSize(new Dimension(125, 20));
        btnBack.setSize(125, 20);
        btnBack.setFont(frame.font);
        btnBack.setForeground(Color.BLUE);
        frame.bottomPanel.add(btnBack);
        
        JButton btnCreate = new JButton("Create");
        btnCreate.setPreferredSize(new Dimension(125, 20));
        btnCreate.setSize(125, 20);
        btnCreate.addActionListener(new EntityGroupSaveListener(frame));
        btnCreate.setFont(frame.font);
        btnCreate.setForeground(Color.BLUE);
        frame.bottomPanel.add(btnCreate);
        
        // Setting the content pane and showing the window makes the rebuilt panels appear.
        frame.window.setContentPane(frame.contentPane);
        frame.window.setVisible(true);
	}	
}
