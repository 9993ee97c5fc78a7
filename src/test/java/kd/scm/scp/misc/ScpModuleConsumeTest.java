/*
 * Exercises the module-consume bill against a saved purchase order whose first material row has
 * two sub-rows, each due 10 box. Box converts 12:1 to the base unit pcs. The bill helper builds
 * consume bills whose sub-rows point at those order sub-rows. The tests cover how negative
 * short-return quantities are shown and the cap on a short return. They also cover the
 * over-consumption confirm on submit, which writes back trimmed quantities and creates an over
 * bill of consumetype "1", and the revoke button. Results are read back through the view model and
 * BusinessDataServiceHelper.
 */
package kd.scm.scp.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.MessageBoxOptions;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.scm.scp.TestData;

class ScpModuleConsumeTest {
    private static final String MC = "scp_moduleconsume";
    /**
     * Primary key of material SM1, used both as the order's material and as every sub-material.
     */
    private Object material;
    /**
     * The saved order; consume bills link to its first material row and to its sub-rows by pk.
     */
    private DynamicObject order;

    @BeforeEach
    void setUp() {
        TestData.resetWithPartner();
        Object pcs = TestData.save("bd_measureunits", "number", "pcs", "precision", 2).getPkValue();
        material = TestData.save("bd_material", "number", "SM1", "name", "Sub", "baseunit", pcs).getPkValue();
        Object box = TestData.save("bd_measureunits", "number", "box", "precision", 2).getPkValue();
        // One box equals 12 pcs (numerator 12, denominator 1), so a quantity of 10 box gives a
        // base quantity of 120 and 6 box gives 72.
        TestData.save("bd_measureunitconv", "material", material, "srcunit", box, "desunit", pcs, "numerator", 12, "denominator", 1);
        order = TestData.create("scp_order", "billno", "PO1");
        DynamicObject row = TestData.addRow(order, "materialentry", "material", material);
        // Two identical sub-rows, each due 10, so a consume bill can reference index 0 or 1.
        for (int i = 0; i < 2; i++) {
            TestData.addRow(row, "subentryentity", "submaterial", material, "subunit", box, "subbasicunit", pcs, "subqty", 10);
        }
        SaveServiceHelper.save(new DynamicObject[] {order});
    }

    private static DynamicObjectCollection subs(DynamicObject bill, int row) {
        return bill.getDynamicObjectCollection("materialentry").get(row).getDynamicObjectCollection("subentryentity");
    }

    /** Sub-rows: {order sub-row index, qty, overissuecontrl, isbackflush}. */
    private DynamicObject bill(String type, String status, Object[]... rows) {
        // Every bill gets one material row linked by srcbillid and srcbillentryid to the order's
        // first row; the sub-rows then link by the string form of an order sub-row pk.
        DynamicObject bill = TestData.create(MC, "consumetype", type, "billstatus", status);
        DynamicObject row = TestData.addRow(bill, "materialentry", "material", material, "srcbillid", order.getPkValue(),
                "srcbillentryid", order.getDynamicObjectCollection("materialentry").get(0).getPkValue());
        for (Object[] s : rows) {
            // s[0] is cast to Integer, so the index must be an int literal, or the cast fails.
            DynamicObject src = subs(order, 0).get((Integer) s[0]);
            // subcurrconbaseqty is seeded equal to the quantity, not converted, so any base value
            // the tests check as converted comes from the form.
            TestData.addRow(row, "subentryentity", "submaterial", material, "subunit", src.get("subunit"),
                    "subbasicunit", src.get("subbasicunit"), "subsrcbillentryid", String.valueOf(src.getPkValue()),
                    "subcurrconqty", s[1], "subcurrconbaseqty", s[1], "overissuecontrl", s[2], "isbackflush", s[3]);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    private static void dec(int expected, Object actual) {
        // Compares ignoring scale, so 3 matches 3.00; a non-BigDecimal actual fails with
        // ClassCastException.
        assertEquals(new BigDecimal(expected).stripTrailingZeros(), ((BigDecimal) actual).stripTrailingZeros());
    }

    @Test
    void shortReturnShowsAbsoluteValuesOnEveryMaterialRowUnchanged() {
        // Consumetype "2" is a short return; the sub-row stores -3.
        DynamicObject bill = bill("2", "A", new Object[] {0, -3, "A", "A"});
        // A second material row with no source link, stored as -5 with base -60.
        TestData.addRow(TestData.addRow(bill, "materialentry", "material", material), "subentryentity",
                "subcurrconqty", -5, "subcurrconbaseqty", -60);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        FormView v = FormView.openBill(MC, bill.getPkValue());
        DynamicObject shown = v.getModel().getDataEntity(true);
        // The form shows the absolute values 3 and 5, and the model is not flagged as changed, so
        // this display conversion is not treated as an edit.
        dec(3, subs(shown, 0).get(0).get("subcurrconqty"));
        dec(5, subs(shown, 1).get(0).get("subcurrconqty"));
        assertFalse(v.getModel().getDataChanged());
    }

    @Test
    void shortReturnAboveConsumedIsPutBackAndQtySetsBaseQty() {
        // An audited normal consume of 10 against sub-row 0 sets the already-consumed amount that
        // caps the short return.
        bill("0", "C", new Object[] {0, 10, "A", "A"});
        FormView v = FormView.openBill(MC, bill("2", "A", new Object[] {0, -4, "A", "A"}).getPkValue());
        v.selectRows("materialentry", 0);
        // 12 exceeds the 10 consumed, so the tip is shown and the value reverts to its previous 4.
        v.setValue("subcurrconqty", new BigDecimal(12), 0);
        assertEquals("用料短耗退回“本次消耗数量”应小于等于“已消耗数量”。", v.tips.get(0));
        dec(4, v.getModel().getValue("subcurrconqty", 0));
        // 10 equals the consumed amount, so no second tip appears and the base becomes 10 × 12 =
        // 120.
        v.setValue("subcurrconqty", new BigDecimal(10), 0);
        assertEquals(1, v.tips.size());
        dec(120, v.getModel().getValue("subcurrconbaseqty", 0));
    }

    @Test
    void overConsumedSubmitAsksThenWritesBackSubmitsAndMakesOverBill() {
        // An audited consume of 4 with overissuecontrl "B" on sub-row 0.
        bill("0", "C", new Object[] {0, 4, "B", "A"});
        // order sub-row 0: 10 due, 4 consumed, 9 entered; sub-row 1 is over too but its rows are not controlled
        Object pk = bill("0", "A", new Object[] {0, 9, "B", "A"}, new Object[] {1, 15, "A", "A"}, new Object[] {1, 0, "B", "B"})
                .getPkValue();
        FormView v = FormView.openBill(MC, pk);
        // Submit asks a Yes/No question; the detail reports an over quantity of 3 = 4 + 9 − 10 for
        // sub-row 0 only.
        v.invokeOperation("submit");
        FormView.Confirm c = v.confirms.get(0);
        assertEquals("用料清单存在超耗的物料，是否生成超耗单？", c.message);
        assertEquals(MessageBoxOptions.YesNo, c.options);
        assertEquals("第1行物料“SM1 Sub”的第1行用料“SM1 Sub”存在超耗数量“3”。", c.detail.trim());
        // Answering No leaves the bill unsubmitted in status A.
        v.answerConfirm(false);
        assertEquals("A", BusinessDataServiceHelper.loadSingle(pk, MC).getString("billstatus"));
        // A validator that fails every submit shows that answering Yes creates no over bill when
        // the submit itself fails.
        OperationServiceHelper.setValidator(MC, "submit", (b, r) -> r.addErrorInfo(new OperateErrorInfo("E", ErrorLevel.Error, b.getPkValue())));
        v.invokeOperation("submit");
        v.answerConfirm(true);
        assertEquals(0, BusinessDataServiceHelper.load(MC, "id", new QFilter("consumetype", "=", "1").toArray()).length);
        // Clears the failing validator so the next submit can pass.
        MemoryStore.VALIDATORS.clear();

        v = FormView.openBill(MC, pk);
        v.invokeOperation("submit");
        // With a passing submit and Yes, the first sub-row is trimmed to 6 = 10 − 4 with base 72 =
        // 6 × 12, while the uncontrolled sub-row keeps 15.
        v.answerConfirm(true);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, MC);
        assertEquals("B", stored.getString("billstatus"));
        dec(6, subs(stored, 0).get(0).get("subcurrconqty"));
        dec(72, subs(stored, 0).get(0).get("subcurrconbaseqty"));
        dec(15, subs(stored, 0).get(1).get("subcurrconqty"));
        DynamicObject[] over = BusinessDataServiceHelper.load(MC, "id", new QFilter("consumetype", "=", "1").toArray());
        // Exactly one over bill with one sub-row, linked to order sub-row 0 and holding the 3
        // over; the zero-quantity "B" row adds nothing.
        assertEquals(1, over.length);
        assertEquals(1, subs(over[0], 0).size());
        assertEquals(subs(order, 0).get(0).getPkValue().toString(), subs(over[0], 0).get(0).getString("subsrcbillentryid"));
        dec(3, subs(over[0], 0).get(0).get("subcurrconqty"));
    }

    @Test
    void revokeUnauditsAnAuditedBillElseUnsubmits() {
        FormView audited = FormView.openBill(MC, bill("0", "C").getPkValue());
        // An audited bill goes back to A in the open view, while a submitted bill goes back to A
        // in stored data.
        audited.clickItem("bar_revoke");
        assertEquals("A", audited.getModel().getValue("billstatus"));
        Object pk = bill("1", "B").getPkValue();
        FormView.openBill(MC, pk).clickItem("bar_revoke");
        assertEquals("A", BusinessDataServiceHelper.loadSingle(pk, MC).getString("billstatus"));
    }
}
