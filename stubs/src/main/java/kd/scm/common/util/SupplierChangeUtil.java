// Replacement for the shared supply-chain library (kd.scm.common): header fields that follow the supplier.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class SupplierChangeUtil {

    public static void supplierChangeBill(DynamicObject bill, DynamicObject supplier) {
        DynamicObject partner = supplier.getDynamicObject("bizpartner");
        bill.set("bizpartner", partner);
        DynamicObject contacter = bill.containsProperty("contacter") ? bill.getDynamicObject("contacter") : null;
        if (contacter != null && (partner == null || !partner.getPkValue().equals(contacter.getLong("bizpartner")))) {
            bill.set("contacter", null);
        }
    }
}
