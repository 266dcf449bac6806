/*
 * Wraps a business operation's success flag in the generic result base, prefixing its text form
 * with a fixed label.
 */
package kd.imsc.dmw.engine.multiimport.model;

/**
 * 业务操作结果
 **/
public class BizOperationResult extends AbstractResult<Object> {

    public BizOperationResult(boolean success) {
        super(success);
    }

    @Override
    public String toString() {
        return String.format("%s%s", "OperationResult", super.toString());
    }
}
