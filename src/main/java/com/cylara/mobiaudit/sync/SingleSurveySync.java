/*
 * Runs a one-survey sync off the main thread and reports the result through a Callback. start
 * stores the survey and callback on this object and launches a SurveyTask, on the shared thread
 * pool where the platform allows. The task reads those fields, so start should not be called again
 * before the callback fires. The task refuses a survey whose key matches the one SyncManager is
 * currently syncing, and records its key as the current profile name while it runs. That name is
 * cleared on the main thread before calling back. In debug mode the transfer is replaced by a
 * short pause and the survey is just marked synced.
 */
package com.cylara.mobiaudit.sync;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Survey;

public class SingleSurveySync {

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
                status = SurveyTransfer.syncSingleSurvey(survey);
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
