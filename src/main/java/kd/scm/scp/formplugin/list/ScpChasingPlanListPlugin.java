/*
 * List plugin for the chasing-plan list that guards and follows up the feedback operation. Before
 * the operation runs, it cancels feedback unless at most one row is selected. After a successful
 * run, it opens the first successful bill in edit mode and flags the form as being in feedback.
 */
package kd.scm.scp.formplugin.list;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.util.BillFormUtil;
import kd.scm.scp.formplugin.ScpCoreListPlugin;

public class ScpChasingPlanListPlugin extends ScpCoreListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The event source is cast to AbstractOperate to read the operation key. Only "feedback"
        // is handled here; other keys fall through to the parent's behaviour.
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "feedback":
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
                // A null key array or more than one selected row cancels the operation. An empty
                // array is not caught by this check.
                if (primaryKeyValues == null || primaryKeyValues.length > 1) {
                    getView().showTipNotification(ResManager.loadKDString("一次只能选择单个追料计划反馈。",
                            "ScpChasingPlanListPlugin_1", "scm-scp-formplugin", new Object[0]));
                    // Cancelling here stops the operation, so afterDoOperation sees no successful
                    // feedback from a rejected selection.
                    args.setCancel(true);
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "feedback":
                // Nothing opens when there is no result or the operation failed.
                if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
                    break;
                }
                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                if (CollectionUtils.isEmpty(successPkIds)) {
                    break;
                }
                // Only the first successful key is used. It is cast to Long, so the plan's primary
                // key must be a Long or a ClassCastException follows.
                Object primaryId = args.getOperationResult().getSuccessPkIds().get(0);
                Map<String, Object> params = new HashMap<String, Object>(8);
                // The "feedback" custom parameter is handed to the opened scp_chasing_plan form
                // through the param map, and that form opens in EDIT status in a new main tab.
                params.put("feedback", "feedback");
                getView().showForm(BillFormUtil.assembleShowBillFormParam("scp_chasing_plan", ShowType.MainNewTabPage, OperationStatus.EDIT, (Long)primaryId, params, null));
                break;
        }
    }
}
