/*
 * Shows a selectable list of integration solutions and returns the chosen one to the parent form.
 * The list merges rows paged from a remote solution-center API with local isc_solution_center
 * records (filtered by QFilterUtils.getEnableQFilter) whose ids the remote call did not return.
 * afterCreateNewData fills the grid and stores in the page cache the index of the row matching the
 * "schemeid" parameter, and afterBindData later selects that row; a search re-fetches everything
 * and filters it in memory by number or name. Remote calls use app credentials read either by
 * reflection from an SDK class or from an iscr_app_apply record, and are signed with HMAC-SHA256.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ShaSignUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.utils.HttpUtils;
import kd.imsc.dmw.utils.QFilterUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.AbstractImbdDymicPlugin;

import org.apache.commons.collections.MapUtils;

public class DmwCloudSolutionEdit extends AbstractImbdDymicPlugin implements SearchEnterListener {
    private static final Log log = LogFactory.getLog(DmwCloudSolutionEdit.class.getName());
    /**
     * Column order must match the dataTypes array in buildDataSet and the value array appended per
     * row. The names are the remote JSON keys, so "group_name" and "key_words" here differ from
     * the grid fields "groupname" and "keywords".
     */
    private static final String[] fieldNames = new String[]{"id", "number", "name", "group_name","version","key_words","modifytime"};
    // 搜索控件
    public static final String KEY_SEARCH = "solution_search";
    public static final String ENTRY_ENTITY = "entryentity";
    /**
     * Sent as pageSize on every remote request, and also used by getCloudResource to bound how
     * many pages it fetches.
     */
    public static final int PAGE_SIZE = 1000;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String parentFormId = e.getFormShowParameter().getParentFormId();
        // The form only opens as a child dialog, because okClick hands its result to the parent
        // form.
        if (StringUtils.isEmpty(parentFormId)) {
            e.setCancel(true);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK button is routed through click to okClick.
        this.addClickListeners(new String[]{"btnok"});

        // The key used here is the same as KEY_SEARCH; enter in this box calls search below.
        Search search = (Search) this.getControl("solution_search");
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initCloudSolData();
    }

    private void initCloudSolData() {
        // Defaults to 0L when the parent passes no "schemeid". The id.equals check below only
        // matches when the parameter is a Long with the same value.
        Object schemeId = getView().getFormShowParameter().getCustomParams().getOrDefault("schemeid",0L);
        JSONArray rows = getCloudSolPackageData();
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // Stays -1 when no loaded row matches the requested scheme, and that -1 is what goes into
        // the page cache.
        int row = -1;
        for (int i = 0; i < rows.size(); i++) {
            JSONObject rowObj = (JSONObject) rows.get(i);
            DynamicObject entry = entryentity.addNew();
            Long id = rowObj.getLong("id");
            entry.set("schemeid", id);

            if (id.equals(schemeId))
            {
                // i is the position in rows, and entries are added in the same order as rows.
                row= i;
            }

            entry.set("number", rowObj.getString("number"));
            entry.set("name", rowObj.getString("name"));
            entry.set("groupname", rowObj.getString("group_name"));
            entry.set("version", rowObj.getString("version"));
            entry.set("keywords", rowObj.getString("key_words"));
            entry.set("modifytime", rowObj.getDate("modifytime"));

        }
        // The page cache keeps the index beyond this event, so afterBindData, which runs later,
        // can select the row.
        this.getPageCache().put("row", String.valueOf(row));
        this.getModel().updateEntryCache(entryentity);
        this.getView().updateView(ENTRY_ENTITY);
    }

    private JSONArray getCloudSolPackageData() {
        JSONArray rows = new JSONArray();
        // 获取云端的分页数据
        this.getCloudResource(rows, 1);
        // The ids returned by the cloud are collected so the local query below skips solutions
        // already in the list, and each id appears only once.
        Set<Long> ids = rows.stream().map(n -> ((JSONObject) n).getLong("id")).collect(Collectors.toSet());

        // 获取云端未返回的本地方案数据
        QFilter[] idsQfilter = QFilterUtils.getEnableQFilter().and("id", "not in", ids).toArray();
        DynamicObject[] centers = BusinessDataServiceHelper.load("isc_solution_center", "id,number,name,key_words,version,group,modifytime", idsQfilter);
        for (DynamicObject center : centers) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", center.get("id"));
            jsonObject.put("number", center.get("number"));
            jsonObject.put("name", center.get("name"));
            // group is a reference, so its name is read from the referenced object; a solution
            // with no group gets a null group_name.
            DynamicObject group = center.getDynamicObject("group");
            String groupName = group == null ? null : group.getString("name");
            jsonObject.put("group_name", groupName);
            jsonObject.put("version", center.get("version"));
            jsonObject.put("key_words", center.get("key_words"));
            jsonObject.put("modifytime", center.get("modifytime"));
            rows.add(jsonObject);
        }

        return rows;


    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        // Only initCloudSolData writes this key. A search refill does not update it.
        String row = this.getPageCache().get("row");

        if (StringUtils.isNotEmpty(row)){
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            entryGrid.selectRows(Integer.parseInt(row));
        }
    }

    @Override

    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            this.okClick();
        }

    }

    private void okClick() {
        Map<String, Object> map = new HashMap(4);
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            // The returned row is the first entry of selectRows. With
            // no selection, the parent gets an empty map, and the form closes in both cases.
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectRows[0]);
            map.put("schemeid", entryRowEntity.getLong("schemeid"));
            map.put("number", entryRowEntity.getString("number"));
            map.put("name", entryRowEntity.getString("name"));
        }
        this.getView().returnDataToParent(map);
        this.getView().close();
    }

    /**
     * Called when enter is pressed in the search box; the typed text is matched as a substring of
     * number or name.
     */
    public void search(SearchEnterEvent evt) {
        String text = evt.getText();
        searchCloudSol(text);
    }

    private void searchCloudSol(String text) {
        // Each search reloads the full remote and local list rather than filtering the current
        // grid. An empty text gives the pattern "%%".
        JSONArray rows = getCloudSolPackageData();
        DataSet resultDataSet = buildDataSet(rows);
        QFilter qFilter = new QFilter("number", "like", "%" + text + "%");
        qFilter.or("name", "like", "%" + text + "%");
        // The QFilter is only used to build an expression string that DataSet.filter evaluates on
        // the in-memory rows.
        DataSet searchDatas = resultDataSet.filter(qFilter.toString());
        CloudSolEntryDeal(searchDatas);

    }

    /**
     * Replaces every grid row with the filtered result. Column values are read by the remote key
     * names defined in fieldNames.
     */
    private void CloudSolEntryDeal(DataSet searchDatas) {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        entryentity.clear();
        while (searchDatas.hasNext()) {
            Row rowObj = searchDatas.next();
            DynamicObject entry = entryentity.addNew();
            entry.set("schemeid", rowObj.getLong("id"));
            entry.set("number", rowObj.getString("number"));
            entry.set("name", rowObj.getString("name"));
            entry.set("groupname", rowObj.getString("group_name"));
            entry.set("version", rowObj.getString("version"));
            entry.set("keywords", rowObj.getString("key_words"));
            entry.set("modifytime", rowObj.getDate("modifytime"));
        }
        this.getModel().updateEntryCache(entryentity);
        this.getView().updateView(ENTRY_ENTITY);
    }

    private DataSet buildDataSet(JSONArray rows) {
        // Type positions pair with fieldNames: id is Long, the next five columns are String, and
        // modifytime is Date.
        DataType[] dataTypes = new DataType[]{DataType.LongType, DataType.StringType,DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.DateType};
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes);
        DataSetBuilder builder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);

        for (Object row : rows) {
            JSONObject rowObj = (JSONObject) row;
            // Local rows carry raw DynamicObject values and remote rows carry JSON values, all
            // appended in fieldNames order.
            builder.append(new Object[]{rowObj.get("id"), rowObj.get("number"),  rowObj.get("name"), rowObj.get("group_name"), rowObj.get("version"), rowObj.get("key_words"), rowObj.get("modifytime")});
        }

        return builder.build();
    }

    /**
     * Appends each page's rows to cloudSourceList and recurses for the next page. With totalCount
     * 2500, page is 2500/1000 = 2: page 1 fetches page 2, page 2 fetches page 3, and page 3 stops
     * because 3 <= 2 fails. So recursion ends on lastPage or once pageNo passes
     * totalCount/PAGE_SIZE.
     */
    private void getCloudResource(JSONArray cloudSourceList, int pageNo) {
        Map<String, Object> res = doIscCloudService(pageNo, PAGE_SIZE);
        // A null response ends paging and keeps whatever rows were already collected.
        if (res == null) {
            return;
        }
        JSONObject data = (JSONObject) res.get("data");
        Boolean lastPage = data.getBoolean("lastPage");
        Integer totalCount = data.getInteger("totalCount");
        JSONArray rows = data.getJSONArray("rows");
        cloudSourceList.addAll(rows);
        // Integer division rounds down, so 2000 rows still allow a request for page 3 unless the
        // server reports lastPage first.
        int page = totalCount / PAGE_SIZE;
        if (!lastPage && pageNo <= page) {
            getCloudResource(cloudSourceList, pageNo + 1);
        }
    }

    private Map<String, Object> doIscCloudService(int pageNo, int pageSize) {

        // LinkedHashMap keeps pageNo before pageSize, so the signed query string, the copied
        // headers and the "parameters" list all use the same order, e.g. "pageNo=1&pageSize=1000".
        Map<String, Object> queryParam = new LinkedHashMap(16);
        Map<String, Object> appInfo = getAppInfo();

        String url = getServerUrl(appInfo);
        queryParam.put("pageNo", pageNo);
        queryParam.put("pageSize", pageSize);
        String queryString = getQueryString(queryParam);
        // The signature covers the exact query string built just above, so the parameter values
        // must not change after this call.
        Map<String, Object> headData = getHeaders(appInfo, queryString);
        headData.put("Accept", "application/json");

        // The query parameters travel as headers, and "parameters" lists their names, here
        // "pageNo,pageSize".
        headData.putAll(queryParam);
        headData.put("parameters", StringUtil.join(queryParam.keySet(), ","));

        String result = null;
        try {
            result = HttpUtils.get(url, null, headData);
        } catch (Exception ex) {
            String errMsg = ResManager.loadKDString("http请求调用失败,", "DmwCloudSolutionEdit_1",
                    "imsc-dmw-platform", new Object[0]);
            log.error(errMsg, ex);
            throw new DmwBizException(errMsg + ex.getMessage());
        }

        Map<String, Object> res = (Map) JSONObject.parseObject(result, Map.class);
        // A non-empty "message" in the response is treated as a failure. A response without one is
        // returned whole to getCloudResource.
        if (res != null && StringUtils.isNotEmpty((String) res.get("message"))) {
            String message = (String) res.get("message");
            String msg = ResManager.loadKDString("认证信息不正确", "DmwCloudSolutionEdit_2", "imsc-dmw-platform", new Object[0]);
            // An authentication error is replaced by guidance on applying for cloud resource
            // access before it is thrown.
            if (message.contains(msg)) {
                message = ResManager.loadKDString("认证信息不正确，请通过【集成服务云】→【资源中心】→【应用密钥申请】申请公共资源云资源访问权限",
                                                  "SolutionSyncCloudUtil_16", "isc-iscb-platform-core", new Object[0]);
            }

            throw new DmwBizException(String.format(ResManager.loadKDString("云端API请求失败，%s",
                                                                            "SolutionSyncCloudUtil_10",
                                                                            "isc-iscb-platform-core", new Object[0]),
                                                    new Object[]{message}));
        } else {
            return res;
        }
    }

    /**
     * Joins entries as key=value pairs separated by '&' in map order, with no encoding. An empty
     * or null map gives an empty string.
     */
    private String getQueryString(Map<String, Object> queryParam) {
        StringBuilder builder = new StringBuilder();
        if (MapUtils.isNotEmpty(queryParam)) {
            Iterator queryParamKeys = queryParam.entrySet().iterator();

            while (queryParamKeys.hasNext()) {
                Map.Entry<String, Object> param = (Map.Entry) queryParamKeys.next();
                if (builder.length() > 0) {
                    builder.append('&');
                }

                builder.append(param.getKey()).append('=').append(param.getValue());
            }
        }

        return builder.toString();
    }

    public static Map<String, Object> getHeaders(Map<String, Object> appInfo, String queryString) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timestamp = sdf.format(new Date());
        String signatureNonce = UUID.randomUUID().toString();
        // The signed text is the query string, then the second-precision local timestamp, then a
        // random UUID nonce. The same timestamp and nonce go into the headers so the server can
        // rebuild it.
        String value = queryString + timestamp + signatureNonce;

        String signature;
        try {
            // The app's "publickey" value is used as the HMAC key.
            signature = ShaSignUtils.HMACSHA256StrByKey(value, (String) appInfo.get("publickey"));
        } catch (Exception e) {
            log.error("getHeaders change SHA256 error", e);
            throw new DmwBizException("getHeaders change SHA256 error" + e.getMessage());
        }

        Map<String, Object> header = new LinkedHashMap(16);
        String appNumber = (String) appInfo.get("number");
        // The app number is sent both as appId and as user.
        header.put("appId", appNumber);
        header.put("timestamp", timestamp);
        header.put("signature", signature);
        header.put("signatureNonce", signatureNonce);
        header.put("user", appNumber);
        header.put("usertype", "UserName");
        header.put("Content-Type", "application/json");
        header.put("accountId", (String) appInfo.get("server_accountid"));
        return header;
    }

    private Map<String, Object> getAppInfo() {
        Map<String, Object> appInfo;
        // 查询是否是新的应用凭证，应用密钥申请
        if (checkNewAppInfoExist()) {
            appInfo = getAppinfoBySdk();
        } else {
            appInfo = getAppinfoByIscr();
        }
        return appInfo;
    }

    public static boolean checkNewAppInfoExist() {
        String tableId = "res_pub_thirdapp_apply";
        Object pkValue = MetadataDao.getIdByNumber(tableId, MetaCategory.Form);
        // True when form metadata exists under the number res_pub_thirdapp_apply.
        return pkValue != null ? true : false;
    }

    public static Map getAppinfoBySdk() {
        // from sdk
        Map appInfo = null;
        try {
            // Reflection resolves the SDK class at runtime. findResourceClientInfo is invoked with
            // a null target, so it must be static, and any lookup or call failure becomes a
            // KDBizException.
            Class<?> clz = Class.forName("kd.bos.open.res.util.ResourceClientUtil");
            Method method = clz.getDeclaredMethod("findResourceClientInfo");
            Object data = method.invoke(null);
            appInfo = beanToMap(data);
        } catch (Exception ex) {
            log.error("getAppinfoBySdk ERROR,", ex);
            throw new KDBizException("getAppinfoBySdk ERROR," + ex.getMessage());
        }

        return appInfo;
    }

    private static Map<String, Object> beanToMap(Object data) {
        Map<String, Object> appInfo = new HashMap(16);
        if (data != null) {
            try {
                Map<String, Object> keyMethodMap = getKeyMethodMap();

                Method method;
                Map.Entry entry;
                // For each key in getKeyMethodMap, the loop looks up the named no-argument getter
                // declared on the bean's own class and stores its result under that key. The put
                // in the update clause runs after each lookup. A missing getter throws and is
                // rethrown as KDBizException.
                for (Iterator iterator = keyMethodMap.entrySet().iterator(); iterator.hasNext(); appInfo.put((String) entry.getKey(), method.invoke(data))) {
                    entry = (Map.Entry) iterator.next();
                    method = data.getClass().getDeclaredMethod((String) entry.getValue());
                }

                if (appInfo.size() == 0) {
                    throw new KDBizException(ResManager.loadKDString("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。",
                            "PublicResourceUtil_0", "isc-iscb-platform-core", new Object[0]));
                } else {
                    return appInfo;
                }
            } catch (Exception e) {
                log.error("beanToMap ERROR,", e);
                throw new KDBizException("beanToMap ERROR," + e.getMessage());
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。",
                    "PublicResourceUtil_0", "isc-iscb-platform-core", new Object[0]));
        }
    }

    /**
     * Keys match the property list in getAppinfoByIscr, so both credential sources yield maps that
     * callers read the same way (number, publickey, server_accountid, server_url).
     */
    private static Map<String, Object> getKeyMethodMap() {
        Map<String, Object> map = new HashMap(16);
        map.put("number", "getThirdcode");
        map.put("name", "getName");
        map.put("publickey", "getPublickey");
        map.put("status", "getBillstatus");
        map.put("fileserver", "getFileserver");
        map.put("server_accountid", "getTargetaccountid");
        map.put("phone", "getPhone");
        map.put("server_url", "getTargeturl");
        map.put("tenantid", "getTenantid");
        map.put("accountid", "getAccountid");
        return map;
    }

    public static Map getAppinfoByIscr() {
        // get from iscr
        String properties = "number,name,publickey,status,fileserver,server_accountid,phone,server_url,tenantid,accountid";
        // The empty filter array applies no condition, and loadSingle gives back a single record
        // or null.
        DynamicObject apply = BusinessDataServiceHelper.loadSingle("iscr_app_apply", properties,
                new QFilter[]{});
        if (apply == null) {
            throw new KDBizException(ResManager.loadKDString("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。",
                    "PublicResourceUtil_0", "isc-iscb-platform-core", new Object[0]));
        }
        // Only an application whose status is "B" is accepted.
        if (!"B".equals(apply.get("status"))) {
            throw new KDBizException(ResManager.loadKDString("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。",
                    "PublicResourceUtil_0", "isc-iscb-platform-core", new Object[0]));
        }
        // 判断当前环境的租户ID和账套ID是否和申请单是否一致
        if (!isMatchEnvironment(apply)) {
            throw new KDBizException(ResManager.loadKDString("当前环境的租户ID或账套ID与申请信息不匹配，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。",
                    "PublicResourceUtil_1", "isc-iscb-platform-core", new Object[0]));
        }
        return object2Map(apply);
    }

    /**
     * Copies each property by name. Referenced objects are reduced to their primary key, and "$id"
     * and "$pk" record the record's own key. A null input gives an empty map.
     */
    public static Map<String, Object> object2Map(DynamicObject dynamicObject) {

        Map<String, Object> objectMap = new HashMap();
        if (dynamicObject != null) {
            objectMap.put("$id", dynamicObject.getPkValue());
            objectMap.put("$pk", "id");
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            Iterator iterator = properties.iterator();
            while (iterator.hasNext()) {
                IDataEntityProperty property = (IDataEntityProperty) iterator.next();
                String name = property.getName();
                Object value = dynamicObject.get(name);
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
                objectMap.put(name, value);
            }
        }
        return objectMap;
    }

    public static boolean isMatchEnvironment(DynamicObject apply) {
        String curTenantId = RequestContext.get().getTenantId();
        String curAccountId = RequestContext.get().getAccountId();
        // Both the tenant and the account of the current request must equal those stored on the
        // application.
        return curTenantId.equals(apply.getString("tenantid")) && curAccountId.equals(apply.getString("accountid"));
    }

    private static String getServerUrl(Map<String, Object> appInfo) {
        String serverUrl = (String) appInfo.get("server_url");
        // Adds a trailing slash only when it is missing, so the API path is joined with exactly
        // one separator.
        serverUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        return serverUrl + "kapi/v2/kdec/iscb/isc_solution_center/query_solution_list_portal";
    }

}
