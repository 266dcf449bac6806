// Stand-in for the host platform's IFormView: an open form as its plug-ins see it (kd.bos.mvc.form.FormView
// is the one implementation).
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    Control getRootControl();

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    <T> T getService(Class<T> type);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> meta);

    void showForm(FormShowParameter parameter);

    void setFormTitle(kd.bos.dataentity.entity.ILocaleString title);

    void returnDataToParent(Object data);

    void close();

    void activate();

    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void openUrl(String url);

    void download(String url);

    void hideLoading();

    void showMessage(String msg);

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer delay);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, Integer delay);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue);

    void showConfirm(String msg, String detail, MessageBoxOptions options, String confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue);

    void createControlIndex(java.util.List<Control> controls);
    void previewAttachment(Map<String, Object> attachment);
}
