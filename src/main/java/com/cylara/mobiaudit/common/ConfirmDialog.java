/*
 * Shows a confirm/cancel alert whose title, HTML message and button labels are set on the instance
 * before it is shown, while the button listeners and the dialog id live in static fields shared by
 * every instance. onCreateDialog applies the stored locale, restores the four texts from the saved
 * bundle when the instance has no title, and builds the dialog. onSaveInstanceState writes the
 * same four keys back. A null cancel label turns off cancelling by Back and outside touches.
 */
package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;

public class ConfirmDialog extends DialogFragment {
  String title;
  String message;
  String okText = "Confirm";
  String cancelText = "Cancel";
  /**
   * Static, so setting it for one dialog replaces it for every ConfirmDialog, and it is not
   * written to the saved bundle.
   */
  public static String dialogId;
  /**
   * Static like dialogId, so whichever listeners were set last are the ones any later-built dialog
   * gets, including one rebuilt after a configuration change.
   */
  static DialogInterface.OnClickListener positiveListener;
  static DialogInterface.OnClickListener negativeListener;

  public static void setNegativeListener(DialogInterface.OnClickListener listener) {
    negativeListener = listener;
  }

  public static void setPositiveListener(DialogInterface.OnClickListener listener) {
    positiveListener = listener;
  }
  
  public static ConfirmDialog newInstance() {
    return new ConfirmDialog();
  }

  public static void setDialogId(String id) {
    dialogId = id;
  }
  
  public static String getDialogId() {
    return dialogId;
  }
  
  public void setOkText(String text) {
    this.okText = text;
  }
  
  public void setCancelText(String text) {
    this.cancelText = text;
  }
  
  public void setTitle(String title) {
    this.title = title;
  }
  
  public void setMessage(String message) {
    this.message = message;
  }
  
  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    // Cancelling by Back or an outside touch reaches the negative listener as if the Cancel button
    // had been pressed.
    if (negativeListener != null) {
      negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }
   }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    MobiAuditApplication.getInstance().applyStoredLocale();
    // Restores only when no title was set; a fragment rebuilt by the system has a null title,
    // since dialogId is never applied as one.
    if (savedInstanceState != null && title == null) {
      title = savedInstanceState.getString("TITLE");
      message = savedInstanceState.getString("MESSAGE");
      okText = savedInstanceState.getString("OKBUTTON");
      cancelText = savedInstanceState.getString("CANCELBUTTON");
    }    
    // Use the Builder class for convenient dialog construction
    android.support.v7.app.AlertDialog alertDialog;
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
      .setTitle(title)
      .setMessage(Html.fromHtml(message))
      .setPositiveButton(okText, positiveListener)
      .setNegativeButton(cancelText, negativeListener);
    alertDialog = builder.create();
    // With no cancel label, Back and outside touches are turned off on both the AlertDialog and
    // the fragment, so neither can cancel it.
    if (cancelText == null) {
      alertDialog.setCancelable(false);
      setCancelable(false);
    }
    return alertDialog;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    savedInstanceState.putString("TITLE", this.title);
    savedInstanceState.putString("MESSAGE", message);
    savedInstanceState.putString("OKBUTTON", okText);
    savedInstanceState.putString("CANCELBUTTON", cancelText);
    super.onSaveInstanceState(savedInstanceState);
  }
}
