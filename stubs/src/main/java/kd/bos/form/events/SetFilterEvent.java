// Stand-in for the host platform (kd.bos), plain and in memory: list filters; both lists are ANDed into the list query.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private final List<QFilter> qFilters = new ArrayList<>();
    private final List<QFilter> customQFilters = new ArrayList<>();
    public SetFilterEvent(Object source) { super(source); }
    public List<QFilter> getQFilters() { return qFilters; }
    public List<QFilter> getCustomQFilters() { return customQFilters; }
}
