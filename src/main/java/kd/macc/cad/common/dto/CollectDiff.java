/*
 * Describes one difference record for a source bill: its bill number and row, bill types, compare
 * date, a reason and a suggestion, plus org, department and type fields set later through setters.
 * Each constructor fills only the fields it is given and leaves the rest null. transfer2Dynamic
 * and transfer2MfgDynamic copy an instance onto a caller-supplied DynamicObject row and clean the
 * reason text on the way. The first writes the full set of fields; the second writes a smaller
 * set.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.StringUtils;

public class CollectDiff implements Serializable {
    private String billNo;
    private String planStatus;
    private Long workCenter;
    private Long org;
    private Integer seq;
    private Long transactionType;
    private Long bizType;
    private Long invScheme;
    private String billStatus;
    private Long produceDept;
    private String billType;
    private String srcbillType;
    private String reason;
    private String suggest;
    private Long productWorkShop;
    private Date compareDate;

    public CollectDiff(String billNo, String billType, String reason) {
        this.billNo = billNo;
        this.billType = billType;
        this.reason = reason;
    }

    public CollectDiff(String billNo, Integer seq, String reason) {
        this.billNo = billNo;
        this.seq = seq;
        this.reason = reason;
    }


    /**
     * Unlike the three-argument constructor, this one stores the billType argument as srcbillType
     * and leaves billType null.
     */
    public CollectDiff(String billNo, Integer seq, String billType, String reason) {
        this.billNo = billNo;
        this.seq = seq;
        this.srcbillType = billType;
        this.reason = reason;
    }

    /**
     * The only constructor that sets compareDate; it leaves reason null.
     */
    public CollectDiff(String billNo, Integer seq, String billType, Date compareDate) {
        this.billNo = billNo;
        this.billType = billType;
        this.seq = seq;
        this.compareDate = compareDate;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
    public String getPlanStatus() {
        return planStatus;
    }

    public void setPlanStatus(String planStatus) {
        this.planStatus = planStatus;
    }

    public Long getWorkCenter() {
        return workCenter;
    }

    public void setWorkCenter(Long workCenter) {
        this.workCenter = workCenter;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getProduceDept() {
        return produceDept;
    }

    public void setProduceDept(Long produceDept) {
        this.produceDept = produceDept;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public Long getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(Long transactionType) {
        this.transactionType = transactionType;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Date getCompareDate() {
        return compareDate;
    }

    public void setCompareDate(Date compareDate) {
        this.compareDate = compareDate;
    }

    public Long getBizType() {
        return bizType;
    }

    public void setBizType(Long bizType) {
        this.bizType = bizType;
    }

    public String getSrcbillType() {
        return srcbillType;
    }

    public void setSrcbillType(String billType) {
        this.srcbillType = billType;
    }

    public Long getInvScheme() {
        return invScheme;
    }

    public void setInvScheme(Long invScheme) {
        this.invScheme = invScheme;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public Long getProductWorkShop() {
        return productWorkShop;
    }

    public void setProductWorkShop(Long productWorkShop) {
        this.productWorkShop = productWorkShop;
    }

    public String getSuggest() {
        return suggest;
    }

    public void setSuggest(String suggest) {
        this.suggest = suggest;
    }

    /**
     * Writes the caller's row number into seq and this object's own seq into srcseq, so the two
     * are separate values.
     */
    public void transfer2Dynamic(DynamicObject entity, int seq){
        entity.set("seq", seq);
        entity.set("srcbillno", getBillNo());
        entity.set("srcseq", getSeq());
        entity.set("comparedate",getCompareDate());
        String strReason = getReason();
        if(!StringUtils.isEmpty(strReason)){//去掉回车字符
            // replaceAll treats its argument as a regex; only CR LF pairs become spaces, while a
            // lone line feed stays.
            strReason = strReason.replaceAll("\r\n", " ");
            if (strReason.length() > 2000){
                // A text over 2000 characters keeps its first 1980 and gains the two-character
                // ellipsis, 1982 in all, before the duplicate parts are removed.
                strReason = strReason.substring(0, 1980).concat("……");
            }
            // Splits on the full-width semicolon and rejoins the distinct parts in first-seen
            // order, so "A；B；A" becomes "A；B". Trailing empty parts are dropped by split.
            String[] arrs = strReason.split("；");
            Set<String> set = new LinkedHashSet<>(Arrays.asList(arrs));
            strReason = String.join("；", set);
        }
        String strSuggest = getSuggest();
        // A 300-character suggestion is cut to its first 255; shorter ones pass unchanged.
        if(!StringUtils.isEmpty(strSuggest) && strSuggest.length() > 255){
            strSuggest = strSuggest.substring(0,255);
        }
        entity.set("reason", strReason);
        entity.set("suggest", strSuggest);
        entity.set("billtype", getBillType());
        entity.set("srcbilltype", getSrcbillType());
    }

    /**
     * Writes only seq, srcbillno, srcseq, reason and srcbilltype. It applies the same CR LF
     * replacement and 2000-to-1982 cut as transfer2Dynamic, but sets no compare date, suggestion
     * or billtype, and keeps repeated reason parts.
     */
    public void transfer2MfgDynamic(DynamicObject entity, int seq){
        entity.set("seq", seq);
        entity.set("srcbillno", getBillNo());
        entity.set("srcseq", getSeq());
        String strReason = getReason();
        if(!StringUtils.isEmpty(strReason)){//去掉回车字符
            strReason = strReason.replaceAll("\r\n", " ");
            if (strReason.length() > 2000){
                strReason = strReason.substring(0, 1980).concat("……");
            }
        }
        entity.set("reason", strReason);
        entity.set("srcbilltype", getSrcbillType());
    }
}
