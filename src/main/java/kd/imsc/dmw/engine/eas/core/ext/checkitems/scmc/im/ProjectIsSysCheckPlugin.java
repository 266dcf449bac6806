/*
 * Flags EAS projects marked as system-created that have no matching assist id in T_MM_Project,
 * reading them over the data link and recording each as an A row of fix data under one error
 * message.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.scmc.im;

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
 *  项目是否系统生成稽核插件
 **/
public class ProjectIsSysCheckPlugin extends AbstractCheckPlugin {

    public ProjectIsSysCheckPlugin(){
        super("T_BD_Project");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        Long dbLinkId = param.getDbLinkId();
        IscService service = new IscServiceImpl(dbLinkId);
        // The left join keeps system-created projects where no row matched or FPROJECTASSISTID is
        // blank, so a project with a real assist id is excluded.
        String sql = "select a.fid,a.fnumber,a.fname_l2 from T_BD_Project as a left join T_MM_Project as b on a.fid=b.FPROJECTASSISTID where a.FISSYSCREATE = '1' and (b.FPROJECTASSISTID is null or b.FPROJECTASSISTID ='' or b.FPROJECTASSISTID =' ')";
        List<Map<String, Object>> resultList = executePageQuery(service, sql);

        // The message is loaded before the check but is used only when rows are found.
        String errMsg = ResManager.loadKDString("存在EAS项目数据为系统生成，但非EAS项目号生成，数据异常，请人工核查", "ProjectIsSysCheckPlugin_0", "imsc-dmw-platform");
        if (!CommonUtils.isNull(resultList)) {
            buildErrMsg(errMsg);
            // Each offending project is added on its own, so the single message applies to every
            // listed row.
            for (Map<String, Object> result : resultList) {
                Object easId = result.get("fid");
                Object easNum = result.get("fnumber");
                Object easName = result.get("fname_l2");
                buildFixDataList("A", easId, easNum, easName, errMsg);
            }
        }
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }
}
