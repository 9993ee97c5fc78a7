// Stand-in for the host platform (kd.bos), plain and in memory: form view: controls from the schema, the record of what plug-ins asked, and the client's actions.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryGridSetRowDataConfig;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/*
 * Client API for test writers (the user's actions; each fires the host's events in the host's order):
 *   FormView v = FormView.open(param)          open a form: BillShowParameter with pkId = a stored bill, else a new one;
 *                                              a ListShowParameter opens a ListView. Fires initialize, registerListener,
 *                                              preOpenForm (cancel: v.isOpened() false, v.getCancelMessage()), then
 *                                              afterCreateNewData or loadData+afterLoadData, then afterBindData.
 *   FormView.openBill(entity, pk)              the same for a stored bill (pk null: a new bill).
 *   v.setValue(field, value[, row])            the user edits a field (an entry edit first makes its row current).
 *   v.clickItem(itemKey)                       beforeItemClick, itemClick, then the item's operation (schema "items").
 *   v.invokeOperation(opKey)                   beforeDoOperation (may cancel), the operation, afterDoOperation.
 *   v.clickHyperLink(entry, field, row), v.clickCell(entry, field, row), v.clickRow(entry, row)
 *   v.selectRows(entry, rows...)               select grid rows (first is current).
 *   v.selectTab(tabKey, pageKey)               tabSelected on the tab's listeners.
 *   v.answerConfirm(ok)                        answers the latest confirm: OK -> MessageBoxResult.Yes, else Cancel.
 *   v.openShown(i) / v.lastShown()             opens the i-th form a plug-in showed (as a child of v).
 *   child.closeWithData(data) / child.close()  beforeClosed, then closedCallBack on the CloseCallBack's plug-in of the parent.
 *   v.closeShown(i, data)                      closes the i-th shown form without opening it (e.g. a dialog returning "enter").
 *   v.upload(panelKey, maps...) / v.removeAttachment(panelKey, maps...)   afterUpload / afterRemove ("uid" in each map).
 *   v.openF7(field)                            beforeF7Select; returns the lookup's ListShowParameter.
 *   v.setRowData(entry, field, row, value)     the grid sets a row value (entryGridAfterSetRowData);
 *   v.setRowData(entry, Map<field, List<Tuple<row, value>>>)  several at once, one event.
 *   v.batchFill(entry, field)                  the batchfillentry operation: copies the current row's value down
 *                                              (beforeBatchFillEntry predicate).
 * Record read by tests: shownForms, tips, errors, messages, confirms (Confirm), operationResults, urls, updated,
 *   isVisible(key), isEnabled(key), isEnabled(key,row), isClosed(), getPageCache(),
 *   getControl(key) (EntryGrid cell styles/focus/selection, Container collapse, Tab current tab, BasedataEdit, ...).
 * ListView: ListView.openList(entity) or open(ListShowParameter); getRows(), selectRows(i...), clickRow(i) (listRowClick),
 *   clickItem, invokeOperation, selectTab, showOperationResult record.
 */
public class FormView implements IFormView {
    private static final Map<String, FormView> PAGES = new HashMap<>();
    private static int pageSeq;

    /** One confirm a plug-in asked. */
    public static class Confirm {
        public final String message;
        public final String detail;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;
        public final AbstractFormPlugin asker;
        public boolean answered;
        Confirm(String message, String detail, MessageBoxOptions options, ConfirmCallBackListener listener, AbstractFormPlugin asker) {
            this.message = message; this.detail = detail; this.options = options; this.listener = listener; this.asker = asker;
        }
    }

    protected final FormShowParameter param;
    protected final String entity;
    protected final MainEntityType type;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected BillModel model;
    private final String pageId = "page" + (++pageSeq);
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private ClientViewProxy proxy;
    private AbstractFormPlugin current;
    private boolean opened;
    private boolean closed;
    private String cancelMessage;
    private Object returnData;
    /** Entry and field of the batch fill being run (the batchfillentry operation's effect), else null. */
    private String[] batchFill;

    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final List<String> tips = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    public final List<String> messages = new ArrayList<>();
    public final List<Confirm> confirms = new ArrayList<>();
    public final List<OperationResult> operationResults = new ArrayList<>();
    public final List<String> urls = new ArrayList<>();
    public final List<String> updated = new ArrayList<>();

    protected FormView(FormShowParameter param, String entity, List<String> pluginClasses) {
        this.param = param;
        this.entity = entity;
        this.type = (MainEntityType) EntityMetadataCache.getDataEntityType(entity);
        for (String cls : pluginClasses) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(cls).newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + cls, e);
            }
        }
        PAGES.put(pageId, this);
    }

    protected FormView(FormShowParameter param) {
        this(param, param.getFormId(), ((MainEntityType) EntityMetadataCache.getDataEntityType(param.getFormId())).getFormPlugins());
    }

    // ---- opening ----

    /** Opens a form (or a list for a ListShowParameter) as the host does. */
    public static FormView open(FormShowParameter param) {
        FormView v = param instanceof ListShowParameter ? new ListView((ListShowParameter) param) : new FormView(param);
        v.start();
        return v;
    }

    /** Opens the bill form of a stored bill (pk) or of a new bill (pk null). */
    public static FormView openBill(String entity, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entity);
        p.setPkId(pk);
        return open(p);
    }

    protected void start() {
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        DynamicObject data = pk == null ? null : BillModel.loadBill(entity, pk);
        model = new BillModel(entity, data != null ? data : BusinessDataServiceHelper.newDynamicObject(entity));
        if (data == null && model.getDataEntity().containsProperty("billstatus")) {
            model.getDataEntity().set("billstatus", "A"); // a new bill is a draft, as the host's status field default
        }
        model.setDispatcher(this::fire);
        EventObject e = new EventObject(this);
        fire(p -> p.initialize());
        fire(p -> p.registerListener(e));
        if (!preOpen()) {
            return;
        }
        if (data == null) {
            fire(p -> p.afterCreateNewData(e));
            model.setDataChanged(false); // a new bill's defaults are no edit
        } else {
            fire(p -> p.loadData(new LoadDataEventArgs(this)));
            model.setDataChanged(false); // what plug-ins change after loading counts as an edit
            fire(p -> p.afterLoadData(e));
        }
        fire(p -> p.afterBindData(e));
    }

    protected boolean preOpen() {
        PreOpenFormEventArgs args = new PreOpenFormEventArgs(this, param);
        fire(p -> p.preOpenForm(args));
        if (args.isCancel()) {
            cancelMessage = args.getCancelMessage();
            PAGES.remove(pageId);
            return false;
        }
        opened = true;
        return true;
    }

    public boolean isOpened() { return opened; }
    public String getCancelMessage() { return cancelMessage; }

    /** Fires an event on every plug-in, remembering which plug-in is running. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            fireOn(p, event);
        }
    }

    protected void fireOn(AbstractFormPlugin p, Consumer<AbstractFormPlugin> event) {
        AbstractFormPlugin before = current;
        current = p;
        try {
            event.accept(p);
        } finally {
            current = before;
        }
    }

    private void callback(Object listener, Runnable call) {
        if (listener instanceof AbstractFormPlugin) {
            fireOn((AbstractFormPlugin) listener, p -> call.run());
        } else {
            call.run();
        }
    }

    // ---- IFormView ----

    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            if (c != null) {
                controls.put(key, c);
            }
        }
        return (T) c;
    }

    protected Control createControl(String key) {
        if (type.getAllEntities().containsKey(key)) {
            return new EntryGrid(key, this);
        }
        if (key.endsWith("tabap")) {
            return new Tab(key, this);
        }
        if (key.startsWith("pl_") || key.startsWith("fs_")) {
            return new Container(key, this);
        }
        if (key.contains("attachmentpanel")) {
            return new AttachmentPanel(key, this);
        }
        Object prop = type.findProperty(key);
        if (prop != null) {
            String kind = prop.getClass().getSimpleName().toLowerCase();
            return kind.startsWith("mulbasedata") ? new AttachmentPanel(key, this)
                    : kind.contains("basedata") ? new BasedataEdit(key, this)
                    : kind.contains("date") ? new DateTimeEdit(key, this) : new FieldEdit(key, this);
        }
        if (type.getItems().containsKey(key) || key.startsWith("tb") || key.contains("toolbar")) {
            return new Control(key, this);
        }
        return null;
    }

    public IDataModel getModel() { return model; }
    public FormShowParameter getFormShowParameter() { return param; }

    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) { return cache.get(key); }
            public void put(String key, String value) { cache.put(key, value); }
            public void remove(String key) { cache.remove(key); }
        };
    }

    public String getPageId() { return pageId; }
    public String getEntityId() { return entity; }
    public IFormView getMainView() { return PAGES.get(param.getParentPageId()); }
    /**
     * Gives back the open view itself, plug-ins included, in this stub, whereas the host builds a
     * view of that page without plug-ins.
     */
    public IFormView getViewNoPlugin(String pageId) { return PAGES.get(pageId); }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> cls) {
        if (cls == IClientViewProxy.class) {
            if (proxy == null) {
                proxy = new ClientViewProxy();
            }
            return (T) proxy;
        }
        return null;
    }

    public OperationResult invokeOperation(String operateKey) {
        FormOperate op = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectionForOperation());
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult r = new OperationResult();
            r.setSuccess(false);
            return r;
        }
        OperationResult result = execute(operateKey, op);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, operateKey, result)));
        return result;
    }

    protected ListSelectedRowCollection selectionForOperation() { return new ListSelectedRowCollection(); }

    /** Whether the operation changes the stored bill (so the form shows the stored bill afterwards). */
    protected boolean changesStore(String operateKey) {
        Map<String, Object> declared = type.getOperations().get(operateKey);
        return Arrays.asList("save", "submit", "audit", "unsubmit", "unaudit").contains(operateKey)
                || declared != null && declared.get("set") != null;
    }

    protected OperationResult execute(String operateKey, FormOperate op) {
        Map<String, Object> declaredOp = type.getOperations().get(operateKey);
        Object delEntry = declaredOp == null ? null : declaredOp.get("deleteEntry");
        if (delEntry != null) { // a delete-entry operation removes the grid's selected rows
            int[] sel = ((EntryGrid) getControl((String) delEntry)).getSelectRows();
            Arrays.sort(sel);
            for (int i = sel.length - 1; i >= 0; i--) {
                model.deleteEntryRow((String) delEntry, sel[i]);
            }
        }
        if ("batchfillentry".equals(operateKey) && batchFill != null) {
            fillDown(batchFill[0], batchFill[1]);
        }
        OperationResult r = OperationServiceHelper.executeOperate(operateKey, entity,
                new DynamicObject[] { model.getDataEntity() }, op.getOption());
        Object pk = model.getPKValue();
        if ("refresh".equals(operateKey)) {
            if (pk != null) {
                model.load(pk);
            }
            EventObject e = new EventObject(this);
            fire(p -> p.loadData(new LoadDataEventArgs(this)));
            model.setDataChanged(false);
            fire(p -> p.afterLoadData(e));
            fire(p -> p.afterBindData(e));
        } else if (r.isSuccess() && pk != null && changesStore(operateKey)) {
            model.load(pk);
        }
        return r;
    }

    /**
     * Only records the parameter in shownForms and sets its parent page, whereas the host opens
     * the form on the client; here a test opens it with openShown or lastShown, or closes it with
     * closeShown.
     */
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(pageId);
        shownForms.add(parameter);
    }

    /**
     * Does nothing in this stub, whereas the host pushes the given view's pending actions to its
     * client.
     */
    public void sendFormAction(IFormView view) { }

    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        closed = true;
        fire(p -> p.pageRelease(new EventObject(this)));
        PAGES.remove(pageId);
        FormView parent = PAGES.get(param.getParentPageId());
        if (parent != null) {
            parent.closed(param, returnData);
        }
    }

    /** A shown form closed: closedCallBack on the plug-in its CloseCallBack names (by instance or class name). */
    private void closed(FormShowParameter shown, Object data) {
        CloseCallBack cb = shown.getCloseCallBack();
        if (cb == null) {
            return;
        }
        ClosedCallBackEvent evt = new ClosedCallBackEvent(this, cb.getActionId(), data);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p == cb.getPlugin() || cb.getPlugin() == null && p.getClass().getName().equals(cb.getClassName())) {
                fireOn(p, x -> x.closedCallBack(evt));
            }
        }
    }

    /** Closes the i-th shown form without opening it (a dialog with no plug-in), returning data to its CloseCallBack. */
    public void closeShown(int index, Object data) {
        request();
        closed(shownForms.get(index), data);
    }

    /**
     * Only records the link in urls, whereas the host has the client open it.
     */
    public void openUrl(String url) { urls.add(url); }
    /**
     * The message, tip and error methods below only record their text for tests, whereas the host
     * shows it on the client.
     */
    public void showMessage(String msg) { messages.add(msg); }

    public void showMessage(String msg, String detail, MessageTypes type) {
        messages.add(msg);
        if (detail != null) {
            messages.add(detail);
        }
    }

    public void showTipNotification(String msg) { tips.add(msg); }
    /**
     * The duration is ignored in this stub; on the host it sets how long the tip stays on screen.
     */
    public void showTipNotification(String msg, Integer duration) { tips.add(msg); }
    public void showErrorNotification(String msg) { errors.add(msg); }

    /**
     * The confirm type is ignored and no dialog is shown; the host shows a box of that type and
     * waits for the user, whose answer answerConfirm gives here.
     */
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(msg, detail, options, listener, current));
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, type, listener);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener);
    }

    public void showConfirm(String msg, MessageBoxOptions options) { showConfirm(msg, null, options, ConfirmTypes.Default, null); }

    /**
     * The title is ignored and the result only recorded, whereas the host shows it in a dialog
     * with that title.
     */
    public void showOperationResult(OperationResult result, String title) { operationResults.add(result); }

    /**
     * Only recorded for isVisible, whereas the host sends the change to the client.
     */
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            this.visible.put(k, visible);
        }
    }

    /**
     * Only recorded for isEnabled, whereas the host sends the change to the client.
     */
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            enabled.put(k, enable);
        }
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            if (row < 0) {
                enabled.keySet().removeIf(x -> x.startsWith(k + "#"));
                enabled.put(k, enable);
            } else {
                enabled.put(k + "#" + row, enable);
            }
        }
    }

    /**
     * The updateView methods only record what was asked (an empty key for the whole form), whereas
     * the host sends the current values to the client again.
     */
    public void updateView() { updated.add(""); }
    public void updateView(String key) { updated.add(key); }
    public void updateView(String key, int row) { updated.add(key + "#" + row); }

    // ---- the record ----

    public boolean isVisible(String key) { return !Boolean.FALSE.equals(visible.get(key)); }
    public boolean isEnabled(String key) { return !Boolean.FALSE.equals(enabled.get(key)); }

    public boolean isEnabled(String key, int row) {
        Boolean b = enabled.get(key + "#" + row);
        return b != null ? b : isEnabled(key);
    }

    public boolean isClosed() { return closed; }

    // ---- the client's actions ----

    private void request() {
        if (model != null) {
            model.resetInit();
        }
    }

    public void setValue(String field, Object value) {
        request();
        model.setValue(field, value);
    }

    public void setValue(String field, Object value, int row) {
        request();
        String entry = model.entryOf(field);
        if (entry != null) {
            ((EntryGrid) getControl(entry)).selectRows(row);
        }
        model.setValue(field, value, row);
    }

    public void selectRows(String entryKey, int... rows) {
        ((EntryGrid) getControl(entryKey)).selectRows(rows);
    }

    public void clickItem(String itemKey) {
        request();
        String op = type.getItems().get(itemKey);
        Control item = getControl(itemKey);
        Object source = item != null ? item : this;
        BeforeItemClickEvent before = new BeforeItemClickEvent(source, itemKey);
        fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent e = new ItemClickEvent(source, itemKey, op);
        fire(p -> p.itemClick(e));
        if (op != null && !op.isEmpty()) {
            invokeOperation(op);
        }
    }

    public void clickHyperLink(String entryKey, String field, int row) {
        request();
        EntryGrid grid = getControl(entryKey);
        grid.selectRows(row);
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, field, row);
        for (HyperLinkClickListener l : new ArrayList<>(grid.hyperClickListeners)) {
            callback(l, () -> l.hyperLinkClick(e));
        }
    }

    public void clickCell(String entryKey, String field, int row) {
        request();
        EntryGrid grid = getControl(entryKey);
        grid.selectRows(row);
        CellClickEvent e = new CellClickEvent(grid, field, row);
        for (CellClickListener l : new ArrayList<>(grid.cellClickListeners)) {
            callback(l, () -> l.cellClick(e));
        }
    }

    public void clickRow(String entryKey, int row) {
        request();
        EntryGrid grid = getControl(entryKey);
        grid.selectRows(row);
        RowClickEvent e = new RowClickEvent(grid, row);
        for (RowClickEventListener l : new ArrayList<>(grid.rowClickListeners)) {
            callback(l, () -> l.entryRowClick(e));
        }
    }

    public void selectTab(String tabKey, String pageKey) {
        request();
        Tab tab = getControl(tabKey);
        tab.activeTab(pageKey);
        TabSelectEvent e = new TabSelectEvent(tab, pageKey);
        for (TabSelectListener l : new ArrayList<>(tab.tabSelectListeners)) {
            callback(l, () -> l.tabSelected(e));
        }
    }

    /** Answers the latest unanswered confirm: OK (or Yes) comes back as Yes, anything else as Cancel. */
    public void answerConfirm(boolean ok) {
        request();
        Confirm c = null;
        for (Confirm x : confirms) {
            if (!x.answered) {
                c = x;
            }
        }
        if (c == null) {
            throw new IllegalStateException("no confirm to answer");
        }
        c.answered = true;
        if (c.listener == null) {
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, c.listener.getCallBackId(), ok ? MessageBoxResult.Yes : MessageBoxResult.Cancel);
        AbstractFormPlugin target = c.listener.getPlugin() != null ? c.listener.getPlugin() : c.asker;
        if (target != null) {
            fireOn(target, p -> p.confirmCallBack(e));
        } else {
            fire(p -> p.confirmCallBack(e));
        }
    }

    /** Opens the i-th form a plug-in showed, as a child of this view. */
    public FormView openShown(int index) { return open(shownForms.get(index)); }

    public FormView lastShown() { return openShown(shownForms.size() - 1); }

    /** Closes this (child) form returning data to the opener's CloseCallBack. */
    public void closeWithData(Object data) {
        returnData = data;
        close();
    }

    public void upload(String panelKey, Map<String, Object>... attachments) { attachments(panelKey, true, attachments); }

    public void removeAttachment(String panelKey, Map<String, Object>... attachments) { attachments(panelKey, false, attachments); }

    private void attachments(String panelKey, boolean add, Map<String, Object>[] attachments) {
        request();
        AttachmentPanel panel = getControl(panelKey);
        for (Map<String, Object> a : attachments) {
            if (add) {
                panel.add(a);
            } else {
                panel.remove(a);
            }
        }
        UploadEvent e = new UploadEvent(panel, attachments);
        for (UploadListener l : new ArrayList<>(panel.uploadListeners)) {
            callback(l, () -> { if (add) { l.afterUpload(e); } else { l.afterRemove(e); } });
        }
    }

    /** The user opens the lookup of a base-data field; returns the lookup list's parameter after beforeF7Select. */
    public ListShowParameter openF7(String field) {
        request();
        BasedataEdit edit = getControl(field);
        ListShowParameter lookup = new ListShowParameter();
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, model.getProperty(field), lookup);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.beforeF7SelectListeners)) {
            callback(l, () -> l.beforeF7Select(e));
        }
        return lookup;
    }

    /** The grid sets a row value (e.g. by material number): entryGridAfterSetRowData, propertyChanged only if forced. */
    public void setRowData(String entryKey, String field, int row, Object value) {
        Map<String, List<Tuple<Integer, Object>>> values = new LinkedHashMap<>();
        values.put(field, new ArrayList<>(Collections.singletonList(new Tuple<>(row, value))));
        setRowData(entryKey, values);
    }

    /** The grid sets several values at once (field -> (row, value) pairs), then one entryGridAfterSetRowData. */
    public void setRowData(String entryKey, Map<String, List<Tuple<Integer, Object>>> values) {
        request();
        EntryGrid grid = getControl(entryKey);
        EntryGridSetRowDataConfig cfg = grid.getSetRowDataConfig();
        boolean quiet = cfg != null && !cfg.isForcePropertyChange();
        if (quiet) {
            model.beginInit();
        }
        for (Map.Entry<String, List<Tuple<Integer, Object>>> f : values.entrySet()) {
            for (Tuple<Integer, Object> t : f.getValue()) {
                model.setValue(f.getKey(), t.item2, t.item1);
            }
        }
        if (quiet) {
            model.endInit();
        }
        EntryGridSetRowDataEvent e = new EntryGridSetRowDataEvent(grid, values);
        for (EntryGridSetRowDataListener l : new ArrayList<>(grid.setRowDataListeners)) {
            callback(l, () -> l.entryGridAfterSetRowData(e));
        }
    }

    /** Batch fill, one action as on the host: the batchfillentry operation, whose effect is fillDown. */
    public void batchFill(String entryKey, String field) {
        request();
        batchFill = new String[] {entryKey, field};
        try {
            invokeOperation("batchfillentry");
        } finally {
            batchFill = null;
        }
    }

    /** The current row's value goes down to the last row, on the rows the beforeBatchFillEntry predicate allows. */
    private void fillDown(String entryKey, String field) {
        BeforeBatchFillEntryArgs args = new BeforeBatchFillEntryArgs();
        fire(p -> p.beforeBatchFillEntry(args));
        int cur = model.getEntryCurrentRowIndex(entryKey);
        Object value = model.getValue(field, cur);
        IDataEntityProperty prop = model.getProperty(field);
        for (int r = cur + 1; r < model.getEntryRowCount(entryKey); r++) {
            if (args.getPredicate().test(new BeforeBatchFillEntryArgs.RowItem(r, prop))) {
                model.setValue(field, value, r);
            }
        }
    }
}
