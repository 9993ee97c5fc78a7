/*
 * Drives the claim bill form in two modes: a normal view and a claim-handling mode flagged by the
 * custom parameter claim. preOpenForm blocks opening a bill unless an scp_claim record matches the
 * current business partner filter and the requested id. afterBindData reads the flag and calls
 * init, which switches modes and buttons and, on entry, clears the attachment panel and appends an
 * empty claimentity row. A successful submitclaimexe fills that last row, sets cfmstatus and
 * saves, and then init(false) and a refresh leave claim mode.
 */
package kd.scm.scp.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 申索单动态表单插件
 */
public final class ScpClaimEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //有申索参数时进入申索处理界面，否则显示普通按钮
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        boolean status;
        // Only the presence of the key matters, not its value; init(true) writes it and
        // init(false) removes it, so the mode chosen here follows the last init call.
        if (null != customParams.get("claim")) {
            status = true;
        } else {
            status = false;
        }
        init(status);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // Show parameters of other types open without this check.
        if (formShowParameter instanceof BillShowParameter) {
            Object pkId = ((BillShowParameter) formShowParameter).getPkId();
            List<QFilter> qFilters = new ArrayList<>(8);
            // 登陆人是否是单据的供应商
            QFilter bizFilters = BizPartnerUtil.assembleQFilterBizPartner();
            qFilters.add(bizFilters);
            // 表单Id条件
            if (pkId != null) {
                qFilters.add(new QFilter("id", "=", Long.parseLong(pkId.toString())));
            }
            Boolean isExists = QueryServiceHelper.exists("scp_claim", qFilters.toArray(new QFilter[0]));
            if (!isExists) {
                // Cancelling here stops the form from opening and shows the message instead.
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("数据不存在或不满足处理条件。",
                        "ScpClaimEdit_1", "scm-scp-formplugin",
                        new Object[0]));
            }
        }
    }

    private void init(Boolean status) {
        //隐藏显示
        if (status) {
            //清空附件
            AttachmentPanel attachmentPanel = this.getView().getControl("claimattr");
            List<Map<String, Object>> attachments = attachmentPanel.getAttachmentData();
            for (Map<String, Object> atta : attachments) {
                attachmentPanel.remove(atta);
            }

            //追加一行空的申索分录
            getModel().createNewEntryRow("claimentity");
            // Storing the flag lets afterBindData re-enter claim mode whenever the data is bound
            // again on this page.
            this.getView().getFormShowParameter().getCustomParams().put("claim", "claim");
        } else {
            // Removing the flag before the refresh invoked in afterDoOperation makes the rebind
            // come back in normal mode.
            this.getView().getFormShowParameter().getCustomParams().remove("claim");
        }
        // setVisiable and doFeedEnableBtn receive the same status, so fields and buttons switch
        // together.
        setVisiable(status);
        doFeedEnableBtn(status);
    }

    private void doFeedEnableBtn(Boolean status) {
        // The two sets are mutually exclusive: true shows only bar_submitclaimexe and
        // bar_returnclaimexe, and false shows only the six normal buttons.
        this.getView().setVisible(status, "bar_submitclaimexe",
                "bar_returnclaimexe");
        this.getView().setVisible(!status, "bar_agreecfm", "bar_claimexe", "bar_historyversion", "bar_print",
                "bar_refresh", "bar_close");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 单据动作后处理
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        DynamicObject dataEntity = getModel().getDataEntity(true);

        // 操作成功
        if (null != afterDoOperationEventArgs.getOperationResult()
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operateKey) {
                // The save runs before leaving claim mode, so it writes to the entry row that
                // init(true) appended on claimexe.
                case "submitclaimexe":
                    //处理：1.修改状态；2.插入申索历史数据
                    submitclaimexe();
                    //退出申索处理界面
                    init(false);
                    break;
                case "returnclaimexe":
                    //退出申索处理界面
                    init(false);
                    break;
                case "claimexe":
                    //进入申索处理界面
                    init(true);
                    break;
                case "historyversion":
                    //打开同单据编号的历史版本列表
                    Map<String, Object> params = new HashMap<>(8);
                    String billno = dataEntity.getString("billno");
                    params.put("billno", billno);
                    ListShowParameter listParam =
                            BillFormUtil.assembleShowListFormParam("scp_claim", params, null);
                    this.getView().showForm(listParam);
                    break;
                default:
                    break;
            }
            // Only the two exit paths reload the bill; claimexe and historyversion keep the
            // current view.
            if ("returnclaimexe".equals(operateKey) || "submitclaimexe".equals(operateKey)) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 提交申索执行
     */
    private void submitclaimexe() {

        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection claimentity = dataEntity.getDynamicObjectCollection("claimentity");
        // Targets the last claimentity row, the one init(true) appended; with three rows the index
        // is 2.
        int newRowIndex = claimentity.getRowCount() - 1;
        //申索说明
        String claimstatement = dataEntity.getString("claimstatement");
        //获取界面的附件
        AttachmentPanel attachmentPanel = this.getView().getControl("claimattr");
        List<Map<String, Object>> attachments = attachmentPanel.getAttachmentData();
        //获取提交的附件列表
        List<DynamicObject> saveTempAttachments =
                AttachmentFieldServiceHelper.saveAttachments("scp_claim", this.getView().getPageId(), attachments);
        for (DynamicObject dy : saveTempAttachments) {
            Object pkValue = dy.getPkValue();
            Map<String, Object> attachmentField = new HashMap<>();
            attachmentField.put("PkId", pkValue);
            attachmentField.put("PageId", this.getView().getPageId());
            AttachmentFieldServiceHelper.saveTempAttachments(SerializationUtils.toJsonString(attachmentField));
        }

        DynamicObjectCollection attaFieldColl =
                claimentity.get(newRowIndex).getDynamicObjectCollection("claimattachment");

        for (DynamicObject tempAtta : saveTempAttachments) {
            // Each saved attachment is wrapped in a new element of the row's claimattachment
            // collection, with fbasedataId pointing at it.
            DynamicObject tempAttaFieldObj = new DynamicObject(attaFieldColl.getDynamicObjectType());
            tempAttaFieldObj.set("fbasedataId", tempAtta);
            attaFieldColl.add(tempAttaFieldObj);
        }

        claimentity.get(newRowIndex).set("claimattachment", attaFieldColl);
        claimentity.get(newRowIndex).set("claimexplain", claimstatement);
        claimentity.get(newRowIndex).set("claimant_id", RequestContext.get().getCurrUserId());
        claimentity.get(newRowIndex).set("claimanttime", TimeServiceHelper.now());

        //设置确认状态
        dataEntity.set("cfmstatus", "G");
        // Saves the whole bill in one call, including the filled claim row and the new cfmstatus
        // value; the refresh invoked afterwards reloads it.
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
    }

    private void setVisiable(boolean status) {
        this.getView().setVisible(status, "fs_claiminfo");
        this.getView().setVisible(status, "claimattr");
    }

}
