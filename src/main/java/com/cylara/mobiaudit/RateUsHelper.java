/*
 * Counts successful submissions in private shared preferences. On the tenth one while reminders
 * are still enabled, it shows the rating dialog and acts as its listener. Rating opens the store
 * page and, like declining, turns reminders off; "remind later" leaves them on, and the count
 * restarts from zero each time the dialog is shown.
 */
package com.cylara.mobiaudit;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.cylara.mobiaudit.model.LocalizationManager;

public class RateUsHelper implements RateDialogFragment.RateDialogListener {
	private final FragmentActivity activity;
	private final SharedPreferences prefs;


	public RateUsHelper(FragmentActivity activity) {
		this.activity = activity;

		// The "rate_us" preferences file holds the submit count and the REMIND_ME flag.
		prefs = this.activity.getSharedPreferences("rate_us", Context.MODE_PRIVATE);

	}

	/**
	 * Accesses localized strings
	 * via the LocalizationManager
	 */
	private String localize(String key) {
		return LocalizationManager.getInstance().getString(key);
	}

	/**
	 * Tries the market: scheme first and falls back to the Play Store web address when no activity
	 * can handle it.
	 */
	public static void openPlayStore(FragmentActivity activity) {
		final String appPackageName = activity.getApplicationContext().getPackageName();
		Uri uri = Uri.parse(String.format("market://details?id=%1$s", appPackageName));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			uri = Uri.parse(String.format("http://play.google.com/store/apps/details?id=%1$s", appPackageName));
			intent = new Intent(Intent.ACTION_VIEW, uri);

			activity.startActivity(intent);
		}
	}

	private void showRateDialog() {
		RateDialogFragment.setScreenName("DIALOG_RATE_US");

		RateDialogFragment rd = RateDialogFragment.newInstance();

		rd.setListener(this);
		rd.setTitle(localize("R.string.rate_app_title"));
		rd.setMessage(localize("R.string.rate_app_message"));
		rd.setPositiveText(localize("R.string.button_ok"));
		rd.setNeutralText(localize("R.string.button_remind"));
		rd.setNegativeText(localize("R.string.button_dont_remind"));

		rd.show(activity.getSupportFragmentManager(), "RATE_US_TAG");
	}

	/**
	 * Example: a stored count of 9 becomes 10, the dialog is shown and 0 is saved. With REMIND_ME
	 * false the count keeps rising past 10, never equals 10 again, and the dialog is never shown.
	 */
	public void onSubmitSuccess() {
		Editor edit = prefs.edit();

		int successCount = prefs.getInt("SUCCESSFUL_SUBMIT_COUNT", 0);
		boolean remindMe = prefs.getBoolean("REMIND_ME", true);

		// Increment by one.
		successCount++;

		// Should we display this dialog?
		if (successCount == 10 && remindMe) {
			showRateDialog();
			successCount = 0;
		}

		edit.putInt("SUCCESSFUL_SUBMIT_COUNT", successCount);
		edit.apply();
	}


	@Override
	public void onRate() {
		openPlayStore(activity);

		Editor edit = prefs.edit();
		edit.putBoolean("REMIND_ME", false);
		edit.apply();
	}


	@Override
	public void onRemindLater() {
		// Do nothing.
	}


	@Override
	public void onDismiss() {
		Editor edit = prefs.edit();
		edit.putBoolean("REMIND_ME", false);
		edit.apply();
	}
}
