package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComboBox;

/**
 * Action triggered when modifying
 * a row for a field in main window
 *
 */
public final class FieldRowListener implements ActionListener {
    /**
     * Index of field
     */
    private int index;
    /**
     * Application main window
     */
    private MainWindow owner;

    /**
     * FieldRowListener constructor
     *
     * @param newOwner Application main window
     * @param newIndex Index of field
     */
    public FieldRowListener(MainWindow newOwner, int newIndex) {
        owner = newOwner;

        index = newIndex;
    }

    /**
     * Is a string tag selected in another row?
     * @param searchTag Searched tag
     * @param otherCombos Other combo to browse
     * @param currentRow Row to avoid
     * @return true if tag was previously selected, false else
     */
    private static boolean isSelectedElsewhere(final String searchTag, final List<JComboBox<String>> otherCombos,
                                            final int currentRow) {
        boolean found = false;
        int row = 0;
        int length = otherCombos.size();
        while (row < length) {
            // The current row is skipped so that its own selection does not count as a duplicate.
            if (row != currentRow) {
                if (otherCombos.get(row).getSelectedItem().toString().equals(searchTag)) {
                    found = true;
                    break;
                }
            }

            row++;
        }

        return found;
    }

    /**
     * Update of inherited method
     * <p>
     * Update usage and operator combos of main window row
     * </p>
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        String[] values;
        int length;
        boolean found = false;

        // The lists must hold at least index + 1 entries, or get throws.
        if ((owner.operatorCombos != null) && (owner.operatorCombos.get(index) != null)) {
            int row = 0;

            owner.operatorCombos.get(index).removeAllItems();

            // getFieldOptions must give at least one option; selecting index 0 of an empty combo
            // throws IllegalArgumentException.
            values = owner.getFieldOptions(index);
            if (values != null) {
                length = values.length;
            } else {
                length = 0;
            }

            while (row < length) {
                owner.operatorCombos.get(index).addItem(values[row]);

                row++;
            }

            owner.operatorCombos.get(index).setSelectedIndex(0);

            // Changing the row resets its value to "none" along with the operator and operand.
            owner.operandFields.get(index).setText("none");
        }

        if (owner.usageCombos.get(index) != null) {
            int selectedIndex = owner.usageCombos.get(index).getSelectedIndex();
            // Usage 0 resets the operator; indexes 2 and 3 are the "entity" and "date" items
            // checked below.
            if (selectedIndex == 0) {
                owner.operatorCombos.get(index).setSelectedIndex(0);
            }

            EtlRun.logAtLevel(1, "A field not used has no operator nor operand");

            if (selectedIndex == 2) {
                // Only one row may be the entity; a second one falls back to usage 1.
                found = isSelectedElsewhere("entity", owner.usageCombos, index);
                if (found) {
                    EtlRun.logAtLevel(1, "There is already an entity");
                    // Changing the selection fires this listener again with usage 1, which re-runs
                    // the operand reset above.
                    owner.usageCombos.get(index).setSelectedIndex(1);
                } else {
                    owner.operatorCombos.get(index).setSelectedIndex(0);
                }
            }

            if (selectedIndex == 3) {
                // Only one row may be the date, using the same fallback to usage 1.
                found = isSelectedElsewhere("date", owner.usageCombos, index);
                if (found) {
                    EtlRun.logAtLevel(1, "There is already a date");
                    owner.usageCombos.get(index).setSelectedIndex(1);
                } else {
                    // A date row defaults to operator 1, while entity and unused rows use operator
                    // 0.
                    owner.operatorCombos.get(index).setSelectedIndex(1);
                }
            }

            // The action button is re-evaluated after every row change, not only on errors.
            owner.getActionButton().setEnabled(owner.isFormValid());
        }
    }
}
