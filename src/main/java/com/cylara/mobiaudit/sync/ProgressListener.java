/*
 * Callback receiving ProgressState updates; SyncManager forwards them to broadcasts or conflict
 * dialogs.
 */
package com.cylara.mobiaudit.sync;

interface ProgressListener {
	void onProgress(ProgressState progressState);
}
