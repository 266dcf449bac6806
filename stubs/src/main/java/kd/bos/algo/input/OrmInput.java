// Stand-in for the host platform's OrmInput: an ORM query (entity, selected fields, filters) as a job's input.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import standin.RowList;
import standin.Store;

public class OrmInput {
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    /** The query's rows (a stand-in hook for AlgoX). */
    public DataSet read() {
        return RowList.of(Store.query(entityName, selectFields, filters, null, -1), selectFields);
    }
}
