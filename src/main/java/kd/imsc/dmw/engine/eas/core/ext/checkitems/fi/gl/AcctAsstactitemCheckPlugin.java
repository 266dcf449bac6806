/*
 * Checks that accounting dimension groups, the FCAA value of an account view, are inherited. A
 * child account's group must cover every dimension type of its parent account's group, and an
 * account in a subsidiary company must cover every type of the same-numbered account in the parent
 * company. doExecute first loads a map from group id to its set of type ids. It then runs two
 * queries that return only pairs whose group ids differ, and setErrorIdList compares the type sets
 * of each pair. Failing account ids are collected into one list that is cleared between the two
 * passes.
 */
package kd.imsc.dmw.engine.eas.core.ext.checkitems.fi.gl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.engine.eas.core.ext.checkitems.AbstractCheckPlugin;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

/**
 * 同组织上下级会计科目之间的核算维度需包含上级，下级组织间会计科目之间的核算维度需包含上级
 */
public class AcctAsstactitemCheckPlugin extends AbstractCheckPlugin {

    @Override
    public CheckItemLog doExecute(CheckItemPluginParam param) {
        CheckItemLog checkItemLog = new CheckItemLog();
        IscService service = new IscServiceImpl(param.getDbLinkId());
        // The left joins keep groups without detail rows, and such a group contributes a null type
        // id.
        String auxProjectIdSql =
                "select a.Fid as auxId,c.Fid as projectId from T_BD_AsstAccount as a left join T_BD_AsstActGroupDetail as b on a.fid=b.FAsstAccountID left join T_BD_AsstActType as c on b.FASSTACTTYPEID =c.FID";
        List<Map<String, Object>> resultList = executePageQuery(service, auxProjectIdSql);
        Map<String, Set<Object>> auxProjectIdMap = buildAuxProjectIdMap(resultList);
        // 同组织下级科目的核算维度必须包含上级科目的核算维度
        String sameOrgAcctSql =
                "select a.Fid,a.fnumber,a.fname_l2,a.FCAA as fcaa,p.FCAA as p_fcaa,org.fname_l2 as orgname,org.fnumber as orgnum from T_BD_AccountView as a "
                        + "left join T_BD_AsstAccount as b on a.FCAA =b.Fid "
                        + "left join T_BD_AccountView as p on a.FPARENTID =p.Fid "
                        + "left join T_Org_BaseUnit as org on org.fid = a.FCOMPANYID "
                        + "where a.FCAA !=p.FCAA";
        // Rows where either FCAA is null fail the SQL != comparison, and pairs with identical
        // group ids are left out because their type sets cannot differ.
        List<Map<String, Object>> resultList1 = executePageQuery(service, sameOrgAcctSql);
        // Shared by both passes. Only rows whose fid is in this list get a fix row, and other
        // returned rows pass.
        List<Object> errIdList = new ArrayList<>(8);
        setErrorIdList(auxProjectIdMap, resultList1, errIdList);
        String errMsg = "";
        if (!errIdList.isEmpty()) {
            errMsg = ResManager.loadKDString("EAS中同一组织下级科目的核算维度必须包含上级科目的核算维度。", "AcctAsstactitemCheckPlugin_0", "imsc-dmw-platform");
            buildErrMsg(errMsg);
            for (Map<String, Object> result : resultList1) {
                Object easId = result.get("fid");
                if (errIdList.contains(easId)) {
                    Object easName = result.get("fname_l2");
                    Object easNum = result.get("fnumber");
                    Object orgNum = result.get("orgnum");
                    Object orgName = result.get("orgname");
                    buildFixDataList("A", easId, easNum, easName, orgNum, orgName, errMsg);
                }
            }
        }
        // 不同组织同一科目下级组织的核算维度必须包含上级组织的核算维度
        String sameAcctSql = "select a.Fid,a.fnumber,a.fname_l2,a.FCAA as fcaa,p.FCAA as p_fcaa,org.fname_l2 as orgname,"
                + "org.fnumber as orgnum from T_BD_AccountView as a "
                + "LEFT JOIN T_ORG_COMPANY AS org ON a.FCOMPANYID = org.fid "
                + "LEFT JOIN T_BD_ACCOUNTVIEW AS p ON p.FCOMPANYID = org.FPARENTID AND p.FNUMBER = a.FNUMBER  "
                + "WHERE  a.FACCOUNTTABLEID  = p.FACCOUNTTABLEID AND a.FCAA  <> p.FCAA AND p.FNUMBER IS NOT NULL";
        List<Map<String, Object>> resultList2 = executePageQuery(service, sameAcctSql);
        // Cleared so that failures from the first pass are not reported again against the second
        // query's rows.
        errIdList.clear();
        setErrorIdList(auxProjectIdMap, resultList2, errIdList);
        if (!errIdList.isEmpty()) {
            errMsg = ResManager.loadKDString("EAS中不同组织同一科目下级组织的核算维度必须包含上级组织的核算维度。", "AcctAsstactitemCheckPlugin_1", "imsc-dmw-platform");
            buildErrMsg(errMsg);
            for (Map<String, Object> result : resultList2) {
                Object easId = result.get("fid");
                if (errIdList.contains(easId)) {
                    Object easName = result.get("fname_l2");
                    Object easNum = result.get("fnumber");
                    Object orgNum = result.get("orgnum");
                    Object orgName = result.get("orgname");
                    buildFixDataList("A", easId, easNum, easName, orgNum, orgName, errMsg);
                }
            }
        }
        buildCheckItemLog(checkItemLog);
        return checkItemLog;
    }

    /**
     * 构建同一核算维度对应的所有维度id，方便后面进行匹配验证
     *
     * @param resultList 查询结果
     * @return Map
     */
    private Map<String, Set<Object>> buildAuxProjectIdMap(List<Map<String, Object>> resultList) {
        // Groups rows by group id into a set of type ids. For example, rows (G1,T1), (G1,T2) and
        // (G2,T1) give G1 to {T1,T2} and G2 to {T1}, and a repeated pair adds nothing because sets
        // drop duplicates.
        Map<String, Set<Object>> auxProjectIdMap = new HashMap<>(8);
        for (Map<String, Object> item : resultList) {
            String auxId = (String)item.get("auxid");
            Set<Object> idSet = auxProjectIdMap.containsKey(auxId) ? auxProjectIdMap.get(auxId) : new HashSet<>(8);
            idSet.add(item.get("projectid"));
            auxProjectIdMap.put(auxId, idSet);
        }
        return auxProjectIdMap;
    }

    /**
     * 构建校验失败的待修复的id集合
     *
     * @param auxProjectIdMap 核算维度对应的项目id
     * @param resultList      结果list
     * @param errIdList       会计科目id集合
     */
    private void setErrorIdList(Map<String, Set<Object>> auxProjectIdMap, List<Map<String, Object>> resultList,
            List<Object> errIdList) {
        for (Map<String, Object> item : resultList) {
            Set<Object> childIdList = auxProjectIdMap.get(item.get("fcaa"));
            Set<Object> parentIdList = auxProjectIdMap.get(item.get("p_fcaa"));
            // Flags the child when its set lacks any of the parent's types. With the map above,
            // child G2 under parent G1 is flagged because T2 is missing, while child G1 under
            // parent G2 passes because {T1,T2} contains T1.
            if (!childIdList.containsAll(parentIdList)) {
                errIdList.add(item.get("fid"));
            }
        }
    }
}
