/*
 * Unchecked data-migration business exception. The two constructors that take a cause end in the
 * same super call, so their argument order does not change the result.
 */
package kd.imsc.dmw.errorcode;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * <p>
 * 数据迁移业务异常（非受检），消息直接展示给用户
 * </p>
 */
public class DmwBizException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public DmwBizException(String message) {
        super(message);
    }

    public DmwBizException(String message, Throwable cause) {
        super(cause, new ErrorCode("", message));
    }

    public DmwBizException(Throwable cause, String message) {
        this(message, cause);
    }
}
