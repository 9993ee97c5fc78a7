// Stand-in for the host platform (kd.bos), plain and in memory: grid bind-data listener (no method is called).
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
}
