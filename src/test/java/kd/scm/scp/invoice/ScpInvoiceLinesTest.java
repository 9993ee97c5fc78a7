/*
 * Checks how scp_invoice recalculates item rows, totals and spread deductions when quantity,
 * price, amount or tax is edited, using invoices built by InvoiceData. The tests edit through
 * setValue or setRowData, then read rows and header back as plain strings. They cover base-unit
 * conversion, local price, refused values raised as tips, and a page cache that lists the source
 * bills counted as deductions. The worked numbers in each test show how every total is reached.
 */
package kd.scm.scp.invoice;

import static kd.scm.scp.invoice.InvoiceData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.scm.scp.TestData;

class ScpInvoiceLinesTest {

    @Test
    void quantityEditConvertsToBaseUnitAndRecalculates() {
        DynamicObject inv = invoice(2, "11.3", 13, 4, "10", 0);
        DynamicObject pcs = TestData.save("bd_measureunits", "number", "pcs", "precision", 0);
        DynamicObject box = TestData.save("bd_measureunits", "number", "box", "precision", 0);
        DynamicObject mat = TestData.save("bd_material", "number", "M1", "baseunit", pcs.getPkValue());
        // One box converts to 12 pcs for this material. With exchange rate 2, row 0 should get
        // base quantity and local price.
        TestData.save("bd_measureunitconv", "material", mat.getPkValue(), "srcunit", box.getPkValue(), "desunit", pcs.getPkValue(),
            "numerator", 12, "denominator", 1);
        inv.set("exchrate", dec(2));
        DynamicObject line = inv.getDynamicObjectCollection("entryentity1").get(0);
        line.set("material1", mat);
        line.set("unit1", box);
        FormView v = open(inv);

        // 10 boxes → 120 pcs. Local price 11.3 × 2 = 22.6, taxed 113, untaxed 100, tax 13, and the
        // header 113 + 40 = 153.
        v.setValue("qty1", new BigDecimal("10"), 0);
        assertEquals("120", row(v, "entryentity1", 0, "basicqty1"));
        assertEquals("22.6", row(v, "entryentity1", 0, "localtaxprice1"));
        assertEquals("113", row(v, "entryentity1", 0, "actchecktaxamount"));
        assertEquals("100", row(v, "entryentity1", 0, "actcheckamount"));
        assertEquals("13", row(v, "entryentity1", 0, "actchecktax"));
        assertEquals("153", head(v, "sumtaxamount"));

        // Zero and negative quantities are both refused, so the row keeps 10 and 113.
        v.setValue("qty1", BigDecimal.ZERO, 0);
        assertEquals("10", row(v, "entryentity1", 0, "qty1"));
        v.setValue("qty1", new BigDecimal("-3"), 0);
        assertEquals("10", row(v, "entryentity1", 0, "qty1"));
        assertEquals("113", row(v, "entryentity1", 0, "actchecktaxamount"));

        // Row 1 has no material or unit, so its base quantity equals the quantity. 5 × 10 = 50,
        // and the total becomes 113 + 50 = 163.
        v.setValue("qty1", new BigDecimal("5"), 1);
        assertEquals("5", row(v, "entryentity1", 1, "basicqty1"));
        assertEquals("50", row(v, "entryentity1", 1, "actchecktaxamount"));
        assertEquals("163", head(v, "sumtaxamount"));
    }

    @Test
    void aClearedPriceDoesNotStopTheOtherChangesOfTheRequest() {
        FormView v = open(invoice(2, "11.3", 13, 4, "10", 0));
        Map<String, List<Tuple<Integer, Object>>> values = new LinkedHashMap<>();
        values.put("actchecktaxprice", Collections.singletonList(new Tuple<>(0, null)));
        values.put("qty1", Collections.singletonList(new Tuple<>(1, new BigDecimal("5"))));
        // One request both clears row 0's price and sets row 1's quantity. Row 1 is still
        // recalculated, and row 0 keeps its 22.6, so the total is 22.6 + 50 = 72.6.
        v.setRowData("entryentity1", values);
        assertEquals("50", row(v, "entryentity1", 1, "actchecktaxamount"));
        assertEquals("72.6", head(v, "sumtaxamount"));
    }

    @Test
    void lineEditsSpreadTheDeductionAndSetTheTotals() {
        DynamicObject inv = invoice(10, "9", 13, 5, "10", 0);
        TestData.addRow(inv, "deductentry", "deductbillno", "CL1", "deducttaxamount", dec(30));
        FormView v = open(inv);
        // Setting the taxed amount sets the price to 100 / 10 = 10. The header becomes 100 + 50 +
        // 30 = 180, while sumamount is 100 / 1.13 ≈ 88.50 + 50 = 138.5.
        v.setValue("actchecktaxamount", new BigDecimal("100"), 0);
        assertEquals("10", row(v, "entryentity1", 0, "actchecktaxprice"));
        assertEquals("180", head(v, "sumtaxamount"));
        assertEquals("138.5", head(v, "sumamount"));
        // The deduction of 30 is spread by taxed amount, 100 : 50 → 20 and 10. Row 0 then shows
        // 100 + 20 = 120 after deduction.
        assertEquals("20", row(v, "entryentity1", 0, "deductamount"));
        assertEquals("10", row(v, "entryentity1", 1, "deductamount"));
        assertEquals("120", row(v, "entryentity1", 0, "afterdeducttaxamount"));
        // The cache holds a two-item JSON list, each item naming a claim bill type.
        assertTrue(v.getPageCache().get("deductBills").matches("\\[\"(scp|pur)_claim\",\"(scp|pur)_claim\"]"));
    }

    @Test
    void priceEditsFollowTheDiscountRulesAndTheMappedDeductBills() {
        DynamicObject inv = invoice(10, "11.3", 13, 2, "10", 0, 1, "10", 0);
        inv.getDynamicObjectCollection("entryentity1").get(1).set("srcbilltype1", "scp_return");
        inv.getDynamicObjectCollection("entryentity1").get(2).set("discounttype1", "B");
        inv.getDynamicObjectCollection("entryentity1").get(2).set("dctrate1", dec(5));
        // With this mapping, row 1, a return of 20, becomes a deduction spread over the other
        // rows.
        TestData.save("pur_checkmapping", "srcbill", "scp_return", "deduct", true);
        FormView v = open(inv);
        // Untaxed 20 gives taxed price 20 × 1.13 = 22.6 and row 0 at 226 with 26 tax. Row 0's
        // share of the 20 deduction is 226 / (226 + 10) × 20 ≈ 19.15. The header adds all rows,
        // 226 + 20 + 10 = 256.
        v.setValue("actcheckprice", new BigDecimal("20"), 0);
        assertEquals("22.6", row(v, "entryentity1", 0, "actchecktaxprice"));
        assertEquals("226", row(v, "entryentity1", 0, "actchecktaxamount"));
        assertEquals("26", row(v, "entryentity1", 0, "actchecktax"));
        assertEquals("[\"scp_return\"]", v.getPageCache().get("deductBills"));
        assertEquals("19.15", row(v, "entryentity1", 0, "deductamount"));
        assertEquals("256", head(v, "sumtaxamount"));

        TestData.save("pur_checkmapping", "srcbill", "scp_claim", "deduct", true);
        // A negative taxed price on row 0 and a price edit on the discounted row 2 are both
        // refused, one tip each. The cache still lists only scp_return although a claim mapping
        // now exists.
        v.setValue("actchecktaxprice", new BigDecimal("-1"), 0);
        v.setValue("actcheckprice", new BigDecimal("3"), 2);
        assertEquals(2, v.tips.size());
        assertEquals("22.6", row(v, "entryentity1", 0, "actchecktaxprice"));
        assertEquals("10", row(v, "entryentity1", 2, "actcheckprice"));
        assertEquals("[\"scp_return\"]", v.getPageCache().get("deductBills"));

        // Untaxed 100 at 13 % gives 113 taxed. Setting the tax to 3 then keeps 113 and makes
        // untaxed 110 and price 110 / 10 = 11.
        v.setValue("actcheckamount", new BigDecimal("100"), 0);
        assertEquals("113", row(v, "entryentity1", 0, "actchecktaxamount"));
        v.setValue("actchecktax", new BigDecimal("3"), 0);
        assertEquals("110", row(v, "entryentity1", 0, "actcheckamount"));
        assertEquals("11", row(v, "entryentity1", 0, "actcheckprice"));
        // The header untaxed total is 110 + 20 + 10 = 140, and the tax total is 3, since the other
        // rows are at 0 %.
        assertEquals("140", head(v, "sumamount"));
        assertEquals("3", head(v, "sumtax"));
    }
}
