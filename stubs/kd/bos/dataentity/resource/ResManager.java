// Stand-in for the host platform's API (kd.bos.dataentity.resource): returns the text it is given.
package kd.bos.dataentity.resource;

public class ResManager {

    /** The given text; with arguments, the text formatted with them. */
    public static String loadKDString(String text, String resKey, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
