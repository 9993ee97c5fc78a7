// Stand-in for the host platform (kd.bos), plain and in memory: event before a list creates its data provider.
package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs extends EventObject {
    private ListDataProvider listDataProvider;
    public BeforeCreateListDataProviderArgs(Object source) { super(source); }
    public ListDataProvider getListDataProvider() { return listDataProvider; }
    public void setListDataProvider(ListDataProvider provider) { this.listDataProvider = provider; }
}
