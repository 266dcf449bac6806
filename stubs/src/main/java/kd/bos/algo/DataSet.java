// Stand-in for the host platform's DataSet: rows read once, in order (see standin.RowList).
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    boolean isEmpty();

    /** The rows that pass a condition text (QFilter.of syntax). */
    DataSet filter(String expression);

    @Override
    void close();
}
