/*
 * Handles the life cycle of an import scheme. A scheme data package (a zip read through
 * MultiImpAttachmentHelper) is parsed into JSON strings and a temp template file, and each step
 * and the outcome are reported to an IImportStepListener. executeSchemeDataImport builds a new
 * scheme from those strings, while executeSchemeSaveOperation builds or updates one from the
 * scheme wizard's data. Both fill the target-object entries through setSchemeEntry and finish in
 * saveScheme, which stamps the user and time, saves, and then swaps the template attachment.
 * createEntryByScheme turns a saved scheme's entries into import task entries.
 */
package kd.imsc.dmw.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.multiimport.model.ViewSchemeBaseInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ViewSchemeMappingInfoModel;
import kd.imsc.dmw.enums.MultiImpTaskEntryStatusEnum;
import kd.imsc.dmw.errorcode.DmwImptException;

/**
 * 导入方案辅助类：保存方案、引入方案数据包、按方案生成任务分录
 */
public class MultiImpSchemeHelper {

    private static final String SCHEME = SchemeDataPackageTransHelper.SCHEME;

    private static final String ATTACHMENT_PANEL = SchemeDataPackageTransHelper.ATTACHMENT_PANEL;

    /**
     * Form id of the modal page opened by openMultiImportScheme.
     */
    private static final String IMPORT_FORM = "dmw_impschemeimport";

    private static final int TEMP_FILE_TIMEOUT = 7200;

    private MultiImpSchemeHelper() {
    }

    /**
     * 打开方案数据包引入页面
     */
    public static void openMultiImportScheme(IFormView view, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(IMPORT_FORM);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    /**
     * 解析方案数据包：成功时交给监听的是方案基础信息、映射信息（JSON）及模板临时文件信息（Base64）
     */
    public static void importMultiImpScheme(String url, IImportStepListener listener) {
        // Each of the three parts must be found in the zip. They start as null so that a missing
        // part is caught by the completeness check after the loop.
        String base = null;
        String mapping = null;
        Map<String, Object> template = null;
        try (ZipInputStream zip = new ZipInputStream(MultiImpAttachmentHelper.getAttachmentInputStreamFromUrl(url))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Every entry name is reported as a step with isAppend true, including entries
                // that are ignored.
                listener.step(entry.getName(), true);
                // The bytes are read before the name is checked, so that unknown entries are
                // consumed too.
                byte[] bytes = readAll(zip);
                if (SchemeDataPackageTransHelper.BASE_FILE.equals(entry.getName())) {
                    base = new String(bytes, StandardCharsets.UTF_8);
                } else if (SchemeDataPackageTransHelper.MAPPING_FILE.equals(entry.getName())) {
                    mapping = new String(bytes, StandardCharsets.UTF_8);
                } else if (entry.getName().startsWith(SchemeDataPackageTransHelper.TEMPLATE_DIR) && !entry.isDirectory()) {
                    String name = entry.getName().substring(SchemeDataPackageTransHelper.TEMPLATE_DIR.length());
                    template = new HashMap<>(4);
                    template.put("name", name);
                    template.put("size", bytes.length);
                    template.put("uid", UUID.randomUUID().toString());
                    template.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache()
                            .saveAsUrl(name, new ByteArrayInputStream(bytes), TEMP_FILE_TIMEOUT));
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any read or cache failure is reported once through fail, and success is never
            // called.
            listener.fail(e.getMessage());
            return;
        }
        if (StringUtils.isEmpty(base) || StringUtils.isEmpty(mapping) || template == null) {
            // The package is rejected when base.json or mapping.json is empty or when no template
            // file was found.
            listener.fail(ResManager.loadKDString("方案数据包不完整，须含方案信息、映射信息及模板。",
                    "MultiImpSchemeHelper_0", "imsc-dmw-platform"));
            return;
        }
        // The template map (name, size, uid, temp url) is handed over as a Base64 string, matching
        // the tMapInfo parameter of success.
        listener.success(base, mapping, SerializationUtils.serializeToBase64(template));
    }

    /**
     * 按方案数据包新建方案，编码已存在或导入对象不存在时不引入
     */
    public static OperationResult executeSchemeDataImport(String base, String mapping, Map<String, Object> urlMap)
            throws DmwImptException {
        ViewSchemeBaseInfoModel baseInfo = JSON.parseObject(base, ViewSchemeBaseInfoModel.class);
        // A base that parses to null and a number that already exists both throw code 1001 with
        // the same message. For a null base the number is shown as empty.
        if (baseInfo == null || QueryServiceHelper.exists(SCHEME, new QFilter[]{new QFilter("number", "=", baseInfo.getNumber())})) {
            throw new DmwImptException(String.format(ResManager.loadKDString("方案编码%s已存在。",
                    "MultiImpSchemeHelper_1", "imsc-dmw-platform"), baseInfo == null ? "" : baseInfo.getNumber()), 1001);
        }
        // The mapping JSON is expected to map each entity form id to its mapping object.
        Map<String, JSONObject> mappings = JSON.parseObject(mapping, Map.class);
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject(SCHEME);
        scheme.set("number", baseInfo.getNumber());
        scheme.set("name", baseInfo.getName());
        scheme.set("enable", baseInfo.getUseStatus());
        scheme.set("shared", baseInfo.getShare());
        scheme.set("description", baseInfo.getDesc());
        scheme.set("modelinfo_tag", baseInfo.getTemplateInfo());
        List<String> names = new ArrayList<>();
        DynamicObjectCollection entries = scheme.getDynamicObjectCollection("entryentity");
        // The target objects are converted to JSON and parsed back, so each element is read as a
        // form id. exportSchemePackage writes target_formid values here.
        for (Object formId : JSON.parseArray(JSON.toJSONString(baseInfo.getTargetObjs()))) {
            DynamicObject target = BusinessDataServiceHelper.loadSingle("dmw_importtarget",
                    new QFilter[]{new QFilter("target_formid", "=", formId)});
            // Throwing here stops the import before saveScheme runs, so a missing import target
            // leaves nothing saved.
            if (target == null) {
                throw new DmwImptException(String.format(ResManager.loadKDString("导入对象%s不存在。",
                        "MultiImpSchemeHelper_2", "imsc-dmw-platform"), formId), 1001);
            }
            names.add(target.getString("name"));
            // Targets with no entry in mapping.json still get a scheme entry, holding only the
            // target object.
            JSONObject model = mappings.get(formId.toString());
            setSchemeEntry(entries.addNew(), target, model == null ? null : model.toJavaObject(ViewSchemeMappingInfoModel.class));
        }
        scheme.set("tarmeta", String.join(",", names));
        return saveScheme(scheme, true, urlMap);
    }

    /**
     * 保存方案向导的方案：基础信息、各导入对象的字段映射（实体编码 -> 映射页面数据）及模板附件
     */
    public static OperationResult executeSchemeSaveOperation(DynamicObject baseInfo, long schemeId, OperationStatus status,
                                                             Map<String, Object> urlMap, String templateInfo,
                                                             Map<String, DynamicObject> mappings) {
        // A non-positive id is treated as a new scheme even when status is not ADDNEW.
        boolean isNew = status == OperationStatus.ADDNEW || schemeId <= 0;
        DynamicObject scheme = isNew ? BusinessDataServiceHelper.newDynamicObject(SCHEME)
                : BusinessDataServiceHelper.loadSingle(schemeId, SCHEME);
        scheme.set("number", baseInfo.getString("billno"));
        scheme.set("name", baseInfo.getString("billname"));
        scheme.set("enable", baseInfo.getString("usestatus"));
        scheme.set("shared", baseInfo.get("sharestatus"));
        scheme.set("description", baseInfo.getString("schemedesc"));
        scheme.set("modelinfo_tag", templateInfo);
        List<String> names = new ArrayList<>();
        DynamicObjectCollection entries = scheme.getDynamicObjectCollection("entryentity");
        // Existing entries are cleared and rebuilt from the wizard's target list. Entry fields
        // that setSchemeEntry does not write are not carried over.
        entries.clear();
        for (DynamicObject targetObj : baseInfo.getDynamicObjectCollection("targetobjs")) {
            DynamicObject target = targetObj.getDynamicObject("fbasedataid");
            names.add(target.getString("name"));
            DynamicObject mapping = mappings == null ? null : mappings.get(target.getString("target_formid"));
            // toMappingModel sets no sheet relation or formula description, so those entry fields
            // come from the model's default values.
            setSchemeEntry(entries.addNew(), target, mapping == null ? null : toMappingModel(mapping));
        }
        scheme.set("tarmeta", String.join(",", names));
        // The tarmeta field holds the target names in entry order, joined with ",".
        return saveScheme(scheme, isNew, urlMap);
    }

    /**
     * 方案（含导入对象分录），按传入的主键顺序
     */
    public static List<DynamicObject> getSchemeById(List<Long> schemeIds) {
        List<DynamicObject> schemes = new ArrayList<>();
        // The loaded array is copied into a new ArrayList, so callers get a list they can change.
        Collections.addAll(schemes, BusinessDataServiceHelper.load(schemeIds.toArray(),
                EntityMetadataCache.getDataEntityType(SCHEME)));
        return schemes;
    }

    /**
     * 按方案的导入对象生成任务分录：导入方式、替换主键字段取方案映射，状态为暂存
     */
    public static void createEntryByScheme(DynamicObject scheme, DynamicObjectCollection taskEntries) {
        // A null scheme adds no task entries.
        if (scheme == null) {
            return;
        }
        for (DynamicObject schemeEntry : scheme.getDynamicObjectCollection("entryentity")) {
            DynamicObject target = schemeEntry.getDynamicObject("targetobj");
            DynamicObject entry = taskEntries.addNew();
            entry.set("billentity", target);
            entry.set("importtype", schemeEntry.getString("importway"));
            entry.set("replacekeyfield", schemeEntry.getString("keyfields"));
            // The replace keyword is built by TemplateMappingHelper from the target's form id and
            // the scheme entry's key fields.
            entry.set("replacekeyword", TemplateMappingHelper.getFieldNames(target.getString("target_formid"),
                    schemeEntry.getString("keyfields")));
            // Each generated entry starts in the SAVE status.
            entry.set("execstatus", MultiImpTaskEntryStatusEnum.SAVE.getStatus());
        }
    }

    /**
     * With a null mapping only the target object is written, and every mapping field keeps the new
     * entry's defaults.
     */
    private static void setSchemeEntry(DynamicObject entry, DynamicObject target, ViewSchemeMappingInfoModel mapping) {
        entry.set("targetobj", target);
        if (mapping == null) {
            return;
        }
        entry.set("mulsheets", mapping.getMulSheets());
        entry.set("sheetrele", mapping.getSheetReleValue());
        entry.set("importway", mapping.getImportWay());
        entry.set("keyfields", mapping.getKeyFields());
        // The field mapping and formula descriptions are stored as JSON text.
        // schemeMappingInfoModelParse parses them back into Maps.
        entry.set("fieldmapping", JSON.toJSONString(mapping.getFieldMappingValue()));
        entry.set("formuladesc", JSON.toJSONString(mapping.getFormulaDescMap()));
    }

    /**
     * 字段映射页面数据 -> 映射信息：只含已映射标准字段的列（Excel列名 -> 标准字段）
     */
    private static ViewSchemeMappingInfoModel toMappingModel(DynamicObject mapping) {
        ViewSchemeMappingInfoModel model = new ViewSchemeMappingInfoModel();
        model.setMulSheets(mapping.getString("mulsheets"));
        model.setImportWay(mapping.getString("importway"));
        model.setKeyFields(mapping.getString("keyfields"));
        Map<String, String> fieldMapping = new LinkedHashMap<>();
        for (DynamicObject row : mapping.getDynamicObjectCollection("entryentity")) {
            // Only rows with a standard field are kept. A repeated Excel column name keeps its
            // first position but takes the later standard field. For example, rows (Code, number),
            // (Memo, empty), (Name, name) give {Code: number, Name: name}.
            if (StringUtils.isNotEmpty(row.getString("stdfield"))) {
                fieldMapping.put(row.getString("excelfield"), row.getString("stdfield"));
            }
        }
        model.setFieldMappingValue(fieldMapping);
        return model;
    }

    /**
     * 保存方案，成功后模板临时文件替换方案的模板附件
     */
    private static OperationResult saveScheme(DynamicObject scheme, boolean isNew, Map<String, Object> urlMap) {
        // Creator and create time are set only for new schemes. Modifier and modify time are set
        // on every save.
        long userId = RequestContext.get().getCurrUserId();
        if (isNew) {
            scheme.set("creator", userId);
            scheme.set("createtime", new Date());
        }
        scheme.set("modifier", userId);
        scheme.set("modifytime", new Date());
        OperationResult result = SaveServiceHelper.saveOperate(SCHEME, new DynamicObject[]{scheme}, OperateOption.create());
        String url = urlMap == null ? null : (String) urlMap.get("url");
        // The template attachment is replaced only after a successful save, and only when urlMap
        // points at a temp file. An already stored attachment URL leaves the panel unchanged.
        if (result.isSuccess() && url != null && url.contains("tempfile/download.do")) {
            // The primary key is read after the save, so a new scheme has its id by the time its
            // attachments are changed.
            Object pk = scheme.getPkValue();
            // Every existing attachment on the panel is removed before the upload, so the scheme
            // keeps a single template.
            for (Map<String, Object> old : AttachmentServiceHelper.getAttachments(SCHEME, pk, ATTACHMENT_PANEL, false)) {
                AttachmentServiceHelper.remove(SCHEME, pk, old.get("uid"));
            }
            AttachmentServiceHelper.upload(SCHEME, pk, ATTACHMENT_PANEL, Collections.singletonList(urlMap));
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // The loop reads until read reports no bytes. On a ZipInputStream that is the end of the
        // current entry, so each call returns one entry's content.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
