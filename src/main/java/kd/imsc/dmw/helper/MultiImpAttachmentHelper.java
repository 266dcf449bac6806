/*
 * Reads, copies and checks attachments by their URL. getAttachmentInputStreamFromUrl is the single
 * read path used by the others. It sends temp-file download URLs to the temp-file cache and treats
 * everything else as a file-service path, getting the path from getAttachmentRelativePath.
 * copyAttachmentToPage reads a source bill's first attachment into a new temp file and puts it on
 * a page's attachment panel. validateFileBySchemeTpl passes a file's stream to
 * MulImportCheckerProxy and turns any failure into a failed result.
 */
package kd.imsc.dmw.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.imsc.dmw.engine.multiimport.model.BizOperationResult;
import kd.imsc.dmw.utils.FileUtils;

/**
 * 多实体导入的附件辅助类
 */
public class MultiImpAttachmentHelper {

    /**
     * Marker text that identifies a temp-file cache URL. It decides which store a URL is read
     * from.
     */
    private static final String TEMP_FILE_URL = "tempfile/download.do";

    private static final String PATH_PARAM = "path=";

    /**
     * Lifetime passed to the temp-file cache for files saved here.
     */
    private static final int TEMP_FILE_TIMEOUT = 7200;

    private MultiImpAttachmentHelper() {
    }

    /**
     * 把源单据附件面板的第一个附件复制为临时文件，放入当前页面的附件面板（随页面单据保存）
     * @return 复制后的附件信息（含url）
     */
    public static Map<String, Object> copyAttachmentToPage(String srcFormId, long srcPkId, String srcPanel,
                                                           String tarFormId, String tarPanel, IFormView view) {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(srcFormId, srcPkId, srcPanel, false);
        if (attachments == null || attachments.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("源单据没有附件。",
                    "MultiImpAttachmentHelper_0", "imsc-dmw-platform"));
        }
        // The service's map is copied before url and uid are replaced, so the list it returned is
        // not changed.
        Map<String, Object> attachment = new HashMap<>(attachments.get(0));
        String name = (String) attachment.get("name");
        try (InputStream in = getAttachmentInputStreamFromUrl((String) attachment.get("url"))) {
            // The file content is copied into the temp-file cache, and url now points at that copy
            // instead of the source bill's file.
            attachment.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, in, TEMP_FILE_TIMEOUT));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        // A fresh uid is given so the copy is not tied to the source attachment's identity.
        attachment.put("uid", UUID.randomUUID().toString());
        // Download permission for the new temp URL is registered for the target form before the
        // panel receives it.
        FileUtils.addDownloadPermission(tarFormId, (String) attachment.get("url"), view.getFormShowParameter().getServiceAppId());
        AttachmentPanel panel = view.getControl(tarPanel);
        panel.upload(Collections.singletonList(attachment));
        return attachment;
    }

    /**
     * 用方案模板校验导入文件：页签名称及首行字段须与模板一致
     */
    public static BizOperationResult validateFileBySchemeTpl(String fileUrl, String templateInfo) {
        // I/O and runtime errors, including ones thrown by the checker, become a failed
        // BizOperationResult carrying the exception message instead of propagating.
        try (InputStream in = getAttachmentInputStreamFromUrl(fileUrl)) {
            return MulImportCheckerProxy.invokePostDataChecker(in, templateInfo);
        } catch (IOException | RuntimeException e) {
            BizOperationResult result = new BizOperationResult(false);
            result.setErrorDesc(e.getMessage());
            return result;
        }
    }

    /**
     * 附件url在文件服务中的相对路径：带path参数的下载地址取path参数，否则url本身即路径
     */
    public static String getAttachmentRelativePath(String url) {
        // A null URL, or a URL without "path=", is returned unchanged. For example,
        // "attachment/download.do?path=a%2Fb.xlsx&x=1" gives "a/b.xlsx": the value is cut at the
        // next '&' and URL-decoded.
        int index = url == null ? -1 : url.indexOf(PATH_PARAM);
        if (index < 0) {
            return url;
        }
        String path = url.substring(index + PATH_PARAM.length());
        int end = path.indexOf('&');
        try {
            return URLDecoder.decode(end < 0 ? path : path.substring(0, end), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 临时文件从临时文件缓存读取，附件从文件服务读取
     */
    public static InputStream getAttachmentInputStreamFromUrl(String url) {
        // A null URL skips the temp-file branch and is passed to the file service as null.
        if (url != null && url.contains(TEMP_FILE_URL)) {
            return FileUtils.getCacheContentFromTempUrl(url).getInputStream();
        }
        return FileServiceFactory.getAttachmentFileService().getInputStream(getAttachmentRelativePath(url));
    }
}
