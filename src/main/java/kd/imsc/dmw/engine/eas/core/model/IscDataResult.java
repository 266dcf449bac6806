/*
 * Mutable holder for one integration call's outcome: a success flag, an error text and an untyped
 * result. All fields start unset, so success is false until set.
 */
package kd.imsc.dmw.engine.eas.core.model;

/**
 * 集成云调用结果
 */
public class IscDataResult {

    private boolean success;

    private String errorMessage;

    private Object result;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
