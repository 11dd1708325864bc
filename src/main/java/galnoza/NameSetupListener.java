package galnoza;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Rebuilds the name panel and action row each time, then copies every row's settings from the
 * screen into the tool's fields.
 */
public final class NameSetupListener implements ActionListener {

	private MainWindow owner;

	protected NameSetupListener(MainWindow owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent evt) {
		String scriptMode;
		int numberOfFields;
		owner.window.setTitle("EtlTool name");
		scriptMode = owner.modeCombo.getSelectedItem().toString();
		// If a script table name was given
		if (owner.tableNameField != null) {
			if (owner.tableNameField.getText() != null && !"".equals(owner.tableNameField.getText())) {
				// Mode "complete" with table "x" gives "complete-x".
				scriptMode = scriptMode + "-" + owner.tableNameField.getText();
			}
		}
		MainWindow.etlTool.scriptCreationMode = scriptMode;
		// Any mode containing "none" anywhere turns script creation off, as does an empty mode.
		if (scriptMode != null && !"".equals(scriptMode) && !scriptMode.contains("none")) {
			MainWindow.etlTool.scriptCreationUse = true;
		} else {
			MainWindow.etlTool.scriptCreationUse = false;
		}
		EtlRun.logAtLevel(0, scriptMode);
		// we show ihm to enable the EtlTool name request
		owner.topPanel.removeAll();
		// Eight cells are added below (label, name field, blank, hint, database label, database
		// panel, blank, message), filling 4 rows of 2.
		owner.topLayout.setRows(4);
		owner.topLayout.setColumns(2);
		owner.topPanel.setLayout(owner.topLayout);
		JLabel nameLabel = new JLabel("Name of EtlTool:");
		nameLabel.setFont(owner.font);
		nameLabel.setForeground(Color.BLACK);
		owner.topPanel.add(nameLabel);
		// The existing name field is reused so its text and its single listener survive a rebuild.
		if (owner.nameField == null) {
			owner.nameField = new JTextField("");
			owner.nameField.addActionListener(new CreateTableListener(owner));
		}
		owner.nameField.setFont(owner.font);
		owner.nameField.setForeground(Color.BLUE);
		owner.topPanel.add(owner.nameField);
		owner.topPanel.add(new JLabel(""));
		nameLabel = new JLabel("Press enter above to validate EtlTool name and continue");
		owner.topPanel.add(nameLabel);
		// here we can give database url, user and password
		JPanel databasePanel = new JPanel();
		GridLayout databaseLayout = new GridLayout();
		databaseLayout.setColumns(3);
		databaseLayout.setRows(1);
		databasePanel.setLayout(databaseLayout);
		nameLabel = new JLabel("Specifiy database url/user/password if needed:");
		owner.topPanel.add(nameLabel);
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
			owner.passwordField = new JPasswordField("");
			owner.passwordField.setPreferredSize(new Dimension(125, 20));
		}
		databasePanel.add(owner.urlField);
		databasePanel.add(owner.userField);
		databasePanel.add(owner.passwordField);
		owner.topPanel.add(databasePanel);
		nameLabel = new JLabel("");
		owner.topPanel.add(nameLabel);
		owner.messageLabel.setText("");
		owner.topPanel.add(owner.messageLabel);
		// now we have to see, what we present in last button actionRaw
		owner.bottomPanel.removeAll();
		// Four cells are added: name button, blank, label and save button.
		owner.bottomLayout.setRows(1);
		owner.bottomLayout.setColumns(4);
		owner.bottomPanel.setLayout(owner.bottomLayout);
		// The old listener is removed first so the button keeps a single handler.
		owner.backButton.removeActionListener(owner.backListener);
		owner.backListener = new ScriptCreationListener(owner);
		owner.backButton.addActionListener(owner.backListener);
		owner.backButton.setPreferredSize(new Dimension(125, 20));
		owner.backButton.setSize(125, 20);
		owner.backButton.setFont(owner.font);
		owner.backButton.setForeground(Color.BLUE);
		owner.bottomPanel.add(owner.backButton);
		// on this last raw we give the choice of other actions
		owner.bottomPanel.add(new JLabel(""));
		owner.infoLabel.setText("After setting name:");
		owner.infoLabel.setFont(owner.font);
		owner.infoLabel.setForeground(Color.BLACK);
		owner.bottomPanel.add(owner.infoLabel);
		// Same single-handler rule as the name button.
		owner.continueButton.removeActionListener(owner.continueListener);
		owner.continueListener = new SaveParamsListener(owner);
		owner.continueButton.addActionListener(owner.continueListener);
		owner.continueButton.setText("Save parameters");
		owner.continueButton.setFont(owner.font);
		owner.continueButton.setForeground(Color.BLUE);
		// Saving starts disabled in this step.
		owner.continueButton.setEnabled(false);
		owner.bottomPanel.add(owner.continueButton);
		// copy name, use, operator, operand and type of each field from the screen
		numberOfFields = MainWindow.etlTool.fields.size();
		for (int i = 0; i < numberOfFields; i++) {
			FieldDefinition field = MainWindow.etlTool.fields.get(i);
			field.name = owner.fieldNameFields.get(i).getText();
			field.use = owner.usageCombos.get(i).getSelectedItem().toString();
			field.operator = owner.operatorCombos.get(i).getSelectedItem().toString();
			field.setOperand(owner.operandFields.get(i).getText());
			field.type = owner.typeCombos.get(i).getSelectedItem().toString();
		}
		EtlRun.logAtLevel(1, "We can set the EtlTool name now");
		owner.window.setVisible(true);
	}

}
