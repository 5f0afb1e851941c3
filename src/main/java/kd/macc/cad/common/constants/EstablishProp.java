/*
 * String keys for cost updates: field identifiers of the update bill and its entries, reference
 * paths ending in ".id", page control keys, progress keys and step values, an input parameter key
 * and two batch sizes. The *_ID paths built as BASE + ".id" are compile-time constants, so
 * renaming a base field renames its path with it.
 */
package kd.macc.cad.common.constants;

/**
 * 成本更新属性
 */
public class EstablishProp {
    //成本更新数据的唯一标识
    public final static String COSTUPDATEPRIMARYKEY = "costUpdatePrimaryKey";
    public final static String QUICKUPDATEFLAG = "quickUpdateFlag";
    //是否是采购物料
    public final static String ISPURMAT = "isPurMat";

    public final static String UPDATEBILLNO = "updatebillno";//更新字段
    public final static String UPDATEBILLID = "updatebillid";//更新字段
    public final static String UPDATESTATUS = "updatestatus";//更新字段
    public final static String TARGETCOSTTYPE = "targetcosttype";//目标成本类型
    /**
     * Resolves to "targetcosttype.id", the ID path under the target cost type reference.
     */
    public final static String TARGETCOSTTYPE_ID = TARGETCOSTTYPE + ".id";
    public final static String ATTACHTARGETCOSTTYPE = "attachtargetcosttype";//目标成本类型
    public final static String SRCCOSTTYPE = "srccosttype";//源成本数据
    public final static String SRCCOSTTYPE_ID = SRCCOSTTYPE + ".id";
    public final static String CALCRECORD = "calcrecord";//成本计算记录
    public final static String CALCRECORD_ID = CALCRECORD + ".id";
    public final static String EXPDATE = "expdate";//到期日期
    public final static String MATERIAL = "material";//物料
    public final static String MATERIAL_ID = MATERIAL + ".id";
    /**
     * Unlike the derived paths, this and AUXPROP_ID are written out literally, so changing AUXPROP
     * (declared below as "auxprop") does not change AUXPROP_ID.
     */
    public final static String MATGRP_ID = "matgrp.id";
    public final static String AUXPROP_ID = "auxprop.id";
    public final static String PROJECT = "project";
    public final static String PROJECT_ID = PROJECT + ".id";
    public final static String TRACKNUMBER = "tracknumber"; // 跟踪号
    public final static String TRACKNUMBER_ID = TRACKNUMBER + ".id";
    public final static String CONFIGUREDCODE = "configuredcode"; // 构造属性
    public final static String CONFIGUREDCODE_ID = CONFIGUREDCODE + ".id";
    public final static String LOT = "lot";
    public final static String KEYCOLID = "keycolid";//辅助数据ID
    public final static String KEYCOLID_ID = KEYCOLID + ".id";
    /**
     * The sub-item fields live in entryentity, so their paths carry that prefix.
     */
    public final static String SUBKEYCOLID = "entryentity.subkeycolid";//子项辅助数据ID
    /**
     * Literal equal to SUBKEYCOLID + ".id"; the two must be edited together.
     */
    public final static String SUBKEYCOLID_ID = "entryentity.subkeycolid.id";
    public final static String SUBMATERIAL_ID = "entryentity.submaterial.id";
    public final static String COSTTYPE = "costtype";//成本类型ID
    public final static String MATVERSION = "matversion";
    public final static String MATVERSION_ID = MATVERSION + ".id";
    public final static String AUXPROP = "auxprop";
    public final static String ELEMENT = "element";
    public final static String ELEMENT_ID = ELEMENT + ".id";
    public final static String SUBELEMENT = "subelement";
    public final static String SUBELEMENT_ID = SUBELEMENT + ".id";
    public final static String NEWPRICE = "newprice";
    public final static String OLDPRICE = "oldprice";
    public final static String ENTRYENTITY = "entryentity";
    public final static String BILLNO = "billno";
    public final static String ISCALCCURLEVEL = "iscalccurlevel";//:是否只计算当前层

    public final static String COSTUPDATEENTRY = "costupdateentry";
    public final static String COSTUPDATE_TIP = "costupdatetip";    //提示文字
    public final static String TIP_B = "tip_succeful";    //提示文字
    public final static String TIP_X = "tip_fail";    //提示文字
    public final static String TASK_ID = "taskid";
    //进度条
    public final static String PROGRESS_BAR = "progressbarap";
    /**
     * Holds the same value "progress" as PROGRESS below, so both name the same key.
     */
    public final static String CACHEKEY_PROGRESS = "progress";
    /**
     * Progress steps are percentages kept as strings, rising from 2 to 100; each name carries its
     * number, so a new step needs a new constant.
     */
    public final static String CACHE_PROGRESS_2 = "2";
    public final static String CACHE_PROGRESS_5 = "5";
    public final static String CACHE_PROGRESS_10 = "10";
    public final static String CACHE_PROGRESS_13 = "13";
    public final static String CACHE_PROGRESS_15 = "15";
    public final static String CACHE_PROGRESS_20 = "20";
    public final static String CACHE_PROGRESS_30 = "30";
    public final static String CACHE_PROGRESS_33 = "33";
    public final static String CACHE_PROGRESS_35 = "35";
    public final static String CACHE_PROGRESS_40 = "40";
    public final static String CACHE_PROGRESS_45 = "45";
    public final static String CACHE_PROGRESS_46 = "46";
    public final static String CACHE_PROGRESS_50 = "50";
    public final static String CACHE_PROGRESS_55 = "55";
    public final static String CACHE_PROGRESS_60 = "60";
    public final static String CACHE_PROGRESS_70 = "70";
    public final static String CACHE_PROGRESS_75 = "75";
    public final static String CACHE_PROGRESS_80 = "80";
    public final static String CACHE_PROGRESS_85 = "85";
    public final static String CACHE_PROGRESS_90 = "90";
    public final static String CACHE_PROGRESS_95 = "95";
    public final static String CACHE_PROGRESS_96 = "96";
    public final static String CACHE_PROGRESS_100 = "100";
    /**
     * The key value is "startprogress", spelled differently from the constant name.
     */
    public final static String CACHEKEY_STARTPROPGRESS = "startprogress";
    public final static String PROGRESSPRE = "progresspre";
    public final static String PROGRESS = "progress";
    // 入参成本更新单Id集合
    public final static String PARAM_UPDATEBILLIDS = "updateBillIds";

    /**
     * With 1000 per batch, 2,500 records would be handled in three batches of 1,000, 1,000 and
     * 500.
     */
    public static final int batSize = 1000;
    /**
     * Same value as batSize but a separate constant, so the page size can change without changing
     * the batch size.
     */
    public static final int DIF_PAGE_SIZE = 1000;
}
