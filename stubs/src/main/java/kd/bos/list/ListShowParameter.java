// Stand-in for the host platform (kd.bos), plain and in memory: parameters of a list to show.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private String selectedEntity;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public void setListFilterParameter(ListFilterParameter p) { listFilterParameter = p == null ? new ListFilterParameter() : p; }
    public String getSelectedEntity() { return selectedEntity; }
    public void setSelectedEntity(String selectedEntity) { this.selectedEntity = selectedEntity; }
}
