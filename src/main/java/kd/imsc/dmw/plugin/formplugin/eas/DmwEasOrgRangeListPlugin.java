/*
 * Adds a button to this list's toolbar panel that pulls organisation rows from an EAS database and
 * saves them as dmw_eas_org data. afterCreateNewData inserts the button, and onGetControl gives
 * the framework a Toolbar for the same key so that its clicks reach click. click then runs
 * queryDataAndSave, which needs the linkId custom parameter of the form. On success the selected
 * list is cleared and a notice is shown; any exception from the query or save is logged and
 * rethrown as DmwBizException.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.F7SelectedList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.ButtonAp;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.eas.EasQueryHelper;
import kd.imsc.dmw.utils.StringUtils;

/**
 * 使用列表界面获取EAS的组织信息
 */
public class DmwEasOrgRangeListPlugin extends AbstractListPlugin implements TreeNodeClickListener, ClickListener {

	private final static Log logger = LogFactory.getLog(DmwEasOrgRangeListPlugin.class);

	/**
	 * 获取组织信息按钮
	 */
	private final static String GET_EAS_PRGDATA = "geteasorgdata";

	/**
	 * The two arrays pair by position: number takes fnumber, name takes fname_l2, abbrname takes
	 * fsimplename, and orgform takes typename, the alias of the layer type name in the query
	 * below.
	 */
	private static final String[] XH_FIELDS = { "number", "name", "abbrname", "orgform" };
	private static final String[] EAS_FIELDS = { "fnumber", "fname_l2", "fsimplename", "typename" };

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { GET_EAS_PRGDATA });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		addGetEasOrgButton();
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		// The button exists only in the view, not in metadata, so a Toolbar with the same key is
		// built on request with this plugin as its item click listener.
		if (GET_EAS_PRGDATA.equals(e.getKey())) {
			Toolbar toolbar = new Toolbar();
			toolbar.setKey(GET_EAS_PRGDATA);
			toolbar.setView(this.getView());
			toolbar.addItemClickListener(this);
			e.setControl(toolbar);
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String controlKey = control.getKey();
		if (StringUtils.equals(GET_EAS_PRGDATA, controlKey)) {
			// The list is cleared and the notice shown only when the save reports no error
			// message.
			if (queryDataAndSave()) {
				F7SelectedList f7 = this.getControl("f7selectedlistap");
				f7.removeAllItems();
				this.getView().showSuccessNotification(ResManager.loadKDString("EAS组织信息已成功获取",
						"DmwEasOrgRangeFormPlugin_2", "imsc-dmw-platform", new Object[0]));
			}
		}
	}

	/**
	 * 连接EAS数据库、查询数据并保存
	 */
	private boolean queryDataAndSave() {
		String sql = "select a.Fid,a.FNumber,a.FName_L2,a.FSimpleName,b.FLAYERTYPEID,c.FNAME_L2 as typename"
				+ " from T_ORG_BASEUNIT as a left join T_Org_Admin as b on a.fid=b.fid left join T_ORG_LAYERTYPE as c"
				+ " on b.FLAYERTYPEID =c.FID";
		// The cast to Long runs inside the try below, so a linkId of another type fails there and
		// is rethrown as DmwBizException.
		Object linkId = this.getView().getFormShowParameter().getCustomParam("linkId");
		String msg = "";
		try {
			List<Map<String, Object>> resultList = EasQueryHelper.queryEasData((Long) linkId, sql);
			Map<String, String> map = EasQueryHelper.saveXhData("dmw_eas_org", resultList, XH_FIELDS, EAS_FIELDS);
			msg = map.get("errmsg");
		} catch (Exception e) {
			logger.error(e);
			throw new DmwBizException(e.getMessage(), e);
		}
		this.getView().updateView();
		// Success needs errmsg to be exactly the empty string; a null or any other text returns
		// false, after the view has already been refreshed.
		return "".equals(msg) ? true : false;
	}

	/**
	 * 新增【获取EAS组织信息】按钮
	 */
	private void addGetEasOrgButton() {
		ButtonAp addDataPacket = new ButtonAp();
		addDataPacket.setId(GET_EAS_PRGDATA);
		addDataPacket.setKey(GET_EAS_PRGDATA);
		addDataPacket.setName(new LocaleString(ResManager.loadKDString("获取EAS组织信息", "DmwEasOrgRangeFormPlugin_1",
				"imsc-dmw-platform", new Object[0])));
		List<Map<String, Object>> items = new ArrayList<>(1);
		items.add(addDataPacket.createControl());
		// Index 0 puts the new button first in the flexpanelap2 container.
		Container toolbar = this.getView().getControl("flexpanelap2");
		toolbar.insertControls(0, items);
	}

}
