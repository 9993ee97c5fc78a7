/*
 * Tests the supplier invoice form's toolbar and entry actions. These cover viewing the invoice
 * file, revoking, the two log forms, taking deductions from claims, the deduction and claim
 * hyperlinks, gift-row locking with currency precision, and the cancel buttons that a joint
 * channel turns on. Each test opens its bill through InvoiceData.open. It then reads what the view
 * recorded in its urls, tips, messages and shownForms lists. Stored state is checked through
 * BusinessDataServiceHelper.loadSingle.
 */
package kd.scm.scp.invoice;

import static kd.scm.scp.invoice.InvoiceData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.scp.TestData;

class ScpInvoiceViewTest {

    @Test
    void viewInvoiceOpensOnlyWebAddresses() {
        DynamicObject inv = invoice();
        inv.set("invaddress", "https://inv.test/1.pdf");
        FormView v = open(inv);
        // An https address is passed to the client as a URL to open.
        v.clickItem("bar_viewinvoice");
        assertEquals(Arrays.asList("https://inv.test/1.pdf"), v.urls);
        // An ftp address and an empty address each add the same tip and open nothing, so urls
        // still holds the first address only.
        for (String bad : new String[] {"ftp://inv.test/1.pdf", ""}) {
            v.setValue("invaddress", bad);
            v.clickItem("bar_viewinvoice");
        }
        assertEquals(1, v.urls.size());
        assertEquals(Arrays.asList("发票下载地址为空或无效，不能下载浏览。", "发票下载地址为空或无效，不能下载浏览。"), v.tips);
    }

    @Test
    void revokeAndLogForms() {
        DynamicObject inv = invoice();
        inv.set("billstatus", "C");
        FormView v = open(inv);
        // Revoking an audited bill (C) saves it back as a draft (A) straight away, as the reload
        // from storage shows.
        v.clickItem("bar_revoke");
        assertEquals("A", BusinessDataServiceHelper.loadSingle(inv.getPkValue(), "scp_invoice").getString("billstatus"));
        v.invokeOperation("submit");
        assertEquals("B", v.getModel().getDataEntity().getString("billstatus"));
        // A submitted bill (B) is revoked to A as well.
        v.clickItem("bar_revoke");
        assertEquals("A", BusinessDataServiceHelper.loadSingle(inv.getPkValue(), "scp_invoice").getString("billstatus"));

        v.invokeOperation("logquery");
        v.invokeOperation("inputdellog");
        // Both log operations open forms on the invoice, in call order: the log query goes to a
        // new main tab and is marked as coming from the supplier side, and the log info form is
        // non-modal and gets the invoice's pk in pkidcoll.
        assertEquals(2, v.shownForms.size());
        FormShowParameter q = v.shownForms.get(0), l = v.shownForms.get(1);
        assertEquals("scp_invlogquery", q.getFormId());
        assertEquals(ShowType.MainNewTabPage, q.getOpenStyle().getShowType());
        assertEquals(Boolean.TRUE, q.getCustomParams().get("isFromSupplier"));
        assertEquals("scp_invloginfo", l.getFormId());
        assertEquals(ShowType.NonModal, l.getOpenStyle().getShowType());
        assertEquals(inv.getPkValue(), ((Object[]) l.getCustomParams().get("pkidcoll"))[0]);
    }

    @Test
    void deductionsFromClaims() {
        DynamicObject inv = invoice(10, "10", 0, 5, "10", 0);
        FormView v = open(inv);
        Object sup = TestData.save("bd_supplier", "number", "S1", "bizpartner", partner.getPkValue()).getPkValue();
        // Only CL1 is audited (C). CL2 is a draft, so the claim picker should leave it out.
        TestData.save("scp_claim", "billno", "CL1", "billstatus", "C", "supplier", sup, "bizpartner", partner.getPkValue(), "curr", curr.getPkValue(),
            "sumtaxamount", dec(30));
        TestData.save("scp_claim", "billno", "CL2", "billstatus", "A", "supplier", sup, "bizpartner", partner.getPkValue(), "curr", curr.getPkValue(),
            "sumtaxamount", dec(40));
        // adddeduct opens a scp_claim list for picking claims. Its rows are read from the last
        // view shown.
        v.invokeOperation("adddeduct");
        ListShowParameter p = (ListShowParameter) v.shownForms.get(0);
        assertEquals("scp_claim", p.getBillFormId());
        ListView list = (ListView) v.lastShown();
        assertEquals(1, list.getRows().size());
        list.selectRows(0);
        list.closeWithData(list.getSelectedRows());
        // Returning CL1 adds a deduct entry. Its 30 is spread over the two invoice rows as -20 and
        // -10.
        assertEquals("CL1", v.getModel().getEntryRowEntity("deductentry", 0).getString("deductbillno"));
        assertEquals("-20", row(v, "entryentity1", 0, "deductamount"));
        assertEquals("-10", row(v, "entryentity1", 1, "deductamount"));

        // Deleting the second invoice row moves the whole -30 onto the one row left. The head
        // total becomes 70, that row's 100 less 30.
        v.selectRows("entryentity1", 1);
        v.invokeOperation("deleteentry");
        assertEquals(1, v.getModel().getEntryRowCount("entryentity1"));
        assertEquals("-30", row(v, "entryentity1", 0, "deductamount"));
        assertEquals("70", head(v, "sumtaxamount"));
        // Deleting the deduct entry clears the row deduction and puts the head total back to 100.
        v.selectRows("deductentry", 0);
        v.invokeOperation("deletedeductentry");
        assertEquals("0", row(v, "entryentity1", 0, "deductamount"));
        assertEquals("100", head(v, "sumtaxamount"));
    }

    @Test
    void deductionAndClaimHyperlinks() {
        DynamicObject inv = invoice(10, "10", 0);
        DynamicObject mat = TestData.save("bd_material", "number", "M1");
        inv.getDynamicObjectCollection("entryentity1").get(0).set("material1", mat);
        TestData.addRow(inv, "deductentry", "deductbillno", "CL1", "deducttaxamount", dec(-30));
        TestData.addRow(inv, "deductentry", "deductbillno", "CLX", "deducttaxamount", dec(-5));
        DynamicObject claim = TestData.save("scp_claim", "billno", "CL1");
        FormView v = open(inv);
        // Raising qty1 to 20 changes the row amount that the deduction link reports after
        // deduction.
        v.setValue("qty1", dec(20), 0);
        // The deductamount link opens pur_invoice_deduct modally, with the row's material, the
        // currency and the amount after deduction. That amount is 165, which is 200 less the 35
        // carried by both deduct rows (30 and 5).
        v.clickHyperLink("entryentity1", "deductamount", 0);
        FormShowParameter d = v.shownForms.get(0);
        assertEquals("pur_invoice_deduct", d.getFormId());
        assertEquals(ShowType.Modal, d.getOpenStyle().getShowType());
        assertEquals(mat.getPkValue(), d.getCustomParams().get("material"));
        assertEquals(curr.getPkValue(), d.getCustomParams().get("curr"));
        assertEquals("165", ((BigDecimal) d.getCustomParams().get("afterdeducttaxamount")).stripTrailingZeros().toPlainString());

        // A deduct bill number that matches a stored claim opens that claim by pk.
        v.clickHyperLink("deductentry", "deductbillno", 0);
        assertEquals("scp_claim", v.shownForms.get(1).getFormId());
        assertEquals(claim.getPkValue(), ((BillShowParameter) v.shownForms.get(1)).getPkId());
        // CLX has no claim, so a message is shown and no form opens.
        v.clickHyperLink("deductentry", "deductbillno", 1);
        assertEquals(Arrays.asList("单据CLX不存在。"), v.messages);
    }

    @Test
    void giftRowsPrecisionAndCancelButtons() {
        DynamicObject inv = invoice(1, "10", 0, 1, "0", 0);
        // Row 1 is marked as a gift row.
        inv.getDynamicObjectCollection("entryentity1").get(1).set("ispresent1", true);
        // The currency's price precision is saved before the form opens so that the form reads 3.
        curr.set("priceprecision", 3);
        SaveServiceHelper.save(new DynamicObject[] {curr});
        FormView v = open(inv);
        // The four check price and amount fields can be edited on the normal row but are locked on
        // the gift row.
        for (String f : new String[] {"actcheckprice", "actchecktaxprice", "actcheckamount", "actchecktaxamount"}) {
            assertTrue(v.isEnabled(f, 0));
            assertFalse(v.isEnabled(f, 1));
        }
        // Column editor calls made while the form loaded are read from the client proxy. They show
        // that the discount rate columns were given a scale (sc) of 3 from the currency.
        ClientViewProxy proxy = (ClientViewProxy) v.getService(IClientViewProxy.class);
        List<String> calls = new ArrayList<>();
        for (Object[] call : proxy.invoked) {
            calls.add(Arrays.deepToString(call));
        }
        assertTrue(calls.containsAll(Arrays.asList("[entryentity1, setColEditorProp, [dctrate1, sc, 3]]",
            "[entryentity1, setColEditorProp, [afterdeductdctrate, sc, 3]]")));
        // With no joint channel the cancel buttons stay hidden.
        assertFalse(v.isVisible("cancelbizrow"));
        // A default self channel for the org shows all three cancel buttons. A new view is opened
        // because they are set when the form opens.
        TestData.save("scp_jointchannel", "channeltype", "self", "isdefault", true, "org", org.getPkValue());
        FormView v2 = FormView.openBill("scp_invoice", inv.getPkValue());
        assertTrue(v2.isVisible("cancelbizrow") && v2.isVisible("cancelbizdeduct") && v2.isVisible("billcancelbiz"));
    }
}
