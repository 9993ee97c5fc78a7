// Stand-in for the host platform (kd.bos): plain in-memory loading of full bills from the store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryStore;
import kd.bos.stub.QueryEngine;

public class BusinessDataServiceHelper {
    /** Full objects (every field, references and entries) of the bills matching the filters; null filters = all. */
    public static DynamicObject[] load(String entity, String selectProps, QFilter[] filters) {
        // The selectProps argument is ignored here, so every property is loaded, unlike the
        // platform, which loads only the listed fields.
        List<DynamicObject> list = QueryEngine.load(entity, filters);
        return list.toArray(new DynamicObject[0]);
    }

    /** The stored bill of that pk, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return MemoryStore.load(EntityMetadataCache.getDataEntityType(entity), pk);
    }

    /** Matching full objects keyed by pk (Long). */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProps, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : QueryEngine.load(entity, filters)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    /** A new, unsaved bill of the entity. */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
