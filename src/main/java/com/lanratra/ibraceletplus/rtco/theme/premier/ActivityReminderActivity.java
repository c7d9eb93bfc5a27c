/*
 * Configures an idle reminder: an on/off switch, an interval in minutes, a start hour, an end hour
 * and a set of weekdays, each saved as a string under its own running-data key through
 * IBraceletplusSQLiteHelper. onCreate opens the helper, then init reads every stored value, fills
 * the labels and weekday cells and wires the click handlers. Each dialog confirmation or weekday
 * tap writes its value back at once and refreshes the matching label and the summary built by
 * updateReminderDesc. Weekdays live both in a per-day 0/1 array and in an integer bitmask whose
 * bit i matches array index i, with Sunday at index 0.
 */
package com.lanratra.ibraceletplus.rtco.theme.premier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.rtco.BleDeviceItem;
import com.lanratra.ibraceletplus.rtco.BleFragmentActivity;
import com.lanratra.ibraceletplus.rtco.CommonAttributes;
import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rtco.R;
import com.wangjie.wheelview.WheelView;

import java.util.Arrays;

import me.imid.view.SwitchButton;

public class ActivityReminderActivity extends Activity {
    private String TAG = "Reminder activity";
    /**
     * Opened in initDb and used for every read and write of the reminder keys on this screen.
     */
    private IBraceletplusSQLiteHelper iBraceletplusHelper;

    private TextView tvInterval;
    private LinearLayout llInterval;
    private TextView tvStart;
    private LinearLayout llStart;
    private TextView tvEnd;
    private LinearLayout llEnd;

    /**
     * Selection flag per weekday, 1 for selected and 0 for not; index i lines up with tvPeriods,
     * llPeriods, arrWeekTitles and arrWeekValue.
     */
    private int[] tvPeriodState = new int[7];
    private TextView[] tvPeriods = new TextView[7];
    private LinearLayout[] llPeriods = new LinearLayout[7];

    /**
     * Weekday bitmask, the sum of arrWeekValue[i] over every selected day, e.g. Sunday plus
     * Wednesday gives 1 + 8 = 9.
     */
    private int weekly = 0;

    private TextView tvDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder);

        // The helper must exist before init, because init reads the stored settings through it.
        initDb();
        init();
    }

    private void initDb() {
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
    }

    private void init() {
        LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
        llBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout llSync = (LinearLayout) findViewById(R.id.llSync);
        llSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(ActivityReminderActivity.this, SetPersonalInfoActivity.class);
                // The three status messages are passed as int string resource ids, not text, under
                // the keys state_tips_1 to state_tips_3.
                intent.putExtra("state_tips_1", R.string.app_set_activity_reminder_starting);
                intent.putExtra("state_tips_2", R.string.app_set_activity_reminder_suceess);
                intent.putExtra("state_tips_3", R.string.app_set_activity_reminder_error);
                startActivity(intent);
            }
        });


        // weekly still holds its initial 0 at this point, so this pass marks every day unselected;
        // the real states come from the stored mask read further down.
        for(int i=0;i<arrWeekValue.length;i++){
            if ( (weekly & arrWeekValue[i]) == arrWeekValue[i]) {
                tvPeriodState[i] = 1;
            } else {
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

        llPeriods[0] = (LinearLayout) findViewById(R.id.llSun);
        llPeriods[1] = (LinearLayout) findViewById(R.id.llMon);
        llPeriods[2] = (LinearLayout) findViewById(R.id.llTue);
        llPeriods[3] = (LinearLayout) findViewById(R.id.llWed);
        llPeriods[4] = (LinearLayout) findViewById(R.id.llThu);
        llPeriods[5] = (LinearLayout) findViewById(R.id.llFri);
        llPeriods[6] = (LinearLayout) findViewById(R.id.llSat);

        View checkboxView = findViewById(R.id.switch_enable);
        // Without a matching view the switch is left unwired and the enabled flag is neither shown
        // nor saved from this screen.
        if(checkboxView!=null && (checkboxView instanceof Checkable)) {
            SwitchButton switchButton = ((SwitchButton)checkboxView);
            // Boolean.valueOf yields true only for the text "true" in any case; any other stored
            // text, including the default, reads as off.
            boolean bOpen = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_Idle", "false"));
            switchButton.setChecked(bOpen);
            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Every toggle is saved immediately as "true" or "false"; there is no separate
                    // save step.
                    IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Alarm_Idle", String.valueOf(isChecked));
                }
            });
        }
        tvInterval = (TextView)findViewById(R.id.tvInterval);
        String interval = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_Idle_Minutes", "90");
        // An empty stored value leaves the label with its layout text; a non-empty value that is
        // not a whole number makes Integer.valueOf throw.
        if(interval.length()>0) {
            tvInterval.setText(String.format("%1$d %2$s", Integer.valueOf(interval), getResources().getString(R.string.activity_reminder_interval_tips)));
        }
        tvInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editInterval();
            }
        });

        llInterval = (LinearLayout)findViewById(R.id.llInterval);
        llInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editInterval();
            }
        });

        tvStart = (TextView)findViewById(R.id.tvStart);
        String hhStart = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_Idle_Begin_Hour", "8");
        if(hhStart.length()>0) {
            // %02d pads the hour to two digits, so the default "8" is shown as "08" followed by
            // the start suffix.
            tvStart.setText(String.format("%1$02d%2$s", Integer.valueOf(hhStart), getResources().getString(R.string.activity_reminder_start_tips)));
        }
        tvStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editStart();
            }
        });
        llStart= (LinearLayout)findViewById(R.id.llStart);
        llStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editStart();
            }
        });

        tvEnd = (TextView)findViewById(R.id.tvEnd);
        String hhEnd = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_Idle_End_Hour", "18");
        if(hhEnd.length()>0) {
            tvEnd.setText(String.format("%1$02d%2$s", Integer.valueOf(hhEnd), getResources().getString(R.string.activity_reminder_end_tips)));
        }
        tvEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editEnd();
            }
        });

        llEnd= (LinearLayout)findViewById(R.id.llEnd);
        llEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editEnd();
            }
        });


        // The default 127 is 1+2+4+8+16+32+64, every bit set, so all seven days start selected
        // when nothing is stored.
        weekly = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_Idle_Period", "127"));
        for(int i=0;i<arrWeekValue.length;i++){
            // A day counts as selected only when its single bit is set in the mask, e.g. 9 selects
            // index 0 and index 3.
            if ( (weekly & arrWeekValue[i]) == arrWeekValue[i]) {
                tvPeriodState[i] = 1;
            } else {
                tvPeriodState[i] = 0;
            }
        }

        tvDesc = (TextView)findViewById(R.id.tvDesc);

        // Runs after the state array is filled so colours and backgrounds match the stored mask;
        // it also attaches the weekday click handlers.
        updatePeriodUI();
        updateReminderDesc();
    }

    /**
     * Rebuilds the summary from the stored strings rather than the labels, so hours go into the
     * format unpadded and the resource format receives start hour, end hour, device and interval
     * in that order.
     */
    private void updateReminderDesc(){
        String interval = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_Idle_Minutes", "90");
        String hhStart = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_Idle_Begin_Hour", "8");
        String hhEnd = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_Idle_End_Hour", "18");

        // The user id and device record are read through the static helpers on BleFragmentActivity
        // and PremierMainActivity, not through this activity's own helper.
        String uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
        BleDeviceItem infoItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(PremierMainActivity.iBraceletplusHelper, uid);
        String device = "prime";
        // The device's name replaces the fixed text "prime" only when the record carries an
        // address.
        if(infoItem.getBleDeviceAddress() != null){
            device = infoItem.getBleDeviceName();
        }
        String desc = String.format(getResources().getString(R.string.activity_reminder_desc_fmt), hhStart, hhEnd, device, interval);
        tvDesc.setText(desc);
    }

    protected void editInterval() {
        // Item i is the text of i, so the wheel index equals the minute value, from 0 to 119.
        String[] minutes = new String[120];
        for(int i=0;i<minutes.length;i++) {
            minutes[i] = String.valueOf(i);
        }
        LayoutInflater li=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View outerView = li.inflate(R.layout.wheel_view, null);

        final WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
        wv.setItems(Arrays.asList(minutes));

        // Because index equals minutes, the stored value is used directly as the selection; the
        // default 90 selects item "90".
        int selectMin = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_Idle_Minutes", "90"));
        wv.setSeletion(selectMin);
        wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
            }
        });


        new AlertDialog.Builder(this)
                .setView(outerView)
                .setTitle(getResources().getString(R.string.activity_reminder_interval))
                .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The selected index is the chosen minute count and is saved as is.
                        int minute = wv.getSeletedIndex();
                        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Alarm_Idle_Minutes", String.valueOf(minute));

                        tvInterval.setText(String.format("%1$d %2$s", minute, getResources().getString(R.string.activity_reminder_interval_tips)));
                        // Called after the write so the summary picks up the new interval from
                        // storage.
                        updateReminderDesc();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.action_cancel), null)
                .show();
    }

    protected void editStart() {
        // 25 entries, "00:00" through "24:00", so the index equals the hour and 24 is selectable.
        String[] hours = new String[25];
        for(int i=0;i<hours.length;i++) {
            hours[i] = String.format("%1$02d:00", i);
        }
        LayoutInflater li=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View outerView = li.inflate(R.layout.wheel_view, null);

        final WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
        wv.setItems(Arrays.asList(hours));

        // The stored hour doubles as the wheel index; the default "8" selects "08:00".
        int selectHour = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_Idle_Begin_Hour", "8"));
        wv.setSeletion(selectHour);
        wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
            }
        });


        new AlertDialog.Builder(this)
                .setView(outerView)
                .setTitle(getResources().getString(R.string.activity_reminder_start))
                .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index is the hour; it is stored without being compared to the end
                        // hour.
                        int hour = wv.getSeletedIndex();
                        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Alarm_Idle_Begin_Hour", String.valueOf(hour));

                        tvStart.setText(String.format("%1$02d%2$s", hour, getResources().getString(R.string.activity_reminder_start_tips)));
                        updateReminderDesc();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.action_cancel), null)
                .show();
    }

    protected void editEnd() {
        // Same 25-entry hour list as editStart, so index and hour match.
        String[] hours = new String[25];
        for (int i = 0; i < hours.length; i++) {
            hours[i] = String.format("%1$02d:00", i);
        }
        LayoutInflater li=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View outerView = li.inflate(R.layout.wheel_view, null);

        final WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
        wv.setItems(Arrays.asList(hours));

        // The default "18" selects the "18:00" item.
        int selectHour = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_Idle_End_Hour", "18"));
        wv.setSeletion(selectHour);
        wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
            }
        });


        new AlertDialog.Builder(this)
                .setView(outerView)
                .setTitle(getResources().getString(R.string.activity_reminder_end))
                .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index is the hour; it is stored without being compared to the start
                        // hour.
                        int hour = wv.getSeletedIndex();
                        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Alarm_Idle_End_Hour", String.valueOf(hour));

                        tvEnd.setText(String.format("%1$02d%2$s", hour, getResources().getString(R.string.activity_reminder_end_tips)));
                        updateReminderDesc();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.action_cancel), null)
                .show();
    }


    /**
     * Handles a tap on a weekday cell: it toggles that day's flag, redraws all cells, then
     * rebuilds and saves the bitmask from the flags.
     */
    private class OnClickListenerImpl implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            for (int i = 0; i < llPeriods.length; i++) {
                // The tapped view is matched to a day by comparing its id with each cell's id; the
                // loop stops at the first match.
                if (view.getId() == llPeriods[i].getId()) {
                    if (tvPeriodState[i] == 0) {
                        tvPeriodState[i] = 1;
                    }
                    else {
                        // Clearing a selected day is refused when it is the last one left, so at
                        // least one day stays selected.
                        if (bCancelPeriodDay(i)){
                            tvPeriodState[i] = 0;
                        }
                    }
                    break;
                }
            }
            updatePeriodUI();
            // Recomputed from scratch; adding the distinct single-bit values gives the same result
            // as OR-ing them, e.g. Monday and Friday give 2 + 32 = 34.
            weekly = 0;
            for(int i=0;i<tvPeriodState.length;i++){
                if(tvPeriodState[i] == 1){
                    weekly = weekly + arrWeekValue[i];
                }
            }
            IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Alarm_Idle_Period", String.valueOf(weekly));
        }
    }

    /**
     * Returns whether one more day may be cleared: it counts all currently selected days and
     * refuses when one or none is selected; the result does not depend on pos.
     */
    protected boolean bCancelPeriodDay(int pos){
        boolean bret = true;

        int left = 0;
        for(int i=0; i<llPeriods.length; i++){
            if(  tvPeriodState[i] == 1 ){
                left++;
            }
        }

        // Example: only Tuesday selected gives left = 1, so false is returned and Tuesday stays
        // on.
        if(left <= 1)
            bret = false;

        return bret; // 至少要有一天提醒
    }

    /**
     * Redraws all seven cells from tvPeriodState: white text on a selected background, black text
     * on a normal one.
     */
    private void updatePeriodUI(){
        String week_str = "";
        for(int i=0; i<arrWeekValue.length; i++) {
            if( tvPeriodState[i] == 1 ){
                tvPeriods[i].setTextColor(getResources().getColor(R.color.white));

                // The first cell takes a left-rounded shape, the last a right-rounded one and the
                // rest a middle shape, so the row looks like one segmented bar.
                if( i==0 ) {
                    llPeriods[i].setBackgroundResource(R.drawable.dup_sharp_radius_half_left_10_selected);
                } else if( i== (arrWeekValue.length-1)) {
                    llPeriods[i].setBackgroundResource(R.drawable.dup_sharp_radius_half_right_10_selected);
                } else {
                    llPeriods[i].setBackgroundResource(R.drawable.dup_sharp_radius_half_mid_10_selected);
                }

                week_str += getResources().getString(arrWeekTitles[i]) + ",";
            } else {
                tvPeriods[i].setTextColor( getResources().getColor(R.color.black));

                if( i==0 ) {
                    llPeriods[i].setBackgroundResource(R.drawable.dup_sharp_radius_half_left_10_normal);
                } else if( i== (arrWeekValue.length-1)) {
                    llPeriods[i].setBackgroundResource(R.drawable.dup_sharp_radius_half_right_10_normal);
                } else {
                    llPeriods[i].setBackgroundResource(R.drawable.dup_sharp_radius_half_mid_10_normal);
                }
            }
            // Each call attaches a new handler to every cell, replacing the one from the previous
            // call.
            llPeriods[i].setOnClickListener(new OnClickListenerImpl());
        }

        if( week_str.length()>0 ) {
            String last_char = week_str.substring(week_str.length()-1);
            if( last_char.equalsIgnoreCase(",")){
                week_str.substring(0, week_str.length()-1);
            }
        }
    }

    /**
     * Day-name string resources in the same Sunday-first order as arrWeekValue.
     */
    int[] arrWeekTitles={
            R.string.sunday, R.string.monday, R.string.tuesday, R.string.wendy, R.string.thursday, R.string.friday, R.string.saturday
    };
    /**
     * Bit i is 1 << i, Sunday being bit 0 and Saturday bit 6. These initializers run when the
     * instance is built, so both arrays are ready before onCreate calls init.
     */
    int[] arrWeekValue={
            0x00000001, 0x00000002, 0x00000004, 0x00000008, 0x00000010, 0x00000020, 0x00000040
    };
}
