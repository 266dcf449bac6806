/*
 * Builds the preset migration scheme page for one source system, with a model tab and a scheme tab
 * switched by two styled header flexes. On creation it queries the enabled domain and module rows
 * and lists each domain as a row of the "filedcardentry" card entry. For the selected domain it
 * fills three column flexes with embedded "dmw_module_card" forms, one per module. Clicking a
 * domain row restyles the rows, queries again and rebuilds the columns. The keys of each column's
 * added panels are kept as JSON lists in the page cache, so every rebuild can first delete the
 * panels of the previous build.
 */
package kd.imsc.dmw.plugin.formplugin.migwizard;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.helper.ShowFormHelper;
import kd.imsc.dmw.helper.migwizard.MigrationWizardHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtils;
import kd.imsc.dmw.utils.StyleUtils;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

public class MigrationPresetSchemePlugin extends ImbdDymicTplEditPlugin implements RowClickEventListener {

    /**
     * Page cache keys that hold the JSON list of panel keys added to the first, second and third
     * column.
     */
    private static final String TARGET_KEYS_ONE = "targetKeysOne";
    private static final String TARGET_KEYS_TWO = "targetKeysTwo";
    private static final String TARGET_KEYS_THREE = "targetKeysThree";
    /**
     * Keys of the map returned by getMigObjModule: FIELD holds the domain list and MODULE holds
     * the map from domain id to its modules.
     */
    private static final String MODULE = "module";
    private static final String FIELD = "field";

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        addClickListeners("migmodelflex", "migschemeflex", "migmodellabel", "migschemelabel");
        // Row clicks on the domain card entry are routed to entryRowClick.
        EntryGrid fieldCardEntries = getView().getControl("filedcardentry");
        fieldCardEntries.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        String system = (String) getView().getFormShowParameter().getCustomParam("sourcesystem");
        Map<String, Object> fieldModuleMap = getMigObjModule(system);
        // Row 0 is selected on creation, which matches the highlight that afterBindData applies
        // with switchCardFlex(0).
        createDomainAndModule(fieldModuleMap, 0);
    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        switchFlexStyle("migmodelflex");
        switchCardFlex(0);
        Map<String, String[]> tagMap = new HashMap<>(8);
        // Each source system maps to its own scheme label key, and the map is passed to the
        // helper's visibility handling.
        tagMap.put("EAS", new String[]{"easschemelabel"});
        tagMap.put("NC", new String[]{"ncschemelabel"});
        tagMap.put("ECC", new String[]{"eccschemelabel"});
        MigrationWizardHelper.controlDisplayAndHide(getView(), tagMap);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        Tab tab = getControl("tabap");
        switch (key) {
            case "migmodelflex":
            // The flex and its label share a case, so clicking either one switches the header
            // style and the active tab.
            case "migmodellabel": {
                switchFlexStyle("migmodelflex");
                tab.activeTab("migrationmodel");
                break;
            }
            case "migschemeflex":
            case "migschemelabel": {
                switchFlexStyle("migschemeflex");
                tab.activeTab("migrationscheme");
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {

        RowClickEventListener.super.entryRowClick(evt);
        CardEntry cardEntry = (CardEntry) evt.getSource();
        int row = evt.getRow();
        // Only the domain card entry is handled; the table is queried again on every click, and
        // the clicked row becomes the selection for the rebuild.
        if ("filedcardentry".equals(cardEntry.getKey())) {
            switchCardFlex(row);
            String system = (String) getView().getFormShowParameter().getCustomParam("sourcesystem");
            Map<String, Object> fieldModuleMap = getMigObjModule(system);
            createDomainAndModule(fieldModuleMap, row);
        }
    }

    private void switchCardFlex(int row) {

        DynamicObjectCollection cardEntryEntities = getModel().getEntryEntity("filedcardentry");
        // The clicked row gets the blue colour pair on both its flex and its name, and every other
        // row gets the white and grey pair, so one row looks selected when row is in range.
        for (int i = 0; i < cardEntryEntities.size(); i++) {
            if (i != row) {
                StyleUtils.setCardRowStyle(getView(), "filedcardentry", i, "cardentryflex", "#FFFFFF", "#666666");
                StyleUtils.setCardRowStyle(getView(), "filedcardentry", i, "modename", "#FFFFFF", "#666666");
            } else {
                StyleUtils.setCardRowStyle(getView(), "filedcardentry", i, "cardentryflex", "#F2F6FF", "#5582F3");
                StyleUtils.setCardRowStyle(getView(), "filedcardentry", i, "modename", "#F2F6FF", "#5582F3");
            }
        }
    }

    private void switchFlexStyle(String mode) {

        // Any mode other than "migmodelflex" highlights the scheme header instead.
        if ("migmodelflex".equals(mode)) {
            StyleUtils.setContainerStyle(getView(), "migmodelflex", "", "#5582F3", "#FFFFFF");
            StyleUtils.setContainerStyle(getView(), "migschemeflex", "", "#FFFFFF", "#666666");
        } else {
            StyleUtils.setContainerStyle(getView(), "migmodelflex", "", "#FFFFFF", "#666666");
            StyleUtils.setContainerStyle(getView(), "migschemeflex", "", "#5582F3", "#FFFFFF");
        }
    }

    private Map<String, Object> getMigObjModule(String system) {

        String tableName = "";
        // Each of the three supported source systems reads from its own module table.
        switch (system) {
            case "EAS":
                tableName = "dmw_migratemodule_eas";
                break;
            case "NC":
                tableName = "dmw_migratemodule_nc";
                break;
            case "ECC":
                tableName = "dmw_migratemodule_ecc";
                break;
            default:
                break;
        }
        // Only enabled rows are fetched, ordered by type and then sortnum, so every "A" domain row
        // arrives before any "B" module row and each domain's list exists before its modules are
        // attached.
        QFilter qFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection fieldAndModuleArray = QueryServiceHelper.query(tableName,
                "id,number,name,parent,parent.id,type,sortnum,issupportinit,issupportall",
                qFilter.toArray(), "type,sortnum");
        List<DynamicObject> fieldList = new ArrayList<>(8);
        Map<Long, List<DynamicObject>> fieldModuleMap = new HashMap<>(8);
        // type "A" rows are domains, type "B" rows are modules attached to their parent domain
        for (DynamicObject fieldAndModule : fieldAndModuleArray) {
            Long id = fieldAndModule.getLong("id");
            String type = fieldAndModule.getString("type");
            if ("B".equals(type)) {
                Long parentId = fieldAndModule.getLong("parent.id");
                // A module whose parent is not an enabled domain finds no list and is dropped.
                List<DynamicObject> moduleList = fieldModuleMap.get(parentId);
                if (moduleList != null) {
                    moduleList.add(fieldAndModule);
                    fieldModuleMap.put(parentId, moduleList);
                }
            } else if ("A".equals(type)) {
                // Every domain gets a map entry, possibly an empty list, so a later lookup by
                // domain id returns a list.
                List<DynamicObject> moduleList = fieldModuleMap.containsKey(id) ? fieldModuleMap.get(id) : new ArrayList<>(8);
                fieldList.add(fieldAndModule);
                fieldModuleMap.put(id, moduleList);
            }
        }
        Map<String, Object> map = new HashMap<>(2);
        map.put(FIELD, fieldList);
        map.put(MODULE, fieldModuleMap);
        return map;
    }

    private void createDomainAndModule(Map<String, Object> fieldModuleMap, int selectRow) {

        DynamicObjectCollection fieldCardEntries = getModel().getEntryEntity("filedcardentry");
        // Clearing first makes each rebuild renumber the domains from seq 1 in query order.
        fieldCardEntries.clear();
        Map<Long, List<DynamicObject>> moduleMap = (Map<Long, List<DynamicObject>>) fieldModuleMap.get(MODULE);
        List<DynamicObject> fieldList = (List<DynamicObject>) fieldModuleMap.get(FIELD);
        int index = 0;
        for (DynamicObject field : fieldList) {
            // Null domains are skipped without advancing index, so selectRow counts listed rows
            // only; with selectRow 1 the modules of the second listed domain are built, and a row
            // past the end builds none.
            if (CommonUtils.isNull(field)) {
                continue;
            }
            long fieldId = field.getLong("id");
            DynamicObject fieldEntry = fieldCardEntries.addNew();
            fieldEntry.set("id", fieldId);
            fieldEntry.set("seq", index + 1);
            fieldEntry.set("modename", field.getString("name"));
            if (index == selectRow) {
                // All three columns use the same module list; the two boolean flags decide whether
                // each card shows the name, init support or full support.
                createModule(moduleMap.get(fieldId), "onecolumnflex", TARGET_KEYS_ONE, "imsc_module_column_one", false, false);
                createModule(moduleMap.get(fieldId), "twocolumnflex", TARGET_KEYS_TWO, "imsc_module_column_two", true, false);
                createModule(moduleMap.get(fieldId), "threecolumnflex", TARGET_KEYS_THREE, "imsc_module_column_three", false, true);
            }
            index++;
        }
    }

    private void createModule(List<DynamicObject> moduleList, String parentFlex, String targetKeyCache, String addFlex, boolean isSupportInit, boolean isSupportAll) {

        int count = 0;
        Container schemeContainer = getView().getControl(parentFlex);
        // Old panels are removed and the cache key reset before new keys are recorded; otherwise
        // the cached list would keep growing with keys that were already deleted.
        deleteFlexCache(schemeContainer, targetKeyCache);
        String targetKey;
        List<Map<String, Object>> maps = new ArrayList<>(8);
        for (DynamicObject module : moduleList) {
            ++count;
            // Keys count from 1 in each call, giving "imsc_module_column_two1" and
            // "imsc_module_column_two2" for two modules, so a rebuild reuses the same keys after
            // deleting them.
            targetKey = addFlex + count;
            buildFlexCache(targetKey, targetKeyCache);
            FlexPanelAp panelAp = createFlexPanelAp(targetKey, parentFlex);
            maps.add(panelAp.createControl());
            Map<String, Object> customParams = new HashMap<>(2);
            // isSupportInit is tested first, so passing both flags true would send only the
            // "issupportinit" value; with neither flag set, the module name is passed instead.
            if (isSupportInit) {
                customParams.put("isSupportInitAll", module.getBoolean("issupportinit") ? "yes" : "no");
            } else if (isSupportAll) {
                customParams.put("isSupportInitAll", module.getBoolean("issupportall") ? "yes" : "no");
            } else {
                customParams.put("modulename", module.getString("name"));
            }
            // The card form is shown inside the container whose key is the new panel's key.
            FormShowParameter formShowParameter = ShowFormHelper.showFrom("dmw_module_card", targetKey,
                    ShowType.InContainer, customParams);
            getView().showForm(formShowParameter);
        }
        // All new panels are added in one call after the loop, and then the "rightflex" view is
        // updated.
        schemeContainer.addControls(maps);
        getView().updateView("rightflex");
    }

    private void buildFlexCache(String targetKey, String targetKeyCache) {

        String targetKeys = getView().getPageCache().get(targetKeyCache);
        // Each call reads, appends to and rewrites the cached JSON list, so after two modules the
        // column's cache holds both keys in order.
        List<String> targetKeyList = StringUtils.isBlank(targetKeys) ? new ArrayList<>(8) : JSON.parseObject(targetKeys, List.class);
        targetKeyList.add(targetKey);
        getView().getPageCache().put(targetKeyCache, JSON.toJSONString(targetKeyList));
    }

    private void deleteFlexCache(Container container, String targetKeyCache) {

        String targetKeys = getView().getPageCache().get(targetKeyCache);
        // A blank cache, for example after the reset to "", deletes nothing.
        String[] targetKeyArray = (StringUtils.isBlank(targetKeys) ? new String[0] : JSON.parseObject(targetKeys, String[].class));
        container.deleteControls(targetKeyArray);
        getView().getPageCache().put(targetKeyCache, "");
    }

    private FlexPanelAp createFlexPanelAp(String key, String parentKey) {

        // Panels are fixed-size with no grow or shrink, cannot be collapsed, and have a 1px solid
        // border on all four sides.
        FlexPanelAp flexPanel = new FlexPanelAp();
        flexPanel.setParentId(parentKey);
        flexPanel.setCollapsible(false);
        flexPanel.setShrink(0);
        flexPanel.setGrow(0);
        flexPanel.setKey(key);
        Style style = new Style();
        Border border = new Border();
        border.setBottom("1px_solid_#d9d9d9");
        border.setTop("1px_solid_#d9d9d9");
        border.setLeft("1px_solid_#d9d9d9");
        border.setRight("1px_solid_#d9d9d9");
        style.setBorder(border);
        flexPanel.setStyle(style);
        return flexPanel;
    }
}
