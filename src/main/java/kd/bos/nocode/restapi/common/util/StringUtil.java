/*
 * String helpers: a null-safe emptiness check and an escape of HTML special characters.
 */
package kd.bos.nocode.restapi.common.util;

/**
 * 字符串工具
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * 转义参数中的 HTML 特殊字符，防止 XSS
     */
    public static String cleanXSSParam(String value) {
        if (value == null) {
            return null;
        }
        // Ampersand is replaced first so the ampersands added by later replacements are not
        // escaped twice; for example "<" becomes "&lt;", not "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
