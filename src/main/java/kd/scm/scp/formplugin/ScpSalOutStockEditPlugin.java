/*
 * Drives the edit form of a delivery bill: it keeps entry quantities, base-unit quantities, totals
 * and shelf-life dates consistent as rows are edited one at a time, set by number or batch-filled.
 * It also shows, hides, enables or disables toolbar buttons and the lot, serial-number and date
 * fields according to bill status and configuration. After data is bound, initQtyMap stores each
 * row's starting quantity in the page cache under the page id plus bill id. confirmCallBack reads
 * it back through getInitQty when the user cancels an over-delivery, and beforeClosed removes it.
 * Button and field states are recomputed after binding, after successful operations and after
 * every property change, so they follow the current model.
 */
package kd.scm.scp.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryGridSetRowDataConfig;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.PurSysParamUtils;
import kd.scm.common.util.SerialNumberHelper;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.scp.business.ScpSalOutStockBillHelper;
import kd.scm.scp.common.helper.ShelfLifeDateUtil;
import kd.scm.scp.common.util.ScpBillUtil;

/**
 * 发货单编辑界面
 */
public class ScpSalOutStockEditPlugin extends ScpCoreBillEditPlugin implements IConfirmCallBack, EntryGridBindDataListener, EntryGridSetRowDataListener {
    /**
     * The close and open items both go to checkClose, which writes CLOSESTATUS "B" or OPENSTATUS
     * "A" into the checkstatus field of the selected rows.
     */
    private static final String KEY_CLOSE 		 = "bar_checkclose";                        //关闭单据
    private static final String KEY_OPEN 		 = "bar_checkopen";                         //开启单据
    private static final String KEY_DELIVERY     = "bar_delivery";                          //发货
    private static final String KEY_UNDELIVERY   = "bar_undelivery";                        //撤销发货
    private static final String BILLSTATUS       = "billstatus";                            //单据状态
    private static final String CHECKSTATUS      = "checkstatus";							//对账状态
    private static final String ENTITYENTRY      = "materialentry";							//物料分录
    private static final String OPENSTATUS       = "A";
    private static final String CLOSESTATUS      = "B";
    /**
     * Callback id of the over-quantity confirmation raised in propertyChanged; confirmCallBack
     * matches on it to restore the cached starting quantity when the user cancels.
     */
    private static final String CHECKQTY_ACTION = "checkqty_action";
    private static final String AUDITOR		   = "auditor";
    private static final String AUDITDATE	   = "auditdate";

    /**
     * Only when the cached parameter enableSetRowDataByNumber is true does this plugin register
     * for row-data-set events on the material entry grid; otherwise entryGridAfterSetRowData is
     * not registered here.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 根据物料编码触发setrowdata
        if(ParamConfigUtil.getCacheBooleanParamConfig("enableSetRowDataByNumber")) {
            EntryGrid control = getControl(ENTITYENTRY);
            EntryGridSetRowDataConfig entryGridSetRowDataConfig = control.getSetRowDataConfig();
            // An existing config is reused so its other settings are kept; a new one is created
            // only when the grid has none.
            if (entryGridSetRowDataConfig == null){
                entryGridSetRowDataConfig = new EntryGridSetRowDataConfig();
            }
            // Forced property change is turned off for these row-data sets, and
            // entryGridAfterSetRowData applies the qty, date and sub-quantity handling to the set
            // values itself.
            entryGridSetRowDataConfig.setForcePropertyChange(false);
            entryGridSetRowDataConfig.setUpdateView(true);
            control.setSetRowDataConfig(entryGridSetRowDataConfig);
            control.addSetRowDataListener(this);
        }
    }

    /**
     * Applies each set value with the same rules propertyChanged uses for single edits. values
     * maps each field name to (row index, new value) pairs. Date checks use an inventory-info
     * cache loaded once for all rows, and rejected dates are collected into one notification
     * instead of one per row.
     */
    @Override
    public void entryGridAfterSetRowData(EntryGridSetRowDataEvent e) {
        IDataModel model = this.getModel();
        Map<String, List<Tuple<Integer, Object>>> values = e.getValues();
        // Stays null unless a date field was set and the bill has an org; the cached date methods
        // then receive null.
        Map<Object,DynamicObject> materialInvCache = null;

        // 检查是否包含生产日期或有效期字段变更
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org"); // 库存组织
        // A set that touches only qty leaves this false, so no inventory lookup is done.
        boolean hasProdOrDueDate = values.containsKey("proddate") || values.containsKey("duedate");

        // 如果有生产日期或有效期字段变更，先批量加载缓存
        if (hasProdOrDueDate && org!=null) {
            DynamicObjectCollection entries = model.getEntryEntity("materialentry");
            materialInvCache = ShelfLifeDateUtil.batchLoadMaterialInvInfo(new ArrayList<>(entries), org);
        }
        ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
        StringBuilder errorMsgBuilder = new StringBuilder();
        // Totals are recomputed by calSum once per changed field name, after all rows for that
        // field have been applied.
        for(Map.Entry<String, List<Tuple<Integer, Object>>> entry: values.entrySet()){
            String propertyName = entry.getKey();
            for(Tuple<Integer, Object> changeData : entry.getValue()){
                Integer rowIndex = changeData.item1;
                Object newValue = changeData.item2;
                // Value the model holds for this field and row; for a date field it is passed to
                // the shelf-life method as the old date.
                Object oldValue = model.getValue(propertyName, rowIndex);
                // The row is taken from materialentry even for curconsumesubqty, whose branch
                // below works on the subentryentity row at the same index instead.
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("materialentry", rowIndex);
                if("qty".equals(propertyName)){
                    // Recomputes the row's base-unit quantity from qty, then lets the dynamic
                    // calculator react to the qty change on that row.
                    ScpBillUtil.updateEntryBasicQtyByLineIndex(entryRowEntity);
                    iCalDynamic.proChanged(dataEntity, "materialentry", propertyName, rowIndex);
                }else if("proddate".equals(propertyName)){
                    // A date may arrive as text; it is parsed with pattern yyyy-MM-dd and stored
                    // on the row before being validated.
                    if(newValue instanceof String){
                        newValue = DateUtil.string2date(newValue.toString(), "yyyy-MM-dd");
                        entryRowEntity.set("proddate", newValue);
                    }
                    // 使用缓存版本处理生产日期变更
                    String msg = ShelfLifeDateUtil.changeProduceDateWithCache(entryRowEntity, (Date)oldValue,
                            (Date)newValue, materialInvCache, rowIndex);
                    // A non-empty message means the date was rejected; the message is queued and
                    // the production date is cleared so the rejected value does not stay on the
                    // row.
                    if(StringUtils.isNotEmpty(msg)){
                        errorMsgBuilder.append(msg).append("\n");
                        entryRowEntity.set("proddate", null);
                    }
                }else if("duedate".equals(propertyName)){
                    if(newValue instanceof String){
                        newValue = DateUtil.string2date(newValue.toString(), "yyyy-MM-dd");
                        entryRowEntity.set("duedate", newValue);
                    }
                    // 使用缓存版本处理有效期变更
                    String msg = ShelfLifeDateUtil.changeExpiryDateWithCache(entryRowEntity, (Date)oldValue,
                            (Date)newValue, materialInvCache, rowIndex);
                    // Same rule as for the production date: a rejected due date is queued and
                    // cleared.
                    if(StringUtils.isNotEmpty(msg)){
                        errorMsgBuilder.append(msg).append("\n");
                        entryRowEntity.set("duedate", null);
                    }
                }else if("curconsumesubqty".equals(propertyName)){
                    // Derives curconsumesubbaseqty from curconsumesubqty on the subentryentity row
                    // at the same index.
                    ScpBillUtil.updateEntryBasicQtyByLineIndex(propertyName,"curconsumesubbaseqty",this.getModel().getEntryRowEntity("subentryentity", rowIndex));
                }
            }
            // 汇总
            iCalDynamic.calSum(dataEntity, "materialentry");
        }
        // All rejected dates are shown together, one message per line, with the trailing line
        // break trimmed.
        if(errorMsgBuilder.length() > 0) {
            getView().showErrorNotification(errorMsgBuilder.toString().trim());
        }
    }

    /**
     * Only newly created bills get the contacter defaulted here; loaded bills keep their stored
     * value.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置联系人
        setCurrentContacter();
    }

    /**
     * After the base load, every row's base-unit quantity is recomputed from its qty and the grid
     * is refreshed.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        initBaseQty();
    }

    /**
     * A signout on a draft (status "A") is cancelled and replaced by a confirmation.
     * confirmCallBack then submits and closes on Yes, or only closes on any other answer.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        if ("signout".equals(operate.getOperateKey())) {
            Object billstatus = this.getModel().getValue(BILLSTATUS);
            if ("A".equals(billstatus)) {
                e.setCancel(true);
                // The callback id reuses the CHECKSTATUS constant, which confirmCallBack uses to
                // tell this prompt apart from the quantity prompt.
                this.getView().showConfirm(ResManager.loadKDString("发货单处于草稿状态，确认发货后才生效，是否确认发货？", "ScpSalOutStockEditPlugin_8", "scm-scp-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CHECKSTATUS));
            }
        }
    }

    /**
     * 单据创建时设置当前联系人,联系人为当前用户对应的已审核业务人员
     */
    private void setCurrentContacter() {
        // Looks up the scp_bizperson whose user is the current user and whose status is "C"; when
        // none is found, the contacter is left unset.
        QFilter qFilter = new QFilter("user", "=", UserServiceHelper.getCurrentUserId())
                .and(new QFilter("status", "=", "C"));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("scp_bizperson",
                "id,masterid,name,number",
                new QFilter[]{qFilter});
        if (dynamicObject != null) {
            this.getModel().setValue("contacter", dynamicObject.getPkValue());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only successful operations are handled; a missing or failed result leaves the form as it
        // is.
        if (operationResult != null && operationResult.isSuccess()) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();

            // Row date editability is recomputed after unaudit or save only when hasEASScmConfig()
            // is false, the same condition used in afterBindData and propertyChanged.
            if("unaudit".equals(operateKey) || "save".equals(operateKey)){
                // 反审核或保存后重新设置行的可编辑性
                if(!ApiConfigUtil.hasEASScmConfig()){
                    this.setRowEnable();
                }
            }

            if ("submit".equals(operateKey) || "audit".equals(operateKey)
                    || "save".equals(operateKey)) {

                // Submit, audit and save reload the bill by its primary key so the values the
                // operation wrote, such as status, logistics status, auditor and audit date, reach
                // the view before those fields and the buttons are refreshed.
                BillModel model = (BillModel) this.getModel();
                model.load(model.getPKValue());

                this.getView().updateView(BILLSTATUS);
                this.getView().updateView("logstatus");
                this.getView().updateView("materialentry.rowlogstatus");
                this.getView().updateView("delidate");
                this.getView().updateView(AUDITOR);
                this.getView().updateView(AUDITDATE);
                this.getView().updateView("materialentry");
                resetButtonStatus();
                // 调整界面序列号、批号相关字段可见可改
                adjustLotAndSerialNumberView();

            } else if ("unaudit".equals(operateKey)) {
                // After unaudit no reload is done; only the buttons and the lot and serial-number
                // fields are recomputed.
                resetButtonStatus();
                // 调整界面序列号、批号相关字段可见可改
                adjustLotAndSerialNumberView();
            }
            // 调整界面序列号、批号相关字段可见可改(生成批号后)
            if("scmcgenlotnum".equals(operateKey)){
                // After lots are generated, the lot and serial-number fields are adjusted again;
                // without EAS config, row date editability is set again as well.
                adjustLotAndSerialNumberView();

                if(!ApiConfigUtil.hasEASScmConfig()){
                    // 设置生产日期和到期日期的可编辑性
                    this.setRowEnable();
                }
            }
        }
    }

    /**
     * Narrows the batch-fill predicate so that proddate and duedate are filled only into rows
     * whose material has shelf-life management enabled in the bill's org. Every other field is
     * still filled under the existing predicate alone. Inventory info for all row materials is
     * fetched in one query before the predicate runs per row.
     */
    @Override
    public void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
        super.beforeBatchFillEntry(e);
        DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");  // 库存组织
        DynamicObjectCollection focusEntry = this.getView().getModel().getEntryEntity("materialentry");
        Set<Long> materialSet = new HashSet<>(focusEntry.size());
        for(DynamicObject entry : focusEntry){
            DynamicObject material = entry.getDynamicObject("material");
            if(material != null){
                // Primary keys are converted to Long through their string form to build the
                // material id set for the inventory query.
                materialSet.add(Long.parseLong(material.getPkValue().toString()));
            }
        }
        // Without an org no material has inventory info, so no row takes the dates.
        Map<Object,DynamicObject> materialInvInfos = org == null ? new HashMap<>() : MaterialUtil.getMaterialInventoryinfo(materialSet, (Long) org.getPkValue(), "materialid,id,enablelot,enableshelflifemgr");
        // 生产日期、到期日期只批量填充到启用保质期管理的物料行
        e.setPredicate(e.getPredicate().and(rowItem -> {
            int row = rowItem.getRow();
            IDataEntityProperty selProp = rowItem.getSelProp();
            switch (selProp.getName()) {
                case "proddate":
                case "duedate":
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("materialentry", row);
                    DynamicObject material = entryRowEntity.getDynamicObject("material");  // 物料
                    // Rows without a material never receive batch-filled dates.
                    if (material == null) {
                        return false;
                    }
                    Long materialId = (Long) material.getPkValue();
                    DynamicObject materialInvInfo = materialInvInfos.get(materialId);
                    // A material missing from the map, for example one with no inventory record in
                    // this org, is treated the same as one with shelf life disabled, and its row
                    // is skipped.
                    if (materialInvInfo != null && materialInvInfo.getBoolean("enableshelflifemgr")) {
                        return true;
                    } else {
                        return false;
                    }
                default:
                    // Any field other than the two dates is accepted here, leaving the decision to
                    // the existing predicate.
                    return true;
            }
        }));
    }

    /**
     * Recomputes the header sumqty as the plain sum of qty over the remaining rows; deleting every
     * row sets it to zero.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);

        IDataModel model = this.getModel();
        DynamicObjectCollection entrys = model.getEntryEntity("materialentry");
        BigDecimal sumQty = BigDecimal.ZERO;
        BigDecimal qty = BigDecimal.ZERO;
        for(DynamicObject entry : entrys){
            qty = entry.getBigDecimal("qty");
            sumQty = sumQty.add(qty);
        }

        model.setValue("sumqty", sumQty);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks on advcontoolbarap are registered so they reach beforeItemClick and
        // itemClick.
        addItemClickListeners("advcontoolbarap");
    }

    /**
     * Validates clicks before they run; a failed check shows a tip and cancels the click. Close
     * and open both require the bill status to equal the audited value, and delivery requires a
     * bill number that is not blank.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        DynamicObject currentObj = this.getModel().getDataEntity();
        if (StringUtils.isEmpty(key))
            return;
        if (key.equals(KEY_CLOSE) || key.equals(KEY_OPEN)) {
            String billStatus = currentObj.getString(BILLSTATUS); //单据状态
            if(!billStatus.equals(BillStatusEnum.AUDIT.getVal())){
                this.getView().showTipNotification(ResManager.loadKDString("只有单据状态为已审核的发货单才能进行关闭操作。", "ScpSalOutStockEditPlugin_0", "scm-scp-formplugin"));
                evt.setCancel(true);
            }

        }
        if (key.equals(KEY_DELIVERY)) {
            String billno = currentObj.getString("billno");           //发货单号
            // A bill number made only of spaces counts as empty.
            if (billno.trim().isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("请输入发货单号。", "ScpSalOutStockEditPlugin_1", "scm-scp-formplugin"));	//提示不为空
                evt.setCancel(true);
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Dispatches toolbar items after the base handling; keys not listed here do nothing in
        // this method.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case KEY_CLOSE:
                checkClose(CLOSESTATUS, ResManager.loadKDString("关闭","ScpSalOutStockEditPlugin_2", "scm-scp-formplugin"));
                break;
            case KEY_OPEN:
                checkClose(OPENSTATUS, ResManager.loadKDString("开启","ScpSalOutStockEditPlugin_3", "scm-scp-formplugin"));
                break;
            // 撤销操作按钮
            case "bar_revoke":
                // Revoke reverses the bill's current stage: an audited bill is unaudited, and any
                // other status is unsubmitted.
                String billstatus = this.getModel().getDataEntity(true).getString(BILLSTATUS);
                if (BillStatusEnum.AUDIT.getVal().equals(billstatus)) {
                    this.getView().invokeOperation("unaudit");
                } else {
                    this.getView().invokeOperation("unsubmit");
                }
                break;
            // The three serial-number items share one handler, which receives this plugin and the
            // click event.
            case "entersnnumber":
            case "checksnnumber":
            case "importsnnumber":
                SerialNumberHelper.handleSNNumber(this, evt);
                break;
        }
    }

    /**
     * 设置选中行的对账状态
     */
    @SuppressWarnings({"deprecation", "unused" })
    private void checkClose(String checkstatus,String operate){
        // Writes the given checkstatus onto the selected entry rows, counting only rows whose
        // value differs, and saves the whole bill directly when at least one row changed. operate
        // is used only as the word placed in the result message.
        DynamicObject mainDataEntity =  this.getModel().getDataEntity(true);
        DynamicObjectCollection rows = mainDataEntity.getDynamicObjectCollection("materialentry");

        if (rows == null || rows.size() == 0)
            return;

        // 选中行索引集合
        EntryGrid grid = this.getView().getControl("materialentry");
        // Selected grid indexes are used directly as indexes into the entity's materialentry
        // collection.
        int[] selectRows = grid.getSelectRows();

        if (selectRows.length == 0){
            this.getView().showConfirm(ResManager.loadKDString("请选择待更新的分录，可以多选或全选。", "ScpSalOutStockEditPlugin_4", "scm-scp-formplugin"), MessageBoxOptions.OK);
            return;
        }

        int count = 0;
        for (int i = 0; i < selectRows.length; i++) {
            int index = selectRows[i];
            // For example, with three rows selected and one already "B", closing writes "B" to the
            // other two and reports two processed.
            if (!rows.get(index).getString(CHECKSTATUS).equals(checkstatus)){
                this.getModel().setValue(CHECKSTATUS, checkstatus, index);
                count++;
            }
        }

        // When every selected row already has the target status, nothing is saved.
        if (count == 0){
            this.getView().showConfirm(ResManager.loadKDString("没有符合条件的分录，请重新选择后再更新。", "ScpSalOutStockEditPlugin_5", "scm-scp-formplugin"), MessageBoxOptions.OK);
            return;
        }
        // The bill is saved through the service rather than the form's save operation, so the
        // changed flag is cleared afterwards to keep the form from treating these edits as
        // unsaved.
        SaveServiceHelper.save(mainDataEntity.getDynamicObjectType(), new DynamicObject[] { mainDataEntity });
        this.getModel().setDataChanged(false);
        this.getView().showConfirm(MessageFormat.format(ResManager.loadKDString("对账状态{0}成功，共处理了{1}笔分录。","ScpSalOutStockEditPlugin_6", "scm-scp-formplugin"), operate, count), MessageBoxOptions.OK);
    }

    /**
     * 根据系统参数及业务类型，调整批号、序列号字段的可见、可改性
     */
    private void adjustLotAndSerialNumberView() {
        // Sets the visibility and per-row editability of snnumber, lot1 and scmcgenlotnum from
        // system parameters, hasCQScmConfig(), the business type and each row's material
        // inventory.
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObject businesstype = dynamicObject.getDynamicObject("businesstype");
        DynamicObjectCollection materialentry = dynamicObject.getDynamicObjectCollection("materialentry");

        // 批号
        Boolean enablelotSysParam = ParamUtil.getBooleanParam("eae607fb000143ac", "enablelot");
        // The serial-number column is hidden unless serial numbers are enabled and
        // hasCQScmConfig() is true; this method never shows it again.
        boolean enableSerialNumber = PurSysParamUtils.enableSerialNumber();
        // 序列号
        if (!enableSerialNumber || !ApiConfigUtil.hasCQScmConfig()){
            this.getView().setVisible(Boolean.FALSE, "snnumber");
        }
        // Lot fields apply only when the lot parameter is on, a business type is set and
        // hasCQScmConfig() is true; otherwise both the lot column and the generate-lot button are
        // hidden.
        if(enablelotSysParam && businesstype!=null && ApiConfigUtil.hasCQScmConfig()){
            // Becomes true as soon as any one row's material inventory enables lots; the
            // generate-lot button is disabled only when no row does.
            boolean allEnableLot = false;
            IFormView view = this.getView();
            for(int i=0; i<materialentry.size(); i++){
                DynamicObject entry = materialentry.get(i);
                DynamicObject materialinventory = entry.getDynamicObject("materialinventory");
                // Rows without material inventory, or whose inventory does not enable lots, get
                // lot1 disabled; rows that do enable lots are not explicitly re-enabled here.
                if(materialinventory == null) {
                    view.setEnable(Boolean.FALSE, i, "lot1");
                }else {
                    boolean enablelot = materialinventory.getBoolean("enablelot");
                    if(enablelot) {
                        allEnableLot = true;
                    }else {
                        view.setEnable(Boolean.FALSE, i, "lot1");
                    }
                }
            }
            if(!allEnableLot) {
                this.getView().setEnable(Boolean.FALSE, "scmcgenlotnum");
            }
        }else{
            this.getView().setVisible(Boolean.FALSE, "lot1");
            this.getView().setVisible(Boolean.FALSE, "scmcgenlotnum");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs each time data is bound to the view. It adjusts the lot, serial-number and button
        // states, and snapshots starting quantities for later rollback. It sets date editability
        // when there is no EAS config, and shows dsbillno only when the first row has one.
        super.afterBindData(e);

        // 调整界面序列号、批号相关字段可见可改
        adjustLotAndSerialNumberView();

        this.resetButtonStatus();

        this.initQtyMap();
        // 设置生产日期和到期日期的可编辑性
        if(!ApiConfigUtil.hasEASScmConfig()){
            this.setRowEnable();
        }
        this.getView().setVisible(this.checkDSNoVisible(),"dsbillno");

        // 消耗时点为订单时隐藏该按钮
        String consumeMoment = ScpSalOutStockBillHelper.getConsumeMoment();
        // When the consume moment is "order", advconap_submat is hidden; any other value leaves
        // its visibility unchanged here.
        if ("order".equals(consumeMoment)) {
            this.getView().setVisible(false, "advconap_submat");
        }
    }

    // 根据首行分录的dsbillno是否有值判断该字段的可见性
    private Boolean checkDSNoVisible(){
        // An empty entry list or a null dsbillno throws inside the try; the exception is saved as
        // warning data and the field is hidden.
        try {
            String dsbillno = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry").get(0).getString("dsbillno");
            return !dsbillno.trim().isEmpty();
        }catch (RuntimeException exception){
            SRMStoreExceptionTraceHelper.saveWarnData(exception);
            return false;
        }
    }

    private void initBaseQty(){
        ScpBillUtil.updateEntryBasicQtyAll(this.getModel().getEntryEntity("materialentry"));
        this.getView().updateView("materialentry");
    }

    /**
     * 根据发货单状态重置按钮状态
     * 1.非草稿或已存在的单据显示录入物流按钮
     * 2.存在累计收货或入库数量时显示删除按钮
     * 3.草稿、已提交单据显示发货按钮，已审核单据显示撤销发货按钮
     * */
    public void resetButtonStatus(){
        DynamicObject dataEntity =this.getModel().getDataEntity(true);
        Long billId = dataEntity.getLong("id");
        // Log input is shown for any bill that is not a draft, or for a draft already stored,
        // which is checked with an exists query on the bill id.
        Boolean loginputShow =!"A".equals(dataEntity.getString(BILLSTATUS)) || QueryServiceHelper.exists(this.getView().getEntityId(),billId);
        this.getView().setVisible(loginputShow, "bar_loginput");
        DynamicObjectCollection rowColl=this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry");
        boolean hasReceiptOrInstockQty=false;
        for(DynamicObject obj : rowColl) {
            BigDecimal receiptqty = obj.getBigDecimal("sumreceiptqty");
            BigDecimal instockqty = obj.getBigDecimal("suminstockqty");
            // A single row with a positive received or in-stock total is enough to show
            // bar_delfix.
            if(receiptqty.compareTo(BigDecimal.ZERO)>0||instockqty.compareTo(BigDecimal.ZERO)>0) {
                hasReceiptOrInstockQty=true;
                break;
            }
        }
        if(hasReceiptOrInstockQty) {
            this.getView().setVisible(Boolean.TRUE, "bar_delfix");
        }else {
            this.getView().setVisible(Boolean.FALSE, "bar_delfix");
        }
        String status = dataEntity.getString(BILLSTATUS);
        // A null status leaves the delivery buttons as they are, and so does any status other than
        // A, B or C.
        if(status == null){
            return;
        }
        switch (status){
            case "A":
            case "B":
                this.getView().setVisible(Boolean.TRUE,KEY_DELIVERY);
                this.getView().setVisible(Boolean.FALSE,KEY_UNDELIVERY);
                break;
            case "C":
                this.getView().setVisible(Boolean.FALSE,KEY_DELIVERY);
                this.getView().setVisible(Boolean.TRUE,KEY_UNDELIVERY);
                break;
            default:
                break;
        }
    }

    /**
     * Stores each row's positive qty as a plain string in a JSON map keyed by row id followed by
     * poentryid, for example id 101 with poentryid 55 gives key "10155". The map is kept under the
     * page id plus bill id. Rows whose qty is not above zero are omitted, so getInitQty returns
     * null for them.
     */
    public void initQtyMap() {
        String pageId = this.getView().getPageId();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Long pkValue = (Long) dataEntity.getPkValue();
        Map<String,Object> map = new HashMap<>(8);
        DynamicObjectCollection cols = dataEntity.getDynamicObjectCollection("materialentry");
        for(int i=0;i<cols.size();i++){
            BigDecimal qty = cols.get(i).getBigDecimal("qty");
            Long id = cols.get(i).getLong("id");
            String poentryId = cols.get(i).getString("poentryid");
            String key= String.valueOf(id)+poentryId;
            if (qty.compareTo(BigDecimal.ZERO) > 0) {
                map.put(key, qty.toPlainString());
            }
        }
        this.getView().getPageCache().put(pageId + pkValue.toString(), JSON.toJSONString(map));


    }

    /**
     * Looks up by the id alone, while initQtyMap builds its keys from the id followed by
     * poentryid.
     */
    @Deprecated
    public BigDecimal getInitQty(Long id) {
        return this.getInitQty(String.valueOf(id));
    }

    /**
     * Returns null when the cache entry is missing or empty, when the map lacks the key, or when
     * the stored string is empty; otherwise it parses the stored plain string back into a
     * BigDecimal.
     */
    private BigDecimal getInitQty(String key) {
        BigDecimal ret = null;
        String pageId = this.getView().getPageId();
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        String strMap = this.getView().getPageCache().get(pageId + pkValue);
        if (!StringUtils.isEmpty(strMap)) {
            Map<String,Object> map = JSON.parseObject(strMap);
            if(CollectionUtils.isEmpty(map) || !map.containsKey(key)){
                return ret ;
            }
            String qtyStr = (String) map.get(key);
            if (!StringUtils.isEmpty(qtyStr)) {
                ret = new BigDecimal(qtyStr);
            }
        }
        return ret;
    }

    /**
     * Removes the snapshot stored under the page id plus bill id key that initQtyMap used;
     * beforeClosed calls it.
     */
    public void releasInitQtyMap() {
        String pageId = this.getView().getPageId();
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        this.getView().getPageCache().remove(pageId + pkValue.toString());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Handles each change in the set. For materialentry rows, it selects the changed row,
        // updates base quantity on qty changes and asks for confirmation when the cumulative
        // delivered quantity would exceed the source order. For dates it validates through
        // ShelfLifeDateUtil and clears rejected values. After all changes, it runs the base
        // handling and then recomputes date editability and the lot and serial-number fields.
        IDataEntityProperty property = e.getProperty();

        for(ChangeData changeData : e.getChangeSet()){
            int rowIndex = changeData.getRowIndex();
            IDataModel dataModel = this.getModel();
            DynamicObject dataEntity = changeData.getDataEntity();

            // 获取字段改变的是哪个分录
            String entryEntity = dataEntity.getDataEntityType().getName();
            // The changed entity's type name tells which entry the row belongs to; only
            // materialentry rows get row selection and the qty and date handling.
            if(ENTITYENTRY.equals(entryEntity)){
                int currentRowIndex = dataModel.getEntryCurrentRowIndex(ENTITYENTRY);
                // A negative row index selects nothing, and a row that is already current is not
                // selected again.
                if(rowIndex >= 0 && currentRowIndex != rowIndex){
                    EntryGrid grid = this.getControl(ENTITYENTRY);
                    grid.selectRows(rowIndex,true);
                }
                Object oldValue = changeData.getOldValue();
                Object newValue = changeData.getNewValue();
                if("qty".equals(property.getName())){
                    // 回写基本单位数量
                    ScpBillUtil.updateEntryBasicQtyByLineIndex(this.getModel().getEntryRowEntity(
                            "materialentry", rowIndex));

                    // The row index is cached so the Cancel branch in confirmCallBack restores
                    // this row even if the current row changes before the answer.
                    if(ScpBillUtil.compareQtyAndSumQty(this.getModel().getDataEntity(true), rowIndex)){
                        this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
                        // 累计发货数量大于源订单数量时提示确认是否超额
                        this.getView().showConfirm(ResManager.loadKDString("累计发货数量将大于源订单数量，请确认是否超额。",
                                "ScpSalOutStockEditPlugin_7", "scm-scp-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CHECKQTY_ACTION));
                    }
                } else if("proddate".equals(property.getName())) {
                    String msg = ShelfLifeDateUtil.changeProduceDate(this.getModel().getEntryRowEntity(
                            "materialentry", rowIndex), (Date)oldValue, (Date)newValue,
                            this.getModel().getDataEntity().getDynamicObject("org"), rowIndex);
                    if(StringUtils.isNotEmpty(msg)) {
                        getView().showErrorNotification(msg);
                        // The rejected date is cleared through the model so that the view shows
                        // the empty value.
                        getModel().setValue("proddate", null, rowIndex);
                    }
                } else if("duedate".equals(property.getName())) {
                    String msg = ShelfLifeDateUtil.changeExpiryDate(this.getModel().getEntryRowEntity(
                            "materialentry", rowIndex), (Date)oldValue, (Date)newValue,
                            this.getModel().getDataEntity().getDynamicObject("org"), rowIndex);
                    if(StringUtils.isNotEmpty(msg)) {
                        getView().showErrorNotification(msg);
                        getModel().setValue("duedate", null, rowIndex);
                    }
                }
            }
            // This check runs for every change regardless of entry type and updates the
            // subentryentity row at the same index.
            if("curconsumesubqty".equals(property.getName())){
                ScpBillUtil.updateEntryBasicQtyByLineIndex(property.getName(),"curconsumesubbaseqty",this.getModel().getEntryRowEntity("subentryentity", rowIndex));
            }
        }

        super.propertyChanged(e);

        // 未配置EAS对接时
        if(!ApiConfigUtil.hasEASScmConfig()){
            // 设置生产日期和到期日期的可编辑性
            this.setRowEnable();
        }

        // 调整序列号、批号的可见性、可编辑性
        adjustLotAndSerialNumberView();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // On Cancel of the quantity prompt, the row's qty is reset to the snapshot from
        // initQtyMap. The cached row index is used, with the current row as a fallback when none
        // is cached.
        if(callBackId.equals(CHECKQTY_ACTION) && messageBoxClosedEvent.getResult().equals( MessageBoxResult.Cancel)){
            Object index = this.getPageCache().get("rowIndex");
            int rowIndex = 0;
            if(null==index){
                rowIndex =  this.getModel().getEntryCurrentRowIndex("materialentry");
            }else{
                rowIndex = Integer.parseInt(index.toString());
            }
            DynamicObject entryObj=this.getModel().getEntryRowEntity("materialentry", rowIndex);
            Long id  = entryObj.getLong("id");
            String poentryId = entryObj.getString("poentryid");
            // The key matches initQtyMap's id-plus-poentryid form; a row with no positive starting
            // qty yields null, which is passed to resetQty as it is.
            BigDecimal qty = this.getInitQty(String.valueOf(id)+poentryId);
            ScpBillUtil.resetQty(this.getModel().getDataEntity(true),qty,rowIndex);
            this.getView().updateView("materialentry");
        } else if(CHECKSTATUS.equals(callBackId)){
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                OperationResult result = this.getView().invokeOperation("submit");
                if (result.isSuccess()) {
                    this.getView().close();
                }
            } else {
                this.getView().close();
            }
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Drops the quantity snapshot and turns off the unsaved-change check, so the form closes
        // without asking about unsaved edits.
        super.beforeClosed(e);

        this.releasInitQtyMap();
        e.setCheckDataChange(false);
    }

    /**
     * 物料启用保质期管理时，生产日期、到期日期可以输入
     * 未启用保质期管理的物料，生产日期、到期日期不可输入
     */
    private void setRowEnable() {
        // First disables proddate and duedate on every row. It then fetches inventory info for all
        // row materials in the bill's org in one query and enables both dates on rows whose
        // material has shelf-life management on. Rows without a material or without inventory info
        // stay disabled, and with no org or no materials every row stays disabled.
        IFormView view = this.getView();
        DynamicObject data = this.getModel().getDataEntity(true);
        DynamicObjectCollection col = data.getDynamicObjectCollection("materialentry");
        Set<Long> materialSet = new HashSet<>(col.size());
        // 1.先把所有分录行设置为不可编辑
        DynamicObject material = null;
        int rowIndex = 0;
        for(DynamicObject entry : col) {
            view.setEnable(Boolean.FALSE, rowIndex, "proddate");
            view.setEnable(Boolean.FALSE, rowIndex, "duedate");
            material = entry.getDynamicObject("material");
            if(material != null){
                materialSet.add(Long.parseLong(material.getPkValue().toString()));
            }
            rowIndex++;
        }
        long orgid = 0;
        if(data.getDynamicObject("org") != null){ // 库存组织
            orgid = Long.parseLong(data.getDynamicObject("org").getPkValue().toString());
        }
        if(materialSet.size() == 0 || orgid==0){
            return;
        }
        // 2.根据库存组织和物料批量获取物料库存，然后根据物料id获取物料库存对应行和是否启用了保质期管理
        Map<Object, DynamicObject> materialMap = MaterialUtil.getMaterialInventoryinfo(materialSet, orgid,
                "materialid,id,enablelot,enableshelflifemgr");
        DynamicObject materialInvInfo = null;
        // rowIndex restarts at zero so the second pass addresses rows in the same order as the
        // first.
        rowIndex = 0;
        for(DynamicObject entry : col) {
            material = entry.getDynamicObject("material");
            if(material == null){
                rowIndex++;
                continue;
            }
            materialInvInfo = materialMap.get(material.getPkValue());
            if(materialInvInfo != null) {
                boolean isEnableShelfLife = materialInvInfo.getBoolean("enableshelflifemgr");
                // 3.根据是否启用了保质期管理设置对应行的生产日期&到期日期
                view.setEnable(isEnableShelfLife, rowIndex, "proddate");
                view.setEnable(isEnableShelfLife, rowIndex, "duedate");
            }
            rowIndex++;
        }
    }
}
