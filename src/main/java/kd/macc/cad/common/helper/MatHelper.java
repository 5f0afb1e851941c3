/*
 * Builds bd_material query filters for the standard cost roll-up and reads material base units.
 * getUseStdCostMatQfilter finds cost accounts with standard cost enabled and splits their
 * accounting ranges into standard-cost ranges (accounttype D) and others. It then reads the
 * per-material and per-group valuation entries of those ranges. Entries that leave standard cost
 * inside a standard range become exclusions, and entries that opt into standard cost inside
 * another range become inclusions. getMatQFilterByOrgs supplies the organisation limit for the
 * standard ranges, orIncluded adds the inclusions, and the result and any message are carried in a
 * StdCostMatResult.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.output.StdCostMatResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 物料辅助类
 **/
public class MatHelper {

    private static final Log logger = LogFactory.getLog(MatHelper.class);

    /**
     * 获取物料基本单位
     * @param matIds
     */
    public static Map<Long,Long> getMatBaseUnit(Set<Long> matIds){

        Map<Long,Long> matBaseUnit = new HashMap<>(16);

        String fields = "id,baseunit";
        QFilter idQF = new QFilter("id","in",matIds);
        QFilter enableQF = new QFilter("enable","=",true);
        QFilter statusQF = new QFilter("status","=","C");

        DynamicObjectCollection res = QueryServiceHelper.query("bd_material", fields, new QFilter[]{idQF,enableQF,statusQF});
        for(DynamicObject mat : res){
            matBaseUnit.put(mat.getLong("id"),mat.getLong("baseunit"));
        }
        return matBaseUnit;
    }

    /**
     * 根据组织获取过滤物料
     * @param collection
     * @return
     */
    public static QFilter getMatQFilterByOrgs(Collection<Long> collection){

        // Null or empty input returns null rather than a filter, so callers must accept a null
        // result.
        if(collection == null || collection.size() < 1){
            return null;
        }else{
            QFilter totalFilter = null;

            Set<Long> masterids = new HashSet<>(2000);
            List<Long> orgIds = new ArrayList<>(collection);

            // Selects the materials that the given organisations may use through the base-data
            // control filter, then keeps only their master ids.
            QFilter materialFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgIds,true);
            DynamicObjectCollection mats = QueryServiceHelper.query("bd_material","masterid", new QFilter[]{materialFilter});

            mats.forEach(p->masterids.add(p.getLong("masterid")));

            // When no material is visible to the organisations, the result is null rather than an
            // empty filter.
            if(CadEmptyUtils.isEmpty(masterids)){
                return totalFilter;
            }
            // The ids are split into chunks of at most 2000 and ORed together; 4500 ids give three
            // filters of 2000, 2000 and 500, joined as f1 or f2 or f3.
            List<List<Long>> partition = Lists.partition(new ArrayList<>(masterids), 2000);
            for(List<Long> list : partition){
                if(null == totalFilter){
                    totalFilter = new QFilter("masterid","in",list);
                }else{
                    totalFilter = totalFilter.or(new QFilter("masterid","in",list));
                }
            }

            logger.info("卷算-物料过滤-获取组织的物料：{}",totalFilter);

            return totalFilter;

        }
    }

    /**
     * Widens filter with OR terms for included master ids and groups, adding only non-empty lists.
     * A null filter yields null even when inclusion lists are present, so the inclusions then have
     * no effect.
     */
    private static QFilter orIncluded(QFilter filter, List<Long> inMats, List<Long> inMatGroups){
        if(filter == null){
            return null;
        }
        if(!CadEmptyUtils.isEmpty(inMats)){
            filter = filter.or(new QFilter("masterid","in",inMats));
        }
        if(!CadEmptyUtils.isEmpty(inMatGroups)){
            filter = filter.or(new QFilter("group","in",inMatGroups));
        }
        return filter;
    }

    /**
     * 获取启用标准成本的物料过滤
     * @return
     */
    public static StdCostMatResult getUseStdCostMatQfilter(){

        StdCostMatResult smResult = new StdCostMatResult();

        // 1、获取启用标准成本的成本账簿
        Set<Long> costAccounts = StartCostHelper.getEnabledCostAccount("sca");
        // With no enabled cost account, successType 3 is set with a message and no material
        // filter.
        if(CadEmptyUtils.isEmpty(costAccounts)){
            smResult.setSuccessType(3);
            smResult.setFalseInfo(ResManager.loadKDString("未找到启用标准成本的成本账簿。","MatHelper_0","macc-cad-common"));
            return smResult;
        }else{
            QFilter costAcountIdQF = new QFilter("costaccount","in",costAccounts);
            QFilter enableQF = new QFilter("enable","=",true);
            QFilter statusQF = new QFilter("status","=","C");

            // 获取启用标准成本成本账簿核算范围
            DynamicObjectCollection calRanges = QueryServiceHelper.query("cal_bd_calrange", "id,accounttype,costaccount.name,headcalorg,headcalorg.name", new QFilter[]{costAcountIdQF,enableQF,statusQF});

            if(CadEmptyUtils.isEmpty(calRanges)){
                smResult.setFalseInfo(ResManager.loadKDString("启用标准成本的成本账簿未设置核算范围。","MatHelper_1","macc-cad-common"));
                // When there are no ranges, a message plus a filter on id 0 is returned without
                // setting success.
                smResult.setMatQfilter(new QFilter("id","=",0L));
                return smResult;
            }else{
                // 2、核算范围ID用于过滤核算方式分录
                List<Long> allRanges = new ArrayList<>(10);
                // 标准成本计价方案核算范围
                Map<Long,Long> stdCostRanges = new HashMap<>(16);
                // 非标准成本计价方案
                List<Long> notStdCostRanges = new ArrayList<>(10);
                for(DynamicObject calRange : calRanges){
                    allRanges.add(calRange.getLong("id"));
                    // Ranges with accounttype D use the standard cost method, and their head
                    // accounting organisations drive the organisation filter.
                    if("D".equals(calRange.getString("accounttype"))){
                        stdCostRanges.put(calRange.getLong("id"),calRange.getLong("headcalorg"));
                    }else{
                        notStdCostRanges.add(calRange.getLong("id"));
                    }
                }

                // 物料启用标准成本组织过滤
                QFilter matQFilterByOrgs = null;
                if(!CadEmptyUtils.isEmpty(stdCostRanges)){
                    // 按组织获取物料
                    matQFilterByOrgs = MatHelper.getMatQFilterByOrgs(stdCostRanges.values());
                }

                QFilter calRangeIdQF = new QFilter("calrange","in",allRanges);

                // The field list aliases entry.material.masterid as entry.material, so the
                // material values compared below are master ids, matching the masterid filters
                // built from them.
                DynamicObjectCollection accountTypes = QueryServiceHelper.query("cal_bd_accounttype", "calrange,entry.material.masterid entry.material,entry.materialgroup,entry.accounttype", new QFilter[]{calRangeIdQF,enableQF,statusQF});

                // With no entries and at least one standard range, every material under the
                // standard organisations qualifies.
                if(CadEmptyUtils.isEmpty(accountTypes) && !CadEmptyUtils.isEmpty(stdCostRanges)){
                    // 说明成本账簿全部都是标准成本计价方案，则所有物料都需要卷算
                    smResult.setSuccess(true);
                    smResult.setMatQfilter(matQFilterByOrgs);
                    return smResult;
                }else if(CadEmptyUtils.isEmpty(accountTypes) && CadEmptyUtils.isEmpty(stdCostRanges) && !CadEmptyUtils.isEmpty(notStdCostRanges)){
                    // 说明成本账簿都是非标准成本计价方案，不进行卷算
                    smResult.setSuccess(true);
                    smResult.setSuccessType(2); // 2 不卷算
                    smResult.setFalseInfo(ResManager.loadKDString("目前没有物料使用标准成本计价法。","MatHelper_2","macc-cad-common"));
                    smResult.setMatQfilter(new QFilter("id","=",0L));
                    return smResult;
                }else{
                    // Here accountTypes is non-empty: because calRanges is non-empty, an empty
                    // entry list is always handled by one of the two branches above.
                    List<Long> inMats = new ArrayList<>(10);
                    List<Long> notInMats = new ArrayList<>(10);
                    List<Long> inMatGroups = new ArrayList<>(10);
                    List<Long> notInMatGroups = new ArrayList<>(10);
                    // 根据计价方案区分物料
                    for(DynamicObject accountType : accountTypes){
                        // In a standard range, an entry with another method excludes its material
                        // or group, and an entry whose material is 0 is a group entry. Entries in
                        // a standard range that use D, or in a non-standard range that do not, add
                        // nothing.
                        if(stdCostRanges.containsKey(accountType.getLong("calrange")) && !"D".equals(accountType.getString("entry.accounttype")) ){
                            if(accountType.getLong("entry.material") == 0){
                                notInMatGroups.add(accountType.getLong("entry.materialgroup"));
                            }else{
                                notInMats.add(accountType.getLong("entry.material"));
                            }
                        }else if(notStdCostRanges.contains(accountType.getLong("calrange")) && "D".equals(accountType.getString("entry.accounttype"))){
                            // In a non-standard range, an entry set to D opts its material or
                            // group into the roll-up.
                            if(accountType.getLong("entry.material") == 0){
                                inMatGroups.add(accountType.getLong("entry.materialgroup"));
                            }else{
                                inMats.add(accountType.getLong("entry.material"));
                            }
                        }
                    }

                    // Inclusions cannot occur here because there are no non-standard ranges, so
                    // only exclusions narrow the organisation filter.
                    if(CadEmptyUtils.isEmpty(notStdCostRanges)){

                        logger.info("第一种情况：核算范围都使用标准成本计价法");

                        if(!CadEmptyUtils.isEmpty(notInMats) && !CadEmptyUtils.isEmpty(notInMatGroups)){
                            smResult.setSuccess(true);
                            // E.g. notInMats [m1] and notInMatGroups [g1] give masterid not in
                            // [m1] and group not in [g1] and the organisation filter.
                            smResult.setMatQfilter(new QFilter("masterid","not in",notInMats).and(new QFilter("group","not in",notInMatGroups)).and(matQFilterByOrgs));
                            return smResult;
                        }else if(!CadEmptyUtils.isEmpty(notInMatGroups)){
                            smResult.setSuccess(true);
                            smResult.setMatQfilter(new QFilter("group","not in",notInMatGroups).and(matQFilterByOrgs));
                            return smResult;
                        }else if(!CadEmptyUtils.isEmpty(notInMats)){
                            smResult.setSuccess(true);
                            smResult.setMatQfilter(new QFilter("masterid","not in",notInMats).and(matQFilterByOrgs));
                            return smResult;
                        }else{
                            smResult.setSuccess(true);
                            smResult.setMatQfilter(matQFilterByOrgs);
                            return smResult;
                        }

                    }else if(CadEmptyUtils.isEmpty(stdCostRanges)){
                        // With no standard ranges there are no exclusions and no organisation
                        // filter, so only the inclusion lists define the materials.
                        logger.info("第二种情况：核算范围都使用非标准成本计价法");
                        if(CadEmptyUtils.isEmpty(inMats) && CadEmptyUtils.isEmpty(inMatGroups)){
                            // 说明没有物料使用标准成本计价法，不进行卷算
                            smResult.setSuccess(true);
                            smResult.setSuccessType(2); // 2 不卷算
                            smResult.setFalseInfo(ResManager.loadKDString("目前没有物料使用标准成本计价法。","MatHelper_2","macc-cad-common"));
                            smResult.setMatQfilter(new QFilter("id","=",0L));
                            return smResult;
                        }else if(!CadEmptyUtils.isEmpty(inMats) && !CadEmptyUtils.isEmpty(inMatGroups)){
                            smResult.setSuccess(true);
                            // A material qualifies when either its master id or its group is
                            // listed.
                            smResult.setMatQfilter(new QFilter("masterid","in",inMats).or(new QFilter("group","in",inMatGroups)));
                            return smResult;
                        }else if(CadEmptyUtils.isEmpty(inMats)){
                            // 说明有物料分组
                            smResult.setSuccess(true);
                            smResult.setMatQfilter(new QFilter("group","in",inMatGroups));
                            return smResult;
                        }else{
                            smResult.setSuccess(true);
                            smResult.setMatQfilter(new QFilter("masterid","in",inMats));
                            return smResult;
                        }
                    }else{
                        // The exclusions from standard-cost ranges and the organisation
                        // filter are applied here, ORed with inMats and inMatGroups.
                        logger.info("第三种情况：核算范围既有使用标准成本计价法，也有非标准成本计价法");
                        if(!CadEmptyUtils.isEmpty(notInMats) && !CadEmptyUtils.isEmpty(notInMatGroups)){
                            smResult.setSuccess(true);
                            // E.g. notInMats [m1], notInMatGroups [g1] and inMats [m2] give (group
                            // not in [g1] and masterid not in [m1] and the organisation filter) or
                            // masterid in [m2].
                            smResult.setMatQfilter(orIncluded(new QFilter("group","not in",notInMatGroups).and(new QFilter("masterid","not in",notInMats)).and(matQFilterByOrgs), inMats, inMatGroups));
                            return smResult;
                        }else if(!CadEmptyUtils.isEmpty(notInMatGroups)){
                            smResult.setSuccess(true);
                            smResult.setMatQfilter(orIncluded(new QFilter("group","not in",notInMatGroups).and(matQFilterByOrgs), inMats, inMatGroups));
                            return smResult;
                        }else if(!CadEmptyUtils.isEmpty(notInMats)){
                            smResult.setSuccess(true);
                            smResult.setMatQfilter(orIncluded(new QFilter("masterid","not in",notInMats).and(matQFilterByOrgs), inMats, inMatGroups));
                            return smResult;
                        }else{
                            smResult.setSuccess(true);
                            // Without exclusions, the organisation filter is widened by the
                            // inclusions only; if that filter is null, the result is null.
                            smResult.setMatQfilter(orIncluded(matQFilterByOrgs, inMats, inMatGroups));
                            return smResult;
                        }
                    }
                }
            }
        }
    }
}
