// Replacement for the shared supply-chain library (kd.scm.common): choosing claims as deductions of a check or invoice.
package kd.scm.common.util.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PurInvoiceDeductionUtils {

    /** Opens the audited claims of the bill's partner (and currency) not yet deducted; they come back as "claimSelectCallback". */
    public static void selectDeductData(String callbackPluginClass, IFormView view, DynamicObject bill, String claimEntity) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(claimEntity);
        p.setFormId("bos_list");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(new CloseCallBack(callbackPluginClass, "claimSelectCallback"));
        List<QFilter> f = p.getListFilterParameter().getQFilters();
        f.add(new QFilter("billstatus", "=", "C"));
        if (bill.getDynamicObject("bizpartner") != null) {
            f.add(new QFilter("bizpartner", "=", bill.getDynamicObject("bizpartner").getPkValue()));
        } else if (bill.getDynamicObject("supplier") != null) {
            f.add(new QFilter("supplier", "=", bill.getDynamicObject("supplier").getPkValue()));
        }
        if (bill.getDynamicObject("curr") != null) {
            f.add(new QFilter("curr", "=", bill.getDynamicObject("curr").getPkValue()));
        }
        List<String> nos = deducted(bill);
        if (!nos.isEmpty()) {
            f.add(new QFilter("billno", "not in", nos));
        }
        view.showForm(p);
    }

    /** Adds one deductentry row per chosen claim not yet present: its number and minus its tax-inclusive total. */
    public static void deductCallback(ClosedCallBackEvent evt, IFormView view, DynamicObject bill, String claimEntity) {
        if (!(evt.getReturnData() instanceof ListSelectedRowCollection)) {
            return;
        }
        Object[] pks = ((ListSelectedRowCollection) evt.getReturnData()).getPrimaryKeyValues();
        if (pks == null || pks.length == 0) {
            return;
        }
        IDataModel model = view.getModel();
        List<String> nos = deducted(bill);
        for (DynamicObject claim : BusinessDataServiceHelper.load(claimEntity, "id,billno,sumtaxamount",
                new QFilter("id", "in", pks).toArray())) {
            if (nos.contains(claim.getString("billno"))) {
                continue;
            }
            int row = model.createNewEntryRow("deductentry");
            model.setValue("deductbillno", claim.getString("billno"), row);
            BigDecimal total = claim.getBigDecimal("sumtaxamount");
            model.setValue("deducttaxamount", total.abs().negate(), row);
            nos.add(claim.getString("billno"));
        }
        view.updateView("deductentry");
    }

    private static List<String> deducted(DynamicObject bill) {
        List<String> nos = new ArrayList<>();
        for (DynamicObject r : bill.getDynamicObjectCollection("deductentry")) {
            nos.add(r.getString("deductbillno"));
        }
        return nos;
    }
}
