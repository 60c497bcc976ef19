/*
 * Unchecked exception built from nothing or from a cause; the cause's toString becomes its
 * message.
 */
package com.cylara.mobiaudit.util.exception;

// Unchecked wrapper around another throwable.
public class WrappedException extends RuntimeException {

    public WrappedException() {
        super();
    }

    public WrappedException(Throwable throwable) {
        super(throwable);
    }

}
