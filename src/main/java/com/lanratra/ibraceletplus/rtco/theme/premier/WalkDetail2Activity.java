/*
 * Shows a trend chart of one daily metric over three ranges: seven days, thirty days and twelve
 * months. The launching intent picks the metric as steps, distance or calories. onCreate opens the
 * database, picks the unit label, builds the views in init and loads the first seven-day batch.
 * Each loader queries the sport history table, turns every day or month into a Bar paired with a
 * sleep Bar, and appends both to per-range lists that live as long as the activity. The field
 * typedata records the active range and decides which lists, maximum and selected index the tab
 * handlers and the bar-click listener use. A bar click highlights that bar and floats a
 * translucent overlay window, which tab switches and onDestroy remove.
 */
package com.lanratra.ibraceletplus.rtco.theme.premier;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valderel.androidcharts.BarView;
import com.lanratra.ibraceletplus.rtco.BleFragmentActivity;
import com.lanratra.ibraceletplus.rtco.CommonAttributes;
import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rtco.R;
import com.lanratra.ibraceletplus.rtco.utils.DateUtil;
import com.lanratra.ibraceletplus.rtco.utils.SleepHistoryItem;
import com.lanratra.ibraceletplus.rtco.utils.SleepItemEx2;
import com.lanratra.ibraceletplus.rtco.utils.SportHistory;
import com.lanratra.ibraceletplus.rtco.utils.SportHistoryItem;
import com.lanratra.ibraceletplus.rtco.utils.SysUtils;
import com.lanratra.ibraceletplus.rtco.widget.Bar;
import com.lanratra.ibraceletplus.rtco.widget.NoScrollViewPager;
import com.lanratra.ibraceletplus.rtco.widget.TrendBarGraph2;
import com.lanratra.ibraceletplus.rtco.widget.UserGeoView;
import com.mypage.customview.HorizontalListView;
import com.mypage.customview.Model;
import com.mypage.customview.MyAdapter;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Activity behind the trend screen; all per-range data is cached in its instance fields, so
 * switching tabs redraws from memory and only a graph request (flag 3) or an empty list triggers
 * another database query.
 */
public class WalkDetail2Activity extends Activity
{
	/**
	 * Number of tabs; the indicator width and every indicator offset divide the screen width by
	 * this, so it must match the three tab views wired in init.
	 */
	private static final int TAB_NUM = 3;
	/**
	 * Metric selector from the intent extra "oprCmd": 1 labels the values as steps, 3 converts
	 * steps to distance, 4 converts steps to calories; any other value keeps raw steps with an
	 * empty unit label.
	 */
	private int mOprCmd;
	private Integer mMeasureUnit; // 0:公里,1:英里
	/**
	 * Unit label passed with every setBars call; stays empty when mOprCmd matches none of the
	 * switch cases in onCreate.
	 */
	private String unit;
	private WindowManager mWindowManager;
	private TextView mTabOneWeekTv, mTabOneMonthTv, mTabOneYearTv;
	private ImageView mTabLineIv;
	private NoScrollViewPager mPageVp;
	private View oneWeekView, oneMonthView, oneYearView, threeMonthView;
	private HorizontalListView oneWeeklistView, oneMonthlistView, oneYearlistView, threeMonthlistView;
	private MyAdapter oneWeekmyAdapter, oneMonthmyAdapter, oneYearmyAdapter, threeMonthmyAdapter;
	private ArrayList<Model> oneWeekData, oneMonthData, oneYearData, threeMonthData;
	private LayoutInflater mInflater;
	private ArrayList<View> listViews;
	private LinearLayout mTabOneWeek, mTabOneMonth, mTabOneYear;
	private int screenWidth;
	/**
	 * Page that was last selected; onPageScrolled measures the indicator's drag from this page,
	 * and onPageSelected updates it only once a swipe or setCurrentItem settles.
	 */
	protected int currentIndex;
	private TrendBarGraph2 trendBarGraph;

	/**
	 * Database helper opened by initDb in onCreate and closed in onDestroy; the loaders and the
	 * unit lookup all read through it.
	 */
	private IBraceletplusSQLiteHelper iBraceletplusHelper;

	/**
	 * Paired with pencent by position; both hold 36 entries, and initHorizontalListView loops over
	 * knowledgename.length while indexing pencent, so the two must keep the same length.
	 */
	private String[] knowledgename = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "i", "A", "B", "C", "D", "E", "F", "G", "H", "i", "A", "B", "C", "D", "E", "F", "G", "H", "i", "A", "B", "C", "D", "E", "F", "G", "H", "i" };
	private int[] pencent = new int[] { 13, 56, 78, 35, 57, 78, 45, 26, 44, 13, 56, 78, 35, 57, 78, 45, 26, 44, 13, 56, 78, 35, 57, 78, 45, 26, 44, 13, 56, 78, 35, 57, 78, 45, 26, 44 };

	/**
	 * Index of the highlighted bar in each range; the click listener first clears value text on
	 * the bar at this index in both the metric and sleep lists, and only then stores the new
	 * index.
	 */
	private int dayindex = 0;
	private int day30index = 0;
	private static int weekindex = 0;
	private int monthindex = 0;
	private static int mindex2 = 0;
	private static Random random = new Random();
	/**
	 * Bar colours as parsed by Color.parseColor: color fills metric bars and the clicked bar, and
	 * color2 fills sleep bars.
	 */
	private static String color = "#ffffff";
	private static String color2 = "#125ccb";
	/**
	 * Each range keeps a metric list and a sleep list that the loaders grow together, one bar each
	 * per period, so the same index always names the same day or month in both.
	 */
	private ArrayList<Bar> daypoints = new ArrayList<Bar>();
	private ArrayList<Bar> daysleeppoints = new ArrayList<Bar>();
	private ArrayList<Bar> day30points = new ArrayList<Bar>();
	private ArrayList<Bar> day30sleeppoints = new ArrayList<Bar>();
	private ArrayList<Bar> weekpoints = new ArrayList<Bar>();
	private ArrayList<Bar> weeksleeppoints = new ArrayList<Bar>();
	private ArrayList<Bar> monthpoints = new ArrayList<Bar>();
	private ArrayList<Bar> monthsleeppoints = new ArrayList<Bar>();

	/**
	 * Active range: 0 is the seven-day tab, 1 the thirty-day tab, 2 the twelve-month tab;
	 * setBarGraph and the click listener switch on it.
	 */
	private int typedata = 0;
	/**
	 * Chart maximum for each range; it starts at 1000 and the loaders only raise it when a bar
	 * exceeds it, so the scale never drops below 1000 and never shrinks when older data is
	 * appended.
	 */
	private int maxdaypoint = 1000;
	private int max30daypoint = 1000;
	private int maxweekpoint = 1000;
	private int maxmonthpoint = 1000;
	/**
	 * Overlay window for the clicked bar; null means no overlay is attached, and every removal
	 * sets it back to null so the window manager is never asked to add or remove it twice.
	 */
	protected UserGeoView maskView = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// getExtras() must be non-null here; the activity expects to be started with an "oprCmd"
		// extra.
		mOprCmd = getIntent().getExtras().getInt("oprCmd");
		initDb();
		// initDb must run before this lookup; the stored value defaults to "0" (kilometres), and
		// Integer.valueOf throws if a non-numeric value was stored.
		mMeasureUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
		unit = "";
		// For distance the label follows mMeasureUnit, so a stored unit other than 0 or 1 leaves
		// the label empty.
		switch (mOprCmd)
		{
		case 1:
			unit = getResources().getString(R.string.exercise_trend_unit_walk);
			break;
		case 3:
			switch (mMeasureUnit)
			{
			case 0:
				unit = getResources().getString(R.string.distance_unit_km);
				break;
			case 1:
				unit = getResources().getString(R.string.distance_unit_mile);
				break;
			default:
			}
			break;
		case 4:
			unit = getResources().getString(R.string.exercise_trend_unit_calories);
			break;
		default:
		}

		// The layout must be set before init, because init finds every view by id in it.
		setContentView(R.layout.walk_detail2);
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		String[] monthDesc = new String[12];
		for (int i = 0; i < monthDesc.length; i++)
		{
			monthDesc[i] = getResources().getString(SysUtils.getMonthDes(i));
		}

		// init assigns trendBarGraph, so it must come before setBarGraph; typedata is still 0
		// here, so the first load is the seven-day batch.
		init();
		setBarGraph(true);
	}

	@Override
	protected void onDestroy()
	{
		// The overlay is a window of its own, so it is removed with the screen.
		if (maskView != null)
		{
			mWindowManager.removeView(maskView);
			maskView = null;
		}
		// The helper is closed only after the overlay is gone; no loader can run after this point.
		iBraceletplusHelper.close();
		super.onDestroy();
	}

	/**
	 * Draws the active range, first appending a fresh batch of older bars when isnewload is true.
	 * Each call with true pushes the range further into the past, because every loader starts from
	 * an offset equal to the bars it already holds.
	 */
	private void setBarGraph(boolean isnewload)
	{
		switch (typedata)
		{
		case 0:
			if (isnewload)
			{
				loadDayData();
			}
			// The final argument matches how many bars loadDayData adds per batch (7); the other
			// cases pass 30 and 12 for the same reason.
			trendBarGraph.setBars(daypoints, daysleeppoints, maxdaypoint,
					600, 1f, 1f, getResources().getString(
							R.string.exercise_trend_average_by_day), unit,
					mMeasureUnit, mOprCmd, 7);
			break;
		case 1:
			if (isnewload)
			{
				load30DaysData();
			}
			trendBarGraph.setBars(day30points, day30sleeppoints,
					max30daypoint, 600, 1f, 1f,
					getResources().getString(
							R.string.exercise_trend_average_by_week),
							unit, mMeasureUnit, mOprCmd, 30);
			break;
		case 2:
			if (isnewload)
			{
				loadMonthData();
			}
			trendBarGraph.setBars(monthpoints, monthsleeppoints,
					maxmonthpoint, 600, 1f, 1f,
					getResources().getString(
							R.string.exercise_trend_average_by_month), unit,
							mMeasureUnit, mOprCmd, 12);
			break;
		default:
		}
	}

	private void init()
	{

		trendBarGraph = (TrendBarGraph2) findViewById(R.id.trend_bargraph);
		trendBarGraph.getWindowRect();
		// The graph reports clicks with a flag: 1 for a metric bar (index -1 meaning outside any
		// bar), 2 for a sleep bar, 3 for a request to load an older batch into the current range.
		trendBarGraph
		.setOnBarClickedListener(new TrendBarGraph2.OnBarClickedListener()
		{
			@Override
			public void onClick(int index, int flag, Rect rect,
					String val, String dateInfo)
			{
				Log.i("setOnBarClickedListener", index + "--" + flag);
				if (flag == 1)
				{
					// A click outside the bars only dismisses the overlay and leaves the last
					// highlighted bar as it is.
					if (index == -1)
					{
						if (maskView != null)
						{
							mWindowManager.removeView(maskView);
							maskView = null;
						}
						return;
					} else
					{
						// 这里是点击到第某个item项,
						switch (typedata)
						{
						case 0:
							// The previous index is always valid, because each list only grows
							// after it has been read. The value text is turned off on both the
							// metric and the sleep bar so only the new bar shows one.
							daypoints.get(dayindex).setSetvaluetextenble(
									false);
							daysleeppoints.get(dayindex)
							.setSetvaluetextenble(false);
							dayindex = index;
							daypoints.get(index).setColor(
									Color.parseColor(color));
							daypoints.get(index)
							.setSetvaluetextenble(true);

							if (maskView == null)
							{
								// The overlay is its own application window filling the screen;
								// FLAG_NOT_TOUCHABLE and FLAG_NOT_FOCUSABLE let touches and keys
								// pass through to the activity, so the graph keeps receiving
								// clicks while the overlay is shown.
								WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
										WindowManager.LayoutParams.MATCH_PARENT,
										WindowManager.LayoutParams.MATCH_PARENT,
										WindowManager.LayoutParams.TYPE_APPLICATION,
										WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
												| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
										PixelFormat.TRANSLUCENT);
								lp.gravity = Gravity.BOTTOM;
								lp.y = 10;
								maskView = new UserGeoView(
										WalkDetail2Activity.this, rect,
										val, dateInfo);
								// ARGB colour with alpha 0x33 (51 of 255, about 20%) over black,
								// which dims the screen behind the highlighted bar.
								maskView.setBackgroundColor(0x33000000);
								mWindowManager.addView(maskView, lp);
							} else
							{
								// Reusing the attached overlay only moves its highlight and text,
								// avoiding a second addView of the same view.
								maskView.setRect(rect, val, dateInfo);
							}

							break;
						case 1:
							day30points.get(day30index)
							.setSetvaluetextenble(false);
							day30sleeppoints.get(day30index)
							.setSetvaluetextenble(false);
							day30index = index;
							day30points.get(index).setColor(
									Color.parseColor(color));
							day30points.get(index).setSetvaluetextenble(
									true);

							if (maskView == null)
							{
								WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
										WindowManager.LayoutParams.MATCH_PARENT,
										WindowManager.LayoutParams.MATCH_PARENT,
										WindowManager.LayoutParams.TYPE_APPLICATION,
										WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
												| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
										PixelFormat.TRANSLUCENT);
								lp.gravity = Gravity.BOTTOM;
								lp.y = 10;
								maskView = new UserGeoView(
										WalkDetail2Activity.this, rect,
										val, dateInfo);
								maskView.setBackgroundColor(0x33000000);
								mWindowManager.addView(maskView, lp);
							} else
							{
								maskView.setRect(rect, val, dateInfo);
							}

							break;
						case 2:

							monthpoints.get(monthindex)
							.setSetvaluetextenble(false);
							monthsleeppoints.get(monthindex)
							.setSetvaluetextenble(false);
							monthindex = index;
							monthpoints.get(index).setColor(
									Color.parseColor(color));
							monthpoints.get(index).setSetvaluetextenble(
									true);

							if (maskView == null)
							{
								WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
										WindowManager.LayoutParams.MATCH_PARENT,
										WindowManager.LayoutParams.MATCH_PARENT,
										WindowManager.LayoutParams.TYPE_APPLICATION,
										WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
												| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
										PixelFormat.TRANSLUCENT);
								lp.gravity = Gravity.BOTTOM;
								lp.y = 10;
								maskView = new UserGeoView(
										WalkDetail2Activity.this, rect,
										val, dateInfo);
								maskView.setBackgroundColor(0x33000000);
								mWindowManager.addView(maskView, lp);
							} else
							{
								maskView.setRect(rect, val, dateInfo);
							}

							break;
						default:
						}
					}

				} else if (flag == 2)
				{
					// Sleep bar clicks move the shared index and show the sleep value only; the
					// overlay is left untouched and no bar colour changes.
					switch (typedata)
					{
					case 0:
						daysleeppoints.get(dayindex)
						.setSetvaluetextenble(false);
						daypoints.get(dayindex).setSetvaluetextenble(false);
						dayindex = index;
						daysleeppoints.get(index).setSetvaluetextenble(
								true);
						break;
					case 1:
						day30sleeppoints.get(day30index)
						.setSetvaluetextenble(false);
						day30points.get(day30index)
						.setSetvaluetextenble(false);
						day30index = index;
						day30sleeppoints.get(index).setSetvaluetextenble(
								true);
						break;
					case 2:
						monthsleeppoints.get(monthindex)
						.setSetvaluetextenble(false);
						monthpoints.get(monthindex)
						.setSetvaluetextenble(false);
						monthindex = index;
						monthsleeppoints.get(index).setSetvaluetextenble(
								true);
						break;
					default:
					}

				} else if (flag == 3)
				{
					// Appends the next older batch to whichever range is active and redraws it.
					setBarGraph(true);
				}
			}
		});

		mTabOneWeekTv = (TextView) findViewById(R.id.id_one_week_tv);
		mTabOneMonthTv = (TextView) findViewById(R.id.id_one_month_tv);
		mTabOneYearTv = (TextView) findViewById(R.id.id_one_year_tv);
		mTabLineIv = (ImageView) findViewById(R.id.id_tab_line_iv);
		mPageVp = (NoScrollViewPager) findViewById(R.id.id_page_vp);

		// Each tab handler drops the overlay, moves the pager and indicator, sets typedata and
		// redraws. Cached bars are reused; a query runs only when that range has never been
		// loaded.
		mTabOneWeekTv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (maskView != null)
				{
					mWindowManager.removeView(maskView);
					maskView = null;
				}
				mPageVp.setCurrentItem(0, true);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabLineIv
						.getLayoutParams();
				// The indicator's left edge is tab index times one tab width; with a 1080-pixel
				// screen this gives 0, 360 and 720 for the three tabs.
				lp.leftMargin = screenWidth / TAB_NUM * 0;
				mTabLineIv.setLayoutParams(lp);

				typedata = 0;

				// Redraws from cached bars with 0f in the two float slots, whereas setBarGraph
				// passes 1f in them.
				trendBarGraph.reset();
				if (daypoints.size() > 0)
				{
					trendBarGraph.setBars(daypoints, daysleeppoints,
							maxdaypoint, 600, 0f, 0f, getResources()
							.getString(
									R.string.exercise_trend_average_by_day),
									unit, mMeasureUnit, mOprCmd, 7);
				} else
				{
					setBarGraph(true);
				}

			}
		});
		mTabOneMonthTv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (maskView != null)
				{
					mWindowManager.removeView(maskView);
					maskView = null;
				}
				mPageVp.setCurrentItem(1, true);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabLineIv
						.getLayoutParams();
				lp.leftMargin = screenWidth / TAB_NUM * 1;
				mTabLineIv.setLayoutParams(lp);

				typedata = 1;

				trendBarGraph.reset();
				if (day30points.size() > 0)
				{
					trendBarGraph.setBars(day30points, day30sleeppoints,
							max30daypoint, 600, 0f, 0f, getResources()
							.getString(
									R.string.exercise_trend_average_by_week),
									unit, mMeasureUnit, mOprCmd, 30);
				} else
				{
					setBarGraph(true);
				}

			}
		});
		mTabOneYearTv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (maskView != null)
				{
					mWindowManager.removeView(maskView);
					maskView = null;
				}
				mPageVp.setCurrentItem(2, true);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabLineIv
						.getLayoutParams();
				lp.leftMargin = screenWidth / TAB_NUM * 2;
				mTabLineIv.setLayoutParams(lp);

				typedata = 2;

				trendBarGraph.reset();
				if (monthpoints.size() > 0)
				{
					trendBarGraph.setBars(monthpoints, monthsleeppoints,
							maxmonthpoint, 600, 0f, 0f, getResources()
							.getString(
									R.string.exercise_trend_average_by_month),
									unit, mMeasureUnit, mOprCmd, 12);
				} else
				{
					setBarGraph(true);
				}
			}
		});
		// Sets screenWidth, which is 0 until this runs; the tab handlers and onPageScrolled
		// compute indicator positions from it.
		initTabLineWidth();

		listViews = new ArrayList<View>();
		mInflater = getLayoutInflater();

		// one week page
		oneWeekView = mInflater.inflate(R.layout.activity_detail_tab_item_one_week, null);
		oneWeeklistView = (HorizontalListView) oneWeekView.findViewById(R.id.listview);
		oneWeekmyAdapter = new MyAdapter(this);
		oneWeekData = new ArrayList<Model>();
		initHorizontalListView(oneWeeklistView, oneWeekmyAdapter, oneWeekData);
		listViews.add(oneWeekView);

		// one month page
		oneMonthView = mInflater.inflate(R.layout.activity_detail_tab_item_one_week, null);
		oneMonthlistView = (HorizontalListView) oneMonthView.findViewById(R.id.listview);
		oneMonthmyAdapter = new MyAdapter(this);
		oneMonthData = new ArrayList<Model>();
		initHorizontalListView(oneMonthlistView, oneMonthmyAdapter, oneMonthData);
		listViews.add(oneMonthView);

		// three month page
		threeMonthView = mInflater.inflate(R.layout.activity_detail_tab_item_one_week, null);
		threeMonthlistView = (HorizontalListView) threeMonthView.findViewById(R.id.listview);
		threeMonthmyAdapter = new MyAdapter(this);
		threeMonthData = new ArrayList<Model>();
		initHorizontalListView(threeMonthlistView, threeMonthmyAdapter, threeMonthData);
		listViews.add(threeMonthView);

		// one year page
		oneYearView = mInflater.inflate(R.layout.activity_detail_tab_item_one_week, null);
		oneYearlistView = (HorizontalListView) oneYearView.findViewById(R.id.listview);
		oneYearmyAdapter = new MyAdapter(this);
		oneYearData = new ArrayList<Model>();
		initHorizontalListView(oneYearlistView, oneYearmyAdapter, oneYearData);
		listViews.add(oneYearView);

		// The tab containers repeat their text views' handlers, so a tap anywhere in a tab acts
		// the same as a tap on its label.
		mTabOneWeek = (LinearLayout) findViewById(R.id.id_tab_one_week_ll);
		mTabOneMonth = (LinearLayout) findViewById(R.id.id_tab_one_month_ll);
		mTabOneYear = (LinearLayout) findViewById(R.id.id_tab_one_year_ll);

		mTabOneWeek.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (maskView != null)
				{
					mWindowManager.removeView(maskView);
					maskView = null;
				}
				mPageVp.setCurrentItem(0, true);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabLineIv
						.getLayoutParams();
				lp.leftMargin = screenWidth / TAB_NUM * 0;
				mTabLineIv.setLayoutParams(lp);

				typedata = 0;

				trendBarGraph.reset();
				if (daypoints.size() > 0)
				{
					trendBarGraph
					.setBars(
							daypoints,
							daysleeppoints,
							maxdaypoint,
							600,
							0f,
							0f,
							getResources()
							.getString(
									R.string.exercise_trend_average_by_day),
									unit, mMeasureUnit, mOprCmd, 7);
				} else
				{
					setBarGraph(true);
				}
			}
		});

		mTabOneMonth.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (maskView != null)
				{
					mWindowManager.removeView(maskView);
					maskView = null;
				}
				mPageVp.setCurrentItem(1, true);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabLineIv
						.getLayoutParams();
				lp.leftMargin = screenWidth / TAB_NUM * 1;
				mTabLineIv.setLayoutParams(lp);

				typedata = 1;

				trendBarGraph.reset();
				if (day30points.size() > 0)
				{
					trendBarGraph
					.setBars(
							day30points,
							day30sleeppoints,
							max30daypoint,
							600,
							0f,
							0f,
							getResources()
							.getString(
									R.string.exercise_trend_average_by_week),
									unit, mMeasureUnit, mOprCmd, 30);
				} else
				{
					setBarGraph(true);
				}
			}
		});

		mTabOneYear.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (maskView != null)
				{
					mWindowManager.removeView(maskView);
					maskView = null;
				}
				mPageVp.setCurrentItem(2, true);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabLineIv
						.getLayoutParams();
				lp.leftMargin = screenWidth / TAB_NUM * 2;
				mTabLineIv.setLayoutParams(lp);

				typedata = 2;

				trendBarGraph.reset();
				if (monthpoints.size() > 0)
				{
					trendBarGraph
					.setBars(
							monthpoints,
							monthsleeppoints,
							maxmonthpoint,
							600,
							0f,
							0f,
							getResources()
							.getString(
									R.string.exercise_trend_average_by_month),
									unit, mMeasureUnit, mOprCmd, 12);
				} else
				{
					setBarGraph(true);
				}
			}
		});

		// Setting page 0 before registering the change listener means onPageSelected is not called
		// for this initial selection.
		mPageVp.setAdapter(new DetailPagerAdapter(listViews));
		mPageVp.setCurrentItem(0);
		mPageVp.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int arg0) {}

			@Override
			public void onPageScrolled(int position, float offset, int arg2)
			{

				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabLineIv
						.getLayoutParams();
				Log.e("offset:", offset + "");
				// Moves the indicator with the finger. With a 1080-pixel screen (360 per tab),
				// going right from page 0 at offset 0.5 gives 0.5 × 360 + 0 = 180. Going left from
				// page 1, the pager reports position 0; at offset 0.25 that gives −0.75 × 360 +
				// 360 = 90.
				if (currentIndex == 0 && position == 0)
				{
					lp.leftMargin = (int) (offset * (screenWidth * 1.0 / TAB_NUM) + currentIndex
							* (screenWidth / TAB_NUM));
				} else if (currentIndex == 1 && position == 0)
				{
					lp.leftMargin = (int) (-(1 - offset)
							* (screenWidth * 1.0 / TAB_NUM) + currentIndex
							* (screenWidth / TAB_NUM));
				} else if (currentIndex == 1 && position == 1)
				{
					lp.leftMargin = (int) (offset * (screenWidth * 1.0 / TAB_NUM) + currentIndex
							* (screenWidth / TAB_NUM));
				} else if (currentIndex == 2 && position == 1)
				{
					lp.leftMargin = (int) (-(1 - offset)
							* (screenWidth * 1.0 / TAB_NUM) + currentIndex
							* (screenWidth / TAB_NUM));
				} else if (currentIndex == 2 && position == 2)
				{
					lp.leftMargin = (int) (offset * (screenWidth * 1.0 / TAB_NUM) + currentIndex
							* (screenWidth / TAB_NUM));
				} else if (currentIndex == 3 && position == 2)
				{
					lp.leftMargin = (int) (-(1 - offset)
							* (screenWidth * 1.0 / TAB_NUM) + currentIndex
							* (screenWidth / TAB_NUM));
				}

				mTabLineIv.setLayoutParams(lp);
			}

			@Override
			public void onPageSelected(int position)
			{
				// All three labels go back to the unselected colour first, so only the new page's
				// label keeps the selected colour.
				resetTextView();
				switch (position)
				{
				case 0:
					mTabOneWeekTv.setTextColor(getResources().getColor(
							R.color.user_profile_tab_item_textcolor_selected));
					break;
				case 1:
					mTabOneMonthTv.setTextColor(getResources().getColor(
							R.color.user_profile_tab_item_textcolor_selected));
					break;
				case 2:
					mTabOneYearTv.setTextColor(getResources().getColor(
							R.color.user_profile_tab_item_textcolor_selected));
					break;
				default:
					break;
				}
				// Recorded last so that later onPageScrolled calls measure from the page just
				// settled on.
				currentIndex = position;
			}
		});
	}

	private void initDb()
	{
		// Helper built with the app's database name and version from CommonAttributes.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
	}

	/**
	 * Takes the display width in pixels and gives the indicator one tab's share; 1080 pixels over
	 * 3 tabs gives 360.
	 */
	private void initTabLineWidth()
	{
		DisplayMetrics dpMetrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay()
		.getMetrics(dpMetrics);
		screenWidth = dpMetrics.widthPixels;

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabLineIv
				.getLayoutParams();
		lp.width = screenWidth / TAB_NUM;
		mTabLineIv.setLayoutParams(lp);
	}

	/**
	 * Paints all three tab labels with the unselected colour.
	 */
	private void resetTextView()
	{
		mTabOneWeekTv.setTextColor(getResources().getColor(
				R.color.user_profile_tab_item_textcolor_unselected));
		mTabOneMonthTv.setTextColor(getResources().getColor(
				R.color.user_profile_tab_item_textcolor_unselected));
		mTabOneYearTv.setTextColor(getResources().getColor(
				R.color.user_profile_tab_item_textcolor_unselected));
	}

	/**
	 * Pager adapter over a fixed list of prebuilt pages; it adds and removes the same view objects
	 * and never inflates during paging.
	 */
	public class DetailPagerAdapter extends PagerAdapter
	{
		public List<View> mListViews;

		public DetailPagerAdapter(List<View> mListViews)
		{
			this.mListViews = mListViews;
		}

		/**
		 * Detaches the page view at this position from the pager; the view stays in mListViews and
		 * is added again when that page returns.
		 */
		@Override
		public void destroyItem(View container, int position,
				Object object) 
		{	
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(View arg0)
		{
		}

		@Override
		public int getCount()
		{
			return mListViews.size();
		}

		/**
		 * Adds the prebuilt view to the pager at child index 0 and returns that same view as the
		 * page key.
		 */
		@Override
		public Object instantiateItem(View container, int position)
		{
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1)
		{
			// A page matches its key only by identity, which works because instantiateItem returns
			// the view itself.
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) 
		{

		}

		@Override
		public Parcelable saveState()
		{
			// No pager state is saved, so restoreState receives nothing from this adapter to
			// restore.
			return null;
		}

		@Override
		public void startUpdate(View arg0)
		{
		}

	}

	/**
	 * Fills data with one Model per entry of the two parallel arrays (36 items), binds the adapter
	 * to the list, and shows the tapped position in a toast. Each call appends to the list it is
	 * given, so passing a filled list would double its items.
	 */
	public void initHorizontalListView(HorizontalListView listView, MyAdapter myAdapter, ArrayList<Model> data)
	{

		for (int i = 0; i < knowledgename.length; i++)
		{
			Model model = new Model();
			model.setKnowledgename(knowledgename[i]);
			model.setPencent(pencent[i]);
			data.add(model);
		}

		myAdapter.setData(data);
		listView.setAdapter(myAdapter);
		listView.setSelection(data.size());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				Toast.makeText(WalkDetail2Activity.this, String.valueOf(position), Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void randomSet(BarView barView)
	{
		int random = 1006;
		// 1.set sorted x values
		ArrayList<String> test = new ArrayList<String>();
		for (int i = 0; i < random; i++)
		{
			test.add("test");
			test.add("pqg");
		}
		barView.setBottomTextList(test);
		// 2.set y Values
		ArrayList<Integer> barDataList = new ArrayList<Integer>();
		for (int i = 0; i < 2012; i++)
		{
			barDataList.add((int) (Math.random() * 100));
		}
		barView.setDataList(barDataList, 100);
		barView.setMaxGoal("3k");
		barView.setMiddleGoal("1.5k");
	}

	/**
	 * Appends seven daily bars, newest first, starting one day before the oldest bar already
	 * loaded. Missing days become zero bars, and every metric bar gets a sleep bar at the same
	 * index.
	 */
	private void loadDayData()
	{
		// The start date moves back one day for each bar already held: the first call passes
		// offset 0, and after one batch daypoints holds 7, so the next call passes −7.
		Date showdate = DateUtil.dateAddDay(new Date(), -daypoints.size());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String curViewDate;
		ParsePosition pos = new ParsePosition(0);
		String end_date = formatter.format(showdate);
		Calendar rightNow = Calendar.getInstance();
		rightNow.setTime(showdate);
		// The query runs from seven calendar days before showdate up to showdate, both as
		// yyyy-MM-dd; the loop below reads seven of those days.
		rightNow.add(Calendar.DAY_OF_MONTH, -7);
		Date newDate2 = rightNow.getTime();
		String start_date = formatter.format(newDate2);

		// Results are keyed by date string, and each day's lookup below uses
		// DateUtil.toDateYYYYMMDD for its key.
		HashMap<String, SportHistoryItem> mapWalk = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper,
				"sport_history_statistic_day", CommonAttributes.history_date_daily,
				start_date, end_date).getAlHistoryItem();

		for (int i = 0; i < 7; i++)
		{
			String key_date = DateUtil.toDateYYYYMMDD(showdate);
			boolean bHasKey = mapWalk.containsKey(key_date);
			Bar d = new Bar();
			// Only every fourth bar gets an axis label, counted over the whole list. On the first
			// batch that is bars 0 and 4; on the second, list sizes 8 and 12, so bars 8 and 12.
			if (daypoints.size() % 4 == 0)
			{
				formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				pos = new ParsePosition(0);
				Date strtodate = formatter.parse(key_date, pos);
				Calendar c = Calendar.getInstance();
				c.setTime(strtodate);
				// Calendar numbers days from SUNDAY = 1 to SATURDAY = 7, so subtracting one yields
				// 0 to 6 for getWeekDes.
				int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
				String weekdes = getResources().getString(
						SysUtils.getWeekDes(dayOfWeek - 1));
				d.setStartTime(weekdes);
			}

			d.setColor(Color.parseColor(color));
			int theDay = DateUtil.getDay(showdate);
			String theDayFmt = "";
			// Chooses the day-number suffix resource: days 1, 21 and 31 take unit_1; 2 and 22 take
			// unit_2; 3 and 23 take unit_3. Every other day, including 11, 12 and 13 (e.g. 11 % 20
			// = 11 and 11 % 30 = 11), takes unit_4.
			if (theDay % 20 == 1 || theDay % 30 == 1)
			{
				theDayFmt = theDay +
						getResources().getString(
								R.string.exercise_trend_title_day_unit_1);
			} else if (theDay % 20 == 2 || theDay % 30 == 2)
			{
				theDayFmt = theDay +
						getResources().getString(
								R.string.exercise_trend_title_day_unit_2);
			} else if (theDay % 20 == 3 || theDay % 30 == 3)
			{
				theDayFmt = theDay +
						getResources().getString(
								R.string.exercise_trend_title_day_unit_3);
			} else
			{
				theDayFmt = theDay +
						getResources().getString(
								R.string.exercise_trend_title_day_unit_4);
			}
			String statisticFmt = getResources().getString(
					R.string.exercise_trend_statistic_by_day);
			// The month from DateUtil is lowered by one into the 0 to 11 range that onCreate's
			// loop also passes to getMonthDes.
			d.setName(String.format(statisticFmt,
					getResources().getString(
							SysUtils.getMonthDes(DateUtil.getMonth(showdate) - 1))
							, theDayFmt));

			d.setName2(getResources().getString(
					SysUtils.getMonthDes(DateUtil.getMonth(showdate) - 1)));
			// A day with no history row still gets a bar with value 0, so every batch adds exactly
			// seven bars and stays aligned with the sleep list.
			if (!bHasKey)
			{
				d.setValue(0);
			} else
			{
				int value = mapWalk.get(key_date).getStep();
				// Raw step counts are converted only for distance (3) and calories (4); the
				// converted value is what is drawn and compared against the maximum.
				switch (mOprCmd)
				{
				case 3:
					switch (mMeasureUnit)
					{
					case 0:
						getResources().getString(R.string.distance_unit_km);
						break;
					case 1:
						getResources().getString(R.string.distance_unit_mile);
						break;
					default:
					}
					value = com.lanratra.ibraceletplus.rtco.BleFragmentActivity.
							calcDistance(value);
					break;
				case 4:
					value = com.lanratra.ibraceletplus.rtco.BleFragmentActivity.
							calcCalorie(value);
					break;
				default:
				}
				d.setValue(value);
				// The maximum covers every batch loaded so far, because it is a field and only
				// ever raised.
				if (value > maxdaypoint)
				{
					maxdaypoint = value;
				}
			}

			d.setSetvaluetextenble(false);
			daypoints.add(d);

			Bar sleepbar = new Bar();

			key_date = DateUtil.toDateYYYYMMDD(showdate);
			pos = new ParsePosition(0);
			Date curViewDate_obj = formatter.parse(key_date, pos);
			Calendar nextDate = Calendar.getInstance();
			nextDate.setTime(curViewDate_obj);
			nextDate.add(Calendar.DAY_OF_MONTH, 1);
			newDate2 = nextDate.getTime();
			curViewDate = formatter.format(newDate2);

			HashMap<Integer, SleepItemEx2> hmapKeyInfo = 
					new HashMap<Integer, SleepItemEx2>();
			if (hmapKeyInfo.size() > 0)
			{
				Map<Integer, SleepItemEx2> ascSortedKeyMap = new TreeMap<Integer, SleepItemEx2>();
				ascSortedKeyMap.putAll(hmapKeyInfo);

				int totalSleepTime = 0;
				Iterator<Map.Entry<Integer, SleepItemEx2>> iterKey = ascSortedKeyMap.entrySet().iterator();
				while (iterKey.hasNext())
				{
					Map.Entry<Integer, SleepItemEx2> mapentry = iterKey.next();
					SleepItemEx2 val = mapentry.getValue();
					String itemStartDate = val.getmStart();
					String itemEndDate = val.getmEnd();
					SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					ParsePosition pos1 = new ParsePosition(0);
					Date itemStart = formatter2.parse(itemStartDate, pos1);
					ParsePosition pos2 = new ParsePosition(0);
					long deltaSleepTime = formatter2.parse(itemEndDate, pos2).getTime() - itemStart.getTime();
					// Each sleep span adds its whole minutes plus one. For example, 22:00:00 to
					// 23:30:00 is 5,400,000 ms, which is 90 minutes, so 91 is added.
					totalSleepTime += deltaSleepTime / 60000 + 1;
				}

				sleepbar.setValue(totalSleepTime);
			} else
			{
				sleepbar.setValue(0);
			}
			sleepbar.setColor(Color.parseColor(color2));
			sleepbar.setSetvaluetextenble(false);
			daysleeppoints.add(sleepbar);
			// Steps one day back for the next bar, so bars are stored from newest to oldest.
			showdate = DateUtil.dateAddDay(showdate, -1);
		}
	}

	/**
	 * Same flow as loadDayData for thirty days: one query covering thirty days before showdate,
	 * then thirty metric and sleep bar pairs appended, newest first. Here axis labels follow the
	 * calendar date rather than the list size.
	 */
	private void load30DaysData()
	{
		int delta = 30;
		// Offsets by the number of thirty-day bars already loaded: 0 on the first call, then −30,
		// then −60.
		Date showdate = DateUtil.dateAddDay(new Date(), -day30points.size());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String curViewDate;

		ParsePosition pos = new ParsePosition(0);
		String end_date = formatter.format(showdate);
		Calendar rightNow = Calendar.getInstance();
		rightNow.setTime(showdate);
		rightNow.add(Calendar.DAY_OF_MONTH, -delta);
		Date newDate2 = rightNow.getTime();
		String start_date = formatter.format(newDate2);

		HashMap<String, SportHistoryItem> mapWalk = IBraceletplusSQLiteHelper.getSportHistory(
				iBraceletplusHelper, "sport_history_statistic_day",
				CommonAttributes.history_date_daily, start_date, end_date)
				.getAlHistoryItem();
		for (int i = 0; i < delta; i++)
		{
			Calendar c = Calendar.getInstance();
			c.setTime(showdate);
			String key_date = DateUtil.toDateYYYYMMDD(showdate);
			boolean bHasKey = mapWalk.containsKey(key_date);
			Bar d = new Bar();

			int theDay = DateUtil.getDay(showdate);
			String theDayFmt = "";
			if (theDay % 20 == 1 || theDay % 30 == 1)
			{
				theDayFmt = theDay
						+ getResources().getString(
								R.string.exercise_trend_title_day_unit_1);
			} else if (theDay % 20 == 2 || theDay % 30 == 2)
			{
				theDayFmt = theDay
						+ getResources().getString(
								R.string.exercise_trend_title_day_unit_2);
			} else if (theDay % 20 == 3 || theDay % 30 == 3)
			{
				theDayFmt = theDay
						+ getResources().getString(
								R.string.exercise_trend_title_day_unit_3);
			} else
			{
				theDayFmt = theDay
						+ getResources().getString(
								R.string.exercise_trend_title_day_unit_4);
			}
			// Only the 10th, 20th and 30th of a month get an axis label, built from the same month
			// and day format as the bar name.
			if (c.get(Calendar.DAY_OF_MONTH) % 10 == 0)
			{
				String statisticFmt = getResources().getString(
						R.string.exercise_trend_statistic_by_day);
				d.setStartTime(String.format(
						statisticFmt,
						getResources().getString(
								SysUtils.getMonthDes(DateUtil
										.getMonth(showdate) - 1)), theDayFmt));
			}
			d.setColor(Color.parseColor(color));

			String statisticFmt = getResources().getString(
					R.string.exercise_trend_statistic_by_day);
			d.setName(String.format(
					statisticFmt,
					getResources().getString(
							SysUtils.getMonthDes(DateUtil.getMonth(showdate) - 1)),
							theDayFmt));

			d.setName2(getResources().getString(
					SysUtils.getMonthDes(DateUtil.getMonth(showdate) - 1)));
			// Days without a row produce zero bars, keeping exactly thirty bars per batch.
			if (!bHasKey)
			{
				d.setValue(0);
			} else
			{
				int value = mapWalk.get(key_date).getStep();
				switch (mOprCmd)
				{
				case 3:
					switch (mMeasureUnit)
					{
					case 0:
						getResources().getString(
								R.string.distance_unit_km);
						break;
					case 1:
						getResources().getString(
								R.string.distance_unit_mile);
						break;
					default:
					}
					value = com.lanratra.ibraceletplus.rtco.BleFragmentActivity
							.calcDistance(value);
					break;
				case 4:
					value = com.lanratra.ibraceletplus.rtco.BleFragmentActivity
							.calcCalorie(value);
					break;
				default:
				}
				d.setValue(value);
				if (value > max30daypoint)
				{
					max30daypoint = value;
				}
			}

			d.setSetvaluetextenble(false);
			day30points.add(d);

			Bar sleepbar = new Bar();

			key_date = DateUtil.toDateYYYYMMDD(showdate);
			pos = new ParsePosition(0);
			Date curViewDate_obj = formatter.parse(key_date, pos);
			Calendar nextDate = Calendar.getInstance();
			nextDate.setTime(curViewDate_obj);
			nextDate.add(Calendar.DAY_OF_MONTH, 1);
			newDate2 = nextDate.getTime();
			curViewDate = formatter.format(newDate2);

			HashMap<Integer, SleepItemEx2> hmapKeyInfo =
					new HashMap<Integer, SleepItemEx2>();

			if (hmapKeyInfo.size() > 0)
			{
				Map<Integer, SleepItemEx2> ascSortedKeyMap = new TreeMap<Integer, SleepItemEx2>();
				ascSortedKeyMap.putAll(hmapKeyInfo);
				Iterator<Map.Entry<Integer, SleepItemEx2>> iterKey = ascSortedKeyMap
						.entrySet().iterator();
				int totalSleepTime = 0;
				while (iterKey.hasNext())
				{
					Map.Entry<Integer, SleepItemEx2> mapentry = iterKey
							.next();
					SleepItemEx2 val = mapentry.getValue();
					String itemStartDate = val.getmStart();
					String itemEndDate = val.getmEnd();
					SimpleDateFormat formatter2 = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					ParsePosition pos1 = new ParsePosition(0);
					Date itemStart = formatter2.parse(itemStartDate, pos1);
					ParsePosition pos2 = new ParsePosition(0);
					long deltaSleepTime = formatter2.parse(itemEndDate, pos2)
							.getTime() - itemStart.getTime();
					totalSleepTime += deltaSleepTime / 60000 + 1;
				}

				sleepbar.setValue(totalSleepTime);
			} else
			{
				sleepbar.setValue(0);
			}
			sleepbar.setColor(Color.parseColor(color2));
			sleepbar.setSetvaluetextenble(false);
			day30sleeppoints.add(sleepbar);
			// Moves back one day, so each batch runs from newest to oldest.
			showdate = DateUtil.dateAddDay(showdate, -1);
		}

	}

	private void loadWeekData()
	{
		Date showdate = DateUtil.dateAddDay(new Date(), -weekpoints.size()*7);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

		ParsePosition pos = new ParsePosition(0);
		String end_date = SysUtils.convertWeekLastDayByDate(showdate);
		Calendar rightNow = Calendar.getInstance();
		rightNow.setTime(showdate);
		rightNow.add(Calendar.WEEK_OF_YEAR, -6);
		String start_date = SysUtils
				.convertWeekFirstDayByDate(rightNow.getTime());

		// get baseweek
		int baseWeekOfYear = SysUtils.convertWeekOfYearByDate(start_date);

		HashMap<String, SportHistoryItem> mapWalk = IBraceletplusSQLiteHelper.getSportHistory(
				iBraceletplusHelper, "sport_history_statistic_day",
				CommonAttributes.history_date_daily, start_date, end_date)
				.getAlHistoryItem();

		Iterator<Map.Entry<String,
		SportHistoryItem>> iter = mapWalk.entrySet().iterator();
		// step totals per week, 7 weeks
		int weekOfYear;
		int[] walkArray = new int[7];
		while (iter.hasNext())
		{
			Map.Entry<String, SportHistoryItem> entry = iter
					.next();
			weekOfYear = SysUtils.convertWeekOfYearByDate(entry.getKey());
			int step = entry.getValue().getStep();
			walkArray[baseWeekOfYear + 7 - weekOfYear] += step;
		}

		HashMap<String, SleepHistoryItem> mapSleep = new HashMap<String, SleepHistoryItem>();

		Iterator<Map.Entry<String,
		SleepHistoryItem>> iter2 = mapSleep.entrySet().iterator();

		int[] sleepArray = new int[7];
		while (iter2.hasNext())
		{
			Map.Entry<String, SleepHistoryItem> entry = iter2
					.next();
			weekOfYear = SysUtils.convertWeekOfYearByDate(entry.getKey());

			SleepHistoryItem item = entry.getValue();
			int minuteCnt = item.getmDeep() + item.getmLight() + item.getmExtremelyLight();
			sleepArray[baseWeekOfYear + 7 - weekOfYear] += minuteCnt;
		}

		int value;
		for (int i = 0; i < 7; i++)
		{
			Bar d = new Bar();
			d.setColor(Color.parseColor(color));

			String statisticFmt = getResources().getString(
					R.string.exercise_trend_statistic_by_week);
			d.setName(String.format(statisticFmt, DateUtil.getYear(showdate),
					DateUtil.getYearWeek(showdate)));
			d.setName2(new StringBuilder().append(DateUtil.getYear(showdate))
					.toString());

			if (weekpoints.size() % 4 == 0 )
			{
				String barNameFmt = getResources()
						.getString(R.string.exercise_trend_bar_name_by_week);
				String barName = String.format(barNameFmt,
						DateUtil.getYearWeek(showdate));
				d.setStartTime(barName);
			}
			value = walkArray[i];
			switch (mOprCmd)
			{
			case 3:
				switch (mMeasureUnit)
				{
				case 0:
					getResources().getString(R.string.distance_unit_km);
					break;
				case 1:
					getResources().getString(R.string.distance_unit_mile);
					break;
				default:
				}
				value = com.lanratra.ibraceletplus.rtco.BleFragmentActivity.
						calcDistance(value);
				break;
			case 4:
				value = com.lanratra.ibraceletplus.rtco.BleFragmentActivity.
						calcCalorie(value);
				break;
			default:
			}
			d.setValue(value);

			if (value > maxweekpoint)
			{
				maxweekpoint = value;
			}

			d.setSetvaluetextenble(false);
			weekpoints.add(d);

			Bar sleepbar = new Bar();
			value = sleepArray[i];
			sleepbar.setValue(value);
			sleepbar.setColor(Color.parseColor(color2));
			sleepbar.setSetvaluetextenble(false);
			weeksleeppoints.add(sleepbar);
			showdate = DateUtil.dateAddDay(showdate, -7);
		}

	}

	/**
	 * Appends twelve monthly bars, newest first, read from the monthly statistic table and keyed
	 * by yyyy-MM. Months without a row become zero bars, and each month gets a sleep bar at the
	 * same index.
	 */
	private void loadMonthData()
	{
		int delta = 12;
		// Offsets by the months already loaded: 0 on the first call, then −12, then −24.
		Date showdate = DateUtil
				.dateAddMonth(new Date(), -monthpoints.size());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
		ParsePosition pos = new ParsePosition(0);
		String end_date = formatter.format(showdate);

		Calendar rightNow = Calendar.getInstance();
		rightNow.setTime(showdate);
		// The query spans from twelve months before showdate up to showdate, both formatted as
		// yyyy-MM to match the row keys.
		rightNow.add(Calendar.MONTH, -delta);
		Date newDate2 = rightNow.getTime();
		String start_date = formatter.format(newDate2);
		SportHistory purposeHistory = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper,
				"sport_history_statistic_month", CommonAttributes.history_date_daily,
				start_date, end_date);
		HashMap<String, SportHistoryItem> mapWalk = purposeHistory
				.getAlHistoryItem();
		HashMap<String, SleepHistoryItem> mapSleep = new HashMap<String, SleepHistoryItem>();
		int value;
		for (int i = 0; i < delta; i++)
		{
			String key_date = DateUtil.toDateYYYYMM(showdate);
			boolean bHasKey = mapWalk.containsKey(key_date);
			Bar d = new Bar();
			d.setColor(Color.parseColor(color));

			// Every fourth bar in the list gets the month name as its axis label; on the first
			// batch that is bars 0, 4 and 8.
			if (monthpoints.size() % 4 == 0)
			{
				String barName = getResources().getString(
						SysUtils.getMonthDes(DateUtil.getMonth(showdate) - 1));
				d.setStartTime(barName);
			}
			String statisticFmt = getResources().getString(
					R.string.exercise_trend_statistic_by_month);
			d.setName(String
					.format(statisticFmt,
							DateUtil.getYear(showdate),
							getResources().getString(
									SysUtils.getMonthDes(DateUtil.getMonth(showdate) - 1))));

			d.setName2(new StringBuilder().append(DateUtil.getYear(showdate))
					.toString());
			// A month with no row is still added with value 0, so every batch adds exactly twelve
			// bars.
			if (!bHasKey)
			{
				d.setValue(0);
			} else
			{
				value = mapWalk.get(key_date).getStep();
				switch (mOprCmd)
				{
				case 3:
					switch (mMeasureUnit)
					{
					case 0:
						getResources().getString(R.string.distance_unit_km);
						break;
					case 1:
						getResources().getString(R.string.distance_unit_mile);
						break;
					default:
					}
					value = com.lanratra.ibraceletplus.rtco.BleFragmentActivity.
							calcDistance(value);
					break;
				case 4:
					value = com.lanratra.ibraceletplus.rtco.BleFragmentActivity.
							calcCalorie(value);
					break;
				default:
				}
				d.setValue(value);
				if (value > maxmonthpoint)
				{
					maxmonthpoint = value;
				}
			}

			d.setSetvaluetextenble(false);
			monthpoints.add(d);

			Bar sleepbar = new Bar();
			key_date = DateUtil.toDateYYYYMM(showdate);

			// The sleep value for a month is the sum of its deep, light and extremely light
			// minutes; a month without a row gets 0.
			if (!mapSleep.containsKey(key_date))
			{
				sleepbar.setValue(0);
			} else
			{
				value = mapSleep.get(key_date).getmDeep()
						+ mapSleep.get(key_date).getmLight();
				sleepbar.setValue(value + mapSleep.get(key_date).getmExtremelyLight());
			}

			sleepbar.setColor(Color.parseColor(color2));
			sleepbar.setSetvaluetextenble(false);
			monthsleeppoints.add(sleepbar);
			// Steps one month back for the next bar, so each batch runs from newest to oldest.
			showdate = DateUtil.dateAddMonth(showdate, -1);

		}
	}
}
