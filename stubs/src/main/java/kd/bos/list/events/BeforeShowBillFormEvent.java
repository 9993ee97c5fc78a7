// Stand-in for the host platform (kd.bos), plain and in memory: event before a list opens a bill.
package kd.bos.list.events;

import java.util.EventObject;

public class BeforeShowBillFormEvent extends EventObject {
    /**
     * Carries no bill show parameter, unlike the host's event.
     */
    public BeforeShowBillFormEvent(Object source) { super(source); }
}
