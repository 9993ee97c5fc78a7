// Stand-in for the host platform (kd.bos): plain in-memory resources: the text is returned as written.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    /** The text; formatted with MessageFormat only when arguments are given. */
    public static String loadKDString(String text, String key, String project, Object... params) {
        return params == null || params.length == 0 ? text : MessageFormat.format(text, params);
    }
}
