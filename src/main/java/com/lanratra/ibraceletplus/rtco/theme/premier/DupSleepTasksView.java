/*
 * Draws a circular sleep chart. It has an inner ring split into arcs coloured by each sleep item's
 * type, a faint outer ring behind it, a dial of ticks labelled 0, 6, 12 and 18, and a large centre
 * value with a title above and a subtitle below. Style attributes read in the constructor set the
 * radii, stroke widths and colours, and initVariable turns them into paints that onDraw reuses on
 * every frame. Callers pass data through setProgress, which stores it and posts a redraw. Nothing
 * is drawn until a sleep item array has been supplied and progress is not negative.
 */
package com.lanratra.ibraceletplus.rtco.theme.premier;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.rtco.CommonAttributes;
import com.lanratra.ibraceletplus.rtco.R;
import com.lanratra.ibraceletplus.rtco.utils.SleepItem;

public class DupSleepTasksView extends View {
	
	private float mRadius;
	private float mStrokeWidth;
	private float mOuterStrokeWidth;
	private int mRingColor;

	private int mCircleColorDeep;
	private int mCircleColorExtremelyLight;
	private int mCircleColorEmpty;

	private int mOuterRingColor;
	private float mRingRadius;
	private float mOuterRingRadius;
	private float mStartAngle;
	private int mDataTextColor;
	private int mDescTextColor;

	private Paint mRingPaint;
	private Paint mRingDeepPaint;
	private Paint mRingExtremelyLightPaint;
	private Paint mCirclePaint;
	private Paint mRingEmptyPaint;

	private Paint mOuterRingPaint;
	private Paint mDataTextPaint;
	private Paint mDescTextPaint;
	private Paint mClockPaint;


	/**
	 * Only checked for being non-negative before drawing, and its default of 0 passes that check.
	 */
	private int mProgress;
	private String mCount;
	private String mTitle;
	private String mSubTitle;

	private float mTxtHeight;
	/**
	 * Scratch width, overwritten for each string measured in onDraw; it carries nothing between
	 * frames.
	 */
	private float mTxtWidth;

	private int mXCenter;
	private int mYCenter;
	private Paint mClockTextPaint;

	private Paint mClockLightPaint;
	/**
	 * Segments in drawing order. A null array suppresses all drawing, and a null entry leaves an
	 * empty gap of the default item angle.
	 */
	private SleepItem[] mSleepItem;
	
	/**
	 * The paints copy the attribute values, so initAttrs must run before initVariable.
	 */
	public DupSleepTasksView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
		initVariable();
	}

	/**
	 * Attributes are read by their index in GZSleepTasksView. Any attribute left unset falls back
	 * to opaque white or the given dimension.
	 */
	private void initAttrs(Context context, AttributeSet attrs) {
		TypedArray typeArray = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.GZSleepTasksView, 0, 0);

		mRadius = typeArray.getDimension(R.styleable.GZSleepTasksView_gzSleep0Radius, 80);

		mRingColor = typeArray.getColor(R.styleable.GZSleepTasksView_gzSleep1RingColor, 0xFFFFFFFF);
		
		mCircleColorDeep = typeArray.getColor(R.styleable.GZSleepTasksView_gzSleep2CircleColorDeep, 0xFFFFFFFF);
		mCircleColorExtremelyLight = typeArray.getColor(R.styleable.GZSleepTasksView_gzSleep3CircleColorExtremelyLight, 0xFFFFFFFF);
		
		mCircleColorEmpty = typeArray.getColor(R.styleable.GZSleepTasksView_gzSleep4CircleColorEmpty, 0xFFFFFFFF);

		mStrokeWidth = typeArray.getDimension(R.styleable.GZSleepTasksView_gzSleep5StrokeWidth, 10);

		mOuterRingColor = typeArray.getColor(R.styleable.GZSleepTasksView_gzSleep6OuterRingColor, 0xFFFFFFFF);
		mOuterStrokeWidth = typeArray.getDimension(R.styleable.GZSleepTasksView_gzSleep7OuterStrokeWidth, 20);

		mDataTextColor = typeArray.getColor(R.styleable.GZSleepTasksView_gzSleep8DataTextColor, 0xFFFFFFFF);
		mDescTextColor = typeArray.getColor(R.styleable.GZSleepTasksView_gzSleep9DescTextColor, 0xFFFFFFFF);
		typeArray.recycle();

		// 计算半径
		mRingRadius = mRadius + mStrokeWidth / 2;
		// Each stroke is centred on its radius, so adding half the stroke puts both rings' inner
		// edge at mRadius. With defaults 80, 10 and 20, the inner ring spans 80 to 90 and the
		// outer ring 80 to 100.
		mOuterRingRadius = mRadius + mOuterStrokeWidth / 2;

	}

	private void initVariable() {
		// Android measures arc angles clockwise from three o'clock, so -90 starts the first
		// segment at twelve o'clock.
		mStartAngle = -90;

		mRingPaint = new Paint();
		mRingPaint.setAntiAlias(true);
		mRingPaint.setColor(mRingColor);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(mStrokeWidth);

		mOuterRingPaint = new Paint();
		mOuterRingPaint.setAntiAlias(true);
		mOuterRingPaint.setColor(mOuterRingColor);
		mOuterRingPaint.setStyle(Paint.Style.STROKE);
		mOuterRingPaint.setStrokeWidth(mOuterStrokeWidth);
		// setAlpha after setColor replaces the attribute colour's own alpha, so the outer ring is
		// drawn at 30 of 255.
		mOuterRingPaint.setAlpha(30);
		
		mRingDeepPaint = new Paint();
		mRingDeepPaint.setAntiAlias(true);
		mRingDeepPaint.setColor(mCircleColorDeep);
		mRingDeepPaint.setStyle(Paint.Style.STROKE);
		mRingDeepPaint.setStrokeWidth(mStrokeWidth);
		
		mRingExtremelyLightPaint = new Paint();
		mRingExtremelyLightPaint.setAntiAlias(true);
		mRingExtremelyLightPaint.setColor(mCircleColorExtremelyLight);
		mRingExtremelyLightPaint.setStyle(Paint.Style.STROKE);
		mRingExtremelyLightPaint.setStrokeWidth(mStrokeWidth);
		
		mRingEmptyPaint = new Paint();
		mRingEmptyPaint.setAntiAlias(true);
		mRingEmptyPaint.setColor(mCircleColorEmpty);
		mRingEmptyPaint.setStyle(Paint.Style.STROKE);
		mRingEmptyPaint.setStrokeWidth(mStrokeWidth);
		mRingEmptyPaint.setAlpha(50);
		
		mClockPaint = new Paint();
		mClockPaint.setAntiAlias(true);
		mClockPaint.setColor(mCircleColorEmpty);
		mClockPaint.setStyle(Paint.Style.STROKE);
		mClockPaint.setStrokeWidth(mStrokeWidth/2);
		
		mClockLightPaint = new Paint();
		mClockLightPaint.setAntiAlias(true);
		mClockLightPaint.setColor(mDescTextColor);
		mClockLightPaint.setStyle(Paint.Style.STROKE);
		mClockLightPaint.setStrokeWidth(mStrokeWidth/2);
		
		mDataTextPaint = new Paint();
		mDataTextPaint.setAntiAlias(true);
		mDataTextPaint.setStyle(Paint.Style.FILL);
		mDataTextPaint.setColor(mDataTextColor);
		// Text sizes scale with the radius: with the default 80, the centre value is about 26.7
		// and the clock and description text are 10.
		mDataTextPaint.setTextSize(mRadius / 3);
		
		mClockTextPaint = new Paint();
		mClockTextPaint.setAntiAlias(true);
		mClockTextPaint.setStyle(Paint.Style.FILL);
		mClockTextPaint.setColor(mDataTextColor);
		mClockTextPaint.setTextSize(mRadius / 8);
		mClockTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		mDescTextPaint = new Paint();
		mDescTextPaint.setAntiAlias(true);
		mDescTextPaint.setStyle(Paint.Style.FILL);
		mDescTextPaint.setColor(mDescTextColor);
		mDescTextPaint.setTextSize(mRadius / 8);

		Paint.FontMetrics fm = mDataTextPaint.getFontMetrics(); 
		// Ascent is negative, so descent minus ascent is the full line height, rounded up to whole
		// pixels.
		mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The centre is recomputed every frame, so the chart follows size changes.
		mXCenter = getWidth() / 2;
		mYCenter = getHeight() / 2;
		
		// Count, title and subtitle are measured inside this branch without null checks, so they
		// must be set whenever sleep items are.
		if (mProgress >= 0 && mSleepItem != null) {
			float totalAngle = 0;
			// The backdrop arc spans the default item angle times the number of items, whatever
			// angles the items themselves carry.
			for(int i=0; i< mSleepItem.length; i++){
				float itemAngle = CommonAttributes.sleep_item_angle;
				totalAngle += itemAngle;
			}
			RectF ovalOut = new RectF();
			ovalOut.left = mXCenter - mOuterRingRadius;
			ovalOut.top = mYCenter - mOuterRingRadius;
			ovalOut.right = mXCenter - mOuterRingRadius	+ mOuterRingRadius * 2;
			ovalOut.bottom = mYCenter - mOuterRingRadius + mOuterRingRadius * 2;

			canvas.drawArc(ovalOut, mStartAngle, totalAngle + 1, false,	mOuterRingPaint); // 绘制外圆环
			
			RectF oval = new RectF();
			oval.left = mXCenter - mRingRadius;
			oval.top = mYCenter - mRingRadius;
			oval.right = mXCenter - mRingRadius + mRingRadius * 2;
			oval.bottom = mYCenter - mRingRadius + mRingRadius * 2;
			float curAngle = mStartAngle;
			// each sleep segment is drawn with the paint of its sleep type
			for(int i=0; i< mSleepItem.length; i++){
				// A null entry keeps this default angle, so it still moves the start of later
				// segments.
				float itemAngle = CommonAttributes.sleep_item_angle;
				SleepItem item = mSleepItem[i];
				if (item != null){
					itemAngle = item.getmAngle();
					// Types 1 to 4 select the empty, extremely light, plain and deep paints. Each
					// sweep is one degree longer than the item's angle, so neighbouring arcs
					// overlap instead of leaving a hairline seam. Type 0 and unknown types draw
					// nothing but still advance curAngle.
					switch (item.getmType()) {
					case  1:
						canvas.drawArc(oval, curAngle, itemAngle + 1, false,	mRingEmptyPaint);
						break;
					case  2:
						canvas.drawArc(oval, curAngle, itemAngle + 1, false,	mRingExtremelyLightPaint);
						break;
					case  3:
						canvas.drawArc(oval, curAngle, itemAngle + 1, false,	mRingPaint);
						break;
					case  4:
						canvas.drawArc(oval, curAngle, itemAngle + 1, false,	mRingDeepPaint);
						break;
					case  0:
					default:
						break;
				}
			}
				
				curAngle = curAngle + itemAngle;
			}
						
			RectF ovalClock = new RectF();
			// The dial radius is mRadius + mOuterStrokeWidth - mStrokeWidth/2. With defaults 80,
			// 20 and 10 that is 95, and the 5-pixel tick stroke spans 92.5 to 97.5, just inside
			// the outer ring's edge at 100.
			ovalClock.left = mXCenter - mOuterRingRadius - mOuterStrokeWidth/2 + mStrokeWidth/2;
			ovalClock.top = mYCenter - mOuterRingRadius - mOuterStrokeWidth/2 + mStrokeWidth/2;
			ovalClock.right = mXCenter - mOuterRingRadius
					+ mOuterRingRadius * 2 + mOuterStrokeWidth/2 - mStrokeWidth/2;
			ovalClock.bottom = mYCenter - mOuterRingRadius + mOuterRingRadius * 2
					+ mOuterStrokeWidth/2 - mStrokeWidth/2;

			Paint.FontMetrics fm = mClockTextPaint.getFontMetrics();
			int clockTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
			
			
			// Ticks are 15 degrees apart, so four labelled quarter points with five ticks between
			// each split the circle into 24 steps. Each tick is an empty-colour half-degree arc
			// beside a description-colour one.
			float itemWidth = 0.5f;
			String clock = "0";
			mTxtWidth = mClockTextPaint.measureText(clock, 0, clock.length());
			// Centred horizontally near the top, dropped inside the dial by half a clock-text line
			// plus 10 pixels.
			canvas.drawText(clock, mXCenter - mTxtWidth / 2,  mYCenter - (mRadius + mOuterStrokeWidth) + clockTxtHeight / 2 + 10, mClockTextPaint);
			for(int i=0; i<5; i++){
				// Ticks from -75 to -15 degrees fill the quarter from the top to three o'clock,
				// with the empty-colour half placed before the light half.
				canvas.drawArc(ovalClock,  -75 + i*15 - itemWidth,  itemWidth, false,	mClockPaint);
				canvas.drawArc(ovalClock,  -75 + i*15, 			  itemWidth, false,	mClockLightPaint);
			}
			
			clock = "6";
			mTxtWidth = mClockTextPaint.measureText(clock, 0, clock.length());
			// Right-aligned 5 pixels inside the outer edge at three o'clock, with the baseline a
			// third of a line below centre.
			canvas.drawText(clock, mXCenter + (mRadius + mOuterStrokeWidth) - mTxtWidth - 5, mYCenter + clockTxtHeight / 3, mClockTextPaint);
			for(int i=0; i<5; i++){
				// Ticks from 15 to 75 degrees; here the empty-colour half follows the light half.
				canvas.drawArc(ovalClock,  15 + i*15 + itemWidth,  itemWidth, false,	mClockPaint);
				canvas.drawArc(ovalClock,  15 + i*15, 			 itemWidth, false,	mClockLightPaint);
			}
			
			
			clock = "12";
			mTxtWidth = mClockTextPaint.measureText(clock, 0, clock.length());
			// Baseline sits 5 pixels above the outer edge at the bottom.
			canvas.drawText(clock, mXCenter - mTxtWidth / 2, mYCenter + (mRadius + mOuterStrokeWidth) - 5, mClockTextPaint);
			for(int i=0; i<5; i++){
				canvas.drawArc(ovalClock,  105 + i*15 + itemWidth, itemWidth, false,	mClockPaint);	
				canvas.drawArc(ovalClock,  105 + i*15, 			itemWidth, false,	mClockLightPaint);	
			}		
			
			clock = "18";
			mTxtWidth = mClockTextPaint.measureText(clock, 0, clock.length());
			// Starts exactly at the outer edge on the left.
			canvas.drawText(clock, mXCenter - (mRadius + mOuterStrokeWidth), mYCenter + clockTxtHeight / 3, mClockTextPaint);
			for(int i=0; i<5; i++){
				// Ticks from -165 to -105 degrees close the circle between nine o'clock and the
				// top.
				canvas.drawArc(ovalClock,    - 180 + 15 + i*15 - itemWidth, itemWidth, false,	mClockPaint);	
				canvas.drawArc(ovalClock,    - 180 + 15 + i*15, 			itemWidth, false,	mClockLightPaint);	
			}

			String txtStep = mCount;
			mTxtWidth = mDataTextPaint
					.measureText(txtStep, 0, txtStep.length());
			// A baseline a quarter line below centre roughly centres the large value vertically.
			canvas.drawText(txtStep,
					mXCenter - mTxtWidth / 2, mYCenter + mTxtHeight / 4,
					mDataTextPaint);

			fm = mDescTextPaint.getFontMetrics();
			int txtHeight = (int) Math.ceil(fm.descent - fm.ascent);
			
			String txtStepTitle = mTitle;
			mTxtWidth = mDescTextPaint.measureText(txtStepTitle, 0,
					txtStepTitle.length());
			// The title sits two description lines above centre and the subtitle three below,
			// leaving room for the large value between them.
			canvas.drawText(txtStepTitle, mXCenter - mTxtWidth / 2, mYCenter
					- txtHeight * 2, mDescTextPaint);

			mTxtWidth = mDescTextPaint.measureText(mSubTitle,
					0, mSubTitle.length());
			canvas.drawText(mSubTitle, mXCenter - mTxtWidth / 2, mYCenter
					+ txtHeight * 3, mDescTextPaint);
		}
	}
	
	/**
	 * Leaves the sleep items and start angle unchanged, so it only shows something once the
	 * six-argument overload has supplied items.
	 */
	public void setProgress(int progress, String count, String title, String subTitle) {
		mProgress = progress;
		mCount = count;
		mTitle = title;
		mSubTitle = subTitle;
		
		// postInvalidate may be called from any thread; the redraw then runs on the UI thread.
		postInvalidate();
	}
	
	public void setProgress(int progress, String count, String title, String subTitle, float startAngle, SleepItem[] sItem) {
		mProgress = progress;
		mCount = count;
		mTitle = title;
		mSubTitle = subTitle;
		// Only the array reference is stored, so later changes to its entries appear on the next
		// redraw.
		mSleepItem = sItem;
		
		mStartAngle = startAngle;
		
		postInvalidate();
	}
}
