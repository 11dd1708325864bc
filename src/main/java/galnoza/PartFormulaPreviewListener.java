/*
 * Previews a part formula for one field row without running a full load. When that row's operator
 * is "part", it builds a temporary EtlTool from the main tool's fields, first line, directory,
 * last file read and date format. It joins the field values with semicolons into one line and
 * applies the operators and operands typed on screen. It then passes that line to createRawData
 * and shows the resulting value of the chosen field in a modal dialog.
 */
package galnoza;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.sql.SQLException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class PartFormulaPreviewListener implements ActionListener {

	private MainWindow owner;
	private final Logger logger;
	/**
	 * Row of the previewed field; indexes the owner's operatorCombos and operandFields and the
	 * temporary tool's fields.
	 */
	private int index;

	public PartFormulaPreviewListener(MainWindow owner, int index) {
		this.owner = owner;
		logger = LogManager.getLogger(PartFormulaPreviewListener.class);
		this.index = index;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// Any other operator makes the click do nothing.
		if ("part".equals(owner.operatorCombos.get(index).getSelectedItem().toString())) {
			EtlRun.logAtLevel(1, "Part formula ", owner.operandFields.get(index).getText());
			if (MainWindow.etlTool.fields != null) {
				StringBuilder tmpDatasourceLine = new StringBuilder("");
				// we have to build the string tmpdatasource line before we can read it
				// in order to use the existing methods we have set up a temporary
				// variable named tmpEtlTool
				EtlTool tmpEtlTool = new EtlTool(false);
				EtlRun.logAtLevel(1, MainWindow.etlTool.etltoolDirectory, " ", MainWindow.etlTool.lastFileRead);
				tmpEtlTool.replaceFields(MainWindow.etlTool.fields);
				tmpEtlTool.firstLineToRead = MainWindow.etlTool.firstLineToRead;
				tmpEtlTool.etltoolDirectory = MainWindow.etlTool.etltoolDirectory;
				tmpEtlTool.lastFileRead = MainWindow.etlTool.lastFileRead;
				tmpEtlTool.etltoolDateFormat = MainWindow.etlTool.etltoolDateFormat;
				FieldDefinition field;
				// First we copy all field including operator and operand
				int numberOfFields = tmpEtlTool.fields.size();
				// The combo and operand lists are read at the same position i, so each must hold
				// at least as many entries as the tool has fields. Field values "12" and "ab" join
				// to "12;ab".
				for (int i = 0; i < numberOfFields; i++) {
					if (i > 0) {
						tmpDatasourceLine.append(";");
					}
					tmpDatasourceLine.append(tmpEtlTool.fields.get(i).value);
					field = tmpEtlTool.fields.get(i);
					field.operator = owner.operatorCombos.get(i).getSelectedItem().toString();
					tmpEtlTool.fields.get(i).setOperand(owner.operandFields.get(i).getText());
					// here we check the values
					if (EtlRun.isDebugEnabled() && EtlRun.getDebugLevel() >= 2) {
						logger.info("Operator " + i + ": " + tmpEtlTool.fields.get(i).operator);
						logger.info("Operand " + i + ": " + tmpEtlTool.fields.get(i).operand);
						logger.info("Value " + i + ": " + tmpEtlTool.fields.get(i).value);
						logger.info("Type " + i + ": " + tmpEtlTool.fields.get(i).type);
					}
				}
				String tmpDatasourceLineString = tmpDatasourceLine.toString();
				EtlRun.logAtLevel(1, "tmpDatasourceLine: ", tmpDatasourceLineString);
				try {
					// The dialog below shows the field's value as it stands after this call. If
					// the call throws, the error is only logged and the dialog still opens.
					tmpEtlTool.createRawData(tmpDatasourceLineString, tmpEtlTool.firstLineToRead, false);
				} catch (ErrorCodeException | SQLException ex) {
					logger.error(ex.getMessage());
				} catch (IOException ex) {
					logger.error(ex.getMessage());
				}
				EtlRun.logAtLevel(1, "fieldIndice: ", index, " ", tmpEtlTool.fields.get(index).value);

				// The dialog is modal to the main window, so this method blocks until it is
				// hidden. HIDE_ON_CLOSE only hides it and does not dispose of it.
				JDialog resultDialog = new JDialog(owner.window, true);
				resultDialog.setTitle("Result of the part formula");
				resultDialog.setSize(400, 240);
				resultDialog.setResizable(false);
				resultDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
				// Three rows of label pairs: the file read, the joined line and the formula
				// result.
				GridLayout resultGridLayout = new GridLayout(3, 2);
				JPanel resultPanel = new JPanel();
				resultPanel.setLayout(resultGridLayout);
				resultPanel.add(new JLabel("File read:"));
				resultPanel.add(new JLabel(tmpEtlTool.lastFileRead));
				resultPanel.add(new JLabel("First line read:"));
				resultPanel.add(new JLabel(tmpDatasourceLineString));
				resultPanel.add(new JLabel("Part formula gives:"));
				resultPanel.add(new JLabel(tmpEtlTool.fields.get(index).value));
				resultDialog.setContentPane(resultPanel);
				EtlRun.logAtLevel(0, "number of fields: ", tmpEtlTool.fields.size(), " first line: ", tmpEtlTool.firstLineToRead);
				resultDialog.setVisible(true);
			}
		}
	}

}
