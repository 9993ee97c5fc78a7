// Stand-in for the host platform (kd.bos), plain and in memory: the list's data provider: queries the listed bills.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    public DynamicObjectCollection getData(String entity, String select, QFilter[] filters) {
        return QueryServiceHelper.query(entity, select, filters);
    }
}
