/*
 * Edit form for a cash mapping table whose "propertyChanged" keeps "orgmark" and the "entryentity"
 * grid consistent. Changing the org list recomputes "orgmark" and clears every row's mapping, and
 * changing a row's target auxiliary item sets or clears that row's code and mapping.
 * registerListener only defers to the base class.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

/**
 * desc:编辑页面
 */
@SuppressWarnings("AlibabaAvoidManuallyCreateThread")
public class ConvCashMapEditPlugin extends AbstractImbdBdEditPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if ("org".equals(name)) {
            // Only the first change entry is read. "orgmark" is set only when exactly one org is
            // chosen and is cleared for zero or several orgs.
            DynamicObjectCollection newValue = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            if (newValue.size() == 1) {
                DynamicObject easOrg = newValue.get(0).getDynamicObject("fbasedataid");
                this.getModel().setValue("orgmark", easOrg.get("number"));
            } else {
                this.getModel().setValue("orgmark", null);
            }
            // Every row's mapping is cleared on any org change, and the grid is then refreshed
            // because the rows were changed directly.
            for (DynamicObject item : entryEntity) {
                item.set("mapping", null);
            }
            this.getView().updateView("entryentity");
        } else if ("tarasst".equals(name)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            //清空目标辅助资料时，同时清空编码和映射
            DynamicObject newTarAsst = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newTarAsst != null) {
                // A chosen target copies its "number" into "tarasstnum"; clearing it stores an
                // empty string and clears the mapping of that row only.
                entryEntity.get(rowIndex).set("tarasstnum", newTarAsst.get("number"));
            } else {
                entryEntity.get(rowIndex).set("tarasstnum", "");
                entryEntity.get(rowIndex).set("mapping", null);
            }
            this.getView().updateView("entryentity");
        }
    }


}
