// Stand-in for the host platform (kd.bos), plain and in memory: hyperlink listener.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
