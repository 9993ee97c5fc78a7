/*
 * Computes quantities for material consumption reports measured against the sub-entries of
 * purchase orders. consumedQty is the shared core: it loads every audited report and sums per
 * source sub-entry id, counting consumption as positive and consumetype "2" as negative,
 * optionally skipping one bill. assambleSubSumConQty combines those sums with each order's due
 * quantity to split what a report enters into an allowed part and an over-consumed part.
 * buildParam turns the over quantities into push parameters, and buildParamByOrder selects order
 * entries that still have something to consume or return.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.ParamUtil;

/**
 * @Description 用料消耗汇报：已消耗数量、超耗数量和下推参数
 * <p>
 * 订单分录的用料清单子分录 subentryentity 的 subqty 为应消耗数量；用料消耗汇报单物料分录的 srcbillid、srcbillentryid
 * 为来源订单及订单分录，子分录 subsrcbillentryid 为来源用料清单子分录。
 */
public final class ScpModuleConsumeHelper {

    /** 采购参数所属应用 */
    public static final String PUR_APP_ID = "eae607fb000143ac";
    private static final String CONSUME = "scp_moduleconsume";
    private static final String SUB_ENTRY = "subentryentity";
    private static final String SUB_SRC_ID = "subsrcbillentryid";

    private ScpModuleConsumeHelper() {
    }

    /**
     * 已审核的用料消耗汇报单按来源用料清单子分录汇总的已消耗数量（消耗为正，短耗退回为负），不含当前单据
     */
    public static Map<String, BigDecimal> assambleConsumeSubQty(DynamicObjectCollection materialEntries) {
        // The current bill is found from the parent of the first material entry and left out of
        // the sum, so the bill never counts itself.
        return consumedQty(subSrcIds(materialEntries), billId(materialEntries));
    }

    /**
     * 按来源用料清单子分录计算超耗数量和可消耗的本次消耗数量
     */
    public static void assambleSubSumConQty(Map<String, BigDecimal> overQtyMap, Map<String, BigDecimal> currQtyMap,
        DynamicObjectCollection materialEntries) {
        // Entered quantity per source sub-entry, summed across rows. For example, two rows citing
        // the same sub-entry with 3 and 4 give 7.
        Map<String, BigDecimal> entered = new LinkedHashMap<>(16);
        Set<Long> orderIds = new HashSet<>(8);
        for (DynamicObject row : materialEntries) {
            orderIds.add(row.getLong("srcbillid"));
            for (DynamicObject sub : row.getDynamicObjectCollection(SUB_ENTRY)) {
                entered.merge(sub.getString(SUB_SRC_ID), sub.getBigDecimal("subcurrconqty"), BigDecimal::add);
            }
        }
        Map<String, BigDecimal> consumed = consumedQty(entered.keySet(), billId(materialEntries));
        Map<String, BigDecimal> dueQty = new HashMap<>(16);
        for (DynamicObject order : BusinessDataServiceHelper.load("scp_order", "id,billno,materialentry",
            new QFilter[] {new QFilter("id", "in", orderIds)})) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                for (DynamicObject sub : row.getDynamicObjectCollection(SUB_ENTRY)) {
                    // Due quantity keyed by the order sub-entry pk as a string, which matches the
                    // string form of subsrcbillentryid.
                    dueQty.put(String.valueOf(sub.getPkValue()), sub.getBigDecimal("subqty"));
                }
            }
        }
        for (Map.Entry<String, BigDecimal> entry : entered.entrySet()) {
            String id = entry.getKey();
            // Allowed equals due minus already consumed. For example, due 10, consumed 6 and
            // entered 7 give allowed 4, over 3 and current 4. A sub-entry not found on the orders
            // is allowed in full, so it is never over.
            BigDecimal allowed = dueQty.containsKey(id)
                ? dueQty.get(id).subtract(consumed.getOrDefault(id, BigDecimal.ZERO)) : entry.getValue();
            // The over quantity never goes below zero. When the entered quantity is within the
            // allowance, over is 0 and current equals entered.
            BigDecimal overQty = entry.getValue().subtract(allowed).max(BigDecimal.ZERO);
            overQtyMap.put(id, overQty);
            currQtyMap.put(id, entry.getValue().subtract(overQty));
        }
    }

    /**
     * 超耗单下推参数：超耗子分录所在的订单及订单分录，超耗数量
     */
    public static void buildParam(DynamicObject[] bills, Map<String, String> paramMap,
        Map<Long, Collection<Long>> pushOrderData, Map<String, BigDecimal> overQtyMap) {
        // Groups, per source order id, the order entries whose rows have at least one sub-entry
        // with a positive over quantity. The set adds each entry only once.
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                for (DynamicObject sub : row.getDynamicObjectCollection(SUB_ENTRY)) {
                    if (overQtyMap.getOrDefault(sub.getString(SUB_SRC_ID), BigDecimal.ZERO).signum() > 0) {
                        pushOrderData.computeIfAbsent(row.getLong("srcbillid"), k -> new LinkedHashSet<>())
                            .add(row.getLong("srcbillentryid"));
                    }
                }
            }
        }
        // The push receives consumetype "1" together with the over quantities serialized as JSON.
        paramMap.put("consumetype", "1");
        paramMap.put("overqty", SerializationUtils.toJsonString(overQtyMap));
    }

    /**
     * 订单下推用料消耗汇报单的转换规则id（采购参数），未设置时为空串
     */
    public static String getConsumeMomentBotp(String paramKey) {
        Object value = ParamUtil.getParamObj(PUR_APP_ID, paramKey);
        // A missing parameter yields an empty string, never null.
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * 勾选的订单分录中有用料清单可消耗或可退回的，按订单归集
     */
    public static void buildParamByOrder(DynamicObject[] orders, Set<Long> selectedEntryIds,
        Map<Long, Collection<Long>> pushOrderData) {
        Set<String> subIds = new HashSet<>(16);
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                for (DynamicObject sub : row.getDynamicObjectCollection(SUB_ENTRY)) {
                    subIds.add(String.valueOf(sub.getPkValue()));
                }
            }
        }
        // Sums consumption over every sub-entry of the given orders, not only the selected ones,
        // and excludes no bill.
        Map<String, BigDecimal> consumed = consumedQty(subIds, null);
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                if (!selectedEntryIds.contains(row.getLong("id"))) {
                    continue;
                }
                for (DynamicObject sub : row.getDynamicObjectCollection(SUB_ENTRY)) {
                    // A row qualifies when any sub-entry has a positive due quantity or a positive
                    // net consumed quantity. The first such sub-entry adds the row, and break
                    // stops checking the rest.
                    if (sub.getBigDecimal("subqty").signum() > 0
                        || consumed.getOrDefault(String.valueOf(sub.getPkValue()), BigDecimal.ZERO).signum() > 0) {
                        pushOrderData.computeIfAbsent((Long) order.getPkValue(), k -> new LinkedHashSet<>())
                            .add(row.getLong("id"));
                        break;
                    }
                }
            }
        }
    }

    private static Set<String> subSrcIds(DynamicObjectCollection materialEntries) {
        Set<String> ids = new HashSet<>(16);
        for (DynamicObject row : materialEntries) {
            for (DynamicObject sub : row.getDynamicObjectCollection(SUB_ENTRY)) {
                ids.add(sub.getString(SUB_SRC_ID));
            }
        }
        return ids;
    }

    private static Object billId(DynamicObjectCollection materialEntries) {
        // An empty collection yields null, so consumedQty then excludes no bill.
        return materialEntries.isEmpty() ? null : ((DynamicObject) materialEntries.get(0).getParent()).getPkValue();
    }

    private static Map<String, BigDecimal> consumedQty(Set<String> subSrcIds, Object excludeBillId) {
        Map<String, BigDecimal> consumed = new HashMap<>(16);
        // With no ids, it returns at once without loading any report.
        if (subSrcIds.isEmpty()) {
            return consumed;
        }
        // Loads every audited consumption report with its entries and filters by sub-entry id in
        // memory.
        for (DynamicObject bill : BusinessDataServiceHelper.load(CONSUME, "id,consumetype,materialentry",
            new QFilter[] {new QFilter("billstatus", "=", "C")})) {
            // equals(null) is false, so a null exclude id skips nothing.
            if (bill.getPkValue().equals(excludeBillId)) {
                continue;
            }
            boolean back = "2".equals(bill.getString("consumetype"));
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                for (DynamicObject sub : row.getDynamicObjectCollection(SUB_ENTRY)) {
                    String id = sub.getString(SUB_SRC_ID);
                    if (subSrcIds.contains(id)) {
                        // abs() makes the stored sign irrelevant, so the consume type alone
                        // decides it. For example, a return entered as 2 or −2 both count as −2.
                        BigDecimal qty = sub.getBigDecimal("subcurrconqty").abs();
                        consumed.merge(id, back ? qty.negate() : qty, BigDecimal::add);
                    }
                }
            }
        }
        return consumed;
    }
}
