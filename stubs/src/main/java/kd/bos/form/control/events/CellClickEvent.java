// Stand-in for the host platform (kd.bos), plain and in memory: grid cell click.
package kd.bos.form.control.events;

import java.util.EventObject;

public class CellClickEvent extends EventObject {
    private final int row;
    private final String fieldKey;
    public CellClickEvent(Object source, String fieldKey, int row) { super(source); this.fieldKey = fieldKey; this.row = row; }
    public int getRow() { return row; }
    public String getFieldKey() { return fieldKey; }
}
