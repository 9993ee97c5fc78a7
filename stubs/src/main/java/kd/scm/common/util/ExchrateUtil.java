// Replacement for the shared supply-chain library (kd.scm.common): local-currency prices of a row (price x header exchrate).
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.calmodel.PriceCal;

public class ExchrateUtil {

    /** localprice+s and localtaxprice+s of the row from its price and tax price (exchrate 0 counts as 1). */
    public static void setLocalPrice(DynamicObject bill, int rowIndex, String entrySuffix, String fieldSuffix) {
        DynamicObject row = bill.getDynamicObjectCollection("entryentity" + entrySuffix).get(rowIndex);
        BigDecimal rate = bill.getBigDecimal("exchrate");
        if (rate == null || rate.signum() == 0) {
            rate = BigDecimal.ONE;
        }
        int scale = PriceCal.scales(bill)[0];
        for (String role : new String[] { "price", "taxprice" }) {
            row.set("local" + role + fieldSuffix,
                    row.getBigDecimal(PriceCal.field(role, fieldSuffix)).multiply(rate).setScale(scale, RoundingMode.HALF_UP));
        }
    }
}
