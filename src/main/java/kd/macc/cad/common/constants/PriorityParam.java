/*
 * Mutable serializable holder that carries one set of lookup values between callers: material and
 * effect ids, a copy type, priority and type strings, a track number, a configured code, a date
 * and a key column. It has no logic: each getter returns exactly what the matching setter last
 * stored, and every field starts as null.
 */
package kd.macc.cad.common.constants;

import java.io.Serializable;
import java.util.Date;

public class PriorityParam implements Serializable {

    /**
     * matId and material are separate Long fields that this class never links, so setting one
     * leaves the other unchanged.
     */
    private Long matId;

    private Long effectId;

    private String copyType;

    private String priority;

    private String type;

    private Long trackNumber;

    private Long configuredCode;

    private Long material;

    /**
     * The setter keeps the Date reference it receives, so a caller who later mutates that Date
     * changes this value too.
     */
    private Date date;

    //主键
    private String keyCol;

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getCopyType() {
        return copyType;
    }

    public void setCopyType(String copyType) {
        this.copyType = copyType;
    }

    public Long getMatId() {
        return matId;
    }

    public void setMatId(Long matId) {
        this.matId = matId;
    }

    public Long getEffectId() {
        return effectId;
    }

    public void setEffectId(Long effectId) {
        this.effectId = effectId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getConfiguredCode() {
        return configuredCode;
    }

    public void setConfiguredCode(Long configuredCode) {
        this.configuredCode = configuredCode;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Long getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(Long trackNumber) {
        this.trackNumber = trackNumber;
    }

    public String getKeyCol() {
        return keyCol;
    }

    public void setKeyCol(String keyCol) {
        this.keyCol = keyCol;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

}
