/*
 * Reacts to actions on one field row's combo boxes, pulling that row's type selection back into
 * line with its usage selection.
 */
package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ComboSyncListener implements ActionListener {

	private MainWindow owner;

	/**
	 * Row position shared by the owner's typeCombos and usageCombos lists; it must be a valid
	 * index in both.
	 */
	private int index;

	public ComboSyncListener(MainWindow owner, int index) {
		this.owner = owner;
		this.index = index;
	}

	@Override
	public final void actionPerformed(ActionEvent evt) {
		if (owner.typeCombos.get(index).getSelectedIndex() != 0) {
			if (owner.usageCombos.get(index).getSelectedIndex() == 2) {
				owner.usageCombos.get(index).setSelectedIndex(2);
			}
		}
		if (owner.typeCombos.get(index).getSelectedIndex() != 1) {
			// use index 3 forces type index 1
			if (owner.usageCombos.get(index).getSelectedIndex() == 3) {
				owner.typeCombos.get(index).setSelectedIndex(1);
			}
		}
	}

}
