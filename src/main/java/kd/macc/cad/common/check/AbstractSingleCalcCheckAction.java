/*
 * Runs one validity check item and records its outcome. doExecute marks the task detail as
 * running, then calls the subclass's doCheck unless skipCheck says otherwise, and turns any
 * exception into a truncated stack-trace text. It then reads the pass flag, level, message and
 * detail rows from the SingleCalcCheckContext that doCheck filled in. dealCheckResult picks the
 * report entity by the task type, and the task's progress and detail status are updated. The
 * shared CalcCheckContext carries the running remind and fail counts across items. The remaining
 * protected helpers build the org, cost-account, period and cost-center query filters that
 * subclasses use to find unfinished bills.
 */
package kd.macc.cad.common.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.LogUtils;
import kd.macc.cad.common.utils.TimeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 单个检查项基础类。
 */
public abstract class AbstractSingleCalcCheckAction extends AbstractCalcCheckAction {

    /**
     * Per-instance logger; it receives the exception and the timing lines that doExecute writes.
     */
    private final Log logger = LogFactory.getLog(AbstractSingleCalcCheckAction.class);

    /** 检查上下文 */
    private SingleCalcCheckContext singleCheckContext;


    /** 检查项插件执行异常时记录到检查结果上的提示 */
    private final String CHECK_EXP_ERRORMESSAGE = ResManager.loadKDString("检查项的插件使用有误，请检查。", "AbstractSingleCalcCheckAction_2", "macc-cad-common", new Object[0]);




    /**
     * 执行检查
     */
    @Override
    protected void doExecute() {

        // 开始检查时间
        Date startTime = TimeServiceHelper.now();

        // The standard-calculation task type keeps its progress on cad_calctaskrecord, not
        // sca_taskrecord, so the detail row is not marked as running ("2") for it. For every other
        // type, status "2" also stamps substarttime, which the later "4" update uses to add up the
        // elapsed time.
        if (!"cad_stdcalcnew".equals(this.getContext().getTaskType())) {
            //更新检查明细状态为检查中
            this.upateTaskRecordDetail(this.getContext().getTaskId(), this.getSingleCheckContext().getItemId(), "2");
        }
        // Stays null when doCheck succeeds; every result writer treats a non-empty value as "the
        // check itself crashed" and takes an early branch.
        String errorInfo = null;
        // Exceptions are caught so that one broken check item still produces a result row and
        // progress update instead of aborting the whole task.
        try {
            // 检查
            if(!skipCheck()){
                this.doCheck();
            }
        } catch (Exception exp) {
            // Builds the exception text followed by its stack frames, one per line, to store on
            // the result record.
            StringBuilder sb = new StringBuilder();
            sb.append(exp);
            // The counter is tested after each append, so at most 31 frames are kept: frames 0 to
            // 30 are appended, and the 31st increment makes the count 31 > 30 and stops the loop.
            int count = 0;
            for (StackTraceElement stackTraceElement : exp.getStackTrace()) {
                sb.append("\n").append(stackTraceElement.toString());
                if (++count > 30) {
                    break;
                }
            }
            errorInfo = sb.toString();
            this.logger.error("合法性检查异常。", exp);
        }
        // Logs the item id and the seconds elapsed since startTime under the item name.
        LogUtils.logInfo(this.getSingleCheckContext().getItemName(), this.logger, String.format(ResManager.loadKDString("合法性检查：%1$s,耗时:%2$s。", "AbstractSingleCalcCheckAction_1", "macc-cad-common", new Object[0]),
                this.getSingleCheckContext().getItemId(), TimeUtils.getSecond(startTime, TimeServiceHelper.now())));
        // 检查结果
        boolean isPass = this.getSingleCheckContext().isPass();
        // 处理检查结果
        this.dealCheckResult(this.getContext(), this.getSingleCheckContext(), errorInfo, isPass, startTime);
        // 标准核算更新核算任务进度
        if ("cad_stdcalcnew".equals(this.getContext().getTaskType())) {
            // Adds the item's unit share to the standard-calculation task record; once the given
            // share reaches 100 that method also sets the record's status to 3.
            this.updateStandCalcProgress(this.getContext().getTaskId(), this.getSingleCheckContext().getUnitProcess());
        } else {
            //更新任务总进度
            this.upateTaskRecord(this.getContext().getTaskId(), this.getSingleCheckContext().getUnitProcess(), "2");
            // skipCheck is asked a second time here, so a skipped item ends with detail status "1"
            // instead of the completed status "4" that also adds up the run time.
            if (this.skipCheck()){
                this.upateTaskRecordDetail(this.getContext().getTaskId(), this.getSingleCheckContext().getItemId(), "1");
            } else {
                //更新任务明细状态为完成
                this.upateTaskRecordDetail(this.getContext().getTaskId(), this.getSingleCheckContext().getItemId(), "4");
            }



        }

    }

    /**
     * Routes the result to the writer for the task type; the task types not listed write no result
     * at all. In each case the summary row is written first and, only when the item failed and has
     * detail rows, a detail record is written next. The detail record reuses the entry id returned
     * by the summary writer, so the two records share one id.
     */
    private void dealCheckResult(CalcCheckContext context, SingleCalcCheckContext singleCheckContext, String errorInfo, Boolean isPass, Date startTime) {
        String taskType = getContext().getTaskType();
        // Entry id returned by the summary writer; the matching detail writer reuses it as its own
        // record id.
        Long entryId;
        switch (taskType) {
            // Standard calculation and cost update share one writer. It keys results by check item
            // and task record rather than by an entry id.
            case "cad_stdcalcnew":
            case "cad_costupdatenew":
                this.dealStandCalcCheckResult(context, singleCheckContext, errorInfo, startTime, isPass);
                // Detail rows are written only for a failed item that produced detail results. A
                // crashed check passes isPass as read from the context, so its details depend on
                // what doCheck set before the exception.
                if (!isPass && !CadEmptyUtils.isEmpty(singleCheckContext.getCheckDetailResult())) {
                    // Runs after dealStandCalcCheckResult because it loads the cad_calccheckresult
                    // row that method has just saved. It throws if no such row exists.
                    this.dealStandCalcCheckResultDetail(context, singleCheckContext, singleCheckContext.getCheckDetailResult());
                }
                break;
            // Finish calculation has its own case, yet it calls the same writer pair as the
            // real-time finish and work-in-process case below.
            case "sca_finishcalwizards":
                entryId = this.dealFinishAndWipCalcCheckResult(context, singleCheckContext, errorInfo, startTime, isPass);
                if (!isPass && !CadEmptyUtils.isEmpty(singleCheckContext.getCheckDetailResult())) {
                    this.setFinishAndWipCalcCheckResultDetail(entryId, context, singleCheckContext.getCheckDetailResult());
                }
                break;
            case "sca_realtimefinishcal":
            case "sca_wipcalwizards":
                entryId = this.dealFinishAndWipCalcCheckResult(context, singleCheckContext, errorInfo, startTime, isPass);
                if (!isPass && !CadEmptyUtils.isEmpty(singleCheckContext.getCheckDetailResult())) {
                    this.setFinishAndWipCalcCheckResultDetail(entryId, context, singleCheckContext.getCheckDetailResult());
                }
                break;
            // Cost reduction results go to the sca_reductreport entity.
            case "sca_factcostreduction":
                entryId = this.dealReductCalcCheckResult(context, singleCheckContext, errorInfo, startTime, isPass);
                if (!isPass && !CadEmptyUtils.isEmpty(singleCheckContext.getCheckDetailResult())) {
                    this.setReductCalcCheckResultDetail(entryId, context, singleCheckContext.getCheckDetailResult());
                }
                break;
            // Difference calculation results go to the sca_restore_calcreport entity.
            case "sca_differencecalcwizards":
                entryId = this.dealDiffCalcCheckResult(context, singleCheckContext, errorInfo, startTime, isPass);
                if (!isPass && !CadEmptyUtils.isEmpty(singleCheckContext.getCheckDetailResult())) {
                    this.setDiffCalcCheckResultDetail(entryId, context, singleCheckContext.getCheckDetailResult());
                }
                break;
            // Terminal calculation results go to the aca_calcreport entity, which also carries an
            // overall status.
            case "aca_terminalcalwizards":
                entryId = this.dealTerminalCalcCheckResult(context, singleCheckContext, errorInfo, startTime, isPass);
                if (!isPass && !CadEmptyUtils.isEmpty(singleCheckContext.getCheckDetailResult())) {
                    this.setTerminalCalcCheckResultDetail(entryId, context, singleCheckContext.getCheckDetailResult());
                }
                break;
            default:
                break;
        }

    }

    /**
     * 标准核算异步明细检查结果处理
     * @param context
     * @param singleCheckContext
     * @param detailDesc
     */
    protected void dealStandCalcCheckResultDetail(CalcCheckContext context, SingleCalcCheckContext singleCheckContext, List<CalcCheckDetailResultInfo> detailDesc) {
        // Selects the same result row that dealStandCalcCheckResult saved for this item and task
        // record.
        QFilter checkItmeFilter = new QFilter("checkitem", "=", singleCheckContext.getItemId());
        QFilter taskFilter = new QFilter("calctaskrecord", "=", context.getCheckResultId());
        // Only the detail entry fields are loaded, since only those are changed and saved.
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingle("cad_calccheckresult", "entryentity.seq,entryentity.errordesc,entryentity.suggest", new QFilter[]{checkItmeFilter, taskFilter});
        DynamicObjectCollection checkRsDetails = checkResult.getDynamicObjectCollection("entryentity");
        // Sequence numbers start at 1 and follow the order of the detail list. For example, three
        // details get seq 1, 2 and 3.
        int index = 0;

        for (CalcCheckDetailResultInfo info : detailDesc) {
            DynamicObject detailInfo = checkRsDetails.addNew();
            detailInfo.set("seq", index + 1);
            String checkDetailResult = info.getCheckDetailResult();
            // Each description is cut to its first 2000 characters; a 2500-character text keeps
            // characters 0 to 1999.
            detailInfo.set("errordesc", checkDetailResult.length() > 2000 ? checkDetailResult.substring(0, 2000) : checkDetailResult);
            // Every detail row carries the item's operation suggestion, so the same text repeats
            // on each row.
            detailInfo.set("suggest", singleCheckContext.getItemOpSuggest());
            index++;
        }

        // One save stores all appended detail rows together with their header.
        SaveServiceHelper.save(new DynamicObject[]{checkResult});
    }

    /**
     * 标准核算异步处理检查结果
     * @param context
     * @param singleCheckContext
     * @param errorInfo
     * @param startTime
     * @param isPass
     */
    protected void dealStandCalcCheckResult(CalcCheckContext context, SingleCalcCheckContext singleCheckContext, String errorInfo, Date startTime, boolean isPass) {


        // A result row is identified by the check item together with the task record id, which the
        // context exposes as getCheckResultId.
        QFilter checkItmeFilter = new QFilter("checkitem", "=", singleCheckContext.getItemId());
        QFilter taskFilter = new QFilter("calctaskrecord", "=", context.getCheckResultId());
        DynamicObject checkResult = QueryServiceHelper.queryOne("cad_calccheckresult", "id", new QFilter[]{checkItmeFilter, taskFilter});
        // Any earlier result for the same item and task is deleted first, so a re-run leaves one
        // row per item rather than piling them up.
        if (checkResult != null) { DeleteServiceHelper.delete("cad_calccheckresult", new QFilter[]{checkItmeFilter, taskFilter}); }
        checkResult = BusinessDataServiceHelper.newDynamicObject("cad_calccheckresult");
        checkResult.set("createtime", new Date());
        checkResult.set("costtype", context.getCostTypeId());
        checkResult.set("calctaskrecord", context.getCheckResultId());
        checkResult.set("checkitem", singleCheckContext.getItemId());
        // A crash is saved with result code "2" and the first 255 characters of the stack text.
        // This branch sets neither calctime nor cnsmtime, and it leaves the remind and fail
        // counters unchanged.
        if (errorInfo != null && !CadEmptyUtils.isEmpty(errorInfo)) {
            checkResult.set("checkresult", "2");
            checkResult.set("checkresultdesc", errorInfo.length() > 255 ? errorInfo.substring(0, 255) : errorInfo);
            SaveServiceHelper.save(new DynamicObject[]{checkResult});
        } else {
            // A pass stores "0"; a failure stores the item's check level as the result code, so
            // the level value doubles as the stored result.
            checkResult.set("checkresult", isPass ? "0" : singleCheckContext.getCheckLevel());
            if (!isPass) {
                checkResult.set("checkresultdesc", singleCheckContext.getCheckResult());
                // Level "1" failures count as reminders and level "2" failures as hard failures.
                // The two counters on the shared context accumulate over all items of the task.
                if ("1".equals(singleCheckContext.getCheckLevel())) {
                    context.setRemindCount(context.getRemindCount() + 1L);
                }

                if ("2".equals(singleCheckContext.getCheckLevel())) {
                    context.setFailCount(context.getFailCount() + 1L);
                }
            } else {
                checkResult.set("checkresultdesc", "");
            }

            // The calculation time is copied from the task record's start time, read through the
            // cache; it is null when the record cannot be found.
            DynamicObject taskRecord = BusinessDataServiceHelper.loadSingleFromCache("cad_calctaskrecord", "starttime", new QFilter[]{new QFilter("id", "=", context.getCheckResultId())});
            checkResult.set("calctime", taskRecord == null ? null : taskRecord.getDate("starttime"));
            long time = TimeUtils.getMilliSecond(startTime, TimeServiceHelper.now());
            // A check that finishes within the same millisecond is stored as 1 ms, so the elapsed
            // time is never zero.
            checkResult.set("cnsmtime", time == 0L ? 1L : time);
            SaveServiceHelper.save(new DynamicObject[]{checkResult});
        }
    }


    /**
     * 处理完工和在产检查结果
     */
    protected Long dealFinishAndWipCalcCheckResult(CalcCheckContext context, SingleCalcCheckContext singleCheckContext, String errorInfo, Date startTime, boolean isPass) {
        // Loads the whole sca_calcreport by id, including its existing entries, so the new row can
        // be appended and saved with them.
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingle(context.getCheckResultId(), "sca_calcreport");
        // 获取检查项检查等级
        String checkItemLevel = singleCheckContext.getCheckLevel();
        // 保存检查结果明细
        DynamicObjectCollection entrys = checkResult.getDynamicObjectCollection("entryentity");
        // The new row goes to the end of the entries. Its seq is the size after adding, so a
        // report with 3 rows gives the new row seq 4.
        DynamicObject entry = entrys.addNew();
        // 生成检查结果实体
        Long entryId = DBServiceHelper.genGlobalLongId();
        // The id is set explicitly so that the detail record written later by
        // setFinishAndWipCalcCheckResultDetail can use the same id.
        entry.set("id", entryId);
        entry.set("seq", entrys.size());
        entry.set("detailstep", singleCheckContext.getItemName()); // 检查项目
        // 如果检查过程中发生错误，结果显示为程序运行错误
        if (errorInfo != null && !CadEmptyUtils.isEmpty(errorInfo)) {
            // Status "3" marks a crashed check. The fixed plugin message goes to errlog and the
            // first 500 characters of the stack text go to tip. The early return skips the elapsed
            // time and the counters.
            entry.set("dtstatus", "3"); // 检查结果
            entry.set("errlog", CHECK_EXP_ERRORMESSAGE); // 执行结果
            entry.set("tip", StringUtils.substring(errorInfo, 0, 500)); // 后续处理意见

            SaveServiceHelper.save(new DynamicObject[]{checkResult});
            return entryId;
        }

        // Stays null for check levels other than "1" and "2", in which case dtstatus is set to
        // null.
        String noPassStatus = null;
        if (isPass) {
            entry.set("dtstatus", "5"); // 检查结果
        } else {
            if ("1".equals(checkItemLevel)) {
                noPassStatus = "7";//未通过
                context.setRemindCount(context.getRemindCount() + 1);
            }
            if ("2".equals(checkItemLevel)) {
                noPassStatus = "6";
                context.setFailCount(context.getFailCount() + 1);
            }
            entry.set("dtstatus", noPassStatus); // 1.检查结果
            // StringUtils.substring returns null for null input, so a missing message or
            // suggestion is stored as null instead of throwing.
            entry.set("errlog", StringUtils.substring(singleCheckContext.getCheckResult(), 0, 500));// 执行结果
            entry.set("tip", StringUtils.substring(singleCheckContext.getItemOpSuggest(), 0, 500));// 后续处理意见
        }
        long time = TimeUtils.getMilliSecond(startTime, TimeServiceHelper.now());
        // Elapsed time is in milliseconds, with 0 raised to 1.
        entry.set("cnsmtime", time == 0 ? 1 : time);

        SaveServiceHelper.save(new DynamicObject[]{checkResult});
        return entryId;
    }

    protected void setFinishAndWipCalcCheckResultDetail(Long entryId, CalcCheckContext context, List<CalcCheckDetailResultInfo> detailDesc) {

        // Reloads the report saved by dealFinishAndWipCalcCheckResult to copy its header values
        // onto the detail record.
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingle(context.getCheckResultId(), "sca_calcreport");
        DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("sca_checkdetail");
        // Sharing the summary entry's id links this detail record to its row in the report.
        checkDetail.set("id", entryId);
        checkDetail.set("org", checkResult.get("accountorg"));
        checkDetail.set("costaccount", checkResult.get("costaccount"));
        checkDetail.set("period", checkResult.get("period"));
        checkDetail.set("currency", checkResult.get("currency"));
        // The report's multi-select cost centers are copied one by one into new rows; both the
        // base-data object and its id are set on each row.
        DynamicObjectCollection costCenter = checkResult.getDynamicObjectCollection("costcenter");
        if (costCenter.size() > 0) {
            DynamicObjectCollection needCenter = checkDetail.getDynamicObjectCollection("costcenter");
            for (DynamicObject center : costCenter) {
                DynamicObject newEntry = needCenter.addNew();
                newEntry.set("fbasedataid", center.getDynamicObject("fbasedataid"));
                newEntry.set("fbasedataid_id", center.getLong("fbasedataid_id"));
            }
        }
        checkDetail.set("calcdate", checkResult.get("starttime"));
        checkDetail.set("checkitemdesc", this.getSingleCheckContext().getItemName());
        DynamicObjectCollection detailentry = checkDetail.getDynamicObjectCollection("entryentity");
        for (CalcCheckDetailResultInfo resultInfo : detailDesc) {
            DynamicObject newEntry = detailentry.addNew();
            newEntry.set("entrycostcenter", resultInfo.getCostCenter());
            // Texts of 1000 or more characters are split between two fields. For example, a
            // 1200-character text gets its first 500 characters plus "..." as the 503-character
            // preview, while the full text goes to bigtext_tag. Shorter texts are stored as they
            // are.
            if (!StringUtils.isEmpty(resultInfo.getCheckDetailResult()) && resultInfo.getCheckDetailResult().length() >= 1000) {
                newEntry.set("checkdetail", resultInfo.getCheckDetailResult().substring(0, 500) + "...");
                newEntry.set("bigtext_tag", resultInfo.getCheckDetailResult());
            } else {
                newEntry.set("checkdetail", resultInfo.getCheckDetailResult());
            }
        }
        // A detail record is saved only if at least one detail row was added.
        if (detailentry.size() > 0) {
            SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        }


    }

    /**
     * 处理差异检查结果
     */
    protected Long dealDiffCalcCheckResult(CalcCheckContext context, SingleCalcCheckContext singleCheckContext, String errorInfo, Date startTime, boolean ispass) {
        // Like the finish writer, but for sca_restore_calcreport, whose entries use result,
        // checkdesc and bigtext_tag fields.
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingle(context.getCheckResultId(), "sca_restore_calcreport");
        // 获取检查项检查等级
        String checkItemLevel = singleCheckContext.getCheckLevel();
        // 保存检查结果明细
        DynamicObjectCollection entrys = checkResult.getDynamicObjectCollection("entryentity");
        // 生成检查结果实体
        Long entryId = DBServiceHelper.genGlobalLongId();
        DynamicObject entry = entrys.addNew();
        entry.set("seq", entrys.size());
        entry.set("id", entryId);
        entry.set("item", singleCheckContext.getItemName());
        // 如果检查过程中发生错误，结果显示为程序运行错误
        if (errorInfo != null && !CadEmptyUtils.isEmpty(errorInfo)) {
            entry.set("result", "3"); // 1.检查结果
            entry.set("checkdesc", CHECK_EXP_ERRORMESSAGE);// 2.执行结果
            // For a crash, the full stack text goes into the large-text field without being cut.
            entry.set("bigtext_tag", errorInfo);// 3.后续处理意见
            SaveServiceHelper.save(new DynamicObject[]{checkResult});
            return entryId;
        }
        String noPassStatus = null;
        if (ispass) {
            entry.set("result", "5"); // 1.检查结果
        } else {
            if ("1".equals(checkItemLevel)) {
                noPassStatus = "7";//未通过
                context.setRemindCount(context.getRemindCount() + 1);
            }
            if ("2".equals(checkItemLevel)) {
                noPassStatus = "6";
                context.setFailCount(context.getFailCount() + 1);
            }
            entry.set("result", noPassStatus); // 1.检查结果
            entry.set("checkdesc", singleCheckContext.getCheckResult());// 2.执行结果
            // A result message longer than 1000 characters goes to bigtext_tag in full and
            // replaces the operation suggestion there; shorter messages leave the suggestion in
            // that field. This line throws if doCheck set no result message.
            if (singleCheckContext.getCheckResult().length() > 1000) {
                entry.set("bigtext_tag", singleCheckContext.getCheckResult());
            } else {
                entry.set("bigtext_tag", singleCheckContext.getItemOpSuggest());// 3.后续处理意见
            }
        }
        long time = TimeUtils.getMilliSecond(startTime, TimeServiceHelper.now());
        // Milliseconds are turned into seconds with two decimals; rounding mode 4 is HALF_UP. For
        // example, 1234 ms gives "1.23" and 1995 ms gives "2.00". The 0-to-1 ms floor still gives
        // "0.00", because 0.001 rounds down.
        BigDecimal sortTime = (new BigDecimal(time == 0L ? 1 : time)).divide(new BigDecimal(1000), 2, 4);
        entry.set("cnsmtime", sortTime.toString());// 4.耗时
        SaveServiceHelper.save(new DynamicObject[]{checkResult});
        return entryId;
    }

    protected void setDiffCalcCheckResultDetail(Long entryId, CalcCheckContext context, List<CalcCheckDetailResultInfo> detailDesc) {
        // Copies org, cost account, period, currency and calculation date from the difference
        // report header onto the new detail record.
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingle(context.getCheckResultId(), "sca_restore_calcreport");
        DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("sca_checkreportdetail");
        checkDetail.set("id", entryId);
        // The difference report's org field is named "org", where the finish report uses
        // "accountorg".
        checkDetail.set("org", checkResult.get("org"));
        checkDetail.set("costaccount", checkResult.get("costaccount"));
        checkDetail.set("period", checkResult.get("period"));
        checkDetail.set("currency", checkResult.get("currency"));
        checkDetail.set("calcdate", checkResult.get("calcdate"));
        checkDetail.set("item", this.getSingleCheckContext().getItemName());
        DynamicObjectCollection detailentry = checkDetail.getDynamicObjectCollection("entryentity");
        for (CalcCheckDetailResultInfo resultInfo : detailDesc) {
            DynamicObject newEntry = detailentry.addNew();
            newEntry.set("entrycostcenter", resultInfo.getCostCenter());
            newEntry.set("checkdetail", resultInfo.getCheckDetailResult());
        }
        if (detailentry.size() > 0) {
            SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        }
    }


    /**
     * 处理成本还原检查结果
     */
    protected Long dealReductCalcCheckResult(CalcCheckContext context, SingleCalcCheckContext singleCheckContext, String errorInfo, Date startTime, boolean ispass) {
        // Same layout as the difference writer on sca_reductreport, except that bigtext_tag always
        // holds the suggestion and cnsmtime stays in whole milliseconds.
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingle(context.getCheckResultId(), "sca_reductreport");
        // 获取检查项检查等级
        String checkItemLevel = singleCheckContext.getCheckLevel();
        // 保存检查结果明细
        DynamicObjectCollection entrys = checkResult.getDynamicObjectCollection("entryentity");
        // 生成检查结果实体
        Long entryId = DBServiceHelper.genGlobalLongId();
        DynamicObject entry = entrys.addNew();
        entry.set("seq", entrys.size());
        entry.set("id", entryId);
        entry.set("item", singleCheckContext.getItemName());
        // 如果检查过程中发生错误，结果显示为程序运行错误
        if (errorInfo != null && !CadEmptyUtils.isEmpty(errorInfo)) {
            entry.set("result", "3"); // 1.检查结果
            entry.set("checkdesc", CHECK_EXP_ERRORMESSAGE);// 2.执行结果
            entry.set("bigtext_tag", errorInfo);// 3.后续处理意见
            SaveServiceHelper.save(new DynamicObject[]{checkResult});
            return entryId;
        }
        String noPassStatus = null;
        if (ispass) {
            entry.set("result", "5"); // 1.检查结果
        } else {
            if ("1".equals(checkItemLevel)) {
                noPassStatus = "7";//未通过
                context.setRemindCount(context.getRemindCount() + 1);
            }
            if ("2".equals(checkItemLevel)) {
                noPassStatus = "6";
                context.setFailCount(context.getFailCount() + 1);
            }
            entry.set("result", noPassStatus); // 1.检查结果
            entry.set("checkdesc", singleCheckContext.getCheckResult());// 2.执行结果
            entry.set("bigtext_tag", singleCheckContext.getItemOpSuggest());// 3.后续处理意见
        }
        long time = TimeUtils.getMilliSecond(startTime, TimeServiceHelper.now());
        entry.set("cnsmtime", time == 0 ? 1 : time);// 4.耗时
        SaveServiceHelper.save(new DynamicObject[]{checkResult});
        return entryId;
    }

    protected void setReductCalcCheckResultDetail(Long entryId, CalcCheckContext context, List<CalcCheckDetailResultInfo> detailDesc) {
        // Loads the cost-reduction report to copy its header values onto the new detail record.
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingle(context.getCheckResultId(), "sca_reductreport");
        DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("sca_reductcheckdetail");
        checkDetail.set("id", entryId);
        checkDetail.set("org", checkResult.get("org"));
        checkDetail.set("costaccount", checkResult.get("costaccount"));
        checkDetail.set("period", checkResult.get("period"));
        // The report's production org field "prdorg" is stored under the detail's "prodorg".
        checkDetail.set("prodorg", checkResult.get("prdorg"));
        checkDetail.set("calcdate", checkResult.get("starttime"));
        // The item field takes the check item id, while checkitemdesc takes its display name.
        checkDetail.set("item", this.getSingleCheckContext().getItemId());
        checkDetail.set("currency", checkResult.get("currency"));
        checkDetail.set("checkitemdesc", this.getSingleCheckContext().getItemName());
        DynamicObjectCollection detailentry = checkDetail.getDynamicObjectCollection("entryentity");
        // Only the detail text is copied; these rows carry no cost center.
        for (CalcCheckDetailResultInfo resultInfo : detailDesc) {
            DynamicObject newEntry = detailentry.addNew();
            newEntry.set("checkdetail", resultInfo.getCheckDetailResult());
        }
        if (detailentry.size() > 0) {
            SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        }
    }

    /**
     * 处理终端核算检查结果
     */
    protected Long dealTerminalCalcCheckResult(CalcCheckContext context, SingleCalcCheckContext singleCheckContext, String errorInfo, Date startTime, boolean isPass) {
        // The report is read through the cache, and by the id from this action's own context
        // rather than the context parameter.
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingleFromCache(getContext().getCheckResultId(), "aca_calcreport");
        DynamicObjectCollection entrys = checkResult.getDynamicObjectCollection("entryentity");
        String checkLevel = singleCheckContext.getCheckLevel();
        // Uses DB.genGlobalLongId directly for the id; the finish, difference and reduction
        // writers use DBServiceHelper.genGlobalLongId.
        long entryId = DB.genGlobalLongId();
        DynamicObject entry = entrys.addNew();
        entry.set("id", entryId);
        entry.set("seq", entrys.size());
        entry.set("item", singleCheckContext.getItemName());
        // 如果检查过程中发生错误，结果显示为程序运行错误
        if (errorInfo != null && !CadEmptyUtils.isEmpty(errorInfo)) {
            entry.set("result", "3"); // 1.检查结果
            entry.set("checkdesc", CHECK_EXP_ERRORMESSAGE);// 2.执行结果
            entry.set("bigtext_tag", errorInfo);// 3.后续处理意见

            SaveServiceHelper.save(new DynamicObject[]{checkResult});
            return entryId;
        }
        String noPassStatus = null;
        if (isPass) {
            entry.set("result", "5"); // 1.检查结果
        } else {
            if ("1".equals(checkLevel)) {
                noPassStatus = "7";//未通过
                context.setRemindCount(context.getRemindCount() + 1);
            }
            if ("2".equals(checkLevel)) {
                noPassStatus = "6";
                context.setFailCount(context.getFailCount() + 1);
            }
            entry.set("result", noPassStatus); // 1.检查结果
            // A message over 250 characters is cut to 250 characters plus "..." in checkdesc.
            // bigtext_tag then holds the suggestion, a line break and the full message.
            if (singleCheckContext.getCheckResult() != null && singleCheckContext.getCheckResult().length() > 250) {
                entry.set("checkdesc", singleCheckContext.getCheckResult().substring(0, 250) + "...");// 2.执行结果
                entry.set("bigtext_tag", singleCheckContext.getItemOpSuggest() + "\n" + singleCheckContext.getCheckResult());// 3.后续处理意见
            } else {
                entry.set("checkdesc", singleCheckContext.getCheckResult());// 2.执行结果
                entry.set("bigtext_tag", singleCheckContext.getItemOpSuggest());// 3.后续处理意见
            }
            // 更新终端核算状态
            if (context.getFailCount() > 0) {
                checkResult.set("type", "3");
            } else if (context.getRemindCount() > 0) {
                checkResult.set("type", "5");
            } else {
                checkResult.set("type", "4");
            }
        }
        long time = TimeUtils.getMilliSecond(startTime, TimeServiceHelper.now());
        entry.set("cnsmtime", time == 0 ? 1 : time);// 4.耗时
        SaveServiceHelper.save(new DynamicObject[]{checkResult});
        return entryId;
    }

    protected void setTerminalCalcCheckResultDetail(Long entryId, CalcCheckContext context, List<CalcCheckDetailResultInfo> detailDesc) {
        // The report is read here only for its calculation date; the other header values come from
        // the check context.
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingleFromCache(getContext().getCheckResultId(), "aca_calcreport");
        DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("aca_calcreportdetail");

        checkDetail.set("id", entryId);
        // Org, cost account, period and currency are taken from the check context rather than from
        // the report header.
        checkDetail.set("org", context.getOrgId());
        checkDetail.set("costaccount", context.getCostAccountId());
        checkDetail.set("period", context.getPeriodId());
        checkDetail.set("currency", context.getCurrencyId());
        checkDetail.set("calcdate", checkResult.get("calcdate"));
        checkDetail.set("checkitemdesc", getSingleCheckContext().getItemName());

        DynamicObjectCollection detailentry = checkDetail.getDynamicObjectCollection("entryentity");
        // Rows are numbered from 1 in list order.
        int i = 1;
        for (CalcCheckDetailResultInfo resultInfo : detailDesc) {
            DynamicObject newEntry = detailentry.addNew();
            newEntry.set("seq", i++);
            newEntry.set("entrycostcenter", resultInfo.getCostCenter());
            newEntry.set("checkdetail", resultInfo.getCheckDetailResult());
        }

        if (detailentry.size() > 0) {
            SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        }
    }

    /**
     * 执行项目检查
     */
    protected abstract void doCheck();

    /**
     * 跳过校验
     * @return
     */
    protected boolean skipCheck(){
        // Default is to run the check. A subclass that returns true skips doCheck, and the item
        // then ends with detail status "1" rather than "4".
        return false;
    }


    /**
     * 获取检查项上下文
     *
     * @return
     */
    public SingleCalcCheckContext getSingleCheckContext() {
        // Returns the per-item context. It must be set before doExecute runs, because doExecute
        // reads the item id, name, progress share and results from it.
        return singleCheckContext;
    }

    /**
     * 设置检查项上下文
     *
     * @param singleCheckContext
     */
    public void setSingleCheckContext(SingleCalcCheckContext singleCheckContext) {
        // Replaces the per-item context that doExecute and the result writers read.
        this.singleCheckContext = singleCheckContext;
    }

    /**
     * 更新任务进度
     *
     * @param taskId   任务ID
     * @param mProgess 本次更新进度
     */
    protected void upateTaskRecord(Long taskId, int mProgess, String status) {
        // Applies to sca_taskrecord only; a missing record makes the method a silent no-op.
        QFilter filter = new QFilter("id", "=", taskId);
        DynamicObject record = BusinessDataServiceHelper.loadSingle("sca_taskrecord", "id,progress,time,starttime,status", new QFilter[]{filter});
        if (record == null) {
            return;
        }
        // The share is added to the stored progress. Totals below 100 are stored as they are;
        // otherwise progress is held at 99, unless this single update is itself 100. For example,
        // 95 + 10 = 105 is stored as 99, while an update of 100 is stored as 100.
        long totalProgress = record.getLong("progress") + mProgess;
        logger.info("更新前进度：" + totalProgress);
        if (totalProgress < 100) {
            record.set("progress", totalProgress);
        } else {
            if (mProgess == 100) {
                record.set("progress", 100);
                logger.info("单次更新进度100：计算结束" + totalProgress);
            } else {
                record.set("progress", 99);
            }
        }
        // The task's elapsed seconds are recomputed from its start time on each update.
        record.set("time", TimeUtils.getSecond(record.getDate("starttime"), new Date()));
        record.set("status", status);
        SaveServiceHelper.update(record);
        logger.info("本次更新进度：" + mProgess);
    }

    /**
     * 更新任务检查明细状态
     *
     * @param taskId       任务ID
     * @param taskDetailId 任务明细ID
     * @param status       任务明细状态
     */
    protected void upateTaskRecordDetail(Long taskId, Long taskDetailId, String status) {
        QFilter filter = new QFilter("id", "=", taskId);
        // Loads the entries together with their timing fields, because the status change may set
        // or add to them.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("sca_taskrecord", "id,progress,time,starttime,status,entryentity.detailconfig,entryentity.substatus,entryentity.substarttime,entryentity.subtime", new QFilter[]{filter});
        if (record == null) {
            return;
        }
        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys) {
            // Matches entries whose detailconfig equals the given id; doExecute passes the check
            // item id. compareTo throws if the id is null.
            if (taskDetailId.compareTo(entry.getLong("detailconfig")) != 0) {
                continue;
            }
            entry.set("substatus", status);
            // Status "2" (running) stamps the start time for this entry.
            if ("2".equals(status)) {
                entry.set("substarttime", TimeServiceHelper.now());
            }
            // Status "4" (done) adds the milliseconds since substarttime to subtime, so repeated
            // runs add up. For example, 500 stored plus 300 new gives 800.
            if ("4".equals(status)) {
                long oldTime = entry.getLong("subtime");
                Long subTime = TimeUtils.getMilliSecond(entry.getDate("substarttime"), TimeServiceHelper.now());
                entry.set("subtime", subTime + oldTime);
            }
            // The whole task record is saved once for each matching entry.
            SaveServiceHelper.update(record);
        }




    }

    /**
     * 标准核算更新任务进度
     *
     * @param taskid
     * @param progress
     */
    protected void updateStandCalcProgress(Long taskid, int progress) {
        QFilter idFilter = new QFilter("id", "=", taskid);
        // Applies to cad_calctaskrecord only; a missing record is ignored.
        DynamicObject taskrecord = BusinessDataServiceHelper.loadSingle("cad_calctaskrecord", "id,progress,status,starttime,time", new QFilter[]{idFilter});
        if (taskrecord == null) {
            return;
        }
        // A share of 100 or more completes the task: progress becomes 100 and status 3. A negative
        // share resets progress to 0, and any other share is added to the stored value, so 40 + 25
        // gives 65.
        if (progress >= 100) {
            taskrecord.set("progress", 100);
            taskrecord.set("status", 3);
        } else if (progress < 0) {
            taskrecord.set("progress", 0);
        } else {
            taskrecord.set("progress", taskrecord.getInt("progress") + progress);
        }
        long time = TimeUtils.getSecond(taskrecord.getDate("starttime"), new Date());
        // Elapsed seconds since the start are stored, with a floor of 1.
        taskrecord.set("time", time <= 0 ? 1 : time);
        SaveServiceHelper.update(taskrecord);
    }

    /**
     * 获取检查对象过滤条件
     *
     * @param context
     * @param fieldName
     * @return
     */
    public QFilter getCheckCostobjectQFilter(CalcCheckContext context, String fieldName) {
        // Limits the query to the cost objects passed in the task params under
        // "checkCostobjectIds" when present. Otherwise it returns a "1=1" filter, which matches
        // every row.
        if (context.getParams().containsKey("checkCostobjectIds")) {
            return new QFilter(fieldName, "in", context.getParams().get("checkCostobjectIds"));
        }
        return QFilter.of("1=1", null);
    }

    /**
     * 获取未审核的归集单据
     *
     * @param entityName
     * @return
     */
    protected DynamicObject[] getUnAuditCollectBills(String entityName, CalcCheckContext context) {
        // Delegates with no extra filter.
        return this.getUnAuditCollectBills(entityName, context, null);
    }

    /**
     * 获取未审核的归集单据
     *
     * @param entityName
     * @return
     */
    protected DynamicObject[] getUnAuditCollectBills(String entityName, CalcCheckContext context, QFilter filter) {
        // Default field names for collection bills. cad_plannedoutputbill keeps its org in
        // accountorg and its date in bizdate, so both names are swapped for it.
        String bizDateFieldName = "bookdate";
        String orgFieldName = "org";
        String costCenterFieldName = "costcenter";
        String selectFields = "billno,costcenter,billstatus";
        switch (entityName) {
            case "cad_plannedoutputbill":
                orgFieldName = "accountorg";
                bizDateFieldName = "bizdate";
                break;
            default:
                break;
        }

        List<QFilter> filters = new ArrayList<>();
        // Only bills with status A or B are returned, dated within the context period and
        // belonging to the context org.
        filters.add(new QFilter("billstatus", "in", new String[]{"A", "B"}));
        filters.add(new QFilter(bizDateFieldName, ">=", context.getPeriodStartDate()));
        filters.add(new QFilter(bizDateFieldName, "<=", context.getPeriodEndDate()));
        filters.add(new QFilter(orgFieldName, "=", context.getOrgId()));

        // Cost-center and manufacturing-org limits are added only when the context has such lists;
        // an empty list means no limit on that field.
        if (!CadEmptyUtils.isEmpty(context.getCostCenterIds())) {
            filters.add(new QFilter(costCenterFieldName, "in", context.getCostCenterIds()));
        }
        if (!CadEmptyUtils.isEmpty(context.getManuOrgIds())) {
            filters.add(new QFilter("manuorg", "in", context.getManuOrgIds()));
        }

        // The entity metadata is checked so that the appnum and costaccount conditions are added
        // only when the entity has those fields.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
        IDataEntityProperty appnum = entityType.findProperty("appnum");
        if (appnum != null) {
            filters.add(new QFilter("appnum", "=", context.getAppNum()));
        }
        IDataEntityProperty costAccount = entityType.findProperty("costaccount");
        // cad_factnedoutputbill gets no cost account condition even when it has the field.
        if (costAccount != null && !"cad_factnedoutputbill".equals(entityName)) {
            filters.add(new QFilter("costaccount", "=", context.getCostAccountId()));
        }

        if (filter != null) {
            filters.add(filter);
        }
        // Only billno, costcenter and billstatus are loaded on the returned bills.
        return BusinessDataServiceHelper.load(entityName,selectFields, filters.toArray(new QFilter[0]),null);
    }

    /**
     * 获取未确认分配的单据
     *
     * @param entityName
     * @return
     */
    protected DynamicObject[] getUnConfirmAllocBills(String entityName, CalcCheckContext context) {
        // Delegates with no extra filter.
        return this.getUnConfirmAllocBills(entityName, context, null);
    }

    /**
     * 获取未确认分配的单据
     *
     * @param entityName
     * @return
     */
    protected DynamicObject[] getUnConfirmAllocBills(String entityName, CalcCheckContext context, QFilter filter) {
        // Starts from org, cost account, period and manufacturing-org conditions. Each call builds
        // a new filter, so the and() calls below change only this local copy.
        QFilter commonFilter = this.getCommonOrgCostAccountFilter(context);
        String selectFields = "billno,costcenter";
        // cad_mfgfeeallocco records its cost center as benefcostcenter, so both the selected field
        // and the cost-center condition use that name.
        if ("cad_mfgfeeallocco".equals(entityName)) {
            selectFields = "billno,benefcostcenter";
            if (!CadEmptyUtils.isEmpty(context.getCostCenterIds())) {
                commonFilter.and(new QFilter("benefcostcenter", "in", context.getCostCenterIds()));
            }
        } else {
            if (!CadEmptyUtils.isEmpty(context.getCostCenterIds())) {
                commonFilter.and(new QFilter("costcenter", "in", context.getCostCenterIds()));
            }
        }
        if (filter != null) {
            commonFilter.and(filter);
        }
        // Bills whose allocstatus is "2" are excluded; all others count as unconfirmed.
        QFilter statusFilter = new QFilter("allocstatus", "!=", "2");

        // Ids are read first through a DataSet, and the full objects are loaded afterwards only
        // for the collected ids.
        DataSet ds = QueryServiceHelper.queryDataSet("filename", entityName, "id", new QFilter[]{commonFilter, statusFilter}, null);
        Set<Long> ids = new HashSet<>(10);
        try {
            for (Row row : ds) {
                ids.add(row.getLong("id"));
                // The size check runs after each add, so at most 10001 ids are collected before
                // the loop stops.
                if (ids.size() > 10000) {
                    break;
                }
            }
        } finally {
            // The DataSet is closed in finally so it is released even if reading a row throws.
            ds.close();
        }
        QFilter idFilter = new QFilter("id", "in", ids);

        return BusinessDataServiceHelper.load(entityName,selectFields, idFilter.toArray());
    }

    /**
     * 根据期间获取开始和结束时间
     *
     * @param periodId
     * @return
     */
    protected Date[] getPeriodStartAndEndTime(Long periodId) {
        List<String> selectFields = new ArrayList<>(2);
        selectFields.add("begindate");
        selectFields.add("enddate");
        // Builds a partial bd_period type holding only the two date fields, so the cache load
        // fetches nothing else.
        MainEntityType type = (MainEntityType) EntityMetadataCache.getSubDataEntityType("bd_period", selectFields);
        Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache(new Object[]{periodId}, type);
        // Returns null, not an empty array, when the period cannot be loaded. Otherwise the result
        // is {begin date, end date}.
        if (CadEmptyUtils.isEmpty(periods)) {
            return null;
        }
        DynamicObject period = periods.get(periodId);
        if (period == null) {
            return null;
        }

        Date[] dates = {period.getDate("begindate"), period.getDate("enddate")};
        return dates;
    }

    /**
     * Returns the period's begin and end dates under the keys "begindate" and "enddate". The
     * period must belong to the period type of the calculation policy on an enabled cost-account
     * entry of the org's cal_sysctrlentity.
     */
    protected Map<String,Date> getDateByCostAccount(Long orgId,Long costAccount,Long periodId){
        Map<String,Date> date = new HashMap<>();
        QFilter qfOrg = new QFilter("org","=",orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount","=",costAccount);
        QFilter qfIsEnabled = new QFilter("entry.isenabled","=",Boolean.TRUE);
        // Reads the period type id through the policy reference on the entry that matches the cost
        // account and is enabled.
        DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity","entry.calpolicy.periodtype.id periodtypeid",new QFilter[] {qfOrg,qfCostAccount,qfIsEnabled});

        // Without a matching control record or period type, an empty map is returned rather than
        // null.
        if (sysCtrlEntity == null || sysCtrlEntity.get("periodtypeid") == null){
            return date;
        }

        QFilter qfId = new QFilter("id","=",periodId);
        QFilter qfPeriodType = new QFilter("periodtype","=",sysCtrlEntity.getLong("periodtypeid"));
        // The period is accepted only if its own period type matches the one found above.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period","begindate,enddate",new QFilter[] {qfId,qfPeriodType});

        // A period with either date missing also gives an empty map, so callers get both keys or
        // neither.
        if (period == null || period.get("begindate") == null || period.get("enddate") == null){
            return date;
        }

            date.put("begindate",period.getDate("begindate"));
            date.put("enddate",period.getDate("enddate"));
        return date;
    }

    /**
     * 获取检查任务的公共过滤器
     *
     * @param context
     * @return
     */
    protected QFilter getCommonFilter(CalcCheckContext context) {
        // Filters on org, cost account and period, with optional cost-center and manufacturing-org
        // lists that apply only when they are non-empty.
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and(new QFilter("costaccount", "=", context.getCostAccountId()));
        filter.and(new QFilter("period", "=", context.getPeriodId()));
        if (context.getCostCenterIds() != null && context.getCostCenterIds().size() > 0) {
            filter.and(new QFilter("costcenter", "in", context.getCostCenterIds()));
        }
        if (context.getManuOrgIds() != null && context.getManuOrgIds().size() > 0) {
            filter.and(new QFilter("manuorg", "in", context.getManuOrgIds()));
        }
        return filter;
    }

    /**
     * 获取检查任务的公共过滤器
     *
     * @param context
     * @return
     */
    protected QFilter getCommonOrgCostAccountFilter(CalcCheckContext context) {
        // Same as getCommonFilter but without the cost-center condition, so callers can add their
        // own cost-center field, as getUnConfirmAllocBills does.
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and(new QFilter("costaccount", "=", context.getCostAccountId()));
        filter.and(new QFilter("period", "=", context.getPeriodId()));
        if (context.getManuOrgIds() != null && context.getManuOrgIds().size() > 0) {
            filter.and(new QFilter("manuorg", "in", context.getManuOrgIds()));
        }
        return filter;
    }

    protected QFilter getSpecialOrgCostCenterFilter(Long orgId,List<Long> costCenterIds,List<Long> manuOrgIds) {
    	// Uses "accountorg" as the org field, for entities that store the org under that name;
    	// empty or null lists add no condition.
    	QFilter filter = new QFilter("accountorg", "=", orgId );
    	if (!CadEmptyUtils.isEmpty(costCenterIds)) {
    		filter.and(new QFilter("costcenter", "in", costCenterIds));
    	}
    	if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
    		filter.and(new QFilter("manuorg", "in", manuOrgIds));
    	}
    	return filter;
    }

    protected QFilter getOrgCostCenterFilter(Long orgId,List<Long> costCenters,List<Long> manuOrgs) {
        // Same as the previous method but with "org" as the org field.
        QFilter filter = new QFilter("org", "=", orgId );
        if (!CadEmptyUtils.isEmpty(costCenters)) {
            filter.and(new QFilter("costcenter", "in", costCenters));
        }
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            filter.and(new QFilter("manuorg", "in", manuOrgs));
        }
        return filter;
    }

    protected QFilter getOrgCostAccountFilter(CalcCheckContext context) {
        // Filters on org, cost account and the optional manufacturing orgs, with no period
        // condition. The single cost account id is passed to an "in" condition.
        QFilter filter = new QFilter("org", "=", context.getOrgId() );
        filter.and(new QFilter("costaccount", "in", context.getCostAccountId()));
        if (!CadEmptyUtils.isEmpty(context.getManuOrgIds())) {
            filter.and(new QFilter("manuorg", "in", context.getManuOrgIds()));
        }
        return filter;
    }

    protected QFilter getOrgAndManuOrgFilter(CalcCheckContext context) {
        // Filters on the org alone, plus the manufacturing orgs when the context has any.
        QFilter filter = new QFilter("org", "=", context.getOrgId() );
        if (!CadEmptyUtils.isEmpty(context.getManuOrgIds())) {
            filter.and(new QFilter("manuorg", "in", context.getManuOrgIds()));
        }
        return filter;
    }

}
