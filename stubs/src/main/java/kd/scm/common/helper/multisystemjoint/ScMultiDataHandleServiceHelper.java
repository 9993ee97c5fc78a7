// Replacement for the shared supply-chain library (kd.scm.common): runs a manual scene through the handler registered for it (MemoryStore.registerService(scene, SceneHandler)), once per data channel and key.
package kd.scm.common.helper.multisystemjoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.MemoryStore;

public class ScMultiDataHandleServiceHelper {

    /** The joined system's side of a scene: answers {"success":bool,"message":text}. */
    public interface SceneHandler {
        Map<String, Object> handle(String channel, List<DynamicObject> rows, Map<String, String> customParam);
    }

    public static MultiDataHandleResult executeManualSceneHandle(String scene, List<DynamicObject> rows, String keyField,
            String channelField, Map<String, String> customParam) {
        Map<String, Object> reply = new HashMap<>();
        Object h = MemoryStore.service(scene);
        if (!(h instanceof SceneHandler)) {
            reply.put("success", false);
            reply.put("message", "no handler for " + scene);
            return new MultiDataHandleResult(JSON.toJSONString(JSON.toJSONString(reply)));
        }
        Map<List<String>, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject r : rows) {
            List<String> key = new ArrayList<>();
            key.add(r.getString(channelField));
            key.add(keyField == null ? "" : r.getString(keyField));
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        boolean ok = true;
        StringBuilder msg = new StringBuilder();
        for (Map.Entry<List<String>, List<DynamicObject>> g : groups.entrySet()) {
            Map<String, Object> r = ((SceneHandler) h).handle(g.getKey().get(0), g.getValue(), customParam);
            ok &= r != null && Boolean.TRUE.equals(r.get("success"));
            if (r != null && r.get("message") != null) {
                msg.append(msg.length() > 0 ? "\n" : "").append(r.get("message"));
            }
        }
        reply.put("success", ok);
        reply.put("message", msg.toString());
        return new MultiDataHandleResult(JSON.toJSONString(JSON.toJSONString(reply)));
    }

    public static MultiDataHandleResult executeManualSceneHandle(String scene, List<DynamicObject> rows, Map<String, String> customParam) {
        return executeManualSceneHandle(scene, rows, null, "jointdatachannelid", customParam);
    }
}
