// Stand-in for the host platform's API (kd.bos.util): only the members this library calls.
package kd.bos.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Splits at any of the separators; with skipEmpty, empty pieces are dropped. */
    public static String[] split(String s, boolean skipEmpty, char[] separators) {
        if (s == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || new String(separators).indexOf(s.charAt(i)) >= 0) {
                String part = s.substring(start, i);
                if (!skipEmpty || !part.isEmpty()) {
                    parts.add(part);
                }
                start = i + 1;
            }
        }
        return parts.toArray(new String[0]);
    }
}
