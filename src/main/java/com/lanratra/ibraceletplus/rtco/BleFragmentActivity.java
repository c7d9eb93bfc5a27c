/*
 * Base activity that owns the app's local database helper and drives a Bluetooth LE background
 * service by sending it command intents. On creation it opens the database, loads error-code texts
 * and stored settings, checks for BLE support and asks to enable Bluetooth. It then reconnects to
 * the device stored for the current user id and listens for a restart broadcast. Public helpers
 * build byte commands for the band, pack them into service intents, and compute distance and
 * calories from step counts. Server replies are turned into dialogs or toasts by error code, and
 * logout runs an HTTP request on a worker thread whose result returns through a Handler that
 * clears local user data.
 */
package com.lanratra.ibraceletplus.rtco;

import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanratra.ibraceletplus.rtco.utils.SysUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BleFragmentActivity extends ActionBarActivity {
	private final static String TAG = "BleFragmentActivity";
	/**
	 * Request code passed to startActivityForResult when asking the user to turn Bluetooth on.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Static so the static calcDistance and calcCalorie can read settings; it is assigned in
	 * initDb, so those helpers need an instance of this activity to have been created first.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;

	/**
	 * Shared by every instance and filled in initErrorCodeMap each time init runs; put replaces
	 * any earlier text for the same code, so refilling causes no duplicates.
	 */
	public static HashMap<Integer, String> errorCodeMap = new HashMap<Integer, String>();

	public String mDeviceAddress;
	protected String mCurFragmentName;
	protected Integer mCurMenuItem;
	protected Fragment fragment;
	protected boolean bEnableRemoteControlCamera;
	private boolean bEnableVibrateMode;
	private boolean bEnableRingMode;

	public boolean sendTempToBle = false;

	/**
	 * Holds the worker last started by startLogouThread; each call replaces it with a new thread.
	 */
	protected Thread logoutThread;

	/**
	 * The one error dialog tracked at a time; process_errorcode dismisses it before building the
	 * next.
	 */
	private AlertDialog showingDialog = null;

	public BluetoothAdapter mBluetoothAdapter;

	/**
	 * Handles the restart broadcast by stopping the BLE service and then asking it to connect
	 * again.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("RTCO.RESTART_SERVICE")) {
				Intent gattServiceIntent = new Intent(BleFragmentActivity.this, BluetoothLeService.class);
				Bundle b = new Bundle();
				b.putString("cmd", "disconnect");
				gattServiceIntent.putExtras(b);
				gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Stopping the service first means the following startService in
				// reconnectBleDevice begins a new run of it when nothing else keeps it alive.
				boolean result = stopService(gattServiceIntent);
				Log.d(TAG, "restart service request result=" + result);
				// Uses the address loaded in init or set through setDeviceInfo; it is null if
				// neither has happened.
				reconnectBleDevice(mDeviceAddress);
			}
		}

	};

	protected void onCreate(Bundle savedInstanceState) {
		// The database helper is created before super.onCreate and init because init reads
		// settings and device info through it.
		initDb();

		super.onCreate(savedInstanceState);


		// Makes onDestroy stop the service by default.
		bStopService = true;

		init();
	}

	protected void backToLogin() {
		// Starts the login screen, then clears the stored user data, then finishes so this
		// activity is closed.
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		resetLocalUserInfo();
		finish();
	}

	public void resetLocalUserInfo() {
		// Each key is removed from the running-data table; the empty key is the same entry logout
		// later reads as tid.
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "userid");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"username");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"nickname");
		IBraceletplusSQLiteHelper
				.delRunningData(iBraceletplusHelper, "Gender");
		IBraceletplusSQLiteHelper
				.delRunningData(iBraceletplusHelper, "Height");
		IBraceletplusSQLiteHelper
				.delRunningData(iBraceletplusHelper, "Weight");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"StepStride");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"Birthday");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper,
				"update_userinfo_state");

		// The cached head image is deleted only when createSDCardDir returns a non-empty path; an
		// empty result skips the deletion.
		String imgPath = SysUtils.createSDCardDir("/rtco/imgs");
		if (imgPath.length() != 0) {
			final String headImgFilename = imgPath + "/" + "headimg.jpg";
			SysUtils.deleteFile(headImgFilename);
		}

	}

	private void initDb() {
		// 创建数据库
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,
				CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
	}

	/**
	 * Every band command goes through here: the raw bytes travel in the params extra with cmd set
	 * to send, and startService delivers the intent to the service, starting it first if it is not
	 * running.
	 */
	private void writeBleCmd(byte[] cmd) {
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		Bundle b = new Bundle();
		b.putString("cmd", "send");
		b.putByteArray("params", cmd);
		gattServiceIntent.putExtras(b);
		gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName cn = startService(gattServiceIntent);
		// cn names the started component; its text is only logged.
		Log.d(TAG, "writeBleCmd result=" + cn.toString());
	}

	public void initSettings() {
		// Flags are stored as text and a missing entry defaults to "true"; Boolean.valueOf yields
		// true only for the text true in any letter case, so any other stored text reads as false.
		bEnableRemoteControlCamera = Boolean
				.valueOf(IBraceletplusSQLiteHelper.getRunningData(
						iBraceletplusHelper, "Enable_Remote_Control_Camera",
						String.valueOf(true)));

		bEnableVibrateMode = Boolean.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper, "Enable_Vibrate_Mode",
						String.valueOf(true)));

		bEnableRingMode = Boolean.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper, "Enable_Ring_Mode",
						String.valueOf(true)));

	}

	private void init() {
		// Error texts are loaded first so later server replies can be described.
		initErrorCodeMap();

		// Clears the persisted disconnect flag that finishService sets to true, so each new
		// activity starts with it false.
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
				"ble_disconnect_mode", String.valueOf(false));
		mCurMenuItem = -1;

		initSettings();

		// Use this check to determine whether BLE is supported on the device.
		// Then
		// you can
		// selectively disable BLE-related features.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
					.show();
			// Without BLE the activity closes and returns early, so no adapter is fetched and the
			// receiver is never registered.
			finish();
			return;
		}

		// / Initializes a Bluetooth adapter. For API level 18 and above, get a
		// reference to
		// / BluetoothAdapter through
		// / BluetoothManager.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// / Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			// With no adapter the activity stays open but makes no connection attempt and
			// registers no receiver.
			Toast.makeText(this, R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
		} else {
			// / Ensures Bluetooth is enabled on the device. If Bluetooth is not
			// currently enabled,
			// / fire an intent to display a dialog asking the user to grant
			// permission to enable it.
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The enable request is asynchronous; the reconnect below is issued without
				// waiting for the user's answer.
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}

			// The stored device row is looked up by the stored user id, with an empty id as the
			// default.
			String uid = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "userid", "");
			BleDeviceItem infoItem = IBraceletplusSQLiteHelper
					.getBleDeviceInfo(iBraceletplusHelper, uid);
			Log.e(TAG, "init connect to " + infoItem.getBleDeviceAddress());
			// Only a stored address triggers a connect; a null address leaves mDeviceAddress
			// unset.
			if (infoItem.getBleDeviceAddress() != null) {
				mDeviceAddress = infoItem.getBleDeviceAddress();
				reconnectBleDevice(mDeviceAddress);
			}

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("RTCO.RESTART_SERVICE");
			registerReceiver(receiver, intentFilter);
		}
	}

	public void setDeviceInfo(String name, String address) {
		mDeviceAddress = address;
	}

	/**
	 * Tells the service to enter or leave silence mode; onPause passes true and onResume passes
	 * false.
	 */
	public void enterSilenceMode(boolean bSilence) {
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		Bundle b = new Bundle();
		b.putString("cmd", "entersilencemode");
		b.putBoolean("enable", bSilence);
		gattServiceIntent.putExtras(b);
		gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(gattServiceIntent);

	}

	@Override
	public void onResume() {
		// Silence is turned off before super.onResume; any exception from either step is logged
		// and swallowed.
		try {
			enterSilenceMode(false);

			super.onResume();

		} catch (Exception e) {
			Log.e(TAG, "onResume exception: " + e.getMessage());
		}

	}

	@Override
	protected void onDestroy() {
		// the receiver is only registered when a Bluetooth adapter exists
		try {
			// When init returned before registering, unregisterReceiver throws
			// IllegalArgumentException, so that case is logged instead of crashing the teardown.
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "receiver was not registered");
		}
		// The service is stopped only while bStopService is true, which onCreate sets.
		if (bStopService) {
			Intent gattServiceIntent = new Intent(this,
					BluetoothLeService.class);
			stopService(gattServiceIntent);
		}

		super.onDestroy();
	}

	/**
	 * Rebuilds the band's mode byte from the stored flags and sends it as a 4-byte command; the
	 * argument is not read.
	 */
	public void updateBandMode(boolean bEnableSleepMode) {
		int bandMode = 0;
		boolean bSleepModeFlag = Boolean.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper, "Sleeping_Mode",
						String.valueOf(false)));

		// Re-read here rather than taken from initSettings, so changes saved after creation take
		// effect.
		bEnableVibrateMode = Boolean.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper, "Enable_Vibrate_Mode",
						String.valueOf(true)));

		bEnableRingMode = Boolean.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper, "Enable_Ring_Mode",
						String.valueOf(true)));

		if (bSleepModeFlag) {
			// Each flag adds a distinct bit, so the sum equals a bitwise OR: sleep on, vibrate on,
			// ring off gives 0x80 + 0x40 = 0xC0.
			bandMode += 0x80;
		}

		if (bEnableVibrateMode) {
			bandMode += 0x40;
		}

		if (bEnableRingMode) {
			bandMode += 0x20;
		}

		// Layout: two fixed leading bytes, then the mode value written twice; with the example
		// above the command is F4 01 C0 C0.
		byte[] modeParam = new byte[4];
		modeParam[0] = (byte) 0xF4;
		modeParam[1] = 0x01;
		modeParam[2] = (byte) bandMode;
		modeParam[3] = (byte) bandMode;

		sendBleReq(modeParam);
		Log.d(TAG, "ble updateBandMode : ");
	}

	/**
	 * Last temperature sent to the band; starts at 0.
	 */
	private int lastTemp = 0;

	/**
	 * Sends a temperature only when it differs from lastTemp, so repeated values cause no
	 * Bluetooth traffic.
	 */
	public void updateTemp(final int refreshImmediate,
			final int degreeCentigrade) {
		if (degreeCentigrade != lastTemp) {
			int imgFlag = 0;
			int iCode = 0;
			// Bit 0x80 is set only for positive values; zero and negatives leave it clear.
			if (degreeCentigrade > 0) {
				iCode += 0x80;
			}
			// Bit 0x40 is set only when refreshImmediate is exactly 1; any other value adds
			// nothing.
			if (refreshImmediate == 1) {
				iCode += 0x40;
			} else
				iCode += 0;

			// For refreshImmediate 1 and 25 degrees the buffer is F2 03 00 C0 19; a negative value
			// such as -5 is stored as its low byte 0xFB, with bit 0x80 clear.
			byte[] paramBuffer = new byte[5];
			paramBuffer[0] = (byte) 0xF2;
			paramBuffer[1] = 0x03;
			paramBuffer[2] = (byte) imgFlag;
			paramBuffer[3] = (byte) iCode;
			paramBuffer[4] = (byte) degreeCentigrade;
			sendBleReq(paramBuffer);
			Log.i(TAG, "ble updateTemp : finish");
			// Recorded after sending so the next call with the same value is skipped.
			lastTemp = degreeCentigrade;
		} else {
			Log.d(TAG, "ble updateTemp : ignore");
		}
	}

	/**
	 * Distance is steps times the stored stride divided by 100, truncated: 1000 steps with the
	 * default stride 45 gives 45000 / 100 = 450.
	 */
	public static int calcDistance(int steps) {

		float stride = 0;

		try {
			stride = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "StepStride", "45"));
		} catch (Exception e) {
			// If the stored stride is not a number the exception is printed and stride stays 0, so
			// the result is 0.
			e.printStackTrace();
		}

		return (int) (steps * stride / 100.0f);
	}

	/**
	 * Calories are steps × stride × weight × CALORIEQUOTE / 100000, truncated; with the defaults
	 * 45 and 60, 1000 steps gives 2,700,000 / 100000 = 27 times CALORIEQUOTE.
	 */
	public static int calcCalorie(int steps) {

		float stride = 0;
		float weight = 0;
		try {
			stride = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "StepStride", "45"));
			weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "Weight", "60"));
		} catch (Exception e) {
			// Stride is parsed first; if it fails weight is never read and both stay 0, and if
			// only weight fails it stays 0, so either failure returns 0.
			e.printStackTrace();
		}

		return (int) (steps * stride * weight * CommonAttributes.CALORIEQUOTE / 100000.0f);
	}

	/**
	 * Returns "wifi" on a Wi-Fi network, otherwise the lower-cased extra info of the active
	 * network; with no active network or no extra info the call throws, and the catch returns an
	 * empty string.
	 */
	public String getNetType() {
		String netType = "";
		try {
			ConnectivityManager cm = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// Lower-cased with the default locale before the comparison below.
			netType = info.getTypeName().toLowerCase(Locale.getDefault()); // WIFI/MOBILE
			if (!netType.equalsIgnoreCase("wifi")) {
				netType = info.getExtraInfo().toLowerCase(Locale.getDefault());

			}
		} catch (Exception e) {
			netType = "";
		}

		return netType;
	}

	public Fragment getFragment() {
		return fragment;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Public entry point for band commands; it only forwards to writeBleCmd.
	 */
	public void sendBleReq(byte[] cmd) {
		writeBleCmd(cmd);
	}

	public String getmCurFragmentName() {
		return mCurFragmentName;
	}

	public void setmCurFragmentName(String mCurFragmentName) {
		this.mCurFragmentName = mCurFragmentName;
	}

	/**
	 * These click handlers cast the current fragment to CameraFragment, so setFragment must have
	 * stored a CameraFragment first, otherwise the cast throws ClassCastException.
	 */
	public void clickedTakePhoto(View v) {
		((CameraFragment) getFragment()).takePicture();
	}

	public void clickedGallery(View v) {
		((CameraFragment) getFragment()).clickedGallery(v);
	}

	public void clickedSwitchCamera(View v) {
		((CameraFragment) getFragment()).clickedSwitchCamera(v);
	}

	public void clickedSwitchVideo(View v) {
		((CameraFragment) getFragment()).clickedSwitchVideo(v);
	}

	public void clickedFlash(View v) {
		((CameraFragment) getFragment()).clickedFlash(v);
	}

	public void clickedFocusMode(View v) {
		((CameraFragment) getFragment()).clickedFocusMode(v);
	}

	public void clickedShare(View v) {
		((CameraFragment) getFragment()).clickedShare(v);
	}

	public void clickedTrash(View v) {
		((CameraFragment) getFragment()).clickedTrash(v);
	}

	public void clickedExposure(View v) {
		((CameraFragment) getFragment()).clickedExposure(v);
	}

	public void clickedExposureLock(View v) {
		((CameraFragment) getFragment()).clickedExposureLock(v);
	}

	/***
	 * 设置
	 *
	 * @param v
	 */
	public void clickedSettings(View v) {
		((CameraFragment) getFragment()).clickedSettings(v);
	}

	/**
	 * Asks the service to disconnect, passing userDisconnected through with the request.
	 */
	public void disconnect(final boolean userDisconnected) {

		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		Bundle b = new Bundle();
		b.putString("cmd", "disconnect");
		b.putBoolean("userDisconnected", userDisconnected);
		gattServiceIntent.putExtras(b);
		gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName cn = startService(gattServiceIntent);
		Log.d(TAG, "disconnect request result=" + cn.toString());
	}

	/**
	 * Persists ble_disconnect_mode as true before stopping the service; init writes it back to
	 * false when the activity is next created.
	 */
	public void finishService() {

		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
				"ble_disconnect_mode", String.valueOf(true));

		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		Bundle b = new Bundle();
		b.putString("cmd", "finish");

		gattServiceIntent.putExtras(b);
		gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// stopService reports whether a running service matched and was stopped; the result is
		// only logged.
		boolean result = stopService(gattServiceIntent);
		Log.d(TAG, "finish request result=" + result);

	}

	/**
	 * Requests a connection to the given address; startService creates the service if it is not
	 * running, as after the restart broadcast.
	 */
	public void reconnectBleDevice(final String bleDeviceAddress) {
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		Bundle b = new Bundle();
		b.putString("cmd", "connect");
		b.putString("address", bleDeviceAddress);
		gattServiceIntent.putExtras(b);
		gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName cn = startService(gattServiceIntent);
		Log.d(TAG, "Connect result=" + cn.toString());
	}

	/**
	 * Read by onDestroy to decide whether to stop the service.
	 */
	protected boolean bStopService = true;

	/**
	 * Sends the synchistory command with b as its enable flag.
	 */
	public void syncHistoryDataManual(final boolean b) {

		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		Bundle b1 = new Bundle();
		b1.putString("cmd", "synchistory");

		b1.putBoolean("enable", b);
		gattServiceIntent.putExtras(b1);
		gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName cn = startService(gattServiceIntent);
		Log.d(TAG, "syncHistoryDataManual result=" + cn.toString());

	}

	/**
	 * Sends the scanLeDevice command with b as its enable flag.
	 */
	public void scanLeDevice(final boolean b) {
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		Bundle b1 = new Bundle();
		b1.putString("cmd", "scanLeDevice");

		b1.putBoolean("enable", b);
		gattServiceIntent.putExtras(b1);
		gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName cn = startService(gattServiceIntent);
		Log.d(TAG, "scanLeDevice result=" + cn.toString());

	}

	@Override
	protected void onPause() {
		// Silence is turned on before the activity leaves the foreground and off again in
		// onResume.
		enterSilenceMode(true);
		super.onPause();
	}

	/**
	 * The network call in logout blocks, so it runs on a new thread; each call starts another
	 * thread and overwrites logoutThread.
	 */
	public void startLogouThread() {
		logoutThread = new Thread(logoutRunnable);
		logoutThread.start();
	}

	/**
	 * Created with the activity, so Handler(Callback) binds to the looper of the thread that
	 * constructs it, the main thread, and handleMessage may touch the UI.
	 */
	Handler logoutHandler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			// UI界面的更新等相关操作
			String result = msg.getData().getString("result");
			Log.i(TAG, "logout result:" + result);

			try {
				// An empty result from a failed request makes this throw JSONException, which is
				// caught.
				JSONObject actionObj = new JSONObject(result);

				// error_code must be a string in the JSON; a numeric value makes the cast throw
				// ClassCastException, caught by the general catch.
				int errorCode = Integer.valueOf((String) actionObj
						.get("error_code"));
				Log.w(TAG, "ble logout result : " + errorCode);
				switch (errorCode) {
				case 40000:

					break;
				case 40001:
				case 40002:
					break;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {

				// Runs whether or not parsing worked, so local user data is cleared and the logout
				// broadcast sent once the request ends.
				resetLocalUserInfo();
				Intent intent = new Intent("RTCO.ACTION_APP_LOGOUT");
				sendBroadcast(intent);
			}

			return true;
		}

	});

	/**
	 * 子线程Runnable，用于做注销请求,并返回响应
	 */
	Runnable logoutRunnable = new Runnable() {
		public void run() {
			// do async action
			String result = logout();
			// 返回注销结果
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			logoutHandler.sendMessage(msg);
		}
	};

	/**
	 * Builds the logout JSON, posts it and returns the response body, or an empty string on any
	 * exception.
	 */
	private String logout() {
		String uri = "https://api.vendor.example/ronaldo-member";
		HttpPost httpPost = new HttpPost(uri);

		JSONObject jsonParam = new JSONObject();
		// 将注销数据设置到httpPost对象中
		try {
			jsonParam.put("action_cmd", "logout");
			// seq_id is the current time in milliseconds, as text.
			jsonParam.put("seq_id", String.valueOf(System.currentTimeMillis()));
			jsonParam.put("version", SysUtils.getApiVersion());

			JSONObject logoutBodyObj = new JSONObject();
			// tid comes from the running-data entry with the empty key, the same entry
			// resetLocalUserInfo deletes first.
			String tid = IBraceletplusSQLiteHelper.getRunningData(
					iBraceletplusHelper, "", "");
			logoutBodyObj.put("tid", tid);
			logoutBodyObj.put("vid", SysUtils.getVID());
			jsonParam.put("body", logoutBodyObj);
			Log.i(TAG, "updateUserInfo request:" + jsonParam.optString("action_cmd"));

			// The JSON text becomes the request body; no content type is set here.
			StringEntity se = new StringEntity(jsonParam.toString());
			httpPost.setEntity(se);

			// A new client is created for every call.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// 获取执行真确返回执行结果
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// 获取返回的内容
			return EntityUtils.toString(httpResponse.getEntity());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Maps each server error code to its localized text from resources.
	 */
	private void initErrorCodeMap() {
		errorCodeMap.put(40000, getResources().getString(R.string.error_40000));
		errorCodeMap.put(40001, getResources().getString(R.string.error_40001));
		errorCodeMap.put(40002, getResources().getString(R.string.error_40002));
		errorCodeMap.put(40003, getResources().getString(R.string.error_40003));
		errorCodeMap.put(41001, getResources().getString(R.string.error_41001));
		errorCodeMap.put(41002, getResources().getString(R.string.error_41002));
		errorCodeMap.put(41003, getResources().getString(R.string.error_41003));
		errorCodeMap.put(41004, getResources().getString(R.string.error_41004));
		errorCodeMap.put(41005, getResources().getString(R.string.error_41005));
		errorCodeMap.put(41006, getResources().getString(R.string.error_41006));
		errorCodeMap.put(41007, getResources().getString(R.string.error_41007));
		errorCodeMap.put(42001, getResources().getString(R.string.error_42001));
		errorCodeMap.put(42002, getResources().getString(R.string.error_42002));
		errorCodeMap.put(42003, getResources().getString(R.string.error_42003));
		errorCodeMap.put(42004, getResources().getString(R.string.error_42004));
		errorCodeMap.put(42005, getResources().getString(R.string.error_42005));
	}

	/**
	 * Falls back to the error_40001 text for any code not in the map.
	 */
	protected String getErrorCodeDesc(int error_code) {
		String desc = this.getResources().getString(R.string.error_40001);
		if (errorCodeMap.containsKey(error_code))
			desc = errorCodeMap.get(error_code);
		return desc;
	}

	/**
	 * Shows a dialog for 41004 and 42001 to 42005 and a toast for any other code; an open dialog
	 * is dismissed before a new one appears.
	 */
	protected void process_errorcode(int errorCode, JSONObject resultObj) {

		try {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// One inflated view per call serves as the body of whichever dialog is built.
			View outerView = inflater.inflate(R.layout.wheel_text_centered,
					null);
			TextView tvText = (TextView) outerView.findViewById(R.id.text);
			switch (errorCode) {
			case 41004:
				// When the view has no text id the text is skipped and the dialog still shows.
				if (tvText != null) {
					tvText.setText(getErrorCodeDesc(errorCode));
				}
				if (showingDialog != null) {
					showingDialog.dismiss();
					showingDialog = null;
				}
				// OK returns to the login screen; cancel only closes the dialog.
				showingDialog = new AlertDialog.Builder(this)
						.setView(outerView)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										backToLogin();
									}
								})
						.setNegativeButton(R.string.action_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {

									}
								}).show();
				break;
			case 42001:
				if (tvText != null) {
					tvText.setText(getErrorCodeDesc(errorCode));
				}
				if (showingDialog != null) {
					showingDialog.dismiss();
					showingDialog = null;
				}
				// For 42001 both buttons only close the dialog.
				showingDialog = new AlertDialog.Builder(this)
						.setView(outerView)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {

									}
								})
						.setNegativeButton(R.string.action_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {

									}
								}).show();
				break;
			case 42002:
				if (tvText != null) {
					tvText.setText(getErrorCodeDesc(errorCode));
				}
				if (showingDialog != null) {
					showingDialog.dismiss();
					showingDialog = null;
				}
				showingDialog = new AlertDialog.Builder(this)
						.setView(outerView)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										backToLogin();
									}
								})
						.setNegativeButton(R.string.action_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {

									}
								}).show();

				break;
			case 42003:
				if (tvText != null) {
					String strFinal = getErrorCodeDesc(errorCode);
					// The name is filled in only when body has a non-null bind_username; a missing
					// body throws JSONException before any dialog is built, so nothing is shown.
					if (!resultObj.getJSONObject("body").isNull("bind_username")) {
						String bind_username = (String) resultObj
								.getJSONObject("body").get("bind_username");
						// The name is URL-decoded, then a name longer than 6 characters keeps its
						// first and last 3: "abcdefghij" becomes "abc***hij"; 6 or fewer stay
						// whole.
						bind_username = Uri.decode(bind_username);
						int len = bind_username.length();
						if (len > 6) {
							String prefix = bind_username
									.substring(0, 3);
							String suffix = bind_username
									.substring(len - 3);
							bind_username = prefix + "***" + suffix;
						}
						// String.format places the name into the placeholder of the description
						// text.
						strFinal = String.format(strFinal, bind_username);
					}
					tvText.setText(strFinal);
				}
				if (showingDialog != null) {
					showingDialog.dismiss();
					showingDialog = null;
				}
				showingDialog = new AlertDialog.Builder(this)
						.setView(outerView)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										backToLogin();
									}
								})
						.setNegativeButton(R.string.action_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {

									}
								}).show();
				break;
			case 42004:
				if (tvText != null) {
					tvText.setText(getErrorCodeDesc(errorCode));
				}
				if (showingDialog != null) {
					showingDialog.dismiss();
					showingDialog = null;
				}
				// Uses the warning title, and both buttons only close the dialog.
				showingDialog = new AlertDialog.Builder(this)
						.setView(outerView)
						.setTitle(R.string.app_warning)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {

									}
								})
						.setNegativeButton(R.string.action_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {

									}
								}).show();
				break;
			case 42005:
				if (tvText != null) {
					String strFinal = getErrorCodeDesc(errorCode);
					// Same decoding, masking and formatting as for 42003.
					if (!resultObj.getJSONObject("body").isNull("bind_username")) {
						String bind_username = (String) resultObj
								.getJSONObject("body").get("bind_username");
						bind_username = Uri.decode(bind_username);
						int len = bind_username.length();
						if (len > 6) {
							String prefix = bind_username
									.substring(0, 3);
							String suffix = bind_username
									.substring(len - 3);
							bind_username = prefix + "***" + suffix;
						}
						strFinal = String.format(strFinal, bind_username);
					}
					tvText.setText(strFinal);
				}
				if (showingDialog != null) {
					showingDialog.dismiss();
					showingDialog = null;
				}
				showingDialog = new AlertDialog.Builder(this)
						.setView(outerView)
						.setTitle(R.string.app_info)
						.setPositiveButton(R.string.action_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										backToLogin();
									}
								})
						.setNegativeButton(R.string.action_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {

									}
								}).show();
				break;
			default:
				// Codes not listed above show their description as a short toast.
				Toast.makeText(this, getErrorCodeDesc(errorCode),
						Toast.LENGTH_SHORT).show();
				break;

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only when body has a non-null auth_flag; auth_flag must be an integer JSON value and
	 * error_code a numeric string.
	 */
	public void process_authflag(JSONObject resultObj) {

		try {
			if (!resultObj.getJSONObject("body").isNull("auth_flag")) {
				int auth_flag = (Integer) resultObj.getJSONObject("body").get(
						"auth_flag");
				int errorCode = Integer
						.valueOf((String) resultObj.get("error_code"));
				Log.w(TAG, "addUserInfo result : " + errorCode);
				switch (auth_flag) {

				// For 1 the service is told to disconnect and System.exit(0) then ends the
				// process.
				case 1:
					disconnect(true);
					System.exit(0);
					process_errorcode(errorCode, resultObj);
					break;
				// For 2 the band is disconnected and the error dialog or toast is shown.
				case 2:
					disconnect(true);
					process_errorcode(errorCode, resultObj);
					break;
				case 3:
					// For 3 history sync is switched off in the stored settings before the error
					// is shown.
					IBraceletplusSQLiteHelper.addRunningData(
							iBraceletplusHelper, "Enable_Sync_History_data",
							String.valueOf(false));
					process_errorcode(errorCode, resultObj);
					break;
				// Any other flag does nothing.
				default:
					break;

				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends the setpersonalinfo command to the service with no parameters.
	 */
	protected void setPersonalInfo() {

		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		Bundle b = new Bundle();
		b.putString("cmd", "setpersonalinfo");
		gattServiceIntent.putExtras(b);
		gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName cn = startService(gattServiceIntent);
		Log.d(TAG, "writeBleCmd result=" + cn.toString());

	}

}
