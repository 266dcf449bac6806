/*
 * Flags persons in EAS T_BD_Person whose email address does not match a fixed email pattern.
 * doExecute fetches only rows with a non-null FEMAIL through an IscService bound to the check's
 * database link. Any row lacking a person number gets an error entry and is skipped; otherwise the
 * email and EMAIL_PATTERN go to the inherited verifyDataCompliance. A non-empty message from
 * either step is recorded via buildFixDataList, and buildCheckItemLog fills the returned log after
 * the loop.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.base;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.utils.StringUtils;

/**
 * @Description 用户表邮箱检查
 */
public class UserMailCheckPlugin extends AbstractCheckPlugin {

    private static final Pattern EMAIL_PATTERN = Pattern
            .compile("^([a-zA-Z0-9_\\-\\.\\/]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,6}|[0-9]{1,3})(\\]?)$");

    public UserMailCheckPlugin() {
        super("bos_user", "T_BD_Person");
    }

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam checkItemPluginParam) {

        CheckItemLog checkItemLog = new CheckItemLog();

        // 查询EAS数据，获取T_BD_Person中邮箱不为空的数据
        Long dbLinkId = checkItemPluginParam.getDbLinkId();
        IscService iscService = new IscServiceImpl(dbLinkId);

        String sql = "SELECT FID,FNUMBER ,FName_l2,FEMAIL  FROM T_BD_Person "
                + "as a where FEMAIL is not null";

        List<Map<String, Object>> resultList = this.executePageQuery(iscService, sql);

        if (CollectionUtils.isNotEmpty(resultList)) {
            // 资源内容：人员编码
            String easNumberName = ResManager.loadKDString("人员编码", "AbstractComplianceCheckPlugin_19",
                    "imsc-dmw-platform");

            // 资源内容：邮箱号码
            String easFieldName = ResManager.loadKDString("邮箱号码", "AbstractComplianceCheckPlugin_11",
                    "imsc-dmw-platform");

            for (Map<String, Object> result : resultList) {
                Object easId = result.get("fid");
                Object easName = result.get("fname_l2");
                Object num = result.get("fnumber");
                Object email = result.get("femail");

                // 判断检查项目相关数据是否存在为空的问题，为空则登记错误日志
                String errMsg = verifyDataIsNull(num, easNumberName);
                if (StringUtils.isNotEmpty(errMsg)) {
                    buildFixDataList("A", easId, num, easName, errMsg);
                    continue;
                }

                // 判断检查项目相关数据是否合规，不合规则登记错误日志
                errMsg = verifyDataCompliance(email, easId, easFieldName, EMAIL_PATTERN);
                if (StringUtils.isNotEmpty(errMsg)) {
                    buildFixDataList("A", easId, num, easName, errMsg);
                }
            }
        }

        // 产出结果日志
        buildCheckItemLog(checkItemLog);

        return checkItemLog;
    }


}
