/*
 * Builds download file names for report records and turns the Excel attachments of reports into
 * either one page-numbered PDF or single or zipped Excel downloads. It also keeps the push-record
 * status columns in step. For the PDF path, exportRptDataToPdf calls getSubPdfUrlsList, which
 * downloads each attachment, rewrites its text cells through readExcel, prints it to PDF with a
 * licensed Workbook from getWorkbook, and stores the result in the temp file cache. Every file
 * handed to the user goes through addDownloadPermission before view.download, so the view must be
 * a ListView or a BillView. The push-record methods write plain SQL on the imsc route, taking
 * table names from the entity aliases of dmw_reportpushrecord and the report forms.
 */
package kd.imsc.dmw.helper.eas;

import com.grapecity.documents.excel.IWorksheet;
import com.grapecity.documents.excel.OpenFileFormat;
import com.grapecity.documents.excel.PageOrientation;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;
import com.kingdee.bos.ctrl.swing.KDFont;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.engine.eas.core.log.ReportPushLog;
import kd.imsc.dmw.entity.RowDataInfo;
import kd.imsc.dmw.enums.MergeReportTypeEnum;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DateUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.FileUtils;
import kd.imsc.dmw.utils.StringUtil;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * eas报表推送辅助类
 */
public class EasReportHelper {

    private static final Log logger = LogFactory.getLog(EasReportHelper.class);

    /**
     * Joins the non-empty fields, each followed by a dash, and ends with the primary key. For
     * example, scheme "Budget", number "B01", org "HQ", name "Q1", number "R7" and pk 100 give
     * "Budget-B01-HQ-Q1-R7-100"; empty fields add nothing.
     */
    public static String getBgRptDownFileName(DynamicObject rptDynObj) {
        StringBuilder builder = new StringBuilder();
        builder.append(getDynString(rptDynObj, "bgschemename"));
        builder.append(getDynString(rptDynObj, "bgschemenumber"));
        builder.append(getDynString(rptDynObj.getDynamicObject("orgunitid"), "name"));
        builder.append(getDynString(rptDynObj, "name"));
        builder.append(getDynString(rptDynObj, "number"));
        builder.append(rptDynObj.getPkValue());
        return builder.toString();
    }

    /**
     * Same pattern as the plain budget name, with the org tree name first and the merge org name
     * in place of the org unit name.
     */
    public static String getMergeBgRptDownFileName(DynamicObject rptDynObj) {
        StringBuilder builder = new StringBuilder();
        builder.append(getDynString(rptDynObj, "orgtreename"));
        builder.append(getDynString(rptDynObj, "bgschemename"));
        builder.append(getDynString(rptDynObj,"bgschemenumber"));
        builder.append(getDynString(rptDynObj,"orgmergename"));
        builder.append(getDynString(rptDynObj, "name"));
        builder.append(getDynString(rptDynObj, "number"));
        builder.append(rptDynObj.getPkValue());
        return builder.toString();
    }
    /**
     * Takes the org name from the referenced org object, then the report time as the shared getter
     * returns it, then name, number and pk.
     */
    public static String getFiRptDownFileName(DynamicObject rptDynObj) {
        StringBuilder builder = new StringBuilder();
        builder.append(getDynString(rptDynObj.getDynamicObject("org"), "name"));
        builder.append(getDynString(rptDynObj, "reporttime"));
        builder.append(getDynString(rptDynObj, "name"));
        builder.append(getDynString(rptDynObj, "number"));
        builder.append(rptDynObj.getPkValue());
        return builder.toString();
    }

    /**
     * The report type code is shown through MergeReportTypeEnum and the report date as yyyy-MM-dd.
     * Each is added with a trailing dash only when present, so an unknown type or a null date adds
     * nothing.
     */
    public static String getFiMergeRptDownFileName(DynamicObject rptDynObj) {
        StringBuilder builder = new StringBuilder();
        builder.append(getDynString(rptDynObj, "orgmergename"));
        String rpType = MergeReportTypeEnum.getName(rptDynObj.getString("rptype"));
        if (StringUtil.isNotEmpty(rpType)) {
            builder.append(rpType).append("-");
        }
        Date reportDate = rptDynObj.getDate("reportdate");
        if (reportDate != null) {
            builder.append(DateUtils.format(rptDynObj.getDate("reportdate"),"yyyy-MM-dd")).append("-");
        }
        builder.append(getDynString(rptDynObj, "name"));
        builder.append(getDynString(rptDynObj, "number"));
        builder.append(rptDynObj.getPkValue());
        return builder.toString();
    }

    /**
     * Returns the value with a trailing dash so callers can append fields back to back; null or
     * empty values become "" so no double dashes appear.
     */
    private static String getDynString(DynamicObject rptDynObj, String key) {
        String value = DynamicObjectUtils.getString(rptDynObj, key);
        if (StringUtil.isEmpty(value)) {
            return "";
        }
        return value + "-";
    }



    /**
     * 批量上报数据导出pdf
     * @param attachments
     */
    public static void exportRptDataToPdf(Map<String, List<Map<String, Object>>> attachments, String tempName, IFormView view) {
        // An empty attachment map fails at once. Otherwise every attachment is first converted to
        // a cached PDF, so conversion errors surface as exceptions from getSubPdfUrlsList before
        // any merging starts.
        if (CommonUtils.isNull(attachments)) {
            throw new DmwBizException(ResManager.loadKDString("该报表无报表数据附件。", "EasReportHelper_0", "imsc-dmw-platform"));
        }
        List<String> subPdfUrlsList = getSubPdfUrlsList(attachments);
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        PDFMergerUtility mergePdf = new PDFMergerUtility();
        mergePdf.setDocumentMergeMode(PDFMergerUtility.DocumentMergeMode.OPTIMIZE_RESOURCES_MODE);
        mergePdf.setAcroFormMergeMode(PDFMergerUtility.AcroFormMergeMode.JOIN_FORM_FIELDS_MODE);
        for (String f : subPdfUrlsList) {
            mergePdf.addSource(cache.getInputStream(f));
        }
        String currTimeFormat = DateUtils.getCurrTimeFormat("yyyyMMddHHmmss");
        // The file name is the caller's prefix plus a yyyyMMddHHmmss timestamp, so exports made in
        // different seconds get distinct names.
        String targetPath = tempName + currTimeFormat + ".pdf";
        mergePdf.setDestinationFileName(targetPath);
        String pdfUrl = "";
        // 使用PDFBox合并PDF文档，并添加页码
        try(ByteArrayOutputStream pdfOutputStream = new ByteArrayOutputStream()) {
            mergePdf.setDestinationStream(pdfOutputStream);
            // setupTempFileOnly makes PDFBox buffer the merge in temporary files rather than main
            // memory; the merged bytes still end up in pdfOutputStream.
            mergePdf.mergeDocuments(MemoryUsageSetting.setupTempFileOnly());
            pdfUrl = cache.saveAsUrl(targetPath, pdfOutputStream.toByteArray(), 5000);
            // The merged file is cached and read back as a new PDDocument so a page number can be
            // drawn on each page.
            PDDocument document = PDDocument.load(cache.getInputStream(pdfUrl));
            int numberOfPages = document.getNumberOfPages();
            for (int i = 0; i < numberOfPages; i++) {
                PDPage page = document.getPage(i);
                float width = page.getMediaBox().getWidth();
                // APPEND puts the number after the page's existing content, and the last true
                // resets the graphics state first, so transforms left by the page content don't
                // move the text.
                PDPageContentStream pageContentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true);
                pageContentStream.beginText();
                // Text starts 10 points left of the horizontal middle and 20 points above the
                // bottom edge; for a page 595 points wide that is x 287.5, y 20.
                pageContentStream.newLineAtOffset(width / 2 - 10, 20);
                try {
                    // The path from KDFont is loaded as a Type0 font when it exists. If it is
                    // missing or loading throws, the built-in Symbol font at the same size is used
                    // instead.
                    File file = new File(KDFont.getFontFilesDir());
                    if (!file.exists()) {
                        pageContentStream.setFont(PDType1Font.SYMBOL, 8);
                    } else {
                        pageContentStream.setFont(PDType0Font.load(document, file), 8);
                    }
                } catch (Exception e1) {
                    pageContentStream.setFont(PDType1Font.SYMBOL, 8);
                }
                // Prints the page position as "current/total"; for example, the third of ten pages
                // shows "3/10".
                pageContentStream.showText(String.format("%d/%s", (i + 1), numberOfPages));
                pageContentStream.endText();
                pageContentStream.close();
            }
            // 清空合并结果，只保留加了页码的文档
            pdfOutputStream.reset();
            document.save(pdfOutputStream);
            pdfUrl = cache.saveAsUrl(targetPath, pdfOutputStream.toByteArray(), 5000);
            addDownloadPermission(pdfUrl, view);
            view.download(pdfUrl);
        } catch (Exception e) {
            logger.error(e);
        }
    }


    public static ByteArrayOutputStream readExcel(InputStream stream) {
        // Rewrites every string cell of every sheet in an XLSX stream as a freshly created STRING
        // cell with the same text and style. It then auto-sizes the columns and returns the saved
        // workbook bytes, which getSubPdfUrlsList prints to PDF.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try (XSSFWorkbook workBook = new XSSFWorkbook(stream)){
            // 操作Excel
            int sheetNumber = workBook.getNumberOfSheets();// 获取总的sheet数量
            // maxColumn is declared outside the sheet loop, so each sheet auto-sizes at least as
            // many columns as the widest row of any earlier sheet.
            int maxColumn = 0;
            for (int index = 0; index < sheetNumber; index++) {
                XSSFSheet sheet = workBook.getSheetAt(index);
                int firstIndex = sheet.getFirstRowNum();
                int lastIndex = sheet.getLastRowNum();
                // 行的下标，列的下标，列的数据信息
                Map<Integer, Map<Integer, RowDataInfo>> rowIndexMap = new HashMap<>(16);
                // The first pass records each string cell's column, text and style, plus its row's
                // original first and last cell numbers, and then removes the cell from the row.
                for (int i = firstIndex; i <= lastIndex; i++) {
                    // 获取行
                    XSSFRow xRow = sheet.getRow(i);
                    if (xRow != null) {
                        // 第一个有单元格不为空的位置
                        int first = xRow.getFirstCellNum();
                        // 最后一个有单元格不为空的位置
                        int last = xRow.getLastCellNum();
                        maxColumn = maxColumn <= last ? last : maxColumn;
                        // A row without cells reports -1 as its first cell number, which Math.max
                        // clamps to 0.
                        for (int j = Math.max(first, 0); j <= last; j++) {
                            // 一行的列对象
                            XSSFCell cell = xRow.getCell(j);
                            if (cell != null) {
                                if (CellType.STRING.equals(cell.getCellType())) {
                                    Map<Integer, RowDataInfo> columnIndexMap = rowIndexMap.get(i);
                                    if (CommonUtils.isNull(columnIndexMap)) {
                                        columnIndexMap = new HashMap<>(16);
                                        columnIndexMap.put(j, new RowDataInfo(j, cell.getStringCellValue(), cell.getCellStyle(), first, last));
                                        rowIndexMap.put(i, columnIndexMap);
                                    } else {
                                        columnIndexMap.put(j, new RowDataInfo(j, cell.getStringCellValue(), cell.getCellStyle(), first, last));
                                    }
                                    xRow.removeCell(cell);
                                }
                            }
                        }
                    }
                }
                // The second pass puts the removed string cells back at the same positions.
                for (int i = firstIndex; i <= lastIndex; i++) {
                    // 获取行
                    XSSFRow xRow = sheet.getRow(i);
                    if (xRow != null) {
                        // 第一个有单元格不为空的位置
                        int first = xRow.getFirstCellNum();
                        // 最后一个有单元格不为空的位置
                        int last = xRow.getLastCellNum();
                        Map<Integer, RowDataInfo> columnIndexMap = rowIndexMap.get(i);
                        if (!CommonUtils.isNull(columnIndexMap)) {
                            // Removing cells can shrink the row's first and last cell numbers, so
                            // the range recorded in the first pass is used instead. Every entry of
                            // one row carries the same range, so whichever key the HashMap yields
                            // first gives the same bounds.
                            Integer columnIndex = columnIndexMap.keySet().iterator().next();
                            for (Map.Entry<Integer, RowDataInfo> integerRowDataInfoEntry : columnIndexMap.entrySet()) {
                                Integer key = integerRowDataInfoEntry.getKey();
                                RowDataInfo value = integerRowDataInfoEntry.getValue();
                                if (key.equals(columnIndex)) {
                                    first = value.getRowFirstCellNum();
                                    last = value.getRowLastCellNum();
                                }
                            }
                            for (int j = first; j <= last; j++) {
                                XSSFCell cell = xRow.getCell(j);
                                // Only empty slots that held a string cell are filled; non-string
                                // cells were never removed and stay as they were.
                                if (cell == null) {
                                    if (columnIndexMap.containsKey(j)) {
                                        XSSFCell crateCell = xRow.createCell(j, CellType.STRING);
                                        RowDataInfo info = columnIndexMap.get(j);
                                        crateCell.setCellValue(info.getCellValue());
                                        crateCell.setCellStyle(info.getCellStyle());
                                    }
                                }
                            }
                        }
                    }
                }
                for (int i = 0; i < maxColumn; i++) {
                    // Passing true makes autoSizeColumn take merged cells into account.
                    sheet.autoSizeColumn(i, true);
                }
            }
            // On an IOException the partly filled or empty stream is still returned, and the
            // finally block closes the input stream in either case.
            workBook.write(outputStream);
        } catch (IOException e) {
            logger.error(e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }
        return outputStream;
    }

    private static List<String> getSubPdfUrlsList(Map<String, List<Map<String, Object>>> attachments) {
        // Converts each attachment of each report into a landscape PDF, with each sheet fitted to
        // one page, and holds it in the temp file cache. It returns their URLs in the iteration
        // order of the map and its lists; reports with empty lists are skipped.
        List<String> subPdfUrlsList = new ArrayList<>(16);
        for (Map.Entry<String, List<Map<String, Object>>> map : attachments.entrySet()) {
            List<Map<String, Object>> value = map.getValue();
            if (CollectionUtils.isEmpty(value)) {
                continue;
            }
            for (Map<String, Object> valuemap : value) {
                String filename = (String) valuemap.get("name");
                // The type is built into a regular expression, so "report.xlsx" with type "xlsx"
                // is split on "\.xlsx" and "report" is kept as the PDF name.
                String type = "\\." + (String) valuemap.get("type");
                // 去掉附件名称中的文件扩展名
                filename = filename.split(type)[0];
                String relativeUrl = (String) valuemap.get("relativeUrl");
                try {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    FileServiceFactory.getAttachmentFileService().download(relativeUrl, outputStream,null);
                    // 运用Workbook.open方法开启ByteArrayInputStream的数据流
                    try (InputStream stream = new ByteArrayInputStream(readExcel(new ByteArrayInputStream(outputStream.toByteArray())).toByteArray())){
                        Workbook workbook = getWorkbook();
                        // 关闭Excel 工作簿计算引擎
                        workbook.setEnableCalculation(false);
                        // 开启excel XLSX
                        workbook.open(stream, OpenFileFormat.Xlsx);
                        for (IWorksheet iWorksheet : workbook.getWorksheets()) {
                            // 设置工作表打印为横向
                            iWorksheet.getPageSetup().setOrientation(PageOrientation.Landscape);
                            // getUsedRange is checked for null before setShrinkToFit is called on
                            // it.
                            if (iWorksheet.getUsedRange() != null) {
                                // 缩小字体填充
                                iWorksheet.getUsedRange().setShrinkToFit(true);
                            }
                            //  页面宽高不按百分比缩放，缩放至一页
                            iWorksheet.getPageSetup().setIsPercentScale(false);
                            // With percent scaling off, the fit-to values squeeze each sheet onto
                            // a single page, both in width and in height.
                            iWorksheet.getPageSetup().setFitToPagesWide(1);
                            iWorksheet.getPageSetup().setFitToPagesTall(1);
                        }
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // 用工作簿导出数据流并且以PDF的格式保存
                        workbook.save(out, SaveFileFormat.Pdf);
                        // 转pdf后存入临时文件缓存
                        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                        String dowmPdfUrl = cache.saveAsUrl(filename + ".pdf", out.toByteArray(), 5000);
                        // 转pdf后待合并的文件
                        subPdfUrlsList.add(dowmPdfUrl);
                    }
                } catch (Exception e) {
                    // Any failure for one attachment aborts the whole list with the same "no
                    // report data attachment" message, wrapping the cause.
                    String msg = ResManager.loadKDString("该报表无报表数据附件。", "EasReportHelper_0", "imsc-dmw-platform");
                    logger.error(msg, e);
                    throw new DmwBizException(msg, e);
                }
            }
        }
        return subPdfUrlsList;
    }

    /**
     * 查看上报数据附件
     *
     * @param pkValue
     * @param formId
     * @param attachPanelKey
     */
    public static void viewRptAttachment(Object pkValue,String formId,String attachPanelKey, IFormView view) {
        // Only the first attachment of the panel is previewed; a null or empty list shows a tip
        // instead of throwing.
        List<Map<String, Object>> sourceFileList = AttachmentServiceHelper.getAttachments(formId, pkValue, attachPanelKey);
        if (sourceFileList == null || sourceFileList.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("该报表无报表数据附件。", "EasReportHelper_0", "imsc-dmw-platform"));
        } else {
            view.previewAttachment(sourceFileList.get(0));
        }
    }


    /**
     * 单条数据导出
     *
     * @param pkValue
     * @param downFileName
     * @param formId
     * @param attachPanelKey
     */
    public static void singleRptDataExport(Object pkValue, String downFileName, String formId, String attachPanelKey, IFormView view) {
        // Each attachment is downloaded into memory, cached and offered as its own download, named
        // downFileName with "(i)" added from the second one on, e.g. "Q1.xlsx", then "Q1(1).xlsx".
        // The .xlsx suffix is added whatever the stored type is, and an empty list throws.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(formId, pkValue, attachPanelKey, true);
        if (CommonUtils.isNull(attachments)) {
            throw new DmwBizException(ResManager.loadKDString("该报表无报表数据附件。", "EasReportHelper_0", "imsc-dmw-platform"));
        }
        for (int i = 0; i < attachments.size(); i++) {
            Map<String, Object> map = attachments.get(i);
            String relativeUrl = (String) map.get("relativeUrl");
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            FileServiceFactory.getAttachmentFileService().download(relativeUrl, outputStream,null);

            String filename = downFileName;
            if (i > 0) {
                filename += "(" + i + ")";
            }
            filename += ".xlsx";

            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String downUrl = cache.saveAsUrl(filename, outputStream.toByteArray(), 5000);
            addDownloadPermission(downUrl, view);
            view.download(downUrl);
        }
    }

    /**
     * 批量数据导出
     *
     * @param downFileNameMap
     * @param zipFileName
     * @param formId
     * @param attachPanelKey
     */
    public static void batchRptDataExport(Map<Object, String> downFileNameMap, String zipFileName, String formId, String attachPanelKey, IFormView view) {
        // All attachments of all records go into one in-memory zip, named zipFileName plus a
        // yyyyMMddHHmmss timestamp. An empty name map returns without doing anything.
        if (CommonUtils.isNull(downFileNameMap)) {
            return;
        }

        ByteArrayOutputStream zipOutputStream  = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(zipOutputStream)) {
            // The record IDs are the name map's keys, and the returned map is keyed by their
            // string form.
            Map<String, List<Map<String, Object>>> attachments = AttachmentServiceHelper.getAttachments(formId, downFileNameMap.keySet().toArray(), attachPanelKey, true);
            if (CommonUtils.isNull(attachments)) {
                throw new DmwBizException(ResManager.loadKDString("该报表无报表数据附件。", "EasReportHelper_0", "imsc-dmw-platform"));
            }
            for (Map.Entry<String, List<Map<String, Object>>> attachmentMap : attachments.entrySet()) {
                // The string key is parsed back to a long and looked up as a boxed Long. Names are
                // therefore found only when downFileNameMap's keys are Long values; on a miss the
                // entry is named starting with "null".
                long pkId = Long.parseLong(attachmentMap.getKey());
                List<Map<String, Object>> value = attachmentMap.getValue();
                for (int i = 0; i < value.size(); i++) {
                    Map<String, Object> valuemap = value.get(i);
                    String url = (String) valuemap.get("url");
                    String relativeUrl = (String) valuemap.get("relativeUrl");
                    // 为附件url添加下载权限
                    addDownloadPermission(url, view);

                    String filename = downFileNameMap.get(pkId);
                    // An index above 0 adds "(i)" so that several files from one record don't
                    // collide inside the zip, e.g. "R7.xlsx" then "R7(1).xlsx".
                    if (i > 0) {
                        filename += "(" + i + ")";
                    }
                    filename += ".xlsx";

                    toZip(relativeUrl, zos, filename);
                }
            }
        } catch (Exception e) {
            String msg = ResManager.loadKDString("批量导出执行失败：", "EasReportHelper_1", "imsc-dmw-platform");
            logger.error(msg, e);
            throw new DmwBizException(msg, e);
        }
        // The zip bytes are complete only after try-with-resources has closed the ZipOutputStream,
        // which is why the cache write comes after the try block.
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String currTimeFormat = DateUtils.getCurrTimeFormat("yyyyMMddHHmmss");
        String filename = zipFileName +  currTimeFormat;
        String downUrl = cache.saveAsUrl(filename + ".zip", zipOutputStream.toByteArray(), 5000);
        addDownloadPermission(downUrl, view);
        view.download(downUrl);
    }

    private static void addDownloadPermission(String downUrl, IFormView view){
        // Grants access to the URL under the view's bill form id and service app id. Any view that
        // is not a ListView is cast to BillView, so other view types throw ClassCastException.
        if (view instanceof  ListView) {
            FileUtils.addDownloadPermission(((ListView) view).getBillFormId(), downUrl,view.getFormShowParameter().getServiceAppId());
        } else {
            FileUtils.addDownloadPermission(((BillView) view).getFormId(), downUrl,view.getFormShowParameter().getServiceAppId());
        }
    }

    private static void toZip(String url, ZipOutputStream zos, String filename) throws IOException {
        // Streams the attachment into a new zip entry in 1024-byte chunks; the caller owns zos and
        // closes it.
        InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url);
        // 压缩包内文件名定义
        zos.putNextEntry(new ZipEntry(filename));
        int n = 0;
        byte[] buf = new byte[1024];
        // 读取待压缩的文件并写进压缩包里
        while ((n = inputStream.read(buf)) != -1) {
            zos.write(buf, 0, n);
        }
        zos.closeEntry();
    }



    /**
     * 获取Excel文档对象
     *
     * @return Excel文档对象
     */
    public static Workbook getWorkbook() {
        // Each call sets the component license before creating the Workbook, so every Workbook
        // returned here is created after the key is set.
        setLicenseKey(false);
        return new Workbook();
    }

    /**
     * 解密并设置Excel组件许可证
     *
     * @param isDev 是否使用开发环境许可证
     */
    private static void setLicenseKey(boolean isDev) {
        // The chosen embedded string is decrypted with the platform AES encrypter, and the result
        // is passed to the static Workbook.SetLicenseKey.
        if (isDev) {
            String devLicense = "F1ZDDh96rNsdBmzbFxlPNeOQWfQkaMSlZYDo2lW6uGaSTM3qPfbxbVOkdGciXx4og54vzYSqOYjoNKgS2PShqXZCel/BeHJiVM3/SWr6Le4CTDlPCnHKcWR60XFf9sMfzy/cUVUm/o/B6COCu2guPlidfMs8cuuEV0DRkt0MI5YRyacV0f+Ygm9EDktXbbdCbnL/VOAR85u/RInfPd+hYkXb+yDoKNds0tMXjGAv+dAb0fJ3FAZOgCJmEjXne3W76+YNEvL1OBMQMK23+M4WgM08mCYsoOIcfX5AKOQeoZ0NDCko1x1ZqdLw4XkmVGO+vt35EsKr+6duCKCM558jDS/zDsg1/JwVBXlfxMzs+PRtlet5iIKLWVhM9x4NzLu9VxuAIhUcSibvCQC4ii70+ANlTwqdx77191Y2AZQPWOlcdzuCpuGtARrgY7ElV+IK4l/+JMgLv5st38Fqi91EFRct1vDKQ3kAVLDgHsek6dNnyXUGzACwh3IHXR3pGfaqDlXSOfDMk6i3le8Ux4A8no==";
            devLicense= EncrypterFactory.getAesEncrypter().decrypt(devLicense);
            Workbook.SetLicenseKey(devLicense);
        } else {
            String deployLicensestr = "s6cb0lCuZwk4iemdyhz8K2FmytqCO8nJSoJQK2uoBWY+G9jcYU6gZxREsEWKQtTJGrBgx5sKayhIGAlr13956K0Rpy0OVQ6sGaWzOqZi1WmexnWCbNKgtc/urENQdTli7ah2Z87sLkuc+kfb33ikYmv97bt5R01RfNO1aWHxe2CMs8IA4xFyiy6y5ge68FI+uezpeu5KKrEiyEu95O1tDE1jZ0wbBz0kFjlrW2PygIt/EJelT9DK2ljGAPYngcbfxwFVmBR0KmJtcv8sABrQlR8mCk4w7jHkiw+UyNJFHaTr6fEKC844Ry2LIhAX30aQ/jXSWOKAzsz1oSoYmoiJFYgoaRrhw+M9BsgbyEIPCnT8WvoEL1MIw0Nr/jIgF/92MN/KT/WUn4ncN3LnNUt08xhfzseSxIBib/2eJ+ghNmJex0PDnWdpvpLNVceZ1SVNG0yEca6nqCyYGl9BOcbBv7FazLl4cNlfj63Qukd9p5ne0Tdn/0Tpp/hXtPz5jEH2";
            deployLicensestr=EncrypterFactory.getAesEncrypter().decrypt(deployLicensestr);
            Workbook.SetLicenseKey(deployLicensestr);
        }
    }

    /**
     * 更新推送记录分录
     *
     * @param reportPushLogList
     */
    public static void updatePushRecordEntry(List<ReportPushLog> reportPushLogList) {
        // Writes each log's result to its push-record entry in one batch, then recounts the
        // record's progress, then flags the pushed source reports. All logs are treated as
        // belonging to one push record and one report type, because both are read from the first
        // log only.
        if (CommonUtils.isNull(reportPushLogList)) {
            return;
        }
        StringBuilder updateSql = new StringBuilder();
        DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject("dmw_reportpushrecord");
        String recordEntryTableName = newDynObj.getDynamicObjectCollection("entryentity").getDynamicObjectType().getAlias();
        updateSql.append(" update ").append(recordEntryTableName).append(" set fpushsubstatus=?,fsuberrorinfo=?,fsuberrorinfo_tag=?,fbcmreportid=? where fentryid=? ");

        List<Object[]> paramsList = new ArrayList<>(8);
        Set<Long> reportIdSet = new HashSet<>();
        for (ReportPushLog reportPushLog : reportPushLogList) {
            // A successful push sets the sub status to "3" and any other result to "4". The
            // message is cut to 255 for fsuberrorinfo, while the full text goes to
            // fsuberrorinfo_tag.
            String subStatus = reportPushLog.isSuccess() ? "3" : "4";
            String subErrorMsg = StringUtil.subDataDeal(reportPushLog.getPushResultMsg(), 255);

            paramsList.add(new Object[]{subStatus, subErrorMsg, reportPushLog.getPushResultMsg(), reportPushLog.getBcmReportIds(), reportPushLog.getPushRecordEntryId()});
            // Only positive report IDs are collected, and the set drops duplicates, so each report
            // is updated once.
            if (reportPushLog.getEasReportId() > 0L) {
                reportIdSet.add(reportPushLog.getEasReportId());
            }
        }
        DB.executeBatch(DBRoute.of("imsc"), updateSql.toString(), paramsList);

        // 更新主记录 推送进度
        String recordTableName = newDynObj.getDynamicObjectType().getAlias();
        long pushRecordId = reportPushLogList.get(0).getPushRecordId();
        QFilter filter = new QFilter("id", "=", pushRecordId);
        // The query returns one row per entry, so the size is the entry count; for example, 2 of 5
        // entries in status "3" give the progress "2/5".
        DynamicObjectCollection recordDynObjColl = QueryServiceHelper.query("dmw_reportpushrecord", String.join(",", "pushstatus", "entryentity.pushsubstatus"), filter.toArray());
        long count = recordDynObjColl.stream().filter(o -> "3".equals(o.getString("entryentity.pushsubstatus"))).count();
        String pushgrogress = count + "/" + recordDynObjColl.size();
        updateSql.setLength(0);
        updateSql.append(" update ").append(recordTableName).append(" set fpushgrogress=? where fid =? ");
        DB.execute(DBRoute.of("imsc"), updateSql.toString(), new Object[]{pushgrogress, pushRecordId});

        // 更新上报表的是否已推送报表
        if (!reportIdSet.isEmpty()) {
            // Report type "1" selects the dmw_fi_report_eas table, and any other value selects the
            // merge report table.
            String formId = "1".equals(reportPushLogList.get(0).getEasReportType()) ?  "dmw_fi_report_eas" : "dmw_fi_mergereport_eas";
            DynamicObject rptDynObj = BusinessDataServiceHelper.newDynamicObject(formId);
            String rptTableName = rptDynObj.getDynamicObjectType().getAlias();
            updateSql.setLength(0);
            // getSqlInStr is called with the ID count to build the IN list, and the whole ID array
            // is passed as a single parameter row.
            updateSql.append(" update ").append(rptTableName).append(" set fispushreport='1' where fid in ").append(CommonUtils.getSqlInStr(reportIdSet.size()));

            List<Object[]> paramsList2 = new ArrayList<>();
            paramsList2.add(reportIdSet.toArray());
            DB.executeBatch(DBRoute.of("imsc"), updateSql.toString(), paramsList2);
        }
    }

    /**
     * 更新主记录推送状态
     * @param pushRecordId
     */
    public static void updatePushRecordBillStatusByEntry(long pushRecordId) {
        // Recomputes the overall status from the entries and writes it, and that write also clears
        // the record's error info.
        String status = getPushStatusByEntryStatus(pushRecordId);
        updatePushRecordBillStatus(pushRecordId, status);
    }

    public static void updatePushRecordBillStatus(long pushRecordId, String pushStatus) {
        // ferrorinfo is reset to a single space, not null, while ferrorinfo_tag becomes null.
        DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject("dmw_reportpushrecord");
        String recordTableName = newDynObj.getDynamicObjectType().getAlias();
        StringBuilder updateSql = new StringBuilder();
        // 更新推送状态并清空错误信息
        updateSql.append(" update ").append(recordTableName).append(" set fpushstatus=?,ferrorinfo=' ',ferrorinfo_tag=null where fid =? ");
        DB.execute(DBRoute.of("imsc"), updateSql.toString(), new Object[]{pushStatus, pushRecordId});
    }

    /**
     * Turns every entry of the record still in status "2" into "4" and leaves entries in other
     * states as they are; the entry table's fid is matched against the parent record id.
     */
    public static void repairEntryStatusByIn(long pushRecordId) {
        DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject("dmw_reportpushrecord");
        String recordTableName = newDynObj.getDynamicObjectCollection("entryentity").getDynamicObjectType().getAlias();
        StringBuilder updateSql = new StringBuilder();
        // 推送中-->修复为失败
        updateSql.append(" update ").append(recordTableName).append(" set fpushsubstatus=? where fid =? and fpushsubstatus=?");
        DB.execute(DBRoute.of("imsc"), updateSql.toString(), new Object[]{"4", pushRecordId, "2"});
    }

    /**
     * 根据分录上报状态获取上报状态
     * @param pushRecordId
     * @return
     */
    public static String getPushStatusByEntryStatus(long pushRecordId) {
        // Rules, applied in order: if every entry is "1", the result is "4" when the record has
        // error info and "1" otherwise; else any entry in "2" gives "2"; else all entries in "3"
        // give "3"; anything else gives "4". For example, entries 3, 3, 4 give "4", and entries 1,
        // 3 also give "4". The record must exist, since the first row is read without a check.
        QFilter qFilter = new QFilter("id", "=", pushRecordId);
        DynamicObjectCollection pushRecordEntryColl = QueryServiceHelper.query("dmw_reportpushrecord", String.join(",","pushstatus","entryentity.pushsubstatus","errorinfo"), qFilter.toArray());
        String pushStatus = pushRecordEntryColl.get(0).getString("pushstatus");
        List<String> entryStatus = pushRecordEntryColl.stream().map(e -> e.getString("entryentity.pushsubstatus")).collect(Collectors.toList());

        List<String> allPlanList = entryStatus.stream().filter(s -> "1".equals(s)).collect(Collectors.toList());
        if (allPlanList.size() == entryStatus.size()) {
            if (StringUtil.isNotEmpty(pushRecordEntryColl.get(0).getString("errorinfo"))) {
                pushStatus = "4";
            } else {
                pushStatus = "1";
            }
        } else {
            boolean hasIn = entryStatus.stream().anyMatch(s -> "2".equals(s));
            if (hasIn) {
                pushStatus = "2";
            } else {
                List<String> allSuccessList = entryStatus.stream().filter(s -> "3".equals(s)).collect(Collectors.toList());
                if (allSuccessList.size() == entryStatus.size()) {
                    pushStatus = "3";
                } else {
                    pushStatus = "4";
                }
            }
        }
        return pushStatus;
    }

    /**
     * Delegates directly to AttachmentServiceHelper, returning attachments keyed by pk for several
     * records and passing enableTempAccess through.
     */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachKey, boolean enableTempAccess){
        return AttachmentServiceHelper.getAttachments(formId,pkIds,attachKey,enableTempAccess);
    }
}
