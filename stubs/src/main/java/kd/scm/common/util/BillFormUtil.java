// Replacement for the shared supply-chain library (kd.scm.common): show-parameter builders, tab activation and custom params as a filter map.
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.list.ListShowParameter;

public class BillFormUtil {

    public static BillShowParameter assembleShowBillFormParam(String formId, ShowType showType, OperationStatus status,
            Object pkId, Map<String, Object> customParams, CloseCallBack cb) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        p.setStatus(status);
        p.setBillStatus(BillOperationStatus.valueOf(status.name()));
        p.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            p.getCustomParams().putAll(customParams);
        }
        if (cb != null) {
            p.setCloseCallBack(cb);
        }
        return p;
    }

    public static ListShowParameter assembleShowListFormParam(String billFormId, Map<String, Object> customParams, CloseCallBack cb) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        p.setFormId("bos_list");
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (customParams != null) {
            p.getCustomParams().putAll(customParams);
        }
        if (cb != null) {
            p.setCloseCallBack(cb);
        }
        return p;
    }

    public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> customParams, CloseCallBack cb,
            ShowType showType) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        if (customParams != null) {
            p.getCustomParams().putAll(customParams);
        }
        p.setCloseCallBack(cb);
        p.getOpenStyle().setShowType(showType);
        return p;
    }

    public static void activeTab(IFormView view, String tabKey, String pageKey) {
        Object tab = view.getControl(tabKey);
        if (tab instanceof Tab) {
            ((Tab) tab).activeTab(pageKey);
        }
    }

    /** pkidcoll (the Object[] every caller passes) -> id in; other keys are ignored. */
    public static Map<String, Map<String, Object>> assembleFormParamMap(Map<String, Object> customParams) {
        Map<String, Map<String, Object>> map = new HashMap<>();
        Object ids = customParams.get("pkidcoll");
        if (ids != null) {
            map.put("id", new HashMap<String, Object>());
            map.get("id").put("in", ids);
        }
        return map;
    }
}
