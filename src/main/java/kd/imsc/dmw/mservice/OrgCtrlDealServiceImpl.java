/*
 * Passes the "ctrlNum" entry of the request map to OrgUtil.setOrgCtrlByNumber and returns a map
 * whose "status" is "success" or "fail".
 */
package kd.imsc.dmw.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.utils.OrgUtil;

public class OrgCtrlDealServiceImpl {

	private static final Log logger = LogFactory.getLog(OrgCtrlDealServiceImpl.class);

	public Map<String, Object> setOrgCtrlByNumber(Map<String, Object> map) {
		Map<String, Object> rtnmsg = new HashMap<>(16);
		String ctrlnum = (String) map.get("ctrlNum"); // 管控实体
		try {
			OrgUtil.setOrgCtrlByNumber(ctrlnum);
		} catch (Exception ex) {
			logger.error("OrgCtrlDealServiceImpl error,", ex);
			rtnmsg.put("status", "fail");
			rtnmsg.put("error", ex);
			return rtnmsg;
		}
        rtnmsg.put("status", "success");
		return rtnmsg;
	}
}
