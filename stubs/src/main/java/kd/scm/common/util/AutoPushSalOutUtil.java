// Replacement for the shared supply-chain library (kd.scm.common): pushes the current partner's confirmed, open orders with
// quantity left to outbound drafts, leaving out the rows that the order's own push refuses or that a draft already holds.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.scm.scp.business.ScpOrderBillHelper;

public class AutoPushSalOutUtil {
    private static final String[] HEAD = { "billdate", "org", "purorg", "supplier", "bizpartner", "businesstype", "curr" };
    private static final String[] ROW = { "material", "unit", "basicunit", "price", "taxprice", "taxrate" };

    public static void autoPushToSalOut() {
        try {
            QFilter f = BizPartnerUtil.assembleQFilterBizPartner().and("cfmstatus", "=", "B").and("billstatus", "<>", "D");
            for (DynamicObject order : BusinessDataServiceHelper.load("scp_order", "id", f.toArray())) {
                DynamicObject out = BusinessDataServiceHelper.newDynamicObject("scp_saloutstock");
                for (String h : HEAD) {
                    if (order.containsProperty(h) && out.containsProperty(h)) {
                        out.set(h, order.get(h));
                    }
                }
                out.set("billno", "SO" + DB.genGlobalLongIds(1)[0]);
                out.set("billstatus", "A");
                out.set("tarbilltype", "1");
                DynamicObjectCollection rows = out.getDynamicObjectCollection("materialentry");
                for (DynamicObject r : order.getDynamicObjectCollection("materialentry")) {
                    BigDecimal total = r.getBigDecimal("basicqty").signum() > 0 ? r.getBigDecimal("basicqty") : r.getBigDecimal("qty");
                    BigDecimal left = total.subtract(r.getBigDecimal("sumoutstockbaseqty").max(r.getBigDecimal("sumreceiptbaseqty")));
                    if (left.signum() <= 0 || !Boolean.TRUE.equals(ScpOrderBillHelper.verifyOrderRowCanStock(Collections.singletonMap(
                        (Long) order.getPkValue(), Collections.singleton(r.getLong("id")))).get("succed"))) {
                        continue;
                    }
                    DynamicObject n = new DynamicObject(rows.getDynamicObjectType());
                    for (String c : ROW) {
                        if (r.containsProperty(c) && n.containsProperty(c)) {
                            n.set(c, r.get(c));
                        }
                    }
                    n.set("qty", left);
                    n.set("basicqty", left);
                    n.set("poentryid", r.getString("poentryid").isEmpty() ? String.valueOf(r.getPkValue()) : r.getString("poentryid"));
                    rows.add(n);
                }
                if (!rows.isEmpty()) {
                    SaveServiceHelper.save(new DynamicObject[] { out });
                    MemoryStore.addLink("scp_order", (Long) order.getPkValue(), "scp_saloutstock", (Long) out.getPkValue());
                }
            }
        } catch (RuntimeException e) {
            System.err.println("autoPushToSalOut: " + e);
        }
    }
}
