/*
 * Serializable holder for an allocation status string, starting at "0", and a list of verification
 * messages.
 */
package kd.macc.cad.common.output;

import java.io.Serializable;
import java.util.List;

public class MfgAllocResult implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 分配状态,默认 0
	 */
	private String allocStatus = "0";
	/**
	 * 验证结果信息
	 */
	private List<String> verifyMsgs = null;

	public String getAllocStatus() {
		return allocStatus;
	}

	public void setAllocStatus(String allocStatus) {
		this.allocStatus = allocStatus;
	}

	/**
	 * Null until setVerifyMsgs is called, so callers must handle null.
	 */
	public List<String> getVerifyMsgs() {
		return verifyMsgs;
	}

	public void setVerifyMsgs(List<String> verifyMsgs) {
		this.verifyMsgs = verifyMsgs;
	}

}
