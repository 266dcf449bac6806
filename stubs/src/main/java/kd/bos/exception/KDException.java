// Stand-in for the host platform's KDException: an unchecked exception carrying an ErrorCode.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(message(cause, errorCode, args), cause);
        this.errorCode = errorCode;
    }

    protected KDException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = new ErrorCode("", message);
    }

    private static String message(Throwable cause, ErrorCode errorCode, Object... args) {
        String msg = errorCode == null ? null : errorCode.getMessage();
        if (msg != null && args != null && args.length > 0) {
            try {
                msg = String.format(msg, args);
            } catch (java.util.IllegalFormatException e) {
                // the message is not a format: keep it as it is
            }
        }
        if ((msg == null || msg.isEmpty()) && cause != null) {
            msg = cause.getMessage();
        }
        return msg;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
