/*
 * After binding, sets label labelap to the import target's name followed by its target_formid in
 * full-width parentheses, as in "name（formid）"; without a target parameter the label keeps its
 * designed text.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 方案向导映射区域的导入对象标签页面（dmw_importlabel）：显示导入对象（import_target）的名称及实体编码
 */
public class ImportLabelPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject target = this.getView().getFormShowParameter().getCustomParam("import_target");
        if (target != null) {
            Label label = this.getControl("labelap");
            label.setText(String.format("%s（%s）", target.getString("name"), target.getString("target_formid")));
        }
    }
}
