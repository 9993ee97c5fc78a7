// Stand-in for the host platform (kd.bos), plain and in memory: context menu click.
package kd.bos.form.events;

import java.util.EventObject;

public class ContextMenuClickEvent extends EventObject {
    private final String menuKey;
    public ContextMenuClickEvent(Object source, String menuKey) { super(source); this.menuKey = menuKey; }
    public String getMenuKey() { return menuKey; }
}
