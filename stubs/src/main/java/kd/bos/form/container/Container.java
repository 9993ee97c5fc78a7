// Stand-in for the host platform (kd.bos), plain and in memory: container (panel) control.
package kd.bos.form.container;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class Container extends Control {
    private boolean collapse;
    public Container(String key, IFormView view) { super(key, view); }
    public void setCollapse(boolean collapse) { this.collapse = collapse; }
    public boolean isCollapse() { return collapse; }
}
