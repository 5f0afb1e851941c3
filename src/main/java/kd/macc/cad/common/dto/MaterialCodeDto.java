/*
 * Identifies a material by seven attributes and derives from them one composite key string, which
 * is built on first request and then cached. Each setter clears the cache, so the next
 * getMaterialKey call rebuilds the key from the current values.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;

/**
 * @description:物料唯一键
 */
public class MaterialCodeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    //物料
    private long material = 0;
    //物料版本
    private long matversion = 0;
    //辅助属性
    private long auxpty = 0;
    //配置代码
    private long configuredcode = 0;
    //跟踪号
    private long tracknumber = 0;
    //项目
    private long project = 0;
    //批号
    private String lot = "";

    /**
     * Cached result of getMaterialKey; null means the key must be rebuilt.
     */
    private String materialKey;


    public String getMaterialKey() {
        if(this.materialKey == null){
            // Joins the seven values with "@" in a fixed order; e.g. material 101, auxpty 5, lot
            // "L1" and the rest at their defaults give "101@0@5@0@0@0@L1", and a null lot becomes
            // the text "null".
            this.materialKey = String.format("%s@%s@%s@%s@%s@%s@%s",   this.material,this.matversion,
                    this.auxpty,    this.configuredcode,
                    this.tracknumber,    this.project, this.lot);
        }
        return materialKey;
    }

    public long getMaterial() {
        return material;
    }

    public void setMaterial(long material) {
        // Clearing the cache in each setter keeps the key in step with the fields; any new setter
        // must do the same.
        this.materialKey = null;
        this.material = material;
    }

    public long getMatversion() {
        return matversion;
    }

    public void setMatversion(long matversion) {
        this.materialKey = null;
        this.matversion = matversion;
    }

    public long getAuxpty() {
        return auxpty;
    }

    public void setAuxpty(long auxpty) {
        this.materialKey = null;
        this.auxpty = auxpty;
    }

    public long getConfiguredcode() {
        return configuredcode;
    }

    public void setConfiguredcode(long configuredcode) {
        this.materialKey = null;
        this.configuredcode = configuredcode;
    }

    public long getTracknumber() {
        return tracknumber;
    }

    public void setTracknumber(long tracknumber) {
        this.materialKey = null;
        this.tracknumber = tracknumber;
    }

    public long getProject() {
        return project;
    }

    public void setProject(long project) {
        this.materialKey = null;
        this.project = project;
    }

    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.materialKey = null;
        this.lot = lot;
    }

    @Override
    public String toString() {
        // Shows the cached key as stored, so it reads null until getMaterialKey has run since the
        // last change.
        return "MaterialCodeDto [material=" + material + ", matversion=" + matversion + ", auxpty=" + auxpty
                + ", configuredcode=" + configuredcode + ", tracknumber=" + tracknumber + ", project=" + project
                + ", lot=" + lot + ", materialKey=" + materialKey + "]";
    }



}
