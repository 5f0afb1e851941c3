/*
 * Collects the log of one cost collection run in memory (its steps, tips, errors, differences,
 * excluded ids and cost center setup) and turns it into a cad_colreport business object for
 * saving. Callers fill it through logBaseInfo, the log methods and the cost center setters.
 * transfer2Dynamic either builds a new object holding only header fields, or reloads the stored
 * bill and rewrites every entry collection from the in-memory lists. The step list is shared
 * state: tips, errors, status changes and check descriptions all go to its last element, so a step
 * should be opened with logReportDetail before them. logError also marks the report as failed and
 * saves it at once.
 */
package kd.macc.cad.common.dto;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CollectReport implements Serializable {

  private static final long serialVersionUID = -9080567919661804639L;
  private Long id;
  private Long org;
  private String billStatus;
  private String billNo;
  private Date collectDate;
  private String dateRange;
  /**
   * transfer2Dynamic does not write this filter to the bill; it is only held and returned here.
   */
  private QFilter timeQf;
  private CollectObjectEnum collectObjectEnum;
  /**
   * Set to true by logError, and written to the bill's error field only on the update path of
   * transfer2Dynamic.
   */
  private boolean error = false;
  private String appNum;
  /**
   * Ordered processing steps. The last element is the current step used by logTip, logError,
   * logStatusChange and logCheckDesc, and each element's list index is passed along when it
   * becomes an entryentity row.
   */
  private List<CollectReportDetail> collectReportDetails = Lists.newArrayListWithExpectedSize(8);

  /**
   * Rebuilt from the cost center lists on every update-path transfer2Dynamic, so anything added
   * through getCollectConfigDetails is discarded by the clear in addConfigEntry.
   */
  private List<CollectConfig> collectConfigDetails = Lists.newArrayListWithExpectedSize(8);
  private List<CollectDiff> collectDiffs = Lists.newArrayListWithExpectedSize(8);
  /**
   * Ids are written one per row as fbasedataid of the transactiontype entry, and the set keeps
   * each id once; bizTypeIds and invSchemeIds are written the same way to biztype and invscheme.
   */
  private Set<Long> transactionTypes = Sets.newHashSetWithExpectedSize(5);
  private Set<Long> bizTypeIds = Sets.newHashSetWithExpectedSize(5);
  private Set<Long> invSchemeIds = Sets.newHashSetWithExpectedSize(5);

  /**
   * Maps a cost center id to its source work center ids; ccOrgMap and ccAdminMap have the same
   * shape for orgs and admin orgs, and all three feed the source columns of each config row.
   */
  private Map<Long, List<Long>> ccWcMap = Maps.newHashMapWithExpectedSize(8);
  private Map<Long, List<Long>> ccOrgMap = Maps.newHashMapWithExpectedSize(8);
  private Map<Long, List<Long>> ccAdminMap = Maps.newHashMapWithExpectedSize(8);

  //key为工作中心、组织或行政组织id；value为对应的成本中心
  private Map<Long, Long> srcCostCenterMap = Maps.newHashMapWithExpectedSize(16);

  /**
   * Maps a cost center id to its collection range text, which is copied into the config row's
   * colRange; a cost center with no entry gets null.
   */
  private Map<Long, String> ccRangeMap = Maps.newHashMapWithExpectedSize(8);

  //工单法成本中心
  private List<Long> reProCostCenters = Lists.newArrayListWithExpectedSize(8);
  //分批法成本中心
  private List<Long> fpCostCenters = Lists.newArrayListWithExpectedSize(8);
  //分类法成本中心
  private List<Long> flCostCenters = Lists.newArrayListWithExpectedSize(8);
  //品种法成本中心
  private List<Long> pzCostCenters = Lists.newArrayListWithExpectedSize(8);
  //服务工单成本中心
  private List<Long> swCostCenters = Lists.newArrayListWithCapacity(8);
  //服务项目成本中心
  private List<Long> spCostCenters = Lists.newArrayListWithCapacity(8);
  //自定义归集
  private List<Long> cuCostCenters = Lists.newArrayListWithExpectedSize(8);

  public Map<Long, Long> getSrcCostCenterMap() {
    return this.srcCostCenterMap;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Long getOrg() {
    return org;
  }

  public void setOrg(Long org) {
    this.org = org;
  }

  public Date getCollectDate() {
    return collectDate;
  }

  public void setCollectDate(Date collectDate) {
    this.collectDate = collectDate;
  }

  public List<CollectReportDetail> getEntryEntity() {
    return collectReportDetails;
  }

  public List<CollectConfig> getCollectConfigDetails() {
    return collectConfigDetails;
  }

  public List<CollectDiff> getCollectDiffs() {
    return collectDiffs;
  }

  /**
   * Returns the last step. With no steps it returns a fresh detail carrying an error text, which
   * is not added to collectReportDetails and so is not written by transfer2Dynamic.
   */
  public CollectReportDetail getCurrentEntry() {
    List<CollectReportDetail> entryEntity = this.getEntryEntity();
    if (entryEntity != null && entryEntity.size() > 0) {
      return  entryEntity.get(entryEntity.size() - 1);
    }
    return new CollectReportDetail(ResManager.loadKDString("未进入处理，报告错误。",
        "CollectReport_0", "macc-cad-common", new Object[0]));
  }

  public String getAppNum() {
    return appNum;
  }

  public void setAppNum(String appNum) {
    this.appNum = appNum;
  }

  public String getBillStatus() {
    return billStatus;
  }

  public void setBillStatus(String billStatus) {
    this.billStatus = billStatus;
  }

  public String getBillNo() {
    return billNo;
  }

  public void setBillNo(String billNo) {
    this.billNo = billNo;
  }

  public boolean isError() {
    return error;
  }

  public void setError(boolean error) {
    this.error = error;
  }

  public String getDateRange() {
    return dateRange;
  }

  public void setDateRange(String dateRange) {
    this.dateRange = dateRange;
  }

  public QFilter getTimeQf() {
    return timeQf;
  }

  public void setTimeQf(QFilter timeQf) {
    this.timeQf = timeQf;
  }

  public CollectObjectEnum getCollectObjectEnum() {
    return collectObjectEnum;
  }

  public void setCollectObjectEnum(CollectObjectEnum collectObjectEnum) {
    this.collectObjectEnum = collectObjectEnum;
  }

  public Map<Long, List<Long>> getCcWcMap() {
    return ccWcMap;
  }

  public Map<Long, List<Long>> getCcOrgMap() {
    return ccOrgMap;
  }

  public Map<Long, List<Long>> getCcAdminMap() {
    return ccAdminMap;
  }

  public Map<Long, String> getCcRangeMap() {
    return ccRangeMap;
  }

  public void setCcRangeMap(Map<Long, String> ccRangeMap) {
    this.ccRangeMap = ccRangeMap;
  }

  public Set<Long> getTransactionTypes() {
    return transactionTypes;
  }

  public void setTransactionTypes(Set<Long> transactionTypes) {
    this.transactionTypes = transactionTypes;
  }

  public Set<Long> getBizTypeIds() {
    return bizTypeIds;
  }

  public void setBizTypeIds(Set<Long> bizTypeIds) {
    this.bizTypeIds = bizTypeIds;
  }

  public Set<Long> getInvSchemeIds() {
    return invSchemeIds;
  }

  public void setInvSchemeIds(Set<Long> invSchemeIds) {
    this.invSchemeIds = invSchemeIds;
  }

  public List<Long> getReProCostCenters() {
    return reProCostCenters;
  }

  public List<Long> getFpCostCenters() {
    return fpCostCenters;
  }

  public List<Long> getFlCostCenters() {
    return flCostCenters;
  }

  public List<Long> getPzCostCenters() {
    return pzCostCenters;
  }




  /**
   * 构建归集参数的实体记录
   */
  private void addConfigEntry(DynamicObject dynamicObject) {
    // The caller has already cleared configentry, so the rows built below are appended to an empty
    // entry.
    DynamicObjectCollection configEntry = dynamicObject.getDynamicObjectCollection("configentry");
    collectConfigDetails.clear();
    // Sorting happens in place on the list the setter received, so the caller's own list is
    // reordered as well.
    if (!CadEmptyUtils.isEmpty(reProCostCenters)) {
      reProCostCenters.sort(Long::compareTo);
    }
    if (!CadEmptyUtils.isEmpty(fpCostCenters)) {
      fpCostCenters.sort(Long::compareTo);
    }
    if (!CadEmptyUtils.isEmpty(pzCostCenters)) {
      pzCostCenters.sort(Long::compareTo);
    }
    if (!CadEmptyUtils.isEmpty(flCostCenters)) {
      flCostCenters.sort(Long::compareTo);
    }
    if (!CadEmptyUtils.isEmpty(swCostCenters)) {
      swCostCenters.sort(Long::compareTo);
    }
    if (!CadEmptyUtils.isEmpty(spCostCenters)) {
      spCostCenters.sort(Long::compareTo);
    }
    // Groups are written in a fixed order: work order, batch, variety, classification, service
    // work order, service project, then custom. The first six are ascending by id, and a cost
    // center found in two lists gets one row per list. Example: reProCostCenters [9, 3] and
    // fpCostCenters [3] give rows 3, 9, 3.
    for (Long costCenter : reProCostCenters) {
      CollectConfig collectConfig = new CollectConfig();
      collectConfig.setCostCenter(costCenter);
      // A cost center missing from a source map gets a null lookup result, and that null is passed
      // straight into the config.
      collectConfig.setSrcWorkCenters(ccWcMap.get(costCenter));
      collectConfig.setSrcOrgs(ccOrgMap.get(costCenter));
      collectConfig.setSrcAdminOrgs(ccAdminMap.get(costCenter));
      collectConfig.setColRange(ccRangeMap.get(costCenter));
      collectConfig.setCalMethod(ResManager.loadKDString("工单法",
          "CollectReport_1", "macc-cad-common", new Object[0]));
      collectConfigDetails.add(collectConfig);
    }
    for (Long costCenter : fpCostCenters) {
      CollectConfig collectConfig = new CollectConfig();
      collectConfig.setCostCenter(costCenter);
      collectConfig.setSrcWorkCenters(ccWcMap.get(costCenter));
      collectConfig.setSrcOrgs(ccOrgMap.get(costCenter));
      collectConfig.setSrcAdminOrgs(ccAdminMap.get(costCenter));
      collectConfig.setColRange(ccRangeMap.get(costCenter));
      collectConfig.setCalMethod(ResManager.loadKDString("分批法",
          "CollectReport_2", "macc-cad-common", new Object[0]));
      collectConfigDetails.add(collectConfig);
    }
    for (Long costCenter : pzCostCenters) {
      CollectConfig collectConfig = new CollectConfig();
      collectConfig.setCostCenter(costCenter);
      collectConfig.setSrcWorkCenters(ccWcMap.get(costCenter));
      collectConfig.setSrcOrgs(ccOrgMap.get(costCenter));
      collectConfig.setSrcAdminOrgs(ccAdminMap.get(costCenter));
      collectConfig.setColRange(ccRangeMap.get(costCenter));
      collectConfig.setCalMethod(ResManager.loadKDString("品种法",
          "CollectReport_3", "macc-cad-common", new Object[0]));
      collectConfigDetails.add(collectConfig);
    }
    for (Long costCenter : flCostCenters) {
      CollectConfig collectConfig = new CollectConfig();
      collectConfig.setCostCenter(costCenter);
      collectConfig.setSrcWorkCenters(ccWcMap.get(costCenter));
      collectConfig.setSrcOrgs(ccOrgMap.get(costCenter));
      collectConfig.setSrcAdminOrgs(ccAdminMap.get(costCenter));
      collectConfig.setColRange(ccRangeMap.get(costCenter));
      collectConfig.setCalMethod(ResManager.loadKDString("分类法",
          "CollectReport_4", "macc-cad-common", new Object[0]));
      collectConfigDetails.add(collectConfig);
    }
    for (Long costCenter : swCostCenters) {
      CollectConfig collectConfig = new CollectConfig();
      collectConfig.setCostCenter(costCenter);
      collectConfig.setSrcWorkCenters(ccWcMap.get(costCenter));
      collectConfig.setSrcOrgs(ccOrgMap.get(costCenter));
      collectConfig.setSrcAdminOrgs(ccAdminMap.get(costCenter));
      collectConfig.setColRange(ccRangeMap.get(costCenter));
      collectConfig.setCalMethod(ResManager.loadKDString("服务工单",
          "CollectReport_6", "macc-cad-common", new Object[0]));
      collectConfigDetails.add(collectConfig);
    }
    for (Long costCenter : spCostCenters) {
      CollectConfig collectConfig = new CollectConfig();
      collectConfig.setCostCenter(costCenter);
      collectConfig.setSrcWorkCenters(ccWcMap.get(costCenter));
      collectConfig.setSrcOrgs(ccOrgMap.get(costCenter));
      collectConfig.setSrcAdminOrgs(ccAdminMap.get(costCenter));
      collectConfig.setColRange(ccRangeMap.get(costCenter));
      collectConfig.setCalMethod(ResManager.loadKDString("服务项目",
          "CollectReport_7", "macc-cad-common", new Object[0]));
      collectConfigDetails.add(collectConfig);
    }
    for (Long costCenter : cuCostCenters) {
      CollectConfig collectConfig = new CollectConfig();
      collectConfig.setCostCenter(costCenter);
      collectConfig.setSrcWorkCenters(ccWcMap.get(costCenter));
      collectConfig.setSrcOrgs(ccOrgMap.get(costCenter));
      collectConfig.setSrcAdminOrgs(ccAdminMap.get(costCenter));
      collectConfig.setColRange(ccRangeMap.get(costCenter));
      collectConfig.setCalMethod(ResManager.loadKDString("自定义",
          "CollectReport_8", "macc-cad-common", new Object[0]));
      collectConfigDetails.add(collectConfig);
    }
    // Each call rebuilds collectConfigDetails from the cost center lists.
    for(CollectConfig collectConfigDetail : collectConfigDetails){
      // Each config becomes one configentry row, in list order, filled by
      // CollectConfig.transfer2Dynamic.
      DynamicObject configRow = configEntry.addNew();
      collectConfigDetail.transfer2Dynamic(configRow);
    }
  }

  /**
   * firstFlag参数为Null则表示根据是否存在id决定新建或者修改。
   */
  public DynamicObject transfer2Dynamic(Boolean firstFlag) {
    // An empty id forces the new path even when FALSE is passed. With a null flag and an id, an
    // existence query chooses the path. Example: flag null, id 42, bill stored, so firstFlag
    // becomes false and the bill is reloaded.
    Long id = this.getId();
    if(CadEmptyUtils.isEmpty(id)){//没有id即新建
      firstFlag = Boolean.TRUE;
    }
    if(firstFlag == null){
      boolean exists = QueryServiceHelper.exists("cad_colreport", id);
      firstFlag = !exists;
    }
    DynamicObject dynamicObject;
    // New path: only header fields are set, from the current fields, with the current user as
    // creator; daterange, error and all entry collections are left unset here.
    if(firstFlag){
      dynamicObject = BusinessDataServiceHelper.newDynamicObject("cad_colreport");
      dynamicObject.set("id", this.getId());
      dynamicObject.set("org", this.org);
      dynamicObject.set("coldate", this.collectDate);
      dynamicObject.set("billstatus", this.getBillStatus());
      dynamicObject.set("billno", this.getBillNo());
      dynamicObject.set("appnum", this.getAppNum());
      dynamicObject.set("creator", RequestContext.getOrCreate().getCurrUserId());
      // colobj is set only after a collect object has been recorded, for example by logBaseInfo.
      if(this.getCollectObjectEnum() != null){
        dynamicObject.set("colobj", this.getCollectObjectEnum().getObj());
      }
    } else {
      // Update path: reloads the stored bill by id, then overwrites its date range, error flag and
      // every entry collection from memory.
      dynamicObject = BusinessDataServiceHelper.loadSingle(this.getId(), "cad_colreport");
      // The entries are written again in full, so a later save (e.g. after logError) keeps each row once.
      for (String entryKey : new String[]{"transactiontype", "biztype", "invscheme", "configentry", "entryentity", "diffentry"}) {
        dynamicObject.getDynamicObjectCollection(entryKey).clear();
      }
      dynamicObject.set("daterange", this.getDateRange());
      dynamicObject.set("error", this.isError());
      DynamicObjectCollection transactionType = dynamicObject.getDynamicObjectCollection("transactiontype");
      for(Long notNeedCollectBillBizId : this.getTransactionTypes()){
        DynamicObject entry = transactionType.addNew();
        entry.set("fbasedataid", notNeedCollectBillBizId);
      }
      DynamicObjectCollection bizType = dynamicObject.getDynamicObjectCollection("biztype");
      for(Long notNeedBizTypeId : this.getBizTypeIds()){
        DynamicObject entry = bizType.addNew();
        entry.set("fbasedataid", notNeedBizTypeId);
      }
      DynamicObjectCollection invScheme = dynamicObject.getDynamicObjectCollection("invscheme");
      for(Long notNeedInvSchemeId : this.getInvSchemeIds()){
        DynamicObject entry = invScheme.addNew();
        entry.set("fbasedataid", notNeedInvSchemeId);
      }
      // This must follow the clear above, because addConfigEntry only appends to configentry.
      this.addConfigEntry(dynamicObject);
      DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
      // The index i is passed so that each detail row records its position in step order.
      for(int i = 0; i < collectReportDetails.size(); i++){
        DynamicObject reportDetail = entryEntity.addNew();
        CollectReportDetail collectReportDetail = collectReportDetails.get(i);
        collectReportDetail.transfer2Dynamic(reportDetail, i);
      }
      DynamicObjectCollection diffEntity = dynamicObject.getDynamicObjectCollection("diffentry");
      // 按单据编号和seq进行排序
      collectDiffs.sort(Comparator.comparing(CollectDiff::getBillNo)
          .thenComparing(CollectDiff::getSeq));
      // Reasons and suggestions from all diffs are gathered into one set, so text repeated across
      // rows appears only once in the header summary.
      Set<String> diffSet = new HashSet<>(16);
      // The index follows the sort above, so rows are numbered by bill number and then seq; a null
      // bill number would make that sort throw NullPointerException.
      for(int i = 0; i < collectDiffs.size(); i++){
        DynamicObject colDiff = diffEntity.addNew();
        CollectDiff collectDiff = collectDiffs.get(i);
        collectDiff.transfer2Dynamic(colDiff, i);
        diffSet.add(colDiff.getString("reason"));
        diffSet.add(colDiff.getString("suggest"));
      }
      // The header diff field is set only when the CadEmptyUtils guard sees a non-empty set;
      // otherwise the value loaded with the bill stays.
      if (!CadEmptyUtils.isEmpty(diffSet)) {
        dynamicObject.set("diff", getDiff(diffSet));
      }
    }
    return dynamicObject;
  }

  /**
   * Passing null lets the stored state decide between the new path and the update path.
   */
  public DynamicObject transfer2Dynamic() {
    return this.transfer2Dynamic(null);
  }

  /**
   * Drops null and blank texts, sorts the rest, joins them with a full-width semicolon and caps
   * the length. Example: a 2500-character join is cut to its first 1980 characters plus a
   * two-character ellipsis, 1982 characters in all; a join of exactly 2000 characters is kept
   * whole.
   */
  private static String getDiff(Set<String> diffSet) {
    List<String> diffList = new ArrayList<String>(diffSet);
    diffList = diffList.stream().filter((str) -> str != null && !str.trim().isEmpty()).collect(Collectors.toList());
    Collections.sort(diffList);
    String diffStr = String.join("；", diffList);
    if (!StringUtils.isEmpty(diffStr) && diffStr.length() > 2000) {
      diffStr = diffStr.substring(0, 1980).concat("……");
    }
    return diffStr;
  }

  /**
   * entity写入基本信息
   */
  public void logBaseInfo(Long orgId, CollectObjectEnum collectObjectEnum, String appNum) {
    // Resets collectDate to the current time on every call; id, bill number and status are left as
    // they were.
    this.collectObjectEnum = collectObjectEnum;
    this.org = orgId;
    this.collectDate = new Date();
    this.appNum = appNum;
  }

  /**
   * 记录临界点的tip
   */
  public void logTip(String tip, String tipTag) {
    // Writes to the last step, or to a detached detail when no step exists, as getCurrentEntry
    // describes.
    CollectReportDetail currentEntry = this.getCurrentEntry();
    currentEntry.logTip(tip, tipTag);
  }

  /**
   * 记录报错点并更新入库。
   */
  public void logError(Throwable e, String errorMsg) {
    // Marks the whole report as failed and saves it at once. FALSE skips the existence query and
    // takes the reload path when an id is set; an empty id still leads to the new path.
    CollectReportDetail currentEntry = this.getCurrentEntry();
    currentEntry.logError(e, errorMsg);
    this.error = true;
    SaveServiceHelper.save(new DynamicObject[]{this.transfer2Dynamic(Boolean.FALSE)});
  }

  /**
   * 新增一个处理步骤
   */
  public void logReportDetail(String step) {
    // Opens a new step, which stays the current one for later log calls until the next step is
    // added.
    CollectReportDetail collectReportDetail = new CollectReportDetail(step);
    this.collectReportDetails.add(collectReportDetail);
  }

  /**
   * 记录加工中状态转移点的tip
   */
  public void logStatusChange(CollectStatus collectStatus, String tip) {
    // Unlike logCheckDesc, a status change with no open step is refused with KDBizException
    // instead of creating a step.
    if (this.collectReportDetails.size() > 0) {
      CollectReportDetail collectReportDetail = this.collectReportDetails.get(this.collectReportDetails.size() - 1);
      collectReportDetail.statusChange(collectStatus, tip);
      return;
    }
    throw new KDBizException(ResManager.loadKDString("未找到正在进行的步骤，无法进行状态转变。",
        "CollectReport_5", "macc-cad-common", new Object[0]));
  }
  /**
   * 记录决策步骤的分枝描述
   */
  public void logCheckDesc(String checkDesc) {
    // With no step yet, an unnamed step is opened first so that the description has a step to
    // attach to.
    if (collectReportDetails.isEmpty()) {
      logReportDetail("");
    }
    CollectReportDetail collectReportDetail = collectReportDetails.get(collectReportDetails.size() - 1);
    collectReportDetail.logCheckDesc(checkDesc);
  }
  /**
   * 写入工作中心和归集成本中心的对应map
   */
  public void logWorkCenterMap(Map<Long, List<Long>> costCenterWcMap) {
    // Null or empty input leaves every map unchanged.
    if (costCenterWcMap == null || costCenterWcMap.isEmpty()) {
      return;//无数据返回
    }
    // putAll replaces the whole work center list of a cost center already present; the old and new
    // lists are not merged.
    ccWcMap.putAll(costCenterWcMap);
    for (Map.Entry<Long, List<Long>> ccWc : costCenterWcMap.entrySet()) {
      Long costCenter = ccWc.getKey();
      List<Long> workCenters = ccWc.getValue();
      // Each work center points back to its cost center, and if a work center is listed under two
      // cost centers, the one iterated last wins. A null value list makes this loop throw.
      for (Long workCenter : workCenters) {
        srcCostCenterMap.put(workCenter, costCenter);
      }
    }
  }

  /**
   * 写入组织和归集成本中心的映射
   */
  public void logOrgMap(Map<Long, List<Long>> costCenterOrgMap) {
    if (costCenterOrgMap == null || costCenterOrgMap.isEmpty()) {
      return;
    }
    for (Map.Entry<Long, List<Long>> ccOrg : costCenterOrgMap.entrySet()) {
      Long costCenter = ccOrg.getKey();
      List<Long> orgs = ccOrg.getValue();
      for (Long org : orgs) {
        // Orgs share srcCostCenterMap with work centers and admin orgs, so an id used in more than
        // one kind is overwritten by the latest call. Example: work center 7 under cost center
        // 100, then org 7 under 200, leaves 7 mapped to 200.
        srcCostCenterMap.put(org, costCenter);
      }
    }
    // The org map is merged only after the reverse entries, so a null value list stops the call
    // before ccOrgMap changes.
    ccOrgMap.putAll(costCenterOrgMap);
  }

  /**
   * 写入行政组织和归集成本中心的映射
   */
  public void logAdminMap(Map<Long, List<Long>> costCenterAdminMap) {
    if (costCenterAdminMap == null || costCenterAdminMap.isEmpty()) {
      return;
    }
    for (Map.Entry<Long, List<Long>> ccAdmin : costCenterAdminMap.entrySet()) {
      Long costCenter = ccAdmin.getKey();
      List<Long> admins = ccAdmin.getValue();
      // Same reverse mapping as for orgs, into the same shared map, with the same last-writer
      // rule.
      for (Long admin : admins) {
        srcCostCenterMap.put(admin, costCenter);
      }
    }
    // As with orgs, ccAdminMap changes only after every reverse entry has been written.
    ccAdminMap.putAll(costCenterAdminMap);
  }
  /**
   * 写入工单法用的成本中心
   */
  public void setReProCostCenters(List<Long> reProduceCostCenters) {
    // A null argument is ignored, so these lists are never null and the loops in addConfigEntry
    // need no null check. A non-null list is stored by reference, so later sorting reaches the
    // caller's list.
    if (reProduceCostCenters == null) {
      return;
    }
    this.reProCostCenters = reProduceCostCenters;
  }

  /**
   * 写入分批法用的成本中心
   */
  public void setFpCostCenters(List<Long> fpCostCenters) {
    if (fpCostCenters == null) {
      return;
    }
    this.fpCostCenters = fpCostCenters;
  }

  /**
   * 写入分类法用的成本中心
   */
  public void setFlCostCenters(List<Long> flCostCenters) {
    if (flCostCenters == null) {
      return;
    }
    this.flCostCenters = flCostCenters;
  }

  /**
   * 写入品种法用的成本中心
   */
  public void setPzCostCenters(List<Long> pzCostCenters) {
    if (pzCostCenters == null) {
      return;
    }
    this.pzCostCenters = pzCostCenters;
  }

  public List<Long> getSwCostCenters() {
    return swCostCenters;
  }

  /**
   * Follows the same null rule and by-reference storage as setReProCostCenters.
   */
  public void setSwCostCenters(List<Long> swCostCenters) {
    if (swCostCenters == null) {
      return;
    }
    this.swCostCenters = swCostCenters;
  }

  public List<Long> getSpCostCenters() {
    return spCostCenters;
  }

  /**
   * Follows the same null rule and by-reference storage as setReProCostCenters.
   */
  public void setSpCostCenters(List<Long> spCostCenters) {
    if (spCostCenters == null) {
      return;
    }
    this.spCostCenters = spCostCenters;
  }

  /**
   * Returns the live list, so changes made by a caller show up in the next config rebuild.
   */
  public List<Long> getCuCostCenters() {
    return cuCostCenters;
  }

  /**
   * Follows the same null rule as the other cost center setters; these ids become the custom rows
   * written last in configentry.
   */
  public void setCuCostCenters(List<Long> cuCostCenters) {
    if (cuCostCenters == null) {
      return;
    }
    this.cuCostCenters = cuCostCenters;
  }
}
