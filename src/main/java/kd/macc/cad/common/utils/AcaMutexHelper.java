/*
 * Guards cost allocation and calculation operations on one cost account with platform mutexes.
 * requireMutex first uses initCheckList to find which operations conflict with the requested one
 * and asks the platform whether each is re-entrant for the account. It builds a message naming the
 * account for each blocked operation, and only when no message results does it try to acquire the
 * lock. A caller that gets null back holds the lock and must later call releaseMutex with the same
 * operation and account id.
 */
package kd.macc.cad.common.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.enums.AcaMutexEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 分摊计算互斥工具类
 */
@SuppressWarnings({ "deprecation", "unchecked" })
public class AcaMutexHelper {
	private static final Log logger = LogFactory.getLog(AcaMutexHelper.class);

	/**
	 * 请求互斥,若互斥则返回具体异常提示
	 * @param currentOp 本次操作
	 * @param costAccountId 成本账簿id
	 * @return 互斥提示
	 */
	public static String requireMutex(AcaMutexEnum currentOp, long costAccountId) {
		String costAccountStr = String.valueOf(costAccountId);
		StringBuilder errorTip = new StringBuilder();
		errorTip.append(checkCalcMutex(currentOp, costAccountStr));
		// A non-empty message means some conflicting operation is running, so the lock is not
		// attempted and the collected text is returned as is.
		if (StringUtils.isBlank(errorTip)) {
			// Checking alone does not take the lock, so the acquire can still fail; that case
			// returns a fixed localized message instead of null.
			boolean requireFlag = require(currentOp, costAccountStr);
			if (!requireFlag) {
				logger.info("检查互斥成功,获取互斥失败.");
				return ResManager.loadKDString("当前成本账簿、生产组织检查互斥成功,获取互斥失败。", "AcaMutexHelper_0", "macc-cad-common");
			}

			logger.info("获取互斥成功.");
			return null;
		}
		logger.info("获取互斥失败,原因是:{}", errorTip);
		return errorTip.toString();
	}

	// Called only while building an error message; reads the name field of the cal_bd_costaccount
	// record through the cache.
	private static String getCostAccountName(long costAccountId) {
		return BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", "name",
				new QFilter[] { new QFilter("id", "=", costAccountId) }).getString("name");
	}

	/**
	 * 释放互斥
	 * @param currentOp 本次操作
	 * @param costAccountId 成本账簿id
	 */
	public static void releaseMutex(AcaMutexEnum currentOp, long costAccountId) {
		String costAccountStr = String.valueOf(costAccountId);
		boolean releaseCostAccount = MutexHelper.release(currentOp.getEntityKey(), currentOp.getOpKey(),
				costAccountStr);
		logger.info("释放：{}成本账簿:{}结果:{}", new Object[] { currentOp.getEntityKey(), Long.valueOf(costAccountId),
				Boolean.valueOf(releaseCostAccount) });
	}

	/**
	 * 校验自己或者其他功能互斥
	 * @param currentOp 本次操作
	 * @param costAccountStr 成本账簿id
	 */
	private static String checkCalcMutex(AcaMutexEnum currentOp, String costAccountStr) {
		StringBuilder errorInfo = new StringBuilder();
		List<AcaMutexEnum> acaMutexEnums = initCheckList(currentOp);
		String account = ResManager.loadKDString("成本账簿:", "AcaMutexHelper_1", "macc-cad-common");
		for (AcaMutexEnum acaMutexEnum : acaMutexEnums) {
			if (!enableReEntrant(acaMutexEnum, costAccountStr)) {
				// Each blocked operation appends its own tip, formatted with the account label and
				// name, so several conflicts produce one concatenated message.
				errorInfo.append(String.format(AcaMutexEnum.getErrorTip(acaMutexEnum.getEntityKey()),
						new Object[] { account + getCostAccountName(Long.parseLong(costAccountStr)) }));
			}
		}
		return errorInfo.toString();
	}

	/**
	 * 检查分摊+计算
	 */
	public static String checkAllocCalcMutex(String costAccountStr) {
		// Only checks and never acquires: reports whether a cost calculation or material
		// allocation is running on the account, returning an empty string when neither is.
		StringBuilder errorInfo = new StringBuilder();
		// 收集计算或者材料分摊的互斥提示
		List<AcaMutexEnum> acaMutexEnums = Lists.newArrayList(
				new AcaMutexEnum[] { AcaMutexEnum.CALC_CALCULATE, AcaMutexEnum.MATALLOC_ALLOCATE });
		String account = ResManager.loadKDString("成本账簿:", "AcaMutexHelper_1", "macc-cad-common");
		for (AcaMutexEnum acaMutexEnum : acaMutexEnums) {
			if (!enableReEntrant(acaMutexEnum, costAccountStr)) {
				errorInfo.append(String.format(AcaMutexEnum.getErrorTip(acaMutexEnum.getEntityKey()),
						new Object[] { account + getCostAccountName(Long.parseLong(costAccountStr)) }));
			}
		}
		return errorInfo.toString();
	}

	/**
	 * 根据操作类型判断互斥检查范围
	 */
	private static List<AcaMutexEnum> initCheckList(AcaMutexEnum mutexEnum) {
		List<AcaMutexEnum> resultList = new ArrayList<>(8);
		// CALC_CALCULATE checks every operation in the enum, itself included; REALTIME_CALCULATE
		// and CALCULATE check only themselves; any other operation checks itself plus
		// CALC_CALCULATE, so MATALLOC_ALLOCATE yields [MATALLOC_ALLOCATE, CALC_CALCULATE].
		if (mutexEnum == AcaMutexEnum.CALC_CALCULATE) {
			AcaMutexEnum[] values = AcaMutexEnum.values();
			resultList.addAll(Arrays.asList(values));
		} else {
			if (mutexEnum == AcaMutexEnum.REALTIME_CALCULATE) {
				resultList.add(AcaMutexEnum.REALTIME_CALCULATE);
			} else if (mutexEnum == AcaMutexEnum.CALCULATE) {
				resultList.add(AcaMutexEnum.CALCULATE);
			} else {
				resultList.add(mutexEnum);
				resultList.add(AcaMutexEnum.CALC_CALCULATE);
			}
		}
		return resultList;
	}

	/**
	 * 是否可重入: 可重入(true) 互斥(false)
	 * @param mutexEnum 调用的枚举类
	 * @param reEntrantKey 业务的对象id
	 */
	private static synchronized boolean enableReEntrant(AcaMutexEnum mutexEnum, String reEntrantKey) {
		// Synchronized on the class, so checks and acquires made through this helper run one at a
		// time within this JVM; false means the operation is currently mutually exclusive for this
		// key.
		return MutexHelper.enableReentrant(mutexEnum.getEntityKey(), reEntrantKey, mutexEnum.getOpKey());
	}

	private static synchronized boolean require(AcaMutexEnum currentOp, String mutexKey) {
		// The StringBuilder handed to the platform is a fresh one whose contents are never read
		// back, so only the boolean outcome is used.
		return MutexHelper.require(currentOp.getEntityKey(), mutexKey, currentOp.getOpKey(), true, new StringBuilder());
	}
}
