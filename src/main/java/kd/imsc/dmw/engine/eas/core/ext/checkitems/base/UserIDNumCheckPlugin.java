/*
 * Checks every person row in the EAS T_BD_Person table that has an ID card number, and flags each
 * number that fails the platform's ID card validation. doExecute queries through an IscService
 * built from the check's database link and reads each row. It first rejects rows whose person
 * number is null, then tests the card number with the overriding verifyDataCompliance. Each
 * failing row is recorded with buildFixDataList, so one row yields at most one entry, and
 * buildCheckItemLog is handed the log once after the loop, even when the query returns nothing.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.util.IDCardCommonUtil;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 用户表身份证号码合规检查
 */
public class UserIDNumCheckPlugin extends AbstractCheckPlugin {

    public UserIDNumCheckPlugin() {
        super("bos_user", "T_BD_Person");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam checkItemPluginParam) {

        CheckItemLog checkItemLog = new CheckItemLog();

        // 查询EAS数据，获取T_BD_Person中身份证号不为空的数据
        Long dbLinkId = checkItemPluginParam.getDbLinkId();
        IscService iscService = new IscServiceImpl(dbLinkId);

        String sql = "SELECT a.FID,a.FNUMBER,a.fname_l2,a.FIDCARDNO FROM T_BD_Person as a "
                + "where FIDCARDNO is not null";

        // The NOT NULL filter means a row only comes back here when it has a card number, so the
        // compliance check below never receives a null card value.
        List<Map<String, Object>> resultList = this.executePageQuery(iscService, sql);

        if (CollectionUtils.isNotEmpty(resultList)) {
            // 资源内容：人员编码
            String easNumberName = ResManager.loadKDString("人员编码", "AbstractComplianceCheckPlugin_19",
                    "imsc-dmw-platform");

            // 资源内容：身份证号
            String easFieldName = ResManager.loadKDString("身份证号", "AbstractComplianceCheckPlugin_10",
                    "imsc-dmw-platform");


            for (Map<String, Object> result : resultList) {
                Object easId = result.get("fid");
                Object easNum = result.get("fnumber");
                Object easName = result.get("fname_l2");
                Object idCard = result.get("fidcardno");

                // 判断检查项目相关数据是否存在为空的问题，为空则登记错误日志
                String errMsg = verifyDataIsNull(easNum, easNumberName);
                if (StringUtils.isNotEmpty(errMsg)) {
                    buildFixDataList("A", easId, easNum, easName, errMsg);
                    // A missing person number skips the card check, so the row is reported once
                    // with the null-number message rather than twice.
                    continue;
                }

                // 判断检查项目相关数据是否合规，不合规则登记错误日志
                errMsg = verifyDataCompliance(idCard, easId, easFieldName, null);
                if (StringUtils.isNotEmpty(errMsg)) {
                    buildFixDataList("A", easId, easNum, easName, errMsg);
                }
            }
        }

        // 产出结果日志
        buildCheckItemLog(checkItemLog);

        return checkItemLog;
    }

    @Override
    protected String verifyDataCompliance(Object verifiedField, Object easId, String fieldName, Pattern pattern) {
        // 通过系统提供方法进行身份证号码校验
        String idCard = (String) verifiedField;
        // The validator is built from the raw card string and signals failure only through
        // getErrorMsg; the pattern argument is ignored in this override, which is why doExecute
        // passes null.
        IDCardCommonUtil idCardUtil = new IDCardCommonUtil(idCard);
        if (StringUtils.isNotBlank(idCardUtil.getErrorMsg())) {
            String detailMsg = ResManager.loadKDString("EAS系统中%s不合规。", "AbstractCheckPlugin_7",
                    "imsc-dmw-platform", fieldName);
            this.buildErrMsg(detailMsg);
            // Returning the localized message, with fieldName filled into %s, is what makes
            // doExecute record the row; an empty string means the number passed.
            return detailMsg;
        }

        return "";
    }
}
