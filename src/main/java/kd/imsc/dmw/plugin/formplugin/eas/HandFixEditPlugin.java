/*
 * Dynamic form that lists the data needing manual repair for one check item. afterCreateNewData
 * reads the JSON string in the "checkItemLog" custom param, parses it into CheckItemLog and passes
 * its fix source data to buildEntry, which adds one "entryentity" row per map. An empty param
 * shows a tip and leaves the grid empty.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.AbstractImbdDymicPlugin;

/**
 * 检查项手工修复数据展示
 *
 */
public class HandFixEditPlugin extends AbstractImbdDymicPlugin {

	/**
	 * Keys used both in the source maps and as entry field names, so each value is copied under
	 * the same key.
	 */
	private static final String ERROR_TYPE = "errortype";
	private static final String ORGNAME = "orgname";

	private static final String ORGNUM = "orgnum";

	@Override
	public void afterCreateNewData(EventObject e) {
		String checkLog = (String) this.getView().getFormShowParameter().getCustomParams().get("checkItemLog");
		if(StringUtil.isEmpty(checkLog)){
            String msg = ResManager.loadKDString("检查项检查数据不存在。", "HandFixEditPlugin_0", "imsc-dmw-platform", new Object[0]);
			this.getView().showTipNotification(msg);
			return;
		}
        // The JSON must match the structure of CheckItemLog, since the parse below depends on it.
        CheckItemLog checkItemLog = JSONObject.parseObject(checkLog, CheckItemLog.class);
		List<Map<String, Object>> fixSrcSysDataList = checkItemLog.getFixSrcSysDataList();

		buildEntry(fixSrcSysDataList);
	}

	/**
	 * Does nothing for a null or empty list. Otherwise each map becomes one new row with six keys
	 * copied, and a key missing from a map sets that field to null.
	 */
	private void buildEntry(List<Map<String, Object>> fixDataList) {
		if(CommonUtils.isNull(fixDataList)){
			return;
		}
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		for(Map<String, Object> map : fixDataList) {
			DynamicObject row = entryEntity.addNew();
			row.set("id", map.get("id"));
			row.set(ERROR_TYPE, map.get(ERROR_TYPE));
			row.set("name", map.get("name"));
			row.set("number", map.get("number"));
			row.set(ORGNUM, map.get(ORGNUM));
			row.set(ORGNAME, map.get(ORGNAME));
		}
	}
}
