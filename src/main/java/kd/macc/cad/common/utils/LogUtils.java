package kd.macc.cad.common.utils;

import kd.bos.logging.Log;

/**
 * 日志工具类
 */
public class LogUtils {

    /**
     * 以 [标题] 为前缀记录 info 日志
     */
    public static void logInfo(String title, Log logger, String msg) {
        logger.info("[" + title + "]" + msg);
    }
}
