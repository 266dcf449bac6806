/*
 * Lets the user pick a company and writes it into the orgunitid field of a batch of records of a
 * report form. Both the org picker and the OK handler read that form's id from the "reportformid"
 * custom parameter. The picker only offers orgs the current user holds a given permission for on
 * that form. On OK, the records whose ids came in "modifyIds" are loaded, given the chosen org,
 * saved, and "success" is returned to the parent before the dialog closes.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtils;

public class ModifyReportOrgFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("orgunitid");
        // Registering this plugin as the F7 listener is what lets beforeF7Select narrow the org
        // list before the picker opens.
        basedataEdit.addBeforeF7SelectListener(this);
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if (StringUtils.equals(key, "orgunitid")) {
            long curUserId = UserServiceHelper.getCurrentUserId();
            String formId=CommonUtils.getStringCustomParamValue(this.getView(),"reportformid");
            // Checks the permission item with this fixed id under app "dmw" on the report form, so
            // the allowed orgs depend on which form the caller passed.
            HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getAllPermOrgs(curUserId, "dmw", formId, "47150e89000000ac");
            List<Long> orgList = new ArrayList<>(16);
            // Without all-org permission only the granted orgs are offered; with it, every primary
            // key of bos_org is queried with no filter and each is parsed to Long through its
            // string form.
            if (!userHasPermOrgs.hasAllOrgPerm()) {
                orgList.addAll(userHasPermOrgs.getHasPermOrgs());
            } else {
                List<Object> idList = QueryServiceHelper.queryPrimaryKeys("bos_org", null, null, -1);
                orgList = idList.stream().map(o -> Long.parseLong(String.valueOf(o))).collect(Collectors.toList());
            }
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            // Sets the picker's list filter to an id-in filter over the collected orgs.
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgList));
        }
    }
    
    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();
        String itemKey = source.getKey();
        if ("btnok".equals(itemKey)) {
            Object orgValue=this.getView().getModel().getValue("orgunitid");
            // An empty org shows a tip and leaves the dialog open so the user can choose again.
            if(orgValue==null){
                this.getView().showTipNotification(ResManager.loadKDString("报表所属公司不能为空。", "ModifyReportOrgFormPlugin_0",
                    "imsc-dmw-platform", new Object[0]));
                return;
            }
            FormShowParameter fsp = this.getView().getFormShowParameter();
            JSONArray modifyIdArray= (JSONArray)fsp.getCustomParam("modifyIds");
            String formId=CommonUtils.getStringCustomParamValue(this.getView(),"reportformid");
            // If "modifyIds" is missing or empty, or the form id is blank, nothing is saved and
            // the dialog stays open with no message.
            if(modifyIdArray!=null && !modifyIdArray.isEmpty() && StringUtils.isNotEmpty(formId)){
                // Collecting into a Set drops duplicate ids; each element is parsed from its
                // toString, so a non-numeric entry throws NumberFormatException.
                Set<Long> modifyIdSet=modifyIdArray.stream().map(o->Long.parseLong(o.toString())).collect(Collectors.toSet());
                QFilter idFilter=new QFilter("id","in",modifyIdSet);
                // Only the orgunitid field is loaded, because the loop below changes nothing else.
                DynamicObject[] dynObjs = BusinessDataServiceHelper.load(formId,"orgunitid",idFilter.toArray());
                for(DynamicObject dynObj:dynObjs){
                    dynObj.set("orgunitid",orgValue);
                }
                SaveServiceHelper.update(dynObjs);
                // The parent gets "success" before close so its close callback can tell a save
                // from a cancel.
                this.getView().returnDataToParent("success");
                this.getView().close();
            }
        }
        
    }
    
    
}
