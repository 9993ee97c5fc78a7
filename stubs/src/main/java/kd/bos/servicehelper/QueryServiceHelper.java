// Stand-in for the host platform (kd.bos): plain in-memory queries giving plain rows from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.ListDataSet;
import kd.bos.stub.MemoryStore;
import kd.bos.stub.QueryEngine;

public class QueryServiceHelper {
    /** Plain rows named by the select's aliases (or paths); a basedata path without .id gives the id. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return QueryEngine.query(entity, select, filters, null);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, select, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !QueryEngine.load(entity, filters).isEmpty();
    }

    /** Whether a bill with that pk is stored. */
    public static boolean exists(String entity, Object pk) {
        return MemoryStore.load(EntityMetadataCache.getDataEntityType(entity), pk) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        // The algoKey argument is not used in this stub, while the platform hands it to its query
        // engine with the query.
        DynamicObjectCollection rows = QueryEngine.query(entity, select, filters, orderBy);
        List<Field> fields = new ArrayList<>();
        for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
            fields.add(new Field(p.getName(), DataType.of((DynamicProperty) p)));
        }
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] v = new Object[fields.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.get(fields.get(i).getName());
            }
            values.add(v);
        }
        return new ListDataSet(new RowMeta(fields.toArray(new Field[0])), values);
    }
}
