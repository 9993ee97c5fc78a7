// Stand-in for the host platform (kd.bos), plain and in memory: client callback event.
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {
    public ClientCallBackEvent(Object source) { super(source); }
}
