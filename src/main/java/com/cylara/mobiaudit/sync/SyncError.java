/*
 * Pairs a readable message with its causing exception; toString yields the message, which is null
 * after the no-argument constructor.
 */
package com.cylara.mobiaudit.sync;

public class SyncError {

    Exception exception; 
    String message;

    public SyncError() {
    }

    public SyncError(String message, Exception exception) {
        this.message = message;
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
       return message;
    }
}
