/*
 * An unchecked exception that carries its ErrorCode. The message is the code's pattern formatted
 * with the arguments, so pattern %s with argument x gives message x.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
