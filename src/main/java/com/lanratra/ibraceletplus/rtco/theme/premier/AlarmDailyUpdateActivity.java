/*
 * Edits one daily alarm. onCreate fills the working fields from defaults for a new alarm, or from
 * intent extras for an existing one, which are also copied into the init_ snapshot. init then
 * binds views and handlers that change those fields through picker dialogs, a switch and seven day
 * toggles. Selected weekdays live in tvPeriodState and are folded into the weekly bitmask through
 * arrWeekValue. Back and the return button go through saveInfo, which compares against the
 * snapshot and asks before writing, while the save button writes directly. Every database read,
 * write and delete goes through IBraceletplusSQLiteHelper on PremierMainActivity's helper.
 */
package com.lanratra.ibraceletplus.rtco.theme.premier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanratra.ibraceletplus.rtco.BleDeviceItem;
import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rtco.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import me.imid.view.SwitchButton;

import net.simonvt.numberpicker.NumberPicker;

public class AlarmDailyUpdateActivity extends Activity {
	private EditText etTitle;
	/**
	 * One 0/1 flag per weekday, index 0 for Sunday through 6 for Saturday, kept in the same order
	 * as arrWeekTitles, arrWeekValue, tvPeriods and llPeriods.
	 */
	private int[] tvPeriodState = new int[7];
	private TextView[] tvPeriods = new TextView[7];
	private TextView tvTitle;
	private TextView tvAlarmTime;
	private TextView tvPeriod;
	private TextView tvSnooze;
	private TextView tvSnoozeTimes;
	protected TimePicker timePicker;

	private LinearLayout llDelete;
	private LinearLayout[] llPeriods = new LinearLayout[7];

	int[] arrWeekTitles = {R.string.sunday,R.string.monday,R.string.tuesday,R.string.wendy,R.string.thursday,R.string.friday,R.string.saturday};
	/**
	 * Bit value per weekday, so weekly is their sum; for example Monday, Wednesday and Friday give
	 * 2 + 8 + 32 = 42.
	 */
	int[] arrWeekValue = {1,2,4,8,16,32,64};

	private long alarm_id;
	private String name; 
	private int hour; 
	private int minute;
	private int snooze = 0;
	private int snooze_repeat = 0;
	private int weekly = 0;
	private int type;
	private int enable;

	/**
	 * Snapshot of the last loaded or saved values, compared with the working fields by
	 * checkChanged to decide whether leaving should prompt.
	 */
	private String init_name = "";
	private int init_hour = 0;
	private int init_minute = 0;
	private int init_snooze = 0;
	private int init_snooze_repeat = 0;
	private int init_weekly = 0;
	private int init_type = 0;
	private int init_enable = 0;

	private boolean isNew = true;
	private String uid;
	private String macid;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alarm_daily_update);
		llDelete = (LinearLayout)findViewById(R.id.llDelete);
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		Intent intent = getIntent();
		// Defaults to true when the extra is absent, so a caller must pass isNew=false to edit an
		// existing alarm.
		isNew = intent.getBooleanExtra("isNew", true);
		if(isNew){
			alarm_id = intent.getLongExtra("alarm_id", 0);
			name = getResources().getString(R.string.alarm_timer_default_title); 
			hour = 7; 
			minute = 0;
			snooze = 1;
			snooze_repeat = 0;
			// 0x7F is 127, the sum of all seven day bits, so a new alarm starts selected for every
			// day.
			weekly = 0x7F;
			type = 1;
			enable = 1;
			llDelete.setVisibility(View.INVISIBLE);
			tvTitle.setText(R.string.alarm_timer_title_new);
		}else{
			alarm_id = intent.getLongExtra("alarm_id", 0);
			name = intent.getStringExtra("name");
			hour = intent.getIntExtra("hour", 0);
			minute = intent.getIntExtra("minute", 0);
			snooze = intent.getIntExtra("snooze", 0);
			snooze_repeat = intent.getIntExtra("snooze_repeat", 0);
			weekly = intent.getIntExtra("weekly", 0);
			type = intent.getIntExtra("type", 0);
			enable = intent.getIntExtra("enable", 0);

			// Only the edit path fills the snapshot; a new alarm keeps the empty defaults, so hour
			// 7 differs from init_hour 0 and checkChanged reports a change even with no edits.
			init_name = name;
			init_hour = hour;
			init_minute = minute;
			init_snooze = snooze;
			init_snooze_repeat = snooze_repeat;
			init_weekly = weekly;
			init_type = type;
			init_enable = enable;
			llDelete.setVisibility(View.VISIBLE);
			tvTitle.setText(R.string.alarm_timer_title_edit);
		}
		init();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// The back key takes the same path as the return button, so unsaved edits trigger the
			// save prompt.
			saveInfo(false);
		}
		return false;
	}

	/**
	 * bForceSave true writes and closes without asking; false shows an OK/Cancel dialog when
	 * something changed and closes immediately otherwise.
	 */
	private void saveInfo(boolean bForceSave){
		// The title and the weekly mask are refreshed from the views first, because checkChanged
		// compares fields and the edit text is never copied into name until now.
		name = etTitle.getText().toString();

		weekly = 0;
		for(int i=0; i<tvPeriodState.length; i++){
			if(tvPeriodState[i] == 1){
				weekly += arrWeekValue[i];
			}
		}

		if(checkChanged()){
			if(bForceSave){
				doSaveInfo();
				AlarmDailyUpdateActivity.this.finish();
			}else{
				// OK saves then closes; Cancel closes and discards the edits, so the activity
				// finishes on either button.
				new AlertDialog.Builder(AlarmDailyUpdateActivity.this)
				.setMessage(R.string.silent_alarms_save)
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doSaveInfo();
						AlarmDailyUpdateActivity.this.finish();
					}
				})
				.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlarmDailyUpdateActivity.this.finish();
					}
				})
				.show();
			}
		}else{
			AlarmDailyUpdateActivity.this.finish();
		}
	}

	private void doSaveInfo(){
		// Marks this alarm id as needing sync by storing the string "true" under a key built from
		// the id.
		IBraceletplusSQLiteHelper.addRunningData(PremierMainActivity.iBraceletplusHelper, "sync_alarm_state"+String.valueOf(alarm_id), String.valueOf(true));
		if(isNew){
			// Passes 1 for the type argument on both insert and update, with the device address
			// and user id read in init.
			IBraceletplusSQLiteHelper.insertSimpleAlarmData(PremierMainActivity.iBraceletplusHelper, alarm_id, enable, name, hour, minute, snooze, snooze_repeat, weekly, 1, macid, uid);
		}else{
			IBraceletplusSQLiteHelper.updateSimpleAlarmData(PremierMainActivity.iBraceletplusHelper, alarm_id, enable, name, hour, minute, snooze, snooze_repeat, weekly, 1, macid, uid);
		}
		// Refreshing the snapshot after a write makes a later checkChanged return false until
		// something is edited again.
		init_name = name;
		init_hour = hour;
		init_minute = minute;
		init_snooze = snooze;
		init_snooze_repeat = snooze_repeat;
		init_weekly = weekly;
		init_type = type;
		init_enable = enable;
	}

	private boolean checkChanged(){
		boolean bResult = true;
		// Returns false only when all eight fields match the snapshot; any single difference, such
		// as a new snooze count, makes it true.
		if(	init_name.equals(name)
				&& init_hour == hour
				&& init_minute == minute
				&& init_snooze == snooze
				&& init_snooze_repeat == snooze_repeat
				&& init_weekly == weekly
				&& init_type == type
				&& init_enable == enable){
			bResult = false;
		}
		return bResult;
	}

	private void init(){
		// uid and macid must be set before any save or delete, since every write passes them
		// along.
		uid =  IBraceletplusSQLiteHelper.getRunningData(PremierMainActivity.iBraceletplusHelper, "userid", "");
		macid = "";

		BleDeviceItem bdinfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(PremierMainActivity.iBraceletplusHelper, uid);
		if (bdinfo.getBleDeviceAddress() != null) {
			try {
				// Strips the colons from the stored device address, so a value like "12:34"
				// becomes "1234"; any exception leaves macid empty.
				macid = bdinfo.getBleDeviceAddress().replaceAll(":", "");
			} catch (Exception e) {
				e.printStackTrace();
				macid = "";
			}
		}
		
		LinearLayout return_back = (LinearLayout)findViewById(R.id.return_back);
		return_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveInfo(false);
			}
		});

		etTitle = (EditText)findViewById(R.id.etTitle);
		etTitle.setText(name);

		llDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delete row is hidden for new alarms, and this check also ignores clicks on
				// it when there is nothing stored to delete.
				if(!isNew){
					new AlertDialog.Builder(AlarmDailyUpdateActivity.this)
					.setMessage(R.string.silent_alarms_del)
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletes with the same alarm id, type 1, device and user used for the
							// write, then closes without going through saveInfo.
							IBraceletplusSQLiteHelper.deleteSimpleAlarmData(PremierMainActivity.iBraceletplusHelper, alarm_id, 1, macid, uid);
							AlarmDailyUpdateActivity.this.finish();
						}
					})
					.setNegativeButton(R.string.action_cancel, null)
					.show();
				}
			}
		});

		LinearLayout llSave = (LinearLayout)findViewById(R.id.llSave);
		llSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Repeats the name and weekly refresh from saveInfo but skips checkChanged and the
				// dialog, so this button always writes.
				name = etTitle.getText().toString();

				weekly = 0;
				for(int i=0; i<tvPeriodState.length; i++){
					if(tvPeriodState[i] == 1){
						weekly += arrWeekValue[i];
					}
				}

				doSaveInfo();
				AlarmDailyUpdateActivity.this.finish();
			}
		});

		View checkboxView = findViewById(R.id.switch_id);
		// The switch is wired only when the view exists and is Checkable; its listener keeps
		// enable at 1 or 0 to match the checked state.
		if (checkboxView != null && checkboxView instanceof Checkable) {
			SwitchButton mbSwitch = (SwitchButton)checkboxView;
			boolean bEnable = false;
			if(enable == 1) bEnable = true;
			mbSwitch.setChecked(bEnable);
			mbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						enable = 1;
					}else{
						enable = 0;
					}
				}
			});
		}

		// Decodes weekly into per-day flags; with weekly 42, indexes 1, 3 and 5 match their bits
		// and become 1, all others 0.
		for(int i=0; i<arrWeekValue.length; i++){
			if((weekly&arrWeekValue[i]) == arrWeekValue[i]){
				tvPeriodState[i] = 1;
			}else{
				tvPeriodState[i] = 0;
			}
		}

		tvPeriods[0] = (TextView) findViewById(R.id.tvSun);
		tvPeriods[1] = (TextView) findViewById(R.id.tvMon);
		tvPeriods[2] = (TextView) findViewById(R.id.tvTue);
		tvPeriods[3] = (TextView) findViewById(R.id.tvWed);
		tvPeriods[4] = (TextView) findViewById(R.id.tvThu);
		tvPeriods[5] = (TextView) findViewById(R.id.tvFri);
		tvPeriods[6] = (TextView) findViewById(R.id.tvSat);

		tvPeriod = (TextView)findViewById(R.id.tvPeriod);

		llPeriods[0] = (LinearLayout)findViewById(R.id.llSun);
		llPeriods[1] = (LinearLayout)findViewById(R.id.llMon);
		llPeriods[2] = (LinearLayout)findViewById(R.id.llTue);
		llPeriods[3] = (LinearLayout)findViewById(R.id.llWed);
		llPeriods[4] = (LinearLayout)findViewById(R.id.llThu);
		llPeriods[5] = (LinearLayout)findViewById(R.id.llFri);
		llPeriods[6] = (LinearLayout)findViewById(R.id.llSat);

		// The day views have to be looked up before this call, which styles them from
		// tvPeriodState and attaches their click handlers.
		updatePeriodUI();

		// Only the hour and minute are set on the current date; the label shows just the time
		// part.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hour) ;
		cal.set(Calendar.MINUTE, minute) ;
		String alarmTime;
		tvAlarmTime = (TextView)findViewById(R.id.tvAlarmTime);
		boolean is24HourFormat = DateFormat.is24HourFormat(getApplicationContext());
		// Follows the system 24-hour setting: hour 7, minute 0 renders as "07:00" in 24-hour mode
		// or "07:00" plus the locale's AM marker otherwise.
		if (!is24HourFormat) {
			SimpleDateFormat df = new SimpleDateFormat("hh:mm a", Locale.getDefault());
			alarmTime = df.format(cal.getTime());
			tvAlarmTime.setText(alarmTime);
		}else {
			SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());
			alarmTime = df.format(cal.getTime());
			tvAlarmTime.setText(alarmTime);
		}
		tvAlarmTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh picker view is inflated on each click and stored in timePicker so the OK
				// handler can read it; Cancel leaves hour and minute unchanged.
				View outerView = ((LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wheel_time_picker_view, null);
				timePicker = (TimePicker) outerView.findViewById(R.id.timePicker);
				timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
					@Override
					public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
					}
				});
				boolean is24HourFormat = DateFormat.is24HourFormat(getApplicationContext());
				if (!is24HourFormat) {
					timePicker.setIs24HourView(false);
				}else {
					timePicker.setIs24HourView(true);
				}
				// The picker starts from the current working values and uses the same 12/24-hour
				// mode as the label.
				timePicker.setCurrentHour(hour);
				timePicker.setCurrentMinute(minute);
				new AlertDialog.Builder(AlarmDailyUpdateActivity.this)
				.setView(outerView)
				.setTitle(R.string.daily_timer_setting_alarmtime)
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						timePicker.setIs24HourView(true);
						// OK copies the picker's hour and minute into the fields and redraws the
						// label with the same format rule used in init.
						hour = timePicker.getCurrentHour();
						timePicker.setIs24HourView(false);
						minute = timePicker.getCurrentMinute();
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.HOUR_OF_DAY, hour) ;
						cal.set(Calendar.MINUTE, minute) ;
						String alarmTime;
						boolean is24HourFormat = DateFormat.is24HourFormat(getApplicationContext());
						if (!is24HourFormat) {
							SimpleDateFormat df = new SimpleDateFormat("hh:mm a", Locale.getDefault());
							alarmTime = df.format(cal.getTime());
							tvAlarmTime.setText(alarmTime);
						}else {
							SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());
							alarmTime = df.format(cal.getTime());
							tvAlarmTime.setText(alarmTime);
						}
					}
				})
				.setNegativeButton(R.string.action_cancel, null)
				.show();
			}
		});

		tvSnooze = (TextView)findViewById(R.id.tvSnooze);
		tvSnooze.setText(String.valueOf(snooze));
		tvSnooze.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View outerView = ((LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wheel_number_view, null);
				final NumberPicker npSnooze = (NumberPicker) outerView.findViewById(R.id.wvData);
				// Snooze choices run from 1 to 30; only OK stores the chosen value and updates the
				// label.
				npSnooze.setMaxValue(30);
				npSnooze.setMinValue(1);
				npSnooze.setValue(snooze);
				npSnooze.setFocusable(true);
				npSnooze.setFocusableInTouchMode(true);
				new AlertDialog.Builder(AlarmDailyUpdateActivity.this)
				.setView(outerView)
				.setTitle(R.string.daily_timer_setting_snooze)
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						snooze = npSnooze.getValue();
						tvSnooze.setText(String.valueOf(snooze));
					}
				})
				.setNegativeButton(R.string.action_cancel, null)
				.show();
			}
		});

		tvSnoozeTimes = (TextView)findViewById(R.id.tvSnoozeTimes);
		tvSnoozeTimes.setText(String.valueOf(snooze_repeat));
		tvSnoozeTimes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View outerView = ((LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wheel_number_view, null);
				final NumberPicker npSnoozeTimes = (NumberPicker) outerView.findViewById(R.id.wvData);
				// Repeat count choices run from 0 to 10; only OK stores the value and updates its
				// label.
				npSnoozeTimes.setMaxValue(10);
				npSnoozeTimes.setMinValue(0);
				npSnoozeTimes.setValue(snooze_repeat);
				npSnoozeTimes.setFocusable(true);
				npSnoozeTimes.setFocusableInTouchMode(true);
				new AlertDialog.Builder(AlarmDailyUpdateActivity.this)
				.setView(outerView)
				.setTitle(R.string.daily_timer_setting_snooze_times)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        snooze_repeat = npSnoozeTimes.getValue();
                        tvSnoozeTimes.setText(String.valueOf(snooze_repeat));
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
			}
		});
	}

	/**
	 * Selected days get white text and the selected background, unselected ones black text and the
	 * normal background; the first and last day use the left and right end shapes, and the rest
	 * use the middle shape.
	 */
	private void updatePeriodUI(){
		String weekInfo = "";

		for(int i=0; i < arrWeekValue.length; i++){
			if(tvPeriodState[i] == 1){
				tvPeriods[i].setTextColor(getResources().getColor(R.color.white));

				if (i == 0) {
					llPeriods[i].setBackgroundResource(R.drawable.dup_sharp_radius_half_left_10_selected);
				}else if (i == arrWeekValue.length-1) {
					llPeriods[i].setBackgroundResource(R.drawable.dup_sharp_radius_half_right_10_selected);
				}else {
					llPeriods[i].setBackgroundResource(R.drawable.dup_sharp_radius_half_mid_10_selected);
				}
				weekInfo += getResources().getString(arrWeekTitles[i]) + ",";
			}else{
				tvPeriods[i].setTextColor(getResources().getColor(R.color.black));
				if (i == 0) {
					llPeriods[i].setBackgroundResource(R.drawable.dup_sharp_radius_half_left_10_normal);
				}else if (i == arrWeekValue.length-1) {
					llPeriods[i].setBackgroundResource(R.drawable.dup_sharp_radius_half_right_10_normal);
				}else {
					llPeriods[i].setBackgroundResource(R.drawable.dup_sharp_radius_half_mid_10_normal);
				}
			}
			// A new listener is attached on each redraw, so every day row always has exactly one
			// current handler.
			llPeriods[i].setOnClickListener(new OnClickListenerImpl());
		}
		if(weekInfo.length() >0){
			if(weekInfo.substring(weekInfo.length()-1).equalsIgnoreCase(",")){
				weekInfo.substring(0, weekInfo.length()-1);
			}
		}
	}

	// A day may only be deselected while at least one other day stays selected
	protected boolean bCancelPeriodDay(int pos) {
		boolean bResult = true;
		int leftEnableDays = 0;
		for(int i=0; i<tvPeriods.length; i++){
			if(tvPeriodState[i] == 1){
				leftEnableDays += 1;
			}
		}

		// With two days selected the count is 2 and deselecting is allowed; with only one it is
		// refused, which keeps weekly from becoming 0 through the toggles.
		if(leftEnableDays <= 1){
			bResult = false;
		}
		return bResult;
	}

	/**
	 * Handles taps on the seven day rows by toggling the matching flag, then redraws and
	 * recomputes weekly.
	 */
	private class OnClickListenerImpl implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The clicked view is matched by id against the day rows, and the loop stops at the
			// first match.
			for(int i=0; i<llPeriods.length; i++){
				if(v.getId() == llPeriods[i].getId()){
					if(tvPeriodState[i] == 0){
						tvPeriodState[i] = 1;
					}else{
						// Deselecting goes through bCancelPeriodDay, so tapping the only selected
						// day leaves it selected.
						if(bCancelPeriodDay(i)){
							tvPeriodState[i] = 0;
						}
					}
					break;
				}
			}
			updatePeriodUI();

			// weekly is kept in step with the flags after every tap, so checkChanged and the time
			// of saving see the current day set.
			weekly = 0;
			for(int j=0; j<tvPeriodState.length; j++){
				if(tvPeriodState[j] == 1){
					weekly += arrWeekValue[j];
				}
			}
		}
	}
}
