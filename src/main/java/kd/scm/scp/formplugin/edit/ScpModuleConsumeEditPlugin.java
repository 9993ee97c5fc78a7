/*
 * Form-side logic for a module consumption bill, which holds a material entry with a nested
 * sub-entry of consumed components. On load, a bill with consumetype "2" shows its two
 * current-consumption columns as absolute values. When subcurrconqty is edited, the new value is
 * checked against the already-consumed amount for that type and the row's base quantity is
 * recomputed. When a bill with consumetype "0" is submitted, any over-consumed row under
 * over-issue control cancels the submit and raises a Yes/No prompt. Answering Yes writes the
 * current quantities back, submits again and, on success, calls a dispatch service to create the
 * over-consumption bill.
 */
package kd.scm.scp.formplugin.edit;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.scp.business.ScpModuleConsumeHelper;
import kd.scm.scp.common.util.ScpBillUtil;

public final class ScpModuleConsumeEditPlugin extends AbstractBillPlugIn {

    //需要设置颜色的字段
    private final static String[] setColorPro = new String[]{"subcurrconbaseqty", "subcurrconqty"};

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Runs after the bill is loaded and only acts when consumetype is "2". For each sub-entry row
     * it replaces the listed decimal columns with their absolute value, so -3 is shown as 3. It
     * then clears the model's changed flag, so this display conversion alone does not leave the
     * bill marked as modified.
     */
    @Override
    public void afterLoadData(EventObject e) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String consumetype = dataEntity.getString("consumetype");
        //消耗类型为2时，子项数量以绝对值显示
        if("2".equals(consumetype)){
            DynamicObjectCollection cols = dataEntity.getDynamicObjectCollection("materialentry");
            for (DynamicObject col : cols) {
                DynamicObjectCollection subcols = col.getDynamicObjectCollection("subentryentity");
                //获取子项行实体类型
                DynamicObjectType colsDynamicObjectType = subcols.getDynamicObjectType();
                //获取子项分录表格
                EntryGrid grid = this.getView().getControl("subentryentity");
                // These are reused across every row and column of the loops below, and each
                // iteration overwrites them.
                DynamicProperty decimalProp = null;
                BigDecimal entryValue = null;
                for (int i = 0; i < subcols.size(); i++) {
                    for(String column:setColorPro){
                        decimalProp = colsDynamicObjectType.getProperty(column);
                        // A property that is null or is not a decimal property is skipped, so only
                        // numeric columns are converted.
                        if(decimalProp instanceof DecimalProp){
                            entryValue = subcols.get(i).getBigDecimal(column);
                            // An empty cell stays null and is not turned into zero.
                            if(Objects.nonNull(entryValue) ){
                                subcols.get(i).set(column, entryValue.abs());
                            }
                        }
                    }
                }
                // Recomputes the sub-entry grid's summary after the row values have been
                // rewritten.
                grid.summary();
                //设置数据未修改
                model.setDataChanged(false);
            }
        }
    }

    /**
     * The revoke button runs unaudit when the bill is audited and unsubmit in every other status;
     * any other toolbar item is passed through without action.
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
     * Only subcurrconqty edits are handled. Each ChangeData is one changed row of the sub-entry
     * grid, identified by its row index.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String consumetype = dataEntity.getString("consumetype");
        //根据行号分录行变更,对应的基本核算数量也相应改变
        switch (property.getName()) {
            case "subcurrconqty":
                for (ChangeData changeData : e.getChangeSet()) {
                    int rowIndex = changeData.getRowIndex();
                    BigDecimal subcurrconqty = (BigDecimal) changeData.getNewValue();
                    //消耗子项
                    Map<String, BigDecimal> consumeSubQty = ScpModuleConsumeHelper.assambleConsumeSubQty(dataEntity.getDynamicObjectCollection("materialentry"));
                    //获取行实体
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("subentryentity", rowIndex);
                    //用料短耗-不能退回超过消耗数量
                    if("2".equals(consumetype)){
                        // The consumed totals are keyed by the source entry id, so the edited row
                        // is matched through subsrcbillentryid.
                        String subsrcbillentryid = entryRowEntity.getString("subsrcbillentryid");
                        // A source entry with no consumed total counts as zero, so any positive
                        // return on it is rejected.
                        BigDecimal consumeQty = consumeSubQty.get(subsrcbillentryid)==null? BigDecimal.ZERO:consumeSubQty.get(subsrcbillentryid);
                        //退回数量不能大于消耗数量
                        if(subcurrconqty.compareTo(consumeQty)>0){
                            // Example: with 5 already consumed, entering 7 shows this tip,
                            // restores the old value, and continue skips the base-quantity update
                            // for that row; entering 4 passes.
                            getView().showTipNotification(ResManager.loadKDString("用料短耗退回“本次消耗数量”应小于等于“已消耗数量”。","ScpModuleConsumeEditPlugin_1","scm-scp-formplugin",new Object[0]));
                            this.getModel().setValue("subcurrconqty",changeData.getOldValue(),rowIndex);
                            continue;
                        }
                    }
                    //1.更新基本核算数量字段
                    ScpBillUtil.updateEntryBasicQtyByLineIndex(property.getName(), "subcurrconbaseqty", entryRowEntity);
                }
                //刷新视图
                this.getView().updateView("subentryentity");
                break;
        }
    }

    /**
     * Only the submit operation is checked, and only for consumetype "0"; every other operation or
     * type runs unchecked.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        switch (operateKey) {
            case "submit":
                String consumetype = dataEntity.getString("consumetype");
                //仅消耗类型为0时校验超耗
                if(!"0".equals(consumetype)){
                    return;
                }
                //读取分录集合
                DynamicObjectCollection materialentrys = dataEntity.getDynamicObjectCollection("materialentry");
                //超耗数量 map<材料分录ID, 超耗数量>
                Map<String, BigDecimal> overQtyMap = new HashMap<>(8);
                //本次消耗数量 map<材料分录ID,本次消耗数量>
                Map<String, BigDecimal> currQtyMap = new HashMap<>(8);
                // Fills both maps, keyed by source entry id, from the material entries; only
                // overQtyMap is read in this method.
                ScpModuleConsumeHelper.assambleSubSumConQty(overQtyMap,currQtyMap,materialentrys);
                //超耗物料提示信息
                StringBuilder sb = new StringBuilder();
                for(DynamicObject materialentry : materialentrys){
                    //物料分录行号
                    int seq = materialentry.getInt("seq");
                    // Number and name default to empty text, so a row without a material still
                    // produces a readable message.
                    String materialName = "";
                    String materialNumber = "";
                    DynamicObject material = materialentry.getDynamicObject("material");
                    if(material != null){
                        materialNumber = material.getString("number");
                        materialName = material.getString("name");
                    }
                    DynamicObjectCollection subentryentitys = materialentry.getDynamicObjectCollection("subentryentity");
                    for(DynamicObject subentryentity : subentryentitys){
                        String submaterialName = "";
                        String submaterialNumber = "";
                        DynamicObject submaterial = subentryentity.getDynamicObject("submaterial");
                        if(submaterial != null){
                            submaterialNumber = submaterial.getString("number");
                            submaterialName = submaterial.getString("name");
                        }
                        String subsrcbillentryid = subentryentity.getString("subsrcbillentryid");
                        //是否扣减倒冲量
                        String isbackflush = subentryentity.getString("isbackflush");
                        //超耗控制
                        String overissuecontrl = subentryentity.getString("overissuecontrl");
                        //【是否扣减倒冲量】不为B，同时[超耗控制]=B时校验超耗
                        if(!"B".equals(isbackflush) && "B".equals(overissuecontrl)){
                            BigDecimal overQty = overQtyMap.get(subsrcbillentryid);
                            //用料分录行号
                            int subseq = subentryentity.getInt("seq");
                            // Only a strictly positive over-quantity is reported. Each such
                            // sub-row adds one message line naming the material's seq, number and
                            // name, the component's seq, number and name, and the over-quantity.
                            if(overQty.compareTo(BigDecimal.ZERO) > 0){
                                String rowMessage = MessageFormat.format(ResManager.loadKDString("第{0}行物料“{1} {2}”的第{3}行用料“{4} {5}”存在超耗数量“{6}”。", "ScpModuleConsumeEditPlugin_2", "scm-scp-formplugin", new Object[0]), seq, materialNumber, materialName,subseq,submaterialNumber,submaterialName,overQty);
                                sb.append(rowMessage).append(System.lineSeparator());
                            }
                        }
                    }
                }

                // If any line was collected, the user is asked whether to create an
                // over-consumption bill, with the lines as details. The prompt's answer arrives in
                // confirmCallBack under the id overcreatenewbill.
                if(sb != null && sb.length() > 0){
                    this.getView().showConfirm(ResManager.loadKDString("用料清单存在超耗的物料，是否生成超耗单？", "ScpModuleConsumeEditPlugin_3", "scm-scp-formplugin", new Object[0]),sb.toString(),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default,new ConfirmCallBackListener("overcreatenewbill"));
                    // The current submit is always cancelled here, so the bill is only submitted
                    // from confirmCallBack when the user answers Yes; answering No leaves it
                    // unsubmitted.
                    args.setCancel(true);
                }
                break;
        }
    }

    /**
     * Acts only on a Yes answer to the overcreatenewbill prompt. It rebuilds the quantity maps and
     * applies the same isbackflush and overissuecontrl filter as beforeDoOperation.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        //选择"是",反写"本次消耗数量”后提交并生成超耗单
        if("overcreatenewbill".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)){
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            //物料分录集合
            DynamicObjectCollection materialentrys = dataEntity.getDynamicObjectCollection("materialentry");
            //待生成超耗单的超耗数量 map<材料分录ID,超耗数量>
            Map<String, BigDecimal> overQtyToCreateToMap = new HashMap<>(8);
            //超耗数量 map<材料分录ID, 超耗数量>
            Map<String, BigDecimal> overQtyMap = new HashMap<>(8);
            //本次消耗数量 map<材料分录ID,本次消耗数量>
            Map<String, BigDecimal> currQtyMap = new HashMap<>(8);
            ScpModuleConsumeHelper.assambleSubSumConQty(overQtyMap,currQtyMap,materialentrys);
            for(DynamicObject materialentry : materialentrys){
                DynamicObjectCollection subentryentitys = materialentry.getDynamicObjectCollection("subentryentity");
                for(DynamicObject subentryentity : subentryentitys){
                    //来源单据分录ID
                    String subsrcbillentryid = subentryentity.getString("subsrcbillentryid");
                    //是否扣减倒冲量
                    String isbackflush = subentryentity.getString("isbackflush");
                    //超耗控制
                    String overissuecontrl = subentryentity.getString("overissuecontrl");
                    //【是否扣减倒冲量】不为B，同时[超耗控制]=B时处理超耗
                    if(!"B".equals(isbackflush) && "B".equals(overissuecontrl)){
                        BigDecimal currQty = currQtyMap.get(subsrcbillentryid);//本次消耗数量
                        BigDecimal overQty = overQtyMap.get(subsrcbillentryid); //超耗数量
                        // For each over-consumed row, subcurrconqty is overwritten with the
                        // quantity from currQtyMap. The base field is first set to the same value
                        // and then passed to ScpBillUtil together with subcurrconqty. The
                        // over-quantity is stored per source entry id for the push below.
                        if(overQty.compareTo(BigDecimal.ZERO) > 0){
                            //回写本次消耗数量
                            subentryentity.set("subcurrconqty",currQty);
                            //更新基本核算数量
                            subentryentity.set("subcurrconbaseqty",currQty);
                            ScpBillUtil.updateEntryBasicQtyByLineIndex("subcurrconqty","subcurrconbaseqty",subentryentity);
                            //记录超耗数量
                            overQtyToCreateToMap.put(subsrcbillentryid,overQty);
                        }
                    }
                }
            }
            //反写"本次消耗数量”后，提交单据
            OperationResult submitResult = this.getView().invokeOperation("submit");
            //生成超耗单
            if(!CollectionUtils.isEmpty(overQtyToCreateToMap) && submitResult.isSuccess()){
                // Reached only when at least one row was over-consumed and the bill was submitted.
                Map<String, Object> toStockParamMap = new HashMap<>(8);
                //下推参数
                Map<Long, Collection<Long>> pushOrderData = new HashMap<>(8);
                //拼装参数
                Map<String, String> paramMap = new HashMap<>(8);
                //模块用料清单
                DynamicObject[] autoAuditBills = new DynamicObject[]{dataEntity};
                // buildParam fills paramMap and pushOrderData from this bill and the stored
                // over-quantities. They are then sent, with source entity scp_order and target
                // entity scp_moduleconsume, to the scm/scp autoCreateModuleConsumeService; the
                // call's return value is not used.
                ScpModuleConsumeHelper.buildParam(autoAuditBills,paramMap,pushOrderData,overQtyToCreateToMap);
                toStockParamMap.put("sourceEntity", "scp_order");
                toStockParamMap.put("targetEntity", "scp_moduleconsume");
                toStockParamMap.put("paramMap", paramMap);
                toStockParamMap.put("pushOrderData", pushOrderData);
                DispatchServiceHelper.invokeBizService("scm", "scp", "IScpSalOutAuditAutoModuleConsumeService", "autoCreateModuleConsumeService", toStockParamMap);
            }
        }
    }
}
