/*
 * Walks the import wizard page by page through its real listeners. Each test types into fields,
 * picks combo items and clicks buttons on the event thread. It then checks the message label,
 * whether Continue is enabled, the window title and the values kept on MainWindow.etlTool. The
 * wizard starts open on data.csv, which has three columns and a title line. The last test carries
 * the saved parameters through to a run and checks the rows it stores.
 */
package galnoza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The import wizard, page after page, through its own listeners.
 */
class WizardTest extends WizardSupport {

    /**
     * Reads the field name boxes in column order on the event thread.
     */
    List<String> names() throws Exception {
        return get(() -> wizard.fieldNameFields.stream().map(JTextField::getText).collect(Collectors.toList()));
    }

    List<Object> selected(List<JComboBox<String>> combos) throws Exception {
        return get(() -> combos.stream().map(JComboBox::getSelectedItem).collect(Collectors.toList()));
    }

    boolean canContinue() throws Exception {
        return get(wizard.continueButton::isEnabled);
    }

    @Test
    void startPageRefusesABadNumberThenReadsTheFieldsAndTheTitleChoice() throws Exception {
        // A non-numeric first line is refused and keeps Continue disabled until a number is
        // entered.
        enter(wizard.firstLineField, "x");
        assertEquals("invalid number", message());
        assertFalse(canContinue());
        enter(wizard.firstLineField, "0");
        click(wizard.continueButton);
        assertEquals(List.of("name", "day", "qty"), names());
        assertFalse(canContinue(), "the title line holds no date");

        select(wizard.titleCombo, "yes");
        assertEquals(List.of("name", "day", "qty"), names());
        assertEquals(List.of("entity", "date", "yes"), selected(wizard.usageCombos));
        assertFalse(get(() -> wizard.fieldNameFields.get(0).isEnabled()));
        assertTrue(canContinue());
        assertEquals(1, MainWindow.etlTool.firstLineToRead);

        select(wizard.titleCombo, "no");
        assertEquals(List.of("field_1", "field_2", "field_3"), names());
        assertTrue(get(() -> wizard.fieldNameFields.get(0).isEnabled()));
        assertEquals(0, MainWindow.etlTool.firstLineToRead);
    }

    @Test
    void aTitleLineSeparatedByPipesGivesOneFieldAColumn() throws Exception {
        // data.csv is rewritten after the wizard opened, and the pipe separator still splits the
        // title line into three names.
        write("data.csv", "name|day|qty", "alpha|01/02/2024|3");
        toFieldsPage();
        assertEquals(List.of("name", "day", "qty"), names());
    }

    @Test
    void rowsKeepOneEntityAndOneDate() throws Exception {
        toFieldsPage();
        // Choosing entity and then date for the third column leaves it at no, because the first
        // two columns already hold those roles. A date column also keeps its type date when text
        // is picked.
        select(wizard.usageCombos.get(2), "entity");
        select(wizard.usageCombos.get(2), "date");
        assertEquals(List.of("entity", "date", "no"), selected(wizard.usageCombos));
        select(wizard.typeCombos.get(1), "text");
        assertEquals("date", get(() -> wizard.typeCombos.get(1).getSelectedItem()));

        // Without an entity column Continue is disabled, and giving qty the entity role enables it
        // again. The entity column offers 4 operators.
        select(wizard.usageCombos.get(0), "yes");
        assertFalse(canContinue());
        select(wizard.usageCombos.get(2), "entity");
        assertTrue(canContinue());
        assertEquals(4, get(() -> wizard.operatorCombos.get(2).getItemCount()), "none, like, unlike, part");
    }

    @Test
    void anExtraFieldIsAddedUnderANewNameAndItsFormulaPreviewed() throws Exception {
        toFieldsPage();
        // An extra field name is checked on Enter: a taken name or one that starts with a digit is
        // refused and disables Continue.
        enter(wizard.extraFieldNameField, "qty");
        assertEquals("This field name already exists", message());
        assertFalse(canContinue());
        enter(wizard.extraFieldNameField, "2x");
        assertEquals("The field name 2x is not valid", message());
        enter(wizard.extraFieldNameField, "total");
        assertTrue(canContinue());
        click(button("Add field"));
        assertEquals(List.of("name", "day", "qty", "total"), names());
        // Preview needs a date format, which is set on the next page.
        assertFalse(button("Preview").isEnabled(), "no date format yet");

        click(wizard.continueButton);
        click(wizard.continueButton);
        // The fourth operand doubles field3, alpha's qty of 3, so the preview dialog shows 6.0.
        on(() -> wizard.operandFields.get(3).setText("multiply(field3;2)"));
        List<JButton> previews = get(() -> find(wizard.window, JButton.class).stream()
                .filter(b -> "Preview".equals(b.getText())).collect(Collectors.toList()));
        assertTrue(dialogLabels(previews.get(3)).contains("6.0"));
    }

    @Test
    void badOrTwiceUsedNamesAreRefused() throws Exception {
        click(wizard.continueButton);
        select(wizard.titleCombo, "no");
        select(wizard.usageCombos.get(1), "date");
        click(wizard.continueButton);
        click(wizard.continueButton);
        // Without titles the names are field_1 to field_3, so field_2 repeats a name. The
        // precision dialog opens only when all names are valid and distinct.
        on(() -> wizard.fieldNameFields.get(0).setText("1bad"));
        click(wizard.continueButton);
        assertEquals("Field names not valid, change them and press enter on a field name", message());
        enter(wizard.fieldNameFields.get(0), "field_2");
        assertEquals("Two fields whith the same name, change one and press enter on a field name", message());
        assertFalse(get(wizard.precisionDialog::isVisible));
        enter(wizard.fieldNameFields.get(0), "label");
        assertTrue(get(wizard.precisionDialog::isVisible));
    }

    @Test
    void backReturnsToThePreviousPage() throws Exception {
        toFieldsPage();
        click(wizard.continueButton);
        assertEquals("Date format of EtlTool", get(wizard.window::getTitle));
        click(wizard.backButton);
        assertEquals("Fields of EtlTool", get(wizard.window::getTitle));
        click(wizard.backButton);
        assertEquals("EtlTool data.csv", get(wizard.window::getTitle));
    }

    @Test
    void optionsAndNameAreChecked() throws Exception {
        // taken holds a row and empty holds none, and the name page refuses both names in the same
        // way.
        try (Connection cn = connect(POSTGRES); Statement st = cn.createStatement()) {
            st.execute("DROP TABLE IF EXISTS taken");
            st.execute("CREATE TABLE taken AS SELECT 1 AS x");
            st.execute("DROP TABLE IF EXISTS empty");
            st.execute("CREATE TABLE empty (x INTEGER)");
        }
        toFieldsPage();
        toPrecisionDialog();
        click(wizard.continueButton);
        // every_x_lines is checked on Enter, while batch lines is checked on Continue, which then
        // stays on the Options page.
        enter(wizard.everyXLinesField, "x");
        assertEquals("invalid number", message());
        assertFalse(canContinue());
        enter(wizard.everyXLinesField, "2");
        assertTrue(canContinue());
        on(() -> wizard.batchLinesField.setText("y"));
        click(wizard.continueButton);
        assertEquals("invalid number", message());
        assertEquals("Options of EtlTool", get(wizard.window::getTitle));

        enter(wizard.batchLinesField, "10");
        click(wizard.continueButton);
        click(wizard.continueButton);
        typeDatabase();
        enter(wizard.nameField, "1abc");
        assertEquals("1abc is not a correct table name", message());
        assertFalse(canContinue());
        enter(wizard.nameField, "taken");
        assertEquals("taken already exists", message());
        assertFalse(canContinue());
        enter(wizard.nameField, "empty");
        assertEquals("empty already exists", message());
        enter(wizard.nameField, "sales");
        assertTrue(canContinue());
        assertTrue(wizard.passwordField instanceof JPasswordField, "the password is masked");
        // Leaving the name page and coming back must not add a second name listener, which would
        // check each name twice.
        click(wizard.backButton);
        click(wizard.continueButton);
        assertEquals(1, get(() -> wizard.nameField.getActionListeners().length), "one name check after Back");
        // The options typed on the Options page are kept on the shared tool.
        assertEquals(2, MainWindow.etlTool.everyXLines);
        assertEquals(10, MainWindow.etlTool.batchLines);
    }

    @Test
    void savedParametersRunTheImport() throws Exception {
        toFieldsPage();
        toPrecisionDialog();
        // Chooses precision 2 in the dialog and then the script mode complete. The last Continue
        // saves control_file.xml.
        select(wizard.precisionCombo, "2");
        click(wizard.setPrecisionButton);
        assertFalse(get(wizard.precisionDialog::isVisible));
        click(wizard.continueButton);
        click(wizard.continueButton);
        click(wizard.continueButton);
        select(wizard.modeCombo, "complete");
        click(wizard.continueButton);
        typeDatabase();
        enter(wizard.nameField, "sales");
        click(wizard.continueButton);

        String control = read("control_file.xml");
        // last_line_read is 0 before any run, and the table name, date format, precision, user and
        // date field must all be written.
        for (String expected : new String[] {"etltool_name=\"sales\"", "etltool_date_format=\"dd/MM/yyyy\"",
            "first_line_to_read=\"1\" last_file_read=\"data.csv\" last_line_read=\"0\"", "script_creation_mode=\"complete\"",
            "float_precision=\"2\"", "database_user=\"postgres\"", "<field name=\"day\" use=\"date\""}) {
            assertTrue(control.contains(expected), expected + " in " + control);
        }
        assertTrue(get(wizard.scheduleFrame::isVisible));
        // Run EtlTool in the schedule frame imports both lines and writes one insert per line into
        // sales.sql.
        click(find(wizard.scheduleFrame.getContentPane(), JButton.class).stream().filter(b -> "Run EtlTool".equals(b.getText())).findFirst().get());
        assertEquals(List.of("alpha;3", "beta;4"), rows(POSTGRES, "SELECT entity_name, qty FROM sales NATURAL JOIN entities ORDER BY 1"));
        assertEquals(2, read("sales.sql").lines().count());
    }
}
