/*
 * Walks an activity through obtaining a set of runtime permissions. It asks the system, explains
 * and retries after a denial, and after a second denial offers the app settings screen, reporting
 * the outcome through optional callbacks. The host activity has to forward
 * onRequestPermissionsResult, onActivityResult and onResume, because results only set flags and
 * the follow-up dialogs and checks run in onResume. Its three dialogs share ConfirmDialog's static
 * dialog id and positive listener, and onClick decides what a confirm tap means from the id of the
 * last dialog shown.
 */
package com.cylara.mobiaudit.permission;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.common.ConfirmDialog;
import com.cylara.mobiaudit.model.LocalizationManager;

public class PermissionHelper implements DialogInterface.OnClickListener {
    private final AppCompatActivity activity;
    private final String[] permissions;
    private int requestCode;
    /**
     * Counts system requests since creation or the last trip to settings; two failed ones lead to
     * the settings dialog.
     */
    private int requestCount;
    private int settingsRequestCode;
    private PermissionGrantedListener grantedCallback;
    private PermissionActionListener finalCallback;
    private PermissionActionListener settingsDeniedCallback;
    private boolean granted;
    private boolean returnedFromSettings;
    private boolean pendingFinalError;
    private boolean pendingRetryRationale;

    /**
     * Cancel on the not-granted dialog counts as refusing settings and runs the same callback as
     * returning from settings without the permissions.
     */
    DialogInterface.OnClickListener deniedListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (settingsDeniedCallback != null) {
                settingsDeniedCallback.onFinalAction();
            }
        }
    };

    public PermissionHelper(AppCompatActivity activity, String[] permissions) {
        this.requestCount = 0;
        // Default codes that the host's result callbacks are matched against; change them with the
        // setters before calling request.
        this.requestCode = 123;
        this.settingsRequestCode = 12;
        this.activity = activity;
        this.permissions = permissions;
    }

    /**
     * True if the platform wants an explanation for any permission; it does not for a permission
     * never asked before, so the first check goes straight to the system prompt.
     */
    private boolean shouldShowAnyRationale(String[] permissions) {
        for (String p : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this.activity, p)) {
                return true;
            }
        }

        return false;
    }

    private String localize(String key) {
        return LocalizationManager.getInstance().translate(key);
    }

    /**
     * After one denial the rationale dialog appears first, and its retry button makes the next
     * request.
     */
    private void checkPermissions() {
        if (!shouldShowAnyRationale(this.permissions)) {
            requestPermissions();
        } else {
            showRationaleDialog();
        }
    }

    private void showRationaleDialog() {
        ConfirmDialog.setDialogId("DIALOG_MAIN_PERMISSIONS_RATIONALE");
        ConfirmDialog dialog = ConfirmDialog.newInstance();
        dialog.setTitle(this.activity.getString(R.string.app_name));
        dialog.setMessage(localize("ma_permissions_rationale"));
        dialog.setOkText(localize("ma_maj_button_retry"));
        dialog.setCancelText(null);
        ConfirmDialog.setPositiveListener(this);
        dialog.show(this.activity.getSupportFragmentManager(), "showMainPermissionsRationale");
    }

    private void showNotGrantedDialog() {
        ConfirmDialog.setDialogId("DIALOG_MAIN_PERMISSIONS_NOT_GRANTED");
        ConfirmDialog dialog = ConfirmDialog.newInstance();
        dialog.setTitle(this.activity.getString(R.string.app_name));
        dialog.setMessage(localize("ma_permissions_grant_from_settings"));
        dialog.setOkText(localize("ma_menu_settings"));
        dialog.setCancelText(localize("ma_button_cancel"));
        ConfirmDialog.setPositiveListener(this);
        ConfirmDialog.setNegativeListener(this.deniedListener);
        dialog.show(this.activity.getSupportFragmentManager(), "showMainPermissionsNotGrantedError");
    }

    private void requestPermissions() {
        this.requestCount++;
        ActivityCompat.requestPermissions(this.activity, this.permissions, this.requestCode);
    }

    private void onGranted() {
        this.granted = true;
        if (this.grantedCallback != null) {
            this.grantedCallback.onGranted();
        }
    }


    /**
     * Resets the count so a later request gets two fresh attempts; the return is seen through
     * onActivityResult with settingsRequestCode.
     */
    private void openAppSettings() {
        this.requestCount = 0;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.activity.getPackageName(), null);
        intent.setData(uri);
        this.activity.startActivityForResult(intent, this.settingsRequestCode);
    }


    /**
     * Entry point: when everything is already held, granted is set and the callback runs at once
     * with no prompt.
     */
    public void request() {
        if (this.hasAllPermissions()) {
            onGranted();
        } else {
            checkPermissions();
        }
    }

    public void setRequestCode(int code) {
        this.requestCode = code;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.settingsRequestCode) {
            returnedFromSettings = true;
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] requestedPermissions, int[] grantResults) {
        if (requestCode == this.requestCode) {
            // An interrupted request hands back no results: nothing was granted.
            boolean success = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    success = false;
                    break;
                }
            }

            // Results only raise flags, and onResume acts on them. For example, a first denial
            // leaves requestCount at 1, so a retry is queued; a second denial makes it 2 and
            // queues the settings dialog.
            if (success) {
                onGranted();
            } else if (this.requestCount < 2) { // Ask for permission next time
                pendingRetryRationale = true;
            } else {
                pendingFinalError = true;
            }
        }
    }

    public void setGrantedCallback(PermissionGrantedListener grantedCallback) {
        this.grantedCallback = grantedCallback;
    }

    public void setFinalCallback(PermissionActionListener finalCallback) {
        this.finalCallback = finalCallback;
    }


    /**
     * Close-button variant of the final dialog; confirming it runs the final callback through
     * onClick.
     */
    public void showFinalError(String message) {
        showFinalErrorWithButton(message, localize("ma_button_close"));
    }

    public void showFinalErrorWithButton(String message, String buttonText) {
        ConfirmDialog.setDialogId("DIALOG_MAIN_PERMISSIONS_NOT_GRANTED_FINAL");
        ConfirmDialog dialog = ConfirmDialog.newInstance();
        dialog.setTitle(this.activity.getString(R.string.app_name));
        dialog.setMessage(message);
        dialog.setOkText(buttonText);
        dialog.setCancelText(null);
        ConfirmDialog.setPositiveListener(this);
        dialog.show(this.activity.getSupportFragmentManager(), "showMainPermissionsNotGrantedErrorFinal");
    }

    public void setSettingsRequestCode(int code) {
        this.settingsRequestCode = code;
    }

    public void setSettingsDeniedCallback(PermissionActionListener callback) {
        this.settingsDeniedCallback = callback;
    }

    /**
     * An empty permission list counts as fully granted.
     */
    public boolean hasAllPermissions() {
        for (String permission : this.permissions) {
            if (ContextCompat.checkSelfPermission(this.activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Handles, in this order, the return from settings, a queued settings dialog and a queued
     * retry; each flag is cleared before acting, so a second resume does not repeat it.
     */
    public void onResume() {
        if (returnedFromSettings) {
            returnedFromSettings = false;
            // Permissions still missing after settings trigger the settings-denied callback;
            // otherwise the helper reports them granted.
            if (!this.hasAllPermissions()) {
                if (this.settingsDeniedCallback != null) {
                    this.settingsDeniedCallback.onFinalAction();
                }
            } else {
                onGranted();
            }
        }

        if (pendingFinalError) {
            pendingFinalError = false;
            showNotGrantedDialog();
        }

        if (pendingRetryRationale) {
            pendingRetryRationale = false;
            checkPermissions();
        }
    }

    public boolean isGranted() {
        return granted;
    }

    /**
     * Only the dialog ids set by this class match: confirming the rationale asks again, confirming
     * not-granted opens settings, and confirming the final dialog runs the final callback.
     */
    public void onClick(DialogInterface dialog, int which) {
        if ("DIALOG_MAIN_PERMISSIONS_NOT_GRANTED".equals(ConfirmDialog.getDialogId())) {
            openAppSettings();
        }

        if ("DIALOG_MAIN_PERMISSIONS_RATIONALE".equals(ConfirmDialog.getDialogId())) {
            requestPermissions();
        }

        if ("DIALOG_MAIN_PERMISSIONS_NOT_GRANTED_FINAL".equals(ConfirmDialog.getDialogId())) {
            if (finalCallback != null) {
                finalCallback.onFinalAction();
            }
        }
    }
}
