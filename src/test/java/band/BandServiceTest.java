package band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lanratra.ibraceletplus.rtco.BluetoothLeService;
import com.lanratra.ibraceletplus.rtco.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rtco.R;
import com.lanratra.ibraceletplus.rtco.SyncDataActivity;
import com.lanratra.ibraceletplus.rtco.theme.premier.SetPersonalInfoActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BandServiceTest {
	private static final String ADDRESS = "C0:FF:EE:00:00:01";
	private Application app;
	private IBraceletplusSQLiteHelper db;
	private FakeBand band;
	private ServiceRunner runner = new ServiceRunner();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 7);
		IBraceletplusSQLiteHelper.addRunningData(db, "userid", "u1");
		band = FakeBand.install(app, "prime", ADDRESS);
	}

	private void cmd(String cmd, Bundle extras) {
		Intent intent = new Intent(app, BluetoothLeService.class);
		Bundle b = extras != null ? extras : new Bundle();
		b.putString("cmd", cmd);
		intent.putExtras(b);
		app.startService(intent);
		runner.run();
	}

	private void connect() {
		Bundle b = new Bundle();
		b.putString("address", ADDRESS);
		cmd("connect", b);
		assertTrue(band.isConnected());
		assertEquals("3", IBraceletplusSQLiteHelper.getRunningData(db, "cur_ble_state", ""));
	}

	private boolean sent(String action) {
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction()))
				return true;
		return false;
	}

	@Test
	public void scanConnectSync() {
		Bundle b = new Bundle();
		b.putBoolean("enable", true);
		cmd("scanLeDevice", b);
		Intent found = null;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (i.getAction().equals("RTCO.SCANDEVICEDATA_BROADCAST"))
				found = i;
		assertNotNull(found);
		assertEquals("prime", found.getStringExtra("device_name"));
		assertEquals(ADDRESS, found.getStringExtra("device_mac_address"));

		connect();
		assertEquals("80", IBraceletplusSQLiteHelper.getRunningData(db, "temp_battery_value", ""));

		long now = System.currentTimeMillis();
		long slot = now - now % 600000 - 2 * 3600000L;
		band.addSteps(slot, 120);
		band.addSteps(slot + 600000, 300);
		band.addSleep(slot - 3 * 3600000L, 5);
		band.addSleep(slot - 3 * 3600000L + 600000, 25);
		b = new Bundle();
		b.putBoolean("enable", true);
		cmd("synchistory", b);
		assertTrue(sent("RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH"));
		assertEquals(2, IBraceletplusSQLiteHelper.getSportHistory(db, "sport_history", 1, "0", "9").getAlHistoryItem().size());
		assertEquals(2, IBraceletplusSQLiteHelper.getSportHistory(db, "sport_history", 1024, "0", "9").getAlHistoryItem().size());
		assertEquals(1, IBraceletplusSQLiteHelper.getSportHistory(db, "sport_history_statistic_day", 1, "0", "9").getAlHistoryItem().size() > 0 ? 1 : 0);
		assertTrue(Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(db, "Last_Read_Band_Data_Time", "0")) > slot);
	}

	@Test
	public void cancelStopsSync() {
		connect();
		Bundle b = new Bundle();
		b.putBoolean("enable", true);
		Intent intent = new Intent(app, BluetoothLeService.class);
		b.putString("cmd", "synchistory");
		intent.putExtras(b);
		app.startService(intent);
		Intent cancel = new Intent(app, BluetoothLeService.class);
		cancel.putExtra("cmd", "cancelsynchistory");
		app.startService(cancel);
		runner.run();
		assertTrue(sent("RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL"));
		assertFalse(sent("RTCO.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH"));
		int reads = 0;
		for (byte[] w : band.getWritten())
			if (w[0] == BluetoothLeService.CMD_READ_HISTORY)
				reads++;
		assertEquals(1, reads);
	}

	@Test
	public void personalInfoFindBandShutterNotices() {
		connect();
		IBraceletplusSQLiteHelper.addRunningData(db, "Height", "180");
		IBraceletplusSQLiteHelper.insertSimpleAlarmData(db, 1, 1, "a", 7, 30, 0, 0, 0x3e, 1, ADDRESS.replaceAll(":", ""), "u1");
		IBraceletplusSQLiteHelper.addRunningData(db, "sync_alarm_state1", "true");
		cmd("setpersonalinfo", null);
		assertTrue(sent("RTCO.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS"));
		assertEquals(180, band.lastCommand(BluetoothLeService.CMD_SET_PROFILE)[3] & 0xff);
		assertEquals("false", IBraceletplusSQLiteHelper.getRunningData(db, "sync_alarm_state1", ""));

		Bundle b = new Bundle();
		b.putByteArray("params", new byte[] { (byte) 0xF3, 1, 1, 1 });
		cmd("send", b);
		assertTrue(band.isBuzzing());

		band.pressShutter();
		runner.run();
		assertTrue(sent("RTCO.TAKE_PICTURE"));

		Intent call = new Intent("RTCO.NEWCALL_BROADCAST");
		call.putExtra("state", 1);
		call.putExtra("number", "123");
		app.sendBroadcast(call);
		runner.run();
		assertEquals(0x80, band.getNotice());

		b = new Bundle();
		cmd("readDeviceInfo", b);
		Intent fw = null;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (i.getAction().equals("RTCO.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION"))
				fw = i;
		assertEquals("48 53 4B 5F 45 30 36 2B 56 30 30 37 00 00 00 00", fw.getStringExtra("fwVer"));
	}

	@Test
	public void lostBandReconnectsUserDisconnectDoesNot() {
		connect();
		band.setInRange(false);
		runner.run();
		assertEquals("0", IBraceletplusSQLiteHelper.getRunningData(db, "cur_ble_state", ""));
		band.setInRange(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		runner.run();
		assertTrue(band.isConnected());

		Bundle b = new Bundle();
		b.putBoolean("userDisconnected", true);
		cmd("disconnect", b);
		assertFalse(band.isConnected());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		runner.run();
		assertFalse(band.isConnected());
		assertEquals("0", IBraceletplusSQLiteHelper.getRunningData(db, "cur_ble_state", ""));
	}

	@Test
	public void syncScreenShowsFinishAndCancel() {
		connect();
		band.addSteps(System.currentTimeMillis() - 3600000L * 5, 500);
		SyncDataActivity screen = Robolectric.buildActivity(SyncDataActivity.class).setup().get();
		Bundle b = new Bundle();
		b.putBoolean("enable", true);
		cmd("synchistory", b);
		assertEquals(app.getString(R.string.app_history_data_reach_newest),
				((TextView) screen.findViewById(R.id.tvState)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.llClose).getVisibility());

		IBraceletplusSQLiteHelper.addRunningData(db, "Last_Read_Band_Data_Time", "0");
		screen = Robolectric.buildActivity(SyncDataActivity.class).setup().get();
		Intent intent = new Intent(app, BluetoothLeService.class);
		intent.putExtra("cmd", "synchistory");
		intent.putExtra("enable", true);
		app.startService(intent);
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		runner.run();
		assertEquals(app.getString(R.string.app_history_data_canceled),
				((TextView) screen.findViewById(R.id.tvState)).getText().toString());
	}

	@Test
	public void profileScreenShowsSuccess() {
		connect();
		SetPersonalInfoActivity screen = Robolectric.buildActivity(SetPersonalInfoActivity.class).setup().get();
		runner.run();
		assertEquals(app.getString(R.string.app_set_personal_info_suceess),
				((TextView) screen.findViewById(R.id.tvState)).getText().toString());
		band.setInRange(false);
		runner.run();
		screen = Robolectric.buildActivity(SetPersonalInfoActivity.class).setup().get();
		runner.run();
		assertEquals(app.getString(R.string.app_set_personal_info_error),
				((TextView) screen.findViewById(R.id.tvState)).getText().toString());
	}

	@Test
	public void callAndSmsReachTheBand() {
		connect();
		android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING, "5551234");
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		runner.run();
		assertEquals(0x80, band.getNotice());
		shadowOf(tm).setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE, "");
		runner.run();
		assertEquals(0, band.getNotice());
		app.sendBroadcast(new Intent("RTCO.NEWSMS_BROADCAST"));
		runner.run();
		assertEquals(0x40, band.getNotice());
		IBraceletplusSQLiteHelper.addRunningData(db, "Enable_New_Call", "false");
		app.sendBroadcast(new Intent("RTCO.NEWCALL_BROADCAST").putExtra("state", 1));
		runner.run();
		assertEquals(0x40, band.getNotice());
	}
}
