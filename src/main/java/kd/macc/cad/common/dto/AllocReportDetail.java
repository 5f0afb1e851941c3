/*
 * Holds one detail row of an allocation pre-check entry: a cost center id that defaults to 0, and
 * a check message whose length the setter caps.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;

/**
 * 分配结果预检报告明细
 */
public class AllocReportDetail implements Serializable {
	private static final long serialVersionUID = 1L;

    /**成本中心*/
    private long costcenter = 0L;
	/**检查详细信息，超过255个字符时截断*/
    private String checkdetail;
	
	public AllocReportDetail() {
	}

	public long getCostcenter() {
		return costcenter;
	}

	public void setCostcenter(long costcenter) {
		this.costcenter = costcenter;
	}

	public String getCheckdetail() {
		return checkdetail;
	}

	public void setCheckdetail(String checkdetail) {
		// A 300-character message becomes its first 250 characters plus "...", 253 in all;
		// messages of 255 characters or fewer, and null, are stored unchanged.
		if(checkdetail != null && checkdetail.length() > 255) {
			checkdetail =  checkdetail.substring(0, 250) + "...";
		}
		this.checkdetail = checkdetail;
	}
}
