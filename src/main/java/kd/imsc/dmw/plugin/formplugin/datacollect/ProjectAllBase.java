/*
 * Form plugin for a project whose "entryentity" grid lists collection objects. Each row's source
 * type picks its data: type "1" uses a data object ("dataobjid") plus an import template
 * ("datatemplateid"), and type "2" uses an import scheme ("impscheme"). The text field "dataobj"
 * shows the chosen object's name, and the property-change handler keeps that text, the ids and the
 * template field's editable state in step with each other. Other handlers block deleting rows that
 * already have reported data and open the detail or task-assignment forms. The template download
 * handler writes one file for a single row, or builds a zip of all selected rows' templates in a
 * per-request temp directory and hands it to the browser.
 */
package kd.imsc.dmw.plugin.formplugin.datacollect;

import com.google.common.hash.Hashing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.zip.ZipFile;
import kd.bos.zip.exception.ZipException;
import kd.imsc.dmw.helper.MultiImpAttachmentHelper;
import kd.imsc.dmw.helper.ShowFormHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DateUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.F7Utils;
import kd.imsc.dmw.utils.StdTemplateHelper;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.tpl.ImbdBdTplEditPlugin;

import org.apache.commons.io.FileUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Listens for F7 lookups, so it can narrow template choices, and for hyperlink clicks on grid
 * cells, so it can open the row's data object or scheme.
 */
public class ProjectAllBase extends ImbdBdTplEditPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(ProjectAllBase.class);

    /**
     * Root for the temp download tree, built as user.home/KINGDEEDOWNLOAD/dmw/<request
     * hash>/template by the batch download.
     */
    private static final String USER_HOME = System.getProperty("user.home");
    private static final String DOWNLOADPATH = "KINGDEEDOWNLOAD";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both lookups route through beforeF7Select, but only "datatemplateid" gets a filter
        // there.
        this.addF7Listener(this, "datatemplateid", "impscheme");
        this.addClickListeners("downdatatemplate", "dataobj");
        // The toolbar may be absent from the form layout, so its listener is added only when the
        // control exists; the entry grid is assumed to be present.
        Toolbar toolbar = (Toolbar) getView().getControl("advcontoolbarap");
        EntryGrid entryGrid = getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("datatemplateid".equals(key)) {
            // 模板筛选，根据当前行的dataobjid过滤
            int rowIndex = e.getRow();
            // Limits the lookup to import-type templates of the data object picked on the same
            // row, the same filter propertyChanged uses to auto-fill the template.
            QFilter qFilter = new QFilter("bizobject", "=", this.getF7PKValue("dataobjid", rowIndex));
            qFilter.and(new QFilter("templatetype", "=", "IMPT"));
            F7Utils.addF7Filter(e, qFilter);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Result messages are stored per entry id, so they are loaded only for a saved record that
        // has ids.
        if (this.isNewCreate() == false) {
            Map<Long, Map<String, String>> resultMsgMap = ProjectAllBaseUtil.getEntryResultMsg(this.getModel().getDataEntity().getLong("id"));
            DynamicObjectCollection entryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDynObj : entryColl) {
                long entryId = entryDynObj.getLong("id");
                String collectMsg = resultMsgMap.get(entryId).get("collectresult");
                String importMsg = resultMsgMap.get(entryId).get("importresult");
                // Both messages are copied only when both exist for the entry; otherwise the row
                // keeps its loaded values.
                if (collectMsg != null && importMsg != null) {
                    entryDynObj.set("collectresult", collectMsg);
                    entryDynObj.set("importresult", importMsg);
                }
                // 设置dataobj显示文本
                setDataObjText(entryDynObj);
            }
            // 重置脏状态
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String fieldKey = control.getKey();
        if ("dataobj".equals(fieldKey)) {
            // 获取当前行号，打开对应的选择界面
            int rowIndex = control.getModel().getEntryCurrentRowIndex("entryentity");
            this.showDataObjListForm(rowIndex);
        }
    }

    /**
     * 按数据源类型设置数据收集模板的可编辑状态
     */
    @Override
    public void afterBindData(EventObject e) {
        // 仅数据源为1的行可编辑数据收集模板
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        // Runs per row because editability is set per row index; a type "2" row or a row with no
        // type gets the template field disabled.
        for (int i = 0; i < entryRowCount; i++) {
            Object dataType = this.getModel().getValue("datatype", i);
            this.getView().setEnable("1".equals(dataType), i, "datatemplateid");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Lets code that sets values in bulk suppress this handler.
        if (this.triggerChangeEvent == false) {
            return;
        }
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read, so a change that touches several rows at
        // once is handled for the first row only.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();

        switch (key) {
            case "dataobjid":
                // 获取当前行的选择的数据对象id
                Object dataObjId = this.getF7PKValue("dataobjid", rowIndex);
                Object templateId = null;
                if (dataObjId != null) {
                    // 获取当前选择的数据对象的导入模板
                    QFilter qFilter = new QFilter("bizobject", "=", dataObjId);
                    qFilter.and(new QFilter("templatetype", "=", "IMPT"));
                    List<Object> templateIdList = QueryServiceHelper.queryPrimaryKeys("bos_importtemplate", qFilter.toArray(), null, -1);
                    // Zero or several matching templates leave templateId null, so the template
                    // field is cleared rather than filled with a guess. Example: one IMPT template
                    // fills the field, two templates clear it.
                    if (templateIdList != null && templateIdList.size() == 1) {
                        // 当关联到唯一的导入模板时赋值，其他情况置空
                        templateId = templateIdList.get(0);
                    }
                    // 设置text
                    this.getModel().setValue("dataobj", this.getF7Value("dataobjid", rowIndex).getLocaleString("name").getLocaleValue(), rowIndex);
                }
                // Also runs when the data object was cleared, so clearing the object clears its
                // template too.
                this.getModel().setValue("datatemplateid", templateId, rowIndex);
                break;
            case "impscheme":
                // 填写后把数据源由1变更为2，设置显示值
                DynamicObject impScheme = this.getF7Value("impscheme", rowIndex);
                if (impScheme != null) {
                    Object dataType = this.getModel().getValue("datatype", rowIndex);
                    // The source type is switched before the name is written. If that change
                    // triggers the "datatype" case, which clears "dataobj", the name written next
                    // stays.
                    if ("1".equals(dataType)) {
                        this.getModel().setValue("datatype", "2", rowIndex);
                    }
                    this.getModel().setValue("dataobj", impScheme.getLocaleString("name").getLocaleValue(), rowIndex);
                }
                break;
            case "datatype":
                //数据源变更，清空数据对象并调整模板可编辑状态
                this.getModel().setValue("dataobj", null, rowIndex);
                // Mirrors afterBindData for one row. Any value other than "2", including null,
                // leaves the template editable.
                this.getView().setEnable(!"2".equals(newValue), rowIndex, "datatemplateid");
                break;
            case "dataobj":
                // 清空数据时，把id也置空
                if (StringUtil.isEmpty(newValue)) {
                    this.getModel().setValue("dataobjid", null, rowIndex);
                    this.getModel().setValue("impscheme", null, rowIndex);
                }
                break;
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        EntryProp prop = e.getEntryProp();
        if ("entryentity".equals(prop.getName())) {
            int[] rowIndexs = e.getRowIndexs();
            // Entry ids are collected first so that reported status for all selected rows is
            // fetched in one call.
            List<Long> detailIdList = new ArrayList<>(rowIndexs.length);
            for (int rowIndex : rowIndexs) {
                detailIdList.add(this.getModel().getEntryRowEntity("entryentity", rowIndex).getLong("id"));
            }
            Map<Long, Boolean> flagMap = ProjectAllBaseUtil.getJoinImportResult(this.getModel().getDataEntity(true), detailIdList);
            StringBuilder seqStr = new StringBuilder();
            for (int rowIndex : rowIndexs) {
                long detailPkId = this.getModel().getEntryRowEntity("entryentity", rowIndex).getLong("id");
                // Rows missing from the map or mapped to false can be deleted; only rows mapped to
                // true block the deletion.
                boolean ifContain = flagMap.containsKey(detailPkId);
                if (ifContain) {
                    if (flagMap.get(detailPkId)) {
                        // 为 true 表明已经提报，不允许删除
                        seqStr.append(rowIndex + 1).append(',');
                    }
                }
            }
            if (seqStr.length() > 0) {
                // A single reported row cancels the whole deletion, including rows that could have
                // been deleted.
                e.setCancel(true);
                seqStr.deleteCharAt(seqStr.length() - 1);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第“%s”行删除失败，当前任务已经提报数据，不允许删除行。",
                        "ProjectAllBase_0", "imsc-dmw-platform", new Object[0]), seqStr.toString()));

            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // A child form closed under the action id "taskassign" may have changed assignments, so
        // the record is reloaded.
        if ("taskassign".equals(actionId)) {
            // 刷新数据
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        boolean isSuccess = e.getOperationResult() != null && e.getOperationResult().isSuccess();
        // Follow-up actions run only after a successful operation; a missing result counts as
        // failure.
        if (isSuccess == false) {
            return;
        }

        switch (key) {
            case "viewdetail":

                int[] selectIndex = ((EntryGrid) getControl("entryentity")).getSelectRows();
                // Only the first selected row is checked for being saved. showProjectDetail then
                // opens the grid's current row, which can differ from the selected one.
                if (CommonUtils.isNull(selectIndex) == false) {
                    DynamicObject entryDynObj = this.getModel().getEntryRowEntity("entryentity", selectIndex[0]);
                    if (verifyProjectNewCreate(entryDynObj)) {
                        return;
                    }
                    showProjectDetail();
                }
                break;
            case "taskassign":
                // 当前项目如果还未保存，不跳转
                if (verifyProjectNewCreate(this.getModel().getDataEntity())) {
                    return;
                }
                DynamicObjectCollection entryoll = this.getView().getModel().getEntryEntity("entryentity");
                List<Long> detailIdList = entryoll.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                // Passes every entry id of the project, not only the selected rows.
                ProjectAuthFormUtil.showProjectAuthByDetailId(this.getView(), this, detailIdList);
                break;
            case "save":
                // Reloads after saving so values computed on the server, such as result messages,
                // are shown again.
                this.getView().invokeOperation("refresh");
                break;
            case "downdatatemplate":
                int[] selectIndexs = ((EntryGrid) getControl("entryentity")).getSelectRows();
                try {
                    if (CommonUtils.isNull(selectIndexs)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("必须选择一行分录。", "ProjectAllBase_1", "imsc-dmw-platform", new Object[0]));
                    } else {

                        // Any selection of more than one row goes to the zip path; a single row is
                        // downloaded directly.
                        if (selectIndexs.length != 1) {
                            this.batachDownloadImportTemplate(selectIndexs);
                            return;
                        }

                        DynamicObject entryDynObj = this.getModel().getEntryRowEntity("entryentity", selectIndexs[0]);
                        String dataType = DynamicObjectUtils.getString(entryDynObj, "datatype");
                        if ("1".equals(dataType)) {
                            String formId = DynamicObjectUtils.getStrPkValue(entryDynObj, "dataobjid");
                            long templateId = DynamicObjectUtils.getPkValue(entryDynObj, "datatemplateid");
                            // A missing template reference reads as 0, so the user is told which
                            // row, 1-based, to fill in.
                            if (templateId == 0) {
                                this.getView().showTipNotification(ResManager.loadKDString(
                                        "请先填写第%s行分录中“数据收集模板”", "ProjectAllBase_5",
                                        "imsc-dmw-platform", selectIndexs[0] + 1));
                            } else {
                                ProjectAllBaseUtil.downloadImportTemplate(this.getView(), formId, templateId, selectIndexs[0] + 1);
                            }
                        } else if ("2".equals(dataType)) {
                            long impSchemeId = DynamicObjectUtils.getPkValue(entryDynObj, "impscheme");
                            ProjectAllBaseUtil.downloadImportTemplateByScheme(this.getView(), impSchemeId, selectIndexs[0] + 1);
                        }
                    }
                } catch (Exception ex) {
                    // Every failure, including I/O and zip errors, is rethrown as a business
                    // exception with an empty error code and the original message.
                    throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
                }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String fieldName = evt.getFieldName();
        if ("dataobj".equals(fieldName)) {
            // Only the "dataobj" column is a link; clicks on other columns are ignored.
            this.showDataObjDetail(rowIndex);
        }
    }

    // 复制后，设置数据对象显示文本
    @Override
    public void afterCopyData(EventObject e) {
        // Copied rows keep their ids but may have empty display text, so the names are filled in
        // again.
        DynamicObjectCollection entryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        for (DynamicObject entryDynObj : entryColl) {
            setDataObjText(entryDynObj);
        }
    }

    private void showProjectDetail() {
        // Opened as an editable bill shown in view mode in a new main tab, with the current entry
        // row's primary key as the record to load.
        BillShowParameter formshowParameter = new BillShowParameter();
        formshowParameter.setBillStatus(BillOperationStatus.EDIT);
        formshowParameter.setStatus(OperationStatus.VIEW);
        formshowParameter.setFormId("dmw_projectdetail");
        int selectRow = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject entryDynObj = this.getModel().getEntryRowEntity("entryentity", selectRow);
        formshowParameter.setPkId(entryDynObj.getPkValue());
        formshowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formshowParameter);
    }

    /**
     * 批量下载收集模板
     *
     * @param selectIndexs 勾选行数组
     * @throws Exception 异常
     */
    private void batachDownloadImportTemplate(int[] selectIndexs) throws Exception {
        // Builds a temp directory unique to the request. The SHA-256 hex of the trace id keeps
        // parallel downloads apart, and the "template" subfolder holds only files that go into the
        // zip.
        String appNumberPath = String.join("", USER_HOME,
                File.separator, DOWNLOADPATH, File.separator, "dmw");
        // 以traceId的哈希值作为本次下载的临时目录
        String traceIdHash = Hashing.sha256().hashString(RequestContext.get().getTraceId(), StandardCharsets.UTF_8).toString();
        String templatePath = String.join(File.separator, appNumberPath, traceIdHash, "template");
        File templateFile = new File(templatePath);

        OutputStream outputStream = null;
        try {
            // mkdirs also creates the missing parents, such as the hash directory.
            if (!templateFile.exists()) {
                templateFile.mkdirs();
            }
            // Templates for all type "1" rows are loaded in one call before the loop, so each row
            // lookup below is a map access.
            Map<Object, DynamicObject> stdImportTemplate = this.getStdImportTemplate(selectIndexs);
            for (int selectIndex : selectIndexs) {
                DynamicObject entryDynObj = this.getModel().getEntryRowEntity("entryentity", selectIndex);
                String dataType = DynamicObjectUtils.getString(entryDynObj, "datatype");
                if ("1".equals(dataType)) {
                    String formId = DynamicObjectUtils.getStrPkValue(entryDynObj, "dataobjid");
                    long templateId = DynamicObjectUtils.getPkValue(entryDynObj, "datatemplateid");
                    if (templateId == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString(
                                        "请先填写第%s行分录中“数据收集模板”", "ProjectAllBase_5",
                                        "imsc-dmw-platform", selectIndex + 1));
                        // Any invalid row stops the whole batch with no partial zip; the finally
                        // block still deletes the temp directory.
                        return;
                    }
                    DynamicObject templateData = stdImportTemplate.get(templateId);
                    if (templateData == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("“收集对象清单”第“%s”行，未获取到收集对象的模板信息，请检查数据。",
                                "ProjectAllBase_4", "imsc-dmw-platform", selectIndex + 1));
                        return;
                    }
                    String fileName = ProjectAllBaseUtil.getFileName(formId, DynamicObjectUtils.getString(templateData, "name"), selectIndex + 1);
                    // resolveInDir keeps the generated file inside the template folder even if the
                    // name contains path parts.
                    String fileUrlPath = resolveInDir(templateFile, fileName + ".xlsx");
                    // try-with-resources closes both the streaming workbook and the file stream
                    // after each row's file is written.
                    try (SXSSFWorkbook templateStream = StdTemplateHelper.getStdImportTemplateStream(formId, fileName);
                         OutputStream oStream = new FileOutputStream(fileUrlPath)) {
                        templateStream.write(oStream);
                    }
                } else if ("2".equals(dataType)) {
                    long impSchemeId = DynamicObjectUtils.getPkValue(entryDynObj, "impscheme");
                    List<Map<String, Object>> attachList = AttachmentServiceHelper.getAttachments(
                            "dmw_impscheme", impSchemeId, "attachmentpanelap", false);
                    if (attachList == null || attachList.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("“收集对象清单”第“%s”行，未获取到收集对象的模板信息，请检查数据。",
                                "ProjectAllBase_4", "imsc-dmw-platform", selectIndex + 1));
                        return;
                    }
                    // Only the scheme's first attachment is used. Its name gets the 1-based row
                    // prefix so that files from different rows do not collide, for example row
                    // index 2 and "a.xlsx" give "3-a.xlsx".
                    Map<String, Object> attachMap = attachList.get(0);
                    String fileName = selectIndex + 1 + "-" + attachMap.get("name");
                    String path = (String) attachMap.get("url");
                    String fileUrlPath = resolveInDir(templateFile, fileName);
                    outputStream = new FileOutputStream(fileUrlPath);
                    String attachmentRelativePath = MultiImpAttachmentHelper.getAttachmentRelativePath(path);
                    FileServiceFactory.getAttachmentFileService().download(attachmentRelativePath, outputStream, "imsc-dmw");
                    // The stream is closed and nulled on success so the finally block only closes
                    // a stream left open by a failed download.
                    outputStream.close();
                    outputStream = null;
                }
            }
            // The zip is written to the parent of the template folder, so it is not among the
            // files being zipped.
            File zipFile = compressFile(ResManager.loadKDString("收集对象导入模板", "ProjectAllBase_2", "imsc-dmw-platform", new Object[0]), templateFile);
            try (InputStream inputStream = new FileInputStream(zipFile)) {
                String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipFile.getName(), inputStream, 2);
                this.getView().download(urls);
                // The zip is deleted once it is stored in the temp file cache and the download URL
                // is sent to the view.
                FileUtils.delete(zipFile);
            }
        } finally {
            // Cleanup failures are only logged, so they do not hide the download result or an
            // earlier exception.
            try {
                if (templateFile.exists()) {
                    FileUtils.deleteDirectory(templateFile);
                }
            } catch (Exception e) {
                logger.error(e);
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Returns the absolute path for fileName inside dir, throwing IOException when the normalized
     * path falls outside dir or is dir itself. Example: "x/../a.xlsx" becomes dir/a.xlsx, while
     * "../a.xlsx" or "." is rejected.
     */
    private static String resolveInDir(File dir, String fileName) throws IOException {
        Path base = dir.toPath().toAbsolutePath().normalize();
        Path target = base.resolve(fileName).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return target.toString();
    }

    /**
     * 批量获取标准导入模板
     *
     * @param selectIndexs 勾选行数组
     * @return 导入模板数据，以主键为键
     */
    private Map<Object, DynamicObject> getStdImportTemplate(int[] selectIndexs) {
        // Only type "1" rows contribute ids. A row with no template adds 0, which the caller
        // rejects before it looks anything up.
        List<Long> templateIds = new ArrayList<>(selectIndexs.length);
        for (int selectIndex : selectIndexs) {
            DynamicObject entryDynObj = this.getModel().getEntryRowEntity("entryentity", selectIndex);
            String dataType = DynamicObjectUtils.getString(entryDynObj, "datatype");
            if ("1".equals(dataType)) {
                long templateId = DynamicObjectUtils.getPkValue(entryDynObj, "datatemplateid");
                templateIds.add(templateId);
            }
        }
        Map<Object, DynamicObject> templateDynamicObjectMap = BusinessDataServiceHelper
                .loadFromCache(templateIds.toArray(), "bos_importtemplate");
        return templateDynamicObjectMap;
    }

    /**
     * 多文件压缩
     *
     * @param moduleName 模块名称
     * @param dir        多文件所在目录
     * @return 压缩包文件
     * @throws ZipException 异常
     */
    private File compressFile(String moduleName, File dir) throws ZipException {
        // The name combines the module label and the current time to the second, for example
        // "<label>_20240101120000.zip", placed next to the folder.
        String zipFileName = dir.getParent() + File.separator + String.format("%s_%s.zip", moduleName,
                DateUtils.getCurrTimeFormat("yyyyMMddHHmmss"));
        ZipFile zipFile = new ZipFile(zipFileName);
        // Every file in the folder is added at its top level; the folder holds only files written
        // by the batch download.
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            zipFile.addFile(files[i]);
        }
        return zipFile.getFile();
    }

    /**
     * Returns true, after telling the user to save first, when the object was not loaded from the
     * database. Callers use this to stop actions that need a persisted id.
     */
    private boolean verifyProjectNewCreate(DynamicObject dynObj) {
        //判断是新增
        boolean isAddNew = !dynObj.getDataEntityState().getFromDatabase();
        //判断未保存
        if (isAddNew) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存单据。",
                    "ProjectAllBase_3", "imsc-dmw-platform", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * The visible "dataobj" field is plain text, so a click opens the lookup of the basedata field
     * that matches the row's source type. A row with no type opens nothing.
     */
    private void showDataObjListForm(int rowIndex) {
        Object dataType = this.getModel().getValue("datatype", rowIndex);
        if ("1".equals(dataType)) {
            BasedataEdit stdDataObj = this.getControl("dataobjid");
            stdDataObj.click();
        } else if ("2".equals(dataType)) {
            BasedataEdit impScheme = this.getControl("impscheme");
            impScheme.click();
        }
    }

    /**
     * Opens the detail view of the row's data object (type "1") or import scheme (type "2"), and
     * does nothing when that reference is empty.
     */
    private void showDataObjDetail(int rowIndex) {
        String dataType = this.getStringValue("datatype", rowIndex);
        if ("1".equals(dataType)) {
            Object stdDataObjId = this.getF7PKValue("dataobjid", rowIndex);
            if (stdDataObjId == null) {
                return;
            }
            FormShowParameter showParameter = ShowFormHelper.viewDetail(this.getView(), "bos_entityobject", stdDataObjId);
            this.getView().showForm(showParameter);
        } else if ("2".equals(dataType)) {
            Object impSchemeId = this.getF7PKValue("impscheme", rowIndex);
            if (impSchemeId == null) {
                return;
            }
            FormShowParameter showParameter = ShowFormHelper.viewDetail(this.getView(), "dmw_impscheme", impSchemeId);
            this.getView().showForm(showParameter);
        }
    }

    private void setDataObjText(DynamicObject entryDynObj) {
        String dataType = entryDynObj.getString("datatype");
        if ("1".equals(dataType)) {
            DynamicObject dataObjId = entryDynObj.getDynamicObject("dataobjid");
            String dataObj = entryDynObj.getString("dataobj");
            // Fills the text only for type "1" rows with a data object and empty text, so text
            // already shown, such as a scheme name, is kept.
            if (dataObjId != null && StringUtil.isEmpty(dataObj)) {
                entryDynObj.set("dataobj", dataObjId.getLocaleString("name").getLocaleValue());
            }
        }
    }
}
