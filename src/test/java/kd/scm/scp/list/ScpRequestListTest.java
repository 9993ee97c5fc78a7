/*
 * Tests the scp_request list. It shows only requests of the current partner's suppliers and, once
 * the user is an audited business person, only that person's requests or requests with no contact.
 * Row clicks show the tblagree tab only when every clicked row belongs to the platform from
 * EcPlatformEnum.ECPLATFORM_SELF.
 */
package kd.scm.scp.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.scp.TestData;

/** The scp_request list: supplier and per-person filters, the agreement tab on row clicks. */
class ScpRequestListTest {

    @Test
    void requestListShowsTheUsersRequestsAndTheAgreementTabOnlyForThisPlatform() {
        DynamicObject partner = TestData.resetWithPartner();
        DynamicObject supplier = TestData.save("bd_supplier", "number", "S1", "bizpartner", partner.getPkValue());
        DynamicObject otherSupplier = TestData.save("bd_supplier", "number", "S2");
        // Business persons in status C restrict the list. Bills of colleague, user 999, must be
        // hidden from the default user.
        DynamicObject me = TestData.save("scp_bizperson", "user", MemoryStore.DEFAULT_USER_ID, "status", "C");
        DynamicObject colleague = TestData.save("scp_bizperson", "user", 999L, "status", "C");
        String self = EcPlatformEnum.ECPLATFORM_SELF.getVal();
        TestData.save("scp_request", "billno", "R1", "supplier", supplier.getPkValue(), "contacter", me.getPkValue(), "platform", "jd");
        TestData.save("scp_request", "billno", "R2", "supplier", supplier.getPkValue(), "contacter", colleague.getPkValue(), "platform", self);
        TestData.save("scp_request", "billno", "R3", "supplier", supplier.getPkValue(), "platform", self);
        TestData.save("scp_request", "billno", "R4", "supplier", otherSupplier.getPkValue(), "platform", self);

        ListView v = ListView.openList("scp_request");
        // R2 belongs to the colleague and R4 to a supplier of no partner, so only R1 (own contact)
        // and R3 (no contact) are left.
        assertEquals(Arrays.asList("R1", "R3"), TestData.billnos(v));

        // Row 0 is R1 on platform jd, so the tab is hidden. Row 1 is R3 on the self platform, so
        // it is shown.
        v.clickRow(0);
        assertFalse(v.isVisible("tblagree"));
        v.clickRow(1);
        assertTrue(v.isVisible("tblagree"));

        // several selected: one of another platform hides the tab; nothing selected shows it
        v.selectRows(0, 1);
        click(v, v.getSelectedRows());
        assertFalse(v.isVisible("tblagree"));
        click(v, new ListSelectedRowCollection());
        assertTrue(v.isVisible("tblagree"));

        // a person not yet audited adds no restriction
        me.set("status", "A");
        SaveServiceHelper.save(new DynamicObject[] {me});
        assertEquals(Arrays.asList("R1", "R2", "R3"), TestData.billnos(ListView.openList("scp_request")));
    }

    /**
     * Fires listRowClick on billlistap with a chosen set of rows, so that several selected rows or
     * an empty set can be tested, which clickRow does not cover.
     */
    private static void click(ListView v, ListSelectedRowCollection rows) {
        ListRowClickEvent e = new ListRowClickEvent(v.getControl("billlistap"), rows);
        v.fire(p -> ((AbstractListPlugin) p).listRowClick(e));
    }
}
