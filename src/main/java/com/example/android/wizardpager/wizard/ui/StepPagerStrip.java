/*
 * Draws equal-width bars across the padded width, one per page, with the current page's bar in the
 * selected paint. The host sets the count and the current page, and each setter triggers a redraw.
 * A touch is turned into the index of the bar under it and handed to the registered listener.
 */
package com.example.android.wizardpager.wizard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of marks, one a page, spread over the width; the current page's mark is highlighted.
 * A tap on a mark is reported with that mark's position.
 */
public class StepPagerStrip extends View {
	private int mPageCount;
	private int mCurrentPage;

	private float mTabHeight;
	private float mTabSpacing;

	private Paint mTabPaint;
	private Paint mSelectedTabPaint;

	private OnPageSelectedListener mOnPageSelectedListener;

	public StepPagerStrip(Context context, AttributeSet attrs) {
		super(context, attrs);

		float density = getResources().getDisplayMetrics().density;
		mTabHeight = 4 * density;
		mTabSpacing = 4 * density;

		mTabPaint = new Paint();
		mTabPaint.setColor(0x66666666);
		mSelectedTabPaint = new Paint();
		mSelectedTabPaint.setColor(0xFF1E88E5);
	}

	public interface OnPageSelectedListener {
		void onPageStripSelected(int position);
	}

	public void setOnPageSelectedListener(OnPageSelectedListener onPageSelectedListener) {
		mOnPageSelectedListener = onPageSelectedListener;
	}

	public void setPageCount(int count) {
		mPageCount = count;
		invalidate();
	}

	public void setCurrentPage(int currentPage) {
		mCurrentPage = currentPage;
		invalidate();
	}

	private float getTabWidth() {
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		// The width left after padding, minus the gaps between bars, is shared equally. With 300
		// px free, 3 pages and 12 px spacing, each bar is (300 - 24) / 3 = 92 px.
		return (width - (mPageCount - 1) * mTabSpacing) / mPageCount;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float tabWidth = getTabWidth();
		float top = getPaddingTop();
		for (int i = 0; i < mPageCount; i++) {
			float left = getPaddingLeft() + i * (tabWidth + mTabSpacing);
			canvas.drawRect(left, top, left + tabWidth, top + mTabHeight,
					i == mCurrentPage ? mSelectedTabPaint : mTabPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(
				View.resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				View.resolveSize((int) mTabHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no pages set, touches fall through to the default handling.
		if (mPageCount > 0
				&& event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Dividing by bar-plus-gap maps a touch to a slot, so a tap in the gap after a bar
			// counts as that bar. The cast truncates toward zero, so a touch up to one slot left
			// of the padding still gives 0. The range check drops results past the last bar.
			int position = (int) ((event.getX() - getPaddingLeft()) / (getTabWidth() + mTabSpacing));
			if (position >= 0 && position < mPageCount) {
				mOnPageSelectedListener.onPageStripSelected(position);
			}
			// Returns true on any down event, consuming the gesture even when the touch missed
			// every bar.
			return true;
		}
		return super.onTouchEvent(event);
	}
}
