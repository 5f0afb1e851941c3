package kd.macc.cad.common.output;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;

/**
 * Result of the standard-cost material filter: success flag, result type, failure message and
 * the material filter. All fields start unset (false, 0, null).
 */
public class StdCostMatResult implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 是否成功
	 */
	private boolean success;
	/**
	 * 结果类型：2 不卷算，3 无启用标准成本的成本账簿
	 */
	private int successType;
	/**
	 * 失败信息
	 */
	private String falseInfo;
	/**
	 * 物料过滤条件
	 */
	private QFilter matQfilter;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public int getSuccessType() {
		return successType;
	}

	public void setSuccessType(int successType) {
		this.successType = successType;
	}

	public String getFalseInfo() {
		return falseInfo;
	}

	public void setFalseInfo(String falseInfo) {
		this.falseInfo = falseInfo;
	}

	public QFilter getMatQfilter() {
		return matQfilter;
	}

	public void setMatQfilter(QFilter matQfilter) {
		this.matQfilter = matQfilter;
	}
}
