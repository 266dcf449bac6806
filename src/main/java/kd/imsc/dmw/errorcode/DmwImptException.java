/*
 * Checked exception for multi-entity import that carries a numeric code beside its message.
 * Callers must declare or handle it, and they can branch on getCode.
 */
package kd.imsc.dmw.errorcode;

/**
 * <p>
 * 多实体导入异常，带错误码
 * </p>
 * Codes in use: 1001 (check of the input failed), 2001 (template or file could not be read),
 * 2002 (upload of the import file failed), 30001 (the import service was cancelled).
 */
public class DmwImptException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    /**
     * Used when there is no underlying cause.
     */
    public DmwImptException(String message, int code) {
        super(message);
        this.code = code;
    }

    public DmwImptException(String message, Throwable cause, int code) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
