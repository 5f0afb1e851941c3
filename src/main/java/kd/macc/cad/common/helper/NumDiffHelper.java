/*
 * Builds the quantity-difference report dataset that compares, for each requested target bill
 * code, the number of business source rows with the number of collected target rows that reference
 * them. getNumDiff hands each code to getResultDataSet, which joins source and target data both
 * ways, normalises the rows and sums both sides per accounting org, business org, transaction type
 * and source bill type. It then attaches a source-side count and a log flag from
 * getLogarithmDataSet and appends a subtotal from getSubTotalDataSet. getNumDiff unions all
 * sections, adds a grand total from getTotalDataSet and sorts. Every query is limited by org, bill
 * status and a half-open date range taken from LogarithmParam.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.constants.MultiLanguageConstants;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no state: every member is a static method, and values pass between them only as arguments
 * and returned DataSets, so calls can come in any order.
 */
public class NumDiffHelper {
    // 获取数量差异表dataset
    public static DataSet getNumDiff(LogarithmParam logarithmParam, String[] targetBills) {
        // The first non-null section becomes the base of the union and later sections collect
        // here, because DataSet.union is called on an existing instance.
        List<DataSet> dataSetList = new ArrayList<>(5);
        DataSet resultDataSet = null;
        // A null or empty code array returns null before any query runs.
        if (targetBills == null || targetBills.length == 0) {
            return resultDataSet;
        }
        for (int i = 0; i < targetBills.length; i++) {
            // Blank codes are skipped, so an array such as {"", "A"} yields only the cost-object
            // section.
            if (CadEmptyUtils.isEmpty(targetBills[i])) {
                continue;
            }
            DataSet dataSet = getResultDataSet(targetBills[i], logarithmParam);
            // A code whose section comes back null adds nothing to the union.
            if (dataSet == null) {
                continue;
            }
            if (resultDataSet == null) {
                resultDataSet = dataSet;
            } else {
                dataSetList.add(dataSet);
            }
        }
        DataSet result = null;
        // With a single section there is nothing to union, and that section is used as it is.
        if (resultDataSet != null && !CadEmptyUtils.isEmpty(dataSetList)) {
            result = resultDataSet.union(dataSetList.toArray(new DataSet[0]));
        } else {
            result = resultDataSet;
        }
        // Null is returned only when no section was built. Otherwise the grand total is tagged top
        // 6, so sorting by top places it after sections A=1, B=2, E=3, D=4 and C=5, and within a
        // section detail rows with datatype 0 come before the subtotal, whose datatype equals its
        // top.
        if (result == null) {
            return null;
        }
        // 获取总计dataset
        DataSet totalDataSet = NumDiffHelper.getTotalDataSet(result, "6");
        // 返回的结果集须包含总计行
        return result.union(totalDataSet).orderBy(new String[] {"top", "datatype", "entrybizorg", "sourcebilltype DESC"});
    }

    // 按目标单据类型取数：A 成本对象、B 计划产量、C 完工产量、D 资源耗用、其他 材料耗用
    private static DataSet getResultDataSet(String billType, LogarithmParam logarithmParam) {
        // Dispatches on the code: "A", "B", "C" and "D" have their own branches, and any other
        // value, including lowercase letters, falls through to the material-use branch, which
        // queries with code "E".
        String appNum = logarithmParam.getAppnum();
        Long orgId = logarithmParam.getOrgId();
        // The same algo key is passed to every LogarithmHelper query in this method and in
        // getLogarithmDataSet.
        String algoKey = "kd.macc.cad.report.queryplugin.CollectionCheckRptQuery#getLogarithmDataSet";
        // numabnormal is the absolute gap between the two row counts, and when one side is null
        // the other side is the gap. For example, bizbillrow 10 and targetbillrow 7 give 3, and
        // bizbillrow 4 with targetbillrow null gives 4. contentabnormal starts empty and is filled
        // later from dealResultStr.
        String dealQtyDisplayStr =
            "entryorg,entrybizorg,entrybizorgname,transactiontypeid,transactiontype,bizbillrow,sourcebilltype,targetbill,targetbillrow,"
                + "case when targetbillrow=null then bizbillrow when bizbillrow=null then targetbillrow "
                + "when targetbillrow>bizbillrow then targetbillrow-bizbillrow else bizbillrow-targetbillrow end numabnormal,'' as contentabnormal";
        // A null accounting org becomes the requested org, and a null transaction type becomes 0
        // or empty text, so that rows from both join directions group together. Change log and
        // split log names of production orders fold into the production order name, and those
        // of outsourced orders fold into the outsourced order name, so rows derived from
        // logs count under their order.
        String dealOrgStr = "case when entryorg=null then " + orgId + " else entryorg end entryorg ,entrybizorg,entrybizorgname,"
            + "case when transactiontypeid = null then 0L else transactiontypeid end transactiontypeid,"
            + "case when transactiontype = null then '' else transactiontype end transactiontype,"
            + "case when sourcebilltype = '" + MultiLanguageConstants.getCadMftOrderLog() + "' or sourcebilltype = '"
            + MultiLanguageConstants.getCadMftOrderSplitLog() + "' then '" + MultiLanguageConstants.getCadMftOrder()
            + "' when sourcebilltype = '" + MultiLanguageConstants.getCadOmMftOrderLog() + "' or sourcebilltype = '"
            + MultiLanguageConstants.getCadOmMftOrderSplitLog() + "' then '" + MultiLanguageConstants.getCadOmMftOrder()
            + "' else sourcebilltype end sourcebilltype,targetbill,srcbillnum,billnum";
        // contentabnormal holds the text from getCadIs only when the left join to the log data
        // found a row, that is when entryseq is not null, and is empty otherwise. datatype 0 marks
        // detail rows so they sort before the subtotal of their section.
        String dealResultStr = "entryorg,entrybizorg,entrybizorgname,transactiontypeid,transactiontype,bizbillrow,sourcebilltype,targetbill,"
            + "targetbillrow,numabnormal,case when entryseq=null then '' else '" + MultiLanguageConstants.getCadIs()
            + "' end contentabnormal,top,0 as datatype";
        // Every branch assigns this variable, so the value returned is always the union of that
        // branch's detail and subtotal rows.
        DataSet resultDataSet = null;
        QFilter filter = null;
        if ("A".equals(billType)) {
            // 成本对象
            filter = getCollectionQFilter("A", logarithmParam);
            // The source is read once, and copy() lets it feed both this per-org count and the two
            // joins below.
            DataSet costObjectSourceDataSet = LogarithmHelper.getCostObjectSource(logarithmParam, algoKey);
            // Counts source rows per business org, source bill type and transaction type. This
            // count later replaces the bizbillrow produced by the join, so source rows that no
            // target row matched are counted too.
            DataSet bizBillRowDataSet =
                costObjectSourceDataSet.copy().groupBy(new String[] {"bizorg", "sourcebilltype", "transactiontype"}).sum("srcbillnum", "bizbillrow").finish();
            // Both join directions project this same column list in the same order, which keeps
            // the union aligned column by column, and targetbill is fixed to 'A' whatever either
            // side carried.
            String unionFields =
                "entryorg,entrybizorg,entrybizorgname,bizbillno,entryseq,transactiontypeid,transactiontype,sourcebilltype,'A' as targetbill,bizmaterial,srcbillnum,costcenter,costobjectbillno,material,bizstatus,billnum";
            DataSet costObjectDataSet = LogarithmHelper.getCostObject(filter, algoKey);
            // The left join keeps every source row, with or without a cost object, and takes
            // business org, transaction type and source fields from the source side; entryorg
            // comes from the cost object and is null when nothing matched.
            DataSet dataSet1 = costObjectSourceDataSet
                .join(costObjectDataSet, JoinType.LEFT).on("entryId", "probill").on("entryseq", "srcbillrow")
                .select(
                    new String[] {"bizorg as entrybizorg", "bizorgname as entrybizorgname", "bizbillno",
                        "entryseq", "transactiontype as transactiontypeid", "transactiontypename as transactiontype",
                        "sourcebilltype", "targetbill", "bizmaterial", "srcbillnum"},
                    new String[] {"org as entryorg", "costcenter", "costobjectbillno", "material", "bizstatus", "billnum"})
                .finish().select(unionFields);
            // The right join keeps every cost object, including those with no source row, and
            // takes the orgs from the cost object's manuorg. Here a null transaction type becomes
            // 0 and a single-space name becomes null, so unmatched rows still carry a key.
            DataSet dataSet2 = costObjectSourceDataSet
                .join(costObjectDataSet, JoinType.RIGHT).on("entryId", "probill").on("entryseq", "srcbillrow")
                .select(
                    new String[] {"org as entryorg", "manuorg as entrybizorg", "manuorgname as entrybizorgname",
                        "costcenter", "costobjectbillno", "material", "bizstatus", "billnum"},
                    new String[] {"bizbillno", "entryseq",
                        "case when transactiontype = null then 0 else transactiontype end transactiontypeid",
                        "case when transactiontypename = ' ' then null else transactiontypename end transactiontype",
                        "sourcebilltype", "targetbill", "bizmaterial", "srcbillnum"})
                .finish().select(unionFields);
            // A matched pair appears once in each join direction, so grouping on every column
            // collapses the two copies into one row before dealOrgStr normalises the org,
            // transaction type and source type.
            DataSet dataSet = dataSet1.union(dataSet2).groupBy(dataSet1.getRowMeta().getFieldNames()).finish().select(dealOrgStr);
            // Per group, srcbillnum is summed into bizbillrow and billnum into targetbillrow, and
            // dealQtyDisplayStr then derives numabnormal from the two sums.
            dataSet = dataSet.groupBy(
                new String[] {"entryorg", "entrybizorg", "entrybizorgname", "transactiontypeid", "transactiontype", "sourcebilltype",
                    "targetbill"})
                .sum("srcbillnum", "bizbillrow")
                .sum("billnum", "targetbillrow").finish().select(dealQtyDisplayStr);
            // bizbillrow is taken from the right side of this left join, so a group with no
            // matching source count gets null there. top "1" tags every row of this section.
            dataSet = dataSet.join(bizBillRowDataSet, JoinType.LEFT).on("entrybizorg", "bizorg").on("sourcebilltype", "sourcebilltype")
                .on("transactiontypeid", "transactiontype")
                .select(
                    new String[] {"entryorg", "entrybizorg", "entrybizorgname", "transactiontypeid", "transactiontype", "sourcebilltype",
                        "targetbill", "targetbillrow", "numabnormal", "contentabnormal"},
                    new String[] {"bizbillrow"})
                .finish().addField("1", "top");
            // The cost-object branch passes null ranges, while the other branches pass the
            // configured ranges.
            DataSet logarithmDataSet = getLogarithmDataSet(billType, null, logarithmParam);
            // Only entryseq is brought in from the log data, and dealResultStr needs only its
            // presence: when it is null the row gets an empty contentabnormal.
            dataSet = dataSet.join(logarithmDataSet, JoinType.LEFT).on("entrybizorg", "bizorg").on("sourcebilltype", "sourcebilltype")
                .on("targetbill", "targetbill").on("transactiontypeid", "transactiontype")
                .select(dataSet.getRowMeta().getFieldNames(), new String[] {"entryseq"}).finish();
            dataSet = dataSet.select(dealResultStr);
            // The subtotal must be built from the finished detail rows because it sums their
            // bizbillrow, targetbillrow and numabnormal.
            DataSet subTotalDataSet = getSubTotalDataSet(dataSet, "1");
            resultDataSet = dataSet.union(subTotalDataSet);
        } else if ("B".equals(billType)) {
            // 计划产量
            Set<String> ranges = OldCollectConfigHelper.getInnerSys(orgId, "cad_plannedoutputbill", appNum);
            Map<String, Map<String, Set<Long>>> collectMap =
                OldCollectConfigHelper.getCollectBillBizIdsMap(orgId, "cad_plannedoutputbill", appNum);
            filter = getCollectionQFilter("B", logarithmParam);
            DataSet plannedOutputSourceDataSet = LogarithmHelper.getPlannedOutputSource(logarithmParam, algoKey);
            // Production-order and outsourced-order source rows are split by srcbilltype, because
            // each kind is expanded with its own change logs and split logs, and the Boolean
            // argument differs between the two calls.
            DataSet manuBillsSourceDataSet = plannedOutputSourceDataSet.copy().filter("srcbilltype = 'pom_mftorder'");
            DataSet pomXmftOrderLogDataSet = LogarithmHelper.getPomXmftOrderLog(getResourceLogQFilter(logarithmParam), algoKey);
            DataSet pomXmftOrderSplitLogDataSet =
                LogarithmHelper.getPomMftOrderSplitLog(getResourceSplitLogQFilter(logarithmParam), algoKey);
            manuBillsSourceDataSet =
                LogarithmHelper.getManuBillDataSet(manuBillsSourceDataSet, pomXmftOrderLogDataSet, pomXmftOrderSplitLogDataSet,
                    getNotCurrManuBillQFilter(logarithmParam), Boolean.FALSE, algoKey, collectMap);
            // This is processed in the same way as the production-order rows above, using the
            // outsourced logs and Boolean.TRUE.
            DataSet omManuBillsSourceDataSet = plannedOutputSourceDataSet.copy().filter("srcbilltype = 'om_mftorder'");
            DataSet omXmftOrderLogDataSet = LogarithmHelper.getOmXmftOrderLog(getResourceLogQFilter(logarithmParam), algoKey);
            DataSet omXmftOrderSplitLogDataSet =
                LogarithmHelper.getOmMftOrderSplitLog(getResourceSplitLogQFilter(logarithmParam), algoKey);
            omManuBillsSourceDataSet = LogarithmHelper.getManuBillDataSet(omManuBillsSourceDataSet, omXmftOrderLogDataSet,
                omXmftOrderSplitLogDataSet, getNotCurrManuBillQFilter(logarithmParam), Boolean.TRUE, algoKey, collectMap);
            // The outsourced rows are reselected in the production column order so the union lines
            // up, and the following group-by on every column drops exact duplicates.
            plannedOutputSourceDataSet = manuBillsSourceDataSet.union(omManuBillsSourceDataSet.select(manuBillsSourceDataSet.getRowMeta().getFieldNames())).groupBy(manuBillsSourceDataSet.getRowMeta().getFieldNames()).finish();
            DataSet plannedOutputDataSet = LogarithmHelper.getPlannedOutput(filter, algoKey);
            // This restriction applies only when the app number is exactly "aca"; the comparison
            // is case-sensitive, so other values keep all planned output rows.
            if ("aca".equals(appNum)) {
                List<String> srcbilltype = new ArrayList<>(10);
                List<String> source = new ArrayList<>(10);
                // Each configured code adds quoted names to two separate lists, one for the source
                // filter and one for the target filter. With only "SCGD" configured, for example,
                // the source filter becomes srcbilltype in ('pom_mftorder') and the target filter
                // becomes sourceType in
                // ('pom_mftorder','pom_xmftorderlog','pom_mftorder_splitlog').
                if (ranges.contains("SCGD")) {
                    srcbilltype.add(String.format("'%s'", "pom_mftorder"));
                    source.add(String.format("'%s'", "pom_mftorder"));
                    source.add(String.format("'%s'", "pom_xmftorderlog"));
                    source.add(String.format("'%s'", "pom_mftorder_splitlog"));
                }
                if (ranges.contains("WWGD")) {
                    srcbilltype.add(String.format("'%s'", "om_mftorder"));
                    source.add(String.format("'%s'", "om_mftorder"));
                    source.add(String.format("'%s'", "om_xmftorderlog"));
                    source.add(String.format("'%s'", "om_mftorder_splitog"));
                }
                // When neither code is configured the lists stay empty and no filter is applied,
                // so every row is kept.
                if (srcbilltype.size() > 0) {
                    plannedOutputSourceDataSet = plannedOutputSourceDataSet.filter("srcbilltype in (" + StringUtils.join(srcbilltype, ",") + ")");
                }
                if (source.size() > 0) {
                    plannedOutputDataSet = plannedOutputDataSet.filter("sourceType in (" + StringUtils.join(source, ",") + ")");
                }
            }

            // The count is taken after the app filter, so it covers only the source types kept
            // above.
            DataSet bizBillRowDataSet =
                plannedOutputSourceDataSet.copy().groupBy(new String[] {"bizorg", "sourcebilltype", "transactiontype"}).sum("srcbillnum", "bizbillrow").finish();
            // Both join directions and both log splits share this column order, with targetbill
            // fixed to 'B', so the four-way union below lines up.
            String unionFields =
                "entryorg,entrybizorg,entrybizorgname,bizbillno,entryseq,transactiontypeid,transactiontype,bizmaterial,bizbaseunit,bizqty,bizstatus,"
                    + "bizclosetime,'B' as targetbill,sourcebilltype,srcbillnum,costcenter,plannedoutputbillno,material,baseunit,qty,closestatus,closetime,billnum";
            // Rows not derived from a log (fromlogid 0) match on bill and entry only, while
            // log-derived rows must also match on fromlogid, so each log-derived source row pairs
            // only with target rows from the same log.
            DataSet plannedOutputSourceDataSet1 = plannedOutputSourceDataSet.filter("fromlogid = 0");
            DataSet plannedOutputDataSet1 = plannedOutputDataSet.filter("fromlogid = 0");
            DataSet plannedOutputSourceDataSet2 = plannedOutputSourceDataSet.filter("fromlogid != 0");
            DataSet plannedOutputDataSet2 = plannedOutputDataSet.filter("fromlogid != 0");
            // This left join keeps unmatched source rows that did not come from a log, with
            // source-side orgs.
            DataSet dataSet1 = plannedOutputSourceDataSet1
                .join(plannedOutputDataSet1, JoinType.LEFT).on("id", "sourcebill").on("entryId", "sourcebillentry")
                .select(
                    new String[] {"bizorg as entrybizorg", "bizorgname as entrybizorgname", "bizbillno",
                        "entryseq", "transactiontype as transactiontypeid", "transactiontypename as transactiontype", "bizmaterial",
                        "bizbaseunit", "bizqty", "bizstatus", "bizclosetime", "targetbill", "sourcebilltype", "srcbillnum"},
                    new String[] {"accountorg as entryorg", "costcenter", "plannedoutputbillno", "material", "baseunit", "qty",
                        "closestatus", "closetime", "billnum"})
                .finish().select(unionFields);
            // This left join keeps unmatched log-derived source rows; the extra fromlogid key
            // stops them matching target rows from a different log of the same entry.
            DataSet dataSet11 = plannedOutputSourceDataSet2
                .join(plannedOutputDataSet2, JoinType.LEFT).on("id", "sourcebill").on("entryId", "sourcebillentry").on("fromlogid", "fromlogid")
                .select(new String[] {"bizorg as entrybizorg", "bizorgname as entrybizorgname", "bizbillno",
                    "entryseq", "transactiontype as transactiontypeid", "transactiontypename as transactiontype", "bizmaterial",
                    "bizbaseunit", "bizqty", "bizstatus", "bizclosetime", "targetbill", "sourcebilltype", "srcbillnum"},
                    new String[] {"accountorg as entryorg", "costcenter", "plannedoutputbillno", "material",
                        "baseunit", "qty", "closestatus", "closetime", "billnum"})
                .finish().select(unionFields);
            // This right join keeps target rows with no non-log source row, taking their orgs from
            // accountorg and manuorg.
            DataSet dataSet2 = plannedOutputSourceDataSet1
                .join(plannedOutputDataSet1, JoinType.RIGHT).on("id", "sourcebill").on("entryId",
                    "sourcebillentry")
                .select(
                    new String[] {"accountorg as entryorg", "manuorg as entrybizorg",
                        "manuorgname as entrybizorgname", "costcenter", "plannedoutputbillno", "material",
                        "baseunit", "qty", "closestatus", "closetime", "billnum"},
                    new String[] {"bizbillno", "entryseq", "transactiontype as transactiontypeid",
                        "transactiontypename as transactiontype", "bizmaterial", "bizbaseunit", "bizqty",
                        "bizstatus", "bizclosetime", "targetbill", "sourcebilltype", "srcbillnum"})
                .finish().select(unionFields);
            // This right join keeps log-derived target rows with no source row from the same log.
            DataSet dataSet21 = plannedOutputSourceDataSet2
                .join(plannedOutputDataSet2, JoinType.RIGHT).on("id", "sourcebill").on("entryId", "sourcebillentry").on("fromlogid", "fromlogid")
                .select(
                    new String[] {"accountorg as entryorg", "manuorg as entrybizorg",
                        "manuorgname as entrybizorgname", "costcenter", "plannedoutputbillno", "material",
                        "baseunit", "qty", "closestatus", "closetime", "billnum"},
                    new String[] {"bizbillno", "entryseq", "transactiontype as transactiontypeid",
                        "transactiontypename as transactiontype", "bizmaterial", "bizbaseunit", "bizqty",
                        "bizstatus", "bizclosetime", "targetbill", "sourcebilltype", "srcbillnum"})
                .finish().select(unionFields);

            // Matched pairs appear in both the left and the right result of their split, and
            // grouping on every column removes that duplicate.
            DataSet dataSet = dataSet1.union(dataSet2).union(dataSet11).union(dataSet21)
                .groupBy(dataSet1.getRowMeta().getFieldNames()).finish()
                .select(dealOrgStr);
            // The sums here work as in the cost-object branch: bizbillrow is summed from
            // srcbillnum and targetbillrow from billnum for each group.
            dataSet = dataSet.groupBy(
                new String[] {"entryorg", "entrybizorg", "entrybizorgname", "transactiontypeid", "transactiontype", "sourcebilltype", "targetbill"})
                .sum("srcbillnum", "bizbillrow").sum("billnum", "targetbillrow")
                .finish().select(dealQtyDisplayStr);
            dataSet = dataSet.join(bizBillRowDataSet, JoinType.LEFT).on("entrybizorg", "bizorg").on("sourcebilltype", "sourcebilltype")
                .on("transactiontypeid", "transactiontype")
                .select(
                    new String[] {"entryorg", "entrybizorg", "entrybizorgname", "transactiontypeid", "transactiontype", "sourcebilltype",
                        "targetbill", "targetbillrow", "numabnormal", "contentabnormal"},
                    new String[] {"bizbillrow"})
                .finish().addField("2", "top");
            DataSet logarithmDataSet = getLogarithmDataSet(billType, ranges, logarithmParam);
            dataSet = dataSet.join(logarithmDataSet, JoinType.LEFT).on("entrybizorg", "bizorg").on("sourcebilltype", "sourcebilltype")
                .on("targetbill", "targetbill").on("transactiontypeid", "transactiontype")
                .select(dataSet.getRowMeta().getFieldNames(), new String[] {"entryseq"}).finish();
            dataSet = dataSet.select(dealResultStr);
            DataSet subTotalDataSet = getSubTotalDataSet(dataSet, "2");
            resultDataSet = dataSet.union(subTotalDataSet);
        } else if ("C".equals(billType)) {
            // 完工产量
            Set<String> ranges = OldCollectConfigHelper.getInnerSys(orgId, "cad_factnedoutputbill", appNum);
            filter = getCollectionQFilter("C", logarithmParam);
            DataSet factOutputSourceDataSet = LogarithmHelper.getFactoutputSource(logarithmParam, algoKey);
            DataSet factOutputDataSet = LogarithmHelper.getFactoutput(filter, algoKey, "cad_factnedoutputbill");
            List<String> srcbilltype = new ArrayList<>(10);
            // Each configured code adds internal bill names to one list, which filters the source
            // on srcbilltype and the target on completetype; with no code configured, neither side
            // is filtered.
            if (ranges.contains("WIPCOMPELETE")) {
                srcbilltype.add(String.format("'%s'", "im_mdc_mftmanuinbill"));
                srcbilltype.add(String.format("'%s'", "im_mdc_mftreturnbill"));
            }
            if (ranges.contains("WWGRK")) {
                srcbilltype.add(String.format("'%s'", "im_mdc_omcmplinbill"));
            }
            if (srcbilltype.size() > 0) {
                factOutputSourceDataSet = factOutputSourceDataSet.filter("srcbilltype in (" + StringUtils.join(srcbilltype, ",") + ")");
                factOutputDataSet = factOutputDataSet.filter("completetype in (" + StringUtils.join(srcbilltype, ",") + ")");
            }

            // The source count per business org, source type and transaction type is taken after
            // the range filter.
            DataSet bizBillRowDataSet = factOutputSourceDataSet.copy().groupBy(new String[] {"bizorg", "sourcebilltype", "transactiontype"})
                .sum("srcbillnum", "bizbillrow").finish();
            // Both directions share this column order, with targetbill fixed to 'C'.
            String unionFields =
                "entryorg,entrybizorg,entrybizorgname,manubillno,bizbillno,entryseq,transactiontypeid,transactiontype,bizmaterial,bizbaseunit,"
                    + "bizqty,srcbilltype,'C' as targetbill,sourcebilltype,srcbillnum,costcenter,factoutputbillno,material,baseunit,completeqty,costobject,billnum";
            // The left join keeps completion source rows without a target row, with entryorg taken
            // from the target and left null when nothing matched.
            DataSet dataSet1 = factOutputSourceDataSet
                .join(factOutputDataSet, JoinType.LEFT).on("id", "sourcebill").on("entryId", "sourcebillentry")
                .select(
                    new String[] {"bizorg as entrybizorg", "bizorgname as entrybizorgname", "manubillno",
                        "bizbillno", "entryseq", "transactiontype as transactiontypeid", "transactiontypename as transactiontype",
                        "bizmaterial", "bizbaseunit", "bizqty", "srcbilltype", "targetbill", "sourcebilltype", "srcbillnum"},
                    new String[] {"org as entryorg", "costcenter", "factoutputbillno", "material", "baseunit",
                        "completeqty", "costobject", "billnum"})
                .finish().select(unionFields);
            // The right join keeps target rows without a source row, with business org taken from
            // the target's manuorg.
            DataSet dataSet2 = factOutputSourceDataSet
                .join(factOutputDataSet, JoinType.RIGHT).on("id", "sourcebill").on("entryId", "sourcebillentry")
                .select(
                    new String[] {"org as entryorg", "manuorg as entrybizorg", "manuorgname as entrybizorgname",
                        "costcenter", "factoutputbillno", "material", "baseunit", "completeqty", "costobject", "billnum"},
                    new String[] {"manubillno", "bizbillno", "entryseq", "transactiontype as transactiontypeid",
                        "transactiontypename as transactiontype", "bizmaterial", "bizbaseunit", "bizqty", "srcbilltype", "targetbill",
                        "sourcebilltype", "srcbillnum"})
                .finish().select(unionFields);
            // Grouping on every column merges the copy of each matched pair that both join
            // directions produced.
            DataSet dataSet = dataSet1.union(dataSet2).groupBy(dataSet1.getRowMeta().getFieldNames()).finish()
                .select(dealOrgStr);
            dataSet = dataSet.groupBy(
                new String[] {"entryorg", "entrybizorg", "entrybizorgname", "transactiontypeid", "transactiontype", "sourcebilltype",
                    "targetbill"})
                .sum("srcbillnum", "bizbillrow").sum("billnum", "targetbillrow").finish().select(dealQtyDisplayStr);
            dataSet = dataSet.join(bizBillRowDataSet, JoinType.LEFT).on("entrybizorg", "bizorg").on("sourcebilltype", "sourcebilltype")
                .on("transactiontypeid", "transactiontype")
                .select(
                    new String[] {"entryorg", "entrybizorg", "entrybizorgname", "transactiontypeid", "transactiontype", "sourcebilltype",
                        "targetbill", "targetbillrow", "numabnormal", "contentabnormal"},
                    new String[] {"bizbillrow"})
                .finish().addField("5", "top");
            DataSet logarithmDataSet = getLogarithmDataSet(billType, ranges, logarithmParam);
            dataSet = dataSet.join(logarithmDataSet, JoinType.LEFT).on("entrybizorg", "bizorg").on("sourcebilltype", "sourcebilltype")
                .on("targetbill", "targetbill").on("transactiontypeid", "transactiontype")
                .select(dataSet.getRowMeta().getFieldNames(), new String[] {"entryseq"}).finish();
            dataSet = dataSet.select(dealResultStr);
            DataSet subTotalDataSet = getSubTotalDataSet(dataSet, "5");
            resultDataSet = dataSet.union(subTotalDataSet);
        } else if ("D".equals(billType)) {
            // 资源耗用
            Set<String> ranges = OldCollectConfigHelper.getInnerSys(orgId, "sca_resourceuse", appNum);
            filter = getCollectionQFilter("D", logarithmParam);
            // The source and target rows are joined on a composite key built as bill number, seq
            // and subseq separated by dashes: bill number X with seq 2 and subseq 3 becomes
            // "X-2-3", compared against resourceusebillno.
            DataSet resourceUseSourceDataSet = LogarithmHelper.getResourceUseSource(logarithmParam, algoKey)
                .addField("bizbillno+'-'+cast(seq as String)+'-'+cast(subseq as String)", "selectKey");
            DataSet resourceUseDataSet = LogarithmHelper.getResourceUse(filter, algoKey, "sca_resourceuse");
            List<String> srcbilltype = new ArrayList<>(10);
            List<String> sourcebilltype = new ArrayList<>(10);
            // Each code adds the internal bill name to srcbilltype for the source and the
            // localized display name to sourcebilltype for the target, so the two filters are
            // built and applied independently.
            if (ranges.contains("PROCESSREPORT")) {
                srcbilltype.add(String.format("'%s'", "sfc_processreportbill"));
                sourcebilltype.add(String.format("'%s'", MultiLanguageConstants.getCadProcessReportBill()));
            }
            if (ranges.contains("PROCESSADJUST")) {
                srcbilltype.add(String.format("'%s'", "sfc_reportresource_adjust"));
                sourcebilltype.add(String.format("'%s'", MultiLanguageConstants.getCadReportResourceAdjust()));
            }
            if (ranges.contains("MFTORDERREPORT")) {
                srcbilltype.add(String.format("'%s'", "pom_mftorderreport"));
                sourcebilltype.add(String.format("'%s'", MultiLanguageConstants.getCadMftOrderReport()));
            }
            if (ranges.contains("WGXHB")) {
                srcbilltype.add(String.format("'%s'", "om_processreport"));
                sourcebilltype.add(String.format("'%s'", MultiLanguageConstants.getCadProcessReport()));
            }
            if (srcbilltype.size() > 0) {
                resourceUseSourceDataSet = resourceUseSourceDataSet.filter("srcbilltype in (" + StringUtils.join(srcbilltype, ",") + ")");
            }
            if (sourcebilltype.size() > 0) {
                resourceUseDataSet = resourceUseDataSet.filter("sourcebilltype in (" + StringUtils.join(sourcebilltype, ",") + ")");
            }

            // The count is taken after the source filter, so source types outside the configured
            // ranges are not counted.
            DataSet bizBillRowDataSet = resourceUseSourceDataSet.copy()
                .groupBy(new String[] {"bizorg", "sourcebilltype", "transactiontype"})
                .sum("srcbillnum", "bizbillrow").finish();
            String unionFields =
                "entryorg,entrybizorg,entrybizorgname,manubillno,bizbillno,subseq,bizmaterial,oprunit,completqty,srcbilltype,"
                    + "entryresource,subentryunit,subentrysumqty,'D' as targetbill,sourcebilltype,transactiontypeid,transactiontype,srcbillnum,"
                    + "costcenter,resourceusebillno,material,resource,workhour,facthour,factuse,factbatch,costobject,billnum";
            // In this left join a null target org already becomes the requested org, and
            // dealOrgStr applies the same rule to the right-join rows.
            DataSet dataSet1 = resourceUseSourceDataSet
                .join(resourceUseDataSet, JoinType.LEFT).on("id", "srcbillid").on("selectKey", "resourceusebillno")
                .select(
                    new String[] {"bizorg as entrybizorg", "bizorgname as entrybizorgname", "manubillno",
                        "bizbillno", "subseq", "bizmaterial", "oprunit", "completqty", "srcbilltype", "entryresource",
                        "subentryunit", "subentrysumqty", "targetbill", "sourcebilltype", "transactiontype as transactiontypeid",
                        "transactiontypename as transactiontype", "srcbillnum"},
                    new String[] {"case when org = null then " + orgId + " else org end entryorg", "costcenter",
                        "resourceusebillno", "material", "resource", "workhour", "facthour", "factuse", "factbatch",
                        "costobject", "billnum"})
                .finish().select(unionFields);
            // The right join keeps resource-use rows with no source entry, taking orgs from the
            // target.
            DataSet dataSet2 = resourceUseSourceDataSet
                .join(resourceUseDataSet, JoinType.RIGHT).on("id", "srcbillid").on("selectKey", "resourceusebillno")
                .select(
                    new String[] {"org as entryorg", "manuorg as entrybizorg", "manuorgname as entrybizorgname",
                        "costcenter", "resourceusebillno", "material", "resource", "workhour", "facthour", "factuse",
                        "factbatch", "costobject", "billnum"},
                    new String[] {"manubillno", "bizbillno", "subseq", "bizmaterial", "oprunit", "completqty",
                        "srcbilltype", "entryresource", "subentryunit", "subentrysumqty", "sourcebilltype", "targetbill",
                        "transactiontype as transactiontypeid", "transactiontypename as transactiontype", "srcbillnum"})
                .finish().select(unionFields);
            // Duplicates of each matched pair are merged by grouping on every column, and then
            // null org and transaction fields are normalised.
            DataSet dataSet = dataSet1.union(dataSet2).groupBy(dataSet1.getRowMeta().getFieldNames()).finish()
                .select(dealOrgStr);
            dataSet = dataSet.groupBy(
                new String[] {"entryorg", "entrybizorg", "entrybizorgname", "transactiontypeid", "transactiontype", "sourcebilltype",
                    "targetbill"})
                .sum("srcbillnum", "bizbillrow").sum("billnum", "targetbillrow")
                .finish().select(dealQtyDisplayStr);
            dataSet = dataSet.join(bizBillRowDataSet, JoinType.LEFT).on("entrybizorg", "bizorg").on("sourcebilltype", "sourcebilltype")
                .on("transactiontypeid", "transactiontype")
                .select(
                    new String[] {"entryorg", "entrybizorg", "entrybizorgname", "transactiontypeid", "transactiontype", "sourcebilltype",
                        "targetbill", "targetbillrow", "numabnormal", "contentabnormal"},
                    new String[] {"bizbillrow"})
                .finish().addField("4", "top");
            // For this code the log query also sums subseq, but only entryseq is used in the join
            // below.
            DataSet logarithmDataSet = getLogarithmDataSet(billType, ranges, logarithmParam);
            dataSet = dataSet.join(logarithmDataSet, JoinType.LEFT).on("entrybizorg", "bizorg").on("sourcebilltype", "sourcebilltype")
                .on("targetbill", "targetbill").on("transactiontypeid", "transactiontype")
                .select(dataSet.getRowMeta().getFieldNames(), new String[] {"entryseq"}).finish();
            dataSet = dataSet.select(dealResultStr);
            DataSet subTotalDataSet = getSubTotalDataSet(dataSet, "4");
            resultDataSet = dataSet.union(subTotalDataSet);
        } else {
            // 材料耗用
            String entity = "sca_matusecollect";
            // The entity choice ignores case here, so "ACA" and "aca" both pick the accounting
            // material entity.
            if ("ACA".equalsIgnoreCase(appNum)) {
                entity = "aca_matusecollect";
            }
            Set<String> ranges = OldCollectConfigHelper.getInnerSys(orgId, entity, appNum);
            filter = getCollectionQFilter("E", logarithmParam);
            DataSet matUseCollectSourceDataSet = LogarithmHelper.getMatUseCollectSource(logarithmParam, algoKey);
            DataSet matUseCollectDataSet = LogarithmHelper.getMatUseCollect(filter, algoKey, entity);
            List<String> srcbilltype = new ArrayList<>(10);
            // The configured codes add internal bill names that filter the source on srcbilltype
            // and the target on srcbill; with no code configured both sides are kept whole.
            if (ranges.contains("PRO_GET")) {
                srcbilltype.add(String.format("'%s'", "im_mdc_mftproorder"));
                srcbilltype.add(String.format("'%s'", "im_mdc_mftreturnorder"));
                srcbilltype.add(String.format("'%s'", "im_mdc_mftfeedorder"));
            }
            if (ranges.contains("GET_OUTSTORAGE")) {
                srcbilltype.add(String.format("'%s'", "im_materialreqoutbill"));
            }
            if (ranges.contains("WLL")) {
                srcbilltype.add(String.format("'%s'", "im_mdc_omoutbill"));
                srcbilltype.add(String.format("'%s'", "im_mdc_omreturnbill"));
                srcbilltype.add(String.format("'%s'", "im_mdc_omfeedbill"));
            }
            if (srcbilltype.size() > 0) {
                matUseCollectSourceDataSet = matUseCollectSourceDataSet.filter("srcbilltype in (" + StringUtils.join(srcbilltype, ",") + ")");
                matUseCollectDataSet = matUseCollectDataSet.filter("srcbill in (" + StringUtils.join(srcbilltype, ",") + ")");
            }

            // The raw source count per business org, source type and transaction type replaces the
            // joined bizbillrow below.
            DataSet bizBillRowDataSet =
                matUseCollectSourceDataSet.copy().groupBy(new String[] {"bizorg", "sourcebilltype", "transactiontype"})
                    .sum("srcbillnum", "bizbillrow").finish();
            // Both join directions share this column order, with targetbill fixed to 'E'.
            String unionFields =
                "entryorg,entrybizorg,entrybizorgname,manubillno,bizbillno,entryseq,transactiontypeid,transactiontype,bizmaterial,bizbaseunit,"
                    + "bizqty,srcbilltype,'E' as targetbill,sourcebilltype,srcbillnum,costcenter,matcollectbillno,material,unit,qty,appnum,billnum";
            // The left join keeps material source entries with no collected row, matched on bill
            // id and entry id.
            DataSet dataSet1 = matUseCollectSourceDataSet
                .join(matUseCollectDataSet, JoinType.LEFT).on("id", "sourcebillid").on("entryId", "sourceEntryId")
                .select(
                    new String[] {"bizorg as entrybizorg", "bizorgname as entrybizorgname", "manubillno",
                        "bizbillno", "entryseq", "transactiontype as transactiontypeid", "transactiontypename as transactiontype",
                        "bizmaterial", "bizbaseunit", "bizqty", "srcbilltype", "targetbill", "sourcebilltype", "srcbillnum"},
                    new String[] {"org as entryorg", "costcenter", "matcollectbillno", "material", "unit", "qty", "appnum",
                        "billnum"})
                .finish().select(unionFields);
            // The right join keeps collected rows with no source entry, taking orgs from the
            // target.
            DataSet dataSet2 = matUseCollectSourceDataSet
                .join(matUseCollectDataSet, JoinType.RIGHT).on("id", "sourcebillid").on("entryId", "sourceEntryId")
                .select(
                    new String[] {"org as entryorg", "manuorg as entrybizorg", "manuorgname as entrybizorgname",
                        "costcenter", "matcollectbillno", "material", "unit", "qty", "appnum", "billnum"},
                    new String[] {"manubillno", "bizbillno", "entryseq", "transactiontype as transactiontypeid",
                        "transactiontypename as transactiontype", "bizmaterial", "bizbaseunit", "bizqty", "srcbilltype",
                        "targetbill", "sourcebilltype", "srcbillnum"})
                .finish().select(unionFields);
            // Grouping on every column collapses the two copies of each matched pair before
            // normalisation.
            DataSet dataSet = dataSet1.union(dataSet2).groupBy(dataSet1.getRowMeta().getFieldNames()).finish()
                .select(dealOrgStr);
            dataSet = dataSet.groupBy(
                new String[] {"entryorg", "entrybizorg", "entrybizorgname", "transactiontypeid", "transactiontype", "sourcebilltype",
                    "targetbill"})
                .sum("srcbillnum", "bizbillrow").sum("billnum", "targetbillrow")
                .finish().select(dealQtyDisplayStr);
            dataSet = dataSet.join(bizBillRowDataSet, JoinType.LEFT).on("entrybizorg", "bizorg").on("sourcebilltype", "sourcebilltype")
                .on("transactiontypeid", "transactiontype")
                .select(
                    new String[] {"entryorg", "entrybizorg", "entrybizorgname", "transactiontypeid", "transactiontype", "sourcebilltype",
                        "targetbill", "targetbillrow", "numabnormal", "contentabnormal"},
                    new String[] {"bizbillrow"})
                .finish().addField("3", "top");
            DataSet logarithmDataSet = getLogarithmDataSet(billType, ranges, logarithmParam);
            dataSet = dataSet.join(logarithmDataSet, JoinType.LEFT).on("entrybizorg", "bizorg").on("sourcebilltype", "sourcebilltype")
                .on("targetbill", "targetbill").on("transactiontypeid", "transactiontype")
                .select(dataSet.getRowMeta().getFieldNames(), new String[] {"entryseq"}).finish();
            dataSet = dataSet.select(dealResultStr);
            DataSet subTotalDataSet = getSubTotalDataSet(dataSet, "3");
            resultDataSet = dataSet.union(subTotalDataSet);
        }
        // Detail rows and the subtotal rows of one section are returned together, and getNumDiff
        // depends on this when it builds the grand total.
        return resultDataSet;
    }

    // 按业务组织、来源单据类型、目标单据、事务类型汇总对数数据
    private static DataSet getLogarithmDataSet(String billType, Set<String> ranges, LogarithmParam logarithmParam) {
        // Returns one row per business org, source bill type, target bill code and transaction
        // type, and getResultDataSet uses it only to test whether such a row exists.
        String algoKey = "kd.macc.cad.report.queryplugin.CollectionCheckRptQuery#getLogarithmDataSet";
        // These four columns are the join keys that getResultDataSet matches against entrybizorg,
        // sourcebilltype, targetbill and transactiontypeid.
        String selectFields = "bizorg,sourcebilltype,targetbill,transactiontype";
        QFilter filter = null;
        // Each code uses the same filter as its section in getResultDataSet, so the log data
        // covers the same org, status and period.
        if ("A".equals(billType)) {
            filter = getCollectionQFilter("A", logarithmParam);
            DataSet costObjectDataSet = LogarithmHelper.getLogarithmInfo(logarithmParam, filter, algoKey, "cad_costobject", ranges);
            return costObjectDataSet.groupBy(selectFields.split(",")).sum("entryseq").finish();
        }
        if ("B".equals(billType)) {
            filter = getCollectionQFilter("B", logarithmParam);
            DataSet planOutDataSet = LogarithmHelper.getLogarithmInfo(logarithmParam, filter, algoKey, "cad_plannedoutputbill", ranges);
            return planOutDataSet.groupBy(selectFields.split(",")).sum("entryseq").finish();
        }
        if ("C".equals(billType)) {
            filter = getCollectionQFilter("C", logarithmParam);
            DataSet factOutDataSet = LogarithmHelper.getLogarithmInfo(logarithmParam, filter, algoKey, "cad_factnedoutputbill", ranges);
            return factOutDataSet.groupBy(selectFields.split(",")).sum("entryseq").finish();
        }
        if ("D".equals(billType)) {
            filter = getCollectionQFilter("D", logarithmParam);
            DataSet resourceUseDataSet = LogarithmHelper.getLogarithmInfo(logarithmParam, filter, algoKey, "sca_resourceuse", ranges);
            // Resource use also sums subseq, while every other code sums only entryseq.
            return resourceUseDataSet.groupBy(selectFields.split(",")).sum("subseq", "entryseq").finish();
        }
        // As in getResultDataSet, any code not handled above is treated as material use.
        filter = getCollectionQFilter("E", logarithmParam);
        // The entity follows the same case-insensitive "ACA" rule as the material branch of
        // getResultDataSet, so the two stay in step.
        DataSet matUseDataSet = LogarithmHelper.getLogarithmInfo(logarithmParam, filter, algoKey, "ACA".equalsIgnoreCase(logarithmParam.getAppnum()) ? "aca_matusecollect" : "sca_matusecollect", ranges);
        return matUseDataSet.groupBy(selectFields.split(",")).sum("entryseq").finish();
    }

    /**
     * Every known code combines an org, bill status "C", manuorg in the selected business orgs and
     * a half-open date range. For example, with start on the 1st and end on the 1st of the next
     * month, a record dated exactly on the end date is excluded. Any other code returns null.
     */
    private static QFilter getCollectionQFilter(String billType, LogarithmParam logarithmParam) {
        QFilter filter = null;
        Long orgId = logarithmParam.getOrgId();
        List<Long> bizorgIds = logarithmParam.getBizorgIds();
        Date startDate = logarithmParam.getStartDate();
        Date endDate = logarithmParam.getEndDate();
        String appNum = logarithmParam.getAppnum();
        switch (billType) {
            case "A":
                // Cost objects are the only kind without an appnum condition, and they add sotype
                // "PB".
                filter = new QFilter("org", "=", orgId);
                filter.and(new QFilter("sotype", "=", "PB"));
                filter.and(new QFilter("billstatus", "=", "C"));
                filter.and(new QFilter("manuorg", "in", bizorgIds));
                filter.and(new QFilter("bookdate", ">=", startDate));
                filter.and(new QFilter("bookdate", "<", endDate));
                break;
            case "B":
                // Planned output matches the org on accountorg rather than org, and dates it by
                // bizdate.
                filter = new QFilter("accountorg", "=", orgId);
                filter.and(
                    new QFilter("srcbilltype", "in",
                        new String[] {"pom_mftorder", "pom_xmftorderlog", "pom_mftorder_splitlog", "om_mftorder",
                            "om_xmftorderlog", "om_mftorder_splitog"}));
                filter.and(new QFilter("billstatus", "=", "C"));
                filter.and(new QFilter("manuorg", "in", bizorgIds));
                filter.and(new QFilter("bizdate", ">=", startDate));
                filter.and(new QFilter("bizdate", "<", endDate));
                filter.and(new QFilter("appnum", "=", appNum));
                break;
            case "C":
                filter = new QFilter("org", "=", orgId);
                // Completed output accepts only these completion types.
                filter.and(new QFilter("completetype", "in",
                    new String[] {"WIPCOMPELETE", "WIPCOMPELETEBACK", "WWGRK", "CONFIG"}));
                filter.and(new QFilter("billstatus", "=", "C"));
                filter.and(new QFilter("manuorg", "in", bizorgIds));
                filter.and(new QFilter("bookdate", ">=", startDate));
                filter.and(new QFilter("bookdate", "<", endDate));
                filter.and(new QFilter("appnum", "=", appNum));
                break;
            case "D":
                filter = new QFilter("org", "=", orgId);
                // Resource use accepts only these source values.
                filter.and(new QFilter("source", "in", new String[] {"OBJECTRULE", "CONFIG"}));
                filter.and(new QFilter("billstatus", "=", "C"));
                filter.and(new QFilter("manuorg", "in", bizorgIds));
                filter.and(new QFilter("bookdate", ">=", startDate));
                filter.and(new QFilter("bookdate", "<", endDate));
                filter.and(new QFilter("appnum", "=", appNum));
                break;
            case "E":
                filter = new QFilter("org", "=", orgId);
                // Material use accepts only these source bill types, which are the same names the
                // material branch picks from its ranges.
                filter.and(
                    new QFilter("srcbilltype", "in",
                        new String[] {"im_materialreqoutbill", "im_mdc_mftproorder", "im_mdc_mftreturnorder",
                            "im_mdc_mftfeedorder", "im_mdc_omoutbill", "im_mdc_omreturnbill", "im_mdc_omfeedbill"}));
                filter.and(new QFilter("billstatus", "=", "C"));
                filter.and(new QFilter("manuorg", "in", bizorgIds));
                filter.and(new QFilter("bookdate", ">=", startDate));
                filter.and(new QFilter("bookdate", "<", endDate));
                filter.and(new QFilter("appnum", "=", appNum));
                break;
            default:
                break;
        }
        return filter;
    }

    private static QFilter getResourceLogQFilter(LogarithmParam logarithmParam) {
        // Selects change logs with status "B" whose biztime falls in the half-open report period.
        QFilter filter = new QFilter("changestatus", "=", "B");
        filter.and(new QFilter("biztime", ">=", logarithmParam.getStartDate()));
        filter.and(new QFilter("biztime", "<", logarithmParam.getEndDate()));
        return filter;
    }

    private static QFilter getResourceSplitLogQFilter(LogarithmParam logarithmParam) {
        // Selects split logs with order status "C" created within the half-open report period.
        QFilter filter = new QFilter("orderstatus", "=", "C");
        filter.and(new QFilter("createtime", ">=", logarithmParam.getStartDate()));
        filter.and(new QFilter("createtime", "<", logarithmParam.getEndDate()));
        return filter;
    }

    // 业务组织内任务状态不为A的生产订单条件
    private static QFilter getNotCurrManuBillQFilter(LogarithmParam logarithmParam) {
        // Restricts orders to the selected business orgs and drops tasks whose status is "A".
        QFilter filter = new QFilter("org", "in", logarithmParam.getBizorgIds());
        filter.and(new QFilter("treeentryentity.taskstatus", "!=", "A"));
        // sca 应用只取产品类型为C的生产订单
        if ("sca".equals(logarithmParam.getAppnum())) {
            filter.and(new QFilter("treeentryentity.producttype", "=", "C"));
        }
        return filter;
    }

    // 按核算组织和目标单据生成小计行
    private static DataSet getSubTotalDataSet(DataSet resultDataSet, String dataType) {
        // 合计
        String sum = ResManager.loadKDString("合计", "NumDiffHelper_0", "macc-cad-common");
        // The input is copied because the caller still unions it with the returned rows.
        DataSet dataSet = resultDataSet.copy();
        // One row is produced per accounting org and target code, and its entryorg is then
        // overwritten with 0. numabnormal is the sum of the detail gaps, not the gap of the sums:
        // details 10/7/3 and 2/4/2 give a subtotal of 12/11/5. top is dataType as written, and
        // datatype is the same digits parsed as a Long, so "3" gives 3.
        return dataSet.groupBy(new String[] {"entryorg", "targetbill"})
            .sum("bizbillrow")
            .sum("targetbillrow")
            .sum("numabnormal").finish()
            .select("0 AS entryorg,0 AS entrybizorg,'" + sum
                + "' AS entrybizorgname,0 AS transactiontypeid,'' AS transactiontype,"
                + "bizbillrow,'' AS sourcebilltype,targetbill,targetbillrow,numabnormal,'' AS contentabnormal," + dataType + " AS top,"
                + Long.valueOf(dataType) + " AS datatype");
    }

    // 汇总各小计行生成总计行
    private static DataSet getTotalDataSet(DataSet resultDataSet, String dataType) {
        // 合计
        String sum = ResManager.loadKDString("合计", "NumDiffHelper_0", "macc-cad-common");
        // 总计
        String total = ResManager.loadKDString("总计", "NumDiffHelper_1", "macc-cad-common");
        // Only rows carrying the localized subtotal label are kept, so this method must load the
        // same resource key that getSubTotalDataSet writes.
        DataSet dataSet = resultDataSet.copy().filter("entrybizorgname='" + sum + "'");
        // Every subtotal has entryorg 0, so this grouping yields a single total row that sums all
        // subtotals. For example, subtotals 10/8/2 and 3/5/2 give a total of 13/13/4.
        return dataSet.groupBy(new String[] {"entryorg"})
            .sum("bizbillrow")
            .sum("targetbillrow")
            .sum("numabnormal").finish()
            .select("0 AS entryorg,0 AS entrybizorg,'" + total
                + "' AS entrybizorgname,0 AS transactiontypeid,'' AS transactiontype,"
                + "bizbillrow,'' AS sourcebilltype,'' AS targetbill,targetbillrow,numabnormal,'' AS contentabnormal," + dataType + " AS top,"
                + Long.valueOf(dataType) + " AS datatype");
    }
}
