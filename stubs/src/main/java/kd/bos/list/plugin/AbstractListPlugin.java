// Stand-in for the host platform (kd.bos), plain and in memory: base of list plug-ins: list events as no-ops.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;

public class AbstractListPlugin extends AbstractFormPlugin {
    public void filterContainerInit(FilterContainerInitArgs e) { }
    public void contextMenuClick(ContextMenuClickEvent e) { }
    public void setFilter(SetFilterEvent e) { }
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) { }
    public void beforeShowBill(BeforeShowBillFormEvent e) { }
    public void listRowClick(ListRowClickEvent e) { }
    public void clientCallBack(ClientCallBackEvent e) { }
}
