package galnoza;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Rebuilds the name panel and action row each time, then copies every row's settings from the
 * screen into the tool's fields.
 */
public final class NameSetupListener implements ActionListener {

	private EtlToolEditor owner;

	protected NameSetupListener(EtlToolEditor owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent evt) {
		String nameString;
		int xfieldSize;
		owner.frame.setTitle("EtlTool name");
		nameString = owner.nameCombo.getSelectedItem().toString();
		// If a suffix was given
		if (owner.nameSuffix != null) {
			if (owner.nameSuffix.getText() != null && !"".equals(owner.nameSuffix.getText())) {
				// Name "daily" with suffix "x" gives "daily-x".
				nameString = nameString + "-" + owner.nameSuffix.getText();
			}
		}
		EtlToolEditor.etlTool.scriptCreationMode = nameString;
		// Any name containing "none" anywhere turns script creation off, as does an empty name.
		if (nameString != null && !"".equals(nameString) && !nameString.contains("none")) {
			EtlToolEditor.etlTool.scriptCreationUse = true;
		} else {
			EtlToolEditor.etlTool.scriptCreationUse = false;
		}
		EtlRun.logAtLevel(0, nameString);
		// we show ihm to enable the EtlTool name request
		owner.namePanel.removeAll();
		// Eight cells are added below (label, name field, blank, hint, database label, database
		// panel, blank, message), filling 4 rows of 2.
		owner.nameLayout.setRows(4);
		owner.nameLayout.setColumns(2);
		owner.namePanel.setLayout(owner.nameLayout);
		JLabel nameLabel = new JLabel("Name of EtlTool:");
		nameLabel.setFont(owner.font);
		nameLabel.setForeground(Color.BLACK);
		owner.namePanel.add(nameLabel);
		// The existing name field is reused so its text survives a rebuild.
		if (owner.nameField == null) {
			owner.nameField = new JTextField("");
		}
		owner.nameField.addActionListener(new CreateTableListener(owner));
		owner.nameField.setFont(owner.font);
		owner.nameField.setForeground(Color.BLUE);
		owner.namePanel.add(owner.nameField);
		owner.namePanel.add(new JLabel(""));
		nameLabel = new JLabel("Press enter above to validate EtlTool name and continue");
		owner.namePanel.add(nameLabel);
		// here we can give database url, user and password
		JPanel databasePanel = new JPanel();
		GridLayout databaseLayout = new GridLayout();
		databaseLayout.setColumns(3);
		databaseLayout.setRows(1);
		databasePanel.setLayout(databaseLayout);
		nameLabel = new JLabel("Specifiy database url/user/password if needed:");
		owner.namePanel.add(nameLabel);
		// database parameters if they are not in the control file
		if (owner.urlField == null) {
			owner.urlField = new JTextField("");
			owner.urlField.setPreferredSize(new Dimension(125, 20));
		}
		if (owner.userField == null) {
			owner.userField = new JTextField("");
			owner.userField.setPreferredSize(new Dimension(125, 20));
		}
		if (owner.passwordField == null) {
			owner.passwordField = new JTextField("");
			owner.passwordField.setPreferredSize(new Dimension(125, 20));
		}
		databasePanel.add(owner.urlField);
		databasePanel.add(owner.userField);
		databasePanel.add(owner.passwordField);
		owner.namePanel.add(databasePanel);
		nameLabel = new JLabel("");
		owner.namePanel.add(nameLabel);
		owner.messageLabel.setText("");
		owner.namePanel.add(owner.messageLabel);
		// now we have to see, what we present in last button actionRaw
		owner.actionPanel.removeAll();
		// Four cells are added: name button, blank, label and save button.
		owner.actionLayout.setRows(1);
		owner.actionLayout.setColumns(4);
		owner.actionPanel.setLayout(owner.actionLayout);
		// The old listener is removed first so the button keeps a single handler.
		owner.setNameButton.removeActionListener(owner.setNameListener);
		owner.setNameListener = new ScriptCreationListener(owner);
		owner.setNameButton.addActionListener(owner.setNameListener);
		owner.setNameButton.setPreferredSize(new Dimension(125, 20));
		owner.setNameButton.setSize(125, 20);
		owner.setNameButton.setFont(owner.font);
		owner.setNameButton.setForeground(Color.BLUE);
		owner.actionPanel.add(owner.setNameButton);
		// on this last raw we give the choice of other actions
		owner.actionPanel.add(new JLabel(""));
		owner.afterNameLabel.setText("After setting name:");
		owner.afterNameLabel.setFont(owner.font);
		owner.afterNameLabel.setForeground(Color.BLACK);
		owner.actionPanel.add(owner.afterNameLabel);
		// Same single-handler rule as the name button.
		owner.saveButton.removeActionListener(owner.saveListener);
		owner.saveListener = new SaveParamsListener(owner);
		owner.saveButton.addActionListener(owner.saveListener);
		owner.saveButton.setText("Save parameters");
		owner.saveButton.setFont(owner.font);
		owner.saveButton.setForeground(Color.BLUE);
		// Saving starts disabled in this step.
		owner.saveButton.setEnabled(false);
		owner.actionPanel.add(owner.saveButton);
		// copy name, use, operator, operand and type of each field from the screen
		xfieldSize = EtlToolEditor.etlTool.fields.size();
		for (int i = 0; i < xfieldSize; i++) {
			FieldDefinition field = (FieldDefinition) EtlToolEditor.etlTool.fields.get(i);
			field.name = owner.nameFields.get(i).getText();
			field.use = owner.useCombos.get(i).getSelectedItem().toString();
			field.operator = owner.operatorCombos.get(i).getSelectedItem().toString();
			field.setOperand(owner.operandFields.get(i).getText());
			field.type = owner.typeCombos.get(i).getSelectedItem().toString();
		}
		EtlRun.logAtLevel(1, "We can set the EtlTool name now");
		owner.frame.setVisible(true);
	}

}
