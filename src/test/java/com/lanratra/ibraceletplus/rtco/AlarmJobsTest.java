/*
 * Robolectric tests for the alarm list, the alarm editor and the idle reminder of a bound band.
 * Each test signs in its own account with a FakeBand, builds PremierMainActivity and calls
 * runner.run; the same call follows each sync start before its outcome is checked. Screens are
 * opened with menu(main, id), where 1600 reaches the alarm list and 1500 the idle reminder. Alarms
 * are seeded and read back through IBraceletplusSQLiteHelper using the band's macid and the
 * account uid, and sync results are checked against the bytes FakeBand recorded.
 */
package com.lanratra.ibraceletplus.rtco;

import static com.lanratra.ibraceletplus.rtco.JobTestSupport.back;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.dialog;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.menu;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.ok;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.pick;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.shown;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.signedIn;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import com.lanratra.ibraceletplus.rtco.theme.premier.PremierMainActivity;
import com.lanratra.ibraceletplus.rtco.utils.AlarmInfoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

import band.FakeBand;
import band.ServiceRunner;

/**
 * The silent alarms and the idle reminder of a bound band, reached from the slide menu: the alarm
 * list with its switches and sync, the alarm editor, the idle reminder and its sync; and the rules
 * they rest on (week-day bits, at most four alarms).
 */
@RunWith(HostTestRunner.class)
public class AlarmJobsTest {
	/**
	 * JUnit creates a new instance for every test, so this static counter gives each test
	 * different values. The second test gets "alarms-2", address C0:FF:EE:09:00:02 and macid
	 * C0FFEE090002; %02X makes the tenth end in 0A.
	 */
	private static int accounts = 0;
	// each test's own account and band, as the member service keeps them all
	private final String uid = "alarms-" + (++accounts);
	private final String address = String.format("C0:FF:EE:09:00:%02X", accounts);
	/**
	 * The alarm rows are stored and queried with this colon-free form of the address.
	 */
	private final String macid = address.replace(":", "");
	private Application app;
	private IBraceletplusSQLiteHelper db;
	private FakeBand band;
	private ServiceRunner runner = new ServiceRunner();
	private PremierMainActivity main;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		db = new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 7);
		band = signedIn(uid + "@example.com", uid, address);
		main = Robolectric.buildActivity(PremierMainActivity.class).setup().get();
		runner.run();
	}

	@Test
	public void alarmListSwitchesAndSyncs() throws Exception {
		// Weekly 0x3e sets bits 1 to 5, which weekDayBitsAndFourAlarms shows is Monday to Friday
		// (bit 0 is Sunday, bit 6 Saturday).
		IBraceletplusSQLiteHelper.insertSimpleAlarmData(db, 0, 1, "Wake", 7, 30, 5, 2, 0x3e, 1, macid, uid);
		Activity list = menu(main, 1600);
		View row = row(list, 0);
		assertEquals("07:30", text(row, R.id.tvStarttime));
		assertEquals("Wake", text(row, R.id.tvTitle));
		assertEquals(app.getString(R.string.silent_alarms_on), text(row, R.id.tvState));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.tvSyncTip).getVisibility());

		row.findViewById(R.id.switch_id).performClick();
		// The switch writes the disabled state straight to the database, before any sync.
		assertEquals(0, alarms().get(0L).getEnable());
		assertEquals(app.getString(R.string.silent_alarms_off), text(row(list, 0), R.id.tvState));

		ListView lv = (ListView) list.findViewById(R.id.lvAlarm);
		lv.performItemClick(row(list, 0), 0, 0);
		Activity editor = JobTestSupport.next(list);
		assertEquals("Wake", ((EditText) editor.findViewById(R.id.etTitle)).getText().toString());
		editor.findViewById(R.id.llSave).performClick();
		returnTo(list, editor);
		// After a save the row shows the sync tip until the alarms are synced; the sync below
		// hides it again.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tvSyncTip).getVisibility());

		list.findViewById(R.id.llSync).performClick();
		Activity sync = JobTestSupport.next(list);
		runner.run();
		assertEquals(app.getString(R.string.app_set_alarm_suceess), text(sync, R.id.tvState));
		// The byte after the command equals the number of bytes after it (5 here, 6 for the idle
		// command). Byte 2 is the alarm id that alarmSent matches, and 7, 30 and 0x3e repeat the
		// seeded time and weekly bits.
		assertArrayEquals(new byte[] { BluetoothLeService.CMD_SET_ALARM, 5, 0, 0, 7, 30, 0x3e }, alarmSent(0));
		sync.findViewById(R.id.llClose).performClick();
		returnTo(list, sync);
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.tvSyncTip).getVisibility());
	}

	@Test
	public void alarmEditorAddsChangesDeletes() throws Exception {
		Activity list = menu(main, 1600);
		list.findViewById(R.id.llAddNewAlarm).performClick();
		Activity editor = JobTestSupport.next(list);
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.llDelete).getVisibility());
		((EditText) editor.findViewById(R.id.etTitle)).setText("Gym");
		editor.findViewById(R.id.tvAlarmTime).performClick();
		TimePicker time = (TimePicker) dialog().findViewById(R.id.timePicker);
		time.setHour(19);
		time.setMinute(45);
		ok(dialog());
		editor.findViewById(R.id.tvSnooze).performClick();
		((android.widget.NumberPicker) dialog().findViewById(R.id.wvData)).setValue(10);
		ok(dialog());
		editor.findViewById(R.id.tvSnoozeTimes).performClick();
		((android.widget.NumberPicker) dialog().findViewById(R.id.wvData)).setValue(3);
		ok(dialog());
		editor.findViewById(R.id.llSun).performClick();
		editor.findViewById(R.id.llSave).performClick();
		returnTo(list, editor);
		AlarmInfoItem a = alarms().get(0L);
		assertEquals("Gym", a.getName());
		assertEquals(19, a.hour);
		assertEquals(45, a.minute);
		assertEquals(10, a.getSnooze());
		assertEquals(3, a.snooze_repeat);
		// 0x7e is 0x7f with the Sunday bit cleared, as the single llSun click implies for a new
		// alarm.
		assertEquals(0x7e, a.getWeekly());
		assertEquals(1, a.getEnable());

		// leaving with an unsaved change asks to save it
		((ListView) list.findViewById(R.id.lvAlarm)).performItemClick(row(list, 0), 0, 0);
		editor = JobTestSupport.next(list);
		((EditText) editor.findViewById(R.id.etTitle)).setText("Run");
		back(editor);
		// Back with an unsaved edit keeps the editor open and asks to save; confirming saves the
		// new title and closes it.
		assertFalse(editor.isFinishing());
		assertEquals(app.getString(R.string.silent_alarms_save), shadowOf(dialog()).getMessage().toString());
		ok(dialog());
		returnTo(list, editor);
		assertEquals("Run", alarms().get(0L).getName());

		((ListView) list.findViewById(R.id.lvAlarm)).performItemClick(row(list, 0), 0, 0);
		editor = JobTestSupport.next(list);
		editor.findViewById(R.id.llDelete).performClick();
		ok(dialog());
		returnTo(list, editor);
		assertTrue(alarms().isEmpty());
		// Once the last alarm is deleted, the list shows its empty view.
		assertEquals(View.VISIBLE, list.findViewById(R.id.llEmptyView).getVisibility());
	}

	@Test
	public void idleReminderSetAndSynced() throws Exception {
		Activity reminder = menu(main, 1500);
		reminder.findViewById(R.id.switch_enable).performClick();
		reminder.findViewById(R.id.llInterval).performClick();
		// pick sets the wheel in the dialog that the preceding click opened.
		pick(R.id.wheel_view_wv, 45);
		reminder.findViewById(R.id.llStart).performClick();
		pick(R.id.wheel_view_wv, 9);
		reminder.findViewById(R.id.llEnd).performClick();
		pick(R.id.wheel_view_wv, 20);
		reminder.findViewById(R.id.llSun).performClick();
		assertEquals("45 " + app.getString(R.string.activity_reminder_interval_tips), text(reminder, R.id.tvInterval));
		assertEquals(String.format(app.getString(R.string.activity_reminder_desc_fmt), "9", "20", "prime", "45"),
				text(reminder, R.id.tvDesc));

		reminder.findViewById(R.id.llSync).performClick();
		Activity sync = JobTestSupport.next(reminder);
		runner.run();
		assertEquals(app.getString(R.string.app_set_activity_reminder_suceess), text(sync, R.id.tvState));
		// 45, 9 and 20 are the picked interval, start and end hours, 1 follows the switch being
		// turned on, and 0x7e is every day but Sunday.
		assertArrayEquals(new byte[] { BluetoothLeService.CMD_SET_IDLE, 6, 1, 0, 45, 9, 20, 0x7e },
				band.lastCommand(BluetoothLeService.CMD_SET_IDLE));
	}

	@Test
	public void weekDayBitsAndFourAlarms() throws Exception {
		// The seeded ids are 0, 1 and 3, which leaves 2 as the lowest free id for the editor.
		IBraceletplusSQLiteHelper.insertSimpleAlarmData(db, 0, 1, "a", 6, 0, 1, 0, 0x7f, 1, macid, uid);
		IBraceletplusSQLiteHelper.insertSimpleAlarmData(db, 1, 1, "b", 6, 0, 1, 0, 0x3e, 1, macid, uid);
		IBraceletplusSQLiteHelper.insertSimpleAlarmData(db, 3, 1, "c", 6, 0, 1, 0, 0x41, 1, macid, uid);
		Activity list = menu(main, 1600);
		assertEquals(app.getString(R.string.period_every_day), text(row(list, 0), R.id.tvPeriod));
		assertEquals(app.getString(R.string.period_working_day), text(row(list, 1), R.id.tvPeriod));
		// 0x41 sets bits 0 and 6, so Sunday and Saturday are listed, Sunday first.
		assertEquals(app.getString(R.string.sunday) + "," + app.getString(R.string.saturday), text(row(list, 2), R.id.tvPeriod));

		// the lowest free id is offered; the last day of an alarm cannot be taken away
		list.findViewById(R.id.llAdd).performClick();
		Activity editor = JobTestSupport.next(list);
		assertEquals(2L, editor.getIntent().getLongExtra("alarm_id", -1));
		for (int id : new int[] { R.id.llSun, R.id.llMon, R.id.llTue, R.id.llWed, R.id.llThu, R.id.llFri, R.id.llSat })
			editor.findViewById(id).performClick();
		editor.findViewById(R.id.llSave).performClick();
		returnTo(list, editor);
		assertEquals(0x40, alarms().get(2L).getWeekly());
		assertEquals(app.getString(R.string.saturday), text(row(list, 2), R.id.tvPeriod));

		// a fifth alarm is refused
		list.findViewById(R.id.llAdd).performClick();
		// With ids 0 to 3 in use, the fifth add starts no activity and only shows the
		// too-many-alarms message.
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals(app.getString(R.string.app_too_much_alarms), shadowOf(dialog()).getMessage().toString());
	}

	// the alarm list's row as it is on screen now
	private static View row(Activity list, int position) {
		// shown returns the row view the ListView currently displays, so it reflects the latest
		// refresh.
		return shown((ListView) list.findViewById(R.id.lvAlarm), position);
	}

	// the screen that child returned to, as Android would deliver its result
	private static void returnTo(Activity parent, Activity child) {
		ShadowLooper.idleMainLooper();
		assertTrue(child.isFinishing());
		// The result is always delivered as RESULT_CANCELED with no data, whatever the child set.
		shadowOf(parent).receiveResult(child.getIntent(), Activity.RESULT_CANCELED, null);
	}

	private HashMap<Long, AlarmInfoItem> alarms() {
		// Returns every alarm of this band and account, keyed by alarm id.
		return IBraceletplusSQLiteHelper.getAlarmInfo(db, 1, macid, uid, "").getAllItem();
	}

	private byte[] alarmSent(int id) {
		byte[] last = null;
		// Scans every recorded write and keeps the last alarm command for this id, or returns null
		// when none was sent.
		for (byte[] w : band.getWritten())
			if (w[0] == BluetoothLeService.CMD_SET_ALARM && w[2] == id)
				last = w;
		return last;
	}
}
