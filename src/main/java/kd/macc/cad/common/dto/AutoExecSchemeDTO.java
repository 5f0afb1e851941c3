/*
 * A Serializable parameter type with no fields of its own, only a fixed serialVersionUID.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;

/**
 * 自动执行方案参数，引入时随参数传递。
 */
public class AutoExecSchemeDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
