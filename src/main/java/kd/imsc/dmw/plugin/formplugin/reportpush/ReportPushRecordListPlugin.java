/*
 * On the "retrypush" list operation, retries one selected report push record from the list. Asking
 * for more than one record shows a tip. Otherwise the record is queried with its entry fields, and
 * entries whose pushsubstatus is "4" or "1" are collected. Their ids, with the same header values
 * the edit form sends, go to the modal "dmw_reportconfirm" form. No close callback is set, so the
 * list does not refresh when that form closes.
 */
package kd.imsc.dmw.plugin.formplugin.reportpush;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.FormUtil;
import kd.imsc.imbd.formplugin.AbstractImbdBdListPlugin;

public class ReportPushRecordListPlugin extends AbstractImbdBdListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        FormOperate op = (FormOperate)event.getSource();
        String opKey = op.getOperateKey();
        if ("retrypush".equals(opKey)) {
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection rowColl = billList.getSelectedRows();
            // A selection that CommonUtils.isNull rejects is ignored without any message.
            if (!CommonUtils.isNull(rowColl)) {
                if (rowColl.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u53ea\u80fd\u9009\u62e9\u4e00\u6761\u6570\u636e\u8fdb\u884c\u91cd\u65b0\u63a8\u9001\u3002",
                            "ReportPushRecordListPlugin_0", "imsc-dmw-platform", new Object[0]));
                } else {
                    // Because entry fields are selected, the query returns one row per entry with
                    // the header fields repeated, so header values can be read from row 0.
                    String selectFields =
                            String.join(",", "id", "bcmmodelid",
                                    "bcmmodelnumber", "bcmmodelname",
                                    "entryentity.id", "entryentity.pushsubstatus",
                                    "reporttype",
                                    "pushstatus");
                    QFilter filter =
                            new QFilter("id", "=", rowColl.get(0).getPrimaryKeyValue());
                    DynamicObjectCollection entryColl = QueryServiceHelper
                            .query("dmw_reportpushrecord", selectFields, filter.toArray());
                    // An empty result means the selected record can no longer be found, for
                    // example after deletion.
                    if (CollectionUtils.isEmpty(entryColl)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("\u62a5\u8868\u63a8\u9001\u8bb0\u5f55\u6570\u636e\u4e0d\u5b58\u5728\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u6570\u636e\u518d\u63a8\u9001\u3002",
                                        "ReportPushRecordListPlugin_1", "imsc-dmw-platform", new Object[0]));
                        return;
                    }
                    List<Long> pushEntryIdList = new ArrayList<>(entryColl.size());
                    // pushstatus is a header field, so row 0 holds the same value as every row; a
                    // "2" leaves the list empty.
                    if (!"2"
                            .equals(entryColl.get(0)
                                    .getString("pushstatus"))) {
                        for (DynamicObject entryDynObj : entryColl) {
                            // 只取4~计划 或者 1~推送失败的分录
                            if (("4".equals(entryDynObj.getString(
                                    "entryentity.pushsubstatus"))
                                    || "1"
                                            .equals(entryDynObj.getString("entryentity.pushsubstatus")))) {
                                pushEntryIdList.add(
                                        entryDynObj.getLong("entryentity.id"));
                            }
                        }
                    }

                    if (pushEntryIdList.isEmpty()) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("\u4ec5\u63a8\u9001\u72b6\u6001\u4e3a\u8ba1\u5212\u548c\u63a8\u9001\u5931\u8d25\u7684\u6570\u636e\u53ef\u91cd\u65b0\u63a8\u9001\u3002",
                                        "ReportPushRecordListPlugin_2", "imsc-dmw-platform", new Object[0]));
                        return;
                    }

                    // The keys match those built in the edit plugin's retryPush, so the confirm
                    // form receives the same input from both screens.
                    Map<String, Object> customParams = new HashMap<>(16);
                    customParams.put("retryPushRecordId", entryColl.get(0).get("id"));
                    customParams.put("retryPushRecordEntryIdList", pushEntryIdList);
                    customParams.put("bcmmodelid",
                            entryColl.get(0).get("bcmmodelid"));
                    customParams.put("bcmmodelnumber",
                            entryColl.get(0).get("bcmmodelnumber"));
                    customParams.put("bcmmodelname",
                            entryColl.get(0).get("bcmmodelname"));
                    customParams.put("reporttype",
                            entryColl.get(0).get("reporttype"));
                    FormShowParameter formShowParameter =
                            FormUtil.formShowParameter("dmw_reportconfirm", ShowType.Modal, customParams);
                    // Unlike the edit plugin, no CloseCallBack is set, so nothing reruns when the
                    // confirm form closes.
                    this.getView().showForm(formShowParameter);
                }
            }
        }
    }

}
