/*
 * Base for account-view checks that compare one flag column across the account hierarchy. A
 * subclass supplies two SQL statements and a display name for the flag. doExecute runs the
 * parent-company query first, then the same-company parent-child query, then the specialVerify
 * hook, and finally builds the log. setCheckMsg and the base class builders turn each query's rows
 * into one error message plus one fix entry per account.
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

public abstract class AbstractAcctCheckPlugin extends AbstractCheckPlugin {

    /**
     * 同组织上下级会计科目的勾选数据不一致
     */
    protected String sameOrgSql;
    /**
     * 下级组织会计科目的勾选数据与上级组织不一致
     */
    protected String sameAcctSql;
    /**
     * 待检查的字段名称
     */
    protected String fieldName;
    /**
     * Message keys handed to setCheckMsg, whose switch matches these same literals, so a new key
     * needs both a constant and a case.
     */
    protected static final String VERIFY_SAME_ORG = "A";
    protected static final String VERIFY_SAME_ACCT = "B";

    /**
     * @param sameOrgSql 同组织上下级会计科目的勾选数据不一致
     * @param sameAcctSql 下级组织会计科目的勾选数据与上级组织不一致
     * @param fieldName 待检查的字段名称
     */
    public AbstractAcctCheckPlugin(String sameOrgSql, String sameAcctSql, String fieldName) {
        // Every subclass checks the account view table, so the table name is fixed here instead of
        // being taken from the subclass.
        super("T_BD_AccountView");
        this.sameAcctSql = sameAcctSql;
        this.sameOrgSql = sameOrgSql;
        this.fieldName = fieldName;
    }

    /**
     * 执行验证逻辑入口
     *
     * @param param 插件参数
     * @return 返回一个日志
     */
    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        IscService service = new IscServiceImpl(param.getDbLinkId());
        // 下级组织会计科目的勾选数据与上级组织不一致
        List<Map<String, Object>> resultList = executePageQuery(service, sameAcctSql);
        setCheckMsg(VERIFY_SAME_ACCT, fieldName, resultList);
        // 同组织上下级会计科目的勾选数据不一致
        resultList = executePageQuery(service, sameOrgSql);
        setCheckMsg(VERIFY_SAME_ORG, fieldName, resultList);
        // 特殊验证
        specialVerify(service);
        // Called last, after every check above has recorded its messages and fix rows.
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }

    /**
     * 有些科目在查询的结果无法用一条sql语句筛选出来，需要两段代码去筛选，这里就是用来做这件事情的<br/>
     * 注意，父类中此方法为空实现，需要对应的子类去重写此方法
     *
     * @param service service
     */
    protected void specialVerify(IscService service) {}

    /**
     * 设置检查结果
     *
     * @param msgKey     不同的结果
     * @param fieldName  不同的字段
     * @param resultList sql查询结果
     */
    private void setCheckMsg(String msgKey, String fieldName, List<Map<String, Object>> resultList) {
        String detailMsg = "";
        // An unknown key falls to default and leaves the message empty.
        switch (msgKey) {
            case "A":
                detailMsg = ResManager.loadKDString("EAS系统中存在同组织上下级会计科目勾选的%s数据不一致。", "AbstractAccSubjectCheckPlugin_0",
                        "imsc-dmw-platform", new Object[]{fieldName});
                break;
            case "B":
                detailMsg = ResManager.loadKDString("EAS系统中存在下级组织会计科目勾选的%s数据与上级组织不一致。", "AbstractAccSubjectCheckPlugin_3",
                        "imsc-dmw-platform", new Object[]{fieldName});
                break;
            default:
                break;
        }
        // The header message and fix rows are added only when CommonUtils.isNull does not flag the
        // list, so a query with no hits reports nothing. Each row is read by the columns fid,
        // fname_l2, fnumber, orgnum and orgname, which is why every subclass query selects and
        // aliases exactly these.
        if (!CommonUtils.isNull(resultList)) {
            buildErrMsg(detailMsg);
            for (Map<String, Object> result : resultList) {
                Object easId = result.get("fid");
                Object easName = result.get("fname_l2");
                Object easNum = result.get("fnumber");
                Object orgNum = result.get("orgnum");
                Object orgName = result.get("orgname");
                buildFixDataList("A", easId, easNum, easName, orgNum, orgName, detailMsg);
            }
        }
    }
}
