/*
 * Lets the user pick check-item parameters from a list built from the caller's input. On bind it
 * reads checkItemParam (check item id mapped to a map keyed by var sign number) and guideForm,
 * then loads the matching check items. For each requested field found in an item's paramentry, it
 * records the var sign name and the ids of the items using it. That var-to-ids map is stored as
 * JSON in the page cache, and one entry row is shown per var sign. On btnok the selected rows are
 * turned into a map of check item id to prefixed var numbers, returned to the parent, and the page
 * closes.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideProjectHelper;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

import org.apache.commons.collections.MapUtils;

/**
 * 方案回退移除检查项参数 表单插件
 */
public class RevertCheckParamFormPlugin extends ImbdDymicTplEditPlugin {

    /**
     * Page cache key; both afterBindData and click use the same literal "pageCacheRevert".
     */
    public static final String PAGE_CACHE_REVERT = "pageCacheRevert";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is handled in click below.
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<Object, Map<String, Object>> checkItemMaps = (Map) this.getView().getFormShowParameter().getCustomParam("checkItemParam");
        String guideForm = (String) this.getView().getFormShowParameter().getCustomParam("guideForm");
        if (MapUtils.isNotEmpty(checkItemMaps)) {
            // Keys are converted through toString, so string or numeric ids both work, e.g. "123"
            // becomes 123L.
            Set<Long> checkIdSet = checkItemMaps.keySet().stream().map(n -> Long.valueOf(n.toString())).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("id", "in", checkIdSet);
            // The helper derives the check item form from the guide form.
            String checkForm = MigrateUserGuideProjectHelper.getCheckItemFormIdByUserGuide(guideForm);
            Map<Object, DynamicObject> checkFormMap = BusinessDataServiceHelper.loadFromCache(checkForm, qFilter.toArray());
            Collection<DynamicObject> values = checkFormMap.values();
            Map<String, List<Object>> map = new HashMap(16);
            Map<String, String> varMap = new HashMap(16);

            for (DynamicObject checkItem : values) {
                // Compares keys and pk values as strings, so a String key "123" matches a Long pk
                // 123. Items with no entry, or an empty one, are skipped.
                Map<String, Object> fieldMaps = checkItemMaps.entrySet().stream().filter(n -> String.valueOf(n.getKey()).equals(String.valueOf(checkItem.getPkValue()))).map(Map.Entry::getValue).findFirst().orElse(null);
                DynamicObjectCollection paramEntry = checkItem.getDynamicObjectCollection("paramentry");
                if (MapUtils.isEmpty(fieldMaps)) {
                    continue;
                }

                for (Map.Entry<String, Object> fieldMap : fieldMaps.entrySet()) {
                    String field = fieldMap.getKey();
                    String varSignNum = "";
                    String varSignName = "";
                    // A field counts only when some paramentry row has a varsign.number equal to
                    // it. Other fields are skipped.
                    DynamicObject fieldParam = paramEntry.stream().filter(n -> field.equals(n.getString("varsign.number"))).findFirst().orElse(null);
                    if (fieldParam == null) {
                        continue;
                    }
                    varSignNum = fieldParam.getString("varsign.number");
                    varSignName = fieldParam.getString("varsign.name");

                    // varMap keeps one name per var number. map gathers item ids per var, e.g.
                    // items 1 and 2 both using "a" give {"a":[1,2]}.
                    varMap.put(varSignNum, varSignName);
                    map.putIfAbsent(varSignNum, new ArrayList(16));
                    List<Object> objects = map.get(varSignNum);
                    objects.add(checkItem.getPkValue());
                }
            }

            // The map is stored as a JSON string because click has to read it back from the page
            // cache.
            this.getView().getPageCache().put("pageCacheRevert", JSONObject.toJSONString(map));
            DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            int i = 1;

            // Rows follow HashMap iteration order, not input order, and seq counts from 1.
            for (Map.Entry<String, String> entry : varMap.entrySet()) {
                DynamicObject row = entrys.addNew();
                row.set("seq", i);
                row.set("varname", entry.getValue());
                // varnum shows the prefixed form, e.g. "imscdmw_a", while varnumparam keeps the
                // raw "a".
                row.set("varnum", "imscdmw_" + entry.getKey());
                row.set("varnumparam", entry.getKey());
                i++;
            }

            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String operateKey = control.getKey();
        if ("btnok".equals(operateKey)) {
            EntryGrid billList = (EntryGrid) this.getControl("entryentity");
            int[] selectRows = billList.getSelectRows();
            Set<String> varNums = new HashSet(16);

            // Collects the prefixed varnum of each selected row index.
            for (int i : selectRows) {
                String varNum = (String) this.getModel().getValue("varnum", i);
                varNums.add(varNum);
            }
            String cacheValue = this.getView().getPageCache().get("pageCacheRevert");

            Map<String, List<String>> returnMap = new HashMap(16);
            // A missing cache yields an empty result. Parsed ids can come back as any JSON type,
            // hence the String.valueOf below.
            Map<String, List<Object>> checkParam = cacheValue == null ? new HashMap(16) : (Map) JSONObject.parseObject(cacheValue, Map.class);

            // Inverts the cache for the selected vars, e.g. {"a":[1,2]} with "imscdmw_a" selected
            // becomes {"1":["imscdmw_a"],"2":["imscdmw_a"]}.
            for (Map.Entry<String, List<Object>> entry : checkParam.entrySet()) {
                String key = "imscdmw_" + entry.getKey();
                if (varNums.contains(key)) {
                    List<Object> values = entry.getValue();

                    for (Object checkItemId : values) {
                        String stringId = String.valueOf(checkItemId);
                        returnMap.putIfAbsent(stringId, new ArrayList(16));
                        List<String> returnPrams = returnMap.get(stringId);
                        returnPrams.add(key);
                    }
                }
            }

            // Returns the map even when nothing is selected, then closes the page.
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }
}
