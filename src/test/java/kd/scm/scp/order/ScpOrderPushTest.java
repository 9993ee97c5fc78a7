/*
 * Drives the shipping-related operations of scp_order (push, batchpush, push2, pushdelivery,
 * acceptapplypush, initiatechange) and checks when each is refused, when it first agrees the
 * order, and what it opens. Orders are opened under a list, so tips the form sends to its parent
 * can be read from that list. failAgree makes every agreement fail, which shows which operations
 * agree first. Parameters are switched on through TestData.param under PUR_APP.
 */
package kd.scm.scp.order;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.scp.TestData;
import org.junit.jupiter.api.Test;

/** Purchase order shipping checks, delivery schedules, acceptance and supplier-initiated change. */
class ScpOrderPushTest {

    /**
     * Application key under which the tests set parameters such as supdeliveryschedule and
     * supinitiatechange.
     */
    private static final String PUR_APP = "eae607fb000143ac";
    /**
     * Replaced on every call to open, so list.tips always holds what the most recently opened
     * order form reported to its parent list.
     */
    private ListView list;

    /** Opens the order from its list, which is then the main view. */
    private FormView open(DynamicObject order) {
        list = ListView.openList("scp_order");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("scp_order");
        p.setPkId(order.getPkValue());
        // Making the list the parent page is what routes the form's parent-level tips into
        // list.tips.
        p.setParentPageId(list.getPageId());
        return FormView.open(p);
    }

    /**
     * Seeds an order with the given confirmation and bill status and the given received base
     * quantity on its first material row.
     */
    private static DynamicObject order(String cfmstatus, String billstatus, BigDecimal received) {
        DynamicObject order = OrderSeed.order(cfmstatus, null, "");
        order.set("billstatus", billstatus);
        order.getDynamicObjectCollection("materialentry").get(0).set("sumreceiptbaseqty", received);
        SaveServiceHelper.save(new DynamicObject[] {order});
        return order;
    }

    /**
     * Adds an Error to every agreeorder on scp_order, so any operation that agrees the order first
     * fails and leaves cfmstatus as it was.
     */
    private static void failAgree() {
        OperationServiceHelper.setValidator("scp_order", "agreeorder",
            (bill, r) -> r.addErrorInfo(new OperateErrorInfo("E1", ErrorLevel.Error, bill.getPkValue())));
    }

    @Test
    void pushAgreesAndBatchPushMakesDraftsThatThenStopThePush() {
        DynamicObject order = OrderSeed.order("A", null, "", "");
        FormView v = open(order);
        // Pushing an unconfirmed order agrees it first, moving the stored cfmstatus from "A" to
        // "B".
        assertTrue(v.invokeOperation("push").isSuccess());
        assertEquals("B", OrderSeed.stored(order, "cfmstatus"));

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "scp_order");
        // Row 1 is marked fully received and a third row of 10 is added. Two batch pushes still
        // leave only one draft outbound bill with one material row.
        stored.getDynamicObjectCollection("materialentry").get(1).set("sumreceiptbaseqty", BigDecimal.TEN);
        TestData.addRow(stored, "materialentry", "qty", BigDecimal.TEN, "entrystatus", "B");
        SaveServiceHelper.save(new DynamicObject[] {stored});
        v.invokeOperation("batchpush");
        v.invokeOperation("batchpush"); // the draft holds the row: nothing more
        DynamicObject[] drafts = BusinessDataServiceHelper.load("scp_saloutstock", "id,materialentry",
            new QFilter[] {new QFilter("billstatus", "=", "A")});
        assertEquals(1, drafts.length);
        assertEquals(1, drafts[0].getDynamicObjectCollection("materialentry").size());

        // With that draft present, push2 stops at scp_draftbillconfirm tagged orderPush, whose
        // message quotes the draft's number. Cancel opens nothing more; enter opens the draft
        // read-only.
        assertFalse(v.invokeOperation("push2").isSuccess());
        FormShowParameter confirm = v.shownForms.get(0);
        assertEquals("scp_draftbillconfirm", confirm.getFormId());
        assertEquals("orderPush", confirm.getCustomParam("param"));
        assertTrue(confirm.getCustomParam("message").toString().contains("“SO"));
        v.closeShown(0, "cancel");
        assertEquals(1, v.shownForms.size());
        v.closeShown(0, "enter");
        BillShowParameter draft = (BillShowParameter) v.shownForms.get(1);
        assertEquals("scp_saloutstock", draft.getFormId());
        assertEquals(drafts[0].getPkValue(), draft.getPkId());
        assertEquals(BillOperationStatus.VIEW, draft.getBillStatus());
    }

    @Test
    void draftsOfSelectedRowsOpenAsList() {
        DynamicObject order = OrderSeed.order("B", null, "", "");
        // Two draft outbound bills both point at row 0 through poentryid. Pushing row 1 is
        // unaffected, while pushing row 0 stops and, after enter, opens the drafts as a list
        // rather than as a single bill.
        Long row0 = order.getDynamicObjectCollection("materialentry").get(0).getLong("id");
        for (int i = 0; i < 2; i++) {
            DynamicObject out = TestData.create("scp_saloutstock", "billstatus", "A", "tarbilltype", "1");
            TestData.addRow(out, "materialentry", "poentryid", String.valueOf(row0));
            SaveServiceHelper.save(new DynamicObject[] {out});
        }
        FormView v = open(order);
        v.selectRows("materialentry", 1);
        assertTrue(v.invokeOperation("push").isSuccess());
        assertTrue(v.shownForms.isEmpty());
        v.selectRows("materialentry", 0);
        assertFalse(v.invokeOperation("push").isSuccess());
        v.closeShown(0, "enter");
        assertEquals("scp_saloutstock", ((ListShowParameter) v.shownForms.get(1)).getBillFormId());
    }

    @Test
    void closedUnauditedFullyShippedAndFailedAgreementCancel() {
        // A closed order (billstatus "D") refuses confirm, unconfirm and push. This produces six
        // messages in all, the first being the closed-order text and the second naming PO-1, plus
        // one tip on the parent list, and cfmstatus is unchanged.
        DynamicObject order = order("A", "D", BigDecimal.ZERO);
        FormView v = open(order);
        for (String op : new String[] {"confirm", "unconfirm", "push"}) {
            assertFalse(v.invokeOperation(op).isSuccess(), op);
        }
        assertEquals("已关闭的订单无法进行此操作。", v.messages.get(0));
        assertTrue(v.messages.get(1).contains("PO-1"));
        assertEquals(6, v.messages.size());
        assertEquals("A", OrderSeed.stored(order, "cfmstatus"));
        assertEquals(1, list.tips.size());

        // An order at billstatus "B" also fails the push and likewise leaves one tip on its own
        // new list.
        v = open(order("A", "B", BigDecimal.ZERO));
        assertFalse(v.invokeOperation("push").isSuccess());
        assertEquals(1, list.tips.size());

        // With the first row already received in full (10), the push is refused with the
        // fully-shipped tip.
        v = open(order("B", "C", BigDecimal.TEN));
        assertFalse(v.invokeOperation("push").isSuccess());
        assertEquals("订单已全部发货或者收货，不能再进行“发货”操作。", v.tips.get(0));

        order = order("E", "C", BigDecimal.ZERO);
        // push2 on a cfmstatus "E" order must agree it first, so the failing agreement surfaces E1
        // in a tip and cfmstatus stays "E".
        failAgree();
        v = open(order);
        assertFalse(v.invokeOperation("push2").isSuccess());
        assertTrue(v.tips.get(0).contains("E1"));
        assertEquals("E", OrderSeed.stored(order, "cfmstatus"));
    }

    @Test
    void deliveryScheduleNeedsOrgPermissionAndAgreement() {
        DynamicObject order = OrderSeed.order("A", null, "");
        FormView v = FormView.openBill("scp_order", order.getPkValue());
        // Without supdeliveryschedule the delivery-schedule push is refused with a tip naming the
        // order. Once that parameter is true, the push agrees an "E" order to "B".
        assertFalse(v.invokeOperation("pushdelivery").isSuccess());
        assertEquals("当前采购组织不允许供应商创建交货计划。（采购订单：PO-1）", v.tips.get(0));

        order = OrderSeed.order("E", null, "");
        TestData.param(PUR_APP, "supdeliveryschedule", "true");
        v = FormView.openBill("scp_order", order.getPkValue());
        assertTrue(v.invokeOperation("pushdelivery").isSuccess());
        assertEquals("B", OrderSeed.stored(order, "cfmstatus"));

        order = OrderSeed.order("E", null, "acceptance");
        // The acceptance push also agrees first, so the failing validator makes it fail with E1.
        failAgree();
        v = FormView.openBill("scp_order", order.getPkValue());
        assertFalse(v.invokeOperation("acceptapplypush").isSuccess());
        assertTrue(v.tips.get(0).contains("E1"));
    }

    @Test
    void initiateChangeNeedsPermission() {
        DynamicObject order = OrderSeed.order("B", null, "");
        FormView v = FormView.openBill("scp_order", order.getPkValue());
        // Without supinitiatechange the change fails with one error. Once the parameter is true
        // and a bd_supplier exists for the order's bizpartner, it opens a form carrying billno
        // PO-1.
        assertFalse(v.invokeOperation("initiatechange").isSuccess());
        assertEquals(1, v.errors.size());

        TestData.param(PUR_APP, "supinitiatechange", "true");
        TestData.save("bd_supplier", "number", "S1", "bizpartner", order.getDynamicObject("bizpartner").getPkValue());
        assertTrue(v.invokeOperation("initiatechange").isSuccess());
        assertEquals("PO-1", v.shownForms.get(0).getCustomParam("billno"));
        assertTrue(v.lastShown().isOpened());
    }
}
