/*
 * Form-side logic for a module receipt bill whose material entry carries delivery and receipt
 * quantities. For receipttype "0", an edited receiptqty may not exceed deliveryqty, and each
 * accepted edit updates the base receipt quantity and both difference fields. A deliveryqty edit
 * only updates the base delivery quantity. setInvInfoS decides for each row whether the suplot lot
 * field can be edited, and it runs again after binding, after every operation and after every
 * property change.
 */
package kd.scm.scp.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.MaterialUtil;

public final class ScpModuleReceiptEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        setInvInfoS(dataEntity);
    }
    
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }
    /**
     * 设置批号是否可编辑
     */
    private void setInvInfoS(DynamicObject dataEntity) {
        // Every row starts with suplot disabled, so any row that fails a check below stays locked.
        // Only receipttype "0" combined with srctype "1" can enable it.
        DynamicObjectCollection cols = dataEntity.getDynamicObjectCollection("materialentry");
        for(int i = 0; i < cols.size(); i++) {
            //默认批号不可编辑
            this.getView().setEnable(false,i, "suplot");
        }
        String receipttype = dataEntity.getString("receipttype");
        if(!"0".equals(receipttype)) {
            return;
        }
        String srctype = dataEntity.getString("srctype");
        //仅来源类型为1时按物料是否启用批号设置
        if(!"1".equals(srctype)){
            return;
        }
        // Inventory settings are read for the bill's org. Material ids are gathered into a set
        // first, so each material is queried once even when it appears on several rows.
        DynamicObject org = dataEntity.getDynamicObject("org");
        Set<Long> materialSet = new HashSet<>(8);
        //收集所有物料id
        for(DynamicObject entry : cols) {
            DynamicObject material = entry.getDynamicObject("material");
            if(material!= null) {
                materialSet.add((Long)material.getPkValue());
            }
        }
        //查询所有物料的库存信息（是否启用批号、保质期）
        Map<Object, DynamicObject> materialInvInfosByBill = MaterialUtil.getMaterialInventoryinfo(materialSet, (Long)org.getPkValue(), "materialid,id,enablelot,enableshelflifemgr");
        // Rows are walked by index because setEnable addresses the suplot cell by row number.
        for(int i = 0; i < cols.size(); i++) {
            DynamicObject material = cols.get(i ).getDynamicObject("material");
            if(material!= null) {
                Object materialId = material.getPkValue();
                DynamicObject materialInvInfo = materialInvInfosByBill.get(materialId);
                // A material with no inventory record keeps suplot disabled; otherwise editability
                // follows enablelot.
                if(materialInvInfo != null) {
                    Boolean enablelot = materialInvInfo.getBoolean("enablelot");
                    //批号是否可编辑：是否启用批号
                    this.getView().setEnable(enablelot,i, "suplot");
                }
            }
        }
    }

    /**
     * Sets the per-row suplot state again after any form operation has finished.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        setInvInfoS(dataEntity);
    }

    /**
     * The revoke button runs unaudit when the bill is audited and unsubmit otherwise; other items
     * are ignored.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_revoke":
                String billstatus;
                DynamicObject dataEntity;
                dataEntity = this.getModel().getDataEntity(true);
                billstatus = dataEntity.getString("billstatus");
                if (BillStatusEnum.AUDIT.getVal().equals(billstatus)) {
                    this.getView().invokeOperation("unaudit");

                } else {
                    this.getView().invokeOperation("unsubmit");
                }
                break;
            default:
                break;
        }
    }

    /**
     * receiptqty and deliveryqty edits recompute base quantities row by row from the change set.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String receipttype = dataEntity.getString("receipttype");
        //根据行号分录行变更,对应的基本核算数量也相应改变
        switch (property.getName()) {
            case "receiptqty":
                for (ChangeData changeData : e.getChangeSet()) {
                    int rowIndex = changeData.getRowIndex();
                    //获取行实体
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("materialentry", rowIndex);
                    // Example: with deliveryqty 10, a new receiptqty of 12 makes compareTo return
                    // a negative value, so a tip is shown, the old value is restored and continue
                    // skips the row. A value of 8 is accepted.
                    if("0".equals(receipttype)) {
                        //确认发货数量
                        BigDecimal deliveryqty = entryRowEntity.getBigDecimal("deliveryqty");
                        //确认收货数量
                        BigDecimal receiptqty = (BigDecimal)changeData.getNewValue();
                        //收货数量应小于等于发货数量
                        if(deliveryqty.compareTo(receiptqty)<0) {
                            getView().showTipNotification(ResManager.loadKDString("用料发货通知“确认收货数量”应小于等于“确认发货数量”。","ScpModuleReceiptEditPlugin_1","scm-scp-formplugin",new Object[0]));
                            this.getModel().setValue("receiptqty", changeData.getOldValue(), rowIndex);
                            continue;
                        }
                    }
                    //1.更新基本核算数量字段
                    updateEntryBasicQtyByLineIndex(property.getName(), "receiptbasicqty", entryRowEntity);
                    //2.更新差异数量字段
                    if("0".equals(receipttype)) {
                        // The base receipt quantity is recomputed first, so diffbasicqty is
                        // derived from the new value.
                        updateEntryDiffQtyByLineIndex(entryRowEntity);
                    }
                }
                //刷新视图
                this.getView().updateView("materialentry");
                break;
            // A deliveryqty edit only updates deliverybasicqty; diffqty is not recomputed here.
            case "deliveryqty":
                for (ChangeData changeData : e.getChangeSet()) {
                    int rowIndex = changeData.getRowIndex();
                    //获取行实体
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("materialentry", rowIndex);
                    //1.更新基本核算数量字段
                    updateEntryBasicQtyByLineIndex(property.getName(), "deliverybasicqty", entryRowEntity);
                }
                break;
        }
        // Runs after every property change, not only after the two quantity fields.
        setInvInfoS(dataEntity);
    }

    /**
     * 更新差异数量
     */
    private void updateEntryDiffQtyByLineIndex(DynamicObject entryRowEntity) {
        // Derives diffqty as deliveryqty minus receiptqty, and diffbasicqty the same way from the
        // base quantities; for example, delivery 10 and receipt 8 give 2. A null row is ignored.
        if (entryRowEntity == null) {
            return;
        }

        //确认收货数量
        BigDecimal receiptqty = entryRowEntity.getBigDecimal("receiptqty");
        //确认发货数量
        BigDecimal deliveryqty = entryRowEntity.getBigDecimal("deliveryqty");
        //基本核算数量-确认收货数量
        BigDecimal receiptbasicqty = entryRowEntity.getBigDecimal("receiptbasicqty");
        //基本核算数量-确认发货数量
        BigDecimal deliverybasicqty = entryRowEntity.getBigDecimal("deliverybasicqty");
        //差异数量=发货数量-收货数量
        BigDecimal diffqty = deliveryqty.subtract(receiptqty);
        entryRowEntity.set("diffqty", diffqty);
        //差异数量基本核算数量=发货基本核算数量-收货基本核算数量
        BigDecimal diffbasicqty = deliverybasicqty.subtract(receiptbasicqty);
        entryRowEntity.set("diffbasicqty", diffbasicqty);
    }

    /**
     * 根据数量字段改变，更新基本核算数量字段
     *
     * @param propertyName     触发变更字段
     * @param basePropertyName 基本核算数量字段
     * @param entryRowEntity   变化行实体
     */
    public static void updateEntryBasicQtyByLineIndex(String propertyName, String basePropertyName, DynamicObject entryRowEntity) {
        //行实体为空
        if (entryRowEntity == null) {
            return;
        }
        //变化后数量值
        BigDecimal newQty = entryRowEntity.getBigDecimal(propertyName);
        //物料
        DynamicObject materialObj = entryRowEntity.getDynamicObject("material");
        //单位
        DynamicObject unitObj = entryRowEntity.getDynamicObject("unit");
        //基本单位
        DynamicObject basicUnitObj = entryRowEntity.getDynamicObject("basicunit");

        //物料为空直接给基本数量赋值
        if (materialObj == null) {
            // Without a material there is nothing to convert, so the quantity is copied as it is.
            entryRowEntity.set(basePropertyName, newQty);
        }

        //物料、单位、基本单位都不为空
        if (null != materialObj && null != unitObj && null != basicUnitObj) {
            // With a material, unit and base unit all present, the quantity is copied when both
            // units share a primary key and is otherwise converted by CommonUtil.getDesQtyConv.
            // With a material but a missing unit or base unit, the base field is left unchanged.
            BigDecimal basicQty = null;
            //如果单位和基本单位相等
            if (unitObj.getPkValue().equals(basicUnitObj.getPkValue())) {
                basicQty = newQty;
            } else {
                basicQty = CommonUtil.getDesQtyConv(materialObj, unitObj, newQty, basicUnitObj);
            }
            // A null conversion result is stored as zero rather than as null.
            basicQty = null == basicQty ? BigDecimal.ZERO : basicQty;
            entryRowEntity.set(basePropertyName, basicQty);
        }
    }
}
