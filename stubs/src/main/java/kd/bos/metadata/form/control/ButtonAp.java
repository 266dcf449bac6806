// Stand-in for the host platform's ButtonAp: the metadata of a button added at run time.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp<Button> {
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("type", "button");
        return control;
    }
}
