// Replacement for a remote service ("IScpSalOutAuditAutoModuleConsumeService"): makes scp_moduleconsume bills from order module lists.
package kd.scm.common.stub;

/*
 * Input map, as ScpOrderEdit and ScpModuleConsumeEditPlugin build it:
 *   sourceEntity "scp_order", targetEntity "scp_moduleconsume", billStatus (default "A"),
 *   botpNumber (Long rule id; the short-return rule, default 2000890605101873152 or the purchase
 *   parameter "shortconsumemomentbotp", makes a type-2 bill, any other a type-0 bill),
 *   pushOrderData Map<Long order id, Collection<Long> order entry ids>,
 *   paramMap Map<String,String> with the keys ScpModuleConsumeHelper.buildParam writes:
 *     "consumetype" ("1" = over-consumption; overrides the rule), "overqty" (JSON {subsrcbillentryid: qty}).
 * Quantities per order module-list sub-row: type 0 what is left to consume (subqty minus audited
 * consumption), type 1 the over quantity, type 2 minus what was consumed (returned).
 * Output: {"data": Set<Long> of the new bills} or, when none is made, {"succed": false, "message": text}.
 */

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ParamUtil;

public class ScpSalOutAuditAutoModuleConsumeService {
    static final long SHORT_RULE = 2000890605101873152L;

    @SuppressWarnings("unchecked")
    public Map<String, Object> autoCreateModuleConsumeService(Map<String, Object> in) {
        Map<String, String> param = (Map<String, String>) in.get("paramMap");
        Map<Long, Collection<Long>> orders = (Map<Long, Collection<Long>>) in.get("pushOrderData");
        Object shortRule = ParamUtil.getParamObj("eae607fb000143ac", "shortconsumemomentbotp");
        Object rule = in.get("botpNumber");
        String type = param.get("consumetype") != null ? param.get("consumetype")
                : rule != null && (SHORT_RULE == Long.parseLong(rule.toString()) || rule.toString().equals(String.valueOf(shortRule))) ? "2" : "0";
        JSONObject over = param.get("overqty") == null ? new JSONObject() : JSON.parseObject(param.get("overqty"));
        Map<String, BigDecimal> consumed = consumed();
        String target = in.get("targetEntity").toString();
        Set<Long> made = new LinkedHashSet<>();
        for (DynamicObject order : BusinessDataServiceHelper.load("scp_order", "id", new QFilter("id", "in", orders.keySet()).toArray())) {
            Collection<Long> entryIds = orders.get((Long) order.getPkValue());
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(target);
            for (String f : new String[] { "org", "supplier", "bizpartner" }) {
                bill.set(f, order.get(f));
            }
            bill.set("billstatus", in.get("billStatus") == null ? "A" : in.get("billStatus"));
            bill.set("consumetype", type);
            bill.set("billno", "MC-" + order.getString("billno") + "-" + MemoryStore.nextId());
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject src : order.getDynamicObjectCollection("materialentry")) {
                if (entryIds != null && !entryIds.contains((Long) src.getPkValue())) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                row.set("material", src.get("material"));
                row.set("srcbillid", order.getPkValue());
                row.set("srcbillentryid", src.getPkValue());
                DynamicObjectCollection subs = row.getDynamicObjectCollection("subentryentity");
                for (DynamicObject s : src.getDynamicObjectCollection("subentryentity")) {
                    String id = String.valueOf(s.getPkValue());
                    BigDecimal done = consumed.containsKey(id) ? consumed.get(id) : BigDecimal.ZERO;
                    BigDecimal qty = "1".equals(type) ? (over.getBigDecimal(id) == null ? BigDecimal.ZERO : over.getBigDecimal(id))
                            : "2".equals(type) ? done.negate() : s.getBigDecimal("subqty").subtract(done);
                    if ("2".equals(type) ? qty.signum() >= 0 : qty.signum() <= 0) {
                        continue;
                    }
                    DynamicObject sub = new DynamicObject(subs.getDynamicObjectType());
                    for (String f : new String[] { "submaterial", "subunit", "subbasicunit", "isbackflush", "overissuecontrl" }) {
                        sub.set(f, s.get(f));
                    }
                    sub.set("subsrcbillentryid", id);
                    sub.set("subcurrconqty", qty);
                    BigDecimal base = CommonUtil.getDesQtyConv(s.getDynamicObject("submaterial"), s.getDynamicObject("subunit"), qty,
                            s.getDynamicObject("subbasicunit"));
                    sub.set("subcurrconbaseqty", base == null ? qty : base);
                    subs.add(sub);
                }
                if (!subs.isEmpty()) {
                    rows.add(row);
                }
            }
            if (!rows.isEmpty()) {
                SaveServiceHelper.save(new DynamicObject[] { bill });
                MemoryStore.addLink("scp_order", (Long) order.getPkValue(), target, (Long) bill.getPkValue());
                made.add((Long) bill.getPkValue());
            }
        }
        Map<String, Object> out = new HashMap<>();
        if (made.isEmpty()) {
            out.put("succed", false);
            out.put("message", "No module-list quantity left to report.");
        } else {
            out.put("data", made);
        }
        return out;
    }

    /** Audited consumption per order module-list sub-row: types 0 and 1 add, type 2 (returns) subtracts. */
    private static Map<String, BigDecimal> consumed() {
        Map<String, BigDecimal> done = new HashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("scp_moduleconsume", "id", new QFilter("billstatus", "=", "C").toArray())) {
            boolean back = "2".equals(bill.getString("consumetype"));
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                for (DynamicObject sub : row.getDynamicObjectCollection("subentryentity")) {
                    BigDecimal q = sub.getBigDecimal("subcurrconqty").abs();
                    done.merge(sub.getString("subsrcbillentryid"), back ? q.negate() : q, BigDecimal::add);
                }
            }
        }
        return done;
    }
}
