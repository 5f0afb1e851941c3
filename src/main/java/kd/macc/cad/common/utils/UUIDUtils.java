package kd.macc.cad.common.utils;

import java.util.UUID;

/**
 * UUID 工具类
 */
public class UUIDUtils {

    /**
     * 随机 UUID（去掉“-”）的前 n 位，n 最大 32
     */
    public static String getUUIDN(int n) {
        return UUID.randomUUID().toString().replace("-", "").substring(0, n);
    }
}
