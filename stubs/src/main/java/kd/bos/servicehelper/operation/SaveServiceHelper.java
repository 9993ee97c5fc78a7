// Stand-in for the host platform (kd.bos): plain in-memory saving into the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.MemoryStore;

public class SaveServiceHelper {
    /** Stores copies of the bills (entries included); new bills and rows get ids, written back into the objects. */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            MemoryStore.save(o);
        }
        return objs;
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] objs) {
        // The type is ignored in this stub, unlike the platform, which saves by it; here each
        // bill's own type picks its table.
        return save(objs);
    }
}
