/*
 * Bill plugin for balance check data that sets the panel title from iscontainassgrp and offers two
 * operations that open the linked record, in view mode and in a new tab. The summary record and
 * the record with accounting dimensions are linked through srcbillid, which holds the summary
 * record's id.
 */
package kd.imsc.dmw.plugin.formplugin.checkdata;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.imbd.formplugin.AbstractImbdBillPlugin;

public class BalanceCheckdataEditPlugin extends AbstractImbdBillPlugin {

	private static final String OP_CONTAINASSGRP = "containassgrp";
	private static final String OP_CONTAINACCOUNT = "containaccount";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		String text = ResManager.loadKDString("科目余额核对数据","BalanceCheckdataEditPlugin_0",  "imsc-dmw-platform", new Object[0]);
		// Records that contain accounting dimensions get a different panel title.
		if((Boolean)this.getView().getModel().getValue("iscontainassgrp")) {
			text = ResManager.loadKDString("科目余额核对数据（含核算维度）","BalanceCheckdataEditPlugin_1",  "imsc-dmw-platform", new Object[0]);
		}
		Map<String, Object> props = new HashMap<>(1);
		props.put("text", new LocaleString(text));
		this.getView().updateControlMetadata("flexpanelap", props);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);
		FormOperate op = (FormOperate)event.getSource();
		String opKey = op.getOperateKey();
		List<Object> pkList;
		switch(opKey) {
			case OP_CONTAINASSGRP:
				// Looks up the record whose srcbillid equals this record's id; the query limit of
				// 1 keeps only the first match.
				QFilter filter = new QFilter("srcbillid", "=", getModel().getDataEntity().getLong("id"));
				pkList = QueryServiceHelper.queryPrimaryKeys("dmw_balancecheckdata", filter.toArray(), null, 1);
				if(!CommonUtils.isNull(pkList)) {
					this.showCheckdataBillForm(pkList.get(0));
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("未查询到科目余额（含核算维度）核对数据。","BalanceCheckdataEditPlugin_2",  "imsc-dmw-platform", new Object[0]));
				}
				break;
			case OP_CONTAINACCOUNT:
				// Goes the other way, using this record's own srcbillid; a value of 0 or less
				// means there is no linked record.
				long srcBillId = getModel().getDataEntity().getLong("srcbillid");
				if(srcBillId > 0) {
					this.showCheckdataBillForm(srcBillId);
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("未查询到科目余额核对数据。","BalanceCheckdataEditPlugin_3",  "imsc-dmw-platform", new Object[0]));
				}
				break;
			default:
				break;
		}
	}

	private void showCheckdataBillForm(Object pkId) {
		BillShowParameter billParameter = new BillShowParameter();
		billParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		billParameter.setPkId(pkId);
		billParameter.setFormId("dmw_balancecheckdata");
		// The page id joins the current page id and the pk, e.g. page "abc" with pk 1001 gives
		// "abc1001".
		billParameter.setPageId(this.getView().getPageId() + pkId);
		billParameter.setStatus(OperationStatus.VIEW);
		this.getView().showForm(billParameter);
	}

}
