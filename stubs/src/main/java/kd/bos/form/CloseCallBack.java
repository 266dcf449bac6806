// Stand-in for the host platform's CloseCallBack: the plug-in (by class name) whose closedCallBack
// receives a child form's return data under this action id.
package kd.bos.form;

public class CloseCallBack {
    private String className;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this(plugin == null ? null : plugin.getClass().getName(), actionId);
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
