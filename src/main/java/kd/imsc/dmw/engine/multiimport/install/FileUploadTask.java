/*
 * Uploads one local import file to the temporary file cache and returns its URL. As a Callable it
 * can run on an executor, with any failure surfacing through the Future. Download permission for
 * the URL is registered under the form before the URL is returned.
 */
package kd.imsc.dmw.engine.multiimport.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

import kd.bos.cache.CacheFactory;
import kd.imsc.dmw.utils.FileUtils;

/**
 * 把本地导入文件上传到临时文件服务，返回临时文件url，并登记该url在表单下的下载权限
 */
public class FileUploadTask implements Callable<String> {

    /**
     * 临时文件有效期（秒）
     */
    private static final int TEMP_FILE_TIMEOUT = 7200;

    private final String appId;

    private final String formId;

    private final String fileName;

    private final File file;

    public FileUploadTask(String appId, String formId, String fileName, File file) {
        this.appId = appId;
        this.formId = formId;
        this.fileName = fileName;
        this.file = file;
    }

    @Override
    public String call() throws Exception {
        // The stream is closed even when the upload or the permission registration throws.
        try (InputStream in = new FileInputStream(file)) {
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, TEMP_FILE_TIMEOUT);
            FileUtils.addDownloadPermission(formId, url, appId);
            return url;
        }
    }
}
