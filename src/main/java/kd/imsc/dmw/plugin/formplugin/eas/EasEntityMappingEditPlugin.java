/*
 * Edit plugin that cancels opening the form when it has no parent form id, so the form opens only
 * from another form.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.util.StringUtils;
import kd.imsc.imbd.formplugin.AbstractImbdDymicPlugin;

public class EasEntityMappingEditPlugin extends AbstractImbdDymicPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        String parentFormId = e.getFormShowParameter().getParentFormId();
        if(StringUtils.isEmpty(parentFormId)) {
            e.setCancel(true);
        }
    }
}
