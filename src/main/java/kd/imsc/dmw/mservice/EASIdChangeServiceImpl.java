/*
 * Maps an EAS id to a generated target id through the t_dmw_easidmapping table; on first use it
 * creates the mapping and stores it together with the id's bostype.
 */
package kd.imsc.dmw.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.dmw.helper.bostype.bos.BOSUuid;

@Deprecated
public class EASIdChangeServiceImpl {
	private static final Log logger = LogFactory.getLog(EASIdChangeServiceImpl.class);
	
	public Long changeConstellaId(String easId) {
		DBRoute imsc = DBRoute.of("imsc");
		String querySql = "select fconstellationid from t_dmw_easidmapping where feasid = ?";
		// If several rows match, the last one read is returned; a null or zero id counts as no
		// mapping, so a new id is generated and inserted.
		Long resultObj = DB.query(imsc, querySql, new Object[] { easId }, rs -> {
			Long result = null;
			while (rs.next()) {
				result = rs.getLong("fconstellationid");
			}
			return result;
		});
		if (resultObj != null && resultObj != 0) {
			return resultObj;
		}
		long xhId = DB.genGlobalLongId();
		String bostype = changeBostype(easId);
		Object[] delparams = { easId, xhId, bostype };
		DB.execute(imsc, "insert into t_dmw_easidmapping(feasid,fconstellationid,fbostype) values(?,?,?)", delparams);
		return xhId;
	}
	
	/**
	 * A parsing failure is logged and gives an empty string, which is then stored as the bostype.
	 */
	public String changeBostype(String easId) {
		String result = "";
		try {
			result = BOSUuid.read(easId).getType().toString();
		} catch (Exception e) {
			logger.error("easid转bostype失败，", e);
		}
		return result;
	}

	public Map<String, String> changeBostypes(List<String> easIds){
		Map<String, String> results = new HashMap<>(16);
		for (String easId : easIds) {
			String bostype = changeBostype(easId);
			results.put(easId, bostype);
		}
		return results;
	}
}
