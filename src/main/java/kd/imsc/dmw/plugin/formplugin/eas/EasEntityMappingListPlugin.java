/*
 * List plugin that cancels opening the base data list unless a parent form id is present, so the
 * list cannot be opened on its own.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.util.StringUtils;
import kd.imsc.imbd.formplugin.tpl.ImbdBdTplListPlugin;

/**
 * 打开基础资料界面，限制
 */
public class EasEntityMappingListPlugin extends ImbdBdTplListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String parentFormId = e.getFormShowParameter().getParentFormId();
        if(StringUtils.isEmpty(parentFormId)) {
            e.setCancel(true);
        }
    }
}
