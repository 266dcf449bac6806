// Stand-in for the host platform's ZipException: a zip file could not be written.
package kd.bos.zip.exception;

public class ZipException extends Exception {
    private static final long serialVersionUID = 1L;

    public ZipException(String message, Throwable cause) {
        super(message, cause);
    }
}
