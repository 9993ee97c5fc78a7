// Stand-in for the host platform (kd.bos), plain and in memory: how a grid's set-row-data behaves.
package kd.bos.form.control;

public class EntryGridSetRowDataConfig {
    private boolean forcePropertyChange = true;
    private boolean updateView;
    public boolean isForcePropertyChange() { return forcePropertyChange; }
    public void setForcePropertyChange(boolean force) { this.forcePropertyChange = force; }
    public void setUpdateView(boolean updateView) { this.updateView = updateView; }
}
