/*
 * Opens the detail page of a bill when a hyperlink in an entry grid is clicked. hyperLinkClick
 * asks the subclass for the bill number and the entity key. showBillForm then looks up the bill's
 * id by billno and opens it in view status in a new main tab.
 */
package kd.scm.scp.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 分录超链接跳转单据详情的基类，由子类提供单据号和实体标识
 */
@SdkDeprecated
public abstract class ScpHyperLinkEditPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * 获取单据号
     *
     * @param fieldName 超链接字段
     * @param entryGrid 超链接分录
     * @return 单据号
     */
    protected abstract Object getBillno(String fieldName, EntryGrid entryGrid);

    /**
     * 获取实体标识
     *
     * @return 实体标识
     */
    protected abstract String getEntityKey();

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // The event source is cast to EntryGrid, so this listener expects clicks from entry grids.
        EntryGrid source = (EntryGrid) hyperLinkClickEvent.getSource();
        Object billno = getBillno(fieldName, source);
        String entityKey = getEntityKey();
        this.showBillForm(billno, entityKey);
    }

    /**
     * 跳转到单据详情页
     *
     * @param val       单据编号
     * @param entityKey 实体标识
     */
    public void showBillForm(Object val, String entityKey) {
        // A null number or a missing entity key makes the click do nothing.
        if (val == null || entityKey == null || entityKey.isEmpty()) {
            return;
        }
        DynamicObject dynaObject = QueryServiceHelper.queryOne(entityKey, "id,billno",
                new QFilter[] { new QFilter("billno", "=", val) });
        // If no bill has that number, the view stays unchanged; otherwise the id field is read as
        // a Long.
        if (dynaObject != null) {
            this.getView().showForm(
                    BillFormUtil.assembleShowBillFormParam(entityKey, ShowType.MainNewTabPage, OperationStatus.VIEW, (Long) dynaObject.get("id"), null, null));
        }
    }
}
