// Stand-in for the host platform (kd.bos), plain and in memory: parameters of a form to show.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String parentPageId;
    private Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private OperationStatus status = OperationStatus.ADDNEW;
    public OperationStatus getStatus() { return status; }
    public void setStatus(OperationStatus status) { this.status = status; }
    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public OpenStyle getOpenStyle() { return openStyle; }
    public Map<String, Object> getCustomParams() { return customParams; }
    public void setCustomParams(Map<String, Object> params) { customParams = params == null ? new HashMap<>() : params; }
    public void setCustomParam(String key, Object value) { customParams.put(key, value); }
    public Object getCustomParam(String key) { return customParams.get(key); }
    public CloseCallBack getCloseCallBack() { return closeCallBack; }
    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }
    public String getParentPageId() { return parentPageId; }
    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }
}
