// Stand-in for the host platform's DataSetX: a job's rows, written to an output when the job commits.
package kd.bos.algox;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

public class DataSetX {
    private final JobSession session;
    private final DataSet rows;

    DataSetX(JobSession session, DataSet rows) {
        this.session = session;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rows.getRowMeta();
    }

    public void output(DataSetOutput out) {
        session.outputs.put(out.getId(), rows);
    }
}
