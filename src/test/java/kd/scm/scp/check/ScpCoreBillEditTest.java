/*
 * Exercises editing behaviour shared by several supplier bills: scp_check, scp_saloutstock,
 * scp_order, scp_receive and scp_invoice. Seed resets the store and saves a partner and a
 * currency, and outbound builds a stored outbound bill whose one row is 10 at 11.3 and 13 %. Each
 * test opens a bill, triggers an operation, edit, hyperlink or lookup, then checks model values,
 * shown form parameters, filters, tab state or calls recorded on the client proxy. Helpers read
 * decimals by value and reference fields by primary key.
 */
package kd.scm.scp.check;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.form.IClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.scm.scp.TestData;

/** The shared bill base (ScpCoreBillEditPlugin), tried on scp_check, scp_saloutstock and scp_order. */
class ScpCoreBillEditTest {

    private DynamicObject partner;
    private DynamicObject curr;

    @BeforeEach
    void seed() {
        partner = TestData.resetWithPartner();
        // This currency has six price digits and two amount digits.
        curr = TestData.save("bd_currency", "number", "CNY", "priceprecision", 6, "amtprecision", 2);
    }

    private DynamicObject outbound() {
        DynamicObject bill = TestData.create("scp_saloutstock", "billno", "SO1", "billstatus", "A", "curr", curr.getPkValue(),
                "bizpartner", partner.getPkValue());
        TestData.addRow(bill, "materialentry", "qty", 10, "taxrate", 13, "taxprice", "11.3");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static void same(String expected, FormView v, String field, int row) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) v.getModel().getValue(field, row)), field);
    }

    private static Object pk(FormView v, String field, int row) {
        // Reference fields come back from the model as DynamicObject, so the cast fails if the
        // field is empty or not a reference.
        return ((DynamicObject) v.getModel().getValue(field, row)).getPkValue();
    }

    private static FormShowParameter last(FormView v) {
        return v.shownForms.get(v.shownForms.size() - 1);
    }

    @Test
    void newAndModifySetCreatorAndModifierDeleteClearsChanged() {
        DynamicObject user = TestData.save("bos_user", "number", "u1");
        // The current user becomes the expected creator and modifier.
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
        Date now = new Date(1700000000000L);
        // Fixes the clock, so modifytime can be compared exactly.
        MemoryStore.setNow(now);
        FormView v = FormView.openBill("scp_check", null);
        v.invokeOperation("new");
        assertEquals(user.getPkValue(), pk(v, "creator", 0));
        v.invokeOperation("modify");
        assertEquals(user.getPkValue(), pk(v, "modifier", 0));
        assertEquals(now, v.getModel().getValue("modifytime"));
        // After modify the model is marked changed. Delete must clear that flag.
        assertTrue(v.getModel().getDataChanged());
        v.invokeOperation("delete");
        assertFalse(v.getModel().getDataChanged());
    }

    @Test
    void logQueryAndLogisticsEntry() {
        DynamicObject so = outbound();
        FormView v = FormView.openBill("scp_saloutstock", so.getPkValue());
        v.invokeOperation("logquery");
        FormShowParameter q = last(v);
        assertEquals("scp_logquery", q.getFormId());
        assertEquals(ShowType.MainNewTabPage, q.getOpenStyle().getShowType());
        // The query gets the bill's primary key as a one-element array and the form id as
        // ENTRY_KEY, and marks itself as opened from the supplier side.
        assertArrayEquals(new Object[]{so.getPkValue()}, (Object[]) q.getCustomParams().get("pkidcoll"));
        assertEquals("scp_saloutstock", q.getCustomParams().get("ENTRY_KEY"));
        assertEquals(Boolean.TRUE, q.getCustomParams().get("isFromSupplier"));

        v.invokeOperation("inputdellog");
        assertEquals("scp_loginfo", last(v).getFormId());
        assertEquals(ShowType.NonModal, last(v).getOpenStyle().getShowType());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(so.getPkValue(), "scp_saloutstock");
        stored.set("billno", "SO1-X");
        SaveServiceHelper.save(new DynamicObject[]{stored});
        // Form 1 is the log dialog, since form 0 is the query. Closing it reloads the bill from
        // the store, so the billno saved behind the view's back appears.
        v.closeShown(1, null);
        assertEquals("SO1-X", v.getModel().getValue("billno"));

        FormView inv = FormView.openBill("scp_invoice", TestData.save("scp_invoice", "billno", "FP1").getPkValue());
        inv.invokeOperation("logquery");
        inv.invokeOperation("inputdellog");
        // On scp_invoice both log operations open neither log form.
        assertTrue(inv.shownForms.stream().noneMatch(f -> f.getFormId().matches("scp_log(query|info)")));
    }

    @Test
    void orderLogQueryAddsLinkedOutboundBillsAndActivatesLogStatusTab() {
        DynamicObject order = TestData.save("scp_order", "billno", "PO1", "billstatus", "C", "logstatus", "A",
                "bizpartner", partner.getPkValue());
        DynamicObject so = outbound();
        MemoryStore.addLink("scp_order", (Long) order.getPkValue(), "scp_saloutstock", (Long) so.getPkValue());
        FormView v = FormView.openBill("scp_order", order.getPkValue());
        // An order with logstatus A opens on the atab page of the status tab. An outbound bill
        // opens on tab instead.
        assertEquals("atab", ((Tab) v.getControl("status_tabap")).getCurrentTab());
        v.invokeOperation("logquery");
        FormShowParameter q = last(v);
        assertEquals("scp_logquery", q.getFormId());
        // The order's log query also carries the primary keys of outbound bills linked from it, as
        // a set, plus their form id.
        assertEquals(Collections.singleton(so.getPkValue()), q.getCustomParams().get("orderfindstockid"));
        assertEquals("scp_saloutstock", q.getCustomParams().get("orderfindstockentrykey"));
    }

    @Test
    void supplierAndContacterLookupsGetPartnerFilter() {
        FormView v = FormView.openBill("scp_saloutstock", outbound().getPkValue());
        for (String f : Arrays.asList("supplier", "contacter")) {
            // Only the first filter is checked. Its value must contain the bill partner's primary
            // key, so lookups list that partner's records only.
            QFilter filter = v.openF7(f).getListFilterParameter().getQFilters().get(0);
            assertEquals("bizpartner", filter.getProperty());
            assertTrue(filter.getValue().toString().contains(partner.getPkValue().toString()));
        }
    }

    @Test
    void orderNumberHyperlinkOpensOrderInView() {
        DynamicObject order = TestData.create("scp_order", "billno", "PO1", "billstatus", "C", "bizpartner", partner.getPkValue());
        TestData.addRow(order, "materialentry", "pobillno", "PO1");
        TestData.addRow(order, "materialentry", "pobillno", "PO9");
        SaveServiceHelper.save(new DynamicObject[]{order});
        FormView v = FormView.openBill("scp_order", order.getPkValue());
        // Row 0's number PO1 matches a stored order, which opens read-only in a new main tab.
        v.clickHyperLink("materialentry", "pobillno", 0);
        BillShowParameter p = (BillShowParameter) last(v);
        assertEquals("scp_order", p.getFormId());
        assertEquals(order.getPkValue(), p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        // The list is cleared first, so the empty check below proves the PO9 click opened nothing,
        // since no order PO9 is stored.
        v.shownForms.clear();
        v.clickHyperLink("materialentry", "pobillno", 1);
        assertTrue(v.shownForms.isEmpty());
    }

    @Test
    void outboundRowEditRecalculatesRowAndTotals() {
        FormView v = FormView.openBill("scp_saloutstock", outbound().getPkValue());
        // 20 × 11.3 = 226 taxed, 226 / 1.13 = 200 untaxed and 26 tax. The header totals follow,
        // with sumqty 20.
        v.setValue("qty", new BigDecimal("20"), 0);
        same("226", v, "taxamount", 0);
        same("200", v, "amount", 0);
        same("26", v, "tax", 0);
        same("226", v, "sumtaxamount", 0);
        same("20", v, "sumqty", 0);

        DynamicObject rcv = TestData.create("scp_receive", "billno", "RC1");
        TestData.addRow(rcv, "materialentry", "qty", 10, "taxrate", 13, "taxprice", "11.3");
        SaveServiceHelper.save(new DynamicObject[]{rcv});
        FormView r = FormView.openBill("scp_receive", rcv.getPkValue());
        // Edits to suplot and note leave the header total at its stored 0. Only the qty edit makes
        // it 226.
        r.setValue("suplot", "L1", 0);
        r.setValue("note", "n", 0);
        same("0", r, "sumtaxamount", 0);
        r.setValue("qty", new BigDecimal("20"), 0);
        same("226", r, "sumtaxamount", 0);
    }

    @Test
    void outboundBindSetsPrecisionAndSupplierMaterialFill() {
        FormView v = FormView.openBill("scp_saloutstock", outbound().getPkValue());
        ClientViewProxy proxy = (ClientViewProxy) v.getService(IClientViewProxy.class);
        // The first two client calls set the taxrate and dctrate column editors' sc property to 6
        // while the form binds.
        assertEquals("[materialentry, setColEditorProp, [taxrate, sc, 6]]", Arrays.deepToString(proxy.invoked.get(0)));
        assertEquals("[materialentry, setColEditorProp, [dctrate, sc, 6]]", Arrays.deepToString(proxy.invoked.get(1)));
        assertEquals("tab", ((Tab) v.getControl("status_tabap")).getCurrentTab());

        DynamicObject other = TestData.save("bd_bizpartner", "number", "P2");
        DynamicObject supplier = TestData.save("bd_supplier", "number", "S2", "bizpartner", other.getPkValue());
        // Picking a supplier replaces the bill partner with the supplier's own partner.
        v.setValue("supplier", supplier.getPkValue());
        assertEquals(other.getPkValue(), pk(v, "bizpartner", 0));

        DynamicObject unit = TestData.save("bd_measureunits", "number", "PCS");
        DynamicObject material = TestData.save("bd_material", "number", "M1", "baseunit", unit.getPkValue());
        // Picking a material fills both unit fields from its base unit. basicqty becomes 10, the
        // row's qty, since both units are the same.
        v.setValue("material", material.getPkValue(), 0);
        assertEquals(unit.getPkValue(), pk(v, "unit", 0));
        assertEquals(unit.getPkValue(), pk(v, "basicunit", 0));
        same("10", v, "basicqty", 0);
    }
}
