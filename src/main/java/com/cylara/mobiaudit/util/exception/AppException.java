/*
 * Unchecked exception with an optional message and cause, so callers need neither catch nor
 * declare it.
 */
package com.cylara.mobiaudit.util.exception;

/**
 * Generic app-level exception.
 */
public class AppException extends RuntimeException {

    public AppException() {
        super();
    }

    public AppException(String detailMessage) {
        super(detailMessage);
    }

    public AppException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
