// Replacement for the shared supply-chain library (kd.scm.common): opens the serial-number entry form for the current material row.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SerialNumberHelper {
    private static final String SN_FORM = "scp_entryserialnumber";

    public static void handleSNNumber(AbstractFormPlugin plugin, ItemClickEvent evt) {
        IFormView view = plugin.getView();
        DynamicObject bill = plugin.getModel().getDataEntity(true);
        EntryGrid grid = view.getControl("materialentry");
        int[] sel = grid.getSelectRows();
        int row = sel.length == 1 ? sel[0] : plugin.getModel().getEntryCurrentRowIndex("materialentry");
        DynamicObject entry = row < 0 ? null : plugin.getModel().getEntryRowEntity("materialentry", row);
        if (!(bill.getPkValue() instanceof Long) || (Long) bill.getPkValue() == 0L || entry == null || sel.length > 1) {
            view.showTipNotification(ResManager.loadKDString("请选择已保存单据的一行物料。", "SerialNumberHelper_0", "scm-common"));
            return;
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId(SN_FORM);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("billid", bill.getPkValue());
        p.setCustomParam("billtype", view.getEntityId());
        p.setCustomParam("entrykey", "materialentry");
        p.setCustomParam("entryid", entry.getPkValue());
        p.setCustomParam("material", entry.getDynamicObject("material") == null ? null : entry.getDynamicObject("material").getPkValue());
        p.setCustomParam("unit", entry.getDynamicObject("unit") == null ? null : entry.getDynamicObject("unit").getPkValue());
        p.setCustomParam("qty", entry.getBigDecimal("basicqty").intValue());
        p.setCustomParam("invorg", bill.getDynamicObject("org") == null ? null : bill.getDynamicObject("org").getPkValue());
        p.setCustomParam("checkmodel", "checksnnumber".equals(evt.getItemKey()) || !"A".equals(bill.getString("billstatus")));
        view.showForm(p);
    }
}
