/*
 * Stores the pattern chosen in the date-format combo on the shared tool, then advances the window
 * and calls createIntervalFunction, which runs after the new format is set.
 */
package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class DateFormatSaveListener implements ActionListener {

	private MainWindow owner;

	protected DateFormatSaveListener(MainWindow owner) {
		super();
		this.owner = owner;

	}

	@Override
	public final void actionPerformed(ActionEvent event) {

		MainWindow.etlTool.etltoolDateFormat = owner.dateFormatCombo
				.getSelectedItem().toString();
		owner.continueAfterDateFormat();
		DatabaseHelper.createIntervalFunction(MainWindow.etlTool);

	}

}
