/*
 * Draws a horizontally scrollable bar chart into a cached bitmap and reports taps and scroll-edge
 * events to an OnBarClickedListener. setBars or addPoint1 load data and set mShouldUpdate; onDraw
 * then rebuilds mFullImage (bars, header totals, y-axis labels), and otherwise only copies the
 * cached bitmap. Bars are laid out right to left, with index 0 at the right edge, and are shifted
 * by the drag offsets dis and x. onTouchEvent updates those offsets, stores a hit Path and Region
 * on each drawn bar, and recomputes the same geometry to find a tapped bar. Every touch forces a
 * rebuild.
 */
package com.lanratra.ibraceletplus.rtco.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanratra.ibraceletplus.rtco.CommonAttributes;
import com.lanratra.ibraceletplus.rtco.R;

import java.math.BigDecimal;
import java.util.ArrayList;

public class TrendBarGraph2 extends View {
    private static final int VALUE_FONT_SIZE = 13;
    private static final int AXIS_LABEL_FONT_SIZE = 24;

	// 柱体对象集合
	private ArrayList<Bar> mBars = new ArrayList<Bar>();
	private ArrayList<Bar> mBars2 = new ArrayList<Bar>();
	private Paint mPaint = new Paint();
	private Rect mRectangle = null;

	private boolean mShowBarText = true;
	private boolean mShowAxis = true;
	private int mIndexSelected = -1;
	private int mIndexSelected2 = -1;
	private boolean mShouldUpdate = false;
	
	private  Boolean isDrawLine = true;
	private Context mContext = null;
	private OnTrendItemClickListener onTrendItemClickListener;
	
	/**
	 * Value that maps to a full-height bar; larger values are clamped to full height in onDraw.
	 */
	private int maxValue = 1000;
	private int maxValue2 = 24 * 60;

	/**
	 * x is the offset of the drag in progress; x1 and x2 are the down and current touch X used to
	 * compute it.
	 */
	private float x = 0,x1 = 0,x2= 0;

	
	/**
	 * Accumulated scroll offset from finished drags; added to every bar's left and right so
	 * positive values slide the bars right and bring later list entries into view.
	 */
	private float dis = 0;
	private boolean isAddPoint = true;
	
	/**
	 * Left edge of the last bar in mBars from the latest rebuild, whether or not it was on screen;
	 * onTouchEvent compares it with 20sp to detect that the oldest bar has been dragged into view.
	 */
	private float minleft = 0;
	
	/**
	 * mMeasureUnit, mOprCmd and mItemCnt select the text formatting and the slot count used for
	 * bar width.
	 */
	private int mMeasureUnit = 0; //0公制 1英制
	private String mAverageFmt;
	private String mUnit;
	private int    mOprCmd;
	private int    mItemCnt;
	private Rect gloabRect = new Rect();
	private int[] position = new int[2];
	
	/**
	 * isStepsTouch marks that ACTION_UP hit a bar in the current event; bShowMash marks that a bar
	 * popup was reported as shown, so a later move can dismiss it.
	 */
	private boolean isStepsTouch = false;
	private boolean bShowMash = false;
	

	public TrendBarGraph2(Context context) {
		super(context);
		this.mContext = context;
	}

	public TrendBarGraph2(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		
	}

	/**
	 * 设置监听器
	 * @param l 事件监听器实例
	 */
	public void setOnItemClickListener(OnTrendItemClickListener l) {
		this.onTrendItemClickListener = l;
	}
	
	public void setShowBarText(boolean show) {
		mShowBarText = show;
	}

	public void setShowAxis(boolean show) {
		mShowAxis = show;
	}
	
	/**
	 * Clears drag offsets. mShouldUpdate is not set here, so the next onDraw reuses the cached
	 * bitmap until something else requests a rebuild.
	 */
	public void reset()	{
		x = 0;
		x1 = 0;
		x2 = 0;
		dis = 0;		
		this.invalidate();
	}
	

	/**
	 * Stores the list references and formatting settings, then flags a rebuild. cnt becomes the
	 * divisor for the slot width in onDraw and onTouchEvent.
	 */
	public void setBars(ArrayList<Bar> points, ArrayList<Bar> points2, int max1, int max2,float dis,float x, 
						String avgFmt, String unit, int measureUnit, int oprCmd, int cnt) {
		if (dis == 0) {
			this.dis  = dis;
		}
		if (x == 0) {
			this.x = x;
		}
		this.maxValue = max1;
		this.maxValue2 = max2;

		this.mBars = points;
		this.mBars2 = points2;
		
		this.mAverageFmt = avgFmt;
		this.mUnit       = unit;
		this.mMeasureUnit = measureUnit;
		this.mOprCmd = oprCmd;
		this.mItemCnt = cnt;

		mShouldUpdate = true;
		postInvalidate();
	}

	/**
	 * 给ArrayList添加Bar类型元素
	 * @param p 新的Bar
	 */
	public void addPoint1(Bar p) {
		mBars.add(p);
		mShouldUpdate = true;
		postInvalidate();
	}
	
	public Boolean isLine(float lable, Boolean bool) {
		isDrawLine = bool;
		return isDrawLine;
	}

	/**
	 * 获取所有的Bar元素
	 * @return Bar集合
	 */
	public ArrayList<Bar> getBars() {
		return mBars;
	}

	@Override
	@SuppressLint("DrawAllocation")
	public void onDraw(Canvas ca){
		try {
			// The full chart is redrawn only when no bitmap exists or a change was flagged;
			// otherwise only the drawBitmap at the end runs.
			if (mFullImage == null || mShouldUpdate) {
				mFullImage = Bitmap.createBitmap( getWidth(), getHeight(),Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mFullImage);
				canvas.drawColor(Color.TRANSPARENT);


				// 左，上，右，下的留白
				int selRectMargin = (int) (0 * mContext.getResources().getDisplayMetrics().density);
				float bottomMargin = (50 * mContext.getResources().getDisplayMetrics().density);
				float leftMargin = (0 * mContext.getResources().getDisplayMetrics().density);
				float topMargin = (70 * mContext.getResources().getDisplayMetrics().density);
				float topHdrHeight = (80 * mContext.getResources().getDisplayMetrics().density);		
	
                float midMargin = 0;		
				// 空出标签文字的一行
				if (mShowBarText) {
					mPaint.setTextSize(VALUE_FONT_SIZE * mContext.getResources().getDisplayMetrics().scaledDensity);
					Rect txtBound = new Rect();
					mPaint.getTextBounds("$", 0, 1, txtBound);
					midMargin = ( (getHeight() - bottomMargin - topMargin) / 2) - topHdrHeight;
				} else {
					midMargin = ((getHeight() - bottomMargin - topMargin) / 2) - topHdrHeight;
				}

				//Draw Line
				if (mShowAxis) {
					mPaint.setColor(Color.parseColor("#ffffff"));
					mPaint.setStrokeWidth(1 * mContext.getResources().getDisplayMetrics().density);
					mPaint.setAlpha(150);
					mPaint.setAntiAlias(true);
					canvas.drawLine(0, 
									getHeight() - bottomMargin, 
									getWidth(), getHeight()
									- bottomMargin, mPaint);
				}

				float stepWidth, blockWidth;
				// 计算每步的宽度，计算时要除去两边的 leftMargin 和 rightMargin
				stepWidth = (float)((getWidth() - leftMargin - leftMargin) / (mItemCnt * 6.0));
				// From here leftMargin is the step width, not zero; the header text centering
				// below also uses this value.
				leftMargin = stepWidth; //initial left
				// 计算每个柱体宽度
				blockWidth = (getWidth() - leftMargin - leftMargin - (stepWidth * 2 * mItemCnt)) / mItemCnt;

				int left, top, right, bottom;
				float rate;			
				mPaint.setColor(Color.parseColor("#0f3565"));			
				
				mRectangle = new Rect();

				int pointCnt = 0;
				ArrayList<Bar> fillBars = new ArrayList<Bar>();
				for (Bar b : mBars) {
                    // Example: value 500 with maxValue 1000 gives rate 0.5; 1500 gives 1.5,
                    // clamped to 1.0.
                    rate = (float)b.getValue() / maxValue;
					if(rate > 1.0f){		
						rate = 1.0f;
					}
					
					// 计算每个柱体的坐标值
					left   = (int) (getWidth() 
							- (2 * stepWidth * pointCnt + stepWidth + (pointCnt + 1) * blockWidth + leftMargin)
							+ dis + x);
					right  = (int) (getWidth() 
							- (2 * stepWidth * pointCnt + stepWidth + pointCnt * blockWidth + leftMargin)
							+ dis + x);	
					
					// Y 空出topMargin的距离
					bottom = (int) (getHeight() - bottomMargin);
					// The plot height leaves out the bottom margin, top margin and header. At
					// density 1 and height 400 that is 200px, so rate 0.5 puts top 100px above the
					// baseline at 350.
					top = (int) (bottom - ((getHeight() - bottomMargin - topMargin - topHdrHeight) * rate));
					
					// Assigned before the off-screen test, so it ends up as the left edge of the
					// final list entry even when that bar is skipped.
					minleft = left;
									
					// Off-screen bars are counted but not drawn, and they do not get a new Path or
					// Region. They also stay out of fillBars, so the header totals cover only
					// visible bars.
					if(right < 0 || left > getWidth()){
						// 屏幕外的柱体不绘制
						pointCnt++;
						continue;
					}
					fillBars.add(b);
					
					mRectangle.set(left, top, right, bottom);


					mPaint.setColor(b.getColor());
					mPaint.setAlpha(255);

					canvas.drawCircle((mRectangle.left + mRectangle.right)/2, bottom, 3, mPaint);//画中点
					canvas.drawRect(mRectangle, mPaint);
					
					//Draw text
					if (b.getStartTime() != null) {
						canvas.drawText(b.getStartTime(), 
										(int)((mRectangle.left + mRectangle.right)/2 - 
										mPaint.measureText(b.getStartTime()) / 2),
										getHeight() - bottomMargin / 2, 
										mPaint);
					}					
					
					// 让数据集中的每一个bar都自带一个点击区的路径
					Path path = new Path();
					// The hit path and region equal the drawn bar because selRectMargin is zero;
					// onTouchEvent intersects them to get the tap bounds for ACTION_DOWN.
					path.addRect(
							new RectF(mRectangle.left - selRectMargin,
									mRectangle.top - selRectMargin,
									mRectangle.right + selRectMargin,
									mRectangle.bottom + selRectMargin), Path.Direction.CW);
					b.setPath(path);
					
					b.setRegion(new Region(mRectangle.left - selRectMargin,
										   mRectangle.top - selRectMargin,
										   mRectangle.right + selRectMargin,
										   mRectangle.bottom + selRectMargin));

					if (mShowBarText) {
						mPaint.setTextSize(VALUE_FONT_SIZE * mContext.getResources().getDisplayMetrics().scaledDensity);
						mPaint.setColor(Color.BLACK);	
						
						Rect txtBound = new Rect();
						mPaint.getTextBounds(b.getValueString(), 0, 1, txtBound);
						// 设置选中框锚点
						int rectLeft, rectTop, rectRight, rectBottom;
						rectLeft = (int) (mRectangle.left - 3 * stepWidth);
						rectTop = (int) (getHeight() - 2 * midMargin - bottomMargin - topHdrHeight * 1.5) ;
						rectRight = (int) (mRectangle.right + 3 * stepWidth);
						rectBottom = (int) (rectTop + 35 * mContext.getResources().getDisplayMetrics().scaledDensity);
						
						Boolean isTextValue = b.isSetvaluetext();
						if(isTextValue){
						}
					}
					
					pointCnt++;
				}
				
				int totalCadences = 0;
				String startDate;
				String endDate;
				
				// fillBars holds visible bars from right to left, so the last entry is the
				// leftmost one and the range reads left to right. With no visible bar this get(-1)
				// throws, and the catch below skips drawing for this frame while mShouldUpdate
				// stays true.
				startDate = (fillBars.get(fillBars.size() - 1)).getName();
				endDate   = fillBars.get(0).getName();
				String strDate = startDate + " - " + endDate;

				for (int i = 0; i < fillBars.size(); i++) {
					totalCadences += fillBars.get(i).getValue();
				}
				
				// Integer average of visible values. Example: 7350 over 3 bars gives 2450, which
				// the distance case formats as 2.45 (divided by 1000, rounded half-up to two
				// places).
				int averageCadences = totalCadences / fillBars.size();
				String strAverageCadencesFmt = "";
				// Command ids other than the three handled cases leave the text empty.
				switch (mOprCmd)
				{
				case CommonAttributes.cmd_walk:
					strAverageCadencesFmt = String.format(mAverageFmt, String.valueOf(averageCadences), this.mUnit);
					break;
				case CommonAttributes.cmd_distance:

					switch (mMeasureUnit)
					{
					case 0:
						strAverageCadencesFmt = String.format(mAverageFmt, (new BigDecimal((averageCadences / 1000.0)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + ""), this.mUnit);
						break;
					case 1:
						strAverageCadencesFmt = String.format(mAverageFmt, (new BigDecimal((averageCadences *CommonAttributes. KM2MILE/ 1000.0)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + ""), this.mUnit);
						break;
					}
					
					break;
				case CommonAttributes.cmd_calorie:
					strAverageCadencesFmt = String.format(mAverageFmt, String.valueOf(averageCadences), this.mUnit);
					break;
				}
				
				String strTotalCadencesFmt = "";
				String strTotalCadences = mContext.getResources().getString(R.string.exercise_trend_count);
				switch (mOprCmd)
				{
				case CommonAttributes.cmd_walk:
					strTotalCadencesFmt = String.format(strTotalCadences, String.valueOf(totalCadences), this.mUnit);
					break;
				case CommonAttributes.cmd_distance:
					switch (mMeasureUnit)
					{
					case 0:
						strTotalCadencesFmt = String.format(strTotalCadences, (new BigDecimal((totalCadences / 1000.0)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + ""), this.mUnit);
						break;
					case 1:
						strTotalCadencesFmt = String.format(strTotalCadences, (new BigDecimal((totalCadences * CommonAttributes.KM2MILE / 1000.0)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + ""), this.mUnit);
						break;
					}
					
					break;
				case CommonAttributes.cmd_calorie:
					strTotalCadencesFmt = String.format(strTotalCadences, String.valueOf(totalCadences), this.mUnit);	
					break;
				}				
				
				mPaint.setColor(Color.parseColor("#FFFFFF"));
				mPaint.setStrokeWidth(1 * mContext.getResources().getDisplayMetrics().density);
				mPaint.setAlpha(255);
				mPaint.setAntiAlias(true);
				mPaint.setFakeBoldText(true);
				mPaint.setTextSize(36 * mContext.getResources().getDisplayMetrics().scaledDensity);			
			    // Centers the text in getWidth() minus the step width held in leftMargin. The
			    // three header lines sit at baselines of 50, 80 and 105sp.
			    int startWidth= (int) ( (int)(getWidth()-leftMargin) / 2 - mPaint.measureText(strTotalCadencesFmt) / 2);
				int startheight = (int) (50 * mContext.getResources().getDisplayMetrics().scaledDensity);
				canvas.drawText(strTotalCadencesFmt, startWidth, startheight, mPaint);
			
				mPaint.setFakeBoldText(false);
				mPaint.setTextSize(AXIS_LABEL_FONT_SIZE * mContext.getResources().getDisplayMetrics().scaledDensity);
				startWidth= (int) ( (int)(getWidth()-leftMargin) / 2 - mPaint.measureText(strDate) / 2);
				startheight = (int) (80 * mContext.getResources().getDisplayMetrics().scaledDensity);
				canvas.drawText(strDate, startWidth, startheight, mPaint);				
				
				mPaint.setTextSize(16 * mContext.getResources().getDisplayMetrics().scaledDensity);
				startWidth= (int) ( (int)(getWidth()-leftMargin) / 2 - mPaint.measureText(strAverageCadencesFmt) / 2);
				startheight = (int) (105 * mContext.getResources().getDisplayMetrics().scaledDensity);
				canvas.drawText(strAverageCadencesFmt, startWidth, startheight, mPaint);
				
				// top here is the full-height bar top, used to place the maximum label.
				bottom = (int) (getHeight() - bottomMargin);
				top = (int) (bottom - (getHeight() - bottomMargin - topMargin - topHdrHeight));
				float rulerLeftWidth = 40*mContext.getResources().getDisplayMetrics().density;
				Rect lftRect = new Rect();
				mPaint.setColor(mContext.getResources().getColor(R.color.grey));
				mPaint.setAlpha(80);
				
				// Declares a local x that shadows the drag-offset field for the rest of this
				// block; from here on x is only the label's X position.
				int x = 0, y = 0;
				String tagTxt = "";
				// Grey strip 40dp wide down the full left side, drawn over any bars beneath it.
				lftRect.set(0,
						0,
						(int) rulerLeftWidth,
						getHeight());
				canvas.drawRect(lftRect,mPaint);
				
				tagTxt = "00";
				mPaint.setColor(mContext.getResources().getColor(R.color.white));
				mPaint.setTextSize(12 * mContext.getResources().getDisplayMetrics().scaledDensity);
				mPaint.setStrokeWidth(1 * mContext.getResources().getDisplayMetrics().density);
				mPaint.setAlpha(255);
				mPaint.setAntiAlias(true);
				mPaint.setFakeBoldText(true);
				Paint.FontMetrics fm = mPaint.getFontMetrics(); 
				int mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
				// 获取文字宽度并设置好文字的X，Y轴坐标
				x = (int) (rulerLeftWidth / 2 - mPaint.measureText(tagTxt) / 2);
				y = (int)(bottom + mTxtHeight/2);
				// 画出文字
				canvas.drawText(tagTxt, x, y, mPaint);
				
				// Axis labels show zero at the baseline, half of maxValue at mid-height and
				// maxValue at the top, in thousands. Example: maxValue 1000 gives 0.5K and 1.0K.
				BigDecimal tmp=new BigDecimal(maxValue / 2000.0);
				tagTxt = tmp.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue() + "K";
				// 获取文字宽度并设置好文字的X，Y轴坐标
				x = (int) (rulerLeftWidth / 2 - mPaint.measureText(tagTxt) / 2);
				y = (int)((bottom + top)/2  + mTxtHeight/2);
				// 画出文字
				canvas.drawText(tagTxt, x, y, mPaint);
				
				tmp=new BigDecimal(maxValue / 1000.0);
				tagTxt = tmp.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue() + "K";
				// 获取文字宽度并设置好文字的X，Y轴坐标
				x = (int) (rulerLeftWidth / 2 - mPaint.measureText(tagTxt) / 2);
				y = (int)(top + mTxtHeight/2);
				// 画出文字
				canvas.drawText(tagTxt, x, y, mPaint);			
				
				mShouldUpdate = false;
			}
			
			ca.drawBitmap(mFullImage, 0, 0, null);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}		
	}	
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// DOWN picks the bar whose stored hit area contains the touch. UP confirms a tap only if
		// the same bar's full-height column still contains the touch. Afterwards the drag offsets
		// are updated.
		Point startPt = new Point();
		startPt.x = (int) event.getX();
		startPt.y = (int) event.getY();
		int pos = 0;
		for (Bar b : mBars) {
			// Setting the path clipped to the region gives the bar's drawn rectangle. A bar that
			// was never drawn yields empty bounds and cannot be hit.
			Region r = new Region();
			if (b.getPath() != null && b.getRegion() != null) {
				r.setPath(b.getPath(), b.getRegion());
			}
			Rect rect = r.getBounds();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (isContains(rect, null, startPt.x, startPt.y)) {
					mIndexSelected = pos;
					break;
				} else {
					// Cleared for each non-matching bar, so the index stays set only when the loop
					// breaks on a hit.
					mIndexSelected = -1;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// 计算每个柱体的坐标值, 复刻 onDraw 里面的代码
				// 左，上，右，下的留白
				int selRectMargin = (int) (0 * mContext.getResources().getDisplayMetrics().density);
				float bottomMargin = (50 * mContext.getResources().getDisplayMetrics().density);
				float leftMargin = (0 * mContext.getResources().getDisplayMetrics().density);
				float topMargin = (70 * mContext.getResources().getDisplayMetrics().density);
				float topHdrHeight = (80 * mContext.getResources().getDisplayMetrics().density);

				float stepWidth, blockWidth;
				stepWidth = (float)( (getWidth() - leftMargin - leftMargin) / (mItemCnt * 6.0));
				leftMargin = stepWidth;
				// 计算每个柱体宽度
				blockWidth = (getWidth() - leftMargin - leftMargin - (stepWidth * 2 * mItemCnt)) / mItemCnt;
				
				float rate = 1.0f;
				int left, top, right, bottom;

				// Same layout formula as onDraw, using the current drag offset x, which is only
				// folded into dis later in this method.
				left   = (int) (getWidth() 
						- (2 * stepWidth * pos + stepWidth + (pos + 1) * blockWidth + leftMargin)
						+ dis + x);
				right  = (int) (getWidth() 
						- (2 * stepWidth * pos + stepWidth + pos * blockWidth + leftMargin)
						+ dis + x);	
				
				bottom = (int) (getHeight() - bottomMargin);
				// With rate 1.0 the test column spans the full plot height, so a tap above a short
				// bar still counts.
				top = (int) (bottom - ((getHeight() - bottomMargin - topMargin  - topHdrHeight) * rate));

				Rect zeroRect = new Rect(left, 
						 				 top,
						                 right,
						                 bottom);
				
				// A tap requires a listener and the same bar index on DOWN and UP.
				if (isContains(zeroRect, null, startPt.x, startPt.y) && mListener != null && mIndexSelected == pos) {
					// 触摸自带的点击
					isStepsTouch = true;

					rate = (float)b.getValue() / maxValue;
					rect.top = (int) (rect.top + (rect.bottom - rect.top) * (1 - rate));
					
					getGlobalVisibleRect(gloabRect);
                    getLocationOnScreen(position);
                    Rect outRect = new Rect();
                    getWindowVisibleDisplayFrame(outRect);
                    int statusBarHeight = outRect.top;
                    // Converts the bar's actual extent to window coordinates: the view's global
                    // top minus the status bar height (the top of the visible display frame), plus
                    // the bar's local top and bottom.
                    top = (int) (bottom - (getHeight() - bottomMargin - topMargin - topHdrHeight) * rate);
                    // 转换为去掉状态栏后的窗口坐标
                    rect.left = left;
                    rect.right = right;
                    rect.top = gloabRect.top - statusBarHeight + top;
                    rect.bottom = gloabRect.top - statusBarHeight + bottom;
					
					float cadences = b.getValue();
					String strTotalCadences = mContext.getResources().getString(R.string.exercise_trend_count);
					String strTotalCadencesFmt = "";
					switch (mOprCmd)
					{
					case CommonAttributes.cmd_walk:
						strTotalCadencesFmt = String.format(strTotalCadences, String.valueOf((int) cadences), this.mUnit);
						break;
					case CommonAttributes.cmd_distance:
						switch (mMeasureUnit)
						{
						case 0:
							strTotalCadencesFmt = String.format(strTotalCadences, (new BigDecimal((cadences / 1000.0)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + ""), this.mUnit);
							break;
						case 1:
							strTotalCadencesFmt = String.format(strTotalCadences, (new BigDecimal((CommonAttributes.KM2MILE * cadences / 1000.0)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + ""), this.mUnit);
							break;
						}
						break;
					case CommonAttributes.cmd_calorie:
						strTotalCadencesFmt = String.format(strTotalCadences, String.valueOf((int) cadences), this.mUnit);
						break;
					}
					
					// Type 1 with a bar index and rect reports a tapped bar together with its
					// formatted value and name.
					mListener.onClick(mIndexSelected, 1, rect, strTotalCadencesFmt, b.getName());
					bShowMash = true;
					break;
				}
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				mIndexSelected = -1;
			}
			pos++;
		}
		
		// An UP that hit no bar sends index -1 with a null rect, which bShowMash tracks as the
		// popup being closed.
		if (event.getAction() == MotionEvent.ACTION_UP && !isStepsTouch && mListener != null) {
			mListener.onClick(-1, 1, null, "", "");
			bShowMash = false;
		}
		
		//TouchMove
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
		        x1 = event.getX();
				break;
			case MotionEvent.ACTION_UP:
				isAddPoint = true;
				// Folds the finished drag into the total offset, so the next drag starts from the
				// current position.
				dis += x;
				x = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				// Any move closes a shown popup by sending the same -1 message used for an empty
				// tap.
				if(bShowMash && mListener != null){//当显示的时候
					mListener.onClick(-1, 1, null, "", "");
					bShowMash = false;
				}
				x2 = event.getX();
				x = x2 - x1;

				// Once the last bar's left edge is more than 20sp from the view's left side, type
				// 3 is sent once per gesture; isAddPoint is re-armed on UP.
				if(minleft > (20 * mContext.getResources().getDisplayMetrics().scaledDensity) 
						&& isAddPoint && mListener != null){
						mListener.onClick(mIndexSelected2, 3, null, "", "");
						isAddPoint = false;				
				}
				// The total offset cannot go below zero, so bar 0 cannot be dragged past its
				// resting spot at the right edge. Example: dis 30 and x -50 reset both to 0.
				if(dis + x < 0){//累计的位移<0
					dis = 0;
					x = 0;
				}			
				break;

			case MotionEvent.ACTION_CANCEL:
				break;

			default:
				break;
		}

		
		// Every touch event rebuilds the bitmap so the new offsets take effect.
		mShouldUpdate = true;
		postInvalidate();
		// Cleared after each event so the next ACTION_UP starts with no hit.
		isStepsTouch = false;
		return true;
	}
	
	public void setTruemShouldUpdate() {
		mShouldUpdate = true;
		postInvalidate();
	}

	// 释放资源
	@Override
	protected void onDetachedFromWindow() {
		// Cleared after recycle, so a later onDraw builds a new bitmap.
		if (mFullImage != null) {
			mFullImage.recycle();
			mFullImage = null;
		}

		super.onDetachedFromWindow();
	}


	private OnBarClickedListener mListener;

	// 注册事件的处理方法
	public interface OnBarClickedListener {
		/**
		 * index is the bar position counted from the right edge, or -1. The rect is in window
		 * coordinates, or null when no bar is involved.
		 */
		void onClick(int index, int type, Rect rect, String countText, String barName);
	}

	// 设置注册方法
	public void setOnBarClickedListener(OnBarClickedListener bcl) {
		mListener = bcl;
	}
	
	public void getWindowRect() {
	}

	// Bitmap
	private Bitmap mFullImage;
	
	// 点在矩形内（且在detachRect下方）就返回true
	private boolean isContains(Rect rect, Rect detachRect, float point_x, float point_y) {
		int top_y = 0;
		if (detachRect != null) {
			top_y = detachRect.bottom;
		}
		
		// Uses strict comparisons, so points exactly on an edge do not count. With detachRect
		// null, y must be greater than 0.
		return point_y > top_y && point_y < rect.bottom
				&& point_x > rect.left && point_x < rect.right;
	}

}
