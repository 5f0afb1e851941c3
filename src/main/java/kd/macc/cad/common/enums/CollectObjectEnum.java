package kd.macc.cad.common.enums;

public enum CollectObjectEnum {
	COST_OBJECT("costobj"), // 核算对象
	PLAN_OUT("plan"), // 计划产出
	FACTNED_OUT("factned"), // 实际产出
	MAT_USE("mat"), // 直接材料
	MAT_ALLOC("matalloc"), // 材料分配
	RESOURCE_USE("resource"), // 直接人工、直接其他
	PLAN_RESOURCE("planresource"), // 计划成本维护-资源资本、委外费
	/**
	 * The lower-case constant name does not matter to callers of getObj(), which still return
	 * "mfgfee".
	 */
	mfg_fee("mfgfee"), //制造费用
	WORKHOURS_FEE("workhoursfee");//引入工费

	private String obj;

	CollectObjectEnum(String obj) {
		this.obj = obj;
	}

	public String getObj() {
		return obj;
	}
}
