// Stand-in for the host platform (kd.bos), plain and in memory: list row click.
package kd.bos.list.events;

import java.util.EventObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent extends EventObject {
    private final ListSelectedRowCollection rows;
    public ListRowClickEvent(Object source, ListSelectedRowCollection rows) { super(source); this.rows = rows; }
    public ListSelectedRowCollection getListSelectedRowCollection() { return rows; }
}
