/*
 * Flags every EAS bank account whose bank account number is longer than 30 characters, recording
 * one error message and one EAS-side fix row per offending account before folding them into the
 * returned check log.
 */
package kd.imsc.dmw.engine.eas.core.ext.eas.checkitems.base;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

/**
 * eas银行账户长度校验类
 */
public class AccountBankLengthCheckPlugin extends AbstractCheckPlugin {

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        // The length filter runs in the EAS database, so only rows that already fail come back; a
        // number of exactly 30 characters passes.
        String sql = "select a.fid,a.fnumber,a.fname_l2,a.FBANKACCOUNTNUMBER from T_BD_AccountBanks as a where len(" +
                "a.FBANKACCOUNTNUMBER)>30";
        IscService service = new IscServiceImpl(param.getDbLinkId());
        List<Map<String, Object>> resultList = executePageQuery(service, sql);
        for (Map<String, Object> result : resultList) {
            Object easId = result.get("fid");
            Object easNum = result.get("fnumber");
            Object easName = result.get("fname_l2");
            String fieldName = ResManager.loadKDString("银行账户的银行账号长度","AccountBankLengthCheckPlugin_0", "imsc-dmw-platform");
            String errMsg = ResManager.loadKDString("EAS系统中%s不合规。", "AbstractCheckPlugin_7", "imsc-dmw-platform", fieldName);
            buildErrMsg(errMsg);
            // Side "A" marks the EAS record; no side "B" row is added because the limit is fixed,
            // not taken from platform data.
            buildFixDataList("A", easId, easNum, easName, errMsg);
        }
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }
}
