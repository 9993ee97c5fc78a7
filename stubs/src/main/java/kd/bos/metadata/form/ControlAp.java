// Stand-in for the host platform (kd.bos): plain in-memory control of a form's metadata.
package kd.bos.metadata.form;

public class ControlAp<T> {
    private final String key;

    public ControlAp(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
