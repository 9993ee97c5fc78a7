/*
 * Runs the edit form of a check bill whose material rows sit in entryentity1 and deduction rows in
 * deductentry. propertyChanged recalculates the changed row through a calculation model and then
 * rebuilds three header totals. Hyperlinked cells in both grids open the bill they name. After a
 * successful confirm, submit, split or add-deduct operation, and after any entry deletion, the
 * form refreshes its split button, totals or source data. A split first checks confirmation and
 * amounts, then opens the invoice info form with parameters built from the bill.
 */
package kd.scm.scp.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.calmodel.CalModelFactory;
import kd.scm.common.util.calmodel.ICalModel;
import kd.scm.common.util.invoice.PurInvoiceDeductionCalHelper;
import kd.scm.common.util.invoice.PurInvoiceDeductionUtils;
import kd.scm.scp.business.ScpJointChannelHelper;
import kd.scm.scp.common.util.ScpCheckDiscounttype;

public class ScpCheckEditPlugin extends ScpCoreBillEditPlugin implements HyperLinkClickListener{

    /**
     * 拆单动作
     */
    private static final String SPLITCHECK = "splitcheck";
    private static final String ACTION_SPLITCHECK = "action_splitcheck";
    
    /**
     * 开票单单据标识
     */
    private static final String SCP_INVOICEINFO = "scp_invoiceinfo";
    
    /**
     * 确认状态
     */
    private static final String CFMSTATUS = "cfmstatus";
    
    /**
     * 拆单按钮
     */
    private static final String BAR_SPLIT = "bar_split";
    
    /**
     * 物料单据体标识
     */
    private static final String MATERIAL_ENTRY = "entryentity1";
    /**
     * Row calculator shared by all change events of this form; each call passes the entry key, the
     * changed field, "1" and the row index.
     */
    private ICalModel iCalDynamic = new CalModelFactory().createCal();
    
    /**
     * Runs after data is bound, so the split button reflects the loaded confirm status. The two
     * cancel buttons show only when the bill has a default joint channel of type "self".
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setBarStatus();

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The check is made on the current data entity alone, wrapped in a one-element array.
        boolean xhConfig = ScpJointChannelHelper.hasDefaultJointChannel(new DynamicObject[] { dataEntity },"self");
        if(!xhConfig){
            this.getView().setVisible(Boolean.FALSE,"cancelbizrow");
            this.getView().setVisible(Boolean.FALSE,"cancelbizdeduct");
        }else{
            this.getView().setVisible(Boolean.TRUE,"cancelbizrow");
            this.getView().setVisible(Boolean.TRUE,"cancelbizdeduct");
        }
        
    }
    
    /**
     * Both grids report hyperlink clicks to this plugin, and hyperLinkClick tells them apart by
     * grid key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);    
        EntryGrid materialGrid = this.getView().getControl("entryentity1");
        materialGrid.addHyperClickListener(this);
        EntryGrid deductentryGrid = this.getView().getControl("deductentry");
        deductentryGrid.addHyperClickListener(this);
    }

    /**
     * Recalculates each changed row first, then recomputes the header totals from every material
     * row. The totals run for any changed property, not only the cases in the switch.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();//字段标识
        IDataModel model = this.getModel();
        ChangeData[] changeSets = e.getChangeSet();
        // The row recalculation runs between beginInit and endInit, so the grid is refreshed by
        // the explicit updateView afterwards.
        model.beginInit();
        for (ChangeData changeSet : changeSets) {// 遍历当前改动行的所有字段
            int rowIndex = changeSet.getRowIndex(); // 当前改动行
            Object newValue = changeSet.getNewValue(); // 改动后的新值
            Object oldValue = changeSet.getOldValue(); // 改动前的旧值
            switch (propertyName) {
                // 含税单价
                case "actchecktaxprice":
                case "actcheckprice": {
                    // A price change is recalculated only if the discount-type check accepts the
                    // new value for this row.
                    boolean checkIsCompliance = ScpCheckDiscounttype.checkIsCompliance(this.getView(), propertyName, newValue, oldValue, "1", rowIndex);
                    if (checkIsCompliance) {
                        iCalDynamic.proChanged(model, MATERIAL_ENTRY, propertyName, "1" ,rowIndex);
                    }
                    break;
                }
                // Quantity and both amount fields go straight to the calculator, with no
                // compliance check.
                case "qty1":
                    iCalDynamic.proChanged(model, MATERIAL_ENTRY, "qty1","1" ,rowIndex);
                    break;
                case "actchecktaxamount":
                    iCalDynamic.proChanged(model, MATERIAL_ENTRY, "actchecktaxamount","1" ,rowIndex);
                    break;
                case "actcheckamount":
                    iCalDynamic.proChanged(model, MATERIAL_ENTRY, "actcheckamount","1" ,rowIndex);
                    break;
                default:
                    break;
            }
        }
        model.endInit();
        // Redraws the material grid once, after all changed rows are done.
        this.getView().updateView(MATERIAL_ENTRY);
        // 汇总更新可抵扣金额、抵扣合计金额及价税合计金额
        // Rows of a deduction bill count as deductions, not as deductible amount, as on deletion.
        Set<String> deductBills = PurInvoiceDeductionCalHelper.getDeductBills(getPageCache());
        // Example: material rows of 100 and 20, where only the 20 comes from a deduction bill
        // type, plus a deduct entry of 30. That gives sumamount_in 100, deductsumtaxamount 50 and
        // sumtaxamount 150.
        DynamicObjectCollection entryCol = model.getDataEntity(true).getDynamicObjectCollection("entryentity1");
        BigDecimal sumAmount = BigDecimal.ZERO;
        BigDecimal deductsumtaxamount = BigDecimal.ZERO;
        for (DynamicObject obj : entryCol) {
            if (deductBills.contains(obj.getString("srcbilltype1"))) {
                deductsumtaxamount = deductsumtaxamount.add(obj.getBigDecimal("actchecktaxamount"));
            } else {
                sumAmount = sumAmount.add(obj.getBigDecimal("actchecktaxamount"));
            }
        }
        // Deduction entry amounts always count toward the deduction total, whatever their source.
        DynamicObjectCollection deductentrys = model.getDataEntity().getDynamicObjectCollection("deductentry");
        for (DynamicObject obj : deductentrys) {
            deductsumtaxamount = deductsumtaxamount.add(obj.getBigDecimal("deducttaxamount"));
        }
        model.setValue("sumamount_in", sumAmount);
        model.setValue("deductsumtaxamount", deductsumtaxamount);
        // The overall total is the deductible sum plus the deduction sum, so both must be computed
        // first.
        model.setValue("sumtaxamount", sumAmount.add(deductsumtaxamount)); //价税合计金额
    }
    
    /**
     * The clicked cell's value is taken as a bill number. The target entity is chosen from the
     * grid, the clicked field and, for inbillno1, the row's source bill type.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkEvent) {
        EntryGrid grid = (EntryGrid) hyperLinkEvent.getSource();
        String property = hyperLinkEvent.getFieldName(); //  行属性字段名称
        String gridKey = grid.getKey();
        String val = null;
        String entityKey = null;
        if (gridKey.equals(MATERIAL_ENTRY)) {
            val = (String) grid.getModel().getValue(property);
            if ("inbillno1".equals(property)) {
                Object srcBillTypeObj = grid.getModel().getValue("srcbilltype1");
                // A source type is mapped by replacing "pur" with "scp"; for example "pur_instock"
                // becomes "scp_instock" and opens directly. A type that maps to "scp_receipt", or
                // a missing type, falls through to lookups by bill number.
                if (null != srcBillTypeObj
                        && !"scp_receipt".equals(srcBillTypeObj.toString().replace("pur", "scp"))) {
                    entityKey = srcBillTypeObj.toString().replace("pur", "scp");
                    
                } else if (QueryServiceHelper.exists("scp_receipt", new QFilter[] {
                        new QFilter("billno", "=", val).and(new QFilter("isreturn", "=", "0")) })) {
                    entityKey = "scp_receipt";
                } else if (QueryServiceHelper.exists("scp_return_receipt", new QFilter[] {
                        new QFilter("billno", "=", val).and(new QFilter("isreturn", "=", "1")) })) {
                    entityKey = "scp_return_receipt";
                } else if (QueryServiceHelper.exists("scp_instock",
                        new QFilter[] { new QFilter("billno", "=", val) })) {
                    entityKey = "scp_instock";
                } else if (QueryServiceHelper.exists("scp_return",
                        new QFilter[] { new QFilter("billno", "=", val) })) {
                    entityKey = "scp_return";
                } 
            } else if ("pobillno1".equals(property)) {
                entityKey = "scp_order";
            }

            // Sales out-stock is searched silently first; the sales return search shows a message
            // if that also finds nothing. entityKey stays null on this path, so the showBillForm
            // call below returns at once.
            if ("outbillno1".equals(property)) {
                boolean isFindBill = assembleBill("scp_saloutstock", val, false);
                if (!isFindBill) {
                    assembleBill("scp_salreturn", val, true);
                }
            }

            showBillForm(val, entityKey);
        } else if (gridKey.equals("deductentry")) {
            val = (String) grid.getModel().getValue(property);
            entityKey = "scp_claim";
            showBillForm(val, entityKey);
        }
    }

    /**
     * Looks up bills of billKey whose billno is in the comma-separated list given. One match opens
     * that bill in view status in a new main tab. Several matches open a list given the bill
     * number as a custom parameter. Returns false only when nothing is found, and isShowMsg
     * decides whether that is reported.
     */
    private boolean assembleBill(String billKey, Object billNo, boolean isShowMsg) {
        boolean isFindBill = true;
        Map<String, Map<String, Object>> params = new HashMap(1);
        Map<String, Object> billNoMap = new HashMap(1);
        Object[] billNoObjs = null;
        // With a null bill number no billno condition is added to the query parameters.
        if (null != billNo) {
            billNoObjs = CommonUtil.str2objs(billNo.toString(), ",");
            billNoMap.put("in", billNoObjs);
            params.put("billno", billNoMap);
        }

        DynamicObjectCollection cols = ORMUtil.queryDynamicObjectCollection(billKey, "id,billno", params);
        if (cols == null || cols.size() == 0) {
            if (isShowMsg) {
                this.getView()
                        .showMessage(MessageFormat.format(
                                ResManager.loadKDString("单据{0}不存在。", "ScpCheckEditPlugin_0",
                                        "scm-scp-formplugin", new Object[0]),
                                billNo));
            }
            isFindBill = false;
        } else {
            List<Long> idList = DynamicObjectUtil.col2ListId(cols, "id");
            // Example: "A01,A02" matching two bills goes to the list branch; "A01" alone opens the
            // bill form.
            if (idList.size() == 1) {
                BillShowParameter showParam = BillFormUtil.assembleShowBillFormParam(billKey, ShowType.MainNewTabPage,
                        OperationStatus.VIEW, idList.get(0), null, null);
                this.getView().showForm(showParam);
            } else {
                Map<String, Object> customParam = new HashMap(1);
                customParam.put("billno", billNo);
                ListShowParameter listParam = BillFormUtil.assembleShowListFormParam(billKey, customParam, null);
                this.getView().showForm(listParam);
            }

        }
        return isFindBill;
    }

    /**
     * Does nothing when the value is null or the entity key is null or empty. This covers clicks
     * whose field mapped to no entity.
     */
    public void showBillForm(Object val, String entityKey) {
        if (val == null || entityKey == null || entityKey.isEmpty())
            return;

        // Only id and billno are read; the id is cast to Long to build the view-status form
        // parameter. When no record matches, no form opens.
        DynamicObject dynaObject = QueryServiceHelper.queryOne(entityKey, "id,billno",
                new QFilter[] { new QFilter("billno", "=", val) });

        if (dynaObject != null) {
            this.getView()
                    .showForm(BillFormUtil.assembleShowBillFormParam(entityKey, ShowType.MainNewTabPage,
                            OperationStatus.VIEW, (Long) dynaObject.get("id"), null, null));
        }
    } 
    
    
    
    /**
     * The revoke button undoes the latest step: an audited bill is unaudited, and any other status
     * is unsubmitted.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("bar_revoke".equals(evt.getItemKey())) {
            String billstatus = this.getModel().getDataEntity(true).getString("billstatus");
            if (BillStatusEnum.AUDIT.getVal().equals(billstatus)) {
                this.getView().invokeOperation("unaudit");
            } else {
                this.getView().invokeOperation("unsubmit");
            }
        }

    }
    /**
     * 构建参数
     */
    private Map<String, Object> buildParam() {
        // Collects what the invoice info form needs: bill id, bill number, optional currency and
        // check scheme ids, the uninvoiced amount and the bill total.
        IDataModel model = this.getModel();
        Map<String, Object> param = new HashMap<>();
        param.put("billid", this.getModel().getDataEntity().getPkValue());
        param.put("billno", model.getValue("billno")); // 对账单号
        if (model.getValue("curr") != null){
            param.put("curr", ((DynamicObject) model.getValue("curr")).getPkValue());
        }
        if (model.getValue("chkscheme") != null){
            param.put("chkscheme", ((DynamicObject) model.getValue("chkscheme")).getPkValue());
        }

        BigDecimal unInvoicedTaxAmount = BigDecimal.ZERO;
        BigDecimal taxAmount = BigDecimal.ZERO;
        DynamicObjectCollection entrys = model.getEntryEntity("entryentity1");
        for (DynamicObject entry : entrys) {
            String inventryId = entry.getString("invoiceid1");
            // Rows with a non-blank invoiceid1 are skipped, so only rows without an invoice add
            // their taxamount1. An id made of spaces counts as not invoiced.
            if (!inventryId.isEmpty() && !inventryId.trim().isEmpty())
                continue;

            taxAmount = CommonUtil.getBigDecimalPro(entry.get("taxamount1"));
            unInvoicedTaxAmount = unInvoicedTaxAmount.add(taxAmount);
        }
        // 未开票金额
        param.put("unInvoicedTaxAmount", unInvoicedTaxAmount);
        // 总价税金额
        param.put("sumtaxamount", model.getValue("sumtaxamount"));
        return param;
    }
    
    /**
     * 通用打开list页面
     *
     * @param billFormId
     * @param filterParameter
     * @param formTypeId
     */
    public void showListForm(String billFormId, String filterParameter,String formTypeId) {
        // An empty form id opens nothing.
        if (StringUtils.isEmpty(billFormId)) {
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        //设置自定义标识区分
        parameter.setFormId(formTypeId);
        // The list opens in a new main tab under the shared TARGETKEY, and isOpenNewTab is passed
        // as a custom parameter.
        parameter.getOpenStyle().setTargetKey(TARGETKEY);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("isOpenNewTab", Boolean.TRUE);
        if (null != filterParameter) {
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listFilterParameter.setQFilter(filterParameter);
            parameter.setListFilterParameter(listFilterParameter);
        }

        this.getView().showForm(parameter);
    }
    /**
     * Target key used by showListForm for the tab its list opens in.
     */
    public static final String TARGETKEY = "_submaintab_";
    
    /**
     * The switch runs only for successful operations. The deletion block after it runs for the
     * three delete keys whatever the result.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            Object cfmStatus = null;
            switch (operateKey) {
                case "confirm":// 确认
                case "agreecheck":// 供应商确认
                    this.setBarStatus();
                    break;
                // After submit, the bill is reloaded from its primary key and the material grid
                // redrawn, so values stored on submit appear in the form.
                case "submit":
                    BillModel billModel = (BillModel) this.getModel();
                    billModel.load(billModel.getPKValue());
                    this.getView().updateView(MATERIAL_ENTRY);
                    break;
                // Order of checks: the bill must be confirmed, its total must be non-zero, and
                // some material row must still lack an invoice. Only then does scp_invoiceinfo
                // open.
                case SPLITCHECK:// 拆单
                    cfmStatus = getModel().getValue(CFMSTATUS);
                    if (null == cfmStatus || !ConfirmStatusEnum.CONFIRM.getVal().equals(cfmStatus)) {
                        this.getView().showMessage(ResManager.loadKDString("单据未确认无法执行。", "ScpCheckEditPlugin_1",
                                "scm-scp-formplugin", new Object[0]));
                        return;
                    }
                    // buildParam both feeds the checks here and becomes the form's parameters, so
                    // its amount keys must match the ones read below.
                    Map<String, Object> param = this.buildParam();
                    BigDecimal unInvoicedAmount = CommonUtil.getBigDecimalPro(param.get("unInvoicedTaxAmount"));
                    BigDecimal sumtaxamount = CommonUtil.getBigDecimalPro(param.get("sumtaxamount"));
                    if (sumtaxamount.compareTo(BigDecimal.ZERO) == 0) {
                        this.getView().showMessage(ResManager.loadKDString("对账单确认合计金额为0，无法开票。", "ScpCheckEditPlugin_2", "scm-scp-formplugin", new Object[0]));
                        return;
                    }
                    if (unInvoicedAmount.compareTo(BigDecimal.ZERO) == 0) {
                        this.getView().showMessage(ResManager.loadKDString("已全部生成开票单，无法下推。", "ScpCheckEditPlugin_3", "scm-scp-formplugin", new Object[0]));
                        return;
                    }
                    // The close callback is tagged with ACTION_SPLITCHECK so its return can be
                    // recognised in closedCallBack.
                    this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(SCP_INVOICEINFO, param,
                            new CloseCallBack(this, ACTION_SPLITCHECK), ShowType.MainNewTabPage));
                    break;
                // Opens the claim selection; the result comes back through closedCallBack as
                // claimSelectCallback.
                case "adddeduct":
                    DynamicObject bill = getModel().getDataEntity(true);
                    PurInvoiceDeductionUtils.selectDeductData(this.getClass().getName(), this.getView(), bill, "scp_claim");

                    break;
                default:
                    break;
            }
        }

        // Deleting material or deduction rows recomputes the header from the rows that remain.
        if ("deletedzentry".equals(operateKey) || "deleteentry".equals(operateKey) || "deletedeductentry".equals(operateKey)) {
            IDataModel model = this.getModel();
            DynamicObject dataEntity = model.getDataEntity(true);
            // Here sumtaxamount is the plain sum of actchecktaxamount over all material rows,
            // including rows from deduction bill types.
            model.setValue("sumtaxamount", this.calSum(model, MATERIAL_ENTRY, "actchecktaxamount"));
            model.setValue("sumamount", this.calSum(model, MATERIAL_ENTRY, "outtaxamount1"));
            model.setValue("sumtax", this.calSum(model, MATERIAL_ENTRY, "tax1"));

            // 在删除抵扣，主动计算可抵扣金额以及可抵扣税额
            Set<String> deductBills = PurInvoiceDeductionCalHelper.getDeductBills(getPageCache());
            DynamicObjectCollection entryDys = dataEntity.getDynamicObjectCollection(MATERIAL_ENTRY);

            List<DynamicObject> inOrRecAllEntrys = new ArrayList<>(8);
            List<DynamicObject> inOrRecDeductEntrys = new ArrayList<>(8);
            // The helpers fill the two lists: one with rows that count as deductions, one with
            // rows that count toward the deductible amount. The totals below are summed from these
            // lists.
            PurInvoiceDeductionCalHelper.addDeductEntrys("scp_check", MATERIAL_ENTRY, "1", dataEntity, inOrRecDeductEntrys);
            PurInvoiceDeductionCalHelper.separateEntriesByType(entryDys, deductBills, inOrRecDeductEntrys, inOrRecAllEntrys, new ArrayList<>(1),
                    "1");

            // 可抵扣金额：要除去抵扣单据结算金额
            BigDecimal sumamount_in = BigDecimal.ZERO;
            for (DynamicObject inOrRecAllEntry : inOrRecAllEntrys) {
                sumamount_in = sumamount_in.add(inOrRecAllEntry.getBigDecimal("actchecktaxamount"));
            }
            model.setValue("sumamount_in", sumamount_in);

            BigDecimal deductsumtaxamount = BigDecimal.ZERO;
            for (DynamicObject inOrRecDeductEntry : inOrRecDeductEntrys) {
                deductsumtaxamount = deductsumtaxamount.add(inOrRecDeductEntry.getBigDecimal("actchecktaxamount"));
            }
            model.setValue("deductsumtaxamount", deductsumtaxamount);
        }
    }

    /**
     * Only the claim selection callback is handled; any other action id is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        IDataModel model = this.getModel();
        switch (closedCallBackEvent.getActionId()) {
            case "claimSelectCallback":
                DynamicObject dataEntity = getModel().getDataEntity(true);
                // The selected claims are applied to the bill first, so the deduction list built
                // below includes them.
                PurInvoiceDeductionUtils.deductCallback(closedCallBackEvent, this.getView(), dataEntity, "pur_claim");

                // 在新增抵扣，主动计算可抵扣金额以及可抵扣税额
                Set<String> deductBills = PurInvoiceDeductionCalHelper.getDeductBills(getPageCache());
                DynamicObjectCollection entryDys = dataEntity.getDynamicObjectCollection(MATERIAL_ENTRY);

                List<DynamicObject> inOrRecAllEntrys = new ArrayList<>(8);
                List<DynamicObject> deductEntrys = new ArrayList<>(8);
                PurInvoiceDeductionCalHelper.addDeductEntrys("scp_check", MATERIAL_ENTRY, "1", dataEntity, deductEntrys);
                PurInvoiceDeductionCalHelper.separateEntriesByType(entryDys, deductBills, deductEntrys, inOrRecAllEntrys, new ArrayList<>(1), "1");

                // Only deductsumtaxamount is updated on this path, summed from actchecktaxamount
                // of the deduction rows; with no deduction rows it becomes zero.
                BigDecimal deductActTotalAmount = deductEntrys.stream().map(e -> e.getBigDecimal("actchecktaxamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                model.setValue("deductsumtaxamount", deductActTotalAmount); //抵扣合计金额取抵扣分录价税合计金额

                break;
            default:
                break;
        }
    }
    /**
     * Sums one decimal field over every row of the entry by index; an entry with no rows gives
     * zero.
     */
    private BigDecimal calSum(IDataModel datamodel, String entryKey, String propertyName) {
        BigDecimal sum = BigDecimal.ZERO;
        int rowCount = datamodel.getEntryRowCount(entryKey);
        for (int i = 0; i < rowCount; i++) {
            sum = sum.add(datamodel.getEntryRowEntity(entryKey, i).getBigDecimal(propertyName));
        }
        return sum;
    }

    /**
     * 设置按钮状态
     */
    private void setBarStatus() {

        // The split button shows only when the confirm status equals the confirmed value, ignoring
        // case; a null status hides it.
        Object cfmStatus = this.getModel().getValue(CFMSTATUS);
        if ((null != cfmStatus) && ConfirmStatusEnum.CONFIRM.getVal().equalsIgnoreCase(cfmStatus.toString())) {
            this.getView().setVisible(Boolean.TRUE, BAR_SPLIT);

        } else {
            this.getView().setVisible(Boolean.FALSE, BAR_SPLIT);
        }
    }
    
}
