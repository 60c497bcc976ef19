/*
 * Checked exception with no message, marking an aborted sync.
 */
package com.cylara.mobiaudit.sync;

@SuppressWarnings("serial")
class SyncAbortedException extends Exception {

}
