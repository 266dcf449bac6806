/*
 * Shows the repair methods for a check item as a grid and returns the one the user picks. The rows
 * come from the "checkItemEntries" map, where each key becomes the row's repair ids and each value
 * supplies the name and other attributes. After binding, the row whose name equals the
 * "repairillust" parameter is selected. On OK the first selected row's values go back to the
 * parent as a map.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * @title: RepairMethodEditPlugin
 * @description: 显示修复方法列表的插件
 */
public class RepairMethodEditPlugin extends ImbdDymicTplEditPlugin {
    
    private static final String REPAIR_METHOD_ENTRYENTITY = "repairmethodentryentity";
    private static final String BTN_OK = "btnok";
    private static final String NAME="name";
    
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Requires "checkItemEntries" as a map from repair ids to attribute maps; rows are added
        // in the map's iteration order.
        Map<Object, Map<String, Object>> repairMethod = (Map<Object, Map<String, Object>>) formShowParameter.getCustomParam("checkItemEntries");
        DynamicObjectCollection repairEntryEntity = this.getModel().getEntryEntity(REPAIR_METHOD_ENTRYENTITY);
        for (Map.Entry<Object, Map<String, Object>> entry : repairMethod.entrySet()) {
            DynamicObject repairEntry = repairEntryEntity.addNew();
            repairEntry.set("repairids", entry.getKey());
            Map<String, Object> map = entry.getValue();
            // The grid's name column holds the repair description from "repairillust", and
            // afterBindData matches on it.
            String name = (String) map.get("repairillust");
            repairEntry.set(NAME, name);
            repairEntry.set("issupportrepair", map.get("issupportrepair"));
            repairEntry.set("community", map.get("community"));
            repairEntry.set("repairpage", map.get("repairpage"));
        }
    }
    
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection repairEntryEntity = this.getModel().getEntryEntity(REPAIR_METHOD_ENTRYENTITY);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String nowRepairIllust=(String)formShowParameter.getCustomParam("repairillust");
        //获取点击父节点的修复方法进行定位及标注(通过名称查询)
        EntryGrid entryGrid = this.getControl(REPAIR_METHOD_ENTRYENTITY);
        // Row 0 is selected first as a default; the loop then calls selectRows for every row whose
        // name equals the passed "repairillust". Example: names [A, B, C] with "repairillust" B
        // leads to selectRows(0) and then selectRows(1).
        entryGrid.selectRows(0);
        for(int i=0;i<repairEntryEntity.size();i++){
            DynamicObject entry=repairEntryEntity.get(i);
            String name=(String)entry.get(NAME);
            // Every row needs a non-null name, because equals is called on it.
            if(name.equals(nowRepairIllust)){
                entryGrid.selectRows(i);
            }
        }
    }
    
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals(BTN_OK)) {
            EntryGrid entryGrids = this.getControl(REPAIR_METHOD_ENTRYENTITY);
            int[] selectRows = entryGrids.getSelectRows();
            DynamicObjectCollection repairEntryEntity = this.getModel().getEntryEntity(REPAIR_METHOD_ENTRYENTITY);
            // With no row selected the user gets a tip and the dialog stays open.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择修复逻辑说明", "RepairMethodEditPlugin_0", "imsc-dmw-platform", new Object[0]));
               
            } else if (!CommonUtils.isNull(repairEntryEntity)) {
                Map<String, Object> map = new HashMap<>(2);
                // Only the first selected row is returned, even when several are selected.
                map.put("repairillust", repairEntryEntity.get(selectRows[0]).getString(NAME));
                map.put("repairids", repairEntryEntity.get(selectRows[0]).get("repairids"));
                map.put("issupportrepair", repairEntryEntity.get(selectRows[0]).get("issupportrepair"));
                map.put("community", repairEntryEntity.get(selectRows[0]).getString("community"));
                map.put("repairpage", repairEntryEntity.get(selectRows[0]).get("repairpage"));
                this.getView().returnDataToParent(map);
                this.getView().close();
            }else{
                this.getView().close();
            }
        }
    }
}
