/*
 * Helpers for the supplier-side purchase order form, used to jump from selected orders to their
 * downstream bills. trackDown asks the BOTP tracker for every target bill linked to the given
 * order keys and picks the set for one target entity based on the operation key. It then
 * re-queries that entity to keep only the ids that still match its filter. The surviving ids go to
 * ScpSaloutStockFormHelper, which builds the list or single-bill form that the view then opens. If
 * either step yields nothing, the user gets a tip instead.
 */
package kd.scm.scp.formplugin.formhelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * @Description 采购订单相关逻辑方法
 */
public class ScpOrderFormHelper {

    /**
     * 联查下游单据
     * 
     * @param view 视图
     * @param operateKey 操作key
     * @param pksList 采购订单主键list
     */
    public static void trackDown(IFormView view, String operateKey, List<Long> pksList) {
        // pksList must not be null, since toArray is called on it directly. The tracker result is
        // keyed by target entity number, and one lookup serves whichever case below runs.
        Map<String, HashSet<Long>> findTargetBills =
            BFTrackerServiceHelper.findTargetBills("scp_order", pksList.toArray(new Long[0]));
        switch (operateKey) {
            case "saltrackdown": {
                // A missing map, a missing entry and an empty set are all treated the same: the
                // user is told there is no linked data.
                Set<Long> valuesal = findTargetBills == null ? null : findTargetBills.get("scp_saloutstock");
                if (valuesal == null || valuesal.size() == 0) {
                    view.showTipNotification(
                        ResManager.loadKDString("没有关联数据。", "ScpOrderFormHelper_1", "scm-scp-formplugin", new Object[0]));
                    return;
                }
                QFilter qf = new QFilter("id", "in", valuesal);
                // The tracker ids are narrowed by tarbilltype "1", so the list can shrink. For
                // example, tracker ids {101, 102} where only 101 matches give pkIds [101], and a
                // single bill then opens.
                qf.and("tarbilltype", "=", "1");
                List<Long> pkIds = new ArrayList<>(8);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("ScpOrderFormHelper_SalQuery2",
                    "scp_saloutstock", "id", new QFilter[] {qf}, "id")) {
                    // The query selects only id and sorts by id, so the ids are passed on in
                    // ascending order. The DataSet is closed by try-with-resources even if
                    // iteration fails.
                    dataSet.forEach(row -> pkIds.add(row.getLong("id")));
                }

                // This second empty check catches the case where the tracker found links but none
                // pass the tarbilltype filter.
                if (CollectionUtils.isEmpty(pkIds)) {
                    view.showTipNotification(
                        ResManager.loadKDString("没有关联数据。", "ScpOrderFormHelper_1", "scm-scp-formplugin", new Object[0]));
                    return;
                }
                // 复用ScpSaloutStockFormHelper的方法
                view.showForm(ScpSaloutStockFormHelper.getShowParam(pkIds));
                break;
            }
            case "acceptapplytrackdown": {
                Set<Long> value = findTargetBills == null ? null : findTargetBills.get("scp_accept_apply");
                if (value == null || value.size() == 0) {
                    view.showTipNotification(
                        ResManager.loadKDString("没有关联数据。", "ScpOrderFormHelper_1", "scm-scp-formplugin", new Object[0]));
                    return;
                }
                QFilter qf = new QFilter("id", "in", value);
                // This case uses the same pattern as saltrackdown but filters scp_accept_apply by
                // tarbilltype "2".
                qf.and("tarbilltype", "=", "2");
                List<Long> pkIds = new ArrayList<>(8);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("ScpOrderFormHelper_SalQuery1", "scp_accept_apply",
                    "id", new QFilter[] {qf}, "id")) {
                    dataSet.forEach(row -> pkIds.add(row.getLong("id")));
                }

                if (CollectionUtils.isEmpty(pkIds)) {
                    view.showTipNotification(
                        ResManager.loadKDString("没有关联数据。", "ScpOrderFormHelper_1", "scm-scp-formplugin", new Object[0]));
                    return;
                }
                // 复用ScpSaloutStockFormHelper的方法
                view.showForm(ScpSaloutStockFormHelper.getShowAcceptApplyParam(pkIds, "scp_accept_apply"));
                break;
            }
            case "deliverytrackdown": {
                // 正向联查
                Set<Long> valuedelivery = findTargetBills == null ? null : findTargetBills.get("scp_scheduledelivery");
                if (valuedelivery == null || valuedelivery.size() == 0) {
                    view.showTipNotification(
                        ResManager.loadKDString("没有关联数据。", "ScpOrderFormHelper_1", "scm-scp-formplugin", new Object[0]));
                    return;
                }
                // Unlike the other two cases, there is no tarbilltype condition here. Every
                // tracked schedule-delivery id that the query still returns is kept.
                QFilter qfdelivery = new QFilter("id", "in", valuedelivery);
                List<Long> pkIddelivery = new ArrayList<>(8);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("ScpOrderFormHelper_SalQuery2",
                    "scp_scheduledelivery", "id", new QFilter[] {qfdelivery}, "id")) {
                    dataSet.forEach(row -> pkIddelivery.add(row.getLong("id")));
                }

                if (CollectionUtils.isEmpty(pkIddelivery)) {
                    view.showTipNotification(
                        ResManager.loadKDString("没有关联数据。", "ScpOrderFormHelper_1", "scm-scp-formplugin", new Object[0]));
                    return;
                }
                // 复用ScpSaloutStockFormHelper的方法
                FormShowParameter formShowParameter =
                    ScpSaloutStockFormHelper.getShowAcceptApplyParam(pkIddelivery, "scp_scheduledelivery");
                view.showForm(formShowParameter);
                break;
            }
            // Any other operation key does nothing and shows no tip.
            default:
                break;
        }
    }
}
