// Stand-in for the host platform's DataSetBuilder: rows appended in field order, then built.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import standin.RowList;

public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(values.clone());
        return this;
    }

    public DataSet build() {
        return new RowList(rowMeta, rows);
    }
}
