/*
 * Checks EAS user accounts in T_PM_User, validating each user's number against a character-rule
 * pattern, but only when the bos_user parameter enableusernamecheck is on. When the flag is off,
 * doExecute sets the log status and returns before any connection is opened. Otherwise it reads
 * every user row through an IscService for the check's database link. Per row it records either a
 * null-number error or a pattern failure via buildFixDataList, and buildCheckItemLog fills the log
 * once at the end.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.param.ParameterReader;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 用户表用户名检查规则
 */
public class UserNameComplianceCheckPlugin extends AbstractCheckPlugin {

    /**
     * The pattern allows one or more Chinese ideographs (U+4E00 to U+9FA5), letters, digits or
     * underscores, with no underscore at the start or end. For example, zhang_san passes, _admin
     * and admin_ fail on the underscores, and a-b fails on the hyphen.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("^(?!_)[\\u4e00-\\u9fa5a-zA-Z0-9_]+(?<![_])$");

    public UserNameComplianceCheckPlugin() {
        super("bos_user", "T_PM_User");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam checkItemPluginParam) {

        CheckItemLog checkItemLog = new CheckItemLog();

        DynamicObject bosUser = ParameterReader.getBillParameter("bos_user");

        // 用户管理参数中未启用用户名合规检查时直接返回
        boolean isCheck = bosUser.getBoolean("enableusernamecheck");
        if (!isCheck) {
            // The disabled path skips buildCheckItemLog entirely, so the status set here is all
            // the returned log carries.
            checkItemLog.setStatus("A");
            return checkItemLog;
        }

        // 查询EAS数据，获取T_PM_User全部数据
        Long dbLinkId = checkItemPluginParam.getDbLinkId();
        IscService iscService = new IscServiceImpl(dbLinkId);

        // Unlike the person checks, this query has no WHERE clause, so every user row is paged in
        // and checked.
        String sql = "select a.fid,a.fnumber,a.fname_l2 from T_PM_User as a "
                + "left join T_BD_Person as b on a.FPERSONID = b.fid";

        List<Map<String, Object>> resultList = this.executePageQuery(iscService, sql);

        if (CollectionUtils.isNotEmpty(resultList)) {
            // 资源内容：人员编码
            String easNumberName = ResManager.loadKDString("人员编码", "AbstractComplianceCheckPlugin_19",
                    "imsc-dmw-platform");

            // 资源内容：用户名（T_PM_User表的编码）
            String easFieldName = ResManager.loadKDString("用户名（T_PM_User表的编码）",
                    "AbstractComplianceCheckPlugin_12", "imsc-dmw-platform");


            for (Map<String, Object> result : resultList) {
                Object easId = result.get("fid");
                Object easNum = result.get("fnumber");
                Object easName = result.get("fname_l2");

                // 判断检查项目相关数据是否存在为空的问题，为空则登记错误日志
                String errMsg = verifyDataIsNull(easNum, easNumberName);
                if (StringUtils.isNotEmpty(errMsg)) {
                    buildFixDataList("A", easId, easNum, easName, errMsg);
                    continue;
                }

                // 判断检查项目相关数据是否合规，不合规则登记错误日志
                errMsg = verifyDataCompliance(easNum, easId, easFieldName, NAME_PATTERN);
                if (StringUtils.isNotEmpty(errMsg)) {
                    buildFixDataList("A", easId, easNum, easName, errMsg);
                }
            }
        }

        // 产出结果日志
        buildCheckItemLog(checkItemLog);

        return checkItemLog;
    }
}
