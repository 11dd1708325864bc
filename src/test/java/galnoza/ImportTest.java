/*
 * Runs imports the way the command line does and checks the stored rows, the control file and the
 * log they leave. Each test writes data files and a control file through the support helpers and
 * calls run or EtlRun.main. It then queries PostgreSQL or MariaDB and reads back sales.log, a .sql
 * script or control_file.xml. Fields are given as name|use|operator|operand|type strings. The
 * PostgreSQL database is reset before each test, so one test's rows never reach another.
 */
package galnoza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Imports run as the command line runs them, and the rules they rest on.
 */
class ImportTest extends EtlTestSupport {
    /**
     * Shared field specs for the entity column and the date column; GroupScreensTest uses them as
     * well.
     */
    static final String ENTITY = "name|entity|none|none|text";
    static final String DATE = "day|date|none|none|date";
    /**
     * Ordering by raw_data_id makes the row lists compare in file order.
     */
    static final String SALES = "SELECT e.entity_name, s.* FROM sales s JOIN entities e ON e.entity_id = s.entity_id ORDER BY raw_data_id";

    @BeforeEach
    void clean() throws Exception {
        resetDatabase(POSTGRES);
    }

    @Test
    void importsIntoPostgresql() throws Exception {
        // first_line_to_read=1 skips the title line, and 4,5 written with a decimal comma is
        // stored as 4.5.
        write("data.csv", "name;day;qty;note", "alpha;01/02/2024;3;x", "beta;02/02/2024;4,5;y");
        control(POSTGRES, "first_line_to_read=\"1\" last_file_read=\"\" last_line_read=\"0\"",
                ENTITY, DATE, "qty|yes|none|none|numeric", "note|yes|none|none|text");
        // The control file is renamed and its path is passed to EtlRun.main with the argument 1.
        // The next assertion still finds the updated state in control_file.xml, with data.csv as
        // the last file and 2 as the last line read.
        Files.move(dir.resolve("control_file.xml"), dir.resolve("control.xml"));
        EtlRun.main(new String[] {dir.resolve("control.xml").toString(), "1"});
        assertTrue(read("control_file.xml").contains("last_file_read=\"data.csv\" last_line_read=\"2\""));
        assertEquals(List.of("alpha;1;1;2024-02-01 00:00:00.0;3;x", "beta;2;2;2024-02-02 00:00:00.0;4.5;y"),
                rows(POSTGRES, SALES));
        // etltool_tables records the new table sales under id 1.
        assertEquals(List.of("1;sales"), rows(POSTGRES, "SELECT * FROM etltool_tables"));
        assertTrue(read("sales.log").contains("No rejected line in file \"data.csv\""));
    }

    @Test
    void importsIntoMariadbAFileWithoutTitlesAndALastFieldNotUsed() throws Exception {
        resetDatabase(MARIADB);
        // There is no title line, so first_line_to_read is 0. price is doubled by multiply 2,
        // turning 1,5 into 3.0 and 2,25 into 4.5, and note, marked no, is not stored.
        write("data.csv", "alpha;01/02/2024;3;1,5;x", "beta;02/02/2024;4;2,25;y");
        control(MARIADB, "first_line_to_read=\"0\" last_file_read=\"\" last_line_read=\"0\"",
                ENTITY, DATE, "qty|yes|none|none|numeric", "price|yes|multiply|2|numeric", "note|no|none|none|text");
        run();
        assertEquals(List.of("alpha;1;1;2024-02-01 00:00:00.0;3.0;3.0", "beta;2;2;2024-02-02 00:00:00.0;4.0;4.5"), rows(MARIADB, SALES));
        // Besides sales, the import leaves the entity, group and table-list tables.
        assertEquals(List.of("entities", "entities_groups", "entities_to_groups", "etltool_tables", "sales"),
                rows(MARIADB, "SHOW TABLES"));
        assertTrue(read("sales.log").contains("No rejected line in file \"data.csv\""));
    }

    @Test
    void likeAndUnlikeRejectLines() throws Exception {
        write("data.csv", "alpha;01/02/2024;3;x", "beta;02/02/2024;4;y", "gamma;03/02/2024;5;x");
        // unlike 5 drops gamma, whose qty is 5, and like x drops beta, whose note is y. Only alpha
        // remains, and the log counts 2 rejected lines.
        control(POSTGRES, "first_line_to_read=\"0\"", ENTITY, DATE, "qty|yes|unlike|5|numeric", "note|yes|like|x|text");
        run();
        assertEquals(List.of("alpha"), rows(POSTGRES, "SELECT entity_name FROM sales NATURAL JOIN entities"));
        String log = read("sales.log");
        assertTrue(log.contains("error number 2: line beta") && log.contains("error number 3: line gamma"), log);
        assertTrue(log.contains("2 rejected lines in file \"data.csv\""), log);
    }

    @ParameterizedTest
    @CsvSource({"gt,01/02/2024,beta gamma,8", "geq,02/02/2024,beta gamma,10", "lt,03/02/2024,alpha beta,12",
        "leq,02/02/2024,alpha beta,14"})
    void dateOperatorsKeepTheDatesAroundTheOperand(String operator, String operand, String kept, int error) throws Exception {
        write("data.csv", "alpha;01/02/2024", "beta;02/02/2024", "gamma;03/02/2024");
        control(POSTGRES, "first_line_to_read=\"0\"", ENTITY, "day|date|" + operator + "|" + operand + "|date");
        run();
        assertEquals(List.of(kept.split(" ")), rows(POSTGRES, "SELECT entity_name FROM sales NATURAL JOIN entities ORDER BY 1"));
        assertTrue(read("sales.log").contains("error number " + error + ": line"));
    }

    @Test
    void arithmeticOperatorsAndTheirRejections() throws Exception {
        // Trace of alpha: 3 plus 1 is 4.0, 1,5 multiply 2 is 3.0, 8 minus 3 is 5.0 and 9 divide 3
        // is 3.0. beta's x in field a is not a number, so beta is rejected.
        write("data.csv", "alpha;01/02/2024;3;1,5;8;9", "beta;02/02/2024;x;1;1;1");
        control(POSTGRES, "first_line_to_read=\"0\"", ENTITY, DATE, "a|yes|plus|1|numeric",
                "b|yes|multiply|2|numeric", "c|yes|minus|3|numeric", "d|yes|divide|3|numeric");
        run();
        assertEquals(List.of("4.0;3.0;5.0;3.0"), rows(POSTGRES, "SELECT a, b, c, d FROM sales"));
        assertTrue(read("sales.log").contains("error number 16: line beta"));

        resetDatabase(POSTGRES);
        // The same data.csv is now divided by 0. alpha is logged as rejected instead of stored, so
        // sales stays empty.
        control(POSTGRES, "first_line_to_read=\"0\"", ENTITY, DATE, "a|yes|divide|0|numeric");
        run();
        assertEquals(List.of(), rows(POSTGRES, "SELECT a FROM sales"));
        assertTrue(read("sales.log").contains("error number 18: line alpha"));
    }

    @Test
    void partFormulasWithFloatPrecision() throws Exception {
        // Part formulas name other columns as fieldN counting from 1, so field1 is alpha and
        // field3 is 4. A regex works on the field's own column, such as ab-12 or cd-34.
        write("data.csv", "alpha;01/02/2024;4;ab-12;x;x;x;x;cd-34");
        control(POSTGRES, "first_line_to_read=\"0\" float_precision=\"2\"", ENTITY, DATE,
                "ratio|yes|part|divide(field3;3)|numeric", "code|yes|part|regex(([a-z]+)-([0-9]+))|text",
                "size|yes|part|if(field3>1;big;small)|text", "short|yes|part|substr(field1;0;2)|text",
                "file|yes|part|filename(0,4)|text", "copy|yes|part|field1|text",
                "optional|yes|part|regex(([a-z]+)(x)?-([0-9]+))|text");
        run();
        // Trace: 4 divide 3 rounds to 1.33 at float_precision 2. The regex groups of ab-12 join as
        // ab12, and 4>1 gives big. substr(field1;0;2) gives al, and filename(0,4) cuts data from
        // data.csv. An optional group that matches nothing adds nothing to cd34.
        assertEquals(List.of("1.33;ab12;big;al;data;alpha;cd34"),
                rows(POSTGRES, "SELECT ratio, code, size, short, file, copy, optional FROM sales"));
    }

    @Test
    void everyXLinesReadsOneLineInX() throws Exception {
        write("data.csv", "alpha;01/02/2024", "beta;02/02/2024", "gamma;03/02/2024", "delta;04/02/2024");
        control(POSTGRES, "first_line_to_read=\"0\" every_x_lines=\"2\"", ENTITY, DATE);
        run();
        assertEquals(List.of("alpha", "gamma"), rows(POSTGRES, "SELECT entity_name FROM sales NATURAL JOIN entities ORDER BY 1"));
        assertTrue(read("sales.log").contains("No rejected line"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "complete|sales|INSERT INTO sales(entity_id,date,qty) VALUES((SELECT entity_id FROM entities WHERE entity_name LIKE 'alpha'),TO_TIMESTAMP('01/02/2024','dd/MM/yyyy'),'3');",
        "no date-copy|copy|INSERT INTO copy(entity_id,qty) VALUES((SELECT entity_id FROM entities WHERE entity_name LIKE 'alpha'),'3');"})
    void scriptCreationWritesTheInserts(String mode, String script, String insert) throws Exception {
        write("data.csv", "alpha;01/02/2024;3");
        control(POSTGRES, "first_line_to_read=\"0\" script_creation_mode=\"" + mode + "\"", ENTITY, DATE, "qty|yes|none|none|numeric");
        run();
        assertEquals(insert + "\n", read(script + ".sql"));
        assertEquals(1, rows(POSTGRES, "SELECT * FROM sales").size());
    }

    @Test
    void aSecondRunResumesAfterTheLastLineRead() throws Exception {
        write("data.csv", "alpha;01/02/2024;3", "beta;02/02/2024;6");
        control(POSTGRES, "first_line_to_read=\"0\"", ENTITY, DATE, "size|yes|part|if(field3<5;small;big)|text");
        run();
        // last_line_read counts from 0, so after two lines it is 1.
        assertTrue(read("control_file.xml").contains("last_file_read=\"data.csv\" last_line_read=\"1\""));
        // data.csv is rewritten with a third line. The second run reads only gamma, so alpha and
        // beta are not stored twice, and 4<5 makes gamma small.
        write("data.csv", "alpha;01/02/2024;3", "beta;02/02/2024;6", "gamma;03/02/2024;4");
        run();
        assertEquals(List.of("alpha;small", "beta;big", "gamma;small"), rows(POSTGRES, "SELECT entity_name, size FROM sales NATURAL JOIN entities ORDER BY 1"));
    }

    @Test
    void anXlsFileIsConvertedAndImportedAfterTheCsvFile() throws Exception {
        write("data.csv", "alpha;01/02/2024;3");
        // jxl writes a one-sheet workbook whose first row holds beta's cells.
        WritableWorkbook workbook = Workbook.createWorkbook(dir.resolve("extra.xls").toFile());
        WritableSheet sheet = workbook.createSheet("data", 0);
        String[] cells = {"beta", "02/02/2024", "4"};
        for (int c = 0; c < cells.length; c++) {
            sheet.addCell(new Label(c, 0, cells[c]));
        }
        workbook.write();
        workbook.close();
        Files.copy(dir.resolve("extra.xls"), dir.resolve("UPPER.XLS"));
        EtlTool tool = new EtlTool(false);
        ExcelToTextConverter.convertToText(dir.resolve("UPPER.XLS").toFile(), tool);
        // Converting the same workbook twice returns the .txt file beside it with the extension in
        // lower case. The text still holds one line rather than two, and each row ends with a
        // separator.
        assertEquals(dir.resolve("UPPER.txt").toFile(), ExcelToTextConverter.convertToText(dir.resolve("UPPER.XLS").toFile(), tool));
        assertEquals(List.of("beta;02/02/2024;4;"), Files.readAllLines(dir.resolve("UPPER.txt")), "converted twice");
        Files.delete(dir.resolve("UPPER.txt"));
        control(POSTGRES, "first_line_to_read=\"0\"", ENTITY, DATE, "qty|yes|none|none|numeric");
        // The run converts extra.xls to extra.txt and imports it along with data.csv. The stored
        // rows hold beta only once.
        run();
        assertEquals("beta;02/02/2024;4;", read("extra.txt").trim());
        assertEquals(List.of("alpha;3", "beta;4"), rows(POSTGRES, "SELECT entity_name, qty FROM sales NATURAL JOIN entities ORDER BY 1"));
    }

    @Test
    void aJsonFileIsConvertedToTextAndImported() throws Exception {
        write("data.json", "[{\"name\": \"alpha\", \"day\": \"01/02/2024\", \"qty\": 3},", " {\"name\": \"beta\", \"day\": \"02/02/2024\", \"qty\": 4}]");
        File text = new JsonTextConverter().convertToText(dir.resolve("data.json").toFile());
        assertEquals(List.of("name;day;qty", "alpha;01/02/2024;3", "beta;02/02/2024;4"), Files.readAllLines(text.toPath()));
        control(POSTGRES, "first_line_to_read=\"1\"", ENTITY, DATE, "qty|yes|none|none|numeric");
        run();
        assertEquals(List.of("alpha;3", "beta;4"), rows(POSTGRES, "SELECT entity_name, qty FROM sales NATURAL JOIN entities ORDER BY 1"));
    }

    /**
     * Each case pairs a JSON array with its expected text lines, joined by slashes. Nested arrays
     * of numbers give one row per inner array, and a flat array spreads into columns. Commas,
     * colons and brackets inside strings, and the accented letter, stay as they are. An array of
     * objects gives columns named after the parent and the key, o_i and o_q, with one row per
     * element.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '`', value = {
        "[{\"k\":1,\"l\":\"x\",\"a\":[[1,2],[3,4]],\"b\":[7,8]},{\"k\":2,\"l\":\"y\",\"a\":[[1,2],[3,4]],\"b\":[9,10]}]"
            + "|k;l;a;b/1;x;1;2/1;x;3;4;7;8/2;y;1;2/2;y;3;4;9;10",
        "[{\"x\":[1,2],\"y\":5},{\"x\":[3,4],\"y\":6}]|x;y/1;2;5/3;4;6",
        "[{\"n\": \"x, y\", \"m\": \"a: b [ c\"}, {\"n\": \"\u00e9\", \"m\": \"d\"}]|n;m/x, y;a: b [ c/\u00e9;d",
        "[{\"k\":\"a\",\"o\":[{\"i\":1,\"q\":2},{\"i\":3,\"q\":4}],\"t\":5},{\"k\":\"b\",\"o\":[{\"i\":6,\"q\":7},{\"i\":8,\"q\":9}],\"t\":10}]"
            + "|k;o_i;o_q;t/a;1;2;/a;3;4;/b;6;7;/b;8;9;"})
    void jsonStructuresBecomeRows(String json, String rows) throws Exception {
        Files.writeString(dir.resolve("data.json"), json);
        File text = new JsonTextConverter().convertToText(dir.resolve("data.json").toFile());
        assertEquals(List.of(rows.split("/")), Files.readAllLines(text.toPath()));
    }
}
