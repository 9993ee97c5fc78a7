// Replacement for the shared supply-chain library (kd.scm.common): string/number helpers and unit conversion over the store's bd_measureunitconv records.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CommonUtil {

    public static Object[] str2objs(String s, String sep) {
        List<Object> out = new ArrayList<>();
        if (s != null) {
            for (String p : s.split(java.util.regex.Pattern.quote(sep))) {
                if (!p.trim().isEmpty()) {
                    out.add(p.trim());
                }
            }
        }
        return out.toArray();
    }

    public static BigDecimal getBigDecimalPro(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    /**
     * qty from srcUnit to destUnit: a conversion of the material (either direction), else one
     * without material, else through a unit both convert to. Rounded to the destination unit's
     * precision. Null when no rate is found.
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty, DynamicObject destUnit) {
        if (qty == null) {
            return null;
        }
        if (srcUnit == null || destUnit == null || srcUnit.getPkValue().equals(destUnit.getPkValue())) {
            return qty;
        }
        List<DynamicObject> convs = new ArrayList<>();
        for (DynamicObject c : QueryServiceHelper.query("bd_measureunitconv",
                "material.id material,srcunit.id srcunit,desunit.id desunit,numerator,denominator", new QFilter[0])) {
            if (c.getLong("material") == 0L || material != null && material.getPkValue().equals(c.getLong("material"))) {
                convs.add(c);
            }
        }
        Object mat = material == null ? null : material.getPkValue();
        long src = (Long) srcUnit.getPkValue(), dest = (Long) destUnit.getPkValue();
        BigDecimal rate = rate(convs, mat, src, dest);
        if (rate == null) {
            for (DynamicObject c : convs) {
                for (long via : new long[] { c.getLong("srcunit"), c.getLong("desunit") }) {
                    BigDecimal a = rate(convs, mat, src, via), b = rate(convs, mat, dest, via);
                    if (rate == null && via != src && via != dest && a != null && b != null && b.signum() != 0) {
                        rate = a.divide(b, 10, RoundingMode.HALF_UP);
                    }
                }
            }
        }
        if (rate == null) {
            return null;
        }
        return qty.multiply(rate).setScale(destUnit.getInt("precision"), RoundingMode.HALF_UP);
    }

    /** Rate from one unit to another: a record of the material first, else one without material. */
    private static BigDecimal rate(List<DynamicObject> convs, Object mat, long from, long to) {
        if (from == to) {
            return BigDecimal.ONE;
        }
        BigDecimal r = mat == null ? null : rate1(convs, mat, from, to);
        return r != null ? r : rate1(convs, null, from, to);
    }

    private static BigDecimal rate1(List<DynamicObject> convs, Object mat, long from, long to) {
        for (DynamicObject c : convs) {
            if (mat != null && !mat.equals(c.getLong("material")) || mat == null && c.getLong("material") != 0L) {
                continue;
            }
            BigDecimal num = c.getBigDecimal("numerator"), den = c.getBigDecimal("denominator");
            if (num.signum() == 0 || den.signum() == 0) {
                continue;
            }
            if (c.getLong("srcunit") == from && c.getLong("desunit") == to) {
                return num.divide(den, 10, RoundingMode.HALF_UP);
            }
            if (c.getLong("srcunit") == to && c.getLong("desunit") == from) {
                return den.divide(num, 10, RoundingMode.HALF_UP);
            }
        }
        return null;
    }
}
