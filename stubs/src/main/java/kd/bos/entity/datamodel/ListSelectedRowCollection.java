// Stand-in for the host platform (kd.bos), plain and in memory: selected list rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    /** The bills' primary keys, or null when nothing is selected. */
    public Object[] getPrimaryKeyValues() {
        if (isEmpty()) {
            return null;
        }
        return stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray();
    }
}
