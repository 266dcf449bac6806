/*
 * A confirmation dialog that, when OK is clicked, returns its custom parameter row to the parent
 * form under the key row and then closes.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * @description: 一键修复确认弹窗，确认后把检查项分录的行号返回给用户指南
 */
public class RepairConfirmEditPlugin extends ImbdDymicTplEditPlugin {

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // OK must be registered here, or click never receives it.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        // The base template's click handling runs before the OK check.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            Map<String, Object> map = new HashMap<>(2);
            map.put("row", this.getView().getFormShowParameter().getCustomParam("row"));
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }
}
