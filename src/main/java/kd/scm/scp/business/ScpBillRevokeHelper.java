/*
 * Revokes the current stage of bills selected in a list. It reads each bill's status, sends
 * audited ("C") bills through the unaudit operation and submitted ("B") bills through unsubmit,
 * and reports any other status as a draft that needs no revoking. The outcomes of both platform
 * operations are merged into one OperationResult. Its success flag is true only when no error or
 * validation message was collected from any source.
 */
package kd.scm.scp.business;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * @Description 列表撤销发货：已审核的反审核，已提交的撤销提交
 */
public final class ScpBillRevokeHelper {

    private ScpBillRevokeHelper() {
    }

    /**
     * 撤销所选单据当前所处的阶段
     *
     * @param pks 单据主键
     * @param entityNumber 单据标识
     * @return 合并后的操作结果，未选择单据时为 null
     */
    public static OperationResult revokeListBill(Object[] pks, String entityNumber) {
        // An empty selection returns null rather than an empty result, so callers must check for
        // null before reading it.
        if (pks == null || pks.length == 0) {
            return null;
        }
        OperationResult result = new OperationResult();
        List<Object> unauditIds = new ArrayList<>(pks.length);
        List<Object> unsubmitIds = new ArrayList<>(pks.length);
        // Status comes from a plain query. Keys in pks that match no bill are passed over without
        // producing either an id or an error.
        for (DynamicObject bill : QueryServiceHelper.query(entityNumber, "id,billno,billstatus",
            new QFilter[] {new QFilter("id", "in", pks)})) {
            String billstatus = bill.getString("billstatus");
            if ("C".equals(billstatus)) {
                unauditIds.add(bill.getLong("id"));
            } else if ("B".equals(billstatus)) {
                unsubmitIds.add(bill.getLong("id"));
            } else {
                result.addErrorInfo(new OperateErrorInfo(ResManager.loadKDString("单据“{0}”为暂存状态，无需撤销。",
                    "ScpBillRevokeHelper_0", "scm-scp-formplugin", bill.getString("billno")), ErrorLevel.Error,
                    bill.getLong("id")));
            }
        }
        // Unaudit runs before unsubmit. Each call is skipped when its id list is empty, so a
        // selection made up only of drafts runs no operation at all.
        execute(result, "unaudit", entityNumber, unauditIds);
        execute(result, "unsubmit", entityNumber, unsubmitIds);
        // The merged errors include the draft-status messages added above. One draft among
        // otherwise successful bills therefore still marks the whole result unsuccessful.
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }

    /**
     * Runs one platform operation on a batch of ids. It folds the operation's successful pks and
     * its error or validation messages into the shared result, casting each message to
     * OperateErrorInfo.
     */
    private static void execute(OperationResult result, String operateKey, String entityNumber, List<Object> ids) {
        if (ids.isEmpty()) {
            return;
        }
        OperationResult opResult =
            OperationServiceHelper.executeOperate(operateKey, entityNumber, ids.toArray(), OperateOption.create());
        result.getSuccessPkIds().addAll(opResult.getSuccessPkIds());
        for (IOperateInfo info : opResult.getAllErrorOrValidateInfo()) {
            result.addErrorInfo((OperateErrorInfo) info);
        }
    }
}
