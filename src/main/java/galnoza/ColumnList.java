/*
 * Keeps a numbered, ordered list of Column objects and renumbers each column as addColumn appends
 * it, so its position matches its list index.
 */
package galnoza;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ColumnList {
    
    int number;
    List<Column> columns;
    
   
    public ColumnList(int number) {        
        this.number = number;      
        this.columns = new ArrayList<Column>();
    }
    
    public final void addColumn(Column col) {
        // The new index is the current size, so the third column added gets position 2, replacing
        // whatever pos was passed to its constructor.
        int position = this.columns.size();
        col.position = position;
        this.columns.add(col);
    }
    
    public final int getNumber() {
        return this.number;
    }

    public final List<Column> getColumns() {
        return this.columns;
    }
    
    @Override
    public final String toString() {
        StringBuilder bld = new StringBuilder();
        Iterator<Column> colit = this.columns.iterator();
        while (colit.hasNext()) {
           bld.append((colit.next()).toString());  
        }
        return bld.toString();
    }
    
   
}
