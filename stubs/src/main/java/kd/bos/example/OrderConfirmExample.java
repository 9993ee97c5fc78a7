// The start: does the host's part for one purchase order (saves it, opens its form with the registered plug-ins, confirms it).
package kd.bos.example;

import java.math.BigDecimal;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrderConfirmExample {
    public static void main(String[] args) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("scp_order");
        order.set("billno", "PO-0001");
        order.set("billstatus", "C");
        order.set("cfmstatus", "A");
        DynamicObjectCollection rows = order.getDynamicObjectCollection("materialentry");
        DynamicObject row = rows.addNew();
        row.set("seq", 1);
        row.set("qty", new BigDecimal("10"));
        SaveServiceHelper.save(new DynamicObject[] { order });

        FormView view = FormView.openBill("scp_order", order.getPkValue());
        print("opened", view);
        view.invokeOperation("confirm");
        print("after confirm", view);
    }

    private static void print(String when, FormView view) {
        System.out.println(when + ": cfmstatus=" + view.getModel().getValue("cfmstatus")
                + " bar_confirm=" + (view.isEnabled("bar_confirm") ? "enabled" : "disabled")
                + " bar_reject=" + (view.isEnabled("bar_reject") ? "enabled" : "disabled")
                + " bar_unconfirm=" + (view.isEnabled("bar_unconfirm") ? "enabled" : "disabled"));
    }
}
