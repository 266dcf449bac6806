/*
 * Edit form for an account mapping table, kept in step with its "entryentity" grid.
 * propertyChanged reacts to three fields: choosing a source auxiliary item clears that row's
 * target values, changing the org list recomputes "orgmark" and clears every row's mapping, and
 * changing the target auxiliary item sets or clears that row's code and mapping. beforeF7Select
 * prepares the org picker by passing the id of an integration database link and attaching a list
 * plugin that narrows the choices.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.imbd.common.utils.FormUtil;
import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

/**
 * desc:科目映射表编辑页面
 */

@SuppressWarnings("AlibabaAvoidManuallyCreateThread")
public class ConvAccountMapEditPlugin extends AbstractImbdBdEditPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Only "org" is registered, so beforeF7Select is called only for that field.
        FormUtil.addF7Listener(this, new String[]{"org"});
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read; the row index below comes from the same
        // entry.
        Object newValue = e.getChangeSet()[0].getNewValue();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        switch (name) {
            case "srcasst":
                int row = e.getChangeSet()[0].getRowIndex();
                //选择源辅助资料时清空目标值，清空源辅助资料时清空映射
                if (newValue != null) {
                    // Selecting a source item blanks the target value and name, so an old target
                    // cannot stay paired with a new source.
                    entryEntity.get(row).set("tarasstval", null);
                    entryEntity.get(row).set("tarasstname", null);
                } else {
                    entryEntity.get(row).set("mapping", null);

                }
                // The rows are changed directly on the DynamicObjects rather than through the
                // model, so the grid is refreshed explicitly to show the new cell values.
                this.getView().updateView("entryentity");
                break;
            case "org":
                // "org" holds several values; with exactly one org, "orgmark" gets its number, and
                // with none or two or more, it is cleared.
                DynamicObjectCollection newEasOrg = (DynamicObjectCollection) newValue;
                if (newEasOrg.size() == 1) {
                    DynamicObject easOrg = newEasOrg.get(0).getDynamicObject("fbasedataid");
                    this.getModel().setValue("orgmark", easOrg.get("number"));
                } else {
                    this.getModel().setValue("orgmark", null);
                }
                // Any org change clears every row's mapping, because mappings made under the
                // previous org selection are no longer valid.
                for (DynamicObject item : entryEntity) {
                    item.set("mapping", null);
                }
                this.getView().updateView("entryentity");
                break;
            case "tarasst":
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                //清空目标辅助资料时，同时清空编码和映射
                DynamicObject newTarAsst = (DynamicObject) newValue;
                if (newTarAsst != null) {
                    entryEntity.get(rowIndex).set("tarasstnum", newTarAsst.get("number"));
                } else {
                    // Clearing the target stores an empty string, not null, in "tarasstnum".
                    entryEntity.get(rowIndex).set("tarasstnum", "");
                    entryEntity.get(rowIndex).set("mapping", null);
                }
                this.getView().updateView("entryentity");
                break;
            default:
                break;
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("org".equals(name)) {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("number", "=", "IMSC_EAS_MIGRATE");
            // Looks up the link whose number is "IMSC_EAS_MIGRATE"; its id travels to the picker
            // as the custom parameter "linkId".
            DynamicObject iscLink = QueryServiceHelper.queryOne("isc_database_link", "id,number", qFilter.toArray());
            long linkId = iscLink.getLong("id");
            formShowParameter.setCustomParam("linkId", linkId);
            // The plugin is added by its fully qualified class name, so renaming that class
            // requires changing this string.
            formShowParameter.addCustPlugin("kd.imsc.dmw.plugin.formplugin.eas.DmwEasOrgRangeListPlugin");
        }
    }
}
