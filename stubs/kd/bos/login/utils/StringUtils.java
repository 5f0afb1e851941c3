// Stand-in for the host platform's API (kd.bos.login.utils): only the members this library calls.
package kd.bos.login.utils;

public class StringUtils {

    public static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
