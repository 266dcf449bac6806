/*
 * Edits a microservice configuration held as JSON. On creation, the header fields and the params
 * entry are filled from the microParam text. On OK, the same fields and rows are written back in
 * the same order and returned to the opener as a JSON string.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.imsc.dmw.consts.CheckItemEasConst;
import kd.imsc.dmw.utils.StringUtils;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * 微服务配置（dmw_micro_param）：显示检查项传入的配置（microParam），确定时返回所填配置的JSON，
 * 即cloud、appid、servicename、method及参数列表list（key、val）
 */
public class MicroParamFormPlugin extends ImbdDymicTplEditPlugin {

    /**
     * Header fields are read and written in this order, and the JSON keys are the field keys
     * themselves.
     */
    private static final String[] MICRO_FIELDS = {CheckItemEasConst.CLOUD, CheckItemEasConst.APPID,
            CheckItemEasConst.SERVICE_NAME, CheckItemEasConst.METHOD};

    private static final String LIST = "list";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String microParam = (String) this.getView().getFormShowParameter().getCustomParam("microParam");
        // An item without a configuration opens an empty form.
        if (StringUtils.isBlank(microParam)) {
            return;
        }
        JSONObject microJson = JSON.parseObject(microParam);
        for (String field : MICRO_FIELDS) {
            // A key missing from the JSON sets its field to null.
            this.getModel().setValue(field, microJson.getString(field));
        }
        JSONArray list = microJson.getJSONArray(LIST);
        // A configuration without list fills only the header.
        if (list == null) {
            return;
        }
        DynamicObjectCollection params = this.getModel().getEntryEntity(CheckItemEasConst.PARAMS);
        for (int i = 0; i < list.size(); i++) {
            // Each element must be an object; a key or val missing from it leaves that cell null.
            JSONObject param = list.getJSONObject(i);
            DynamicObject row = params.addNew();
            row.set(CheckItemEasConst.KEY, param.getString(CheckItemEasConst.KEY));
            row.set(CheckItemEasConst.VAL, param.getString(CheckItemEasConst.VAL));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // The ordered JSONObject keeps keys in insertion order, so the text lists the four
            // header fields first, then list.
            JSONObject microJson = new JSONObject(true);
            for (String field : MICRO_FIELDS) {
                // Model values are stored as they are, without conversion to text.
                microJson.put(field, this.getModel().getValue(field));
            }
            JSONArray list = new JSONArray();
            for (DynamicObject row : this.getModel().getEntryEntity(CheckItemEasConst.PARAMS)) {
                JSONObject param = new JSONObject(true);
                param.put(CheckItemEasConst.KEY, row.getString(CheckItemEasConst.KEY));
                param.put(CheckItemEasConst.VAL, row.getString(CheckItemEasConst.VAL));
                list.add(param);
            }
            // list is always present, as [] when the entry has no rows.
            microJson.put(LIST, list);
            // The text is returned before the view closes, so the check item's close callback
            // stores it in micro or repairmicro.
            this.getView().returnDataToParent(microJson.toJSONString());
            this.getView().close();
        } else if ("btncancel".equals(key)) {
            // Nothing is returned, so the check item keeps its configuration.
            this.getView().close();
        }
    }
}
