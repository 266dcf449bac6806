/*
 * Validates mobile numbers held in EAS T_BD_Person, flagging each person whose FCELL value is
 * rejected by the platform's international phone validator. doExecute pages in only rows with a
 * non-null FCELL, through an IscService built from the check's database link. It reports rows
 * missing a person number and passes the rest to the overriding verifyDataCompliance. Each failure
 * becomes one buildFixDataList entry, and buildCheckItemLog fills the returned log after all rows
 * are seen.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.util.PhoneI18nValidator;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 用户表手机号码检查
 */
public class UserPhoneNumCheckPlugin extends AbstractCheckPlugin {

    public UserPhoneNumCheckPlugin() {
        super("bos_user", "T_BD_Person");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam checkItemPluginParam) {

        CheckItemLog checkItemLog = new CheckItemLog();

        // 查询EAS数据，获取T_BD_Person中手机号不为空的数据
        Long dbLinkId = checkItemPluginParam.getDbLinkId();
        IscService iscService = new IscServiceImpl(dbLinkId);

        String sql = "SELECT a.FID,a.FNUMBER,a.fname_l2,a.FCELL FROM T_BD_Person as a where FCELL is not "
                + "null";

        List<Map<String, Object>> resultList = this.executePageQuery(iscService, sql);

        if (CollectionUtils.isNotEmpty(resultList)) {
            // 资源内容：人员编码
            String easNumberName = ResManager.loadKDString("人员编码", "AbstractComplianceCheckPlugin_19",
                    "imsc-dmw-platform");

            // 资源内容：手机号
            String easFieldName = ResManager.loadKDString("手机号", "AbstractComplianceCheckPlugin_4",
                    "imsc-dmw-platform");
            for (Map<String, Object> result : resultList) {
                Object easId = result.get("fid");
                Object easNum = result.get("fnumber");
                Object easName = result.get("fname_l2");
                Object phone = result.get("fcell");

                // 判断检查项目相关数据是否存在为空的问题，为空则登记错误日志
                String errMsg = verifyDataIsNull(easNum, easNumberName);
                if (StringUtils.isNotEmpty(errMsg)) {
                    buildFixDataList("A", easId, easNum, easName, errMsg);
                    continue;
                }

                // 判断检查项目相关数据是否合规，不合规则登记错误日志
                errMsg = verifyDataCompliance(phone, easId, easFieldName, null);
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
        // 通过系统提供方法进行手机号码合规校验
        String phone = (String) verifiedField;
        // A new validator is created for each value and reports problems only through getErrorMsg;
        // the second constructor argument is fixed to true for every number checked.
        PhoneI18nValidator phoneNewValidator = new PhoneI18nValidator(phone, true);
        if (StringUtils.isNotEmpty(phoneNewValidator.getErrorMsg())) {
            String detailMsg = ResManager.loadKDString("EAS系统中%s不合规。", "AbstractCheckPlugin_7",
                    "imsc-dmw-platform", fieldName);
            this.buildErrMsg(detailMsg);
            // The message is both recorded with buildErrMsg and returned, and the non-empty return
            // is what makes doExecute add the fix entry; an accepted number yields an empty
            // string.
            return detailMsg;
        }

        return "";
    }
}
