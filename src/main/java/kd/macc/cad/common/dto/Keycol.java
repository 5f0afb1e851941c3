/*
 * Pairs a dimension combination string with its cad_keycol id and a sub-combination string. There
 * are no setters, so all three values are fixed when the object is constructed.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;

/**
 * 核算维度组合(cad_keycol)：组合串及其Id。
 */
public class Keycol implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 核算维度组合串 */
    private String keycol;

    /** cad_keycol 的Id，0 表示未找到 */
    private long id;

    /** 子维度组合串 */
    private String subKeycol;

    /**
     * The arguments are stored without checks, so a null keycol or subKeycol stays null.
     */
    public Keycol(String keycol, long id, String subKeycol) {
        this.keycol = keycol;
        this.id = id;
        this.subKeycol = subKeycol;
    }

    public String getKeycol() {
        return keycol;
    }

    public long getId() {
        return id;
    }
}
