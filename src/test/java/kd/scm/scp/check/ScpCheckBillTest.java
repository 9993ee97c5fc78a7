/*
 * Drives the scp_check form through FormView against a store that seed resets before each test,
 * then adds one partner and a CNY currency. The check helper builds and saves a bill, and each
 * test opens it, fires edits, clicks or operations, and reads back model values, shown forms, tips
 * and messages. Decimal checks go through same, which compares by value, so 226 and 226.00 are
 * equal. Forms opened by a click pile up in the view's shownForms, and last reads the newest, so
 * each assertion on it must follow the click that opened it.
 */
package kd.scm.scp.check;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.scp.TestData;

/** Check bill (scp_check): recalculation, source links, revoke, split into invoices, deductions, buttons. */
class ScpCheckBillTest {

    /**
     * Reset in seed for every test. Bills and claims point at its primary key through bizpartner,
     * and a claim list later filters on it.
     */
    private DynamicObject partner;
    private DynamicObject curr;

    @BeforeEach
    void seed() {
        partner = TestData.resetWithPartner();
        // The one currency used by every bill here, with four price digits and two amount digits.
        curr = TestData.save("bd_currency", "number", "CNY", "priceprecision", 4, "amtprecision", 2);
    }

    /** A stored check bill: one row qty 10 at tax price 11.3 and 13 % (113.00), then the given header values. */
    private DynamicObject check(Object... header) {
        // These defaults come first, so any header pair the caller passes replaces them. The
        // header sumtaxamount 113 equals the single row's taxed amount.
        DynamicObject bill = TestData.create("scp_check", "billno", "DZ1", "billstatus", "A", "cfmstatus", "A",
                "bizpartner", partner.getPkValue(), "curr", curr.getPkValue(), "sumtaxamount", 113);
        // Reads the arguments as name/value pairs. An odd count makes header[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < header.length; i += 2) {
            bill.set((String) header[i], header[i + 1]);
        }
        // Row 0 carries the base numbers: 10 × 11.3 = 113 taxed, 113 / 1.13 = 100 untaxed, and 13
        // tax.
        TestData.addRow(bill, "entryentity1", "qty1", 10, "taxrate1", 13, "actchecktaxprice", "11.3", "actchecktaxamount", 113,
                "taxamount1", 113, "outtaxamount1", 100, "tax1", 13);
        store(bill);
        return bill;
    }

    /**
     * compareTo ignores scale, so values stored with extra zeros still match. A non-BigDecimal
     * actual fails with ClassCastException, not an assertion message.
     */
    private static void same(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
    }

    private static void same(String expected, FormView v, String field, int row) {
        same(expected, v.getModel().getValue(field, row));
    }

    private static void store(DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /**
     * The most recently shown form. It throws when nothing has been shown, which a test that
     * expects no form avoids by checking size instead.
     */
    private static FormShowParameter last(FormView v) {
        return v.shownForms.get(v.shownForms.size() - 1);
    }

    @Test
    void rowEditRecalculatesRowAndTotals() {
        DynamicObject bill = check();
        // A deduct entry worth -20 and a claim-sourced item row worth -10 give -30 in deductions.
        TestData.addRow(bill, "deductentry", "deductbillno", "CL1", "deducttaxamount", -20);
        TestData.addRow(bill, "entryentity1", "srcbilltype1", "scp_claim", "actchecktaxamount", -10); // a deduction row
        // This mapping marks scp_claim as a deducting source, so row 1 counts toward
        // deductsumtaxamount and stays out of sumamount_in.
        TestData.save("pur_checkmapping", "srcbill", "scp_claim", "deduct", true);
        store(bill);
        FormView v = FormView.openBill("scp_check", bill.getPkValue());
        v.setValue("qty1", new BigDecimal("20"), 0);
        // 20 × 11.3 = 226 taxed and 226 / 1.13 = 200 untaxed. sumamount_in takes only row 0, and
        // sumtaxamount is 226 − 30 = 196.
        same("226", v, "actchecktaxamount", 0);
        same("200", v, "actcheckamount", 0);
        same("226", v, "sumamount_in", 0);
        same("-30", v, "deductsumtaxamount", 0);
        same("196", v, "sumtaxamount", 0);
        // Changing the taxed price works backwards to the untaxed price, 22.6 / 1.13 = 20. It also
        // moves the row to 20 × 22.6 = 452 and the total to 452 − 30 = 422.
        v.setValue("actchecktaxprice", new BigDecimal("22.6"), 0);
        same("20", v, "actcheckprice", 0);
        same("452", v, "actchecktaxamount", 0);
        same("422", v, "sumtaxamount", 0);
        // A negative price is refused: the old price and amount stay, and exactly one tip is
        // raised.
        v.setValue("actchecktaxprice", new BigDecimal("-1"), 0);
        same("22.6", v, "actchecktaxprice", 0);
        same("452", v, "actchecktaxamount", 0);
        assertEquals(1, v.tips.size());
    }

    @Test
    void sourceBillHyperlinks() {
        DynamicObject bill = check();
        // Row indexes: 0 is the helper's row, then 1 is a receipt with order and outbound numbers,
        // 2 an instock with two outbound numbers, 3 a sales return, and 4 an unknown number.
        TestData.addRow(bill, "entryentity1", "inbillno1", "RR1", "srcbilltype1", "pur_receipt", "pobillno1", "PO1", "outbillno1", "SO1");
        TestData.addRow(bill, "entryentity1", "inbillno1", "IN1", "srcbilltype1", "pur_instock", "outbillno1", "SO1,SO2");
        TestData.addRow(bill, "entryentity1", "outbillno1", "SR1");
        TestData.addRow(bill, "entryentity1", "outbillno1", "XX");
        TestData.addRow(bill, "deductentry", "deductbillno", "CL1", "deducttaxamount", -20);
        store(bill);
        // Stored with isreturn "1", so the receipt link on row 1 is expected to open
        // scp_return_receipt.
        DynamicObject rr = TestData.save("scp_return_receipt", "billno", "RR1", "isreturn", "1");
        DynamicObject in = TestData.save("scp_instock", "billno", "IN1");
        DynamicObject po = TestData.save("scp_order", "billno", "PO1");
        DynamicObject so = TestData.save("scp_saloutstock", "billno", "SO1", "bizpartner", partner.getPkValue());
        TestData.save("scp_saloutstock", "billno", "SO2", "bizpartner", partner.getPkValue());
        DynamicObject sr = TestData.save("scp_salreturn", "billno", "SR1");
        DynamicObject claim = TestData.save("scp_claim", "billno", "CL1");
        FormView v = FormView.openBill("scp_check", bill.getPkValue());

        // Each entry lists entry, field, row and the stored bill the link must open, checked
        // through form id and primary key.
        Object[][] links = {{"entryentity1", "inbillno1", 1, rr}, {"entryentity1", "inbillno1", 2, in},
            {"entryentity1", "pobillno1", 1, po}, {"entryentity1", "outbillno1", 1, so}, {"entryentity1", "outbillno1", 3, sr},
            {"deductentry", "deductbillno", 0, claim}};
        for (Object[] l : links) {
            v.clickHyperLink((String) l[0], (String) l[1], (Integer) l[2]);
            BillShowParameter p = (BillShowParameter) last(v);
            DynamicObject target = (DynamicObject) l[3];
            assertEquals(target.getDataEntityType().getName(), p.getFormId());
            assertEquals(target.getPkValue(), p.getPkId());
        }
        // A comma-separated outbound cell opens a list of scp_saloutstock, not one bill. The list
        // holds both SO1 and SO2.
        v.clickHyperLink("entryentity1", "outbillno1", 2);
        ListShowParameter list = (ListShowParameter) last(v);
        assertEquals("scp_saloutstock", list.getBillFormId());
        assertEquals(2, ((ListView) v.openShown(v.shownForms.size() - 1)).getRows().size());
        int shown = v.shownForms.size();
        // A number with no stored bill opens nothing and leaves one message naming it.
        v.clickHyperLink("entryentity1", "outbillno1", 4);
        assertEquals(shown, v.shownForms.size());
        assertEquals("单据XX不存在。", v.messages.get(0));
    }

    @Test
    void revokeUnauditsAnAuditedBillAndUnsubmitsOtherwise() {
        // An audited bill (status C) goes back to A in the open model after revoke.
        FormView audited = FormView.openBill("scp_check", check("billstatus", "C").getPkValue());
        audited.clickItem("bar_revoke");
        assertEquals("A", audited.getModel().getValue("billstatus"));
        // A submitted bill (status B) also returns to A. The test reads the stored record, so this
        // path must persist the change and not only update the view.
        DynamicObject submitted = check("billstatus", "B", "billno", "DZ2");
        FormView v = FormView.openBill("scp_check", submitted.getPkValue());
        v.clickItem("bar_revoke");
        assertEquals("A", BusinessDataServiceHelper.loadSingle(submitted.getPkValue(), "scp_check").getString("billstatus"));
    }

    @Test
    void splitIntoInvoices() {
        DynamicObject scheme = TestData.save("pur_chkscheme", "number", "CS1");
        DynamicObject bill = check("cfmstatus", "B", "chkscheme", scheme.getPkValue());
        // The second row already carries invoice INV1, so its 50 is left out of the uninvoiced
        // amount.
        TestData.addRow(bill, "entryentity1", "taxamount1", 50, "invoiceid1", "INV1");
        store(bill);
        FormView v = FormView.openBill("scp_check", bill.getPkValue());
        v.clickItem("bar_split");
        FormShowParameter p = last(v);
        assertEquals("scp_invoiceinfo", p.getFormId());
        Map<String, Object> c = p.getCustomParams();
        assertEquals(bill.getPkValue(), c.get("billid"));
        assertEquals("DZ1", c.get("billno"));
        assertEquals(curr.getPkValue(), c.get("curr"));
        assertEquals(scheme.getPkValue(), c.get("chkscheme"));
        // Only row 0's taxamount1 of 113 lacks an invoice id, so the amount still open for
        // invoicing is 113.
        same("113", c.get("unInvoicedTaxAmount"));
        same("113", c.get("sumtaxamount"));

        // Each case is confirmation status, header total, whether the only row is invoiced, and
        // the expected refusal. Every case must show its message and open no form.
        String[][] refused = {{"A", "113", "0", "单据未确认无法执行。"}, {"B", "0", "0", "对账单确认合计金额为0，无法开票。"},
            {"B", "113", "1", "已全部生成开票单，无法下推。"}};
        for (String[] r : refused) {
            DynamicObject b = check("cfmstatus", r[0], "sumtaxamount", new BigDecimal(r[1]));
            // An id padded with spaces still counts as invoiced, so the third case sees every row
            // invoiced.
            b.getDynamicObjectCollection("entryentity1").get(0).set("invoiceid1", "1".equals(r[2]) ? " INV2 " : "");
            store(b);
            FormView w = FormView.openBill("scp_check", b.getPkValue());
            w.invokeOperation("splitcheck");
            assertEquals(r[3], w.messages.get(0));
            assertTrue(w.shownForms.isEmpty());
        }
    }

    @Test
    void deductionsAddedFromClaimsAndTotalsAfterRowDeletion() {
        DynamicObject bill = check();
        // Row 1 adds 226 taxed (200 + 26), so the item rows total 113 + 226 = 339 before
        // deductions.
        TestData.addRow(bill, "entryentity1", "actchecktaxamount", 226, "outtaxamount1", 200, "tax1", 26);
        store(bill);
        DynamicObject supplier = TestData.save("bd_supplier", "number", "S1", "bizpartner", partner.getPkValue());
        TestData.save("scp_claim", "billno", "CL1", "billstatus", "C", "supplier", supplier.getPkValue(),
                "bizpartner", partner.getPkValue(), "curr", curr.getPkValue(), "sumtaxamount", 30);
        // CL2 is unaudited and has no currency. The claim list must leave it out and offer only
        // CL1.
        TestData.save("scp_claim", "billno", "CL2", "billstatus", "A", "supplier", supplier.getPkValue(),
                "bizpartner", partner.getPkValue(), "sumtaxamount", 40);
        FormView v = FormView.openBill("scp_check", bill.getPkValue());
        v.invokeOperation("adddeduct");
        ListView claims = (ListView) v.openShown(v.shownForms.size() - 1);
        assertEquals("scp_claim", claims.getBillFormId());
        assertEquals(1, claims.getRows().size());
        claims.selectRows(0);
        // Returning the selected row adds CL1 as a deduct row at −30, and the total becomes 339 −
        // 30 = 309.
        claims.closeWithData(claims.getSelectedRows());
        assertEquals("CL1", v.getModel().getValue("deductbillno", 0));
        same("-30", v, "deductsumtaxamount", 0);
        same("309", v, "sumtaxamount", 0);
        v.invokeOperation("adddeduct");
        // A second lookup offers no claims, because CL1 is already on the bill.
        assertEquals(0, ((ListView) v.openShown(v.shownForms.size() - 1)).getRows().size());

        v.selectRows("entryentity1", 0);
        // Removing row 0 (113) leaves 200 untaxed, 26 tax, 226 taxed and 226 − 30 = 196 net.
        v.invokeOperation("deleteentry");
        assertEquals(1, v.getModel().getEntryRowCount("entryentity1"));
        same("200", v, "sumamount", 0);
        same("26", v, "sumtax", 0);
        same("226", v, "sumamount_in", 0);
        same("196", v, "sumtaxamount", 0);
        v.selectRows("deductentry", 0);
        // With the deduct row gone, deductions fall to 0 and the net total equals the item total
        // of 226.
        v.invokeOperation("deletedeductentry");
        assertEquals(0, v.getModel().getEntryRowCount("deductentry"));
        same("0", v, "deductsumtaxamount", 0);
        same("226", v, "sumtaxamount", 0);
    }

    @Test
    void buttonsFollowConfirmationAndJointChannelAndSubmitReloads() {
        // A new bill is unconfirmed (cfmstatus A), so the split and both cancel buttons start
        // hidden. Confirming is what reveals split.
        FormView v = FormView.openBill("scp_check", check().getPkValue());
        assertFalse(v.isVisible("bar_split"));
        assertFalse(v.isVisible("cancelbizrow"));
        assertFalse(v.isVisible("cancelbizdeduct"));
        v.invokeOperation("confirm");
        assertTrue(v.isVisible("bar_split"));

        // A default self joint channel is present for the second bill, which is already confirmed.
        // The test expects the two cancel buttons to appear along with split.
        TestData.save("scp_jointchannel", "channeltype", "self", "isdefault", true);
        FormView w = FormView.openBill("scp_check", check("billno", "DZ2", "cfmstatus", "B").getPkValue());
        assertTrue(w.isVisible("bar_split"));
        assertTrue(w.isVisible("cancelbizrow"));
        assertTrue(w.isVisible("cancelbizdeduct"));
        w.invokeOperation("submit");
        assertEquals("B", w.getModel().getValue("billstatus"));
        // After submit the item entry is pushed back to the client, which updated records by entry
        // key.
        assertTrue(w.updated.contains("entryentity1"));
    }
}
