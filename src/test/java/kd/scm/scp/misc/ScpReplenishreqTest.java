/*
 * Tests the replenishment request form, which is opened with a "data" custom param holding a list
 * of row maps and turns them into a header and entry rows. setUp fixes the store clock at NOW and
 * creates the org, a supplier of the partner, units pcs, box and pack, and two materials. Bolt has
 * purchase unit pack, with box equal to 12 pcs and pack equal to 6 pcs; Nut has no purchase info.
 * The tests check header values taken from the rows, conversion into the purchase unit, a delivery
 * date one day after NOW, and that edits survive a failed submit.
 */
package kd.scm.scp.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.scm.scp.TestData;

class ScpReplenishreqTest {
    /**
     * A fixed instant, so the expected delivery date does not depend on when the test runs.
     */
    private static final Date NOW = new Date(1700000000000L);
    private Object partner, org, supplier, pcs, box, pack, bought, plain;

    @BeforeEach
    void setUp() {
        partner = TestData.resetWithPartner().getPkValue();
        // Sets the store's current time to NOW; the expected deliverdate is one day after it.
        MemoryStore.setNow(NOW);
        org = TestData.save("bos_org", "number", "O1").getPkValue();
        supplier = TestData.save("bd_supplier", "number", "S1", "bizpartner", partner).getPkValue();
        pcs = TestData.save("bd_measureunits", "number", "pcs", "precision", 2).getPkValue();
        box = TestData.save("bd_measureunits", "number", "box", "precision", 2).getPkValue();
        pack = TestData.save("bd_measureunits", "number", "pack", "precision", 2).getPkValue();
        bought = TestData.save("bd_material", "number", "M1", "name", "Bolt", "baseunit", pcs).getPkValue();
        plain = TestData.save("bd_material", "number", "M2", "name", "Nut", "baseunit", pcs).getPkValue();
        TestData.save("bd_materialpurchaseinfo", "masterid", bought, "purchaseunit", pack);
        TestData.save("bd_measureunitconv", "material", bought, "srcunit", box, "desunit", pcs, "numerator", 12, "denominator", 1);
        TestData.save("bd_measureunitconv", "material", bought, "srcunit", pack, "desunit", pcs, "numerator", 6, "denominator", 1);
    }

    private Map<String, Object> row(Object material, Object unit, int qty) {
        Map<String, Object> r = new HashMap<>();
        // Flat key/value pairs, so the array must have even length; each key at an even index is
        // paired with the value after it.
        Object[] kv = {"material", material, "unit", unit, "invorg", org, "auxpty", "", "qty", qty, "org", org,
            "bizpartner", partner, "supplier", supplier};
        for (int i = 0; i < kv.length; i += 2) {
            r.put((String) kv[i], kv[i + 1]);
        }
        return r;
    }

    private FormView open() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("scp_replenishreq");
        // Bolt arrives as 2 box and Nut as 5 pcs.
        p.getCustomParams().put("data", Arrays.asList(row(bought, box, 2), row(plain, pcs, 5)));
        return FormView.open(p);
    }

    private static void pk(Object expected, Object basedata) {
        // Base-data values come back as DynamicObject, so only their pks are compared.
        assertEquals(expected, ((DynamicObject) basedata).getPkValue());
    }

    private static void dec(int expected, Object actual) {
        assertEquals(new BigDecimal(expected).stripTrailingZeros(), ((BigDecimal) actual).stripTrailingZeros());
    }

    @Test
    void dataRowsBecomeEntryRowsInPurchaseUnits() {
        IDataModel m = open().getModel();
        pk(org, m.getValue("org"));
        pk(partner, m.getValue("bizpartner"));
        pk(supplier, m.getValue("supplier"));
        assertEquals(2, m.getEntryRowCount("entryentity"));
        assertEquals("Bolt", m.getValue("materialname", 0));
        // Bolt is moved to its purchase unit: 2 box = 24 pcs = 4 pack, and confirmqty follows qty.
        pk(pack, m.getValue("unit", 0));
        pk(pcs, m.getValue("baseunit", 0));
        dec(24, m.getValue("baseqty", 0));
        dec(4, m.getValue("qty", 0));
        dec(4, m.getValue("confirmqty", 0));
        // Uses the default Calendar zone to add one day to NOW, matching the form's delivery date.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTime(NOW);
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(tomorrow.getTime(), m.getValue("deliverdate", 0));
        pk(org, m.getValue("invorg", 0));
        assertEquals("Nut", m.getValue("materialname", 1));
        // Nut has no purchase unit, so it keeps pcs with qty and base both 5.
        pk(pcs, m.getValue("unit", 1));
        dec(5, m.getValue("qty", 1));
        dec(5, m.getValue("baseqty", 1));
        assertEquals(tomorrow.getTime(), m.getValue("deliverdate", 1));
    }

    @Test
    void editsKeepNameAndQuantitiesAndSubmitReloads() {
        FormView v = open();
        IDataModel m = v.getModel();
        // Switching the material refreshes the name, and switching back to Bolt restores pack
        // conversion for the next edit.
        v.setValue("material", plain, 0);
        assertEquals("Nut", m.getValue("materialname", 0));
        v.setValue("material", bought, 0);
        // 3 pack gives base 18 = 3 × 6, and confirmqty follows it to 3.
        v.setValue("qty", new BigDecimal(3), 0);
        dec(3, m.getValue("confirmqty", 0));
        dec(18, m.getValue("baseqty", 0));
        // A new row at index 2 has no material, yet confirmqty still follows the quantity.
        m.createNewEntryRow("entryentity");
        v.setValue("qty", new BigDecimal(2), 2); // no material yet
        dec(2, m.getValue("confirmqty", 2));

        v.invokeOperation("save");
        // A null entity makes this validator fail submit for the bill regardless of form, after a
        // save that succeeded.
        OperationServiceHelper.setValidator(null, "submit", (b, r) -> r.addErrorInfo(new OperateErrorInfo("E", ErrorLevel.Error, b.getPkValue())));
        v.setValue("qty", new BigDecimal(5), 0);
        v.invokeOperation("submit");
        dec(5, m.getValue("qty", 0)); // a failed submit keeps the edit
        // Removes the failing validator so the next submit reaches status B and reloads status,
        // auditor, audit date and the entry into the view.
        MemoryStore.VALIDATORS.clear();
        v.invokeOperation("submit");
        assertEquals("B", m.getValue("billstatus"));
        assertTrue(v.updated.containsAll(Arrays.asList("billstatus", "auditor", "auditdate", "entryentity")));
    }
}
