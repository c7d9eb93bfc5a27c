/*
 * Shows a help screen that displays the app version and offers four actions: opening a bundled
 * HTML user manual or policy in HtmlContentActivity, checking for an app update through the
 * snowdream UpdateManager, and starting OtaActivity for a firmware update. Both the manual choice
 * and the OTA gate read the stored user id and the device record saved for it through
 * IBraceletplusSQLiteHelper. The OTA gate also needs the stored connection state and the static
 * name-to-flag map, which init fills before any click can occur.
 */
package com.lanratra.ibraceletplus.rtco.theme.premier;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.snowdream.android.app.updater.UpdateFormat;
import com.github.snowdream.android.app.updater.UpdateManager;
import com.github.snowdream.android.app.updater.UpdateOptions;
import com.github.snowdream.android.app.updater.UpdatePeriod;
import com.lanratra.ibraceletplus.rtco.BleDeviceItem;
import com.lanratra.ibraceletplus.rtco.BleFragmentActivity;
import com.lanratra.ibraceletplus.rtco.CommonAttributes;
import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rtco.OtaActivity;
import com.lanratra.ibraceletplus.rtco.R;

import java.util.HashMap;

public class HelpActivity extends BleFragmentActivity {
	private String TAG = "User manual activity";
	private boolean fadeHeader = true;
	private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private String title_name;
    
    /**
     * Maps an upper-cased device name to an OTA flag, where 1 means a firmware update is allowed.
     * It is static, so all instances share it, and each run of init puts the same keys again
     * without adding duplicates.
     */
    public static HashMap<String, Integer> projectCodeTypeOtaMap = new HashMap<String, Integer>();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bStopService = false;
		// The launching intent must carry extras with "title_name". Without any extras getExtras
		// returns null and the next line throws.
		Bundle bundle = getIntent().getExtras();
		title_name = bundle.getString("title_name");
		setContentView(R.layout.activity_help);
		init();
		
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, including the home/up button enabled in onCreate, closes the screen.
		finish();
		return true;
	}

	/**
	 * Wires every view of activity_help. It is called from onCreate after setContentView, because
	 * every findViewById lookup here needs the inflated layout.
	 */
	private void init() {
		// 初始化projectCodeType
        initProjectCodeTypeOtaMap();
        
		LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
		llBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(title_name);
		getSupportActionBar().setTitle(title_name);
		
		try {
		    // Reads this package's versionName for display. NameNotFoundException is only logged,
		    // and tvAppVer then keeps its layout text.
		    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
		    String app_version = info.versionName;
			TextView tvAppVer = (TextView) findViewById(R.id.tvAppVer);
			tvAppVer.setText(app_version);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		
		TextView tvUserManual = (TextView) findViewById(R.id.tvUserManual);
		tvUserManual.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(HelpActivity.this, HtmlContentActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title_name", getResources().getString(R.string.help_title));
				// The bound device is looked up by the stored "userid".
				String uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
				BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(PremierMainActivity.iBraceletplusHelper, uid);
				// A null address means no device is bound, so the prime manual is used. For a
				// bound device, type "base" gets the base manual, while "prime" or a null type
				// gets the prime manual; both names are compared ignoring case.
				if ((bleDeviceItem.getBleDeviceAddress() != null)) {
					String deviceType = bleDeviceItem.getType();
					if (deviceType != null) {
						if (deviceType.equalsIgnoreCase("base")) {
							//显示度说明
							bundle.putInt("raw_id", R.raw.usermanual_base);
							
						} else if (deviceType.equalsIgnoreCase("prime")) {
							//显示度说明
							bundle.putInt("raw_id", R.raw.usermanual_prime);
							
						}
						
					} else {
						//显示度说明
						bundle.putInt("raw_id", R.raw.usermanual_prime);

					}
					
				} else {
					//显示度说明
					bundle.putInt("raw_id", R.raw.usermanual_prime);
					
				}
				
				myIntent.putExtras(bundle);
				startActivity(myIntent);
			}

		});

		TextView tvPolicy = (TextView) findViewById(R.id.tvPolicy);
		tvPolicy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(HelpActivity.this, HtmlContentActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title_name", getResources().getString(R.string.action_register_tip1_2));
				// The policy page uses a fixed raw resource, whatever device is bound.
				bundle.putInt("raw_id", R.raw.policy_fitgo);
				myIntent.putExtras(bundle);
				startActivity(myIntent);
			}

		});
		

		TextView tvUpdateApp = (TextView) findViewById(R.id.tvUpdateApp);
		tvUpdateApp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		        UpdateManager manager = new UpdateManager(HelpActivity.this);
		        String updateUrl = getResources().getString(R.string.auto_update_xml);
		        // Builds options that fetch an XML update description from the URL held in the
		        // auto_update_xml string and compare package names; check then runs against this
		        // activity.
		        UpdateOptions options = new UpdateOptions.Builder(HelpActivity.this)
		        .checkUrl(updateUrl)
		        .updateFormat(UpdateFormat.XML)
		        .updatePeriod(new UpdatePeriod(0))
		        .checkPackageName(true)
		        .build();
		        
		        manager.check(HelpActivity.this, options);
			}

		});
		
		

		TextView tvUpdateDevice = (TextView) findViewById(R.id.tvUpdateDevice);
		tvUpdateDevice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		        // The connection state is stored as a string and parsed here, defaulting to "0"
		        // when unset. A non-numeric stored value makes Integer.valueOf throw
		        // NumberFormatException.
		        int cur_ble_state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(0)));
				BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper, uid);
				// OTA is offered only when a device is bound and its state is neither disconnected
				// nor connecting. Otherwise the device-not-available dialog is shown.
				if ((bleDeviceItem.getBleDeviceAddress() != null) && (cur_ble_state != CommonAttributes.ble_disconnected) &&
					(cur_ble_state != CommonAttributes.ble_connecting)) {
					String deviceName = bleDeviceItem.getBleDeviceName();
					if (deviceName != null) {
						//判断当前设备是否支持OTA
						int ota_projectCodeType = getProjectCodeTypeOta(deviceName);
						// The whole name must match a map key ignoring case. "Prime" becomes
						// "PRIME" and yields 1, which opens OtaActivity. "fitband" yields 0, and
						// an unlisted name such as "Prime-01" also yields 0; both show the
						// not-supported dialog.
						if (ota_projectCodeType != 1) {
							new AlertDialog.Builder(HelpActivity.this)
							.setTitle(R.string.app_info)
							.setMessage(getResources().getString(R.string.action_not_support_ota))
							.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
								}
							}).show();
							
						} else {
							Intent intent = new Intent(HelpActivity.this, OtaActivity.class);
							Bundle bundle = new Bundle();
					    	intent.putExtras(bundle);
					    	// Starts OtaActivity with an empty bundle and request code 100.
					    	startActivityForResult(intent, 100);
						}
						
					} else {
						new AlertDialog.Builder(HelpActivity.this)
						.setTitle(R.string.app_info)
						.setMessage(getResources().getString(R.string.action_not_support_ota))
						.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
							}
						}).show();

					}
					
				} else {
					new AlertDialog.Builder(HelpActivity.this)
					.setTitle(R.string.app_info)
					.setMessage(getResources().getString(R.string.app_device_error_not_available))
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					}).show();
					
				}
				
			}

		});

	}
	
	private void initProjectCodeTypeOtaMap () {    	
		// Keys are upper-cased at insertion, so lookups that upper-case their input match
		// case-insensitively.
		projectCodeTypeOtaMap.put("base".toUpperCase(), 0);
		projectCodeTypeOtaMap.put("fitband".toUpperCase(), 0);
		projectCodeTypeOtaMap.put("prime".toUpperCase(), 1);
    }
	
    /**
     * Returns the flag for the name, upper-cased the same way as the keys, or 0 when the name is
     * absent. projectName must not be null, and the caller here checks that first.
     */
    protected int getProjectCodeTypeOta(String projectName) {
    	int projectCodeType = 0;
    	if (projectCodeTypeOtaMap.containsKey(projectName.toUpperCase())) {
    		projectCodeType = projectCodeTypeOtaMap.get(projectName.toUpperCase());
    	}
    	
    	return projectCodeType;
    }

}
