// Stand-in for the host platform (kd.bos): plain in-memory string helper.
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
