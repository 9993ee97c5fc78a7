// Stand-in for the host platform (kd.bos): plain in-memory link tracking over MemoryStore.addLink records.
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.stub.MemoryStore;

public class BFTrackerServiceHelper {
    /** Target entity to the ids of the bills made from these source bills. */
    public static Map<String, HashSet<Long>> findTargetBills(String srcEntity, Long[] ids) {
        Map<String, HashSet<Long>> out = new HashMap<>();
        for (Long id : ids) {
            // Only links added through MemoryStore.addLink are found here, while the platform
            // reads its link tracking records.
            for (Object[] link : MemoryStore.linksFrom(srcEntity, id)) {
                out.computeIfAbsent((String) link[0], k -> new HashSet<>()).add((Long) link[1]);
            }
        }
        return out;
    }
}
