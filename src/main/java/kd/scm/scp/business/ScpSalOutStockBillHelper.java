/*
 * Reads the purchase application's consumemoment parameter as text, so callers compare strings
 * without a null check.
 */
package kd.scm.scp.business;

import kd.scm.common.util.ParamUtil;

/**
 * @Description 发货单相关参数
 */
public final class ScpSalOutStockBillHelper {

    private ScpSalOutStockBillHelper() {
    }

    /**
     * 采购参数“消耗时点”：order 为按订单汇报用料消耗，未设置时为空串
     */
    public static String getConsumeMoment() {
        Object value = ParamUtil.getParamObj(ScpModuleConsumeHelper.PUR_APP_ID, "consumemoment");
        return value == null ? "" : String.valueOf(value);
    }
}
