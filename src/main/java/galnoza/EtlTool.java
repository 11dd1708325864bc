package galnoza;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.FileSystems;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JFileChooser;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;

import lombok.SneakyThrows;

/**
 * This class parses an input datasource (file exported for example from Excel)
 * to store it into a database table. A control file (XML) is used to determine
 * which field to use or not
 */
@XmlRootElement(name = "control")
public class EtlTool {
	
	/**
	 * EtlTool instance
	 */
	private static transient EtlTool instance = null;
	
	/**
	 * file chooser to select the datasource file to import
	 */
	private JFileChooser fileChooser = null;
	
	/**
	 * URL of database to use
	 */
	String databaseUrl = null;
	
	/**
	 * User name to connect to database
	 */
	String databaseUser = null;
	
	/**
	 * Password to connect to database
	 */
	String databasePassword = null;	
	
	/**
	 * start time of the etl process
	 */
	private Date startTime;
	
	/**
	 * if the index (on raw_data table to create) is unique or not
	 */
	private static boolean uniqueIndex;
		
	/**
	 * datasource location of file(s) to read
	 */
	String etltoolDirectory = null;	
	
	/**
	 * name of the table in which data will be stored
	 */
	String etltoolName = null;

	/**
	 * Name of last file read
	 */
	String lastFileRead = null;

	/**
	 * The format of date used in the datasource
	 */
	String etltoolDateFormat = null;
	
	/**
	 * first line number to read
	 */	
	int firstLineToRead;
	
	/**
	 * float precision used (useful to store transaction data for example)
	 */
	String floatPrecision = null;
		
	/**
	 * JDBC Connection
	 */
	private transient Connection connection = null;
	
	/**
	 * JDBC statement (used for batch insert)
	 */
	private transient PreparedStatement statement = null;			
	
	/**
	 * number of lines to insert per batch
	 */
	int batchLines;
	
	/**
	 * last line number read 
	 */
	private int lastLineRead;
	
	/**
	 * number of rejected lines when reading datasource file(s)
	 */
	private int rejectedLines;		

	/**
	 * number of inserted lines when reading datasource file(s)
	 */
	private int insertedLines;
	
	/**
	 * format of script creation
	 */
	String scriptCreationMode = null;
	
	/**
	 * true, if scripts are added to sql file, false otherwise
	 */
	boolean scriptCreationUse;

	/**
	 * list of field definitions (one entry per column of the spreadsheet)
	 */
	List<FieldDefinition> fields = null;
	
	/**
	 * if the first line is used to define the header line (true) or not
	 */
	private boolean lineSkipped;
	
	/**
	 * main window instance
	 */
	private transient MainWindow mainWindow = null;
	
	/**
	 * for one reading every x lines
	 */
	int everyXLines;	
	
	/**
	 * Constant used for split the line read to create fields
	 */
	private final static char separators[] = {'\t',';','|'};
	
	/**
	 * logger
	 */
	private static final Logger logger = LogManager.getLogger(EtlTool.class);	

	/**
	 * Default constructor for EtlTool
	 */
	private EtlTool() {
		
		// JAXB creates the object it fills from the control file through this no-argument
		// constructor. The list must already exist because JAXB adds each field element to the
		// list returned by getFields.
		fields = new ArrayList<FieldDefinition>();
	}
	
	/**
	 * Constructor with parameter to create a window to display EtlTool GUI
	 * 
	 * @param inputChoice
	 *            : if a window must be create (with true value)
	 */
	public EtlTool(boolean inputChoice) {
				
		// With inputChoice false no dialog or window is created, and the object only gets an empty
		// field list, as with the private constructor.
		if (inputChoice) {
			
			// The static instance acts as a guard. Once it is set, any later call with true shows
			// no dialog, leaves fields null and only logs a message.
			if(EtlTool.instance == null) {
				
				fields = new ArrayList<FieldDefinition>();
				
				this.fileChooser = new JFileChooser();
				
				// The dialog opens at the first file-system root. openDatasource later reads the
				// chosen folder back from this chooser.
				fileChooser.setCurrentDirectory(File.listRoots()[0]);
				fileChooser.setDialogTitle("Choose a datasource file");

				// Each filter limits the listing to one extension. The chooser also keeps its
				// default accept-all filter, so other files can still be picked.
				ExtensionFileFilter fileFilter = new ExtensionFileFilter("CSV files",".csv");
				fileChooser.addChoosableFileFilter(fileFilter);
				
				fileFilter = new ExtensionFileFilter("Excel files",".xls");
				fileChooser.addChoosableFileFilter(fileFilter);
				
				fileFilter = new ExtensionFileFilter("Text files",".txt");
				fileChooser.addChoosableFileFilter(fileFilter);	
				
				fileFilter = new ExtensionFileFilter("JSON files",".json");
				fileChooser.addChoosableFileFilter(fileFilter);					
					
				// Display the file dialog window and wait for user's choice
				int returnVal = fileChooser.showOpenDialog(null);

				// The instance is set before the answer is checked, so a cancelled dialog also
				// counts as an opened window and later constructor calls take the guarded branch.
				EtlTool.instance = this;	
				
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					
					File file = fileChooser.getSelectedFile();
					
					// The test is a substring match, so names ending in ".xlsx" or holding ".xls"
					// elsewhere also go to the converter. When the converter returns null the
					// chosen file is kept.
					if(file.getName().contains(".xls")) {
						
						File fileTxt = ExcelToTextConverter.convertToText(file, this);
						if(fileTxt!=null) {
							file = fileTxt;
						}
					}						
					
					// Runs after the Excel step, on whatever file that step left. A null result
					// again keeps the current file.
					if(file.getName().contains(".json")) {
						
						JsonTextConverter converter = new JsonTextConverter();
						
						File fileTxt = converter.convertToText(file);
						
						if(fileTxt!=null) {
							file = fileTxt;
						}
					}						
					
					// The window receives the shared instance together with the text file to show.
					mainWindow = new MainWindow(instance, file);
				}
			}
			else {
				EtlRun.logAtLevel(2,"A window is yet opened");
			}
		}
		else {
			fields = new ArrayList<FieldDefinition>();
		}
	}

	/**
	 * Method to create an EtlTool object used to display the EtlTool window
	 */
	public static void open() {

		// The new object becomes the shared instance whether or not the dialog was approved.
		EtlTool.instance = new EtlTool(true);
	}

	/**
	 * This method test every kind of separator
	 * 
	 * @param c char type to be tested
	 * @return true (if c is a separator) or false otherwise
	 */
	private static boolean isSeparator(char c) {
				
		// Linear scan of the separators array (tab, ';' and '|'). The comma is not a separator, so
		// createRawData can keep decimal commas inside a value and turn them into dots.
		boolean bFound = false;
		
		for(int ind = 0 ; ind < separators.length ; ind++) {
			
			if(c == separators[ind]) {
				bFound = true;
				break;
			}
		}
		
		return bFound;
	}
	
	/**
	 * This method is only used to set the URL of database to use
	 * 
	 * @param url
	 */
	@XmlAttribute(name = "database_url")
	public final void setDatabaseUrl(String url) {
		this.databaseUrl = url;
	}
	
	/**
	 * This method is only used to set user name to connect to database
	 * 
	 * @param user name of the database user
	 * 
	 */
	@XmlAttribute(name = "database_user")
	public final void setDatabaseUser(String user) {
		
		this.databaseUser = user;
	}
	
	/**
	 * This method is only used to set password to connect to database
	 * 
	 * @param password to connect to database 
	 */
	@XmlAttribute(name = "database_password")
	public final void setDatabasePassword(String password) {
		
		this.databasePassword = password;
	}	

	/**
	 * @return the list of field definitions, to which JAXB adds each field element
	 */
	@XmlElement(name = "field", type = FieldDefinition.class)
	public final List<FieldDefinition> getFields() {
		// The live list is returned, not a copy, so changes made by a caller or by JAXB show up in
		// fields directly.
		return fields;
	}

	/**
	 * It replaces the current fields by copies of the input field definitions
	 * 
	 * @param input : list of field definitions to copy
	 * 
	 */
	public final void replaceFields(List<FieldDefinition> input) {

		// Each definition is rebuilt from its seven attributes in the order name, value, use,
		// operator, operand, type, mode. Later edits to the copies therefore leave the input list
		// untouched, and an empty input gives an empty list.
		FieldDefinition fieldTable[] = new FieldDefinition[input.size()];

		for (int i = 0; i < fieldTable.length; i++) {
			fieldTable[i] = new FieldDefinition(input.get(i).name,input.get(i).value,input.get(i).use,input.get(i).operator,input.get(i).operand,input.get(i).type,input.get(i).mode);
		}
		
		fields = new ArrayList<FieldDefinition>(Arrays.asList(fieldTable));
	}

	/**
	 * It replaces the current fields by the input fields
	 * 
	 * @param input
	 * 
	 */
	private void setFields(FieldDefinition[] input) {
		// Arrays.asList alone is a fixed-size view backed by the array. Copying it into an
		// ArrayList lets fields be cleared and added to later, as parseFieldDefinitions does.
		fields = new ArrayList<FieldDefinition>(Arrays.asList(input));
	}

	/**
	 * Set for reading every X lines the current datasource at X for every_x_lines XML tag
	 * 
	 * @param input : set the lines number to read
	 * 
	 */
	@XmlAttribute(name = "every_x_lines")
	public final void setEveryXLines(int input) {		
		// Zero, the value when the attribute is absent, keeps every line, because createRawData
		// only samples when the value is above zero.
		this.everyXLines=input;
	} 	
	
	/**
	 * This method is used to skip the first line of the datasource file
	 * 
	 * @param input
	 * 				: to skip (or not) the first line of datasource
	 */
	public final void setLineSkipped(boolean input) {
		
		// firstLineToRead moves by one only when the flag actually changes, so repeated calls with
		// the same value leave it alone. For example, starting at 0, true gives 1, true again
		// keeps 1, and false returns it to 0.
		if (input == true && lineSkipped == false)
			firstLineToRead++;

		if (input == false && lineSkipped == true)
			firstLineToRead--;
		
		EtlRun.logAtLevel(2,"First line to read: ",firstLineToRead);
			
		lineSkipped = input;
	}
	
	/**
	 * true if a script with all data used to create db table is created
	 * 
	 * @param scriptMode
	 */
	public final void setScriptCreationUse(boolean scriptMode) {
		
		this.scriptCreationUse=scriptMode;
	}	
	
	/**
	 * set to true if the index i created is unique
	 * 
	 * @param indexUnique
	 */
	public static void setUniqueIndex(boolean indexUnique) {
		// The flag is static, so every EtlTool object shares it. createTables reads it to choose
		// between a plain and a unique index and to decide whether to add the unique constraint.
		EtlTool.uniqueIndex = indexUnique;
	}	
	
	/**
	 * @return the table name used to store data
	 */
	public final String getEtltoolName() {
		return etltoolName;
	}

	/**
	 * Set the output table name from the etltool_name XML tag
	 * 
	 * @param input
	 *            : set the table name to store the datasource file
	 */
	@XmlAttribute(name = "etltool_name")
	public final void setEtltoolName(String input) {
		// The name is lower-cased before it is stored, so SQL statements, the .log file and the
		// default .sql script all use the lower-case form. For example, "Sales" becomes "sales".
		etltoolName = input.toLowerCase();
	}

	/**
	 * Get the first line to read of the datasource file
	 * 
	 * @return the firstLineToRead
	 */
	public final int getFirstLineToRead() {
		return firstLineToRead;
	}

	/**
	 * Set for first_line_to_read XML tag
	 * 
	 * @param input : first_line_to_read XML tag to set
	 */
	@XmlAttribute(name = "first_line_to_read")
	public final void setFirstLineToRead(int input) {
		// Zero-based index of the first data line. readDatasource starts at this index unless
		// last_line_read points further on.
		firstLineToRead = input;
	}

	/**
	 * Get the directory that will store datasource file to read
	 * 
	 * @return the etltoolDirectory
	 */
	public final String getEtltoolDirectory() {
		return etltoolDirectory;
	}

	/**
	 * Set for etltool_directory XML tag
	 * 
	 * @param input : set the etltool_directory tag
	 */
	@XmlAttribute(name = "etltool_directory")
	public final void setEtltoolDirectory(String input) {
		etltoolDirectory = input;
	}

	/**
	 * @return the etltoolDateFormat
	 */
	public final String getEtltoolDateFormat() {
		return etltoolDateFormat;
	}

	/**
	 * Set for etltool_date_format XML tag
	 * 
	 * @param input : set the etltool_date_format XML tag
	 */
	@XmlAttribute(name = "etltool_date_format")
	public final void setEtltoolDateFormat(String input) {
		etltoolDateFormat = input;
	}

	/**
	 * Set for float_precision XML tag
	 * 
	 * @param input : set the float_precision XML tag
	 */
	@XmlAttribute(name = "float_precision")
	public final void setFloatPrecision(String input) {
		this.floatPrecision = input;
	}

	/**
	 * Get the last file read
	 * 
	 * @return the lastFileRead
	 */
	public final String getLastFileRead() {
		return lastFileRead;
	}

	/**
	 * Set the last file read from the last_file_read XML tag
	 * 
	 * @param input
	 *            : the name of the last file read
	 */
	@XmlAttribute(name = "last_file_read")
	public final void setLastFileRead(String input) {
		// loadConfig compares this name by sort order to decide which files of the directory are
		// skipped, resumed or read in full.
		lastFileRead = input;
	}

	/**
	 * Set the script_creation_mode XML tag
	 * 
	 * @param input : set the script creation mode
	 */
	@XmlAttribute(name = "script_creation_mode")
	public final void setScriptCreationMode(String input) {
		scriptCreationMode = input;
	}

	/**
	 * This method test if a following XML "use" TAG is "yes" (value)
	 * 
	 * @param indiceFrom : indice from which method test begin
	 * 
	 * @return true (or false, otherwise) regarding "use" TAG of following fields
	 */
	private boolean hasUsedFieldFrom(int indiceFrom) {
		
		// Only the exact use value "yes" counts, so fields marked "date" or "entity" do not.
		// createRawData calls this with the current index to decide whether a comma must follow
		// the current script column.
		boolean hasUsedField = false;
		FieldDefinition fld;
		
		int numberOfFields = fields.size();
		
		for (int j = indiceFrom; j < numberOfFields; j++) {
			fld = fields.get(j);
			if("yes".equals(fld.use)) {
				hasUsedField = true;
				break;
			}
		}

		return hasUsedField;
	}

	/**
	 * This method uses an array of a list of functions to find if a field operator contains function(s).
	 * This list of functions is used to call functions with part operator
	 * 
	 * @param operator field operator used
	 * 
	 * @return true (if at least one function is contained into String parameter) or false otherwise
	 */
	private static boolean containsFunction(String operator) {

		// Matching is by plain substring including the opening parenthesis, so "sin(" is also
		// found inside "asin(". The names must already be lower-case, because computeFieldValue
		// lowers the part only after this test.
		String functionList[]={"plus(","minus(","divide(","multiply(","max(",
							   "min(","avg(","dist(","round(","ceil(","floor(",
							   "square(","pow(","exp(","log(","asin(","sin(",
							   "acos(","cos(","atan(","tan(","abs(","inv(",
							   "replace(","if(","fact("};
		
		boolean bContainsFunction=false;				
		
		for(int ind=0;ind<functionList.length;ind++) {
			
			if(operator.contains(functionList[ind])) {
				bContainsFunction=true;
				break;
			}
		}
		
		return bContainsFunction;
	}
	
    /**
     * This method creates fields regarding the (first) line of the datasource file
     * 
     * @param datasourceFirstLine
     */
	private void parseFieldDefinitions(String datasourceFirstLine) {
		
		String  parts[]=null;

		// The current definitions are dropped first, so a null or empty header line leaves the
		// list empty.
		fields.clear();

		if (datasourceFirstLine != null && !"".equals(datasourceFirstLine)) {
			
			// Single and double quotes are removed before splitting, so a header of quoted names
			// yields the bare names.
			datasourceFirstLine = datasourceFirstLine.replace("'", "");
			datasourceFirstLine = datasourceFirstLine.replace("\"", "");

			// The first separator in array order that occurs in the line wins. For example,
			// "a;b|c" splits on ';' into "a" and "b|c", since '|' is only tried when neither tab
			// nor ';' is present.
			for(int ind = 0 ; ind < separators.length ; ind++) {
				
				if(datasourceFirstLine.contains(String.valueOf(separators[ind]))) {
						
						// Pattern.quote is needed because '|' is a regex metacharacter.
						// String.split also drops trailing empty strings, so "a;b;" gives two
						// parts.
						parts = datasourceFirstLine.split(Pattern.quote(String.valueOf(separators[ind])));
						break;
				}
			}
		}			
		
		// With no separator found, the whole line becomes a single column.
		if(parts == null && (datasourceFirstLine != null && !"".equals(datasourceFirstLine)) ) {
			
			parts = new String[1];
			parts[0] = datasourceFirstLine;
		}		
		
		int size = 0;

		if (parts != null) {
			size = parts.length;
		}

		char name[];
		
		for (int i = 0; i < size; i++) {

			// The name is a same-length copy of the header text in which every character outside
			// ASCII letters and digits becomes '_'. For example, "Unit price (€)" gives
			// "Unit_price____".
			name = parts[i].toCharArray();
			int length = parts[i].length();
			
			for (int j = 0; j < length; j++) {
				
				char c = parts[i].charAt(j);
				
				if(   ((c >= 'a') && (c <= 'z')) 
				   || ((c >= 'A') && (c <= 'Z')) 
				   || ((c >= '0') && (c <= '9')) ) {
						name[j]=parts[i].charAt(j);
				}
				else {
					name[j]='_';
				}
			}
			
			String fieldName = new String(name);
			
			// New definitions keep the raw header text as their value and start as used text data
			// columns with no operator. detectDateFields may later change their use, type and
			// mode.
			fields.add(new FieldDefinition(fieldName, parts[i], "yes", "none", "none", "text", "data"));
			
			EtlRun.logAtLevel(1,i," ",fieldName," ",parts[i]);
		}
	}

	/**
     * This method open a datasource file
     * 
     * @param fileName
     *            : file to open
     *           
     */
	@SneakyThrows
    public final void openDatasource(String fileName) throws IOException {
    	
    	int currentLineIndice=0;
    	int firstLineToRead = this.firstLineToRead;    		
		
		// The directory comes from the file chooser, so this method needs an object built with
		// inputChoice true. fileName is resolved relative to that directory.
		etltoolDirectory = fileChooser.getCurrentDirectory().toString();
		         	
		String datasourceLine="";
		
		lastFileRead = fileName;
			
		try (InputStream inputStream = new FileInputStream(etltoolDirectory + FileSystems.getDefault().getSeparator() + lastFileRead);
			 InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		     BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
						
			while ((datasourceLine = bufferedReader.readLine()) != null && currentLineIndice < firstLineToRead) {
				
				EtlRun.logAtLevel(0,datasourceLine," ",currentLineIndice);
				currentLineIndice++;
			}		
		
			parseFieldDefinitions(datasourceLine);		
			
		} catch (FileNotFoundException e) {
			
			EtlRun.logAtLevel(2,"Impossible to read the file ",lastFileRead);
			throw e;
		} 
		catch (IOException e) {
			
			EtlRun.logAtLevel(2,"Error of file reading");
			throw e;
		}
		
		// The value stays the same unless the file ended early, in which case it becomes the
		// number of lines read.
		this.firstLineToRead = currentLineIndice;		
		EtlRun.logAtLevel(1,"First line to read: ",this.firstLineToRead);
    }
	
	/**
     * Names the fields "field_1", "field_2"... if the first line is not used as header line
     * 
     */
    public final void prefixFieldNames() {
    	
		// When the first line is data rather than a header, the names from parseFieldDefinitions
		// are replaced by positional names. Values are left as read.
		if (lineSkipped == false) {

			int i = 0;
			int size = fields.size();

			while (i < size) {
				
				FieldDefinition fld = fields.get(i);
				
				// Incrementing before building the name makes numbering start at field_1.
				i++;
				fld.name = "field_" + i;
			}
		}    	
	}

    /**
	 * This method detects what kind of data there is in datasource file
	 * 
	 * Attributes of FieldDefinition class are initialized to define operations and type of data to store for a field (regarding its format) 
	 * 
	 */
	public final void detectDateFields() {
		
		final int maxDateLength = 20;
		final int minDateLength = 8;
		
		boolean isDateField = false;
		boolean bIsEntityDefined = false;

		FieldDefinition fld;

		int numberOfFields = fields.size();

		// Fields are scanned in list order, and two flags carry state across them. isDateField
		// stops date detection after the first match, and bIsEntityDefined lets only one field
		// become the entity.
		for (int i = 0; i < numberOfFields; i++) {
			
			fld = fields.get(i);
			
			String fieldValue = fld.value;

			EtlRun.logAtLevel(1," ",fieldValue," ");

			if (fieldValue != null) {
				
				// First step : look for date field
				if (isDateField == false) {

					int charDate = 0;
					int length = fieldValue.length();
					boolean bIsDateAlreadyDefined = false;

					int numfields = fields.size();
					
					// A date marked on another field, for example by an earlier call, blocks a
					// second one, so at most one field carries use "date".
					for (int j = 0; j < numfields; j++) {
						if (j != i && "date".equals(fields.get(j).use)) {
							bIsDateAlreadyDefined = true;
						}
					}
					
					for (int ind = 0; ind < length; ind++) {
						if ((fieldValue.charAt(ind) == ':')
								|| (fieldValue.charAt(ind) == '/')) {
							charDate++;
						}
					}

					// A date needs 8 to 19 characters and at least two ':' or '/' characters. For
					// example, "12/03/2021" has ten characters and two '/', so it is marked as the
					// date, while "2021-03-12" has no ':' or '/' and is not.
					isDateField = length >= minDateLength && length < maxDateLength && charDate > 1
							&& bIsDateAlreadyDefined == false;

					// It detects a date into a field
					if (isDateField == true) {
						
						// A date field becomes the dedicated date column of the table rather than
						// an ordinary column, since only "yes" fields get their own column.
						fld.use = "date";						
						fld.type = "date";
						fld.mode = "data";
					}
				}

				// Second step : look for entity field
				if (bIsEntityDefined == false) {
					
					// This runs after the date step on the same field, so a field just marked as a
					// date is never taken as the entity. The first other field with a value
					// becomes the entity, and the remaining fields keep their use.
					if (!"date".equals(fld.use)) {
						fld.use="entity";
						fld.type="text";
						fld.mode="data";
						bIsEntityDefined = true;
					}
				}

				EtlRun.logAtLevel(1," ",fld.use," ");
			}
		}
	}

	/**
	 * This method creates the table storing the data, registers it in the
	 * etltool_tables table and creates its trigger and index(es)
	 * 
	 */
	private void createTables() {
		
		// Requires the connection opened by loadConfig. loadConfig calls this only after entities,
		// the table the foreign key references, exists.
		if (connection != null) {

			Statement statement = null;
			StringBuilder statementReq = null;
			StringBuilder indexFields = null;

			try {
				statement = connection.createStatement();
				indexFields = new StringBuilder("");

				// The fixed columns come first: a generated raw_data_id, the entity_id reference
				// and the date timestamp. The dialect decides how the id is generated.
				if (DatabaseHelper.isUsePostgres()) {

					statementReq = new StringBuilder("CREATE TABLE ");
					statementReq.append(etltoolName).append("(raw_data_id SERIAL,entity_id INTEGER NOT NULL,date TIMESTAMP WITHOUT TIME ZONE NOT NULL,");
				}

				if (DatabaseHelper.isUseMysql()) {
					statementReq = new StringBuilder("CREATE TABLE ");						
					statementReq.append(etltoolName).append("(raw_data_id INTEGER NOT NULL AUTO_INCREMENT,entity_id INTEGER NOT NULL,date TIMESTAMP NOT NULL,");
				}


				int size = fields.size();

				for (int i = 0; i < size; i++) {

					FieldDefinition fld = fields.get(i);

					// Only fields whose use is exactly "yes" become ordinary columns. Date and
					// entity fields are covered by the fixed columns, and "no" fields are left
					// out.
					if ("yes".equals(fld.use)) {

						statementReq.append(fld.name);

						// The field type picks the column type for each dialect. For example, text
						// maps to TEXT on PostgreSQL and VARCHAR(128) on MySQL, and numeric maps
						// to NUMERIC or DOUBLE.
						if ("text".equals(fld.type)) {

							if (DatabaseHelper.isUsePostgres()) {
								statementReq.append(" TEXT,");
							}

							if (DatabaseHelper.isUseMysql()) {
								statementReq.append(" VARCHAR(128),");
							}
						}

						if ("date".equals(fld.type)) {

							if (DatabaseHelper.isUsePostgres()) {
								statementReq.append(" TIMESTAMP WITHOUT TIME ZONE NOT NULL,");
							}

							if (DatabaseHelper.isUseMysql()) {
								statementReq.append(" TIMESTAMP NOT NULL,");
							}
						}

						if ("numeric".equals(fld.type)) {

							if (DatabaseHelper.isUsePostgres()) {
								statementReq.append(" NUMERIC,");
							}

							if (DatabaseHelper.isUseMysql()) {
								statementReq.append(" DOUBLE,");
							}
						}

						// Each used column is also collected with a leading comma so it can follow
						// entity_id,date in the index. For example, fields a and b give
						// "(entity_id,date,a,b)".
						indexFields.append(",");
						indexFields.append(fld.name);
					}
				}

				// The constraints close the column list, which is why every column above ends with
				// a comma.
				if (DatabaseHelper.isUsePostgres()) {
					statementReq.append("CONSTRAINT pk_").append(etltoolName)
							.append("_raw_data_id PRIMARY KEY (raw_data_id), " + "CONSTRAINT fk_")
							.append(etltoolName)
							.append("_entity_id FOREIGN KEY (entity_id) REFERENCES entities (entity_id) "
									+ "MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION) WITHOUT OIDS;");
				}

				if (DatabaseHelper.isUseMysql()) {
					statementReq.append("CONSTRAINT pk_").append(etltoolName)
							.append("_raw_data_id PRIMARY KEY (raw_data_id), " + "CONSTRAINT fk_")
							.append(etltoolName)
							.append("_entity_id FOREIGN KEY (entity_id) REFERENCES entities (entity_id) "
									+ "MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION);");
				}

				EtlRun.logAtLevel(0,statementReq);
				
				// An error here, such as an existing table, is only logged, and the remaining
				// steps still run.
				statement.executeUpdate(statementReq.toString());

				if (DatabaseHelper.isUsePostgres()) {

					// PostgreSQL only: the table is assigned to the user name read from the
					// configuration.
					statement.executeUpdate("ALTER TABLE " + etltoolName + " OWNER TO " + DatabaseHelper.readConfigValue("user") + ";");
				}
			} 
			catch (SQLException e) {         					
				EtlRun.logAtLevel(0,"Table ",etltoolName,": ",e.getMessage());
			}

			try {

				if (DatabaseHelper.isUsePostgres()) {

					// On PostgreSQL the next table_id is computed inside the insert as one more
					// than the maximum, or 1 on an empty table. MySQL relies on AUTO_INCREMENT
					// instead.
					statementReq = new StringBuilder("INSERT INTO etltool_tables(table_id, table_name) "
							+ "VALUES((SELECT CASE WHEN COUNT(table_id)=0 THEN 1 ELSE MAX(table_id)+1 END FROM etltool_tables),'").append(etltoolName).append("');");
					statement.executeUpdate(statementReq.toString());
				}

				if (DatabaseHelper.isUseMysql()) {
					statementReq = new StringBuilder("INSERT INTO etltool_tables(table_name) VALUES('").append(etltoolName).append("');");
					statement.executeUpdate(statementReq.toString());
				}
			} 
			catch (SQLException e) {
				EtlRun.logAtLevel(1, etltoolName, " inserted inside etltool_tables");
			}

			try {

				// The trigger passes the table name as an argument to
				// fct_delete_etltool_table_line, which loadConfig creates on PostgreSQL. Errors
				// from this step are caught and only logged.
				statementReq = new StringBuilder("CREATE TRIGGER tger_delete_").append(etltoolName).append("_table\n");
				statementReq.append("BEFORE INSERT OR UPDATE\n");
				statementReq.append("ON etltool_tables\n");
				statementReq.append("FOR EACH ROW\n");
				statementReq.append("EXECUTE PROCEDURE fct_delete_etltool_table_line('").append(etltoolName).append("');\n");

				statement.executeUpdate(statementReq.toString());
			} 
			catch (SQLException e) {
				logger.info("");
			}

			// uniqueIndex, set through setUniqueIndex, decides whether the index is unique.
			// Failures of the index statement are ignored without logging.
			statementReq = new StringBuilder("CREATE ");

			if (uniqueIndex) {
				statementReq.append("UNIQUE ");
			}

			try {
				statementReq.append("INDEX idx_").append(etltoolName).append("_raw_data ON ").append(etltoolName)
						.append(" USING btree (entity_id,date").append(indexFields.toString()).append(");");

				statement.executeUpdate(statementReq.toString());

				EtlRun.logAtLevel(2,statementReq);
			} catch (SQLException e) {
			}

			// The constraint lists every field whose use is not "no", except one named
			// raw_data_id, mapping the entity field to entity_id and the date field to date. For
			// example, an entity Name, a date When, a used qty and an unused x give
			// UNIQUE(entity_id,date,qty).
			if (uniqueIndex) {

				try {

					// Reads the shared instance's fields. loadConfig calls this method on that
					// same instance, so this is the same list as this.fields.
					int size = instance.fields.size();

					statementReq = new StringBuilder("ALTER TABLE ");
					statementReq.append(etltoolName).append(" ADD CONSTRAINT un_").append(etltoolName)
							.append("_raw_data UNIQUE(");

					for (int i = 0; i < size; i++) {

						FieldDefinition fld = instance.fields.get(i);

						if ("raw_data_id".equals(fld.name) == false) {

							if ("no".equals(fld.use) == false) {

								// A comma is added only when the text does not already end with
								// the opening parenthesis, so the first column gets none.
								if (statementReq.charAt(statementReq.length() - 1) != '(') {
									statementReq.append(",");
								}

								if ("entity".equals(fld.use)) {
									statementReq.append("entity_id");
								} else if ("date".equals(fld.use)) {
									statementReq.append("date");
								} else {
									statementReq.append(fld.name);
								}

							}
						}
					}

					statementReq.append(");");

					statement.executeUpdate(statementReq.toString());

					EtlRun.logAtLevel(1,statementReq);

				} catch (SQLException e) {
				}
			}

			DatabaseHelper.closeStatement(statement);

		} else {

			EtlRun.logAtLevel(2,"Can not open a connection to database");
		}
	}
	
	/**
	 * This method adds a line (prefixed by the start time) to the log file of
	 * the table and closes this file.
	 * 
	 * @param message
	 *            : a message to log
	 * @throws IOException : an exception raised
	 */
	private void writeLog(String message) throws IOException {
		
		PrintWriter logWriter = null;
		
		// The log file is <directory>/<table>.log. The append flag is true only when the file
		// exists, so the first call creates it and later calls add to it.
		try (FileWriter fileWriter = new FileWriter(new File(etltoolDirectory + FileSystems.getDefault().getSeparator() + etltoolName + ".log"),
		    new File(etltoolDirectory + FileSystems.getDefault().getSeparator() + etltoolName + ".log").exists());
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {			
		
				logWriter = new PrintWriter(bufferedWriter);
	
				EtlRun.logAtLevel(2,"Date format ",instance.etltoolDateFormat," in EtlToolLog");
				
				if (message != null && !"".equals(message)) {
					
					DateFormat dateFormat = new SimpleDateFormat(instance.etltoolDateFormat);
									
					// A format without a time part gets one appended. For example, "dd/MM/yyyy"
					// becomes "dd/MM/yyyy HH:mm:ss".
					if (!instance.etltoolDateFormat.contains("HH:mm:ss")) {
						
						dateFormat = new SimpleDateFormat(instance.etltoolDateFormat + " HH:mm:ss");
					}
									
					// startTime is set by the first message after a reset, and loadConfig resets
					// it before each file. Every line of one file's block therefore carries the
					// same start stamp, and the elapsed time is measured from it.
					if (instance.startTime == null) {
						instance.startTime = new Date();
					}
										
					String dateLine = dateFormat.format(instance.startTime);
					
					logWriter.println(dateLine + " "+ message);
				}
				else {
					// A null or empty message writes a blank line, which loadConfig uses to
					// separate file blocks.
					logWriter.println("");
				}
			
			} 
			catch(IOException e) {
				EtlRun.logAtLevel(2,"Error of file reading");
				throw e;
			}
			finally {			

				if(logWriter!=null) {
					logWriter.close();
				}				
			}		
	}
	
	/**
	 * This method parses the operand of a "part" field (functions, field
	 * references, substrings, dates...) and uses it on the existing value
	 * 
	 * @param field The field in which mathematical part with an operand will be used
	 * 
	 * @param nbField : the field number to use
	 * 
	 * @param nbLine : the line number
	 * 
	 * @param datasourceLine : the value read in the datasource file for this field
	 * 
	 * @return a label with an index that is zero or an error code
	 * (regarding the occurred errors) and the computed value
	 */
	private IndexedLabel computeFieldValue(FieldDefinition field, int nbField, int nbLine, String datasourceLine) {
				
		// Set to 1 once an if() is evaluated. A later regex that does not match then yields an
		// empty part instead of error code 4.
		int indexFlag = 0;
		FieldDefinition fld = field;
		// The operand is cut at every '.', each piece is evaluated on its own, and the results are
		// joined in order. For example, "field1.-.field2" with values A and B gives "A-B". A
		// decimal point therefore cannot appear inside an operand, which is why function arguments
		// use a comma.
		StringTokenizer st = new StringTokenizer(field.operand, ".");
		String parts[] = new String[st.countTokens()];
		// newValue starts as the field's raw value and is kept for the interval step, and line
		// keeps it for regex matching.
		String newValue = datasourceLine;
		String line = datasourceLine;
		int countParts = 0;

		EtlRun.logAtLevel(2,field.operand," ",parts.length);
						
		//parse the field.operand String
		while (st.hasMoreTokens()) {

			parts[countParts] = st.nextToken();
			
			EtlRun.logAtLevel(2,"parts[",countParts,"]: ",parts[countParts]);
				
			// The whole piece is replaced by the 1-based line number. For example, nbLine 9 gives
			// "10".
			if(parts[countParts].contains("line_number")){
				parts[countParts]=Integer.toString(nbLine+1);
			}
			
			// each "fieldN" reference is replaced by the value of field N
			while(parts[countParts].contains("field")){
				// References are 1-based: the digits after "field", up to one of ; ) ! = < > space
				// or the end, select fields.get(n-1). For example, "plus(field2;10)" with field 2
				// holding 4 becomes "plus(4;10)". Earlier "part" fields give their computed value,
				// since it is written back at the end of this method.
				int cptIndice=0;
				int partFieldIndice=0;
				int position=parts[countParts].indexOf("field");
				int limit = parts[countParts].length();
				
				while(position+5+cptIndice<limit&&";)!=<> ".contains(String.valueOf(parts[countParts].charAt(position+5+cptIndice)))==false){
					partFieldIndice=10*partFieldIndice+(parts[countParts].charAt(position+5+cptIndice)-'0');
					cptIndice++;
					EtlRun.logAtLevel(2,"partFieldIndice: ",partFieldIndice);
				}
				
				String newStart = parts[countParts].substring(0,position);
				String newEnd = parts[countParts].substring((position+5+cptIndice),limit);
				
				// For the first field (index 0), a piece holding a field reference is emptied
				// instead.
				if(nbField>0){
			
					try{
						parts[countParts]=new StringBuilder(newStart).append(fields.get(partFieldIndice-1).value).append(newEnd).toString();
					}
					catch(IndexOutOfBoundsException e){
						// A reference past the last field is logged and the loop stops, leaving
						// the rest of the piece unchanged.
						EtlRun.logAtLevel(0,e.getMessage());
						break;
					}
				}
				else{
					parts[countParts]="";
				}			
			
				EtlRun.logAtLevel(2,"complete: ",parts[countParts]);
			}	
						
			if(containsFunction(parts[countParts])) {
				
				String functionName = "";

				// Lower-casing happens after substitution, so inserted field text is lowered too.
				parts[countParts] = parts[countParts].toLowerCase();
				
				// The number of opening parentheses sets how many passes run. Each pass evaluates
				// the rightmost call and splices its result back into the piece.
				int nbParenthesis = 0;
				
				for(int charIndex = 0 ; charIndex < parts[countParts].length() ; charIndex++) {
					
					if(parts[countParts].charAt(charIndex)=='(') {
						nbParenthesis++;
						EtlRun.logAtLevel(2,"nbParenthesis: ",nbParenthesis);
					}
				}

				// without parenthesis, the part itself is the function applied to the field value
				int functionIndex = 0;

				if(nbParenthesis==0) {
					functionIndex=-1;
				}
				
				for( ; functionIndex < nbParenthesis ; functionIndex++){
					
					String operands[]=null;
					String beginning = "";
					String val = "";
					String end = "";
					functionName = "";
					
					if(functionIndex!=-1) {
						int length = parts[countParts].length();
						int ind = length - 1;
						
						// Finds the last '(' and then walks left over lower-case letters to
						// collect the function name. ind ends on the first letter of the name; the
						// ind > 0 test stops before index -1.
						while(parts[countParts].charAt(ind)!='(' && ind > 0) {
							ind--;
						}
						
						int functionIndice = ind - 1 ;
						
						while(ind > 0 && ( ((parts[countParts].charAt(functionIndice)>='a') && (parts[countParts].charAt(functionIndice)<='z')) )) {
							functionName = parts[countParts].charAt(functionIndice) + functionName;
							ind--;
							functionIndice--;
						}
						
						EtlRun.logAtLevel(2,"function: ",functionName);
					
						if(ind>0) {
							beginning=parts[countParts].substring(0,ind);
							EtlRun.logAtLevel(2,"beginPart: ",beginning);
						}
						
						int endFunction = ind;
						
						// The arguments run up to the next ')', while beginning and end keep the
						// text around the call.
						while(endFunction < length && parts[countParts].charAt(endFunction)!=')') {
							endFunction++;
						}
						
						int beginningFunction = ind + 1;
						
						if(parts[countParts].charAt(ind)!='(') {
							beginningFunction = ind;
						}
	
						// Trace for "plus(multiply(2;3);1)": the first pass finds multiply with
						// arguments "2;3", beginning "plus(" and end ";1)", giving "plus(6.0;1)".
						// The second pass then gives "7.0".
						String valRes = parts[countParts].substring(beginningFunction, endFunction).replace((functionName + "("), "");
						
						if (endFunction + 1 < length) {
							end = parts[countParts].substring(endFunction + 1,length);
							EtlRun.logAtLevel(2,"endPart: ",end);
						}
						
						// Decimal commas in arguments become dots, and ';' separates the
						// arguments.
						val = valRes.replace(",",".");
						operands=val.split(";");
						
						if(EtlRun.isDebugEnabled()&&EtlRun.getDebugLevel()>=2) {
							
							if (operands[0] != null) {
								logger.info("Operand[0]: " + operands[0]);
							}
	
							if (operands.length > 1) {
								if (operands[1] != null) {
									logger.info("Operand[1]: " + operands[1]);
								}
							}
	
							if (operands.length > 2) {
								if (operands[2] != null) {
									logger.info("Operand[2]: " + operands[2]);
								}
							}
						}
					}
					
					if(functionIndex==-1) {
						operands=new String[1];
						operands[0]=fld.value;
						functionName = parts[countParts];
					}
					
					// Each one-argument function returns error 44 for any other argument count,
					// and its own code when the argument is not a number. Results come from
					// Double.toString, so round(2,4) gives "2.0".
					if ("round".equals(functionName)) {
						
						if(operands.length!=1) {
							return new IndexedLabel(this, 44, null);
						}
						
						try {
							val = Double.toString(Math.round(Double.parseDouble(operands[0])));
						} catch (NumberFormatException e) {
							return new IndexedLabel(this, 25, null);
						}
					}				
					
					if ("ceil".equals(functionName)) {
						
						if(operands.length!=1) {
							return new IndexedLabel(this, 44, null);
						}					
						
						try {
							val = Double.toString(Math.ceil(Double.parseDouble(operands[0])));
						} catch (NumberFormatException e) {
							return new IndexedLabel(this, 26, null);
						}
					}				
					
					if ("floor".equals(functionName)) {
						
						if(operands.length!=1) {
							return new IndexedLabel(this, 44, null);
						}					
						
						try {
							val = Double.toString(Math.floor(Double.parseDouble(operands[0])));
						} catch (NumberFormatException e) {
							return new IndexedLabel(this, 27, null);
						}
					}					
					
					if ("square".equals(functionName)) {
						
						if(operands.length!=1) {
							return new IndexedLabel(this, 44, null);
						}	
						
						try {
							val = Double.toString(Math.sqrt(Double.parseDouble(operands[0])));
						} catch (NumberFormatException e) {
							return new IndexedLabel(this, 28, null);
						}
					}
	
					if ("exp".equals(functionName)) {
						
						if(operands.length!=1) {
							return new IndexedLabel(this, 44, null);
						}
						
						try {
							val = Double.toString(Math.exp(Double.parseDouble(operands[0])));
						} catch (NumberFormatException e) {
							return new IndexedLabel(this, 30, null);
						}
					}
					
					if ("log".equals(functionName)) {
						
						if(operands.length!=1) {
							return new IndexedLabel(this, 44, null);
						}
						
						try {
							val = Double.toString(Math.log(Double.parseDouble(operands[0])));
						} catch (NumberFormatException e) {
							return new IndexedLabel(this, 31, null);
						}
					}
					
					if ("asin".equals(functionName)) {
						
						if(operands.length!=1) {
							return new IndexedLabel(this, 44, null);
						}
						
						try {
							val = Double.toString(Math.asin(Double.parseDouble(operands[0])));
						} catch (NumberFormatException e) {
							return new IndexedLabel(this, 32, null);
						}
					}				
					
					if ("sin".equals(functionName)) {
						
						if(operands.length!=1) {
							return new IndexedLabel(this, 44, null);
						}

						try {
							val = Double.toString(Math.sin(Double.parseDouble(operands[0])));
						} catch (NumberFormatException e) {
							return new IndexedLabel(this, 33, null);
						}
					}				
				
					if ("acos".equals(functionName)) {
					
						if(operands.length!=1) {
							return new IndexedLabel(this, 44, null);
						}	

						try {
							val = Double.toString(Math.acos(Double.parseDouble(operands[0])));
						} catch (NumberFormatException e) {
							return new IndexedLabel(this, 34, null);
						}
					}
				
					if ("cos".equals(functionName)) {
					
						if(operands.length!=1) {
							return new IndexedLabel(this, 44, null);
						}
						
						try {
							val = Double.toString(Math.cos(Double.parseDouble(operands[0])));
						} catch (NumberFormatException e) {
							return new IndexedLabel(this, 35, null);
						}
					}				
				
					if ("atan".equals(functionName)) {
					
						if(operands.length!=1) {
							return new IndexedLabel(this, 44, null);
						}
							try {
								val = Double.toString(Math.atan(Double.parseDouble(operands[0])));
							} catch (NumberFormatException e) {
								return new IndexedLabel(this, 36, null);
							}	
					}				
					
					if ("tan".equals(functionName)) {
				
						if(operands.length!=1) {
							return new IndexedLabel(this, 44, null);
						}	
						
						try {
							val = Double.toString(Math.tan(Double.parseDouble(operands[0])));
						} catch (NumberFormatException e) {
							return new IndexedLabel(this, 37, null);
						}						
					}									
					
					if ("inv".equals(functionName)) {
				
						if(operands.length!=1) {
							return new IndexedLabel(this, 44, null);
						}			
						
						try {
							// inv negates its argument. For example, inv(2) gives "-2.0".
							val = Double.toString(-1d * Double.parseDouble(operands[0]));
						} catch (NumberFormatException e) {
							return new IndexedLabel(this, 38, null);
						}						
					}		
					
					if ("abs".equals(functionName)) {
				
						if(operands.length!=1) {
							return new IndexedLabel(this, 44, null);
						}								
						
						try {
							val = Double.toString(Math.abs(Double.parseDouble(operands[0])));
						} catch (NumberFormatException e) {
							return new IndexedLabel(this, 39, null);
						}						
					}				
					
					if ("fact".equals(functionName)) {
				
						if(operands.length!=1) {
							return new IndexedLabel(this, 44, null);
						}		
						
						try {
							// Computed with int arithmetic. For example, 5 gives 120, and 0 or a
							// negative number gives 1.
							int fact = Integer.parseInt(operands[0]);
							int res = 1;
							
							while(fact > 0) {
								res *= fact;
								fact--;
							}
							
							val = Integer.toString(res);
						} catch (NumberFormatException e) {
							return new IndexedLabel(this, 46, null);
						}						
					}					
					
					
					// Each two-argument function returns error 45 for any other argument count,
					// and its own code when an argument is not a number.
					if (functionName.compareTo("plus") == 0) {
						
						if(operands.length!=2) {
							return new IndexedLabel(this, 45, null);
						}
						
						try {
							val = Double.toString(Double.parseDouble(operands[0]) + Double.parseDouble(operands[1]));
						} catch (NumberFormatException e) {
							return new IndexedLabel(this, 16, null);
						}
					}
	
					if (functionName.compareTo("minus") == 0) {
						
						if(operands.length!=2) {
							return new IndexedLabel(this, 45, null);
						}
						
						try {
							val = Double.toString(Double.parseDouble(operands[0]) - Double.parseDouble(operands[1]));
						} catch (NumberFormatException e) {
							return new IndexedLabel(this, 17, null);
						}
					}
	
					if (functionName.compareTo("divide") == 0) {
						
						if(operands.length!=2) {
							return new IndexedLabel(this, 45, null);
						}					
						
						try {
							val = Double.toString(Double.parseDouble(operands[0]) / Double.parseDouble(operands[1]));
						} catch (NumberFormatException e) {
							return new IndexedLabel(this, 18, null);
						}
					}
	
					if (functionName.compareTo("multiply") == 0) {
						
						if(operands.length!=2) {
							return new IndexedLabel(this, 45, null);
						}
						
						try {
						val = Double.toString(Double.parseDouble(operands[0]) * Double.parseDouble(operands[1]));
						} catch (NumberFormatException e) {
							return new IndexedLabel(this, 19, null);
						}
					}
	
					if (functionName.compareTo("max") == 0) {
						
						if(operands.length!=2) {
							return new IndexedLabel(this, 45, null);
						}						
						
						try {						
						
							// max and min return the chosen argument as written rather than
							// reformatted. For example, max(3;10) gives "10", whereas plus(3;10)
							// gives "13.0".
							if (Double.parseDouble(operands[0]) > Double.parseDouble(operands[1])) {
								val = operands[0];
							} else {
								val = operands[1];
							}
						} catch (NumberFormatException e) {
							return new IndexedLabel(this, 21, null);
						}
					}
	
					if (functionName.compareTo("min") == 0) {

						if(operands.length!=2) {
							return new IndexedLabel(this, 45, null);
						}
						
						try {
						
							if (Double.parseDouble(operands[0]) < Double.parseDouble(operands[1])) {
								val = operands[0];
							} else {
								val = operands[1];
							}
						} catch (NumberFormatException e) {
							return new IndexedLabel(this, 22, null);
						}
					}
	
					if (functionName.compareTo("avg") == 0) {
						
						if(operands.length!=2) {
							return new IndexedLabel(this, 45, null);
						}
						
						try {
							val = Double.toString((Double.parseDouble(operands[0]) + Double.parseDouble(operands[1])) / 2d);
						} catch (NumberFormatException e) {
							return new IndexedLabel(this, 23, null);
						}
					}
					
					if (functionName.compareTo("dist") == 0) {
						
						if(operands.length!=2) {
							return new IndexedLabel(this, 45, null);
						}
						
						try {
							// dist is the Euclidean length of its two arguments. For example,
							// dist(3;4) gives "5.0".
							val = Double.toString(Math.sqrt(Math.pow(Double.parseDouble(operands[0]), 2d) + Math.pow(Double.parseDouble(operands[1]), 2d)));
						} catch (NumberFormatException e) {
							return new IndexedLabel(this, 24, null);
						}
					}					
					
					if (functionName.compareTo("pow") == 0) {
						
						if(operands.length!=2) {
							return new IndexedLabel(this, 45, null);
						}
						
						try {
							val = Double.toString(Math.pow(Double.parseDouble(operands[0]), Double.parseDouble(operands[1])));
						} catch (NumberFormatException e) {
							return new IndexedLabel(this, 29, null);
						}
					}		
					
					if("replace".equals(functionName)) {
						
						if(operands.length!=2) {
							return new IndexedLabel(this, 45, null);
						}								
						
						// The whole current field value must equal the first argument exactly. On
						// a match, the field's stored value is changed too; otherwise the value is
						// kept.
						if (fld.value.equals(operands[0])) {
							fld.value=operands[1];
							EtlRun.logAtLevel(2,"replace(",operands[0],";",operands[1],")");
						}	
						
						val = fld.value;
					}
					
					if(functionName.compareTo("if")==0) {
						//If(a==b;c;d)
						indexFlag=1;
						// The condition, then-value and else-value are split on ';'. The
						// else-value must contain a ')' and loses its last character; without a
						// ')' the result is error 41.
						parts[countParts]=parts[countParts].replace("if(","");
						
						String[] ifParts = parts[countParts].split(";");
						
						try {
							int length=ifParts[2].length();
							int lastRightParenthesis=ifParts[2].lastIndexOf(')');
							ifParts[2]=ifParts[2].substring(0,lastRightParenthesis)+ifParts[2].substring(lastRightParenthesis,length-1);
						}
						catch(Exception e) {
							return new IndexedLabel(this, 41, null);
						}
						
						// Numeric conditions use ==, >=, <=, >, < or != on the two sides parsed as
						// doubles, with error 41 when a side is not a number; > and < are only
						// tried when >= or <= is absent. "contains" compares text instead, so
						// if(abc contains b;1;0) gives 1.
						ifParts[0]=ifParts[0].replace(",",".");
						
						if (ifParts[0].contains("==")) {
							try {
								
								String[] sides;
								sides = ifParts[0].split("==");
						
								if (Double.parseDouble(sides[0]) != Double.parseDouble(sides[1])) {
									try {
										val = ifParts[2];
									} catch (ArrayIndexOutOfBoundsException aiooBE) {
										return new IndexedLabel(this, 45, null);
									}
								}
								else {
									val = ifParts[1];
								}
							}
							catch(NumberFormatException e) {
								return new IndexedLabel(this, 41, null);
							}
						}
										
						if (ifParts[0].contains(">=")) {
							
							try {
								
								String[] sides;
								sides = ifParts[0].split(">=");
								
								if (Double.parseDouble(sides[0]) >= Double.parseDouble(sides[1])) {
									val = ifParts[1];
								} else {
									val = ifParts[2];
								}
							}
							catch(NumberFormatException e) {
								return new IndexedLabel(this, 41, null);
							}
						}
						
						if (ifParts[0].contains("<=")) {
					
							try {
								
								String[] sides;
								sides = ifParts[0].split("<=");
								
								if (Double.parseDouble(sides[0]) <= Double.parseDouble(sides[1])) {
									val = ifParts[1];
								} else {
									val = ifParts[2];
								}
							}
							catch(NumberFormatException e) {
								return new IndexedLabel(this, 41, null);
							}
						}							
						
						if (ifParts[0].contains(">")&&ifParts[0].contains(">=")==false) {
							
							try {
								
								String[] sides;
								sides = ifParts[0].split(">");
									
								if (Double.parseDouble(sides[0]) > Double.parseDouble(sides[1])) {
									val = ifParts[1];
								} else {
									val = ifParts[2];
								}
							}
							catch(NumberFormatException e) {
								return new IndexedLabel(this, 41, null);
							}
						}
						
						if(ifParts[0].contains("<")&&ifParts[0].contains("<=")==false) {

							try {
								
								String[] sides;
								sides = ifParts[0].split("<");
						
								if (Double.parseDouble(sides[0]) < Double.parseDouble(sides[1])) {
									val = ifParts[1];
								} else {
									val = ifParts[2];
								}
							}
							catch(NumberFormatException e) {
								return new IndexedLabel(this, 41, null);
							}
						}
		
						if (ifParts[0].contains("!=")) {
		
							try {
								
								String[] sides;
								sides = ifParts[0].split("!=");
						
								if (Double.parseDouble(sides[0]) != Double.parseDouble(sides[1])) {
									val = ifParts[1];
								} else {
									val = ifParts[2];
								}
							}
							catch(NumberFormatException e) {
								return new IndexedLabel(this, 41, null);
							}
						}
						
						if (ifParts[0].contains("contains")) {

							String[] sides;
							sides = ifParts[0].split(" contains ");

							if(sides[0].contains(sides[1])) {
								val=ifParts[1];
							}
							else {
								val=ifParts[2];
							}
						}							
						
						if(ifParts.length==3) {
							EtlRun.logAtLevel(2,ifParts[0],";",ifParts[1],";",ifParts[2]);
						}	
					}

					// The call is replaced by its result within the surrounding text, ready for
					// the next pass.
					parts[countParts] = beginning + val + end;
					
					EtlRun.logAtLevel(0,"part: ",parts[countParts]);		
				}
			}	
			
			// substr(text;begin;end) removes all parentheses, splits on ';', clamps end to the
			// text length and applies String.substring. For example, substr(abcdef;1;3) gives "bc"
			// and substr(abc;0;10) gives "abc". Fewer than three pieces give error 45, and bad
			// numbers or ranges give error 40.
			if(parts[countParts].contains("substr")) {
				int cptParts=0;
				parts[countParts]=parts[countParts].replace("substr","");
				parts[countParts]=parts[countParts].replace(")","");
				parts[countParts]=parts[countParts].replace("(","");
				StringTokenizer stParts = new StringTokenizer(parts[countParts],";");
				String[] partsSubStr =new String[stParts.countTokens()];
				
				while (stParts.hasMoreTokens()) {

					partsSubStr[cptParts] = stParts.nextToken();					
					cptParts++;
				}
				
				try{
					if(Integer.parseInt(partsSubStr[2])>partsSubStr[0].length()){
						partsSubStr[2]=new StringBuilder().append(partsSubStr[0].length()).toString();
					}
					parts[countParts]=partsSubStr[0].substring(Integer.parseInt(partsSubStr[1]),Integer.parseInt(partsSubStr[2]));
					EtlRun.logAtLevel(1,"Substr gives: ",parts[countParts]);
				}
				catch(ArrayIndexOutOfBoundsException e){
					return new IndexedLabel(this, 45, null);
				}
				catch(Exception e) {
					return new IndexedLabel(this, 40, null);
				}
			}
			
			// uppercase(abc) gives "ABC", while a bare "uppercase" upper-cases the current field
			// value instead. lowercase below works the same way.
			if(parts[countParts].contains("uppercase")) {
			
				parts[countParts]=parts[countParts].replace("uppercase","");
				parts[countParts]=parts[countParts].replace(")","");
				
				if(parts[countParts].contains("(")){
					parts[countParts]=parts[countParts].replace("(","");
					parts[countParts]=parts[countParts].toUpperCase();
				}
				else{
					parts[countParts]=fld.value.toUpperCase();
				}
			}
			
			if(parts[countParts].contains("lowercase")) {
			
				parts[countParts]=parts[countParts].replace("lowercase","");
				parts[countParts]=parts[countParts].replace(")","");
				
				if(parts[countParts].contains("(")){
					parts[countParts]=parts[countParts].replace("(","");
					parts[countParts]=parts[countParts].toLowerCase();
				}
				else{
					parts[countParts]=fld.value.toLowerCase();
				}				
			}
			
			// regex(pattern) removes the wrapper and matches the pattern against the whole raw
			// value. On a match, the piece becomes all non-null capturing groups joined; for
			// example, "AB-123" with regex(([A-Z]+)-([0-9]+)) gives "AB123". No match gives error
			// 4 unless an if() ran first, and a bad pattern is only logged.
			if(parts[countParts].contains("regex")){
				
				parts[countParts]=parts[countParts].replace("regex(","");
				int lastRightParenthesis=parts[countParts].lastIndexOf(')');
				parts[countParts]=parts[countParts].substring(0,lastRightParenthesis)+parts[countParts].substring(lastRightParenthesis+1);
				try{
					Pattern p = Pattern.compile(parts[countParts]);
					Matcher m = p.matcher(line);				
					if(m.matches()){
						parts[countParts]="";
						for(int u=0;u<m.groupCount();u++){
							if(m.group(u+1)!=null){
								parts[countParts]=parts[countParts]+(m.group(u+1));
							}
						}
						EtlRun.logAtLevel(1,newValue," provides ",parts[countParts]," ind: ",countParts);
					}
					else if(indexFlag==0){
						return new IndexedLabel(this, 4, null);
					}
					else{
						parts[countParts]="";
					}
				}
				catch(PatternSyntaxException e){
					EtlRun.logAtLevel(0,"Trouble with regex parsing");
				}
			}
			
			// A piece with a comma is a position pair. "filename(b,e)" takes characters b to e of
			// the current file name, and a plain "b,e" takes them from the raw value; for example,
			// "0,4" on "20210312" gives "2021". Bad positions on the value give error 5, while bad
			// numbers for filename are only logged.
			if (parts[countParts].contains(",")){
				
				if(parts[countParts].contains("filename")){
					parts[countParts]=parts[countParts].replace("filename(","");
					parts[countParts]=parts[countParts].replace(")","");
					try{
						int beginInd=Integer.parseInt(parts[countParts].substring(0,parts[countParts].indexOf(',')));
						int endInd=Integer.parseInt(parts[countParts].substring(parts[countParts].indexOf(',')+1,parts[countParts].length()));
						parts[countParts]=lastFileRead.substring(beginInd,endInd);
						EtlRun.logAtLevel(2,"parts[",countParts,"]: ",parts[countParts]," ",lastFileRead);
					}
					catch(NumberFormatException e){
						EtlRun.logAtLevel(2,"Trouble with integer for position");
					}
				}
				else{
					try{
						parts[countParts] = datasourceLine.substring(Integer.parseInt(parts[countParts].substring(0,parts[countParts].indexOf(','))),
								Integer.parseInt(parts[countParts].substring(parts[countParts].indexOf(',')+1,parts[countParts].length())));
						EtlRun.logAtLevel(2,"parts[",countParts,"]: ",parts[countParts]," ",newValue);
					}
					catch(StringIndexOutOfBoundsException e){
						return new IndexedLabel(this, 5, null);
					}
					catch(NumberFormatException e){
						return new IndexedLabel(this, 5, null);
					}	
				}
			}
			else if(parts[countParts].contains("today")){
				// today, tomorrow and yesterday replace the whole piece with the current date, or
				// the date one day later or earlier, in the EtlTool date format.
				parts[countParts]=new SimpleDateFormat(instance.etltoolDateFormat).format(new Date());
			}
			else if(parts[countParts].contains("tomorrow")){
				SimpleDateFormat sdf= new SimpleDateFormat(instance.etltoolDateFormat);
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_MONTH, 1);
				parts[countParts]=sdf.format(cal.getTime());
			}
			else if(parts[countParts].contains("yesterday")){
				SimpleDateFormat sdf= new SimpleDateFormat(instance.etltoolDateFormat);
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_MONTH, -1);
				parts[countParts]=sdf.format(cal.getTime());
			}
			
			countParts++;
		}
		
		// The raw value is kept in fieldValue for the interval query, while newValue is reused to
		// join the pieces.
		StringBuilder fieldValue = new StringBuilder(newValue);
		newValue = "";
		
		for (int i = 0; i < parts.length; i++) {
			
			if(parts[i].contains("interval")) {
			
				// interval only applies when the current field is the date field. Only the last
				// piece is evaluated, and earlier interval pieces become empty.
				fld = fields.get(nbField);
				
				if("date".equals(fld.use)) {
									
					if(i==parts.length-1) {
						
						Connection connectionTemp = null;
						PreparedStatement statementTemp = null;
						ResultSet rs = null;
						
						EtlRun.logAtLevel(1,"Use interval function for date for: ",fieldValue);
						parts[i] = parts[i].replace("'", "");
						
						// The piece, with quotes removed, must split on spaces into exactly three
						// words; for example, "interval 1 day" gives interval, 1 and day. These
						// words, the raw value and the date format are passed to fct_intervaldate,
						// and TO_CHAR formats the result. Any other word count is only logged, and
						// the piece is kept as is.
						String[] split = parts[i].split("\\ ");
						
						StringBuilder selectReq;
						
						if(split.length==3) {
							
							EtlRun.logAtLevel(2,new StringBuilder(split[0]).append(" ").append(split[1]).append(" ").append(split[2]).toString());
							selectReq = new StringBuilder("SELECT TO_CHAR(fct_intervaldate(?,?,?,?),?);");
							
							EtlRun.logAtLevel(2,selectReq);
							// A separate connection is opened for this query and closed in the
							// finally block, leaving the batch connection untouched.
							connectionTemp = DatabaseHelper.openConnection(instance);
							
							if (connectionTemp != null) {
								
								try {
									statementTemp = connectionTemp.prepareStatement(selectReq.toString());
									statementTemp.setObject(1, fieldValue.toString(), Types.OTHER);
									statementTemp.setObject(2, split[0], Types.OTHER);
									statementTemp.setObject(3, split[1], Types.OTHER);
									statementTemp.setObject(4, split[2], Types.OTHER);
									statementTemp.setObject(5, instance.etltoolDateFormat, Types.OTHER);
									rs = statementTemp.executeQuery();
								} 
								catch (SQLException e) {
									
									EtlRun.logAtLevel(0,e.getMessage());
								}
		
								try {
									if (rs != null && rs.next()) {
										parts[i] = rs.getString(1);
										EtlRun.logAtLevel(2,"interval gives: ",parts[i]);
									}
								} 
								catch (SQLException e) {
								} 
								finally {
								
									DatabaseHelper.closeResultSet(rs);
									DatabaseHelper.closeStatement(statementTemp);
									DatabaseHelper.closeConnection(connectionTemp);								
								}
							}
							
							// Clearing the joined text means the interval result, appended just
							// below, replaces everything built from the earlier pieces.
							newValue = "";
						}
						else {
							EtlRun.logAtLevel(0,"Trouble with interval use");
						}
					}
					else {
						parts[i]="";
					}
				}
			}

			newValue += parts[i];
			EtlRun.logAtLevel(2,"Datasource: ",newValue);
		}
		
		// A numeric precision N formats the value with the pattern "0." followed by N '#'
		// characters, keeping at most N decimals and dropping trailing zeros. With 2, 3.14159
		// gives "3.14" and 7.0 gives "7". DecimalFormat follows the default locale for the decimal
		// separator, and a non-numeric value or precision leaves the value unchanged.
		if(  (floatPrecision!=null)
		   &&(!("".equals(floatPrecision)))
		   &&(!("none".equals(floatPrecision)))){
		
			try{
				int decimal = Integer.parseInt(floatPrecision);
				StringBuilder sb = new StringBuilder("0.");
				
				for(int index=0;index<decimal;index++){
					sb.append("#");
				}
				
				DecimalFormat newFormat = new DecimalFormat(sb.toString());
				
				newValue = newFormat.format(Double.parseDouble(newValue));
			}
			catch(NumberFormatException nfe){
			}
		}
			
		FieldDefinition currentField = fields.get(nbField);
		// Writing the result back lets later fields refer to the computed value through fieldN.
		currentField.value = newValue;
		EtlRun.logAtLevel(0,"\nparts give: ",newValue);

		// Index 0 signals success to createRawData, which treats any other index as the error
		// code.
		return new IndexedLabel(this, 0, newValue);
	}	

	/**
     * This method splits the datasource line and puts the values in the
     * fields, checks and transforms them, then adds the line to the insert batch
     * (and to the sql script if it is used)
     * 
     * @param datasourceLine
     *            : a line read in the datasource file.
     * @param nbLine : the number of the line being read
     * @param use : true if the line is stored in the database
     * @throws ErrorCodeException
     *             : if problem during insert.
     * @throws IOException 
     * @throws SQLException 
     */
    public final void createRawData(String datasourceLine, int nbLine,boolean use) throws ErrorCodeException, IOException, SQLException {

		DateFormat formatDate;
		Date dateTemp = null;
		String entityValue = null;
		String element = null;
		FieldDefinition fld;
		double d;
		String statementReq;
		int errorCode = 0;
		boolean bCreate = true;
		// All date checks below parse with this one format, taken from the shared instance.
		formatDate = new SimpleDateFormat(instance.etltoolDateFormat);
		int numbField = 0;
		int intervalBegin = 0;
		int lineSize = datasourceLine.length();
				
		int numberOfFields = fields.size();

		EtlRun.logAtLevel(1,"Date format in createRawData: ",instance.etltoolDateFormat);
		
		StringBuilder scriptCreate=new StringBuilder("");
		StringBuilder scriptValues=new StringBuilder("");
		String scriptMode="";
		String userScriptTable="";

		if(scriptCreationMode!=null) {
			if(scriptCreationUse) { // a mode without "-table" writes to the EtlTool name
				// The mode splits on '-' into a mode word and a script table name. A mode word
				// containing "date" or "entity" leaves that column out of the script; for example,
				// "entity-archive" writes to archive.sql without entity_id.
				String[] temp = scriptCreationMode.split("-");
				scriptMode=temp[0];
					
				if((scriptCreationMode.split("-").length)>1) {
					userScriptTable=temp[1];
				}
				
				if("".equals(userScriptTable)) {
					userScriptTable=etltoolName;
				}
				
				EtlRun.logAtLevel(1,"Script mode: ",scriptMode," script table name: ",userScriptTable);
				scriptCreate.append("INSERT INTO ").append(etltoolName).append("(");					
				scriptValues.append(" VALUES(");									
			}
		}

		// Characters are scanned once: each separator closes the value started after the previous
		// boundary, and the last character closes the final value. Quotes become spaces and commas
		// become dots, so "A;12,5;" with three fields gives "A", "12.5" and an empty value.
		for (int i = 0; i < lineSize; i++) {
			
			if (i == lineSize - 1 || isSeparator(datasourceLine.charAt(i))) {

				if(isSeparator(datasourceLine.charAt(i))) {
				
					element = datasourceLine.substring(intervalBegin, i);
					element = element.replace("'", " ");
					element = element.replace("\"", " ");
					element = element.replace(",", ".");
					
					if (numbField < numberOfFields) {
						fld = fields.get(numbField);
						fld.value = element;
					}
					else {
						// A separated value beyond the last definition rejects the line with code
						// 1. Definitions past the last value keep whatever value they held before.
						bCreate = false;
						errorCode = 1;
					}			
					
					EtlRun.logAtLevel(2,"A field_",numbField,": ",element);
				}
				
				if (i == lineSize - 1 && !isSeparator(datasourceLine.charAt(i))) {
				
					element = datasourceLine.substring(intervalBegin, i + 1);
					element = element.replace("'", " ");
					element = element.replace("\"", " ");
					element = element.replace(",", ".");
					if (numbField < numberOfFields) {
						fld = fields.get(numbField);
						fld.value = element;
					}
					EtlRun.logAtLevel(2,"B field_",numbField,": ",element);					
				}

				numbField++;
				intervalBegin = i + 1;

				// A trailing separator gives one more, empty value, so the field after it is
				// cleared rather than left as it was.
				if (i == lineSize - 1 && isSeparator(datasourceLine.charAt(i))) {
					
					element = datasourceLine.substring(intervalBegin, intervalBegin);
					element = element.replace("'", " ");
					element = element.replace("\"", " ");
					element = element.replace(",", ".");
					if (numbField < numberOfFields) {
						fld = fields.get(numbField);
						fld.value = element;
					}
					EtlRun.logAtLevel(2,"C field_",numbField,": ",element);	
					numbField++;
				}
			}
		}
			

		int columnIndex = 0;

		// Checks run per field in list order and do not stop at the first failure. errorCode keeps
		// the code of the last failing check.
		for (int i = 0; i < numberOfFields; i++) {
			
			fld = fields.get(i);

			element = fld.value;

			EtlRun.logAtLevel(1,"datasourceLineField: ",element);
			
			// like keeps the line only when the value equals the operand exactly, while unlike
			// rejects it when they are equal.
			if ("like".equals(fld.operator)) {
				if (element.equals(fld.operand) == false) {
					bCreate = false;
					errorCode = 2;
				}
			}

			if ("unlike".equals(fld.operator)) {
				if (element.equals(fld.operand)) {
					bCreate = false;
					errorCode = 3;
				}
			}

			if ("part".equals(fld.operator)) {

				// A "part" field is rebuilt by computeFieldValue. A nonzero index rejects the line
				// with that code, and element then keeps the raw value.
				IndexedLabel indexedLabel = computeFieldValue(fld, i, nbLine,element);
				if (indexedLabel.index != 0) {
					bCreate = false;
					errorCode = indexedLabel.index;
				}
				else {
					element = indexedLabel.label;
				}
			}

			if ("date".equals(fld.use)) {
				
				EtlRun.logAtLevel(1,"date ",element," format: ",etltoolDateFormat);
				
				// A value that Long.parseLong accepts is read as milliseconds since 1970 and
				// reformatted before the format check. Any other value is checked as it is.
				try {
					element = new SimpleDateFormat(instance.etltoolDateFormat).format(Long.parseLong(element));
					EtlRun.logAtLevel(2,"Date (from long): ",element);
				}
				catch(NumberFormatException nfe) {
					
				}
				
				try {						
					formatDate.parse(element);
				} catch (ParseException pe) {
					bCreate = false;
					errorCode = 6;
				}
			}

			if ("entity".equals(fld.use)) {
				entityValue = element;
				if (entityValue == null || "".equals(entityValue)) {
					bCreate = false;
					errorCode = 7;
				}
			}

			// Date bounds: gt and lt are strict, while geq and leq are inclusive, with the operand
			// parsed in the same format. For example, gt with operand 01/01/2021 rejects the value
			// 01/01/2021 itself with code 8. An unparseable value or operand gives the second code
			// of each pair.
			if ("gt".equals(fld.operator)) {
				try {
					dateTemp = formatDate.parse(element);
					if (dateTemp.after(formatDate.parse(fld.operand)) == false) {
						bCreate = false;
						errorCode = 8;
						
						EtlRun.logAtLevel(0,"Raw data date is not > ",(fld.operand));
					}
				} catch (ParseException e) {
					bCreate = false;
					errorCode = 9;
				}
			}

			if ("geq".equals(fld.operator)) {
				try {
					dateTemp = formatDate.parse(element);
					if (dateTemp.before(formatDate.parse(fld.operand))) {
						bCreate = false;
						errorCode = 10;
						EtlRun.logAtLevel(0,"Raw data date is not >= ",(fld.operand));
					}
				} catch (ParseException e) {
					bCreate = false;
					errorCode = 11;
				}
			}

			if ("lt".equals(fld.operator)) {
				try {
					dateTemp = formatDate.parse(element);
					if (dateTemp.before(formatDate.parse(fld.operand)) == false) {
						bCreate = false;
						errorCode = 12;
						EtlRun.logAtLevel(0,"Raw data date is not < ",(fld.operand));
					}
				} catch (ParseException e) {
					bCreate = false;
					errorCode = 13;
				}
			}

			if ("leq".equals(fld.operator)) {
				try {
					dateTemp = formatDate.parse(element);
					if (dateTemp.after(formatDate.parse(fld.operand))) {
						bCreate = false;
						errorCode = 14;
						EtlRun.logAtLevel(0,"Raw data date is not <= ",(fld.operand));
					}
				} catch (ParseException e) {
					bCreate = false;
					errorCode = 15;
				}
			}

			// The arithmetic operators apply the operand to the value as doubles. For example,
			// plus with operand 1 turns "2" into "3.0".
			if ("plus".equals(fld.operator)) {
				try {
					d = Double.parseDouble(element);
					element = Double.toString(d + Double.parseDouble(fld.operand));
				}  catch (NumberFormatException e) {
					bCreate = false;
					errorCode = 16;
				}
			}

			if ("minus".equals(fld.operator)) {
				try {
					d = Double.parseDouble(element);
					element = Double.toString(d - Double.parseDouble(fld.operand));
				}  catch (NumberFormatException e) {
					bCreate = false;
					errorCode = 17;
					EtlRun.logAtLevel(0,"trouble when using minus operator for values");
				}
			}

			if ("divide".equals(fld.operator)) {
				// Only the exact text "0" is refused as a divisor; any other operand goes through
				// double division.
				if ("0".equals(fld.operand)) {
					bCreate = false;
					errorCode = 18;

					EtlRun.logAtLevel(0,"trouble when using divide operator for values");
				} else {
					try {
						d = Double.parseDouble(element);
						element = Double.toString(d / Double.parseDouble(fld.operand));
					}  catch (NumberFormatException e) {
						bCreate = false;
						errorCode = 18;
						EtlRun.logAtLevel(0,"trouble when using divide operator for values");
					}
				}
			}

			if ("multiply".equals(fld.operator)) {
				try {
					d = Double.parseDouble(element);
					element = Double.toString(d * Double.parseDouble(fld.operand));
				}  catch (NumberFormatException e) {
					bCreate = false;
					errorCode = 19;
				}
			}					

			// Only fields whose use is not "no" are bound, and only when use is true. columnIndex
			// grows for exactly those fields, so parameter n matches the n-th column of the INSERT
			// that loadConfig builds with the same rule and order.
			if (("no".equals(fld.use) == false) && (use==true)) {

				if ("entity".equals(fld.use) == false && ("date".equals(fld.use) == false)) {

					// Ordinary columns are bound as strings unless the field type is date, even
					// for numeric columns, leaving the conversion to the database.
					if ("date".equals(fld.type) == false) {

						statement.setString(columnIndex + 1, element);
						
						if(scriptCreationUse==true) {
							scriptCreate.append(fld.name);
							scriptValues.append("'").append(element).append("'");
						}
					}
					else {

						String pattern = etltoolDateFormat;					
						SimpleDateFormat sdf = new SimpleDateFormat(pattern);
						Timestamp timestamp = null;
						
						try {
							timestamp = new Timestamp(sdf.parse(element).getTime());
							
							// A date before 1970 rejects the line with code 42. An unparseable
							// date is only logged, and a null timestamp is bound.
							if (timestamp.before(new Timestamp(0))) {
								bCreate = false;
								errorCode = 42;
							}
						}
						catch(ParseException pe) {
							EtlRun.logAtLevel(0,pe.getMessage());
						}

						statement.setTimestamp(
								columnIndex + 1, timestamp);
											
						if(scriptCreationUse==true) {
							// For the script, the Java date pattern is rewritten for the database.
							// "dd/MM/yyyy HH:mm:ss" becomes "dd/MM/yyyy HH24:MI:SS" for
							// TO_TIMESTAMP on PostgreSQL, and "%d/%m/%Y %H:%i:%s" for STR_TO_DATE
							// on MySQL. yyyy is replaced before yy, since the reverse order would
							// turn the year into two %y.
							if(!scriptMode.contains("date")) {
									
								if(DatabaseHelper.isUsePostgres()) {
									pattern=pattern.replace("HH","HH24");
									pattern=pattern.replace("mm","MI");
									pattern=pattern.replace("ss","SS");
								}
								
								if(DatabaseHelper.isUseMysql()) {
									pattern=pattern.replace("HH","%H");
									pattern=pattern.replace("mm","%i");
									pattern=pattern.replace("ss","%s");
									pattern=pattern.replace("dd","%d");
									pattern=pattern.replace("MM","%m");
									pattern=pattern.replace("yyyy","%Y");
									pattern=pattern.replace("yy","%y");
								}
								
								scriptCreate.append(fld.name);
								
								if(DatabaseHelper.isUsePostgres()) {
									scriptValues.append("TO_TIMESTAMP('");											
								}
								
								if(DatabaseHelper.isUseMysql()) {
									scriptValues.append("STR_TO_DATE('");
								}
								
								scriptValues.append(element);
								scriptValues.append("','");
								scriptValues.append(pattern);
								scriptValues.append("')");
							}
						}
					}
				}
								
				if ("entity".equals(fld.use) && entityValue != null) {

					if (connection != null) {

						PreparedStatement statementTemp = null;

						try {
							if (entityValue != null) {
								// The entity name is inserted on every line. When the name already
								// exists the insert fails on the unique name and the error is
								// ignored, so the row is only added the first time. On PostgreSQL
								// the new id is one more than the current maximum.
								String entityName = entityValue.trim();

								if (DatabaseHelper.isUsePostgres()) {
									statementReq = "INSERT INTO entities(entity_id,entity_name) VALUES((SELECT CASE WHEN COUNT(entity_id)=0 THEN 1 "
												 + "ELSE MAX(entity_id)+1 END FROM entities),?);";

									statementTemp = connection.prepareStatement(statementReq);
									statementTemp.setString(1, entityName);
									statementTemp.execute();						
									EtlRun.logAtLevel(2,statementReq);
								}

								if (DatabaseHelper.isUseMysql()) {
									statementReq = "INSERT INTO entities(entity_name) VALUES(?);";

									statementTemp = connection.prepareStatement(statementReq);
									statementTemp.setString(1, entityName);
									statementTemp.execute();
									EtlRun.logAtLevel(2,statementReq);
								}
							}
						} 
						catch (SQLException sqle) {
							
						} 
						finally {
							DatabaseHelper.closeStatement(statementTemp);
						}
					} else {
						EtlRun.logAtLevel(2,"Can not open a connection to database");
					}
									
					// The entity column is bound to the id looked up by the trimmed name, whether
					// or not the insert above succeeded.
					statement.setInt(columnIndex + 1, DatabaseHelper.selectIntWhere("entities","entity_id","entity_name",entityValue.trim(),connection));

					if(scriptCreationUse==true) {
						if(!scriptMode.contains("entity")) {

							scriptCreate.append("entity_id");
							// The script resolves the id by name with a subquery instead of a
							// literal value.
							scriptValues.append("(SELECT entity_id FROM entities WHERE entity_name LIKE '").append(entityValue.trim()).append("')");
						}
					}
				}
				
				if ("date".equals(fld.use)) {

					
					// The date column follows the same rules as a date-typed field above: code 42
					// before 1970, a null timestamp on a parse error, and the same pattern rewrite
					// for the script.
					String pattern = etltoolDateFormat;					
					SimpleDateFormat sdf = new SimpleDateFormat(pattern);
					Timestamp timestamp = null;
					
					try {
						timestamp = new Timestamp(sdf.parse(element).getTime());
						
						if (timestamp.before(new Timestamp(0))) {
							bCreate = false;
							errorCode = 42;
						}
					}
					catch(ParseException pe) {
						EtlRun.logAtLevel(0,pe.getMessage());
					}

					statement.setTimestamp(
							columnIndex + 1, timestamp);
										
					if(scriptCreationUse==true) {
						if(!scriptMode.contains("date")) {
								
							if(DatabaseHelper.isUsePostgres()) {
								pattern=pattern.replace("HH","HH24");
								pattern=pattern.replace("mm","MI");
								pattern=pattern.replace("ss","SS");
							}
							
							if(DatabaseHelper.isUseMysql()) {
								pattern=pattern.replace("HH","%H");
								pattern=pattern.replace("mm","%i");
								pattern=pattern.replace("ss","%s");
								pattern=pattern.replace("dd","%d");
								pattern=pattern.replace("MM","%m");
								pattern=pattern.replace("yyyy","%Y");
								pattern=pattern.replace("yy","%y");
							}
							
							scriptCreate.append("date");
							
							if(DatabaseHelper.isUsePostgres()) {
								scriptValues.append("TO_TIMESTAMP('");											
							}
							
							if(DatabaseHelper.isUseMysql()) {
								scriptValues.append("STR_TO_DATE('");
							}
							
							scriptValues.append(element);
							scriptValues.append("','");
							scriptValues.append(pattern);
							scriptValues.append("')");
						}
					}
					
				}
				columnIndex++;
			}
			
			if((scriptCreationUse==true)&&(use==true)) {
				
				// After each bound field, a comma is added to the script when a "yes" field
				// remains from this one on, and the last field closes both lists. Stray commas
				// from skipped columns are cleaned up when the line is written.
				if(i != numberOfFields - 1) {

					if ("no".equals(fld.use) == false)     {

						if(this.hasUsedFieldFrom(i) == true) {
							scriptCreate.append(",");
							scriptValues.append(",");
						}
					}
				}
				else {
					scriptCreate.append(")");
					scriptValues.append(")");
				}
			}		
		}
		
		boolean lineSampled=true;
		
		if((everyXLines>0)&&(((nbLine+firstLineToRead)%everyXLines)!=0)) {
			bCreate = false;
			lineSampled=false;
		}

		if (bCreate == true)	 {

			// Without a connection, the line is neither batched nor counted as inserted.
			if (connection != null) {
				
				if(scriptCreationUse==true) {
					
					// Empty quoted values become SQL null. For example, VALUES('A','') turns into
					// VALUES('A',null).
					scriptCreate = new StringBuilder(scriptCreate.toString().replace("''","null"));
					scriptValues = new StringBuilder(scriptValues.toString().replace("''","null"));
				}
				
				try {
					statement.addBatch();
				}
				catch(SQLException e) {
					EtlRun.logAtLevel(0,e.getMessage());
				}

				if(bCreate==true) {
					if(scriptCreationUse==true) {
							
						String line = scriptCreate.toString() + scriptValues.toString();
							
						// The table name is switched to the script table, and commas left by
						// omitted columns are removed. For example, "(,a,,b)" becomes "(a,b)".
						line = line.replace(etltoolName,userScriptTable);
						line = line.replace("(,","(");
						line = line.replace(",,",",");
						line = line.replace(",)",")");
						line += ";";
							
						// The script is <directory>/<script table>.sql, and it is appended to when
						// it already exists.
						try (FileWriter scriptWriter = new FileWriter(new File(etltoolDirectory + FileSystems.getDefault().getSeparator() + userScriptTable + ".sql"),
						    new File(etltoolDirectory + FileSystems.getDefault().getSeparator() + userScriptTable + ".sql").exists());			
							BufferedWriter bufferedWriter = new BufferedWriter(scriptWriter)) {
		
							PrintWriter scriptPrinter = new PrintWriter(bufferedWriter);
										
							scriptPrinter.println(line.replace("(,","("));
										
							if(scriptPrinter!=null) {
								scriptPrinter.close();
							}
						} 
						catch(IOException e) {
							EtlRun.logAtLevel(1,"Error of file reading");
							throw e;
						}											
					}
					
					insertedLines++;		
				}
			}
		} 
		else {
			
			// Only sampled lines count as rejected. The log file gets a line only when use is true
			// and the code is neither 0 nor 42.
			if(lineSampled==true) {
				rejectedLines++;
				EtlRun.logAtLevel(0,"line \"",datasourceLine,"\" is not created");
						
				if (use) {				
					//Indicates in the logfile that the line is not created
					if ((errorCode != 0) && (errorCode != 42)) {
						writeLog("error number " + errorCode + ": line " + datasourceLine + " is not created");
					}
				}
			}
		}
			
		// a non-zero error code is reported to the caller
		if (errorCode != 0) {
			throw new ErrorCodeException(errorCode);
		}
	}

	/**
	 * This method is called when a datasource file is read. A call to
	 * createRawData(String, int, boolean) is realized for each line to read
	 * 
	 * @param textLastLineRead
	 *            : the number of the last line read
	 */
	@SneakyThrows
	private void readDatasource(String textLastLineRead) {

		int lineRead = firstLineToRead;
		String datasourceLine = "";
		int i = 0;

		int lastLine;			

		try {
			lastLine = Integer.parseInt(textLastLineRead);
		}
		catch (NumberFormatException nfe){
			lastLine = 0;
		}

		if (lastLine >= lineRead) {
			lineRead = lastLine + 1;
		}

		InputStream inputStream;

		try {
			StringBuilder directory = new StringBuilder(etltoolDirectory).append(FileSystems.getDefault().getSeparator());
			directory.append(lastFileRead);
			inputStream = new FileInputStream(directory.toString());
		} 
		catch (IOException e) {
			EtlRun.logAtLevel(0,e.toString());
			throw e;  
		}

		try (InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		     BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {		
			 
			 // i is the 0-based physical line index. Blank lines are skipped but still counted, so
			 // indices match the file.
			 while ((datasourceLine = bufferedReader.readLine()) != null) {
					
					//If index i is higher than the first line to read
					if ((i >= lineRead) && ("".equals(datasourceLine.trim()) == false)) {
						
						try {
							
							// A rejected line makes createRawData throw ErrorCodeException, which
							// skips the flush check below for that line.
							createRawData(datasourceLine, i, true);
							
							int linesPerBatch;
							
							if(batchLines==0) {
								linesPerBatch = 1;
							}
							else {
								linesPerBatch = batchLines;
							}
							
							int lineStep;
							
							if(everyXLines==0) {
								lineStep = 1;
							}
							else {
								lineStep=everyXLines;
							}

							
							// The batch is executed when the index is a multiple of batchLines
							// times everyXLines, each treated as 1 when zero. For example, 100 and
							// 10 flush at indices 1000, 2000 and so on, while 0 and 0 flush every
							// line.
							if((i)%(linesPerBatch*lineStep)==0) {
							
								statement.executeBatch();
								statement.clearParameters();
								statement.clearBatch();							
							
								// A LineBatch is built with the file name and the index of the
								// line that triggered the flush.
								new LineBatch(this, lastFileRead, i);
								
							}
						}
						catch(BatchUpdateException bue) {
							
							// A duplicate key, MySQL error 1062 or PostgreSQL SQLSTATE 23505, is
							// logged and counted as one rejected line. Any other batch failure
							// logs error 43 and the next chained exception.
							if((DatabaseHelper.isUseMysql()&&bue.getErrorCode()==1062) || 
							   (DatabaseHelper.isUsePostgres()&&"23505".equals(bue.getSQLState()))) {
													
								writeLog(bue.getMessage());
								rejectedLines++;
							}	
							else {
								try {
									throw new ErrorCodeException(43);
								}
								catch(ErrorCodeException ece) {
									logger.error(ece.getMessage());
									writeLog("Trouble with batch mode: " + bue.getNextException());
								}	
							}
						}				
						catch (ErrorCodeException e) {
							logger.error(e.getMessage());
						}
						catch(SQLException sqle) {
							EtlRun.logAtLevel(0,sqle.getMessage());
						}

						EtlRun.logAtLevel(1,i," ",datasourceLine," is read\n");							
					}
		
					i++;
				}
			 
				bufferedReader.close();
				inputStream.close();				
				inputStreamReader.close();				
				
				try {
					
						// Lines added since the last flush are executed here, and the LineBatch
						// gets the index of the last line read.
						statement.executeBatch();
						statement.clearParameters();
						statement.clearBatch();
						new LineBatch(this, lastFileRead, i - 1);
						
				}
				catch(BatchUpdateException bue) {

					try {
						throw new ErrorCodeException(43);
					}
					catch(ErrorCodeException ece) {
						logger.error(ece.getMessage());
						writeLog("Trouble with batch mode: " + bue.getNextException());
					}	
				}				
				catch(SQLException sqle) {
					EtlRun.logAtLevel(0,sqle.getMessage());
				}				
	
				logger.info("All the datasource file " + lastFileRead + " is read.");
				
				if (connection != null) {
				
					Statement vacuumStmt = null;

					try {

						vacuumStmt= connection.createStatement();

						if (etltoolName != null) {
							
							// Each completed file is followed by VACUUM FULL on the data table,
							// and a failure is only logged.
							vacuumStmt.execute("VACUUM FULL " + etltoolName + ";");
						}
					} catch (SQLException e) {
					
						logger.info("");
					} finally {
						DatabaseHelper.closeStatement(vacuumStmt);
					}
				}
						
			} 
			catch (IOException e) {
				EtlRun.logAtLevel(2,e.toString());
			}
	}

	/**
	 * Method for initialization of parameters contained in the control file.
	 * EtlTool then reading the datasource according to this file
	 * 
	 * @param controlFileName
	 *            : control file name to read
	 *            
	 */
	@SneakyThrows
	public static void loadConfig(String controlFileName) throws JAXBException {
		
		JAXBContext jaxbContext;

		// A null name does nothing. Otherwise the shared instance is replaced by the object
		// unmarshalled from the file.
		if (controlFileName != null) {

			File controlFile = new File(controlFileName);
			
			try {
				
				jaxbContext = JAXBContext.newInstance(EtlTool.class);
				Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
				
				// the internal DTD of the control file is kept, external entities are not resolved
				SAXParserFactory parserFactory = SAXParserFactory.newInstance();
				parserFactory.setNamespaceAware(true);
				parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				SAXSource controlSource = new SAXSource(parserFactory.newSAXParser().getXMLReader(),
						new InputSource(controlFile.toURI().toString()));
				
				instance = (EtlTool) jaxbUnmarshaller.unmarshal(controlSource);
			} 
			catch (JAXBException jaxbe) {
				EtlRun.logAtLevel(0,jaxbe.getMessage());
				throw jaxbe;
			}

			// Script output is on for any non-empty mode that does not contain "none".
			if ((instance.scriptCreationMode != null) && ("".equals(instance.scriptCreationMode) == false)&&(instance.scriptCreationMode.contains("none") == false)) {
				instance.scriptCreationUse = true;
			}
			else {
				instance.scriptCreationUse = false;
			}

			if (EtlRun.isDebugEnabled() && EtlRun.getDebugLevel()>0) {
				
				logger.info("EtlTool name: " + instance.etltoolName);
				logger.info("EtlTool folder: " + instance.etltoolDirectory);
				logger.info("EtlTool date format: " + instance.etltoolDateFormat);				
				logger.info("First line to read: " + instance.firstLineToRead);
				logger.info("Last file read: " + instance.lastFileRead);
				logger.info("Last line read: " + instance.lastLineRead);
				logger.info("Every x lines: " + instance.everyXLines);
				logger.info("Script creation mode: " + instance.scriptCreationMode);
				logger.info("Script creation use: " + instance.scriptCreationUse);
				logger.info("Float precision: " + instance.floatPrecision);
				logger.info("Database url: " + instance.databaseUrl);
				logger.info("Database user: " + instance.databaseUser);
				logger.info("Database password: " + (instance.databasePassword != null ? "********" : null));
			}

			// This one connection serves the prepared INSERT, table creation and createRawData
			// until it is closed at the end.
			instance.connection = DatabaseHelper.openConnection(instance);

			EtlRun.logAtLevel(1,"Establishing global connection");
					
			// insertedLines starts from the value that DatabaseHelper.nextIdValue returns for
			// raw_data_id of the table.
			instance.insertedLines = DatabaseHelper
					.nextIdValue(instance.etltoolName, "raw_data_id", instance.connection);

			int fieldTableLength = instance.fields.size();
			
			StringBuilder insertReq = new StringBuilder();
			StringBuilder valuesReq = new StringBuilder();			
			
			insertReq.append("INSERT INTO ").append(instance.etltoolName).append("(");
			valuesReq.append(" VALUES(");
			
			// The column list follows the field order and skips "no" fields, mapping the date
			// field to date and the entity field to entity_id. createRawData binds parameters
			// under the same rule, so positions line up. For example, an entity Name, a date When
			// and a used qty give INSERT INTO t(entity_id,date,qty) VALUES(?,?,?);.
			for (int i = 0; i < fieldTableLength; i++) {
				
				FieldDefinition fld = instance.fields.get(i);
				
				if (("no".equals(fld.use)==false)) {
					
					String fieldName=null;
					
					if ("date".equals(fld.use)) {
						fieldName="date";
					}
					else if ("entity".equals(fld.use)) {
						fieldName="entity_id";
					}
					else {
						fieldName=fld.name;
					}
					
					insertReq.append(fieldName);
					valuesReq.append("?");
					
					if(i<fieldTableLength-1) {
						insertReq.append(",");
						valuesReq.append(",");
					}
				}
				
				EtlRun.logAtLevel(1,fld.name," ",fld.value," ",fld.use," ",fld.operator," ",fld.operand," ",fld.type);
			}
			
			insertReq.append(")");
			valuesReq.append(");");
			
			// The statement is prepared once and reused for every line and file. Auto-commit is
			// on, so no commit call follows the batches.
			if (instance.statement == null) {
				
				try {
					// a last field with use="no" leaves a comma before the parenthesis
					String statementTemp = insertReq.append(valuesReq).toString().replace(",)", ")");
					
					EtlRun.logAtLevel(0,statementTemp);
							
					instance.connection.setAutoCommit(true);							
					instance.statement = instance.connection.prepareStatement(statementTemp);
				} 
				catch (SQLException e) {					
					EtlRun.logAtLevel(0,e.getMessage());
				}
			}
				
			// Support tables are created in dependency order: entities and entities_groups first,
			// then entities_to_groups, which references both, then etltool_tables with its
			// PostgreSQL trigger function. The data table comes last because its foreign key
			// references entities.
			if (DatabaseHelper.tableExists("entities", instance.connection, false) == false) {


				if (instance.connection != null) {
					
					Statement stmt = null;
										
					try {

						stmt = instance.connection.createStatement();

						if (DatabaseHelper.isUsePostgres()) {
							stmt.executeUpdate( "CREATE TABLE entities(entity_id integer NOT NULL," 
											  		+ "entity_name text, "
													+ "CONSTRAINT pk_entity_id PRIMARY KEY (entity_id), "
													+ "CONSTRAINT un_entity_name UNIQUE (entity_name)) "
													+ "WITHOUT OIDS;");

							stmt.executeUpdate("ALTER TABLE entities "
													+ "OWNER TO "+DatabaseHelper.readConfigValue("user")+";");
						}

						if (DatabaseHelper.isUseMysql()) {
							stmt.executeUpdate("CREATE TABLE entities(entity_id integer NOT NULL AUTO_INCREMENT," 
												  + "entity_name VARCHAR(128), " 
												  + "CONSTRAINT pk_entity_id PRIMARY KEY (entity_id), " 
												  + "CONSTRAINT un_entity_name UNIQUE (entity_name));");
						}
					} 
					catch (SQLException e) {
						EtlRun.logAtLevel(0,"Table entities is created");
					}

					try {
						stmt.executeQuery("CREATE INDEX idx_" + "entities ON " + "entities USING btree (entity_name);");
					} 
					catch (SQLException e) {
						EtlRun.logAtLevel(2,"Index for entities is created");
					} 
					finally {
						DatabaseHelper.closeStatement(stmt);
					}

				} 
				else {
					EtlRun.logAtLevel(2,"Can not open a connection to database");
				}
			}
			
			if(DatabaseHelper.tableExists("entities_groups", instance.connection, false) == false) {
				
				if (instance.connection != null) {

					Statement etStmt = null;
					
					try {
						
						etStmt = instance.connection.createStatement();
						
						if (DatabaseHelper.isUsePostgres()) {
						
						
							try {
								etStmt.executeUpdate("CREATE TABLE entities_groups("
												        + "entities_group_id INTEGER NOT NULL, "
														+ "entities_group_name text NOT NULL, "
														+ "CONSTRAINT pk_entities_group_id PRIMARY KEY (entities_group_id), "
														+ "CONSTRAINT un_entities_group_name UNIQUE (entities_group_name)"
														+ ") WITHOUT OIDS;");
									
								etStmt.executeUpdate("ALTER TABLE entities_groups OWNER TO "+DatabaseHelper.readConfigValue("user")+";");
							} 
							catch (SQLException e) {
								EtlRun.logAtLevel(0,"Table entities_groups is created");
							}
							
							try {
								etStmt.executeUpdate("CREATE INDEX idx_entities_groups ON entities_groups USING btree(entities_group_name);");
							}
							catch(SQLException e) {
								EtlRun.logAtLevel(2,"entities_groups index created");
							}							
						}
						
						if (DatabaseHelper.isUseMysql()) {
							
							try {
								etStmt.executeUpdate("CREATE TABLE entities_groups("
								 						+ "entities_group_id INTEGER NOT NULL AUTO_INCREMENT, "
														+ "entities_group_name VARCHAR(128) NOT NULL, "
														+ "CONSTRAINT pk_entities_group_id PRIMARY KEY (entities_group_id), "
														+ "CONSTRAINT un_entities_group_name UNIQUE (entities_group_name)"
														+ ");");
							} 
							catch (SQLException e) {
								EtlRun.logAtLevel(0,"Table entities_groups is created");
							}
						}
					}
					catch (SQLException sqle) {
							
					} finally {
						DatabaseHelper.closeStatement(etStmt);
					}
				}
			}
			
			if(DatabaseHelper.tableExists("entities_to_groups",instance.connection, false) == false) {
				
				if (instance.connection != null) {

					Statement tgStmt = null;

					if (DatabaseHelper.isUsePostgres()) {
						
						try {
							tgStmt = instance.connection.createStatement();
							
							tgStmt.executeUpdate("CREATE TABLE entities_to_groups("
													+ "entities_group_id INTEGER NOT NULL, "
													+ "entity_id integer NOT NULL, "
													+ "CONSTRAINT pk_entities_to_groups PRIMARY KEY (entities_group_id, entity_id), "
													+ "CONSTRAINT fk_entities_group_id FOREIGN KEY (entities_group_id) "
													+ "REFERENCES entities_groups (entities_group_id) MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION, "
													+ "CONSTRAINT fk_entity_id FOREIGN KEY (entity_id) "
													+ "REFERENCES entities (entity_id) MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION, "
													+ "CONSTRAINT un_entities_to_groups_id UNIQUE (entities_group_id, entity_id)"
													+ ") WITHOUT OIDS;");															
							
							tgStmt.executeUpdate("ALTER TABLE entities_to_groups OWNER TO "+DatabaseHelper.readConfigValue("user")+";");
							
							EtlRun.logAtLevel(0,"Table entities_to_groups is created");
						}
						catch (SQLException e) {
						} finally {
							DatabaseHelper.closeStatement(tgStmt);
						}
					}
					
					if (DatabaseHelper.isUseMysql()) {
						
						try {

							tgStmt = instance.connection.createStatement();

							tgStmt.executeUpdate("CREATE TABLE entities_to_groups("
													 + "entities_group_id INTEGER NOT NULL AUTO_INCREMENT, "
													 + "entity_id integer NOT NULL, "
													 + "CONSTRAINT pk_entities_to_groups PRIMARY KEY (entities_group_id, entity_id), "
													 + "CONSTRAINT fk_entities_group_id FOREIGN KEY (entities_group_id) "
													 + "REFERENCES entities_groups (entities_group_id) MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION, "
													 + "CONSTRAINT fk_entity_id FOREIGN KEY (entity_id) "
													 + "REFERENCES entities (entity_id) MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION, "
													 + "CONSTRAINT un_entities_to_groups_id UNIQUE (entities_group_id, entity_id)"
													 + ");");															
						}
						catch (SQLException e) {
							EtlRun.logAtLevel(0,"Table entities_to_groups is created");
						} finally {
							DatabaseHelper.closeStatement(tgStmt);
						}
					}
				}
			}			
		
			//Creates the etltool_tables table that is used by the trigger
			if (DatabaseHelper.tableExists("etltool_tables",instance.connection, false) == false) {
				
				if (instance.connection != null) {
					
					Statement statement = null;					 
						
					try {
							
						statement = instance.connection.createStatement();

						if (DatabaseHelper.isUsePostgres()) {
							
							statement.executeUpdate("CREATE TABLE etltool_tables(table_id integer NOT NULL, "
														+ "CONSTRAINT pk_table_id PRIMARY KEY (table_id), "
														+ "CONSTRAINT un_table_name UNIQUE (table_name), table_name text) "
														+ "WITHOUT OIDS;");
								
							statement.executeUpdate("ALTER TABLE etltool_tables OWNER TO "+DatabaseHelper.readConfigValue("user")+";");
						}

						if (DatabaseHelper.isUseMysql()) {
														
							statement.executeUpdate("CREATE TABLE etltool_tables("
														+ "table_id integer NOT NULL AUTO_INCREMENT, "
														+ "CONSTRAINT pk_table_id PRIMARY KEY (table_id), "
														+ "CONSTRAINT un_table_name UNIQUE (table_name), table_name VARCHAR(128));");
						}
					} 
					catch (SQLException e) {
						EtlRun.logAtLevel(0,"Table etltool_tables is created");
					}
					
					if (DatabaseHelper.isUsePostgres()) {
						try {
							// The trigger function counts tables in pg_tables named after its
							// argument. When none exists, it deletes that row from etltool_tables
							// and drops the matching trigger.
							statement.executeUpdate("CREATE OR REPLACE FUNCTION fct_delete_etltool_table_line()\n"
												  + "RETURNS trigger AS\n"
												  + "$BODY$DECLARE\n"
												  + "var integer;\n"
												  + "BEGIN\n"
												  + "var = (SELECT COUNT(*) FROM pg_tables WHERE tablename LIKE TG_ARGV[0]);\n"
												  + "IF var = 0 THEN\n" 
												  + "  DELETE FROM ETLTOOL_TABLES WHERE TABLE_NAME LIKE TG_ARGV[0];\n"
												  + "  EXECUTE 'DROP TRIGGER tger_delete_'||TG_ARGV[0]||'_table ON ETLTOOL_TABLES';\n" 
												  + "END IF;\n" 
												  + "RETURN NEW;\n"
												  + "END;$BODY$\n"
												  + "LANGUAGE 'plpgsql' VOLATILE;\n");
								
					
							statement.executeUpdate("ALTER FUNCTION fct_delete_etltool_table_line() OWNER TO "+DatabaseHelper.readConfigValue("user")+";");
							statement.executeUpdate("GRANT EXECUTE ON FUNCTION fct_delete_etltool_table_line() TO "+DatabaseHelper.readConfigValue("user")+";");
						}
						catch(SQLException e) {													
						}										
					}
					DatabaseHelper.closeStatement(statement);
				} else {
					EtlRun.logAtLevel(2,"Can not open a connection to database");
				}
			}

			// Creates the table
			if (DatabaseHelper.tableExists(instance.etltoolName,
					instance.connection, false) == false) {
				
				// Only a missing table is created. An existing table is left as it is, so later
				// changes to the field list do not alter its columns.
				instance.createTables();
			}
			else {
				EtlRun.logAtLevel(0,"Table ",instance.etltoolName," already exists");
			}

			File directory;
			String[] inputFilesName;
			String nameFile;
		
			// Convert each XLS file of the directory that has no TXT version
			try {
				// Every .xls file without a matching .txt is converted. The name is mapped by
				// replacing "xls" with "txt", so sales.xls checks for sales.txt.
				directory = new File(instance.etltoolDirectory);

				int numberOfFiles = 0;

				String[] filesName = directory.list();
				if (filesName != null) {
					numberOfFiles = filesName.length;
				}

				if (filesName == null) {
					logger.info("Directory does not exist or is not a Directory");
				} else {
					for (int i = 0; i < numberOfFiles; i++) {
						nameFile = filesName[i];

						if ((nameFile != null) && nameFile.endsWith(".xls")) {
							File txtFile = new File(instance.etltoolDirectory
									+ FileSystems.getDefault().getSeparator()
									+ nameFile.replace("xls", "txt"));

							if (txtFile.exists() == false) {
								ExcelToTextConverter.convertToText(new File(instance.etltoolDirectory
												+ FileSystems.getDefault().getSeparator()
												+ filesName[i]), instance);
							}
						}
					}

					// Read each txt or CSV file of the directory
					inputFilesName = directory.list();
					// in name order, as the comparison with the last file read expects
					Arrays.sort(inputFilesName);
					// Listing the directory again picks up the text files just converted.
					numberOfFiles = inputFilesName.length;

					for (int i = 0; i < numberOfFiles; i++) {
						nameFile = inputFilesName[i];

						if ((nameFile != null) && ((nameFile.endsWith(".txt")) || (nameFile.endsWith(".csv")))) {

							if (EtlRun.isDebugEnabled()) {
								logger.info("file to read:" + nameFile
										+ " last file read: "
										+ instance.lastFileRead);
							}

							// Clearing startTime makes the next log line stamp this file's start.
							instance.startTime = null;

							// This line is logged for every .txt or .csv file, including those
							// skipped below.
							instance.writeLog("file " + nameFile + " is read");

							if ((nameFile != null) && ((instance.lastFileRead == null)
									|| (instance.lastFileRead.compareTo(nameFile) < 0) || (instance.lastFileRead.length() == 0))) {

								instance.lastFileRead = nameFile;
								// the line before the first one: reading starts at first_line_to_read
								instance.setLastLineRead(-1);
							}

							// Read rows that have not been read of the last
							// file
							if ((instance.lastFileRead != null) && (instance.lastFileRead.equals(nameFile))) {

								if (EtlRun.isDebugEnabled()) {
									logger.info(nameFile + " " + instance.lastLineRead);
								}

								instance.lastFileRead = nameFile;
								instance.rejectedLines = 0;
									
								instance.readDatasource(String.valueOf(instance.lastLineRead));

								if (instance.rejectedLines == 0) {
									instance.writeLog("No rejected line in file \"" + nameFile + "\"");
								} else if (instance.rejectedLines == 1) {
									instance.writeLog("1 rejected line in file \""
													+ nameFile + "\"");
								} else {
									instance.writeLog(instance.rejectedLines
											+ " rejected lines in file \""
											+ nameFile + "\"");
								}

								// Elapsed time runs from the "is read" log line and is cut to
								// whole seconds. For example, 2500 ms logs 2.
								long elapsedTime = new Date().getTime()
										- instance.startTime.getTime();

								instance.writeLog("Elapsed time: "
										+ (elapsedTime / 1000)
										+ " second(s)");

								instance.writeLog("");
							}
						}
					}
				}
			} 
			catch (Exception e) {
				// Any exception stops the remaining files and is only logged. The statement and
				// connection are still closed below.
				EtlRun.logAtLevel(0,e.getMessage());
			}
			
			// Resetting the statement to null lets the next loadConfig call prepare a new one.
			DatabaseHelper.closeStatement(instance.statement);
			instance.statement = null;
			
			DatabaseHelper.closeConnection(instance.connection);
			instance.connection = null;
			
			logger.info("You can close the EtlTool window.");
		}
	}

	/**
     * Create xml control file (control_file.xml) in the datasource directory
     * 
     * @param filename name of the last file read
     * @param lastReadLine last line read from datasource file
     */
    public final void writeControlFile(String filename,int lastReadLine) {
    	
    	// Nothing is written without a directory.
    	if ( (etltoolDirectory != null)) {

			FileWriter control = null;
			FieldDefinition fld;

			try {

				int indiceField = 0;
				int size = fields.size();
				// The file is control_file.xml in the datasource directory, and each call
				// overwrites it.
				control = new FileWriter(etltoolDirectory
						+ "/control_file.xml");

				control.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");

				// The internal DTD declares the control and field attributes, marking the optional
				// ones #IMPLIED.
				control.append("<!DOCTYPE control [\n");
				control.append("<!ELEMENT control (field+)>\n");
				control.append("\t<!ELEMENT field (#PCDATA)>\n");
				control.append("\n\t<!ATTLIST control \n");
				control.append("\tetltool_name CDATA #REQUIRED\n");
				control.append("\tetltool_directory CDATA #REQUIRED\n");
				control.append("\tetltool_date_format CDATA #REQUIRED\n");
				control.append("\tfirst_line_to_read CDATA #REQUIRED\n");
				control.append("\tlast_file_read CDATA #REQUIRED\n");
				control.append("\tlast_line_read CDATA #REQUIRED\n");
				control.append("\tevery_x_lines CDATA #IMPLIED\n");
				control.append("\tscript_creation_mode CDATA #IMPLIED\n");
				control.append("\tfloat_precision CDATA #IMPLIED\n");
				control.append("\tdatabase_url CDATA #IMPLIED\n");
				control.append("\tdatabase_user CDATA #IMPLIED\n");
				control.append("\tdatabase_password CDATA #IMPLIED\n");
				control.append("\tbatch_lines CDATA #IMPLIED>\n");
				control.append("\n\t<!ATTLIST field \n");
				control.append("\tname CDATA #REQUIRED\n");
				control.append("\tuse CDATA #REQUIRED\n");
				control.append("\toperator CDATA #REQUIRED\n");
				control.append("\toperand CDATA #REQUIRED\n");
				control.append("\ttype CDATA #REQUIRED\n");
				control.append("\tmode CDATA #IMPLIED>\n");

				control.append("]>\n");

				control.append("<control etltool_name=\"");
				control.append(etltoolName);
				control.append("\" etltool_directory=\"");
				control.append(etltoolDirectory);
				control.append("\" etltool_date_format=\"");
				control.append(etltoolDateFormat);
				control.append("\" first_line_to_read=\"");
				control.append(String.valueOf(firstLineToRead));

				// Last file read and line
				control.append("\" last_file_read=\"");
				// The file name and line come from the arguments, not from lastFileRead and
				// lastLineRead, so the caller decides the resume point.
				control.append(filename);
				control.append("\" last_line_read=\"");
				control.append(String.valueOf(lastReadLine));
				control.append("\"");
				
				// Optional attributes are written only when set: every_x_lines and batch_lines
				// above zero, and text attributes when non-empty. Absent attributes read back as 0
				// or null.
				if((everyXLines>0)) {
					control.append(" every_x_lines=\"");
					control.append(String.valueOf(everyXLines));
					control.append("\"");
				}				
				
				if((scriptCreationMode!=null)&&("".equals(scriptCreationMode)==false)) {
					control.append(" script_creation_mode=\"");
					control.append(scriptCreationMode);
					control.append("\"");
				}

				if((floatPrecision!=null)&&("".equals(floatPrecision)==false)) {
					control.append(" float_precision=\"");
					control.append(floatPrecision);
					control.append("\"");
				}
				
				if((databaseUrl!=null)&&("".equals(databaseUrl)==false)) {
					control.append(" database_url=\"");
					control.append(databaseUrl);
					control.append("\"");
				}						
				
				if((databaseUser!=null)&&("".equals(databaseUser)==false)) {
					control.append(" database_user=\"");
					control.append(databaseUser);
					control.append("\"");
				}		
				
				if((databasePassword!=null)&&("".equals(databasePassword)==false)) {
					control.append(" database_password=\"");
					control.append(databasePassword);
					control.append("\"");
				}					
				
				if(batchLines>0) {
					control.append(" batch_lines=\"");
					control.append(String.valueOf(batchLines));
					control.append("\"");
				}
					
				control.append(">\n");

				while (indiceField < size) { 
		
					fld = fields.get(indiceField);
					control.append("\t<field name=\"");
					control.append(fld.name);
					control.append("\" use=\"");
					control.append(fld.use);
					control.append("\" operator=\"");
					control.append(fld.operator);
					control.append("\" operand=\"");
					// Only the operand is escaped, as it holds expressions such as
					// if(field1<3;a;b). '&' goes first so the entities added after it are not
					// escaped again, giving if(field1&lt;3;a;b).
					control.append((fld.operand).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&#34;"));
					control.append("\"");
					control.append(" type=\"");
					control.append(fld.type);
					control.append("\" mode=\"");
					control.append(fld.mode);
					control.append("\"></field>\n");

					indiceField++;
				}

				control.append("</control>\n");

				EtlRun.logAtLevel(0,"Writing control_file.xml for EtlTool ",etltoolName);						
			} 
			catch (IOException e) {
				EtlRun.logAtLevel(1,"Can not write control_file.xml in ",etltoolDirectory);
		
			}
			finally {

				// Closing in finally releases the file even after a write error.
				try {
					if (control != null) {
						control.close();
					}		
				} 
				catch (IOException e) {					
					EtlRun.logAtLevel(0,e.getMessage());
				}
			}
		}
	}

    /**
	 * Set the last line read from the last_line_read XML tag
	 * 
	 * @param lastLineRead the last line read
	 * 
	 */
	@XmlAttribute(name = "last_line_read")
	public final void setLastLineRead(int lastLineRead) {
		this.lastLineRead = lastLineRead;
	} 	
	
	/**
	 * Set the batch_lines XML tag
	 * 
	 * @param batchLines the number of lines to insert per batch
	 * 
	 */
	@XmlAttribute(name = "batch_lines")
	public final void setBatchLines(int batchLines) {
		// readDatasource treats zero, the default, as one line per batch.
		this.batchLines = batchLines;
	}	
}
