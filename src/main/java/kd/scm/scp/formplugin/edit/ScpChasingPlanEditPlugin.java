/*
 * Drives the edit form of a chasing plan bill, switching it between a locked view and a feedback
 * mode in which rows of certain confirm statuses accept promise quantities, dates and remarks. The
 * mode is held in the form's custom parameter "feedback". initdata reads it, and the feedback and
 * return operations, the confirm path and the split-row callback set or remove it before the
 * buttons and cell editability are reapplied. Binding data or clicking a material row rebuilds the
 * lower delivery entry from the matching purchase order entry. Confirming feedback checks
 * quantities and widens the selection to rows sharing a purchase order entry. It then runs the
 * confirm operation once in validate-only mode and once for real; a modal form splits one material
 * row into several.
 */
package kd.scm.scp.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.splitrow.SplitRowServiceHelper;
import kd.scm.common.util.BizPartnerUtil;

/**
 * Form plugin that also listens for row clicks on the material entry grid. The four String key
 * fields are filled by initConfig during registerListener, so they are null before that runs.
 */
public class ScpChasingPlanEditPlugin extends AbstractBillPlugIn implements RowClickEventListener {

    private static Log log = LogFactory.getLog(ScpChasingPlanEditPlugin.class);
    /// 分录拆行控件Key
    private String splitRowField;
    /// 拆行操作Key
    private String opKeyField;
    /// 高级菜单工具条设置Key
    private String advContoolBarApField;
    /// 拆行分录标识
    private String entityEntryField;

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //根据链接带的参数处理较为复杂的显示
        this.initdata();
        // Runs after initdata, so the mode and editability are set before the first row is
        // selected and filled. The rows come from the purchase order, so the bill stays unchanged.
        this.initDeliverEntry();
        this.getModel().setDataChanged(false);

    }

    /**
     * Any non-null "feedback" value turns feedback mode on: eligible rows are unlocked and
     * highlighted with "#FFFACD", and the confirm and return buttons show. Without it, rows are
     * locked and the feedback, refresh and close buttons show instead.
     */
    private void initdata() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        if (null != customParams.get("feedback")) {
            this.setEntryFieldsStatus(true, "#FFFACD");
            this.doFeedEnableBtn(true);
        } else {
            this.setEntryFieldsStatus(false, "#ffffff");
            this.doFeedEnableBtn(false);
        }

    }

    /**
     * Shows one toolbar group and hides the other, so for a given status exactly one of the two
     * groups is visible.
     */
    private void doFeedEnableBtn(Boolean status) {
        this.getView().setVisible(status, "bar_comfirmfeedback", "bar_returnfeedback", "advconbaritemap", "tb_del");
        this.getView().setVisible(!status, "bar_feedback", "bar_refresh", "bar_close");
    }

    /**
     * Only clicks on materialentry are handled, and a row of -1 falls back to the first row. The
     * delivery entry is rebuilt on each click rather than merged, so it only ever shows the
     * clicked row's plan.
     */
    public void entryRowClick(RowClickEvent evt) {
        IDataModel model = this.getModel();
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        int row = evt.getRow();
        if ("materialentry".equals(entryKey)) {
            if (row == -1) {
                row = 0;
            }
            // Cleared first so rows from the previously shown material row do not remain beside
            // the new ones.
            this.getModel().deleteEntryData("materialentry_deliver");
            String orderEntryId = (String)this.getModel().getValue("poentryid", row);
            setDeliverEntry(model, orderEntryId);
            // The copied delivery rows only mirror the purchase order, so they must not mark the
            // bill as modified.
            this.getModel().setDataChanged(false);
        }

    }

    /**
     * Copies the delivery plan of one purchase order entry into this bill's materialentry_deliver.
     * It changes nothing for a null id, no loaded order, no matching order entry or an empty plan.
     * Only the first loaded order and the first matching entry are used.
     */
    private void setDeliverEntry(IDataModel model, String orderEntryId) {
        if (null == orderEntryId) {
            return;
        }
        DynamicObject[] orderInfo = this.getOrderInfo(Collections.singleton(orderEntryId));
        if (null != orderInfo && orderInfo.length != 0) {
            DynamicObject order = orderInfo[0];
            DynamicObjectCollection orderEntries = order.getDynamicObjectCollection("materialentry");
            if (null != orderEntries && !orderEntries.isEmpty()) {
                // A loaded order can hold several material entries; this keeps only the one whose
                // poentryid equals the requested id.
                List<DynamicObject> thisEntry = orderEntries.stream().filter((e) -> {
                    return orderEntryId.equals(e.getString("poentryid"));
                }).collect(Collectors.toList());
                if (null != thisEntry && !thisEntry.isEmpty()) {
                    DynamicObjectCollection deliverEntries = thisEntry.get(0).getDynamicObjectCollection("materialentry_deliver");
                    if (null != deliverEntries && !deliverEntries.isEmpty()) {
                        // Only fields present in both delivery entries are copied. For example, if
                        // the plan has {planqty, plancomment, extra} and the order has {planqty,
                        // plancomment}, then extra keeps its new-row default.
                        Set<String> orderDeliverFields = this.getFields("pur_order", "materialentry_deliver");
                        Set<String> planDeliverFields = this.getFields("scp_chasing_plan", "materialentry_deliver");

                        for(int i = 0; i < deliverEntries.size(); ++i) {
                            DynamicObject odentry = deliverEntries.get(i);
                            // Each order delivery row appends one new plan row, and the returned
                            // index addresses the setValue calls below.
                            int index = model.createNewEntryRow("materialentry_deliver");

                            for (String field : planDeliverFields) {
                                if (orderDeliverFields.contains(field)) {
                                    model.setValue(field, odentry.get(field), index);
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Loads the orders containing any of the given entry ids, limited to the bill id and number,
     * the entry's poentryid and the delivery plan columns listed here.
     */
    private DynamicObject[] getOrderInfo(Set<String> poentryIds) {
        return BusinessDataServiceHelper.load("pur_order", "id,billno,materialentry.poentryid,materialentry_deliver.id,materialentry_deliver.seq, materialentry_deliver.chasedeliverdate, materialentry_deliver.plandeliverdate, materialentry_deliver.planunit, materialentry_deliver.planqty, materialentry_deliver.planbasicunit,materialentry_deliver.planbasicqty, materialentry_deliver.planaddress, materialentry_deliver.planlocation, materialentry_deliver.plancomment, materialentry_deliver.delentrycreator, materialentry_deliver.delentrycreatetime,materialentry_deliver.delentrymodifier, materialentry_deliver.delentrymodifytime, materialentry_deliver.planpoentryid, materialentry_deliver.planentryid, materialentry_deliver.planentryseq", new QFilter[]{new QFilter("materialentry.poentryid", "in", poentryIds)});
    }

    /**
     * Returns the field keys of the named entry, taken from the entity's cached metadata rather
     * than from stored data.
     */
    private Set<String> getFields(String mainEntityNumber, String entryKey) {
        MainEntityType mainEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(mainEntityNumber);
        Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
        EntityType entityType = allEntities.get(entryKey);
        return entityType.getFields().keySet();
    }

    /**
     * Only agreefeedback is checked here. Cancelling stops the operation, so the confirm step in
     * afterDoOperation then does not run.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch(operateKey) {
            case "agreefeedback":
                //反馈确认校验
                EntryGrid grid = this.getControl("materialentry");
                int[] selectRows = grid.getSelectRows();
                // Without a selected row there is nothing to confirm, so the operation is
                // cancelled with a tip.
                if (selectRows == null || selectRows.length == 0) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u4e2d\u5206\u5f55\u518d\u786e\u8ba4\u53cd\u9988\u3002", "ScpChasingPlanEditPlugin_1", "scm-scp-formplugin", new Object[0]));
                    return;
                }

                DynamicObjectCollection entrys = this.getModel().getEntryEntity("materialentry");

                String suppliercfmstatus;
                String purcfmstatus;
                Integer seq;
                Map<String, BigDecimal> chaseqtyMap = new HashMap<>(8);
                Map<String, BigDecimal> promiseqtyMap = new HashMap<>(8);
                Map<String, List<String>> seqMap = new HashMap<>(8);

                // Scans every row, not just the selected ones. promiseqty is summed per
                // originbillentryid, chaseqty keeps the value of the last row seen for that id,
                // and each row's seq is collected for the message.
                for(int i = 0; i < entrys.size(); ++i) {
                    DynamicObject entry = entrys.get(i);
                    // 校验：同一来源分录的确认到货数量之和不能大于追料数量
                    BigDecimal chaseqty = entry.getBigDecimal("chaseqty");
                    BigDecimal promiseqty = entry.getBigDecimal("promiseqty");
                    String originbillentryid = entry.getString("originbillentryid");
                    BigDecimal middlePromiseQty = promiseqtyMap.get(originbillentryid) == null ? BigDecimal.ZERO : promiseqtyMap.get(originbillentryid);
                    chaseqtyMap.put(originbillentryid, chaseqty);
                    promiseqtyMap.put(originbillentryid, middlePromiseQty.add(promiseqty));
                    // 为了提示更友好，记下seq 放在下面循环使用
					List<String> seqlist = seqMap.get(originbillentryid);
					if(seqlist == null)
					{
						seqlist = new ArrayList<>();
					}
					seq= entry.getInt("seq");
					seqlist.add(String.valueOf(seq));

					seqMap.put(originbillentryid, seqlist);
                }
				StringBuilder sbcheck= new StringBuilder();
				// Each source entry whose summed promise exceeds its chase quantity adds one line.
				// Example: seq 1 and 2 share source X with chaseqty 100 and promiseqty 60 and 50;
				// 110 > 100, so the line names rows "1,2". A sum equal to chaseqty passes.
				for(Map.Entry<String,BigDecimal> entry:chaseqtyMap.entrySet()){
					String originbillentryid = entry.getKey();
					BigDecimal chaseqty = entry.getValue();
					BigDecimal promiseqty = promiseqtyMap.get(originbillentryid) == null ? BigDecimal.ZERO :promiseqtyMap.get(originbillentryid);
					if(promiseqty.compareTo(chaseqty) > 0){
						List<String> list = seqMap.get(originbillentryid);
						String seqStr = "";
						if(list != null){
							seqStr = String.join(",",list);
						}
						sbcheck.append(ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u786e\u8ba4\u5230\u8d27\u6570\u91cf\u4e4b\u548c\u4e0d\u80fd\u8d85\u8fc7\u8ffd\u6599\u6570\u91cf\u3002",
								"ScpChasingPlanEditPlugin_2", "scm-scp-formplugin",
								new Object[] { seqStr })).append(System.lineSeparator());
					}
				}
				// Any overrun cancels the operation before the related-row check below runs.
				if(sbcheck.length() > 0){
					args.setCancel(true);
					this.getView().showTipNotification(sbcheck.toString());
					return ;
				}


                // poentryid values of the selected rows, used to find unselected rows tied to the
                // same order entry.
                Set<String> poentryids = this.getSelectRows(entrys, grid);
                StringBuilder sb = new StringBuilder();

                // Lists unselected rows with supplier status A or purchaser status C that share a
                // poentryid with a selected row. Rows in other statuses are not listed.
                for(int i = 0; i < entrys.size(); ++i) {
                    if (!contains(selectRows, i)) {
                        DynamicObject entry = entrys.get(i);
                        seq = entry.getInt("seq");
                        String poentryid = entry.getString("poentryid");
                        String pobillno = entry.getString("pobillno");
                        Integer poentryseq = entry.getInt("poentryseq");
                        suppliercfmstatus = entry.getString("suppliercfmstatus");
                        purcfmstatus = entry.getString("purcfmstatus");
                        if (("A".equals(suppliercfmstatus) || "C".equals(purcfmstatus)) && poentryids.contains(poentryid)) {
                            sb.append(ResManager.loadKDString("\u7b2c{0}\u884c\uff1a\u8ffd\u6599\u8ba1\u5212\u660e\u7ec6\u5173\u8054\u76f8\u540c\u8ba2\u5355\u884c\uff0c\u9700\u4e00\u8d77\u786e\u8ba4\u3002\uff08\u91c7\u8d2d\u8ba2\u5355\u7f16\u53f7\uff1a{1}\uff1b\u91c7\u8d2d\u8ba2\u5355\u884c\u53f7\uff1a{2}\uff09", "ScpChasingPlanEditPlugin_3", "scm-scp-formplugin", new Object[]{seq, pobillno, poentryseq})).append(System.lineSeparator());
                        }
                    }
                }

                // Cancels and asks instead. Yes returns to confirmCallBack as "comfirmfeedback",
                // which widens the selection and runs the confirm itself. With nothing listed, the
                // operation continues and afterDoOperation confirms the plain selection.
                if (sb.length() > 0) {
                    args.setCancel(true);
                    String title = ResManager.loadKDString("\u5173\u8054\u76f8\u540c\u8ba2\u5355\u5206\u5f55\u7684\u884c\u5c06\u81ea\u52a8\u4e00\u8d77\u786e\u8ba4\u3002", "ScpChasingPlanEditPlugin_4", "scm-scp-formplugin", new Object[0]);
                    this.getView().showConfirm(title, sb.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("comfirmfeedback", this));
                }
                break;
            default:
                break;
        }

    }

    /**
     * Linear scan; returns false for an empty array and true at the first equal element.
     */
    public static boolean contains(int[] array, int value) {
        for (int element : array) {
            if (element == value) {
                return true;
            }
        }

        return false;
    }

    /**
     * Collects the distinct poentryid values of the selected rows; the set is empty when nothing
     * is selected. Grid indexes are used directly as positions in entrys, so the two must be in
     * the same order.
     */
    public Set<String> getSelectRows(DynamicObjectCollection entrys, EntryGrid entryGrid) {
        Set<String> poentryids = new HashSet(8);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length != 0) {

            DynamicObject entry = null;

            for (int index : selectRows) {
                entry = entrys.get(index);
                poentryids.add(entry.getString("poentryid"));
            }

            return poentryids;
        } else {
            return poentryids;
        }
    }

    /**
     * The switch runs only for a non-null, successful result. The refresh after returnfeedback
     * runs whatever the outcome.
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (null != afterDoOperationEventArgs.getOperationResult() && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch(operateKey) {
                case "returnfeedback":
                    // Removing "focus" lets the next enabling pass in setEntryFieldsStatus move
                    // focus to the first editable cell again.
                    this.getPageCache().remove("focus");
                    this.getView().getFormShowParameter().getCustomParams().remove("feedback");
                    this.doFeedEnableBtn(false);
                    this.setEntryFieldsStatus(false, "#ffffff");
                    break;
                case "feedback":
                    // Storing the flag in the custom parameters keeps feedback mode through later
                    // initdata calls, such as the one after a row split.
                    this.getView().getFormShowParameter().getCustomParams().put("feedback", "feedback");
                    this.doFeedEnableBtn(true);
                    this.setEntryFieldsStatus(true, "#FFFACD");
                    break;
                case "agreefeedback":
                    EntryGrid grid = this.getControl("materialentry");
                    int[] selectRows = grid.getSelectRows();
                    // beforeDoOperation has already passed the checks for this selection, so the
                    // confirm runs on the rows as selected now.
                    this.executeConfirmFeedBack(selectRows, null);
                    break;
                default:
                    break;
            }
        }

        if ("returnfeedback".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Runs comfirmfeedback on the whole bill for the given row indexes. A null option is replaced
     * by a new one, and both runs receive the serialized selection and isStrict "false".
     */
    private void executeConfirmFeedBack(int[] selectRows, OperateOption option) {
        DynamicObject data = this.getModel().getDataEntity(true);
        ListSelectedRowCollection selectedRowCollection = this.buildSelectRows(data, selectRows);
        String listStr = SerializationUtils.toJsonString(selectedRowCollection);
        if (option == null) {
            option = OperateOption.create();
        }

        option.setVariableValue("bos_listselectedrowcollection", listStr);
        option.setVariableValue("isStrict", "false");
        // 先只做校验，校验通过后再正式执行
        OperateOption validateOption = option.copy();
        // Set on the copy only, so the real run that follows with option does not carry
        // onlyvalidate.
        validateOption.setVariableValue("onlyvalidate", "true");
        OperationResult operationResult = OperationServiceHelper.executeOperate("comfirmfeedback", "scp_chasing_plan", new DynamicObject[]{data}, validateOption);
        if (operationResult.isSuccess()) {
            // The real run's result decides; its failure is reported as a validation failure is.
            operationResult = OperationServiceHelper.executeOperate("comfirmfeedback", "scp_chasing_plan", new DynamicObject[]{data}, option);
        }
        // On success the form leaves feedback mode and reloads the bill from storage by its
        // primary key. The grid is then redrawn so it shows the statuses written by the operation.
        if (operationResult.isSuccess()) {
            this.getPageCache().remove("focus");
            this.getView().getFormShowParameter().getCustomParams().remove("feedback");
            this.doFeedEnableBtn(false);
            this.setEntryFieldsStatus(false, "#ffffff");
            BillModel model = (BillModel)this.getModel();
            model.load(model.getPKValue());
            this.getView().updateView("materialentry");
        } else {
            // On failure the operation message and every non-warning info go to sb, and infos
            // whose level equals Warning go to sbwarning. Each info is cast to OperateErrorInfo to
            // read its level.
            StringBuilder sb = new StringBuilder();
            StringBuilder sbwarning = new StringBuilder();
            String message = operationResult.getMessage();
            if (StringUtils.isNotBlank(message)) {
                sb.append(message);
            }

            for (IOperateInfo errorInfo : operationResult.getAllErrorOrValidateInfo()) {
                OperateErrorInfo operateErrorInfo = (OperateErrorInfo)errorInfo;
                ErrorLevel level = operateErrorInfo.getLevel();
                if (level.compareTo(ErrorLevel.Warning) == 0) {
                    sbwarning.append(errorInfo.getMessage()).append(System.lineSeparator());
                } else {
                    sb.append(errorInfo.getMessage()).append(System.lineSeparator());
                }
            }

            String title;
            // Warnings only: the user is asked, and Yes comes back as "warnagreefeedback" to rerun
            // with ignorewarn. The return skips initDeliverEntry on this path.
            if (sb.length() == 0 && sbwarning.length() > 0) {
                title = ResManager.loadKDString("\u6709\u8b66\u544a\u6d88\u606f\u9700\u8981\u60a8\u786e\u8ba4\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "ScpOrderEdit_10", "scm-scp-formplugin", new Object[0]);
                // The rows being confirmed, related rows included, become the selection that Yes confirms.
                ((EntryGrid)this.getControl("materialentry")).selectRows(selectRows);
                this.getView().showConfirm(title, sbwarning.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("warnagreefeedback", this));
                return;
            } else if (sb.length() > 0) {
                this.getView().getFormShowParameter().getCustomParams().remove("feedback");
                this.doFeedEnableBtn(false);
                this.setEntryFieldsStatus(false, "#ffffff");
                sb.append(sbwarning);
                this.getView().updateView("materialentry");
                this.getView().showTipNotification(sb.toString());
            }
        }
        // This runs on the success and error paths, reselecting the first row and rebuilding its
        // delivery plan; the warnings confirm keeps the rows to confirm selected until it is answered.
        this.initDeliverEntry();
    }

    /**
     * Selects the first grid row and rebuilds the delivery entry from that row's poentryid, as a
     * click on row 0 would, so the lower entry matches the selection.
     */
    private void initDeliverEntry() {
        EntryGrid grid = this.getControl("materialentry");
        grid.selectRows(0, true);
        this.getModel().deleteEntryData("materialentry_deliver");
        String orderEntryId = (String)this.getModel().getValue("poentryid", 0);
        setDeliverEntry(this.getModel(), orderEntryId);
    }

    /**
     * Builds one selected-row record per index, with the bill number and id from the bill and the
     * entry id from that material row. Each index must be a valid row position.
     */
    private ListSelectedRowCollection buildSelectRows(DynamicObject data, int[] selectRows) {
        DynamicObjectCollection entrydata = this.getModel().getEntryEntity("materialentry");
        ListSelectedRowCollection selectedRowCollection = new ListSelectedRowCollection();

        for (int i : selectRows) {
            DynamicObject dynamicObject = entrydata.get(i);
            ListSelectedRow listSelectedRow = new ListSelectedRow();
            listSelectedRow.setEntryEntityKey("materialentry");
            listSelectedRow.setBillNo(data.getString("billno"));
            listSelectedRow.setEntryPrimaryKeyValue(dynamicObject.getLong("id"));
            listSelectedRow.setPrimaryKeyValue(data.getLong("id"));
            listSelectedRow.setSelected(true);
            selectedRowCollection.add(listSelectedRow);
        }

        return selectedRowCollection;
    }

    /**
     * Anything but Yes leaves the form unchanged. The selection is read from the grid when the
     * dialog closes, not when it opened.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (!MessageBoxResult.Yes.name().equals(result.name())) {
            return;
        }
        DynamicObject data = this.getModel().getDataEntity(true);
        EntryGrid grid = this.getControl("materialentry");
        int[] selectRows = grid.getSelectRows();
        switch(messageBoxClosedEvent.getCallBackId()) {
            case "warnagreefeedback":
                ListSelectedRowCollection selectedRowCollection = this.buildSelectRows(data, selectRows);
                String listStr = SerializationUtils.toJsonString(selectedRowCollection);
                // A fresh option that ignores warnings and sets ishasright. executeConfirmFeedBack
                // then adds the row list and isStrict from the same selection before both runs.
                OperateOption option = OperateOption.create();
                option.setVariableValue("bos_listselectedrowcollection", listStr);
                option.setVariableValue("isStrict", "false");
                option.setVariableValue("ishasright", "true");
                option.setVariableValue("ignorewarn", "true");
                this.executeConfirmFeedBack(selectRows, option);
                return;
            case "comfirmfeedback":
                DynamicObjectCollection entrys = this.getModel().getEntryEntity("materialentry");
                Set<String> poentryids = this.getSelectRows(entrys, grid);
                Set<Integer> canSelect = new HashSet(8);

                // 关联相同订单行的分录一起确认
                for(int i = 0; i < entrys.size(); ++i) {
                    // Selected rows are always kept, and unselected rows join when they share a
                    // selected row's poentryid. Example: rows 0 and 2 share P and only 0 is
                    // selected, giving {0, 2}. Unlike beforeDoOperation, status is not checked
                    // here.
                    if (!contains(selectRows, i)) {
                        DynamicObject entry = entrys.get(i);
                        String poentryid = entry.getString("poentryid");
                        if (poentryids.contains(poentryid)) {
                            canSelect.add(i);
                        }
                    } else {
                        canSelect.add(i);
                    }
                }

                int[] select = canSelect.stream().mapToInt(Integer::intValue).toArray();
                // Stores the bill as currently edited before the confirm operation runs on the
                // same data object.
                SaveServiceHelper.save(new DynamicObject[]{data});
                this.executeConfirmFeedBack(select, null);
                break;
            default:
                break;
        }

    }

    /**
     * Only bill opens are checked. The bill must exist under the business partner filter, narrowed
     * to the given id when there is one; otherwise opening is cancelled with a message. Without an
     * id, at least one plan passing the partner filter must exist.
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        if (formShowParameter instanceof BillShowParameter) {
            Object pkId = ((BillShowParameter)formShowParameter).getPkId();
            List<QFilter> qFilters = new ArrayList(8);
            qFilters.add(BizPartnerUtil.assembleQFilterBizPartner());
            if (pkId != null) {
                // The primary key is taken through its string form and parsed as a long.
                qFilters.add(new QFilter("id", "=", Long.parseLong(pkId.toString())));
            }

            boolean isExists = QueryServiceHelper.exists("scp_chasing_plan", qFilters.toArray(new QFilter[0]));
            if (!isExists) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("\u6570\u636e\u4e0d\u5b58\u5728\u6216\u4e0d\u6ee1\u8db3\u5904\u7406\u6761\u4ef6\u3002", "ScpProblemNoticeEdit_1", "scm-scp-formplugin", new Object[0]));
            }
        }

    }

    /**
     * Rows with supplier status other than A and purchaser status other than C always have the
     * four promise fields locked; other rows follow status. Colours are applied only when status
     * is true, so locking leaves earlier styles as they were. index tracks the first eligible row,
     * with MAX_VALUE meaning none.
     */
    private void setEntryFieldsStatus(boolean status, String color) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("materialentry");
        AbstractGrid grid = this.getView().getControl("materialentry");
        int index = Integer.MAX_VALUE;

        for(int i = 0; i < entryCol.size(); ++i) {
            DynamicObject row = entryCol.get(i);
            String suppliercfmstatus = row.getString("suppliercfmstatus");
            String purcfmstatus = row.getString("purcfmstatus");
            if (!"A".equals(suppliercfmstatus) && !"C".equals(purcfmstatus)) {
                this.getView().setEnable(false, i, "promiseqty", "promisedate", "estimateddeliverydate", "supplierremark");
            } else {
                this.getView().setEnable(status, i, "promiseqty", "promisedate", "estimateddeliverydate", "supplierremark");
                if (index >= i) {
                    index = i;
                }

                if (status) {
                    // A new style list per eligible row, holding its four cells, is sent to the
                    // grid before the next row.
                    ArrayList<CellStyle> csList = new ArrayList(1024);
                    this.setEntryFieldColor(csList, "promiseqty", i, color);
                    this.setEntryFieldColor(csList, "promisedate", i, color);
                    this.setEntryFieldColor(csList, "estimateddeliverydate", i, color);
                    this.setEntryFieldColor(csList, "supplierremark", i, color);
                    grid.setCellStyle(csList);
                }
            }
        }

        IPageCache pageCache = this.getPageCache();
        // Focus moves only when enabling, when an eligible row exists and when "focus" is absent
        // from the page cache. Example: rows 1 and 3 eligible gives index 1, so promiseqty of row
        // 1 gets focus.
        if (index < entryCol.size() && status && null == pageCache.get("focus")) {
            grid.focusCell(index, "promiseqty");
        }

    }

    /**
     * One style colours one cell, identified by field key and row, and is appended for a later
     * setCellStyle call.
     */
    private void setEntryFieldColor(List<CellStyle> csList, String field, int i, String color) {
        CellStyle cs = new CellStyle();
        cs.setBackColor(color);
        cs.setFieldKey(field);
        cs.setRow(i);
        csList.add(cs);
    }

    /**
     * splitRowField and opKeyField are both "splitrow": the same key names the listened toolbar
     * item and the operation matched in itemClick.
     */
    public void initConfig() {
        this.setSplitRowField("splitrow");
        this.setAdvContoolBarApField("advcontoolbarap");
        this.setOpKeyField("splitrow");
        this.setEntityEntryField("materialentry");
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("materialentry");
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }

        // initConfig must run before addItemClickListeners, which reads the toolbar keys it sets.
        this.initConfig();
        this.addItemClickListeners(this.advContoolBarApField, this.splitRowField);
    }

    /**
     * Only the split operation key is handled; other clicks go no further than the superclass.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getOperationKey();
        if (this.opKeyField.equals(operationKey)) {
            EntryGrid grid = this.getView().getControl(this.entityEntryField);
            int[] selectRows = grid.getSelectRows();
            // Splitting needs exactly one selected row; zero or several selected rows only show a
            // tip.
            if (selectRows.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u4e2d\u4e00\u884c\u518d\u8fdb\u884c\u64cd\u4f5c\u3002", "ScpChasingPlanSplitRowClickBillPlugin_1", "scm-scp-formplugin", new Object[0]));
            } else {
                DynamicObjectCollection entrydatas = this.getModel().getEntryEntity("materialentry");
                DynamicObject row = entrydatas.get(selectRows[0]);
                String suppliercfmstatus = row.getString("suppliercfmstatus");
                String purcfmstatus = row.getString("purcfmstatus");
                // Uses the same status rule that unlocks rows for feedback, so only rows open to
                // feedback can be split.
                if (!"A".equals(suppliercfmstatus) && !"C".equals(purcfmstatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u53ea\u6709\u786e\u8ba4\u72b6\u6001=\u5f85\u786e\u8ba4\u6216\u8005\u4f01\u4e1a\u786e\u8ba4\u72b6\u6001=\u5df2\u6253\u56de\u7684\u6570\u636e\uff0c\u624d\u5141\u8bb8\u64cd\u4f5c\u3002", "ScpChasingPlanSplitRowClickBillPlugin_2", "scm-scp-formplugin", new Object[0]));
                } else {
                    // Opens pbd_splitrow_param modally with the bill key, entry key, row index and
                    // page id. closedCallBack expects billkey, entrykey, selectrowindex,
                    // createtype and rowcount back under "splitrowbtnok".
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    Map<String, Object> param = new HashMap(3);
                    param.put("billkey", this.getModel().getDataEntityType().getName());
                    param.put("entrykey", this.entityEntryField);
                    param.put("selectrowindex", selectRows[0]);
                    param.put("pageId", this.getView().getPageId());
                    formShowParameter.setCustomParam("param", param);
                    formShowParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "splitrowbtnok"));
                    formShowParameter.setFormId("pbd_splitrow_param");
                    this.getView().showForm(formShowParameter);
                }
            }
        }
    }

    /**
     * Null return data means the split form closed without a result. rowcount must be 2 to 1000
     * inclusive: 1 and 1001 are rejected, 2 and 1000 pass.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch(actionId) {
            case "splitrowbtnok":
                Map<String, Object> selectReturnData = (Map)closedCallBackEvent.getReturnData();
                if (null == selectReturnData) {
                    return;
                }

                String billKey = String.valueOf(selectReturnData.get("billkey"));
                String entryKey = String.valueOf(selectReturnData.get("entrykey"));
                Integer selectRowIndex = (Integer)selectReturnData.get("selectrowindex");
                String createtype = String.valueOf(selectReturnData.get("createtype"));
                Integer rowCount = (Integer)selectReturnData.get("rowcount");
                if (rowCount <= 1 || rowCount > 1000) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u62c6\u5206\u884c\u6570\u5fc5\u987b\u4e3a2\u52301000\u884c\u3002", "AbstractSplitRowClickBillPlugin_4", "scm-common", new Object[0]));
                    return;
                }

                try {
                    IDataModel model = this.getModel();
                    DynamicObject dataEntity = model.getDataEntity(true);
                    // Paired with endInit in the finally block, so the model leaves init state
                    // even if the split throws.
                    model.beginInit();
                    SplitRowServiceHelper.spiltEntryRow(billKey, entryKey, selectRowIndex, createtype, rowCount, dataEntity);
                } catch (Exception e1) {
                    log.error(e1);
                    this.getView().showErrorNotification(e1.getMessage());
                } finally {
                    this.getModel().endInit();
                    this.getView().updateView(entryKey);
                    this.getView().getFormShowParameter().getCustomParams().put("feedback", "feedback");
                    initdata();
                }
                break;
            default:
                break;
        }

    }

    /**
     * @param splitRowField
     *            分录拆行操作按钮标识
     */
    public void setSplitRowField(String splitRowField) {
        this.splitRowField = splitRowField;
    }

    /**
     * @param opKeyField
     *            拆行操作标识,默认物料明细拆行标识: splitrow
     */
    public void setOpKeyField(String opKeyField) {
        this.opKeyField = opKeyField;
    }

    /**
     * Key of the toolbar whose item clicks registerListener subscribes to.
     */
    public void setAdvContoolBarApField(String advContoolBarApField) {
        this.advContoolBarApField = advContoolBarApField;
    }

    /**
     * Entry key whose grid selection itemClick reads and passes to the split form.
     */
    public void setEntityEntryField(String entityEntryField) {
        this.entityEntryField = entityEntryField;
    }


}
