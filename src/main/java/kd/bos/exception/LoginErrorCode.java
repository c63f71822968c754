/*
 * Login error codes; both patterns pass their single argument through unchanged as the message.
 */
package kd.bos.exception;

public interface LoginErrorCode {

    ErrorCode loginBizException = new ErrorCode("login.biz", "%s");

    ErrorCode loginWrongAccountException = new ErrorCode("login.wrongAccount", "%s");
}
