// Stand-in for the host platform (kd.bos): plain in-memory id generator.
package kd.bos.db;

import kd.bos.stub.MemoryStore;

public class DB {
    /** count distinct new ids. */
    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.nextId();
        }
        return ids;
    }
}
