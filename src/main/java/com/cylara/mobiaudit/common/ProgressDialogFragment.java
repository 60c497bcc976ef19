/*
 * Shows a non-cancelable, indeterminate progress dialog with a message. It can be shown directly
 * through showProgress, or as a fragment that keeps the message across rebuilds through the saved
 * bundle.
 */
package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;

public class ProgressDialogFragment extends DialogFragment {
  String message;

  @Deprecated
  public static ProgressDialog showProgress(Context c, String val) {
    ProgressDialog progress;
    if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) { 
      progress = ProgressDialog.show(c, "", val, true);
      progress.setCancelable(false);
      progress.show();
    } else {
      progress = new ProgressDialog(c, R.style.MyDialogStyle);
      progress.setTitle("");
      progress.setIndeterminate(true);
      progress.setCancelable(false);
      progress.setMessage(val);
      progress.show();
    }
    return progress;
  }
  
  public void setMessage(String message) {
    this.message = message;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    MobiAuditApplication.getInstance().applyStoredLocale();
    // A saved bundle replaces any message set through setMessage.
    if (savedInstanceState != null)
      message = savedInstanceState.getString("EXTRAKEY_VALUE");

    ProgressDialog progress = showProgress(getActivity(), message);
    // This also turns off outside touches, which showProgress leaves at their default.
    progress.setCancelable(false);
    progress.setCanceledOnTouchOutside(false);

    return progress;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    savedInstanceState.putString("EXTRAKEY_VALUE", message);
    super.onSaveInstanceState(savedInstanceState);
  }
}
