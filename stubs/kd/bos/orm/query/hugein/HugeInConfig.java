// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.orm.query.hugein;

/** Limits on the length of "in" lists (the host's defaults). */
public class HugeInConfig {
    public static int inMaxSize() {
        return 10000;
    }

    public static int inThreshold() {
        return 1000;
    }
}
