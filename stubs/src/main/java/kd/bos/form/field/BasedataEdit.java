// Stand-in for the host platform (kd.bos), plain and in memory: base-data field editor: lookup listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    public final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    public BasedataEdit(String key, IFormView view) { super(key, view); }
    public void addBeforeF7SelectListener(BeforeF7SelectListener l) { beforeF7SelectListeners.add(l); }
}
