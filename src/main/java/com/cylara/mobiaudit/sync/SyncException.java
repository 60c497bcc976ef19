/*
 * Checked exception for sync failures, optionally carrying a message.
 */
package com.cylara.mobiaudit.sync;

public class SyncException extends Exception {

    public SyncException(){

    }

    public SyncException(String message) {
        super(message);
    }

}
