/*
 * Asks the monitor service whether a platform instance is alive by calling
 * LivingServiceUtils.isInstanceAlive through reflection, with the method looked up once in the
 * static block.
 */
package kd.macc.cad.common.utils;

import java.lang.reflect.Method;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 实例存活检测工具类
 *
 */
public class InstanceAliveHelper {

    private static Method isInstanceAlive = null;

    private static final Log logger = LogFactory.getLog(InstanceAliveHelper.class);

    /*
     * 通过反射获取 LivingServiceUtils.isInstanceAlive（String instanceId）
     */
    static {
        try {
            Class<?> requestContextCls = Class.forName("kd.bos.monitor.service.LivingServiceUtils");
            isInstanceAlive = requestContextCls.getMethod("isInstanceAlive", new Class[] { String.class });
        } catch (Throwable e) {
            logger.error("InstanceAliveHelper error", e);
        }
    }

    /*
     * 判断实例是否存活
     */
    public static boolean isAlive(String instanceId) {
        try {
            // isInstanceAlive返回值是Boolean
            return (Boolean) isInstanceAlive.invoke(null, new Object[] { instanceId });
        } catch (Exception e) {
            logger.error("InstanceAliveHelper alive error", e);
        }
        // 如果异常则返回true继续执行
        return true;
    }
}
