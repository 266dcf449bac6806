// Stand-in for the host platform's FlexPanelAp: the metadata of a flex panel built at run time.
package kd.bos.metadata.form.container;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

public class FlexPanelAp extends ControlAp {
    private boolean collapsible;
    private int shrink;
    private int grow;
    private Style style;

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("type", "flexpanel");
        control.put("collapsible", collapsible);
        control.put("shrink", shrink);
        control.put("grow", grow);
        control.put("style", style);
        return control;
    }
}
