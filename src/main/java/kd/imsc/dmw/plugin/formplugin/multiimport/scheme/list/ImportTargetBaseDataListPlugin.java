/*
 * Cancels opening of this base-data list whenever the show parameter carries no parent form id, so
 * the list only opens from another form.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme.list;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.util.StringUtils;
import kd.imsc.imbd.formplugin.tpl.ImbdBdTplListPlugin;

/**
 * 导入目标基础资料列表插件，没有父表单时不允许打开
 */
public class ImportTargetBaseDataListPlugin extends ImbdBdTplListPlugin {

  @Override
  public void preOpenForm(PreOpenFormEventArgs e) {
    super.preOpenForm(e);
    String parentFormId = e.getFormShowParameter().getParentFormId();
    if(StringUtils.isEmpty(parentFormId)){
      e.setCancel(true);
    }
  }
}
