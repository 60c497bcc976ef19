/*
 * Shows sync progress as a dialog fragment fed by app-internal broadcasts. While resumed, it
 * registers a receiver for the sync action on the application context and unregisters it on pause;
 * delivery goes through a Handler created with the fragment. Broadcasts, saved instance state and
 * extras handed over through loadFromIntent all pass through updateViews. That method sets only
 * the texts present, and sets the bar only when a progress value is present. The user can close
 * the dialog only when SyncManager holds no pending start-survey command, and cancelling it
 * informs the hosting MobiAudit activity.
 */
package com.cylara.mobiaudit.sync;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDialog;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.model.LocalizationManager;

public class SyncDialog extends DialogFragment {

    TextView profilesText;
    TextView line1Text;
    TextView line2Text;
    ProgressBar progressBar;
    private boolean receiverRegistered = false;
    private final Handler handler = new Handler();
    private Bundle savedArgs;
    /**
     * Set by every dismiss call on this fragment, including the hide button.
     */
    public boolean dismissed = false;

    public static SyncDialog newInstance() {
        return new SyncDialog();
    }

    private String localize(String key) {
        return LocalizationManager.getInstance().translate(key);
    }

    /**
     * Missing keys leave the current text unchanged; if only the current value is present, the bar
     * falls back to a maximum of 1.
     */
    private void updateViews(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        String profiles = bundle.getString("BROADCAST_SYNC_PROFILES");
        if (profiles != null) {
            profilesText.setText(Html.fromHtml(profiles));
        }
        String line1 = bundle.getString("BROADCAST_SYNC_LINE1");
        if (line1 != null) {
            // Every literal ellipsis is stripped before the line is rendered as HTML.
            line1Text.setText(Html.fromHtml(line1.replace("...", "")));
        }
        String line2 = bundle.getString("BROADCAST_SYNC_LINE2");
        if (line2 != null) {
            line2Text.setText(Html.fromHtml(line2));
        }
        if (bundle.containsKey("BROADCAST_SYNC_CURRENT_PROGRESS")) {

            int max = bundle.getInt("BROADCAST_SYNC_TOTAL_PROGRESS", 1);
            int progress = bundle.getInt("BROADCAST_SYNC_CURRENT_PROGRESS", 0);
            progressBar.setMax(max);

            progressBar.setProgress(progress);
        }
    }

    /**
     * Only stores the extras; onCreateDialog applies them once the views exist and then discards
     * them.
     */
    public void loadFromIntent(Intent broadcastIntent) {
        savedArgs = broadcastIntent.getExtras();
    }

    
    public void dismiss(){
        dismissed = true;
        super.dismiss();
    }
    
    public void onCancel(DialogInterface dialog) {
        // The host activity must be MobiAudit, otherwise the cast throws ClassCastException.
        MobiAudit activity = (MobiAudit) getActivity();
        activity.onSyncDialogCancelled();
        super.onCancel(dialog);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MobiAuditApplication.markSessionStart();
        // A pending command is queued to start once the sync finishes, so back, outside touches
        // and the hide button are all disabled while it exists.
        boolean cancellable = SyncManager.getInstance().getPendingCommand() == null;
        Dialog dialog = new AppCompatDialog(getActivity(), R.style.MyDialogNoTitleStyle);
        dialog.setContentView(R.layout.sync_dialog);
        dialog.setTitle("");
        dialog.setCancelable(cancellable);
        this.setCancelable(cancellable);
        dialog.setCanceledOnTouchOutside(cancellable);
        View v = dialog.findViewById(R.id.title);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        profilesText = (TextView) dialog.findViewById(R.id.syncTextProfiles);
        line1Text = (TextView) dialog.findViewById(R.id.syncTextLine1);
        line2Text = (TextView) dialog.findViewById(R.id.syncTextLine2);
        progressBar = (ProgressBar) dialog.findViewById(R.id.syncDialogProgressBar);
        Button hide = (Button)dialog.findViewById(R.id.button_hide);
        hide.setText(localize("R.string.button_hide"));
        hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              SyncDialog.this.dismiss();
            }
        });

        if(!cancellable){
            hide.setVisibility(View.GONE);
        }

        // The initial message plus two small blank lines fills the three minimum lines until real
        // progress arrives.
        profilesText.setMinLines(3);
        profilesText.setText(Html.fromHtml(localize("R.string.message_syncronization") + 
                "<br/><font color='#9F9F9F' size='14sp'>&nbsp<br/>&nbsp</font>"));
        line1Text.setText(localize("R.string.message_loading"));

        if (savedInstanceState != null) {
            updateViews(savedInstanceState);
        }
        // Applied after the saved state, so the handed-over extras win wherever both set the same
        // key.
        if (savedArgs != null) {
            updateViews(savedArgs);
            savedArgs = null;
        }

        Resources res = getResources();

        int vcdMaxWidth = res.getDimensionPixelSize(R.dimen.dialog_version_conflict_max_width);
        // The width is 90% of the window, capped by the dimension: a 1000 px window with a 600 px
        // cap gives 600, while a 600 px window gives 540.
        int vcdMaxSize = (int) (0.9 * getActivity().getWindow().getDecorView().getWidth());
        int vcdSize = vcdMaxSize <= vcdMaxWidth ? vcdMaxSize : vcdMaxWidth;
        dialog.getWindow().setLayout(vcdSize, LayoutParams.WRAP_CONTENT);

        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();

        android.content.Context c = MobiAuditApplication.getAppContext();
        // The flag prevents unregistering a receiver that was never registered.
        if (receiverRegistered) {
            c.unregisterReceiver(progressReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filters = new IntentFilter();
        // add the action for the intent filter
        filters.addAction("BROADCAST_SYNC_INTENT_ACTION");

        // register the receiver
        android.content.Context c = MobiAuditApplication.getAppContext();
        c.registerReceiver(progressReceiver, filters, null, handler);
        receiverRegistered = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // getText().toString() keeps only plain text, so restored lines are re-parsed by
        // updateViews without their original HTML markup.
        outState.putString("BROADCAST_SYNC_PROFILES", profilesText.getText().toString());
        outState.putString("BROADCAST_SYNC_LINE1", line1Text.getText().toString());
        outState.putString("BROADCAST_SYNC_LINE2", line2Text.getText().toString());
        outState.putInt("BROADCAST_SYNC_CURRENT_PROGRESS", progressBar.getProgress());
        outState.putInt("BROADCAST_SYNC_TOTAL_PROGRESS", progressBar.getMax());

        super.onSaveInstanceState(outState);
    }

    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {

    	@Override
    	public void onReceive(Context context, Intent broadcast) {
    	    if (broadcast.getAction().equals("BROADCAST_SYNC_INTENT_ACTION")) {
    		    Bundle extras = broadcast.getExtras();
    		    if(extras == null){
    		    	return;
    		    }
    		    if(extras.containsKey("BROADCAST_SYNC_CURRENT_PROGRESS")){
    		    	// The shown progress runs one step ahead of the sent value: receiving 4 of 10
    		    	// displays 5 of 10. Saved state already stores the shown value, so restores
    		    	// are not incremented again.
    		    	extras.putInt("BROADCAST_SYNC_CURRENT_PROGRESS", extras.getInt("BROADCAST_SYNC_CURRENT_PROGRESS", 0)+1);
    		    }
    		    updateViews(extras);
    	    }
    	}
    };

}
