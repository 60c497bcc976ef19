/*
 * Builds a themed date picker for the date stored by configure(). If construction throws, it falls
 * back to today's date and then to zeros. Cancel and Back report to the cancel listener and Clear
 * goes to the clear listener, while outside touches and system cancels are turned off. The year,
 * month and day are plain fields that are not saved, so configure() must run before the dialog is
 * created.
 */
package com.cylara.mobiaudit.common;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.model.LocalizationManager;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker with Cancel and Clear buttons; configure() sets the listeners, which a picker
 * rebuilt by the system (e.g. after rotation) lacks, so there Cancel and Back only close it.
 */
public class DatePickerFragment extends DialogFragment {
  protected static final String TAG = DatePickerFragment.class.getName();
  DatePickerDialog.OnDateSetListener dateSetListener;
  DialogInterface.OnCancelListener cancelListener;
  DialogInterface.OnClickListener clearListener;
  /**
   * Month uses Calendar numbering, from 0 for January, which is what DatePickerDialog expects.
   */
  int year;
  int month;
  int day;

  private String lookupString(String key) {
    return LocalizationManager.getInstance().getString(key);
  }
  
  /**
   * Handler for the negative button; it calls the cancel listener with a null dialog, so that
   * listener must not rely on its argument.
   */
  protected DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      if (cancelListener != null)
        cancelListener.onCancel(null);
    }
  };

  public void configure(DatePickerDialog.OnDateSetListener dateSetListener, 
                        DialogInterface.OnCancelListener cancelListener, 
                        DialogInterface.OnClickListener clearListener, 
                        int year, int month, int day) {
    this.dateSetListener = dateSetListener;
    this.year = year;
    this.month = month;
    this.day = day;
    this.cancelListener = cancelListener;
    this.clearListener = clearListener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    MobiAuditApplication.getInstance().applyStoredLocale();
    
    DatePickerDialog datePickerDialog;
    
    try {
      // Before Lollipop the platform's default theme is used; from Lollipop on,
      // DateTimePickerDialogStyle is applied.
      if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) { 
        datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
      } else {
        datePickerDialog = new DatePickerDialog(getActivity(), R.style.DateTimePickerDialogStyle, dateSetListener, year, month, day);
      }
    } catch (Exception e) {
      // If the configured date makes the constructor throw, the picker opens on the current date
      // from a US-locale calendar instead.
      try {
        Calendar dateToSet = Calendar.getInstance(Locale.US);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { 
          datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener, dateToSet.get(Calendar.YEAR), dateToSet.get(Calendar.MONTH), dateToSet.get(Calendar.DAY_OF_MONTH));
        } else {
          datePickerDialog = new DatePickerDialog(getActivity(), R.style.DateTimePickerDialogStyle, dateSetListener, dateToSet.get(Calendar.YEAR), dateToSet.get(Calendar.MONTH), dateToSet.get(Calendar.DAY_OF_MONTH));
        }
      } catch (Exception e2) {
        // Last resort with zeros for year, month and day; nothing catches here, so a failure at
        // this point propagates out of onCreateDialog.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) { 
          datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener, 0, 0, 0);
        } else {
          datePickerDialog = new DatePickerDialog(getActivity(), R.style.DateTimePickerDialogStyle, dateSetListener, 0, 0, 0);
        }
      }
    }
    // These buttons replace the picker's own negative button. Their labels come from
    // LocalizationManager keys after applyStoredLocale above, so they follow the stored language.
    datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, lookupString("R.string.button_cancel"), cancelClickListener);
    datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, lookupString("R.string.button_clear"), clearListener);
    // Because cancelling is disabled, Back never reaches the OnCancelListener set below; the key
    // listener reports Back to cancelListener directly instead.
    datePickerDialog.setCancelable(false);
    datePickerDialog.setCanceledOnTouchOutside(false);
    datePickerDialog.setOnCancelListener(cancelListener);
    datePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && cancelListener != null) {
          // Returning false lets the key continue to the dialog; a press fires on both key down
          // and up, and only the key up calls the listener.
          cancelListener.onCancel(null);
        }
        return false;
      }
    });
    return datePickerDialog;
  }
}
