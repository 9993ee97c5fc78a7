// Stand-in for the host platform (kd.bos), plain and in memory: a control of a view, by key.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    protected final String key;
    protected final IFormView view;
    public Control(String key, IFormView view) { this.key = key; this.view = view; }
    public String getKey() { return key; }
}
