/*
 * Drives the supplier-side purchase order edit page (entity "scp_order"), covering toolbar state,
 * operation checks and the supplier attachment panel. afterBindData lays out the page from the
 * confirmation status, the business type and the "execprogress" and "uploadfile" custom params.
 * beforeDoOperation checks, cancels or reroutes operations before they run: it blocks closed
 * orders, runs agreeorder directly, and checks push against existing outbound stock, agreeing the
 * order first where needed. Flows paused behind a dialog resume in confirmCallBack or
 * closedCallBack, using page-cache keys ("focus", "uploadfile", "salOutStockBillIds") to carry
 * state between requests. afterDoOperation updates the toolbar after each successful operation,
 * and attachment upload or removal is saved and then synced to the joint systems the configuration
 * enables.
 */
package kd.scm.scp.formplugin;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.AutoPushSalOutUtil;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.common.util.LineTypeUtil;
import kd.scm.common.util.PurSysParamUtils;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.scp.business.ScpBillFormHelper;
import kd.scm.scp.business.ScpJointChannelHelper;
import kd.scm.scp.business.ScpModuleConsumeHelper;
import kd.scm.scp.business.ScpOrderBillHelper;
import kd.scm.scp.common.enums.BillStatus;
import kd.scm.scp.common.util.ScpSupInitiateChangeUtil;
import kd.scm.scp.formplugin.formhelper.ScpOrderFormHelper;
import kd.scm.scp.formplugin.formhelper.ScpSaloutStockFormHelper;

/**
 * 采购订单单据表单插件
 */
public class ScpOrderEdit extends ScpCoreBillEditPlugin implements UploadListener {

	/**
	 * Written to only when executeManualSceneHander fails to parse the reply from the scene
	 * handler.
	 */
	private static Log log = LogFactory.getLog(ScpOrderEdit.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		AttachmentPanel filePanel = this.getControl("supattachmentpanel");
		// Registers this plugin on the supplier attachment panel so that the afterUpload and
		// afterRemove callbacks below fire for files added or removed there.
		filePanel.addUploadListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Binding loads data through the model, so the change flag is reset here so the freshly
		// loaded order does not count as an unsaved user edit.
		this.getModel().setDataChanged(false);
		String status = (String) this.getModel().getValue("cfmstatus");
		// A null cfmstatus leaves the toolbar untouched, because setBarStatus returns at once on
		// null.
		this.setBarStatus(status);
		BasedataEdit materialEdit = this.getControl("material");
		DynamicObject businesstype = this.getModel().getDataEntity().getDynamicObject("businesstype");
		// The goods business type is the only case in which material may be left empty; every
		// other type makes it mandatory again, because the same control is reused across binds.
		if (MalNewOrderUtils.checkIsGoodsBizType(businesstype)) {
			// 业务类型为商品采购，物料字段非必填
			materialEdit.setMustInput(false);
		} else {
			// 非商品采购类型，物料字段必填
			materialEdit.setMustInput(true);
		}
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// A page opened with an "execprogress" custom param enters progress mode: only the
		// progress buttons stay visible, and the progress fields on open rows become editable and
		// are highlighted. Otherwise the progress buttons are hidden and the fields are locked.
		if (null != customParams.get("execprogress")) {
			doExecEnableBtn(false);
			setEntryFieldsStatus(true, "#FFFACD");
		} else {
			this.getView().setVisible(false, "bar_execsche", "bar_cancelexec");
			setEntryFieldsStatus(false, "#ffffff");
			setPushVisiable();// 初始化推送、验收申请按钮是否显示
		}

		// 查询订单确认状态
		if ("A".equals(this.getModel().getDataEntity().getString("cfmstatus"))) {
			// Code "A" is the state in which setBarStatus enables confirm and reject, so the
			// promised-day field is opened for editing only then.
			this.getView().setEnable(Boolean.TRUE, -1, "promiseday");
		}
		String uploadfile = getPageCache().get("uploadfile");
		// The cache flag limits the attachment-first layout to the first bind of a page opened
		// with "uploadfile"; later binds on the same page (for example after refresh) find the
		// flag and restore the normal layout.
		if (customParams.get("uploadfile") != null && StringUtils.isEmpty(uploadfile)) {
			getPageCache().put("uploadfile", "uploadfile");
			setContainerCollapse(true);
		} else {
			setContainerCollapse(false);
		}
	}

	/**
	 * Shows the push and acceptance-apply buttons from the line types, and only when the order has
	 * a default "self" joint channel. For example, rows [acceptance, normal] show both buttons,
	 * and rows [normal] show only bar_push. Without the channel, bar_acceptapply is hidden and
	 * bar_push keeps whatever visibility it already had.
	 */
	private void setPushVisiable() {

		DynamicObjectCollection materialentry = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("materialentry");

		boolean xhConfig = ScpJointChannelHelper.hasDefaultJointChannel(new DynamicObject[] { this.getModel().getDataEntity(true) },
				"self");
		if (xhConfig) {
			boolean isnotacceptance = false;
			Optional<DynamicObject> notacceptanceFindAny = materialentry.stream()
					.filter(dy -> !LineTypeUtil.isLineTypeacceptance(dy)).findAny();
			if (notacceptanceFindAny.isPresent()) {
				isnotacceptance = true;
			}

			this.getView().setVisible(isnotacceptance, "bar_push");
			boolean isacceptance = false;
			Optional<DynamicObject> findAny = materialentry.stream().filter(dy -> LineTypeUtil.isLineTypeacceptance(dy)).findAny();
			if (findAny.isPresent()) {
				isacceptance = true;
			}

			this.getView().setVisible(isacceptance, "bar_acceptapply");
		} else {
			this.getView().setVisible(Boolean.FALSE, "bar_acceptapply");
		}
	}

	/**
	 * True gives the attachment-focused layout: support_page hidden, sign_page enabled, the six
	 * info panels collapsed and only the attachment fieldset expanded. False reverses every one of
	 * these.
	 */
	private void setContainerCollapse(boolean flag) {
		this.getView().setVisible(!flag, "support_page");
		this.getView().setEnable(flag, "sign_page");
		Container pl_status = this.getView().getControl("pl_status");
		Container pl_baseinfo = this.getView().getControl("pl_baseinfo");
		Container pl_rejectinfo = this.getView().getControl("pl_rejectinfo");
		Container pl_orderinfo = this.getView().getControl("pl_orderinfo");
		Container pl_salinfo = this.getView().getControl("pl_salinfo");
		Container pl_loginfo = this.getView().getControl("pl_loginfo");
		Container fs_attachment = this.getView().getControl("fs_attachment");
		pl_status.setCollapse(flag);
		pl_baseinfo.setCollapse(flag);
		pl_rejectinfo.setCollapse(flag);
		pl_orderinfo.setCollapse(flag);
		pl_salinfo.setCollapse(flag);
		pl_loginfo.setCollapse(flag);
		fs_attachment.setCollapse(!flag);
	}

	/**
	 * Sets the three progress fields on every entry row. Only rows with entrystatus "A" follow the
	 * status argument, and all other rows are always disabled. The colour is painted only when
	 * status is true, so a false call locks the fields but repaints nothing.
	 */
	private void setEntryFieldsStatus(boolean status, String color) {

		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("materialentry");
		AbstractGrid grid = this.getView().getControl("materialentry");
		int index = Integer.MAX_VALUE;
		for (int i = 0; i < entryCol.size(); i++) {
			DynamicObject row = entryCol.get(i);
			String entryStatus = row.getString("entrystatus");
			if ("A".equals(entryStatus)) {
				this.getView().setEnable(status, i,
						"executeschedule", "scheduledetail", "executesdate");
				// Rows are visited in ascending order, so index ends up as the first "A" row. For
				// statuses [B, A, A], index becomes 1 and stays 1.
				if (index >= i) {
					index = i;
				}
				if (status) {
					List<CellStyle> csList = new ArrayList(1024);
					setEntryFieldColor(csList, "executeschedule", i, color);
					setEntryFieldColor(csList, "scheduledetail", i, color);
					setEntryFieldColor(csList, "executesdate", i, color);
					grid.setCellStyle(csList);
				}

			} else {
				this.getView().setEnable(false, i,
						"executeschedule", "scheduledetail", "executesdate");
			}
		}
		IPageCache pageCache = getPageCache();
		// index still at Integer.MAX_VALUE means no row was open, and the size check then skips
		// focusing. The "focus" cache key, set once the user edits a progress field, stops each
		// later call from pulling the cursor back to the first open row.
		if (index < entryCol.size() && status && null == pageCache.get("focus")) {
			grid.focusCell(index, "executeschedule");
		}

	}

	private void setEntryFieldColor(List<CellStyle> csList, String field, int i, String color) {
		CellStyle cs = new CellStyle();
		cs.setBackColor(color);
		cs.setFieldKey(field);
		cs.setRow(i);
		csList.add(cs);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String property = e.getProperty().getName();
		// Any edit of a progress field keeps the page in progress mode and records in the cache
		// that focus is now user-driven, so the refresh done here does not move the cursor.
		if ("executeschedule".equals(property) || "scheduledetail".equals(property) || "executesdate".equals(property)) {
			getPageCache().put("focus", "false");
			doExecEnableBtn(false);
			setEntryFieldsStatus(true, "#FFFACD");
		}

	}

	/**
	 * 
	 * @param status true=显示其他按钮，隐藏执行跟踪进展、取消；false=只显示执行跟踪进展、取消
	 */
	private void doExecEnableBtn(boolean status) {

		// The runtime form metadata is read so that every toolbar item can be reached by key,
		// including items this plugin never names.
		MainEntityType mainType = this.getModel().getDataEntityType();
		FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
				MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);

		for (ControlAp<?> control : formMeta.getItems()) {
			if (control instanceof BarItemAp) {
				String key = control.getKey();
				// The two progress buttons are skipped in the loop and then set to the opposite
				// visibility, which makes the two groups mutually exclusive.
				if (key.equals("bar_execsche") || key.equals("bar_cancelexec")) {
					continue;
				} else {
					this.getView().setVisible(status, key);
				}

			}
		}
		this.getView().setVisible(!status, "bar_execsche", "bar_cancelexec");
	}

	protected String getStatusTabVal() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		String logStatus = dataEntity.getString("logstatus");
		// Returns the log status in lower case, or an empty string when it is unset.
		return logStatus == null ? "" : logStatus.toLowerCase();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
		// Billstatus "D" blocks confirm, unconfirm and both push keys. Cancelling does not return
		// early, so the later checks for the same key still run.
		if ((operateKey.equals("confirm") || operateKey.equals("unconfirm") || operateKey.equals("push")
				|| operateKey.equals("push2")) && getModel().getValue("billstatus").equals("D")) {
			this.getView().showMessage(
					ResManager.loadKDString("已关闭的订单无法进行此操作。", "ScpOrderEdit_0", "scm-scp-formplugin", new Object[0]),
					ResManager.loadKDString(MessageFormat.format("订单“{0}”已关闭。", getModel().getValue("billno")),
							"ScpOrderEdit_1", "scm-scp-formplugin", new Object[0]),
					MessageTypes.Default);
			e.setCancel(true);
		}
		// agreeorder is always cancelled as a form operation and instead run through
		// OperationServiceHelper on the full entity, so that its result can be examined here. On
		// success the toolbar moves to the "B" state and the view is refreshed.
		if (operateKey.equals("agreeorder")) {
			e.setCancel(true);
			OperationResult operationResult = OperationServiceHelper.executeOperate("agreeorder", "scp_order",
					new DynamicObject[] { this.getModel().getDataEntity(true) }, OperateOption.create());
			if (operationResult.isSuccess()) {
				this.setBarStatus("B");
				this.getView().updateView();
			} else {
				StringBuilder sb = new StringBuilder();
				StringBuilder sbwarning = new StringBuilder();
				for (IOperateInfo errorInfo : operationResult.getAllErrorOrValidateInfo()) {
					OperateErrorInfo operateErrorInfo = (OperateErrorInfo) errorInfo;
					ErrorLevel level = operateErrorInfo.getLevel();
					// Only messages exactly at Warning level go to the warning buffer; every other
					// level counts as an error.
					if (level.compareTo(ErrorLevel.Warning) == 0) {
						sbwarning.append(errorInfo.getMessage()).append(System.lineSeparator());
					} else {
						sb.append(errorInfo.getMessage()).append(System.lineSeparator());
					}
				}
				// When only warnings came back, the user is asked to continue, and the
				// "agreeorder" callback re-runs the operation with warnings ignored. When any
				// error is present, errors and then warnings are shown together as a tip and
				// nothing is retried.
				if (sb.length() == 0 && sbwarning.length() > 0) {
					String title = ResManager.loadKDString("有警告消息需要您确认，是否继续？", "ScpOrderEdit_10",
							"scm-scp-formplugin", new Object[0]);
					this.getView().showConfirm(title, sbwarning.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default,
							new ConfirmCallBackListener("agreeorder", this));
				} else {
					sb.append(sbwarning);
					this.getView().showTipNotification(sb.toString());
				}
			}
		}
		if (operateKey.equals("batchpush")) {
			// batchpush triggers the automatic push to outbound before the operation itself runs,
			// and the operation is not cancelled.
			AutoPushSalOutUtil.autoPushToSalOut();
		} else if ("push".equals(operateKey) || "push2".equals(operateKey)) {
			boolean isCancel = false;
			Map<Long, Collection<Long>> checkMap = new LinkedHashMap<>();
			EntryGrid entryGrid = this.getView().getControl("materialentry");
			int[] rowIndexs = entryGrid.getSelectRows();
			Set<Long> selectRows = new HashSet<>(156);
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			// Selected grid rows are mapped to entry ids through the model; when nothing is
			// selected, every entry of the order is checked instead.
			if (rowIndexs.length > 0) {
				for (int rowIndex : rowIndexs) {
					DynamicObject entryRow = this.getView().getModel()
							.getEntryRowEntity("materialentry", rowIndex);
					selectRows.add(entryRow.getLong("id"));
				}
			} else {
				for (DynamicObject row : dataEntity.getDynamicObjectCollection("materialentry")) {
					selectRows.add(row.getLong("id"));
				}
			}
			checkMap.put(this.getModel().getDataEntity().getLong("id"), selectRows);

			Map<String, Object> result = ScpOrderBillHelper.verifyOrderRowCanStock(checkMap);
			Set<Long> salOutStockBillIds = (Set<Long>)result.get("data"); // 出库单Dy ID
			Object message = result.get("message");
			IFormView mainView = this.getView().getMainView();
			// A non-empty "data" set means outbound stock bills already exist for these rows. The
			// push is cancelled and their ids are kept in the page cache, because closedCallBack
			// runs in a later request and reads them from there.
			if (salOutStockBillIds != null && !salOutStockBillIds.isEmpty()) {
				e.setCancel(true);
				isCancel = true;
				getPageCache().put("salOutStockBillIds",
						StringUtils.join(salOutStockBillIds.toArray(new Long[salOutStockBillIds.size()]), ","));
				this.showConfirmPage(message.toString());
			} else {
				if (!((Boolean) result.get("succed"))) {
					if (mainView != null && message != null) {
						mainView.showTipNotification(message.toString(),
								Integer.parseInt("12000"));
						// The tip was raised on the main view rather than this one, so that view's
						// pending actions are sent to the client explicitly.
						this.getView().sendFormAction(mainView);
					}
					e.setCancel(true);
					isCancel = true;
				} else {
					if (mainView != null && message != null) {
						mainView.showTipNotification(message.toString(),
								Integer.parseInt("12000"));
						this.getView().sendFormAction(mainView);
					}
					Set<String> status = new HashSet(2);
					status.add("A");
					status.add("E");
					List<Long> pksList = new ArrayList(8);
					pksList.add((Long) dataEntity.getPkValue());
					// The status is read from the database, not from the model. An order still in
					// "A" or "E" is agreed through the agreeorder operation before the push, and a
					// failed agreement cancels it.
					if (QueryServiceHelper.exists("scp_order", new QFilter[] { new QFilter("id", "in", pksList).and(new QFilter("cfmstatus", "in", status)) })) {
						OperationResult confirmResult = OperationServiceHelper.executeOperate("agreeorder", "scp_order",
								new Object[] { this.getModel().getDataEntity().getPkValue() });
						if (!confirmResult.isSuccess()) {
							StringBuilder sb = getErrorMessage(confirmResult);
							this.getView().showTipNotification(sb.toString());
							e.setCancel(true);

						}
					}
				}
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("materialentry");
				List<Long> orderEntryIds = entryEntity.stream()
						.map(row -> row.getLong("id"))
						.collect(Collectors.toList());
				// Runs only when the earlier checks did not cancel. It checks every entry of the
				// order, not just the selected rows, and stops the push when the helper reports
				// it.
				if (!isCancel && ScpOrderBillHelper.check(e, orderEntryIds)) {
					this.getView().showTipNotification(ResManager.loadKDString("订单已全部发货或者收货，不能再进行“发货”操作。",
							"ScpOrderEdit_5", "scm-scp-formplugin", new Object[0]));
					e.setCancel(true);
				}
			}
		} else if ("uploadfile".equals(operateKey)) {
			// The uploadfile operation switches the page to the attachment-focused layout before
			// the operation proceeds.
			setContainerCollapse(true);
		}
		if ("acceptapplytrackdown".equals(operateKey) || "saltrackdown".equals(operateKey)
				|| "deliverytrackdown".equals(operateKey)) {

			// The three track-down keys open related downstream bills for this order, and the
			// operation is not cancelled.
			trackDown(operateKey);
		}
		if ("pushdelivery".equals(operateKey)) {

			DynamicObject dataEntity = this.getModel().getDataEntity();
			Long orgId = dataEntity.getDynamicObject("org").getLong("id");
			// The purchasing organisation's parameter decides whether suppliers may create
			// delivery schedules; when it is false, pushdelivery is cancelled with the order
			// number in the message.
			boolean checkSupDeliverySchedule = PurSysParamUtils.checkSupDeliverySchedule(orgId);
			if (!checkSupDeliverySchedule) {
				String billno = dataEntity.getString("billno");
				this.getView().showTipNotification(
						ResManager.loadKDString("当前采购组织不允许供应商创建交货计划。（采购订单：{0}）",
								"ScpOrderEdit_8", "scm-scp-formplugin", new Object[] { billno}));
				e.setCancel(true);
			}

		}

		// pushdelivery also reaches this block after the organisation check above, even if that
		// check already cancelled. Both keys agree an order still in "A" or "E" first, as push
		// does.
		if ("acceptapplypush".equals(operateKey) || "pushdelivery".equals(operateKey)) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			Set<String> status = new HashSet(2);
			status.add("A");
			status.add("E");
			List<Long> pksList = new ArrayList(8);
			pksList.add((Long) dataEntity.getPkValue());
			if (QueryServiceHelper.exists("scp_order",
					new QFilter[] { new QFilter("id", "in", pksList).and(new QFilter("cfmstatus", "in", status)) })) {
				OperationResult confirmResult = OperationServiceHelper.executeOperate("agreeorder", "scp_order",
						new Object[] { this.getModel().getDataEntity().getPkValue() });
				if (!confirmResult.isSuccess()) {
					StringBuilder sb = getErrorMessage(confirmResult);
					this.getView().showTipNotification(sb.toString());
					e.setCancel(true);
				}
			}

		}

		if ("initiatechange".equals(operateKey)) {
			String validMessage = ScpSupInitiateChangeUtil.permissionValid();
			// A non-blank message from the permission check means the change may not be initiated,
			// so it is shown as an error and the operation is cancelled.
			if (StringUtils.isNotBlank(validMessage)) {
				this.getView().showErrorNotification(validMessage);
				e.setCancel(true);
			}
		}
		if ("push2moduleconsumegeneral".equals(operateKey) || "push2moduleconsumeshort".equals(operateKey)) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);

			// 根据对接配置更新用料信息
			manualAutoCreateModuleList(e, dataEntity);
		}

	}

	/**
	 * 校验错误信息，手动拼接错误
	 *
	 * @param confirmResult
	 * @return
	 */
	private StringBuilder getErrorMessage(OperationResult confirmResult) {

		// The overall message comes first, followed by each validation error message appended with
		// no separator between them.
		StringBuilder sb = new StringBuilder();
		sb.append(confirmResult.getMessage()).append(System.lineSeparator());
		ValidateResultCollection validateResult = confirmResult.getValidateResult();
		if (validateResult != null) {
			List<ValidateResult> validateErrors = confirmResult.getValidateResult().getValidateErrors();
			if (validateErrors != null) {
				for (ValidateResult validateResultItem : validateErrors) {
					List<OperateErrorInfo> allErrorInfo = validateResultItem.getAllErrorInfo();
					for (OperateErrorInfo errorInfo : allErrorInfo) {
						String errorMessage = errorInfo.getMessage();
						sb.append(errorMessage);
					}
				}
			}
		}
		return sb;
	}

	/**
	 * 更新用料信息后确认是否进行用料消耗汇报。
	 *
	 * @param args
	 * @param dataEntity
	 */
	private void manualAutoCreateModuleList(BeforeDoOperationEventArgs args, DynamicObject dataEntity) {
		// 手动执行用料信息自动创建的场景。

		// 是否有效协云的全局配置
		boolean xkConfig = ScpJointChannelHelper.hasDefaultJointChannel(new DynamicObject[] { dataEntity }, "xkcloud");

		// Does nothing without a default "xkcloud" joint channel, so the operation then runs
		// normally and afterDoOperation performs the push.
		if (xkConfig) {
			int modeType = LicenseServiceHelper.getModeType();
			// License mode types 2 and 4 select the business-type check against "116"; all other
			// modes use the CpOm business-type check instead.
			boolean isxk = modeType == 2 || modeType == 4;

			DynamicObject businesstype = dataEntity.getDynamicObject("businesstype");
			if (businesstype != null) {
				Boolean checkBusiness = false;

				if (isxk) {
					checkBusiness = BussinessTypeUtils.checkBussinessType(businesstype, "116");
				} else {
					checkBusiness = BussinessTypeUtils.checkIsCpOmBussinessType(businesstype);
				}

				if (checkBusiness) {
					List<DynamicObject> objList = new ArrayList<>();
					objList.addAll(dataEntity.getDynamicObjectCollection("materialentry"));
					// 增加动态字段获取值逻辑
					Map<String, String> customParam = new HashMap<>(2);
					// These keys tell the scene handler which entry fields hold the order id and
					// the order number.
					customParam.put("keyField", "pobillid");
					customParam.put("billNoField", "pobillno");
					ScMultiDataHandleServiceHelper.executeManualSceneHandle("manualautocreatemodulelist", objList,
							"pobillid", "jointdatachannelid", customParam);
				}
			}
			// 刷新界面。
			this.getView().invokeOperation("refresh");
			String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
			this.getView().showConfirm(ResManager.loadKDString("产品的用料信息已更新，确定进行用料消耗汇报？", "ScpOrderEdit_6", "scm-scp-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(operateKey));
			// 手动终止当前的操作。
			args.setCancel(true);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		// Any answer other than Yes ends the callback with no action.
		if (!MessageBoxResult.Yes.name().equals(result.name())) {
			return;
		}
		// 手工推用料消耗
		if ("push2moduleconsumegeneral".equals(messageBoxClosedEvent.getCallBackId())
				|| "push2moduleconsumeshort".equals(messageBoxClosedEvent.getCallBackId())) {
			// 用料消耗汇报规则
			Long ruleId = 2000716804980439040L;
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			if ("push2moduleconsumegeneral".equals(messageBoxClosedEvent.getCallBackId())) {
				// The general report uses its default rule id unless a rule id is configured under
				// "consumemomentbotp"; a configured value is parsed as a long and replaces the
				// default.
				String consumemomentbotp = ScpModuleConsumeHelper.getConsumeMomentBotp("consumemomentbotp");
				if (StringUtils.isNotEmpty(consumemomentbotp)) {
					ruleId = Long.parseLong(consumemomentbotp);
				}
			} else if ("push2moduleconsumeshort".equals(messageBoxClosedEvent.getCallBackId())) {
				ruleId = 2000890605101873152L;
				String shortconsumemomentbotp = ScpModuleConsumeHelper.getConsumeMomentBotp("shortconsumemomentbotp");
				if (StringUtils.isNotEmpty(shortconsumemomentbotp)) {
					ruleId = Long.parseLong(shortconsumemomentbotp);
				}
			}

			String cfmstatus = dataEntity.getString("cfmstatus");
			// The push is refused unless the order's cfmstatus in the model is "B" or "E".
			if (!"B".equals(cfmstatus) && !"E".equals(cfmstatus)) {
				this.getView().showTipNotification(ResManager.loadKDString("订单确认后才能操作。", "ScpOrderEdit_7", "scm-scp-formplugin", new Object[0]));
				return;
			}

			push2ModuleConSume(dataEntity, ruleId);

		}
		if ("agreeorder".equals(messageBoxClosedEvent.getCallBackId())) {
			// Re-runs agreeorder after the user accepted the warnings, with strict mode off,
			// rights assumed and warnings ignored. The result is not inspected; the view is simply
			// reloaded.
			OperateOption option = OperateOption.create();
			option.setVariableValue("isStrict", "false");
			option.setVariableValue("ishasright", "true");
			option.setVariableValue("ignorewarn", "true");
			OperationServiceHelper.executeOperate("agreeorder", "scp_order",
					new DynamicObject[] { this.getModel().getDataEntity(true) }, option);
			this.getView().updateView();
		}

	}

	/**
	 * 联查下游单据
	 * 
	 * @param operateKey
	 */
	private void trackDown(String operateKey) {

		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		List<Long> pksList = new ArrayList(8);
		// The downstream lookup is always for this single order, so the list holds one primary
		// key.
		pksList.add((Long) dataEntity.getPkValue());
		ScpOrderFormHelper.trackDown(this.getView(), operateKey, pksList);

	}

	private void showConfirmPage(String message) {

		Map<String, Object> customMap = new HashMap(16);
		// The confirm page receives a fixed "orderPush" marker and the helper's message. Its close
		// callback id "orderPushEdit" is what closedCallBack matches on.
		customMap.put("param", "orderPush");
		customMap.put("message", message);
		this.getView().showForm(
				ScpBillFormHelper.assembleDraftBillConfirm(customMap, new CloseCallBack(this, "orderPushEdit")));
	}

	/**
	 * 模态对话框关闭回调事件
	 *
	 * @param callBackEvent
	 */
	public void closedCallBack(ClosedCallBackEvent callBackEvent) {
		super.closedCallBack(callBackEvent);

		String actionId = callBackEvent.getActionId();
		Object enter = callBackEvent.getReturnData();

		// Acts only when the confirm page returns the string "enter" for the "orderPushEdit"
		// callback. It then rebuilds the id list from the cached string, for example "101,102"
		// gives [101, 102], and opens those outbound bills.
		if (enter != null && "enter".equals(enter.toString()) && "orderPushEdit".equals(actionId)) {
			String salOutBillIds = this.getPageCache().get("salOutStockBillIds");
			List<String> billIdList = Arrays.asList(salOutBillIds.split(","));
			List<Long> salOutStockBillIds = new ArrayList<>(billIdList.size());
			billIdList.forEach(t -> salOutStockBillIds.add(Long.parseLong(t)));
			this.getView().showForm(ScpSaloutStockFormHelper.getShowParam(salOutStockBillIds));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

		super.afterDoOperation(afterDoOperationEventArgs);

		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject businesstype = dataEntity.getDynamicObject("businesstype");
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// Nothing here runs unless the operation returned a successful result. Every success first
		// locks the progress fields, and the switch then adjusts state per operation key.
		if (null != afterDoOperationEventArgs.getOperationResult()
				&& afterDoOperationEventArgs.getOperationResult().isSuccess()) {

			this.setEntryFieldsStatus(false, "#ffffff");
			switch (operateKey) {
			case "confirm":
				this.setBarStatus("B");
				break;
			case "agreeorder":
				this.setBarStatus("B");
				break;
			case "reject":
				this.setBarStatus("C");
				break;
			case "unconfirm":
				this.setBarStatus("A");
				break;
			case "execsche":
			case "cancelexec":
				getPageCache().remove("focus");
				// Removing "execprogress" from the custom params makes the refresh below bind the
				// page in normal mode instead of re-entering progress mode.
				this.getView().getFormShowParameter().getCustomParams().remove("execprogress");
				this.doExecEnableBtn(true);
				setEntryFieldsStatus(false, "#ffffff");
				break;
			case "execprogress":
				this.doExecEnableBtn(false);
				setEntryFieldsStatus(true, "#FFFACD");
				break;
			case "initiatechange":
				ScpSupInitiateChangeUtil.initiateChangeOp(this.getModel().getDataEntity(true), this.getView());
				break;

			// This branch is reached only when beforeDoOperation let the operation through,
			// meaning manualAutoCreateModuleList found no "xkcloud" channel. Here only the CpOm
			// business-type check applies.
			case "push2moduleconsumegeneral":
				// 手动推一般用料消耗汇报
				if (businesstype != null) {
					// 是采购商业务类型才可以推用料消耗汇报单
					if (BussinessTypeUtils.checkIsCpOmBussinessType(businesstype)) {
						Long ruleId = 2000716804980439040L;
						String consumemomentbotp = ScpModuleConsumeHelper.getConsumeMomentBotp("consumemomentbotp");
						if (StringUtils.isNotEmpty(consumemomentbotp)) {
							ruleId = Long.parseLong(consumemomentbotp);
						}
						push2ModuleConSume(dataEntity, ruleId);
					}
				}
				break;
			case "push2moduleconsumeshort":
				// 手动推短期用料消耗汇报
				if (businesstype != null) {
					// 是采购商业务类型才可以推用料消耗汇报单
					if (BussinessTypeUtils.checkIsCpOmBussinessType(businesstype)) {
						Long shortRuleId = 2000890605101873152L;
						String shortconsumemomentbotp = ScpModuleConsumeHelper.getConsumeMomentBotp("shortconsumemomentbotp");
						if (StringUtils.isNotEmpty(shortconsumemomentbotp)) {
							shortRuleId = Long.parseLong(shortconsumemomentbotp);
						}
						push2ModuleConSume(dataEntity, shortRuleId);
					}
				}
				break;
			default:
				break;
			}

			// 执行跟踪进展、取消执行刷新界面
			if ("cancelexec".equals(operateKey) || "execsche".equals(operateKey)) {
				// The refresh comes after the cache and custom params are cleared, so the rebind
				// sees normal mode.
				this.getView().invokeOperation("refresh");
			}
		}

	}

	/**
	 * 单据下推用料消耗汇报单
	 * 
	 * @param dataEntity 当前单据
	 * @param ruleId     订单下推用料消耗汇报单的规则id
	 */
	private void push2ModuleConSume(DynamicObject dataEntity, Long ruleId) {
		// Builds order data from the selected entries (all entries when none are selected); when
		// the helper yields nothing, the user is told and no service is called. Otherwise the
		// result drives navigation: one created id opens that bill in a new tab, several open a
		// list filtered to them, and an empty set opens nothing.
		Map<String, Object> toStockParamMap = new HashMap<>(8);// 下推用料消耗汇报单参数
		Map<Long, Collection<Long>> pushOrderData = new HashMap<>(8);// 下推的订单数据

		Map<String, String> paramMap = new HashMap<>(8);// 策略服务中定义的参数

		// 获取勾选的订单分录
		Set<Long> selectEntryIds = getSelectRows(dataEntity);

		// step-1. 构建下推的订单数据
		ScpModuleConsumeHelper.buildParamByOrder(new DynamicObject[] { dataEntity }, selectEntryIds, pushOrderData);

		if (CollectionUtils.isEmpty(pushOrderData)) {
			this.getView().showMessage(
					ResManager.loadKDString("没有可用料消耗汇报或用料消耗退回的用料信息。", "ScpOrderEdit_4", "scm-scp-formplugin", new Object[0]));
			return;
		}
		// step-2. 构建参数
		toStockParamMap.put("sourceEntity", "scp_order");
		toStockParamMap.put("targetEntity", "scp_moduleconsume");
		toStockParamMap.put("paramMap", paramMap);
		toStockParamMap.put("botpNumber", ruleId);
		// Newly created consumption reports are requested in the saved state.
		toStockParamMap.put("billStatus", BillStatus.SAVE.getVal());

		// 订单数据
		toStockParamMap.put("pushOrderData", pushOrderData);

		// step-3. 调用用料消耗汇报单的下推服务
		Object invokeBizService = DispatchServiceHelper.invokeBizService("scm", "scp",
				"IScpSalOutAuditAutoModuleConsumeService", "autoCreateModuleConsumeService",
				new Object[] { toStockParamMap });
		if (invokeBizService instanceof Map) {
			Map<String, Object> resultMap = (Map<String, Object>) invokeBizService;
			if (resultMap != null) {
				Object successPkIds = resultMap.get("data");
				if (successPkIds instanceof Set) {
					Set<Long> pkIds = (Set<Long>) successPkIds;
					// The result set is checked for exactly one id, in which case that single bill
					// is opened for editing.
					if ((!pkIds.isEmpty()) && pkIds.size() == 1) {
						BillShowParameter billShowParameter = new BillShowParameter();
						billShowParameter.setFormId("scp_moduleconsume");
						billShowParameter.setBillStatus(BillOperationStatus.EDIT);
						billShowParameter.setPkId(pkIds.iterator().next());
						billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						this.getView().showForm(billShowParameter);
					} else if (!pkIds.isEmpty() && pkIds.size() > 1) {
						ListShowParameter listShowParameter = new ListShowParameter();
						listShowParameter.setBillFormId("scp_moduleconsume");
						listShowParameter.setFormId("bos_list");
						listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", pkIds));
						this.getView().showForm(listShowParameter);
					}
				} else {
					// When "data" is not a set, the service's message is shown only if "succed" is
					// false.
					Object success = resultMap.get("succed");
					Object message = resultMap.get("message");
					if (success.equals(false)) {
						this.getView().showTipNotification((String) message);
					}
				}
			}
		}
	}

	/**
	 * 获取订单勾选的订单分录id
	 * 
	 * @param dataEntity
	 * @return
	 */
	private Set<Long> getSelectRows(DynamicObject dataEntity) {
		EntryGrid entryGrid = this.getView().getControl("materialentry");
		int[] rowIndexs = entryGrid.getSelectRows();
		Set<Long> selectRows = new HashSet<>(156);
		DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection("materialentry");
		// Uses the same selection rule as push: selected indexes are mapped through the model, and
		// a null or empty selection means every entry.
		if (rowIndexs != null && rowIndexs.length > 0) {
			for (int rowIndex : rowIndexs) {
				DynamicObject entryRow = this.getView().getModel().getEntryRowEntity("materialentry",
						rowIndex);
				selectRows.add(entryRow.getLong("id"));
			}
		} else {
			for (DynamicObject entryRow : entryRows) {
				selectRows.add(entryRow.getLong("id"));
			}
		}
		return selectRows;
	}

	private void setBarStatus(String status) {
		if (null == status) {
			return;
		}

		// "A" enables confirm and reject, "B" enables only unconfirm, and "C" disables all three;
		// any other code leaves the buttons as they are.
		switch (status) {
		case "A":
			this.getView().setEnable(Boolean.TRUE, "bar_confirm");
			this.getView().setEnable(Boolean.TRUE, "bar_reject");
			this.getView().setEnable(Boolean.FALSE, "bar_unconfirm");
			break;
		case "B":
			this.getView().setEnable(Boolean.FALSE, "bar_confirm");
			this.getView().setEnable(Boolean.FALSE, "bar_reject");
			this.getView().setEnable(Boolean.TRUE, "bar_unconfirm");
			break;
		case "C":
			this.getView().setEnable(Boolean.FALSE, "bar_confirm");
			this.getView().setEnable(Boolean.FALSE, "bar_reject");
			this.getView().setEnable(Boolean.FALSE, "bar_unconfirm");
			break;
		}

	}

	@Override
	public void afterUpload(UploadEvent evt) {
		List<Map<String, Object>> attachList = new ArrayList(1024);
		Map<String, Object> attachMap = new HashMap(8);
		Object[] urls = evt.getUrls();
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		// Each url element is a map describing one uploaded file and is passed on unchanged.
		for (Object url : urls) {
			Map<String, Object> attachDynMap = (Map<String, Object>) url;
			attachList.add(attachDynMap);
		}

		attachMap.put("supattachmentpanel", attachList);
		// The files are stored as temporary attachments of "pur_order" under this order's primary
		// key. The sync runs next, and on failure it deletes the records just created.
		AttachmentServiceHelper.saveTempAttachments("pur_order", dataEntity.getPkValue(),
				"scp", attachMap);
		// 将附件信息同步至对接系统
		uploadToErp(attachList, urls, dataEntity);
		getPageCache().remove("TampAttCache" + this.getView().getPageId());
		// The order is saved only after the sync, and whether or not the sync succeeded.
		SaveServiceHelper.save(new DynamicObject[] { dataEntity });
	}

	/**
	 * 上传附件时将基本信息推erp
	 * 
	 * @param attachList  附件信息
	 * @param urls
	 * @param dataEntity  当前单据
	 */
	public void uploadToErp(List<Map<String, Object>> attachList, Object[] urls, DynamicObject dataEntity) {
		// With the CQ configuration, the upload goes through the scene handler as type "A". A
		// missing reply, or a "success" value that does not print as "true", deletes the new
		// records and shows the reason. For example, a null success gives "null", which parses as
		// false.
		if (ApiConfigUtil.hasCQScmConfig()) {
			Map<String, Object> resultMap = executeManualSceneHander(attachList, dataEntity, "A");
			// map代表是否成功的结果集
			// 上传失败
			if (resultMap == null || !Boolean.parseBoolean(String.valueOf(resultMap.get("success")))) {
				deleteAttach(urls, dataEntity);
				StringBuilder strBuilder = new StringBuilder();
				String failMessage = ResManager.loadKDString("附件上传失败：", "ScpOrderEdit_2",
						"scm-scp-formplugin", new Object[0]);
				strBuilder.append(failMessage);
				strBuilder.append(resultMap != null ? resultMap.get("message") : "");
				this.getView().showErrorNotification(strBuilder.toString());
			}

		}

		// 同步附件至对接系统
		if (ApiConfigUtil.hasEASScmConfig() || ApiConfigUtil.hasXKScmConfig()) {
			OperateOption option = OperateOption.create();
			option.setVariableValue("isStrict", "false");
			OperationServiceHelper.executeOperate("attachsync", "pur_order",
					new Object[] { dataEntity.getPkValue() }, option);
		}
	}

	/**
	 * 构建附件同步所需的单据行数据
	 * 
	 * @param dynamicObjects 当前单据
	 * @return
	 */
	public static List<DynamicObject> buildDynamicObjectData(DynamicObject[] dynamicObjects) {
		// Flattens the material entry rows of all given bills into one list. Each row yields the
		// bill id, bill number, entry id, joint channel id, poentryid and business type number
		// (empty when the type is unset).
		List<DynamicObject> dynamicObjectList = new ArrayList<>(1024);
		Collection<DynamicObject> allRows = new ArrayList(1024);
		for (DynamicObject bill : dynamicObjects) {
			allRows.addAll(bill.getDynamicObjectCollection("materialentry"));
		}
		Iterator<DynamicObject> allRowsIterator = allRows.iterator();
		RowMeta rowMeta = new RowMeta(
				new Field[] { new Field("id", DataType.LongType), new Field("billno", DataType.StringType),
						new Field("entryid", DataType.LongType),
						new Field("jointdatachannelid", DataType.StringType),
						new Field("poentryid", DataType.StringType),
						new Field("businesstype", DataType.StringType) });
		// The iterator reads each row lazily and reaches its bill through getParent, so every row
		// must still belong to its bill. The data set is closed by try-with-resources once ORM has
		// copied it into plain objects.
		try (DataSet dataSet = Algo.create("buildDynamicObjectData").createDataSet(new Iterator<Object[]>() {
			@Override
			public boolean hasNext() {
				return allRowsIterator.hasNext();
			}

			@Override
			public Object[] next() {
				DynamicObject row = allRowsIterator.next();
				DynamicObject bill = (DynamicObject) row.getParent();
				Long id = bill.getLong("id");
				String billNo = bill.getString("billno");
				Long entryid = row.getLong("id");
				// 对接通道
				String jointdatachannelid = row.getString("jointdatachannelid");
				// 订单分录ID
				String poentryid = row.getString("poentryid");
				// 业务类型
				DynamicObject businesstype = bill.getDynamicObject("businesstype");
				String businesstypeNumber = "";
				if (businesstype != null) {
					businesstypeNumber = businesstype.getString("number");
				}
				return new Object[] { id, billNo, entryid, jointdatachannelid, poentryid, businesstypeNumber };
			}
		}, rowMeta)) {
			ORM orm = ORM.create();
			dynamicObjectList.addAll(orm.toPlainDynamicObjectCollection(dataSet));
		}
		return dynamicObjectList;
	}

	private Map<String, Object> executeManualSceneHander(List<Map<String, Object>> attachList,
			DynamicObject dataEntity, String type) {
		DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("materialentry");
		// 封装相关信息
		Map<String, String> customMap = new HashMap(8);
		// 获取采购订单主键
		customMap.put("orderBillId", entryCol.get(0).getString("pobillid"));
		// 附件信息
		customMap.put("attachmentList", JSON.toJSONString(attachList));
		customMap.put("type", type);
		// 构建单据行数据
		List<DynamicObject> dataList = buildDynamicObjectData(new DynamicObject[] { dataEntity });
		// 采购订单进行附件上传
		MultiDataHandleResult handleResult = ScMultiDataHandleServiceHelper.executeManualSceneHandle("manualorderuploadfile",
				dataList, customMap);
		String message = handleResult.getMessage();
		Map<String, Object> resultMap = null;
		// The handler's message is a JSON string whose content is itself a JSON object, so it is
		// parsed twice: first to a String, then to a Map. A blank message or a parse failure
		// leaves the result null, which callers treat as failure.
		if (StringUtils.isNotBlank(message)) {
			try {
				String parse = SerializationUtils.fromJsonString(message, String.class);
				resultMap = (Map<String, Object>) SerializationUtils.fromJsonString(parse, Map.class);
			} catch (Exception e) {
				log.warn(e);
			}

		}
		return resultMap;
	}

	@Override
	public void afterRemove(UploadEvent evt) {
		Object[] urls = evt.getUrls();
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		List<Map<String, Object>> attachList = new ArrayList(1024);
		for (Object url : urls) {
			Map<String, Object> attachDynMap = (Map<String, Object>) url;
			attachList.add(attachDynMap);
		}
		// Unlike upload, removal deletes the attachment records only after the handler reports
		// success (type "B"); on failure the records stay and the error is shown.
		if (ApiConfigUtil.hasCQScmConfig()) {
				Map<String, Object> resultMap = executeManualSceneHander(attachList, dataEntity, "B");
				// map代表是否成功的结果集
				// 删除失败
				if (resultMap == null || !Boolean.parseBoolean(String.valueOf(resultMap.get("success")))) {
					StringBuilder strBuilder = new StringBuilder();
					String failMessage = ResManager.loadKDString("附件删除失败：", "ScpOrderEdit_3",
							"scm-scp-formplugin", new Object[0]);
					strBuilder.append(failMessage);
					strBuilder.append(resultMap != null ? resultMap.get("message") : "");
					this.getView().showErrorNotification(strBuilder.toString());
				} else {
					deleteAttach(urls, dataEntity);
				}
		}

		// 同步附件删除至对接系统
		if (ApiConfigUtil.hasEASScmConfig() || ApiConfigUtil.hasXKScmConfig()) {
			OperateOption option = OperateOption.create();
			option.setVariableValue("isStrict", "false");
			OperationServiceHelper.executeOperate("attachsync", "pur_order",
					new Object[] { dataEntity.getPkValue() }, option);
		}
	}

	/**
	 * 删除订单供应商附件面板中的附件记录
	 * 
	 * @param urls       当前附件行信息
	 * @param dataEntity 当前订单信息
	 */
	private void deleteAttach(Object[] urls, DynamicObject dataEntity) {
		// Deletes attachment rows on the supplier panel of this "pur_order" record whose number
		// matches one of the "uid" values of the given files; the other conditions are added to
		// qFilters with and.
		QFilter qFilters = new QFilter("fattachmentpanel", "=", "supattachmentpanel");
		qFilters.and(new QFilter("FInterID", "=", dataEntity.getString("id")));
		qFilters.and(new QFilter("FBillType", "=", "pur_order"));
		Set<String> attachIdset = new HashSet(1024);
		for (Object url : urls) {
			Map<String, Object> attachDynMap = (Map<String, Object>) url;
			attachIdset.add(String.valueOf(attachDynMap.get("uid")));
		}
		QFilter attachfilter = new QFilter("FNUMBER", "in", attachIdset);
		qFilters.and(attachfilter);
		DeleteServiceHelper.delete("bos_attachment", qFilters.toArray());
	}
}
