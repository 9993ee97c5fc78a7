// Stand-in for the host platform (kd.bos), plain and in memory: base of form plug-ins: the view, the model and no-op events.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public class AbstractFormPlugin {
    private IFormView view;
    private final List<String> clickKeys = new ArrayList<>();
    private final List<String> itemClickKeys = new ArrayList<>();

    /** Set by the view that loads the plug-in. */
    public void setView(IFormView view) { this.view = view; }
    public IFormView getView() { return view; }
    public IDataModel getModel() { return view.getModel(); }
    public <T> T getControl(String key) { return view.getControl(key); }
    public IPageCache getPageCache() { return view.getPageCache(); }
    /**
     * This stub only stores the keys in a private list that nothing reads, unlike the platform,
     * which registers the plug-in as the click listener of each named control.
     */
    public void addClickListeners(String... keys) { clickKeys.addAll(Arrays.asList(keys)); }
    /**
     * This stub only stores the keys, unlike the platform, which registers the plug-in as the item
     * click listener of each named toolbar.
     */
    public void addItemClickListeners(String... keys) { itemClickKeys.addAll(Arrays.asList(keys)); }

    public void initialize() { }
    public void registerListener(EventObject e) { }
    public void preOpenForm(PreOpenFormEventArgs e) { }
    public void loadData(LoadDataEventArgs e) { }
    public void afterCreateNewData(EventObject e) { }
    public void afterLoadData(EventObject e) { }
    public void afterBindData(EventObject e) { }
    public void beforeDoOperation(BeforeDoOperationEventArgs e) { }
    public void afterDoOperation(AfterDoOperationEventArgs e) { }
    public void propertyChanged(PropertyChangedArgs e) { }
    public void beforeItemClick(BeforeItemClickEvent e) { }
    public void itemClick(ItemClickEvent e) { }
    public void click(EventObject e) { }
    public void closedCallBack(ClosedCallBackEvent e) { }
    public void confirmCallBack(MessageBoxClosedEvent e) { }
    public void beforeClosed(BeforeClosedEvent e) { }
    public void afterAddRow(AfterAddRowEventArgs e) { }
    public void afterDeleteRow(AfterDeleteRowEventArgs e) { }
    public void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) { }
    public void pageRelease(EventObject e) { }
}
