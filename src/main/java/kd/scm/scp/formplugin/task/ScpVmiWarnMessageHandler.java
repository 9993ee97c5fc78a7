/*
 * Picks the users to notify for the VMI stock warning. It loads every pur_iminventory row and
 * merges rows that share a material, receiving org and supplier into one row with summed qty. It
 * passes the merged rows to ScpVMIPanelService, first for min/max quantities and then for status.
 * Rows whose status ends up "A" give the material, org and supplier ids used to filter
 * pur_conmatreial. Each matching relation's supperson is returned once, in query order.
 */
package kd.scm.scp.formplugin.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnCustomReceiver;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.scp.formplugin.ScpVMIPanelService;

public class ScpVmiWarnMessageHandler implements IEarlyWarnCustomReceiver {

    @Override
    public List<Long> getReceiverIds(EarlyWarnContext earlyWarnContext, DynamicObject[] dynamicObjects) {
        List<Long> userIds = new ArrayList<>(1024);
        //1.步骤一，拿数据
        String selectfields = DynamicObjectUtil.getSelectfields("pur_iminventory", false);
        // Passing null as the filter loads all inventory rows, so the cost grows with the whole
        // table.
        DynamicObject[] pur_iminventorys = BusinessDataServiceHelper.load("pur_iminventory", selectfields, null);
        //按 物料_收货组织_供应商 分组并汇总数量
        Map<String, DynamicObject> groupData = new HashMap<>(1024);
        for (DynamicObject dyn : pur_iminventorys) {
            DynamicObject material = dyn.getDynamicObject("material");
            DynamicObject recorg = dyn.getDynamicObject("recorg");
            DynamicObject supplier = dyn.getDynamicObject("supplier");
            if (null == material || null == recorg || null == supplier) {
                continue;
            }
            // The key is built from the three ids, so material 10, org 20 and supplier 30 give
            // "10_20_30". Rows lacking any of the three were skipped above, so these calls never
            // see null.
            String keyStr = material.getString("id") + "_" + recorg.getString("id") + "_" + supplier.getString("id");
            if (groupData.containsKey(keyStr)) {
                // The current row becomes the group's representative, and its qty becomes its own
                // plus the running total so far. For example, 5 and then 3 leave 8 on the second
                // row. The loaded objects are changed in place.
                BigDecimal newQty = dyn.getBigDecimal("qty").add(groupData.get(keyStr).getBigDecimal("qty"));
                dyn.set("qty", newQty);
                groupData.put(keyStr, dyn);
            } else {
                groupData.put(keyStr, dyn);
            }
        }
        DynamicObjectCollection newImInv = new DynamicObjectCollection();
        for (Map.Entry<String, DynamicObject> entry : groupData.entrySet()) {
            newImInv.add(entry.getValue());
        }

        ScpVMIPanelService scpVMIPanelService = new ScpVMIPanelService();
        // Both service calls receive the merged collection, so they work on summed quantities per
        // material, org and supplier rather than on single inventory rows.
        scpVMIPanelService.doDealMinMaxQty(newImInv, false);
        scpVMIPanelService.doDealStatus(newImInv);

        //筛选状态为A的库存记录
        Set<Long> materialIds = new HashSet<>(1024);
        Set<Long> recOrgsIds = new HashSet<>(1024);
        Set<Long> supplierIds = new HashSet<>(1024);
        Set<String> warnKeys = new HashSet<>(1024);
        for (DynamicObject dyn : newImInv) {
            if (dyn.getString("status").equals("A")) {
                DynamicObject material = dyn.getDynamicObject("material");
                DynamicObject recorg = dyn.getDynamicObject("recorg");
                DynamicObject supplier = dyn.getDynamicObject("supplier");
                materialIds.add(material.getLong("id"));
                recOrgsIds.add(recorg.getLong("id"));
                supplierIds.add(supplier.getLong("id"));
                warnKeys.add(material.getString("id") + "_" + recorg.getString("id") + "_" + supplier.getString("id"));
            }
        }

        //查询对应的物料供应商关系，取供应商负责人作为接收人
        QFilter qFilter = new QFilter("entryentity.material", "in", materialIds);
        qFilter.and(new QFilter("supplier", "in", supplierIds));
        qFilter.and(new QFilter("createorg", "in", recOrgsIds));
        DynamicObjectCollection supplierRelations = QueryServiceHelper.query("pur_conmatreial",
                "supperson,supplier,createorg,entryentity.material material", qFilter.toArray());
        for (DynamicObject dyn : supplierRelations) {
            Long userId = dyn.getLong("supperson");
            Long supplierId = dyn.getLong("supplier");
            Long createorgId = dyn.getLong("createorg");
            Long materialId = dyn.getLong("material");
            // This key is built from long values and must match the string ids used for warnKeys,
            // in the same material_org_supplier order.
            String key = materialId + "_" + createorgId + "_" + supplierId;
            // The list lookup drops duplicate users while keeping first-seen order, at a linear
            // cost per check.
            if (warnKeys.contains(key) && !userIds.contains(userId)) {
                userIds.add(userId);
            }
        }
        return userIds;
    }
}
