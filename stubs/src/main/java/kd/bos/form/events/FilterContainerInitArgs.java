// Stand-in for the host platform (kd.bos), plain and in memory: list filter columns being set up.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private final List<FilterColumn> commonFilterColumns;
    public FilterContainerInitArgs(Object source, List<FilterColumn> columns) { super(source); this.commonFilterColumns = columns; }
    public List<FilterColumn> getCommonFilterColumns() { return commonFilterColumns; }
}
