/*
 * Creates and saves task-tracking records. initTaskRecord copies a task configuration's name, next
 * page and detail entries into a new sca_taskrecord that starts now with zero progress.
 * initRedutCalcReport builds an sca_reductreport from calculation parameters held in a JSON
 * object. Both generate the global id before saving and return it, so callers can refer to the
 * record afterwards.
 */
package kd.macc.cad.common.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * @Description 任务记录表操作辅助类
 */
public class TaskHelper {


    /**
     * 创建任务记录
     * @param taskId  任务Id
     * @return  任务记录 Id
     */
    public static Long initTaskRecord(Long taskId){
        // Delegates with detail entries enabled, so each configured sub-task gets a row.
        return initTaskRecord(taskId,true);
    }

    /**
     * 创建任务记录
     * @param taskId  任务Id
     * @param isAddEntity  是否创建任务详细记录
     * @return  任务记录 Id
     */
    public static Long initTaskRecord(Long taskId,boolean isAddEntity){
        // The configuration is read for its name, next entity, id and entry rows; the record's
        // taskconfig field keeps the link back to it.
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskId, "sca_taskconfig");
        DynamicObject taskrecord = BusinessDataServiceHelper.newDynamicObject("sca_taskrecord");
        Long id = DBServiceHelper.genGlobalLongId();
        Date startTime = new Date();
        taskrecord.set("id",id);// id
        taskrecord.set("taskname",taskConfig.getString("name"));//任务配置 名字
        taskrecord.set("starttime",startTime);// 开始计算日期
        taskrecord.set("time",0);//用时
        taskrecord.set("status",2);//任务状态
        taskrecord.set("progress",0);//完成进度
        taskrecord.set("executor",RequestContext.get().getCurrUserId());//执行人
        taskrecord.set("nextpage",taskConfig.getString("nextentity")); // 下一页面
        taskrecord.set("taskconfig",taskConfig.getLong("id"));//任务配置 id
        if(isAddEntity){
            DynamicObjectCollection taskConfigEntrys = taskConfig.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection taskrecordEntrys = taskrecord.getDynamicObjectCollection("entryentity");
            int seq = 1;
            // Detail rows follow the configuration's entry order, with seq counting from 1. All
            // rows start with substatus 1, and only the first row is stamped with the shared start
            // time, so with three entries only seq 1 has a substarttime.
            for(DynamicObject entry : taskConfigEntrys){
                DynamicObject taskrecordEntry = taskrecordEntrys.addNew();
                taskrecordEntry.set("detailconfig",entry.getPkValue());//任务明细配置id
                taskrecordEntry.set("subname",entry.getString("subname"));//子任务名字
                taskrecordEntry.set("subnextentity",entry.getString("subnextentity"));//下一页面
                taskrecordEntry.set("substatus",1);//任务状态
                if(seq == 1){
                    taskrecordEntry.set("substarttime",startTime);//子任务开始时间
                }
                taskrecordEntry.set("seq", seq++);//序号
            }
        }
        // The record and its detail rows are saved together in one call.
        SaveServiceHelper.save(new DynamicObject[]{taskrecord});
        return id;
    }

    /**
     * The report takes its name and start time from the caller rather than from a task
     * configuration; taskId is not read here.
     */
    public static Long initRedutCalcReport(Long taskId, JSONObject calcParamJs,Date calTime,String name){
        DynamicObject calcReport = BusinessDataServiceHelper.newDynamicObject("sca_reductreport");
        Long id = DBServiceHelper.genGlobalLongId();
        calcReport.set("id",id);// id
        calcReport.set("taskname",name);//任务名字
        calcReport.set("starttime",calTime);// 开始计算日期
        calcReport.set("usetime",0);//用时
        calcReport.set("type","2");
        calcReport.set("progress",0);//完成进度
        calcReport.set("billtype","1");
        calcReport.set("executor",RequestContext.get().getUserId());//执行人
        calcReport.set("currency",calcParamJs.getLong("currencyId"));//币别
        calcReport.set("org",calcParamJs.getLong("calOrgId"));//核算组织
        calcReport.set("costaccount", calcParamJs.getLong("costAccountId"));//成本账簿
        // The cost center is set only when manuOrgId is present in the parameters.
        if(calcParamJs.get("manuOrgId") != null) {
            calcReport.set("prdorg", calcParamJs.getLong("manuOrgId"));//成本中心
        }
        calcReport.set("period",calcParamJs.getLong("periodId"));//期间
        //相关账簿区分字段
        if(calcParamJs.containsKey("relationCostAccountIds")){
            JSONArray arr = calcParamJs.getJSONArray("relationCostAccountIds");
            // The main book is excluded from the related books; for costAccountId 10 and
            // relationCostAccountIds [10, 20, 30], rows are added for 20 and 30 only.
            long costaccountId = calcParamJs.getLong("costAccountId");
            DynamicObjectCollection relaCostaccount = calcReport.getDynamicObjectCollection("relacostaccount");
            for(int i = 0; i < arr.size(); i++){
                if(arr.getLong(i) != costaccountId){
                    DynamicObject obj = relaCostaccount.addNew();
                    obj.set("fbasedataid", arr.getLong(i));
                }
            }
        }

        SaveServiceHelper.save(new DynamicObject[]{calcReport});
        return id;
    }


}
