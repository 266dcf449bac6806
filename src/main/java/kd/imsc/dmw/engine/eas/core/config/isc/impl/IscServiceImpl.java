/*
 * Runs SQL and flows against one integration data link through dispatched business-service calls.
 * executeQuerySql is the single query path. Both paged queries first call it through getLoopCount
 * with a count query to decide how many 1000-row pages to fetch, capped at ten. They then call it
 * once per page, starting each page from the last fid of the previous one. executeUpdateSql goes
 * through executeFlow, and testConnect reloads the link record before invoking the connection
 * test.
 */
package kd.imsc.dmw.engine.eas.core.config.isc.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.MigrateLinkConf;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.model.IscDataResult;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.PermissionHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DbUtil;
import kd.imsc.dmw.utils.IscUtils;

import org.apache.commons.collections.CollectionUtils;

public class IscServiceImpl implements IscService {


    private static final Log log = LogFactory.getLog(IscServiceImpl.class);

    private MigrateLinkConf linkConf;

    public IscServiceImpl(MigrateLinkConf linkConf) {
        this.linkConf = linkConf;
    }

    /**
     * Loads the isc_database_link record by id and wraps it, giving the same state as passing a
     * built config to the other constructor.
     */
    public IscServiceImpl(Long linkConfId) {
        DynamicObject iscLink = BusinessDataServiceHelper.loadSingle(linkConfId, "isc_database_link");
        this.linkConf = MigrateLinkConf.build(iscLink);
    }


    @Override
    public Object executeQuerySql(String sql, long limit) {
        // The link number feeds the direct query route, and the primary key feeds the sync step of
        // the script route.
        String linkNumber = this.linkConf.getObj().getString("number");
        Long linkId = (Long) this.linkConf.getObj().getPkValue();
        Object result = null;
        try {
            // 检测是否切换api
            boolean dmwApiQuery = CommonUtils.checkParams("dmwapiquery");
            // CommonUtils.checkParams on "dmwapiquery" picks the route. When true, the SQL and
            // limit go straight to the data copy service along with the link number. Otherwise the
            // SQL runs through a script API.
            if (dmwApiQuery) {
                result = DispatchServiceHelper.invokeBizService("isc", "iscb","ISCDataCopyService" ,"executeQuerySQL", new Object[]{linkNumber, sql, null, null, limit});
            } else {
                // The script call's map holds only sql and limit, with no link number. This route
                // therefore first passes this link's id, together with a fixed id list, to
                // IscUtils.updateDatasourceByApi.
                Map<String, Object> map = new HashMap<>(8);
                map.put("sql", sql);
                // 同步连接
                IscUtils.updateDatasourceByApi(Collections.singletonList(2089284213516860416L), linkId);
                map.put("limit", limit);
                result = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscApicService", "invokeScriptApi2", new Object[]{"KD_IMSC_checkapi", map, null});

            }
        }
        catch (Exception e) {
            // Any exception from either route, including the sync step, is logged and rethrown as
            // DmwBizException with the cause attached. The success log below is reached only when
            // no exception occurred.
            String errMsg = ResManager.loadKDString("调用集成云查询sql异常，原因为:", "IscServiceImpl_0", "imsc-dmw-platform", new Object[0]);
            log.error(errMsg, e);
            throw new DmwBizException(errMsg, e);
        }
        log.info("执行sql成功");
        return result;
    }

    @Override
    public List<Map<String,Object>> pageQuery(String templateSql, String countSql, long limit) {
        // templateSql must contain one %s placeholder for the quoted start fid, and the first page
        // uses a quoted space. With a count of 2500, getLoopCount gives 3, so three queries of up
        // to 1000 rows run, each starting from the previous page's last fid. An empty page is
        // skipped and leaves the start value unchanged.
        int loopNum = this.getLoopCount(countSql);
        String querySql = String.format(templateSql,"' '");
        List<Map<String,Object>> resultList = new ArrayList<>(2);
        for (int i = 0; i < loopNum; ++ i) {
            Object iscDataResult = this.executeQuerySql(querySql,1000);
            List<Map<String, Object>> tempResultList = (List<Map<String, Object>>) iscDataResult;
            if (tempResultList == null || tempResultList.isEmpty()) {
                continue;
            }
            resultList.addAll(tempResultList);
            Object startId = tempResultList.get(tempResultList.size() - 1).get("fid");
            querySql = String.format(templateSql,"'" + startId + "'");
        }
        return resultList;
    }

    @Override
    public Map<String, Object> testConnect() {
        // The permission check comes first, before the link record is reloaded or the connection
        // test is invoked.
        PermissionHelper.checkPermission(null, "isc_database_link", "1O5/61259CWS");
        // Reloads the link by id instead of using the wrapped record, so the number sent is the
        // one currently stored.
        DynamicObject iscLink = BusinessDataServiceHelper.loadSingle(this.linkConf.getObjId(), "isc_database_link");
        String linkNumber = iscLink.getString("number");
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb","ISCDataCopyService" ,"testConnection", new Object[]{linkNumber});
    }

    @Override
    public Object executeFlow(String flowNumber, Map<String, Object> params) {
        // Only the parameter values are passed, as a list in the map's iteration order; the keys
        // are dropped. The service's map result is returned as a JSON string.
        Map<String,Object> invokeResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "execute", new Object[]{flowNumber, new ArrayList(params.values())});
        return JSONObject.toJSONString(invokeResult);
    }

    /**
     * 执行修改sql
     */
    @Override
    public IscDataResult executeUpdateSql(String updateSql) {
        // Runs the dmw_easupdate flow with the SQL under "sql". Failures come back inside the
        // result rather than being thrown: success false with the exception message, or success
        // true with the flow's JSON string.
        IscDataResult iscDataResult = new IscDataResult();
        String flowNumber = "dmw_easupdate";
        Map<String,Object> map = new HashMap<>(8);
        map.put("sql",updateSql);
        Object result = null;
        try {
            result = this.executeFlow(flowNumber, map);
        }
        catch (Exception e) {
            log.error("调用集成云查询sql异常，原因为:",e);
            iscDataResult.setSuccess(false);
            iscDataResult.setErrorMessage(e.getMessage());
            return iscDataResult;
        }
        iscDataResult.setSuccess(true);
        iscDataResult.setResult(result);
        log.info("执行sql成功");
        return iscDataResult;
    }


    @Override
    public List<Object> pageQuery(String sql, boolean isReturnId) {
        List<Object> datas = new ArrayList<>(16);
        // 大于1000条进行分页查询
        if (sql == null) {
            // A null SQL returns an empty list without any service call.
            return datas;
        }
        // The count SQL is derived from the same statement. A count of zero ends here, before any
        // page query runs.
        String countSql = DbUtil.changeCountSql(sql);
        int loopNum = this.getLoopCount(countSql);
        if (loopNum == 0) {
            return datas;
        }
        // 循环查询数据
        this.loopQuery(sql, isReturnId, datas, loopNum);
        return datas;
    }

    /**
     * 循环查询
     */
    private void loopQuery(String sql, boolean isReturnId, List<Object> datas, int loopNum) {
        // Starts as null so the first page has no start bound. Each later page is built by
        // DbUtil.changePageSql from the last a.fid value of the page before it.
        Object pageStartValue = null;
        for (int i = 0; i < loopNum; ++ i) {
            String pageSql = DbUtil.changePageSql(sql, 1000, pageStartValue, "a.fid");
            //查询EAS库数据，使用集成云SQL方式
            Object iscDataResult = this.executeQuerySql(pageSql, 1000);
            List<Map<String, Object>> results = (List<Map<String, Object>>) iscDataResult;
            if (CollectionUtils.isNotEmpty(results)) {
                List<Object> easIdList = results.stream().map(n -> n.get("fid")).collect(Collectors.toList());
                pageStartValue = easIdList.get(easIdList.size() - 1);
                // isReturnId chooses between collecting only the fid values and collecting the
                // full row maps.
                if (isReturnId) {
                    datas.addAll(easIdList);
                }
                else {
                    datas.addAll(results);
                }
            }
        }
    }

    private int getLoopCount(String sumSql) {
        // Reads the count from column "c" of the first row and divides it by 1000, rounding up. So
        // 2500 gives 3, 1000 gives 1, and 15000 gives 15, which is capped to 10. Callers therefore
        // run at most ten page queries. A null result or a null first row gives 0.
        Object iscDataResult = this.executeQuerySql(sumSql,1000);
        List<Map<String, Object>> result = (List<Map<String, Object>>) iscDataResult;
        if (CommonUtils.isNull(result)) {
            return 0;
        }
        Map<String, Object> resultMap = result.get(0);
        if (resultMap == null) {
            return 0;
        }
        String sumStr = String.valueOf(resultMap.get("c"));
        BigDecimal sum = new BigDecimal(sumStr);
        BigDecimal numBig = sum.divide(new BigDecimal(1000), 0, RoundingMode.CEILING);
        int num = numBig.intValue();
        if (num > 10) {
            num = 10;
        }
        return num;
    }
}
