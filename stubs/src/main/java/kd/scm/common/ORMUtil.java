// Replacement for the shared supply-chain library (kd.scm.common): query and load helpers over filter maps (field -> {operator -> value}, ANDed).
package kd.scm.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORMUtil {

    public static DynamicObjectCollection queryDynamicObjectCollection(String entity, String selectFields,
            Map<String, Map<String, Object>> filterMap) {
        QFilter[] f = filters(filterMap);
        return f == null ? new DynamicObjectCollection() : QueryServiceHelper.query(entity, selectFields, f);
    }

    public static DynamicObject[] load(String entity, String selectFields, Map<String, Map<String, Object>> filterMap) {
        QFilter[] f = filters(filterMap);
        return f == null ? new DynamicObject[0] : BusinessDataServiceHelper.load(entity, selectFields, f);
    }

    public static DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }

    public static DynamicObject querySingleByPro(String entity, String selectFields, Map<String, Object> equalsMap) {
        List<QFilter> f = new ArrayList<>();
        for (Map.Entry<String, Object> e : equalsMap.entrySet()) {
            f.add(new QFilter(e.getKey(), "=", e.getValue()));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, selectFields, f.toArray(new QFilter[0]));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The map as filters; null when an "in" has an empty value, which matches nothing. */
    private static QFilter[] filters(Map<String, Map<String, Object>> filterMap) {
        List<QFilter> f = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : filterMap.entrySet()) {
            for (Map.Entry<String, Object> c : e.getValue().entrySet()) {
                Object v = c.getValue();
                if ("in".equals(c.getKey()) && (v instanceof Collection && ((Collection<?>) v).isEmpty()
                        || v instanceof Object[] && ((Object[]) v).length == 0)) {
                    return null;
                }
                f.add(new QFilter(e.getKey(), c.getKey(), v));
            }
        }
        return f.toArray(new QFilter[0]);
    }
}
