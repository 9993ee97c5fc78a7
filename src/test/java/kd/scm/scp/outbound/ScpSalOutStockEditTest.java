/*
 * Tests the delivery bill form (scp_saloutstock) by driving an in-memory FormView the way a user
 * would: editing fields, selecting rows, clicking toolbar items and answering confirmations. Each
 * test then checks the view model, or reloads the bill through BusinessDataServiceHelper to see
 * what the form persisted. seed runs before every test and fills the org, the pcs and box units
 * and material M1 (1 box = 2 pcs). The bill, stored and check helpers read those fields, so they
 * need seed to have run first. The clock is pinned to 1 June 2024 so the "not later than today"
 * date checks give the same result every run.
 */
package kd.scm.scp.outbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxOptions;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.scm.scp.TestData;

class ScpSalOutStockEditTest {
    /**
     * Form id used both to open the bill in a FormView and to load it back from the store.
     */
    private static final String BILL = "scp_saloutstock";
    private DynamicObject org;
    private DynamicObject box;
    private DynamicObject piece;
    private DynamicObject mat;

    @BeforeEach
    void seed() {
        TestData.resetWithPartner();
        // Fixes "now" so that a production date of 1 July 2024 is in the future, which the
        // shelf-life tests depend on.
        MemoryStore.setNow(date(2024, 6, 1));
        org = TestData.save("bos_org", "number", "O1");
        piece = TestData.save("bd_measureunits", "number", "pcs");
        box = TestData.save("bd_measureunits", "number", "box");
        mat = TestData.save("bd_material", "number", "M1", "baseunit", piece.getPkValue());
        // Conversion from box to pcs with numerator 2 and denominator 1, so a row of 3 boxes shows
        // basicqty 6.
        TestData.save("bd_measureunitconv", "material", mat.getPkValue(), "srcunit", box.getPkValue(),
                "desunit", piece.getPkValue(), "numerator", new BigDecimal(2), "denominator", BigDecimal.ONE);
    }

    private static Date date(int y, int m, int d) {
        // GregorianCalendar months are zero-based, hence m - 1; date(2024, 6, 1) is 1 June.
        return new GregorianCalendar(y, m - 1, d).getTime();
    }

    /** A stored bill of the given status; rows: (material or null, qty, poentryid) triples. */
    private DynamicObject bill(String status, Object... rows) {
        // Every bill made here has billno SO-1, including a second delivery in the same test; the
        // tests only tell bills apart by pk.
        DynamicObject b = TestData.create(BILL, "billno", "SO-1", "billstatus", status, "org", org.getPkValue(),
                "tarbilltype", "1");
        // Rows are read as triples, so i steps by 3 and rows.length must be a multiple of 3.
        for (int i = 0; i < rows.length; i += 3) {
            // A null material leaves material, unit and basicunit all null, giving a row with no
            // unit conversion for tests that only need row count or status.
            Object m = rows[i] == null ? null : ((DynamicObject) rows[i]).getPkValue();
            // Material rows are always entered in box with pcs as the base unit; qty goes through
            // toString so both int and String arguments work; checkstatus starts at A for the
            // check-close tests to change.
            TestData.addRow(b, "materialentry", "material", m, "unit", m == null ? null : box.getPkValue(),
                    "basicunit", m == null ? null : piece.getPkValue(), "qty", new BigDecimal(rows[i + 1].toString()),
                    "poentryid", rows[i + 2], "checkstatus", "A");
        }
        // Saved before returning so that FormView.openBill can find the bill by its pk.
        SaveServiceHelper.save(new DynamicObject[] { b });
        return b;
    }

    private static DynamicObject stored(DynamicObject b) {
        // Reloads by pk so assertions see what the form's operations wrote to the store, not the
        // object the test built.
        return BusinessDataServiceHelper.loadSingle(b.getPkValue(), BILL);
    }

    private static Object val(FormView v, String field, int row) {
        return v.getModel().getValue(field, row);
    }

    private static int num(FormView v, String field, int row) {
        // intValue drops any fraction, so this helper only suits the whole-number quantities these
        // tests use.
        return ((BigDecimal) val(v, field, row)).intValue();
    }

    private static String check(DynamicObject b, int row) {
        // Reloads the bill on every call, so each result reflects the latest stored check status
        // of that row.
        return stored(b).getDynamicObjectCollection("materialentry").get(row).getString("checkstatus");
    }

    @Test
    void newBillTakesTheAuditedBizPersonAsContacter() {
        // A bizperson in status A for the current user is not taken as contacter; the new bill's
        // contacter stays null.
        TestData.save("scp_bizperson", "number", "BP0", "user", MemoryStore.DEFAULT_USER_ID, "status", "A");
        assertNull(FormView.openBill(BILL, null).getModel().getValue("contacter"));
        // Once a person in status C exists for the same user, a newly opened bill takes that
        // person.
        DynamicObject person = TestData.save("scp_bizperson", "number", "BP1", "user", MemoryStore.DEFAULT_USER_ID,
                "status", "C");
        FormView v = FormView.openBill(BILL, null);
        assertEquals(person.getPkValue(), ((DynamicObject) val(v, "contacter", 0)).getPkValue());
    }

    @Test
    void quantityEditsConvertAndAskBeforeOverDelivery() {
        // Order row PE1 allows 10 in total; the bill made below already delivers 5 of it, so row 0
        // of the edited bill may add at most 5 more.
        DynamicObject order = TestData.create("scp_order", "billno", "PO-1");
        TestData.addRow(order, "materialentry", "qty", new BigDecimal(10), "poentryid", "PE1");
        SaveServiceHelper.save(new DynamicObject[] { order });
        bill("A", mat, 5, "PE1"); // another delivery of the same order row
        // Row 0 draws on PE1 (3 boxes); row 1 has no material and an empty poentryid.
        DynamicObject b = bill("A", mat, 3, "PE1", null, 2, "");
        FormView v = FormView.openBill(BILL, b.getPkValue());
        // 3 boxes × 2 = 6 pcs.
        assertEquals(6, num(v, "basicqty", 0));

        // 5 + 4 = 9 does not exceed 10, so no confirm is raised and basicqty becomes 4 × 2 = 8.
        v.setValue("qty", new BigDecimal(4), 0); // 5 + 4 <= 10
        assertTrue(v.confirms.isEmpty());
        assertEquals(8, num(v, "basicqty", 0));
        // 5 + 7 = 12 exceeds 10, so the edit raises an OK/Cancel over-delivery question.
        v.setValue("qty", new BigDecimal(7), 0); // 5 + 7 > 10
        assertEquals("累计发货数量将大于源订单数量，请确认是否超额。", v.confirms.get(0).message);
        assertEquals(MessageBoxOptions.OKCancel, v.confirms.get(0).options);
        // Cancel restores qty 3 and basicqty 6, and sumqty shows the 5 already delivered on the
        // other bill.
        v.answerConfirm(false);
        assertEquals(3, num(v, "qty", 0));
        assertEquals(6, num(v, "basicqty", 0));
        assertEquals(5, num(v, "sumqty", 0));

        // Answering OK keeps the over-delivering quantity of 8.
        v.setValue("qty", new BigDecimal(8), 0);
        v.answerConfirm(true);
        assertEquals(8, num(v, "qty", 0));
        // Row 1 has no order row, so setting 9 adds no confirm; the two confirms counted are the
        // ones raised on row 0.
        v.setValue("qty", new BigDecimal(9), 1); // a row of no order row never asks
        assertEquals(2, v.confirms.size());
        v.selectRows("materialentry", 0);
        // A model-level setValue on a row that is not current makes that row the current row.
        v.getModel().setValue("qty", new BigDecimal(5), 1); // set on a row that isn't current: it gets selected
        assertEquals(1, v.getModel().getEntryCurrentRowIndex("materialentry"));
        v.getModel().deleteEntryRow("materialentry", 0);
        assertEquals(5, num(v, "sumqty", 0));

        // The sub-entry's consumed quantity carries straight into its base quantity: 4 entered
        // gives 4.
        v.getModel().createNewEntryRow("subentryentity");
        v.setValue("curconsumesubqty", new BigDecimal(4), 0);
        assertEquals(4, num(v, "curconsumesubbaseqty", 0));
    }

    @Test
    void shelfLifeDatesFollowTheMaterial() {
        // M2 has no inventory info, so shelf-life handling does not apply to its row.
        DynamicObject plain = TestData.save("bd_material", "number", "M2", "baseunit", piece.getPkValue());
        // M1 in org O1 has a 30-day shelf life, so its due date is the production date plus 30
        // days.
        TestData.save("bd_materialinventoryinfo", "materialid", mat.getPkValue(), "createorg", org.getPkValue(),
                "enableshelflifemgr", true, "shelflife", 30, "shelflifeunit", "day");
        // Rows 0 and 2 use the shelf-life material; row 1 uses the plain one.
        DynamicObject b = bill("A", mat, 1, "", plain, 1, "",
                mat, 1, "");
        FormView v = FormView.openBill(BILL, b.getPkValue());
        // Date fields are enabled per row: production date on a shelf-life row, but due date stays
        // disabled on the plain row.
        assertTrue(v.isEnabled("proddate", 0));
        assertFalse(v.isEnabled("duedate", 1));

        // 1 Jan 2024 + 30 days = 31 Jan 2024.
        v.setValue("proddate", date(2024, 1, 1), 0);
        assertEquals(date(2024, 1, 31), val(v, "duedate", 0));
        // A due date before the production date is rejected with an error naming 1-based row 1,
        // and the field is cleared.
        v.setValue("duedate", date(2023, 12, 1), 0);
        assertEquals("第1行：到期日期不能早于生产日期。", v.errors.get(0));
        assertNull(val(v, "duedate", 0));
        // 1 July is after the pinned 1 June, so the error names row 3 and the production date is
        // cleared.
        v.setValue("proddate", date(2024, 7, 1), 2);
        assertEquals("第3行：生产日期不能晚于当前日期。", v.errors.get(1));
        assertNull(val(v, "proddate", 2));
        // Batch fill copies row 0's production date down the entry: it skips plain row 1 and
        // recomputes row 2's due date (31 Jan).
        v.selectRows("materialentry", 0);
        v.batchFill("materialentry", "proddate");
        assertNull(val(v, "proddate", 1));
        assertEquals(date(2024, 1, 1), val(v, "proddate", 2));
        assertEquals(date(2024, 1, 31), val(v, "duedate", 2));
        // With the bill's org cleared, a later batch fill leaves row 2 at 1 Jan instead of copying
        // 1 Feb.
        v.getModel().setValue("org", null);
        v.setValue("proddate", date(2024, 2, 1), 0);
        v.batchFill("materialentry", "proddate");
        assertEquals(date(2024, 1, 1), val(v, "proddate", 2));

        // With the apiconfig EASSCM parameter on, the due date becomes editable on the plain row
        // when the bill is reopened.
        TestData.param("apiconfig", "EASSCM", "true");
        assertTrue(FormView.openBill(BILL, b.getPkValue()).isEnabled("duedate", 1));
    }

    @Test
    void rowsSetByNumberGetTheSameHandling() {
        // Turns on the setRowData path that sets row values by number, so the same conversion and
        // date rules can be tested through it.
        TestData.param("paramconfig", "enableSetRowDataByNumber", "true");
        // A one-month shelf life this time, so 15 Jan gives a due date of 15 Feb.
        TestData.save("bd_materialinventoryinfo", "materialid", mat.getPkValue(), "createorg", org.getPkValue(),
                "enableshelflifemgr", true, "shelflife", 1, "shelflifeunit", "month");
        DynamicObject b = bill("A", mat, 1, "", mat, 1, "");
        FormView v = FormView.openBill(BILL, b.getPkValue());
        // 3 boxes × 2 = 6 pcs, the same as a direct edit.
        v.setRowData("materialentry", "qty", 0, new BigDecimal(3));
        assertEquals(6, num(v, "basicqty", 0));
        v.setRowData("materialentry", "proddate", 0, "2024-01-15");
        assertEquals(date(2024, 2, 15), val(v, "duedate", 0));
        // Setting several rows in one call collects every row's error into one newline-joined
        // message instead of one error per row.
        Map<String, List<Tuple<Integer, Object>>> values = new LinkedHashMap<>();
        values.put("proddate", Arrays.asList(new Tuple<>(0, "2024-08-01"), new Tuple<>(1, "2024-07-01")));
        v.setRowData("materialentry", values);
        assertEquals(Arrays.asList("第1行：生产日期不能晚于当前日期。\n第2行：生产日期不能晚于当前日期。"), v.errors);
        // A rejected row is still cleared, as with a direct edit.
        assertNull(val(v, "proddate", 1));
    }

    @Test
    void checkCloseAndOpenChangeTheSelectedRowsOfAnAuditedBill() {
        // A draft bill (A): check-close is refused with a tip, no confirm is raised and the row's
        // check status stays A.
        DynamicObject draft = bill("A", null, 1, "");
        FormView d = FormView.openBill(BILL, draft.getPkValue());
        d.clickItem("bar_checkclose");
        assertEquals(Arrays.asList("只有单据状态为已审核的发货单才能进行关闭操作。"), d.tips);
        assertTrue(d.confirms.isEmpty() && "A".equals(check(draft, 0)));

        // An audited bill (C) with three rows that have no material.
        DynamicObject b = bill("C", null, 1, "", null, 1, "", null, 1, "");
        FormView v = FormView.openBill(BILL, b.getPkValue());
        // Clicking with no rows selected gives the "select entries" prompt.
        v.selectRows("materialentry");
        v.clickItem("bar_checkclose");
        assertEquals("请选择待更新的分录，可以多选或全选。", v.confirms.get(0).message);
        // Closing rows 0 and 2 sets their check status to B and leaves row 1 at A; the model is
        // not left dirty because the change is saved directly.
        v.selectRows("materialentry", 0, 2);
        v.clickItem("bar_checkclose");
        assertEquals("对账状态关闭成功，共处理了2笔分录。", v.confirms.get(1).message);
        assertFalse(v.getModel().getDataChanged());
        assertEquals("BAB", check(b, 0) + check(b, 1) + check(b, 2));
        // Rows that are already closed do not qualify again, so nothing is processed.
        v.selectRows("materialentry", 0, 2);
        v.clickItem("bar_checkclose");
        assertEquals("没有符合条件的分录，请重新选择后再更新。", v.confirms.get(2).message);
        // Of rows 1 and 2 only row 2 is closed, so reopening processes 1 entry and sets row 2 back
        // to A.
        v.selectRows("materialentry", 1, 2);
        v.clickItem("bar_checkopen");
        assertEquals("对账状态开启成功，共处理了1笔分录。", v.confirms.get(3).message);
        assertEquals("A", check(b, 2));
    }

    @Test
    void deliveringRevokingAndTheButtonsFollowTheStatus() {
        // A new, unsaved bill hides bar_loginput, and delivering it without a bill number only
        // gives a tip.
        FormView n = FormView.openBill(BILL, null);
        assertFalse(n.isVisible("bar_loginput"));
        n.clickItem("bar_delivery");
        assertEquals(Arrays.asList("请输入发货单号。"), n.tips);

        // A draft shows the log input and delivery buttons but not delfix or undelivery.
        DynamicObject b = bill("A", null, 1, "");
        FormView v = FormView.openBill(BILL, b.getPkValue());
        assertTrue(v.isVisible("bar_loginput") && !v.isVisible("bar_delfix"));
        assertTrue(v.isVisible("bar_delivery") && !v.isVisible("bar_undelivery"));
        // Delivery moves the stored status from A to B.
        v.clickItem("bar_delivery");
        assertEquals("B", stored(b).getString("billstatus"));
        // Once audited (C), the delivery button gives way to undelivery.
        v.invokeOperation("audit");
        assertEquals("C", val(v, "billstatus", 0));
        assertTrue(!v.isVisible("bar_delivery") && v.isVisible("bar_undelivery"));
        // Revoke returns an audited bill to A, and it does the same for a submitted bill.
        v.clickItem("bar_revoke");
        assertEquals("A", stored(b).getString("billstatus"));
        v.invokeOperation("submit");
        v.clickItem("bar_revoke");
        assertEquals("A", stored(b).getString("billstatus"));

        v = FormView.openBill(BILL, b.getPkValue());
        // signout on a draft asks a Yes/No question first; No closes the view and leaves the bill
        // in A.
        v.invokeOperation("signout");
        assertEquals("发货单处于草稿状态，确认发货后才生效，是否确认发货？", v.confirms.get(0).message);
        assertEquals(MessageBoxOptions.YesNo, v.confirms.get(0).options);
        v.answerConfirm(false);
        assertTrue(v.isClosed() && "A".equals(stored(b).getString("billstatus")));
        v = FormView.openBill(BILL, b.getPkValue());
        v.invokeOperation("signout");
        // Yes delivers the bill (status B) and also closes the view.
        v.answerConfirm(true);
        assertTrue(v.isClosed() && "B".equals(stored(b).getString("billstatus")));

        DynamicObject received = stored(b);
        // Once any row records a received quantity, the bill shows bar_delfix.
        received.getDynamicObjectCollection("materialentry").get(0).set("sumreceiptqty", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[] { received });
        assertTrue(FormView.openBill(BILL, b.getPkValue()).isVisible("bar_delfix"));
    }

    @Test
    void lotSerialAndConsumptionFieldsFollowTheSettings() {
        // With no settings, serial number, lot, generate-lot and dsbillno fields are hidden and
        // advconap_submat is shown.
        DynamicObject b = bill("A", null, 1, "", null, 1, "");
        FormView v = FormView.openBill(BILL, b.getPkValue());
        assertTrue(!v.isVisible("snnumber") && !v.isVisible("lot1") && !v.isVisible("scmcgenlotnum")
                && !v.isVisible("dsbillno") && v.isVisible("advconap_submat"));

        // Turns on serial numbers and lots, sets consumemoment to order under eae607fb000143ac,
        // and sets apiconfig CQSCM.
        TestData.param("eae607fb000143ac", "enableserialnumber", "true");
        TestData.param("eae607fb000143ac", "enablelot", "true");
        TestData.param("eae607fb000143ac", "consumemoment", "order");
        TestData.param("apiconfig", "CQSCM", "true");
        // Two inventory-info records, one with lots and one without; each row's materialinventory
        // decides whether that row's lot field is editable.
        DynamicObject lotInfo = TestData.save("bd_materialinventoryinfo", "enablelot", true);
        DynamicObject noLotInfo = TestData.save("bd_materialinventoryinfo", "enablelot", false);
        DynamicObject saved = stored(b);
        // Business type 110 is set on the bill along with the row settings, and the whole bill is
        // saved before it is reopened.
        saved.set("businesstype", TestData.save("bd_biztype", "number", "110").getPkValue());
        DynamicObjectCollection rows = saved.getDynamicObjectCollection("materialentry");
        rows.get(0).set("materialinventory", noLotInfo.getPkValue());
        rows.get(0).set("dsbillno", "DS-1");
        rows.get(1).set("materialinventory", lotInfo.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] { saved });
        v = FormView.openBill(BILL, b.getPkValue());
        assertTrue(v.isVisible("snnumber") && v.isVisible("lot1") && v.isVisible("scmcgenlotnum") && v.isVisible("dsbillno"));
        // Row 0 points at the no-lot info, so its lot1 is locked; row 1 has lots, so its lot1 and
        // the bill-level scmcgenlotnum are editable.
        assertFalse(v.isEnabled("lot1", 0));
        assertTrue(v.isEnabled("lot1", 1) && v.isEnabled("scmcgenlotnum"));
        assertFalse(v.isVisible("advconap_submat"));

        // Once no row uses lot-managed info, scmcgenlotnum is disabled.
        rows.get(1).set("materialinventory", noLotInfo.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] { saved });
        assertFalse(FormView.openBill(BILL, b.getPkValue()).isEnabled("scmcgenlotnum"));
    }
}
