/*
 * Builds an unsaved scp_invoice with a fresh partner, org and currency, and adds one item row per
 * triple of quantity, taxed price and tax rate, with amounts already worked out. The org, currency
 * and partner go into static fields that each invoice call overwrites. Callers may change the
 * invoice before open saves and opens it, and row and head read decimals back as plain strings.
 */
package kd.scm.scp.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.scp.TestData;

/** A stored invoice (org, currency, partner) with lines of {qty1, actchecktaxprice, taxrate1}, opened in its form. */
final class InvoiceData {
    static DynamicObject partner;
    static DynamicObject org;
    static DynamicObject curr;

    private InvoiceData() {
    }

    static DynamicObject invoice(Object... lines) {
        partner = TestData.resetWithPartner();
        org = TestData.save("bos_org", "number", "O1", "ffirmname", "Firm A");
        curr = TestData.save("bd_currency", "number", "CNY", "priceprecision", 2, "amtprecision", 2);
        DynamicObject inv = TestData.create("scp_invoice", "billno", "INV1", "billstatus", "A", "org", org.getPkValue(),
            "curr", curr.getPkValue(), "bizpartner", partner.getPkValue());
        // Arguments are read in threes, so a count that is not a multiple of three throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < lines.length; i += 3) {
            BigDecimal q = dec(lines[i]), tp = dec(lines[i + 1]), r = dec(lines[i + 2]);
            // Untaxed amount is taxed × 100 / (100 + rate), rounded half-up to 2 places. For 2 ×
            // 11.3 at 13, 22.6 × 100 / 113 = 20.00 and the tax is 2.6. For 4 × 10 at 0, amount and
            // taxed amount are both 40 and the tax is 0.
            BigDecimal ta = q.multiply(tp), a = ta.multiply(dec(100)).divide(r.add(dec(100)), 2, RoundingMode.HALF_UP);
            TestData.addRow(inv, "entryentity1", "qty1", q, "actchecktaxprice", tp, "taxrate1", r,
                "actchecktaxamount", ta, "actcheckamount", a, "actchecktax", ta.subtract(a));
        }
        return inv;
    }

    static FormView open(DynamicObject inv) {
        SaveServiceHelper.save(new DynamicObject[] {inv});
        return FormView.openBill("scp_invoice", inv.getPkValue());
    }

    static BigDecimal dec(Object v) {
        // Parsing the text form lets callers pass ints, strings or BigDecimals alike.
        return new BigDecimal(v.toString());
    }

    static String row(FormView v, String entry, int row, String field) {
        // stripTrailingZeros alone would print 120.00 as 1.2E+2. toPlainString turns it into 120,
        // so expected values are written without scale.
        return v.getModel().getEntryRowEntity(entry, row).getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    static String head(FormView v, String field) {
        return v.getModel().getDataEntity().getBigDecimal(field).stripTrailingZeros().toPlainString();
    }
}
