/*
 * Declares the operations run against an integration data link: SQL queries, flow execution,
 * update SQL and two paged query forms.
 */
package kd.imsc.dmw.engine.eas.core.config.isc;

import java.util.List;
import java.util.Map;

import kd.imsc.dmw.engine.eas.core.model.IscDataResult;

public interface IscService {


    default void getConnect() {

    }

    /**
     * An implementation that does not override this returns null instead of a result map.
     */
    default Map<String,Object> testConnect() {
        return null;
    }

    Object executeQuerySql(String sql, long limit);

    Object executeFlow(String flowNumber, Map<String, Object> params);

    /**
     * 执行修改sql,该方法弃用
     */
    @Deprecated
    IscDataResult executeUpdateSql(String sql);

    List<Object> pageQuery(String sql, boolean returnId);

    List<Map<String,Object>> pageQuery(String templateSql, String countSql, long limit);

}
