// Stand-in for the host platform (kd.bos), plain and in memory: upload listener.
package kd.bos.form.control.events;

public interface UploadListener {
    default void afterUpload(UploadEvent e) { }
    default void afterRemove(UploadEvent e) { }
}
