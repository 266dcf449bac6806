/*
 * Opens the migration user guide for the project behind a repair log row when that row's project
 * number link is clicked. The row id is used to query the log's migrateproject field. The guide
 * form is chosen from the list's bill form id, and the guide opens in a new main tab with that
 * project id.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.imbd.formplugin.tpl.ImbdBdTplListPlugin;

public class MigrateRepairLogListPlugin extends ImbdBdTplListPlugin {
    
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        String fieldName = args.getFieldName();
        // Joins to "migrateproject_number", the list column holding the project number.
        String fieldKey = String.join("_", "migrateproject", "number");
        if (fieldKey.equals(fieldName)) {
            // Cancels the default link so only the guide opens.
            args.setCancel(true);
            BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
            Object primaryKeyValue = currentRow.getPrimaryKeyValue();
            QFilter qFilter = new QFilter("id", "=", primaryKeyValue);
            // Loads just the migrateproject field of this log. The result is used directly, so the
            // log row must exist.
            DynamicObject migrateProject = QueryServiceHelper.queryOne(this.getBillFormId(), "migrateproject", qFilter.toArray());
            Object projectId = migrateProject.get("migrateproject");
            FormShowParameter parameter = new FormShowParameter();
            
            parameter.setFormId(this.getUserGuideFormId());
            parameter.setFormId(this.getUserGuideFormId());
            // Opens the guide under a fixed permission item id.
            parameter.setPermissionItemId("47150e89000000ac");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCustomParam("openPageForm", this.getUserGuideFormId());
            parameter.setCustomParam("projectid", projectId);
            if (this.getView() != null) {
                // The page id is the project id followed by the parent page id, e.g. 100 and "P1"
                // give "100P1".
                parameter.setPageId(projectId + this.getView().getFormShowParameter().getParentPageId());
                this.getView().showForm(parameter);
            }

        }

    }

    private String getBillFormId() {
        return this.getListView().getBillFormId();
    }

    /**
     * Maps dmw_migraterepairlog_eas, _nc and _ecc to dmw_migrateuserguide_eas, _nc and _ecc. Any
     * other list form keeps dmw_migrateuserguide.
     */
    private String getUserGuideFormId() {
        String formId = this.getListView().getBillFormId();
        String userGuideFormId = "dmw_migrateuserguide";
        switch (formId) {
            case "dmw_migraterepairlog_eas":
                userGuideFormId = "dmw_migrateuserguide_eas";
                break;
            case "dmw_migraterepairlog_nc":
                userGuideFormId = "dmw_migrateuserguide_nc";
                break;
            case "dmw_migraterepairlog_ecc":
                userGuideFormId = "dmw_migrateuserguide_ecc";
        }

        return userGuideFormId;
    }
}
