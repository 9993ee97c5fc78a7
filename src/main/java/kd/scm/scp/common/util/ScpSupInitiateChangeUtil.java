/*
 * Decides whether a supplier user may start an order change, and opens the change request form for
 * an order. permissionValid checks a purchaser-side parameter first and then whether the user
 * belongs to any supplier. initiateChangeOp passes the order's id and bill number to the change
 * form as custom parameters.
 */
package kd.scm.scp.common.util;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.ParamUtil;

/**
 * @Description 供应商发起订单变更
 */
public final class ScpSupInitiateChangeUtil {

    /** 订单变更申请 */
    private static final String ORDER_CHANGE = "scp_orderchange";

    private ScpSupInitiateChangeUtil() {
    }

    /**
     * @return 可发起变更时为空串，否则为原因
     */
    public static String permissionValid() {
        // When the parameter is off, the reason is returned at once and the supplier query does
        // not run.
        if (!ParamUtil.getBooleanParam("eae607fb000143ac", "supinitiatechange")) {
            return ResManager.loadKDString("采购方未启用供应商发起订单变更。", "ScpSupInitiateChangeUtil_0", "scm-scp-formplugin");
        }
        // Only existence is checked, not which supplier or how many.
        if (!QueryServiceHelper.exists("bd_supplier", new QFilter[] {BizPartnerUtil.assembleQFilterBizPartner()})) {
            return ResManager.loadKDString("当前用户不属于任何供应商，不能发起订单变更。", "ScpSupInitiateChangeUtil_1", "scm-scp-formplugin");
        }
        return "";
    }

    /**
     * 打开该订单的变更申请
     */
    public static void initiateChangeOp(DynamicObject order, IFormView view) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(ORDER_CHANGE);
        parameter.setCustomParam("orderid", order.getPkValue());
        parameter.setCustomParam("billno", order.getString("billno"));
        // The change form opens in a new main tab.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
