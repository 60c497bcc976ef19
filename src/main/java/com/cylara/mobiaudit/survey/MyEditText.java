/*
 * An EditText that logs every selection move, text change and edit end to SessionLog. It also
 * passes a released back key to its TextBoxActivity before the input method can consume it.
 */
package com.cylara.mobiaudit.survey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.cylara.mobiaudit.model.SessionLog;
import com.cylara.mobiaudit.util.StringUtils;

public class MyEditText extends EditText {

	/**
	 * This must be set before a back key is released, because onKeyPreIme calls it without a null
	 * check; TextBoxActivity assigns itself in onCreate.
	 */
	public TextBoxActivity activity;

	public MyEditText(Context context) {
		super(context);
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void logEditEnd() {
		SessionLog.logEvent("e", "");
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			activity.finishWithResult();
		}
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		// Values inside a logged event are separated by the U+001F unit separator character.
		SessionLog.logEvent("s", selStart + "\u001f" + selEnd);
		super.onSelectionChanged(selStart, selEnd);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		// Only the inserted text is logged, together with its start and the length it replaced;
		// for example, replacing two characters at index 4 with one logs that character, 4 and 2.
		CharSequence t = text.subSequence(start, start + lengthAfter);
		SessionLog.logEvent("c", StringUtils.escapeNonAlphanumeric(t.toString()) + "\u001f" + start + "\u001f"
				+ lengthBefore);
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}

}
