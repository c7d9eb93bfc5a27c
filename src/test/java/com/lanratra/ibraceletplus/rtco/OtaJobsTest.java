/*
 * Drives the band firmware update through the app's own screens against a fake band and a local
 * member service, and checks the screen that stores the OTA UUIDs. Each test instance takes the
 * next number from a static counter to build its own account id and band address. setUp signs that
 * account in with a fake band, binds BleService to a set-up service's binder and posts a sticky
 * phone battery reading of 80 of 100. openUpdate reaches the update screen the way a user does,
 * through Help. Every click that reaches the band is followed by runner.run() before anything is
 * checked, and the main looper is advanced by hand where the code waits on a timer.
 */
package com.lanratra.ibraceletplus.rtco;

import static com.lanratra.ibraceletplus.rtco.JobTestSupport.dialogSaying;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.signedIn;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.lanratra.ibraceletplus.rtco.theme.premier.HelpActivity;
import com.sollavel.Ble.BleService;
import com.sollavel.FileChooser.FileChooser;
import com.sollavel.UpdateActivity;
import com.sollavel.UuidManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import band.FakeBand;
import band.ServiceRunner;
import stubs.host.MemberService;

/** Firmware over the air: from Help's "update firmware", by a chosen file, and the OTA UUID settings. */
@RunWith(HostTestRunner.class)
public class OtaJobsTest {
	/**
	 * Shared by all instances so each new test object gets a different number, and never reset, so
	 * numbers keep growing through the run.
	 */
	private static int accounts = 0;
	// each test's own account and band, as the member service keeps them all
	private final String uid = "ota-" + (++accounts);
	/**
	 * Field initializers run in order, so the counter was already bumped for uid and both fields
	 * use the same number; for example, the third instance gets uid ota-3 and an address ending in
	 * 03.
	 */
	private final String address = String.format("C0:FF:EE:0B:00:%02X", accounts);
	private Application app;
	private IBraceletplusSQLiteHelper db;
	private FakeBand band;
	private ServiceRunner runner = new ServiceRunner();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Opened by name so it reads the database file the code under test writes into, which the
		// last assertion of updateFirmwareFromHelp relies on.
		db = new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 7);
		band = signedIn(uid + "@example.com", uid, address);
		// Robolectric does not start a service on bind by itself; this hands the binder of a
		// set-up BleService to any bindService call for that component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
				Robolectric.setupService(BleService.class).onBind(null));
		// Sticky, so a receiver registered later for battery changes still gets it at once: the
		// phone reports 80 of 100.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
	}

	@Test
	public void updateFirmwareFromHelp() throws Exception {
		// The band reports V006 while V007 is offered, so the check finds an update.
		band.setFirmware("HSK_E06+V006");
		ActivityController<OtaActivity> controller = openUpdate();
		OtaActivity ota = controller.get();
		ota.findViewById(R.id.but_sle_firmware).performClick();
		runner.run();
		// The offer names the newer version, while the label checked next shows the version the
		// band reported.
		AlertDialog offer = dialogSaying(app.getString(R.string.action_new_firmware_message_fmt, "V007"));
		assertEquals("Firmware version: V006", text(ota, R.id.tv_fw));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runner.run();
		// downloaded, connected over the OTA service, and 5 s later the update runs
		JobTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return band.isConnected();
			}
		});
		// The update starts on a 5 s delay on the main looper; idling exactly that long runs it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		AlertDialog done = dialogSaying(app.getString(R.string.action_upgrade_firmware_success_fmt, "V007"));
		assertEquals("HSK_E06+V007", band.getFirmware());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming the success dialog finishes the update screen once the looper runs the posted
		// work.
		assertTrue(ota.isFinishing());
		// closed, the update screen hands the band back to the app's service
		controller.pause().stop().destroy();
		runner.run();
		assertTrue(band.isConnected());
		assertEquals("3", IBraceletplusSQLiteHelper.getRunningData(db, "cur_ble_state", ""));
	}

	@Test
	public void failedDownloadUpdatesNothing() throws Exception {
		band.setFirmware("HSK_E06+V006");
		OtaActivity ota = openUpdate().get();
		ota.findViewById(R.id.but_sle_firmware).performClick();
		runner.run();
		AlertDialog offer = dialogSaying(app.getString(R.string.action_new_firmware_message_fmt, "V007"));
		// With the member service stopped before confirming, the firmware download fails: the band
		// must keep V006 and the user gets the download error toast.
		MemberService.stop();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runner.run();
		// Polled, because the failure toast appears only after the download attempt ends.
		JobTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.getString(R.string.download_new_firmware_version_file_error).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("HSK_E06+V006", band.getFirmware());
	}

	@Test
	public void bandAnswersAfterTheCheckingScreenClosed() throws Exception {
		ActivityController<OtaActivity> first = openUpdate();
		first.get().findViewById(R.id.but_sle_firmware).performClick();
		// The first screen is destroyed before runner.run(), so the band's reply to its check
		// arrives after that screen is gone.
		first.pause().stop().destroy();
		// opened again before the band answered the first screen's check: no offer, no crash
		OtaActivity ota = Robolectric.buildActivity(OtaActivity.class, first.get().getIntent()).setup().get();
		runner.run();
		assertEquals("Firmware version: ", text(ota, R.id.tv_fw));
	}

	@Test
	public void noUpdateWhenNewestOrBandBatteryLow() throws Exception {
		Activity ota = openUpdate().get();
		// Set before the check so the reading the band returns carries 20 %.
		band.setBattery(20);
		ota.findViewById(R.id.but_sle_firmware).performClick();
		runner.run();
		// Without setFirmware the band reports V007, the same as offered, so the newest-version
		// dialog appears instead of an offer.
		dialogSaying(app.getString(R.string.cur_firmware_version_is_newest, "V007")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// that reading also brought the band's battery: 20 % is too low to upgrade
		ota.findViewById(R.id.but_sle_firmware).performClick();
		// No runner.run() this time: the refusal rests on the battery level already read, and the
		// message names the 30 % minimum.
		dialogSaying(app.getString(R.string.action_upgrade_firmware_require_bracelet_battery_fmt, 30));
	}

	@Test
	public void updateByChosenFile() throws Exception {
		band.setFirmware("HSK_E06+V006");
		// Places a firmware image on external storage under the name the chooser will list.
		Files.copy(new File("stubs/host/firmware/HSK_E06+V007.bin").toPath(),
				new File(Environment.getExternalStorageDirectory(), "ota_HSK_E06+V007.bin").toPath());
		ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class).setup();
		final UpdateActivity tool = controller.get();
		// The tool shows the OTA service id once it has read its UUID settings; waiting for the
		// text means it is ready.
		JobTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(tool, R.id.serviceid).equals("OTA Service ID:feba");
			}
		});

		// a chosen file that is gone when the chooser returns (the card was taken out) is not read
		tool.findViewById(R.id.choosefile).performClick();
		// The returned path names a file that was never created.
		shadowOf(tool).receiveResult(shadowOf(tool).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("fileSelected", new File(Environment.getExternalStorageDirectory(), "ota_gone.bin").getPath()));

		tool.findViewById(R.id.choosefile).performClick();
		Intent pick = shadowOf(tool).getNextStartedActivity();
		// The tool is paused and stopped as Android does when the chooser covers it, then
		// restarted and resumed once the result is handed back.
		controller.pause().stop();
		ListActivity chooser = Robolectric.buildActivity(FileChooser.class, pick).setup().get();
		ListView files = chooser.getListView();
		// Clicks the row whose text ends with the copied file's name; the chooser's result code
		// and intent then go back to the tool.
		for (int i = 0; i < files.getCount(); i++)
			if (files.getItemAtPosition(i).toString().endsWith("/ota_HSK_E06+V007.bin"))
				files.performItemClick(null, i, i);
		shadowOf(tool).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		controller.restart().resume();

		// Starting the update sends the chosen image to the band; success shows on the status bar,
		// and the band then reports V007.
		tool.findViewById(R.id.startupdate).performClick();
		JobTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(tool, R.id.status_bar).equals(app.getString(R.string.update_successfully));
			}
		});
		assertEquals("HSK_E06+V007", band.getFirmware());
	}

	@Test
	public void saveOtaUuidsInSetting() throws Exception {
		// from the tool's own launcher entry
		Activity tool = AppStart.launch(UpdateActivity.class.getName());
		// Opens the tool's settings screen from its options menu.
		shadowOf(tool).clickMenuItem(R.id.setting);
		Activity setting = JobTestSupport.next(tool);
		((EditText) setting.findViewById(R.id.update_code_service)).setText("FEE0");
		((EditText) setting.findViewById(R.id.resp_indication_characteristic)).setText("fee1");
		((EditText) setting.findViewById(R.id.write_code_request_charateristic)).setText("fee2");
		// Upper-case FEE0 is accepted alongside lower-case values.
		setting.findViewById(R.id.save).performClick();
		dialogSaying(app.getString(R.string.dialog_save_successfully)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A four-digit value is stored as a 16-bit UUID on the Bluetooth base UUID, so fee1 reads
		// back in its full 128-bit form.
		assertEquals("0000fee1-0000-1000-8000-00805f9b34fb", new UuidManager(app).get().getUUID_RESP_INDICATION_CHARACTERISTIC().toString());

		// not four hex digits: its error, and nothing saved
		((EditText) setting.findViewById(R.id.resp_indication_characteristic)).setText("fe1");
		// Three hex digits fail the check and show the UUID error.
		setting.findViewById(R.id.save).performClick();
		dialogSaying(app.getString(R.string.dialog_error_uuid)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((EditText) setting.findViewById(R.id.resp_indication_characteristic)).setText("fexx");
		// Four characters that are not all hex fail the same way.
		setting.findViewById(R.id.save).performClick();
		dialogSaying(app.getString(R.string.dialog_error_uuid));
		// The stored value is still the last good one, fee1.
		assertEquals("0000fee1-0000-1000-8000-00805f9b34fb", new UuidManager(app).get().getUUID_RESP_INDICATION_CHARACTERISTIC().toString());
	}

	/** Help, as the main menu opens it, with the band connected: its "update firmware" opens the update screen. */
	private ActivityController<OtaActivity> openUpdate() throws Exception {
		// Help gets the title extra as the main menu passes it.
		Intent intent = new Intent(app, HelpActivity.class).putExtra("title_name", app.getString(R.string.help_title));
		Activity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		// Lets Help connect to the band before the update entry is used; without a connected band
		// that entry shows an error instead, as SettingsJobsTest checks.
		runner.run();
		help.findViewById(R.id.tvUpdateDevice).performClick();
		// Builds the update screen from the intent Help started, so its extras are exactly those
		// Help set.
		ActivityController<OtaActivity> ota = Robolectric.buildActivity(OtaActivity.class, shadowOf(help).getNextStartedActivity()).setup();
		runner.run();
		return ota;
	}
}
