// Stand-in for the host platform's API (kd.bos.dataentity.resource): returns the text it is given.
package kd.bos.dataentity.resource;

public class ResManager {

    /** The given text (the library passes no format arguments). */
    public static String loadKDString(String text, String resKey, String project, Object... args) {
        return text;
    }
}
