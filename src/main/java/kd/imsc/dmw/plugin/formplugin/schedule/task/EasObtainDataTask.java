/*
 * Copies rows from an EAS database into a local table as a scheduled task and writes progress
 * directly through the task DAO. The map supplies the query, an optional count query, the database
 * link id, the target table name and two JSON arrays of field names. Progress moves from 20 to 50
 * to 100, or stops at 50 when saving reports an interruption. On success and on a failed query
 * alike, the error message and the percent reached are written as custom data.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.task;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.ExecutorService;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.eas.EasQueryHelper;

public class EasObtainDataTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(EasObtainDataTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String sql = (String) map.get("sql");
        String countsql = (String) map.get("countsql");
        Long dbLinkId = (Long) map.get("dbLinkId");
        String easTableName = (String) map.get("eastablename");
        String xhFieldsStr = (String) map.get("xhFields");
        String easFieldsStr = (String) map.get("easFields");
        // Both arrays are parsed from JSON before any progress is written, so malformed input
        // fails the task while it still shows no progress.
        String[] xhFields = JSON.parseObject(xhFieldsStr, String[].class);
        String[] easFields = JSON.parseObject(easFieldsStr, String[].class);

        List<Map<String, Object>> easData;
        Map<String, Object> resultmap = new HashMap<>(8);
        //更新进度
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(this.taskId, 20);
        try {
            //查询eas数据
            if (countsql != null) {//存在统计条数的sql
                easData = EasQueryHelper.queryEasData(dbLinkId, sql, countsql);
            } else {
                easData = EasQueryHelper.queryEasData(dbLinkId, sql);
            }
        } catch (Exception e) {
            // The message and the progress reached are written to custom data before rethrowing so
            // the client can read them even though the task fails.
            resultmap.put("errmsg", e.getMessage());
            // The message and the progress reached are stored before rethrowing, so the client can
            // still read them after the task fails.
            resultmap.put("percent", 20);
            ExecutorService.getInstance().getObjectFactory().getTaskDao().updateCustomData(this.taskId, resultmap);
            throw new DmwBizException(e.getMessage(), e);
        }
        //更新进度
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(this.taskId, 50);
        Map<String, String> returnmap = EasQueryHelper.saveXhData(easTableName, easData, xhFields, easFields);
        // saveXhData reports through string keys: errmsg passes through to custom data, and
        // IsInterrupted equal to "yes" holds progress at 50.
        String errmsg = returnmap.get("errmsg");
        String isInterrupt = returnmap.get("IsInterrupted");
        int progress = 100;
        if ("yes".equals(isInterrupt)) {
            progress = 50;
        }
        resultmap.put("errmsg", errmsg);
        resultmap.put("percent", progress);
        //更新进度
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(this.taskId, progress);
        //自定义数据	设置为返回的错误信息
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateCustomData(this.taskId, resultmap);
    }
}
