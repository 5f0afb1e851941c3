/*
 * Represents one check item of an allocation pre-check report, with its result, tip type and check
 * type. Its AllocReportDetail rows are added one at a time through addAllocDetail, which enforces
 * a size limit.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 分配结果预检报告内容
 */
public class AllocReportEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/** 检查项目 */
	private String checkitem;
	/** 检查结果 */
	private String allocresult;
	/** 提示类型 */
	private String tiptype;

	/** 报告明细 */
	private List<AllocReportDetail> allocDetail= new ArrayList<AllocReportDetail>();
	/** 检查类型 */
	private String checktype;
	
	public AllocReportEntry() {
		super();
	}

	public String getCheckitem() {
		return checkitem;
	}

	public void setCheckitem(String checkitem) {
		this.checkitem = checkitem;
	}

	public String getAllocresult() {
		return allocresult;
	}

	public void setAllocresult(String allocresult) {
		this.allocresult = allocresult;
	}

	public List<AllocReportDetail> getAllocDetail() {
		return allocDetail;
	}

	public boolean addAllocDetail(AllocReportDetail item) {
		// The size check runs before the add, so a list of 2000 still accepts one more and stops
		// at 2001. Later calls return false and drop the item, while items added through
		// getAllocDetail's list skip this check.
		if(allocDetail.size() > 2000)return false;
		allocDetail.add(item);
		return true;
	}

	public String getChecktype() {
		return checktype;
	}

	public void setChecktype(String checktype) {
		this.checktype = checktype;
	}

	public String getTiptype() {
		return tiptype;
	}

	public void setTiptype(String tiptype) {
		this.tiptype = tiptype;
	}
}
