/*
 * Fills a newly created check-detail form from a JSON check-item log passed in the form's custom
 * parameters under "checkItemLog". afterCreateNewData parses the log into a CheckItemLog, copies
 * its two validation texts into "errmsg" and "errmsg_tag", then calls buildEntry twice to append
 * rows to "entryentity". The rows from getFixSrcSysDataList are tagged "A" and the rows from
 * getFixXhSysDataList are tagged "B" in "sourcesystem".
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.AbstractImbdDymicPlugin;

public class CheckDetailEditPlugin extends AbstractImbdDymicPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        // 新增
        String checkLog = (String) getView().getFormShowParameter().getCustomParams().get("checkItemLog");
        // With no log text, the user gets a tip and the method returns, so the form keeps empty
        // error fields and no entry rows.
        if (StringUtil.isEmpty(checkLog)) {
            String msg = ResManager.loadKDString("检查项检查数据不存在。", "HandFixEditPlugin_0", "imsc-dmw-platform", new Object[0]);
            getView().showTipNotification(msg);
            return;
        }

        CheckItemLog checkItemLog = JSONObject.parseObject(checkLog, CheckItemLog.class);
        getModel().setValue("errmsg", checkItemLog.getSubValidateInfo());
        getModel().setValue("errmsg_tag", checkItemLog.getValidateInfo());
        List<Map<String, Object>> fixSrcSysDataList = checkItemLog.getFixSrcSysDataList();
        // The "A" rows are appended before the "B" rows, so source rows come first in the grid.
        buildEntry("A", fixSrcSysDataList);
        List<Map<String, Object>> fixXhSysDataList = checkItemLog.getFixXhSysDataList();
        buildEntry("B", fixXhSysDataList);
    }

    /**
     * Appends one entry row per distinct id and errortype pair in the list and never clears rows
     * already present; it returns without change when CommonUtils.isNull reports the list.
     */
    private void buildEntry(String type, List<Map<String, Object>> fisDataList) {
        if (CommonUtils.isNull(fisDataList)) {
            return;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");

        // The set is local to each call, so a pair found in both the A and B lists is shown once
        // under each tag.
        Set<String> uniqueKeySet = new HashSet<>(8);
        for (Map<String, Object> map : fisDataList) {
            // The key joins the two values with no separator; for example, id 1001 and errortype
            // "2" give "10012", and a missing value contributes the text "null".
            String uniqueKey = map.get("id") + "" + map.get("errortype");
            if (!uniqueKeySet.contains(uniqueKey)) {
                DynamicObject row = entryEntity.addNew();
                row.set("id", map.get("id"));
                row.set("sourcesystem", type);
                row.set("errortype", map.get("errortype"));
                row.set("name", map.get("name"));
                row.set("number", map.get("number"));
                row.set("orgname", map.get("orgname"));
            }
            uniqueKeySet.add(uniqueKey);
        }
    }
}
