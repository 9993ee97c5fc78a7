/*
 * Keeps the quantity fields of bill entries consistent. The base quantity updates convert a row's
 * quantity into its base unit. compareQtyAndSumQty totals what all delivery bills ship against one
 * order entry and compares that with the order quantity. resetQty puts a quantity back and reruns
 * the row and sum calculations.
 */
package kd.scm.scp.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;

/**
 * @Description 单据数量相关方法
 */
public final class ScpBillUtil {

    private static final String ENTRY = "materialentry";

    private ScpBillUtil() {
    }

    /**
     * 发货单分录按数量更新基本数量
     */
    public static void updateEntryBasicQtyByLineIndex(DynamicObject entryRow) {
        updateEntryBasicQtyByLineIndex("qty", "basicqty", entryRow);
    }

    /**
     * 按数量字段更新基本数量字段；分录取 material/unit/basicunit，子分录取 submaterial/subunit/subbasicunit
     */
    public static void updateEntryBasicQtyByLineIndex(String qtyField, String baseQtyField, DynamicObject entryRow) {
        if (entryRow == null) {
            return;
        }
        BigDecimal qty = entryRow.getBigDecimal(qtyField);
        // Rows without a material property are taken as sub-entry rows, so one method serves both
        // kinds; a sub-entry row reads submaterial, subunit and subbasicunit.
        String prefix = entryRow.containsProperty("material") ? "" : "sub";
        // Without a material the quantity is copied to the base field unchanged.
        if (entryRow.getDynamicObject(prefix + "material") == null) {
            entryRow.set(baseQtyField, qty);
            return;
        }
        DynamicObject material = entryRow.getDynamicObject(prefix + "material");
        DynamicObject unit = entryRow.getDynamicObject(prefix + "unit");
        DynamicObject basicUnit = entryRow.getDynamicObject(prefix + "basicunit");
        // A missing unit or base unit leaves the base quantity field as it was.
        if (unit == null || basicUnit == null) {
            return;
        }
        // Equal units skip the conversion, and a conversion that yields null stores zero.
        BigDecimal basicQty = unit.getPkValue().equals(basicUnit.getPkValue()) ? qty
            : CommonUtil.getDesQtyConv(material, unit, qty, basicUnit);
        entryRow.set(baseQtyField, basicQty == null ? BigDecimal.ZERO : basicQty);
    }

    public static void updateEntryBasicQtyAll(DynamicObjectCollection entryRows) {
        for (DynamicObject entryRow : entryRows) {
            updateEntryBasicQtyByLineIndex(entryRow);
        }
    }

    /**
     * 该行所属订单分录的累计发货数量（其他发货单加本单）是否超过订单数量
     */
    public static boolean compareQtyAndSumQty(DynamicObject bill, int rowIndex) {
        // A row without poentryid has no order entry to check and never counts as over.
        String poentryid = bill.getDynamicObjectCollection(ENTRY).get(rowIndex).getString("poentryid");
        if (poentryid.isEmpty()) {
            return false;
        }
        // 订单分录的 poentryid，或为空时的订单分录id
        QFilter orderFilter = new QFilter("materialentry.poentryid", "=", poentryid);
        // A numeric key of up to 18 digits may be the order entry id itself, so the id is matched
        // too; the length limit keeps Long.parseLong within range.
        if (poentryid.matches("\\d{1,18}")) {
            orderFilter.or(new QFilter("materialentry.id", "=", Long.parseLong(poentryid)));
        }
        BigDecimal orderQty = null;
        for (DynamicObject row : QueryServiceHelper.query("scp_order",
            "materialentry.id entryid,materialentry.poentryid poentryid,materialentry.qty qty", new QFilter[] {orderFilter})) {
            // The query can return other entries of the same orders, so rows are matched again by
            // key; if several match, the last one wins.
            if (poentryid.equals(row.getString("poentryid")) || poentryid.equals(row.getString("entryid"))) {
                orderQty = row.getBigDecimal("qty");
            }
        }
        if (orderQty == null) {
            return false;
        }
        BigDecimal sumQty = BigDecimal.ZERO;
        QFilter filter = new QFilter("materialentry.poentryid", "=", poentryid);
        // This bill is excluded here and counted from its in-memory rows below, so unsaved edits
        // count, and bills with tarbilltype 2 are left out. Example: order 100, other bills 60 and
        // this bill 50 give 110, which is over.
        filter.and("id", "<>", bill.getPkValue()).and("tarbilltype", "<>", "2");
        for (DynamicObject row : QueryServiceHelper.query("scp_saloutstock",
            "id,materialentry.poentryid poentryid,materialentry.qty qty", new QFilter[] {filter})) {
            if (poentryid.equals(row.getString("poentryid"))) {
                sumQty = sumQty.add(row.getBigDecimal("qty"));
            }
        }
        for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
            if (poentryid.equals(row.getString("poentryid"))) {
                sumQty = sumQty.add(row.getBigDecimal("qty"));
            }
        }
        return sumQty.compareTo(orderQty) > 0;
    }

    /**
     * 把分录数量恢复为指定值（空为0），并重算基本数量、金额和表头汇总
     */
    public static void resetQty(DynamicObject bill, BigDecimal qty, int rowIndex) {
        // The quantity is set first because the base quantity update and the calculator both read
        // it.
        DynamicObject row = bill.getDynamicObjectCollection(ENTRY).get(rowIndex);
        row.set("qty", qty == null ? BigDecimal.ZERO : qty);
        updateEntryBasicQtyByLineIndex(row);
        ICalDynamic calDynamic = new CalDynamicFactory().createCal();
        calDynamic.proChanged(bill, ENTRY, "qty", rowIndex);
        // calSum runs after the row recalculation so the header totals take the row's new values.
        calDynamic.calSum(bill, ENTRY);
    }
}
