// Stand-in for the host platform (kd.bos), plain and in memory: attachment upload or removal; urls are maps with "uid".
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private final Object[] urls;
    public UploadEvent(Object source, Object[] urls) { super(source); this.urls = urls; }
    public Object[] getUrls() { return urls; }
}
