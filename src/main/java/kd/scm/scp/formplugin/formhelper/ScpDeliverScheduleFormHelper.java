/*
 * Builds form parameters for shipping from delivery schedules. getUnLockEntry drops entries that
 * already have a lock record. getShowFormParameter loads the schedules holding the given entries,
 * hands them to ScpDeliveryScheduleHelper.executeDeliver with the entry ids as text, and opens the
 * delivery bills it returns. A failed delivery stops with a business exception carrying the
 * helper's message.
 */
package kd.scm.scp.formplugin.formhelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.scp.business.ScpDeliveryScheduleHelper;

/**
 * @Description 交货计划发货相关的界面方法
 */
public final class ScpDeliverScheduleFormHelper {

    private ScpDeliverScheduleFormHelper() {
    }

    /**
     * 查看关联发货单：单张打开单据，多张打开列表
     */
    public static FormShowParameter assembleShowParameter(List<Long> salOutStockIds) {
        // Delegates to ScpSaloutStockFormHelper.getShowParam.
        return ScpSaloutStockFormHelper.getShowParam(salOutStockIds);
    }

    /**
     * 未被发货锁定的分录，保持传入顺序
     */
    public static List<Long> getUnLockEntry(List<Long> entryIds) {
        Set<Long> locked = new HashSet<>(16);
        for (DynamicObject lock : QueryServiceHelper.query(ScpDeliveryScheduleHelper.LOCK, "entryid",
            new QFilter[] {new QFilter("entryid", "in", entryIds)})) {
            locked.add(lock.getLong("entryid"));
        }
        List<Long> unLocked = new ArrayList<>(entryIds.size());
        // The loop walks the input list rather than the lock set, so order and duplicates from the
        // input are kept.
        for (Long entryId : entryIds) {
            if (!locked.contains(entryId)) {
                unLocked.add(entryId);
            }
        }
        return unLocked;
    }

    /**
     * 手工发货：为这些分录生成暂存发货单并返回其打开参数
     */
    public static FormShowParameter getShowFormParameter(List<Long> entryIds) {
        DynamicObject[] bills = BusinessDataServiceHelper.load("scp_scheduledelivery", "id,billno,billstatus,materialentry",
            new QFilter[] {new QFilter("materialentry.id", "in", entryIds)});
        Set<String> ids = new HashSet<>(entryIds.size());
        for (Long entryId : entryIds) {
            // executeDeliver takes entry ids as strings, so each Long is passed as its text.
            ids.add(String.valueOf(entryId));
        }
        Map<String, Object> result = ScpDeliveryScheduleHelper.executeDeliver(bills, ids);
        // On failure no form parameter is built.
        if (!(Boolean) result.get("succed")) {
            throw new KDBizException((String) result.get("message"));
        }
        List<Object> data = (List<Object>) result.get("data");
        FormShowParameter parameter;
        // A single bill opens directly in edit mode; any other count, none included, opens the
        // delivery list filtered to the returned ids.
        if (data.size() == 1) {
            BillShowParameter billParameter = new BillShowParameter();
            billParameter.setFormId("scp_saloutstock");
            billParameter.setPkId(data.get(0));
            billParameter.setBillStatus(BillOperationStatus.EDIT);
            parameter = billParameter;
        } else {
            ListShowParameter listParameter = new ListShowParameter();
            listParameter.setBillFormId("scp_saloutstock");
            listParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", data));
            parameter = listParameter;
        }
        // Both the bill and the list open in a new main tab.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }
}
