package galnoza;

/**
 * Enriched label for field tags
 *
 */
final class IndexedLabel {
    /**
     * Index of field column
     */
    int index;
    /**
     * Field tag
     */
    String label;

    /**
     * IndexedLabel constructor
     *
     * @param tool ETL tool
     * @param newIndex index of field column
     * @param newValue field tag
     */
    public IndexedLabel(EtlTool tool, int newIndex, String newValue) {
        // Only the column index and the tag are kept; the tool argument is not stored.
        index = newIndex;
        label = newValue;
    }
}
