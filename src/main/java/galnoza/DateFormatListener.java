/*
 * Rebuilds the owner's shared panels into a date-format page with a combo of fixed patterns and
 * Back and Continue buttons. The combo is preselected with the tool's stored format. Widgets,
 * layouts and listeners all live on the MainWindow, so this page reuses them and rewires their
 * listeners. Back then runs RefreshListener, and Continue runs DateFormatSaveListener, which reads
 * the combo created here.
 */
package galnoza;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public final class DateFormatListener implements ActionListener {
	
    private MainWindow owner;
    
	protected DateFormatListener(MainWindow owner) {
		super();
        this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		
        // The array order is the combo order, so the first pattern is what shows when no stored
        // format gets selected.
        String[] dateFormats = { "dd/MM/yyyy",
                "MM/dd/yyyy",
                "dd/MM/yy",
                "MM/dd/yy",
                "dd/MM/yyyy HH:mm",
                "MM/dd/yyyy HH:mm",
                "dd/MM/yyyy HH:mm:ss",
                "MM/dd/yyyy HH:mm:ss",
                "yyyy-MM-dd",
                "yyyy-MM-dd HH:mm",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy/MM/dd",
                "yyyy/MM/dd HH:mm",
                "yyyy/MM/dd HH:mm:ss"};
        
        owner.window.setTitle("Date format of EtlTool");
                
        owner.font = new Font("Tahoma", Font.BOLD, 11);
        
        // Top panel
        owner.topPanel.removeAll();
        owner.topLayout.setRows(1);
        owner.topLayout.setColumns(2);
        
        owner.topPanel.setLayout(owner.topLayout);

        JLabel dateFormatLabel = new JLabel("Date format of EtlTool:");
        dateFormatLabel.setFont(owner.font);
        dateFormatLabel.setForeground(Color.BLACK);
        owner.topPanel.add(dateFormatLabel);
        owner.dateFormatCombo = new JComboBox<String>(dateFormats);
        owner.dateFormatCombo.setFont(owner.font);
        owner.dateFormatCombo.setForeground(Color.BLUE);
        // A null or empty stored format keeps the first pattern; a stored value not in the list is
        // also left unselected, because an uneditable JComboBox ignores unknown items.
        if (MainWindow.etlTool.etltoolDateFormat != null
                && !"".equals(MainWindow.etlTool.etltoolDateFormat)) {
            owner.dateFormatCombo.setSelectedItem(MainWindow.etlTool.etltoolDateFormat);
        }
        owner.topPanel.add(owner.dateFormatCombo);

        // Bottom panel
        owner.bottomPanel.removeAll();
        
        // With rows set to 1, GridLayout ignores the column count and makes one column per
        // component, so the four items added below sit in four columns.
        owner.bottomLayout.setRows(1);
        owner.bottomLayout.setColumns(2);
       
        owner.bottomPanel.setLayout(owner.bottomLayout);
        
        // Go back to previous page button item
        if (owner.backButton == null) {
            owner.backButton = new JButton("Back");
        } else {
            owner.backButton.removeActionListener(owner.backListener);
        }
        owner.backListener = new RefreshListener(owner);
        owner.backButton.addActionListener(owner.backListener);
        owner.backButton.setPreferredSize(new Dimension(125, 20));
        owner.backButton.setSize(125, 20);
        owner.backButton.setFont(owner.font);
        owner.backButton.setForeground(Color.BLUE);
        owner.bottomPanel.add(owner.backButton);
        
        owner.bottomPanel.add(new JLabel(""));
        
        owner.infoLabel = new JLabel("After setting date format:");
        owner.infoLabel.setFont(owner.font);
        owner.infoLabel.setForeground(Color.BLACK);
        owner.bottomPanel.add(owner.infoLabel);
  
        // Continue next button item
        owner.continueButton.removeActionListener(owner.continueListener);
        
        owner.continueListener = new DateFormatSaveListener(owner);
        owner.continueButton.addActionListener(owner.continueListener);
        owner.continueButton.setText("Continue");
        owner.continueButton.setFont(owner.font);
        owner.continueButton.setForeground(Color.BLUE);
        owner.continueButton.setEnabled(true);
        owner.bottomPanel.add(owner.continueButton);

        owner.window.setVisible(true);

	}

}
