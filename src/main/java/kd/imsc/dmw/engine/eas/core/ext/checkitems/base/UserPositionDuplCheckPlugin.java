/*
 * Runs two queries over EAS T_ORG_POSITIONMEMBER: one finds persons assigned to the same position
 * more than once, the other finds persons with no membership row flagged primary. Both go through
 * executePageQuery, with a page query and a count query, on an IscService for the check's database
 * link. Duplicates add only a general message through buildErrMsg. Missing-primary results add
 * that message plus one buildFixDataList entry per returned row, and buildCheckItemLog then fills
 * the log with whatever both checks recorded.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.CommonUtils;

/**
 * @Description 职员职位重复及主职位检查
 */
public class UserPositionDuplCheckPlugin extends AbstractCheckPlugin {

    public UserPositionDuplCheckPlugin() {
        super("T_BD_Person");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam checkItemPluginParam) {

        CheckItemLog checkItemLog = new CheckItemLog();
        // 查询EAS数据，获取T_ORG_POSITIONMEMBER中的职位数据
        Long dbLinkId = checkItemPluginParam.getDbLinkId();
        IscService iscService = new IscServiceImpl(dbLinkId);

        // 检查用户岗位重复
        String sql = "SELECT top 1000 a.FPERSONID as fid FROM T_ORG_POSITIONMEMBER as a where a.FPERSONID>%s  "
                + "GROUP BY a.FPOSITIONID, a.FPERSONID HAVING COUNT(1) > 1 order by a.FPERSONID";
        // The count query groups exactly like the page query but has no id filter, so it spans the
        // whole table.
        String sumSql = "SELECT count(1) as c FROM T_ORG_POSITIONMEMBER GROUP BY FPOSITIONID, FPERSONID HAVING COUNT(1) > 1";
        List<Map<String, Object>> resultList = this.executePageQuery(iscService, sql, sumSql);
        if (!CommonUtils.isNull(resultList)) {
            String errMsg = ResManager.loadKDString("EAS系统中职员存在重复职位", "UserPositionDuplCheckPlugin_0",
                    "imsc-dmw-platform");
            buildErrMsg(errMsg);
        }

        // 检查用户是否存在无主岗位的情况
        sql = "SELECT top 1000 a.FPERSONID,c.fid,c.fnumber,c.fname_l2 FROM T_ORG_POSITIONMEMBER AS a "
                + "LEFT JOIN T_BD_person as c on c.fid = a.FPERSONID "
                + "LEFT JOIN T_ORG_POSITIONMEMBER AS b ON a.FPERSONID = b.FPERSONID AND b.FISPRIMARY = '1' "
                + "WHERE b.FPERSONID IS NULL AND a.FPERSONID > %s ORDER BY a.FPERSONID";
        sumSql = "SELECT COUNT(1) as c FROM T_ORG_POSITIONMEMBER AS a "
                + "LEFT JOIN T_BD_person as c on c.fid = a.FPERSONID "
                + "LEFT JOIN T_ORG_POSITIONMEMBER AS b ON a.FPERSONID = b.FPERSONID AND b.FISPRIMARY = '1' "
                + "WHERE b.FPERSONID IS NULL";
        resultList = this.executePageQuery(iscService, sql, sumSql);
        if (!CommonUtils.isNull(resultList)) {
            String errMsg = ResManager.loadKDString("EAS系统中职员无主职位", "UserPositionDuplCheckPlugin_1",
                    "imsc-dmw-platform");
            buildErrMsg(errMsg);

            for (Map<String, Object> result : resultList) {
                // fid, fnumber and fname_l2 come from the LEFT JOIN to T_BD_person, so they are
                // null for a membership whose person row is missing.
                Object easId = result.get("fid");
                Object easName = result.get("fname_l2");
                Object num = result.get("fnumber");

                buildFixDataList("A", easId, num, easName, errMsg);
            }
        }

        // 产出结果日志
        buildCheckItemLog(checkItemLog);

        return checkItemLog;
    }
}
