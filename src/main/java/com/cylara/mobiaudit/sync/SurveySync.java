/*
 * Syncs one survey in the background through SurveyTransfer.syncSurvey and reports success or
 * failure via Callback. start keeps the survey and callback in fields and launches a SurveyTask,
 * using the parallel thread-pool executor on Honeycomb and later. Because the task reads those
 * fields when it runs, a new start before the callback arrives would redirect the running task. A
 * null survey, or one whose key equals SyncManager's currentSurveyKey, ends as onFailed without a
 * transfer. While syncing, the survey key is set as SyncManager's current profile name, and
 * onResult clears it on the main thread. Debug mode waits 300 ms and marks the survey synced
 * instead.
 */
package com.cylara.mobiaudit.sync;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Survey;

public class SurveySync {

    private Survey survey;
    private Callback callback;

    @SuppressLint("NewApi")
    public void start(final Survey survey, Callback callback){
        this.survey = survey;
        this.callback = callback;

        final SurveyTask task = new SurveyTask();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }else{
            task.execute(new Void[0]);
        }
    }

    public interface Callback {
        void onSuccess(Survey s);
        void onFailed();
    }

    private class SurveyTask extends AsyncTask<Void, ProgressState, Boolean> {

        protected Boolean doSync(Void... params) {
            if(survey == null)return false;
            if(survey.getKey().equals(SyncManager.getInstance().currentSurveyKey))return false;
            SyncManager.getInstance().setCurrentProfileName(survey.getKey());

            boolean status = false;
            if(!MobiAuditApplication.isDebugMode()) {
                status = SurveyTransfer.syncSurvey(survey);
            }
            else{
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                SyncManager.getInstance().markSynced(survey);
                status = true;
            }
            return status;
        }

        protected void onResult(Boolean success) {
            SyncManager.getInstance().setCurrentProfileName(null);

            if (success) {
                callback.onSuccess(survey);
            } else {
                callback.onFailed();
            }

            super.onPostExecute(success);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return doSync(voids);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onResult(aBoolean);
        }
    }

}
