// Stand-in for the host platform (kd.bos), plain and in memory: parameters of a bill form to show (a stored bill by pk, else a new one).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;
    private String billTypeId;
    public Object getPkId() { return pkId; }
    public void setPkId(Object pkId) { this.pkId = pkId; }
    public BillOperationStatus getBillStatus() { return billStatus; }
    public void setBillStatus(BillOperationStatus billStatus) { this.billStatus = billStatus; }
    public void setBillTypeId(String billTypeId) { this.billTypeId = billTypeId; }
}
