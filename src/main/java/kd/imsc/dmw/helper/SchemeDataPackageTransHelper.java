/*
 * Converts between a saved import scheme and its data package. schemeDetailToGuideBaseInfoParse
 * and schemeMappingInfoModelParse turn the scheme into models. exportSchemePackage zips them as
 * base.json and mapping.json, together with the first template attachment under "template/", saves
 * the zip as a temp file and returns its URL. The entry names defined here are the ones
 * MultiImpSchemeHelper.importMultiImpScheme looks for when reading a package back.
 */
package kd.imsc.dmw.helper;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.dmw.engine.multiimport.model.ViewSchemeBaseInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ViewSchemeMappingInfoModel;

/**
 * 导入方案与方案数据包（base.json、mapping.json及模板文件的zip）之间的转换
 */
public class SchemeDataPackageTransHelper {

    public static final String SCHEME = "dmw_impscheme";

    public static final String ATTACHMENT_PANEL = "attachmentpanelap";

    public static final String BASE_FILE = "base.json";

    public static final String MAPPING_FILE = "mapping.json";

    /**
     * Directory prefix for the template file inside the package. The reader strips it to get the
     * file name.
     */
    public static final String TEMPLATE_DIR = "template/";

    private static final int TEMP_FILE_TIMEOUT = 7200;

    private SchemeDataPackageTransHelper() {
    }

    /**
     * 方案基础信息，方案不存在时为null；导入对象为其主键数组
     */
    public static ViewSchemeBaseInfoModel schemeDetailToGuideBaseInfoParse(long schemeId) {
        // loadScheme returns null for a non-positive id, so those ids give null here without a
        // query.
        DynamicObject scheme = loadScheme(schemeId);
        if (scheme == null) {
            return null;
        }
        ViewSchemeBaseInfoModel model = new ViewSchemeBaseInfoModel();
        model.setNumber(scheme.getString("number"));
        model.setName(scheme.getString("name"));
        model.setUseStatus(scheme.getString("enable"));
        model.setShare(scheme.get("shared"));
        model.setDesc(scheme.getString("description"));
        model.setTemplateInfo(scheme.getString("modelinfo_tag"));
        DynamicObjectCollection entries = scheme.getDynamicObjectCollection("entryentity");
        // Target objects are stored as primary keys here. exportSchemePackage replaces them with
        // form ids before writing.
        model.setTargetObjs(entries.stream().map(e -> e.getDynamicObject("targetobj").getPkValue()).toArray());
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(SCHEME, schemeId, ATTACHMENT_PANEL, false);
        // Only the first attachment on the scheme's panel is kept.
        model.setAttachMap(attachments == null || attachments.isEmpty() ? null : attachments.get(0));
        return model;
    }

    /**
     * 方案各导入对象的映射信息：实体编码 -> 映射，方案不存在时为空Map
     */
    public static Map<String, ViewSchemeMappingInfoModel> schemeMappingInfoModelParse(long schemeId) {
        Map<String, ViewSchemeMappingInfoModel> models = new HashMap<>();
        DynamicObject scheme = loadScheme(schemeId);
        if (scheme == null) {
            return models;
        }
        for (DynamicObject entry : scheme.getDynamicObjectCollection("entryentity")) {
            ViewSchemeMappingInfoModel model = new ViewSchemeMappingInfoModel();
            model.setMulSheets(entry.getString("mulsheets"));
            model.setSheetReleValue(entry.getString("sheetrele"));
            model.setImportWay(entry.getString("importway"));
            model.setKeyFields(entry.getString("keyfields"));
            // The field mapping and formula descriptions are stored as JSON text in the entry and
            // parsed back into Maps.
            model.setFieldMappingValue(JSON.parseObject(entry.getString("fieldmapping"), Map.class));
            model.setFormulaDescMap(JSON.parseObject(entry.getString("formuladesc"), Map.class));
            // Entries are keyed by the target's form id, so two entries with the same target leave
            // only the last one.
            models.put(entry.getDynamicObject("targetobj").getString("target_formid"), model);
        }
        return models;
    }

    /**
     * 导出方案数据包：导入对象以实体编码记录，返回数据包的临时文件url
     */
    public static String exportSchemePackage(long schemeId) throws IOException {
        DynamicObject scheme = loadScheme(schemeId);
        // The scheme is loaded again inside this call. Both results must be present to export
        // anything.
        ViewSchemeBaseInfoModel base = schemeDetailToGuideBaseInfoParse(schemeId);
        if (scheme == null || base == null) {
            return null;
        }
        // Form ids replace primary keys so that executeSchemeDataImport can find each target by
        // form id in another environment.
        base.setTargetObjs(scheme.getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getDynamicObject("targetobj").getString("target_formid")).toArray());
        Map<String, Object> attachment = base.getAttachMap();
        // The attachment map is removed from base.json, because the template's bytes travel as a
        // separate zip entry instead.
        base.setAttachMap(null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(BASE_FILE));
            zip.write(JSON.toJSONString(base).getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(MAPPING_FILE));
            zip.write(JSON.toJSONString(schemeMappingInfoModelParse(schemeId)).getBytes(StandardCharsets.UTF_8));
            if (attachment != null) {
                // The entry name is "template/" plus the attachment name, which the import side
                // strips back to the name.
                zip.putNextEntry(new ZipEntry(TEMPLATE_DIR + attachment.get("name")));
                try (InputStream in = MultiImpAttachmentHelper.getAttachmentInputStreamFromUrl((String) attachment.get("url"))) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0;) {
                        zip.write(buf, 0, n);
                    }
                }
            }
        }
        // The temp file is named after the scheme number with ".zip" appended.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(scheme.getString("number") + ".zip",
                new ByteArrayInputStream(bytes.toByteArray()), TEMP_FILE_TIMEOUT);
    }

    private static DynamicObject loadScheme(long schemeId) {
        return schemeId <= 0 ? null : BusinessDataServiceHelper.loadSingle(schemeId, SCHEME);
    }
}
