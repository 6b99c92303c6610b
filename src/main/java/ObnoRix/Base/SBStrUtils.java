package ObnoRix.Base;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

// String and path helpers. Paths accept both '/' and '\' as separators.
public final class SBStrUtils {
    private SBStrUtils() {
    }

    private static boolean isSep(char c) {
        return c == '/' || c == '\\';
    }

    private static int lastSep(String s, int end) {
        for (int i = end - 1; i >= 0; i--)
            if (isSep(s.charAt(i)))
                return i;
        return -1;
    }

    // Length of s without its trailing separators.
    private static int trimmedEnd(String s) {
        int e = s.length();
        while (e > 0 && isSep(s.charAt(e - 1)))
            e--;
        return e;
    }

    private static char fold(char c) {
        return Character.toLowerCase(Character.toUpperCase(c));
    }

    // Whole-string wildcard match: '*' any run (separators included), '?' one character.
    // sepEqual: '/' and '\' match each other.
    static boolean wildcardMatch(String s, String m, boolean sepEqual, boolean caseSensitive) {
        if (s == null)
            s = "";
        if (m == null)
            m = "";
        int si = 0, mi = 0, star = -1, mark = 0;
        while (si < s.length()) {
            if (mi < m.length() && m.charAt(mi) == '*') {
                star = mi++;
                mark = si;
            } else if (mi < m.length() && charsMatch(s.charAt(si), m.charAt(mi), sepEqual, caseSensitive)) {
                si++;
                mi++;
            } else if (star >= 0) {
                mi = star + 1;
                si = ++mark;
            } else
                return false;
        }
        while (mi < m.length() && m.charAt(mi) == '*')
            mi++;
        return mi == m.length();
    }

    private static boolean charsMatch(char c, char mc, boolean sepEqual, boolean caseSensitive) {
        if (mc == '?' || c == mc)
            return true;
        if (sepEqual && isSep(c) && isSep(mc))
            return true;
        return !caseSensitive && fold(c) == fold(mc);
    }

    public static boolean isFileMask(String path) {
        return path != null && (path.indexOf('*') >= 0 || path.indexOf('?') >= 0);
    }

    // The part after the last separator.
    public static String sbExtractFileName(String path) {
        if (path == null)
            return "";
        return path.substring(lastSep(path, path.length()) + 1);
    }

    // Up to and including the last separator; "" if there is none.
    public static String sbExtractFilePath(String path) {
        if (path == null)
            return "";
        return path.substring(0, lastSep(path, path.length()) + 1);
    }

    // The folder part of a mask, before the last separator that precedes the first wildcard,
    // without trailing separators ("dir/*.txt" -> "dir", "*.txt" -> "", "/x*" -> "/").
    public static String extractPathFromMask(String mask) {
        if (mask == null)
            return "";
        int w = mask.length();
        for (int i = 0; i < mask.length(); i++)
            if (mask.charAt(i) == '*' || mask.charAt(i) == '?') {
                w = i;
                break;
            }
        int s = lastSep(mask, w);
        if (s < 0)
            return "";
        String result = mask.substring(0, s + 1);
        int e = trimmedEnd(result);
        return e == 0 ? result.substring(0, 1) : result.substring(0, e);
    }

    // Last component, trailing separators ignored ("a/b/" -> "b").
    public static String pathLastComponent(String path) {
        if (path == null)
            return "";
        int e = trimmedEnd(path);
        return path.substring(lastSep(path, e) + 1, e);
    }

    // Trims white space and trailing separators; a lone root separator is kept.
    public static String pathTrim(String path) {
        if (path == null)
            return "";
        String result = path.trim();
        int e = trimmedEnd(result);
        if (e == 0 && result.length() > 0)
            return result.substring(0, 1);
        return result.substring(0, e);
    }

    // Joins with '/' unless path1 is empty or already ends with a separator.
    public static String pathConcatenate(String path1, String path2) {
        if (path1 == null)
            path1 = "";
        if (path2 == null)
            path2 = "";
        if (path1.length() == 0 || isSep(path1.charAt(path1.length() - 1)))
            return path1 + path2;
        return path1 + "/" + path2;
    }

    // Whole-path wildcard match; '/' and '\' count as the same character.
    public static boolean pathMatchesMask(String path, String mask, boolean caseSensitive) {
        return wildcardMatch(path, mask, true, caseSensitive);
    }

    // Pascal Format for the specifiers String.format shares with it (%d, %s, %x).
    public static String format(String fmt, Object[] args) {
        return String.format(Locale.ROOT, fmt, args);
    }

    public static String intToStr(int value) {
        return Integer.toString(value);
    }

    public static byte[] strToUTF8(String s) {
        if (s == null)
            return new byte[0];
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
