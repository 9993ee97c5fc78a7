// Stand-in for the host platform (kd.bos), plain and in memory: event before an operation (cancellable).
package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;
    private final ListSelectedRowCollection listSelectedData;
    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection selected) { super(source); this.listSelectedData = selected; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public ListSelectedRowCollection getListSelectedData() { return listSelectedData; }
}
