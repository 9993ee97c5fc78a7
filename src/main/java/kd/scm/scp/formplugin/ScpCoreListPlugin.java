/*
 * A list plugin that presets common filter defaults and narrows list rows using custom parameters
 * passed when the list is opened. It adds a business-partner or supplier filter chosen by the bill
 * form id. After a successful operation it opens a log query or log entry form for the selected
 * rows, and it swaps in a material list data provider. The form show parameter's custom params are
 * read both in filterContainerInit and in setFilter. The current list selection is read only in
 * afterDoOperation.
 */
package kd.scm.scp.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.common.provider.MateriaListDataProvider;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.scp.common.helper.ScpCoreListFilterHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @deprecated
 */
@SdkDeprecated
public class ScpCoreListPlugin extends AbstractListPlugin {

    @Override
    public void initialize() {
        // 可以定制
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // 可以定制
        super.registerListener(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 可以定制
        super.filterContainerInit(args);

        // Without a show parameter no defaults are applied and the filter columns keep the
        // defaults they were configured with.
        FormShowParameter showParam = this.getView().getFormShowParameter();
        if (null != showParam) {
            // 设置数据过滤参数
            Map<String, Object> customParams = showParam.getCustomParams();
            // The bill date range is preset only when both fromdate and todate are present; if
            // either is missing, billdate is left untouched.
            Object fromdate = customParams.get("fromdate");
            Object todate = customParams.get("todate");
            Object billstatus = customParams.get("billstatus");

            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                String fieldName = commonFilterColumn.getFieldName();
                if ("billdate".equals(fieldName) && null != fromdate && null != todate) {
                    commonFilterColumn.setDefaultValues(fromdate, todate);

                } else if ("billstatus".equals(fieldName) && billstatus != null) {
                    // billstatus arrives as one comma-separated string and becomes several default
                    // values, e.g. "A,B" gives the two defaults "A" and "B".
                    Object[] billstatuss = billstatus.toString().split(",");
                    commonFilterColumn.setDefaultValues(billstatuss);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 可以定制
        super.afterCreateNewData(e);
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        // 可以定制
        super.loadData(e);
    }

    @Override
    public void click(EventObject evt) {
        // 可以定制
        super.click(evt);
    }

    @Override
    public void contextMenuClick(ContextMenuClickEvent e) {
        // 可以定制
        super.contextMenuClick(e);

        e.getMenuKey();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // The event source is cast to BillList, so this only works when the filter is raised by a
        // bill list; its form id picks the partner filter below.
        BillList billList = (BillList) e.getSource();
        String entryId = billList.getBillFormId();

        List<QFilter> qFilters = e.getQFilters();

        // The four listed form ids get the business-partner filter; every other form gets the
        // supplier filters from the helper instead, never both.
        if ("scp_invoice".equals(entryId) || "scp_check".equals(entryId) || "scp_scheduledelivery".equals(entryId) || "scp_saloutstock".equals(entryId)) {
            qFilters.add(BizPartnerUtil.assembleQFilterBizPartner());
        } else {
            // 加供应商的过滤条件
            List<QFilter> supplierFilters = ScpCoreListFilterHelper.setFilter(e.getQFilters());
            // The helper receives the same filter list it will be appended to, so its result is
            // built from the filters already present.
            qFilters.addAll(supplierFilters);
        }

        // 按传入的单据编号过滤
        FormShowParameter showParam = this.getView().getFormShowParameter();
        if (null != showParam) {
            Map<String, Object> customParams = showParam.getCustomParams();
            Object billNo = customParams.get("billno");
            if (null != billNo) {
                // The optional billno param is split on commas into an "in" filter, e.g. "B1,B2"
                // restricts the list to those two bill numbers, on top of the partner filter.
                Object[] billNoObjs = CommonUtil.str2objs(billNo.toString(), ",");
                qFilters.add(new QFilter("billno", "in", billNoObjs));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The operation key taken from the operation that raised the event selects which form, if
        // any, is opened below.
        String operateKey = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        FormShowParameter param = null;

        // Nothing is opened when there is no operation result or the operation failed.
        if (null != afterDoOperationEventArgs.getOperationResult()) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {

                IListView listView = (IListView) this.getView();
                // The selected rows' primary keys and the list's form id go to the opened form as
                // "pkidcoll" and "ENTRY_KEY".
                Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();
                String entryId = listView.getBillFormId();

                Map<String, Object> customFilter = new HashMap<>(2);
                customFilter.put("pkidcoll", primaryKeyValues);
                customFilter.put("ENTRY_KEY", entryId);

                switch (operateKey) {
                    case "logquery":
                        customFilter.put("isFromSupplier", true);
                        // An scp_invoice list opens scp_invlogquery; scp_order and every other
                        // form open scp_logquery, always in a main new tab page, even with no rows
                        // selected.
                        if ("scp_invoice".equals(entryId)) {
                            param = BillFormUtil.assembleShowDynamicFormParam("scp_invlogquery", customFilter, null, ShowType.MainNewTabPage);
                        } else if("scp_order".equals(entryId)) {
                            param = BillFormUtil.assembleShowDynamicFormParam("scp_logquery", customFilter, null, ShowType.MainNewTabPage);
                        }else {
                            param = BillFormUtil.assembleShowDynamicFormParam("scp_logquery", customFilter, null, ShowType.MainNewTabPage);
                        }
                        getView().showForm(param);
                        break;
                    case "inputdellog":
                        // Unlike logquery, inputdellog needs at least one selected row; with none
                        // it shows an error and returns before opening anything.
                        if (primaryKeyValues == null || primaryKeyValues.length <= 0) {
                            getView().showErrorNotification(ResManager.loadKDString("请先选择一条记录。", "ScpCoreListPlugin_0", "scm-scp-formplugin", new Object[0]));
                            return;
                        }
                        customFilter.put("pkidcoll", primaryKeyValues);
                        customFilter.put("ENTRY_KEY", entryId);
                        customFilter.put("isFromSupplier", true);

                        // The log entry form opens non-modally, as scp_invloginfo for scp_invoice
                        // and scp_loginfo otherwise.
                        if ("scp_invoice".equals(entryId)) {
                            param = BillFormUtil.assembleShowDynamicFormParam("scp_invloginfo", customFilter, null, ShowType.NonModal);
                        } else {
                            param = BillFormUtil.assembleShowDynamicFormParam("scp_loginfo", customFilter, null, ShowType.NonModal);
                        }
                        getView().showForm(param);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The data provider is replaced on every list load, with no condition on the form id.
        args.setListDataProvider(new MateriaListDataProvider());
    }

}
