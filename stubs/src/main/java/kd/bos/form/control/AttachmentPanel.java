// Stand-in for the host platform (kd.bos), plain and in memory: attachment panel: its attachments and upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    public final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<Map<String, Object>> attachments = new ArrayList<>();
    public AttachmentPanel(String key, IFormView view) { super(key, view); }
    public void addUploadListener(UploadListener l) { uploadListeners.add(l); }
    /** A copy of the attachments. */
    public List<Map<String, Object>> getAttachmentData() { return new ArrayList<>(attachments); }
    public void remove(Map<String, Object> attachment) { attachments.remove(attachment); }
    public void add(Map<String, Object> attachment) { attachments.add(attachment); }
}
