/*
 * Tests the chasing plan form by opening it in an in-memory FormView: feedback mode, the order's
 * delivery plan for the clicked row, confirming supplier feedback, and splitting a row. seed
 * builds purchase order PO1, whose row E1 has two delivery plan lines and row E2 has one, and plan
 * CP1 with four rows owned by the reset partner. open, statuses and the split assertions all act
 * on the shared plan field. twoRowPlan replaces that field with a fresh plan, so calls made after
 * it act on the new bill. statuses reloads the stored plan and joins each row's supplier confirm
 * status into a string such as "AABA".
 */
package kd.scm.scp.schedule;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.*;
import kd.bos.dataentity.entity.*;
import kd.bos.dataentity.resource.*;
import kd.bos.entity.operate.result.*;
import kd.bos.entity.validate.*;
import kd.bos.form.*;
import kd.bos.form.control.*;
import kd.bos.mvc.form.*;
import kd.bos.servicehelper.*;
import kd.bos.servicehelper.operation.*;
import kd.scm.scp.*;

/** The chasing plan (scp_chasing_plan). */
class ScpChasingPlanTest {
    private static final String CP = "scp_chasing_plan";
    private static final String E = "materialentry";
    /**
     * Tip and detail texts end each message with the platform line separator, so expectations
     * append SEP.
     */
    private static final String SEP = System.lineSeparator();
    private DynamicObject partner;
    private DynamicObject plan;

    /** Rows: 0 open (A, order row E1), 1 open (returned C, E2), 2 confirmed (E1), 3 open (E1, same source as 0). */
    @BeforeEach
    void seed() {
        // Plans must belong to this partner to open; a plan of another partner is cancelled on
        // open.
        partner = TestData.resetWithPartner();
        DynamicObject order = TestData.create("pur_order", "billno", "PO1");
        DynamicObject e1 = TestData.addRow(order, E, "poentryid", "E1");
        // E1 plans 5 (commented "first") and 6; E2 plans 9. These show up in the delivery plan
        // sub-entry.
        TestData.addRow(e1, "materialentry_deliver", "planqty", 5, "plancomment", "first");
        TestData.addRow(e1, "materialentry_deliver", "planqty", 6);
        TestData.addRow(TestData.addRow(order, E, "poentryid", "E2"), "materialentry_deliver", "planqty", 9);
        SaveServiceHelper.save(new DynamicObject[] {order});
        DynamicObject material = TestData.save("bd_material", "number", "M1");
        plan = TestData.create(CP, "billno", "CP1", "bizpartner", partner.getPkValue());
        // Columns are poentryid, originbillentryid, chaseqty, promiseqty, suppliercfmstatus and
        // purcfmstatus; srcbillentryid becomes "S" plus the origin id, so row 0 gets SO1.
        Object[][] rows = {{"E1", "O1", 100, 40, "A", ""}, {"E2", "O2", 50, 50, "A", "C"}, {"E1", "O3", 10, 10, "B", ""},
            {"E1", "O1", 100, 50, "A", ""}};
        for (Object[] r : rows) {
            TestData.addRow(plan, E, "poentryid", r[0], "pobillno", "PO1", "poentryseq", 1, "originbillentryid", r[1], "chaseqty", r[2],
                "promiseqty", r[3], "suppliercfmstatus", r[4], "purcfmstatus", r[5], "srcbillentryid", "S" + r[1],
                "productmaterial", material.getPkValue());
        }
        SaveServiceHelper.save(new DynamicObject[] {plan});
    }

    private FormView open(boolean feedback) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(CP);
        p.setPkId(plan.getPkValue());
        if (feedback) {
            // The string "feedback" as the custom parameter opens the plan already in feedback
            // mode.
            p.setCustomParam("feedback", "feedback");
        }
        return FormView.open(p);
    }

    private static BigDecimal bd(int n) {
        return new BigDecimal(n);
    }

    private static Object val(FormView v, String field, int row) {
        return v.getModel().getValue(field, row);
    }

    private static String last(FormView v) {
        // Returns null when no tip has been shown, so assertions can compare against an empty
        // history.
        return v.tips.isEmpty() ? null : v.tips.get(v.tips.size() - 1);
    }

    private String statuses() {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject r : BusinessDataServiceHelper.loadSingle(plan.getPkValue(), CP).getDynamicObjectCollection(E)) {
            sb.append(r.getString("suppliercfmstatus"));
        }
        return sb.toString();
    }

    /** A plan of two open rows on different order rows. */
    private void twoRowPlan() {
        // Reassigns the plan field, so later open() and statuses() calls use CP2; its rows sit on
        // different order rows, so no shared-row prompt arises.
        plan = TestData.create(CP, "billno", "CP2", "bizpartner", partner.getPkValue());
        for (String k : new String[] {"1", "2"}) {
            TestData.addRow(plan, E, "poentryid", "E" + k, "originbillentryid", k, "chaseqty", 5, "promiseqty", 5, "suppliercfmstatus", "A");
        }
        SaveServiceHelper.save(new DynamicObject[] {plan});
    }

    private static boolean inMode(FormView v) {
        // Feedback mode is recognised by the button swap: confirm-feedback shown and feedback
        // hidden.
        return v.isVisible("bar_comfirmfeedback") && !v.isVisible("bar_feedback");
    }

    @Test
    void openingAndFeedbackMode() {
        DynamicObject other = TestData.save("bd_bizpartner", "number", "P2");
        // A plan owned by partner P2 does not open and carries the cancel message instead.
        FormView foreign = FormView.openBill(CP, TestData.save(CP, "billno", "X", "bizpartner", other.getPkValue()).getPkValue());
        assertFalse(foreign.isOpened());
        assertEquals("\u6570\u636e\u4e0d\u5b58\u5728\u6216\u4e0d\u6ee1\u8db3\u5904\u7406\u6761\u4ef6\u3002", foreign.getCancelMessage());

        FormView v = open(true);
        assertTrue(inMode(v));
        // Rows still awaiting supplier confirmation (A) are editable, including row 1 that was
        // returned; the confirmed row 2 is locked.
        assertTrue(v.isEnabled("promiseqty", 0) && v.isEnabled("supplierremark", 1) && v.isEnabled("promisedate", 3));
        assertFalse(v.isEnabled("promiseqty", 2));
        assertEquals(12, ((EntryGrid) v.getControl(E)).getCellStyles().size());
        // Leaving through return-feedback drops the unsaved edit, so row 0 shows its stored 40
        // again and is locked.
        v.setValue("promiseqty", bd(1), 0);
        v.clickItem("bar_returnfeedback");
        assertFalse(inMode(v) || v.isEnabled("promiseqty", 0));
        assertEquals(bd(40), val(v, "promiseqty", 0));

        // Without the parameter the plan opens locked; bar_feedback switches it into the mode.
        FormView plain = open(false);
        assertFalse(inMode(plain) || plain.isEnabled("promiseqty", 0));
        plain.clickItem("bar_feedback");
        assertTrue(inMode(plain) && plain.isEnabled("promiseqty", 0));
    }

    @Test
    void theOrdersDeliveryPlanFollowsTheClickedRow() {
        FormView v = open(false);
        // Filling the delivery plan sub-entry on load does not mark the model as changed.
        assertFalse(v.getModel().getDataChanged());
        assertEquals(2, v.getModel().getEntryRowCount("materialentry_deliver"));
        assertEquals("first", val(v, "plancomment", 0));
        // Clicking row 1 (order row E2) replaces the sub-entry with E2's single line of 9, still
        // without dirtying the model.
        v.clickRow(E, 1);
        assertEquals(1, v.getModel().getEntryRowCount("materialentry_deliver"));
        assertEquals(bd(9), val(v, "planqty", 0));
        assertFalse(v.getModel().getDataChanged());
    }

    @Test
    void confirmingFeedback() {
        FormView v = open(true);
        // An empty selection only produces a tip.
        v.selectRows(E);
        v.clickItem("bar_comfirmfeedback");
        assertEquals("\u8bf7\u9009\u4e2d\u5206\u5f55\u518d\u786e\u8ba4\u53cd\u9988\u3002", last(v));
        // With row 3 at 70, rows 1 and 4 (1-based), both on origin O1, total 110 against chaseqty
        // 100; the message is filled with "1,4" and nothing is confirmed.
        v.setValue("promiseqty", bd(70), 3);
        v.clickItem("bar_comfirmfeedback");
        assertEquals(ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u786e\u8ba4\u5230\u8d27\u6570\u91cf\u4e4b\u548c\u4e0d\u80fd\u8d85\u8fc7\u8ffd\u6599\u6570\u91cf\u3002", "ScpChasingPlanEditPlugin_2", "scm-scp-formplugin", "1,4") + SEP, last(v));
        assertEquals("AABA", statuses());

        // row 3 shares order row E1 with the selected row 0: Yes saves and confirms both
        v.setValue("promiseqty", bd(60), 3);
        // At 60 the O1 total is 100; confirming row 0 raises a Yes/No prompt whose detail names
        // row 4 and PO1, because row 3 shares order row E1.
        v.selectRows(E, 0);
        v.clickItem("bar_comfirmfeedback");
        FormView.Confirm c = v.confirms.get(0);
        assertEquals("\u5173\u8054\u76f8\u540c\u8ba2\u5355\u5206\u5f55\u7684\u884c\u5c06\u81ea\u52a8\u4e00\u8d77\u786e\u8ba4\u3002", c.message);
        assertEquals(MessageBoxOptions.YesNo, c.options);
        assertTrue(c.detail.contains("4") && c.detail.contains("PO1"));
        // Yes saves the edit and confirms rows 0 and 3 together; row 2 was already B, giving BABB,
        // and feedback mode ends.
        v.answerConfirm(true);
        assertEquals("BABB", statuses());
        assertEquals(bd(60), val(v, "promiseqty", 3));
        assertFalse(inMode(v));

        // no shared open row: the selected row alone, after a validate-only run
        twoRowPlan();
        AtomicInteger runs = new AtomicInteger();
        // The stub validator only counts runs; two runs means a validate-only pass precedes the
        // real confirmation.
        OperationServiceHelper.setValidator(CP, "comfirmfeedback", (o, r) -> runs.incrementAndGet());
        FormView w = open(true);
        w.selectRows(E, 1);
        w.clickItem("bar_comfirmfeedback");
        assertEquals(2, runs.get());
        assertEquals("AB", statuses());
        assertFalse(inMode(w));
    }

    @Test
    void warningsAndErrorsOfTheConfirmation() {
        Map<String, ErrorLevel> levels = new HashMap<>();
        // On every run the validator adds one error per entry in levels, so entries added later in
        // the test change later runs.
        OperationServiceHelper.setValidator(CP, "comfirmfeedback", (o, r) -> levels.forEach((m, l) -> r.addErrorInfo(new OperateErrorInfo(m, l, o.getPkValue()))));
        levels.put("warn", ErrorLevel.Warning);
        FormView s = open(true);
        s.selectRows(E, 0);
        s.clickItem("bar_comfirmfeedback");
        // The first Yes answers the shared-row prompt; the second accepts the warnings.
        s.answerConfirm(true); // row 3 shares row 0's order row
        s.answerConfirm(true); // the warnings
        assertEquals("BABB", statuses());
        twoRowPlan();
        FormView v = open(true);
        v.selectRows(E, 1);
        v.clickItem("bar_comfirmfeedback");
        // A warning alone stops for a confirm whose detail lists the warning text, and the view
        // stays in feedback mode until it is answered.
        assertEquals("\u6709\u8b66\u544a\u6d88\u606f\u9700\u8981\u60a8\u786e\u8ba4\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", v.confirms.get(0).message);
        assertEquals("warn" + SEP, v.confirms.get(0).detail);
        assertTrue(inMode(v));
        v.answerConfirm(true);
        assertEquals("AB", statuses());
        assertFalse(inMode(v));

        // Once an Error-level entry exists, no prompt appears: all messages go to a tip, feedback
        // mode ends and the stored statuses stay AB.
        levels.put("bad", ErrorLevel.Error);
        FormView w = open(true);
        w.selectRows(E, 1);
        w.clickItem("bar_comfirmfeedback");
        assertTrue(w.confirms.isEmpty());
        assertEquals("bad" + SEP + "warn" + SEP, last(w));
        assertFalse(inMode(w));
        assertEquals("AB", statuses());
    }

    @Test
    void splittingARow() {
        FormView v = open(false);
        // Splitting needs exactly one selected row.
        v.selectRows(E, 0, 1);
        v.clickItem("splitrow");
        assertEquals("\u8bf7\u9009\u4e2d\u4e00\u884c\u518d\u8fdb\u884c\u64cd\u4f5c\u3002", last(v));
        // Row 2 is already confirmed, so splitting it is refused and no dialog opens.
        v.selectRows(E, 2);
        v.clickItem("splitrow");
        assertEquals("\u53ea\u6709\u786e\u8ba4\u72b6\u6001=\u5f85\u786e\u8ba4\u6216\u8005\u4f01\u4e1a\u786e\u8ba4\u72b6\u6001=\u5df2\u6253\u56de\u7684\u6570\u636e\uff0c\u624d\u5141\u8bb8\u64cd\u4f5c\u3002", last(v));
        assertTrue(v.shownForms.isEmpty());
        v.selectRows(E, 0);
        v.clickItem("splitrow");
        // The split dialog opens modally and receives the bill key, entry key, selected row index
        // and this page id in its param map.
        FormShowParameter p = v.shownForms.get(0);
        Map<String, Object> param = (Map<String, Object>) p.getCustomParam("param");
        assertEquals(Arrays.asList("pbd_splitrow_param", ShowType.Modal, CP, E, 0, v.getPageId()), Arrays.asList(p.getFormId(),
            p.getOpenStyle().getShowType(), param.get("billkey"), param.get("entrykey"), param.get("selectrowindex"), param.get("pageId")));

        // A row count of 1001 is out of range and only gives a tip; 3 is accepted.
        param.put("createtype", "1");
        param.put("rowcount", 1001);
        v.closeShown(0, param);
        assertEquals("\u62c6\u5206\u884c\u6570\u5fc5\u987b\u4e3a2\u52301000\u884c\u3002", last(v));
        param.put("rowcount", 3);
        v.closeShown(0, param);
        // Splitting one row into three adds two rows: 4 + 2 = 6.
        assertEquals(6, v.getModel().getEntryRowCount(E));
        Set<Object> ids = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            DynamicObject r = v.getModel().getEntryRowEntity(E, i);
            // The promised 40 splits as 14, 13 and 13, with the remainder going to the first row;
            // every part copies the product material.
            assertEquals(bd(i == 0 ? 14 : 13), r.getBigDecimal("promiseqty"));
            assertEquals(plan.getDynamicObjectCollection(E).get(0).get("productmaterial_id"), r.get("productmaterial_id"));
            ids.add(r.get("srcbillentryid"));
        }
        // Each part gets its own srcbillentryid, and the first keeps the original SO1.
        assertTrue(ids.size() == 3 && ids.contains("SO1"));
        // After a split the plan is in feedback mode.
        assertTrue(inMode(v));

        // Row 5 is the former row 3; with its quantity at 0.00 the split reports an error and adds
        // no rows.
        v.setValue("promiseqty", new BigDecimal("0.00"), 5);
        param.put("selectrowindex", 5);
        param.put("rowcount", 2);
        v.closeShown(0, param);
        assertEquals("选中的行未填写数量, 拆分行数量金额等字段无法计算。", v.errors.get(0));
        assertEquals(6, v.getModel().getEntryRowCount(E));
    }
}
