/*
 * Checks how the scp_order form sets its toolbar, required fields, panels and editable cells from
 * cfmstatus, business type, channel and the uploadfile or execprogress flags. It also checks how
 * agreement, the confirm buttons and the execution-progress switch move that state afterwards.
 * Most assertions compare the bar string of three enabled flags, for example "falsefalsetrue" when
 * only unconfirm is available.
 */
package kd.scm.scp.order;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.scp.TestData;
import org.junit.jupiter.api.Test;

/** Purchase order toolbar: opening, confirming, execution progress. */
class ScpOrderToolbarTest {

    /**
     * When customParam is given it is set to TRUE as a flag such as uploadfile or execprogress;
     * null opens the plain bill.
     */
    private static FormView open(DynamicObject order, String customParam) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("scp_order");
        p.setPkId(order.getPkValue());
        if (customParam != null) {
            p.setCustomParam(customParam, Boolean.TRUE);
        }
        return FormView.open(p);
    }

    /**
     * Concatenates the enabled states of confirm, reject and unconfirm in that order, so
     * "truetruefalse" means confirm and reject are enabled and unconfirm is not.
     */
    private static String bar(FormView v) {
        return "" + v.isEnabled("bar_confirm") + v.isEnabled("bar_reject") + v.isEnabled("bar_unconfirm");
    }

    /**
     * Casts the control to Container, so key must name a panel or field set.
     */
    private static boolean collapsed(FormView v, String key) {
        return ((Container) v.getControl(key)).isCollapse();
    }

    @Test
    void openingSetsToolbarByStatusTypeAndChannel() {
        // An unconfirmed order of type 110 on the self channel opens without marking the model
        // changed. Confirm and reject are allowed, material is required, push and acceptance apply
        // are shown, row 0's promiseday is editable, the execution buttons are hidden and the
        // status panel stays expanded.
        DynamicObject order = OrderSeed.order("A", "110", "", "acceptance");
        OrderSeed.channel("self");
        FormView v = open(order, null);
        assertFalse(v.getModel().getDataChanged());
        assertEquals("truetruefalse", bar(v));
        assertTrue(((FieldEdit) v.getControl("material")).isMustInput());
        assertTrue(v.isVisible("bar_push") && v.isVisible("bar_acceptapply"));
        assertTrue(v.isEnabled("promiseday", 0));
        assertFalse(v.isVisible("bar_execsche") || v.isVisible("bar_cancelexec"));
        assertFalse(collapsed(v, "pl_status"));

        // At cfmstatus "B" with type 150, only unconfirm is enabled, material is optional, and
        // push is hidden while acceptance apply stays visible.
        order = OrderSeed.order("B", "150", "acceptance");
        OrderSeed.channel("self");
        v = open(order, null);
        assertEquals("falsefalsetrue", bar(v));
        assertFalse(((FieldEdit) v.getControl("material")).isMustInput());
        assertFalse(v.isVisible("bar_push"));
        assertTrue(v.isVisible("bar_acceptapply"));

        // cfmstatus "C" without type or channel enables none of the three buttons, shows push and
        // hides acceptance apply.
        v = open(OrderSeed.order("C", null, "acceptance"), null);
        assertEquals("falsefalsefalse", bar(v));
        assertTrue(v.isVisible("bar_push"));
        assertFalse(v.isVisible("bar_acceptapply"));
    }

    @Test
    void uploadLayoutOnFirstBindingOnly() {
        // The uploadfile flag collapses base info, expands the attachment set and hides
        // support_page only on first binding. A refresh binds again and restores the usual layout.
        FormView v = open(OrderSeed.order("A", null, ""), "uploadfile");
        assertTrue(collapsed(v, "pl_baseinfo") && !collapsed(v, "fs_attachment") && !v.isVisible("support_page"));
        v.invokeOperation("refresh");
        assertTrue(!collapsed(v, "pl_baseinfo") && collapsed(v, "fs_attachment") && v.isVisible("support_page"));
    }

    @Test
    void agreeAndConfirmMoveTheToolbar() {
        DynamicObject order = OrderSeed.order("A", null, "");
        FormView v = open(order, null);
        // agreeorder stores "B" and leaves only unconfirm enabled. The toolbar then follows each
        // click: unconfirm brings back confirm and reject, reject disables all three, and confirm
        // enables unconfirm only.
        v.invokeOperation("agreeorder");
        assertEquals("falsefalsetrue", bar(v));
        assertEquals("B", OrderSeed.stored(order, "cfmstatus"));
        v.clickItem("bar_unconfirm");
        assertEquals("truetruefalse", bar(v));
        v.clickItem("bar_reject");
        assertEquals("falsefalsefalse", bar(v));
        v.clickItem("bar_confirm");
        assertEquals("falsefalsetrue", bar(v));
        assertEquals("B", OrderSeed.stored(order, "cfmstatus"));
    }

    @Test
    void agreeWithWarningsAsksAndErrorsShowOneTip() {
        DynamicObject order = OrderSeed.order("A", null, "");
        // A validator warning makes agreement stop at a Yes/No prompt with W1 in its detail, and
        // the status changes only after Yes.
        OperationServiceHelper.setValidator("scp_order", "agreeorder",
            (bill, r) -> r.addErrorInfo(new OperateErrorInfo("W1", ErrorLevel.Warning, bill.getPkValue())));
        FormView v = open(order, null);
        v.invokeOperation("agreeorder");
        assertEquals("A", OrderSeed.stored(order, "cfmstatus"));
        FormView.Confirm c = v.confirms.get(0);
        assertEquals("有警告消息需要您确认，是否继续？", c.message);
        assertEquals(MessageBoxOptions.YesNo, c.options);
        assertTrue(c.detail.contains("W1"));
        v.answerConfirm(true);
        assertEquals("B", OrderSeed.stored(order, "cfmstatus"));

        order = OrderSeed.order("A", null, "");
        // With an error among the results nothing is asked. A single tip lists E1 before W1,
        // separated by whitespace, and the status stays "A".
        OperationServiceHelper.setValidator("scp_order", "agreeorder", (bill, r) -> {
            r.addErrorInfo(new OperateErrorInfo("W1", ErrorLevel.Warning, bill.getPkValue()));
            r.addErrorInfo(new OperateErrorInfo("E1", ErrorLevel.Error, bill.getPkValue()));
        });
        v = open(order, null);
        v.invokeOperation("agreeorder");
        assertEquals(1, v.tips.size());
        assertTrue(v.tips.get(0).matches("(?s)E1\\s+W1\\s*"), v.tips.get(0));
        assertEquals("A", OrderSeed.stored(order, "cfmstatus"));
    }

    @Test
    void executionProgressMode() {
        DynamicObject order = OrderSeed.order("B", null, "");
        // Two more rows, at entrystatus "B" and "A", make three in total. In execution-progress
        // mode the execution buttons replace confirm and push, row 0's executeschedule and row 2's
        // executesdate are editable but row 1's scheduledetail is not, focus starts on row 0's
        // executeschedule, and six cells are styled.
        TestData.addRow(order, "materialentry", "qty", BigDecimal.ONE, "entrystatus", "B");
        TestData.addRow(order, "materialentry", "qty", BigDecimal.ONE, "entrystatus", "A");
        SaveServiceHelper.save(new DynamicObject[] {order});
        FormView v = open(order, "execprogress");
        assertTrue(v.isVisible("bar_execsche") && v.isVisible("bar_cancelexec"));
        assertFalse(v.isVisible("bar_confirm") || v.isVisible("bar_push"));
        assertTrue(v.isEnabled("executeschedule", 0) && v.isEnabled("executesdate", 2));
        assertFalse(v.isEnabled("scheduledetail", 1));
        EntryGrid grid = v.getControl("materialentry");
        assertEquals(0, grid.getFocusRow());
        assertEquals("executeschedule", grid.getFocusField());
        assertEquals(6, grid.getCellStyles().size());
        assertEquals("#FFFACD", grid.getCellStyles().get(0).getBackColor());

        // Editing a row keeps the mode. bar_execsche then leaves it, restoring confirm and keeping
        // the edited value, and the execprogress operation enters the mode again.
        v.setValue("scheduledetail", "half done", 2);
        assertTrue(v.isVisible("bar_execsche") && !v.isVisible("bar_confirm") && v.isEnabled("executeschedule", 2));

        v.clickItem("bar_execsche");
        assertFalse(v.isVisible("bar_execsche") || v.isVisible("bar_cancelexec") || v.isEnabled("executeschedule", 0));
        assertTrue(v.isVisible("bar_confirm"));
        assertEquals("half done", v.getModel().getValue("scheduledetail", 2));

        v.invokeOperation("execprogress");
        assertTrue(v.isVisible("bar_cancelexec") && !v.isVisible("bar_confirm") && v.isEnabled("executeschedule", 0));
    }
}
