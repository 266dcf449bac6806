/*
 * Drives a migration wizard page where the user picks a source system and clicks guide entries
 * that open forms or lists for that system. On new data it restores the last used source system
 * and migration mode from a per-user memory, or falls back to EAS. After binding, and on every
 * source system change, it shows only the prompt panels for the chosen system and saves the choice
 * back to that memory. Clicks go through three helpers, and each one reads the source system from
 * the model and refuses to open anything while it is blank. The migration mode is kept only in the
 * page cache and is handed on to the opened forms.
 */
package kd.imsc.dmw.plugin.formplugin.migwizard;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.imsc.dmw.helper.ShowFormHelper;
import kd.imsc.dmw.helper.migwizard.MigrationWizardHelper;
import kd.imsc.dmw.utils.StringUtils;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * @description:  迁移向导插件
 */
public class MigrationWizardPlugin extends ImbdDymicTplEditPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key listed here reaches the click switch below, and a control missing from this
        // list never triggers click.
        this.addClickListeners("opguideone", "opguidetwo", "opguidethree", "opguidefour","opschemeguide","personalscheme","seconddevelop","objectconfig",
                "checkitemconfig","universalconvert","accountconvert","cashconvert","reverseconfig","migrationflow","createproject");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, String> userMemory = MigrationWizardHelper.getUserMemory();
        // With an empty memory no migration mode is put into the page cache, so later reads of
        // "migrationmodel" find nothing stored by this page.
        if (userMemory.size() != 0){
            // 使用上次迁移时使用的源系统
            getModel().setValue("sourcesystem",userMemory.get("sourcesystem"));
            // 使用上次迁移时使用的模式，初始化或者持续迁移
            getView().getPageCache().put("migrationmodel",userMemory.get("migrationmodel"));
        }else {
            // 默认源系统为EAS
            getModel().setValue("sourcesystem", "EAS");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so the panel visibility matches the source system already set in
        // afterCreateNewData.
        this.switchSystemAndChangeInterface();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        PropertyChangedArgs arg = e;
        String name = arg.getProperty().getName();
        // Only a change of "sourcesystem" is handled, and every other property change passes
        // through with no effect.
        switch(name) {
            case "sourcesystem":
                this.switchSystemAndChangeInterface();
                // Saves the new source system together with the currently cached mode, so the next
                // afterCreateNewData restores both.
                MigrationWizardHelper.setUserMemory(String.valueOf(this.getModel().getValue("sourcesystem")),this.getView().getPageCache().get("migrationmodel"));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // A new map is built for each click, and only the branches that open a per-system target
        // fill it with system-to-form-id pairs.
        Map<String, String> map = new HashMap<>(2);
        switch(key) {
            case "opguideone":
                jumpToFrom("dmw_environment_prepare");
                break;
            case "opguidetwo":
                jumpToFrom("dmw_migration_content");
                break;
            case "opguidethree":
                jumpToFrom("dmw_customized_require");
                break;
            case "opguidefour":
                jumpToFrom("dmw_mig_tool_learn");
                break;
            case "opschemeguide":
                jumpToFrom("dmw_scheme_guide");
                break;
            // 个性化方案配置
            case "personalscheme":
                // Keys must equal the exact "sourcesystem" values, such as "EAS", because
                // jumpToListBySystem looks the form id up by that value.
                map.put("EAS", "dmw_migratescheme_eas");
                map.put("NC", "dmw_migratescheme_nc");
                map.put("ECC", "dmw_migratescheme_ecc");
                jumpToListBySystem(map);
                break;
            case "seconddevelop":
                // 暂不打开
                break;
            // 迁移对象配置
            case "objectconfig" :
                map.put("EAS", "dmw_migrateobject_eas");
                map.put("NC", "dmw_migrateobject_nc");
                map.put("ECC", "dmw_migrateobject_ecc");
                // 根据源系统，跳转对应迁移对象配置列表
                jumpToListBySystem(map);
                break;
            // 迁移校验配置
            case "checkitemconfig" :
                map.put("EAS", "dmw_migratecheckitem_eas");
                map.put("NC", "dmw_migratecheckitem_nc");
                map.put("ECC", "dmw_migratecheckitem_ecc");
                // 根据源系统，跳转对应校验项配置列表
                jumpToListBySystem(map);
                break;
            case "universalconvert":
                // Only an EAS target is put in the map here, so the lookup finds a form id only
                // when the source system is EAS.
                map.put("EAS", "dmw_universal_convert");
                jumpToListBySystem(map);
                break;
            case "accountconvert":
                map.put("EAS", "dmw_acc_convert");
                jumpToListBySystem(map);
                break;
            case "cashconvert":
                map.put("EAS", "dmw_cash_convert");
                jumpToListBySystem(map);
                break;
            // 反迁移配置
            case "reverseconfig":
                map.put("EAS", "dmw_migration_control");
                jumpToListBySystem(map);
                break;
            // 迁移流程
            case "migrationflow":
                jumpToFrom("dmw_exec_process");
                break;
            // 创建迁移方案
            case "createproject":
                map.put("EAS", "dmw_migrateuserguide_eas");
                map.put("NC", "dmw_migrateuserguide_nc");
                map.put("ECC", "dmw_migrateuserguide_ecc");
                jumpToFormBySystem(map);
                break;
        }
    }

    private void switchSystemAndChangeInterface() {
        String name = (String)this.getModel().getValue("sourcesystem");
        // Hides all five system-specific controls first, so switching from one system to another
        // leaves none of the previous system's controls showing. For example, EAS then shows
        // easprompttag, isomerismflex and reverseflex, while an empty or unknown value leaves all
        // of them hidden.
        this.getView().setVisible(false, new String[]{"easprompttag", "isomerismflex", "reverseflex", "ncprompttag", "eccprompttag"});
        if (StringUtils.isNotEmpty(name)) {
            // 切换源系统后，影响模块视图的显示和隐藏
            switch(name) {
                case "EAS":
                    this.getView().setVisible(true, new String[]{"easprompttag", "isomerismflex", "reverseflex"});
                    break;
                case "NC":
                    this.getView().setVisible(true, new String[]{"ncprompttag"});
                    break;
                case "ECC":
                    this.getView().setVisible(true, new String[]{"eccprompttag"});
                    break;
                default:
                    break;
            }

        }
    }

    private void jumpToFormBySystem(Map<String, String> map) {
        String system = (String) this.getModel().getValue("sourcesystem");
        // A blank source system only shows a tip and opens nothing, the same guard the other two
        // jump helpers use.
        if (StringUtils.isBlank(system)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择源系统", "MigrationWizardPlugin_0", "imsc-dmw-platform"));
            return;
        } else {
            String formId = map.get(system);
            Map<String, Object> customParams = new HashMap<>(2);
            String migrationModel = getView().getPageCache().get("migrationmodel");
            if (StringUtils.isNotBlank(migrationModel)){
                // Turns the cached mode into a code: "initmodel" becomes "A", any other non-blank
                // value becomes "B", and a blank mode adds no parameter.
                customParams.put("migrationmodel", "initmodel".equals(migrationModel) ? "A":"B");
            }
            // Opens the per-system form in a new main tab, carrying only the coded migration mode.
            FormShowParameter formShowParameter = ShowFormHelper.showForm(formId, ShowType.MainNewTabPage, customParams);
            getView().showForm(formShowParameter);
        }
    }

    private void jumpToFrom(String formId) {
        String system = (String) getModel().getValue("sourcesystem");
        if (StringUtils.isBlank(system)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择源系统", "MigrationWizardPlugin_0", "imsc-dmw-platform"));
            return;
        } else {
            // Unlike the other helpers, this one opens the same form id whatever the system is,
            // and passes both the source system and the raw cached mode string.
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(formId);
            //源系统带过去
            parameter.setCustomParam("sourcesystem", system);
            //迁移模式带过去
            parameter.setCustomParam("migrationmodel", getView().getPageCache().get("migrationmodel"));
            StyleCss styleCss = new StyleCss();
            parameter.getOpenStyle().setInlineStyleCss(styleCss);
            parameter.getOpenStyle().setPlaceholder(false);
            // Opens the form as a page drawer anchored at the bottom right instead of in a tab.
            parameter.getOpenStyle().setShowType(ShowType.PageDrawer);
            parameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomRight);
            getView().showForm(parameter);
        }
    }

    private void jumpToListBySystem(Map<String, String> map) {
        String system = (String) this.getModel().getValue("sourcesystem");
        if (StringUtils.isBlank(system)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择源系统", "MigrationWizardPlugin_0", "imsc-dmw-platform"));
        } else {
            // A system that has no entry in the map gives a null form id here.
            String formId = map.get(system);
            // The two null arguments leave those list options unset, and the list opens in a new
            // main tab.
            ListShowParameter listShowParameter = ShowFormHelper.showListForm(formId, null, ShowType.MainNewTabPage, null);
            this.getView().showForm(listShowParameter);
        }
    }

}
