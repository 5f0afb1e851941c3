/*
 * Holds the string keys shared by the bill-number text dialog and its callers: the button keys,
 * the names of parameters passed into the dialog, and one related bill-number key.
 */
package kd.macc.cad.common.utils;

/**
 * 单据编号弹窗常量
 */

public class BillNosTextDialogConstant {

	/** 窗口按钮标识 **/
	public static final String KEY_BTNOK = "btnok";

	public static final String KEY_BTNCANCEL = "btncancel";

	/** 弹出框参数：操作类型 **/
	public static final String OPERATETYPE = "operateType";

	/** 弹出框参数：传入的一些用于处理业务需要的参数 **/
	public static final String PARAMS = "params";

	/** 弹出框参数：文本内容 **/
	public static final String CONTENT = "content";

	/** 弹出框参数：文本框有效长度**/
	public static final String MAXLENGTH = "maxlength";

	/** 弹出框参数：原只读列表 **/
	public static final String ITEM = "item";

	/** 关联单据编号 **/
	public static final String SCA_BILLNOS = "sca_billnos";
}
