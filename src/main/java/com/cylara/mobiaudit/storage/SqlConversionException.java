/*
 * Unchecked error thrown when an expression tree cannot be turned into SQL.
 */
package com.cylara.mobiaudit.storage;

public class SqlConversionException extends RuntimeException {
    public SqlConversionException(String detailMessage) {
        super(detailMessage);
    }
}
