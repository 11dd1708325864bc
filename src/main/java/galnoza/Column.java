/*
 * Holds one column's name, length, list position and flags as package-visible fields, so
 * ColumnList can overwrite the position directly when the column is appended.
 */
package galnoza;

public final class Column {
    
    String name;            //Column name
    int length;
    int position;               //Position in the column list
    int flags;
    
    public Column(String name, int length, int pos, int flags) {
        this.name = name;
        this.length = length;
        this.position = pos;
        this.flags = flags;
    }
    
    public final String getName() {
        return name;
    }
    public final void setName(String name) {
        this.name = name;
    }
    
    public final int getLength() {
        return length;
    }
    public final int getPosition() {
        return position;
    }
    public final void setPosition(int position) {
        this.position = position;
    }
    
    public final int getFlags() {
        return flags;
    }
    
    
    @Override
    public final String toString() {
        // Produces space-separated values ending in a space and a newline; for example, name "id",
        // length 10, position 2 and flags 0 give "id 10 2 0 \n".
        return new StringBuilder(name).append(" ").append(length).append(" ").append(position).append(" ").append(flags).append(" ").append("\n").toString();
    }
    
}
