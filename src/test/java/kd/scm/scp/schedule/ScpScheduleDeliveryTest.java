/*
 * Tests the delivery schedule form (scp_scheduledelivery): who may open it, feedback mode for
 * supplier promises, the date and quantity rules, delivering rows into scp_saloutstock bills,
 * links, revoke, the close prompt and row splitting. seed sets the store clock to TODAY, so day(n)
 * offsets line up with the form's idea of today. It also saves material M1 (1 box = 12 pcs) and
 * the audited, confirmed source order PO1. row and schedule build bills from field/value arrays.
 * open passes feedback as a Boolean custom parameter. salOuts counts every stored outbound bill,
 * so tests can see how many bills a delivery created.
 */
package kd.scm.scp.schedule;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.*;
import kd.bos.dataentity.entity.*;
import kd.bos.form.*;
import kd.bos.form.control.*;
import kd.bos.form.field.*;
import kd.bos.list.*;
import kd.bos.mvc.form.*;
import kd.bos.mvc.list.*;
import kd.bos.orm.query.*;
import kd.bos.servicehelper.*;
import kd.bos.servicehelper.operation.*;
import kd.bos.stub.*;
import kd.scm.common.splitrow.*;
import kd.scm.scp.*;

/** The delivery schedule (scp_scheduledelivery). */
class ScpScheduleDeliveryTest {
    private static final String DS = "scp_scheduledelivery";
    private static final String E = "materialentry";
    /**
     * A fixed instant set as the store's clock, so that TimeServiceHelper.today() and day(n) agree
     * on every run.
     */
    private static final Date TODAY = new Date(1893456000000L);
    private DynamicObject partner;
    private Object material;
    private Object box;
    private Object pcs;

    @BeforeEach
    void seed() {
        partner = TestData.resetWithPartner();
        MemoryStore.setNow(TODAY);
        material = TestData.save("bd_material", "number", "M1").getPkValue();
        // Both units have precision 0.
        box = TestData.save("bd_measureunits", "number", "box", "precision", 0).getPkValue();
        pcs = TestData.save("bd_measureunits", "number", "pcs", "precision", 0).getPkValue();
        // 1 box = 12 pcs, so 10 boxes give a promised base quantity of 120 and 8 boxes give 96.
        TestData.save("bd_measureunitconv", "material", material, "srcunit", box, "desunit", pcs, "numerator", 12, "denominator", 1);
        // PO1 is audited (C) and confirmed (B), so rows sourced from it pass the source check;
        // PO9, never saved, fails it.
        TestData.save("scp_order", "billno", "PO1", "billstatus", "C", "cfmstatus", "B");
    }

    private static Date day(int n) {
        // n is widened to long before multiplying, so large day offsets do not overflow int.
        return new Date(TODAY.getTime() + n * 86400000L);
    }

    private static BigDecimal bd(int n) {
        return new BigDecimal(n);
    }

    /** A row of source order PO1, 1 box = 12 pcs: promisestatus, qty, more field/value pairs. */
    private Object[] row(String promisestatus, int qty, Object... more) {
        List<Object> r = new ArrayList<>(Arrays.asList("promisestatus", promisestatus, "qty", qty, "material", material, "unit", box,
            "basicunit", pcs, "srcbillno", "PO1"));
        // Extra pairs go after the defaults; tests put keys such as material, unit or srcbillno
        // here and expect the later value to take effect.
        r.addAll(Arrays.asList(more));
        return r.toArray();
    }

    private DynamicObject schedule(String billstatus, Object[]... rows) {
        DynamicObject bill = TestData.create(DS, "billno", "DS1", "billstatus", billstatus, "bizpartner", partner.getPkValue());
        for (Object[] r : rows) {
            TestData.addRow(bill, E, r);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    private static BillShowParameter param(DynamicObject bill, boolean feedback) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(DS);
        p.setPkId(bill.getPkValue());
        // This form reads feedback as a Boolean, unlike the chasing plan's string flag.
        p.setCustomParam("feedback", feedback);
        return p;
    }

    private static FormView open(DynamicObject bill, boolean feedback) {
        return FormView.open(param(bill, feedback));
    }

    private static Object val(FormView v, String field, int row) {
        return v.getModel().getValue(field, row);
    }

    private static DynamicObject stored(DynamicObject bill, int row) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), DS).getDynamicObjectCollection(E).get(row);
    }

    private static long rowId(DynamicObject bill, int row) {
        // Reads the id from the test's own bill object after schedule() has saved it; outbound
        // rows are matched against this id.
        return bill.getDynamicObjectCollection(E).get(row).getLong("id");
    }

    private static String tip(FormView v) {
        return v.tips.get(v.tips.size() - 1);
    }

    private static FormShowParameter shown(FormView v) {
        return v.shownForms.get(v.shownForms.size() - 1);
    }

    private static int salOuts() {
        // An empty filter array counts all outbound bills in the store.
        return QueryServiceHelper.query("scp_saloutstock", "id", new QFilter[0]).size();
    }

    @Test
    void onlyThePartnersScheduleOpens() {
        DynamicObject other = TestData.save("bd_bizpartner", "number", "P2");
        FormView v = FormView.openBill(DS, TestData.save(DS, "bizpartner", other.getPkValue()).getPkValue());
        assertFalse(v.isOpened());
        // A schedule of another partner is cancelled on open.
        assertEquals("数据不存在或不满足处理条件。", v.getCancelMessage());
        assertTrue(open(schedule("C", row("A", 1)), false).isOpened());
    }

    @Test
    void feedbackModeOpensOnlyOpenRows() {
        // Row 0 is open with a delivery date, row 1 is already promised (B), and row 2 is in
        // status C with entrystatus B.
        DynamicObject bill = schedule("C", row("A", 10, "deliverydate", day(5)), row("B", 3), row("C", 4, "entrystatus", "B"));
        FormView v = open(bill, true);
        assertTrue(v.isEnabled("promiseqty", 0) && v.isEnabled("estimateddeliverydate", 0));
        assertFalse(v.isEnabled("promiseqty", 1) || v.isEnabled("promisedate", 2));
        // Row 0's promise defaults to its order data: quantity 10, base 10 × 12 = 120, and promise
        // date taken from the delivery date.
        assertEquals(Arrays.asList(bd(10), bd(120), day(5)), Arrays.asList(val(v, "promiseqty", 0), val(v, "promisebasicqty", 0),
            val(v, "promisedate", 0)));
        // Only rows 0 and 2, the ones not in status B, get cell styles.
        Set<Integer> tinted = new HashSet<>();
        ((EntryGrid) v.getControl(E)).getCellStyles().forEach(c -> tinted.add(c.getRow()));
        assertEquals(new HashSet<>(Arrays.asList(0, 2)), tinted);
        assertTrue(v.isVisible("barconfirm") && v.isVisible("barcancel"));
        assertFalse(v.isVisible("bar_save") || v.isVisible("barfeedback"));
        assertTrue(((FieldEdit) v.getControl("promiseqty")).isMustInput() && ((FieldEdit) v.getControl("promisedate")).isMustInput());
        // The estimated delivery date cannot be set before today.
        assertEquals(TimeServiceHelper.today(), ((DateTimeEdit) v.getControl("estimateddeliverydate")).getMinDate());

        // outside the mode all is locked; a saved bill keeps remark and estimated date open
        FormView audited = open(bill, false);
        // Outside the mode an audited schedule locks everything and shows Save instead of Confirm;
        // a saved one (A) still lets the remark and estimated date be edited.
        assertFalse(audited.isEnabled("promiseqty", 0) || audited.isEnabled("supplierremark", 0) || audited.isVisible("barconfirm"));
        assertTrue(audited.isVisible("bar_save"));
        FormView saved = open(schedule("A", row("A", 1)), false);
        assertTrue(saved.isEnabled("supplierremark", 0) && saved.isEnabled("estimateddeliverydate", 0));
        assertFalse(saved.isEnabled("promiseqty", 0));

        // barfeedback enters the mode when the check passes, else shows the failure
        audited.selectRows(E, 0);
        audited.clickItem("barfeedback");
        assertTrue(audited.isVisible("barconfirm"));
        saved.clickItem("barfeedback");
        assertFalse(saved.isVisible("barconfirm") || saved.operationResults.get(0).isSuccess());
    }

    @Test
    void confirmingPromisesSavesRecordedAndSelectedRows() {
        DynamicObject bill = schedule("C", row("A", 10, "deliverydate", day(5)), row("A", 5, "deliverydate", day(5)), row("A", 6),
            row("C", 7, "deliverydate", day(5)));
        FormView v = open(bill, true);
        v.clickItem("barconfirm");
        // Confirming with no selection only gives a tip.
        assertEquals("请选择需要处理的数据行。", tip(v));
        // Editing row 0, clicking its promise date and batch-filling row 3 make those rows part of
        // the confirmation along with selected row 1.
        v.setValue("promiseqty", bd(8), 0);
        v.clickCell(E, "promisedate", 0);
        v.selectRows(E, 3);
        v.batchFill(E, "promisedate");
        v.selectRows(E, 1);
        v.clickItem("barconfirm");
        assertTrue(v.operationResults.get(0).isSuccess());
        assertEquals(bd(96), stored(bill, 0).getBigDecimal("promisebasicqty"));
        assertEquals(day(5), stored(bill, 1).getDate("promisedate"));
        String statuses = "";
        for (int i = 0; i < 4; i++) {
            statuses += stored(bill, i).getString("promisestatus");
        }
        // Rows 0, 1 and 3 become promised (B); row 2, never touched, stays A; the mode ends and
        // the actualselectrows cache entry is cleared.
        assertEquals("BBAB", statuses);
        assertFalse(v.isVisible("barconfirm") || v.getPageCache().get("actualselectrows") != null);

        // nothing confirmed: the failure shows and the mode stays; barcancel reloads and leaves it
        DynamicObject zero = schedule("C", row("A", 0));
        FormView z = open(zero, true);
        z.selectRows(E, 0);
        z.clickItem("barconfirm");
        // A zero quantity fails the confirmation, the row stays A and the view stays in the mode.
        assertFalse(z.operationResults.get(0).isSuccess());
        assertEquals("A", stored(zero, 0).getString("promisestatus"));
        assertTrue(z.isVisible("barconfirm"));
        z.setValue("supplierremark", "late", 0);
        // barcancel reloads the bill, dropping the unsaved remark, and leaves the mode.
        z.clickItem("barcancel");
        assertEquals("", val(z, "supplierremark", 0));
        assertFalse(z.isVisible("barconfirm"));
    }

    @Test
    void dateAndQuantityRules() {
        // Row 0 has estimated date day 3, promise date day 5 and delivery date day 4; row 1 has no
        // material.
        FormView v = open(schedule("A", row("A", 10, "estimateddeliverydate", day(3), "promisedate", day(5), "deliverydate", day(4)),
            row("A", 2, "material", null)), false);
        // A promise date before the estimated date is rejected with a tip and reverts to day 5.
        v.setValue("promisedate", day(2), 0);
        assertEquals("“确认到货日期”不能早于“预计发货日期”。", tip(v));
        assertEquals(day(5), val(v, "promisedate", 0));
        // An estimated date after the promise date is rejected the same way, adding a second tip
        // and reverting to day 3.
        v.setValue("estimateddeliverydate", day(6), 0);
        assertEquals(2, v.tips.size());
        assertEquals(day(3), val(v, "estimateddeliverydate", 0));
        // A delivery date before the estimated date is rejected; afterwards both the delivery date
        // and the promise date read day 4.
        v.setValue("deliverydate", day(1), 0);
        assertEquals("“交货日期”不能早于“预计发货日期”。", tip(v));
        assertEquals(Arrays.asList(day(4), day(4)), Arrays.asList(val(v, "deliverydate", 0), val(v, "promisedate", 0)));
        // An accepted delivery date is copied into the promise date, on a row without material
        // too.
        v.setValue("deliverydate", day(8), 0);
        v.setValue("deliverydate", day(9), 1);
        assertEquals(Arrays.asList(day(8), day(9)), Arrays.asList(val(v, "promisedate", 0), val(v, "promisedate", 1)));

        // qty 2 copies into promiseqty, and both base quantities become 2 × 12 = 24.
        v.setValue("qty", bd(2), 0);
        assertEquals(Arrays.asList(bd(2), bd(24), bd(24)),
            Arrays.asList(val(v, "promiseqty", 0), val(v, "basicqty", 0), val(v, "promisebasicqty", 0)));
        v.setValue("qty", bd(3), 1);
        // Without a material there is no conversion, so both base quantities are zero.
        assertEquals(Arrays.asList(BigDecimal.ZERO, BigDecimal.ZERO), Arrays.asList(val(v, "basicqty", 1), val(v, "promisebasicqty", 1)));
    }

    @Test
    void deliveringMakesOutboundBills() {
        TestData.save("scp_order", "billno", "PO2", "billstatus", "C", "cfmstatus", "B");
        Object[] po1 = row("B", 5, "promisebasicqty", 60);
        Object[] po2 = row("D", 1, "promisebasicqty", 12, "srcbillno", "PO2");
        // Row 0 is promised on PO1, row 1 is not yet promised, row 2 is on PO2 in status D.
        DynamicObject bill = schedule("C", po1, row("A", 2), po2);
        FormView v = open(bill, false);
        v.clickItem("bardeliver");
        assertEquals("请选择需要处理的数据行。", tip(v));
        v.selectRows(E, 1);
        v.clickItem("bardeliver");
        // Only promised rows in normal status may be delivered; the refusal creates no outbound
        // bill.
        assertEquals("行状态为正常且已确认的分录才允许发货。", tip(v));
        assertEquals(0, salOuts());

        // Delivering row 0 creates one outbound bill, opened for editing, whose row links back
        // through srcbillentryid with qty 5.
        v.selectRows(E, 0);
        v.clickItem("bardeliver");
        BillShowParameter one = (BillShowParameter) shown(v);
        assertEquals("scp_saloutstock", one.getFormId());
        assertEquals(BillOperationStatus.EDIT, one.getBillStatus());
        DynamicObject salOut = BusinessDataServiceHelper.loadSingle(one.getPkId(), "scp_saloutstock");
        DynamicObject salOutRow = salOut.getDynamicObjectCollection(E).get(0);
        assertEquals(rowId(bill, 0), salOutRow.getLong("srcbillentryid"));
        assertEquals(bd(5), salOutRow.getBigDecimal("qty"));

        // a draft holds the row: the draft-confirm page, whose "enter" opens the draft
        v.selectRows(E, 0, 2);
        v.clickItem("bardeliver");
        assertEquals("scp_draftbillconfirm", shown(v).getFormId());
        v.closeShown(v.shownForms.size() - 1, "enter");
        assertEquals(one.getPkId(), ((BillShowParameter) shown(v)).getPkId());
        assertEquals(1, salOuts());

        // two source orders: two outbound bills, opened as a list
        FormView w = open(schedule("C", po1, po2), false);
        w.selectRows(E, 0, 1);
        w.clickItem("bardeliver");
        ListShowParameter list = (ListShowParameter) shown(w);
        assertEquals("scp_saloutstock", list.getBillFormId());
        assertEquals(2, ((List<?>) list.getListFilterParameter().getQFilters().get(0).getValue()).size());
        assertEquals(3, salOuts());
    }

    @Test
    void deliveringErrorsAndTheUncheckedSourcePath() {
        DynamicObject bill = schedule("C", row("B", 5, "promisebasicqty", 60));
        // A lock record on the row marks it as being delivered.
        TestData.save("scp_deliverlock", "entryid", rowId(bill, 0));
        ListView main = ListView.openList(DS);
        // The form is shown from a list view, so the lock tip appears on the parent list rather
        // than on the form.
        main.showForm(param(bill, false));
        FormView v = main.lastShown();
        v.selectRows(E, 0);
        v.clickItem("bardeliver");
        assertEquals("所选分录正在发货，请稍后再试。", tip(main));

        // rows without material: one line is a tip, several a "发货失败" message
        Object[] noMaterial = row("B", 1, "promisebasicqty", 1, "material", null);
        // One row without material gives a tip naming the row; two such rows give a "发货失败" message
        // with one line per row.
        FormView n = open(schedule("C", noMaterial, noMaterial), false);
        n.selectRows(E, 0);
        n.clickItem("bardeliver");
        assertEquals("第1行：物料为空，不能发货。", tip(n));
        n.selectRows(E, 0, 1);
        n.clickItem("bardeliver");
        assertEquals("发货失败", n.messages.get(0));
        assertEquals(2, n.messages.get(1).split("\n").length);
        assertEquals(0, salOuts());

        // the source order fails its check: unlocked rows go to the form helper's page; all locked gives the tip
        Object[] po9 = row("B", 1, "promisebasicqty", 12, "srcbillno", "PO9");
        // On the unchecked PO9: row 0 can be delivered, row 1 is locked below, row 2 is
        // unconfirmed and row 3 is closed.
        DynamicObject unchecked = schedule("C", po9, po9, row("A", 1, "promisebasicqty", 12, "srcbillno", "PO9"),
            row("B", 1, "promisebasicqty", 12, "srcbillno", "PO9", "entrystatus", "B")); // unconfirmed, closed: not delivered
        TestData.save("scp_deliverlock", "entryid", rowId(unchecked, 1));
        FormView u = open(unchecked, false);
        // When every selected row is locked, delivery stops with a tip.
        u.selectRows(E, 1);
        u.clickItem("bardeliver");
        assertEquals("选择的所有分录行，正在被你或者其他用户执行发货，暂无法执行发货，请稍后再试。", tip(u));
        // Because PO9 fails its check, the rows go through the form helper's page; only row 0 is
        // eligible, so the bill has one row linked to it.
        u.selectRows(E, 0, 1, 2, 3);
        u.clickItem("bardeliver");
        DynamicObject salOut = BusinessDataServiceHelper.loadSingle(((BillShowParameter) shown(u)).getPkId(), "scp_saloutstock");
        assertEquals(1, salOut.getDynamicObjectCollection(E).size());
        assertEquals(rowId(unchecked, 0), salOut.getDynamicObjectCollection(E).get(0).getLong("srcbillentryid"));
    }

    @Test
    void linksRevokeAndClosing() {
        DynamicObject bill = schedule("C", row("A", 10), row("A", 2));
        FormView v = open(bill, false);
        v.selectRows(E, 0);
        v.clickItem("barlinkstock");
        // Without a linked outbound bill, barlinkstock only gives a tip; once a bill row
        // references the schedule row, it opens that bill.
        assertEquals("暂无发货单可查看。", tip(v));
        DynamicObject salOut = TestData.create("scp_saloutstock", "billno", "SO1");
        TestData.addRow(salOut, E, "srcbillentryid", rowId(bill, 0));
        SaveServiceHelper.save(new DynamicObject[] {salOut});
        v.clickItem("barlinkstock");
        assertEquals(salOut.getPkValue(), ((BillShowParameter) shown(v)).getPkId());

        // The source bill number link opens the scp_order bill PO1, read-only and modal.
        v.clickHyperLink(E, "srcbillno", 1);
        BillShowParameter po = (BillShowParameter) shown(v);
        assertEquals(Arrays.asList("scp_order", BillOperationStatus.VIEW, ShowType.Modal),
            Arrays.asList(po.getFormId(), po.getBillStatus(), po.getOpenStyle().getShowType()));
        assertEquals("PO1", BusinessDataServiceHelper.loadSingle(po.getPkId(), "scp_order").getString("billno"));
        // The related outbound quantity link opens a list filtered to the ids of the linked
        // outbound bills.
        v.clickHyperLink(E, "relateoutstockqty", 0);
        QFilter ids = ((ListShowParameter) shown(v)).getListFilterParameter().getQFilters().get(0);
        assertEquals(Arrays.asList(salOut.getPkValue()), ids.getValue());

        // Revoke returns an audited or a submitted schedule to A.
        v.clickItem("bar_revoke");
        assertEquals("A", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), DS).getString("billstatus"));
        DynamicObject submitted = schedule("B", row("A", 1));
        open(submitted, false).clickItem("bar_revoke");
        assertEquals("A", BusinessDataServiceHelper.loadSingle(submitted.getPkValue(), DS).getString("billstatus"));

        // closing with changes asks; Cancel drops them and closes, OK (no child form closed before) keeps them
        for (boolean ok : new boolean[] {false, true}) {
            FormView f = open(bill, true);
            f.setValue("supplierremark", "x", 0);
            f.close();
            assertEquals("确认内容已变化，是否反馈。", f.confirms.get(0).message);
            assertEquals(MessageBoxOptions.OKCancel, f.confirms.get(0).options);
            f.answerConfirm(ok);
            assertEquals(ok, f.getModel().getDataChanged());
            assertEquals(ok ? null : "true", f.getPageCache().get("isForceClose"));
        }
    }

    @Test
    void splittingAScheduleRowSharesThePromise() {
        // Row 0 promises 10 boxes = 120 pcs; row 1 has no unit and a promise of 0.00.
        FormView v = open(schedule("A", row("B", 10, "basicqty", 120, "promiseqty", 10, "promisebasicqty", 120),
            row("A", 2, "unit", null, "promiseqty", new BigDecimal("0.00"))), false);
        DynamicObject data = v.getModel().getDataEntity(true);
        // Splits row 0 into three with create type "1", working on the form's data entity directly
        // rather than through the dialog.
        SplitRowServiceHelper.spiltEntryRow(DS, E, 0, "1", 3, data);
        String shares = "";
        for (DynamicObject r : data.getDynamicObjectCollection(E)) {
            shares += r.getBigDecimal("promiseqty") + "/" + r.getBigDecimal("promisebasicqty") + " ";
        }
        // The promise of 10 splits as 4, 3 and 3, with the remainder on the first row, while the
        // base 120 becomes 40 on each part; the zero row is unchanged.
        assertEquals("4/40 3/40 3/40 0.00/0 ", shares);
        // The former row 1, now at index 3, has no promised quantity, so splitting it throws and
        // adds no rows.
        RuntimeException e = assertThrows(RuntimeException.class, () -> SplitRowServiceHelper.spiltEntryRow(DS, E, 3, "1", 2, data));
        assertEquals("选中的行未填写数量, 拆分行数量金额等字段无法计算。", e.getMessage());
        assertEquals(4, data.getDynamicObjectCollection(E).size());
    }
}
