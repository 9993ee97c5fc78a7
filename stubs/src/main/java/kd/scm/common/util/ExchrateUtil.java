// Replacement for the shared supply-chain library (kd.scm.common): local-currency prices of a row (price x header exchrate).
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class ExchrateUtil {

    public static void setLocalPrice(DynamicObject bill, int rowIndex, String entrySuffix, String fieldSuffix) {
        DynamicObject row = bill.getDynamicObjectCollection("entryentity" + entrySuffix).get(rowIndex);
        BigDecimal rate = bill.containsProperty("exchrate") ? bill.getBigDecimal("exchrate") : null;
        if (rate == null || rate.signum() == 0) {
            rate = BigDecimal.ONE;
        }
        DynamicObject curr = bill.containsProperty("curr") ? bill.getDynamicObject("curr") : null;
        int scale = curr != null && curr.getInt("priceprecision") > 0 ? curr.getInt("priceprecision") : 4;
        String s = fieldSuffix == null ? "" : fieldSuffix;
        String[][] pairs = "1".equals(s) ? new String[][] { { "actcheckprice", "localprice1" }, { "actchecktaxprice", "localtaxprice1" } }
                : new String[][] { { "price" + s, "localprice" + s }, { "taxprice" + s, "localtaxprice" + s } };
        for (String[] p : pairs) {
            if (row.containsProperty(p[0]) && row.containsProperty(p[1])) {
                row.set(p[1], row.getBigDecimal(p[0]).multiply(rate).setScale(scale, RoundingMode.HALF_UP));
            }
        }
    }
}
