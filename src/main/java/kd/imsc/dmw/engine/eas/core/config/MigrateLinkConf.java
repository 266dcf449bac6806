/*
 * Wraps a data link record as an AbstractObjConfig. Instances come only from the static build
 * factory, which passes the record through unchanged.
 */
package kd.imsc.dmw.engine.eas.core.config;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据连接（isc_database_link）配置
 */
public class MigrateLinkConf extends AbstractObjConfig {

    private MigrateLinkConf(DynamicObject obj) {
        super(obj);
    }

    public static MigrateLinkConf build(DynamicObject link) {
        return new MigrateLinkConf(link);
    }
}
