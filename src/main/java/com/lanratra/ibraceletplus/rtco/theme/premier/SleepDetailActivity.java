/*
 * Shows one day's sleep records, read from the local database, as a coloured bar and as a list
 * with one row per unbroken stretch of records. The day is held in showDate, taken from the
 * launching intent and moved back or forward by the arrow buttons; moving forward stops at today.
 * Each change runs the same steps in order: relabel the date panel, query and group the records,
 * hand the new map to SleepBarView, then tell the list adapter to re-read the groups. The inner
 * adapter builds each row's total, period and awake summary from the group's step counts.
 */
package com.lanratra.ibraceletplus.rtco.theme.premier;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.rtco.BleFragmentActivity;
import com.lanratra.ibraceletplus.rtco.CommonAttributes;
import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rtco.OperationCmdItem;
import com.lanratra.ibraceletplus.rtco.R;
import com.lanratra.ibraceletplus.rtco.utils.SportHistoryItem;
import com.lanratra.ibraceletplus.rtco.utils.SysUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SleepDetailActivity extends ActionBarActivity implements
AdapterView.OnItemClickListener{
    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    private WalkDetailBaseAdapter mAdapter;
    private ListView listView;
    private listSleepDetailViewAdapter sleepDetailAdapter;
    private boolean fadeHeader = true;
    private ImageView ivPre;
    private ImageView ivNext;
    private TextView tvDate;
    private TextView tvSleepDate;
    private TextView tvStartSleepTime;
    private TextView tvEndSleepTime;
    /**
     * Replaced by each updateSleepDetailList call; the same map is then passed to the bar view.
     */
    private HashMap<String,SportHistoryItem> hmapHistory;    
    
    /**
     * Day on display as "yyyy-MM-dd"; the arrow buttons change it and every refresh reads it.
     */
    private String showDate;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * One inner list per run of records spaced exactly 10 minutes apart. updateSleepDetailList
     * rebuilds it and the adapter shows one row per run.
     */
    private ArrayList<ArrayList<SportHistoryItem>> arrSleepItems = new ArrayList<ArrayList<SportHistoryItem>>();
    private SleepBarView sleepBarView;
    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		int oprCmd    = bundle.getInt("oprCmd");
		showDate    = bundle.getString("date");
		
		setContentView(R.layout.sleep_detail);

		// The helper has to exist before updateSleepDetailList queries it below; onDestroy closes
		// it.
		initDb();
        String[] monthDes = new String[12];
        for(int i = 0;i < monthDes.length;i++){
            monthDes[i] = getResources().getString(SysUtils.getMonthDes(i));
            
        }
		
        tvDate = (TextView)findViewById(R.id.tvDate);
        ivPre = (ImageView)findViewById(R.id.ivPre);
        ivNext = (ImageView)findViewById(R.id.ivNext);
        
        // This listener and the next one use sleepBarView and sleepDetailAdapter, which are
        // assigned later in onCreate. Clicks only arrive after onCreate returns, so by then both
        // are set.
        ivPre.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//switch to the previous day
			        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  
			        ParsePosition pos = new ParsePosition(0);  
			        Date showDateObj = formatter.parse(showDate,pos);  
	                
	                Calendar rightNow = Calendar.getInstance(); 
	                rightNow.setTime(showDateObj); 
	                // Steps back one day; there is no lower limit on how far back the user can go.
	                rightNow.add(Calendar.DATE,-1);//-1 day
	                showDate = formatter.format(rightNow.getTime());
	                
	                //refresh the date nav panel
	                updateNavDatePanel();
	        		// This call replaces hmapHistory and arrSleepItems, so it must come before
	        		// setParams and notifyDataSetChanged; otherwise the bar and list would show
	        		// the previous day.
	        		updateSleepDetailList();	
	        		sleepBarView.setParams(hmapHistory);
	        		sleepDetailAdapter.notifyDataSetChanged();
	        		
				}
			});
		ivNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //switch to next one day
                
            	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  
                Date now = new Date();
                Calendar rightNow = Calendar.getInstance(); 
                rightNow.setTime(now);
                
                String nowDate = formatter.format(rightNow.getTime());

                // Today is the latest day allowed. When showDate already equals today's date, a
                // toast appears instead of a step forward.
                if(!nowDate.equalsIgnoreCase(showDate)){
	                ParsePosition pos = new ParsePosition(0);  
	                Date showDateObj = formatter.parse(showDate,pos);  
	                
	                rightNow.setTime(showDateObj); 	                
	                rightNow.add(Calendar.DATE,1);//+1 day 
	                showDate = formatter.format(rightNow.getTime());
	                
	                //refresh the date nav panel
	                updateNavDatePanel();
	        		updateSleepDetailList();	
	        		sleepBarView.setParams(hmapHistory);
	        		sleepDetailAdapter.notifyDataSetChanged();
                }
                else{
                	Toast.makeText(SleepDetailActivity.this, getResources().getString(R.string.latestdate), Toast.LENGTH_SHORT).show();
                }
            }
        });	
		
		
		
		// These views must be found before updateSleepDetailList runs, because it writes to them.
		tvSleepDate = (TextView)findViewById(R.id.tvSleepDate);
		tvStartSleepTime = (TextView)findViewById(R.id.tvStartSleepTime);
		tvEndSleepTime = (TextView)findViewById(R.id.tvEndSleepTime);
		
        updateNavDatePanel();
		updateSleepDetailList();		
		sleepBarView = (SleepBarView)findViewById(R.id.sleep_bar_view);
		// Called after the query so the bar receives the map that updateSleepDetailList just
		// loaded.
		sleepBarView.setParams(hmapHistory);		
		
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        
        // The home button acts as up; onOptionsItemSelected closes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        
        
	    listView = (ListView) findViewById(R.id.sleep_detail_listView);
	    
	    // arrSleepItems is already filled here, so the first layout shows the runs of the starting
	    // day.
	    sleepDetailAdapter = new listSleepDetailViewAdapter(this);
	    listView.setAdapter(sleepDetailAdapter);
		
		
	}	
	/**
	 * Labels the panel for showDate: today shows the Today text with a disabled next arrow,
	 * yesterday shows the Yesterday text, and any other day shows the raw date string. All three
	 * cases keep the active previous arrow.
	 */
	private void updateNavDatePanel() {
        //disable ivNext
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
        Date todayDate = new Date();  
        String today = sdf.format(todayDate);
        
        Calendar rightNow = Calendar.getInstance(); 
        rightNow.setTime(todayDate); 
        rightNow.add(Calendar.DATE,-1);//-1 day        
        Date yestodayDate = rightNow.getTime();
        
        String yestoday = sdf.format(yestodayDate);        
        if(today.equalsIgnoreCase(showDate)){
        	tvDate.setText(getResources().getString(R.string.today));
            ivPre.setImageResource(R.drawable.arrow_left_selector);
            ivNext.setImageResource(R.drawable.icon_next64_disable);

        }else if(yestoday.equalsIgnoreCase(showDate))
        {
            tvDate.setText(getResources().getString(R.string.yestoday));
            ivPre.setImageResource(R.drawable.arrow_left_selector);
            ivNext.setImageResource(R.drawable.arrow_right_selector);
        }
        else{//earlier than yestoday(non-latest date)
        	tvDate.setText(showDate);
            ivPre.setImageResource(R.drawable.arrow_left_selector);
            ivNext.setImageResource(R.drawable.arrow_right_selector);
        }
	}
	/**
	 * Loads the sleep records for showDate, sets the header date and the first and last record
	 * times, and splits the sorted records into runs for the list.
	 */
	private void updateSleepDetailList() {
		arrSleepItems.clear();
		
        String start_date = showDate;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
        ParsePosition pos = new ParsePosition(0);  
        // A sleep day ends at 18:00 on showDate. For day D the query below covers D-1 18:00:00 to
        // D 18:00:00.
        Date curViewDate_obj = formatter.parse(start_date + " 18:00:00",pos); 
        
        Calendar rightNow = Calendar.getInstance(); 
        rightNow.setTime(curViewDate_obj);
        
        
        
        
        int month = rightNow.get(Calendar.MONTH);
        int day = rightNow.get(Calendar.DATE);        
        String monthDes = getResources().getString(SysUtils.getMonthDes(month));
        
        String sleepDate = String.format(getResources().getString(R.string.degital_panel_sleep_detail_date_format), monthDes, day);
        tvSleepDate.setText(sleepDate);
        
        // Steps back to the window start; the 24 hours added next in milliseconds give the window
        // end.
        rightNow.add(Calendar.DATE,-1);//-1 day
        
        Date newDate2 = rightNow.getTime();
        String start_sleep_date = formatter.format(newDate2);    
        
        newDate2 = new Date(newDate2.getTime() + 24 * 3600 * 1000);//plus one day
        rightNow.setTime(newDate2);
        
        Date newDate22 = rightNow.getTime();
        String end_sleep_date = formatter.format(newDate22);   		
		
		// Records of the sleep history type inside the window, keyed by "yyyy-MM-dd HH:mm"
		// strings; the time split below relies on that format.
		hmapHistory = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history", CommonAttributes.history_date_sleep, start_sleep_date, end_sleep_date).getAlHistoryItem();
        
        hmapHistory.entrySet().iterator();  
        int nDeepPiece = 0;int nLightPiece = 0;
        int index = 0;
        String sleep_start_time = "00:00";
        String sleep_end_time = "00:00";
        
        Object keys[] = hmapHistory.keySet().toArray();
        ArrayList<SportHistoryItem> arrSleepItem =  new ArrayList<SportHistoryItem>();
        int lastRecordMinute = -1;
        Arrays.sort(keys);	
        boolean bHasNewItem = false;
        // Keys are sorted, so the first key gives the start time and the last key gives the end
        // time.
        for(Object key:keys){
        	SportHistoryItem item = hmapHistory.get(key);
        	String keyTime = ((String) key).split(" ")[1];
        	String keyTimeItems[] = keyTime.split(":");
        	int hour = Integer.valueOf(keyTimeItems[0]);
        	int minute = Integer.valueOf(keyTimeItems[1]);
        	
        	int curRecordMinute = hour * 60 + minute;
        	if(index == 0){//at start,just get the first time
        		sleep_start_time =  String.format(getResources().getString(R.string.degital_panel_sleep_detail_clock_fmt), hour, minute);
        	}
        	// The end time is the last record plus 10 minutes, so a last record at 06:50 shows
        	// 07:00.
        	if(index == keys.length - 1){//at the end, the last time plus 10 minutes
        		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");  
                
	            ParsePosition pos2 = new ParsePosition(0);  
	            Date dateObj = fmt.parse((String) key,pos2);

	            Calendar cal = Calendar.getInstance(); 
	            cal.setTime(dateObj);
	            cal.add(Calendar.MINUTE, 10); 
	            
	            String timestamp = formatter.format(cal.getTime());            	
	            keyTime = timestamp.split(" ")[1];
	            keyTimeItems = keyTime.split(":");
	            hour = Integer.valueOf(keyTimeItems[0]);
	            minute = Integer.valueOf(keyTimeItems[1]);	            
        		sleep_end_time =  String.format(getResources().getString(R.string.degital_panel_sleep_detail_clock_fmt), hour, minute);
        	}
        	index++;
        	
        	
        	// Worked example: keys 23:40, 23:50, 00:00 and 00:30. The first key starts a run.
        	// 23:50 and 00:00 are each 10 minutes after the previous key, so they join that run.
        	// 00:30 is 30 minutes after 00:00, so the run of three is stored and 00:30 starts a
        	// new run. The last run is added after the loop, which gives two rows.
        	if(lastRecordMinute >= 0){
	        	// Minutes of day wrap at midnight, so 23:50 to 00:00 is also a 10-minute step.
	        	if((curRecordMinute - lastRecordMinute + 1440) % 1440 == 10){
	        		arrSleepItem.add(item);
	        		lastRecordMinute = curRecordMinute;
	        	}
	        	else{
	        		arrSleepItems.add(arrSleepItem);
	        		arrSleepItem = new ArrayList<SportHistoryItem>();		
	        		arrSleepItem.add(item);
	        		lastRecordMinute = curRecordMinute;
	        		
	        	}
        	}
        	else{
        		// The first key has no previous key to compare with, so it always starts the first
        		// run.
        		bHasNewItem = true;
    			arrSleepItem.add(item);
        		lastRecordMinute = curRecordMinute;
        	}
        }
        
        tvStartSleepTime.setText(sleep_start_time);
        tvEndSleepTime.setText(sleep_end_time);        
        // Set only when there was at least one key. An empty day adds no row, and both displayed
        // times stay "00:00".
        if(bHasNewItem){
    		arrSleepItems.add(arrSleepItem);
        }
        int deepMinute = nDeepPiece * 10;
        int lightMinute = nLightPiece * 10;
        int totalMinute = deepMinute + lightMinute;
        
        // The sleep goal is stored in hours under goal_sleep; goal_sleep_default is used when it
        // is missing. This call uses the static helper from BleFragmentActivity, not this
        // activity's own helper.
        String sValue = IBraceletplusSQLiteHelper.getRunningData(
                BleFragmentActivity.iBraceletplusHelper,
                "goal_sleep",
                String.valueOf(CommonAttributes.goal_sleep_default));	            
        int nGoalHours = Integer.valueOf(sValue);
        int  goalMins = nGoalHours * 60;
        int sleepGoalRatio = totalMinute / goalMins;
        
        int hour = totalMinute / 60;
        int minute = totalMinute % 60;
		String sleepGoalSummariesText =	
				String.format("%1$02d:%2$02d",
                     hour , minute); 
	}




    private void initDb() {
        // Opens the app database by the shared name and version from CommonAttributes.
        iBraceletplusHelper=new IBraceletplusSQLiteHelper(this, CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in initDb before the activity goes away.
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
		// Any menu item, including the up button enabled in onCreate, closes the activity.
		finish();
        return true;
    }
    
    /**
     * Adapter that builds one row per run in arrSleepItems. getView inflates a new row each time
     * rather than reusing convertView. Each row shows the run's total time, its period from the
     * first record to the last plus 10 minutes, and its awake stretch count and awake time.
     */
    class listSleepDetailViewAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
        private LayoutInflater layoutInflater;
        public listSleepDetailViewAdapter(Context context)
        {
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
        	return arrSleepItems.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            View v = layoutInflater.inflate(R.layout.sleep_detail_list_item_layout, null);

            holder = new ViewHolder();
            
            //This is the row of the sleep main panel, not the piece of the sleeping
            ArrayList<SportHistoryItem> arrSleepItem = arrSleepItems.get(position);
            
            
            
            if(arrSleepItem != null){
            	int index = 0;
            	int totalIndex = 0;
	            int nAwakePiece = 0;int nLightPiece = 0;
	            int nAwakeSlot = 0;int nLightSlot = 0;
	            String sleep_start_time = "00:00";
	            String sleep_end_time = "00:00";
	            // Starting in state 8 (awake) means a run that begins awake is not counted as a
	            // new awake stretch.
	            int sleepState = 8;
	            // Counts every slot for the total and the light and awake times, but counts light
	            // and awake stretches only when a new stretch of that state begins.
	            for (int i = 0; i < arrSleepItem.size(); i++) { 
	            	SportHistoryItem item = arrSleepItem.get(i);
	            	String key = item.getAddDate();
		        	String keyTime = key.split(" ")[1];
		        	String keyTimeItems[] = keyTime.split(":");
		        	int hour = Integer.valueOf(keyTimeItems[0]);
		        	int minute = Integer.valueOf(keyTimeItems[1]);	            	
	            	
		        	if(index == 0){//at start,just get the first time
		        		sleep_start_time =  String.format(getResources().getString(R.string.degital_panel_sleep_detail_clock_fmt), hour, minute);
		        	}
	            	
	            	
	            	if(index == arrSleepItem.size() - 1){//at the end, the last time plus 10 minutes
		        		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");  
		                
			            ParsePosition pos2 = new ParsePosition(0);  
			            Date dateObj = fmt.parse(key,pos2);

			            Calendar cal = Calendar.getInstance(); 
			            cal.setTime(dateObj);
			            // Same end-time rule as the day header: last record plus 10 minutes.
			            cal.add(Calendar.MINUTE, 10); 
			            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");           	
			            String timestamp = formatter.format(cal.getTime());            	
			            keyTime = timestamp.split(" ")[1];
			            keyTimeItems = keyTime.split(":");
			            hour = Integer.valueOf(keyTimeItems[0]);
			            minute = Integer.valueOf(keyTimeItems[1]);	            
		        		sleep_end_time =  String.format(getResources().getString(R.string.degital_panel_sleep_detail_clock_fmt), hour, minute);
            		
		        }		            	
	                // Step values [40, 5, 40, 40, 15] give awake (no new stretch), deep, awake
	                // (stretch 1), awake, light (light stretch 1). That is 5 slots (50 minutes), 3
	                // awake slots (30 minutes) in 1 stretch, and 1 light slot.
	                Integer val = item.getStep();
		            if(val > 30){
		            	if(sleepState != 8){
		            		nAwakePiece++;
		            	}
		            	nAwakeSlot++;
		            	totalIndex++;
		            	sleepState = 8;//8,no more changes if it continues awake state
		            }
		            else{
		                if(val > 10){//light sleep
		                	if(sleepState != 6){
			                	nLightPiece++;
		                	}
		                	nLightSlot++;
		                	totalIndex++;
		                	sleepState = 6;//6,no more changes if it continues light state
		                }
		                else{//deep sleep
		                	totalIndex++;
		                	sleepState = 5;//5
		                }
		            }
		            index++;
	            }
	            
	            //show total sleeping 
	            int totalMinute = totalIndex * 10;
	            
	            int hour = totalMinute / 60;
	            int minute = totalMinute % 60;
	            String sleepTime =  String.format(getResources().getString(R.string.degital_panel_sleep_detail_total_summaries), hour, minute);
	            
	            TextView totalSleep = (TextView)v.findViewById(R.id.totalSleep);	            
	            totalSleep.setText(sleepTime);   
	            
	            //show total sleeping within a period
	            TextView sleep_period = (TextView)v.findViewById(R.id.sleep_period);
	            String sleepPeriod = String.format(getResources().getString(R.string.degital_panel_sleep_detail_period_summaries), sleep_start_time, sleep_end_time);
	            sleep_period.setText(sleepPeriod);
	            int awakeTimes = nAwakeSlot * 10;
	            int awakeHour = awakeTimes/60;
	            int awakeMinute = awakeTimes % 60;
	            
	            int lightTimes = nLightSlot * 10;
	            int lightHour = lightTimes/60;
	            int lightMinute = lightTimes % 60;	            
	            
	            String awakeTimesInfo = String.format(getResources().getString(R.string.degital_panel_sleep_detail_total_summaries), awakeHour, awakeMinute);
	            String lightTimesInfo = String.format(getResources().getString(R.string.degital_panel_sleep_detail_total_summaries), lightHour, lightMinute);
	            
	            TextView sleep_awake = (TextView)v.findViewById(R.id.sleep_awake);	            
	            // The awake line combines the count of awake stretches with the total awake time.
	            String sleepAwakeTimes = String.format(getResources().getString(R.string.degital_panel_sleep_detail_awake_summaries), nAwakePiece, awakeTimesInfo);
	            sleep_awake.setText(sleepAwakeTimes);
            
            }

            return v;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        private class ViewHolder {
            int res;
            int oprCmd;
        }

    }    
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Shows a toast with the clicked position.
		Toast.makeText(this, "Item " + position + " clicked!", Toast.LENGTH_SHORT).show();
	}

    /**
     * Appends five command rows to the list, one per item layout, each tagged with theDay and its
     * numeric code. It then notifies the adapter so the list redraws.
     */
    private void initOprCmdList(List<OperationCmdItem> list,PremierMainFragment.listOprCmdViewAdapter listAdapter,String theDay) {
    	OperationCmdItem item = new OperationCmdItem(R.layout.digital_cmd_device_listitem, 0, theDay);

        list.add(item);
        item = new OperationCmdItem(R.layout.digital_cmd_walk_listitem, 1, theDay);

        list.add(item);

       
        item = new OperationCmdItem(R.layout.digital_cmd_distance_listitem, 3, theDay);
        list.add(item);

        item = new OperationCmdItem(R.layout.digital_cmd_calorie_listitem, 4, theDay);
        list.add(item);
        
        item = new OperationCmdItem(R.layout.digital_cmd_sleep_listitem, 7, theDay);
        list.add(item);
        listAdapter.notifyDataSetChanged();

    }

}
