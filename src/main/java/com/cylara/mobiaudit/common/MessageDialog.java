/*
 * Shows an alert with a title, an HTML message and a single OK button, plus an optional "more"
 * link when an exception is attached. The texts are set on the instance before showing and are
 * written to the saved bundle. The exception is not saved, so a rebuilt dialog has no link. The
 * link's ErrorDetailClickListener opens the stack trace and copies it.
 */
package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.model.LocalizationManager;

public class MessageDialog extends DialogFragment {
  String title = "";
  String message = "";
  String okButton = null;
  Exception error = null;

  public static MessageDialog newInstance() {
    return new MessageDialog();
  }

  private String lookupString(String tag) {
    return LocalizationManager.getInstance().getString(tag);
  }

  public void setError(Exception error) {
    this.error = error;
  }
  
  public void setMessage(String message) {
    this.message = message;
  }

  public void setOkButton(String text) {
    this.okButton = text;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // applyStoredLocale() runs before any localized text is looked up.
    MobiAuditApplication.getInstance().applyStoredLocale();
    // The localized default applies only when no label was set; a saved bundle then replaces all
    // three texts anyway.
    if (okButton == null) {
      okButton = lookupString("R.string.button_ok");
    }
    
    // Restored values overwrite the setter values unconditionally, unlike ConfirmDialog, which
    // restores only when the title is null.
    if (savedInstanceState != null) {
      message = savedInstanceState.getString("BUNDLEKEY_MESSAGE");
      okButton = savedInstanceState.getString("BUNDLEKEY_OKBUTTON");
      title = savedInstanceState.getString("BUNDLEKEY_TITLE");
    }

    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
        .setMessage(Html.fromHtml(message))
        .setCancelable(true)
        .setPositiveButton(okButton, null)
        .setTitle(title);
    android.support.v7.app.AlertDialog alertDialog = builder.create();
    if (error != null) {
      // The inflated layout must have a TextView as its root, because it becomes the dialog's
      // custom view.
      TextView link = (TextView)LayoutInflater.from(getActivity()).inflate(R.layout.dialog_more, null);
      link.setVisibility(View.VISIBLE);
      link.setText(lookupString("ma_error_more"));
      // The tag carries the exception to ErrorDetailClickListener, which reads it back from the
      // clicked view.
      link.setTag(error);
      link.setOnClickListener(new ErrorDetailClickListener(getActivity()));
      alertDialog.setView(link);
    }
    return alertDialog;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    savedInstanceState.putString("BUNDLEKEY_MESSAGE", message);
    savedInstanceState.putString("BUNDLEKEY_OKBUTTON", okButton);
    savedInstanceState.putString("BUNDLEKEY_TITLE", this.title);
    super.onSaveInstanceState(savedInstanceState);
  }

}
