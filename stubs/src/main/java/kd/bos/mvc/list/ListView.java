// Stand-in for the host platform (kd.bos), plain and in memory: list view: the listed bills filtered by the plug-ins, selection and operations.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
    private final BillList billList;
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public ListView(ListShowParameter param) {
        super(param, billFormId(param), ((MainEntityType) EntityMetadataCache.getDataEntityType(billFormId(param))).getListPlugins());
        billList = new BillList("billlistap", this, entity);
    }

    private static String billFormId(ListShowParameter p) {
        return p.getBillFormId() != null ? p.getBillFormId() : p.getFormId();
    }

    /** Opens the list of an entity. */
    public static ListView openList(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        return (ListView) open(p);
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    @Override
    protected void start() {
        java.util.EventObject e = new java.util.EventObject(this);
        fire(p -> p.initialize());
        fire(p -> p.registerListener(e));
        if (!preOpen()) {
            return;
        }
        for (String f : Arrays.asList("billdate", "billstatus")) {
            if (type.findProperty(f) != null) {
                filterColumns.add(new FilterColumn(f));
            }
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, filterColumns);
        fireList(p -> p.filterContainerInit(args));
        reload();
    }

    /** Runs setFilter and the data provider again and refills the list. */
    public void reload() {
        SetFilterEvent e = new SetFilterEvent(billList);
        fireList(p -> p.setFilter(e));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) param).getListFilterParameter().getQFilters());
        filters.addAll(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        for (FilterColumn c : filterColumns) {
            Object[] values = c.getDefaultValues();
            if (values != null && values.length > 0) {
                filters.add("billdate".equals(c.getFieldName()) && values.length == 2
                        ? new QFilter("billdate", ">=", values[0]).and("billdate", "<=", values[1])
                        : new QFilter(c.getFieldName(), "in", values));
            }
        }
        filters.removeIf(f -> f == null);
        String entry = ((ListShowParameter) param).getSelectedEntity();
        String select = (type.findProperty("billno") != null ? "id,billno" : "id") + (entry != null ? "," + entry + ".id entryid" : "");
        rows = provider.getData(entity, select, filters.toArray(new QFilter[0]));
        billList.setSelectedRows(new ListSelectedRowCollection());
    }

    public DynamicObjectCollection getRows() { return rows; }

    @Override
    protected Control createControl(String key) {
        return "billlistap".equals(key) ? billList : super.createControl(key);
    }

    public String getBillFormId() { return entity; }
    public ListSelectedRowCollection getSelectedRows() { return billList.getSelectedRows(); }
    public void showOperationResult(OperationResult result) { operationResults.add(result); }

    /** The user selects list rows by index. */
    public void selectRows(int... indexes) {
        ListSelectedRowCollection sel = new ListSelectedRowCollection();
        for (int i : indexes) {
            sel.add(new ListSelectedRow(rows.get(i).get("id")));
        }
        billList.setSelectedRows(sel);
    }

    /** The user clicks a list row: it becomes the selection and listRowClick fires. */
    public void clickRow(int index) {
        selectRows(index);
        ListRowClickEvent e = new ListRowClickEvent(billList, getSelectedRows());
        fireList(p -> p.listRowClick(e));
    }

    @Override
    protected ListSelectedRowCollection selectionForOperation() { return getSelectedRows(); }

    @Override
    protected OperationResult execute(String operateKey, FormOperate op) {
        List<DynamicObject> bills = new ArrayList<>();
        Object[] pks = getSelectedRows().getPrimaryKeyValues();
        for (Object pk : pks == null ? new Object[0] : pks) {
            DynamicObject bill = BillModel.loadBill(entity, pk);
            if (bill != null) {
                bills.add(bill);
            }
        }
        OperationResult r = OperationServiceHelper.executeOperate(operateKey, entity, bills.toArray(new DynamicObject[0]), op.getOption());
        if ("refresh".equals(operateKey) || r.isSuccess() && (changesStore(operateKey) || "delete".equals(operateKey))) {
            ListSelectedRowCollection keep = getSelectedRows();
            reload();
            if (!"refresh".equals(operateKey)) {
                billList.setSelectedRows(keep);
            }
        }
        return r;
    }
}
