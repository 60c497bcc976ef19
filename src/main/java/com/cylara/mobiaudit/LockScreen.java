package com.cylara.mobiaudit;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.view.View;

import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.sync.SyncError;
import com.cylara.mobiaudit.sync.SyncManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A screen that holds the user until a sync has run: it starts a forced sync, shows its errors,
 * and closes once the sync succeeds. Skip leaves it without syncing, unless hidden.
 */
public class LockScreen extends AppCompatActivity {

    private Button skipButton;

    private String translate(String key) {
        return LocalizationManager.getInstance().translate(key);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        message.setText(translate("R.string.message_loading"));
        layout.addView(message);
        skipButton = new Button(this);
        skipButton.setText(translate("R.string.button_skip"));
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(skipButton);
        setContentView(layout);
        SyncManager.getInstance().setLockScreen(this);
        SyncManager.getInstance().startSync(true);
    }

    @Override
    protected void onDestroy() {
        SyncManager.getInstance().setLockScreen(null);
        super.onDestroy();
    }

    public void showSyncErrors(HashMap<String, ArrayList<SyncError>> errors) {
        ErrorDialogFragment.newInstance(errors, translate("R.string.sync_errors"))
                .show(getSupportFragmentManager(), "ErrorDialogFragment");
    }

    public void onSyncSucceeded() {
        finish();
    }

    public void hideSkipButton() {
        skipButton.setVisibility(View.GONE);
    }
}
