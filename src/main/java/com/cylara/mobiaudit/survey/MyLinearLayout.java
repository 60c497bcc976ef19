/*
 * A LinearLayout that infers whether the soft keyboard is visible from changes in its measured
 * height. It reports each change to a single OnKeyboardVisibilityListener, which TextBoxActivity
 * sets on its root layout.
 */
package com.cylara.mobiaudit.survey;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

public class MyLinearLayout extends LinearLayout {

	private static final String TAG = MyLinearLayout.class.getName();
	OnKeyboardVisibilityListener listener;

	public MyLinearLayout(Context context) {
		super(context);
	}

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@TargetApi(11)
	public MyLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OnKeyboardVisibilityListener getListener() {
		return listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (listener != null) {
			// Example: with a current height of 1800 and a proposed height of 1000, the keyboard
			// is reported shown; from 1000 to 1800 the layout grows by 800, which is over 200, so
			// it is reported hidden; growth of 200 or less reports nothing.
			int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec);
			int actualHeight = getHeight();
			Log.e(TAG, "prop: " + proposedheight + " act: " + actualHeight);
			if (actualHeight == 0) {
				// not laid out yet, nothing to compare
			} else if (actualHeight > proposedheight) {
				listener.onKeyboardShown();
			} else if (proposedheight - actualHeight > 200) {
				listener.onKeyboardHidden();
			}
		}

		// The comparison runs before super.onMeasure, so getHeight still returns the height of the
		// previous layout pass.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setListener(OnKeyboardVisibilityListener listener) {
		this.listener = listener;
	}

	public interface OnKeyboardVisibilityListener {

		void onKeyboardHidden();

		void onKeyboardShown();
	}

}
