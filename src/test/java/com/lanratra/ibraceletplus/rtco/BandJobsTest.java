/*
 * Checks the app's band jobs end to end against a FakeBand bound to an account made for each test:
 * the profile write, the history sync and its cancel, call and SMS notices, and reconnecting after
 * the link drops. Each test builds an activity or sends a broadcast, then calls runner.run()
 * before asserting. That call lets the service's work and the band's replies finish. Results are
 * read from three places: the screen's texts, the commands the band recorded, and the running data
 * and history that the SQLite helper stores.
 */
package com.lanratra.ibraceletplus.rtco;

import static com.lanratra.ibraceletplus.rtco.JobTestSupport.openRow;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.signedIn;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.lanratra.ibraceletplus.rtco.theme.premier.PremierMainActivity;
import com.lanratra.ibraceletplus.rtco.theme.premier.PremierSettingUserInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.time.Duration;

import band.FakeBand;
import band.ServiceRunner;

/**
 * The band's jobs on a bound band: write the profile, sync the history, an incoming call or SMS
 * reaching the band; and the link rules they rest on. Finding, binding and buzzing the band from
 * the wizard are WizardJobsTest's, the shutter MainScreenJobsTest's.
 */
@RunWith(HostTestRunner.class)
public class BandJobsTest {
	/**
	 * Shared by every instance. JUnit makes a new instance for each test, so each instance bumps
	 * it once. uid is declared before address, so both read the same count: the third instance
	 * gets "band-3" and an address ending ":03". With 10 the suffix is hex, "0A".
	 */
	private static int accounts = 0;
	// each test's own account and band, as the member service keeps them all
	private final String uid = "band-" + (++accounts);
	private final String address = String.format("C0:FF:EE:0A:00:%02X", accounts);
	private Application app;
	private IBraceletplusSQLiteHelper db;
	private FakeBand band;
	private ServiceRunner runner = new ServiceRunner();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Opened on "ibraceletplus.db" at version 7. The test seeds and reads running data and
		// history through it while the activities run.
		db = new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 7);
		// Signs in and binds this test's band, and returns the FakeBand whose commands and notice
		// state the asserts inspect.
		band = signedIn(uid + "@example.com", uid, address);
	}

	@Test
	public void writeProfileToBand() throws Exception {
		IBraceletplusSQLiteHelper.addRunningData(db, "Height", "180");
		// The alarm row carries the band address with its colons stripped, "C0FFEE0A00xx", next to
		// the uid.
		IBraceletplusSQLiteHelper.insertSimpleAlarmData(db, 1, 1, "a", 7, 30, 0, 0, 0x3e, 1, address.replaceAll(":", ""), uid);
		IBraceletplusSQLiteHelper.addRunningData(db, "sync_alarm_state1", "true");
		Activity profile = Robolectric.buildActivity(PremierSettingUserInfoActivity.class).setup().get();
		// Lets the service connect to the band before the write is started.
		runner.run();

		profile.findViewById(R.id.llDownloadPersonalInfo).performClick();
		Activity writing = JobTestSupport.next(profile);
		assertEquals(app.getString(R.string.app_set_personal_info_starting), text(writing, R.id.tvState));
		runner.run();
		assertEquals(app.getString(R.string.app_set_personal_info_suceess), text(writing, R.id.tvState));
		assertEquals(View.VISIBLE, writing.findViewById(R.id.llClose).getVisibility());
		// Byte 3 of the last profile command holds the height. It is masked because Java bytes are
		// signed: 180 is stored as -76, and & 0xff gives 180 back.
		assertEquals(180, band.lastCommand(BluetoothLeService.CMD_SET_PROFILE)[3] & 0xff);
		// The "true" set above is turned back to "false" by a successful write.
		assertEquals("false", IBraceletplusSQLiteHelper.getRunningData(db, "sync_alarm_state1", ""));

		// With the band out of range, run() lets the link drop first, so the second write ends in
		// the error state, not success.
		band.setInRange(false);
		runner.run();
		profile.findViewById(R.id.llDownloadPersonalInfo).performClick();
		writing = JobTestSupport.next(profile);
		runner.run();
		assertEquals(app.getString(R.string.app_set_personal_info_error), text(writing, R.id.tvState));
		assertEquals(View.VISIBLE, writing.findViewById(R.id.llClose).getVisibility());
	}

	@Test
	public void syncHistoryFromMainScreen() throws Exception {
		long now = System.currentTimeMillis();
		// Rounds now down to a 10-minute slot and goes back two hours. For example, 12:34:56
		// becomes 12:30:00 and then 10:30:00.
		long slot = now - now % 600000 - 2 * 3600000L;
		band.addSteps(slot, 120);
		band.addSteps(slot + 600000, 300);
		// The sleep records start three hours before the first step slot, one slot apart.
		band.addSleep(slot - 3 * 3600000L, 5);
		band.addSleep(slot - 3 * 3600000L + 600000, 25);

		Activity sync = openRow(main(), 0);
		runner.run();
		assertEquals(app.getString(R.string.app_history_data_reach_newest), text(sync, R.id.tvState));
		assertEquals(View.VISIBLE, sync.findViewById(R.id.llClose).getVisibility());
		// Only a floor is checked, not an exact progress value.
		assertTrue(((ProgressBar) sync.findViewById(R.id.pbSyncState)).getProgress() >= 95);
		// Type 1 holds step rows and type 1024 holds sleep rows. Each of the two records the band
		// gave becomes one row.
		assertEquals(2, IBraceletplusSQLiteHelper.getSportHistory(db, "sport_history", 1, "0", "9").getAlHistoryItem().size());
		assertEquals(2, IBraceletplusSQLiteHelper.getSportHistory(db, "sport_history", 1024, "0", "9").getAlHistoryItem().size());
		// The stored read time must lie past the oldest step slot, so the sync moved it forward.
		assertTrue(Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(db, "Last_Read_Band_Data_Time", "0")) > slot);
	}

	@Test
	public void backCancelsSync() throws Exception {
		Activity sync = openRow(main(), 0);
		// Back is pressed before run(), so the sync stops after its first read. The band therefore
		// sees exactly one CMD_READ_HISTORY.
		sync.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		runner.run();
		assertEquals(app.getString(R.string.app_history_data_canceled), text(sync, R.id.tvState));
		assertEquals(View.VISIBLE, sync.findViewById(R.id.llClose).getVisibility());
		int reads = 0;
		for (byte[] w : band.getWritten())
			if (w[0] == BluetoothLeService.CMD_READ_HISTORY)
				reads++;
		assertEquals(1, reads);
	}

	@Test
	public void callAndSmsReachTheBand() throws Exception {
		main();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The call state is set on the shadow, and the broadcast on the next line tells the app
		// that it rang.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		runner.run();
		// While the phone rings, the band's notice is 0x80.
		assertEquals(0x80, band.getNotice());
		// No broadcast goes out for the idle state. The change still reaches the app, and the
		// notice returns to 0.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		runner.run();
		assertEquals(0, band.getNotice());

		// an SMS-DELIVER from +31641600986, "hellohello"
		byte[] pdu = new BigInteger("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07", 16).toByteArray();
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu }));
		runner.run();
		// After the SMS broadcast, the band's notice is 0x40.
		assertEquals(0x40, band.getNotice());

		// calls switched off in the notice settings stay off the band
		IBraceletplusSQLiteHelper.addRunningData(db, "Enable_New_Call", "false");
		// With Enable_New_Call set to "false", a new ring leaves the SMS notice of 0x40 as it was.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		runner.run();
		assertEquals(0x40, band.getNotice());
	}

	@Test
	public void lostBandReconnectsUserDisconnectDoesNot() throws Exception {
		PremierMainActivity main = main();
		band.setInRange(false);
		runner.run();
		// After the band leaves range, the stored link state is "0".
		assertEquals("0", IBraceletplusSQLiteHelper.getRunningData(db, "cur_ble_state", ""));
		band.setInRange(true);
		// Advances the main looper by the reconnect period so the app's reconnect attempt runs.
		// The stored state then reads "3".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CommonAttributes.reconnectBleDevicePeriod));
		runner.run();
		assertTrue(band.isConnected());
		assertEquals("3", IBraceletplusSQLiteHelper.getRunningData(db, "cur_ble_state", ""));

		// A disconnect the user asked for. Sixty idle seconds afterwards, the band is still not
		// reconnected and the state stays "0".
		main.disconnect(true);
		runner.run();
		assertFalse(band.isConnected());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		runner.run();
		assertFalse(band.isConnected());
		assertEquals("0", IBraceletplusSQLiteHelper.getRunningData(db, "cur_ble_state", ""));
	}

	/** The main screen, as the app opens it for a user with a bound band; the band is connected. */
	private PremierMainActivity main() {
		PremierMainActivity main = Robolectric.buildActivity(PremierMainActivity.class).setup().get();
		// Lets the service connect to the bound band before the assert.
		runner.run();
		assertTrue(band.isConnected());
		return main;
	}
}
