/*
 * Draws a step-progress dial. A full circle of 200 grey ticks is drawn, and the leading ticks are
 * relit in proportion to progress. The count appears in the centre, a title above it, and a
 * subtitle and purpose count below it on either side of a bar. Style attributes read in the
 * constructor set the radius, stroke widths and colours, which initVariable turns into paints
 * reused by onDraw. setProgress stores the values and posts a redraw. The tick circle is drawn on
 * every frame, and the lit ticks and text only while progress is not negative.
 */
package com.lanratra.ibraceletplus.rtco.theme.premier;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.rtco.R;

public class DupSportTasksView extends View {
	private int mTotalProgress = 100; // 总进度
	private float mRadius; // 半径
	private float mStrokeWidth;
	private float mOuterStrokeWidth;
	private int mRingColor;
	private int mRingBgColor;
	private int mOuterRingColor;
	private float mRingRadius;
	private float mOuterRingRadius;
	private int mDataTextColor;
	private int mDescTextColor;

	private Paint mRingPaint;
	private Paint mRingBgPaint;
	private SweepGradient mRingShader = null;
	private Paint mOuterRingPaint;
	private Paint mDataTextPaint;
	private Paint mDescTextPaint;
	private int mProgress;
	private String mCount;
	private String mTitle;
	private String mSubTitle;
	private String mPurposeCount;

	private float mTxtHeight;
	private float mTxtWidth;

	private int mXCenter;
	private int mYCenter;

	private Paint mClockGreyPaint;
	private Paint mClockLightPaint;
	
	public DupSportTasksView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The paints copy the attribute values, so initAttrs must run before initVariable.
		initAttrs(context, attrs);
		initVariable();
	}

	/**
	 * Attributes are read by their index in GZSportTasksView. The background colour sits at
	 * index 7, out of sequence.
	 */
	private void initAttrs(Context context, AttributeSet attrs) {
		TypedArray typeArray = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.GZSportTasksView, 0, 0);

		mRadius = typeArray.getDimension(R.styleable.GZSportTasksView_gzSport0Radius, 80);

		mRingColor = typeArray.getColor(R.styleable.GZSportTasksView_gzSport1RingColor, 0xFFFFFFFF);
		mRingBgColor = typeArray.getColor(R.styleable.GZSportTasksView_gzSport7RingBgColor, 0xFFFFFFFF);

		mStrokeWidth = typeArray.getDimension(R.styleable.GZSportTasksView_gzSport2StrokeWidth, 5);

		mOuterRingColor = typeArray.getColor(R.styleable.GZSportTasksView_gzSport3OuterRingColor, 0xFFFFFFFF);
		mOuterStrokeWidth = typeArray.getDimension(R.styleable.GZSportTasksView_gzSport4OuterStrokeWidth, 20);

		mDataTextColor = typeArray.getColor(R.styleable.GZSportTasksView_gzSport5DataTextColor, 0xFFFFFFFF);
		mDescTextColor = typeArray.getColor(R.styleable.GZSportTasksView_gzSport6DescTextColor, 0xFFFFFFFF);
		typeArray.recycle();

		// 计算半径
		mRingRadius = mRadius + mStrokeWidth / 2;
		// With defaults 80 and 20, this is 90, the centre line of the tick circle.
		mOuterRingRadius = mRadius + mOuterStrokeWidth / 2;
	}

	private void initVariable() {
		mRingBgPaint = new Paint();
		mRingBgPaint.setAntiAlias(true);
		mRingBgPaint.setColor(mRingBgColor);
		mRingBgPaint.setStyle(Paint.Style.STROKE);
		mRingBgPaint.setStrokeWidth(mOuterStrokeWidth);
		mRingBgPaint.setAlpha(30);
		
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

		mDataTextPaint = new Paint();
		mDataTextPaint.setAntiAlias(true);
		mDataTextPaint.setStyle(Paint.Style.FILL);
		mDataTextPaint.setColor(mDataTextColor);
		mDataTextPaint.setTextSize(mRadius / 2);

		mDescTextPaint = new Paint();
		mDescTextPaint.setAntiAlias(true);
		mDescTextPaint.setStyle(Paint.Style.FILL);
		mDescTextPaint.setColor(mDataTextColor);
		mDescTextPaint.setTextSize(mRadius / 8);

		
		mClockGreyPaint = new Paint();
		mClockGreyPaint.setAntiAlias(true);
		mClockGreyPaint.setColor(mDescTextColor);
		mClockGreyPaint.setStyle(Paint.Style.STROKE);
		// Ticks are three quarters of the outer stroke wide. With the default 20 they are 15
		// pixels, spanning 82.5 to 97.5 around the default radius of 90.
		mClockGreyPaint.setStrokeWidth(mOuterStrokeWidth*3/4);
		
		mClockLightPaint = new Paint();
		mClockLightPaint.setAntiAlias(true);
		mClockLightPaint.setColor(mDataTextColor);
		mClockLightPaint.setStyle(Paint.Style.STROKE);
		mClockLightPaint.setStrokeWidth(mOuterStrokeWidth*3/4);

		Paint.FontMetrics fm = mDataTextPaint.getFontMetrics(); // 获取合适的高
		mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The centre is recomputed every frame, so the dial follows size changes.
		mXCenter = getWidth() / 2;
		mYCenter = getHeight() / 2;
		
		if( mRingShader == null){
			mRingShader = new SweepGradient(mXCenter, mYCenter, new int[] { 0xFFFFFF00, 0xFF0000FF, 0xFF00FF00, 0xFFFF0000, 0xFFFFFF00 }, null);
			mRingPaint.setShader(mRingShader);
		}
		
		
		RectF ovalClock = new RectF();
		ovalClock.left = mXCenter - mOuterRingRadius;
		ovalClock.top = mYCenter - mOuterRingRadius ;
		ovalClock.right = mXCenter + mOuterRingRadius;
		ovalClock.bottom = mYCenter + mOuterRingRadius;
		
		// 200 ticks of 1.8 degrees make up the full circle
		for(int i=0; i< 200; i++){
			// Each tick sweeps 1 degree of its 1.8-degree slot, leaving a 0.8-degree gap, starting
			// at twelve o'clock and going clockwise.
			canvas.drawArc(ovalClock, -90 + i*1.8f, 1, false,	mClockGreyPaint);	
		}
		
		if (mProgress >= 0) {
			RectF oval = new RectF();
			oval.left = mXCenter - mOuterRingRadius;
			oval.top = mYCenter - mOuterRingRadius;
			oval.right = mXCenter - mOuterRingRadius	+ mOuterRingRadius * 2;
			oval.bottom = mYCenter - mOuterRingRadius + mOuterRingRadius * 2;

			if(mProgress > 0){
				// There are two ticks per progress point, so 100 lights all 200 and 50 lights the
				// right half. Above 100, the extra ticks wrap round over ticks that are already
				// lit.
				for(int i=0; i< mProgress * 2; i++){
					canvas.drawArc(ovalClock, -90 + i*1.8f, 1, false,	mClockLightPaint);	
				}
			}
			
			// 步数
			String txtStep = mCount;
			if (txtStep != null) {
				mTxtWidth = mDataTextPaint.measureText(txtStep, 0,
						txtStep.length());
				// A baseline a quarter line below centre roughly centres the large count
				// vertically.
				canvas.drawText(txtStep, mXCenter - mTxtWidth / 2, mYCenter
						+ mTxtHeight / 4, mDataTextPaint);
			}
			
			String txtStepTitle = mTitle;
			if (txtStepTitle != null) {
				mTxtWidth = mDescTextPaint.measureText(txtStepTitle, 0,
						txtStepTitle.length());

				Paint.FontMetrics fm = mDescTextPaint.getFontMetrics(); // 获取合适的高
				int txtHeight = (int) Math.ceil(fm.descent - fm.ascent);

				// The title sits three description lines above centre.
				canvas.drawText(txtStepTitle, mXCenter - mTxtWidth / 2, mYCenter
						- txtHeight * 3, mDescTextPaint);
			}

			// The bottom line needs both values: if either is null, none of it is drawn.
			if (mSubTitle != null && mPurposeCount != null) {
				String seperation = " | ";
				float sepTxtWidth = mDescTextPaint.measureText(seperation, 0,
						seperation.length());
				
				Paint.FontMetrics fm = mDescTextPaint.getFontMetrics(); // 获取合适的高
				int txtHeight = (int) Math.ceil(fm.descent - fm.ascent);
				
				canvas.drawText(seperation, mXCenter - sepTxtWidth / 2,
						mYCenter + txtHeight * 3, mDescTextPaint);
				mTxtWidth = mDescTextPaint.measureText(mSubTitle, 0,
						mSubTitle.length());

				// The bar is centred, and both texts are offset by a full separator width. So the
				// subtitle ends, and the purpose count starts, half a separator width clear of the
				// bar.
				canvas.drawText(mSubTitle, mXCenter - mTxtWidth - sepTxtWidth,
						mYCenter + txtHeight * 3, mDescTextPaint);

				mTxtWidth = mDescTextPaint.measureText(mPurposeCount, 0,
						mPurposeCount.length());
				canvas.drawText(mPurposeCount, mXCenter + sepTxtWidth, mYCenter
						+ txtHeight * 3, mDescTextPaint);
			}
		}
	}
	
	/**
	 * Progress is in points, where 100 fills the dial. A null count or title just skips its own
	 * text.
	 */
	public void setProgress(int progress, String count, String title, String subTitle, String purposeCount) {
		mProgress = progress;
		mCount = count;
		mTitle = title;
		mSubTitle = subTitle;
		mPurposeCount = purposeCount;
		
		postInvalidate();
	}
}
