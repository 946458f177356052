/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package com.af.v4.system.common.core.exception;

/**
 * 业务逻辑异常，消息可直接返回给调用方
 */
public class LogicException extends RuntimeException {

    /**
     * @param message 业务错误信息
     */
    public LogicException(String message) {
        super(message);
    }
}
