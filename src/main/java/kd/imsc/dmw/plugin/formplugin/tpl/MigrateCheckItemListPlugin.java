/*
 * List logic for migration check items: rows are sorted by module sort number, then object sort
 * number, then number, and after the checkpair operation the repair logs of the selected items are
 * shown as a list, a single read-only bill or a tip, depending on how many logs are found.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.helper.tpl.MigrateCheckItemHelper;
import kd.imsc.imbd.formplugin.tpl.ImbdBdTplListPlugin;

/**
 * 功能：迁移检查项 列表界面插件
 */
public class MigrateCheckItemListPlugin extends ImbdBdTplListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.setOrderBy("migrationmodule.sortnum,migrationobject.sortnum,number");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if("checkpair".equals(operateKey)) {
            ListSelectedRowCollection selectRowColl = this.getSelectedRows();
            Set<Long> pkIdSet = new HashSet<>(16);
            if (!selectRowColl.isEmpty()) {
                // Primary keys are converted through toString to Long, so keys of any numeric type
                // end up in one set of longs.
                pkIdSet = selectRowColl.stream().map(o -> Long.parseLong(o.getPrimaryKeyValue().toString())).collect(Collectors.toSet());
            }
            // The log form id is derived from the list's bill form id, so each check-item variant
            // opens its own log form.
            String repairLogFormId = MigrateCheckItemHelper.getRepairLogFormId(getListView().getBillFormId());
            List<Object> logIdList = new ArrayList<>(pkIdSet.size());
            // With no selection the query is skipped and logIdList stays empty.
            if(!pkIdSet.isEmpty()) {
                QFilter logFilter = new QFilter("checkitem", "in", pkIdSet);
                logIdList = QueryServiceHelper.queryPrimaryKeys(repairLogFormId, new QFilter[]{logFilter}, "id", -1);
            }

            // 未选中行或存在多条日志时打开列表，否则打开单条日志
            if (logIdList.size() > 1 || pkIdSet.isEmpty()) {
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId(repairLogFormId);
                parameter.setFormId("bos_list");
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                // The filter is set only when there is a selection, so with no selection the list
                // opens without a check-item filter.
                if(logIdList.size() > 1){
                    listFilterParameter.setFilter(new QFilter("checkitem", "in", pkIdSet));
                }
                parameter.setListFilterParameter(listFilterParameter);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            } else if (logIdList.size() == 1) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(repairLogFormId);
                parameter.setPkId(logIdList.get(0));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setStatus(OperationStatus.VIEW);

                this.getView().showForm(parameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("暂无修复日志。", "MigrateCheckItemListPlugin_0", "imsc-dmw-platform", new Object[0]));
            }
        }
    }
}
