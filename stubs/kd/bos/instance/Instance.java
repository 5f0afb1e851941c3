// Stand-in for the host platform's API (kd.bos.instance): this process is the one instance.
package kd.bos.instance;

import java.lang.management.ManagementFactory;

public class Instance {

    private static final String INSTANCE_ID = ManagementFactory.getRuntimeMXBean().getName();

    public static String getInstanceId() {
        return INSTANCE_ID;
    }
}
