/*
 * A catch-all error code whose message is just its formatted argument.
 */
package kd.bos.exception;

public interface BosErrorCode {

    ErrorCode bOS = new ErrorCode("bos", "%s");
}
