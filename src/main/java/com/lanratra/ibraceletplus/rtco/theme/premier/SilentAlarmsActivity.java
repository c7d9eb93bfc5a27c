/*
 * Lists the alarms stored for the current user and bound device, sorted by alarm id, and lets the
 * user add, open, enable or disable them and start a sync. The user id comes from running data,
 * and the device id is the stored device address with colons removed; if the user is null or the
 * device id is empty, a dialog closes the screen. Adding and editing open AlarmDailyUpdateActivity
 * and sync opens SetPersonalInfoActivity, all with request code 11, and any return with that code
 * reloads the list from the store. SimpleTimerAdapter draws each alarm's time, name, weekday
 * summary, on/off text and sync marker, and its switch writes the enabled state back to the store.
 */
package com.lanratra.ibraceletplus.rtco.theme.premier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.rtco.BleDeviceItem;
import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rtco.R;
import com.lanratra.ibraceletplus.rtco.utils.AlarmInfoItem;
import com.lanratra.ibraceletplus.rtco.utils.AlarmInfos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import me.imid.view.SwitchButton;

public class SilentAlarmsActivity extends Activity {
	private String TAG = "Alarm activity";
	private LinearLayout llAlarms;
	private RelativeLayout llEmptyView;
	private ListView lvAlarmTimer;
	private String uid;
	private String macid;
	
	private SimpleTimerAdapter mAdapterAlarm;
	/**
	 * Rows shown by the adapter. initList clears and refills this list, and the switch listener
	 * edits its rows in place.
	 */
	List<AlarmInfoItem>	itemsAlarm = new ArrayList<AlarmInfoItem>();
	/**
	 * Copies of the alarms taken only when initList runs with bInit true, so reloads after
	 * returning from another screen leave it as first loaded.
	 */
	List<AlarmInfoItem>	itemsInitAlarm = new ArrayList<AlarmInfoItem>();

	/**
	 * Weekday names with Sunday first. Index i pairs with bit weight arrWeekValue[i], so Sunday is
	 * the lowest bit (1) and Saturday the highest (64); getView uses only the length of
	 * arrWeekValue and reads the matching binary digit.
	 */
	int [] arrWeekTitles = {R.string.sunday, R.string.monday, R.string.tuesday, R.string.wendy, R.string.thursday, R.string.friday, R.string.saturday};
	int [] arrWeekValue = {1,2,4,8,16,32,64};	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_silent_alarms);
		
		init();
	}
	private void init(){
		LinearLayout llBack = (LinearLayout)findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		
		// Sync opens SetPersonalInfoActivity with three string resource ids as state_tips extras;
		// its return with code 11 reloads the list.
		LinearLayout llSync = (LinearLayout)findViewById(R.id.llSync);
		llSync.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SilentAlarmsActivity.this, SetPersonalInfoActivity.class);
				intent.putExtra("state_tips_1", R.string.app_set_alarm_starting);
				intent.putExtra("state_tips_2", R.string.app_set_alarm_suceess);
				intent.putExtra("state_tips_3", R.string.app_set_alarm_error);
				
				startActivityForResult(intent, 11);
			}
		});
		
		LinearLayout llAdd = (LinearLayout)findViewById(R.id.llAdd);
		llAdd.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// A negative id means four alarms already exist, so a message is shown instead of
				// the editor.
				long ret = getNewAlarmId();
				if(ret < 0){
					new AlertDialog.Builder(SilentAlarmsActivity.this)
							.setMessage(R.string.app_too_much_alarms)
							.setPositiveButton(R.string.action_ok, null)
							.show();
				}else{
					addNewAlarm(ret);
				}
			}
		});
		// Same handler as llAdd, so an alarm can be added from this view as well.
		LinearLayout llAddNewAlarm = (LinearLayout)findViewById(R.id.llAddNewAlarm);
		llAddNewAlarm.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				long ret = getNewAlarmId();
				if(ret < 0){
					new AlertDialog.Builder(SilentAlarmsActivity.this)
							.setMessage(R.string.app_too_much_alarms)
							.setPositiveButton(R.string.action_ok, null)
							.show();
				}else{
					addNewAlarm(ret);
				}
			}
		});
		
		llEmptyView = (RelativeLayout)findViewById(R.id.llEmptyView);
		llAlarms = (LinearLayout)findViewById(R.id.llAlarms);
		lvAlarmTimer = (ListView)findViewById(R.id.lvAlarm);
		
		
		// uid and macid key every alarm query and update in this class, so they must be set before
		// initList or the switch listener runs.
		uid = IBraceletplusSQLiteHelper.getRunningData(
				PremierMainActivity.iBraceletplusHelper, "userid", "");
		macid = "";
		BleDeviceItem infoItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(
				PremierMainActivity.iBraceletplusHelper, uid);
		if(infoItem.getBleDeviceAddress()!=null){
			try{
				// Removing the separators leaves the bare device address. Any failure leaves macid
				// empty, which leads to the unavailable-device dialog below.
				macid = infoItem.getBleDeviceAddress().replaceAll(":", "");
			}catch(Exception e){
				e.printStackTrace();
				macid = "";
			}
			
		}	
		// Without a user or device the list is never loaded, and pressing OK closes the activity.
		if(uid == null || macid.length()<=0){
			new AlertDialog.Builder(this)
				.setMessage(R.string.app_device_unavailable)
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
		}else{
			initList(true);
		}
	}
	// returns the lowest unused alarm id (0..3), or -1 if all are taken
	protected long getNewAlarmId() {
		String queryday = "";
		AlarmInfos infos = IBraceletplusSQLiteHelper.getAlarmInfo(PremierMainActivity.iBraceletplusHelper,
				1, macid, uid, queryday);

		HashMap<Long, AlarmInfoItem> hmapHistory = infos.getAllItem();
		// Fewer than four stored alarms means at least one of 0..3 is free, so the loop returns
		// from inside. For example, stored ids 0 and 2 give 1.
		if(hmapHistory.size() < 4){
			Object[] key_arr = hmapHistory.keySet().toArray();
			Arrays.sort(key_arr);
			
			long freeId = -1;
			for(int i=0; i <4; i++){
				freeId = i;
				boolean bExist = false;
				for(Object key : key_arr) { 
					Long alarm_id = (Long) key;
					if(alarm_id == i){
						bExist = true;
						break;
					} 
				}
				if(bExist == false)
					return freeId;
			}			
			return freeId;
		}else{
			return -1;
		}
	}
	
	/**
	 * Only the new id and isNew true are passed to the editor.
	 */
	protected void addNewAlarm(long id) {
		Intent intent = new Intent(this, AlarmDailyUpdateActivity.class);
		intent.putExtra("isNew", true);
		intent.putExtra("alarm_id", id);
		startActivityForResult(intent, 11);	
	}	
	/**
	 * Rebuilds the rows from the store in ascending alarm id, replacing the adapter and item click
	 * listener each time. A true bInit also refills itemsInitAlarm.
	 */
	private void initList(boolean bInit){
		itemsAlarm.clear();
		if(bInit){
			itemsInitAlarm.clear();
		}
		String queryday = "";
		AlarmInfos infos = IBraceletplusSQLiteHelper.getAlarmInfo(PremierMainActivity.iBraceletplusHelper,
				1, macid, uid, queryday);

		HashMap<Long, AlarmInfoItem> hmapHistory = infos.getAllItem();
		
	    Object[] key_arr = hmapHistory.keySet().toArray();
	    Arrays.sort(key_arr);
	    for(Object key : key_arr) { 
			Long alarm_id = (Long) key;
			
			AlarmInfoItem item = hmapHistory.get(alarm_id);
			itemsAlarm.add(item);
			
			if(bInit){
				// The snapshot is built with AlarmInfoItem's copy constructor rather than by
				// adding the same object.
				AlarmInfoItem initItem = new AlarmInfoItem(item);
				itemsInitAlarm.add(initItem);
			}
		}
        mAdapterAlarm = new SimpleTimerAdapter(this, R.layout.drink_timer_item, R.drawable.alarm_enable, itemsAlarm);
        lvAlarmTimer.setHeaderDividersEnabled(true);
        lvAlarmTimer.setFooterDividersEnabled(true);
        lvAlarmTimer.setAdapter(mAdapterAlarm);
        lvAlarmTimer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(SilentAlarmsActivity.this, AlarmDailyUpdateActivity.class);
				
				// The row's item comes from the tag set in getView, and its fields go to the
				// editor as extras with isNew false.
				final AlarmInfoItem info = (AlarmInfoItem) view.getTag();
				intent.putExtra("isNew", false);
				intent.putExtra("alarm_id", info.getAlarm_id());
				intent.putExtra("name", info.getName());
				intent.putExtra("hour", info.hour);
				intent.putExtra("minute", info.minute);
				intent.putExtra("snooze", info.snooze);
				intent.putExtra("snooze_repeat", info.snooze_repeat);
				intent.putExtra("weekly", info.weekly);
				intent.putExtra("enable", info.getEnable());

				startActivityForResult(intent, 11);
			}
        });
        mAdapterAlarm.notifyDataSetChanged();
        
        if(itemsAlarm.size() == 0){
        	llEmptyView.setVisibility(View.VISIBLE);
        	llAlarms.setVisibility(View.GONE);
        }else{
        	llEmptyView.setVisibility(View.GONE);
        	llAlarms.setVisibility(View.VISIBLE);
        }
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 11 :
				initList(false);
				break;
			default :
		 		break;
	}
}
	/**
	 * Binds AlarmInfoItem rows to drink_timer_item views. The list passed in is the activity's
	 * itemsAlarm, which getView reads directly.
	 */
	class SimpleTimerAdapter extends ArrayAdapter<AlarmInfoItem>{
		
		LayoutInflater mInflater;
		int mResource;
		List<AlarmInfoItem> mItems;
		int mIconRid;
		
		public SimpleTimerAdapter(Context context, int resourceId, int iconRid,
				List<AlarmInfoItem> objects) {
			super(context, resourceId, objects);
			mInflater = LayoutInflater.from(context);
			mResource = resourceId;
			mItems = objects;
			mIconRid = iconRid;
		}

		public boolean hasStableIds() {
			return true;
		}
		
		/**
		 * Row ids come from the item's hashCode, paired with hasStableIds returning true.
		 */
		public long getItemId(int position) {
			return getItem(position).hashCode();
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(mResource, parent, false);
            }
            // Reads itemsAlarm, the same list given to the constructor, and tags the view with its
            // item for the click handler.
            final AlarmInfoItem info = itemsAlarm.get(position);
            convertView.setTag(info);
            
            TextView tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
            TextView tvStarttime = (TextView)convertView.findViewById(R.id.tvStarttime);
            TextView tvPeriod = (TextView)convertView.findViewById(R.id.tvPeriod);
            TextView tvSyncTip = (TextView)convertView.findViewById(R.id.tvSyncTip);
            
            String starttime = String.format(getResources().getString(R.string.time_hm_fmt), info.hour, info.minute);  
            tvStarttime.setText(starttime);
            
            ImageView ivIcon = (ImageView)convertView.findViewById(R.id.ivIcon);
            ivIcon.setImageResource(mIconRid);
            
            tvTitle.setText(info.getName());
            int weekly = info.getWeekly();
            // weekly is a bitmask with Sunday in bit 0 up to Saturday in bit 6. Its binary string
            // is padded to seven digits, so character 6-i holds bit i.
            String weeklyString= Integer.toBinaryString(weekly);

            // pad the weekday bitmask to 7 digits
            while(weeklyString.length()<7){
            	weeklyString="0"+weeklyString;
            }
            
            String weekInfo = "";
            // bEveryDay stays true only if all seven bits are set. bWorkingDay stays true only if
            // Monday to Friday are set and Sunday and Saturday are not. For example, 127 gives
            // every day, 62 (0111110) gives working days, and 5 lists Sunday and Tuesday by name.
            boolean bWorkingDay = true;
            boolean bEveryDay = true;
            char[] bWeeklyValue = weeklyString.toCharArray();
            for(int i=0; i< arrWeekValue.length ; i++){
            	if(bWeeklyValue[arrWeekValue.length-i-1] == '1'){
            		weekInfo += getResources().getString(arrWeekTitles[i]) + ",";
            		if(i>=1 && i<= 5)
            			bWorkingDay = bWorkingDay & true;
            		else
            			bWorkingDay = bWorkingDay & false;
            	}else{
            		bEveryDay = bEveryDay & false;
            		if(i>0 && i<6)
            			bWorkingDay = bWorkingDay & false;
            		else
            			bWorkingDay = bWorkingDay & true;            		
            	}
            }
            
            // Drops the trailing comma left by the loop. A mask of 0 leaves weekInfo empty, so the
            // period text is blank.
            if(weekInfo.length()>0){
            	String lastChar = weekInfo.substring(weekInfo.length()-1);
            	if(lastChar.equalsIgnoreCase(",")){
            		weekInfo = weekInfo.substring(0, weekInfo.length()-1);
            	}
            }
            if(bEveryDay){
            	tvPeriod.setText(R.string.period_every_day);
            }else if(bWorkingDay){
            	tvPeriod.setText(R.string.period_working_day);
            }else{
            	tvPeriod.setText(weekInfo);
            }
            
            TextView tvState = (TextView)convertView.findViewById(R.id.tvState);
            if(info.getEnable() == 1){
            	tvState.setText(getResources().getString(R.string.silent_alarms_on));
            }else{
            	tvState.setText(getResources().getString(R.string.silent_alarms_off));
            }
            // The sync marker follows the running-data key sync_alarm_state plus the alarm id,
            // parsed as a boolean that is false when unset.
            Boolean alarmSaveState = 
            		Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(
    				PremierMainActivity.iBraceletplusHelper, "sync_alarm_state"+String.valueOf(info.getAlarm_id()), String.valueOf(false)));

            if(alarmSaveState){
            	tvSyncTip.setVisibility(View.VISIBLE);
            }else{
            	tvSyncTip.setVisibility(View.INVISIBLE);
            }
            
            // The tag is set before setChecked, so a listener left on a recycled view, if
            // setChecked triggers it, reads this row's item.
            View checkboxView = convertView.findViewById(R.id.switch_id);
			if(checkboxView != null && checkboxView instanceof Checkable){
                SwitchButton switchButton = (SwitchButton)checkboxView;
                switchButton.setTag(info);
                boolean bEnable = false;
                if(info.getEnable() == 1){
                	bEnable = true;
                }
                switchButton.setChecked(bEnable);
                
                switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
		                AlarmInfoItem info = (AlarmInfoItem) buttonView.getTag();
		                int enable = 0;
		                if(isChecked){
		                	enable = 1;
		                }
		    			// Writes the whole alarm with the new enable flag to the store. It then
		    			// mirrors the flag into the itemsAlarm row with the same alarm id and
		    			// redraws, so the on/off text follows.
		    			IBraceletplusSQLiteHelper.updateSimpleAlarmData(PremierMainActivity.iBraceletplusHelper,
		    					info.alarm_id, enable, info.name, info.hour, info.minute, info.snooze, info.snooze_repeat, info.weekly, 
		    					1, macid, uid);
						for(int i=0; i<itemsAlarm.size();i++){
							if(itemsAlarm.get(i).getAlarm_id() == info.getAlarm_id()){
								itemsAlarm.get(i).setEnable(enable);
								break;
							}
						}
						mAdapterAlarm.notifyDataSetChanged();
					}
		        });
            }
            return convertView;
        }
	}
}
