/*
 * Shows a dialog that cannot be cancelled and asks the user to settle a conflict between a local
 * and a server copy of a survey, by keeping either copy or skipping. newInstance sets both
 * surveys, onCreateDialog sizes the window and records its width, and onCreateView builds the
 * radio options, each showing its formatted last-saved time, with the newer one tagged. The button
 * publishes the checked radio id through MobiAuditApplication under the sync lock and wakes
 * threads waiting on it. Both surveys and the skip flag go to the saved-state bundle as JSON so a
 * recreated fragment rebuilds the same view.
 */
package com.cylara.mobiaudit.sync;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.NEWmobiAudit.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.util.StringUtils;
import com.cylara.mobiaudit.util.json.DateTypeAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VersionConflictDialog extends DialogFragment implements View.OnClickListener {
	/**
	 * One formatter both parses and prints saved times, so isFirstNewer compares the
	 * minute-precision strings that formatSavedDate produced.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm",
			Locale.US);
	Survey localSurvey;
	Survey remoteSurvey;
	private boolean skipHidden;
	private int dialogWidth;

	/**
	 * Surveys are set as plain fields, not fragment arguments, so after recreation they come back
	 * only from the bundle written in onSaveInstanceState.
	 */
	public static VersionConflictDialog newInstance(Survey localSurvey,
			Survey remoteSurvey) {
		final VersionConflictDialog f = new VersionConflictDialog();

		f.localSurvey = localSurvey;
		f.remoteSurvey = remoteSurvey;

		return f;
	}

	private String localize(String key) {
		return LocalizationManager.getInstance().translate(key);
	}

	private void setMessageTexts(View layout) {
		TextView text = (TextView) layout.findViewById(R.id.textView1);
		text.setText(localize("R.string.ma_version_conflict"));

		text = (TextView) layout.findViewById(R.id.TextView01);
		text.setText(localize("R.string.message_version_conflict"));
	}

	/**
	 * An unparseable local time returns false, an unparseable remote one returns true, and equal
	 * times return false; e.g. 2017-08-10 12:56 against 12:55 gives true.
	 */
	private boolean isFirstNewer(String savedAtLocal, String savedAtRemote) {
		Date d1, d2;
		try {
			d1 = dateFormat.parse(savedAtLocal);
		} catch (ParseException e) {
			return false;
		}

		try {
			d2 = dateFormat.parse(savedAtRemote);
		} catch (ParseException e) {
			return true;
		}

		if (d1.compareTo(d2) > 0) {
			return true;
		}

		return false;
	}

	private String formatSavedDate(String lastSaved) {
		// if lastSaved format is 2017-08-10T12:56:99.0Z change it to 2017-08-10
		// 12:56

		String ts = lastSaved;
		// Only a T after position 0 triggers this; every T becomes a space and the text from the
		// last colon on is dropped, e.g. 2017-08-10T12:56:30.0Z gives 2017-08-10 12:56.
		if (ts.indexOf("T") > 0) {
			ts = ts.replace('T', ' ');
			ts = ts.substring(0,
					ts.lastIndexOf(':'));
		}
		Date d = null;
		try {
			d = dateFormat.parse(ts);
		} catch (ParseException e) {
			e.printStackTrace();
			// An empty result later fails to parse in isFirstNewer, which then applies its
			// fallback.
			return "";
		}

		if (d == null) {
			return "";
		}
		return dateFormat.format(d);
	}

	/**
	 * Takes effect only if called before onCreateView; the flag is saved with the instance state,
	 * so skip stays hidden after recreation.
	 */
	public void hideSkipButton() {
		skipHidden = true;
	}

	@Override
	public void onClick(View view) {
		Context lock = MobiAuditApplication.getSyncLock();
		RadioGroup choice = (RadioGroup) getDialog().findViewById(
				R.id.radioVersionConflict);
		int selectedId = choice.getCheckedRadioButtonId();

		// A negative id means no option is checked; the dialog stays open until one is chosen.
		if (selectedId < 0) {
			Toast.makeText(getActivity(), localize("message_select_option"), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// The choice is stored before notifyAll inside the same block, so a thread waiting on this
		// lock sees the new value once it wakes.
		synchronized (lock) {
			MobiAuditApplication.setConflictChoice(selectedId);
			lock.notifyAll();
		}
		dismiss();

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = new AppCompatDialog(getActivity(), R.style.MyDialogNoTitleStyle);
		int maxWidth = getResources().getDimensionPixelSize(R.dimen.dialog_version_conflict_max_width);
		// Width is 90% of the activity's decor view, capped at the dimension, e.g. 1000 px gives
		// 900, cut to the cap if that is smaller.
		int width = (int)(getActivity().getWindow().getDecorView().getWidth()*0.9);
		if(width>maxWidth)width=maxWidth;
		d.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
		// Kept for onCreateView, which sets the heading text to this width.
		dialogWidth = width;
		View titleDiv = d.findViewById(R.id.title);
        if (titleDiv != null) {
        	titleDiv.setVisibility(View.GONE);
        }
		return d;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Back and outside taps do nothing, so the user can leave only through the button.
		setCancelable(false);
		
		// Gson with the Date adapter rebuilds the surveys from the JSON strings stored under these
		// keys.
		if (savedInstanceState != null) {
			GsonBuilder gsonb = new GsonBuilder();
			gsonb.registerTypeAdapter(Date.class, new DateTypeAdapter());
			Gson g = gsonb.create();
			
			localSurvey = g.fromJson(savedInstanceState.getString("BUNDLEKEY_SURVEY_LOCAL"), Survey.class);
			remoteSurvey = g.fromJson(savedInstanceState.getString("BUNDLEKEY_SURVEY_REMOTE"), Survey.class);
			skipHidden = savedInstanceState.getBoolean("BUNDLEKEY_SKIP_HIDDEN");

		}
		
		View layout;

		layout = inflater.inflate(R.layout.version_conflict, container, false);
		setMessageTexts(layout);

		RadioButton keepThis = (RadioButton) layout
				.findViewById(R.id.buttonLocal);
		RadioButton keepServer = (RadioButton) layout
				.findViewById(R.id.buttonServer);
		RadioButton skip = (RadioButton) layout.findViewById(R.id.buttonSkip);
		TextView surveyName = (TextView) layout
				.findViewById(R.id.versionConflictInfo);
		Button b = (Button) layout.findViewById(R.id.buttonOk);
		b.setText(localize("button_select"));
		b.setOnClickListener(this);

		surveyName.setText(Html
				.fromHtml(String
						.format("%s <br/>" + "<font color='#999999' size='14sp'>%s</font><br/><br/>"
								+ "%s<br/>"
								+ "<font color='#999999' size='14sp'>%s</font>",
								localize("survey"), StringUtils
										.unescapeAndEncode(localSurvey.getName()),
								localize("location"), StringUtils
										.unescapeAndEncode(localSurvey.getLocation()))));

		String savedAtLocal = formatSavedDate(localSurvey.lastSaved);
		String savedAtRemote = formatSavedDate(remoteSurvey.lastSaved);
		String localWasNewer = "";
		String remoteWasNewer = "";

		// Only one option gets the newer tag; if the times are equal or the local time is
		// unreadable, the server copy gets it.
		if (isFirstNewer(savedAtLocal, savedAtRemote)) {
			localWasNewer = localize("R.string.version_conflict_newer");
		} else {
			remoteWasNewer = localize("R.string.version_conflict_newer");
		}
		
		keepThis.setText(Html
				.fromHtml(String
						.format("%s"
								+ "<br/> "
								+ "<font color='#9F9F9F' size='14sp'>%s %s </font>"
								+ "<font color='#1793B9' size='14sp'> %s</font>",
								localize("R.string.version_conflict_keep_local_version"),
								localize("R.string.version_conflict_last_saved"), savedAtLocal,
								localWasNewer)));

		keepServer.setText(Html
				.fromHtml(String
						.format("%s <br/> "
								+ "<font color='#9F9F9F' size='14sp'>%s %s </font>"
								+ "<font color='#1793B9' size='14sp'> %s</font>",
								localize("R.string.version_conflict_keep_server_version"),
								localize("R.string.version_conflict_last_saved"), savedAtRemote,
								remoteWasNewer)));

		skip.setText(Html.fromHtml(localize("R.string.version_conflict_skip")));
		if (skipHidden) {
			skip.setVisibility(View.GONE);
		}
		TextView mess = (TextView) layout.findViewById(R.id.textView1);
		mess.setWidth(dialogWidth);
		return layout;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Gson g = new Gson();
		savedInstanceState.putString("BUNDLEKEY_SURVEY_LOCAL", g.toJson(localSurvey));
		savedInstanceState.putString("BUNDLEKEY_SURVEY_REMOTE", g.toJson(remoteSurvey));
		savedInstanceState.putBoolean("BUNDLEKEY_SKIP_HIDDEN", skipHidden);
		super.onSaveInstanceState(savedInstanceState);
	}

}
