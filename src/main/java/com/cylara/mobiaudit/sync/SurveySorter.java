/*
 * Removes a list of surveys through SurveyTransfer in the background and reports which were
 * removed and which were skipped. start stores the list and callback in fields and launches a
 * SortTask. The task walks the stored list and fills its own removed and skipped lists, which the
 * callback receives on the main thread. A survey is skipped when SyncManager is currently syncing
 * it or when its removal reports failure. The pass always returns true, so failures show up only
 * in the skipped list; an empty input yields two empty lists.
 */
package com.cylara.mobiaudit.sync;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;

public class SurveySorter {

    private ArrayList<Survey> surveys;
    private Callback callback;

    @SuppressLint("NewApi")
    public void start(ArrayList<Survey> surveys, Callback callback){
        this.surveys = surveys;
        this.callback = callback;

        final SortTask task = new SortTask();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }else{
            task.execute(new Void[0]);
        }
    }

    public interface Callback{
        void onSurveysSorted(ArrayList<Survey> removed, ArrayList<Survey> skipped);
    }

    private class SortTask extends AsyncTask<Void, ProgressState, Boolean>{
        ArrayList<Survey> removed = new ArrayList<>();
        ArrayList<Survey> skipped = new ArrayList<>();

        protected Boolean sortSurveys(Void... params) {
            boolean debug = MobiAuditApplication.isDebugMode();

            for(Survey survey : surveys){
                // A survey being synced is skipped.
                if(survey.getKey().equals(SyncManager.getInstance().currentSurveyKey)){
                    skipped.add(survey);
                    continue;
                }
                // Left set from one survey to the next; only onResult clears it, once the whole
                // list is done.
                SyncManager.getInstance().setCurrentProfileName(survey.getKey());
                boolean didUpdate = true;
                if(debug){
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    SyncManager.getInstance().markSynced(survey);
                }else{
                    didUpdate = SurveyTransfer.removeSurvey(survey);
                }
                // Example: three surveys where the second is being synced and the third's removal
                // fails give removed=[first], skipped=[second, third].
                if(didUpdate) {
                    removed.add(survey);
                    if(!debug) {
                        // Local files are deleted only after a real removal; debug runs keep them.
                        survey.deleteSurveyFiles();
                    }
                } else {
                    skipped.add(survey);
                }
            }

            return true;
        }

        protected void onResult(Boolean success) {
            SyncManager.getInstance().setCurrentProfileName(null);
            callback.onSurveysSorted(removed, skipped);
            super.onPostExecute(success);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return sortSurveys(voids);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onResult(aBoolean);
        }
    }
}
