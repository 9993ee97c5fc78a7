// Replacement for the shared supply-chain library (kd.scm.common): material inventory info (bd_materialinventoryinfo) and the fields that follow a row's material.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialUtil {

    public static Map<Object, DynamicObject> getMaterialInventoryinfo(Set<Long> materialIds, Long orgId, String selectFields) {
        Map<Object, DynamicObject> map = new HashMap<>();
        String select = ("," + selectFields.replace(" ", "") + ",").replace(",materialid,", ",materialid.id materialid,")
                .replaceAll("^,|,$", "") + ",createorg.id createorg";
        for (DynamicObject r : QueryServiceHelper.query("bd_materialinventoryinfo", select,
                new QFilter("materialid.id", "in", materialIds).toArray())) {
            Long id = r.getLong("materialid");
            if (!map.containsKey(id) || orgId != null && orgId == r.getLong("createorg")) {
                map.put(id, r);
            }
        }
        return map;
    }

    /** Fills the row's base unit, unit (purchase unit, else base unit) and base qty from its material. */
    public static void materialChanged(DynamicObject bill, int rowIndex) {
        DynamicObject row = bill.getDynamicObjectCollection("materialentry").get(rowIndex);
        DynamicObject material = row.getDynamicObject("material");
        if (material == null) {
            return;
        }
        DynamicObject baseUnit = material.getDynamicObject("baseunit");
        row.set("basicunit", baseUnit);
        DynamicObject unit = baseUnit;
        DynamicObject[] infos = BusinessDataServiceHelper.load("bd_materialpurchaseinfo", "masterid,purchaseunit",
                new QFilter("masterid.id", "=", material.getPkValue()).toArray());
        if (infos.length > 0 && infos[0].getDynamicObject("purchaseunit") != null) {
            unit = infos[0].getDynamicObject("purchaseunit");
        }
        row.set("unit", unit);
        BigDecimal base = CommonUtil.getDesQtyConv(material, unit, row.getBigDecimal("qty"), baseUnit);
        row.set("basicqty", base == null ? BigDecimal.ZERO : base);
    }
}
