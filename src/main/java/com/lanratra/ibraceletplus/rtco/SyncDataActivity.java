/*
 * Shows the progress of a history-data sync from the bracelet: it opens the app database, fills
 * the date label from the stored last read time, then listens for broadcasts that move the
 * progress bar, change the status text and show the close button on finish or error. Pressing back
 * while the band is connected sends a cancel command to BluetoothLeService instead of leaving.
 * After the cancel-finished broadcast, bCanceled makes the receiver and state handler ignore
 * further events and lets back close the screen. The receiver is registered in init and
 * unregistered in onDestroy, so the two must stay paired.
 */
package com.lanratra.ibraceletplus.rtco;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SyncDataActivity extends Activity {
   	private static final String TAG = "SyncDataActivity";
   	private static final String TAG_CONTENT = "ble ";
	private TextView tvLastSyncDatetime;
	private ProgressBar pbSyncState;
	private TextView tvState;
	private LinearLayout llClose;
	/**
	 * Set only by the cancel-finished broadcast; once true, onReceive and onNotifyBleState return
	 * at once, and back falls through to default handling.
	 */
	protected boolean bCanceled = false;

	/**
	 * Static and replaced by initDb on every creation; init and isBleStateConnected read running
	 * values through it.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	   	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syncdata);
		init();
    }
	
	private void init() {
		// The database has to be open before the last-read-time lookup below.
		initDb();

        IntentFilter intentFilter = new IntentFilter();   
        intentFilter.addAction("RTCO.ACTION_NOTIFY_BLE_SYNC_DATETIME");
        intentFilter.addAction("RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH");
        intentFilter.addAction("RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_CANCELING");
        intentFilter.addAction("RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL");
        intentFilter.addAction("RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_UPDATE_PERSONAL_ERROR");
        intentFilter.addAction("RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_ERROR");
        intentFilter.addAction("RTCO.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR");
        intentFilter.addAction("RTCO.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT");
        // Broadcasts registered this way are delivered on the main thread, so the handlers cannot
        // run until init returns and the views below are set.
        this.registerReceiver(receiver, intentFilter); 

        tvLastSyncDatetime = (TextView)findViewById(R.id.tvLastSyncDatetime);
        
        pbSyncState = (ProgressBar)findViewById(R.id.pbSyncState);
        
        tvState = (TextView)findViewById(R.id.tvState);
        
		llClose = (LinearLayout) this.findViewById(R.id.llClose);
		// Stays hidden until a finish, cancel or error broadcast makes it visible.
		llClose.setVisibility(View.INVISIBLE);
		llClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Stored as a string of epoch milliseconds; the default "0" means 1970, which the age
		// check below replaces. A non-numeric stored value makes Long.valueOf throw
		// NumberFormatException.
		long lastReadTimeMillis = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Last_Read_Band_Data_Time", String.valueOf(0)));
        
        Date lastReadDatetime = new Date(lastReadTimeMillis);
        
        Calendar c = Calendar.getInstance();
        long curTimeMillis = c.getTimeInMillis();
        
        // Last read older than a week: start from six days ago at midnight
        if ((curTimeMillis - lastReadTimeMillis) / (3600*1000l) > 7*24) {
        	// Whole hours are compared, so only an age above 168 hours counts; for example, 170
        	// hours old shows six days before today at 00:00:00 instead.
        	c.add(Calendar.DAY_OF_MONTH, -6);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE,0);
            c.set(Calendar.SECOND,0);
           
            lastReadDatetime = new Date(c.getTimeInMillis());
        }

        // This value only fills the label; the progress below is computed from the startdatetime
        // extra sent with each update.
        SimpleDateFormat  sdfaLast  =   new  SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss" );  
        String recordDate = sdfaLast.format(lastReadDatetime);
        
		tvLastSyncDatetime.setText(recordDate);
        
		Log.i("BLE service", TAG_CONTENT + TAG + " init finish.");
	}

	private void initDb() {
    	iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,CommonAttributes.APP_DBNAME,null,CommonAttributes.APP_DBVER);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Once a cancel has finished, every later broadcast is dropped, so a late progress
			// update cannot overwrite the canceled message.
			if (bCanceled) return;
			String action = intent.getAction();
			
			if (action.equals("RTCO.BLESTATECHANGED_BROADCAST")) {
				// Defaults to 0 when the extra is absent.
				int state = intent.getIntExtra("state", 0); // current ble state
							
				onNotifyBleState(state);
			} else if (action.equals("RTCO.ACTION_NOTIFY_BLE_SYNC_DATETIME")) {
				tvState.setText(SyncDataActivity.this.getResources().getString(R.string.app_history_data_title));
				
				String lastSyncDatetime = intent.getStringExtra("datetime");
				long curStartSyncHistoryDatetime = intent.getLongExtra("startdatetime", 0);
				long expiredSyncHistoryDataHours = intent.getLongExtra("expiredhour", 0);
				
		        SimpleDateFormat  formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

		        ParsePosition pos = new ParsePosition(0);
		        // If the datetime extra is missing or does not match the pattern, no date comes
		        // back and the Calendar calls below fail.
		        Date strtodate = formatter.parse(lastSyncDatetime, pos); 
		        
		        Calendar c = Calendar.getInstance();
		        c.setTime(strtodate);
		        long curTimeMillis = c.getTimeInMillis();
		        
		        // Milliseconds covered so far since the start time; expiredhour is the whole span
		        // in hours.
		        long deltaSyncDatetime = curTimeMillis - curStartSyncHistoryDatetime;
		        
		        // With expiredhour 0 the bar shows 100; otherwise, say a 24 hour span with 6 hours
		        // done (21,600,000 ms), 100 * 21600000 / 86400000 gives 25. The product stays in
		        // long arithmetic until the cast.
		        int rate = 100;
		        if (expiredSyncHistoryDataHours != 0)
		        	rate = (int)(100 * deltaSyncDatetime / (3600 * expiredSyncHistoryDataHours * 1000));		        	

				pbSyncState.setProgress(rate);
				
				tvLastSyncDatetime.setText(lastSyncDatetime);
			} else if (action.equals("RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH")) {
				tvState.setText(SyncDataActivity.this.getResources().getString(R.string.app_history_data_reach_newest));
				
				llClose.setVisibility(View.VISIBLE);
			} else if (action.equals("RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL")) {
				// Blocks all later broadcasts and lets the back key close the screen normally.
				bCanceled = true;
				
				tvState.setText(SyncDataActivity.this.getResources().getString(R.string.app_history_data_canceled));
				
				llClose.setVisibility(View.VISIBLE);
			} else if (action.equals("RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_UPDATE_PERSONAL_ERROR")) {
				tvState.setText(SyncDataActivity.this.getResources().getString(R.string.app_history_data_update_personal_info_error));
				
				llClose.setVisibility(View.VISIBLE);
			} else if (action.equals("RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_ERROR")) {
				tvState.setText(SyncDataActivity.this.getResources().getString(R.string.state_send_data_failed));
				
				llClose.setVisibility(View.VISIBLE);
			} else if (action.equals("RTCO.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR")) {
			} else if (action.equals("RTCO.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT")) {
			}
		}
	};

	/**
	 * Maps a BLE state code to a status string; codes not listed leave the text unchanged. The
	 * null checks guard calls made before init has found tvState.
	 */
	public void onNotifyBleState(int state) {
		if (bCanceled) return;
		
        Resources res = getResources();
    		        
		switch (state) {
		case CommonAttributes.ble_connected: // connected
			if (tvState != null)
				tvState.setText(res.getString(R.string.state_connected));
			
			break;
			
		case CommonAttributes.ble_connected_completed: // connect completed
			if (tvState != null)
				tvState.setText(res.getString(R.string.state_connected_completed));
			
			break;

		case CommonAttributes.ble_connected_failed: // connect failed
			if (tvState != null)
				tvState.setText(res.getString(R.string.state_connected_failed));

			break;
			
		case CommonAttributes.ble_send_data_failed: // send data failed
			if (tvState != null)
				tvState.setText(res.getString(R.string.state_send_data_failed));
			
			break;
			
		default:
			break;
		}
	}

	/**
	 * Back while the sync can still be stopped sends a cancel request and keeps the screen open
	 * until the cancel-finished broadcast arrives. If the sync is already canceled or the band is
	 * not connected, default back handling closes the activity. Other keys return false without
	 * calling super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: //退出键
			if (bCanceled) return super.onKeyDown(keyCode, event);
			
			if (!isBleStateConnected())
				return super.onKeyDown(keyCode, event);
			
	        tvState.setText(SyncDataActivity.this.getResources().getString(R.string.app_history_data_cancel_proceeding));
	        
	        // Hidden so the user waits for the cancel to finish; the cancel-finished broadcast
	        // shows it again.
	        llClose.setVisibility(View.INVISIBLE);
	       
	        // Ask the service to cancel the history sync
			Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
			Bundle bundle = new Bundle(); 
			bundle.putString("cmd", "cancelsynchistory");				
			gattServiceIntent.putExtras(bundle);
			gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			ComponentName name = startService(gattServiceIntent);
			Log.d(TAG, "cancelsynchistory request result=" + name.toString());        
	        
			break;
		}
		
		return false;
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in init; unregistering a receiver that was never registered
		// would throw.
		unregisterReceiver(receiver);
		
		super.onDestroy();
	}
	
	public boolean isBleStateConnected() {
		// Reads the state stored in the database under cur_ble_state, defaulting to disconnected.
		// Only disconnected and connecting count as not connected, so any other code, including
		// failure codes, counts as connected.
		int state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(CommonAttributes.ble_disconnected)));
		if (state == CommonAttributes.ble_disconnected || state == CommonAttributes.ble_connecting)
			return false;
		
		return true;
	}
}
