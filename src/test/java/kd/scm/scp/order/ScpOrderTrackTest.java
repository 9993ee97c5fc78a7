/*
 * Checks the three track-down operations of a purchase order against bills linked below it in the
 * store. With no links each operation gives a tip. A single linked bill opens as a bill form,
 * several open as a list in a new main tab, and outbound bills are only opened when their
 * tarbilltype is "1".
 */
package kd.scm.scp.order;

import static org.junit.jupiter.api.Assertions.*;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.MemoryStore;
import kd.scm.scp.TestData;
import org.junit.jupiter.api.Test;

/** Purchase order: tracking the downstream bills. */
class ScpOrderTrackTest {

    /**
     * Saves a bill numbered D1, with tarbilltype when one is given, and records it in the store as
     * linked below the order.
     */
    private static void link(DynamicObject order, String entity, String tarbilltype) {
        DynamicObject bill = tarbilltype == null ? TestData.save(entity, "billno", "D1")
            : TestData.save(entity, "billno", "D1", "tarbilltype", tarbilltype);
        MemoryStore.addLink("scp_order", (Long) order.getPkValue(), entity, (Long) bill.getPkValue());
    }

    @Test
    void trackDownOpensLinkedBillsOfTheirType() {
        DynamicObject order = OrderSeed.order("B", null, "");
        FormView v = FormView.openBill("scp_order", order.getPkValue());
        for (String op : new String[] {"saltrackdown", "acceptapplytrackdown", "deliverytrackdown"}) {
            v.invokeOperation(op);
        }
        // With no links, each of the three operations gives the no-linked-data tip.
        assertEquals(3, v.tips.size());
        assertEquals("没有关联数据。", v.tips.get(0));

        link(order, "scp_saloutstock", "2");
        link(order, "scp_accept_apply", "2");
        link(order, "scp_accept_apply", "2");
        link(order, "scp_scheduledelivery", null);
        // Only outbound bills of tarbilltype "2" are linked, so sales tracking adds a tip and
        // opens nothing.
        v.invokeOperation("saltrackdown");
        assertEquals(4, v.tips.size());
        assertTrue(v.shownForms.isEmpty());

        // Two linked acceptance applies open as a list in a new main tab.
        v.invokeOperation("acceptapplytrackdown");
        ListShowParameter list = (ListShowParameter) v.shownForms.get(0);
        assertEquals("scp_accept_apply", list.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, list.getOpenStyle().getShowType());

        // A single delivery schedule opens as a bill form, also in a new main tab.
        v.invokeOperation("deliverytrackdown");
        BillShowParameter bill = (BillShowParameter) v.shownForms.get(1);
        assertEquals("scp_scheduledelivery", bill.getFormId());
        assertEquals(ShowType.MainNewTabPage, bill.getOpenStyle().getShowType());

        // A linked outbound bill of tarbilltype "1" is then opened without a further tip.
        link(order, "scp_saloutstock", "1");
        v.invokeOperation("saltrackdown");
        assertEquals("scp_saloutstock", v.shownForms.get(2).getFormId());
        assertEquals(4, v.tips.size());
    }
}
