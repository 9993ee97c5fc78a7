// Stand-in for the host platform (kd.bos), plain and in memory: a list view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();
    ListSelectedRowCollection getSelectedRows();
    void showOperationResult(OperationResult result);
}
