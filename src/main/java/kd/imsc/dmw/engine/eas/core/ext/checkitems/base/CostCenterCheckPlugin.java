/*
 * Checks the cost-center side of the root org. It reads the source base unit row with a fixed FID,
 * and only when its fiscostorgunit flag is "1" does it look up the local cost center that is the
 * root org and has no parent, then compare number and name. A missing local cost center records
 * one "B" entry with no id, number or name. A mismatch records a "B" entry for the local record
 * and an "A" entry for the source record under one message. If the source row is absent or not
 * flagged, the log is built with nothing recorded.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

/**
 * 成本中心校验
 * <p>
 * EAS根组织为成本中心时，校验星瀚根成本中心的编码、名称与EAS是否一致
 */
public class CostCenterCheckPlugin extends AbstractCheckPlugin {
    /**
     * The row map below is read with lowercase keys (fid, fnumber, fname_l2, fiscostorgunit),
     * although the columns are written in upper case here.
     */
    private static final String SQL = "select a.FID,a.FNUMBER,a.FNAME_L2,FISCOSTORGUNIT from T_ORG_BaseUnit as a where FID='"
            + "00000000-0000-0000-0000-000000000000CCE7AED4" + "'";

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        IscService service = new IscServiceImpl(param.getDbLinkId());
        // 查询EAS根组织
        List<Map<String, Object>> resultList = executePageQuery(service, SQL);
        if (CollectionUtils.isNotEmpty(resultList)) {
            Map<String, Object> map = resultList.get(0);
            Object id = map.get("fid");
            String number = (String) map.get("fnumber");
            String name = (String) map.get("fname_l2");
            boolean isCostEas = getOrgBoolean(map.get("fiscostorgunit"));
            if (isCostEas) {
                verifyCostCenter(id, number, name);
            }
        }

        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }

    /**
     * Null counts as false and only a value whose string form is "1" counts as true, so a numeric
     * 1 passes but a Boolean true does not.
     */
    private boolean getOrgBoolean(Object value) {
        if (value == null) {
            return false;
        }
        String text = value.toString();
        return "1".equals(text);
    }

    /**
     * 获取星瀚系统数据，进行比对
     *
     * @param id     Object
     * @param number 编码
     * @param name   名称
     */
    private void verifyCostCenter(Object id, String number, String name) {
        long orgId = OrgUnitServiceHelper.getRootOrgId();
        // Both conditions must hold: the record's id is the root org id and its parent is 0. A
        // cost center failing either is reported as missing.
        QFilter costFilter = new QFilter("parent", "=", 0L).and("id", "=", Long.valueOf(orgId));
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingle("bos_costcenter",
                "id,number,name", new QFilter[]{costFilter});
        if (costCenter == null) {
            String msg = ResManager.loadKDString("EAS系统根节点存在成本中心职能类型但星瀚中不存在",
                    "AbstractOrgIscScheCheckPlugin_4", "imsc-dmw-platform");
            buildErrMsg(msg);
            buildFixDataList("B", null, null, null, msg);
        } else {
            Object idXh = costCenter.get("id");
            String numberXh = costCenter.getString("number");
            String nameXh = costCenter.getString("name");
            // Either difference triggers the error. Example: equal numbers "01" but different
            // names still record one message with two fix entries.
            if (!numberXh.equals(number) || !nameXh.equals(name)) {
                String msg = ResManager.loadKDString("星瀚系统的成本中心编码、名称与EAS的不一致。",
                        "AbstractOrgIscScheCheckPlugin_6", "imsc-dmw-platform");
                buildErrMsg(msg);
                buildFixDataList("B", idXh, numberXh, nameXh, msg);
                buildFixDataList("A", id, number, name, msg);
            }
        }
    }

}
