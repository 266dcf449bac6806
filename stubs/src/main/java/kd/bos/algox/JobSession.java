// Stand-in for the host platform's JobSession: runs its inputs at once; commit hands the outputs on by id.
package kd.bos.algox;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.OrmInput;

public class JobSession {
    final Map<String, DataSet> outputs = new HashMap<>();

    public DataSetX fromInput(OrmInput input) {
        return new DataSetX(this, input.read());
    }

    public void commit(long timeout, TimeUnit unit) {
        // the inputs were read when they were given
    }

    public DataSet readDataSet(String id) {
        return outputs.get(id);
    }
}
