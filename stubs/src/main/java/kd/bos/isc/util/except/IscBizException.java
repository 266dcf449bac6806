// Stand-in for the integration service's IscBizException: an unchecked business error.
package kd.bos.isc.util.except;

public class IscBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public IscBizException(String message) {
        super(message);
    }

    public IscBizException(String message, Throwable cause) {
        super(message, cause);
    }
}
