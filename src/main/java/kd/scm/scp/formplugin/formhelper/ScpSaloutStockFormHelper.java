/*
 * Builds the FormShowParameter used to open downstream bills found by tracking. One id opens that
 * bill in view mode, and several ids open a list filtered to exactly those ids. Both open in a new
 * main tab. getShowParam is the scp_saloutstock shortcut for the general method.
 */
package kd.scm.scp.formplugin.formhelper;

import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 出库单相关逻辑方法
 */
@SdkDeprecated
public final class ScpSaloutStockFormHelper {

    /**
     * 设置scp_saloutstock单据的跳转参数
     * 
     * @param salOutStockBillIds 下游单据的pkIds
     * @return formShowParameter
     */
    public static FormShowParameter getShowParam(List<Long> salOutStockBillIds) {
        // Delegates with a fixed entity key, so its behaviour matches the general method.
        return ScpSaloutStockFormHelper.getShowAcceptApplyParam(salOutStockBillIds, "scp_saloutstock");
    }
    
    /**
     * 设置指定单据的跳转参数：多条打开列表，单条打开单据
     * 
     * @param salOutStockBillIds 下游单据的pkIds
     * @param entityKey 单据标识
     * @return formShowParameter
     */
    public static FormShowParameter getShowAcceptApplyParam(List<Long> salOutStockBillIds, String entityKey) {
        FormShowParameter formShowParameter = null;
        // Null or empty input returns null rather than a parameter, so callers must check for
        // empty input before passing the result to showForm.
        if (salOutStockBillIds == null || salOutStockBillIds.isEmpty()) {
            return null;
        }
        // With two or more ids, for example [7, 8], a list of entityKey is built with the filter
        // id in (7, 8).
        if (salOutStockBillIds.size() > 1) {
            // 转换为列表参数
            formShowParameter = new ListShowParameter();
            // The isOpenNewTab custom parameter is set only on the list branch.
            formShowParameter.setCustomParam("isOpenNewTab", Boolean.TRUE);
            ((ListShowParameter) formShowParameter).setBillFormId(entityKey);
            ((ListShowParameter) formShowParameter).getListFilterParameter().getQFilters()
                .add(new QFilter("id", "in", salOutStockBillIds));
        }
        else {
            // With exactly one id, for example [7], bill 7 of entityKey opens in VIEW status, so
            // it cannot be edited from this jump.
            formShowParameter = new BillShowParameter();
            formShowParameter.setFormId(entityKey);
            ((BillShowParameter) formShowParameter).setPkId(salOutStockBillIds.get(0));
            ((BillShowParameter) formShowParameter).setBillStatus(BillOperationStatus.VIEW);
        }
        // This runs after both branches, so lists and single bills alike open as a new main tab.
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return formShowParameter;
    }
}
