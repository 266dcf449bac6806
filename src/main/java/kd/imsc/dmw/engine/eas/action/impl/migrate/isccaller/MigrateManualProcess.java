/*
 * Handles a migration step that is performed by hand rather than by a remote flow. doExcute reads
 * the migratestatus of the project tree entry matching the configured entry id, then records "G"
 * if it is already "G" and "B" otherwise. wait2End always reports "B", and checkTerminate never
 * signals termination.
 */
package kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.MigrateIscSchemeConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;

public class MigrateManualProcess extends AbstractIscScheme {
    protected MigrateManualProcess(String executeType, String schemeType, MigrateIscSchemeConfig config, MigrateContext context) {
        super(executeType, schemeType, config, context);
    }

    @Override
    public String doExcute() {
        String resultStatus = "B";
        QFilter filter = new QFilter("id", "=", this.context.getProjectId());
        // Selects the project by id and its tree entry by the config's entry id; the selector
        // aliases the entry's migratestatus so it reads back as a plain field named migratestatus.
        filter.and(new QFilter(String.join(".", "treeentryentity", "id"), "=", Long.valueOf(this.config.getEntryId())));
        String selector = String.join(".", "treeentryentity", "migratestatus") + " " + "migratestatus";
        DynamicObject projectdynObj = QueryServiceHelper.queryOne(this.context.getProjectFormId(), selector, filter.toArray());
        if ("G".equals(projectdynObj.getString("migratestatus"))) {
            resultStatus = "G";
        }

        this.updateExcutionStatus(resultStatus, "");
        return resultStatus;
    }

    @Override
    public Tuple<String, String> wait2End() {
        return new Tuple("B", "");
    }

    @Override
    public boolean checkTerminate() {
        return false;
    }
}
