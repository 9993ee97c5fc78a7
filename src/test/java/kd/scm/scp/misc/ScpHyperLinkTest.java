/*
 * Checks that clicking the srcbillno hyperlink on a delivery schedule's material grid opens the
 * numbered bill read-only in a new main tab. It also checks that nothing opens when the number
 * matches no saved bill, when the cell is empty, or when no entity key was passed. SourceLink
 * supplies the base plug-in's two hooks, the clicked cell value and the target entity key. The
 * open helper starts a view with SourceLink as its only plug-in. setUp saves order PO1 and a
 * schedule whose three rows reference PO1, a PO9 that is never saved, and nothing.
 */
package kd.scm.scp.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.EventObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.scp.TestData;
import kd.scm.scp.formplugin.edit.ScpHyperLinkEditPlugin;

class ScpHyperLinkTest {

    /** A bill plug-in on the schedule's material grid: srcbillno links to the bill of the entity in custom param "entitykey". */
    public static class SourceLink extends ScpHyperLinkEditPlugin {
        @Override
        public void registerListener(EventObject e) {
            // The base registration runs first; then this plug-in subscribes to hyperlink clicks
            // on the materialentry grid, without which a click would reach no handler here.
            super.registerListener(e);
            ((EntryGrid) getView().getControl("materialentry")).addHyperClickListener(this);
        }

        @Override
        protected Object getBillno(String fieldName, EntryGrid entryGrid) {
            // Reads the clicked field from the grid's current row, so it relies on the click
            // having made that row current; for row 0 this yields "PO1".
            return getModel().getValue(fieldName, getModel().getEntryCurrentRowIndex(entryGrid.getEntryKey()));
        }

        @Override
        protected String getEntityKey() {
            // Yields null when the custom param is absent, as with open(null), and the test
            // expects no form to open in that case.
            return (String) getView().getFormShowParameter().getCustomParam("entitykey");
        }
    }

    private DynamicObject order;
    private DynamicObject schedule;

    @BeforeEach
    void setUp() {
        TestData.resetWithPartner();
        order = TestData.save("scp_order", "billno", "PO1");
        schedule = TestData.create("scp_scheduledelivery", "billno", "DS1");
        TestData.addRow(schedule, "materialentry", "srcbillno", "PO1");
        TestData.addRow(schedule, "materialentry", "srcbillno", "PO9");
        TestData.addRow(schedule, "materialentry");
        SaveServiceHelper.save(new DynamicObject[] {schedule});
    }

    private FormView open(String entityKey) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("scp_scheduledelivery");
        p.setPkId(schedule.getPkValue());
        // A null key leaves the param out entirely rather than storing a null value.
        if (entityKey != null) {
            p.getCustomParams().put("entitykey", entityKey);
        }
        // The instance initializer calls start() so the view is already started with SourceLink
        // loaded when open returns.
        return new FormView(p, "scp_scheduledelivery", Collections.singletonList(SourceLink.class.getName())) {
            {
                start();
            }
        };
    }

    @Test
    void clickOpensTheNumberedBillReadOnlyInANewTabElseNothing() {
        // Rows 1 (unsaved PO9) and 2 (empty) and a view without an entity key must all open
        // nothing, which the assertion below checks before any successful click.
        FormView v = open("scp_order");
        v.clickHyperLink("materialentry", "srcbillno", 1);
        v.clickHyperLink("materialentry", "srcbillno", 2);
        FormView noEntity = open(null);
        noEntity.clickHyperLink("materialentry", "srcbillno", 0);
        assertTrue(v.shownForms.isEmpty() && noEntity.shownForms.isEmpty());

        // Row 0 holds PO1, which exists, so exactly one form is shown: scp_order with the order's
        // pk, VIEW status and a new main tab.
        v.clickHyperLink("materialentry", "srcbillno", 0);
        BillShowParameter shown = (BillShowParameter) v.shownForms.get(0);
        assertEquals("scp_order", shown.getFormId());
        assertEquals(order.getPkValue(), shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
    }
}
