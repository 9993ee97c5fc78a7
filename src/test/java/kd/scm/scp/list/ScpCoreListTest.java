/*
 * Tests the supplier-side bill lists. Invoice and sales-out-stock lists are limited to the current
 * business partner and can be narrowed by custom parameters. Order and claim lists are limited
 * through suppliers that belong to that partner. The log operations open the log forms for the
 * selected rows, and the check list shows one line per check entry row. Each test resets the store
 * with a current partner and adds a second partner, other, whose bills must never appear.
 */
package kd.scm.scp.list;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.scm.scp.TestData;

/** Supplier-side bill lists on ScpCoreListPlugin: partner/supplier filters, list params, log forms, the check list's rows. */
class ScpCoreListTest {
    private DynamicObject partner;
    /**
     * A second partner whose bills are saved only to prove they are filtered out.
     */
    private DynamicObject other;

    @BeforeEach
    void seed() {
        partner = TestData.resetWithPartner();
        other = TestData.save("bd_bizpartner", "number", "P2", "name", "Partner 2");
    }

    /**
     * Opens a list for the entity, with the custom parameters given as key and value pairs. The
     * count must be even, because an odd count reads past the end of params.
     */
    private static ListView open(String entity, Object... params) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return (ListView) FormView.open(p);
    }

    /**
     * Builds a Date with the deprecated java.util.Date constructor, using a year offset from 1900
     * and month index 0. Only the order of the days matters here, so day(5) comes before day(10).
     */
    private static Date day(int d) {
        return new Date(120, 0, d);
    }

    @Test
    void partnerListsShowOnlyTheCurrentPartnersBillsNarrowedByParams() {
        TestData.save("scp_invoice", "billno", "B1", "bizpartner", partner.getPkValue(), "billstatus", "A", "billdate", day(5));
        TestData.save("scp_invoice", "billno", "B2", "bizpartner", partner.getPkValue(), "billstatus", "B", "billdate", day(10));
        TestData.save("scp_invoice", "billno", "B3", "bizpartner", partner.getPkValue(), "billstatus", "C", "billdate", day(20));
        TestData.save("scp_invoice", "billno", "B4", "bizpartner", other.getPkValue(), "billstatus", "A", "billdate", day(5));

        // B4 belongs to the other partner, so it is left out even when asked for by number or
        // status.
        assertEquals(Arrays.asList("B1", "B2", "B3"), TestData.billnos(open("scp_invoice")));
        assertEquals(Arrays.asList("B1", "B3"), TestData.billnos(open("scp_invoice", "billno", "B1,B3,B4")));
        assertEquals(Arrays.asList("B1", "B3"), TestData.billnos(open("scp_invoice", "billstatus", "A,C")));
        // The range from day 1 to day 15 takes B1 (day 5) and B2 (day 10) but not B3 (day 20).
        assertEquals(Arrays.asList("B1", "B2"), TestData.billnos(open("scp_invoice", "fromdate", day(1), "todate", day(15))));
        // a date range needs both ends
        assertEquals(3, open("scp_invoice", "fromdate", day(1)).getRows().size());

        TestData.save("scp_saloutstock", "billno", "S1", "bizpartner", other.getPkValue());
        // A sales-out-stock bill of another partner is hidden as well.
        assertEquals(0, open("scp_saloutstock").getRows().size());
    }

    @Test
    void otherListsShowOnlyTheCurrentPartnersSuppliersBills() {
        DynamicObject mine = TestData.save("bd_supplier", "number", "S1", "bizpartner", partner.getPkValue());
        DynamicObject theirs = TestData.save("bd_supplier", "number", "S2", "bizpartner", other.getPkValue());
        TestData.save("scp_order", "billno", "O1", "supplier", mine.getPkValue());
        TestData.save("scp_order", "billno", "O2", "supplier", theirs.getPkValue());
        // The claim names the current partner in bizpartner but uses the other partner's supplier.
        // It is hidden, so claims are filtered by supplier and not by the bizpartner field.
        TestData.save("scp_claim", "billno", "C1", "supplier", theirs.getPkValue(), "bizpartner", partner.getPkValue());

        assertEquals(Arrays.asList("O1"), TestData.billnos(open("scp_order")));
        assertEquals(0, open("scp_claim").getRows().size());

        // a user without a partner sees no bills at all
        MemoryStore.reset();
        TestData.save("scp_order", "billno", "O3");
        TestData.save("scp_invoice", "billno", "I3");
        assertEquals(0, open("scp_order").getRows().size());
        assertEquals(0, open("scp_invoice").getRows().size());
    }

    @Test
    void logQueryOpensTheLogQueryFormOfTheSelectedBills() {
        DynamicObject b1 = TestData.save("scp_invoice", "billno", "B1", "bizpartner", partner.getPkValue());
        DynamicObject b2 = TestData.save("scp_invoice", "billno", "B2", "bizpartner", partner.getPkValue());
        ListView v = open("scp_invoice");
        v.selectRows(0, 1);
        assertTrue(v.invokeOperation("logquery").isSuccess());

        FormShowParameter shown = v.shownForms.get(0);
        assertEquals("scp_invlogquery", shown.getFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        // The selected pks are passed in pkidcoll in selection order, together with the entity key
        // and the supplier flag.
        assertArrayEquals(new Object[] {b1.getPkValue(), b2.getPkValue()}, (Object[]) shown.getCustomParam("pkidcoll"));
        assertEquals("scp_invoice", shown.getCustomParam("ENTRY_KEY"));
        assertEquals(true, shown.getCustomParam("isFromSupplier"));

        TestData.save("scp_check", "billno", "K1", "bizpartner", partner.getPkValue());
        ListView check = open("scp_check");
        check.selectRows(0);
        check.invokeOperation("logquery");
        // The check list opens the general log query form instead of the invoice one.
        assertEquals("scp_logquery", check.shownForms.get(0).getFormId());
    }

    @Test
    void inputDelLogOpensTheLogInfoFormOrAsksForASelection() {
        DynamicObject s1 = TestData.save("scp_saloutstock", "billno", "S1", "bizpartner", partner.getPkValue());
        TestData.save("scp_invoice", "billno", "B1", "bizpartner", partner.getPkValue());

        ListView v = open("scp_saloutstock");
        // With nothing selected, an error is shown and no form opens.
        v.invokeOperation("inputdellog");
        assertEquals(Arrays.asList("请先选择一条记录。"), v.errors);
        assertTrue(v.shownForms.isEmpty());

        v.selectRows(0);
        v.invokeOperation("inputdellog");
        FormShowParameter shown = v.shownForms.get(0);
        assertEquals("scp_loginfo", shown.getFormId());
        assertEquals(ShowType.NonModal, shown.getOpenStyle().getShowType());
        assertArrayEquals(new Object[] {s1.getPkValue()}, (Object[]) shown.getCustomParam("pkidcoll"));
        assertEquals("scp_saloutstock", shown.getCustomParam("ENTRY_KEY"));
        assertEquals(true, shown.getCustomParam("isFromSupplier"));

        ListView inv = open("scp_invoice");
        inv.selectRows(0);
        inv.invokeOperation("inputdellog");
        // The invoice list opens its own log info form.
        assertEquals("scp_invloginfo", inv.shownForms.get(0).getFormId());

        // a failed operation opens nothing
        OperationServiceHelper.setValidator("scp_invoice", "logquery",
            (bill, r) -> r.addErrorInfo(new OperateErrorInfo("no", ErrorLevel.Error, bill.getPkValue())));
        assertFalse(inv.invokeOperation("logquery").isSuccess());
        // The failing logquery leaves shownForms at the one form from the earlier inputdellog.
        assertEquals(1, inv.shownForms.size());
    }

    @Test
    void checkListShowsOneRowPerCheckRow() {
        // create is used instead of save so that entry rows can be added before the single save.
        DynamicObject k1 = TestData.create("scp_check", "billno", "K1", "bizpartner", partner.getPkValue());
        TestData.addRow(k1, "entryentity1", "qty1", BigDecimal.ONE);
        TestData.addRow(k1, "entryentity1", "qty1", BigDecimal.TEN);
        SaveServiceHelper.save(new DynamicObject[] {k1});
        DynamicObject k2 = TestData.create("scp_check", "billno", "K2", "bizpartner", partner.getPkValue());
        TestData.addRow(k2, "entryentity1", "qty1", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[] {k2});

        ListView v = open("scp_check");
        // The list is opened on the entryentity1 entry, so K1 with two rows is listed twice.
        assertEquals("entryentity1", ((ListShowParameter) v.getFormShowParameter()).getSelectedEntity());
        assertEquals(Arrays.asList("K1", "K1", "K2"), TestData.billnos(v));
    }
}
