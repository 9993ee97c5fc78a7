/*
 * Checks how a confirmed purchase order pushes a module-consumption bill (scp_moduleconsume) from
 * the sub-rows of its first material row. With a joint channel set, a registered
 * manualautocreatemodulelist handler first rewrites the stored module list, and the form reloads
 * the order and asks before pushing. Without a channel, the push either does nothing, reports no
 * data, stops because the sub-row is already consumed, or makes a short-consumption bill by rule.
 */
package kd.scm.scp.order;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxOptions;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper.SceneHandler;
import kd.scm.scp.TestData;
import org.junit.jupiter.api.Test;

/** Purchase order: consumption reporting from the module list. */
class ScpOrderConsumeTest {

    /** An order with one row holding one module-list sub-row of quantity 5. */
    private static DynamicObject order(String cfmstatus, String bizType) {
        DynamicObject order = OrderSeed.order(cfmstatus, bizType, "");
        // The sub-row goes on the first material row, and the save that follows matters because
        // the form loads the order from the store, not from this object.
        TestData.addRow(order.getDynamicObjectCollection("materialentry").get(0), "subentryentity", "subqty", new BigDecimal(5));
        SaveServiceHelper.save(new DynamicObject[] {order});
        return order;
    }

    private static DynamicObject sub(DynamicObject bill) {
        return bill.getDynamicObjectCollection("materialentry").get(0).getDynamicObjectCollection("subentryentity").get(0);
    }

    /**
     * Reloads the pk of the i-th form the view opened, so assertions see the saved consumption
     * bill rather than an in-memory copy.
     */
    private static DynamicObject shownBill(FormView v, int i) {
        return BusinessDataServiceHelper.loadSingle(((BillShowParameter) v.shownForms.get(i)).getPkId(), "scp_moduleconsume");
    }

    @Test
    void jointChannelUpdatesModuleListThenAsksAndPushes() {
        DynamicObject order = order("B", "130");
        OrderSeed.channel("xkcloud");
        // The handler raises the stored sub-row quantity from 5 to 8, so the model assertion below
        // proves the form reloaded the order after calling it.
        MemoryStore.registerService("manualautocreatemodulelist", (SceneHandler) (channel, rows, custom) -> {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "scp_order");
            sub(stored).set("subqty", new BigDecimal(8));
            SaveServiceHelper.save(new DynamicObject[] {stored});
            return null;
        });
        FormView v = FormView.openBill("scp_order", order.getPkValue());
        // The first call does not succeed because it stops at an OK/Cancel prompt, and answering
        // Cancel must open nothing.
        assertFalse(v.invokeOperation("push2moduleconsumegeneral").isSuccess());
        assertEquals("产品的用料信息已更新，确定进行用料消耗汇报？", v.confirms.get(0).message);
        assertEquals(MessageBoxOptions.OKCancel, v.confirms.get(0).options);
        assertEquals(0, new BigDecimal(8).compareTo(sub(v.getModel().getDataEntity()).getBigDecimal("subqty")));
        v.answerConfirm(false);
        assertTrue(v.shownForms.isEmpty());

        // Run again and accepted, the push opens an editable general bill (consumetype "0") whose
        // current consumption is the updated 8, not the seeded 5.
        v.invokeOperation("push2moduleconsumegeneral");
        v.answerConfirm(true);
        DynamicObject made = shownBill(v, 0);
        assertEquals("0", made.getString("consumetype"));
        assertEquals(0, new BigDecimal(8).compareTo(sub(made).getBigDecimal("subcurrconqty")));
        assertEquals(BillOperationStatus.EDIT, ((BillShowParameter) v.shownForms.get(0)).getBillStatus());

        // An order still at cfmstatus "A" is refused with the confirm-first tip even after OK, and
        // no bill opens.
        v = FormView.openBill("scp_order", order("A", "110").getPkValue());
        OrderSeed.channel("xkcloud");
        v.invokeOperation("push2moduleconsumeshort");
        v.answerConfirm(true);
        assertEquals("订单确认后才能操作。", v.tips.get(0));
        assertTrue(v.shownForms.isEmpty());
    }

    @Test
    void withoutChannelCpOmOrderPushesByRule() {
        FormView v = FormView.openBill("scp_order", order("B", "110").getPkValue());
        assertTrue(v.invokeOperation("push2moduleconsumegeneral").isSuccess());
        assertTrue(v.messages.isEmpty() && v.shownForms.isEmpty() && v.confirms.isEmpty());

        // Seeded without the sub-row, the order has nothing to report, so the push posts the
        // no-data message; toString renders the message list in brackets.
        v = FormView.openBill("scp_order", OrderSeed.order("B", "130", "").getPkValue());
        v.invokeOperation("push2moduleconsumegeneral");
        assertEquals("[没有可用料消耗汇报或用料消耗退回的用料信息。]", v.messages.toString());

        DynamicObject order = order("B", "130");
        // A completed general bill already consumes the whole 5 of the sub-row, linked through
        // subsrcbillentryid, so the next general push only tips and opens nothing.
        DynamicObject done = TestData.create("scp_moduleconsume", "billstatus", "C", "consumetype", "0");
        TestData.addRow(TestData.addRow(done, "materialentry"), "subentryentity",
            "subsrcbillentryid", String.valueOf(sub(order).getPkValue()), "subcurrconqty", new BigDecimal(5));
        SaveServiceHelper.save(new DynamicObject[] {done});
        v = FormView.openBill("scp_order", order.getPkValue());
        v.invokeOperation("push2moduleconsumegeneral");
        assertEquals(1, v.tips.size());
        assertTrue(v.shownForms.isEmpty());

        // With this parameter set, the short push reverses what was consumed: 5 consumed gives a
        // consumetype "2" bill with -5.
        TestData.param("eae607fb000143ac", "shortconsumemomentbotp", "77");
        v.invokeOperation("push2moduleconsumeshort");
        DynamicObject made = shownBill(v, 0);
        assertEquals("2", made.getString("consumetype"));
        assertEquals(0, new BigDecimal(-5).compareTo(sub(made).getBigDecimal("subcurrconqty")));
    }
}
