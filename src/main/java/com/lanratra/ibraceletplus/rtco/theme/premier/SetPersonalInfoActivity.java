/*
 * Shows a status screen while the Bluetooth service writes the user's personal info to the band.
 * On creation it reads three message resource ids from the intent, registers a receiver for the
 * service's broadcasts, shows the first message and starts BluetoothLeService with the
 * "setpersonalinfo" command. A success or error broadcast swaps in the second or third message and
 * reveals the close control. A connected-state broadcast resends the command. The receiver is
 * registered in init and unregistered in onDestroy.
 */
package com.lanratra.ibraceletplus.rtco.theme.premier;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.rtco.BleDeviceItem;
import com.lanratra.ibraceletplus.rtco.BleFragmentActivity;
import com.lanratra.ibraceletplus.rtco.BluetoothLeService;
import com.lanratra.ibraceletplus.rtco.CommonAttributes;
import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rtco.R;

public class SetPersonalInfoActivity extends Activity {
    private static final String TAG = "SetPersonalInfoActivity";
    public static IBraceletplusSQLiteHelper iBraceletplusHelper;

    private TextView tvState;

    private LinearLayout llClose;


    /**
     * These are string resource ids, not text. Callers may override each one through the intent
     * extra of the same name; passing another id as state_tips_2, for example, changes the success
     * message.
     */
    private int state_tips_1, state_tips_2, state_tips_3;
    /** life cycle */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setpersonalinfo);

        Intent intent = getIntent();
        state_tips_1 = intent.getIntExtra("state_tips_1", R.string.app_set_personal_info_starting);
        state_tips_2 = intent.getIntExtra("state_tips_2", R.string.app_set_personal_info_suceess);
        state_tips_3 = intent.getIntExtra("state_tips_3", R.string.app_set_personal_info_error);

        init();
    }

    private void init() {
        initDb();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("RTCO.BLESTATECHANGED_BROADCAST");

        intentFilter.addAction("RTCO.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS");
        intentFilter.addAction("RTCO.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR");

        intentFilter.addAction("RTCO.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR");
        intentFilter.addAction("RTCO.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT");

        // Registration comes before setPersonalInfo, so a reply sent right after the command is
        // started still reaches the receiver.
        registerReceiver(receiver, intentFilter);

        tvState = (TextView)this.findViewById(R.id.tvState);
        tvState.setText(state_tips_1);

        llClose = (LinearLayout) this.findViewById(R.id.llClose);

        // The close control stays hidden until a success or error broadcast arrives, so the screen
        // can only be left early with the back button.
        llClose.setVisibility(View.INVISIBLE);
        llClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });



        setPersonalInfo();

        Log.i(TAG, "init finish.");
    }



    private void initDb() {
        // Opens this activity's own helper, separate from the one BleFragmentActivity holds.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
    }

    /**
     * Delegates the write to BluetoothLeService through the "cmd" extra. The result comes back
     * only as a broadcast handled by receiver.
     */
    protected void setPersonalInfo() {
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        Bundle extra = new Bundle();
        extra.putString("cmd", "setpersonalinfo");
        gattServiceIntent.putExtras(extra);
        gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName cmpName = startService(gattServiceIntent);

        Log.d(TAG, "writeBleCmd result="+cmpName.toString());
    }

    /**
     * Sends a connect command with the stored device address and returns true when an address is
     * recorded. When it is null, it sends nothing and returns false.
     */
    private boolean connectDevice() {
        boolean ret = false;
        String userId = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
        BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper, userId);
        if(bleDeviceItem.getBleDeviceAddress()!=null) {
            String mDeviceAddress = bleDeviceItem.getBleDeviceAddress();
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            Bundle extra = new Bundle();
            extra.putString("cmd", "connect");
            extra.putString("address", mDeviceAddress);
            gattServiceIntent.putExtras(extra);
            gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName cmpName = startService(gattServiceIntent);

            Log.d(TAG, "writeBleCmd result="+cmpName.toString());
            ret = true;
        }

        return ret;
    }


    public void onNotifyBleState(int bleResultCode) {
        Resources res = getResources();
        switch (bleResultCode) {
            // A reconnect retries the write and resets the first message. The tvState check means
            // the command is only resent once the views exist; all other states are ignored.
            case CommonAttributes.ble_connected:
                if(tvState!=null) {
                    setPersonalInfo();
                    tvState.setText(state_tips_1);
                }
                break;
            default:
                break;
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("RTCO.BLESTATECHANGED_BROADCAST")) {
                // A broadcast without a "state" extra yields 0, which reaches onNotifyBleState as
                // an ignored state unless it equals ble_connected.
                int bleResultCode = intent.getIntExtra("state", 0);
                onNotifyBleState(bleResultCode);
            } else if (action.equals("RTCO.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS")) {
                tvState.setText(state_tips_2);
                llClose.setVisibility(View.VISIBLE);

            } else if (action.equals("RTCO.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR")) {
                tvState.setText(state_tips_3);
                llClose.setVisibility(View.VISIBLE);
            } else if(action.equals("RTCO.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR")) {
                // no handling
            } else if(action.equals("RTCO.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT")) {
                // no handling
            }
        }
    };



    @Override
    protected void onDestroy() {
        // Paired with the registerReceiver call in init, so the receiver does not outlive the
        // activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
