// Stand-in for the host platform's API (kd.bos.monitor.service): only this process is known to be alive.
package kd.bos.monitor.service;

import kd.bos.instance.Instance;

public class LivingServiceUtils {

    public static boolean isInstanceAlive(String instanceId) {
        return Instance.getInstanceId().equals(instanceId);
    }
}
