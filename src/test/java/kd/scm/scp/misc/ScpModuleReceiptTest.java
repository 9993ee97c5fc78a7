/*
 * Tests the module receipt bill form. It checks when the supplier lot field is editable, how
 * receipt quantity is capped by delivery quantity and drives base and difference quantities, and
 * that revoke returns the bill to status A. setUp creates org O1, units pcs and box, a lot-managed
 * material and a plain one; box equals 12 pcs for the lot material only. open saves a bill with
 * one row of each material and opens it with the given receipt type, source type and status.
 */
package kd.scm.scp.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.scp.TestData;

class ScpModuleReceiptTest {
    private Object org;
    private Object lotMaterial;
    private Object plainMaterial;
    private Object box;
    private Object pcs;

    @BeforeEach
    void setUp() {
        TestData.resetWithPartner();
        org = TestData.save("bos_org", "number", "O1").getPkValue();
        pcs = TestData.save("bd_measureunits", "number", "pcs", "precision", 2).getPkValue();
        box = TestData.save("bd_measureunits", "number", "box", "precision", 2).getPkValue();
        lotMaterial = TestData.save("bd_material", "number", "M1", "baseunit", pcs).getPkValue();
        plainMaterial = TestData.save("bd_material", "number", "M2", "baseunit", pcs).getPkValue();
        // Inventory info per material and org; enablelot is what makes row 0 lot-managed and row 1
        // not.
        TestData.save("bd_materialinventoryinfo", "materialid", lotMaterial, "createorg", org, "enablelot", true);
        TestData.save("bd_materialinventoryinfo", "materialid", plainMaterial, "createorg", org, "enablelot", false);
        TestData.save("bd_measureunitconv", "material", lotMaterial, "srcunit", box, "desunit", pcs, "numerator", 12, "denominator", 1);
    }

    private FormView open(String receipttype, String srctype, String status) {
        DynamicObject bill = TestData.create("scp_modulereceipt", "receipttype", receipttype, "srctype", srctype, "org", org,
                "billstatus", status);
        // Row 0 delivers 5 box, which is 60 pcs; row 1 has no units or quantities.
        TestData.addRow(bill, "materialentry", "material", lotMaterial, "unit", box, "basicunit", pcs,
                "deliveryqty", 5, "deliverybasicqty", 60);
        TestData.addRow(bill, "materialentry", "material", plainMaterial);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return FormView.openBill("scp_modulereceipt", bill.getPkValue());
    }

    private static void dec(int expected, Object actual) {
        assertEquals(new BigDecimal(expected).stripTrailingZeros(), ((BigDecimal) actual).stripTrailingZeros());
    }

    @Test
    void supplierLotEditableOnlyForNoticeReceiptOfLotMaterials() {
        FormView v = open("0", "1", "A");
        // suplot is editable only for receipttype "0" with srctype "1", and only on the
        // lot-enabled row; changing either type disables it.
        assertTrue(v.isEnabled("suplot", 0));
        assertFalse(v.isEnabled("suplot", 1));
        assertFalse(open("0", "2", "A").isEnabled("suplot", 0));
        assertFalse(open("1", "1", "A").isEnabled("suplot", 0));
    }

    @Test
    void receiptQtyCappedByDeliveryAndDifferencesFollow() {
        FormView v = open("0", "1", "A");
        IDataModel m = v.getModel();
        // 6 exceeds the 5 delivered under receipttype "0", so the tip appears and the quantity
        // reverts to its initial 0.
        v.setValue("receiptqty", new BigDecimal(6), 0);
        assertEquals("用料发货通知“确认收货数量”应小于等于“确认发货数量”。", v.tips.get(0));
        dec(0, m.getValue("receiptqty", 0));
        // 3 is accepted without a tip: base 36 = 3 × 12, difference 2 = 5 − 3 and difference base
        // 24 = 2 × 12.
        v.setValue("receiptqty", new BigDecimal(3), 0);
        assertEquals(1, v.tips.size());
        dec(36, m.getValue("receiptbasicqty", 0));
        dec(2, m.getValue("diffqty", 0));
        dec(24, m.getValue("diffbasicqty", 0));
        // Editing the delivery quantity also recomputes its base, 48 = 4 × 12.
        v.setValue("deliveryqty", new BigDecimal(4), 0);
        dec(48, m.getValue("deliverybasicqty", 0));

        // Receipttype "1" has no cap: 6 is accepted with base 72, and diffqty stays 0.
        FormView other = open("1", "1", "A");
        other.setValue("receiptqty", new BigDecimal(6), 0);
        assertTrue(other.tips.isEmpty());
        dec(72, other.getModel().getValue("receiptbasicqty", 0));
        dec(0, other.getModel().getValue("diffqty", 0));
    }

    @Test
    void revokeUnauditsAnAuditedBillElseUnsubmits() {
        FormView audited = open("0", "1", "C");
        audited.clickItem("bar_revoke");
        assertEquals("A", audited.getModel().getValue("billstatus"));
        FormView submitted = open("0", "1", "B");
        // A submitted bill is unsubmitted in storage, and suplot becomes editable again.
        submitted.clickItem("bar_revoke");
        Object pk = submitted.getModel().getDataEntity().getPkValue();
        assertEquals("A", BusinessDataServiceHelper.loadSingle(pk, "scp_modulereceipt").getString("billstatus"));
        assertTrue(submitted.isEnabled("suplot", 0));
    }
}
