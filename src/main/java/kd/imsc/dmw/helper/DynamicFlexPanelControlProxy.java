/*
 * Derives the keys of the scheme wizard's mapping panels from each target's form id. A caller
 * collects the keys for the selected targets, splits its current keys into those to delete and
 * those to keep, and can recover a form id from a mapping key.
 */
package kd.imsc.dmw.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 方案向导映射区域中动态面板的标识：每个导入对象一个标签面板、一个字段映射面板
 */
public class DynamicFlexPanelControlProxy {

    private static final String LABEL_PREFIX = "lbl_";

    private static final String MAPPING_PREFIX = "map_";

    private DynamicFlexPanelControlProxy() {
    }

    /**
     * 所选导入对象（多选基础资料行）对应的面板标识
     */
    public static List<String> getSelectControlKeys(DynamicObjectCollection targetObjs) {
        List<String> keys = new ArrayList<>();
        if (targetObjs == null) {
            return keys;
        }
        for (DynamicObject targetObj : targetObjs) {
            // Keys come in pairs, so two selected targets with forms a and b give lbl_a, map_a,
            // lbl_b, map_b.
            String formId = targetObj.getDynamicObject("fbasedataid").getString("target_formid");
            keys.add(getLabelTemplateKey(formId));
            keys.add(getMappingTemplateKey(formId));
        }
        return keys;
    }

    /**
     * @return item1：当前有但已不再选择的面板（删除），item2：仍选择的面板（保留）
     */
    public static Tuple<List<String>, List<String>> spiltControlKeys(List<String> curKeys, List<String> selectKeys) {
        List<String> delete = new ArrayList<>();
        List<String> keep = new ArrayList<>();
        for (String key : curKeys) {
            // contains is a linear scan, so the cost grows with the product of the two list sizes.
            // Keys found only in selectKeys appear in neither result.
            if (selectKeys.contains(key)) {
                keep.add(key);
            } else {
                delete.add(key);
            }
        }
        return Tuple.create(delete, keep);
    }

    public static String getLabelTemplateKey(String formId) {
        return LABEL_PREFIX + formId;
    }

    public static String getMappingTemplateKey(String formId) {
        return MAPPING_PREFIX + formId;
    }

    public static String getFormIdWithMappingTemplateKey(String key) {
        // Label keys and null give null, while map_abc gives abc.
        return key == null || !key.startsWith(MAPPING_PREFIX) ? null : key.substring(MAPPING_PREFIX.length());
    }
}
