/*
 * Tests the scp_claim bill form as a supplier sees it. A claim of another partner cannot be
 * opened. Claim mode adds a new claim row and switches the toolbar. Submitting in claim mode fills
 * and saves that row with status G, while return drops it. History lists the claims that share the
 * bill number. Each test resets the store with a partner and one of its suppliers, and claims are
 * saved with status A and one claimentity row.
 */
package kd.scm.scp.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.scm.scp.TestData;

class ScpClaimTest {
    private static final String CLAIM = "scp_claim";
    private DynamicObject partner;
    private DynamicObject supplier;

    @BeforeEach
    void setUp() {
        partner = TestData.resetWithPartner();
        supplier = TestData.save("bd_supplier", "number", "S1", "bizpartner", partner.getPkValue());
    }

    /**
     * Saves a claim in cfmstatus A with one claimentity row, so a new row in claim mode makes two.
     */
    private Object claim(String billno, Object bizpartner) {
        DynamicObject bill = TestData.create(CLAIM, "billno", billno, "cfmstatus", "A", "claimstatement", "damaged",
                "bizpartner", bizpartner, "supplier", supplier.getPkValue());
        TestData.addRow(bill, "claimentity", "claimexplain", "first");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill.getPkValue();
    }

    /**
     * Checks every claim-mode control against on, and every normal-mode control against its
     * opposite. The key is passed as the assertion message so that a failure names the control.
     */
    private static void claimMode(FormView v, boolean on) {
        for (String key : new String[] {"fs_claiminfo", "claimattr", "bar_submitclaimexe", "bar_returnclaimexe"}) {
            assertEquals(on, v.isVisible(key), key);
        }
        for (String key : new String[] {"bar_claimexe", "bar_historyversion", "bar_refresh"}) {
            assertEquals(!on, v.isVisible(key), key);
        }
    }

    @Test
    void openingAnotherPartnersClaimIsCancelled() {
        // The bill belongs to another partner, P2, so opening it is cancelled with a message.
        FormView v = FormView.openBill(CLAIM, claim("C1", TestData.save("bd_bizpartner", "number", "P2").getPkValue()));
        assertFalse(v.isOpened());
        assertEquals("数据不存在或不满足处理条件。", v.getCancelMessage());
        assertTrue(FormView.openBill(CLAIM, claim("C2", partner.getPkValue())).isOpened());
    }

    @Test
    void claimModeThenSubmitFillsTheNewRowAndConfirms() {
        Object pk = claim("C1", partner.getPkValue());
        FormView v = FormView.openBill(CLAIM, pk);
        claimMode(v, false);
        AttachmentPanel panel = v.getControl("claimattr");
        // An attachment is added to the panel before claim mode is entered, to show that entering
        // the mode clears it.
        panel.add(new HashMap<>(Collections.singletonMap("uid", "old")));
        // Entering claim mode empties the attachment panel and adds a second claim row.
        v.clickItem("bar_claimexe");
        assertTrue(panel.getAttachmentData().isEmpty());
        assertEquals(2, v.getModel().getEntryRowCount("claimentity"));
        claimMode(v, true);

        v.upload("claimattr", new HashMap<>(Collections.singletonMap("uid", "u1")));
        v.setValue("claimstatement", "broken on arrival");
        // On submit, the statement, the current user, a time and the uploaded attachment go into
        // the new row. Status G is saved and set on the model, and claim mode ends.
        v.clickItem("bar_submitclaimexe");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, CLAIM);
        assertEquals("G", stored.getString("cfmstatus"));
        DynamicObjectCollection rows = stored.getDynamicObjectCollection("claimentity");
        assertEquals(2, rows.size());
        assertEquals("broken on arrival", rows.get(1).getString("claimexplain"));
        assertEquals(MemoryStore.DEFAULT_USER_ID, rows.get(1).getLong("claimant_id"));
        assertNotNull(rows.get(1).getDate("claimanttime"));
        DynamicObjectCollection atts = rows.get(1).getDynamicObjectCollection("claimattachment");
        assertEquals("u1", atts.get(0).getDynamicObject("fbasedataId").getString("FNUMBER"));
        assertEquals("G", v.getModel().getValue("cfmstatus"));
        claimMode(v, false);
    }

    @Test
    void returnEndsClaimModeAndHistoryListsSameBillno() {
        Object pk = claim("C1", partner.getPkValue());
        // A second claim with the same number C1, and C9 with another number, give the history
        // list something to include and something to leave out.
        claim("C1", partner.getPkValue());
        claim("C9", partner.getPkValue());
        FormView v = FormView.openBill(CLAIM, pk);
        v.clickItem("bar_claimexe");
        // Returning without submitting removes the added row, ends claim mode and leaves the
        // stored status at A.
        v.clickItem("bar_returnclaimexe");
        assertEquals(1, v.getModel().getEntryRowCount("claimentity"));
        claimMode(v, false);
        assertEquals("A", BusinessDataServiceHelper.loadSingle(pk, CLAIM).getString("cfmstatus"));

        v.clickItem("bar_historyversion");
        assertEquals("scp_claim", ((ListShowParameter) v.shownForms.get(0)).getBillFormId());
        // The history list shows the two C1 claims and leaves out C9.
        assertEquals(2, ((ListView) v.openShown(0)).getRows().size());
    }
}
