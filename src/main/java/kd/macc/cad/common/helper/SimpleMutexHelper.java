/*
 * Acquires and releases exclusive platform mutex locks for cost-accounting import, allocation and
 * confirmation operations, and returns a localized message when a lock cannot be taken. A caller
 * passes a type key, and typeMap turns it into an entity id and an operation key. Every reentrancy
 * check, lock and release goes through that pair. The check methods first ask
 * MutexHelper.enableReentrant and then take the lock through requireXMutex. A caller that
 * succeeded must later release with the same type and the same key, through releaseXMutex or
 * releaseMuteFromSet. checkMutexAndLock adds per-organization locks on top of the account-level
 * lock.
 */
package kd.macc.cad.common.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.operate.MutexHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class SimpleMutexHelper {

    /**
     * Maps each type constant below to a two-element list: index 0 is the entity id and index 1 is
     * the operation key passed to MutexHelper. It is filled once in the static block and only read
     * afterwards. A type not registered here makes typeMap.get return null, so every method taking
     * a type throws NullPointerException for it.
     */
    private static final Map<String, List<String>> typeMap = new HashMap<String, List<String>>();

    public static final String MATALLOC_IMPORTCOLLC = "importcollc";
    public static final String COSTOBJECT_IMPORT = "costobject-import";
    public static final String PLAN_IMPORT = "plan-import";
    public static final String FACT_IMPORT = "fact-import";
    public static final String DIY_IMPORT = "diycostdriver-import";
    public static final String WORK_IMPORT = "work-import";
    public static final String MAT_IMPORT = "mat-import";
    public static final String RESOURCE_IMPORT = "resource-import";
    public static final String PLAN_RESOURCE_IMPORT = "plan-resource-import";

    public static final String MFGFEEIMPORT = "mfgFeeImport";

    // 非生产费用的引入、分配、确认
    public static final String NONIMPORT = "nonImport";
    public static final String NONALLOC = "nonAlloc";
    public static final String NONCONFIRM = "nonConfirm";

    // 辅助生产费用的引入、分配、确认
    public static final String AUXIMPORT = "auxImport";
    public static final String AUXALLOC = "auxAlloc";
    public static final String AUXCONFIRM = "auxConfirm";

    // 基本生产费用的引入、分配、确认
    public static final String BASICIMPORT = "basicImport";
    public static final String BASICALLOC = "basicAlloc";
    public static final String BASICCONFIRM = "basicConfirm";

    // 成本中心内的引入、分配、确认
    public static final String COIMPORT = "coImport";
    public static final String COALLOC = "coAlloc";
    public static final String COCONFIRM = "coConfirm";

    //计划非生产费用的引入、分配、确认
    public static final String PLANNONIMPORT = "plannonImport";
    public static final String PLANNONALLOC = "plannonAlloc";
    public static final String PLANNONCONFIRM = "plannonConfirm";

    //计划辅助生产费用的引入、分配、确认
    public static final String PLANAUXIMPORT = "planauxImport";
    public static final String PLANAUXALLOC = "planauxAlloc";
    public static final String PLANAUXCONFIRM = "planauxConfirm";

    //计划基本生产费用的引入、分配、确认
    public static final String PLANBASICIMPORT = "planbasicImport";
    public static final String PLANBASICALLOC = "planbasicAlloc";
    public static final String PLANBASICCONFIRM = "planbasicConfirm";

    //费率分配
    public static final String PLANRATEIMPORT = "planrateimport";

    static {
        // 材料分配
        typeMap.put(MATALLOC_IMPORTCOLLC, Arrays.asList("sca_matalloc", "importcollc"));

        // cad_costobject 成本对象
        typeMap.put(COSTOBJECT_IMPORT, Arrays.asList("cad_costobject", "op_newbyrulecover"));

        // CAD_PLANNEDOUTPUTBILL 计划产量
        typeMap.put(PLAN_IMPORT, Arrays.asList("cad_plannedoutputbill", "innerimport"));

        // CAD_FACTNEDOUTPUTBILL 产品产量明细
        typeMap.put(FACT_IMPORT, Arrays.asList("cad_factnedoutputbill", "addimport"));

        // 用料汇总
        typeMap.put(MAT_IMPORT, Arrays.asList("sca_matusecollect", "sysimportcover"));

        // 实际资源汇总
        typeMap.put(RESOURCE_IMPORT, Arrays.asList("sca_resourceuse", "sysimportcover"));

        // 资源费用汇总
        typeMap.put(PLAN_RESOURCE_IMPORT, Arrays.asList("cad_planresource", "sysimport"));

        // 实际自定义驱动
        typeMap.put(DIY_IMPORT, Arrays.asList("sca_diycostdriver", "sysimport"));

        // 岗位作业量汇总
        typeMap.put(WORK_IMPORT, Arrays.asList("sca_workqtycollec", "sysimport"));

        // 实际制造费用
        typeMap.put(MFGFEEIMPORT, Arrays.asList("cad_mfgfeebill", "sysimport"));

        // 非生产费用分配
        typeMap.put(NONIMPORT, Arrays.asList("cad_nonprodalloc", "importcollc"));
        typeMap.put(NONALLOC, Arrays.asList("cad_nonprodalloc", "allocation"));
        typeMap.put(NONCONFIRM, Arrays.asList("cad_nonprodalloc", "op_confirm"));

        // 辅助生产费用分配
        typeMap.put(AUXIMPORT, Arrays.asList("cad_auxprodalloc", "importcollc"));
        typeMap.put(AUXALLOC, Arrays.asList("cad_auxprodalloc", "allocation"));
        typeMap.put(AUXCONFIRM, Arrays.asList("cad_auxprodalloc", "op_confirm"));

        // 基本生产费用分配
        typeMap.put(BASICIMPORT, Arrays.asList("cad_basicalloc", "importcollc"));
        typeMap.put(BASICALLOC, Arrays.asList("cad_basicalloc", "allocation"));
        typeMap.put(BASICCONFIRM, Arrays.asList("cad_basicalloc", "op_confirm"));

        // 成本中心费用分配
        typeMap.put(COIMPORT, Arrays.asList("cad_mfgfeeallocco", "importalloc"));
        typeMap.put(COALLOC, Arrays.asList("cad_mfgfeeallocco", "allocation"));
        typeMap.put(COCONFIRM, Arrays.asList("cad_mfgfeeallocco", "op_confirm"));

        // The plan variants reuse the same operation keys but lock plan entity ids, not the
        // actual-cost entities above.
        typeMap.put(PLANNONIMPORT, Arrays.asList("cad_plannonprodalloc", "importcollc"));
        typeMap.put(PLANNONALLOC, Arrays.asList("cad_plannonprodalloc", "allocation"));
        typeMap.put(PLANNONCONFIRM, Arrays.asList("cad_plannonprodalloc", "op_confirm"));

        typeMap.put(PLANAUXIMPORT, Arrays.asList("cad_planauxprodalloc", "importcollc"));
        typeMap.put(PLANAUXALLOC, Arrays.asList("cad_planauxprodalloc", "allocation"));
        typeMap.put(PLANAUXCONFIRM, Arrays.asList("cad_planauxprodalloc", "op_confirm"));

        typeMap.put(PLANBASICIMPORT, Arrays.asList("cad_planbasicalloc", "importcollc"));
        typeMap.put(PLANBASICALLOC, Arrays.asList("cad_planbasicalloc", "allocation"));
        typeMap.put(PLANBASICCONFIRM, Arrays.asList("cad_planbasicalloc", "op_confirm"));

        typeMap.put(PLANRATEIMPORT, Arrays.asList("cad_resourcplanrate", "sysimport"));

    }

    /**
     * Locks the given id for the type's entity and operation. Returns an empty string on success
     * and the formatted error tip on failure, where %s is filled with the localized phrase for the
     * current accounting organization. Both failure paths produce the same text, since getErrTips
     * ignores its argument.
     */
    public static String checkAndRequireXMutex(String type, Object id) {
        if (!MutexHelper.enableReentrant(typeMap.get(type).get(0), id,typeMap.get(type).get(1))) {
            String tips = getErrTips(type);
            return String.format(tips, ResManager.loadKDString("当前核算组织","SimpleMutexHelper_0", "macc-cad-common"));
        }
        // Only reached when the reentrancy check passes. requireXMutex releases the key itself
        // when it fails, so no cleanup is done here.
        if (!requireXMutex(type, id)) {
            String tips = getErrTips(type);
            return String.format(tips, ResManager.loadKDString("当前核算组织","SimpleMutexHelper_0", "macc-cad-common"));
        }
        return "";
    }

    /**
     * Same two-step lock as checkAndRequireXMutex, but keyed by the account id concatenated with
     * the type, e.g. 100L and nonAlloc give "100nonAlloc". It returns null rather than an empty
     * string on success, and the failure text names the cost account and the allocation entity.
     */
    public static String mfgCheckAndRequireXMutex(String type, Long costAccountId) {
        String requireXMutexKey = costAccountId + type;
        if (!MutexHelper.enableReentrant(typeMap.get(type).get(0), requireXMutexKey, typeMap.get(type).get(1))) {
            return getMfgErrTips(typeMap.get(type).get(0), typeMap.get(type).get(1), costAccountId);
        }

        if (!requireXMutex(type, requireXMutexKey)) {
            return getMfgErrTips(typeMap.get(type).get(0), typeMap.get(type).get(1), costAccountId);
        }
        return null;
    }

    // 制造费用分配 针对不同的实体，返回不同的提示语
    private static String getMfgErrTips(String entity, String type, Long costAccountId) {
        // Reads only the name field of the cost account through the cache. A missing record yields
        // an empty name instead of failing.
        DynamicObject costAccountDy = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount", "name");
        String costAccountName = costAccountDy == null ? "" : costAccountDy.getString("name");
        String entityName = "";
        // Entities not listed keep an empty entity name, so the message still formats but leaves
        // the stage blank.
        switch (entity) {
            case "cad_nonprodalloc":
                entityName = ResManager.loadKDString("非生产","SimpleMutexHelper_2", "macc-cad-common");
                break;
            case "cad_auxprodalloc":
                entityName = ResManager.loadKDString("辅助生产","SimpleMutexHelper_3", "macc-cad-common");
                break;
            case "cad_basicalloc":
                entityName = ResManager.loadKDString("基本生产","SimpleMutexHelper_4", "macc-cad-common");
                break;
            case "cad_mfgfeeallocco":
                entityName = ResManager.loadKDString("成本中心内","SimpleMutexHelper_5", "macc-cad-common");
                break;
            case "cad_mfgfeebill":
                entityName = ResManager.loadKDString("实际费用归集","SimpleMutexHelper_18", "macc-cad-common");
                break;
            default:
                break;
        }

        // importcollc and sysimport share the import wording. Any other operation key returns
        // null.
        switch (type) {
            case "importcollc":
            case "sysimport":
                return String.format(
                        ResManager.loadKDString("【%1$s】正在进行%2$s引入，请稍后执行","SimpleMutexHelper_6", "macc-cad-common"),
                        costAccountName, entityName);

            case "importalloc":
                return String.format(
                        ResManager.loadKDString("【%1$s】正在进行%2$s引入或分配，请稍后执行","SimpleMutexHelper_10", "macc-cad-common"),
                        costAccountName, entityName);

            case "allocation":
                return String.format(
                        ResManager.loadKDString("【%1$s】正在进行%2$s分配，请稍后执行","SimpleMutexHelper_7", "macc-cad-common"),
                        costAccountName, entityName);

            case "op_confirm":
                return String.format(
                        ResManager.loadKDString("【%1$s】正在进行%2$s确认，请稍后执行","SimpleMutexHelper_8", "macc-cad-common"),
                        costAccountName, entityName);

            default:
                return null;
        }
    }

    /**
     * 制造费用分配加锁，适用于计划 核算组织要改成计划方案；加锁失败时返回对应实体的提示语
     *
     * @param type 锁定类型
     * @param costAccountId 计划方案
     * @return 加锁失败时的提示语，成功返回null
     */
    public static String planmfgCheckAndRequireXMutex(String type, Long costAccountId) {
        // Keyed the same way as mfgCheckAndRequireXMutex, but the id is a plan scheme and the
        // messages come from getplanMfgErrTips.
        String requireXMutexKey = costAccountId + type;
        if (!MutexHelper.enableReentrant(typeMap.get(type).get(0), requireXMutexKey, typeMap.get(type).get(1))) {
            return getplanMfgErrTips(typeMap.get(type).get(0), typeMap.get(type).get(1), costAccountId);
        }

        if (!requireXMutex(type, requireXMutexKey)) {
            return getplanMfgErrTips(typeMap.get(type).get(0), typeMap.get(type).get(1), costAccountId);
        }
        return null;
    }

    /**
     * 制造费用分配 针对不同的实体，返回不同的提示语 适用于计划 核算组织要改成计划方案
     *
     * @param entity 实体标识
     * @param type 操作类型
     * @param schemeId 计划方案
     * @return 提示语
     */
    private static String getplanMfgErrTips(String entity, String type, Long schemeId) {
        // The displayed name comes from cad_planscheme. A missing scheme gives an empty name.
        DynamicObject costAccountDy = BusinessDataServiceHelper
                .loadSingleFromCache(schemeId, "cad_planscheme", "name");
        String costAccountName = costAccountDy == null ? "" : costAccountDy.getString("name");
        String entityName = "";
        switch (entity) {
            case "cad_plannonprodalloc":
                entityName = ResManager.loadKDString("计划非生产","SimpleMutexHelper_13", "macc-cad-common");
                break;
            case "cad_planauxprodalloc":
                entityName = ResManager.loadKDString("计划辅助生产","SimpleMutexHelper_14", "macc-cad-common");
                break;
            case "cad_planbasicalloc":
                entityName = ResManager.loadKDString("计划基本生产","SimpleMutexHelper_15", "macc-cad-common");
                break;
            case "cad_resourcplanrate":
                entityName = ResManager.loadKDString("资源计划费率","SimpleMutexHelper_16", "macc-cad-common");
                break;
            default:
                break;
        }
        switch (type) {
            // Here sysimport is worded as a calculation, unlike getMfgErrTips, which treats it as
            // an import. It is the operation registered for PLANRATEIMPORT.
            case "sysimport":
                return String.format(
                        ResManager.loadKDString("【%1$s】正在进行%2$s计算，请稍后执行","SimpleMutexHelper_17", "macc-cad-common"),
                        costAccountName, entityName);

            case "importcollc":
                return String.format(
                        ResManager.loadKDString("【%1$s】正在进行%2$s引入，请稍后执行","SimpleMutexHelper_6", "macc-cad-common"),
                        costAccountName, entityName);

            case "importalloc":
                return String.format(
                        ResManager.loadKDString("【%1$s】正在进行%2$s引入或分配，请稍后执行","SimpleMutexHelper_10", "macc-cad-common"),
                        costAccountName, entityName);

            case "allocation":
                return String.format(
                        ResManager.loadKDString("【%1$s】正在进行%2$s分配，请稍后执行","SimpleMutexHelper_7", "macc-cad-common"),
                        costAccountName, entityName);

            case "op_confirm":
                return String.format(
                        ResManager.loadKDString("【%1$s】正在进行%2$s确认，请稍后执行","SimpleMutexHelper_8", "macc-cad-common"),
                        costAccountName, entityName);

            default:
                return null;
        }
    }

    /***
     * 判断锁是否允许并锁定实体数据行
     * @param type  锁定类型
     * @param enableMulFactory  是否按组织锁定
     * @param acctId  核算账簿或计划方案
     * @param orgSet 成本中心
     * @return 加锁失败时的提示语，成功返回null
     */
    public static String checkMutexAndLock(String type, boolean enableMulFactory, Long acctId,Set<Long> orgSet) {
        // releaseFlag is cleared only when the account-level lock was not acquired, so the finally
        // block releases only an account lock this call actually took.
        boolean releaseFlag = true; //是否需要释放锁
        // cancelFlag marks a failed organization lock. cancelOrgSet records the organizations
        // locked before that failure so exactly those are rolled back.
        boolean cancelFlag = false; //是否需要取消分放阶段的锁
        Set<Long> cancelOrgSet = new HashSet<Long>(8);

        // The account-level lock is taken first, whether or not enableMulFactory is set.
        String lockErr = SimpleMutexHelper.checkAndRequireXMutex(type, acctId);
        try {
            if(StringUtils.isNotEmpty(lockErr)) {
                releaseFlag = false;
                return lockErr;
            }
            
            // In multi-factory mode each organization is locked under the int hash of the account
            // id and org id joined as text. For example, acctId 1 and org 23 give "123".hashCode()
            // = 48690. The first failure ends the loop and returns that message.
            if(enableMulFactory) {
                 Iterator<Long> ite = orgSet.iterator();
                 String lockStr = "";
                 while(ite.hasNext()) {
                     Long orgId = ite.next();
                     lockStr = String.valueOf(acctId)+orgId;
                     lockErr = SimpleMutexHelper.checkAndRequireXMutex(type, lockStr.hashCode());
                     if(StringUtils.isNotEmpty(lockErr)) {
                         cancelFlag = true;
                         return lockErr;
                     }else {
                         cancelOrgSet.add(orgId);
                     }
                 }
            } 
        }finally {
            // In multi-factory mode the account lock only guards the per-organization acquisition
            // and is released on every exit after it was taken, success or failure. In single mode
            // it stays held for the caller to release through releaseMuteFromSet.
            if(enableMulFactory && releaseFlag) {
                SimpleMutexHelper.releaseXMutex(type, acctId);
            } 
            // Rolls back the organization locks taken before the failing one. On success they stay
            // held.
            if(cancelFlag && cancelOrgSet.size()>0) {
                Iterator<Long> iterator = cancelOrgSet.iterator();
                while (iterator.hasNext()) {
                    Long orgId = iterator.next();
                    SimpleMutexHelper.releaseXMutex(type, (String.valueOf(acctId)+orgId).hashCode());
                }
            }
        }
        // In multi-factory mode with an empty orgSet, the call arrives here after releasing the
        // account lock, so it holds nothing.
        return null;
     }
    
    /***
     * 释放核算账簿或各组织的锁
     */
    public static void releaseMuteFromSet(String type, boolean enableMulFactory, Long acctId,Set<Long> orgSet) {
        // Mirrors what checkMutexAndLock leaves held: the account lock in single mode, or one
        // hashed lock per organization in multi-factory mode. The same orgSet must therefore be
        // passed.
        if(!enableMulFactory) {
            SimpleMutexHelper.releaseXMutex(type, acctId);
        }else {
            Iterator<Long> iterator = orgSet.iterator();
            while (iterator.hasNext()) {
                Long orgId = iterator.next();
                SimpleMutexHelper.releaseXMutex(type, (String.valueOf(acctId)+orgId).hashCode());
            }
        }
    }
    /**
     * Synchronized on the class, so it does not interleave with releaseXMutex or another
     * requireXMutex in this JVM. The message MutexHelper writes into errMsg is discarded, and on
     * failure the same key is released before false is returned.
     */
    private static synchronized boolean requireXMutex(String type, Object id) {
        StringBuilder errMsg = new StringBuilder();
        boolean allLock = MutexHelper.require(typeMap.get(type).get(0), id, typeMap.get(type).get(1), true, errMsg);
        if (!allLock) {
            releaseXMutex(type, id);
        }
        return allLock;

    }

    /**
     * Releases by the string form of the id, so a Long account id releases as "100" and a hashed
     * org key as its decimal int text. It returns MutexHelper's result unchanged.
     */
    public static synchronized boolean releaseXMutex(String type, Object id) {
        return MutexHelper.release(typeMap.get(type).get(0), typeMap.get(type).get(1), id.toString());
    }

    /**
     * Ignores type and returns the same localized template with one %s placeholder, which
     * checkAndRequireXMutex fills.
     */
    public static String getErrTips(String type) {
        return ResManager.loadKDString("%s正在进行引入，请稍后执行。","SimpleMutexHelper_1", "macc-cad-common");
    }
}
