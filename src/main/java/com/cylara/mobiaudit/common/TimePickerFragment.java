/*
 * Builds a time picker for the hour and minute stored by configure(), in 24-hour form when the
 * device setting asks for it. Cancel and Back report to the cancel listener, Clear goes to the
 * clear listener, and outside touches cannot cancel it. The time values are plain fields that are
 * not saved, so a rebuilt picker opens at 0:00.
 */
package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.model.LocalizationManager;

/**
 * Time picker with Cancel and Clear buttons; configure() sets the listeners, which a picker
 * rebuilt by the system (e.g. after rotation) lacks, so there Cancel and Back only close it.
 */
public class TimePickerFragment extends DialogFragment {
  TimePickerDialog.OnTimeSetListener timeSetListener;
  DialogInterface.OnCancelListener cancelListener;
  DialogInterface.OnClickListener clearListener;
  /**
   * 24-hour values from 0 to 23, as TimePickerDialog expects whatever the display format.
   */
  int hour;
  int minute;

  /**
   * Calls the cancel listener with a null dialog argument.
   */
  protected DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      if (cancelListener != null)
        cancelListener.onCancel(null);
    }
  };

  private String lookupString(String key) {
    return LocalizationManager.getInstance().getString(key);
  }
  
  public void configure(TimePickerDialog.OnTimeSetListener timeSetListener, DialogInterface.OnCancelListener cancelListener, DialogInterface.OnClickListener clearListener, int hour, int minute) {
    this.timeSetListener = timeSetListener;
    this.hour = hour;
    this.minute = minute;
    this.cancelListener = cancelListener;
    this.clearListener = clearListener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    MobiAuditApplication.getInstance().applyStoredLocale();
    TimePickerDialog timePickerDialog;
    // Before Lollipop the default theme is used; later versions use DateTimePickerDialogStyle.
    // Unlike DatePickerFragment, there is no fallback if construction throws.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { 
      timePickerDialog = new TimePickerDialog(getActivity(), timeSetListener, hour, minute, android.text.format.DateFormat.is24HourFormat(getActivity()));
    } else {
      timePickerDialog = new TimePickerDialog(getActivity(), R.style.DateTimePickerDialogStyle, timeSetListener, hour, minute, android.text.format.DateFormat.is24HourFormat(getActivity()));
    }
    // Replaces the picker's own negative button; the labels are looked up after applyStoredLocale,
    // so they follow the stored language.
    timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, lookupString("R.string.button_cancel"), cancelClickListener);
    timePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, lookupString("R.string.button_clear"), clearListener);
    // Back cannot cancel the dialog, so it never triggers the OnCancelListener set below; the key
    // listener calls cancelListener directly instead.
    timePickerDialog.setCancelable(false);
    timePickerDialog.setCanceledOnTouchOutside(false);
    timePickerDialog.setOnCancelListener(cancelListener);
    timePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && cancelListener != null) {
          // Not consumed, so the press still reaches the dialog; only the key up calls the
          // listener, once per press.
          cancelListener.onCancel(null);
        }
        return false;
      }
    });
    return timePickerDialog;
  }
}
