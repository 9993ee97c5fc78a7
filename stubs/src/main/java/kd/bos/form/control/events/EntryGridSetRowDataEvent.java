// Stand-in for the host platform (kd.bos), plain and in memory: values the grid set on rows: field -> (row, value).
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.Tuple;

public class EntryGridSetRowDataEvent extends EventObject {
    private final Map<String, List<Tuple<Integer, Object>>> values;
    public EntryGridSetRowDataEvent(Object source, Map<String, List<Tuple<Integer, Object>>> values) { super(source); this.values = values; }
    public Map<String, List<Tuple<Integer, Object>>> getValues() { return values; }
}
