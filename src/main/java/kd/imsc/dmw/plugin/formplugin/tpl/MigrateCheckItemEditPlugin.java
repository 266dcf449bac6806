/*
 * Edit-form logic for a migration check item: it registers toolbar and click listeners, validates
 * and opens a modal check-test dialog, and opens modal pickers for microservice settings, service
 * flow and solution package, whose results return through closedCallBack keyed by the same action
 * ids used to open them. Field edits are routed through propertyChanged to keep entry rows
 * consistent, rebuild the migration module list from the chosen migration objects, and toggle
 * field visibility by call method. afterBindData fills display-only copies of stored names and
 * then clears the dirty flag, so the save checks in beforeItemClick react only to user edits.
 * After the checkpair operation it shows this item's repair logs as a list, a single bill or a
 * tip.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.helper.PermissionHelper;
import kd.imsc.dmw.helper.tpl.MigrateCheckItemHelper;
import kd.imsc.dmw.utils.FormUtil;
import kd.imsc.dmw.utils.StringUtils;
import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

/**
 * 功能：迁移检查项 编辑界面插件
 */
public class MigrateCheckItemEditPlugin extends AbstractImbdBdEditPlugin implements ItemClickListener {

    private static final String CHECK_ITEM = "checkitem";
    /**
     * Form id of the modal dialog that openNewPage shows for both the check and the repair
     * microservice settings.
     */
    private static final String DMW_MICRO_PARAM = "dmw_micro_param";
    /**
     * Action ids given to each CloseCallBack; closedCallBack switches on these same strings, so an
     * opener and its branch must use the same constant.
     */
    private static final String CONFIG_CLOSE_CALLBACK = "configCloseCallBack";
    private static final String REPAIR_CONFIG_CLOSE_CALLBACK = "repairConfigCloseCallBack";
    private static final String SERVICEFLOWNAMECALLBACK = "serviceFlowNameCallBack";
    private static final String DMW_CLOUD_SOL_CALLBACK = "dmwCloudSolCallBack";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar items are handled in two steps: beforeItemClick can cancel the click and
        // itemClick acts on it.
        this.addItemClickListeners(CHECK_ITEM);
        // Two buttons and two display fields that act as pickers; click dispatches on their keys.
        this.addClickListeners("micro", "repairmicro","serviceflowname_l","solutionpackage_l");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The _l fields are display copies of the stored service flow and solution package names,
        // and setting them marks the model changed, which is why the flag is reset right after;
        // without the reset beforeItemClick would reject every check on a freshly opened record as
        // unsaved.
        this.getModel().setValue("serviceflowname_l",this.getModel().getValue("serviceflowname"));
        this.getModel().setValue("solutionpackage_l",this.getModel().getValue("solutionpackage"));
        this.getModel().setDataChanged(false);
        // propertyChanged runs only on later edits, so the visibility for the loaded call method
        // must be applied here once.
        this.setFieldVisibleByCallMethod();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String opKey = evt.getOperationKey();
        // Three preconditions are checked in order: the record is saved, it has no unsaved edits,
        // and enable is "1"; any failure shows an error and cancels the click, so itemClick never
        // runs for it.
        if(CHECK_ITEM.equals(opKey)) {
            // A record that was never saved has a null or zero primary key.
            Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
            if(pkValue == null || pkValue.longValue() == 0L) {
                this.getView().showErrorNotification(ResManager.loadKDString("页面数据还未保存，请先点击保存，再执行检查项验证。", "MigrateCheckItemEditPlugin_0", "imsc-dmw-platform", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if(this.getView().getModel().getDataChanged()) {
                this.getView().showErrorNotification(ResManager.loadKDString("页面数据已修改，请先点击保存，再执行检查项验证。", "MigrateCheckItemEditPlugin_1", "imsc-dmw-platform", new Object[0]));
                evt.setCancel(true);
                return;
            }
            String enable = (String) this.getModel().getValue("enable");
            // This is the last check, so cancelling without a return is enough to stop the click.
            if(!"1".equals(enable)){
                this.getView().showErrorNotification(ResManager.loadKDString("请先启用该检查项","MigrateCheckItemEditPlugin_3","imsc-dmw-platform", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getOperationKey();
        if(CHECK_ITEM.equals(operationKey)) {
            // The entity name decides the branch, so the same plugin serves several check-item
            // forms; only the eas, nc and ecc variants open the dialog and any other form does
            // nothing.
            String checkitemFormId = this.getModel().getDataEntityType().getName();
            switch (checkitemFormId) {
                case "dmw_migratecheckitem_eas":
                case "dmw_migratecheckitem_nc":
                case "dmw_migratecheckitem_ecc":
                    // The permission check runs before any dialog parameter is built.
                    PermissionHelper.checkPermission(getView(), "dmw_migratecheckitem", "4LZ195+J5E30", "4LZ195+J5E30");
                    // 弹出检查项验证界面
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("dmw_check_test_dlg");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    // The record's primary key goes under the key dmw_migratecheckitem_eas for
                    // every one of the three variants.
                    showParameter.setCustomParam("dmw_migratecheckitem_eas", this.getModel().getDataEntity().getPkValue());
                    List<Map<String, Object>> list = new ArrayList<>(16);
                    // Each entry row becomes a map of its repair settings, with its rowindex under
                    // checkEntryMark, and the whole list is passed to the dialog as one JSON
                    // string.
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                    for(DynamicObject entry : entryEntity) {
                        Map<String, Object> map = new HashMap<>(16);
                        map.put("entryid", entry.getPkValue());
                        map.put("isdefaultrepair", entry.get("isdefaultrepair"));
                        map.put("checkrepairtype", entry.get("checkrepairtype"));
                        map.put("repairillust", entry.getString("repairillust"));
                        map.put("issupportrepair", entry.get("issupportrepair"));
                        map.put("repairpage", entry.get("repairpage"));
                        map.put("community", entry.get("community"));
                        map.put("checkEntryMark", entry.get("rowindex"));
                        list.add(map);
                    }
                    showParameter.setCustomParam("checkitem_param", JSONObject.toJSONString(list));
                    showParameter.setCustomParam("checkitemFormId", checkitemFormId);
                    showParameter.setCustomParam("callmethod", this.getModel().getDataEntity().getString("callmethod"));
                    showParameter.setCustomParam("serviceflowid", this.getModel().getDataEntity().getLong("serviceflowid"));
                    // The ternary maps eas to the eas project form and every other name to nc, and
                    // the next check overrides that for ecc; for example dmw_migratecheckitem_ecc
                    // first gets dmw_migrateproject_nc and then dmw_migrateproject_ecc.
                    String projectFormId = "dmw_migratecheckitem_eas".equals(checkitemFormId) ? "dmw_migrateproject_eas" : "dmw_migrateproject_nc";
                    if("dmw_migratecheckitem_ecc".equals(checkitemFormId))
                        projectFormId = "dmw_migrateproject_ecc";
                    showParameter.setCustomParam("projectFormId", projectFormId);
                    this.getView().showForm(showParameter);
                    break;
                default:
                    break;
            }
        }
    }

    // 微服务配置、服务流程及方案包选择
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The key of the clicked control picks the action; the keys are the ones registered in
        // registerListener.
        String key = ((Control)evt.getSource()).getKey();
        switch (key){
            case "micro":
                openNewPage(CONFIG_CLOSE_CALLBACK,(String) this.getModel().getValue("micro"));
                break;
            case "repairmicro":
                // repairmicro is an entry field, so its value is read from the current row, and
                // closedCallBack writes the result back to the row that is current when the modal
                // dialog closes.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                openNewPage(REPAIR_CONFIG_CLOSE_CALLBACK,(String) this.getModel().getValue("repairmicro",rowIndex));
                break;
            case "serviceflowname_l":
                // serviceflowid is read as a primitive long, and a value above zero means a flow
                // is already chosen; that flow is passed along so the picker can preselect it.
                long flowId = (long)this.getModel().getValue("serviceflowid");
                List<Object> flowIdList = new ArrayList<>(1);
                if(flowId > 0){
                    flowIdList.add(flowId);
                }
                ListShowParameter parameter = FormUtil.getF7PageListShowParameter(this,"isc_service_flow","bos_listf7",
                        SERVICEFLOWNAMECALLBACK, flowIdList, false);
                // The picker lists released and enabled flows, and the or clause adds the
                // currently chosen flow by id so it can still be listed.
                QFilter qFilter = new QFilter("is_released", "=", "1");
                qFilter.and(new QFilter("enable", "=", "1"));
                if(!flowIdList.isEmpty()){
                    qFilter.or(new QFilter("id","in",flowIdList));
                }
                parameter.getListFilterParameter().setFilter(qFilter);
                this.getView().showForm(parameter);
                break;
            case "solutionpackage_l":
                solutionPackageClick();
                break;
            default:
                break;

        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Each branch keys on the changed property name; some are header fields and others are
        // entry fields whose handlers read the current row.
        switch (name) {
            case "isdefaultrepair":
                this.defaultRepairChanged();
                break;
            case "callmethod":
                this.setFieldVisibleByCallMethod();
                break;
            case "issupportrepair":
                // 设置默认的修复方式
                this.setDefaultRepairType();
                break;
            case "varsign":
                // 变量标识选择变量时，将描述、标准带出
                this.setDefaultVarsign();
                break;
            case "mulmigrationobject":
                // 迁移对象多选值变化时，重新设置迁移模块
                this.mulMigrateObjChanged();
                break;
            default:
                break;
        }
    }

    // 关闭回调
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String closeActionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return means the dialog closed without a result, and in that case the micro and
        // repairmicro fields keep their old values.
        switch (closeActionId) {
            case CONFIG_CLOSE_CALLBACK:
                if(returnData != null) {
                    this.getModel().setValue("micro", returnData);
                }
                break;
            case REPAIR_CONFIG_CLOSE_CALLBACK:
                if(returnData != null) {
                    int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                    this.getModel().setValue("repairmicro", returnData,rowIndex);
                }
                break;
            case SERVICEFLOWNAMECALLBACK:
                // serviceFlowCallBack does nothing on an empty selection, so cancelling the picker
                // leaves the chosen flow as it was.
                ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection) returnData;
                serviceFlowCallBack(selectRowColl);
                break;
            case DMW_CLOUD_SOL_CALLBACK:
                cloudSolCallBack(closedCallBackEvent);
                // This refresh of the display copy runs even when the dialog returned nothing, and
                // then it only rewrites the stored name into it.
                this.getModel().setValue("solutionpackage_l",this.getModel().getValue("solutionpackage"));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The repair log form id is derived from this form's entity name, and all log keys for
        // this check item are queried, with -1 passed as the row limit.
        if("checkpair".equals(operateKey)){
            String repairLogFormId = MigrateCheckItemHelper.getRepairLogFormId(this.getModel().getDataEntity().getDataEntityType().getName());
            QFilter logFilter = new QFilter("checkitem", "=", this.getModel().getDataEntity().getPkValue());
            List<Object> logIdList = QueryServiceHelper.queryPrimaryKeys(repairLogFormId, new QFilter[]{logFilter}, "id", -1);
            // More than one log opens a filtered list in a new main tab, exactly one opens that
            // log read-only in a modal dialog, and none shows a tip.
            if (logIdList.size() > 1) {
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId(repairLogFormId);
                parameter.setFormId("bos_list");
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                listFilterParameter.setFilter(logFilter);
                parameter.setListFilterParameter(listFilterParameter);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            } else if (logIdList.size() == 1) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(repairLogFormId);
                parameter.setPkId(logIdList.get(0));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setStatus(OperationStatus.VIEW);

                this.getView().showForm(parameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("暂无修复日志。", "MigrateCheckItemEditPlugin_2", "imsc-dmw-platform", new Object[0]));
            }
        }
    }

    /**
     * 迁移对象多选值变化时，重新设置迁移模块
     */
    private void mulMigrateObjChanged() {
        // A null collection clears the single migration object and leaves the module list
        // untouched.
        DynamicObjectCollection mulMigrateObj = (DynamicObjectCollection)this.getModel().getValue("mulmigrationobject");
        if(mulMigrateObj == null) {
            this.getModel().setValue("migrationobject", null);
            return;
        }
        DynamicObjectCollection mulMigrateModule = (DynamicObjectCollection)this.getModel().getValue("mulmigrationmodule");
        // The module list is cleared and rebuilt from scratch, so modules left over from
        // deselected objects are dropped.
        mulMigrateModule.clear();
        Set<Object> idSet = new HashSet<>(8);
        // The single migrationobject field is filled only when exactly one object is chosen; with
        // several objects it is cleared.
        if(mulMigrateObj.size() == 1) {
            this.getModel().setValue("migrationobject", mulMigrateObj.get(0).get("fbasedataid"));
        }else {
            this.getModel().setValue("migrationobject", null);
        }
        for(DynamicObject migrateObj : mulMigrateObj) {
            // The group of each object's base data is taken as its module, and idSet keeps each
            // group only once; for example objects in groups G1, G1 and G2 give two module rows,
            // G1 and G2.
            DynamicObject group = migrateObj.getDynamicObject("fbasedataid").getDynamicObject("group");
            if(group != null) {
                if(!idSet.contains(group.getPkValue())) {
                    DynamicObject tempModule = new DynamicObject(mulMigrateModule.getDynamicObjectType());
                    tempModule.set("fbasedataid_id", group.getPkValue());
                    tempModule.set("fbasedataid", group);
                    mulMigrateModule.add(tempModule);
                }
                idSet.add(group.getPkValue());
            }
        }
        // The collection was changed directly rather than through setValue, so the view is
        // refreshed explicitly.
        this.getView().updateView("mulmigrationmodule");
    }

    /**
     * 保证只有一个默认修复项
     */
    private void defaultRepairChanged() {
        // Clearing only happens when the current row is switched on; for example with three rows
        // and row 1 checked, rows 0 and 2 are set to false, and unchecking a row changes nothing
        // else.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        boolean value = (boolean) this.getModel().getValue("isdefaultrepair", rowIndex);
        if(value) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            for(int i = 0; i < entryEntity.size(); i++) {
                if(i != rowIndex) {
                    this.getModel().setValue("isdefaultrepair", Boolean.FALSE, i);
                }
            }
        }
    }

    /**
     * The field's current value goes to the dialog as microParam, and callBackParam decides which
     * field closedCallBack fills with the result.
     */
    private void openNewPage(String callBackParam,String microParam){
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(DMW_MICRO_PARAM);
        parameter.setCustomParam("microParam", microParam);
        parameter.setCloseCallBack(new CloseCallBack(this, callBackParam));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * 调用方式变更，指定各个字段的可见性
     */
    private void setFieldVisibleByCallMethod() {
        // Each group of fields is shown only for its own call method, so a null or unknown value
        // hides all four.
        Object callMethod = this.getModel().getValue("callmethod");
        boolean isFlowVisible = "C".equals(callMethod);//C:服务流程
        this.getView().setVisible(isFlowVisible, "serviceflowname_l","solutionpackage_l");

        boolean isPluginVisible = "A".equals(callMethod);//A:插件
        this.getView().setVisible(isPluginVisible,"plugin");

        boolean isServiceVisible = "B".equals(callMethod);//B:微服务
        this.getView().setVisible(isServiceVisible,"micro");
    }

    private void serviceFlowCallBack(ListSelectedRowCollection selectRowColl) {

        // Only the first selected row is used, and the flow name is loaded by primary key to fill
        // the stored name, its display copy and the id together.
        if(!CollectionUtils.isEmpty(selectRowColl)){
            ListSelectedRow listSelectedRow = selectRowColl.get(0);
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "isc_service_flow", "name");
            String flowName = scheme.getString("name");
            this.getModel().setValue("serviceflowname",flowName);
            this.getModel().setValue("serviceflowname_l",flowName);
            this.getModel().setValue("serviceflowid",primaryKeyValue);
        }
    }

    /**
     * 设置默认的修复方式
     */
    private void setDefaultRepairType() {
        // A repair method is filled in only when support is switched on and no method is set yet;
        // switching support off leaves the existing method as it is.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        boolean value = (boolean) this.getModel().getValue("issupportrepair",rowIndex);
        String repairValue = (String) this.getModel().getValue("repairmethod",rowIndex);
        if(value && StringUtils.isEmpty(repairValue)){
            this.getModel().setValue("repairmethod","B",rowIndex);
        }
    }

    /**
     * 变量标识选择变量时，将描述、标准带出
     */
    private void setDefaultVarsign() {
        // varsign lives in the parameter entry, so its current row is used; clearing the variable
        // leaves the copied description and standard in place.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("paramentry");
        DynamicObject value = (DynamicObject) this.getModel().getValue("varsign", rowIndex);
        if(value != null) {
            ILocaleString description = value.getLocaleString("description");
            ILocaleString paramstandard = value.getLocaleString("paramstandard");
            this.getModel().setValue("paramstandard", paramstandard, rowIndex);
            this.getModel().setValue("vardescription", description, rowIndex);
        }
    }

    private void solutionPackageClick() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("dmw_cloud_solution");
        // The current solution package id is passed as schemeid so the dialog can start from the
        // current choice.
        p.setCustomParam("schemeid", this.getModel().getValue("solutionpackageid"));
        p.setCloseCallBack(new CloseCallBack(this,DMW_CLOUD_SOL_CALLBACK ));
        p.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(p);
    }

    private void cloudSolCallBack(ClosedCallBackEvent event) {
        // The dialog returns a map with name, number and schemeid, and all three are stored
        // together; a null return, when the dialog is closed without a choice, changes nothing.
        java.util.Map<String,Object> row = (java.util.Map<String,Object>)event.getReturnData();
        if (row != null) {
            this.getModel().setValue("solutionpackage", row.get("name"));
            this.getModel().setValue("solutionpackagenum", row.get("number"));
            this.getModel().setValue("solutionpackageid", row.get("schemeid"));
        }
    }
}
