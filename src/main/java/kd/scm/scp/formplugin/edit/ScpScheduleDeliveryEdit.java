/*
 * Drives the edit form of a delivery schedule bill whose "materialentry" grid holds a promise
 * quantity, promise date, supplier remark and estimated delivery date for each row. A feedback
 * mode can be entered through the "feedback" custom parameter or the barfeedback button. It
 * colours the rows whose promisestatus is A or C, unlocks their four fields, fills default promise
 * values and swaps the toolbar. barconfirm or barcancel leaves the mode. Edited row indexes are
 * kept as a JSON set in the page cache and merged with the grid selection when confirming or
 * delivering. The deliver operation is vetted beforehand and, once it succeeds, the bill is
 * reloaded and the sales out-stock bills it creates are opened.
 */
package kd.scm.scp.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.annotation.PluginEvent;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.scp.business.ScpBillFormHelper;
import kd.scm.scp.business.ScpDeliveryScheduleHelper;
import kd.scm.scp.common.util.StringPatternUtil;
import kd.scm.scp.formplugin.formhelper.ScpDeliverScheduleFormHelper;
import kd.scm.scp.formplugin.formhelper.ScpSaloutStockFormHelper;

/**
 * 交期订单编辑页面
 *
 */
public final class ScpScheduleDeliveryEdit extends AbstractBillPlugIn implements HyperLinkClickListener, RowClickEventListener, CellClickListener {
	
	private static final Log log = LogFactory.getLog(ScpScheduleDeliveryEdit.class.getName());
	
	/**
	 * Columns that setRowColor styles for every row it finds with promisestatus A or C.
	 */
	private static String[] setColorPro = { "promiseqty", "promisedate", "supplierremark", "estimateddeliverydate"};// 需要标色的字段
	
	/**
	 * Columns whose cell click records the row index through putActualRow, so edited rows count as
	 * selected even if the grid selection later changes.
	 */
	private static List<String> needRecordPro = new ArrayList<>();
	static {
		needRecordPro.add("promiseqty");
		needRecordPro.add("promisedate");
		needRecordPro.add("supplierremark");// 供应商备注
		needRecordPro.add("estimateddeliverydate");// 预计发货日期
	}
	/**
	 * Page-cache key under which putActualRow and getActualSelectRows keep the recorded row
	 * indexes as a JSON set.
	 */
	private static String ACTUAL_SELECT_ROWS = "actualselectrows";// 选中的行
	/**
	 * Used both as the custom show-parameter name and as the page-cache key that remembers whether
	 * feedback mode is pending.
	 */
	private static final String FEEDBACK = "feedback";

	@Override
	public void preOpenForm (PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// The "scp" app id is passed as the checkRightAppId custom parameter before the form
		// opens.
		e.getFormShowParameter().setCustomParam("checkRightAppId", "scp");
		FormShowParameter formShowParameter = e.getFormShowParameter();

		// Only an opened existing bill carries a pk, so a new bill skips the supplier-user check.
		// The pk is parsed as a long, which throws if its text is not numeric.
		if (formShowParameter instanceof BillShowParameter) {
			Object pkId = ((BillShowParameter) formShowParameter).getPkId();
			if (pkId != null) {
				String pkIdStr = pkId.toString();
				if (!ScpDeliveryScheduleHelper.verifySupplierUserCanDo(Long.parseLong(pkIdStr))) {
					e.setCancel(true);
					e.setCancelMessage(getCanMessage());
				}
			}
		}
	}
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The grid may be absent from the view, so the listeners are registered only when it
		// exists.
		EntryGrid grid = this.getView().getControl("materialentry");
		if (grid != null) {
			grid.addHyperClickListener(this);
			//注册分录网格单元格单击事件,由网格控件触发
			grid.addCellClickListener(this);
			
		}
	}
	
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object feedback = formShowParameter.getCustomParam(FEEDBACK);
		// The cache is filled only once per page. Later loads, for example the reloads after
		// confirm or cancel, reuse the cached value instead of rereading the show parameter.
		String feedbackCache = getFeedBack();
		if (feedbackCache == null) {
			// An absent parameter becomes the string "null", which is not "true", so the form
			// opens read-only.
			feedbackCache = String.valueOf(feedback);
			putFeedBackCache(feedbackCache);
		}
		if ("true".equalsIgnoreCase(feedbackCache)) {
			fireFeedBack();
			// 默认供应商反馈数量为采购数量，供应商反馈交期(不能早于预计发货日期)为系统默认的交期
			setDefaultPromiseData();
		} else {
			// Outside feedback mode every entry field is locked and the normal toolbar is shown.
			setEntryFieldsStatus(false);
		}
		// Both promise fields are marked required whether or not feedback mode is on.
		setMustInput("promiseqty");
		setMustInput("promisedate");
		setMinDate();// 预计发货日期最小日期为当前系统日期
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Feedback mode is entered when the cache holds "true", and the cache is then flipped to
		// "false". Later binds therefore leave the entries locked unless barfeedback is pressed.
		String feedback = getFeedBack();
		if ("true".equalsIgnoreCase(feedback)) {
			fireFeedBack();
			putFeedBackCache("false");
		} else {
			setEntryFieldsStatus(false);
		}
	}
	
	
	private void putFeedBackCache(String feedback) {
		// Null or empty input is ignored, which keeps any value already cached.
		if (feedback == null || feedback.isEmpty()) {
			return;
		}
		this.getView().getPageCache().put(FEEDBACK, feedback);
	}
	
	private String getFeedBack() {
		return this.getView().getPageCache().get(FEEDBACK);
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		// barconfirm and bardeliver are cancelled with an 8-second tip when no grid row is
		// selected. checkSelectRows returns true in exactly that case.
		if ("barconfirm".equalsIgnoreCase(itemKey) && checkSelectRows()) {
			evt.setCancel(true);
			this.getView().showTipNotification(getMessage(), Integer.parseInt("8000"));
		}
		if ("bardeliver".equals(itemKey) && checkSelectRows()) {
			evt.setCancel(true);
			this.getView().showTipNotification(getMessage(), Integer.parseInt("8000"));
		}
	}
	
	/**
	 * Returns true when the grid reports no selected rows, null included.
	 */
	private boolean checkSelectRows() {
		EntryGrid entryGrid = this.getView().getControl("materialentry");
		int[] rowIndexs = entryGrid.getSelectRows();
		return rowIndexs == null || rowIndexs.length == 0;
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		EntryGrid entryGrid = this.getView().getControl("materialentry");
		int[] rowIndexs = entryGrid.getSelectRows();
		switch (itemKey) {
		case "barconfirm" :
			
			// The recorded rows already include the current grid selection. The plain grid
			// selection is used only when nothing was recorded, because getActualSelectRows then
			// returns an empty array.
			int[] actualSelectRows = getActualSelectRows();
			if (actualSelectRows.length == 0) {
				actualSelectRows = rowIndexs;
			}
			if (actualSelectRows == null || actualSelectRows.length == 0) {
				this.getView().showTipNotification(getMessage(), Integer.parseInt("8000"));
				break;
			}
			ListSelectedRowCollection selectedRowCollection = getListSelectedRowCollection(actualSelectRows);
			OperationResult operationResultPromise = ScpDeliveryScheduleHelper
					.executeConfirmPromise(new DynamicObject[]{this.getModel().getDataEntity(true)}, selectedRowCollection);
			// The confirm counts as failed only when it is not successful and no pk succeeded. A
			// partial success still shows the custom message and reloads.
			if (!operationResultPromise.isSuccess() && operationResultPromise.getSuccessPkIds().size() <= 0) {
				this.getView().showOperationResult(operationResultPromise,
						ScpDeliveryScheduleHelper.getOpName());
				clearSelectRows();
				break;
			}
			operationResultPromise.setMessage(ScpDeliveryScheduleHelper.getOpMessage());
			this.getView().showOperationResult(operationResultPromise, ScpDeliveryScheduleHelper.getOpName());
			// 刷新界面
			((BillModel) this.getModel()).load(this.getModel().getDataEntity().getPkValue());
			this.getView().updateView("materialentry");
			this.setEntryFieldsStatus(false);
			clearSelectRows();// 确认完后清除选中的行数据
			break;
		// Cancelling feedback throws away unsaved edits by reloading the bill, then locks the
		// entries again.
		case "barcancel" :
			((BillModel) this.getModel()).load(this.getModel().getDataEntity().getPkValue());
			this.getView().updateView("materialentry");
			this.setEntryFieldsStatus(false);
			break;
		case "barfeedback" :
			// The confirm-promise check runs on the bill pk and the selected rows. Feedback mode
			// is entered only if the check passes or at least one pk succeeded.
			OperationResult operationResultCheck = ScpDeliveryScheduleHelper.executeConfirmPromiseCheck(
					new Object[]{this.getModel().getDataEntity(true).getPkValue()}, getListSelectedRowCollection(rowIndexs));
			if (!operationResultCheck.isSuccess() && operationResultCheck.getSuccessPkIds().size() <= 0) {
				this.getView().showOperationResult(operationResultCheck,
						ScpDeliveryScheduleHelper.getOpName());
				break;
			}
			fireFeedBack();
			// 默认供应商反馈数量为采购数量，供应商反馈交期(不能早于预计发货日期)为系统默认的交期
			setDefaultPromiseData();
			break;
		case "bardeliver" :
			setEntryFieldsStatus(false);
			break;
		case "barlinkstock" :// 查看关联的发货单
			// Out-stock bills are looked up from the entry ids of the selected grid rows.
			List<Long> linkSalStockBillIds = ScpDeliveryScheduleHelper.getLinkSalStockBillIds(this.getSelectRows());
			if (!linkSalStockBillIds.isEmpty()) {
				this.getView().showForm(ScpDeliverScheduleFormHelper.assembleShowParameter(linkSalStockBillIds));
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("暂无发货单可查看。",
						"ScpDeliveryScheduleEdit_4", "scm-scp-formplugin"));
			}
			break;
		case "bar_revoke" :
			// An audited bill is unaudited. Any other status is unsubmitted.
			String billstatus = this.getModel().getDataEntity(true).getString("billstatus");
			if (BillStatusEnum.AUDIT.getVal().equals(billstatus)) {
				this.getView().invokeOperation("unaudit");
			} else {
				this.getView().invokeOperation("unsubmit");
			}
			break;
		default :
			break;
		}
	}

	@PluginEvent(enableOverride = true)
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String proName = e.getProperty().getName();
		IDataModel model = this.getModel();
		ChangeData[] changeSets = e.getChangeSet();
		switch (proName) {
		// Each changed row recomputes promisebasicqty from the promise quantity in the row's unit.
		case "promiseqty" :
			for (ChangeData changeSet : changeSets) {
				int rowIndex = changeSet.getRowIndex();
				BigDecimal newValue = (BigDecimal) changeSet.getNewValue();
				setBaseQty(model, rowIndex, newValue, "promiseqty", "promisebasicqty");
			}
			break;
		// A new purchase quantity recomputes basicqty, then is copied into promiseqty, and
		// promisebasicqty is recomputed from it. The promised amount thus follows the ordered
		// amount.
		case "qty" :
			for (ChangeData changeSet : changeSets) {
				int rowIndex = changeSet.getRowIndex();
				BigDecimal newValue = (BigDecimal) changeSet.getNewValue();
				setBaseQty(model, rowIndex, newValue, "qty", "basicqty");
				model.setValue("promiseqty", newValue, rowIndex);
				setBaseQty(model, rowIndex, newValue, "promiseqty", "promisebasicqty");
			}
			break;
		// Rows with no new date or no estimated delivery date are skipped. For example, with an
		// estimated date of the 10th, a promise date of the 8th is rejected: a tip is shown and
		// the old value is written back.
		case "promisedate" :
			for (ChangeData changeSet : changeSets) {
				int rowIndex = changeSet.getRowIndex();
				Object promisedateObj = changeSet.getNewValue();
				if (promisedateObj == null) {
					continue;
				}
				DynamicObject entryRowEntity = model.getEntryRowEntity("materialentry", rowIndex);
				Date estimateddeliverydate = entryRowEntity.getDate("estimateddeliverydate");
				if (estimateddeliverydate == null) {
					continue;
				}
				Date promisedate = (Date) promisedateObj;
				if (promisedate.compareTo(estimateddeliverydate) < 0) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("“确认到货日期”不能早于“预计发货日期”。", "ScpDeliveryScheduleList_7",
									"scm-scp-formplugin"));
					model.setValue("promisedate", changeSet.getOldValue(), rowIndex);
				}
			}
			break;
		// A valid delivery date is copied into promisedate, and with no estimated date it is
		// copied unchecked. If it falls before the estimated date, both deliverydate and
		// promisedate are set to the previous delivery date.
		case "deliverydate" :
			for (ChangeData changeSet : changeSets) {
				int rowIndex = changeSet.getRowIndex();
				Object deliverydateObj = changeSet.getNewValue();
				if (deliverydateObj == null) {
					continue;
				}
				DynamicObject entryRowEntity = model.getEntryRowEntity("materialentry", rowIndex);
				Date estimateddeliverydate = entryRowEntity.getDate("estimateddeliverydate");
				if (estimateddeliverydate == null) {
					model.setValue("promisedate", deliverydateObj, rowIndex);
					continue;
				}
				Date deliverydate = (Date) deliverydateObj;
				if (deliverydate.compareTo(estimateddeliverydate) < 0) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("“交货日期”不能早于“预计发货日期”。", "ScpDeliveryScheduleList_8",
									"scm-scp-formplugin"));
					model.setValue("deliverydate", changeSet.getOldValue(), rowIndex);
					model.setValue("promisedate", changeSet.getOldValue(), rowIndex);
					continue;
				}
				model.setValue("promisedate", deliverydateObj, rowIndex);
			}
			break;
		// Moving the estimated delivery date past an existing promise date is reverted to the old
		// estimated date with the same tip.
		case "estimateddeliverydate" :
			for (ChangeData changeSet : changeSets) {
				int rowIndex = changeSet.getRowIndex();
				Object estimateddeliverydateObj = changeSet.getNewValue();
				if (estimateddeliverydateObj == null) {
					continue;
				}
				DynamicObject entryRowEntity = model.getEntryRowEntity("materialentry", rowIndex);
				Date promisedate = entryRowEntity.getDate("promisedate");
				if (promisedate == null) {
					continue;
				}
				Date estimateddeliverydate = (Date) estimateddeliverydateObj;
				if (promisedate.compareTo(estimateddeliverydate) < 0) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("“确认到货日期”不能早于“预计发货日期”。", "ScpDeliveryScheduleList_7",
									"scm-scp-formplugin"));
					model.setValue("estimateddeliverydate", changeSet.getOldValue(), rowIndex);
				}
			}
			break;
		case "supplierremark" :
			break;
		default :
			break;
		}
	}
	// 设置基本单位数量
	private void setBaseQty(IDataModel model, int rowIndex, Object newValue, String qtyProp, String basicQtyProp) {
		BigDecimal baseQty = BigDecimal.ZERO;
		if (null != newValue) {
			BigDecimal qty = new BigDecimal(String.valueOf(model.getValue(qtyProp, rowIndex)));
			DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
			DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
			DynamicObject basicunit = (DynamicObject) model.getValue("basicunit", rowIndex);
			if (null != material && null != unit && null != basicunit) {
				baseQty = CommonUtil.getDesQtyConv(material, unit, qty, basicunit);
			}
		}
		model.setValue(basicQtyProp, baseQty, rowIndex);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		String fieldName = hyperLinkClickEvent.getFieldName();
		int rowIndex = hyperLinkClickEvent.getRowIndex();
		// The source bill number is looked up in scp_order by billno, and the single matching row
		// opens in a modal view. Nothing happens if no order matches.
		if ("srcbillno".equals(fieldName)) {
			Object value = this.getModel().getValue(fieldName, rowIndex);
			if(value != null){
				DynamicObject query = QueryServiceHelper.queryOne("scp_order", "id", new QFilter[]{new QFilter("billno", "=", value.toString()) });
				if (query != null) {
					long id = query.getLong("id");
					BaseShowParameter bsp = new BaseShowParameter();
					bsp.setFormId("scp_order");
					bsp.setPkId(id);
					bsp.setBillStatus(BillOperationStatus.VIEW);
					bsp.getOpenStyle().setShowType(ShowType.Modal);
					this.getView().showForm(bsp);
				}
			}
		}
		// The clicked row's entry id is passed to the helper, which builds the form listing
		// related out-stock quantities.
		if ("relateoutstockqty".equals(fieldName)) {
			DynamicObject dynamicObject =
					this.getModel().getEntryRowEntity("materialentry", hyperLinkClickEvent.getRowIndex());
			//关联的交期订单分录id
			Object entryPrimaryKeyValue = dynamicObject.get("id");
			FormShowParameter formShowParameter = ScpDeliveryScheduleHelper.assembleShowParameter(entryPrimaryKeyValue);
			this.getView().showForm(formShowParameter);
		}
	}

	@Override
	public void cellClick (CellClickEvent cellClickEvent) {
		// 获取用户在点击网格控件时所点击的单元格所属的行索引
		int row = cellClickEvent.getRow();
		// 获取用户点击的单元格的标识
		String fieldKey = cellClickEvent.getFieldKey();
		// Only clicks on the four feedback columns record the row. Clicks elsewhere leave the
		// recorded set unchanged.
		if (needRecordPro(fieldKey)) {
			putActualRow(row);
		}
	}
	
	/**
	 * A double click on promisedate reapplies today as the minimum date of the
	 * estimated-delivery-date control.
	 */
	public void cellDoubleClick (CellClickEvent cellClickEvent) {
		String fieldKey = cellClickEvent.getFieldKey();
		if ("promisedate".equalsIgnoreCase(fieldKey)) {
			setMinDate();
		}
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
		super.beforeDoOperation(beforeDoOperationEventArgs);
		FormOperate formOperate = (FormOperate)beforeDoOperationEventArgs.getSource();
		String operateKey = formOperate.getOperateKey();
		// Before deliver runs, the recorded and selected rows are serialized into the operation's
		// bos_listselectedrowcollection option so the operation sees the same rows.
		if("deliver".equals(operateKey)){
			int[] actualSelectRows = getActualSelectRows();
			ListSelectedRowCollection selectedRowCollection = getListSelectedRowCollection(actualSelectRows);
			formOperate.getOption().setVariableValue("bos_listselectedrowcollection", SerializationUtils.toJsonString(selectedRowCollection));

			IFormView mainView = this.getView().getMainView();
			// The checks below run only when verifySourceOrderBill accepts the bill with the
			// selected entry ids. Otherwise the operation proceeds and afterDoOperation handles
			// the locked-entry case.
			if(ScpDeliveryScheduleHelper.verifySourceOrderBill(new DynamicObject[]{this.getModel().getDataEntity(true)}, getSelectRows())){
				try{
					Set<String> deliverEntryId = ScpDeliveryScheduleHelper.assembleCanDeliveryData(new DynamicObject[]{this.getModel().getDataEntity(true)}, getSelectRows());
					// An empty set means no selected row has a normal row status and a confirmed
					// promise, so the operation is cancelled.
					if (deliverEntryId.isEmpty()) {
						this.getView().showTipNotification(ResManager.loadKDString("行状态为正常且已确认的分录才允许发货。",
								"ScpDeliveryScheduleEdit_3", "scm-scp-formplugin"), Integer.parseInt("8000"));
						beforeDoOperationEventArgs.setCancel(true);
						return;
					}

				}catch (KDException exception) {
					beforeDoOperationEventArgs.setCancel(true);
					showMsg(exception);
					return;
				}
				Map<String, Object> result = ScpDeliveryScheduleHelper.verifyDraftSaloutStockBill(new DynamicObject[]{this.getModel().getDataEntity(true)}, this.getSelectRows());
				Set<Long> salOutStockBillIds = (Set<Long>) result.get("data");
				Object message = result.get("message");
				//跳转到编辑单据并编辑
				if (salOutStockBillIds != null && !salOutStockBillIds.isEmpty()) {
					beforeDoOperationEventArgs.setCancel(true);
					getPageCache().put("salOutStockBillIds", StringUtils.join(salOutStockBillIds.toArray(new Long[salOutStockBillIds.size()]),","));
					showConfirmPage(message.toString());
				} else if (!(boolean) result.get("succed")) {
					beforeDoOperationEventArgs.setCancel(true);
					if(mainView != null && message != null){
						mainView.showTipNotification(message.toString(), Integer.parseInt("12000"));
						this.getView().sendFormAction(mainView);
					}
				}
			}
		}
	}
	
	private void showConfirmPage(String titleMessage) {
		Map<String, Object> customMap = new HashMap<>(16);
		customMap.put("message", titleMessage);
		// The close callback id "deliveryPushEdit" is what closedCallBack matches to open the
		// draft bills.
		this.getView().showForm(ScpBillFormHelper.assembleDraftBillConfirm(customMap, new CloseCallBack(this, "deliveryPushEdit")));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		switch (operateKey) {
		case "deliver" :
			OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
			// Post-processing runs only when the operation succeeded with at least one pk.
			if(operationResult == null || !operationResult.isSuccess() || operationResult.getSuccessPkIds().size() <= 0) {
				break;
			}
			try {
				((BillModel)this.getModel()).load(((BillModel)this.getModel()).getPKValue());
				// 1.重新装载交期订单并组装可发货的分录
				Set<String> deliverEntryId = ScpDeliveryScheduleHelper.assembleCanDeliveryData(new DynamicObject[]{this.getModel().getDataEntity(true)}, getSelectRows());
				// assembleCanDeliveryData has already run on the reloaded bill at this point. When
				// the source-order check fails, only entries not locked for delivery are offered;
				// if every entry is locked, a tip asks the user to retry later.
				if (!ScpDeliveryScheduleHelper.verifySourceOrderBill(new DynamicObject[]{this.getModel().getDataEntity(true)}, getSelectRows())) {
					//1.1给出发货锁定的分录id，然后给出分录id给出发货单前端展示.
					List<Long> unLockEntry = ScpDeliverScheduleFormHelper.getUnLockEntry(new ArrayList<>(this.getSelectRows()));
					if(!unLockEntry.isEmpty()){
						this.getView().showForm(ScpDeliverScheduleFormHelper.getShowFormParameter(unLockEntry));
					}else{
						this.getView().showTipNotification(ResManager.loadKDString(
								"选择的所有分录行，正在被你或者其他用户执行发货，暂无法执行发货，请稍后再试。",
								"ScpDeliveryScheduleEdit_5", "scm-scp-formplugin"), Integer.parseInt("8000"));
					}
					break;
				}
				if (deliverEntryId.isEmpty()) {
					this.getView().showTipNotification(ResManager.loadKDString("行状态为正常且已确认的分录才允许发货。",
							"ScpDeliveryScheduleEdit_3", "scm-scp-formplugin"), Integer.parseInt("8000"));
					break;
				}
				// executeDeliver returns a map with "succed", "message" and "data" (the new bill
				// ids). One id opens that bill for editing in a new main tab; several ids open a
				// list filtered to them.
				Map<String, Object> deliverResult = ScpDeliveryScheduleHelper.executeDeliver(new DynamicObject[]{this.getModel().getDataEntity(true)}, deliverEntryId);
				Boolean success = (Boolean) deliverResult.get("succed");
				if (!success) {
					String message = (String) deliverResult.get("message");
					if (message != null) {
						this.getView().showTipNotification(message, Integer.parseInt("8000"));
					}
					break;
				}
				List<Object> data = (List<Object>)deliverResult.get("data");
				if (data == null) {
					break;
				}
				if (data.size() == 1) {
					BillShowParameter param = new BillShowParameter();
					param.setPkId(data.get(0));
					param.setBillStatus(BillOperationStatus.EDIT);
					param.setBillTypeId("scp_saloutstock");
					param.setFormId("scp_saloutstock");
					param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					this.getView().showForm(param);
				} else if (data.size() > 1) {
					ListShowParameter param = new ListShowParameter();
					param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					param.getOpenStyle().setTargetKey("_submaintab_");
					param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", data));
					param.setBillFormId("scp_saloutstock");
					param.setCustomParam("isOpenNewTab", Boolean.TRUE);
					this.getView().showForm(param);
				}
			} catch (KDException exception) {
				showMsg(exception);
			}
			// Reached after the try block, exception included, so the entries are locked again
			// whatever happened.
			this.setEntryFieldsStatus(false);
			break;
		case "refresh" :
			this.setEntryFieldsStatus(false);
			break;
		case "batchfillentry" :
			int currentRow = this.getModel().getEntryCurrentRowIndex("materialentry");
			BillModel model = (BillModel)this.getModel();
			int filterEntryRowCount = model.getEntryRowCount("materialentry");
			// Every row from the current one to the last is recorded. With the current row 2 of 5
			// rows, rows 2, 3 and 4 are recorded, so batch-filled values are covered by the next
			// confirm.
			for (int i = currentRow; i < filterEntryRowCount; i++) {
				putActualRow(i);// 从当前行填到最后一行，系统默认填到下一行
			}
			break;
		default :
			break;
		}
	}
	
	private void showMsg(KDException exception) {
		String message = String.valueOf(exception.getMessage());
		// A single-line message becomes an 8-second tip. A multi-line one opens a message box
		// titled "发货失败".
		int lines = StringPatternUtil.getLines(message);
		if (lines <= 1) {
			this.getView().showTipNotification(message, Integer.parseInt("8000"));
		} else {
			String title = ResManager.loadKDString("发货失败", "ScpDeliveryScheduleList_3",
					"scm-scp-formplugin");
			this.getView().showMessage(title, message, MessageTypes.Default);
		}
	}
	
	/**
	 * Converts the grid's selected row indexes into entry ids. Duplicates collapse in the set, and
	 * 156 is only an initial capacity.
	 */
	private Set<Long> getSelectRows() {
		EntryGrid entryGrid = this.getView().getControl("materialentry");
		int[] rowIndexs = entryGrid.getSelectRows();
		Set<Long> selectRows = new HashSet<>(156);
		DynamicObject entryRow;
		for (int rowIndex : rowIndexs) {
			entryRow = this.getView().getModel().getEntryRowEntity("materialentry", rowIndex);
			selectRows.add(entryRow.getLong("id"));
		}
		return selectRows;
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// checksource is set to "close" on every closed callback, whatever its action id.
		// confirmCallBack reads it later.
		getPageCache().put("checksource", "close");
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if ("deliveryPushEdit".equals(actionId)) {
			// On "enter", the cached comma-joined ids are parsed back to longs and the out-stock
			// bills are opened. Any other return value just locks the entries.
			if ("enter".equals(returnData)) {
				String salOutBillIds = getPageCache().get("salOutStockBillIds");
				List<String> billIdList = Arrays.asList(salOutBillIds.split(","));
				List<Long> salOutStockBillIds = new ArrayList<>(billIdList.size());
				billIdList.forEach(t->salOutStockBillIds.add(Long.parseLong(t)));
				this.getView().showForm(ScpSaloutStockFormHelper.getShowParam(salOutStockBillIds));
			}
			this.setEntryFieldsStatus(false);
		}
	}
	
	@Override
	public void confirmCallBack (MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("ignoreConfirm".equalsIgnoreCase(callBackId)) {
			MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
			// When the result value equals that of MessageBoxOptions.Toast, checksource decides.
			// "close" sets isForceClose and closes the form; "click" re-enables feedback editing.
			if (MessageBoxOptions.Toast.getValue() == messageBoxResult.getValue()) {
				String checksource = getPageCache().get("checksource");
				if ("close".equalsIgnoreCase(checksource)) {
					getPageCache().put("isForceClose", "true");
					this.getView().close();
				} else if ("click".equalsIgnoreCase(checksource)) {
					setEntryFieldsStatus(true);
				}
			} else {
				// Any other result gives up the feedback. The entries are locked and the
				// data-changed flag is cleared, and isForceClose is set so that the close is not
				// stopped by the prompt again.
				setEntryFieldsStatus(false);
				getPageCache().put("isForceClose", "true");// 放弃反馈强制关闭
				this.getModel().setDataChanged(false);
				this.getView().close();
			}
		}
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Only prompts or locks the entries. The close event itself is never cancelled here.
		checkDataChange();
	}

	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
	}

	private boolean needRecordPro(String fieldKey) {
		// True only when fieldKey is one of the four feedback columns.
		return !needRecordPro.isEmpty() && needRecordPro.contains(fieldKey);
	}

	private void putActualRow (int row) {
		String actualStr = this.getPageCache().get(ACTUAL_SELECT_ROWS);
		Set<Integer> actualSelectRows = null;
		// A cached set is parsed and extended. If parsing fails, the error is logged and the set
		// restarts empty, so earlier rows are lost. For example, a cached [1,3] plus row 5 is
		// stored as a set of 1, 3 and 5.
		if (actualStr != null && !actualStr.isEmpty()) {
			try {
				actualSelectRows = SerializationUtils.fromJsonString(actualStr, Set.class);
			} catch (RuntimeException exception) {
				log.warn(exception);
				actualSelectRows = new HashSet<>(16);
			}
			actualSelectRows.add(row);
		} else {
			actualSelectRows = new HashSet<>(16);
			actualSelectRows.add(row);
		}
		this.getPageCache().put(ACTUAL_SELECT_ROWS, SerializationUtils.toJsonString(actualSelectRows));
	}
	
	private int[] getActualSelectRows () {
		String actualStr = this.getPageCache().get(ACTUAL_SELECT_ROWS);
		// With nothing recorded, an empty array is returned even if grid rows are selected.
		// Callers fall back to the grid selection themselves.
		if (actualStr == null || actualStr.isEmpty()) {
			return new int[0];
		}
		Set<Integer> actualSelectRows = null;
		try {
			actualSelectRows = SerializationUtils.fromJsonString(actualStr, Set.class);
		} catch (RuntimeException exception) {
			log.warn(exception);
			actualSelectRows = new HashSet<>(16);
		}
		EntryGrid entryGrid = this.getView().getControl("materialentry");
		int[] rowIndexs = entryGrid.getSelectRows();
		// The current grid selection is merged in, so duplicates collapse. For example, recorded
		// {1,3} and selected {3,4} give three indexes: 1, 3 and 4, in set iteration order.
		for (int rowIndex : rowIndexs) {
			actualSelectRows.add(rowIndex);
		}
		int[] selectIndexs = new int[actualSelectRows.size()];
		Iterator<Integer> integerIterator = actualSelectRows.iterator();
		int index = 0;
		while (integerIterator.hasNext()) {
			selectIndexs[index] = integerIterator.next();
			index++;
		}
		return selectIndexs;
	}

	private void clearSelectRows() {
		this.getPageCache().remove(ACTUAL_SELECT_ROWS);
	}
	private void checkDataChange() {
		if (this.getModel().getDataChanged()) {
			String isForceClose = getPageCache().get("isForceClose");
			// Once isForceClose holds anything other than "false", the close goes through without
			// asking again.
			if (isForceClose != null && !"false".equalsIgnoreCase(isForceClose)) {
				return;
			}
			// The answer returns to confirmCallBack under the id "ignoreConfirm".
			this.getView().showConfirm(ResManager.loadKDString("确认内容已变化，是否反馈。", "ScpDeliveryScheduleEdit_1", "scm-scp-formplugin"),
					MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("ignoreConfirm", this));
		} else {
			setEntryFieldsStatus(false);
		}
	}

	private void setRowColor() {
		int rowCount = this.getModel().getEntryRowCount("materialentry");
		Set<Integer> validSelectRows = new HashSet<>(rowCount);
		DynamicObject entryRow;
		String promisestatus;
		for (int indexRow = 0; indexRow < rowCount; indexRow++) {
			entryRow = this.getView().getModel().getEntryRowEntity("materialentry", indexRow);
			promisestatus = entryRow.getString("promisestatus");
			// Rows with promisestatus A or C are the rows open for feedback, matching those that
			// setDefaultPromiseData fills.
			if ("A".equalsIgnoreCase(promisestatus) || "C".equalsIgnoreCase(promisestatus)) {
				validSelectRows.add(indexRow);
			}
		}
		// The style call is skipped when no row qualifies.
		if(!validSelectRows.isEmpty()) {
			ArrayList<CellStyle> csList = ScpBillFormHelper.assmbleCellStyle(validSelectRows, setColorPro);
			AbstractGrid grid = this.getView().getControl("materialentry");
			grid.setCellStyle(csList);
		}
	}
	private void setFocusFirstRow() {
		AbstractGrid grid = this.getView().getControl("materialentry");
		grid.selectRows(0);
	}
	private String getMessage() {
		return ResManager.loadKDString("请选择需要处理的数据行。", "ScpDeliveryScheduleEdit_0", "scm-scp-formplugin");
	}
	private String getCanMessage() {
		return ResManager.loadKDString("数据不存在或不满足处理条件。", "ScpDeliveryScheduleEdit_2", "scm-scp-formplugin");
	}
	
	private void setMustInput(String fieldKey) {
		FieldEdit fieldEdit = this.getControl(fieldKey);
		// The control may be absent, so the flag is set only when it exists.
		if (fieldEdit!=null) {
		    fieldEdit.setMustInput(true);	
		}
	}
	/**
	 * 默认供应商反馈数量为采购数量，供应商反馈交期(不能早于预计发货日期)为系统默认的交期
	 */
	private void setDefaultPromiseData() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("materialentry");
		DynamicProperty promiseqty = entryEntity.getDynamicObjectType().getProperty("promiseqty");
		DynamicProperty promisedate = entryEntity.getDynamicObjectType().getProperty("promisedate");
		// Only rows with status A or C are filled. promiseqty gets qty, and promisedate gets
		// deliverydate only if that date is set. Values are written straight onto the row objects,
		// and the grid is refreshed once at the end.
		for (DynamicObject row : entryEntity) {
			String promisestatus = row.getString("promisestatus");
			if ("A".equalsIgnoreCase(promisestatus) || "C".equalsIgnoreCase(promisestatus)) {
				promiseqty.setValue(row, row.getBigDecimal("qty"));
				Date deliverydate = row.getDate("deliverydate");
				if (deliverydate != null) {
					promisedate.setValue(row, deliverydate);
				}
				setBaseQtyByDyn(row);
			}
		}
		this.getView().updateView("materialentry");
	}
	/**
	 * 进入反馈状态：标色、开放编辑并清除已记录的行
	 */
	private void fireFeedBack () {
		this.setRowColor();
		this.setEntryFieldsStatus(true);
		setMustInput("promiseqty");
		setMustInput("promisedate");
		// Rows recorded in an earlier session are cleared so that they are not confirmed with the
		// new feedback.
		this.clearSelectRows();
	}
	/**
	 * Performs the same unit-to-basic-unit conversion as setBaseQty, but on a row object instead
	 * of through the model. The result stays zero when material, unit or basic unit is missing.
	 */
	private void setBaseQtyByDyn(DynamicObject entry) {
		BigDecimal baseQty = BigDecimal.ZERO;
		BigDecimal promiseqty = entry.getBigDecimal("promiseqty");
		DynamicObject material = entry.getDynamicObject("material");
		DynamicObject unit = entry.getDynamicObject("unit");
		DynamicObject basicunit = entry.getDynamicObject("basicunit");
		if (null != material && null != unit && null != basicunit) {
			baseQty = CommonUtil.getDesQtyConv(material, unit, promiseqty, basicunit);
		}
		entry.set("promisebasicqty", baseQty);
	}
	
	private void setMinDate() {// 预计发货日期最小日期为当前系统日期
		DateTimeEdit estimateddeliverydate = this.getControl("estimateddeliverydate");
		if (estimateddeliverydate != null) {
			// Dates before today's server date cannot be picked for the estimated delivery date.
			estimateddeliverydate.setMinDate(TimeServiceHelper.today());
		}
	}
	private ListSelectedRowCollection getListSelectedRowCollection(int[] rowIndexs) {
		ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		Object pkValue = dataEntity.getPkValue();
		DynamicObject entryRow;
		// Each row index becomes a ListSelectedRow that carries the bill pk and that row's entry
		// pk. Indexes with no row are skipped.
		for (int rowIndex : rowIndexs) {
			entryRow = this.getView().getModel().getEntryRowEntity("materialentry", rowIndex);
			if (entryRow != null) {
				ListSelectedRow listSelectedRow = new ListSelectedRow(pkValue);
				listSelectedRow.setEntryEntityKey("materialentry");
				listSelectedRow.setEntryPrimaryKeyValue(entryRow.getPkValue());
				listSelectedRows.add(listSelectedRow);
			}
		}
		return listSelectedRows;
	}
	
	/**
	 * 设置单据体在反馈时是否可以编辑
	 * @param status  true 可反馈的分录可编辑， false 分录不可编辑
	 */
	private void setEntryFieldsStatus(boolean status) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		String billstatus = dataEntity.getString("billstatus");
		DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("materialentry");
		AbstractGrid grid = this.getView().getControl("materialentry");
		int index = Integer.MAX_VALUE;
		for (int i = 0; i < entryCol.size(); i++) {
			DynamicObject row = entryCol.get(i);
			String promisestatus = row.getString("promisestatus");
			String entrystatus = row.getString("entrystatus");
			// Rows whose promise status is B or D, or whose entry status is B, stay locked
			// whatever status is.
			if ("B".equalsIgnoreCase(promisestatus) || "D".equalsIgnoreCase(promisestatus)
					|| "B".equalsIgnoreCase(entrystatus)) {
				this.getView().setEnable(false, i,
						"promiseqty", "promisedate", "supplierremark", "estimateddeliverydate");
			} else {
				this.getView().setEnable(status, i,
						"promiseqty", "promisedate", "supplierremark", "estimateddeliverydate");
				// i only grows, so index keeps the first editable row. For example, with statuses
				// B, A, A, row 0 is locked and row 1 receives the focus.
				if (index >= i) {
					index = i;
				}
			}
			// A saved bill keeps supplierremark and estimateddeliverydate editable on every row,
			// locked rows included.
			if (BillStatusEnum.SAVE.getVal().equals(billstatus)) {
				this.getView().setEnable(true, i,
						"supplierremark", "estimateddeliverydate");
			}
		}
		IPageCache pageCache = this.getPageCache();
		// The focus moves only when feedback is being enabled, some row is editable and nothing is
		// cached under "focus".
		if (index < entryCol.size() && status && pageCache.get("focus") == null) {
			grid.focusCell(index, "promiseqty");
		}
		// 设置按钮是否显示
		doFeedVisibleBtn(status);
	}
	/**
	 * 把反馈相关的按钮显示或者隐藏
	 * @param status
	 */
	private void doFeedVisibleBtn (Boolean status) {
		String billstatus = this.getModel().getDataEntity(true).getString("billstatus");
		// In feedback mode only confirm and cancel are shown and the normal toolbar is hidden;
		// outside it the reverse holds.
		this.getView().setVisible(status, "barconfirm", "barcancel");
		this.getView().setVisible(!status, "bar_del", "bar_save", "bar_modify", "bar_submit",
			"bar_audit", "barfeedback", "bardeliver", "bar_print", "bar_more", "barrefresh", "bar_close");
		// In a saved bill, batch fill stays enabled in both modes. Otherwise it is enabled only
		// during feedback.
		if (BillStatusEnum.SAVE.getVal().equals(billstatus)) {
			this.getView().setEnable(true, "batchfillentry");
		} else {
			this.getView().setEnable(status, "batchfillentry");
		}
	}

}
