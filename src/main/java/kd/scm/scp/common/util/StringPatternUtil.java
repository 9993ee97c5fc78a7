/*
 * Counts the lines of a text, treating \r\n, \r and \n as line breaks.
 */
package kd.scm.scp.common.util;

/**
 * @Description 文本处理
 */
public final class StringPatternUtil {

    private StringPatternUtil() {
    }

    /**
     * 文本行数，末尾的空行不计
     */
    public static int getLines(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        String[] lines = text.split("\r\n|\r|\n", -1);
        // The -1 limit keeps trailing empty pieces and only the last one is dropped, so a\nb\n
        // gives 2 and so does a\n\n.
        return lines[lines.length - 1].isEmpty() ? lines.length - 1 : lines.length;
    }
}
