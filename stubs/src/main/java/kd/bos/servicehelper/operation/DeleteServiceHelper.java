// Stand-in for the host platform (kd.bos): plain in-memory deleting from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryStore;
import kd.bos.stub.QueryEngine;

public class DeleteServiceHelper {
    /** Removes the bills matching the filters; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : QueryEngine.load(entity, filters)) {
            n += MemoryStore.delete(EntityMetadataCache.getDataEntityType(entity), o.getPkValue()) ? 1 : 0;
        }
        return n;
    }
}
