// Stand-in for the host platform (kd.bos), plain and in memory: filters of a list to show.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();
    private String filter;
    public List<QFilter> getQFilters() { return qFilters; }
    public void setQFilter(String filter) { this.filter = filter; }
}
