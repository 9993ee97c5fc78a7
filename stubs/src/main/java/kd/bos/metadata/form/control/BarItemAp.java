// Stand-in for the host platform (kd.bos): plain in-memory toolbar item of a form's metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<Object> {
    public BarItemAp(String key) {
        super(key);
    }
}
