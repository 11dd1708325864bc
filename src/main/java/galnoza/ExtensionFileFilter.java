package galnoza;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter based on extension
 *
 */
final class ExtensionFileFilter extends FileFilter {
    /**
     * File extension
     */
    private final String extension;
    /**
     * File type to display
     */
    private final String description;

    /**
     * ExtensionFileFilter constructor
     *
     * @param newDescription File type to display
     * @param newExtension File extension
     */
    public ExtensionFileFilter(String newDescription, String newExtension) {
        description = newDescription;
        extension = newExtension;
    }

    /**
     * Accept or not a given file
     * @param file Suggested file
     * @return true if ok, else false
     */
    @Override
    public final boolean accept(File file) {
        boolean accepted;

        // Directories are always accepted so the chooser can still navigate into folders.
        if (file.isDirectory()) {
            accepted = true;
        } else {
            // Only the file name is lowercased, so the extension must be given in lowercase; for
            // example "DATA.CSV" matches "csv" but never "CSV".
            String fileName = file.getName().toLowerCase();

            accepted = fileName.endsWith(extension);
        }

        return accepted;
    }

    /**
     * Description getter
     *
     * @return File type to display
     */
    @Override
    public final String getDescription() {
        return description;
    }
}
