/*
 * Shows the band bound to the current user on a settings screen and lets the user open that band's
 * settings or set up a new one. onCreateView inflates the layout, opens the database helper, finds
 * the views and wires two tap targets: the device row starts PremierSettingNotifyInfoActivity with
 * request code 9, and the new-device area starts DeviceConfigureActivity with request code 4.
 * getConnectedListData reads the stored user id and device record, then shows either the device
 * row (name, logo, last sync time, battery bitmap) or the hint text. onActivityResult matches
 * those two request codes and reloads the same data when the user comes back.
 */
package com.lanratra.ibraceletplus.rtco.theme.premier;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.rtco.BleDeviceItem;
import com.lanratra.ibraceletplus.rtco.BleFragmentActivity;
import com.lanratra.ibraceletplus.rtco.DeviceConfigureActivity;
import com.lanratra.ibraceletplus.rtco.CommonAttributes;
import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rtco.R;
import com.lanratra.ibraceletplus.rtco.widget.DrawCG;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PremierSettingDeviceInfoFragment extends Fragment {
    private String TAG = "PremierSettingDeviceInfoFragment";
    private View fragView;
    /**
     * Cleared and refilled on each load, so it holds at most one device.
     */
    private List<BleDeviceItem> BleDeviceConnectedItemList;
    private LinearLayout llConnectedDevice;
    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    private PremierMainActivity mainActivity;
    private TextView tvHint;
    private View llNewDevice;
    private TextView tvName;
    private ImageView ivLogo;
    private TextView tvLastSyncTime;
    private ImageView ivBattery;
    private Integer dCurBatteryProgress;
    private DrawCG mBatteryDrawCG;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        fragView = inflater.inflate(
                R.layout.fragment_device_premier, container, false);

        mainActivity = (PremierMainActivity) getActivity();
        // With no host activity, no view is wired and null is returned. A host that is not a
        // PremierMainActivity makes the cast above throw.
        if (mainActivity == null){
            return null;
        }

        // Must run before init, because getConnectedListData reads everything through this helper.
        initDb();
        tvHint = fragView.findViewById(R.id.tvHint);
        tvName = fragView.findViewById(R.id.tvName);
        ivLogo = fragView.findViewById(R.id.ivLogo);
        tvLastSyncTime = fragView.findViewById(R.id.tvLastSyncTime);
        llConnectedDevice = fragView.findViewById(R.id.llConnectedDevice);
        llConnectedDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mainActivity, PremierSettingNotifyInfoActivity.class);
                // Code 9 is handled in onActivityResult, which can reload the device after a
                // deletion.
                startActivityForResult(intent, 9);
            }
        });
        llNewDevice = fragView.findViewById(R.id.llNewDevice);
        llNewDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mainActivity, DeviceConfigureActivity.class);
                // Code 4 makes onActivityResult reload the device, so a newly configured band
                // shows on return.
                startActivityForResult(intent, 4);
            }
        });
        // Runs after every view lookup so the loader can fill the views.
        init(fragView);
        return fragView;
    }

    /**
     * initialize database
     * */
    private void initDb(){
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(mainActivity, CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
    }

    private void init(View v) {
        Log.i(TAG, "init");

        // The list has to exist before getConnectedListData clears it.
        BleDeviceConnectedItemList = new ArrayList<>();
        getConnectedListData();
    }

    /**
     * Loads the connected device from the DB and shows its name, logo, last sync time and battery.
     * Returns true if a connected device was found and shown.
     */
    public boolean getConnectedListData() {
        boolean isConnType = false;
        try {
            Log.i(TAG, "getConnectedListData");
            this.BleDeviceConnectedItemList.clear();
            // Falls back to an empty string when no user id is stored.
            String uid = iBraceletplusHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
            BleDeviceItem infoItem = iBraceletplusHelper.getBleDeviceInfo(mainActivity.iBraceletplusHelper, uid);
            // A null address means no device is bound, and the hint is shown instead. A null
            // infoItem throws here, is caught below, and the method returns false.
            if (infoItem.getBleDeviceAddress() != null) {
                String deviceName = infoItem.getBleDeviceName();
                String deviceAddr = infoItem.getBleDeviceAddress();
                String deviceType = infoItem.getType();

                this.BleDeviceConnectedItemList.add(infoItem);
                if (tvHint != null && llConnectedDevice != null) {
                    tvHint.setVisibility(View.GONE);
                    llConnectedDevice.setVisibility(View.VISIBLE);
                }
                tvName.setText(deviceName);
                if (ivLogo != null && deviceType != null) {
                    // Types other than base and prime leave the logo the layout set.
                    if(deviceType.equalsIgnoreCase("base")) {
                        ivLogo.setImageResource(R.drawable.device_base);
                    }
                    else if(deviceType.equalsIgnoreCase("prime")){
                        ivLogo.setImageResource(R.drawable.device_prime);
                    }
                }
                // The stored value is parsed as epoch milliseconds. The default "0" formats as
                // 1970-01-01 00:00 in UTC, shifted by the device's time zone. A non-numeric value
                // throws, which skips the battery and leaves the method returning false even
                // though the name is already shown.
                Long Last_Read_Band_Data_Time = Long.valueOf(iBraceletplusHelper.getRunningData(iBraceletplusHelper, "Last_Read_Band_Data_Time", String.valueOf(0)));
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(Last_Read_Band_Data_Time);
                Date lastSyncDatetime = c.getTime();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String lastSyncDatetimeString = sdf.format(lastSyncDatetime);
                tvLastSyncTime.setText(lastSyncDatetimeString);
                ImageView ivBattery = fragView.findViewById(R.id.ivBattery);
                DrawCG mBatteryDrawCG = new DrawCG(fragView.getContext(),58,40);
                // The stored value is a percentage, scaled to a fraction for drawing. For example,
                // "75" becomes 0.75 passed to drawRect.
                Float fCurBatteryProgress= Float.valueOf(iBraceletplusHelper.getRunningData(iBraceletplusHelper, "temp_battery_value", String.valueOf(0)));
                if(ivBattery != null){
                    ivBattery.setImageBitmap(mBatteryDrawCG.drawRect(fCurBatteryProgress/100));
                }
                // Reached only when every step above succeeded.
                isConnType = true;

            } else {
                if (llConnectedDevice != null)
                    llConnectedDevice.setVisibility(View.GONE);
                if (tvHint != null)
                    tvHint.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Any failure leaves the views as far as they got and returns false.
            e.printStackTrace();
        }
        return isConnType;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Fetched again here, returning early if the fragment is no longer attached.
        PremierMainActivity mainActivity = (PremierMainActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        // resultCode is not checked, so a cancelled child screen still triggers the refresh below.
        switch (requestCode) {
            case 9:
                // the band settings may have changed what the main screen does (remote camera)
                mainActivity.initSettings();
                if(data != null){
                    boolean bDeleteDevice = data.getBooleanExtra("delete_device", false);
                    // The extra is read only when the child screen returned an Intent. A missing
                    // extra counts as no deletion.
                    if(bDeleteDevice){
                        mainActivity.updateSlideListFragment();
                        mainActivity.disconnect(true);
                        // Reloads after the disconnect; if the store no longer has an address, the
                        // hint is shown.
                        getConnectedListData();
                    }
                }
                break;
            case 4:
                mainActivity.updateSlideListFragment();
                getConnectedListData();
                break;
        }
    }
}
