// Stand-in for the host platform (kd.bos), plain and in memory: row click listener.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent e) { }
}
