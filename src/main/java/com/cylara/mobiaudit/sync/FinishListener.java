/*
 * Callback a sync task invokes on finishing; SyncManager routes it to its wrap-up.
 */
package com.cylara.mobiaudit.sync;

interface FinishListener {
	void onFinished();
}
