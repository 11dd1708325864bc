package galnoza;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

import jxl.CellType;
import jxl.DateCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Performs the conversion of an Excel file to
 * a text file.
 */
public final class ExcelToTextConverter {

	/**
	 * Only the first sheet is converted. Each cell is followed by ';' and each row ends with a
	 * line break.
	 */
	private static final Logger logger = LogManager.getLogger(ExcelToTextConverter.class);
	
	/**
	 * Converts an Excel file to a delimited text file.
	 * <br>Note: The delimiter is ';'.
	 * 
	 * @param file The Excel file.
	 * 
	 * @param helperTool Receives the pattern of the first date cell
	 * when it has no date format yet.
	 * 
	 * @return The converted text file.
	 */
	public static File convertToText(File file, EtlTool helperTool)
	{
		File convertedFile = null;
		
		try {
			Workbook workbook = Workbook.getWorkbook(file);
			Sheet data = workbook.getSheet(0);
			
			String content = null;
			PrintWriter pw = null;
			int sheetCols = 0, sheetRows = 0;
			
			sheetCols = data.getColumns();
			sheetRows = data.getRows();
			
			// An empty sheet creates no file, so null is returned. Null is also returned when the
			// workbook cannot be read.
			if (sheetCols > 0 && sheetRows > 0)
			{
				try
				{
					// The ".xls" ending, in any case, becomes ".txt", e.g. "in/data.xls" becomes
					// "in/data.txt".
					convertedFile = new File(file.getPath().replaceAll("(?i)\\.xls$", "") + ".txt");
					
					// Converting the same file again replaces the earlier text file.
					FileWriter fw = new FileWriter(convertedFile);
					BufferedWriter bw = new BufferedWriter(fw);
					pw = new PrintWriter(bw);
					
					for (int i=0; i<sheetRows; i++)
					{
						for (int j=0; j<sheetCols; j++)
						{
							if (data.getCell(j, i).getType() == CellType.DATE)
							{
								// Only the first date cell met in row order sets the format, and
								// only while no format is set.
								if (helperTool.etltoolDateFormat == null ||
									"".equals(helperTool.etltoolDateFormat))
								{
									helperTool.etltoolDateFormat = 
										((SimpleDateFormat)((DateCell)data.getCell(j, i)).getDateFormat()).toPattern();
								}
							}
							
							content = data.getCell(j, i).getContents();
							// The last cell also gets a trailing ';', e.g. cells a, b, c become
							// "a;b;c;".
							pw.print(content + ";"); 
						}
						
						pw.println("");
					}
				}
				catch (IOException e)
				{
					EtlRun.logAtLevel(2, "Error when transforming Excel file to text file");
					convertedFile = null;
				}
				finally
				{
					if (pw != null)
						pw.close();
				}
			}
			
			workbook.close();
		} 
		catch (BiffException | IOException e) {
			EtlRun.logAtLevel(0, e.getMessage());
		}
		
		return convertedFile;
	}
}
