/*
 * Runs a wristband firmware upgrade: it checks both batteries, asks a BLE service for the device
 * firmware version, queries a web server for a newer build, downloads it and streams it to the
 * device over GATT. Most steps are linked by broadcasts handled in mUpdateReceiver: the device
 * version starts a background HTTP POST, whose JSON reply is re-broadcast and compared, then a
 * user-approved download, then a BleService connect. After service discovery the file is read into
 * filedata, the OTA descriptors are verified and startUpgrade runs after a delay. onDataAvailable
 * then sends one 16-byte packet per device reply, using fields that checkFile prepares.
 */
package com.lanratra.ibraceletplus.rtco;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavel.Ble.BleActionsReceiver;
import com.sollavel.Ble.BleService;
import com.sollavel.Ble.BleServiceListener;
import com.sollavel.CallBack;
import com.sollavel.Utils;
import com.sollavel.Uuid;
import com.sollavel.UuidManager;
import com.lanratra.ibraceletplus.rtco.utils.DownloadFile;
import com.lanratra.ibraceletplus.rtco.utils.LoadingDialog;
import com.lanratra.ibraceletplus.rtco.utils.SysUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own BleServiceListener and ServiceConnection: bindService in init passes this, and
 * onServiceConnected registers this with the bound BleService, so connection, discovery and
 * notification callbacks all land in this class.
 */
public class OtaActivity extends BleFragmentActivity  implements View.OnClickListener , 
BleServiceListener,ServiceConnection{
	private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

	@Override
	public void onResume(){
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Static, so every instance shares it and each onCreate replaces it through initDb; init reads
	 * the user id through BleFragmentActivity's helper but the device record through this one.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	private SharedPreferences share = null;
	/**
	 * Created only when the user accepts the new-firmware dialog, and then reused for download
	 * progress and for the BLE transfer; onDisconnected, checkFile, startUpgrade and
	 * onDataAvailable all expect it to exist by the time they run.
	 */
	private static ProgressDialog progressDialog;
	private ProgressBar mProgressBar;
	private static final int FILE_CHOOSER = 0;
	/**
	 * Target of copyFile; the BLE transfer reads its file from the download folder instead.
	 */
	private static final String UPDATE_FILE_PATH = Environment.getExternalStorageDirectory()+"/updatehex.hex";
	private static final String TAG = OtaActivity.class.getSimpleName();
	private TextView tv_fw,tv_usable_fw,tv_hw;
	private Button but_upgrade_firmware,but_sle_firmware;
	private TextView tv_msg;
	private String filename;
	private LinearLayout re_return;
	private int otabut = 0;
	private Handler mHandler = new Handler();
	protected int deviceVerion=0;
	protected String fwVer;
	protected int specialVer;
	protected String newFwVer;			
	/**
	 * Percentage of the phone battery, updated from ACTION_BATTERY_CHANGED; that broadcast is
	 * sticky, so registering mUpdateReceiver in init delivers the current level soon after.
	 */
	protected int phoneBattery;
	protected boolean bOtaSuccess = false;
	/**
	 * Set when the user asks for a check; only while it is true does a device firmware broadcast
	 * update the screen and start the server query, and that handler clears it so repeats are
	 * ignored.
	 */
	private boolean bCheckFw = false;
	private LoadingDialog operatingDialog;
	private String deviceName;
	private String deviceAddress;

	protected String firmwareFilename;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bStopService		=	false;
		setContentView(R.layout.ota);
		// initDb must run first because init reads the stored user id and device record through
		// the helpers.
		initDb();
		init();
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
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
		// Every menu item, including the home/up arrow enabled in onCreate, just closes the
		// screen.
		finish();
		return true;
	}
	
	private  void initDb(){
		iBraceletplusHelper			=	new IBraceletplusSQLiteHelper(this , CommonAttributes.APP_DBNAME , null ,
				CommonAttributes.APP_DBVER);		
	}
	
	/**
	 * Copies the first entry listed under the fw assets folder to UPDATE_FILE_PATH, deleting any
	 * existing file so the copy starts empty; list order decides which asset wins when there are
	 * several, and an IOException ends the copy with nothing reported.
	 */
	private void copyFile(){			
			try{				
				InputStream is = getAssets().open("fw/"+getAssets().list("fw")[0]);
				File f = new File(UPDATE_FILE_PATH);
				if(f.exists()){
					f.delete();
				}
				f.createNewFile();
				inputstreamtofile(is,f);
				is.close();
				System.out.println("升级文件大小 ： "+f.length());
			}catch (IOException e){
			}
	}

	/**
	 * Copies in chunks of up to 8192 bytes until read returns -1, writing only bytesRead bytes
	 * each pass so a short final read adds no stale buffer bytes; it closes both streams,
	 * including the caller's input.
	 */
	private void inputstreamtofile(InputStream ins,File file) throws IOException{
		OutputStream os = new FileOutputStream(file);
		int bytesRead = 0 ;
		byte[]buffer = new byte[8192];
		while((bytesRead = ins.read(buffer , 0 ,8192))!=-1){
			os.write(buffer,0, bytesRead);
		}
		os.close();
		ins.close();
	}


	/**
	 * Loads the paired band's name and address for the current user, keeps the screen on, hooks up
	 * both receivers and the BleService binding, then wires the views; every registration here is
	 * undone in onDestroy.
	 */
	private void init(){
		String uid				= 	IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper ,
                "userid" , "" );
        BleDeviceItem infoItem	= 	IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper, uid);
	    deviceName				=	infoItem.getBleDeviceName();
        deviceAddress			= 	infoItem.getBleDeviceAddress();	
        PowerManager pm			= (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on (dimmed) for the whole visit so a long transfer is not cut short by
        // sleep; released once in onDestroy.
        wl						= pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        wl.acquire();
        // BleActionsReceiver is handed this activity as its listener; together with the bound
        // BleService it feeds the onConnected, onServiceDiscovered and onDataAvailable callbacks
        // below.
        registerReceiver(bleActionsReceiver, BleActionsReceiver.createIntentFilter());        
        Intent gattServiceIntent = new Intent(this, BleService.class);
    	bindService(gattServiceIntent,this, BIND_AUTO_CREATE);
        
    	  // Register intent broadcaster 
	    final IntentFilter intentFilter = new IntentFilter();
	    // Each action here needs a matching branch in mUpdateReceiver; adding a branch without
	    // adding the action, or the reverse, leaves it silently unhandled.
	    intentFilter.addAction("RTCO.BLESTATECHANGED_BROADCAST");
	    intentFilter.addAction("walknote.service.ota.updateiii");

	    intentFilter.addAction("RTCO.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
	    // This action is broadcast by this class's own firmwareUpgradeHandler, so the server reply
	    // reaches the UI through the same receiver as the device-side events.
	    intentFilter.addAction("RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
	    intentFilter.addAction("RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS");
	    intentFilter.addAction("RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR");
	    intentFilter.addAction("RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START");
	    intentFilter.addAction("RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING");
	    intentFilter.addAction("RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS");
	    intentFilter.addAction("RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR");
	    
	    intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        
	    registerReceiver(mUpdateReceiver , intentFilter);
		
		share = super.getSharedPreferences("walknote", Context.MODE_PRIVATE);	
		re_return = (LinearLayout)this.findViewById(R.id.return_back);
		re_return.setOnClickListener(this);
		tv_fw = (TextView)this.findViewById(R.id.tv_fw);
		tv_msg = (TextView)this.findViewById(R.id.tv_msg);
		tv_hw = (TextView)this.findViewById(R.id.tv_hw);
		but_sle_firmware = (Button)this.findViewById(R.id.but_sle_firmware);
		but_sle_firmware.setOnClickListener(this);
		but_upgrade_firmware = (Button)this.findViewById(R.id.but_upgrade_firmware);
		but_upgrade_firmware.setOnClickListener(this);
		tv_usable_fw = (TextView)this.findViewById(R.id.tv_usable_fw);
		mProgressBar = (ProgressBar)this.findViewById(R.id.progressbar_file);
		
		share.getString("fw", "");
		tv_fw.setText(getResources().getString(R.string.firmware_version));
		tv_hw.setText(getResources().getString(R.string.hardware_version)+"\n");
	}
	

	@Override
	protected void onDestroy() {
		// Teardown mirrors init: the transfer link of BleService is dropped, the band is handed
		// back through the parent's reconnectBleDevice, then both receivers, the binding and the
		// wake lock are released.
		unregisterReceiver(mUpdateReceiver);
		if(bleService!=null){
			bleService.getBleManager().disconnect();
		}
		// an upgrade tells BluetoothLeService the user disconnected: the band goes back to it
		// (nothing changes while the service still holds it)
		reconnectBleDevice(deviceAddress);
		unregisterReceiver(bleActionsReceiver);
		unbindService(this);
		wl.release();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.return_back:
			finish();
			break;
		case R.id.but_upgrade_firmware:
			startUpgrade();
			break;			
		case R.id.but_sle_firmware:
			int battery_value = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "temp_battery_value", String.valueOf(0)));
			// The band level comes from stored running data with a default of 0, so a band whose
			// battery was never recorded fails here; the band is checked before the phone, so at
			// most one warning shows.
			if (battery_value < CommonAttributes.UPGRADE_REQUIRE_BRACELET_BATTERY_VALUE) {
				// 手环电池电量低于30%，不能升级
				new AlertDialog.Builder(OtaActivity.this).setTitle(R.string.app_info).setMessage(
						String.format(getResources().getString(R.string.action_upgrade_firmware_require_bracelet_battery_fmt),
						CommonAttributes.UPGRADE_REQUIRE_BRACELET_BATTERY_VALUE)
						).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			} else if (phoneBattery < CommonAttributes.UPGRADE_REQUIRE_PHONE_BATTERY_VALUE) {
				// 手机电池电量低于30%，不能升级
				new AlertDialog.Builder(OtaActivity.this).setTitle(R.string.app_info).setMessage(
						String.format(getResources().getString(R.string.action_upgrade_firmware_require_phone_battery_fmt),
						CommonAttributes.UPGRADE_REQUIRE_PHONE_BATTERY_VALUE)
						).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			} else {
				operatingDialog = new LoadingDialog(OtaActivity.this);
				operatingDialog.setTips(getResources().getString(R.string.action_upgrade_firmware_reading_device_info));
				operatingDialog.setCanceledOnTouchOutside(false);
				operatingDialog.show();
				
				readDeviceInfo();
				// Set after the requests are sent, which still works because broadcasts reach
				// mUpdateReceiver on this same main thread only after onClick returns.
				bCheckFw = true;
			
			}
			break;
		default:break;
		}
	}

	// 读取设备信息. 主要是固件版本
	private void readDeviceInfo() {
		// Sends two commands to BluetoothLeService in order: first stop history sync, then read
		// device info, whose reply comes back as the device firmware version broadcast.
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// 取消同步历史记录
		Bundle bundle1 = new Bundle();
		bundle1.putString("cmd", "cancelsynchistory");
    	gattServiceIntent.putExtras(bundle1);
    	gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startService(gattServiceIntent);
    	
		// The same Intent is reused; putExtras merges into its extras, so cmd is overwritten,
		// while the first startService call was already issued carrying the earlier command.
		Bundle bundle = new Bundle();
    	bundle.putString("cmd", "readDeviceInfo");
    	gattServiceIntent.putExtras(bundle);
    	gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startService(gattServiceIntent);		
	}
    
    /**
     * Needs bleService to be bound already; the connection result then arrives through onConnected
     * and onServiceDiscovered.
     */
    public void startOtaService() {
    	bleService.getBleManager().connect(getBaseContext(), deviceAddress);
    }

	/**
	 * Handles only resultCode 11: it compares the bundled asset name with the stored fw string and
	 * enables the upgrade button only when the asset name sorts higher.
	 */
	@Override
	public void onActivityResult(int requestCode , int resultCode , Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==11){
			String fw = share.getString("fw", "");
			String fw2 = getResources().getString(R.string.firmware_version)+fw;
			tv_fw.setText(fw2);
			String[]files;
			try {
				files = getResources().getAssets().list("fw");
			} catch (IOException e1) {
				return;
			}
			if(files!=null && files.length>0){
				filename = files[0];
				String s  = filename.substring(0,filename.lastIndexOf(".")); 
				boolean isForceUpdate = false;
				if(isForceUpdate){
					otabut = 1;
					but_sle_firmware.setText(getResources().getString(R.string.butt_update));
				}else{
					// A plain string comparison, so with fw 2.0 an asset 2.1.hex gives 2.1 > 2.0
					// and offers the update, while 10 sorts before 9.
					if(s.compareTo(fw)>0){
						otabut = 1;
						but_sle_firmware.setText(getResources().getString(R.string.butt_update));					
					}else{
						but_sle_firmware.setText(getResources().getString(R.string.no_update_firmware));
						but_sle_firmware.setEnabled(false);
						sendBroadcast(new Intent("walknot.disconnection"));
					}
				}
				// The label takes the name up to the first dot, while the comparison above uses
				// the name up to the last dot; for 1.2.hex those are 1 and 1.2.
				tv_usable_fw.setText(getResources().getString(R.string.new_firmware_version)+"\n"+files[0].substring(0,files[0].indexOf(".")));
			}else{
				tv_usable_fw.setText(getResources().getString(R.string.no_update_firmware));
			}
			
		}
    	}
	/**
	 * BLE硬件状态改变 
	 * @param state  蓝牙硬件状态
	 */
	public void onNotifyBleState(int state){
		switch(state){
		default:break;
		
		}
	}

	private BleService bleService;
	/**
	 * Built with this activity at field initialisation; registered in init and unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver bleActionsReceiver		= 	new BleActionsReceiver(this);
    public static final String EXTRAS_DEVICE_NAME 	= "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS 	= "DEVICE_ADDRESS";
    public static final String EXTRA_DATA 			= "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DATA";
    public static final String EXTRA_DEVICE_ADDRESS 	= "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_DEVICE_NAME 	= "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_DEVICE_NAME";
    public static final String EXTRA_FILE_PATH 		= "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_FILE_PATH";
    public static final String EXTRA_FILE_URI 		= "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_FILE_URI";
    public static final String EXTRA_LOG_URI 		= "no.nordicsemi.android.nrftoolbox.dfu.EXTRA_LOG_URI";
    /**
     * Service and characteristic UUIDs in the Bluetooth base-UUID form: onServiceDiscovered looks
     * for UUID_OTA, and under it the data characteristic carries firmware packets while the
     * command characteristic carries opcodes and their replies.
     */
    private static final UUID UUID_OTA 				= UUID.fromString("0000feba-0000-1000-8000-00805f9b34fb");
	private static final String OTA_HEAD 			= "ota";
	private static final String OS_HEAD 			= "os";
	private static final String APP_HEAD 			= "app";	
	private static final UUID UUID_OTA_DATA 		= UUID.fromString("0000fa10-0000-1000-8000-00805f9b34fb");	
	private static final UUID UUID_OTA_CMD 			= UUID.fromString("0000fa11-0000-1000-8000-00805f9b34fb");
	/**
	 * Standard Characteristic User Description descriptor; its value is what checkOTAdata and
	 * checkOTAcmd compare.
	 */
	private static UUID CHARACTERISTIC_USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
	/**
	 * Expected byte values: the two descriptor checks compare against the first two with
	 * Arrays.equals, and HEAD_END must sit right after the block table in an OTA file header.
	 */
	private static final byte[] OTA_DATA 			= new byte[]{79, 84, 65, 95, 68, 65, 84, 65};
	private static final byte[] OTA_CMD 			= new byte[]{79, 84, 65, 95, 67, 77, 68};
	private static final byte[] HEAD_END 			= new byte[]{72, 69, 65, 68, 95, 69, 78, 68};

	/**
	 * Reply codes read from byte 3 of a notification; two of them share 0x03, which compiles only
	 * because the command switch uses one and the data switch uses the other.
	 */
	private static final byte UNDEFINED_OP_CODE 	= 0x02;
	private static final byte UNKNOWN_DATA_FORMAT 	= 0x03;	
	private static final byte TERMINATE_PROCEDURE_UNSUCCESSFULLY 	= 0x03;	
	private static final byte PROCEDURE_NOT_COMPLETE 		= 0x05;	
	private static final byte NO_VERSION_VALUE_FOUND 		= 0x04;	

	/**
	 * Eight-character binary forms of byte 0 of an os or app file; checkFile builds the same form
	 * from the file and stores the match in CodeType, which startUpgrade uses to pick the start
	 * command.
	 */
	private static final String OS_COMMAND_FORMAT_3BYTES 	= "00000000";		
	private static final String APP_COMMAND_FORMAT_3BYTES 	= "00000001";	
	private static final String OS_COMMAND_FORMAT_7BYTES 	= "00000100";		
	private static final String APP_COMMAND_FORMAT_7BYTES 	= "00000101";	
	private File file;

	/**
	 * Becomes true only after both OTA descriptors match; it selects which protocol checkFile,
	 * startUpgrade and onDataAvailable follow.
	 */
	private boolean isOTA = false;
	/**
	 * Set at the end of every onServiceDiscovered call, so the file check and service search run
	 * only once per activity, even when the file was missing.
	 */
	private boolean isServiceDiscover = false;
	private BluetoothGattCharacteristic writeCodeChar;
	private BluetoothGattCharacteristic cmdChar;
	private BluetoothGattCharacteristic dataChar;

	/**
	 * The 16-byte packet being sent; the response checks for os and app files rebuild the expected
	 * reply from it, so it must not change until that reply arrives.
	 */
	private byte[] updateData;
	private byte[] filedata;
	/**
	 * Packet counter for the 3-byte format, starting at 1; as a signed byte it goes from 127 to
	 * -128, and the device's reply is matched against that value.
	 */
	private byte counter_3Bytes;
	private String CodeType;
	/**
	 * Packet counter for the 7-byte format, sent as four big-endian bytes.
	 */
	private int counter_7Bytes;
	/**
	 * Index in filedata of the next byte to send; checkFile starts it at 4 for os and app files,
	 * and each OTA block moves it to that block's startHead.
	 */
	private int head;
	private PowerManager.WakeLock wl;
	/**
	 * Packets still to send for each OTA block, indexed by currentBlock; counted down once per
	 * packet written.
	 */
	private int[] updateCount;
	/**
	 * Three-byte device start address of each OTA block, read from the file header.
	 */
	private List<byte[]> startAddress;
	/**
	 * File offset of each OTA block's first data byte: its start address plus the header size.
	 */
	private int[] startHead;
	/**
	 * Number of OTA blocks from bytes 16-19 of the header; the transfer ends when currentBlock
	 * reaches it.
	 */
	private long blockSize;
	/**
	 * Device address of the packet in flight; data replies are matched against it and it moves up
	 * by 0x10 per packet.
	 */
	private byte[] currentAddress;
	private int currentBlock;
	private int startcount;

	/**
	 * Dispatches every action registered in init; the branches for the device firmware version,
	 * the server version and the download result form the path from version check to BLE transfer.
	 */
	private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        
        	final String action = intent.getAction();
        	// This test stands apart from the if/else chain below, so that action is also tested
        	// against the chain, where it matches nothing.
        	if(action.equals("walknote.service.ota.updateiii")){
        		System.err.println("update device...");
        		startOtaService();
        	}
        	
        	// 设备固件版本信息
        	if(action.equals("RTCO.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION")) {
        		if (bCheckFw) {
        			operatingDialog.hide();
        			operatingDialog.dismiss();
        			bCheckFw = false;
        			
        			fwVer = intent.getStringExtra("fwVer");
        			fwVer = fwVer.trim();
        			specialVer = intent.getIntExtra("special", 0);
					// fwVer keeps the full converted string because the server comparison later
					// reads it again; the part from the ninth character on is what gets shown as
					// the current version.
					fwVer = SysUtils.hexStr2Str(fwVer);
					String curFwVer = fwVer.substring(8);
					
			        tv_fw.setText(getResources().getString(R.string.firmware_version)+
			        				curFwVer);
			        tv_fw.setVisibility(View.VISIBLE);
					if (!SysUtils.isNetworkAvailable(OtaActivity.this)) {
						// 网络不可用
						new AlertDialog.Builder(OtaActivity.this).setMessage(
								R.string.app_network_error_not_available).setPositiveButton(
								R.string.action_ok, 
								null).show();
					} else {
						String fwProjectCode = "";
						// For a 12-character version, characters 4-7 become the project code sent
						// to the server; for any other length an empty code is sent.
						if (fwVer.length() == 12) {
							fwProjectCode = fwVer.substring(4, 8);
						}
						startGetFirmwareUpgradeInfoThread(fwProjectCode);
					}
        		}

            } else if(action.equals("RTCO.BLESTATECHANGED_BROADCAST")) {
            	int state = intent.getIntExtra("state",0);
				onNotifyBleState(state);
            } else if (action.equals("RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION")) {
            	// 通告固件服务器版本信息
            	int errorCode = intent.getIntExtra("errorCode", 0);
            	// Each character from index 8 onward is replaced by its character code in decimal
            	// and the digits are joined: a version ending 10 becomes 4948, and the device
            	// version is converted the same way so both compare as integers.
            	String newServerFwVer = intent.getStringExtra("firmwareVer");
            	char sver[] = newServerFwVer.toCharArray();
            	String serverVersion = "";
				for (int i=8; i<sver.length; i++) {
					int ascii = sver[i];
					serverVersion += String.valueOf(ascii);
				}
            	String url =  intent.getStringExtra("url");
            	char dver[] = fwVer.toCharArray();
				String deviceFwVerCode = "";
				for (int i=8; i<dver.length; i++) {
					int ascii = dver[i];
					deviceFwVerCode += String.valueOf(ascii);
				}
				
				// An empty or oversized digit string makes Integer.valueOf throw; the value then
				// stays 0, so a server version of 0 never counts as newer unless specialVer is 1.
				int serverFwVer = 0;
				try {
					serverFwVer = Integer.valueOf(serverVersion);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				
				int deviceFwVer = 0;
				try {
					deviceFwVer = Integer.valueOf(deviceFwVerCode);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
            	// firmwareUpgradeHandler always sends errorCode 0; an offer is made when the
            	// server number is higher or the device reported special 1, and any other case
            	// shows the up-to-date message.
            	if ((0 == errorCode) && 
            			((serverFwVer > deviceFwVer)||(specialVer==1))) {
            		// 固件服务器有新版本
                	newFwVer = newServerFwVer.substring(8);
            		new AlertDialog.Builder(OtaActivity.this).setTitle(R.string.app_info).setMessage( 
            				String.format(getResources().getString(R.string.action_new_firmware_message_fmt),
    	    				newFwVer)
            				).setPositiveButton(
            				R.string.action_upgrade, 
            				new DialogInterface.OnClickListener() {
            						@Override
            						public void onClick(DialogInterface dialog, int which) {
            							// Asks BluetoothLeService to drop the band with
            							// userDisconnected set, so BleService can connect to it
            							// once the download is done.
            							Intent gattServiceIntent = new Intent(OtaActivity.this, BluetoothLeService.class);
            							Bundle bundle = new Bundle();
            			            	bundle.putString("cmd", "disconnect");
            			            	bundle.putBoolean("userDisconnected", true);
            			            	gattServiceIntent.putExtras(bundle);
            			            	gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            			            	ComponentName svcName = startService(gattServiceIntent);
            			            	Log.d(TAG, "disconnect request result="+svcName.toString());
            							// 开始下载新版本
            							String path = SysUtils.createSDCardDir("/rtco/firmware");
            							// An empty path means the folder could not be prepared,
            							// and then neither the download nor the progress dialog
            							// starts.
            							if (path.length() != 0) {
            								// onServiceDiscovered reads this same fixed name, and
            								// its OTA_ prefix is what sends checkFile into the OTA
            								// branch.
            								String firmwareFilename = path + "/" + "OTA_HSK_E06+VFFF.bin";
	            							DownloadFile downloadFIle = new DownloadFile(OtaActivity.this, url, firmwareFilename);
	            							downloadFIle.execute();
			            				    // The progress dialog starts here at 0 of 100 for the
			            				    // download; checkFile later resets its maximum for the
			            				    // transfer.
			            				    progressDialog = new ProgressDialog(OtaActivity.this);
			            				    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			            				    progressDialog.setTitle(R.string.upgrade_new_firmware_version);
			            				    progressDialog.setCanceledOnTouchOutside(false);
			            				    progressDialog.setProgress(0);
			            				    progressDialog.setMax(100);
			            				    progressDialog.show();
            							}	
            						}
            					}
            				).setNegativeButton(R.string.action_cancel, 
                             null).show();
            	} else {
            		// 固件服务器没有新版本
            		String curFwVer = fwVer.substring(8);
            		new AlertDialog.Builder(OtaActivity.this).setTitle(R.string.app_info).setMessage( 
            				String.format(getResources().getString(R.string.cur_firmware_version_is_newest),
            				curFwVer)
            				).setPositiveButton(
            				R.string.action_ok, 
            				new DialogInterface.OnClickListener() {
            					
            				@Override
            				public void onClick(DialogInterface dialog, int which) {
            				}
            			}).show();            		
            	}
            } else if (action.equals("RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS")) {
				// 成功下载了新固件
            	progressDialog.setMessage(getResources().getString(R.string.download_new_firmware_version_file_success));
            	// Download success leads straight to the BLE connect; the rest of the upgrade
            	// continues from onServiceDiscovered.
            	bOtaSuccess = false;
            	startOtaService();
            } else if (action.equals("RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR")) {
            	// 下载进度框隐藏
            	progressDialog.hide();
            	// download new firmware from firmware server error 
            	Toast.makeText(getApplicationContext(),
        				R.string.download_new_firmware_version_file_error, Toast.LENGTH_SHORT).show();
            	
            } else if (action.equals("RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START")) {
            	String message = intent.getStringExtra("message");
			
            } else if (action.equals("RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_PROCEEDING")) {
				
			int percent = intent.getIntExtra("percent", 0);
			int byteRate = intent.getIntExtra("byteRate", 0);
			int elapsedTime = intent.getIntExtra("elapsedTime", 0);
			progressDialog.setProgress(percent);
        	progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_proceeding));
			
            } else if (action.equals("RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_SUCCESS")) {
				
			int percent = intent.getIntExtra("percent", 0);
			int byteRate = intent.getIntExtra("byteRate", 0);
			int elapsedTime = intent.getIntExtra("elapsedTime", 0);
			progressDialog.setProgress(percent);
        	progressDialog.setMessage(getResources().getString(R.string.upgrade_new_firmware_version_file_success));
        	progressDialog.hide();
				
            } else if (action.equals("RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_ERROR")) {
				
			int percent = intent.getIntExtra("percent", 0);
			int byteRate = intent.getIntExtra("byteRate", 0);
			int elapsedTime = intent.getIntExtra("elapsedTime", 0);
			String errStr = intent.getStringExtra("errStr");
			progressDialog.setProgress(percent);
        	progressDialog.setMessage(generateDisplayMsg(errStr, elapsedTime, byteRate));
        	progressDialog.hide();
				
            }else if(action.equals(Intent.ACTION_BATTERY_CHANGED)){
				// Integer division truncates: level 45 of scale 50 gives 90, and level 3 of scale
				// 7 gives 42.
				int current = intent.getExtras().getInt("level");//获得当前电量 
				int total = intent.getExtras().getInt("scale");//获得总电量 
				phoneBattery = current*100/total;
			}
        }
    };
    
    /**
     * Joins three lines; with timeout, 12 and 340 it gives timeout, 12 s and 340 Bps.
     */
    private static String generateDisplayMsg(String errStr, int elapsedTime, int byteRate) {
    	return new String(errStr+"\n"+elapsedTime+" s"+"\n"+ byteRate +" Bps");
    }
    
	/**
	 * Runs the blocking HTTP request on its own thread, because Android forbids network calls on
	 * the main thread, and hands the raw reply to firmwareUpgradeHandler in a Bundle under result.
	 */
	class firmwareUpgradeRunnable implements Runnable{
		String fw;
		firmwareUpgradeRunnable(String fw){
			this.fw = fw;
		}
		@Override
		public void run() {
			String result = firmwareUpgrade(fw);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			firmwareUpgradeHandler.sendMessage(msg);
		}
		
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there; it pulls
	 * versionCode and fwUrl out of the updateInfo object and re-broadcasts them, and any parse
	 * failure, including the empty string from a failed request, is only printed, so no dialog
	 * follows.
	 */
	Handler firmwareUpgradeHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			Log.i(TAG, "upgrade result:" + result);
			// 解析服务器返回的数据
			JSONObject newVerObj, jsonObj;
			try {
				jsonObj = new JSONObject(result);

				newVerObj = jsonObj.getJSONObject("updateInfo");
				
				int errorCode = 0;
				String firmwareVer = (String)newVerObj.get("versionCode");
				String url = (String)newVerObj.get("fwUrl");
				Log.w(TAG, "ble auth result : "+errorCode);
				Intent intent = new Intent("RTCO.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION");
				intent.putExtra("errorCode", errorCode);
				intent.putExtra("firmwareVer", firmwareVer);
				intent.putExtra("url", url);
				sendBroadcast(intent);	
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return true;
		}
	});
	
	
	/**
	 * Posts a form with a single method field to the URL built from the fw_upgrade_xml string and
	 * the project code, and returns the response body; every exception is printed and the empty
	 * string is returned instead.
	 */
	private String firmwareUpgrade(String fw) {
		String result = "";
	
		try {
			String url = String.format(getString(R.string.fw_upgrade_xml), fw);
			HttpPost request = new HttpPost(url);
			List <NameValuePair> postParameters = new ArrayList <NameValuePair>(); 
			postParameters.add(new BasicNameValuePair("method", "bracelet.firmwareupgrade"));

			UrlEncodedFormEntity requestEntity = new UrlEncodedFormEntity(postParameters);
			request.setEntity(requestEntity);
			HttpClient httpClient = new DefaultHttpClient(); 
			
			HttpResponse httpResponse = httpClient.execute(request); 
			
			result = EntityUtils.toString (httpResponse.getEntity());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

        
		return result;
	}
    
    /**
     * Starts a new thread per call; the result comes back through firmwareUpgradeHandler on the
     * main thread.
     */
    public void startGetFirmwareUpgradeInfoThread(String fw) {
    	new Thread(new firmwareUpgradeRunnable(fw)).start();
	}

    // 产生时间戳 确定日期时间为GMT+8
	public String createTimeStamp() {
		// A new formatter on each call, so concurrent callers share no formatter state; the fixed
		// offset makes the result the same on any device time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return dateFormat.format(new Date());
	}
	
	
	@Override
	public void onConnected() {
		Log.i(TAG, "bleDevice connected");
		
	}
	/**
	 * Shows a failure note only when the bar is strictly between 0 and its maximum, for example 40
	 * of 120; at 0 or full it just says disconnected.
	 */
	@Override
	public void onDisconnected() {
		Log.i(TAG, "bleDevice disconnected");
		progressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));
		if(progressDialog.getProgress()>0&&progressDialog.getProgress()<progressDialog.getMax()){
			progressDialog.setMessage(getResources().getString(R.string.disconnected)+" "+getResources().getString(R.string.update_unsuccessfully));
		}else{
			progressDialog.setMessage(getResources().getString(R.string.disconnected));
		}
	}

	/**
	 * Runs its body only on the first discovery: it loads the downloaded file and, if the OTA
	 * service is present, starts the descriptor checks that lead to startUpgrade.
	 */
	@Override
	public void onServiceDiscovered() {
		Log.i(TAG, "onServiceDiscovered");
		if(!isServiceDiscover){
			File sdcardDir 	=	Environment.getExternalStorageDirectory();
			// Must match the name the download step writes; if it is absent the method returns
			// without building filedata.
			final String fileName 	= 	sdcardDir.getAbsolutePath() + "/rtco/firmware" + 
					"/" + "OTA_HSK_E06+VFFF.bin";		
			file 		= new File(fileName);
			if(!file.exists()){
				return;
			}
			// The whole file is held in memory; checkFile and every packet step index into this
			// array.
			filedata	=read(file);
			if(!isOTA){
				boolean is3bytes = true;
				// Stops at the first service whose UUID equals UUID_OTA; when none matches,
				// check3byteUUID is called instead.
				for(int i=0;i<bleService.getBleManager().getSupportedGattServices().size();i++){
					if(bleService.getBleManager().getSupportedGattServices().get(i).getUuid().equals(UUID_OTA)){
						checkOTAdata(bleService.getBleManager().getSupportedGattServices().get(i));
						is3bytes = false;
						break;
					}
				}
				if(is3bytes)check3byteUUID();
			}			
		}
		isServiceDiscover = true;
	}
	private void checkOTAdata(final BluetoothGattService service){
		final BluetoothGattCharacteristic dataChar 		= service.getCharacteristic(UUID_OTA_DATA);
		if(dataChar!=null){
			// On GATT success the descriptor value decides between the command check and
			// check3byteUUID; on any other status the same read is issued again, with no retry
			// limit.
			bleService.getBleManager().readDescriptor(dataChar.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {
				
				@Override
				public void callBack(BluetoothGattDescriptor gd,int status) {
					if(status==BluetoothGatt.GATT_SUCCESS){
						if(Arrays.equals(gd.getValue(), OTA_DATA)){
							checkOTAcmd(service);
						}else{
							check3byteUUID();
						}
					}else{
						checkOTAdata(service);
					}
				}
			});
		}else{
			check3byteUUID();
		}
	}

	/**
	 * Same descriptor check for the command characteristic; only when both values match does the
	 * device count as OTA and the upgrade get scheduled.
	 */
	private void checkOTAcmd(final BluetoothGattService service){
		final BluetoothGattCharacteristic cmdCharLocal			= service.getCharacteristic(UUID_OTA_CMD);		
		if(cmdCharLocal!=null){
			bleService.getBleManager().readDescriptor	(cmdCharLocal.getDescriptor(CHARACTERISTIC_USER_DESCRIPTION), new CallBack() {
				@Override
				public void callBack(BluetoothGattDescriptor gd,int status) {
					if( status==BluetoothGatt.GATT_SUCCESS ){
						if(Arrays.equals(gd.getValue(), OTA_CMD)){
							isOTA = true;
							showOTAuUID();
							invalidateOptionsMenu();
							// Indications on the command characteristic must be on before
							// startUpgrade writes, because every command reply arrives through
							// them.
							bleService.getBleManager().indicateCharacteristic(cmdCharLocal);
							Log.i(TAG, "Device is OTA");
							Message msg = new Message();
							Bundle data = new Bundle();
							data.putBoolean("startOta", true);
							msg.setData(data);
							// Delays the start by 5000 ms, giving the indication setup above time
							// to finish before the first command write.
							startOtaHandler.sendMessageDelayed(msg, 5000);
						}else{
							check3byteUUID();
						}						
					}else{
						checkOTAcmd(service);
					}
				}
			});
		}else{
			check3byteUUID();
		}
	}
	
	/**
	 * Created on the main thread at field initialisation; it logs the flag and calls startUpgrade
	 * whatever its value.
	 */
	Handler startOtaHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			boolean startOta = msg.getData().getBoolean("startOta");
			Log.i(TAG, "startOtaHandler result:" + startOta);
			startUpgrade();
			return true;
		}
	});	
	
	private void startUpgrade(){
		// checkFile parses the header and sets CodeType, head, the block tables and the progress
		// maximum, so it must run before either branch below.
		checkFile();
		if(file!=null&&filedata!=null){
			if(!isOTA){
				Log.i(TAG, "Device is 3bytes or 7bytes");
				Uuid uuid = new UuidManager(this).get();
				BluetoothGattService service 	= bleService.getBleManager().getSupportedGattService(uuid.getUUID_UPDATE_CODE_SERVICE());
				writeCodeChar = service.getCharacteristic(uuid.getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC());
				// If CodeType matches neither pair, no start command value is set and the
				// characteristic keeps whatever value it had.
				if(CodeType.equals(OS_COMMAND_FORMAT_3BYTES)||CodeType.equals(APP_COMMAND_FORMAT_3BYTES)){
					writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_3Bytes());
				}else if(CodeType.equals(OS_COMMAND_FORMAT_7BYTES)||CodeType.equals(APP_COMMAND_FORMAT_7BYTES)){
					// Bytes 0-3 of an os or app file form the 7-byte start command: byte 0 code
					// type, bytes 1-2 code size, byte 3 as passed; data sending begins at byte 4.
					byte[] code_size =  new byte[]{filedata[1],filedata[2]};
					writeCodeChar.setValue(Utils.Update_Code_Start_Request_Command_7Bytes(filedata[0], code_size, filedata[3]));
				}
				writeCodeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				BluetoothGattCharacteristic respChar 	= service.getCharacteristic(uuid.getUUID_RESP_INDICATION_CHARACTERISTIC());
				// The start command is written only in the callback after the notification setup
				// completes, because Android BLE handles one GATT operation at a time and the
				// reply must find notifications enabled.
				bleService.getBleManager().notifyCharacteristic(respChar, true, new CallBack() {
					
					@Override
					public void callBack(BluetoothGattDescriptor gattDescriptor,int status) {
						bleService.getBleManager().writeCharacteristic(writeCodeChar);
					}
				});
			}else{
				Log.i(TAG, "Device is OTA");
				BluetoothGattService service 	= bleService.getBleManager().getSupportedGattService(UUID_OTA);
				cmdChar = service.getCharacteristic(UUID_OTA_CMD);
				// Write with response, unlike the code characteristic above, so each command is
				// acknowledged before the next is sent from onDataAvailable.
				cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				cmdChar.setValue(Utils.Request_Customer_Version());
				boolean bWrite = bleService.getBleManager().writeCharacteristic(cmdChar);
				Log.e(TAG, "write characteristic : "+bWrite);
				// Counts the first of the four fixed steps included in the maximum set by
				// checkFile.
				progressDialog.setProgress(progressDialog.getProgress()+1);
				currentAddress = new byte[3];
			}
		}
	}
	private void showOTAuUID(){
		if(this!=null){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
				}
			});
		}
	}
	
	/**
	 * Advances the transfer one step per device notification: for os and app files it matches the
	 * reply against the one expected for the packet just sent, and for OTA devices it reads the
	 * opcode and moves between version checks, block start, packets, block finish and end.
	 */
	@Override
	public void onDataAvailable(String serviceUUid,String characteristicUUid,String text,byte[] data) {
		Log.i(TAG, "onDataAvailable "+serviceUUid+"\n"+characteristicUUid+text);
		// These checks run one after another rather than as else-if, so each notification is
		// compared against every expected reply in turn.
		if(!isOTA){
			if(Arrays.equals(data,Utils.Update_Code_Start_Response_Command_3Bytes())){
				Log.i(TAG, "Start successfully 3Bytes "+head);
				// Copies the next 16 bytes from head; the transfer ends only when head equals the
				// file length, so the bytes after the first four must come in whole 16-byte
				// packets.
				for(int i=0;i<16;i++){
					updateData[i] = filedata[head];
					head+=1;
				}
				writeCodeChar.setValue(Utils.Send_Update_Code_Data_Request_3Bytes(counter_3Bytes,updateData));
				bleService.getBleManager().writeCharacteristic(writeCodeChar);
			}
			
			// The expected reply is rebuilt from the current counter and updateData, so only the
			// answer to the packet just sent moves things forward.
			if(Arrays.equals(data, Utils.Send_Update_Code_Data_Response_3Bytes(counter_3Bytes, updateData))){
				Log.i(TAG, "Send successfully 3Bytes "+head);
				if(head!=filedata.length){
					counter_3Bytes++;
					for(int i=0;i<16;i++){
						updateData[i] = filedata[head];
						head++;
					}	
					writeCodeChar.setValue(Utils.Send_Update_Code_Data_Request_3Bytes(counter_3Bytes,updateData));
					bleService.getBleManager().writeCharacteristic(writeCodeChar);
				}else{
					// Once head reaches the file length the end command is written instead of
					// another packet.
					writeCodeChar.setValue(Utils.Update_Code_End_Request_Command_3Bytes());
					bleService.getBleManager().writeCharacteristic(writeCodeChar);
				}
			}
			
			if(Arrays.equals(data, Utils.Update_Code_End_Response_Command_Success_3Bytes())){
				progressDialog.setMessage(getResources().getString(R.string.update_successfully));
				Log.i(TAG, "Update successfully");
			}else if(Arrays.equals(data, Utils.Update_Code_End_Response_Command_Fail_3Bytes())){
				progressDialog.setMessage(getResources().getString(R.string.update_unsuccessfully));
				progressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));
				Log.i(TAG, "Update unsuccessfully");
			}
			
			byte[] code_size =  new byte[]{filedata[1],filedata[2]};
			// ByteBuffer is big-endian by default, so counter 258 becomes 0, 0, 1, 2.
			byte[] counter =  ByteBuffer.allocate(4).putInt(counter_7Bytes).array();
			if(Arrays.equals(data, Utils.Update_Code_Start_Response_Command_7Bytes(filedata[0],code_size, filedata[3]))){
				Log.i(TAG, "Start successfully 7Bytes "+head);
				for(int i=0;i<16;i++){
					updateData[i] = filedata[head];
					head+=1;
				}
				writeCodeChar.setValue(Utils.Send_Update_Code_Data_Request_7Bytes(counter, updateData));
				bleService.getBleManager().writeCharacteristic(writeCodeChar);
			}
			
			if(Arrays.equals(data,Utils.Send_Update_Code_Data_Response_7Bytes(counter, updateData))){
				Log.i(TAG, "counter "+counter_7Bytes);
				Log.i(TAG, "Send successfully 7Bytes "+head);
				if(head!=filedata.length){
					counter_7Bytes++;
					counter =  ByteBuffer.allocate(4).putInt(counter_7Bytes).array();
					for(int i=0;i<16;i++){
						updateData[i] = filedata[head];
						head+=1;
					}
					writeCodeChar.setValue(Utils.Send_Update_Code_Data_Request_7Bytes(counter, updateData));
					bleService.getBleManager().writeCharacteristic(writeCodeChar);
				}else{
					writeCodeChar.setValue(Utils.Update_Code_End_Request_Command_7Bytes(filedata[0],code_size, filedata[3]));
					bleService.getBleManager().writeCharacteristic(writeCodeChar);
				}
			}
			
			if(Arrays.equals(data, Utils.Update_Code_End_Reponse_Command_Success_7Bytes(filedata[0], code_size, filedata[3]))){
				progressDialog.setMessage(getResources().getString(R.string.update_successfully));
				Log.i(TAG, "Update successfully");
			}else if(Arrays.equals(data, Utils.Update_Code_End_Reponse_Command_Fail_7Bytes(filedata[0], code_size, filedata[3]))){
				progressDialog.setMessage(getResources().getString(R.string.update_unsuccessfully));
				progressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar2));
				Log.i(TAG, "Update unsuccessfully");
			}
			// The bar maximum is the file length here, so the percentage follows head: 516 of 1028
			// shows 50%.
			progressDialog.setProgress(head);
			progressDialog.setMessage(String.valueOf((int)((double)progressDialog.getProgress()/progressDialog.getMax()*100))+"%");
		}else{
			// Command and data notifications have separate handlers; any other characteristic is
			// only logged.
			if(characteristicUUid.equals(UUID_OTA_CMD.toString())){
				// Formatting with %02x and parsing base 16 reads the byte as unsigned, so 0x90
				// gives 144 rather than -112.
				int length = Integer.parseInt(String.format("%02x", data[1]), 16);
				// A reply is accepted only when byte 1 equals the count of bytes after the first
				// two and is nonzero: an 8-byte reply needs 6.
				if(data.length-2==length&&length!=0){
					// Error codes in byte 3 only change the dialog message and send nothing, which
					// halts the sequence at that step.
					switch(data[3]){
					case UNDEFINED_OP_CODE:
						progressDialog.setMessage(getResources().getString(R.string.error_undefined_opcode));
						break;
					case TERMINATE_PROCEDURE_UNSUCCESSFULLY:
						progressDialog.setMessage(getResources().getString(R.string.error_terminate_unsuccessfully));
						break;
					case NO_VERSION_VALUE_FOUND:
						progressDialog.setMessage(getResources().getString(R.string.error_no_version_found));
						break;
					case PROCEDURE_NOT_COMPLETE:
						progressDialog.setMessage(getResources().getString(R.string.error_procedure_not_complete));
						break;
					default:
						byte[] opCode = new byte[]{data[0],data[1],data[2],data[3]};
						// Version checks run in order customer, product, firmware, each sending
						// the next request only when the device value matches the file: customer
						// against file bytes 0-3, product against bytes 4-7.
						if(Arrays.equals(opCode, Utils.Response_Customer_Version())){
							byte[] version = new byte[]{data[4],data[5],data[6],data[7]};
							if(Arrays.equals(version, new byte[]{filedata[0],filedata[1],filedata[2],filedata[3]})){
								cmdChar.setValue(Utils.Request_Product_Version());
								bleService.getBleManager().writeCharacteristic(cmdChar);
				                progressDialog.setProgress(progressDialog.getProgress()+1);
				                progressDialog.setMessage(String.valueOf((int)((double)progressDialog.getProgress()/progressDialog.getMax()*100))+"%");			
							}else{
								progressDialog.setMessage(getResources().getString(R.string.error_match_customer));
							}
							
						}
						if(Arrays.equals(opCode, Utils.Response_Product_Version())){
							byte[] version = new byte[]{data[4],data[5],data[6],data[7]};
							if(Arrays.equals(version, new byte[]{filedata[4],filedata[5],filedata[6],filedata[7]})){
								cmdChar.setValue(Utils.Request_Firmware_Version());
								bleService.getBleManager().writeCharacteristic(cmdChar);
				                progressDialog.setProgress(progressDialog.getProgress()+1);
				                progressDialog.setMessage(String.valueOf((int)((double)progressDialog.getProgress()/progressDialog.getMax()*100))+"%");			
							}else{
								progressDialog.setMessage(getResources().getString(R.string.error_match_product));
							}
						}
						if(Arrays.equals(opCode, Utils.Response_Firmware_Version())){
							// Both values are read as four big-endian bytes; the device firmware
							// must be at least the file's minimum in bytes 8-11, and parseInt
							// accepts values only up to 7fffffff.
							int firmwareStart = Integer.parseInt(String.format("%02x", filedata[8])+String.format("%02x", filedata[9])+String.format("%02x", filedata[10])+String.format("%02x", filedata[11]),16);
							int firmwareVersion = Integer.parseInt(String.format("%02x", data[4])+String.format("%02x", data[5])+String.format("%02x", data[6])+String.format("%02x", data[7]),16);
							if(firmwareVersion>=firmwareStart){
								cmdChar.setValue(Utils.Update_Procedure_Start());
								bleService.getBleManager().writeCharacteristic(cmdChar);
				                progressDialog.setProgress(progressDialog.getProgress()+1);
				                progressDialog.setMessage(String.valueOf((int)((double)progressDialog.getProgress()/progressDialog.getMax()*100))+"%");			
							}else{
								progressDialog.setMessage(getResources().getString(R.string.error_match_firmware));
							}
						}
						
						// A block start acknowledgement turns on data notifications, then moves
						// head and currentAddress to the current block and sends its first packet,
						// tagged 0x10 bytes long.
						if(Arrays.equals(opCode, Utils.Update_Procedure_Start_Success())){
							BluetoothGattService service 	= bleService.getBleManager().getSupportedGattService(UUID_OTA);
							dataChar = service.getCharacteristic(UUID_OTA_DATA);
							bleService.getBleManager().notifyCharacteristic(dataChar,true, new CallBack() {
								
								@Override
								public void callBack(BluetoothGattDescriptor gattDescriptor,int status) {
									
								}
							});
							head = startHead[currentBlock];
							Log.i(TAG, "head" + head);
							for(int i=0;i<16;i++){
								updateData[i] = filedata[head];
								head++;
							}
							currentAddress = startAddress.get(currentBlock);
							 Log.i(TAG, "startAddress "+Utils.byteArray2String(currentAddress));
							dataChar.setValue(Utils.Data_Request(currentAddress, new byte[]{0x10}, updateData));
							bleService.getBleManager().writeCharacteristic(dataChar);
				            progressDialog.setProgress(progressDialog.getProgress()+1);
							progressDialog.setMessage(String.valueOf((int)((double)progressDialog.getProgress()/progressDialog.getMax()*100))+"%");			
							// The first packet counts too, so a block with a count of 64 sends 64
							// packets: one here and 63 from data replies, and the next reply after
							// that sends the finish command.
							updateCount[currentBlock]--;
						}
						// After each block finishes, currentBlock moves on; the next block is
						// started again, or, when all blocks are done, the end command is written.
						if(Arrays.equals(opCode, Utils.Update_Procedure_Finish_Success())){
							currentBlock++;
							if(blockSize==currentBlock){
								cmdChar.setValue(Utils.Update_Procedure_End());
								bleService.getBleManager().writeCharacteristic(cmdChar);
					            progressDialog.setProgress(progressDialog.getProgress()+1);
								progressDialog.setMessage(String.valueOf((int)((double)progressDialog.getProgress()/progressDialog.getMax()*100))+"%");			
							}else{
								cmdChar.setValue(Utils.Update_Procedure_Start());
								bleService.getBleManager().writeCharacteristic(cmdChar);
					            progressDialog.setProgress(progressDialog.getProgress()+1);
								progressDialog.setMessage(String.valueOf((int)((double)progressDialog.getProgress()/progressDialog.getMax()*100))+"%");			
							}
						}
						// Final acknowledgement: the progress dialog is closed and a dialog names
						// the server version in newFwVer; confirming it closes the screen.
						if(Arrays.equals(opCode, Utils.Update_Procedure_End_Success())){
							progressDialog.setMessage(getResources().getString(R.string.update_successfully));
							Log.i(TAG, "Ota update successfully");
							progressDialog.dismiss();
							
		            		new AlertDialog.Builder(this).setTitle(R.string.app_info).setMessage( 
		            				String.format(getResources().
		            				getString(R.string.action_upgrade_firmware_success_fmt),
		            				newFwVer)
		            				).setPositiveButton(
		            				R.string.action_ok, 
		            				new DialogInterface.OnClickListener() {
	            					
		            				@Override
		            				public void onClick(DialogInterface dialog, int which) {
		            					// 固件升级成功，只退出当前页面
		            					finish();
						
		            				}
	            			}).show();  

						}					
					}
				}else{
					progressDialog.setMessage(getResources().getString(R.string.error_incorrect_data_length));
				}
			}else if(characteristicUUid.equals(UUID_OTA_DATA.toString())){
				// Data replies carry an error code in byte 3, or else an opcode that must match
				// the success reply for the address just sent.
				switch (data[3]) {
				
				case UNDEFINED_OP_CODE:
					progressDialog.setMessage(getResources().getString(R.string.error_undefined_opcode));
					break;	
				case UNKNOWN_DATA_FORMAT:
					progressDialog.setMessage(getResources().getString(R.string.error_unknown_data_format));
					break;
				default :
					byte[] opCode = new byte[]{data[0],data[1],data[2],data[3]};
					if(Arrays.equals(opCode, Utils.Data_Response_Success(currentAddress))){
						if(updateCount[currentBlock]>0){
							// The three address bytes are read big-endian, 0x10 is added and the
							// sum is padded back to six hex digits: 0001F0 becomes 000200, which
							// converts to bytes 00, 02, 00.
							String strAddress = Integer.toHexString(Integer.parseInt(String.format("%02x", currentAddress[0])+String.format("%02x", currentAddress[1])+String.format("%02x", currentAddress[2]),16)+0x10);
							if(strAddress.length()<6){
								int diff = 6-strAddress.length();
								for(int i=0;i<diff;i++){
									strAddress = "0" + strAddress;
								}
							}
							currentAddress = Utils.hexStringToByteArray(strAddress);
							Log.i(TAG, "currentAddress "+Utils.byteArray2String(currentAddress));
							for(int i=0;i<16;i++){
								updateData[i] = filedata[head];
								head++;
							}
							dataChar.setValue(Utils.Data_Request(currentAddress, new byte[]{0x10}, updateData));
							bleService.getBleManager().writeCharacteristic(dataChar);
				            progressDialog.setProgress(progressDialog.getProgress()+1);
							progressDialog.setMessage(String.valueOf((int)((double)progressDialog.getProgress()/progressDialog.getMax()*100))+"%");			
							updateCount[currentBlock]--;
						}else{
							// The block's count is used up, so the finish command goes to the
							// command characteristic, whose reply continues at the block-finish
							// branch above.
							cmdChar.setValue(Utils.Update_Procedure_Finish());
							cmdChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
							bleService.getBleManager().writeCharacteristic(cmdChar);
				            progressDialog.setProgress(progressDialog.getProgress()+1);
							progressDialog.setMessage(String.valueOf((int)((double)progressDialog.getProgress()/progressDialog.getMax()*100))+"%");			
						}
					}else{
						Log.e(TAG, "onDataAvailable receive incorrect data");
					}
					break;
				}
			}else{
				Log.e(TAG, "onDataAvailable incorrect UUID");
			}
		}		
	}
	
	private void check3byteUUID(){
		
	}
	
	/**
	 * Parses the file header and sets up transfer state; it does nothing when filedata is null or
	 * empty, and the file name prefix plus isOTA pick which parser runs.
	 */
	private void checkFile(){		
		if(null!=filedata &&	filedata.length>0 ){
			progressDialog.setProgress(0);
			// The name is lower-cased and split on underscores, so OTA_HSK_E06+VFFF.bin gives ota
			// as its first part.
			String filehead[] = file.getName().toLowerCase().split("_");
			if(!isOTA){
				
				// Only names starting os or app are parsed here; otherwise head, the counters and
				// the progress maximum keep their previous values.
				if(filehead[0].toLowerCase().equals(OS_HEAD)||filehead[0].toLowerCase().equals(APP_HEAD)){					
					/*
					 * byte 0: code type
					 * byte 1-2: code size
					 */
					int BYTE_SIZE = 8;
					@SuppressWarnings("unused")
					int filesize 	= Integer.parseInt(String.format("%02x", filedata[1])+String.format("%02x",filedata[2]),16);
					// Byte 0 becomes an 8-digit binary string: 0x04 gives 100, padded to 00000100,
					// the os 7-byte code.
					String code_Type 	= Integer.toBinaryString(Integer.parseInt(String.format("%02x",filedata[0]), 16));
					int diff = BYTE_SIZE-code_Type.length();
					if(diff>0){
						for(int i=0;i<diff;i++){
							code_Type = "0" + code_Type;
						}
					}
					
					if(filehead[0].equals(OS_HEAD)){
						if(code_Type.equals(OS_COMMAND_FORMAT_3BYTES)){
							CodeType = OS_COMMAND_FORMAT_3BYTES;
						}else if(code_Type.equals(OS_COMMAND_FORMAT_7BYTES)){
							CodeType = OS_COMMAND_FORMAT_7BYTES;
						}
					}else{
						
						if(code_Type.equals(APP_COMMAND_FORMAT_3BYTES)){
							CodeType = APP_COMMAND_FORMAT_3BYTES;					
						}else if(code_Type.equals(APP_COMMAND_FORMAT_7BYTES)){
							CodeType = APP_COMMAND_FORMAT_7BYTES;
						}					
					}
					Log.i(TAG, "code type: "+CodeType);					
				
					@SuppressWarnings("unused")
					int lastIntex	= (int)file.length();
					
					counter_3Bytes		= 0x01;
					counter_7Bytes		= 0x01;
					// Data starts after the four command bytes, and the bar maximum is the full
					// file length, so progress shows head directly.
					head = 4;
					updateData  = new byte[16];
					progressDialog.setMax(filedata.length);
				}
		
			}else{
				if(filehead[0].toLowerCase().equals(OTA_HEAD)){
					// The block count is bytes 16-19 read big-endian.
					blockSize = Long.parseLong(
							String.format("%02x", filedata[16])+
							String.format("%02x", filedata[17])+
							String.format("%02x", filedata[18])+
							String.format("%02x", filedata[19]),16);
					Log.i(TAG, "blockSize "+blockSize);
					// Header layout as read here: 20 bytes, then 8 bytes per block, then 8 bytes
					// of HEAD_END; with 2 blocks, HEAD_END sits at 36-43 and block data begins at
					// offset 44.
					int headSize = 4+16+8*(int) blockSize+8;
					int headEnd = 4+16+8*(int)blockSize;
					// Each 8-byte block entry has its start address in bytes 2-4 and end address
					// in bytes 5-7, hence the first read at 22.
					int startAddressPointer = 22;
					if(headEnd>0&&headEnd<filedata.length){
						byte[] headEndInstance = new byte[]{filedata[headEnd],filedata[headEnd+1],filedata[headEnd+2],filedata[headEnd+3],filedata[headEnd+4],filedata[headEnd+5],filedata[headEnd+6],filedata[headEnd+7]};
						// The tables are built only when HEAD_END is found; otherwise blockSize is
						// set but the tables keep their previous values.
						if(Arrays.equals(headEndInstance, HEAD_END)){
							int i;
							startAddress = new ArrayList<byte[]>();
							startHead = new int[(int)blockSize];
							updateCount = new int[(int)blockSize];						
							for(i=0;i<blockSize;i++){
								startAddress.add(new byte[]{filedata[startAddressPointer],filedata[startAddressPointer+1],filedata[startAddressPointer+2]});
								// Packets per block are (end - start + 1) / 16: start 000000 and
								// end 0003FF give 1024 / 16 = 64.
								updateCount[i]  = (Integer.parseInt(String.format("%02x", filedata[startAddressPointer+3])+String.format("%02x",filedata[startAddressPointer+4])+String.format("%02x", filedata[startAddressPointer+5]),16)-Integer.parseInt(String.format("%02x", filedata[startAddressPointer])+String.format("%02x", filedata[startAddressPointer+1])+String.format("%02x", filedata[startAddressPointer+2]),16)+1)/16;
								// A block's data sits in the file at its device address plus the
								// header size: start 000400 with header 44 is offset 1068.
								startHead[i] = Integer.parseInt(String.format("%02x", filedata[startAddressPointer])+String.format("%02x", filedata[startAddressPointer+1])+String.format("%02x", filedata[startAddressPointer+2]),16)+headSize;
								Log.i(TAG, "startAddress "+Utils.byteArray2String(new byte[]{filedata[startAddressPointer],filedata[startAddressPointer+1],filedata[startAddressPointer+2]})+" startHead "+startHead[i]+" updateCount "+updateCount[i]);
								startAddressPointer+=8;
							}
							int total = 0;
							for(int count:updateCount){
								total+=count;
							}
							currentBlock 	= 0;
							updateData  = new byte[16];
							// Matches every progress step in onDataAvailable: one per packet, two
							// per block for its finish and start or end commands, and four for the
							// version exchange.
							progressDialog.setMax((int)(2*blockSize)+total+4);
						}
					}
				}
			}
		}	
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Registering this as listener routes BLE callbacks here; it happens before initialize, so
		// no callback is missed.
		bleService = ((BleService.LocalBinder) service).getService();
		bleService.setServiceListener(this);
		if (!bleService.getBleManager().initialize(getBaseContext())) {
			Log.i(TAG, "Unable to initialize Bluetooth");
		}	
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {
		bleService=null;
	}
	
	/**
	 * Reads the whole file into an array of its current length, looping because one read may
	 * return fewer bytes than asked; errors are only logged, so the caller can get an array with
	 * trailing zeros.
	 */
	private  byte[] read( File file ) {

	    Log.i(TAG, "File size: " + file.length());

	    byte[] result 	= new byte[(int)file.length()];
	    InputStream input 	= null;
	    int totalBytesRead 	= 0;

	    try {
	      input = new BufferedInputStream(new FileInputStream(file));
	      while(totalBytesRead < result.length) {
	        int bytesRemaining = result.length - totalBytesRead;
	        int bytesRead = input.read(result, totalBytesRead, bytesRemaining); 
	        if (bytesRead > 0) {
	          totalBytesRead = totalBytesRead + bytesRead;
	        }
	      }
	      Log.i(TAG, "Num bytes read: " + totalBytesRead);
	    }
	    catch (FileNotFoundException ex) {
	      Log.i(TAG, "File not found.");
	    } catch (IOException ex) {
	        Log.i(TAG, ex.toString());
	    } finally {
	      // Closes the stream in finally whether reading succeeded or failed, logging any error
	      // from close.
	      try {
	        Log.i(TAG, "Closing input stream.");
	        input.close();
	      }
	      catch (FileNotFoundException ex) {
	        Log.i(TAG, "File not found.");
	      } catch (IOException ex) {
	        Log.i(TAG, ex.toString());
	      }
	    }
	    return result;
	  }	
}
