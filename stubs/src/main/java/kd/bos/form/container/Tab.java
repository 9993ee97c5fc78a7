// Stand-in for the host platform (kd.bos), plain and in memory: tab control: current page and select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    public final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;
    public Tab(String key, IFormView view) { super(key, view); }
    public String getCurrentTab() { return currentTab; }
    /** Activates a page (no event, as when code activates it). */
    public void activeTab(String tabKey) { currentTab = tabKey; }
    public void addTabSelectListener(TabSelectListener l) { tabSelectListeners.add(l); }
}
