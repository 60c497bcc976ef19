/*
 * Draws one string in white, bold, anti-aliased 22px text, centred horizontally in the bounds
 * passed to the constructor, with its baseline at their vertical middle. The position is worked
 * out once at construction, and draw only replays it.
 */
package com.cylara.mobiaudit.opportunities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.NEWmobiAudit.R;

public class CenteredTextDrawable extends Drawable {
	private final String text;
	/**
	 * Static, so every instance shares it: the last constructor call sets the colour and size for
	 * all, and setAlpha or setColorFilter on one instance changes them all.
	 */
	private static final Paint paint = new Paint();
	private int textX;
	private int textY;
	public CenteredTextDrawable(Context context, String text, Rect bounds) {
		this.text = text;
		paint.setColor(context.getResources().getColor(R.color.white));
		paint.setTextSize(22f);
		paint.setAntiAlias(true);
		paint.setFakeBoldText(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.LEFT);
		Rect r = new Rect();
		paint.getTextBounds(text, 0, text.length(), r);
		// Half the bounds width minus half the measured text width; for example, bounds 100 wide
		// and text 40 wide give textX = 50 - 20 = 30.
		textX = bounds.width() / 2 - r.width() / 2;
		textY = bounds.height() / 2;
	}
	@Override
	public void draw(Canvas canvas) {
		canvas.drawText(text, textX, textY, paint);
	}
	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}
	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}
	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
