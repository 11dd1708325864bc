/*
 * Base for import tests: each test gets a fresh JUnit temporary folder, writes a control_file.xml
 * for a sales import against a local PostgreSQL or MariaDB database, runs EtlRun.main on it, then
 * reads the database back as text rows. resetDatabase is meant to run before the import, so tables
 * left by earlier runs do not change the results. The same user name doubles as password in
 * connect and in the control file.
 */
package galnoza;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;

/**
 * A data folder with its control_file.xml, and the databases the imports write to. The tables of
 * an import are dropped before each test, since the databases outlive the runs.
 */
abstract class EtlTestSupport {
    /**
     * stringtype=unspecified makes the PostgreSQL driver send strings untyped, so the server casts
     * them to each column's type.
     */
    static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432/test?stringtype=unspecified";
    static final String MARIADB = "jdbc:mysql://127.0.0.1:3306/test";

    @TempDir
    Path dir;

    /**
     * A url with "mysql" in it, as MARIADB has, gets "etl"; any other url gets "postgres".
     */
    static String user(String url) {
        return url.contains("mysql") ? "etl" : "postgres";
    }

    static Connection connect(String url) throws SQLException {
        return DriverManager.getConnection(url, user(url), user(url));
    }

    /**
     * Drops the tables an import makes. MariaDB gets a user with a password first: the control
     * file leaves an empty password out.
     */
    static void resetDatabase(String url) throws SQLException {
        boolean mysql = url.contains("mysql");
        if (mysql) {
            // The etl account is made for both host patterns, and IF NOT EXISTS keeps a second run
            // from failing.
            try (Connection root = DriverManager.getConnection(url, "root", "");
                    Statement st = root.createStatement()) {
                for (String host : new String[] {"%", "localhost"}) {
                    st.execute("CREATE USER IF NOT EXISTS 'etl'@'" + host + "' IDENTIFIED BY 'etl'");
                    st.execute("GRANT ALL ON test.* TO 'etl'@'" + host + "'");
                }
            }
        }
        try (Connection cn = connect(url); Statement st = cn.createStatement()) {
            if (mysql) {
                // With foreign key checks off the drop order cannot fail on references; PostgreSQL
                // gets CASCADE on each drop instead.
                st.execute("SET FOREIGN_KEY_CHECKS=0");
            }
            for (String table : new String[] {"entities_to_groups", "entities_groups", "sales", "entities", "etltool_tables"}) {
                st.execute("DROP TABLE IF EXISTS " + table + (mysql ? "" : " CASCADE"));
            }
        }
    }

    Path write(String name, String... lines) throws IOException {
        return Files.write(dir.resolve(name), Arrays.asList(lines));
    }

    String read(String name) throws IOException {
        return Files.readString(dir.resolve(name));
    }

    /**
     * Writes control_file.xml for the table sales. A field is "name|use|operator|operand|type".
     */
    Path control(String url, String attributes, String... fields) throws IOException {
        StringBuilder xml = new StringBuilder("<control etltool_name=\"sales\" etltool_directory=\"")
                .append(dir).append("\" etltool_date_format=\"dd/MM/yyyy\" database_url=\"").append(url)
                .append("\" database_user=\"").append(user(url)).append("\" database_password=\"")
                .append(user(url)).append("\" ").append(attributes).append(">\n");
        for (String field : fields) {
            // split takes a regex, hence the escaped bar; trailing empty parts are dropped, so a
            // field needs all five parts with a non-empty type, e.g. "qty|yes|none||numeric".
            String[] part = field.split("\\|");
            xml.append("<field name=\"").append(part[0]).append("\" use=\"").append(part[1])
                    .append("\" operator=\"").append(part[2]).append("\" operand=\"")
                    .append(part[3].replace("&", "&amp;").replace("<", "&lt;")).append("\" type=\"")
                    .append(part[4]).append("\" mode=\"data\"/>\n");
        }
        return write("control_file.xml", xml.append("</control>").toString());
    }

    /**
     * Runs the import as the command line does.
     */
    void run() {
        EtlRun.main(new String[] {dir.resolve("control_file.xml").toString(), "0"});
    }

    /**
     * The rows of a query, their columns joined by ";".
     */
    static List<String> rows(String url, String sql) throws SQLException {
        List<String> result = new ArrayList<>();
        try (Connection cn = connect(url); Statement st = cn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                // String.valueOf turns a SQL null into "null", so a row of 1 and null reads
                // "1;null".
                StringBuilder row = new StringBuilder(String.valueOf(rs.getObject(1)));
                for (int c = 2; c <= rs.getMetaData().getColumnCount(); c++) {
                    row.append(";").append(rs.getObject(c));
                }
                result.add(row.toString());
            }
        }
        return result;
    }
}
