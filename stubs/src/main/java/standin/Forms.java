// The stand-in's form runner: opens forms from their layouts (form/<formId>.json: "plugins",
// "listPlugins", "controls", "items", "operations") and fires their plug-ins' events in the
// platform's order; keeps the open forms, the confirm box waiting for an answer and everything the
// forms show (printed and recorded).
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;

public final class Forms {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
        "kd.bos.form.field.", "kd.bos.form.cardentry.", "kd.bos.list."};
    private static final StringBuffer OUT = new StringBuffer();
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    /** The user who opened each page (a page id another user's session uses again is that session's own page). */
    private static final Map<String, Long> OWNERS = new java.util.HashMap<>();
    private static final AtomicInteger PAGES = new AtomicInteger();
    private static FormView current;
    private static Confirm pending;

    static {
        Host.onReset(Forms::reset);
    }

    private Forms() {
    }

    /** Forgets the open forms, the pending confirm and the recorded output. */
    public static synchronized void reset() {
        VIEWS.clear();
        OWNERS.clear();
        current = null;
        pending = null;
        OUT.setLength(0);
    }

    /** Prints a line and records it. */
    public static void print(String line) {
        synchronized (OUT) {
            OUT.append(line).append('\n');
        }
        System.out.println(line);
    }

    /** Prints what a form shows: "[formId] kind: text". */
    public static void print(FormView view, String kind, String text) {
        print("[" + view.getFormId() + "] " + kind + ": " + text);
    }

    /** Everything printed since the last reset. */
    public static String output() {
        return OUT.toString();
    }

    /** The form the user works on (the last one opened that is still open). */
    public static FormView current() {
        return current;
    }

    public static FormView view(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    public static List<FormView> views() {
        return new ArrayList<>(VIEWS.values());
    }

    public static void activate(FormView view) {
        current = view;
    }

    /** Waits until every dispatched background task (standin.Tasks) has ended. */
    public static void waitTasks() {
        Tasks.awaitAll(10 * 60 * 1000L);
    }

    /** Opens a form as the user does from the menu: by form id, new or (with a pk) an existing object. */
    public static FormView open(String formId, Object pk) {
        return open(null, formId, pk);
    }

    /** Opens a form, from the menu (parent null) or from a form. */
    public static FormView open(FormView parent, String formId, Object pk) {
        FormShowParameter p;
        if (pk == null) {
            p = new FormShowParameter();
        } else {
            BillShowParameter b = new BillShowParameter();
            b.setPkId(Values.key(pk));
            b.setStatus(OperationStatus.EDIT);
            p = b;
        }
        p.setFormId(formId);
        return show(parent, p);
    }

    /** Opens the list of an entity's stored objects. */
    public static FormView list(String billFormId) {
        return list(null, billFormId);
    }

    public static FormView list(FormView parent, String billFormId) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        return show(parent, p);
    }

    /** Shows a form from another (null: from the menu): prints it; a form with a layout opens and runs its plug-ins. */
    public static FormView show(FormView parent, FormShowParameter p) {
        boolean isList = p instanceof ListShowParameter;
        String formId = isList ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        ShowType showType = p.getOpenStyle().getShowType();
        print((isList ? "list " : "open ") + formId + " (" + showType + ")"
                + (showType == ShowType.InContainer ? " in " + p.getOpenStyle().getTargetKey() : "")
                + (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null
                        ? " pk " + ((BillShowParameter) p).getPkId() : "")
                + (p.getStatus() == OperationStatus.VIEW ? " view" : "")
                + params(p.getCustomParams()));
        JSONObject layout = Layouts.layout(formId);
        if (layout == null) {
            print("  (" + formId + " has no layout)");
            return null;
        }
        // arrays and collections in the custom params reach the new page as JSON arrays
        p.getCustomParams().replaceAll((k, v) -> v instanceof Object[] || v instanceof java.util.Collection
                ? JSON.parseArray(JSON.toJSONString(v)) : v);
        long user = kd.bos.context.RequestContext.get().getCurrUserId();
        if (p.getPageId() != null && VIEWS.containsKey(p.getPageId())) {
            if (OWNERS.get(p.getPageId()) == user) {
                print("  (page " + p.getPageId() + " is open: shown again)");
                VIEWS.get(p.getPageId()).activate();
                return VIEWS.get(p.getPageId());
            }
            p.setPageId(p.getPageId() + "@" + user);
        }
        if (p.getPageId() == null) {
            p.setPageId("page" + PAGES.incrementAndGet());
        }
        if (parent != null) {
            p.setParentPageId(parent.getPageId());
            p.setParentFormId(parent.getFormId());
        }
        FormView view = isList ? new ListView(formId, (ListShowParameter) p, layout, parent)
                : p instanceof BillShowParameter || layout.containsKey("table")
                        ? new BillView(formId, p, layout, parent) : new FormView(formId, p, layout, parent);
        JSONArray names = layout.getJSONArray(isList ? "listPlugins" : "plugins");
        List<String> classes = new ArrayList<>();
        if (names != null) {
            classes.addAll(names.toJavaList(String.class));
        }
        classes.addAll(p.getCustPlugins());
        for (String cls : classes) {
            IFormPlugin plugin = (IFormPlugin) newInstance(cls);
            plugin.setView(view);
            view.getPlugins().add(plugin);
        }
        Model model = new Model(view, Layouts.entityType(Layouts.entityOf(formId)));
        view.setModel(model);
        VIEWS.put(p.getPageId(), view);
        OWNERS.put(p.getPageId(), user);
        EventObject e = new EventObject(view);
        view.fire(IFormPlugin::initialize);
        view.fire(pl -> pl.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view, p);
        view.fire(pl -> pl.preOpenForm(pre));
        if (pre.isCancel()) {
            VIEWS.remove(p.getPageId());
            print("[" + formId + "] not opened" + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
            return null;
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(p);
        view.fire(pl -> pl.loadCustomControlMetas(metas));
        GetEntityTypeEventArgs types = new GetEntityTypeEventArgs(model.getDataEntityType());
        view.fire(pl -> pl.getEntityType(types));
        if (types.getNewEntityType() != null) {
            model.setDataEntityType(types.getNewEntityType());
        }
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        if (!isList && pk != null && !"".equals(pk)) {
            DynamicObject data = Store.get(model.getDataEntityType().getName(), pk);
            if (data == null) {
                VIEWS.remove(p.getPageId());
                print("[" + formId + "] no stored object " + pk);
                return null;
            }
            model.setDataEntity(data);
            view.fire(pl -> pl.afterLoadData(e));
        } else {
            // the model is still initialising: a value set here fires no propertyChanged
            model.beginInit();
            try {
                view.fire(pl -> pl.afterCreateNewData(e));
            } finally {
                model.endInit();
            }
        }
        view.fire(pl -> pl.beforeBindData(e));
        view.fire(pl -> pl.afterBindData(e));
        for (Control c : new ArrayList<>(view.getControls().values())) {
            if (c instanceof EntryGrid) {
                ((EntryGrid) c).bindData();
            }
        }
        packageGrids(view);
        if (showType != ShowType.InContainer) {
            current = view;
        }
        if (isList && view.getPlugins().stream().anyMatch(pl -> pl instanceof AbstractTreeListPlugin)) {
            view.fire(pl -> {
                if (pl instanceof AbstractTreeListPlugin) {
                    ((AbstractTreeListPlugin) pl).initializeTree(e);
                }
            });
            print(view, "tree", "");
            printTree(((ListView) view).getTreeModel().getRoot().getChildren(), "  ");
        }
        if (isList) {
            loadList((ListView) view);
        }
        return view;
    }

    private static void printTree(List<TreeNode> nodes, String indent) {
        for (TreeNode n : nodes == null ? new ArrayList<TreeNode>() : nodes) {
            print(indent + n.getText() + " (" + n.getId() + ")");
            printTree(n.getChildren(), indent + "  ");
        }
    }

    private static String params(Map<String, Object> custom) {
        Map<String, Object> shown = new TreeMap<>();
        custom.forEach((k, v) -> {
            if (v != null) {
                shown.put(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        });
        return shown.isEmpty() ? "" : " " + JSON.toJSONString(shown);
    }

    /** Loads a list's rows: the parameter's filters, setFilter's and its linked pks, then prints them. */
    public static void loadList(ListView view) {
        ListShowParameter p = (ListShowParameter) view.getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().getQFilters());
        SetFilterEvent e = new SetFilterEvent(view, filters);
        if (view.getPlugins().stream().anyMatch(pl -> pl instanceof AbstractTreeListPlugin)) {
            view.getTreeModel().refreshNode(TreeListModel.ROOT_ID);
        }
        view.fire(pl -> {
            if (pl instanceof AbstractListPlugin) {
                ((AbstractListPlugin) pl).setFilter(e);
            }
        });
        filters.addAll(e.getCustomQFilters());
        if (p.getLinkQueryPkIdCollection() != null) {
            filters.add(new QFilter("id", "in", p.getLinkQueryPkIdCollection()));
        }
        String order = e.getOrderBy() != null ? e.getOrderBy() : p.getListFilterParameter().getOrderBy();
        List<DynamicObject> rows = Store.load(Layouts.entityOf(view.getBillFormId()), filters.toArray(new QFilter[0]), order, -1);
        view.setRows(rows);
        print("[" + view.getFormId() + "] rows: " + rows.size());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            StringBuilder line = new StringBuilder("  " + i + ": " + row.getPkValue());
            for (String f : new String[]{"number", "name"}) {
                if (row.get(f) != null) {
                    line.append(' ').append(row.get(f));
                }
            }
            print(line.toString());
        }
        for (Control c : new ArrayList<>(view.getControls().values())) {
            if (c instanceof kd.bos.list.BillList) {
                ((kd.bos.list.BillList) c).packageRows(rows);
            }
        }
    }

    /** Packages the form's entry grids for the client. */
    private static void packageGrids(FormView view) {
        for (Control c : new ArrayList<>(view.getControls().values())) {
            if (c instanceof EntryGrid && view.getModel().getDataEntityType().getEntryType(((EntryGrid) c).getEntryKey()) != null) {
                ((EntryGrid) c).packageRows();
            }
        }
    }

    /** Closes a form: beforeClosed, pageRelease, then the opener's closedCallBack with the returned data. */
    public static void close(FormView view) {
        BeforeClosedEvent before = new BeforeClosedEvent(view);
        view.fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            print("[" + view.getFormId() + "] close cancelled");
            return;
        }
        view.release();
        VIEWS.remove(view.getPageId());
        VIEWS.values().removeIf(v -> v.getParentView() == view
                && v.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer);
        Object data = view.getReturnData();
        print("close " + view.getFormId() + (data == null ? "" : " returns " + JSON.toJSONString(data)));
        if (current == view) {
            List<FormView> open = views();
            current = view.getParentView() != null && VIEWS.containsValue(view.getParentView())
                    ? (FormView) view.getParentView() : open.isEmpty() ? null : open.get(open.size() - 1);
        }
        CloseCallBack cb = view.getFormShowParameter().getCloseCallBack();
        FormView parent = (FormView) view.getParentView();
        if (cb != null && parent != null && VIEWS.containsValue(parent)) {
            ClosedCallBackEvent evt = new ClosedCallBackEvent(parent, cb.getActionId(), data);
            parent.fire(p -> {
                if (cb.getClassName() == null || cb.getClassName().equals(p.getClass().getName())) {
                    p.closedCallBack(evt);
                }
            });
        }
    }

    /** Shows a confirm box; the script's `confirm` answers it. */
    public static void confirm(FormView view, String msg, MessageBoxOptions options, ConfirmCallBackListener listener,
            String customValue) {
        print(view, "confirm", msg + " (" + options + ")");
        pending = new Confirm(view, options, listener, customValue);
    }

    /** Answers the confirm box: yes/ok, no/cancel, or a custom button value; fires confirmCallBack. */
    public static void answer(String answer) {
        Confirm c = pending;
        if (c == null) {
            print("no confirm to answer");
            return;
        }
        pending = null;
        boolean yesNo = c.options == MessageBoxOptions.YesNo || c.options == MessageBoxOptions.YesNoCancel;
        boolean no = "no".equalsIgnoreCase(answer) || "cancel".equalsIgnoreCase(answer);
        // the OK button answers Yes, as the host's box does
        MessageBoxResult result = "cancel".equalsIgnoreCase(answer) ? MessageBoxResult.Cancel
                : no ? (yesNo ? MessageBoxResult.No : MessageBoxResult.Cancel) : MessageBoxResult.Yes;
        boolean custom = !no && !"yes".equalsIgnoreCase(answer) && !"ok".equalsIgnoreCase(answer);
        if (c.listener == null) {
            return;
        }
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(c.view, c.listener.getCallBackId(), result,
                custom ? answer : c.customValue);
        c.view.fire(p -> {
            if (c.listener.getClassName() == null || c.listener.getClassName().equals(p.getClass().getName())) {
                p.confirmCallBack(evt);
            }
        });
    }

    /**
     * Runs an operation on a form: beforeDoOperation, the operation (refresh, close and deleteentry (the
     * grids' selected rows) on the form; the entity's operations on the form's object or the list's
     * selected rows), afterDoOperation.
     */
    public static OperationResult operate(FormView view, String key, OperateOption option) {
        FormOperate op = new FormOperate(key, option, view);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        view.fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            if (before.getCancelMessage() != null) {
                print(view, "op " + key + " cancelled", before.getCancelMessage());
            }
            return result;
        }
        String entity = view instanceof ListView ? Layouts.entityOf(((ListView) view).getBillFormId())
                : view.getModel().getDataEntityType().getName();
        if ("refresh".equals(key)) {
            if (view instanceof ListView) {
                loadList((ListView) view);
            } else if (view.getModel().getDataEntity().getPkValue() != null) {
                DynamicObject data = Store.get(entity, view.getModel().getDataEntity().getPkValue());
                if (data != null) {
                    ((Model) view.getModel()).setDataEntity(data);
                    EventObject e = new EventObject(view);
                    view.fire(p -> p.beforeBindData(e));
                    view.fire(p -> p.afterBindData(e));
                    packageGrids(view);
                }
            }
        } else if ("close".equals(key)) {
            close(view);
        } else if (Operations.form(entity, key) != null) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId(Operations.form(entity, key));
            p.getOpenStyle().setShowType(ShowType.Modal);
            view.showForm(p);
        } else if ("deleteentry".equals(key)) {
            for (Control c : new ArrayList<>(view.getControls().values())) {
                if (c instanceof EntryGrid && ((EntryGrid) c).getSelectRows().length > 0) {
                    view.getModel().deleteEntryRows(c.getKey(), ((EntryGrid) c).getSelectRows());
                }
            }
        } else if (Operations.runs(entity, key)) {
            result = view instanceof ListView
                    ? Operations.run(key, entity, ((ListView) view).getSelectedRows().getPrimaryKeyValues(), option)
                    : Operations.run(key, entity, new DynamicObject[]{view.getModel().getDataEntity()}, option);
            StringBuilder msg = new StringBuilder(result.isSuccess() ? "ok" : "failed");
            if (result.getMessage() != null) {
                msg.append(": ").append(result.getMessage());
            }
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                msg.append("\n  ").append(info.getLevel()).append(": ").append(info.getMessage());
            }
            print(view, "op " + key, msg.toString());
            if (result.isSuccess() && "save".equals(key)) {
                view.getModel().setDataChanged(false);
                view.getControls().values().stream().filter(c -> c instanceof AttachmentPanel)
                        .forEach(c -> ((AttachmentPanel) c).saveAttachments());
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        view.fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** The control a layout names for a key ("controls": {key: "Class" | {"type": ..., "items": [...]}}), else
     *  a grid for an entry, an F7 edit for a (multi-)reference field, or null. */
    public static Control newControl(FormView view, String key) {
        JSONObject controls = view.getLayout() == null ? null : view.getLayout().getJSONObject("controls");
        Object spec = controls == null ? null : controls.get(key);
        if (spec != null) {
            String type = spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : spec.toString();
            Control control = (Control) newInstance(controlClass(type));
            JSONArray items = spec instanceof JSONObject ? ((JSONObject) spec).getJSONArray("items") : null;
            if (control instanceof Container && items != null) {
                for (Object item : items) {
                    ((Container) control).getItems().add(view.getControl(item.toString()));
                }
            }
            return control;
        }
        Model model = (Model) view.getModel();
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType entry = model == null ? null
                : entryType(model.getDataEntityType(), key);
        if (entry != null) {
            // a multi-reference field is an entry of fbasedataid rows with an F7 edit
            return entry.getRefEntity("fbasedataid") != null ? new BasedataEdit() : new EntryGrid();
        }
        if (model != null && model.refEntity(key) != null) {
            return new BasedataEdit();
        }
        return null;
    }

    /** The type of an entry (or entry in an entry) of this name, or null. */
    private static kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType entryType(
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, String key) {
        if (type.getEntryType(key) != null) {
            return type.getEntryType(key);
        }
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType t : type.getEntryTypes().values()) {
            if (entryType(t, key) != null) {
                return entryType(t, key);
            }
        }
        return null;
    }

    private static String controlClass(String type) {
        if (type.indexOf('.') > 0) {
            return type;
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                Class.forName(pkg + type);
                return pkg + type;
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new IllegalArgumentException("no control class " + type);
    }

    /** A new instance of a class by name (plug-ins, controls, services). */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className + ": " + e, e);
        }
    }

    /** Prints a form's fields, entry rows, labels, tabs' pages, hidden and shown controls and page cache. */
    public static void showView(FormView view) {
        DynamicObject data = view.getModel().getDataEntity();
        print("[" + view.getFormId() + "] show");
        data.getValues().forEach((k, v) -> {
            if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                List<?> rows = (List<?>) v;
                print("  " + k + ": " + rows.size() + " rows");
                for (Object row : rows) {
                    print("    " + values((DynamicObject) row));
                }
            } else if (v != null) {
                print("  " + k + " = " + text(data.get(k)));
            }
        });
        for (Control c : view.getControls().values()) {
            if (c instanceof kd.bos.form.control.Label && ((kd.bos.form.control.Label) c).getText() != null) {
                print("  label " + c.getKey() + " = " + ((kd.bos.form.control.Label) c).getText());
            } else if (c instanceof kd.bos.form.container.Tab) {
                print("  tab " + c.getKey() + " = " + ((kd.bos.form.container.Tab) c).getCurrentTab());
            } else if (c instanceof kd.bos.form.control.TreeView) {
                print("  tree " + c.getKey() + " checked = " + ((kd.bos.form.control.TreeView) c).getChecked());
            }
        }
        List<String> shown = new ArrayList<>();
        List<String> hidden = new ArrayList<>();
        view.getVisible().forEach((k, v) -> (Boolean.FALSE.equals(v) ? hidden : shown).add(k));
        if (!shown.isEmpty() || !hidden.isEmpty()) {
            print("  visible: " + shown + " hidden: " + hidden);
        }
        if (!view.getPageCache().getAll().isEmpty()) {
            print("  cache: " + new TreeMap<>(view.getPageCache().getAll()));
        }
    }

    private static String values(DynamicObject row) {
        Map<String, Object> m = new LinkedHashMap<>();
        row.getValues().forEach((k, v) -> m.put(k, text(row.get(k))));
        return m.toString();
    }

    private static Object text(Object v) {
        if (v instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection) {
            List<Object> picked = new ArrayList<>();
            ((List<?>) v).forEach(row -> picked.add(text(((DynamicObject) row).get("fbasedataid"))));
            return picked;
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            return o.get("number") != null ? o.get("number") : o.getPkValue();
        }
        return v;
    }

    /** A confirm box waiting for the user's answer. */
    private static final class Confirm {
        final FormView view;
        final MessageBoxOptions options;
        final ConfirmCallBackListener listener;
        final String customValue;

        Confirm(FormView view, MessageBoxOptions options, ConfirmCallBackListener listener, String customValue) {
            this.view = view;
            this.options = options;
            this.listener = listener;
            this.customValue = customValue;
        }
    }
}
