// The user's actions, one a line (blank lines and # comments are skipped), run on the form runner:
//   open <formId> [pk]            list <formId>              set <field> <value> [row]
//   click <key>                   item <toolbar> <item>      op <operation>
//   select <control> <rows>       f7 <field>                 upload <control> <file>
//   confirm yes|no|<value>        tab <tab> <page>           node <tree> <id>
//   progress                      close                      show
//   wait                          call <class> <method> <json args>
//   page <formId>  (the user turns to that open form, e.g. a list shown in a container)
//   check <tree> <id> [no]        search <control> <text>    child open|list <formId> [pk]
// (child: opened from the current form, as a form's showForm opens it)
//   link <field> <row>  (a list row's hyperlink, or an entry row's)                user <id>  (who acts from now on)
//   click <entry field> <row>  (a cell of an entry grid: cellClick)
// Values with spaces go in double quotes; rows are 0-based, comma-separated. Each line is echoed
// ("> line"); an error a plug-in throws is printed as the platform shows it, and the script goes on.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Script {
    private Script() {
    }

    /** Runs every line of a script. */
    public static void run(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null;) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Forms.print("> " + line);
            try {
                step(line);
            } catch (RuntimeException e) {
                Throwable t = e;
                while (t.getCause() != null && (t.getMessage() == null || t instanceof IllegalStateException)) {
                    t = t.getCause();
                }
                Forms.print("error: " + (t.getMessage() == null ? t.toString() : t.getMessage()));
            }
            Tasks.release();
        }
    }

    private static void step(String line) {
        List<String> a = words(line);
        String cmd = a.get(0);
        FormView parent = null;
        if ("child".equals(cmd)) {
            parent = Forms.current();
            a = a.subList(1, a.size());
            cmd = a.get(0);
        }
        switch (cmd) {
            case "open":
                Forms.open(parent, a.get(1), a.size() > 2 ? a.get(2) : null);
                return;
            case "list":
                Forms.list(parent, a.get(1));
                return;
            case "confirm":
                Forms.answer(a.get(1));
                return;
            case "wait":
                Forms.waitTasks();
                return;
            case "progress":
                progress();
                return;
            case "page":
                String pageForm = a.get(1);
                Forms.views().stream().filter(v -> v.getFormId().equals(pageForm)).reduce((x, y) -> y)
                        .ifPresent(Forms::activate);
                return;
            case "user":
                kd.bos.context.RequestContext.get().setCurrUserId(Long.parseLong(a.get(1)));
                return;
            case "call":
                call(a.get(1), a.get(2), line.substring(line.indexOf(a.get(2)) + a.get(2).length()).trim());
                return;
            default:
                break;
        }
        FormView view = Forms.current();
        if (view == null) {
            throw new IllegalArgumentException("no open form");
        }
        switch (cmd) {
            case "set":
                set((Model) view.getModel(), a.get(1), value(a.get(2)), a.size() > 3 ? Integer.parseInt(a.get(3)) : -1);
                break;
            case "click":
                if (view instanceof ListView && "btnok".equals(a.get(1))
                        && ((ListShowParameter) view.getFormShowParameter()).isLookUp()) {
                    // the list plug-ins' beforeClick may refuse the choice
                    if (view.getControl("btnok").click() && Forms.view(view.getPageId()) != null) {
                        view.returnDataToParent(((ListView) view).getSelectedRows());
                        view.close();
                    }
                } else if (a.size() > 2) {
                    String entry = ((Model) view.getModel()).entryOf(a.get(1));
                    ((EntryGrid) view.getControl(entry)).cellClick(a.get(1), Integer.parseInt(a.get(2)));
                } else if (!Opens.open(view, a.get(1))) {
                    view.getControl(a.get(1)).click();
                }
                break;
            case "item":
                item(view, a.get(1), a.get(2));
                break;
            case "op":
                view.invokeOperation(a.get(1), OperateOption.create());
                break;
            case "select":
                select(view, a.get(1), a.get(2));
                break;
            case "link":
                if (view instanceof ListView) {
                    ((ListView) view).hyperLink(a.get(1), Integer.parseInt(a.get(2)));
                } else {
                    String entry = ((Model) view.getModel()).entryOf(a.get(1));
                    ((EntryGrid) view.getControl(entry)).hyperLinkClick(a.get(1), Integer.parseInt(a.get(2)));
                }
                break;
            case "f7":
                f7(view, a.get(1));
                break;
            case "upload":
                upload(view, a.get(1), a.get(2));
                break;
            case "tab":
                ((Tab) view.getControl(a.get(1))).select(a.get(2));
                break;
            case "node":
                ((TreeView) view.getControl(a.get(1))).clickNode(null, a.get(2));
                break;
            case "check":
                ((TreeView) view.getControl(a.get(1))).check(a.get(2), a.size() < 4 || !"no".equals(a.get(3)));
                break;
            case "search":
                ((Search) view.getControl(a.get(1))).search(a.size() > 2 ? a.get(2) : "");
                break;
            case "close":
                view.close();
                break;
            case "show":
                Forms.showView(view);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    /** Splits a line into words; "double quoted" words may hold spaces. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder w = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                w = w == null ? new StringBuilder() : w;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (w != null) {
                    words.add(w.toString());
                    w = null;
                }
            } else {
                w = (w == null ? new StringBuilder() : w).append(c);
            }
        }
        if (w != null) {
            words.add(w.toString());
        }
        return words;
    }

    /** Sets a field; a value typed into the row after the last one adds that row. */
    private static void set(Model model, String field, Object value, int row) {
        String entry = model.entryOf(field);
        while (entry != null && row >= model.getEntryRowCount(entry)) {
            model.createNewEntryRow(entry);
        }
        model.setValue(field, value, row);
    }

    private static Object value(String v) {
        return "true".equals(v) || "false".equals(v) ? Boolean.valueOf(v) : "null".equals(v) ? null : v;
    }

    private static void item(FormView view, String toolbar, String itemKey) {
        JSONObject items = view.getLayout().getJSONObject("items");
        String opKey = items == null ? null : items.getString(itemKey);
        if (((Container) view.getControl(toolbar)).itemClick(itemKey, opKey) && opKey != null) {
            view.invokeOperation(opKey, OperateOption.create());
        }
    }

    private static void select(FormView view, String control, String rows) {
        String[] parts = rows.split(",");
        int[] idx = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            idx[i] = Integer.parseInt(parts[i].trim());
        }
        Control c = view.getControl(control);
        if (c instanceof EntryGrid) {
            ((EntryGrid) c).select(idx);
        } else if (view instanceof ListView) {
            ((ListView) view).select(idx);
            Forms.print(view, "selected", ((ListView) view).getSelectedRows().toString());
        } else {
            throw new IllegalArgumentException(control + " has no rows");
        }
    }

    /** The F7 lookup: beforeF7Select, then the referenced entity's list; its btnok sets the field. */
    private static void f7(FormView view, String field) {
        BasedataEdit edit = view.getControl(field);
        Model model = (Model) view.getModel();
        String entry = model.entryOf(field);
        int row = entry == null ? -1 : model.getEntryCurrentRowIndex(entry);
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(model.refEntity(field));
        p.setLookUp(true);
        p.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        p.setCloseCallBack(new kd.bos.form.CloseCallBack(F7.class.getName(), field + "#" + row));
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, model.getProperty(field), row, p);
        if (edit.beforeF7Select(evt) && Forms.show(view, p) != null
                && view.getPlugins().stream().noneMatch(pl -> pl instanceof F7)) {
            F7 f7 = new F7();
            f7.setView(view);
            view.getPlugins().add(f7);
        }
    }

    /** Sets an F7 field from the rows its lookup list returns. */
    public static class F7 extends kd.bos.form.plugin.AbstractFormPlugin {
        @Override
        public void closedCallBack(kd.bos.form.events.ClosedCallBackEvent e) {
            Object data = e.getReturnData();
            if (data instanceof kd.bos.entity.datamodel.ListSelectedRowCollection
                    && !((List<?>) data).isEmpty()) {
                String[] target = e.getActionId().split("#");
                kd.bos.entity.datamodel.ListSelectedRowCollection rows = (kd.bos.entity.datamodel.ListSelectedRowCollection) data;
                // a multi-reference field takes every selected row
                Object pk = getModel().getProperty(target[0]) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty
                        ? rows.getPrimaryKeyValues() : rows.get(0).getPrimaryKeyValue();
                getModel().setValue(target[0], pk, Integer.parseInt(target[1]));
            }
        }
    }

    /** Uploads a local file: a temp file whose {url, name, size, uid} the listeners see and the panel then holds. */
    private static void upload(FormView view, String control, String file) {
        Control c = view.getControl(control);
        java.io.File local = Paths.get(file).toAbsolutePath().toFile();
        java.util.Map<String, Object> att = new java.util.LinkedHashMap<>();
        try (java.io.InputStream in = new java.io.FileInputStream(local)) {
            att.put("url", LocalFiles.saveTemp(local.getName(), in));
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("no file " + file, e);
        }
        att.put("name", local.getName());
        att.put("size", local.length());
        att.put("uid", java.util.UUID.randomUUID().toString());
        UploadEvent evt = new UploadEvent(c, new Object[]{att}, control);
        List<UploadListener> listeners = new ArrayList<>();
        if (c instanceof AttachmentPanel) {
            listeners.addAll(((AttachmentPanel) c).getUploadListeners());
        }
        if (listeners.isEmpty()) {
            view.getPlugins().stream().filter(p -> p instanceof UploadListener).forEach(p -> listeners.add((UploadListener) p));
        }
        listeners.forEach(l -> l.upload(evt));
        if (evt.isCancel()) {
            Forms.print(view, "upload cancelled", evt.getCancelMsg());
            return;
        }
        if (c instanceof AttachmentPanel) {
            ((AttachmentPanel) c).upload(new ArrayList<>(java.util.Collections.singletonList(att)));
        }
        Forms.print(view, "uploaded", local.getName());
        listeners.forEach(l -> l.afterUpload(evt));
    }

    /** One poll of every started progress bar of the open forms. */
    private static void progress() {
        for (FormView view : Forms.views()) {
            for (Control c : new ArrayList<>(view.getControls().values())) {
                if (c instanceof ProgressBar && ((ProgressBar) c).isStarted()) {
                    ProgressEvent evt = ((ProgressBar) c).poll();
                    Forms.print(view, "progress " + c.getKey(), evt.getProgress() + "%"
                            + (evt.getText() == null ? "" : " " + evt.getText()));
                }
            }
        }
    }

    /** A public service call: the method's JSON array of arguments converted to its parameter types. */
    private static void call(String className, String methodName, String json) {
        JSONArray args = json.isEmpty() ? new JSONArray() : JSON.parseArray(json);
        try {
            Class<?> cls = Class.forName(className);
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.size()) {
                    Object[] values = new Object[args.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = JSON.parseObject(JSON.toJSONString(args.get(i)), m.getGenericParameterTypes()[i]);
                    }
                    Object target = Modifier.isStatic(m.getModifiers()) ? null : Forms.newInstance(className);
                    Object result = m.invoke(target, values);
                    Forms.print("result: " + JSON.toJSONString(result));
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
        throw new IllegalArgumentException("no method " + methodName + " with " + args.size() + " arguments in " + className);
    }
}
