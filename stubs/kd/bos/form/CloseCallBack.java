// Stand-in for the host platform's API (kd.bos.form.CloseCallBack): names the plug-in and action told when a shown form closes.
package kd.bos.form;

public class CloseCallBack {

    private final Object plugin;

    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
