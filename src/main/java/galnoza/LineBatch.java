package galnoza;

/**
 * Progress of an import: made after each executed batch, it records the file and the last line
 * read in control_file.xml, so that a later run starts after that line.
 */
final class LineBatch {

    /**
     * @param tool the EtlTool that runs the import
     * @param file name of the file being read
     * @param line number of the last line read
     */
    LineBatch(EtlTool tool, String file, int line) {
        tool.writeControlFile(file, line);
    }
}
