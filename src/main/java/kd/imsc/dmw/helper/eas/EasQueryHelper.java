/*
 * Static helpers that pull rows from an EAS database link and sync them into a platform entity,
 * plus form actions for that link. queryEasData runs a paged query through IscServiceImpl, either
 * deriving the page and count SQL from one statement or taking both ready-made. saveXhData matches
 * query rows to existing records by number. Matching records are updated, unmatched rows become
 * new records, and existing records whose number is absent from the rows are deleted, all under
 * one transaction handle. The other methods check that a link is chosen, test its connection, or
 * open it in a new tab, reporting to the user through notifications.
 */
package kd.imsc.dmw.helper.eas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.isc.IscService;
import kd.imsc.dmw.engine.eas.core.config.isc.impl.IscServiceImpl;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DbUtil;

/**
 * EAS查询结果页面 Helper
 *
 */
public class EasQueryHelper {

    // 工具类，禁止实例化
    private EasQueryHelper() {
    }

    /**
     * EAS查询
     *
     * @param dbLinkId 数据库id
     * @param sql      查询sql
     * @return 数据结果集
     * @throws DmwBizException 异常
     */
    public static List<Map<String, Object>> queryEasData(Long dbLinkId, String sql) throws DmwBizException {
        // dbLinkId selects the integration link the service queries through.
        IscService service = new IscServiceImpl(dbLinkId);
        // DbUtil derives both a paginated template statement and a count statement from the same
        // SQL, which pageQuery then runs with the fixed value 1000.
        String templateSql = DbUtil.buildPaginationSql(sql);
        String countSql = DbUtil.changeCountSql(sql);
        return service.pageQuery(templateSql, countSql, 1000L);
    }

    /**
     * Overload for callers that already hold both statements; the SQL is passed on unchanged.
     */
    public static List<Map<String, Object>> queryEasData(Long dbLinkId, String templateSql, String countSql) throws DmwBizException {
        IscService service = new IscServiceImpl(dbLinkId);
        return service.pageQuery(templateSql, countSql, 1000L);
    }

    /**
     * 保存EAS查询数据到星瀚组织
     *
     * @param tableName    保存meta的表名
     * @param allEasData   查询出来的EAS数据
     * @param xhFieldNames 映射的组织meta字段
     * @param easFieldNames 映射的EAS查询结果集字段
     * @return 保存结果
     */
    public static Map<String, String> saveXhData(String tableName, List<Map<String, Object>> allEasData,
                                                  String[] xhFieldNames, String[] easFieldNames) {
        // 返回结果
        Map<String, String> errMap = new HashMap<>(2);
        // errMap always carries IsInterrupted, "no" unless an exception hit the transaction, and
        // on return errmsg with the joined failure details, empty when every step succeeded.
        errMap.put("IsInterrupted", "no");

        // 保存的DynamicObject 新增数据
        List<DynamicObject> xhNewDataList = new ArrayList<>(10);
        // The loops below index both name arrays by easFieldNames.length, mapping EAS column
        // easFieldNames[i] to entity field xhFieldNames[i], so xhFieldNames must be at least as
        // long.
        StringJoiner joiner = new StringJoiner(",");
        for (String str : xhFieldNames) {
            joiner.add(str);
        }

        // 已存在地组织数据列表
        String fields = "id,number," + joiner.toString();
        // An empty filter array loads every record of the entity with id, number and the mapped
        // fields, so the comparison covers the whole table.
        DynamicObject[] xhExistData = BusinessDataServiceHelper.load(tableName, fields, new QFilter[0]);
        List<String> xhExistNumber = new ArrayList<>(8);
        List<Object> xhExistId = new ArrayList<>(8);
        // Numbers seen in the EAS rows; existing records whose number is not in this list are
        // deleted later.
        List<String> easExistNumber = new ArrayList<>(8);

        // 创建已存在地number集合
        for (DynamicObject data : xhExistData) {
            xhExistId.add(data.getPkValue());
            xhExistNumber.add(data.getString("number"));
        }

        // 开始对比更新
        for (Map<String, Object> easData : allEasData) {
            // Rows are keyed by the fnumber column; a row without it is skipped entirely and does
            // not protect an existing record from deletion.
            Object number = easData.get("fnumber");
            Object easFieldValue;
            if (number != null) {
                easExistNumber.add(number.toString());
                // 判断已存在的数据是否存在，存在则直接更新，不存在则新增
                int index = xhExistNumber.indexOf(number.toString());
                if (index != -1) {
                    for (int i = 0; i < easFieldNames.length; i++) {
                        // 判断下值是否为null
                        Object tempValue = easData.get(easFieldNames[i]);
                        // Null EAS values are stored as empty strings, so the field is cleared
                        // rather than left with its old value.
                        easFieldValue = tempValue != null ? tempValue : "";
                        xhExistData[index].set(xhFieldNames[i], easFieldValue);
                    }
                } else {
                    DynamicObject xhData = BusinessDataServiceHelper.newDynamicObject(tableName);
                    for (int i = 0; i < easFieldNames.length; i++) {
                        // 判断下值是否为null
                        Object tempValue = easData.get(easFieldNames[i]);
                        easFieldValue = tempValue != null ? tempValue : "";
                        xhData.set(xhFieldNames[i], easFieldValue);
                    }
                    // New records get fixed status and enable values; existing records keep
                    // theirs.
                    xhData.set("status", "C");
                    xhData.set("enable", "1");
                    xhNewDataList.add(xhData);
                }
            }
        }
        // 比对组织数据与查询数据，不存在EAS组织的则需要删除
        List<Object> redundantId = new ArrayList<>(8);
        // Example: existing numbers [01, 02, 03] and EAS numbers [01, 03, 04] put only the id of
        // 02 into redundantId, while 04 became a new record above.
        for (int i = 0; i < xhExistNumber.size(); i++) {
            String xhNum = xhExistNumber.get(i);
            if (!easExistNumber.contains(xhNum)) {
                redundantId.add(xhExistId.get(i));
            }
        }

        // 最终执行结果
        StringBuilder errMsg = new StringBuilder();
        // Delete, batched inserts and update all run inside this one transaction handle.
        try (TXHandle txHandle = TX.required()) {
            try {
                // 先删除多余数据
                DeleteServiceHelper deleteHelper = new DeleteServiceHelper();
                OperationResult resultDelete;
                // A failed delete result is only recorded in errMsg and does not stop the inserts
                // that follow.
                if (!redundantId.isEmpty()) {
                    resultDelete = deleteHelper.deleteOperate("delete", tableName, redundantId.toArray(), OperateOption.create());
                    if (!resultDelete.isSuccess()) {
                        errMsg.append(CommonUtils.getErrDetail(resultDelete));
                    }
                }

                // 新增数据分批存储
                int batchSize = 1000;
                // Example: 2500 new records give ceil(2.5) = 3 batches covering 0-1000, 1000-2000
                // and 2000-2500; an empty list gives 0 batches.
                int numNewBatches = (int) Math.ceil((double) xhNewDataList.size() / batchSize);
                for (int i = 0; i < numNewBatches; i++) {
                    int start = i * batchSize;
                    int end = Math.min(start + batchSize, xhNewDataList.size());
                    List<DynamicObject> batch = xhNewDataList.subList(start, end);
                    OperationResult result = SaveServiceHelper.saveOperate(tableName, batch.toArray(new DynamicObject[0]), OperateOption.create());
                    if (!result.isSuccess()) {
                        errMsg.append(CommonUtils.getErrDetail(result));
                    }
                }

                // 已存在数据更新
                SaveServiceHelper.update(xhExistData);
            } catch (Exception ex) {
                // Only a thrown exception marks rollback and sets IsInterrupted; failed operation
                // results just add text to errMsg.
                errMap.put("IsInterrupted", "yes");
                txHandle.markRollback();
                errMsg.append(ResManager.loadKDString("查询的EAS数据保存出错。", "EasQueryHelper_0", "imsc-dmw-platform",
                        new Object[0]));
            }
        }
        errMap.put("errmsg", errMsg.toString());
        return errMap;
    }

    /**
     * 判断导入EAS的配置是否为空
     * @param dbLink 配置信息
     * @param view 视图
     * @return 是否为空
     */
    public static boolean judgeDbLinkIsNull(DynamicObject dbLink, IFormView view) {
        // Returns true after showing an error when no link is set, so callers can stop early.
        if (dbLink == null) {
            view.showErrorNotification(
                    ResManager.loadKDString("请先输入集成连接配置。", "UserguideEASEditPlugin_19", "imsc-dmw-platform", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 测试连接
     * @param dbLink 配置数据
     * @param view 当前视图
     * @return 测试结果
     */
    public static boolean dbLinkTestClick(DynamicObject dbLink, IFormView view) {
        // 进行连接测试
        IscServiceImpl iscService = new IscServiceImpl((Long) dbLink.getPkValue());
        // testConnect reports its outcome in a map with success and message keys rather than by
        // throwing.
        Map<String, Object> result = iscService.testConnect();
        // Only an explicit Boolean.FALSE counts as failure; a missing or non-boolean success value
        // falls through to the success notification.
        if (Boolean.FALSE.equals(result.get("success"))) {
            String msgTpl = ResManager.loadKDString("连接失败，原因为:%s", "EasQueryHelper_1", "imsc-dmw-platform", new Object[0]);
            String msg = String.format(msgTpl, result.get("message"));
            view.showErrorNotification(msg);
            return false;
        } else {
            view.showSuccessNotification(ResManager.loadKDString("测试连接成功", "EasQueryHelper_2", "imsc-dmw-platform", new Object[0]));
        }
        return true;
    }

    /**
     * 跳转配置中的EAS连接配置
     *
     * @param view 当前视图
     * @param dbLinkMark 标记
     */
    public static void jumpIscLinkConfClick(IFormView view, String dbLinkMark) {
        // dbLinkMark names the model field holding the link; nothing opens when that field is
        // empty.
        DynamicObject dbLink = (DynamicObject) view.getModel().getValue(dbLinkMark);
        if (dbLink == null) {
            return;
        }
        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
        // Passing the selected link's primary key as the link-query id limits the opened list to
        // that one record.
        linkQueryPkIdCollection.addLinkQueryPkId(dbLink.getPkValue());
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("isc_database_link");
        param.setFormId("bos_list");
        param.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
        // Shows the list as a new tab in the main page.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }

}
