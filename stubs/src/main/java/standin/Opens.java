// The stand-in's form buttons that the host's form metadata wires to open another form (forms of the
// project without a plug-in of their own): the layout's "opens": {button: {"form": formId, "showType": "Modal",
// "params": {param: fieldPath}}} shows the form as a child of the clicked one, each parameter the value of a
// field of the form's data ("id" its pk; a referenced object gives its pk; a path through an entry gives the list
// of the rows' values; "path|text" gives the text when the field is empty).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;

public final class Opens {
    private Opens() {
    }

    /** Opens the form the layout wires to this button; false when it wires none. */
    public static boolean open(FormView view, String button) {
        JSONObject opens = view.getLayout() == null ? null : view.getLayout().getJSONObject("opens");
        JSONObject spec = opens == null ? null : opens.getJSONObject(button);
        if (spec == null) {
            return false;
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId(spec.getString("form"));
        p.getOpenStyle().setShowType(ShowType.valueOf(spec.getString("showType") == null ? "Modal" : spec.getString("showType")));
        JSONObject params = spec.getJSONObject("params");
        for (Map.Entry<String, Object> e : params == null ? new JSONObject().entrySet() : params.entrySet()) {
            p.setCustomParam(e.getKey(), value(view.getModel().getDataEntity(), e.getValue().toString()));
        }
        view.showForm(p);
        return true;
    }

    private static Object value(DynamicObject data, String spec) {
        String path = spec.split("\\|")[0];
        Object v = valueOf(data, path);
        return (v == null || "".equals(v)) && spec.contains("|") ? spec.substring(spec.indexOf('|') + 1) : v;
    }

    private static Object valueOf(DynamicObject data, String path) {
        String[] segs = path.split("\\.", 2);
        if (segs.length == 2 && data.getDynamicObjectType().getEntryType(segs[0]) != null) {
            List<Object> list = new ArrayList<>();
            for (DynamicObject row : data.getDynamicObjectCollection(segs[0])) {
                list.add(valueOf(row, segs[1]));
            }
            return list;
        }
        Object v = data.get(path);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }
}
