/*
 * Drives the edit form of a migration module record. It keeps sortnum one past the highest stored
 * sortnum among the record's siblings, copies the chosen bizapp's number and name into the record,
 * and keeps the relymodule picker from offering the record itself. The framework calls
 * registerListener first, which hooks this class up as the F7 listener for relymodule.
 * afterCreateNewData, afterCopyData and changes to parent or type all lead to initSortNum, while a
 * bizapp change runs bizAppChanged. All state lives in the form model; the class holds no fields.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.imbd.common.utils.FormUtil;
import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

public class MigrateModuleEditPlugin extends AbstractImbdBdEditPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this instance is what makes beforeF7Select fire for relymodule; without it
        // the self-exclusion filter is never applied.
        FormUtil.addF7Listener(this, new String[]{"relymodule"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initSortNum();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied record arrives with the source's sortnum, so it is recomputed to land after the
        // existing siblings.
        initSortNum();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            // A change of parent or type moves the record into a different sibling group, so its
            // position is recomputed against that group.
            case "parent":
            case "type":
                initSortNum();
                break;
            case "bizapp":
                bizAppChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        String name = beforeF7SelectEvent.getProperty().getName();
        if("relymodule".equals(name)){
            //不能选自己
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            // A new, unsaved record has no positive id yet, so there is nothing to exclude and the
            // list is left unfiltered.
            if(pkValue != null && Long.parseLong(pkValue.toString()) > 0){
                QFilter qFilter = new QFilter("id", "!=", pkValue);
                formShowParameter.getListFilterParameter().setFilter(qFilter);
            }
        }
    }

    /**
     * Sets sortnum to the largest stored sortnum in the record's group plus one, or 1 when no
     * group applies or the group has no rows. Type "A" records form one group; type "B" records
     * are grouped by parent. A "B" record with no parent, or any other type, gets 1. The query
     * runs only for the three dmw_migratemodule_* form ids and fetches just the top row by sortnum
     * desc; e.g. stored values 1, 2 and 5 give 6.
     */
    private void initSortNum() {
        int sortNum = 1;
        String type = (String)this.getModel().getValue("type");
        QFilter typeFilter = null;
        if ("A".equals(type)) {
            typeFilter = new QFilter("type", "=", "A");
        } else if ("B".equals(type)) {
            DynamicObject parent = (DynamicObject)this.getModel().getValue("parent");
            if (parent != null) {
                typeFilter = new QFilter("type", "=", "B");
                typeFilter.and("parent", "=", parent.getPkValue());
            }
        }

        String billFormId = this.getModel().getDataEntity().getDataEntityType().getName();
        DynamicObjectCollection query;
        switch (billFormId) {
            case "dmw_migratemodule_eas":
            case "dmw_migratemodule_nc":
            case "dmw_migratemodule_ecc":
                if (typeFilter != null) {
                    query = QueryServiceHelper.query(billFormId, "sortnum", typeFilter.toArray(), "sortnum desc", 1);
                    if (!CommonUtils.isNull(query)) {
                        sortNum = query.get(0).getInt("sortnum") + 1;
                    }
                }
                break;
            default:
                break;
        }

        // Written on every path, so the field falls back to 1 whenever no group or query applies.
        this.getModel().setValue("sortnum", sortNum);
    }

    /**
     * Mirrors the selected bizapp's number and name into the record's own number and name;
     * clearing bizapp sets both to null.
     */
    private void bizAppChanged() {
        DynamicObject bizAppDynObj = (DynamicObject)this.getModel().getValue("bizapp");
        String number = null;
        String name = null;
        if (bizAppDynObj != null) {
            number = bizAppDynObj.getString("number");
            name = bizAppDynObj.getString("name");
        }
        this.getModel().setValue("number", number);
        this.getModel().setValue("name", name);
    }

}
