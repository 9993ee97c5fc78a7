// Stand-in for the host platform (kd.bos), plain and in memory: event before a form opens (cancellable).
package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends EventObject {
    private boolean cancel;
    private String cancelMessage;
    public PreOpenFormEventArgs(Object source, FormShowParameter parameter) { super(source); this.parameter = parameter; }
    private final FormShowParameter parameter;
    public FormShowParameter getFormShowParameter() { return parameter; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public String getCancelMessage() { return cancelMessage; }
    public void setCancelMessage(String cancelMessage) { this.cancelMessage = cancelMessage; }
}
