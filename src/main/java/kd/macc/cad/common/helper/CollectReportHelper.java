/*
 * Treats the background parameter "collectReportDisable" as a switch: only the exact value "1"
 * disables collection reports, and any other value, including the default "0", keeps them enabled.
 */
package kd.macc.cad.common.helper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.utils.CadBgParamUtils;

public class CollectReportHelper
{

	private static final Log logger = LogFactory.getLog(CollectReportHelper.class);

	/**
	 * 根据后台参数判断是否禁用汇集报告
	 */
	public static boolean disableCollectReport()
	{
		String scaCalcParallel = CadBgParamUtils.getScmParamForString("collectReportDisable", "0");
		if ("1".equals(scaCalcParallel))
			return true;
		return false;
	}

}
