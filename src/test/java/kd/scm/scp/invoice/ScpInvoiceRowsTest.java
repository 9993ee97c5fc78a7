/*
 * Tests how the supplier invoice form handles invoice types and amounts on its entryentity rows.
 * The first test covers the VAT type, number 01: a row cannot be switched to the overseas type,
 * number 30, and invoiceamount follows invamount less invtax. The second test covers overseas
 * rows. There, invtax is held at 0, invamount and invoiceamount mirror each other, a new row
 * copies the defaults, and an empty tax is stored as zero on submit. Each test builds its own bill
 * through invoice() and opens it with open(), both from InvoiceData.
 */
package kd.scm.scp.invoice;

import static kd.scm.scp.invoice.InvoiceData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.scp.TestData;

class ScpInvoiceRowsTest {

    @Test
    void invoiceTypesDoNotMixAndAmountsFollowEachOther() {
        DynamicObject inv = invoice();
        DynamicObject vat = TestData.save("bd_invoicetype", "number", "01");
        DynamicObject overseas = TestData.save("bd_invoicetype", "number", "30");
        TestData.addRow(inv, "entryentity", "invoicetype", vat.getPkValue());
        TestData.addRow(inv, "entryentity", "invoicetype", vat.getPkValue());
        FormView v = open(inv);

        // Row 1 is a VAT row, so switching it to the overseas type is refused with a tip and the
        // row keeps number 01.
        v.setValue("invoicetype", overseas.getPkValue(), 1);
        assertEquals("形式发票和非形式发票不可同时录入。", v.tips.get(0));
        assertEquals("01", v.getModel().getEntryRowEntity("entryentity", 1).getDynamicObject("invoicetype").getString("number"));

        // Amounts on a VAT row are worked out one way only: 1130 less 130 tax gives 1000, and
        // raising invamount to 2260 with the same tax gives 2130.
        v.setValue("invamount", new BigDecimal("1130"), 0);
        v.setValue("invtax", new BigDecimal("130"), 0);
        assertEquals("1000", row(v, "entryentity", 0, "invoiceamount"));
        v.setValue("invamount", new BigDecimal("2260"), 0);
        assertEquals("2130", row(v, "entryentity", 0, "invoiceamount"));
        // Editing invoiceamount on a VAT row leaves invamount at 2260, so nothing flows back the
        // other way.
        v.setValue("invoiceamount", new BigDecimal("500"), 0);
        assertEquals("2260", row(v, "entryentity", 0, "invamount"));
        int r = v.getModel().createNewEntryRow("entryentity");
        // A new row among VAT rows gets no invoice type by default.
        assertNull(v.getModel().getEntryRowEntity("entryentity", r).getDynamicObject("invoicetype"));
    }

    @Test
    void overseasRowsNewRowDefaultsAndSaveZeros() {
        DynamicObject inv = invoice();
        DynamicObject vat = TestData.save("bd_invoicetype", "number", "01");
        DynamicObject overseas = TestData.save("bd_invoicetype", "number", "30");
        // A single overseas row that starts with tax, so the test can see that editing the row
        // clears the tax.
        TestData.addRow(inv, "entryentity", "invoicetype", overseas.getPkValue(), "invtax", 130, "invamount", 1130);
        FormView v = open(inv);

        // On an overseas row, invoiceamount 500 is copied to invamount and the tax drops to 0.
        v.setValue("invoiceamount", new BigDecimal("500"), 0);
        assertEquals("500", row(v, "entryentity", 0, "invamount"));
        assertEquals("0", row(v, "entryentity", 0, "invtax"));
        // Any tax typed on an overseas row is put back to 0, and the two amounts stay equal.
        v.setValue("invtax", new BigDecimal("10"), 0);
        assertEquals("0", row(v, "entryentity", 0, "invtax"));
        assertEquals(row(v, "entryentity", 0, "invamount"), row(v, "entryentity", 0, "invoiceamount"));

        // The new row copies the invoice type, receiving company, currency and invoicing company,
        // so it starts as an overseas row.
        int r = v.getModel().createNewEntryRow("entryentity");
        DynamicObject added = v.getModel().getEntryRowEntity("entryentity", r);
        assertEquals("30", added.getDynamicObject("invoicetype").getString("number"));
        assertEquals("Firm A", added.getString("reccompany"));
        assertEquals(curr.getPkValue(), added.getDynamicObject("invcurr").getPkValue());
        assertEquals("Partner 1", added.getString("invcompany"));
        // The type cannot be changed to VAT while the bill holds overseas rows, so the row stays
        // at 30.
        v.setValue("invoicetype", vat.getPkValue(), 1);
        assertEquals("30", added.getDynamicObject("invoicetype").getString("number"));

        // A null tax must reach storage as zero, and invoiceamount must too. compareTo is used
        // because BigDecimal.equals also compares scale.
        v.setValue("invtax", null, 1);
        v.invokeOperation("submit");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(inv.getPkValue(), "scp_invoice").getDynamicObjectCollection("entryentity").get(1);
        assertEquals(0, BigDecimal.ZERO.compareTo(stored.getBigDecimal("invtax")));
        assertEquals(0, BigDecimal.ZERO.compareTo(stored.getBigDecimal("invoiceamount")));
    }
}
