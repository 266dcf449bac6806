/*
 * Base for results that carry a success flag, an error description and a typed payload. Only the
 * flag is fixed at construction; the description and the data are filled later through setters.
 */
package kd.imsc.dmw.engine.multiimport.model;

/**
 * 结果基类：是否成功、错误描述及结果数据
 */
public abstract class AbstractResult<T> {

    private boolean success;

    private String errorDesc;

    private T data;

    protected AbstractResult(boolean success) {
        this.success = success;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // A null description or null data prints as the text null.
        return "{success=" + success + ", errorDesc=" + errorDesc + ", data=" + data + "}";
    }
}
