/*
 * Shared costing constants: fixed record IDs, application identifiers, a key separator, a text
 * length cap, names of database parameters that switch and size parallel calculation, and status
 * colours.
 */
package kd.macc.cad.common.constants;

public class CommonConstant {
    public static final long BASE_MGS_ID = 730148448254487552L;// 核算组织
    public static final long INVALID_ID = -1L;
    public static final String APP_SCA = "0DDNKGUZRMR8";
    public static final String APP_CAD = "0DGN/R333+U=";
    public static final Long ACA_COST_TYPE_ID = 957770985921275904L;// 实际成本核算类型ID
    public static final long DEFAULT_MATERIAL_COSTELEMENT = 773126985240072192L;// 材料费
    /**
     * Separator used when joining values into one composite string key.
     */
    public static final String SPLIT_SIGN = "#";
    public static final String PB_ISREWORK_NUMBER = "402";
    public static final String WPB_ISREWORK_NUMBER = "602";

    /**
     * 2,000,000 characters; the underscores are only digit separators.
     */
    public static final int BIGTEXT_MAX_LENGTH = 2_000_000;//bigtext长度限制

    /**
     * These are parameter keys, not values; the switch and batch sizes are read under these names.
     */
    public static final String DBPARAM_SCA_CLAC_PARALLEL = "scaCalcParallel";// 标准算法多线程开关
    public static final String DBPARAM_SCA_CALC_COSTOBJSIZE = "costobjsize";// 标准算法多线程批次大小,开始期初-计算结束期间之间的
    public static final String DBPARAM_SCA_CALC_COSTOBJSIZE_FINISH = "costobjsizeFinish";// 标准算法多线程批次大小,计算结束期之后
    public static final String DBPARAM_SCA_CALC_COSTOBJSIZE_PERIOD_END = "costobjsizePeriodEnd";// 标准算法多线程批次大小,期末标识
    public static final String DBPARAM_ACA_CALCOUT_PARALLEL = "acaCalcOutParallel"; // 实际算法-委外加工费用多线程开关
    public static final String DBPARAM_SCA_AUTOFINSHCALC_TRY_SIZE = "scaAtFinCalcTrySize"; // 标准算法-自动完工算法次数
    // 单据状态颜色
    public static final String ERROR = "#FB2323";
    /**
     * Colours are #RRGGBB hex strings.
     */
    public static final String PASS = "#1BA854";
    public static final String WARN = "#FF991C";
}
