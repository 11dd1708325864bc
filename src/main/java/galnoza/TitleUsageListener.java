/*
 * Applies the choice of whether the data's first line holds titles. With titles, it copies the
 * current fields, rereads the last file with that line skipped, fills any positions the reread
 * lacks from the copy and reapplies the saved names by position. Without titles, it clears line
 * skipping and calls prefixFieldNames. Both paths turn the name fields blue, set whether the title
 * fields are editable and call showDetails.
 */
package galnoza;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class TitleUsageListener implements ActionListener {

    private MainWindow owner;

    protected TitleUsageListener(MainWindow owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {

        // The count is taken before the fields are cleared, so the padding and renaming loops
        // below use the original field count.
        int numberOfFields = MainWindow.etlTool.fields.size();

        for (int i = 0; i < numberOfFields; ++i) {
            owner.fieldNameFields.get(i).setForeground(Color.BLUE);
        }

        int selectedIndex = owner.titleCombo.getSelectedIndex();
        if (selectedIndex == 0) { // Use title
            MainWindow.etlTool.setLineSkipped(true);

            // The copy is shallow: it holds the same FieldDefinition instances, so their names can
            // still be read after the list is cleared.
            List<FieldDefinition> saveFields = new ArrayList<FieldDefinition>(MainWindow.etlTool.fields);

            MainWindow.etlTool.fields.clear();
            try {
                MainWindow.etlTool.openDatasource(MainWindow.etlTool.lastFileRead);
            } catch (IOException ie) {
                // It can not happen...
            }
            MainWindow.etlTool.detectDateFields();

            // Need to fill up the abandoned positions
            if (MainWindow.etlTool.fields.size() != saveFields.size()) {
                // Probing get(r) appends only the missing tail: with 5 saved fields and 3 after
                // the reread, indexes 3 and 4 receive saved fields 3 and 4.
                for (int r = 0; r < saveFields.size(); ++r) {
                    try {
                        MainWindow.etlTool.fields.get(r);
                    } catch (IndexOutOfBoundsException ie) {
                        MainWindow.etlTool.fields.add(saveFields.get(r));
                    }
                }
            }

            for (int c = MainWindow.etlTool.fields.size(); c < numberOfFields; ++c) {
                MainWindow.etlTool.fields.add(new FieldDefinition("field_" + c,
                        "", "yes", "none", "none", "text", "data"));
            }

            // Restores names by position for the first numberOfFields entries only. Any extra
            // fields from the reread keep their detected names.
            for (int d = 0; d < numberOfFields; ++d) {
                MainWindow.etlTool.fields.get(d).setName(
                        saveFields.get(d).getName());
            }

            saveFields.clear();
            
            owner.refreshView();

            owner.setTitleFieldsEnabled(false);
            owner.showDetails();

            EtlRun.logAtLevel(0, "First line after title is used: ",
                    MainWindow.etlTool.firstLineToRead,
                    " ,titles are used");

            return;
        }
        // Not use title:

        MainWindow.etlTool.setLineSkipped(false);

        MainWindow.etlTool.prefixFieldNames();
        owner.setTitleFieldsEnabled(true);
        owner.showDetails();

        EtlRun.logAtLevel(0, "First line after title is used: ",
                MainWindow.etlTool.firstLineToRead, " ,titles are not used");

        return;
    }

}
