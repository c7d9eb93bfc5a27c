/*
 * Builds a history screen for one metric chosen by the integer "oprCmd" extra: 1 for steps, 3 for
 * distance, 4 for calories. onCreate sets the title, opens its own database helper, builds a
 * WalkDetailBaseAdapter for that metric, then reads the adapter's day items 0 to 6 to fill a bar
 * chart in the list header. Each bar is scaled against a goal that is read through the static
 * helper on BleFragmentActivity. The adapter has to exist before the chart is filled, since the
 * chart reads its items. Tapping the chart opens WalkDetail2Activity with the same extra, and the
 * helper opened here is closed in onDestroy.
 */
package com.lanratra.ibraceletplus.rtco.theme.premier;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valderel.androidcharts.BarView;
import com.lanratra.ibraceletplus.rtco.BleFragmentActivity;
import com.lanratra.ibraceletplus.rtco.CommonAttributes;
import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rtco.R;
import com.lanratra.ibraceletplus.rtco.utils.SysUtils;

import java.math.BigDecimal;
import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Shows the step, distance or calorie history selected by the "oprCmd" extra,
 * with a weekly bar chart header above a sticky-header list.
 */
public class WalkDetailActivity extends ActionBarActivity implements
		AdapterView.OnItemClickListener,
		StickyListHeadersListView.OnHeaderClickListener,
		StickyListHeadersListView.OnStickyHeaderOffsetChangedListener,
		StickyListHeadersListView.OnStickyHeaderChangedListener {

	private DrawerLayout mDrawerLayout;
	private StickyListHeadersListView stickyList;
	private Button restoreButton, clearButton, updateButton,
			openExpandableListButton;
	private CheckBox stickyCheckBox, drawBehindCheckBox;
	private CheckBox fastScrollCheckBox;
	private ActionBarDrawerToggle mDrawerToggle;
	private boolean fadeHeader = true;
	private CheckBox fadeCheckBox;

	private SwipeRefreshLayout refreshLayout;
	private int mOprCmd;

	private WalkDetailBaseAdapter mAdapter;

	private IBraceletplusSQLiteHelper iBraceletplusHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getExtras() must be non-null here. A missing key yields 0, which matches no case, so the
		// title stays empty and no adapter or chart data is built.
		mOprCmd = this.getIntent().getExtras().getInt("oprCmd");
		String title = "";
		switch (mOprCmd) {
		case 3: {
			title = this.getResources()
					.getString(R.string.degital_panel_distance);
			break;
		}
		case 4: {
			title = this.getResources().getString(R.string.degital_panel_calories);
			break;
		}
		case 1: {
			title = this.getResources().getString(R.string.degital_panel_walk);
			break;
		}
		default:
			break;
		}

		this.getSupportActionBar().setTitle(title);

		setContentView(R.layout.walk_detail);

		// Must run before any adapter is built, because every adapter and the distance-unit lookup
		// use this helper.
		initDb();

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);		
		refreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// A pull to refresh reloads nothing. It only clears the spinner one second
						// later.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								refreshLayout.setRefreshing(false);
							}
						}, 1 * 1000);
					}
				});

		// load months array
        String monthName[] = new String[12];
        
        // Indexes 0 to 11 go to SysUtils.getMonthDes, and its result is used as a string resource
        // id for the adapter's month names.
        for(int i=0;i<monthName.length;i++)
        {
        	monthName[i] = this.getResources().getString(SysUtils.getMonthDes(i));
        }
        
        // header info
		LayoutInflater layoutInflater = this.getLayoutInflater();
		View listHearderView = layoutInflater.inflate(R.layout.list_header, null);
		// get layout info        
        final LinearLayout llInfo = (LinearLayout) listHearderView
				.findViewById(R.id.llInfo);
        final ImageView ivOprCmd = (ImageView) listHearderView
                .findViewById(R.id.ivOprCmd);
        final TextView  descriptionView = (TextView) listHearderView
               .findViewById(R.id.tvDescription);
        final BarView barView= (BarView) listHearderView.findViewById(R.id.bar_view);
        // Passes the same oprCmd on, so the second screen shows the same metric.
        barView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Open WalkDetail2Activity
						Intent intent = new Intent(WalkDetailActivity.this,
								WalkDetail2Activity.class);

						Bundle bundle = new Bundle();
						bundle.putInt("oprCmd", mOprCmd);
						intent.putExtras(bundle);

						WalkDetailActivity.this.startActivity(intent);
					}
				});          
        
		switch (mOprCmd) {
		case 1: {

			// The info row is shown only for steps; the distance and calorie cases hide it.
			llInfo.setVisibility(View.VISIBLE);

			ivOprCmd.setImageResource(R.drawable.digital_walk);

			String unit = this.getResources().getString(R.string.step);
			
			mAdapter = new WalkDetailBaseAdapter(this,
					iBraceletplusHelper, 
					this.getResources().getString(R.string.degital_panel_detail_month_format),
					this.getResources().getString(R.string.degital_panel_detail_this_week),
					monthName,
					unit,
					mOprCmd);
			
			// adjust bar view
			// bottom text
			ArrayList<String> weekDayNames = new ArrayList<String>();
			
			// Goals come from the static helper on BleFragmentActivity, not from this activity's
			// helper. The default is used when no "goal_step" value is stored.
			String goalData = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper,
				"goal_step", String.valueOf(CommonAttributes.goal_step_default));
        	// data list
        	// 0~100
        	ArrayList<Integer> barDataList = new ArrayList<Integer>();
        	for(int i=0;i<7;i++)
        	{
        		// Bar i reads item 6-i, so item 6 is the leftmost bar and item 0 the rightmost.
        		int weekDayRes = mAdapter.mDayItems[6-i].getAddDateFormatDayOfWeek();
        		String weekDay = this.getResources().getString(weekDayRes);
        		
        		weekDayNames.add(weekDay);
        		// Integer percent of goal, truncated: 7500 steps against a 10000 goal gives 75.
        		// With 12000 steps the bar value is 120, above the 100 passed as the maximum. The
        		// stored goal must parse as an integer, and a goal of 0 makes this division throw
        		// ArithmeticException.
        		barDataList.add((mAdapter.mDayItems[6-i].getStep() * 100) / Integer.valueOf(goalData));
        	}
        	
        	barView.setBottomTextList(weekDayNames);
        	barView.setDataList(barDataList, 100);
        	
        	int iGoalData = Integer.valueOf(goalData);
        	
        	// Goal in thousands: 10000 gives "10", while 7500 is not a multiple of 1000, so 7.5 is
        	// rounded half up to one decimal and gives "7.5".
        	String maxGoal = iGoalData % 1000 == 0 ? String.valueOf(iGoalData/1000) 
        			: String.valueOf(
        				new BigDecimal(iGoalData/1000.0).setScale(1, BigDecimal.ROUND_HALF_UP)
        				.doubleValue());
        	
        	// Half the goal in thousands: 10000 gives "5", while 7500 gives 3.75, which rounds
        	// half up to "3.8".
        	String middleGoal = iGoalData % 2000 == 0 ? String.valueOf(iGoalData/2000) 
        			: String.valueOf(
        				new BigDecimal(iGoalData/2000.0).setScale(1, BigDecimal.ROUND_HALF_UP)
        				.doubleValue());
        	
    		// The "k" suffix marks thousands of steps on the chart labels.
    		barView.setMaxGoal(maxGoal+"k");
    		barView.setMiddleGoal(middleGoal+"k");

			break;
		}
		case 3: {
			
			llInfo.setVisibility(View.GONE);		
			
			ivOprCmd.setImageResource(R.drawable.digital_distance);
						
			String unit = "";
			
			// The unit setting is read through this activity's helper. 0 selects km, 1 selects
			// miles, and any other value leaves the unit empty.
			String goalData = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper,
					"DistanceUnit",
					"0");
			
			switch (Integer.valueOf(goalData)) {
			case 0: {
				unit = this.getResources().getString(R.string.distance_unit_km);
				break;
			}
			case 1: {
				unit = this.getResources().getString(R.string.distance_unit_mile);
				break;
			}
			default:
				break;
			}
					
			mAdapter = new WalkDetailBaseAdapter(this,
					iBraceletplusHelper, 
					this.getResources().getString(R.string.degital_panel_detail_month_format),
					this.getResources().getString(R.string.degital_panel_detail_this_week),
					monthName,
					unit,
					mOprCmd);
			
			// adjust bar view
			// bottom text
			ArrayList<String> weekDayNames = new ArrayList<String>();
			
			// goalData is reused and now holds the distance goal rather than the unit setting.
			goalData = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper,
				"goal_distance", String.valueOf(CommonAttributes.goal_distance_default));
        	
        	ArrayList<Integer> barDataList = new ArrayList<Integer>();
        	for(int i=0;i<7;i++)
        	{
        		int weekDayRes = mAdapter.mDayItems[6-i].getAddDateFormatDayOfWeek();
        		String weekDay = this.getResources().getString(weekDayRes);
        		weekDayNames.add(weekDay);

        		// The day's step count is turned into a distance by
        		// BleFragmentActivity.calcDistance, then scaled to a percent of the goal as in the
        		// step case.
        		int distance = BleFragmentActivity.calcDistance(mAdapter.mDayItems[6-i].getStep());
        		barDataList.add((distance * 100) / Integer.valueOf(goalData));
        	}
        	
        	barView.setBottomTextList(weekDayNames);
        	barView.setDataList(barDataList, 100);
        	
        	int iGoalData = Integer.valueOf(goalData);
        	
        	String maxGoal = iGoalData % 1000 == 0 ? String.valueOf(iGoalData/1000) 
        			: String.valueOf(
        				new BigDecimal(iGoalData/1000.0).setScale(1, BigDecimal.ROUND_HALF_UP)
        				.doubleValue());
        	
        	String middleGoal = iGoalData % 2000 == 0 ? String.valueOf(iGoalData/2000) 
        			: String.valueOf(
        				new BigDecimal(iGoalData/2000.0).setScale(1, BigDecimal.ROUND_HALF_UP)
        				.doubleValue());
        	
    		// Unlike the step and calorie cases, these labels carry no "k" suffix, although they
    		// are still goal/1000 and goal/2000.
    		barView.setMaxGoal(maxGoal);
    		barView.setMiddleGoal(middleGoal);

			break;
		}
		case 4: {
			
			llInfo.setVisibility(View.GONE);		
			
			ivOprCmd.setImageResource(R.drawable.digital_calorie);
						
			String unit = this.getResources().getString(R.string.calorie_unit);;
					
			mAdapter = new WalkDetailBaseAdapter(this,
					iBraceletplusHelper, 
					this.getResources().getString(R.string.degital_panel_detail_month_format),
					this.getResources().getString(R.string.degital_panel_detail_this_week),
					monthName,
					unit,
					mOprCmd);		
			
			
			// adjust bar view
			// bottom text
			ArrayList<String> weekDayNames = new ArrayList<String>();
			
			String goalData = IBraceletplusSQLiteHelper.getRunningData(
				BleFragmentActivity.iBraceletplusHelper,
				"goal_calorie", String.valueOf(CommonAttributes.goal_calorie_default));
        	
        	ArrayList<Integer> barDataList = new ArrayList<Integer>();
        	for(int i=0;i<7;i++)
        	{
        		int weekDayRes = mAdapter.mDayItems[6-i].getAddDateFormatDayOfWeek();
        		String weekDay = this.getResources().getString(weekDayRes);
        		weekDayNames.add(weekDay);
        		
        		// Calories are derived from the day's steps by BleFragmentActivity.calcCalorie,
        		// then scaled to a percent of the goal.
        		int calorie = BleFragmentActivity.calcCalorie(mAdapter.mDayItems[6-i].getStep());
        		barDataList.add((calorie * 100) / Integer.valueOf(goalData));
        	}
        	
        	barView.setBottomTextList(weekDayNames);
        	barView.setDataList(barDataList, 100);
        	
        	int iGoalData = Integer.valueOf(goalData);
        	
        	String maxGoal = iGoalData % 1000 == 0 ? String.valueOf(iGoalData/1000) 
        			: String.valueOf(
        				new BigDecimal(iGoalData/1000.0).setScale(1, BigDecimal.ROUND_HALF_UP)
        				.doubleValue());
        	
        	String middleGoal = iGoalData % 2000 == 0 ? String.valueOf(iGoalData/2000) 
        			: String.valueOf(
        				new BigDecimal(iGoalData/2000.0).setScale(1, BigDecimal.ROUND_HALF_UP)
        				.doubleValue());
        	
    		// The "k" suffix marks the labels as goal/1000 and goal/2000.
    		barView.setMaxGoal(maxGoal+"k");
    		barView.setMiddleGoal(middleGoal+"k");

			break;
		}
		default:
			break;
		}		
		
		stickyList = (StickyListHeadersListView) findViewById(R.id.list);
		stickyList.setOnItemClickListener(this);
		stickyList.setOnHeaderClickListener(this);
		stickyList.setOnStickyHeaderChangedListener(this);
		stickyList.setOnStickyHeaderOffsetChangedListener(this);

		// The inflated header carries the bar chart and info row, so they scroll with the list
		// instead of staying fixed.
		stickyList.addHeaderView(listHearderView);
		stickyList.addFooterView(layoutInflater.inflate(R.layout.list_footer, null));
		
		stickyList.setEmptyView(findViewById(R.id.empty));		
		// The list draws beneath the sticky header, so rows stay visible while
		// onStickyHeaderOffsetChanged fades it.
		stickyList.setDrawingListUnderStickyHeader(true);
		stickyList.setAreHeadersSticky(true);		
		stickyList.setAdapter(mAdapter);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setHomeButtonEnabled(true);
		
		stickyList.setStickyHeaderTopOffset(0);
		
	}
	
	/**
	 * The helper opened here stays open for the activity's life, for the adapter to query, until
	 * onDestroy closes it.
	 */
	private void initDb()
	{
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(
				this, CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
	}

	@Override
	protected void onDestroy() {
		// Closed before the superclass teardown. Nothing may query the helper through the adapter
		// after this.
		iBraceletplusHelper.close();
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any action bar item, including home, closes this screen
		this.finish();
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onHeaderClick(StickyListHeadersListView l, View header,
			int itemPosition, long headerId, boolean currentlySticky) {
	}

	@TargetApi(11)
	@Override
	public void onStickyHeaderOffsetChanged(StickyListHeadersListView l,
			View header, int offset) {
		if (fadeHeader && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Fades the sticky header as the next one pushes it: an offset of half the measured
			// height gives alpha 0.5, and an offset of 0 keeps it opaque.
			header.setAlpha(1 - (float) offset / header.getMeasuredHeight());
		}
	}

	@TargetApi(11)
	@Override
	public void onStickyHeaderChanged(StickyListHeadersListView l,
			View header, int itemPosition, long headerId) {
		// Restores full opacity when a new header becomes sticky, so it does not keep the faded
		// alpha set during the previous push.
		header.setAlpha(1);
	}
	
	CompoundButton.OnCheckedChangeListener checkBoxListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
		}
	};

	View.OnClickListener buttonListener = new View.OnClickListener() {

		@Override
		public void onClick(View button) {
		}
	};
}
