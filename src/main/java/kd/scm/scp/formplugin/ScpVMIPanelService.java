/*
 * Fills VMI stock records with minimum and maximum stock and a stock status. doDealMinMaxQty
 * gathers material, receiving organization and supplier ids from all records and loads the
 * matching material–supplier relations in one query. It keys each relation row by material,
 * creating organization and supplier, and each record looks up its setting by the same key.
 * Quantities are converted into the record's unit. doDealStatus reads minqty and maxqty, so it
 * must run after doDealMinMaxQty has filled them.
 */
package kd.scm.scp.formplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.CommonUtil;

/**
 * @Description VMI库存：最小最大库存、库存状态和单位换算
 * <p>
 * 最小、最大库存取物料供应商关系 pur_conmatreial 分录的 minqty、maxqty（收货组织 = 创建组织）。
 */
public class ScpVMIPanelService {

    /** 低于最小库存 */
    private static final String STATUS_BELOW = "A";
    /** 正常 */
    private static final String STATUS_NORMAL = "B";
    /** 高于最大库存 */
    private static final String STATUS_ABOVE = "C";

    /**
     * 按 物料+收货组织+供应商 写入最小、最大库存，无设置时为0
     *
     * @param records VMI库存记录
     * @param flag 预留，当前只写入最小、最大库存
     */
    public void doDealMinMaxQty(DynamicObjectCollection records, boolean flag) {
        Set<Long> materialIds = new HashSet<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> supplierIds = new HashSet<>(16);
        for (DynamicObject record : records) {
            // id() reads the field's id directly, so every record needs material, recorg and
            // supplier set.
            materialIds.add(id(record, "material"));
            orgIds.add(id(record, "recorg"));
            supplierIds.add(id(record, "supplier"));
        }
        Map<String, DynamicObject> settings = new HashMap<>(16);
        QFilter filter = new QFilter("entryentity.material", "in", materialIds);
        // The three in filters are independent and can load cross combinations; the composite key
        // below keeps only exact matches.
        filter.and(new QFilter("supplier", "in", supplierIds)).and(new QFilter("createorg", "in", orgIds));
        for (DynamicObject relation : BusinessDataServiceHelper.load("pur_conmatreial", "id,supplier,createorg,entryentity",
            filter.toArray())) {
            for (DynamicObject row : relation.getDynamicObjectCollection("entryentity")) {
                // If several relation rows share a key, the last one loaded wins.
                settings.put(row.getLong("material_id") + "_" + id(relation, "createorg") + "_" + id(relation, "supplier"), row);
            }
        }
        for (DynamicObject record : records) {
            DynamicObject setting =
                settings.get(id(record, "material") + "_" + id(record, "recorg") + "_" + id(record, "supplier"));
            record.set("minqty", settingQty(setting, "minqty", record));
            record.set("maxqty", settingQty(setting, "maxqty", record));
        }
    }

    /** 关系中的数量换算到库存记录的单位，无设置时为0 */
    private BigDecimal settingQty(DynamicObject setting, String field, DynamicObject record) {
        // The relation row's unit is the source and the record's unit the target.
        return setting == null ? BigDecimal.ZERO : getDesQtyConv(id(record, "material"), setting.getDynamicObject("unit"),
            setting.getBigDecimal(field), record.getDynamicObject("unit"));
    }

    /**
     * 库存状态：低于最小库存 A，高于最大库存 C，其余 B
     */
    public void doDealStatus(DynamicObjectCollection records) {
        for (DynamicObject record : records) {
            BigDecimal qty = record.getBigDecimal("qty");
            BigDecimal minQty = record.getBigDecimal("minqty");
            BigDecimal maxQty = record.getBigDecimal("maxqty");
            String status = STATUS_NORMAL;
            // A zero or negative limit means no limit on that side, and the minimum is checked
            // first. E.g. min 10 with qty 5 gives A; min 0, max 50 and qty 60 give C.
            if (minQty.signum() > 0 && qty.compareTo(minQty) < 0) {
                status = STATUS_BELOW;
            } else if (maxQty.signum() > 0 && qty.compareTo(maxQty) > 0) {
                status = STATUS_ABOVE;
            }
            record.set("status", status);
        }
    }

    /**
     * 物料数量从源单位换算到目标单位
     */
    public BigDecimal getDesQtyConv(long materialId, DynamicObject srcUnit, BigDecimal qty, DynamicObject desUnit) {
        // A null quantity gives zero; a missing unit or equal units return the quantity
        // unconverted.
        if (qty == null) {
            return BigDecimal.ZERO;
        }
        if (srcUnit == null || desUnit == null || srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return qty;
        }
        DynamicObject[] materials = BusinessDataServiceHelper.load("bd_material", "id,baseunit",
            new QFilter[] {new QFilter("id", "=", materialId)});
        // The material is loaded on each call, and an unknown material or a null conversion gives
        // zero.
        BigDecimal desQty = materials.length == 0 ? null : CommonUtil.getDesQtyConv(materials[0], srcUnit, qty, desUnit);
        return desQty == null ? BigDecimal.ZERO : desQty;
    }

    private static long id(DynamicObject record, String field) {
        return record.getDynamicObject(field).getLong("id");
    }
}
