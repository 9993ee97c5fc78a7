// Stand-in for the host platform (kd.bos), plain and in memory: client callback event.
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {
    private final String name;
    public ClientCallBackEvent(Object source, String name) { super(source); this.name = name; }
    public String getName() { return name; }
}
