// Replacement for the shared supply-chain library (kd.scm.common): goods (catalogue) purchasing check.
package kd.scm.common.util.mal;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class MalNewOrderUtils {
    /** Numbers of the goods (catalogue) purchasing business types. */
    private static final Set<String> GOODS_TYPES = new HashSet<>(Arrays.asList("150"));

    public static boolean checkIsGoodsBizType(DynamicObject businessType) {
        return businessType != null && GOODS_TYPES.contains(businessType.getString("number"));
    }
}
