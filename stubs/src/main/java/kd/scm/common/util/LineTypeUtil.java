// Replacement for the shared supply-chain library (kd.scm.common): order line types.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class LineTypeUtil {
    /** Line-type value of rows fulfilled through an acceptance application. */
    private static final String ACCEPTANCE = "acceptance";

    public static boolean isLineTypeacceptance(DynamicObject orderEntryRow) {
        return orderEntryRow != null && orderEntryRow.containsProperty("linetype")
                && ACCEPTANCE.equals(orderEntryRow.getString("linetype"));
    }
}
