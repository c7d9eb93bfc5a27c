/*
 * Opens a GATT client for one band address, discovers the band service and enables notifications,
 * then sends the clock command before anything else; only its ack marks the link ready. GATT
 * callbacks are re-posted to one Handler, so link state and the command queue change only on the
 * service's main thread. Commands wait in a queue with one in flight; each is released by a
 * notification that starts with its opcode, or failed by a timeout. A failed command clears the
 * queue and ends the profile push and the history sync with error broadcasts. A lost link does the
 * same and, unless the user disconnected, schedules a reconnect.
 */
package com.lanratra.ibraceletplus.rtco;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanratra.ibraceletplus.rtco.utils.AlarmInfoItem;
import com.lanratra.ibraceletplus.rtco.utils.AlarmInfos;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Keeps the GATT link to the bound band and runs every band job the screens ask for with
 * startService and a "cmd" extra; results go back as the RTCO broadcasts.
 *
 * The band's profile: one service, the app writes commands to one characteristic and the band
 * answers by notification on the other. Every command is [cmd, len, params...] and the band
 * answers each one with a frame starting with the same cmd (an ack is [cmd, 01, status], 0 = ok).
 */
public class BluetoothLeService extends Service {
	private final static String TAG = "BluetoothLeService";

	/**
	 * The band service, its write and notify characteristics, and the standard client
	 * configuration descriptor that switches notifications on.
	 */
	public final static UUID
	UUID_BAND_SERVICE = UUID.fromString("5a4e0001-7c1d-4f4e-9b2a-6f1c2d3e4b50"),
	UUID_BAND_WRITE = UUID.fromString("5a4e0002-7c1d-4f4e-9b2a-6f1c2d3e4b50"),
	UUID_BAND_NOTIFY = UUID.fromString("5a4e0003-7c1d-4f4e-9b2a-6f1c2d3e4b50"),
	UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Opcodes: the first byte of every command and of the band's matching answer. The two history
	 * types tag the records carried in CMD_HISTORY_RECORD frames.
	 */
	public final static byte
	CMD_SET_TIME = (byte)0xA0,		// A0 06 t3 t2 t1 t0 z1 z0: epoch seconds, zone offset minutes
	CMD_SET_PROFILE = (byte)0xA1,	// A1 12 gender height weight stride yH yL month day unit s2 s1 s0 d1 d0 c1 c0 act sleep
	CMD_SET_ALARM = (byte)0xA2,		// A2 05 id enable hour minute weekly
	CMD_SET_IDLE = (byte)0xA3,		// A3 06 enable m1 m0 beginhour endhour weekly
	CMD_READ_HISTORY = (byte)0xA4,	// A4 08 from(4) to(4) epoch seconds -> A5 records, then A4 01 00
	CMD_HISTORY_RECORD = (byte)0xA5,// band: A5 07 type t3 t2 t1 t0 v1 v0, one 10-minute slot
	CMD_DEVICE_INFO = (byte)0xA6,	// A6 00 -> A6 11 battery fw[16]
	CMD_NOTICE = (byte)0xA7,		// A7 01 bits: BIT_OF_ALARM_CALL, BIT_OF_ALARM_SMS, 0 stops
	CMD_SHUTTER = (byte)0xA8,		// band: A8 00, the shutter key was pressed
	HISTORY_TYPE_STEP = 1,
	HISTORY_TYPE_SLEEP = 2;

	public IBraceletplusSQLiteHelper iBraceletplusHelper;

	private Handler mHandler = new Handler();
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mGatt;
	private BluetoothGattCharacteristic mWriteChar;
	private String mAddress;
	/**
	 * Set by a user-requested disconnect; it blocks automatic reconnects until the next connect.
	 */
	private boolean mUserDisconnected = false;
	/**
	 * True only after the clock command's ack. Until then, raw sends, device-info reads and phone
	 * notices are dropped, and a profile push is deferred.
	 */
	private boolean mReady = false;

	/**
	 * Commands waiting to be written. mPendingCmd is the one command written and awaiting its
	 * answer, or null when none is.
	 */
	private LinkedList<byte[]> mCmdQueue = new LinkedList<byte[]>();
	private byte[] mPendingCmd;

	private int mPersonalInfoCmds = -1;		// commands of a profile push still unanswered, -1 none
	/**
	 * A profile push asked for while the link was still coming up; it runs once the clock ack
	 * arrives.
	 */
	private boolean mPersonalInfoWaiting = false;
	/**
	 * Only a screen-requested device-info read broadcasts the firmware version; the read sent
	 * after connecting reports the battery only.
	 */
	private boolean mFwRequested = false;
	private boolean mSyncing = false;
	private boolean mCancelSync = false;
	/**
	 * The sync window in epoch milliseconds: the start of the whole sync, the start of the next
	 * chunk, and the end aligned to 10 minutes.
	 */
	private long mSyncStart, mSyncFrom, mSyncEnd;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null)
			mBluetoothAdapter = bluetoothManager.getAdapter();
		// Starts from disconnected, so any state stored by an earlier run is overwritten.
		setState(CommonAttributes.ble_disconnected);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("RTCO.NEWCALL_BROADCAST");
		intentFilter.addAction("RTCO.NEWSMS_BROADCAST");
		registerReceiver(phoneReceiver, intentFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle b = intent.getExtras();
		String cmd = b.getString("cmd");
		Log.d(TAG, "cmd=" + cmd);
		if ("connect".equals(cmd)) {
			connect(b.getString("address"));
		} else if ("disconnect".equals(cmd)) {
			disconnect(b.getBoolean("userDisconnected"));
		} else if ("send".equals(cmd)) {
			// Raw sends that arrive before the link is ready are dropped, not queued.
			if (mReady)
				sendCmd(b.getByteArray("params"));
		} else if ("scanLeDevice".equals(cmd)) {
			scanLeDevice(b.getBoolean("enable"));
		} else if ("setpersonalinfo".equals(cmd)) {
			setPersonalInfo();
		} else if ("synchistory".equals(cmd)) {
			syncHistory();
		} else if ("cancelsynchistory".equals(cmd)) {
			cancelSyncHistory();
		} else if ("readDeviceInfo".equals(cmd)) {
			if (mReady) {
				// Marks this read as screen-requested, so the reply also broadcasts the firmware
				// version.
				mFwRequested = true;
				sendCmd(new byte[] { CMD_DEVICE_INFO, 0 });
			}
		}
		// Not sticky: after killing the service, the system recreates it only if new start
		// requests are pending, so no restart delivers a null intent.
		return START_NOT_STICKY;
	}

	/**
	 * "finish" never arrives (it goes with stopService): ble_disconnect_mode true means the app is
	 * quitting and the band is told the link ends, otherwise the link just closes with the
	 * service.
	 */
	@Override
	public void onDestroy() {
		unregisterReceiver(phoneReceiver);
		scanLeDevice(false);
		if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "ble_disconnect_mode", String.valueOf(false)))
				&& mGatt != null)
			mGatt.disconnect();
		// closeGatt also cancels the timers and fails any running job before the final state is
		// written.
		closeGatt();
		// Drops pending retries and timeouts, so none fires after the service is gone.
		mHandler.removeCallbacksAndMessages(null);
		setState(CommonAttributes.ble_disconnected);
		super.onDestroy();
	}

	private void setState(int state) {
		// The state is stored as well as broadcast, so a screen that starts later can read the
		// current state from the running data.
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "cur_ble_state", String.valueOf(state));
		Intent intent = new Intent("RTCO.BLESTATECHANGED_BROADCAST");
		intent.putExtra("state", state);
		sendBroadcast(intent);
	}

	private void broadcast(String action) {
		sendBroadcast(new Intent(action));
	}

	// scan

	private ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// Every result is forwarded with its name, address and RSSI; no filtering by name or
			// service happens here.
			Intent intent = new Intent("RTCO.SCANDEVICEDATA_BROADCAST");
			intent.putExtra("device_name", result.getDevice().getName());
			intent.putExtra("device_mac_address", result.getDevice().getAddress());
			intent.putExtra("device_rssi", result.getRssi());
			sendBroadcast(intent);
		}
	};

	private void scanLeDevice(boolean enable) {
		// With Bluetooth off or unavailable there is no scanner, and the request is ignored.
		BluetoothLeScanner scanner = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeScanner() : null;
		if (scanner == null)
			return;
		if (enable)
			scanner.startScan(mScanCallback);
		else
			scanner.stopScan(mScanCallback);
	}

	// link

	private void connect(String address) {
		if (address == null || mBluetoothAdapter == null)
			return;
		// Any explicit connect re-enables automatic reconnects, even one that returns early below.
		mUserDisconnected = false;
		// A client for this same address already exists, whether connecting or connected, so it is
		// kept rather than reopened.
		if (address.equals(mAddress) && mGatt != null)
			return;
		// Closing first discards any client for another band and fails its jobs.
		closeGatt();
		mAddress = address;
		// A retry already scheduled would otherwise start a second attempt alongside this one.
		mHandler.removeCallbacks(reconnectRunnable);
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		setState(CommonAttributes.ble_connecting);
		// autoConnect is false, so this is a direct attempt, bounded by connectTimeoutRunnable.
		mGatt = device.connectGatt(this, false, mGattCallback);
		// A client that cannot be created is treated like a failed attempt, retry included.
		if (mGatt == null) {
			broadcast("com.example.bluetooth.le.ACTION_GATT_STACK_ERROR");
			connectFailed();
			return;
		}
		mHandler.postDelayed(connectTimeoutRunnable, CommonAttributes.connectBleDeviceTimeout);
	}

	private Runnable connectTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// No connected event arrived in time, so the client is dropped and the normal failure
			// path schedules a retry.
			closeGatt();
			connectFailed();
		}
	};

	private Runnable reconnectRunnable = new Runnable() {
		@Override
		public void run() {
			// Checked again when the retry runs, so a retry never undoes a user's disconnect.
			if (!mUserDisconnected)
				connect(mAddress);
		}
	};

	private void connectFailed() {
		setState(CommonAttributes.ble_connected_failed);
		broadcast("RTCO.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR");
		// Each failed attempt schedules another after the reconnect period, until a user
		// disconnect or a new connect cancels it.
		mHandler.postDelayed(reconnectRunnable, CommonAttributes.reconnectBleDevicePeriod);
	}

	private void disconnect(boolean userDisconnected) {
		// For a disconnect the user did not ask for, the address is kept and a reconnect is
		// scheduled. A failed discovery, or a device that is not a band, leads to a retry this
		// way.
		mUserDisconnected = userDisconnected;
		mHandler.removeCallbacks(reconnectRunnable);
		// The client is closed right after this call, so no disconnected callback is waited for;
		// the gatt != mGatt check drops a late one.
		if (mGatt != null)
			mGatt.disconnect();
		// The state is broadcast only when a client existed, so repeated disconnects stay quiet.
		if (closeGatt())
			setState(CommonAttributes.ble_disconnected);
		if (!userDisconnected && mAddress != null)
			mHandler.postDelayed(reconnectRunnable, CommonAttributes.reconnectBleDevicePeriod);
	}

	/** Drops the GATT client and fails whatever was running on it; false if there was none. */
	private boolean closeGatt() {
		mHandler.removeCallbacks(connectTimeoutRunnable);
		mHandler.removeCallbacks(cmdTimeoutRunnable);
		if (mGatt == null)
			return false;
		mGatt.close();
		mGatt = null;
		mWriteChar = null;
		mReady = false;
		// Runs after mReady is cleared, so an aborted sync does not report the connected-completed
		// state; the caller sets the state instead.
		failJobs();
		return true;
	}

	/**
	 * Handles a disconnect reported by the stack: the client is released and, unless the user
	 * asked for the disconnect, a reconnect is scheduled.
	 */
	private void onLinkLost() {
		closeGatt();
		setState(CommonAttributes.ble_disconnected);
		if (!mUserDisconnected)
			mHandler.postDelayed(reconnectRunnable, CommonAttributes.reconnectBleDevicePeriod);
	}

	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
			// GATT callbacks arrive on a binder thread. Posting moves the work onto the Handler's
			// thread, and the gatt check drops events from a client already closed or replaced.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt != mGatt)
						return;
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						mHandler.removeCallbacks(connectTimeoutRunnable);
						setState(CommonAttributes.ble_connected);
						// If service discovery cannot even start, the link is dropped and retried.
						if (!gatt.discoverServices())
							disconnect(false);
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						onLinkLost();
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt != mGatt)
						return;
					BluetoothGattService service = gatt.getService(UUID_BAND_SERVICE);
					BluetoothGattCharacteristic notifyChar = service != null ? service.getCharacteristic(UUID_BAND_NOTIFY) : null;
					mWriteChar = service != null ? service.getCharacteristic(UUID_BAND_WRITE) : null;
					BluetoothGattDescriptor cccd = notifyChar != null ? notifyChar.getDescriptor(UUID_CCCD) : null;
					// Both characteristics and the descriptor must exist, and notifications must
					// be enabled locally; otherwise the device is not treated as a band.
					if (mWriteChar == null || cccd == null || !gatt.setCharacteristicNotification(notifyChar, true)) {
						Log.e(TAG, "not a band: " + mAddress);
						disconnect(false);
						return;
					}
					cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					// Writing the descriptor turns notifications on at the band, and its
					// completion in onDescriptorWrite starts the command traffic.
					gatt.writeDescriptor(cccd);
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt != mGatt)
						return;
					// the band's clock first; its ack completes the connection
					long now = System.currentTimeMillis();
					// The zone offset in minutes includes any daylight saving now in force: UTC+8
					// gives 480, sent as 0x01 0xE0.
					int zone = TimeZone.getDefault().getOffset(now) / 60000;
					byte[] cmd = new byte[] { CMD_SET_TIME, 6, 0, 0, 0, 0, (byte) (zone >> 8), (byte) zone };
					putInt(cmd, 2, (int) (now / 1000));
					// addFirst puts the clock command ahead of anything already queued, so its ack
					// is the first reply and sets mReady.
					mCmdQueue.addFirst(cmd);
					nextCmd();
				}
			});
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
			// Successful writes are ignored here, because completion is judged by the band's
			// answer and not by the write callback.
			if (status == BluetoothGatt.GATT_SUCCESS)
				return;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt == mGatt)
						cmdFailed();
				}
			});
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// The value is copied on the callback thread, so the posted work uses this
			// notification's bytes even if the characteristic's value changes meanwhile.
			final byte[] data = characteristic.getValue().clone();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt == mGatt)
						onBandData(data);
				}
			});
		}
	};

	// commands

	private void sendCmd(byte[] cmd) {
		mCmdQueue.add(cmd);
		nextCmd();
	}

	private void nextCmd() {
		// Only one command is in flight at a time. Nothing is written while there is no write
		// characteristic, so commands stay queued until discovery finishes.
		if (mPendingCmd != null || mCmdQueue.isEmpty() || mWriteChar == null)
			return;
		mPendingCmd = mCmdQueue.poll();
		mWriteChar.setValue(mPendingCmd);
		// A write the stack refuses to start counts as a failed command and ends every job.
		if (!mGatt.writeCharacteristic(mWriteChar)) {
			cmdFailed();
			return;
		}
		// History reads get the longer timeout, because the band streams its records before the
		// ack; every other command gets the normal timeout.
		mHandler.postDelayed(cmdTimeoutRunnable, mPendingCmd[0] == CMD_READ_HISTORY ?
				CommonAttributes.detectBleSyncHistoryCmdTimeout : CommonAttributes.detectBleCmdTimeout);
	}

	private Runnable cmdTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// No matching answer arrived in time: the timeout is reported and everything queued is
			// dropped.
			broadcast("RTCO.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT");
			cmdFailed();
		}
	};

	/** A write or its answer failed: state 5 is told (not kept) and the jobs on the way end. */
	private void cmdFailed() {
		Intent intent = new Intent("RTCO.BLESTATECHANGED_BROADCAST");
		intent.putExtra("state", CommonAttributes.ble_send_data_failed);
		sendBroadcast(intent);
		failJobs();
	}

	/**
	 * Clears the queue and the in-flight command, and ends each running job with its own error
	 * broadcast; jobs that are not running stay quiet.
	 */
	private void failJobs() {
		mHandler.removeCallbacks(cmdTimeoutRunnable);
		mCmdQueue.clear();
		mPendingCmd = null;
		mFwRequested = false;
		// A push already sent and a push still waiting for the link both count as running.
		if (mPersonalInfoCmds >= 0 || mPersonalInfoWaiting) {
			mPersonalInfoCmds = -1;
			mPersonalInfoWaiting = false;
			broadcast("RTCO.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR");
		}
		if (mSyncing) {
			mSyncing = false;
			// While the link is up, the state goes back from syncing to connected-completed.
			if (mReady)
				setState(CommonAttributes.ble_connected_completed);
			broadcast("RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_ERROR");
		}
	}

	private void onBandData(byte[] data) {
		// Frames shorter than opcode plus length carry nothing usable and are ignored.
		if (data.length < 2)
			return;
		// History records are unsolicited: they are stored only during a sync and never complete
		// the pending command.
		if (data[0] == CMD_HISTORY_RECORD) {
			if (mSyncing && data.length >= 9)
				saveHistoryRecord(data[2], getInt(data, 3), ((data[7] & 0xff) << 8) | (data[8] & 0xff));
			return;
		}
		if (data[0] == CMD_SHUTTER) {
			broadcast("RTCO.TAKE_PICTURE");
			return;
		}
		// Any other frame must answer the in-flight command by its opcode; otherwise it is
		// ignored.
		if (mPendingCmd == null || data[0] != mPendingCmd[0])
			return;
		mHandler.removeCallbacks(cmdTimeoutRunnable);
		byte[] cmd = mPendingCmd;
		mPendingCmd = null;
		// Acks carry a status in byte 2, and a non-zero status ends all jobs. The device-info
		// reply is exempt because its byte 2 is the battery level.
		if (data[0] != CMD_DEVICE_INFO && data.length > 2 && data[2] != 0) {
			cmdFailed();
			return;
		}
		// onReply may queue follow-up commands itself; nextCmd then sends whatever is at the head
		// of the queue.
		onReply(cmd, data);
		nextCmd();
	}

	private void onReply(byte[] cmd, byte[] data) {
		switch (cmd[0]) {
		case CMD_SET_TIME:
			// Only the first clock ack after connecting completes the link. It then triggers a
			// device-info read and runs any deferred profile push.
			if (!mReady) {
				mReady = true;
				setState(CommonAttributes.ble_connected_completed);
				sendCmd(new byte[] { CMD_DEVICE_INFO, 0 });
				if (mPersonalInfoWaiting)
					setPersonalInfo();
			}
			break;
		case CMD_DEVICE_INFO:
			// A reply shorter than battery plus 16 firmware bytes is skipped entirely.
			if (data.length < 19)
				break;
			// The battery level is byte 2 read unsigned, from 0 to 255.
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "temp_battery_value", String.valueOf(data[2] & 0xff));
			broadcast(CommonAttributes.ACTION_NOTIFY_BATTERY_DATA);
			if (mFwRequested) {
				mFwRequested = false;
				StringBuilder fwVer = new StringBuilder();
				for (int i = 3; i < 19; i++)
					fwVer.append(String.format("%02X ", data[i]));
				Intent intent = new Intent("RTCO.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
				intent.putExtra("fwVer", fwVer.toString().trim());
				intent.putExtra("special", fwVer.toString().trim().equals(CommonAttributes.SPECIAL_FW_CODE) ? 1 : 0);
				sendBroadcast(intent);
			}
			break;
		case CMD_SET_PROFILE:
		case CMD_SET_ALARM:
		case CMD_SET_IDLE:
			// Acks of these commands count only toward a profile push; outside one they change
			// nothing here.
			if (mPersonalInfoCmds < 0)
				break;
			if (cmd[0] == CMD_SET_ALARM)
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "sync_alarm_state" + cmd[2], String.valueOf(false));
			// Success is broadcast when the last of the six commands (profile, four alarms, idle
			// reminder) is acked.
			if (--mPersonalInfoCmds == 0) {
				mPersonalInfoCmds = -1;
				broadcast("RTCO.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS");
			}
			break;
		case CMD_READ_HISTORY:
			if (mSyncing)
				onHistoryChunkRead(getInt(cmd, 6) * 1000L);
			break;
		}
	}

	// phone notices

	private BroadcastReceiver phoneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Notices go only over a ready link; otherwise the event is dropped.
			if (!mReady)
				return;
			byte bits;
			if (intent.getAction().equals("RTCO.NEWCALL_BROADCAST")) {
				if (!Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_New_Call", String.valueOf(true))))
					return;
				// Only a ringing state raises the call bit. Any other call state sends 0, which
				// stops the notice.
				bits = intent.getIntExtra("state", 0) == TelephonyManager.CALL_STATE_RINGING ? CommonAttributes.BIT_OF_ALARM_CALL : 0;
			} else {
				if (!Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_New_Sms", String.valueOf(true))))
					return;
				bits = CommonAttributes.BIT_OF_ALARM_SMS;
			}
			// The notice goes through the queue, so it waits behind any command in flight.
			sendCmd(new byte[] { CMD_NOTICE, 1, bits });
		}
	};

	// personal info: profile, alarms and idle reminder

	private void setPersonalInfo() {
		// A push already under way is not restarted.
		if (mPersonalInfoCmds >= 0)
			return;
		if (!mReady) {
			// a link on its way takes the push once it is ready
			mPersonalInfoWaiting = mGatt != null;
			// With no link at all, the push fails at once.
			if (!mPersonalInfoWaiting)
				broadcast("RTCO.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR");
			return;
		}
		mPersonalInfoWaiting = false;

		byte[] profile = new byte[20];
		profile[0] = CMD_SET_PROFILE;
		profile[1] = 18;
		// Each field falls back to its default when the stored value is missing or not a number.
		profile[2] = (byte) getRunningInt("Gender", 1);
		profile[3] = (byte) getRunningInt("Height", 172);
		profile[4] = (byte) getRunningInt("Weight", 60);
		profile[5] = (byte) getRunningInt("StepStride", 45);
		// The birthday is stored as year-month-day, and parsing stops at the first bad or missing
		// part. For example, "1990-05" sets year 1990 and month 5 but keeps day 1.
		String[] birthday = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01").split("-");
		int year = 1980, month = 1, day = 1;
		try {
			year = Integer.valueOf(birthday[0]);
			month = Integer.valueOf(birthday[1]);
			day = Integer.valueOf(birthday[2]);
		} catch (Exception e) {
			Log.w(TAG, "bad birthday");
		}
		// The year goes big-endian in two bytes: 1980 is 0x07BC.
		profile[6] = (byte) (year >> 8);
		profile[7] = (byte) year;
		profile[8] = (byte) month;
		profile[9] = (byte) day;
		profile[10] = (byte) getRunningInt("DistanceUnit", 0);
		int goalStep = getRunningInt("goal_step", CommonAttributes.goal_step_default);
		// The step goal takes three big-endian bytes, so goals up to 16,777,215 fit; the distance
		// and calorie goals take two bytes each.
		profile[11] = (byte) (goalStep >> 16);
		profile[12] = (byte) (goalStep >> 8);
		profile[13] = (byte) goalStep;
		int goalDistance = getRunningInt("goal_distance", CommonAttributes.goal_distance_default);
		profile[14] = (byte) (goalDistance >> 8);
		profile[15] = (byte) goalDistance;
		int goalCalorie = getRunningInt("goal_calorie", CommonAttributes.goal_calorie_default);
		profile[16] = (byte) (goalCalorie >> 8);
		profile[17] = (byte) goalCalorie;
		profile[18] = (byte) getRunningInt("goal_activity_time", CommonAttributes.goal_activitytime_default);
		profile[19] = (byte) getRunningInt("goal_sleep", CommonAttributes.goal_sleep_default);
		// Replies are handled on this same thread only after this method returns. The count is
		// therefore complete at 6 before the first ack decrements it.
		mPersonalInfoCmds = 0;
		sendCmd(profile);
		mPersonalInfoCmds++;

		// the four alarm slots the alarm screen offers; a slot with no alarm is cleared on the band
		String uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		// Alarms are looked up by this band's address without colons (AA:BB:CC:DD:EE:FF becomes
		// AABBCCDDEEFF) and by the stored user id.
		AlarmInfos infos = IBraceletplusSQLiteHelper.getAlarmInfo(iBraceletplusHelper, CommonAttributes.alarm_type_simple, mAddress.replaceAll(":", ""), uid, "");
		// All four slots are always sent; a slot with no stored alarm goes as all zeros after its
		// id.
		for (long id = 0; id < 4; id++) {
			AlarmInfoItem item = infos.getAllItem().get(id);
			byte[] alarm = new byte[] { CMD_SET_ALARM, 5, (byte) id, 0, 0, 0, 0 };
			if (item != null) {
				alarm[3] = (byte) item.getEnable();
				alarm[4] = (byte) item.getHour();
				alarm[5] = (byte) item.getMinute();
				alarm[6] = (byte) item.getWeekly();
			}
			sendCmd(alarm);
			mPersonalInfoCmds++;
		}

		// The idle minutes go as two big-endian bytes; the flag, the hours and the weekly value
		// follow, each from the running data or its default.
		int minutes = getRunningInt("Enable_Alarm_Idle_Minutes", 90);
		sendCmd(new byte[] { CMD_SET_IDLE, 6,
				(byte) (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_Idle", "false")) ? 1 : 0),
				(byte) (minutes >> 8), (byte) minutes,
				(byte) getRunningInt("Enable_Alarm_Idle_Begin_Hour", 8),
				(byte) getRunningInt("Enable_Alarm_Idle_End_Hour", 18),
				(byte) getRunningInt("Enable_Alarm_Idle_Period", 127) });
		mPersonalInfoCmds++;
	}

	private int getRunningInt(String key, int def) {
		try {
			// The value is parsed as a float first, so a stored 172.5 is accepted and truncated to
			// 172; non-numeric text gives the default.
			return (int) Float.parseFloat(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, key, String.valueOf(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	// history: read in windows of MAX_SYNC_HISTORY_DATA_HOUR from the last read time up to the last whole 10 minutes

	private void syncHistory() {
		// One sync at a time: a second request while syncing is ignored without any broadcast.
		if (mSyncing)
			return;
		// A link that is not ready, or history sync turned off in the settings, fails at once.
		if (!mReady || !Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Sync_History_data", String.valueOf(true)))) {
			broadcast("RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_ERROR");
			return;
		}
		long lastRead = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Last_Read_Band_Data_Time", String.valueOf(0)));
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		// as SyncDataActivity shows it: older than a week starts six days ago at midnight
		if ((now - lastRead) / (3600 * 1000l) > 7 * 24) {
			c.add(Calendar.DAY_OF_MONTH, -6);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			lastRead = c.getTimeInMillis();
		}
		mSyncStart = mSyncFrom = lastRead;
		// The end is rounded down to a 10-minute boundary of epoch time, so 14:37:20 UTC becomes
		// 14:30:00 and only finished slots are requested.
		mSyncEnd = now - now % (10 * 60 * 1000);
		mSyncing = true;
		mCancelSync = false;
		setState(CommonAttributes.ble_sync_processing);
		readHistoryChunk();
	}

	private void readHistoryChunk() {
		// Each chunk covers at most MAX_SYNC_HISTORY_DATA_HOUR hours and never goes past the end.
		long to = Math.min(mSyncFrom + CommonAttributes.MAX_SYNC_HISTORY_DATA_HOUR * 3600 * 1000l, mSyncEnd);
		byte[] cmd = new byte[10];
		cmd[0] = CMD_READ_HISTORY;
		cmd[1] = 8;
		// Both times go as epoch seconds, big-endian, in bytes 2 to 5 and 6 to 9.
		putInt(cmd, 2, (int) (mSyncFrom / 1000));
		putInt(cmd, 6, (int) (to / 1000));
		sendCmd(cmd);
	}

	private void onHistoryChunkRead(long to) {
		mSyncFrom = to;
		// The chunk end is saved after each ack, so an interrupted sync resumes from the last
		// completed chunk.
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Last_Read_Band_Data_Time", String.valueOf(to));
		syncProgress(to);
		// A cancel takes effect only here, between chunks, after the current chunk has been saved.
		if (mCancelSync) {
			endSync();
			broadcast("RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL");
		} else if (to >= mSyncEnd) {
			endSync();
			broadcast("RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH");
		} else {
			readHistoryChunk();
		}
	}

	private void endSync() {
		mSyncing = false;
		setState(CommonAttributes.ble_connected_completed);
	}

	private void saveHistoryRecord(int type, long seconds, int value) {
		long time = seconds * 1000L;
		// Records are stored with a timestamp string in the device's default zone.
		String adddate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
		// Steps also get distance and calories computed from the count, and sleep stores only the
		// value. Other types are not stored but still advance the progress.
		if (type == HISTORY_TYPE_STEP)
			IBraceletplusSQLiteHelper.insertSportHistoryData(iBraceletplusHelper, CommonAttributes.history_date_daily, value,
					BleFragmentActivity.calcDistance(value), BleFragmentActivity.calcCalorie(value), adddate);
		else if (type == HISTORY_TYPE_SLEEP)
			IBraceletplusSQLiteHelper.insertSportHistoryData(iBraceletplusHelper, CommonAttributes.history_date_sleep, value, 0, 0, adddate);
		syncProgress(time);
	}

	private void syncProgress(long time) {
		Intent intent = new Intent("RTCO.ACTION_NOTIFY_BLE_SYNC_DATETIME");
		intent.putExtra("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time)));
		intent.putExtra("startdatetime", mSyncStart);
		// The total sync span in hours, rounded up: 25 h 10 min gives 26.
		intent.putExtra("expiredhour", (mSyncEnd - mSyncStart + 3600 * 1000l - 1) / (3600 * 1000l));
		sendBroadcast(intent);
	}

	/** Stops after the window being read; with no sync running the cancel is confirmed at once. */
	private void cancelSyncHistory() {
		broadcast("RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_CANCELING");
		if (mSyncing)
			mCancelSync = true;
		else
			broadcast("RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL");
	}

	/**
	 * Writes v big-endian into four bytes at off: 0x12345678 becomes 12 34 56 78.
	 */
	private static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	private static long getInt(byte[] b, int off) {
		// Reads four big-endian bytes as unsigned, so FF FF FF FF gives 4294967295 rather than -1.
		return (((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff)) & 0xffffffffL;
	}
}
