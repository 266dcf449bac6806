/*
 * Reports accounts that have FAC '1' and no FCAA value and that carry a customised assist
 * dimension whose FDATATYPE is not '0'. doExecute runs one paged query over the parameter's
 * database link. It records a single error message and adds one entry tagged 'A' per returned row
 * before it builds the log.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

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
 * <p>
 *
 * 往来核算:
 *
 *   1.系统中存在勾选了往来核算但其核算维度均为非业务对象的会计科目
 *
 * </p>
 *
 * @header AcctTransactionCheckPlugin
 */
public class AcctTransactionCheckPlugin extends AbstractCheckPlugin {

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        Long dbLinkId = param.getDbLinkId();
        IscService service = new IscServiceImpl(dbLinkId);
        // The joins to the customised property and type tables yield one row per dimension, so an
        // account with several qualifying dimensions appears once for each of them and gets
        // repeated entries. An account matches when at least one dimension has an FDATATYPE other
        // than '0'. Accounts with no dimension drop out, because a null FDATATYPE fails the
        // comparison. FCAA is tested only for null or an empty string.
        String sql = "SELECT a.fid,"
                + "a.fnumber,"
                + "a.fname_l2,"
                + "org.fname_l2 as orgname,"
                + "org.fnumber as orgnum  "
                + "FROM T_BD_AccountView as a "
                + "left join T_GL_ASSISTCUSTOMIZEDPROPERTY as b on a.fid = b.FACCOUNTID "
                + "left join T_GL_AssistCustomizedType as c on b.FCUSTOMIZEDTYPEID =c.fid "
                + "left join T_Org_BaseUnit as org on org.fid = a.FCOMPANYID "
                + "where a.FAC='1' and c.FDATATYPE !='0' and (a.FCAA is null or a.FCAA ='')";
        List<Map<String, Object>> resultList = executePageQuery(service, sql);
        // An empty result adds nothing to the log.
        if (!CommonUtils.isNull(resultList)) {
            String errMsg = ResManager.loadKDString("EAS系统中存在勾选了往来核算但其核算维度均为非业务对象的会计科目", "AcctTransactionCheckPlugin_0", "imsc-dmw-platform");
            buildErrMsg(errMsg);
            for (Map<String, Object> result : resultList) {
                Object easId = result.get("fid");
                Object easName = result.get("fname_l2");
                Object easNum = result.get("fnumber");
                Object orgNum = result.get("orgnum");
                Object orgName = result.get("orgname");
                buildFixDataList("A", easId, easNum, easName, orgNum, orgName, errMsg);
            }
        }

        // Built on both paths.
        buildCheckItemLog(checkItemLog);
        return checkItemLog;

    }
}
