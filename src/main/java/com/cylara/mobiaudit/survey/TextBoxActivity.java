/*
 * Full-screen editor for one survey answer. Its title, starting text, rule type, button label and
 * hint come from intent extras, and the rule type chooses numeric or text input, with type 26 also
 * reading input from a barcode scanner. The usual way out is finishWithResult, which returns the
 * trimmed text and is reached from the Done button, the IME done action, back, a scan, the
 * keyboard being hidden, or a pause. A pause that has not already finished also submits the
 * current survey. On pause and resume the activity stops and restarts SurveyActivity's active-time
 * tracking and closes and reopens the scanner.
 */
package com.cylara.mobiaudit.survey;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.barcode.BarcodeListener;
import com.cylara.mobiaudit.barcode.BarcodeScanner;
import com.cylara.mobiaudit.model.SessionLog;
import com.cylara.mobiaudit.model.LocalizationManager;

public class TextBoxActivity extends AppCompatActivity implements MyLinearLayout.OnKeyboardVisibilityListener {

	MyEditText editText;
	/**
	 * Set by finishWithResult so that onPause does not submit and finish a second time.
	 */
	private boolean finished;
	private boolean ignoreNextPause;
	private boolean isReady;
	boolean keyboardShown = false;
	/**
	 * Uptime of the last configuration change, where 0 means none has happened yet.
	 */
	private long lastConfigChangeTime = 0;
	MyLinearLayout rootLayout;
	private BarcodeScanner barcodeScanner;
	private TextView titleView;

	/**
	 * A decoded scan replaces the box's text and closes the activity with that value.
	 */
	private BarcodeListener resultCallback = new BarcodeListener() {

		@Override
		public void onDataDecoded(int length, String data) {
			try {
				editText.getEditableText().clear();
				editText.getEditableText().append(data);
				finishWithResult();
			} catch (Exception e) {
			}

		}
	};

	private String translate(String key) {
		return LocalizationManager.getInstance().getString(key);
	}

	private void localizeViews() {
		Button buttonDone = (Button) findViewById(R.id.buttonDone);
		buttonDone.setText(translate("R.string.button_done"));

		MyEditText editText = (MyEditText) findViewById(R.id.textBox);
		editText.setHint(translate("R.string.hint_enter_comment"));
	}

	/**
	 * Submits the survey held by SurveyActivity, and a failure is printed without stopping the
	 * caller.
	 */
	private void submitSurvey() {
		if (SurveyActivity.currentSurvey != null) {
			try {
				SurveyActivity.currentSurvey.submit();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * The result is RESULT_OK with the trimmed text under EXTRAKEY_VALUE, and the edit end is
	 * logged before the activity closes.
	 */
	public void finishWithResult() {
		finished = true;

		Intent intent = new Intent("RESULT_ACTION");
		intent.putExtra("EXTRAKEY_VALUE", editText.getText().toString().trim());

		editText.logEditEnd();

		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only request code 44442 is handled: result 12 marks the activity ready, and result 14 is
		// passed on as this activity's result before it closes.
		if (requestCode == 44442) {
			if (resultCode == 12) {
				isReady = true;
			} else if (resultCode == 14) {
				setResult(14);
				finish();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		finishWithResult();

		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// A configuration change can resize the layout the way a keyboard does, so the shown flag
		// is cleared and the time is kept for the one-second window in onKeyboardHidden.
		keyboardShown = false;
		lastConfigChangeTime = SystemClock.uptimeMillis();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar bar;

		bar = getSupportActionBar();
		if (bar != null) {
			bar.hide();
		}

		setContentView(R.layout.textbox_activity);

		localizeViews();

		Intent intent = getIntent();

		final String content = intent.getStringExtra("EXTRAKEY_VALUE");
		final String title = intent.getStringExtra("EXTRAKEY_TITLE");
		// The rule type chooses the input type: 4 gets signed decimal numbers, 6 and 21 to 25 get
		// signed integers, and any other type gets text, single-line if the extra asks for it.
		final int kind = intent.getIntExtra("EXTRAKEY_RULETYPE", 0);
		final String strDone = intent.getStringExtra("EXTRAKEY_STRING_DONE");
		final String strHint = intent.getStringExtra("EXTRAKEY_STRING_HINT");
		final boolean singleLine = intent.getBooleanExtra("EXTRAKEY_SINGLE_LINE", false);

		SessionLog.logEvent("C", "");

		titleView = (TextView) findViewById(R.id.title);
		rootLayout = (MyLinearLayout) findViewById(R.id.root);
		rootLayout.setListener(this);

		titleView.setText(Html.fromHtml(title));

		editText = (MyEditText) findViewById(R.id.textBox);
		editText.setHint(strHint);
		switch (kind) {
			case 4: {
				editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			}
			case 6:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25: {
				editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				break;
			}
			default: {
				if (singleLine) {
					editText.setSingleLine(singleLine);
				}
				break;
			}
		}
		// The box is cleared and then filled with the passed value, and the cursor is placed after
		// its last character.
		editText.getEditableText().clear();
		if (content != null) {
			editText.getEditableText().append(content);
		}
		try { // may be null
			editText.setSelection(content.length());
		} catch (Exception e) {
			e.printStackTrace();
		}

		editText.activity = this;

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
					case EditorInfo.IME_ACTION_DONE:
						finishWithResult();
						break;
					default:
				}
				return false;
			}
		});

		// The keyboard is requested twice: once right away and again 200 ms later from the text
		// box's message queue.
		editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, 0);
			}
		}, 200);

		InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputMgr.showSoftInput(editText, 0);

		Button button = (Button) findViewById(R.id.buttonDone);
		button.setText(strDone);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishWithResult();

			}
		});
		isReady = true;
		// rule type 26 reads its value from the barcode scanner
		if (kind == 26) {
			barcodeScanner = new BarcodeScanner(TextBoxActivity.this, resultCallback);
		}
	}

	@Override
	protected void onPause() {
		try {
			SurveyActivity.instance.activeTimeTracker.activeTimeStop();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Leaving without finishing, for example by switching apps, submits the current survey and
		// then returns the text as if Done had been pressed; with no current survey, nothing is
		// returned.
		if (!finished) {
			if (SurveyActivity.currentSurvey != null) {
				submitSurvey();
				finishWithResult();
			}
		}
		super.onPause();
		// When ignoreNextPause is set, clearing the session start is skipped once and the flag is
		// reset.
		if (!ignoreNextPause) {
			MobiAuditApplication.clearSessionStart();
		} else {
			ignoreNextPause = false;
		}
		if (barcodeScanner != null)
			barcodeScanner.close();
	}

	@Override
	protected void onResume() {
		// simulated tap on the text box so the soft keyboard comes up
		editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0,
				0));
		editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
		super.onResume();
		try {
			SurveyActivity.instance.activeTimeTracker.activeTimeStart();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// isReady, which onCreate set, is cleared on every resume.
		isReady = false;

		if (barcodeScanner != null)
			barcodeScanner.open();

	}

	@Override
	public void onKeyboardHidden() {
		// Only a hide that follows a seen show counts, and not within 1000 ms of a configuration
		// change: with a rotation at uptime 5000, a hide at 5600 is ignored, while a hide at 6200
		// finishes the activity.
		if(keyboardShown) {
			if (lastConfigChangeTime ==0 || SystemClock.uptimeMillis() - lastConfigChangeTime > 1000) {
				finishWithResult();
			}
		}
	}

	@Override
	public void onKeyboardShown() {
		keyboardShown = true;
	}
}
