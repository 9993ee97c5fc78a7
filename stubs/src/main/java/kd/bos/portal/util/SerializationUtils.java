// Stand-in for the host platform (kd.bos): plain in-memory JSON serialization, handed on to fastjson.
package kd.bos.portal.util;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
