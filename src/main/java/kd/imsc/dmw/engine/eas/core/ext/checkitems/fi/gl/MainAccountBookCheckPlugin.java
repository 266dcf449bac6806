/*
 * Checks that EAS and Xinghan agree on one master account book, reading master account schemes
 * from EAS over the data link and account book types with accounttype 1 from Xinghan. A count
 * other than one on either side, or differing numbers, is recorded as an error with fix data
 * before the log is built.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

/**
 * 主账簿稽核插件
 **/
public class MainAccountBookCheckPlugin extends AbstractCheckPlugin {
    /**
     * FISMASTER = 1 limits the EAS rows to master schemes.
     */
    private static final String SQL = "SELECT a.FID,a.FNUMBER,a.fname_l2 FROM T_BKS_AcountScheme as a where a.FISMASTER =1";

    private static final String XH_TABLE_NAME = "bd_accountbookstype";

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        IscService service = new IscServiceImpl(param.getDbLinkId());
        //查询EAS表数据
        Object iscDataResult = service.executeQuerySql(SQL, 1000L);
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) iscDataResult;

        // When EAS returns no master scheme, the Xinghan side is not loaded and no error is added
        // here.
        if (CollectionUtils.isNotEmpty(resultList)) {
            QFilter filterXh = new QFilter("accounttype", "=", "1");
            DynamicObject[] dataArray = BusinessDataServiceHelper.load(XH_TABLE_NAME, "id,number,name,accounttype", filterXh.toArray());
            String errMsg = "";
            // Exactly one row must exist on each side; for example, two EAS masters against one
            // Xinghan book fall into the else branch.
            if (dataArray.length == 1 && resultList.size() == 1) {
                Map<String, Object> result = resultList.get(0);
                Object easId = result.get("fid");
                Object easNum = result.get("fnumber");
                Object easName = result.get("fname_l2");

                Object xhId = dataArray[0].get("id");
                Object xhNum = dataArray[0].get("number");
                Object xhName = dataArray[0].getString("name");
                // Only numbers are compared: if EAS has 01 and Xinghan 02, the EAS number and the
                // Xinghan id go into the parameter map, and both rows are added as fix data under
                // B and A. Matching numbers add nothing.
                if (!xhNum.equals(easNum)) {
                    Map<String, Object> paramMap = new HashMap<>(2);
                    paramMap.put("EAS_NUMBER", easNum);
                    paramMap.put("id", dataArray[0].get("id"));
                    errMsg = ResManager.loadKDString("EAS系统中的主账簿编码不同于星瀚系统。", "MainAccountBookCheckPlugin_1", "imsc-dmw-platform");
                    setParamMap(paramMap);
                    buildErrMsg(errMsg);
                    buildFixDataList("B", xhId, xhNum, xhName, errMsg);
                    buildFixDataList("A", easId, easNum, easName, errMsg);
                }
            } else {
                errMsg = ResManager.loadKDString("星瀚或EAS系统中不存在或存在多个主账簿。", "MainAccountBookCheckPlugin_0", "imsc-dmw-platform");
                buildErrMsg(errMsg);
                // With no single pair to show, one empty B row carries the message.
                buildFixDataList("B", null, null, null, errMsg);
            }

        }
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }
}
