package galnoza;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <b> Purpose </b>
 * 
 * <pre>
 * A class to help to access to database.
 * </pre>
 * 
 * <b> File </b>
 * 
 * <pre>
 * DatabaseHelper.java
 * </pre>
 * 
 * <b> Description </b>
 * 
 * <pre>
 * Some usefull functions to access to database: methods to open/close database, to close statement,
 * result set, ... It reads information of database from control_file.xml in the EtlTool directory
 * or from benetl_my.xml or benetl_pg.xml file.
 *
 * Methods to use is:
 *
 * 	public static int selectIntWhere(String tableName, String fieldName,
 * 			String whereColumnName, String whereValue, Connection conn);
 * 	public static int nextIdValue(String tableName, String idColumnName, Connection conn);
 * 
 * Connection, resultset, ... should be closed.
 * </pre>
 */

public final class DatabaseHelper {

	private static final Logger logger = LogManager.getLogger(DatabaseHelper.class);
	private static String mysqlJarName;
	private static boolean usePostgres = false;
	private static boolean useMysql = false;

	/**
	 * JAXP treats an empty access list as "no protocol allowed", so parsing never fetches an
	 * external DTD or schema.
	 */
	private static DocumentBuilderFactory createXmlFactory() {
		DocumentBuilderFactory documentBuilderFactory;
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		documentBuilderFactory.setNamespaceAware(true);
		documentBuilderFactory.setValidating(true);
		// no access to external DTDs and schemas
		return documentBuilderFactory;
	}

	/**
	 * One null or invalid name rejects the whole set. An empty argument list passes.
	 */
	private static boolean areValidIdentifiers(String... identifiers) {
		for (String identifier : identifiers) {
			if (identifier == null || !isValidIdentifier(identifier)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only a blank value, ASC or DESC passes, in any case and with surrounding spaces. The value
	 * is concatenated into ORDER BY, so nothing else may reach it.
	 */
	private static boolean isValidSortOrder(String sort) {
		if (sort == null) {
			return false;
		}
		String trimmed = sort.trim();
		return trimmed.isEmpty() || "ASC".equalsIgnoreCase(trimmed) || "DESC".equalsIgnoreCase(trimmed);
	}

	// reads an attribute of the database element in benetl_pg.xml or benetl_my.xml
	public static String readConfigValue(String item) {
		File connectionFile = null;
		Document document;
		NamedNodeMap namedNodeMap = null;
		String value = null;
		DocumentBuilderFactory documentBuilderFactory;
		DocumentBuilder documentBuilder;
		NodeList nodeList;
		int length = 0;
		File candidateFile;
		String connectionFileName;
		// True only when os.name starts with "Windows", case ignored.
		if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") == 0) {
			connectionFileName = "C:\\benetl\\benetl_pg.xml";
		} else {
			connectionFileName = "/opt/benetl/benetl_pg.xml";
		}
		candidateFile = new File(connectionFileName);
		if (candidateFile.exists()) {
			connectionFile = candidateFile;
		} else {
			if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") == 0) {
				connectionFileName = "C:\\benetl\\benetl_my.xml";
			} else {
				connectionFileName = "/opt/benetl/benetl_my.xml";
			}
			connectionFile = new File(connectionFileName);
		}
		if (!(connectionFile.exists())) {
			return null;
		}
		documentBuilderFactory = createXmlFactory();
		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			try {
				document = documentBuilder.parse(connectionFile);
				if (document.getElementsByTagName("database").getLength() > 0) {
					nodeList = document.getElementsByTagName("database");
					// Only the first database element is read.
					namedNodeMap = nodeList.item(0).getAttributes();
					length = namedNodeMap.getLength();
				}
				for (int i = 0; i < length; i++) {
					if (namedNodeMap.item(i).getNodeName().equals(item)) {
						value = namedNodeMap.item(i).getNodeValue();
					}
				}
			} catch (IOException e) {
				EtlRun.logAtLevel(0, "The control file is not read");
			} catch (SAXException e) {
				EtlRun.logAtLevel(0, "There is an error when parsing the control file");
			} finally {
				// ensures that the reference to the incomplete document is
				// eliminated in a timely fashion
				documentBuilder.reset();
			}
		} catch (ParserConfigurationException pce) {
			EtlRun.logAtLevel(1, "Trouble with parser configuration");
		}
		return value; // null if not read
	}

	/**
	 * Scans the lib directory and remembers the first file name containing "mysql-connector".
	 * File.list gives no fixed order, so with several matching jars the pick may vary. Returns
	 * false if the directory is missing; mysqlJarName then keeps any earlier value.
	 */
	public static boolean hasMysqlDriver() {
		String[] files;
		int length = 0;
		File libDirectory;
		String fileName = null;
		if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") == 0) {
			libDirectory = new File("C:\\benetl\\lib");
		} else {
			libDirectory = new File("/opt/benetl/lib");
		}
		files = libDirectory.list();
		if (files != null) {
			length = files.length;
		}
		if (files == null) {
			logger.info("Directory does not exist or is not a Directory");
		}
		for (int i = 0; i < length; i++) {
			fileName = files[i];
			if (fileName != null && fileName.contains("mysql-connector")) {
				mysqlJarName = fileName;
				return true; // here is the mysql jdbc driver has been found
			}
		}
		return false; // no jdbc driver found here!
	}

	/**
	 * <b> Purpose </b>
	 * 
	 * <pre>
	 * This function opens a data connection according to configuration read from
	 * control file in EtlTool data directory. 
	 * As of now, only postgreSQL and MySQL are supported with hard coded driver class names.
	 * </pre>
	 * 
	 * <b> Calling Environment </b>
	 * 
	 * <pre>
	 * Called from any functions that need to deal with a database.
	 * </pre>
	 * 
	 * @param tool
	 *            the EtlTool whose directory holds the control file
	 * @return Connection - null if not able to open a connection.
	 * 
	 *         <b> Algorithm </b><br>
	 * 
	 *         <pre>
	 * get informaion from the control file, install jdbc driver and open the database 
	 * If control file does not give everything, get information from benetl_pg.xml or benetl_my.xml.
	 * </pre>
	 */
	public static Connection openConnection(EtlTool tool) {
		// get information from the control file, install jdbc driver and open the database

		Connection result = null;
		File controlFile;
		DocumentBuilderFactory documentBuilderFactory;
		DocumentBuilder documentBuilder;
		Document document;
		NodeList nodeList;
		NamedNodeMap namedNodeMap;
		// The values the tool holds (from the control file it was loaded from, or typed in the
		// wizard) come first; control_file.xml in its directory overrides them.
		String url = tool.databaseUrl;
		String user = tool.databaseUser;
		String password = tool.databasePassword;
		int length;
		// These static flags steer nextIdValue and selectSortedRange, so they describe the
		// connection opened last, not the one passed to those methods.
		usePostgres = false;
		useMysql = false;
		// control_file.xml is looked up in the tool's own directory.
		controlFile = new File(tool.etltoolDirectory + "/" + "control_file.xml");
		if (controlFile.exists()) {
			documentBuilderFactory = createXmlFactory();
			try {
				documentBuilder = documentBuilderFactory.newDocumentBuilder();
				try {
					document = documentBuilder.parse(controlFile);
					nodeList = document.getElementsByTagName("control");
					EtlRun.logAtLevel(0, "Entering ", nodeList.item(0).getNodeName());
					namedNodeMap = nodeList.item(0).getAttributes();
					length = namedNodeMap.getLength();
					for (int i = 0; i < length; i++) {
						if ("database_url".equals(namedNodeMap.item(i).getNodeName())) {
							url = namedNodeMap.item(i).getNodeValue();
							EtlRun.logAtLevel(0, "EtlTool database url: ", url);
						}
						if ("database_user".equals(namedNodeMap.item(i).getNodeName())) {
							user = namedNodeMap.item(i).getNodeValue();
							EtlRun.logAtLevel(0, "EtlTool database user: ", user);
						}
						if ("database_password".equals(namedNodeMap.item(i).getNodeName())) {
							password = namedNodeMap.item(i).getNodeValue();
							// The password value is never written to the log.
							EtlRun.logAtLevel(0, "EtlTool database password: ", "********");
						}
					}
				} catch (IOException e) {
					EtlRun.logAtLevel(1, "The control file is not read");
				} catch (SAXException e) {
					EtlRun.logAtLevel(1, "There is an error when parsing the control file");
				} finally {
					// ensures that the reference to the incomplete document is
					// eliminated in a timely fashion
					documentBuilder.reset();
				}
			} catch (ParserConfigurationException pce) {
				EtlRun.logAtLevel(2, "Trouble with parser configuration");
			}
		}
		// If any one of the three values is missing, all three are reread from the benetl file, so
		// a partial control file is ignored. The driver flags then follow the url, whichever file
		// gave it.
		if (url == null || user == null || password == null) {
			// can not read from control file or control file does not exist.
			// try to read from benetl_pg.xml or benetl_my.xml stored in /opt/benetl
			url = readConfigValue("url");
			if (url == null) {
				logger.error("No Benetl configuration (benetl_pg.xml or benetl_my.xml) found");
				return null;
			}
			user = readConfigValue("user");
			password = readConfigValue("password");
		}
		try {
			// The database kind comes from a case-insensitive substring of the url. A url
			// naming neither loads no driver and leaves both flags false.
			if (url.toLowerCase().contains("postgresql")) {
				Class.forName("org.postgresql.Driver");
				usePostgres = true;
			} else if (url.toLowerCase().contains("mysql")) {
				// If the official mysql driver is in the directory, use that
				if (hasMysqlDriver()) {
					// useMysql is set even when no connector jar was found in lib.
					Class.forName("com.mysql.jdbc.Driver").newInstance();
				} else {
					logger.error("No official MySQL driver found");
				}
				useMysql = true;
			}
		} catch (ClassNotFoundException cnfe) {
			logger.error("Can not find postgreSQL or MySQL jdbc driver");
		} catch (InstantiationException | IllegalAccessException ex) {
			logger.error("Trouble with MySQL jdbc driver");
		}
		// A connection is attempted only with all three values. A failed attempt is logged and
		// null is returned.
		if (url != null && user != null && password != null) {
			// database url, user and password read from control file
			// or config file from parent directory
			Properties benetlProp = new Properties();
			benetlProp.setProperty("url", url);
			benetlProp.setProperty("user", user);
			benetlProp.setProperty("password", password);
			try {
				result = DriverManager.getConnection(url, benetlProp);
			} catch (SQLException e) {
				EtlRun.logAtLevel(2, e.getMessage());
			}
		}
		return result;
	}

	/**
	 * <b> Purpose </b>
	 * 
	 * <pre>
	 * This function closes a data connection to the database.
	 * </pre>
	 * 
	 * <b> Calling Environment </b>
	 * 
	 * <pre>
	 * Called from any functions that opened a database connection.
	 * Following the sequence "open-process-close".
	 * </pre>
	 * 
	 * <b> Algorithm </b><br>
	 * 
	 * 
	 * <pre>
	 * a simple call to close on the connection 
	 * </pre>
	 * 
	 * @param conn
	 *            the connection to close, may be null
	 * 
	 */
	public static void closeConnection(Connection conn) {
		if (conn != null) {
			try {
				// A failure while closing is ignored, so this can be called from finally blocks
				// without throwing.
				conn.close();
				EtlRun.logAtLevel(2, "Connection is closed");
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * <b> Purpose </b>
	 * 
	 * <pre>
	 * This function closes a statement to the database.
	 * </pre>
	 * 
	 * <b> Calling Environment </b>
	 * 
	 * <pre>
	 * Called from any functions that opened a statement.
	 * Following the sequence "open-process-close", ...
	 * </pre>
	 * 
	 * @param st
	 *            the statement to close, may be null
	 * 
	 */
	public static void closeStatement(Statement st) {
		if (st != null) {
			try {
				// Null is a no-op and close errors are ignored, as in closeConnection.
				st.close();
				EtlRun.logAtLevel(2, "Statement is closed");
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * <b> Purpose </b>
	 * 
	 * <pre>
	 * This function closes a resultset.
	 * </pre>
	 * 
	 * <b> Calling Environment </b>
	 * 
	 * <pre>
	 * Called from any functions that opened a ResultSet.
	 * Following the sequence "open-process-close", ...
	 * </pre>
	 * 
	 * @param rs
	 *            the result set to close, may be null
	 */

	public static void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				// Null is a no-op and close errors are ignored, as in closeConnection.
				rs.close();
				EtlRun.logAtLevel(2, "Resultset is closed");
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * <b> Purpose </b>
	 * 
	 * <pre>
	 * Checking if a table exists in the database given by the connection
	 * </pre>
	 * 
	 * <b> Calling Environment </b>
	 * 
	 * <pre>
	 * Called from any functions that need to deal with a database table, e.g. import or
	 * delete or ...
	 * </pre>
	 * 
	 * @param tableName
	 *            the table name
	 * @param conn
	 *            the connection to the database
	 * @param control
	 *            if true, the row count is also read
	 * @return true if the count query on the table succeeds, false otherwise.
	 */
	public static boolean tableExists(String tableName, Connection conn, boolean control) {
		// checking if a table exists in database given in the connection
		Statement statement = null;
		ResultSet rs = null;
		String sqlCommand;
		boolean result = false;
		if (conn != null) {
			// An invalid name is reported as missing without querying. This check limits the
			// concatenated SQL to letters, digits and underscores.
			if (!areValidIdentifiers(tableName)) {
				EtlRun.logAtLevel(1, "Table ", tableName, " does not exist");
				return false;
			}
			sqlCommand = "SELECT COUNT(*) FROM " + tableName + ";";
			try {
				statement = conn.createStatement();
				rs = statement.executeQuery(sqlCommand);
				// both branches report the table as existing
				if (control && rs.next() && rs.getInt(1) > 0) {
					result = true;
				} else {
					result = true;
				}
			} catch (SQLException e) {
				// may be a table does not exist error
				EtlRun.logAtLevel(1, "Table ", tableName, " does not exist");
			} finally {
				// The result set is closed before the statement that produced it.
				closeResultSet(rs);
				closeStatement(statement);
			}
		} else {
			EtlRun.logAtLevel(2, "Can not open a connection to database");
		}
		return result; // returns result value
	}

	/**
	 * <b> Purpose </b>
	 * 
	 * <pre>
	 * We want to write a SQL request to select something into a specific table in the database.
	 * </pre>
	 * 
	 * <b> Calling Environment </b>
	 * 
	 * <pre>
	 * Must be called from other functions.
	 * </pre>
	 * 
	 * @param tableName
	 *            the table to read
	 * @param fieldName
	 *            the column to select
	 * @param whereColumnName
	 *            the column to compare
	 * @param whereValue
	 *            the value the column must have
	 * @param conn
	 *            the connection to the database
	 * @return value of the read int, 1 if nothing is read.
	 */
	public static int selectIntWhere(String tableName, String fieldName, String whereColumnName, String whereValue,
			Connection conn) {
		// sql is a temp variable to write down the select request
		int returnValue = 1;
		PreparedStatement statement = null;
		ResultSet rs = null;
		StringBuilder sql;
		// Only identifiers are concatenated; whereValue is bound as a parameter. A null
		// connection, an invalid name, no row or an SQL error all return 1, which cannot be told
		// apart from a stored 1.
		if (conn != null && areValidIdentifiers(tableName, fieldName, whereColumnName)) {
			sql = new StringBuilder();
			sql.append("SELECT ").append(fieldName).append(" FROM ").append(tableName).append(" WHERE ")
					.append(whereColumnName);
			sql.append("=?;");
			try {
				statement = conn.prepareStatement(sql.toString());
				statement.setString(1, whereValue);
				rs = statement.executeQuery();
				// we only want one value by the Run
				if (rs.next()) {
					// getInt returns 0 for SQL NULL, so a null column yields 0 rather than the
					// default 1.
					returnValue = rs.getInt(1);
				}
			} catch (SQLException e) {
				// may be a table does not exist error
			} finally {
				closeResultSet(rs);
				closeStatement(statement);
			}
		}
		// start from 1, unless we increase
		return returnValue; // returns result value
	}

	/**
	 * <b> Purpose </b>
	 * 
	 * <pre>
	 * We want to write a SQL request to find the next value of a specific column in the database.
	 * </pre>
	 * 
	 * <b> Calling Environment </b>
	 * 
	 * <pre>
	 * Must be called from other functions.
	 * </pre>
	 * 
	 * @param tableName
	 *            the table to read
	 * @param idColumnName
	 *            the id column
	 * @param conn
	 *            the connection to the database
	 * @return with PostgreSQL the highest value + 1, with MySQL the count of values; 1 if nothing is read.
	 */
	public static int nextIdValue(String tableName, String idColumnName, Connection conn) {
		int result = 1;
		Statement statement = null;
		ResultSet rs = null;
		String sql = null;
		// The query depends on the static flags from the last openConnection, not on conn.
		if (conn != null && areValidIdentifiers(tableName, idColumnName)) {
			if (usePostgres) {
				// With ids 1, 2 and 5 this gives 6. It gives 1 when the column holds no non-null
				// value.
				sql = "SELECT CASE WHEN COUNT(" + idColumnName + ")=0 THEN 1 ELSE MAX(" + idColumnName + ")+1 END FROM "
						+ tableName + ";";
			}
			if (useMysql) {
				// With ids 1, 2 and 5 this gives 3. An empty table gives 0, not 1.
				sql = "SELECT COUNT(" + idColumnName + ") FROM " + tableName + ";";
			}
			try {
				statement = conn.createStatement();
				rs = statement.executeQuery(sql);
				if (rs.next()) {
					result = rs.getInt(1);
				}
			} catch (SQLException e) {
				// a strange case. We leave it return 1.
			} finally {
				closeResultSet(rs);
				closeStatement(statement);
			}
		}
		// start from 1, unless we increase
		return result; // returns result value
	}

	/**
	 * <b> Purpose </b>
	 * 
	 * <pre>
	 * We want to select something from a column in the database.
	 * </pre>
	 * 
	 * <b> Calling Environment </b>
	 * 
	 * <pre>
	 * Called from functions needing a list of values for one parameter.
	 * </pre>
	 * 
	 * @param tableName
	 *            the table to read
	 * @param fieldName
	 *            the column to select
	 * @param range
	 *            optional range of values written as start-end
	 * @param sort
	 *            the sort order
	 * @param conn
	 *            the connection to the database
	 * @return rs as resultset that is ready to be scrolled
	 */
	public static ResultSet selectSortedRange(String tableName, String fieldName, String range, String sort,
			Connection conn) {
		// sql is a temp variable to write down the select request
		// go back if no connection
		ResultSet rs = null;
		PreparedStatement statement = null;
		StringBuilder sql;
		String[] parts = null;
		if (conn != null) {
			// Returns null on an invalid name or sort order. The caller owns the returned result
			// set and must close it together with its statement.
			if (!areValidIdentifiers(tableName, fieldName) || !isValidSortOrder(sort)) {
				EtlRun.logAtLevel(2, "Trouble with ", fieldName, " ", tableName);
				return null;
			}
			sql = new StringBuilder("SELECT ").append(fieldName).append(" FROM ").append(tableName);
			if (range != null && !"".equals(range) && range.contains("-")) {
				// Range "A-C" binds "A%", "C%" and "C%". The LIKE branch admits every value
				// starting with the end prefix. With "A-C-E" only A and C are used; an empty side
				// ("A-") binds "%".
				parts = range.split("-", -1);
				// lookup
				parts[0] = parts[0] + "%";
				parts[1] = parts[1] + "%";
				sql.append(" WHERE (UPPER(").append(fieldName).append(") >= ?");
				sql.append(" AND (UPPER(").append(fieldName).append(") <= ?");
				sql.append(" OR UPPER(").append(fieldName).append(") LIKE ?");
				sql.append("))");
			}
			// A blank sort leaves the database's default ascending order.
			sql.append(" ORDER BY ").append(fieldName).append(" ").append(sort).append(";");
			// Here is the elementary info on the log for the select request
			EtlRun.logAtLevel(2, sql.toString());
			try {
				// PostgreSQL gets a scrollable result set; MySQL gets the driver's default
				// forward-only one.
				if (usePostgres) {
					statement = conn.prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
							ResultSet.CONCUR_UPDATABLE);
				}
				if (useMysql) {
					statement = conn.prepareStatement(sql.toString());
				}
				if (parts != null) {
					statement.setString(1, parts[0]);
					statement.setString(2, parts[1]);
					statement.setString(3, parts[1]);
				}
				// The statement is left open because closing it would also close the result set
				// being returned.
				rs = statement.executeQuery();
			} catch (SQLException e) {
				EtlRun.logAtLevel(2, "Trouble with ", fieldName, " ", tableName);
				closeStatement(statement);
			}
		} else {
			EtlRun.logAtLevel(2, "Can not open a connection to database");
		}
		return rs; // returns result value
	}

	/**
	 * Opens and closes its own connection. Only PostgreSQL creates the function, and SQL errors
	 * are ignored.
	 */
	public static void createIntervalFunction(EtlTool tool) {
		Connection conn;
		Statement st;
		// the function fct_intervaldate is only created with PostgreSQL
		if ((conn = openConnection(tool)) != null) {
			st = null;
			if (usePostgres) {
				try {
					st = conn.createStatement();
					// Inside the single-quoted body, doubled quotes stand for one quote. The
					// function evaluates "$1::TIMESTAMP $2 '$3 $4'"; for example (d, '+', 3,
					// 'day') gives d + '3 day'.
					st.executeUpdate("CREATE OR REPLACE FUNCTION fct_intervaldate(varchar, varchar, integer, varchar)\n"
							+ "RETURNS timestamp without time zone AS\n'" + "DECLARE\n" + "originaldate TIMESTAMP WITHOUT TIME ZONE;\n" + "result RECORD;\n"
							+ "cmd TEXT;\n" + "BEGIN\n" + "  originaldate := $1;\n"
							+ "  cmd := ''SELECT '' || quote_literal(originaldate) || ''::TIMESTAMP WITHOUT TIME ZONE'' || $2 || '' '' ||\n"
							+ "  quote_literal($3 || '' '' || $4) || '' AS newdate'';\n" + "  FOR result IN EXECUTE cmd LOOP\n"
							+ "   return result.newdate;\n" + "  END LOOP;\n" + "END;\n" + "'\n"
							+ "LANGUAGE 'plpgsql' VOLATILE;\n");
					// The owner is the user from the benetl file, even when the connection came
					// from the control file.
					st.executeUpdate("ALTER FUNCTION fct_intervaldate(varchar, varchar, integer, varchar) OWNER TO " + readConfigValue("user") + ";");
					st.executeUpdate("GRANT EXECUTE ON FUNCTION fct_intervaldate(varchar, varchar, integer, varchar) TO " + readConfigValue("user") + ";");
					EtlRun.logAtLevel(1, "CREATE OR REPLACE FUNCTION fct_intervaldate(varchar, varchar, integer, varchar)\n"
							+ "RETURNS timestamp without time zone AS\n'" + "DECLARE\n" + "originaldate TIMESTAMP WITHOUT TIME ZONE;\n" + "result RECORD;\n"
							+ "cmd TEXT;\n" + "BEGIN\n" + "  originaldate := $1;\n"
							+ "  cmd := ''SELECT '' || quote_literal(originaldate) || ''::TIMESTAMP WITHOUT TIME ZONE'' || $2 || '' '' ||\n"
							+ "  quote_literal($3 || '' '' || $4) || '' AS newdate'';\n" + "  FOR result IN EXECUTE cmd LOOP\n"
							+ "   return result.newdate;\n" + "  END LOOP;\n" + "END;\n" + "'\n"
							+ "LANGUAGE 'plpgsql' VOLATILE;\n");
				} catch (SQLException e) {
				} finally {
					closeStatement(st);
					closeConnection(conn);
				}
			} else {
				closeConnection(conn);
			}
		}
	}

	/**
	 * Null until hasMysqlDriver has found a connector jar.
	 */
	public static String getMysqlJarName() {
		return mysqlJarName;
	}

	/**
	 * A name must start with a letter, followed by letters, digits or underscores. Dotted names
	 * like schema.table are rejected, and null must be filtered by the caller.
	 */
	public static boolean isValidIdentifier(String identifier) {
		// [a-zA-Z]+[a-zA-Z0-9\_]*
		Pattern pattern = Pattern.compile("[a-zA-Z]+[a-zA-Z0-9\\_]*");
		Matcher matcher = pattern.matcher(identifier);
		EtlRun.logAtLevel(0, "Field or table name ", identifier, matcher.matches() ? " is valid" : " is not valid");
		return matcher.matches();
	}

	/**
	 * Reflects the connection opened last by openConnection.
	 */
	public static boolean isUsePostgres() {
		return usePostgres;
	}

	public static boolean isUseMysql() {
		return useMysql;
	}
}
