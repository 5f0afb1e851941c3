/*
 * Names the int status codes 0 to 4 for automatic calculation; each value is distinct, so statuses
 * compare as plain numbers.
 */
package kd.macc.cad.common.constants;

/**
 *
 * 本文件的主要内容：自动计算的状态
 */
public class AutoCalcStatusConstant {
    public static final int STATUS_INIT = 0;
    public static final int STATUS_RUNING = 1;
    public static final int STATUS_SUCCESS = 2;
    public static final int STATUS_FAIL = 3;
    public static final int STATUS_RERUNING = 4;
    
}
