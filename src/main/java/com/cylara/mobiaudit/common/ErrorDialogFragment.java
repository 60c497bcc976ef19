/*
 * Wraps the Google Play Services error dialog in a DialogFragment. configure() stores the error
 * code and request code in the fragment arguments, and onCreateDialog reads them back, so they
 * survive a rebuild.
 */
package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cylara.mobiaudit.MobiAuditApplication;

public final class ErrorDialogFragment extends DialogFragment {
  public void configure(int errorCode, int requestCode) {
    Bundle args = new Bundle();
    args.putInt("errorCode", errorCode);
    args.putInt("requestCode", requestCode);
    setArguments(args);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    MobiAuditApplication.getInstance().applyStoredLocale();
    // This is null unless configure() ran first, in which case the next line throws.
    Bundle args = getArguments();
    return com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(args.getInt("errorCode"), this.getActivity(), args.getInt("requestCode"));
  }

  @Override
  public void startActivityForResult (Intent intent, int requestCode) {
    // An exception thrown while starting the resolution activity is printed and not passed on to
    // the caller.
    try {
      super.startActivityForResult(intent, requestCode);
    } catch( Exception e ) {
      e.printStackTrace();
    }
  }
}
