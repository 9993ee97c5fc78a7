/*
 * Tests the VMI early-warning plug-ins over pur_iminventory records. VmiWarnMessageHandler builds
 * one message per record whose content link points to the scp_vmipanel form under the
 * "kd.domain.url" property, and it builds no merged message. ScpVmiWarnMessageHandler picks
 * receivers: the supplier persons of pur_conmatreial relations whose material's stock for the
 * supplier totals below the relation's minimum of 10. Each test seeds stock and relations, then
 * passes every inventory record loaded by inventory() to the handler.
 */
package kd.scm.scp.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnCustomReceiver;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnMessageHandler;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.scp.TestData;
import kd.scm.scp.formplugin.task.ScpVmiWarnMessageHandler;
import kd.scm.scp.formplugin.task.VmiWarnMessageHandler;

class ScpVmiWarnTest {
    /**
     * An empty context shared by every handler call; the handlers are given nothing else.
     */
    private final EarlyWarnContext context = new EarlyWarnContext();
    private DynamicObject org;
    private DynamicObject supplier;
    private DynamicObject bolt;
    private DynamicObject nut;

    @BeforeEach
    void setUp() {
        TestData.resetWithPartner();
        org = TestData.save("bos_org", "number", "O1");
        supplier = TestData.save("bd_supplier", "number", "S1");
        bolt = TestData.save("bd_material", "number", "M1");
        nut = TestData.save("bd_material", "number", "M2");
    }

    @AfterEach
    void tearDown() {
        // Clears the domain property so no later test inherits it.
        System.clearProperty("kd.domain.url");
    }

    private void stock(DynamicObject material, DynamicObject sup, int qty) {
        TestData.save("pur_iminventory", "material", material.getPkValue(), "recorg", org.getPkValue(),
                "supplier", sup.getPkValue(), "qty", qty);
    }

    private DynamicObject[] inventory() {
        // A null filter loads every inventory record with the fields the handlers read.
        return BusinessDataServiceHelper.load("pur_iminventory", "id,material,recorg,supplier,qty", null);
    }

    private void relation(DynamicObject user, DynamicObject material) {
        // A relation between one user and the shared supplier in org O1, with one material row of
        // minimum 10 and maximum 50.
        DynamicObject rel = TestData.create("pur_conmatreial", "supperson", user.getPkValue(), "supplier", supplier.getPkValue(),
                "createorg", org.getPkValue());
        TestData.addRow(rel, "entryentity", "material", material.getPkValue(), "minqty", 10, "maxqty", 50);
        SaveServiceHelper.save(new DynamicObject[] {rel});
    }

    @Test
    void eachMessageLinksToTheVmiPanelOnTheDomain() {
        System.setProperty("kd.domain.url", "https://erp.example.com/ierp/");
        stock(bolt, supplier, 1);
        IEarlyWarnMessageHandler handler = new VmiWarnMessageHandler();
        for (DynamicObject record : inventory()) {
            assertEquals("https://erp.example.com/ierp/index.html?formId=scp_vmipanel",
                    handler.singleMessageBuilder(record, context).getContentUrl());
        }
        // The handler builds no merged message, only single ones.
        assertNull(handler.mergeMessageBuilder(context));
    }

    @Test
    void receiverIsTheSupplierPersonOfAGroupBelowItsMinimum() {
        DynamicObject u1 = TestData.save("bos_user", "number", "U1");
        DynamicObject u2 = TestData.save("bos_user", "number", "U2");
        DynamicObject other = TestData.save("bd_supplier", "number", "S2");
        relation(u2, nut);
        relation(u1, bolt);
        stock(bolt, supplier, 5);
        stock(bolt, supplier, 3);
        stock(nut, supplier, 6);
        stock(nut, supplier, 5);
        stock(nut, other, 1);
        DynamicObject washer = TestData.save("bd_material", "number", "M3");
        relation(u1, washer);
        stock(washer, supplier, 1);
        IEarlyWarnCustomReceiver receiver = new ScpVmiWarnMessageHandler();
        // Bolt totals 8 and washer 1, both below 10, and both relate to u1, who appears only once;
        // nut totals 11, so u2 is not chosen.
        assertEquals(Collections.singletonList(u1.getPkValue()), receiver.getReceiverIds(context, inventory()));

        relation(u2, washer);
        // Once u2 also relates to washer, both users are returned in this order.
        assertEquals(Arrays.asList(u1.getPkValue(), u2.getPkValue()), receiver.getReceiverIds(context, inventory()));

        // Bolt rises to 12 and washer to 21, so no group is below its minimum.
        stock(bolt, supplier, 4);
        stock(washer, supplier, 20);
        assertTrue(receiver.getReceiverIds(context, inventory()).isEmpty());
    }
}
