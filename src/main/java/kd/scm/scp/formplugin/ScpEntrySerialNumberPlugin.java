/*
 * A dialog plugin for entering serial numbers for one line of a parent bill. On creation it copies
 * that line's identifiers from the custom params into header fields. It then loads any serial
 * numbers already stored in sbs_billsnrelation into the entryentity grid. The batchgenerate
 * operation is checked against the line quantity before it runs, and afterwards opens
 * sbs_batchcreatesn with the remaining quantity; selectsn opens sbs_selectedsn. Both dialogs are
 * modal and report back through closedCallBack keyed by page id. Returned numbers fill blank rows
 * first, then newly appended rows.
 */
package kd.scm.scp.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ScpEntrySerialNumberPlugin extends AbstractFormPlugin {

	/**
	 * Used only to log how long remote serial number generation took.
	 */
	private static Log logger = LogFactory.getLog(ScpEntrySerialNumberPlugin.class);

	// 初始化数据

	@Override
	public void initialize() {
		super.initialize();
	}

	// 创建新数据后，赋值

	@Override
	public void afterCreateNewData(EventObject e) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		IFormView view = this.getView();
		FormShowParameter showParameter = view.getFormShowParameter();
		Map<String, Object> customParams = showParameter.getCustomParams();
		Object checkmodel = customParams.get("checkmodel");
		// checkmodel, when present, must be a Boolean; true disables the generate, select and OK
		// buttons and the content panel for view-only use.
		if (checkmodel != null && (boolean) checkmodel) {
			// 查看状态，所有几个按钮置灰
			view.setEnable(false, "batchgenerate", "selectsn", "btnok", "contentpanel");
		}
		TableValueSetter vs = null;
		model.setValue("billid", customParams.get("billid"));
		model.setValue("billtype", customParams.get("billtype"));
		model.setValue("entrykey", customParams.get("entrykey"));
		model.setValue("entryid", customParams.get("entryid"));
		model.setValue("material", customParams.get("material"));
		model.setValue("unit", customParams.get("unit"));
		model.setValue("qty", customParams.get("qty"));
		vs = getTableValueSetterByCustomParams(customParams);

		// Rows are inserted inside beginInit/endInit and the changed flag is reset, so loading
		// stored serials does not mark the dialog as modified.
		getModel().beginInit();
		model.batchCreateNewEntryRow("entryentity", vs);
		model.setDataChanged(false);
		getModel().endInit();
		getView().updateView("entryentity");
	}

	private TableValueSetter getTableValueSetterByCustomParams(Map<String, Object> customParams) {
		TableValueSetter vs = new TableValueSetter();
		// Stored relations are matched by bill type, bill id and entry id from the params, with
		// the entry key fixed to materialentry.
		QFilter filter = new QFilter("billtype", "=", customParams.get("billtype"))
				.and("entrykey", "=", "materialentry").and("billid", "=", customParams.get("billid"))
				.and("entryid", "=", customParams.get("entryid"));
		DynamicObjectCollection billSNRelations = QueryServiceHelper.query(
				"sbs_billsnrelation", "id,entryentity.snnumber snnumber,entryentity.invorg invorg,entryentity.remark remark", filter.toArray());
		// Result row i fills grid row i, reading the aliases declared in the select string
		// (snnumber, invorg, remark).
		for (int i = 0; i < billSNRelations.size(); i++) {
			DynamicObject billSNRelation = billSNRelations.get(i);
			vs.set("snnumber", billSNRelation.getString("snnumber"), i);
			vs.set("invorg", billSNRelation.getLong("invorg"), i);
			vs.set("remark", billSNRelation.getString("remark"), i);
		}
		return vs;
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = showParameter.getCustomParams();
		RowDataEntity[] rows = e.getRowDataEntities();
		// Each newly added row gets the invorg passed in the custom params.
		for (RowDataEntity row : rows) {
			int rowIndex = row.getRowIndex();
			Object invorg = customParams.get("invorg");
			this.getModel().setValue("invorg", invorg, rowIndex);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
		// qty must be stored as an Integer in the custom params.
		Integer paramQty = (Integer) params.get("qty");
		// Filled rows are all rows minus blank ones, e.g. 5 rows with 2 blank give 3.
		int size = getModel().getEntryEntity("entryentity").size() - getBlankEntryIndex().size();
		switch (operateKey) {
		case "batchgenerate":
			// With qty 3 and 3 filled rows, generation is cancelled with a tip, so
			// afterDoOperation never opens the batch page.
			if (paramQty <= size) {
				getView().showTipNotification(ResManager.loadKDString("当前录入序列号数量已等于或超过分录基本数量，无法批量生成序列号。",
						"ScpEntrySerialNumberPlugin_0", "scm-scp-formplugin", new Object[0]));
				e.setCancel(true);
			}
			break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		Integer paramQty = (Integer) params.get("qty");
		String operateKey = e.getOperateKey();
		switch (operateKey) {
		case "batchgenerate":
			int size = getModel().getEntryEntity("entryentity").size() - getBlankEntryIndex().size();
			// Remaining capacity is passed as the batch page's qty, e.g. qty 10 with 4 filled rows
			// asks for at most 6; a copy of params is used so this dialog's own qty is unchanged.
			int maxGenerateQty = paramQty - size;
			Map<String, Object> maps = new HashMap<String, Object>(params);
			maps.put("qty", maxGenerateQty);
			this.showModalPage("sbs_batchcreatesn", maps);
			break;
		case "selectsn":
			this.showModalPage("sbs_selectedsn", params);
			break;
		}
	}

	private void showModalPage(String page, Map<String, Object> param) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(page);
		if (param != null) {
			showParameter.getCustomParams().putAll(param);
		}
		// The callback action id is the page id, which closedCallBack switches on to route the
		// result.
		showParameter.setCloseCallBack(new CloseCallBack(this, page));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	private List<Integer> getBlankEntryIndex() {
		List<Integer> blankEntryIndexs = new LinkedList<Integer>();
		DynamicObjectCollection entries = getModel().getEntryEntity("entryentity");
		for (DynamicObject entry : entries) {
			String number = entry.getString("snnumber");
			if (number == null || number.trim().isEmpty()) {
				// seq is 1-based, so subtracting 1 yields the 0-based row index that setValue
				// expects.
				blankEntryIndexs.add(entry.getInt("seq") - 1);
			}
		}
		return blankEntryIndexs;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		switch (actionId) {
		case "sbs_batchcreatesn":
			closedBatchCreateSNCallback(e);
			break;
		case "sbs_selectedsn":
			closedSelectedSN(e);
			break;
		}
	}

	private void closedBatchCreateSNCallback(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		// Only a Map result from the batch page is processed; closing without returning data
		// changes nothing.
		if (returnData != null && "sbs_batchcreatesn".equals(actionId) && returnData instanceof Map) {
			FormShowParameter showParameter = this.getView().getFormShowParameter();
			// The parent view is fetched without plugins by its page id, and its current row index
			// in the entrykey entry is sent to the generator as seq.
			IFormView mainView = this.getView().getViewNoPlugin(showParameter.getParentPageId());
			@SuppressWarnings("unchecked")
			Map<String, Object> returnParam = (Map<String, Object>) returnData;
			Map<String, Object> customParams = showParameter.getCustomParams();
			String entrykey = (String) customParams.get("entrykey");
			int seq = mainView.getModel().getEntryCurrentRowIndex(entrykey);
			// 子页面保存后父页面分录当前行序号seq
			returnParam.put("seq", seq);
			returnParam.put("material", this.getModel().getValue("material")); // 物料对象
			// 父页面分录的最新数据
			DynamicObject mainEntity = mainView.getModel().getDataEntity(true);
			DynamicObjectCollection entries = mainView.getModel().getEntryEntity(entrykey);
			long startTime = System.currentTimeMillis();
			@SuppressWarnings("unchecked")
			List<String> snNums = (List<String>) DispatchServiceHelper.invokeBizService("bd", "sbd",
					"LotCodeRuleService", "getSnCodeNum", new Object[] { mainEntity, entries, returnParam });
			long endTime = System.currentTimeMillis();
			int snNumsSize = snNums.size();
			logger.info(snNumsSize + "个序列号生成的时间：" + (endTime - startTime) + "ms");
			this.getModel().getDataEntity(true);
			this.getModel().beginInit();
			Object invorg = returnParam.get("invorg");
			// One target row is reserved per generated number, blank rows first, so the i-th
			// number goes to the i-th reserved index.
			List<Integer> canFillLineIndexs = getCanFillLineIndexs(snNumsSize);
			int i = 0;
			for (String snNum : snNums) {
				this.getModel().setValue("snnumber", snNum, canFillLineIndexs.get(i));
				this.getModel().setValue("invorg", invorg, canFillLineIndexs.get(i));
				i++;
			}
			this.getModel().endInit();
			this.getView().updateView();
		}
	}

	private void closedSelectedSN(ClosedCallBackEvent e) {
		Object returnData = e.getReturnData();
		IDataModel model = this.getModel();
		if (returnData instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> snData = (Map<String, Map<String, Object>>) returnData;
			if (snData.isEmpty()) {
				return;
			}

			model.getDataEntity(true);
			model.beginInit();
			//分批新增
			Map<String, Map<String, Object>> handSnData = new LinkedHashMap<String, Map<String, Object>>(1000);
			for (Map.Entry<String, Map<String, Object>> entry : snData.entrySet()) {
				handSnData.put(entry.getKey(), entry.getValue());
				if(handSnData.size() == 1000) {
					batchCreateLine(handSnData);
				}
			}
			if(!handSnData.isEmpty()) {
				batchCreateLine(handSnData);
			}
			model.endInit();
			this.getView().updateView();
		}
	}
	
	private void batchCreateLine(Map<String, Map<String, Object>> handleSnData) {
		IDataModel model = this.getModel();
		
		List<Integer> canFillLineIndexs = getCanFillLineIndexs(handleSnData.size());
		int i = 0;
		for (Map.Entry<String, Map<String, Object>> entry : handleSnData.entrySet()) {
			int line = canFillLineIndexs.get(i);
			String sn = entry.getKey();
			model.setValue("snnumber", sn, line);
			Map<String, Object> attrs = entry.getValue();
			for (Map.Entry<String, Object> attr : attrs.entrySet()) {
				String attrkey = attr.getKey();
				// Attributes whose key starts with "dim" are skipped; every other key is written
				// as a field value on the serial's row.
				if (!attrkey.startsWith("dim")) {
					model.setValue(attrkey, attr.getValue(),line);
				}
			}
			i++;
		}
		// Clearing the shared map is what lets closedSelectedSN start counting the next group from
		// zero.
		handleSnData.clear();
	}

	// 取可填写行列表，当snNumsSize>可填写行数，则在分录中新增不够的行数
	private List<Integer> getCanFillLineIndexs(int size) {
		// 获取空行
		List<Integer> blankList = getBlankEntryIndex();
		// Extra rows are created only for the shortfall, e.g. 5 numbers with 2 blank rows appends
		// 3 rows, whose indexes follow the blank ones.
		int createLine = size - blankList.size();
		if (createLine > 0) {
			int[] rows = this.getView().getModel().batchCreateNewEntryRow("entryentity", createLine);
			for (int row : rows) {
				blankList.add(row);
			}
		}
		return blankList;
	}
}
