/*
 * Checks purchase order entries before they are shipped. verifyOrderRowCanStock loads the orders
 * named by the map's keys and writes one line of error text for each selected entry that fails the
 * status checks. It then looks for draft delivery bills that already hold any of those entries,
 * and a draft found takes precedence over the errors. check decides whether every requested entry
 * has nothing left to ship or receive. Both methods read orders through loadOrders, and delivery
 * rows are matched to order rows by rowKey.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.LineTypeUtil;

/**
 * @Description 采购订单发货前校验
 * <p>
 * 发货单分录 poentryid 对应订单分录的 poentryid（为空时为订单分录id）。
 */
public final class ScpOrderBillHelper {

    private static final String ORDER = "scp_order";
    private static final String PROJECT = "scm-scp-formplugin";

    private ScpOrderBillHelper() {
    }

    /**
     * 校验订单分录能否发货
     *
     * @param orderEntryIds 订单id - 需要校验的订单分录id
     * @return data 包含这些分录的暂存发货单id；succed 能否发货；message 提示信息
     */
    public static Map<String, Object> verifyOrderRowCanStock(Map<Long, Collection<Long>> orderEntryIds) {
        Map<String, Object> result = new HashMap<>(4);
        StringBuilder errors = new StringBuilder();
        Set<String> rowKeys = new HashSet<>(16);
        // Only orders whose id is a key of the map are loaded, so the lookup on the next line
        // always finds a collection.
        for (DynamicObject order : loadOrders(new QFilter("id", "in", orderEntryIds.keySet()))) {
            Collection<Long> entryIds = orderEntryIds.get((Long) order.getPkValue());
            String billstatus = order.getString("billstatus");
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                // Orders load all their entries, so rows that were not asked for are skipped and
                // add neither a key nor an error.
                if (!entryIds.contains(row.getLong("id"))) {
                    continue;
                }
                // The key is added before the checks, so rows that fail still take part in the
                // draft-bill search below.
                rowKeys.add(rowKey(row));
                String error = null;
                // The checks run in order and only the first failure is reported for a row. Status
                // D gives the closed message, and any status other than C gives the not-audited
                // message. After that come a row status other than A, then acceptance line types.
                if ("D".equals(billstatus)) {
                    error = ResManager.loadKDString("订单已关闭。", "ScpOrderBillHelper_0", PROJECT);
                } else if (!"C".equals(billstatus)) {
                    error = ResManager.loadKDString("订单未审核。", "ScpOrderBillHelper_1", PROJECT);
                } else if (!"A".equals(row.getString("entrystatus"))) {
                    error = ResManager.loadKDString("行状态不是正常。", "ScpOrderBillHelper_2", PROJECT);
                } else if (LineTypeUtil.isLineTypeacceptance(row)) {
                    error = ResManager.loadKDString("验收类的行不能发货。", "ScpOrderBillHelper_3", PROJECT);
                }
                if (error != null) {
                    errors.append(ResManager.loadKDString("订单“{0}”第{1}行：{2}", "ScpOrderBillHelper_5", PROJECT,
                        order.getString("billno"), String.valueOf(row.getInt("seq")), error)).append('\n');
                }
            }
        }
        Set<Long> draftIds = new LinkedHashSet<>(8);
        Set<String> billnos = new LinkedHashSet<>(8);
        // With no keys the query is skipped, and the result holds an empty data set with succed
        // true.
        if (!rowKeys.isEmpty()) {
            QFilter filter = new QFilter("materialentry.poentryid", "in", rowKeys);
            // Only delivery bills in status A, the code BillStatus.SAVE holds, with tarbilltype 1
            // count as drafts.
            filter.and("billstatus", "=", "A").and("tarbilltype", "=", "1");
            for (DynamicObject bill : QueryServiceHelper.query("scp_saloutstock", "id,billno", new QFilter[] {filter})) {
                draftIds.add(bill.getLong("id"));
                billnos.add(bill.getString("billno"));
            }
        }
        result.put("data", draftIds);
        // When a draft is found the method returns early with a prompt naming the bill numbers in
        // query order and no succed key, so callers check data before reading succed.
        if (!draftIds.isEmpty()) {
            result.put("message", ResManager.loadKDString("所选订单分录已存在暂存的发货单“{0}”，是否进入编辑？",
                "ScpOrderBillHelper_6", PROJECT, String.join(",", billnos)));
            return result;
        }
        // Error lines are joined with newlines and trim drops the last one; an empty buffer gives
        // succed true and a null message.
        result.put("succed", errors.length() == 0);
        result.put("message", errors.length() == 0 ? null : errors.toString().trim());
        return result;
    }

    /**
     * 订单分录是否已全部发货或收货
     */
    public static boolean check(BeforeDoOperationEventArgs e, List<Long> orderEntryIds) {
        // Returns false as soon as one requested row still has remainQty above zero. It returns
        // true only when at least one requested row was found and every found row is done, so no
        // matching rows gives false.
        boolean found = false;
        for (DynamicObject order : loadOrders(new QFilter("materialentry.id", "in", orderEntryIds))) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                if (orderEntryIds.contains(row.getLong("id"))) {
                    if (remainQty(row).signum() > 0) {
                        return false;
                    }
                    found = true;
                }
            }
        }
        return found;
    }

    private static DynamicObject[] loadOrders(QFilter filter) {
        return BusinessDataServiceHelper.load(ORDER, "id,billno,billstatus,materialentry", new QFilter[] {filter});
    }

    /**
     * Example: an entry with id 1001 and a blank poentryid gives the key "1001"; a non-blank
     * poentryid is used as it is.
     */
    private static String rowKey(DynamicObject row) {
        String poentryid = row.getString("poentryid");
        return poentryid.isEmpty() ? String.valueOf(row.getLong("id")) : poentryid;
    }

    /** 未发货（未收货）的基本数量 */
    private static BigDecimal remainQty(DynamicObject row) {
        // The base quantity is used when it is positive, otherwise qty. The larger of the shipped
        // and received base totals is then subtracted, e.g. basicqty 10, shipped 4 and received 6
        // leave 4.
        BigDecimal qty = row.getBigDecimal("basicqty").signum() > 0 ? row.getBigDecimal("basicqty") : row.getBigDecimal("qty");
        return qty.subtract(row.getBigDecimal("sumoutstockbaseqty").max(row.getBigDecimal("sumreceiptbaseqty")));
    }
}
