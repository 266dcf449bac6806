// Stand-in for the host platform's OpenPageUtils: opens an app's home page (provisional, engine).
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class OpenPageUtils {
    public static void openApp(String appNumber, String menuId, Map<String, Object> params, IFormView view) {
        FormShowParameter home = new FormShowParameter();
        home.setFormId(String.valueOf(params.get("appmainnumber")));
        home.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(home);
    }
}
