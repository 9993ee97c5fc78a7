/*
 * Backs the edit page of a supplier-side invoice bill, keeping line amounts, deduction amounts and
 * header totals in step as the user edits. Field changes on the line entry entryentity1 go through
 * a calculation model, then PurInvoiceDeductionCalHelper.calDeduction, then a re-sum of the header
 * fields sumtaxamount, sumamount and sumtax. Row deletion follows the same order. Changes on the
 * invoice entry entryentity are handled separately: they keep overseas and non-overseas invoice
 * types from being mixed, and they derive invoiceamount from invamount and invtax. The set of
 * deduction bills is loaded once and cached as JSON in the page cache under deductBills. The
 * needChange flag stops the qty1 block from handling its own nested qty1 writes.
 */
package kd.scm.scp.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.invcloud.enums.InvoiceTypeEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExchrateUtil;
import kd.scm.common.util.calmodel.CalModelFactory;
import kd.scm.common.util.calmodel.ICalModel;
import kd.scm.common.util.invoice.PurInvoiceDeductionCalHelper;
import kd.scm.common.util.invoice.PurInvoiceDeductionUtils;
import kd.scm.scp.business.ScpJointChannelHelper;
import kd.scm.scp.common.util.ScpCheckDiscounttype;

/**
 * Form plugin that adds invoice-specific behaviour on top of ScpCoreBillEditPlugin; each override
 * calls its super method first.
 */
public class ScpInvoiceEditPlugin extends ScpCoreBillEditPlugin {

    /**
     * 拦截单据行字段
     */
    private static final String[] isNeedDeductBills =
        {"qty1", "tax1", "amount1", "actchecktaxprice", "actcheckprice", "actchecktaxamount", "actcheckamount",
            "actchecktax", "deducttaxamount"};

    /**
     * 注册属性事件
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The grid may be absent from the form layout, so the listener is added only when it
        // exists; its hyperlink clicks reach hyperLinkClick.
        EntryGrid materialSumGrid = this.getView().getControl("entryentity1");
        if (materialSumGrid != null) {
            materialSumGrid.addHyperClickListener(this);
        }
        // 超链接--抵扣单据
        EntryGrid deductentryGrid = this.getView().getControl("deductentry");
        // Clicks on the deduction grid also reach hyperLinkClick, which opens the scp_claim bill
        // named by the clicked value.
        deductentryGrid.addHyperClickListener(this);
    }

    /**
     * Guard for the qty1 block in propertyChanged: it is false while that block runs, so a qty1
     * change raised from inside the block is not handled there again.
     */
    private boolean needChange = true;

    public boolean isNeedChange() {
        return needChange;
    }

    public void setNeedChange(boolean needChange) {
        this.needChange = needChange;
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
        // Runs after the base load so the base plugin then works on entryentity1 as its line
        // entry.
        super.setEntryKey("entryentity1");
    }

    /**
     * 判断单据状态为新建--启用单据行上的是否赠品字段
     *
     * @param e 事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Passes entryentity1, its gift flag field ispresent1 and the four actual check price and
        // amount fields to the base helper.
        this.setIsPersentUnable("entryentity1", "ispresent1", "actcheckprice", "actchecktaxprice", "actcheckamount", "actchecktaxamount");
        Object curr = this.getModel().getValue("curr");
        // Scale setting needs the header currency; without it both discount rate fields keep their
        // current scale.
        if (curr != null) {
            this.setDiscountRateScale(curr, "entryentity1", "dctrate1");
            this.setDiscountRateScale(curr, "entryentity1", "afterdeductdctrate");
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The three cancel buttons are shown only when the bill has a default joint channel for
        // "self", and hidden otherwise; this is re-evaluated on every bind.
        boolean xhConfig = ScpJointChannelHelper.hasDefaultJointChannel(new DynamicObject[]{dataEntity}, "self");
        if (!xhConfig) {
            this.getView().setVisible(Boolean.FALSE, "cancelbizrow");
            this.getView().setVisible(Boolean.FALSE, "cancelbizdeduct");
            this.getView().setVisible(Boolean.FALSE, "billcancelbiz");
        } else {
            this.getView().setVisible(Boolean.TRUE, "cancelbizrow");
            this.getView().setVisible(Boolean.TRUE, "cancelbizdeduct");
            this.getView().setVisible(Boolean.TRUE, "billcancelbiz");
        }
    }

    /**
     * 是否为境外发票
     *
     * @param invoiceTypeDy 发票类型
     */
    private boolean isOverseasInvoices(DynamicObject invoiceTypeDy) {
        // A missing invoice type counts as not overseas, so rows without a type group with the
        // non-overseas rows.
        if (invoiceTypeDy == null) {
            return false;
        }
        String invoiceType = invoiceTypeDy.getString("number");
        // The enum value is the receiver of equals, so a null number also gives false.
        if (InvoiceTypeEnum.INVOICETYPE30.getVal().equals(invoiceType)) {
            return true;
        }
        return false;
    }

    /**
     * 工具栏按钮监听事件
     *
     * @param evt 面板控件点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String clickKey = evt.getItemKey();
        switch (clickKey) {
            case "bar_viewinvoice":
                // beforeItemClick cancels this click when the address is empty or not http(s), so
                // only a checked address reaches openUrl.
                String invAddress = this.getModel().getDataEntity().getString("invaddress");
                this.getView().openUrl(invAddress);
                break;
            case "bar_revoke":
                String billstatus = this.getModel().getDataEntity(true).getString("billstatus");
                // Only an audited bill is unaudited; any other status, saved or submitted, takes
                // the unsubmit path.
                if (BillStatusEnum.AUDIT.getVal().equals(billstatus)) { // 审核状态执行撤销审核
                    this.getView().invokeOperation("unaudit");
                } else { // 非审核状态操作-撤销提交
                    this.getView().invokeOperation("unsubmit");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 操作之前
     *
     * @param evt 事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        String operateKey = ((AbstractOperate)evt.getSource()).getOperateKey();
        // Fills empty invtax and invoiceamount on every invoice entry row with zero before save or
        // submit, so these amounts are stored as numbers. The invamount and invtax arithmetic in
        // invoicePropChange also relies on numbers.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entryentitys = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject dy : entryentitys) {
                BigDecimal invtax = dy.getBigDecimal("invtax");
                if (invtax == null) {
                    dy.set("invtax", BigDecimal.ZERO);
                }
                BigDecimal invoiceamount = dy.getBigDecimal("invoiceamount");
                if (invoiceamount == null) {
                    dy.set("invoiceamount", BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * 操作之后
     *
     * @param afterDoOperationEventArgs 操作参数Obj
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The log and deduction forms open only after a successful operation. The re-sum for
        // deleted rows below runs whatever the result.
        if (null != afterDoOperationEventArgs.getOperationResult() && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            IDataModel dataModel = this.getModel();
            Map<String, Object> customFilter = new HashMap<>();
            // Both log forms receive this bill's primary key as a one-element array, plus the
            // entity name under ENTRY_KEY.
            customFilter.put("pkidcoll",
                new Object[] {dataModel.getDataEntity().getPkValue()});
            customFilter.put("ENTRY_KEY", dataModel.getDataEntity().getDataEntityType().getName());
            FormShowParameter param = null;
            switch (operateKey) {
                // 日志查询
                case "logquery":
                    // Marks the query as coming from the supplier side, and opens it in a new main
                    // tab. The log info form opens non-modal.
                    customFilter.put("isFromSupplier", Boolean.TRUE);
                    param = BillFormUtil.assembleShowDynamicFormParam("scp_invlogquery", customFilter, null, ShowType.MainNewTabPage);
                    this.getView().showForm(param);
                    break;
                // 日志信息
                case "inputdellog":
                    param = BillFormUtil.assembleShowDynamicFormParam("scp_invloginfo", customFilter, null, ShowType.NonModal);
                    this.getView().showForm(param);
                    break;
                // 增加抵扣
                case "adddeduct":
                    DynamicObject bill = this.getModel().getDataEntity(true);
                    // 选择抵扣数据
                    PurInvoiceDeductionUtils.selectDeductData(this.getClass().getName(), this.getView(), bill, "scp_claim");
                    break;
                default:
                    break;
            }
        }
        if ("deleteentry".equals(operateKey) || "deletedeductentry".equals(operateKey)) {
            Set<String> deductBills = this.getDeductBills();
            PurInvoiceDeductionCalHelper.calDeduction(this.getModel(), deductBills);
            IDataModel model = this.getModel();
            BigDecimal actchecktaxamount = this.calSum(model, "entryentity1", "actchecktaxamount");
            BigDecimal deducttaxamount = this.calSum(model, "deductentry", "deducttaxamount");
            model.setValue("sumtaxamount", actchecktaxamount.add(deducttaxamount));
            model.setValue("sumamount", this.calSum(model, "entryentity1", "actcheckamount"));
            model.setValue("sumtax", this.calSum(model, "entryentity1", "actchecktax"));
        }
    }

    /**
     * 获取抵扣单据
     *
     * @return Set<String>
     */
    private Set<String> getDeductBills() {
        // Returns the deduction bill set, reading it from the page cache when present. On a miss
        // it loads it and stores it as JSON. An empty loaded set is stored as "[]", which is not
        // empty, so it is not loaded again.
        Set<String> deductBills = null;
        String deductBillsStr = this.getPageCache().get("deductBills");
        if (StringUtils.isEmpty(deductBillsStr)) {
            // On a miss the set from PurCheckMappingUtils is returned as is; on a hit a new
            // HashSet is built from the parsed JSON list.
            deductBills = PurCheckMappingUtils.getDeductBill();
            this.getPageCache().put("deductBills", JSON.toJSONString(deductBills));
        } else {
            List<String> parseArray = JSON.parseArray(deductBillsStr, String.class);
            deductBills = new HashSet<>(8);
            deductBills.addAll(parseArray);
        }
        return deductBills;
    }

    /**
     * 关闭回调
     *
     * @param closedCallBackEvent 关闭事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        switch (closedCallBackEvent.getActionId()) {
            // The claim selection result is written into the bill first, and deduction amounts are
            // then recalculated with the cached deduction bill set.
            case "claimSelectCallback":
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                PurInvoiceDeductionUtils.deductCallback(closedCallBackEvent, this.getView(), dataEntity, "scp_claim");
                Set<String> deductBills = this.getDeductBills();
                PurInvoiceDeductionCalHelper.calDeduction(this.getModel(), deductBills);
            default:
                break;
        }
    }

    /**
     * 下载发票的URL为空或无效，提示用户
     *
     * @param evt 事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // 校验发票的URL
        String clickKey = evt.getItemKey();
        // Checks the invoice address before itemClick opens it.
        switch (clickKey) {
            case "bar_viewinvoice":
                String invAddress = this.getModel().getDataEntity().getString("invaddress");
                if (invAddress == null || invAddress.isEmpty() || !(invAddress.startsWith("https://") || invAddress.startsWith("http://"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("发票下载地址为空或无效，不能下载浏览。", "ScpInvoiceEditPlugin_0", "scm-scp-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 属性值变化的回调
     *
     * @param e PropertyChangedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        // The header entity is read once here and passed to invoicePropChange, which reads
        // entryentity rows from it.
        DynamicObject dataEntity = model.getDataEntity(true);
        ChangeData[] changedDatas = e.getChangeSet();
        // Only the line fields listed in isNeedDeductBills start the recalculation;
        // invoicePropChange below runs for every property.
        if (Arrays.asList(isNeedDeductBills).contains(propertyName)) {
            // Line field writes between beginInit and endInit are made inside init mode.
            // Deductions, the view refresh and the totals come after endInit.
            model.beginInit();
            // qty1 is validated only when no outer qty1 handling is running; needChange is cleared
            // for the loop and set back afterwards.
            if ("qty1".equals(propertyName) && this.isNeedChange()) {
                this.setNeedChange(false);
                BigDecimal oldVal = BigDecimal.ZERO;
                BigDecimal newVal = BigDecimal.ZERO;
                for (ChangeData changedData : changedDatas) {
                    int rowIndex = changedData.getRowIndex();
                    oldVal = CommonUtil.getBigDecimalPro(changedData.getOldValue());
                    newVal = CommonUtil.getBigDecimalPro(changedData.getNewValue());

                    // Rows whose old or new quantity cannot be read as a number are skipped
                    // entirely, including the base quantity and local price update.
                    if (null != oldVal && null != newVal) {
                        // A zero quantity is undone by writing the old value back.
                        if (newVal.compareTo(BigDecimal.ZERO) == 0) {
                            this.getModel().setValue("qty1", oldVal, rowIndex);
                        }
                        // A sign flip is also undone: old 5, new -3 gives a product of -15, so the
                        // row returns to 5. Old 0, new 3 gives 0 and is kept.
                        if (oldVal.multiply(newVal).compareTo(BigDecimal.ZERO) < 0) {
                            this.getModel().setValue("qty1", oldVal, rowIndex);
                        }
                        DynamicObject material = (DynamicObject)this.getModel().getValue("material1", rowIndex);
                        DynamicObject srcUnit = (DynamicObject)this.getModel().getValue("unit1", rowIndex);
                        // Read again after any restore, so the base quantity is computed from the
                        // quantity that remains.
                        BigDecimal qty = (BigDecimal)this.getModel().getValue("qty1", rowIndex);
                        if (material != null) {
                            // Converts the quantity from the row unit to the material's base unit.
                            // A row without material copies qty1 into basicqty1 unchanged.
                            BigDecimal basicQty = CommonUtil.getDesQtyConv(material, srcUnit, qty, material.getDynamicObject("baseunit"));
                            this.getModel().setValue("basicqty1", basicQty, rowIndex);
                        } else {
                            this.getModel().setValue("basicqty1", qty, rowIndex);
                        }

                        // Recomputes the row's local-currency prices from the updated quantity.
                        ExchrateUtil.setLocalPrice(this.getModel().getDataEntity(true), changedData.getRowIndex(), "1", "1");
                    }
                }
                this.setNeedChange(true);
            }
            // A fresh calculation model is made for each event and used for every changed row.
            ICalModel iCalDynamic = (new CalModelFactory()).createCal();
            for (ChangeData changedData : changedDatas) {
                int rowIndex = changedData.getRowIndex();
                // Read after the qty1 block, so a restored quantity is what the row is calculated
                // with.
                Object modelValue = model.getValue(propertyName, rowIndex);
                Object newValue = changedData.getNewValue();
                Object oldValue = changedData.getOldValue();
                // A row whose value is empty is skipped; the other rows are still handled.
                if (null == modelValue) {
                    continue;
                }
                switch (propertyName) {
                    case "amount1":
                        // sumamount and sumtax set here are set again after the deduction step
                        // from actcheckamount and actchecktax, so those columns give the final
                        // header values.
                        model.setValue("sumamount", this.calSum(model, "entryentity1", propertyName));
                        break;
                    case "tax1":
                        model.setValue("sumtax", this.calSum(model, "entryentity1", propertyName));
                        break;
                    case "qty1":
                        iCalDynamic.proChanged(model, "entryentity1", "qty1", "1", rowIndex);
                        break;
                    case "actchecktaxprice":
                    case "actcheckprice":
                        // A changed price is recalculated only when ScpCheckDiscounttype accepts
                        // the new value for this row.
                        boolean checkIsCompliance = ScpCheckDiscounttype.checkIsCompliance(this.getView(), propertyName, newValue, oldValue, "1", rowIndex);
                        if (checkIsCompliance) {
                            iCalDynamic.proChanged(model, "entryentity1", propertyName, "1", rowIndex);
                        }
                    case "actchecktaxamount":
                        iCalDynamic.proChanged(model, "entryentity1", "actchecktaxamount", "1", rowIndex);
                        break;
                    case "actcheckamount":
                        iCalDynamic.proChanged(model, "entryentity1", "actcheckamount", "1", rowIndex);
                        break;
                    case "actchecktax":
                        iCalDynamic.proChanged(model, "entryentity1", "actchecktax", "1", rowIndex);
                        break;
                    default:
                        break;
                }
            }
            model.endInit();

            // 抵扣计算
            Set<String> deductBills = this.getDeductBills();
            // Runs after the line recalculation so deductions use the updated line amounts, then
            // refreshes the grid and re-sums the header.
            PurInvoiceDeductionCalHelper.calDeduction(model, deductBills);
            this.getView().updateView("entryentity1");
            BigDecimal actchecktaxamount = this.calSum(model, "entryentity1", "actchecktaxamount");
            BigDecimal deducttaxamount = this.calSum(model, "deductentry", "deducttaxamount");
            // Same total rule as after row deletion: line actchecktaxamount sum plus deductentry
            // deducttaxamount sum.
            model.setValue("sumtaxamount", actchecktaxamount.add(deducttaxamount));
            model.setValue("sumamount", this.calSum(model, "entryentity1", "actcheckamount"));
            model.setValue("sumtax", this.calSum(model, "entryentity1", "actchecktax"));
        }

        // Runs for every changed property, including the line fields handled above; only the
        // invoice entry fields in its switch have an effect.
        this.invoicePropChange(propertyName, model, dataEntity, changedDatas);
    }

    /**
     * 发票属性值变化的回调
     *
     * @param propertyName 属性名称
     * @param model IDataModel
     * @param dataEntity 单据头
     * @param changedDatas PropertyChangedArgs.getChangeSet
     */
    private void invoicePropChange(String propertyName, IDataModel model, DynamicObject dataEntity, ChangeData[] changedDatas) {
        // Change row indexes are used as indexes into this collection, so the changed property
        // must belong to entryentity for the lookups below.
        DynamicObjectCollection entryentitys = dataEntity.getDynamicObjectCollection("entryentity");
        for (ChangeData changedData : changedDatas) {
            int rowIndex = changedData.getRowIndex();
            Object modelValue = model.getValue(propertyName, rowIndex);
            Object newValue = changedData.getNewValue();
            Object oldValue = changedData.getOldValue();
            // An empty model value ends the method, so later rows in the same change set are not
            // looked at either.
            if (null == modelValue) {
                return;
            }
            switch (propertyName) {
                case "invoicetype":
                    // A new type is compared with the type of every other row. A mismatch in the
                    // overseas flag on either side shows a tip and restores this row's old type.
                    // With row 0 overseas, setting row 1 to a non-overseas type is undone. The
                    // break stops after the first mismatch.
                    if (newValue instanceof DynamicObject) {
                        DynamicObject invoicetype = (DynamicObject)newValue;
                        boolean newValueoverseasInvoices = isOverseasInvoices(invoicetype);
                        // With a single row there is nothing to compare, so any type is accepted.
                        if (CollectionUtils.isNotEmpty(entryentitys) && entryentitys.size() > 1) {
                            for (int i = 0; i < entryentitys.size(); i++) {
                                if (rowIndex != i) {
                                    DynamicObject otherInvoicetype = entryentitys.get(i).getDynamicObject("invoicetype");
                                    boolean historyoverseasInvoices = isOverseasInvoices(otherInvoicetype);
                                    if ((!newValueoverseasInvoices && historyoverseasInvoices) || (newValueoverseasInvoices && !historyoverseasInvoices)) {
                                        this.getView().showTipNotification(
                                            ResManager.loadKDString("形式发票和非形式发票不可同时录入。", "ScpInvoiceEditPlugin_1", "scm-scp-formplugin", new Object[0]));
                                        model.setValue("invoicetype", oldValue, rowIndex);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case "invoiceamount":
                    // For an overseas invoice row, tax is forced to zero and invamount takes the
                    // entered invoiceamount.
                    if (CollectionUtils.isNotEmpty(entryentitys)) {
                        DynamicObject invoicetype = entryentitys.get(rowIndex).getDynamicObject("invoicetype");
                        if (this.isOverseasInvoices(invoicetype)) {
                            model.setValue("invtax", 0, rowIndex);
                            model.setValue("invamount", newValue, rowIndex);
                        }
                    }
                    break;
                case "invamount":
                    if (newValue != null) {
                        // An empty tax counts as zero, and a zero or empty tax is written back as
                        // 0 so the field is filled.
                        BigDecimal invtax = entryentitys.get(rowIndex).getBigDecimal("invtax") == null ? BigDecimal.ZERO
                            : entryentitys.get(rowIndex).getBigDecimal("invtax");
                        if (BigDecimal.ZERO.compareTo(invtax) == 0) {
                            model.setValue("invtax", 0, rowIndex);
                        }
                        BigDecimal invamount = (BigDecimal)newValue;
                        // invoiceamount = invamount − invtax: invamount 113 with invtax 13 gives
                        // 100.
                        BigDecimal invoiceamount = invamount.subtract(invtax);
                        model.setValue("invoiceamount", invoiceamount, rowIndex);
                    }
                    break;
                case "invtax":
                    if (newValue != null) {
                        BigDecimal invtax = (BigDecimal)newValue;
                        // An empty invamount counts as zero, so invtax 13 with no invamount gives
                        // an invoiceamount of -13.
                        BigDecimal invamount = entryentitys.get(rowIndex).getBigDecimal("invamount") == null ? BigDecimal.ZERO
                            : entryentitys.get(rowIndex).getBigDecimal("invamount");
                        BigDecimal invoiceamount = invamount.subtract(invtax);
                        model.setValue("invoiceamount", invoiceamount, rowIndex);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 新增行后事件
     *
     * @param e 事件obj
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        String name = entryProp.getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        switch (name) {
            // Each new invoice row takes the overseas type of the first other row that has one, so
            // it matches rows already entered; rows with no overseas row beside them keep their
            // type. Default company and currency values are then filled.
            case "entryentity":
                for (RowDataEntity rowData : rowDataEntities) {
                    int insertRow = rowData.getRowIndex();
                    // Read per inserted row, so the collection already holds the new rows when
                    // they are compared.
                    DynamicObjectCollection entryentitys = dataEntity.getDynamicObjectCollection("entryentity");
                    if (entryentitys != null && entryentitys.size() > 1) {
                        for (int i = 0; i < entryentitys.size(); i++) {
                            if (insertRow != i) {
                                DynamicObject invoicetype = entryentitys.get(i).getDynamicObject("invoicetype");
                                if (this.isOverseasInvoices(invoicetype)) {
                                    this.getModel().setValue("invoicetype", invoicetype, insertRow);
                                    break;
                                }
                            }
                        }
                    }
                    this.setInvoiceDefaultValue(dataEntity, insertRow);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 点击超链接做页面链接
     *
     * @param hyperLinkEvent HyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkEvent) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        EntryGrid grid = (EntryGrid)hyperLinkEvent.getSource();
        String gridKey = grid.getKey();
        String property = hyperLinkEvent.getFieldName();
        // A deductamount link on a line row opens pur_invoice_deduct as a modal form. The form
        // receives the row's material, the header currency and the row's after-deduction amounts;
        // material and currency are left out when empty.
        if (gridKey.equals("entryentity1")) {
            int rowIndex = hyperLinkEvent.getRowIndex();
            if ("deductamount".equals(property)) {
                EntryData entryData = grid.getEntryData();
                DynamicObject dy = entryData.getDataEntitys()[rowIndex];
                Map<String, Object> customParams = new HashMap<String, Object>(8);
                DynamicObject material = dy.getDynamicObject("material1");
                if (material != null) {
                    customParams.put("material", material.getPkValue());
                }
                DynamicObject curr = dataEntity.getDynamicObject("curr");
                if (curr != null) {
                    customParams.put("curr", curr.getPkValue());
                }
                customParams.put("afterdeductdiscounttype", dy.getString("afterdeductdiscounttype"));
                customParams.put("deductamount", dy.getBigDecimal("deductamount"));
                customParams.put("afterdeductdctrate", dy.getBigDecimal("afterdeductdctrate"));
                customParams.put("afterdeductdctamount", dy.getBigDecimal("afterdeductdctamount"));
                customParams.put("afterdeducttax", dy.getBigDecimal("afterdeducttax"));
                customParams.put("afterdeductamount", dy.getBigDecimal("afterdeductamount"));
                customParams.put("afterdeducttaxamount", dy.getBigDecimal("afterdeducttaxamount"));
                this.getView().showForm(
                    BillFormUtil.assembleShowDynamicFormParam("pur_invoice_deduct", customParams, null, ShowType.Modal));
            }
        } else if (gridKey.equals("deductentry")) {
            // A deduction grid link treats the clicked field's value as a bill number and opens
            // the matching scp_claim bill.
            String val = (String)grid.getModel().getValue(property);
            String entityKey = "scp_claim";
            this.showBillForm(val, entityKey);
        }
    }

    /**
     * 显示单据表单
     *
     * @param val 单据编号
     * @param entityKey 实体标识
     */
    public void showBillForm(Object val, String entityKey) {
        // Nothing happens without a bill number and an entity key.
        if (val == null || entityKey == null || entityKey.isEmpty()) {
            return;
        }
        List<Long> billPks = new ArrayList<>();
        // 构建查询条件
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), entityKey, "id",
            new QFilter[] {new QFilter("billno", "=", val)}, "id")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long pk = row.getLong("id");
                if (pk != null && !billPks.contains(pk)) {
                    billPks.add(pk);
                }
            }
        }
        // 显示单据表单
        if (!billPks.isEmpty()) {
            this.getView().showForm(BillFormUtil.assembleShowBillFormParam(entityKey, ShowType.MainNewTabPage, OperationStatus.VIEW,
                billPks.get(0), null, null));
        } else {
            this.getView()
                .showMessage(MessageFormat.format(
                    ResManager.loadKDString("单据{0}不存在。", "PurCheckEditPlugin_0", "scm-pur-formplugin", new Object[0]), val));
        }
    }

    /**
     * Fills a new invoice row with defaults taken from the header: reccompany from the org's
     * ffirmname, invcurr from curr, and invcompany from the bizpartner name. Each is skipped when
     * its header field is empty.
     */
    private void setInvoiceDefaultValue(DynamicObject dataEntity, int insertRow) {
        // 收票公司取组织的公司名称
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (org != null) {
            String ffirmname = org.getString("ffirmname");
            this.getModel().setValue("reccompany", ffirmname, insertRow);
        }
        // 收票币别=开票通知单币别
        DynamicObject curr = dataEntity.getDynamicObject("curr");
        if (curr != null) {
            this.getModel().setValue("invcurr", curr, insertRow);
        }
        // 开票公司=开票通知单供应商
        DynamicObject bizpartner = dataEntity.getDynamicObject("bizpartner");
        if (bizpartner != null) {
            String bizpartnerName = bizpartner.getString("name");
            this.getModel().setValue("invcompany", bizpartnerName, insertRow);
        }
    }

    /**
     * 合计
     *
     * @param datamodel IDataModel
     * @param entryKey 分录标识
     * @param propertyName 字段标识
     * @return BigDecimal
     */
    private BigDecimal calSum(IDataModel datamodel, String entryKey, String propertyName) {
        // Adds the field's value over every row of the entry. Rows of 10, 20 and 5 give 35, and an
        // entry with no rows gives zero.
        BigDecimal sum = BigDecimal.ZERO;
        int rowCount = datamodel.getEntryRowCount(entryKey);
        for (int i = 0; i < rowCount; i++) {
            sum = sum.add(datamodel.getEntryRowEntity(entryKey, i).getBigDecimal(propertyName));
        }
        return sum;
    }
}
