// Stand-in for the host platform (kd.bos), plain and in memory: tab select listener.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
