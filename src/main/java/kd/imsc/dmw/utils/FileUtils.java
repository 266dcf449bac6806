/*
 * Handles files passing through the platform: it builds and creates local working directories,
 * rejects URLs that climb with "../", reads temp-cache content and moves temp-cache files into the
 * attachment file service. saveTempFile is the shared step. It reads a temp file by its URL,
 * uploads the stream under appId/formId/pk/random/filename and returns a map of name, url, size
 * and uid. uploadFileByTempUrl turns that map into a saved bd_attachment record, while
 * uploadFilePanel hangs it on the bill's attachment panel. Download permission is kept in a
 * distributed cache keyed by URL.
 */
package kd.imsc.dmw.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.consts.AppConst;
import kd.imsc.dmw.errorcode.DmwBizException;

/**
 * 文件工具：本地临时目录、临时文件缓存、附件上传与下载权限
 */
public class FileUtils {

    /** 单据的附件面板 */
    private static final String ATTACHMENT_PANEL = "attachmentpanelap";

    /** 下载权限登记的缓存区域：url -> 应用/单据 */
    private static final String DOWNLOAD_PERMISSION_REGION = "dmw_download_permission";

    private FileUtils() {
    }

    /**
     * 登记当前用户可在单据 formId（应用 appId）下下载 url
     */
    public static void addDownloadPermission(String formId, String url, String appId) {
        // The stored value joins app, form and current user with "/", for example "app/form/42"; a
        // second put for the same url overwrites it, so only the latest entry per url is kept.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(DOWNLOAD_PERMISSION_REGION)
                .put(url, String.join("/", appId, formId, String.valueOf(RequestContext.get().getCurrUserId())));
    }

    /**
     * 新的本地临时目录路径（用户目录/KINGDEEDOWNLOAD/dmw/随机名），不创建目录
     */
    public static String generateLocalPath() {
        // The random last segment gives each call its own directory; nothing is created here, so
        // checkAndCreateDir must run before anything is written.
        return String.join(File.separator, AppConst.USER_HOME, "KINGDEEDOWNLOAD", "dmw", UUID.randomUUID().toString());
    }

    public static File checkAndCreateDir(String path) {
        File dir = new File(path);
        // mkdirs returning false counts as failure only when the directory still does not exist,
        // so an existing directory passes; missing parent directories are created as well.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new DmwBizException("create dir failed: " + path);
        }
        return dir;
    }

    /**
     * 校验文件地址：不允许 .. 上跳目录
     */
    public static String checkUrl(String url) {
        // Backslashes are turned into slashes first, so "a\..\b" is caught just like "a/../b"; a
        // null url is rejected as well.
        if (url == null || url.replace('\\', '/').contains("../")) {
            throw new DmwBizException("illegal file url: " + url);
        }
        return url;
    }

    public static TempFileCacheDownloadable.Content getCacheContentFromTempUrl(String url) {
        // The cast relies on the common temp-file cache implementing TempFileCacheDownloadable.
        return ((TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache()).getContentByUrl(url);
    }

    public static String getExceptionDetailInfo(Exception e) {
        return StringUtil.getErrorMsg(e);
    }

    /**
     * 把导入日志等文件登记到单据 formId 的附件面板 panelKey（pk 为空时只登记文件本身）
     */
    public static void syncWriteFileBillMapping(String fileName, String appId, String url, String formId,
                                                String panelKey, String pk, String fileType, long size) {
        Map<String, Object> attachment = new HashMap<>(8);
        // With no file name given, the last segment of url is used: "logs/import.txt" gives
        // "import.txt".
        attachment.put("name", StringUtil.isEmpty(fileName) ? new File(url).getName() : fileName);
        attachment.put("url", url);
        attachment.put("size", size);
        attachment.put("type", fileType);
        attachment.put("appId", appId);
        attachment.put("uid", UUID.randomUUID().toString());
        // pk goes to the helper as it is; each call builds a one-entry list with a new random uid.
        AttachmentServiceHelper.upload(formId, pk, panelKey, Collections.singletonList(attachment));
    }

    /**
     * 把临时文件存入附件服务，生成附件（bd_attachment）并返回；附件字段 fieldKey 由调用方设置
     */
    public static List<DynamicObject> uploadFileByTempUrl(String formId, Object pk, String fieldKey, String tempUrl,
                                                          String appId) {
        Map<String, Object> file = saveTempFile(formId, pk, tempUrl, appId);
        DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        attachment.set("name", file.get("name"));
        attachment.set("url", file.get("url"));
        attachment.set("size", file.get("size"));
        attachment.set("uid", file.get("uid"));
        attachment.set("entitynum", formId);
        // The bill key is stored in text form, so 1001L becomes "1001".
        attachment.set("interid", String.valueOf(pk));
        attachment.set("fieldkey", fieldKey);
        // The record is saved at once, before the caller sets any field that points to it.
        SaveServiceHelper.save(new DynamicObject[] {attachment});
        List<DynamicObject> list = new ArrayList<>(1);
        list.add(attachment);
        // The result is a mutable one-element list holding the record just saved.
        return list;
    }

    /**
     * 把临时文件存入附件服务，并挂到单据的附件面板上
     */
    public static void uploadFilePanel(String formId, Object pk, String fieldKey, String tempUrl, String appId) {
        Map<String, Object> file = saveTempFile(formId, pk, tempUrl, appId);
        // The caller's fieldKey is stored as the attachment's "type" entry, and the panel is
        // always ATTACHMENT_PANEL.
        file.put("type", fieldKey);
        AttachmentServiceHelper.upload(formId, pk, ATTACHMENT_PANEL, Collections.singletonList(file));
    }

    private static Map<String, Object> saveTempFile(String formId, Object pk, String tempUrl, String appId) {
        TempFileCacheDownloadable.Content content = getCacheContentFromTempUrl(tempUrl);
        // The random segment keeps two uploads of the same file name for the same bill apart, for
        // example "app/form/1001/<uuid>/a.xlsx".
        String path = String.join("/", appId, formId, String.valueOf(pk), UUID.randomUUID().toString(),
                content.getFilename());
        Map<String, Object> file = new HashMap<>(8);
        // try-with-resources closes the temp stream even when the upload throws; an IOException is
        // wrapped in DmwBizException that carries the temp url.
        try (InputStream in = content.getInputStream()) {
            // The stored url is whatever the file service returns for the upload, not necessarily
            // path itself.
            file.put("url", FileServiceFactory.getAttachmentFileService().upload(new FileItem(content.getFilename(), path, in)));
        } catch (IOException e) {
            throw new DmwBizException("upload file failed: " + tempUrl, e);
        }
        file.put("name", content.getFilename());
        file.put("size", content.getLength());
        file.put("uid", UUID.randomUUID().toString());
        return file;
    }
}
