/*
 * Edit form for a general data mapping table. propertyChanged keeps "orgmark" equal to the number
 * of the single selected org and clears it otherwise. Unlike the account and cash forms, it does
 * not reset entry mappings. beforeF7Select prepares only the "orgentry" picker: it passes the id
 * of an integration database link and attaches a list plugin that narrows the choices.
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
 * desc:资料映射表编辑页面
 */

@SuppressWarnings("AlibabaAvoidManuallyCreateThread")
public class ConvGeneralMapEditPlugin extends AbstractImbdBdEditPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Both "org" and "orgentry" are registered, but beforeF7Select adds the link filter only
        // for "orgentry", so the "org" picker opens unchanged.
        FormUtil.addF7Listener(this, new String[]{"org", "orgentry"});
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("org".equals(name)) {
            DynamicObjectCollection newValue = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            // With exactly one selected org, "orgmark" gets its number; with zero orgs or with two
            // or more, it is set to null.
            if (newValue.size() == 1) {
                DynamicObject easOrg = newValue.get(0).getDynamicObject("fbasedataid");
                this.getModel().setValue("orgmark", easOrg.get("number"));
            } else {
                this.getModel().setValue("orgmark", null);
            }
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("orgentry".equals(name)) {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("number", "=", "IMSC_EAS_MIGRATE");
            // Looks up the link numbered "IMSC_EAS_MIGRATE" and passes its id to the picker as
            // "linkId" for the attached list plugin to read.
            DynamicObject iscLink = QueryServiceHelper.queryOne("isc_database_link", "id,number", qFilter.toArray());
            long linkId = iscLink.getLong("id");
            formShowParameter.setCustomParam("linkId", linkId);
            formShowParameter.addCustPlugin("kd.imsc.dmw.plugin.formplugin.eas.DmwEasOrgRangeListPlugin");
        }
    }
}
