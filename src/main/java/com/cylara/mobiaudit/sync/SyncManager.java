/*
 * Coordinates the app-wide background sync as a lazily created singleton. startSync runs one
 * ResourceSyncTask at a time and shares with it the set of already-synced server IDs and the
 * errors map. The task's progress goes to handleProgress and its completion to onSyncFinished.
 * Progress is merged into a cached ProgressState and broadcast within the app for SyncDialog.
 * Version conflicts open a dialog, or are answered with skip when none can be shown. On finish,
 * collected errors are shown and cleared; then either another forced sync starts because autoSync
 * is set, or the activity refreshes and runs any pending start-survey command.
 */
package com.cylara.mobiaudit.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentManager;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.LockScreen;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.Analytics;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.sync.dao.StartSurveyCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class SyncManager {

	private static SyncManager instance;
	public boolean finished;
	private MobiAudit activity;
	private ResourceSyncTask syncTask;
	public boolean running = false;
	public boolean hasErrors;
	private LockScreen lockScreen;
	public boolean conflictPending = false;
	public boolean forceSync = false;
	public boolean autoSync = false;
	private ProgressState progressState = new ProgressState();
	public HashMap<String, ArrayList<SyncError>> errors = new HashMap<>();
	public String currentSurveyKey = null;
	public String currentProfileName = null;
    public int progressCounter = 0;
	private HashSet<String> syncedServerIds = new HashSet<>();
	private StartSurveyCommand pendingCommand;

	public static SyncManager getInstance() {
		if (instance == null)
			instance = new SyncManager();
		return instance;
	}

	/**
	 * Dropping the instance discards synced IDs, cached progress, errors and any pending command;
	 * the next getInstance builds a fresh manager.
	 */
	public static void reset() {
			instance.setActivity(null);
			instance = null;
	}

	/**
	 * Clones are handed out because the map is cleared right after; HashMap.clone is shallow, so
	 * the error lists themselves are shared.
	 */
	private void reportErrors() {
		hasErrors = true;
		if(activity != null){
			activity.showSyncErrors(translate("R.string.sync_errors"), (HashMap<String, ArrayList<SyncError>>) errors.clone());
		}
		if (lockScreen != null) {
			lockScreen.showSyncErrors((HashMap<String, ArrayList<SyncError>>) errors.clone());
		}
		errors.clear();
	}

	private void onSyncFinished() {
		SurveyManager.getInstance().reload();
		// running is cleared before the autoSync branch so that startSync below actually launches
		// a new task.
		running = false;

		if (errors.size() > 0) {
			reportErrors();
		} else if (lockScreen != null) {
			lockScreen.onSyncSucceeded();
		}

		// startSync resets autoSync, so setting the public field during a sync chains one forced
		// follow-up sync.
		if(autoSync){
			startSync(true);
			Analytics.logEvent("AUTO SYNC", "Auto Sync Started");
		}else if(activity != null){
			// The command is taken and cleared before refreshing so it runs at most once.
			StartSurveyCommand comm = pendingCommand;
			pendingCommand = null;
			activity.refreshAfterSync();
			if(comm != null) {
				activity.startSurvey(comm);
			}
		}

	}

	/**
	 * Non-null fields are both sent and merged into progressState, so a later replay shows the
	 * newest value of each field even if it came in an earlier update. Long counters are narrowed
	 * with intValue.
	 */
	private void broadcastProgress(ProgressState state) {
		Intent broadcasts = new Intent();

		if (state.getProfiles() != null) {
			broadcasts.putExtra("BROADCAST_SYNC_PROFILES", state.getProfiles());
			progressState.setProfiles(state.getProfiles());
		}
		if (state.getLine1() != null) {
			broadcasts.putExtra("BROADCAST_SYNC_LINE1", state.getLine1());
			progressState.setLine1(state.getLine1());
		}
		if (state.getLine2() != null) {
			broadcasts.putExtra("BROADCAST_SYNC_LINE2", state.getLine2());
			progressState.setLine2(state.getLine2());
		}
		if (state.getCurrentProgress() != null && state.getTotalProgress() != null) {
			broadcasts.putExtra("BROADCAST_SYNC_CURRENT_PROGRESS", state.getCurrentProgress().intValue());
			broadcasts.putExtra("BROADCAST_SYNC_TOTAL_PROGRESS", state.getTotalProgress().intValue());
			progressState.setCurrentProgress(state.getCurrentProgress()).setTotalProgress(state.getTotalProgress());
		}
		broadcasts.setAction("BROADCAST_SYNC_INTENT_ACTION");
		Context context = MobiAuditApplication.getAppContext();
		broadcasts.setPackage(context.getPackageName());
		context.sendBroadcast(broadcasts);
	}
	
	private String translate(String key){
		return LocalizationManager.getInstance().translate(key);
	}

	private void handleProgress(ProgressState progState) {

		if (progState.getConflictSurvey() != null) {
			// Without a lock screen, and with either no activity or a forced sync, no dialog is
			// shown and the conflict is answered with skip.
			if (lockScreen == null && (activity == null || forceSync)) {
				if (forceSync)
					conflictPending = true;

				// no dialog can be shown, so answer the conflict with skip
				Context c = MobiAuditApplication.getAppContext();
				// The result is set and notifyAll is called while holding the application
				// context's monitor, which wakes any thread waiting on it for the answer.
				synchronized (c) {
					MobiAuditApplication.setDialogResult(R.id.buttonSkip);
					c.notifyAll();
				}

			} else {
				// The lock screen takes precedence, and there the skip button is hidden so the
				// conflict must be resolved.
				FragmentManager fm = lockScreen == null ? activity.getSupportFragmentManager() : lockScreen.getSupportFragmentManager();
				VersionConflictDialog vcd = VersionConflictDialog.newInstance(progState.getConflictSurvey(),
						progState.getSurvey());
				if (lockScreen != null)
					vcd.hideSkipButton();
				vcd.show(fm, "VersionConflictDialog");
			}
		} else {
			broadcastProgress(progState);
		}

	}

	public void setLockScreen(LockScreen lockScreen) {
		this.lockScreen = lockScreen;
	}

	public void markSynced(Survey s) {
		// IDs accumulate across syncs and reach each new ResourceSyncTask; duplicates collapse in
		// the set.
		syncedServerIds.add(s.getServerID());
	}

	public void setActivity(MobiAudit activity) {
		this.activity = activity;
	}

	/**
	 * Rebuilds the last merged state using the same extras keys that SyncDialog.updateViews reads.
	 */
	public Intent buildIntent() {
		Intent broadcasts = new Intent();
		if (progressState.getProfiles() != null) {
			broadcasts.putExtra("BROADCAST_SYNC_PROFILES", progressState.getProfiles());
		}
		if (progressState.getLine1() != null) {
			broadcasts.putExtra("BROADCAST_SYNC_LINE1", progressState.getLine1());
		}
		if (progressState.getLine2() != null) {
			broadcasts.putExtra("BROADCAST_SYNC_LINE2", progressState.getLine2());
		}
		if (progressState.getCurrentProgress() != null && progressState.getTotalProgress() != null) {
			broadcasts.putExtra("BROADCAST_SYNC_CURRENT_PROGRESS", progressState.getCurrentProgress().intValue());
			broadcasts.putExtra("BROADCAST_SYNC_TOTAL_PROGRESS", progressState.getTotalProgress().intValue());
		}
		broadcasts.setAction("BROADCAST_SYNC_INTENT_ACTION");
		broadcasts.setPackage(MobiAuditApplication.getAppContext().getPackageName());
		return broadcasts;
	}

	@SuppressLint("NewApi")
	public void startSync(boolean force) {

		// Updated even while a sync is running, which changes how that sync's conflicts are
		// handled.
		forceSync = force;

		if(!running){
			running = true;
			autoSync = false;
			// Cleared in place because this same map object is handed to the new task below.
			errors.clear();
			hasErrors = false;
			syncTask = new ResourceSyncTask(MobiAuditApplication.isDebugMode(), syncedServerIds, errors);
			syncTask.setProgressListener(new ProgressListener() {
				@Override
				public void onProgress(ProgressState progress) {
					handleProgress(progress);
				}
			});
			syncTask.setFinishListener(new FinishListener() {
				@Override
				public void onFinished() {
					onSyncFinished();
				}
			});
			conflictPending = false;
			finished = false;
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}else{
				syncTask.execute(new Void[0]);
			}

		}else{
			// A sync is already running, so the cached state is re-broadcast for any newly shown
			// dialog to catch up.
			broadcastState();
		}
	}

	public void broadcastState() {
		broadcastProgress(progressState);
	}

	public MobiAudit getActivity() {
		return activity;
	}

	public String getCurrentProfileName() {
		return currentProfileName;
	}

	public void setCurrentProfileName(String currentProfileName) {
		this.currentProfileName = currentProfileName;
	}

	public void setPendingCommand(StartSurveyCommand comm) {
		pendingCommand = comm;
	}

	public StartSurveyCommand getPendingCommand() {
		return pendingCommand;
	}

}
