// Stand-in for the host platform's FormView: an open form, built from its layout by standin.Forms;
// it fires its plug-ins' events and holds its model, controls, page cache and what it shows.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.IFormPlugin;
import standin.Forms;
import standin.Model;

public class FormView implements IFormView {
    protected final String formId;
    protected final FormShowParameter parameter;
    protected final JSONObject layout;
    protected final FormView parent;
    protected Model model;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected final PageCache pageCache = new PageCache();
    protected final Map<String, Boolean> visible = new LinkedHashMap<>();
    protected final Map<String, Boolean> enabled = new LinkedHashMap<>();
    protected final Map<String, Map<String, Object>> metadata = new LinkedHashMap<>();
    protected Object returnData;

    public FormView(String formId, FormShowParameter parameter, JSONObject layout, FormView parent) {
        this.formId = formId;
        this.parameter = parameter;
        this.layout = layout;
        this.parent = parent;
    }

    public String getFormId() {
        return formId;
    }

    public JSONObject getLayout() {
        return layout;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    public Object getReturnData() {
        return returnData;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    /** Fires one event on every plug-in, in the order they were added. */
    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return model == null ? formId : model.getDataEntityType().getName();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null && key != null) {
            control = Forms.newControl(this, key);
            OnGetControlArgs args = new OnGetControlArgs(this, key, control);
            fire(p -> p.onGetControl(args));
            control = args.getControl() == null ? new Control() : args.getControl();
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    @Override
    public Control getRootControl() {
        return getControl(formId);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Forms.view(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Forms.view(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == IClientViewProxy.class) {
            return (T) new ClientProxy();
        }
        return null;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, value);
        }
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
        if (controls.get(key) instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) controls.get(key)).bindData();
        }
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
        metadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(meta);
    }

    @Override
    public void showForm(FormShowParameter p) {
        Forms.show(this, p);
    }

    @Override
    public void setFormTitle(kd.bos.dataentity.entity.ILocaleString title) {
        parameter.setCaption(title == null ? null : title.getLocaleValue());
        Forms.print(this, "title", parameter.getCaption());
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        Forms.close(this);
    }

    @Override
    public void activate() {
        Forms.activate(this);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return Forms.operate(this, operateKey, option);
    }

    @Override
    public void openUrl(String url) {
        Forms.print(this, "url", url);
    }

    @Override
    public void download(String url) {
        Forms.print(this, "download", url);
    }

    @Override
    public void previewAttachment(Map<String, Object> attachment) {
        Forms.print(this, "preview", attachment.get("name") + " " + attachment.get("url"));
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void showMessage(String msg) {
        Forms.print(this, "message", msg);
    }

    @Override
    public void showTipNotification(String msg) {
        Forms.print(this, "tip", msg);
    }

    /**
     * This stub ignores the delay and prints the tip as the one-argument overload does; the
     * platform's version uses the delay for how long the tip stays on screen.
     */
    @Override
    public void showTipNotification(String msg, Integer delay) {
        showTipNotification(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        Forms.print(this, "error", msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        Forms.print(this, "success", msg);
    }

    /**
     * This stub ignores the delay and prints the message as the one-argument overload does; the
     * platform's version uses the delay for how long the notification stays on screen.
     */
    @Override
    public void showSuccessNotification(String msg, Integer delay) {
        showSuccessNotification(msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        Forms.confirm(this, msg, options, listener, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        Forms.confirm(this, msg, options, listener, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        Forms.confirm(this, text(msg, detail), options, listener, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        Forms.confirm(this, text(msg, detail), options, listener, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        Forms.confirm(this, text(msg, detail), options, listener, customValue);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, String confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        Forms.confirm(this, msg + (btnNameMaps == null ? "" : " " + btnNameMaps.values()), options, listener, customValue);
    }

    @Override
    public void createControlIndex(List<Control> list) {
        for (Control c : list) {
            controls.put(c.getKey(), c);
        }
    }

    private static String text(String msg, String detail) {
        return detail == null || detail.isEmpty() ? msg : (msg == null || msg.isEmpty() ? "" : msg + " ") + detail;
    }

    /** Fires pageRelease when the form goes. */
    public void release() {
        fire(p -> p.pageRelease(new EventObject(this)));
    }

    /** The page cache: string values kept while the form is open. */
    public static class PageCache implements IPageCache {
        private final Map<String, String> values = new java.util.concurrent.ConcurrentHashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public void put(Map<String, String> map) {
            map.forEach(this::put);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        @Override
        public Map<String, String> getAll() {
            return values;
        }
    }

    /** What the code sends to the client: actions are printed, control properties kept. */
    private class ClientProxy implements IClientViewProxy {
        @Override
        public void addAction(String action, Object param) {
            Forms.print(FormView.this, action, String.valueOf(param));
        }

        @Override
        public void setFieldProperty(String key, String property, Object value) {
            updateControlMetadata(key, java.util.Collections.singletonMap(property, value));
        }

        @Override
        public void setEntryProperty(String key, String property, Object value) {
            updateControlMetadata(key, java.util.Collections.singletonMap(property, value));
        }

        @Override
        public void invokeControlMethod(String key, String method, Object... args) {
            updateControlMetadata(key, java.util.Collections.singletonMap(method, args));
        }
    }
}
