/*
 * Lets the user set one parameter value for many check items at once. afterCreateNewData reads a
 * map of check item id to parameter fields from the caller and loads those check items. It fills
 * the grid with one row per distinct variable, each with an input hint by data type, and caches
 * which check items use each variable. On OK, click validates the selected rows through checkMsg
 * and putData and shows all errors in one tip. If there are none, it turns the cached
 * variable-to-items map into an item-to-values map, returns it to the parent and closes.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideProjectHelper;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

import org.apache.commons.collections.MapUtils;

/**
 * 控制默认参数（用于批量设置参数）
 *
 */
public class BatchUpdateParamFormPlugin extends ImbdDymicTplEditPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        /*
         * key:检查项id
         * value:检查项参数、字段
         */
        Map<Object, Map<String, Object>> checkItemMaps = (Map<Object, Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("checkItemParam");

        // The guide form id goes to the helper whose result names the entity loaded below.
        String guideForm = (String) this.getView().getFormShowParameter().getCustomParam("guideForm");
        // With no check item map the grid stays empty and nothing is cached, so a later OK returns
        // an empty map.
        if (MapUtils.isNotEmpty(checkItemMaps)) {
            // Keys are converted through their text to Long for the id filter; a key whose text is
            // not a whole number throws NumberFormatException.
            Set<Long> checkIdSet = checkItemMaps.keySet().stream().map(n -> Long.valueOf(n.toString())).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("id", "in", checkIdSet);
            String checkForm = MigrateUserGuideProjectHelper.getCheckItemFormIdByUserGuide(guideForm);
            Map<Object, DynamicObject> checkFormMap = BusinessDataServiceHelper.loadFromCache(checkForm, qFilter.toArray());
            Collection<DynamicObject> values = checkFormMap.values();
            Map<String, List<Object>> map = new HashMap<>(16);
            List<Map<String, Object>> entryList = new ArrayList<>(16);
            for (DynamicObject checkItem : values) {
                // Fields for this item are looked up by its primary key. Each field is matched to
                // the paramentry row whose varsign.number equals it, and fields without a match
                // are skipped.
                Map<String, Object> fieldMaps = checkItemMaps.get(checkItem.getPkValue());
                DynamicObjectCollection paramEntry = checkItem.getDynamicObjectCollection("paramentry");
                for (Map.Entry<String, Object> fieldMap : fieldMaps.entrySet()) {
                    String field = fieldMap.getKey();
                    String fieldName = (String) fieldMap.getValue();
                    String key = "imscdmw_" + field;
                    DynamicObject fieldParam = paramEntry.stream()
                            .filter(n -> field.equals(n.getString("varsign.number"))).findFirst().orElse(null);
                    String varSignNum = "";
                    String varSignName = "";
                    String datatype = "";
                    if (fieldParam != null) {
                        varSignNum = fieldParam.getString("varsign.number");
                        varSignName = fieldParam.getString("varsign.name");
                        datatype = fieldParam.getString("varsign.datatype");
                        // Only the first item using a variable adds a grid row, but every item
                        // using it joins that variable's id list; e.g. items 1 and 2 both having
                        // field org give one row imscdmw_org and map {imscdmw_org:[1,2]}.
                        if (!map.containsKey(key)) {
                            Map<String, Object> entryMap = new HashMap<>(16);
                            entryMap.put("varnum", key);
                            entryMap.put("varnumparam", varSignNum);
                            entryMap.put("varname", varSignName);
                            entryMap.put("datatype", datatype);
                            entryList.add(entryMap);
                        }
                        map.putIfAbsent(key, new ArrayList<>(16));
                        List<Object> objects = map.get(key);
                        objects.add(checkItem.getPkValue());
                    }
                }
            }
            // The variable-to-items map is kept as JSON in the page cache because click reads it
            // back from there.
            this.getView().getPageCache().put("pageparamdeal", JSONObject.toJSONString(map));

            DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entryList.size(); i++) {
                Map<String, Object> entry = entryList.get(i);
                DynamicObject row = entrys.addNew();
                // Rows are numbered from 1 in entryList order.
                row.set("seq", i + 1);
                row.set("varname", entry.get("varname"));
                String dataType = (String) entry.get("datatype");
                row.set("varnum", entry.get("varnum"));
                row.set("varnumparam", entry.get("varnumparam"));
                row.set("datatype", dataType);
                String paramStandar = "";
                // The hint depends on data type: A, B, C and D each get a text (B and D read the
                // same), and any other type gets an empty hint.
                if ("A".equals(dataType)) {
                    paramStandar = ResManager.loadKDString("允许为空或填写\"true\"或\"false\"","BatchUpdateParamFormPlugin_0","imsc-dmw-platform",new Object[0]);
                } else if ("B".equals(dataType)) {
                    paramStandar = ResManager.loadKDString("允许填写一个值、多个值或为空，如为多个值时，用英文逗号进行隔开","BatchUpdateParamFormPlugin_1","imsc-dmw-platform",new Object[0]);
                } else if ("C".equals(dataType)) {
                    paramStandar = ResManager.loadKDString("允许为空或填写一个日期，且需按(年/月/日)格式进行填写，示例如2025/02/03","BatchUpdateParamFormPlugin_2","imsc-dmw-platform",new Object[0]);
                } else if ("D".equals(dataType)) {
                    paramStandar = ResManager.loadKDString("允许填写一个值、多个值或为空，如为多个值时，用英文逗号进行隔开","BatchUpdateParamFormPlugin_3","imsc-dmw-platform",new Object[0]);
                }
                row.set("paramstandard", paramStandar);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String operateKey = control.getKey();
        if ("btnok".equals(operateKey)) {
            EntryGrid billList = (EntryGrid)this.getControl("entryentity");
            // Only selected rows are validated and returned; unselected rows are ignored even if
            // filled in.
            int[] col = billList.getSelectRows();
            Map<String, Map<String, Object>> errorMsgs = new LinkedHashMap<>(16);

            Map<String, Object> map = new HashMap<>(16);
            for (int i : col) {
                String varNum = (String) this.getModel().getValue("varnum", i);
                String varName = (String) this.getModel().getValue("varname", i);
                String paramValue = (String) this.getModel().getValue("paramvalue", i);
                String dataType = (String) this.getModel().getValue("datatype", i);
                // seq is the 1-based grid row shown in error messages.
                checkMsg(varNum, varName, dataType, paramValue, i + 1, errorMsgs);
                // Values are collected even for failing rows, but nothing is returned while any
                // error exists.
                map.put(varNum, paramValue);
            }
            // Errors are grouped per variable in first-failing order, each listing its rows; e.g.
            // rows 2 and 5 failing for a type B variable give one message with "2,5". Type D never
            // appears here, since checkMsg does not check it.
            if (MapUtils.isNotEmpty(errorMsgs)) {
                StringBuilder errorMsgString = new StringBuilder();
                errorMsgString.append(ResManager.loadKDString("保存失败，","MigrateUserGuideFormPlugin_44","imsc-dmw-platform",new Object[0]));
                for (Map.Entry<String, Map<String, Object>> error : errorMsgs.entrySet()) {
                    Map<String, Object> value = error.getValue();
                    List<Integer> seqs = (List<Integer>) value.get("seqs");
                    String fieldName = (String) value.get("fieldName");
                    String dataType = (String) value.get("dataType");
                    String join = StringUtil.join(seqs, ",");
                    if ("A".equals(dataType)) {
                        String msg = String.format(ResManager.loadKDString("检查范围变量设置字段“%1$s”,第%2$s行输入参数默认值错误,只能输入“true”或“false”。","MigrateUserGuideFormPlugin_41","imsc-dmw-platform",new Object[0]),fieldName,join);
                        errorMsgString.append(msg);
                    } else if ("B".equals(dataType)) {
                        String msg = String.format(ResManager.loadKDString("检查范围变量设置字段“%1$s”,第%2$s行输入参数默认值格式错误，只能输入数字类型。","MigrateUserGuideFormPlugin_42","imsc-dmw-platform",new Object[0]),fieldName,join);
                        errorMsgString.append(msg);
                    } else if ("C".equals(dataType)) {
                        String msg = String.format(ResManager.loadKDString("检查范围变量设置字段“%1$s”,第%2$s行输入参数默认值格式错误，只能按（年/月/日）格式填写。","MigrateUserGuideFormPlugin_43","imsc-dmw-platform",new Object[0]),fieldName,join);
                        errorMsgString.append(msg);
                    }
                }
                this.getView().showTipNotification(errorMsgString.toString());
                return;
            }
            // A missing cache falls back to an empty map, so nothing is returned for any variable.
            String param = this.getView().getPageCache().get("pageparamdeal");
            Map<String, List<Object>> checkParam = (Map<String, List<Object>>) JSONObject.parseObject(param == null ? "{}" : param, Map.class);
            Map<String, Map<String, Object>> returnMap = new HashMap<>(16);
            // Inverts variable-to-items into item-to-values for the selected variables; e.g.
            // cached {imscdmw_org:[1,2]} with value "a,b" gives
            // {"1":{imscdmw_org:"a,b"},"2":{imscdmw_org:"a,b"}}. String.valueOf keys the result
            // independently of the number type the JSON parse produced.
            for (Map.Entry<String, List<Object>> entry : checkParam.entrySet()) {
                String key = entry.getKey();
                if (map.containsKey(key)) {
                    Object paramValue = map.get(key);
                    List<Object> checkItem = entry.getValue();
                    for (Object id : checkItem) {
                        String stringId = String.valueOf(id);
                        returnMap.putIfAbsent(stringId, new HashMap<>(16));
                        Map<String, Object> returnPrams = returnMap.get(stringId);
                        returnPrams.put(key, paramValue);
                    }
                }
            }
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }

    /**
     * The value is split on ';' (and also ',' for type B) and each non-empty part is checked. Every failing part adds the
     * row again, so "x;y" for type A records the row twice.
     */
    private void checkMsg(String field, String varName, String dataType, String paramValue, Integer seq, Map<String, Map<String, Object>> errorMsgs) {
        String[] valuesSplit = paramValue.split("B".equals(dataType) ? "[;,]" : ";");
        for (String value : valuesSplit) {
            if (StringUtil.isEmpty(value)) {
                continue;
            }
            // Types other than A, B and C, including D, are not checked.
            switch (dataType) {
                case "A" :
                    // A part passes only as true or false in any letter case; e.g. "TRUE" passes
                    // and "yes" fails.
                    if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                        putData(field, varName, dataType, seq, errorMsgs);
                    }
                    break;
                case "B" :
                    if (!MigrateUserGuideProjectHelper.isNumeric(value)) {
                        putData(field, varName, dataType, seq, errorMsgs);
                    }
                    break;
                case "C" :
                    if (!MigrateUserGuideProjectHelper.isDateFormatValid(value)) {
                        putData(field, varName, dataType, seq, errorMsgs);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void putData(String field, String varName, String dataType, Integer seq, Map<String, Map<String, Object>> errorMsgs) {
        // Keeps one record per variable key. fieldName and dataType take the latest values, and
        // each call appends its row to seqs.
        errorMsgs.putIfAbsent(field, new HashMap<>(16));
        Map<String, Object> map = errorMsgs.get(field);
        map.put("fieldName", varName);
        map.put("dataType", dataType);
        map.putIfAbsent("seqs", new ArrayList<>(8));
        List<Integer> integers = (List<Integer>) map.get("seqs");
        integers.add(seq);
        errorMsgs.put(field, map);
    }

}
