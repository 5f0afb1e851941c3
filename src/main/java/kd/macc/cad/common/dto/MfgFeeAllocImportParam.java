/*
 * Carries the settings for importing manufacturing fee allocation bills: organization, cost
 * account, plan scheme, periods, factory and merge flags, cost centers and allocation dimensions.
 * Almost every member is a plain accessor; the one rule is in setEntityType, which clears actMfg
 * for four plan bill types. The defaults are planscheme 0, merge on, factory view off, actMfg
 * true, and empty collections except manuorg, which stays null until set. Collection getters
 * return the stored instances and setters keep the passed reference, so callers share these
 * collections and can change them.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @description：制造费用分配单引入参数
 */
public class MfgFeeAllocImportParam implements Serializable {
	
    private static final long serialVersionUID = 1L;
    //核算组织
    private Long org;                                
    //成本账簿
    private Long costaccount;                        
    //成本方案
    private Long planscheme = 0L;                    
    //是否启用工厂视角
    private boolean isEnableFactory = false;         
    //是否合并单据
    private boolean isMergeBill = true;        
    //责任工厂
    private List<Long> manuorg;
    //核算期间
    private Map<Long, String> calcPeriodMap = new LinkedHashMap<Long, String>(10);
    //会计期间
    private Long period;                             
    //单据来源编码
    private String appnum;                           
    //成本中心
    private Set<Long> costCenterIds = new HashSet<>();                           
    //分配单单据类型
    private String entityType;
    //标识是引入单据还是实际制造请况
    private boolean actMfg = true;                   
    //分配维度
    private Set<String> allocDimSet = new HashSet<>(6);
    
    //手工分配参数
    //分配维度
    private String allocDim = "";
    
    /**
     * Null until setEntityType is called.
     */
    public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		// For cad_plannonprodalloc, cad_planauxprodalloc, cad_planbasicalloc and cad_planfeebill,
		// the import is marked as not actual manufacturing.
		if ("cad_plannonprodalloc".equals(entityType) || "cad_planauxprodalloc".equals(entityType)
			|| "cad_planbasicalloc".equals(entityType) || "cad_planfeebill".equals(entityType)) {
			// This only ever clears the flag: setting a different type afterwards leaves it false,
			// and a later setActMfg call overrides it either way.
			this.actMfg = false;
		}
		this.entityType = entityType;
	}

	public Set<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(Set<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

	public Set<String> getAllocDimSet() {
		return allocDimSet;
	}

	public void setAllocDimSet(Set<String> allocDimSet) {
		this.allocDimSet = allocDimSet;
	}

	public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getCostaccount() {
        return costaccount;
    }

    public void setCostaccount(Long costaccount) {
        this.costaccount = costaccount;
    }

    public boolean isEnableFactory() {
        return isEnableFactory;
    }

    public void setEnableFactory(boolean isEnableFactory) {
        this.isEnableFactory = isEnableFactory;
    }

    public boolean isMergeBill() {
        return isMergeBill;
    }

    public void setMergeBill(boolean mergeBill) {
        isMergeBill = mergeBill;
    }

    /**
     * May return null, since no default list is created.
     */
    public List<Long> getManuorg() {
        return manuorg;
    }

    public void setManuorg(List<Long> manuorg) {
        this.manuorg = manuorg;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public boolean isActMfg() {
        return actMfg;
    }

    /**
     * If called after setEntityType, this replaces whatever that method decided.
     */
    public void setActMfg(boolean actMfg) {
        this.actMfg = actMfg;
    }

	/**
	 * A single dimension for manual allocation, kept apart from allocDimSet; it defaults to an
	 * empty string.
	 */
	public String getAllocDim() {
		return allocDim;
	}

	public void setAllocDim(String allocDim) {
		this.allocDim = allocDim;
	}

	/**
	 * The default is a LinkedHashMap, so iteration follows insertion order unless a setter
	 * replaces it with another kind of map.
	 */
	public Map<Long, String> getCalcPeriodMap() {
		return calcPeriodMap;
	}

	public void setCalcPeriodMap(Map<Long, String> calcPeriodMap) {
		this.calcPeriodMap = calcPeriodMap;
	}

	public Long getPlanscheme() {
		return planscheme;
	}

	public void setPlanscheme(Long planscheme) {
		this.planscheme = planscheme;
	}

	@Override
	public String toString() {
		// allocDimSet and allocDim are left out of this text.
		return "MfgFeeAllocImportParam [org=" + org + ", costaccount=" + costaccount + ", planscheme=" + planscheme
				+ ", isEnableFactory=" + isEnableFactory + ", isMergeBill=" + isMergeBill + ", manuorg=" + manuorg
				+ ", calcPeriodMap=" + calcPeriodMap + ", period=" + period + ", appnum=" + appnum + ", costCenterIds="
				+ costCenterIds + ", entityType=" + entityType + ", actMfg=" + actMfg + "]";
	}
	
	
}
