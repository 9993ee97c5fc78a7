// Stand-in for the host platform (kd.bos), plain and in memory: list control "billlistap": the listed bill and the selected rows.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private final String billFormId;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    public BillList(String key, IFormView view, String billFormId) { super(key, view); this.billFormId = billFormId; }
    public String getBillFormId() { return billFormId; }
    /**
     * Returns only what setSelectedRows stored (empty at first), whereas the host reads the user's
     * selection in the list.
     */
    public ListSelectedRowCollection getSelectedRows() { return selectedRows; }
    public void setSelectedRows(ListSelectedRowCollection rows) { selectedRows = rows; }
}
