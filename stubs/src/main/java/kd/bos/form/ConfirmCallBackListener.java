// Stand-in for the host platform's ConfirmCallBackListener: the callback id of a confirm box and
// the plug-in (by class name) whose confirmCallBack gets the answer; none means every plug-in.
package kd.bos.form;

public class ConfirmCallBackListener {
    private String callBackId;
    private String className;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this(callBackId);
        this.className = plugin == null ? null : plugin.getClass().getName();
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getClassName() {
        return className;
    }
}
