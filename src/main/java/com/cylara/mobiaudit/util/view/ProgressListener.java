/*
 * Callback taking two long progress values named percentDone and totalDone.
 */
package com.cylara.mobiaudit.util.view;

public interface ProgressListener {

    void onProgress(long percentDone, long totalDone);

}
