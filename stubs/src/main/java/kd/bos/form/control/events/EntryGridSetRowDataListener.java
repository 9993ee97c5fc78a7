// Stand-in for the host platform (kd.bos), plain and in memory: grid set-row-data listener.
package kd.bos.form.control.events;

public interface EntryGridSetRowDataListener {
    void entryGridAfterSetRowData(EntryGridSetRowDataEvent e);
}
