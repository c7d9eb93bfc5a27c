package com.lanratra.ibraceletplus.rtco.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Draws a battery gauge of w x h dp: an outlined body with a terminal on the right, filled from the left by level.
 */
public class DrawCG {
	private int mWidth;
	private int mHeight;

	public DrawCG(Context context, int w, int h) {
		float density = context.getResources().getDisplayMetrics().density;
		// dp to px, truncated: 40 dp at density 2.0 gives 80 px.
		mWidth = (int) (w * density);
		mHeight = (int) (h * density);
	}

	/**
	 * level is the charge from 0 to 1; values outside are clamped. Below 0.2 the fill is red, else green.
	 */
	public Bitmap drawRect(float level) {
		// Clamped so that an out-of-range level cannot overdraw the body.
		level = Math.max(0f, Math.min(1f, level));
		// A new bitmap on every call. The caller owns it.
		Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// The stroke scales with height, at least 1 px: 24 px high gives 2 px.
		float stroke = Math.max(1f, mHeight / 12f);
		// The terminal takes the right tenth of the width.
		float nub = mWidth / 10f;
		// body outline
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.GRAY);
		// Inset by half the stroke, because strokes are centred on the edge. This keeps the
		// outline inside the bitmap.
		RectF body = new RectF(stroke / 2, stroke / 2, mWidth - nub - stroke / 2, mHeight - stroke / 2);
		canvas.drawRect(body, paint);
		// terminal
		paint.setStyle(Paint.Style.FILL);
		// The terminal spans the middle third of the height.
		canvas.drawRect(mWidth - nub, mHeight / 3f, mWidth, mHeight * 2 / 3f, paint);
		// charge
		paint.setColor(level < 0.2f ? Color.RED : Color.GREEN);
		float inset = stroke * 2;
		// The fill keeps a gap of two strokes inside the outline. At level 0.5 it covers half of
		// the inner width.
		float right = body.left + inset + (body.width() - 2 * inset) * level;
		// Nothing is drawn at level 0.
		if (level > 0)
			canvas.drawRect(body.left + inset, body.top + inset, right, body.bottom - inset, paint);
		return bitmap;
	}
}
