/*
 * List plugin whose "obtaineasorg" toolbar item opens the "dmw_obtain_page" form modally to import
 * EAS organisation units. It passes custom params under the keys EasObtainEditPlugin reads: a
 * SELECT over EAS org tables, the local and EAS field lists as JSON arrays, and the target name
 * "dmw_eas_org". No "countsql" param is set here.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class EasOrgListPlugin extends AbstractListPlugin {

	private static final String OBTAIN_EAS_ORG = "obtaineasorg";
	/**
	 * Both arrays have five entries in matching order, so entries at the same index correspond,
	 * e.g. "name" with "fname_l2".
	 */
	private static final String[] XH_FIELDS = new String[]{"easfid","number","name","abbrname","orgform"};
	private static final String[] EAS_FIELDS = new String[]{"fid","fnumber","fname_l2","fsimplename","typename"};

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if(OBTAIN_EAS_ORG.equals(key)) {
			FormShowParameter parameter = new FormShowParameter();
			// 以模态窗口的方式打开表单
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCaption(ResManager.loadKDString("获取EAS组织数据", "EasOrgListPlugin_0", "imsc-dmw-platform", new Object[0]));
			parameter.setFormId("dmw_obtain_page");
			// Keeps only units with FIsUnion = '0'. The left joins keep units that lack an admin
			// or layer-type row, in which case "typename" comes back null.
			String sql = "select a.Fid,a.FNumber,a.FName_L2,a.FSimpleName,b.FLAYERTYPEID,c.FNAME_L2 as typename from T_ORG_BASEUNIT as a left join T_Org_Admin as b on a.fid=b.fid left join T_ORG_LAYERTYPE as c on b.FLAYERTYPEID =c.FID where a.FIsUnion = '0'";
			parameter.setCustomParam("xhFields", JSON.toJSONString(XH_FIELDS));
			parameter.setCustomParam("easFields", JSON.toJSONString(EAS_FIELDS));
			parameter.setCustomParam("sql", sql);
			parameter.setCustomParam("eastablename", "dmw_eas_org");
			parameter.setCustomParam("name",  ResManager.loadKDString("获取EAS组织信息", "EasOrgListPlugin_1", "imsc-dmw-platform", new Object[0]));

			this.getView().showForm(parameter);
		}
	}
}
