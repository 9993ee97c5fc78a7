// Replacement for the shared supply-chain library (kd.scm.common): the qty/price/tax/amount rules shared by ICalModel and ICalDynamic.
package kd.scm.common.util.calmodel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public final class PriceCal {
    /** Roles: qty, price, tax price, amount, tax-inclusive amount, tax, tax rate. */
    private static final List<String> ROLES = Arrays.asList("qty", "price", "taxprice", "amount", "taxamount", "tax", "taxrate");
    private static final List<String> ROLES1 = Arrays.asList("qty1", "actcheckprice", "actchecktaxprice", "actcheckamount",
            "actchecktaxamount", "actchecktax", "taxrate1");

    /** Reads and writes one row's fields. */
    public interface Row {
        BigDecimal get(String f);

        void set(String f, BigDecimal v);
    }

    private PriceCal() {
    }

    public static String field(String role, String s) {
        return "1".equals(s) ? ROLES1.get(ROLES.indexOf(role)) : role + (s == null ? "" : s);
    }

    /** The role of a field for suffix s, or null. */
    public static String role(String field, String s) {
        for (String r : ROLES) {
            if (field(r, s).equals(field)) {
                return r;
            }
        }
        return null;
    }

    /** {price scale, amount scale} from the bill's currency (4 and 2 by default). */
    public static int[] scales(DynamicObject bill) {
        DynamicObject curr = bill.getDynamicObject("curr");
        int p = curr != null && curr.getInt("priceprecision") > 0 ? curr.getInt("priceprecision") : 4;
        int a = curr != null && curr.getInt("amtprecision") > 0 ? curr.getInt("amtprecision") : 2;
        return new int[] { p, a };
    }

    /** Recomputes the row after the field of role 'edited' changed. */
    public static void cal(Row row, String s, String edited, int[] sc) {
        String er = role(edited, s);
        if (er == null) {
            return;
        }
        BigDecimal q = val(row, "qty", s), price = val(row, "price", s), taxprice = val(row, "taxprice", s);
        BigDecimal amount = val(row, "amount", s), taxamount = val(row, "taxamount", s), tax = val(row, "tax", s);
        BigDecimal r = val(row, "taxrate", s).divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP);
        BigDecimal r1 = BigDecimal.ONE.add(r);
        boolean noQty = q.signum() == 0;
        switch (er) {
        case "price":
            taxprice = price.multiply(r1);
            amount = round(price.multiply(q), sc[1]);
            tax = round(amount.multiply(r), sc[1]);
            taxamount = amount.add(tax);
            break;
        case "taxprice":
        case "taxrate":
            price = div(taxprice, r1);
            taxamount = taxprice.multiply(q);
            amount = div(taxamount, r1);
            tax = round(taxamount, sc[1]).subtract(round(amount, sc[1]));
            break;
        case "qty":
            taxamount = taxprice.multiply(q);
            amount = div(taxamount, r1);
            tax = round(taxamount, sc[1]).subtract(round(amount, sc[1]));
            break;
        case "taxamount":
            if (!noQty) {
                taxprice = div(taxamount, q);
                price = div(taxprice, r1);
            }
            amount = div(taxamount, r1);
            tax = round(taxamount, sc[1]).subtract(round(amount, sc[1]));
            break;
        case "amount":
            tax = round(amount.multiply(r), sc[1]);
            taxamount = round(amount, sc[1]).add(tax);
            if (!noQty) {
                price = div(amount, q);
                taxprice = div(taxamount, q);
            }
            break;
        case "tax":
            amount = taxamount.subtract(tax);
            if (!noQty) {
                price = div(amount, q);
            }
            break;
        default:
            return;
        }
        if (noQty) {
            amount = BigDecimal.ZERO;
            tax = BigDecimal.ZERO;
            taxamount = BigDecimal.ZERO;
        }
        put(row, "price", s, round(price, sc[0]));
        put(row, "taxprice", s, round(taxprice, sc[0]));
        put(row, "amount", s, round(amount, sc[1]));
        put(row, "tax", s, round(tax, sc[1]));
        put(row, "taxamount", s, round(taxamount, sc[1]));
    }

    private static BigDecimal val(Row row, String role, String s) {
        return row.get(field(role, s));
    }

    /** Writes only a changed value, so an unchanged field fires no event. */
    private static void put(Row row, String role, String s, BigDecimal v) {
        if (val(row, role, s).compareTo(v) != 0) {
            row.set(field(role, s), v);
        }
    }

    private static BigDecimal div(BigDecimal a, BigDecimal b) {
        return b.signum() == 0 ? BigDecimal.ZERO : a.divide(b, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal round(BigDecimal v, int scale) {
        return v.setScale(scale, RoundingMode.HALF_UP);
    }
}
