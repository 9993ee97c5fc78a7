/*
 * Supports supplier-side actions on delivery schedules: confirming promise feedback on entry rows,
 * and delivering rows into draft sales-out bills. Feedback goes through checkRows and checkRow,
 * first without and then with the quantity and date checks. The promise fields are then copied
 * onto freshly loaded bills and saved. Delivery is checked by assembleCanDeliveryData and
 * verifyDraftSaloutStockBill. executeDeliver then writes one lock record per entry, builds one
 * bill per source order through pushSalOut, and removes the locks in a finally block. Sales-out
 * rows point back to schedule entries through srcbillentryid.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.CommonUtil;

/**
 * @Description 交货计划：反馈确认、发货
 */
public final class ScpDeliveryScheduleHelper {

    private static final String ENTITY = "scp_scheduledelivery";
    private static final String ENTRY = "materialentry";
    private static final String SALOUT = "scp_saloutstock";
    /** 分录发货锁，发货期间每个交货计划分录一条记录 */
    public static final String LOCK = "scp_deliverlock";
    private static final String PROJECT = "scm-scp-formplugin";
    /**
     * When feedback is confirmed, only these fields are copied from the caller's rows onto the
     * stored rows. Any other field the caller changed is not saved.
     */
    private static final String[] PROMISE_FIELDS =
        {"promiseqty", "promisebasicqty", "promisedate", "estimateddeliverydate", "supplierremark"};
    /**
     * copyFields never carries these fields over, so a new sales-out bill or row keeps its own id,
     * sequence, number and status.
     */
    private static final Set<String> NO_COPY = new HashSet<>(Arrays.asList("id", "seq", "billno", "billstatus"));

    private ScpDeliveryScheduleHelper() {
    }

    /**
     * True only when the bill exists and also passes the BizPartnerUtil partner filter, the same
     * filter checkRow uses to decide that a bill belongs to the current supplier.
     */
    public static boolean verifySupplierUserCanDo(long pk) {
        return QueryServiceHelper.exists(ENTITY,
            new QFilter[] {BizPartnerUtil.assembleQFilterBizPartner(), new QFilter("id", "=", pk)});
    }

    public static String getOpName() {
        return ResManager.loadKDString("确认反馈", "ScpDeliveryScheduleHelper_0", PROJECT);
    }

    public static String getOpMessage() {
        return ResManager.loadKDString("反馈确认成功。", "ScpDeliveryScheduleHelper_1", PROJECT);
    }

    /**
     * 反馈前校验（只校验不保存）
     */
    public static OperationResult executeConfirmPromiseCheck(Object[] pks, ListSelectedRowCollection rows) {
        OperationResult result = new OperationResult();
        DynamicObject[] bills = BusinessDataServiceHelper.load(ENTITY, "id,billno,billstatus,materialentry",
            new QFilter[] {new QFilter("id", "in", pks)});
        // Uses full = false, so the quantity and date checks are skipped. The bills were just
        // loaded from the database, so the rows are checked as stored.
        checkRows(bills, rows, false, result);
        return result;
    }

    /**
     * 确认反馈：校验后把界面上的承诺信息写入数据库，承诺状态改为已承诺
     */
    public static OperationResult executeConfirmPromise(DynamicObject[] bills, ListSelectedRowCollection rows) {
        OperationResult result = new OperationResult();
        // Rows that passed every check, keyed by entry id. They are taken from the caller's bills
        // and serve as the source of the promise values.
        Map<Long, DynamicObject> validRows = new HashMap<>(16);
        for (DynamicObject row : checkRows(bills, rows, true, result)) {
            validRows.put(row.getLong("id"), row);
        }
        if (validRows.isEmpty()) {
            return result;
        }
        // Reloads only the bills that checkRows put into the success pks, then copies onto them
        // the promise fields of the valid rows alone. The save therefore writes stored data plus
        // those fields, never the caller's whole objects.
        DynamicObject[] stored = BusinessDataServiceHelper.load(ENTITY, "id,billno,billstatus,materialentry",
            new QFilter[] {new QFilter("id", "in", result.getSuccessPkIds())});
        for (DynamicObject bill : stored) {
            for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
                DynamicObject src = validRows.get(row.getLong("id"));
                if (src != null) {
                    for (String field : PROMISE_FIELDS) {
                        row.set(field, src.get(field));
                    }
                    // Sets the promise status to B. A later feedback on this row is then rejected
                    // by checkRow, while canDeliver accepts the row for delivery.
                    row.set("promisestatus", "B");
                }
            }
        }
        SaveServiceHelper.save(stored);
        return result;
    }

    /**
     * Shared validator. It gathers the selected entry ids, finds in one query which bills the
     * current supplier owns, then checks every selected row. Each failing row adds an error keyed
     * by its bill, and a bill with at least one passing row is added to the success pks. It
     * returns the passing rows and sets success to false if any row failed.
     */
    private static List<DynamicObject> checkRows(DynamicObject[] bills, ListSelectedRowCollection rows, boolean full,
        OperationResult result) {
        Set<Long> entryIds = new HashSet<>(16);
        for (ListSelectedRow row : rows) {
            // The entry key is converted to Long through its string form, so numeric and string
            // keys both work. A non-numeric key throws NumberFormatException.
            entryIds.add(Long.valueOf(String.valueOf(row.getEntryPrimaryKeyValue())));
        }
        List<Object> billIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            billIds.add(bill.getPkValue());
        }
        Set<Long> ownIds = new HashSet<>(16);
        for (DynamicObject bill : QueryServiceHelper.query(ENTITY, "id",
            new QFilter[] {BizPartnerUtil.assembleQFilterBizPartner(), new QFilter("id", "in", billIds)})) {
            ownIds.add(bill.getLong("id"));
        }
        List<DynamicObject> valid = new ArrayList<>(16);
        boolean hasError = false;
        for (DynamicObject bill : bills) {
            boolean billValid = false;
            for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
                // With no entry rows selected, for example when whole bills were picked, every row
                // of each bill is checked.
                if (!entryIds.isEmpty() && !entryIds.contains(row.getLong("id"))) {
                    continue;
                }
                String error = checkRow(bill, row, ownIds, full);
                if (error == null) {
                    valid.add(row);
                    billValid = true;
                } else {
                    hasError = true;
                    result.addErrorInfo(new OperateErrorInfo(ResManager.loadKDString("第{0}行：{1}",
                        "ScpDeliveryScheduleHelper_2", PROJECT, String.valueOf(row.getInt("seq")), error),
                        ErrorLevel.Error, bill.getPkValue()));
                }
            }
            if (billValid) {
                // A bill counts as successful when any of its rows passed, even if others failed.
                // For example, if row 1 passes and row 2 fails, the bill is in the success pks
                // while isSuccess() is false.
                result.getSuccessPkIds().add(bill.getPkValue());
            }
        }
        result.setSuccess(!hasError);
        return valid;
    }

    /**
     * Returns the message of the first failing rule, or null if none fails. The rules run in this
     * order: bill audited, bill owned by the current supplier, promise status A or C, and entry
     * status not B (locked). When full is true, it then also requires a positive quantity, a
     * promise date, and a promise date no earlier than the estimated delivery date.
     */
    private static String checkRow(DynamicObject bill, DynamicObject row, Set<Long> ownIds, boolean full) {
        if (!"C".equals(bill.getString("billstatus"))) {
            return ResManager.loadKDString("单据未审核，不能反馈。", "ScpDeliveryScheduleHelper_3", PROJECT);
        }
        if (!ownIds.contains(bill.getPkValue())) {
            return ResManager.loadKDString("单据不属于当前供应商。", "ScpDeliveryScheduleHelper_4", PROJECT);
        }
        String promisestatus = row.getString("promisestatus");
        if (!"A".equals(promisestatus) && !"C".equals(promisestatus)) {
            return ResManager.loadKDString("已承诺，无需反馈。", "ScpDeliveryScheduleHelper_5", PROJECT);
        }
        if ("B".equals(row.getString("entrystatus"))) {
            return ResManager.loadKDString("行已锁定，不能反馈。", "ScpDeliveryScheduleHelper_6", PROJECT);
        }
        if (full) {
            Date promisedate = row.getDate("promisedate");
            Date estimateddeliverydate = row.getDate("estimateddeliverydate");
            // A null, zero or negative promise quantity fails; for example, 0 gives an error while
            // 0.5 passes.
            if (row.getBigDecimal("promiseqty") == null || row.getBigDecimal("promiseqty").signum() <= 0) {
                return ResManager.loadKDString("“确认数量”必须大于0。", "ScpDeliveryScheduleHelper_7", PROJECT);
            }
            if (promisedate == null) {
                return ResManager.loadKDString("请填写“确认到货日期”。", "ScpDeliveryScheduleHelper_8", PROJECT);
            }
            // Equal dates pass. Only a promise date strictly before the estimated delivery date
            // fails, and a missing estimated date skips this check.
            if (estimateddeliverydate != null && promisedate.before(estimateddeliverydate)) {
                return ResManager.loadKDString("“确认到货日期”不能早于“预计发货日期”。", "ScpDeliveryScheduleHelper_9", PROJECT);
            }
        }
        return null;
    }

    /**
     * 由交货计划分录生成的发货单
     */
    public static List<Long> getLinkSalStockBillIds(Set<Long> entryIds) {
        List<Long> billIds = new ArrayList<>(8);
        for (DynamicObject bill : linkedSalOutBills(entryIds, null)) {
            // Keeps each bill id once and in first-seen order, even if the query yields the same
            // bill more than once.
            if (!billIds.contains(bill.getLong("id"))) {
                billIds.add(bill.getLong("id"));
            }
        }
        return billIds;
    }

    private static DynamicObjectCollection linkedSalOutBills(Collection<Long> entryIds, String billstatus) {
        QFilter filter = new QFilter("materialentry.srcbillentryid", "in", entryIds);
        // A null status means any status is accepted; verifyDraftSaloutStockBill passes "A" to
        // find draft bills.
        if (billstatus != null) {
            filter.and("billstatus", "=", billstatus);
        }
        return QueryServiceHelper.query(SALOUT, "id,billno", new QFilter[] {filter});
    }

    /**
     * 联查该分录生成的发货单列表
     */
    public static FormShowParameter assembleShowParameter(Object entryId) {
        List<Long> billIds = getLinkSalStockBillIds(new HashSet<>(Arrays.asList(Long.valueOf(String.valueOf(entryId)))));
        if (billIds.isEmpty()) {
            // With no linked bills, the filter becomes id in (0), so the list is still restricted
            // by id rather than left unfiltered.
            billIds.add(0L);
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(SALOUT);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", billIds));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }

    /**
     * 所选分录的源订单均存在、已审核且已确认时直接发货
     */
    public static boolean verifySourceOrderBill(DynamicObject[] bills, Set<Long> entryIds) {
        // Runs one query per selected row, looking up the source order by srcbillno. It returns
        // false at the first order that is missing, not audited ("C"), or has a confirm status
        // other than B or E. With no selected rows it returns true.
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
                if (!entryIds.contains(row.getLong("id"))) {
                    continue;
                }
                DynamicObject order = QueryServiceHelper.queryOne("scp_order", "id,billstatus,cfmstatus",
                    new QFilter[] {new QFilter("billno", "=", row.getString("srcbillno"))});
                if (order == null || !"C".equals(order.getString("billstatus"))
                    || !("B".equals(order.getString("cfmstatus")) || "E".equals(order.getString("cfmstatus")))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 可发货的分录：行状态正常、已承诺且未发完
     */
    public static Set<String> assembleCanDeliveryData(DynamicObject[] bills, Set<Long> entryIds) {
        // Entry ids are returned as strings in bill and row order, which is the form
        // executeDeliver takes.
        Set<String> canDelivery = new LinkedHashSet<>(16);
        StringBuilder errors = new StringBuilder();
        for (DynamicObject bill : bills) {
            // An unaudited bill aborts the whole call at once, before any later bill is examined.
            if (!"C".equals(bill.getString("billstatus"))) {
                throw new KDBizException(ResManager.loadKDString("交货计划“{0}”未审核，不能发货。",
                    "ScpDeliveryScheduleHelper_10", PROJECT, bill.getString("billno")));
            }
            for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
                if (entryIds.contains(row.getLong("id")) && canDeliver(row)) {
                    // Rows without material are collected as one message per row and thrown
                    // together after all bills are scanned. No ids are returned if any deliverable
                    // row lacks material.
                    if (row.getDynamicObject("material") == null) {
                        errors.append(ResManager.loadKDString("第{0}行：物料为空，不能发货。", "ScpDeliveryScheduleHelper_14",
                            PROJECT, String.valueOf(row.getInt("seq")))).append('\n');
                    } else {
                        canDelivery.add(String.valueOf(row.getLong("id")));
                    }
                }
            }
        }
        if (errors.length() > 0) {
            throw new KDBizException(errors.toString().trim());
        }
        return canDelivery;
    }

    /** 行状态正常、已承诺且未发完 */
    private static boolean canDeliver(DynamicObject row) {
        String promisestatus = row.getString("promisestatus");
        // Requires entry status not B, promise status B or D, and a remaining base quantity above
        // zero. For example, promised 10 with 10 already out leaves 0, so the row is not
        // deliverable.
        return !"B".equals(row.getString("entrystatus")) && ("B".equals(promisestatus) || "D".equals(promisestatus))
            && remainBaseQty(row).signum() > 0;
    }

    private static BigDecimal remainBaseQty(DynamicObject row) {
        // Remaining base quantity is the promised base quantity minus the summed outbound base
        // quantity; for example, 10 − 4 gives 6.
        return row.getBigDecimal("promisebasicqty").subtract(row.getBigDecimal("sumoutstockbaseqty"));
    }

    /**
     * 查找包含所选分录的暂存发货单
     */
    public static Map<String, Object> verifyDraftSaloutStockBill(DynamicObject[] bills, Set<Long> entryIds) {
        // The result map has three keys: "data" holds the draft bill ids, "succed" is false when a
        // lock exists, and "message" holds text for the user.
        Map<String, Object> result = new HashMap<>(4);
        Set<Long> draftIds = new LinkedHashSet<>(8);
        Set<String> billnos = new LinkedHashSet<>(8);
        for (DynamicObject bill : linkedSalOutBills(entryIds, "A")) {
            draftIds.add(bill.getLong("id"));
            billnos.add(bill.getString("billno"));
        }
        result.put("data", draftIds);
        boolean locked = QueryServiceHelper.exists(LOCK, new QFilter[] {new QFilter("entryid", "in", entryIds)});
        result.put("succed", !locked);
        if (locked) {
            result.put("message", ResManager.loadKDString("所选分录正在发货，请稍后再试。", "ScpDeliveryScheduleHelper_13", PROJECT));
        }
        // The draft message is written after the lock message and replaces it when both apply.
        // "succed" still reflects only whether a lock exists.
        if (!draftIds.isEmpty()) {
            result.put("message", ResManager.loadKDString("所选分录已存在暂存的发货单“{0}”，是否进入编辑？",
                "ScpDeliveryScheduleHelper_11", PROJECT, String.join(",", billnos)));
        }
        return result;
    }

    /**
     * 发货：按交货计划生成暂存发货单，发货期间锁定分录
     */
    public static Map<String, Object> executeDeliver(DynamicObject[] bills, Set<String> entryIds) {
        Map<String, Object> result = new HashMap<>(4);
        List<Long> ids = new ArrayList<>(entryIds.size());
        for (String entryId : entryIds) {
            ids.add(Long.valueOf(entryId));
        }
        // Starts as a failure, so the early return for an existing lock reports succed as false.
        result.put("succed", Boolean.FALSE);
        QFilter[] lockFilter = new QFilter[] {new QFilter("entryid", "in", ids)};
        // If any selected entry already has a lock record, nothing is written and only the message
        // is returned.
        if (QueryServiceHelper.exists(LOCK, lockFilter)) {
            result.put("message", ResManager.loadKDString("所选分录正在发货，请稍后再试。", "ScpDeliveryScheduleHelper_13", PROJECT));
            return result;
        }
        // Creates one lock record per entry id and saves them all before any bill is built.
        DynamicObject[] locks = new DynamicObject[ids.size()];
        for (int i = 0; i < locks.length; i++) {
            locks[i] = BusinessDataServiceHelper.newDynamicObject(LOCK);
            locks[i].set("entryid", ids.get(i));
        }
        SaveServiceHelper.save(locks);
        List<Object> data = new ArrayList<>(bills.length);
        // Bills are built inside try, so the finally block removes the locks even when a push
        // throws; the exception still reaches the caller.
        try {
            for (DynamicObject bill : bills) {
                for (DynamicObject salOut : pushSalOut(bill, ids)) {
                    data.add(salOut.getPkValue());
                }
            }
        } finally {
            // Deletes the locks using the same entryid filter that was used for the existence
            // check.
            DeleteServiceHelper.delete(LOCK, lockFilter);
        }
        // Success means at least one bill was created. Rows that no longer pass canDeliver are
        // skipped without any message in pushSalOut.
        result.put("succed", !data.isEmpty());
        result.put("data", data);
        if (data.isEmpty()) {
            result.put("message", ResManager.loadKDString("没有可发货的分录。", "ScpDeliveryScheduleHelper_12", PROJECT));
        }
        return result;
    }

    /** 每个源订单（srcbillno）一张发货单，只含可发货的分录 */
    private static Collection<DynamicObject> pushSalOut(DynamicObject bill, List<Long> entryIds) {
        // Keyed by srcbillno in first-seen order, so rows of this schedule that come from the same
        // order share one bill. The map is built per schedule, so rows from different schedules
        // never share a bill.
        Map<String, DynamicObject> salOuts = new LinkedHashMap<>(4);
        for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
            if (!entryIds.contains(row.getLong("id")) || !canDeliver(row)) {
                continue;
            }
            // Each row delivers its whole remaining base quantity.
            BigDecimal baseQty = remainBaseQty(row);
            DynamicObject salOut = salOuts.get(row.getString("srcbillno"));
            if (salOut == null) {
                salOut = BusinessDataServiceHelper.newDynamicObject(SALOUT);
                salOuts.put(row.getString("srcbillno"), salOut);
                // The header is copied from the schedule first; the number, status A, tarbilltype
                // and date set next then overwrite whatever was copied.
                copyFields(bill, salOut);
                salOut.set("billno", "SO" + DB.genGlobalLongIds(1)[0]);
                salOut.set("billstatus", "A");
                salOut.set("tarbilltype", "1");
                salOut.set("billdate", TimeServiceHelper.now());
            }
            DynamicObjectCollection salOutRows = salOut.getDynamicObjectCollection(ENTRY);
            DynamicObject salOutRow = new DynamicObject(salOutRows.getDynamicObjectType());
            copyFields(row, salOutRow);
            DynamicObject material = row.getDynamicObject("material");
            // Quantity in the row's unit is converted from the base quantity by
            // CommonUtil.getDesQtyConv. When there is no material, or the conversion returns null,
            // the base quantity is used as-is.
            BigDecimal qty = material == null ? null
                : CommonUtil.getDesQtyConv(material, row.getDynamicObject("basicunit"), baseQty, row.getDynamicObject("unit"));
            salOutRow.set("qty", qty == null ? baseQty : qty);
            salOutRow.set("basicqty", baseQty);
            salOutRow.set("dsbillno", bill.getString("billno"));
            // Links the new row to its schedule entry. linkedSalOutBills finds sales-out bills
            // through this field.
            salOutRow.set("srcbillentryid", row.getPkValue());
            salOutRows.add(salOutRow);
        }
        // Each bill is saved on its own, so a failure partway through leaves the earlier bills
        // already saved.
        for (DynamicObject salOut : salOuts.values()) {
            SaveServiceHelper.save(new DynamicObject[] {salOut});
        }
        return salOuts.values();
    }

    /** 复制同名字段（不含主键、编号、状态和分录） */
    private static void copyFields(DynamicObject src, DynamicObject target) {
        // Walks the target's properties and copies those the source also has. It skips NO_COPY
        // names and any collection value, so entry collections are never copied across.
        for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (!NO_COPY.contains(name) && src.containsProperty(name)
                && !(src.get(name) instanceof DynamicObjectCollection)) {
                target.set(name, src.get(name));
            }
        }
    }
}
