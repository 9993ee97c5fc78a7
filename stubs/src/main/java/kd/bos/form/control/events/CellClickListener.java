// Stand-in for the host platform (kd.bos), plain and in memory: cell click listener.
package kd.bos.form.control.events;

public interface CellClickListener {
    default void cellClick(CellClickEvent e) { }
}
