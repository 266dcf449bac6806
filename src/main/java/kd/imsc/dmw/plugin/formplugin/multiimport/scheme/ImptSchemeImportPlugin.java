/*
 * Runs a dialog that imports a multi-type import scheme from an uploaded file in two steps. On
 * upload, the first file's URL goes to MultiImpSchemeHelper with this plugin as the step listener.
 * The helper reports back through step, fail and success. Success stores three serialized strings
 * in the page cache and enables OK. Clicking OK reads those strings back, decodes the third from
 * Base64 into a map, and runs the scheme data import; on success it returns true to the parent and
 * closes. OK is disabled after binding and after a file is removed, so a successful parse must
 * come before confirming.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.helper.IImportStepListener;
import kd.imsc.dmw.helper.MultiImpSchemeHelper;

/**
 * @description: 多类型引入表单插件
 */
public class ImptSchemeImportPlugin extends AbstractFormPlugin implements UploadListener, IImportStepListener {

    private static final Log logger = LogFactory.getLog(ImptSchemeImportPlugin.class);
    //取消按钮
    private static final String BTNCANCEL = "btncancel";
    //确定按钮
    private static final String BTNOK = "btnok";
    //上传
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";
    //基础cache数据
    private static final String BASE_CACHE = "b_k";
    //映射cache数据
    private static final String MAP_CACHE = "m_k";
    //变量映射cache数据
    private static final String TURL_CACHE = "t_k";


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //父form moid
        String parentFormId = e.getFormShowParameter().getParentFormId();
        // Cancels the open when there is no parent form, so the dialog only works as a child whose
        // parent receives the returned data.
        if (StringUtils.isEmpty(parentFormId)) {
            e.setCancel(true);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //添加监听
        this.addClickListeners(BTNCANCEL,BTNOK);
        // Registering this plugin makes the attachment panel call beforeUpload, upload,
        // afterUpload and remove on it.
        AttachmentPanel attachControl = this.getControl(ATTACHMENTPANELAP);
        attachControl.addUploadListener(this);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // OK stays disabled until success runs, which only happens after an uploaded file has been
        // parsed.
        getView().setEnable(Boolean.FALSE,BTNOK);
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        UploadListener.super.beforeUpload(evt);
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        Object[] urls = evt.getUrls();
        // An upload with no URLs shows an error, and OK stays disabled.
        if (urls == null || urls.length == 0) {
            getView().showErrorNotification(ResManager.loadKDString("上传模板异常或失败", "ImptSchemeImportPlugin_1", "imsc-dmw-platform"));
        } else {
            try {
                // Only the first uploaded entry is parsed, and each entry is a map whose "url" key
                // holds the file location.
                Map<String, Object> urlMap = (LinkedHashMap<String, Object>) urls[0];
                String url = (String) urlMap.get("url");
                //解析文件，并且封装数据迁移入库
                MultiImpSchemeHelper.importMultiImpScheme(url,this);
            } catch (Exception ex) {
                // Any exception from parsing is logged and its message shown, and OK keeps the
                // state it had before.
                logger.error(ex);
                getView().showErrorNotification(String.format(ResManager.loadKDString("导入方案失败，失败原因：[%1s]", "ImptSchemeImportPlugin_3", "imsc-dmw-platform"),ex.getMessage()));
            }
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        UploadListener.super.afterUpload(evt);
        Object[] urls = evt.getUrls();
        if (urls != null && urls.length != 0) {
            for (Object url : urls) {
                Map<String, Object> map = (LinkedHashMap<String, Object>) url;
                //隐藏上传组件的上传和浏览按钮
                map.put("visible", "0101");
            }
            // Refreshes the panel so the changed "visible" flags on each entry take effect on the
            // client.
            this.getView().updateView(ATTACHMENTPANELAP);
        }
    }

    @Override
    public void remove(UploadEvent evt) {
        UploadListener.super.remove(evt);
        //移除文件，禁用确定按钮
        getView().setEnable(Boolean.FALSE,BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (kd.bos.dataentity.utils.StringUtils.equals(source.getKey(), BTNOK)) {
            this.importScheme();
        }
    }

    @Override
    public void step(String step, boolean isAppend) {
        // Progress steps are only logged and are not shown to the user.
        logger.info("step {} isAppend {} ",step,isAppend);
    }

    @Override
    public void fail(String reason) {
        // A failed parse shows the helper's reason and does not enable OK.
        getView().showErrorNotification(reason);
    }

    @Override
    public void success(String baseInfo,String mapInfo,String tMapInfo) {
        // Keeps the parsed results in the page cache so that they are still available when OK is
        // clicked in a later request.
        getPageCache().put(BASE_CACHE,baseInfo);
        getPageCache().put(MAP_CACHE,mapInfo);
        getPageCache().put(TURL_CACHE,tMapInfo);
        getView().setEnable(Boolean.TRUE,BTNOK);
    }

    /**
     * 确认引入
     */
    private void importScheme(){
        String base = getPageCache().get(BASE_CACHE);
        String map = getPageCache().get(MAP_CACHE);
        String tMapInfo = getPageCache().get(TURL_CACHE);
        // The third cached string is Base64-serialized and is decoded here into the map that
        // executeSchemeDataImport expects. The enable rule on OK ensures success has filled the
        // cache before this runs.
        Map<String,Object> urlMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(tMapInfo);
        try {
            OperationResult operationResult = MultiImpSchemeHelper.executeSchemeDataImport(base, map,urlMap);
            // A null or unsuccessful result shows a generic error and leaves the dialog open.
            if (operationResult != null && operationResult.isSuccess()){
                //返回引入出去
                getView().returnDataToParent(true);
                getView().close();
            }else {
                getView().showErrorNotification(ResManager.loadKDString("导入方案失败，请联系开发人员排查。", "ImptSchemeImportPlugin_4", "imsc-dmw-platform"));
            }
        } catch (DmwImptException e){
            // Only DmwImptException is caught here, and its message is shown directly to the user.
            getView().showErrorNotification(e.getMessage());
        }
    }
}
