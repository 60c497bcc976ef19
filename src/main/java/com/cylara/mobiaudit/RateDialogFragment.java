/*
 * Shows a three-button rating dialog whose title, message and button labels are set before
 * display, and forwards each button press to a listener. The texts are saved in the instance state
 * and restored in onCreateDialog, so a recreated dialog keeps them. The listener is not saved, so
 * on a recreated instance clicks only log a warning until setListener is called again.
 */
package com.cylara.mobiaudit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.NEWmobiAudit.R;

public class RateDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	private static final String TAG = RateDialogFragment.class.getName();

	/**
	 * Static, so the value is shared by every instance and is set through setScreenName.
	 */
	public static String screenName;

	private RateDialogListener listener;


	public static interface RateDialogListener {
		public abstract void onRate();


		public abstract void onRemindLater();


		public abstract void onDismiss();
	}

	/**
	 * Defaults, used when the setters are not called before the dialog is created.
	 */
	private String title = "Rate this app";

	private String message = "If you enjoy this app, please take a moment to rate it.";

	private String positiveText = "OK";

	private String neutralText = "Remind me later";

	private String negativeText = "Don't remind me";


	public static RateDialogFragment newInstance() {
		return new RateDialogFragment();
	}


	public static void setScreenName(String screenName) {
		RateDialogFragment.screenName = screenName;
	}

	public void setListener(RateDialogListener listener) {
		this.listener = listener;
	}


	public void setPositiveText(String positiveText) {
		this.positiveText = positiveText;
	}


	public void setNeutralText(String neutralText) {
		this.neutralText = neutralText;
	}


	public void setNegativeText(String negativeText) {
		this.negativeText = negativeText;
	}


	public void setTitle(String title) {
		this.title = title;
	}


	public void setMessage(String message) {
		this.message = message;
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Without a listener, presses are logged and dropped.
		if (listener == null) {
			Log.w(TAG, "No interface set for click handling.");
		} else {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE: {
				listener.onRate();
				break;
			}

			case DialogInterface.BUTTON_NEUTRAL: {
				listener.onRemindLater();
				break;
			}

			case DialogInterface.BUTTON_NEGATIVE: {
				listener.onDismiss();
				break;
			}

			// Any other value passed as the button is ignored.
			default:
				break;
			}
		}

	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		MobiAuditApplication.markSessionStart();

		// Restored values replace whatever the setters or defaults gave; the keys must match those
		// written in onSaveInstanceState.
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("TITLE");
			message = savedInstanceState.getString("MESSAGE");
			positiveText = savedInstanceState.getString("OKBUTTON");
			negativeText = savedInstanceState.getString("CANCELBUTTON");
			neutralText = savedInstanceState.getString("NEUTRALBUTTON");
		}

		// Passing this as the cancel listener sends back-press or outside-touch cancels to
		// DialogFragment's own onCancel, not to the rate listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogNoTitleStyle);

		// Build the dialog view
		return builder.setTitle(title).setMessage(message).setPositiveButton(positiveText, this)
				.setNeutralButton(neutralText, this).setNegativeButton(negativeText, this).setOnCancelListener(this).create();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("TITLE", title);
		outState.putString("MESSAGE", message);
		outState.putString("OKBUTTON", positiveText);
		outState.putString("CANCELBUTTON", negativeText);
		outState.putString("NEUTRALBUTTON", neutralText);

		super.onSaveInstanceState(outState);
	}

}
