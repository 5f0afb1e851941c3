/*
 * Builds one plain text message from a title and detail rows and shows it on the view.
 */
package kd.macc.cad.common.utils;

import java.util.List;

import kd.bos.form.IFormView;

/**
 * 消息框工具类
 */
public class MessgeBoxUtils {

    /**
     * 弹出带明细的消息框：首行为标题，其后每行一条明细（操作、级别、内容）
     */
    public static void showDetailsMessageBox(IFormView view, String operateName, String title, List<String[]> details) {
        StringBuilder msg = new StringBuilder(title);
        for (String[] detail : details) {
            // Each row goes on its own CRLF line with its elements joined by single spaces; an
            // empty list leaves only the title.
            msg.append("\r\n").append(String.join(" ", detail));
        }
        view.showMessage(msg.toString());
    }
}
