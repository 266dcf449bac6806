/*
 * Backs a dialog that lists migration objects together with their integration type, scheme and
 * resource package. When the form is created, it fills the entry grid from a JSON custom parameter
 * and stores every row's scheme id in the parent view's page cache. Button clicks close the
 * dialog, open the URL held in a form field, open modal lists of data copy triggers or service
 * flows, or export the grid to Excel after a permission check. Every close returns an empty map to
 * the parent.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.helper.ExcelExportHelper;
import kd.imsc.dmw.helper.PermissionHelper;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * 集成资源未部署提示
 *
 */
public class ResImportManualEditPlugin extends ImbdDymicTplEditPlugin {

    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    private static final String OPERATE_INSTRUCTION = "operateinstruction";
    private static final String BTN_IMPORT_PLAN = "btnimportplan";
    private static final String BTN_IMPORT_SERVICE = "btnimportservice";
    /**
     * Unlike the other keys, this names a model field holding a URL that openCommunityUrl reads,
     * so it is not registered for clicks.
     */
    private static final String OPWEBSITE = "opwebsite";
    private static final String BTN_DOWNLOAD_LIST = "btndownloadlist";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these six keys reach click; a control left out here never enters the switch.
        this.addClickListeners(BTN_OK, BTN_CANCEL,OPERATE_INSTRUCTION,BTN_IMPORT_PLAN,BTN_IMPORT_SERVICE,BTN_DOWNLOAD_LIST);
    }

    /**
     *
     * 参数信息生成分录
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The opening form passes the rows as a JSON object, parsed here as the online page does;
        // each value supplies one row.
        Map<Object, Map<String, Object>> migobjEntryEntityMap = (Map<Object, Map<String, Object>>) JSON.parseObject((String) formShowParameter.getCustomParam("migobjentryentity"), LinkedHashMap.class);
        // Each addNew call appends one row to this entry, so the grid gets exactly one row per map
        // value.
        DynamicObjectCollection migObjEntryEntity = this.getModel().getEntryEntity("migobjentryentity");
        List<Long> schemeIdList = new ArrayList<>(8);
        // The custom parameter must be present, because the parsed map is iterated without a null
        // check.
        for(Map.Entry<Object, Map<String, Object>> entry : migobjEntryEntityMap.entrySet()){
            DynamicObject migObjEntry = migObjEntryEntity.addNew();
            Map<String, Object> map = entry.getValue();
            migObjEntry.set("migobjtype",map.get("migobjtype"));
            // The row stores only the migration object id; loadRefence after the loop is given all
            // rows and their type, so downloadEntry can later read the object's number and name.
            migObjEntry.set("migrateobject_id",map.get("migrateobject"));
            migObjEntry.set("integrattype",map.get("integrattype"));
            migObjEntry.set("schemename",map.get("schemename"));
            migObjEntry.set("schemeid",map.get("schemeid"));
            migObjEntry.set("solutionpackagenum",map.get("solutionpackagenum"));
            migObjEntry.set("solutionpackage",map.get("solutionpackage"));
            // schemeid must be present and numeric: a missing value becomes the string "null", and
            // that or any non-numeric text makes Long.parseLong throw; 1001 and "1001" both give
            // 1001L.
            schemeIdList.add(Long.parseLong(String.valueOf(map.get("schemeid"))));
        }
        // The ids go to the parent view's page cache as a JSON array such as [1001,1002], which
        // requires this dialog to have a parent view.
        getView().getParentView().getPageCache().put("schemeIdList",JSON.toJSONString(schemeIdList));
        BusinessDataServiceHelper.loadRefence(migObjEntryEntity.toArray(), migObjEntryEntity.getDynamicObjectType());
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The map is empty on every close, whichever path closed the dialog, so the parent gets a
        // return callback with no data.
        Map<String, Object> map = new HashMap<>(2);
        getView().returnDataToParent(map);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key){
            // OK and Cancel behave the same: both only close the view, which then runs
            // beforeClosed.
            case BTN_OK:
            case BTN_CANCEL:
                getView().close();
                break;
            case OPERATE_INSTRUCTION:
                openCommunityUrl();
                break;
            case BTN_IMPORT_SERVICE:
                importServiceClick();
                break;
            case BTN_IMPORT_PLAN:
                importPlanClick();
                break;
            case BTN_DOWNLOAD_LIST:
                downloadEntry();
                break;
            default:
                break;
        }
    }

    private void importPlanClick() {
        // Both import actions open bos_list modally with the same permission item, differing only
        // in the bill form listed.
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("isc_data_copy_trigger");
        param.setFormId("bos_list");
        param.setPermissionItemId("47150e89000000ac");
        param.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(param);

    }

    private void importServiceClick() {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("isc_service_flow");
        param.setFormId("bos_list");
        param.setPermissionItemId("47150e89000000ac");
        param.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(param);
    }

    private void openCommunityUrl() {
        // The URL is whatever value the form field holds, passed to openUrl unchanged.
        String url = (String)this.getModel().getValue(OPWEBSITE);
        getView().openUrl(url);
    }

    private void downloadEntry(){
        // 检查当前用户是否拥有权限“下载”按钮
        PermissionHelper.checkPermission(null, "dmw_migrateproject_eas", "4730fc9f000004ae");

        // The permission check comes before any data is read, so a refused user gets no export.
        DynamicObjectCollection migObjEntries = this.getModel().getEntryEntity("migobjentryentity");
        Map<String, List<Object>> dataMap = new HashMap<>(8);
        List<String> headData = new ArrayList<>(8);
        headData.add(ResManager.loadKDString("迁移对象编码", "ResImportManualEditPlugin_0", "imsc-dmw-platform", new Object[0]));
        headData.add(ResManager.loadKDString("迁移对象名称", "ResImportManualEditPlugin_1", "imsc-dmw-platform", new Object[0]));
        headData.add(ResManager.loadKDString("集成类型", "ResImportManualEditPlugin_2", "imsc-dmw-platform", new Object[0]));
        headData.add(ResManager.loadKDString("启动方案/服务流程", "ResImportManualEditPlugin_3", "imsc-dmw-platform", new Object[0]));
        headData.add(ResManager.loadKDString("所属资源方案包编码", "ResImportManualEditPlugin_4", "imsc-dmw-platform", new Object[0]));
        headData.add(ResManager.loadKDString("所属资源方案包", "ResImportManualEditPlugin_5", "imsc-dmw-platform", new Object[0]));

        // Each row is keyed by its zero-based index as a string, for example "0" and "1".
        for(int i = 0;i<migObjEntries.size();i++) {
            List<Object> rowData = new ArrayList<>(8);
            DynamicObject entry = migObjEntries.get(i);
            DynamicObject migObj = entry.getDynamicObject("migrateobject");
            // A row without a migration object still gets two blank cells, keeping six cells per
            // row aligned with the six headers.
            if(migObj == null){
                rowData.add(" ");
                rowData.add(" ");
            }else{
                rowData.add(migObj.get("number"));
                rowData.add(migObj.getString("name"));
            }
            rowData.add(entry.get("integrattype"));
            rowData.add(entry.get("schemename"));
            rowData.add(entry.get("solutionpackagenum"));
            rowData.add(entry.get("solutionpackage"));
            dataMap.put(String.valueOf(i), rowData);
        }
        // The localized title is used as the export name.
        String name = ResManager.loadKDString("集成资源未部署","ResImportManualEditPlugin_6", "imsc-dmw-platform", new Object[0]);
        // 将Map中的数据导出到Excel
        ExcelExportHelper.exportMapToExcel(name, headData, dataMap,getView());
    }



}
