// Replacement for the shared supply-chain library (kd.scm.common): business-type checks by number.
package kd.scm.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class BussinessTypeUtils {
    /** Numbers of the purchaser-side outsourcing business types. */
    private static final Set<String> CP_OM_TYPES = new HashSet<>(Arrays.asList("130", "131"));

    public static boolean checkBussinessType(DynamicObject businessType, String number) {
        return businessType != null && number != null && number.equals(businessType.getString("number"));
    }

    public static boolean checkIsCpOmBussinessType(DynamicObject businessType) {
        return businessType != null && CP_OM_TYPES.contains(businessType.getString("number"));
    }
}
