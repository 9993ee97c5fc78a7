/*
 * Static helpers shared by the order tests. order resets the store with a partner and saves an
 * audited PO-1 of that partner in org O1, with an optional business type and one material row of
 * quantity 10 and status A per line type. stored rereads a field from the store, and channel saves
 * a default joint channel of the given type.
 */
package kd.scm.scp.order;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.scp.TestData;

/** Seeds purchase orders for the order tests. */
final class OrderSeed {

    private OrderSeed() {
    }

    /** An audited order of the current partner, cfmstatus as given, with one row per line type ("" = normal line). */
    static DynamicObject order(String cfmstatus, String bizTypeNumber, String... lineTypes) {
        // Resetting happens inside, so anything a test saved before calling order is wiped; call
        // it before other seeding.
        DynamicObject partner = TestData.resetWithPartner();
        DynamicObject org = TestData.save("bos_org", "number", "O1", "name", "Org 1");
        DynamicObject order = TestData.create("scp_order", "billno", "PO-1", "billstatus", "C", "cfmstatus", cfmstatus,
            "org", org.getPkValue(), "bizpartner", partner.getPkValue());
        // A null number leaves businesstype unset rather than saving an empty biztype.
        if (bizTypeNumber != null) {
            order.set("businesstype", TestData.save("bd_biztype", "number", bizTypeNumber).getPkValue());
        }
        for (String lineType : lineTypes) {
            TestData.addRow(order, "materialentry", "qty", BigDecimal.TEN, "entrystatus", "A", "linetype", lineType);
        }
        SaveServiceHelper.save(new DynamicObject[] {order});
        return order;
    }

    static String stored(DynamicObject order, String field) {
        // Loads a fresh copy, so it reflects what was persisted, not the in-memory order.
        return BusinessDataServiceHelper.loadSingle(order.getPkValue(), "scp_order").getString(field);
    }

    static void channel(String type) {
        TestData.save("scp_jointchannel", "channeltype", type, "isdefault", Boolean.TRUE);
    }
}
