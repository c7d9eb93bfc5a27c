/*
 * Runs the set-up wizard end to end against fake bands, scan results fed to the Bluetooth shadow
 * and the local member service that setUp starts. signUp creates an account with no band and
 * writes the sign-in data the app reads. wizard opens MainWizardActivity for one band kind and
 * keeps its controller in a field so a test can destroy it later. next clicks Next and lets the
 * services run, and bindFirstBand scans and connects the first listed band. Checks cover the
 * stored device row, the profile conversions, the bytes of the profile command the band receives,
 * resends of that command on a timer, and the receivers still registered.
 */
package com.lanratra.ibraceletplus.rtco;

import static com.lanratra.ibraceletplus.rtco.JobTestSupport.ok;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.pick;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.post;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.profile;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.android.wizardpager.MainWizardActivity;
import com.example.android.wizardpager.wizard.ui.WizardDeviceInfoFragment;
import com.lanratra.ibraceletplus.rtco.theme.premier.PremierMainActivity;
import com.wangjie.wheelview.WheelView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import band.FakeBand;
import band.ServiceRunner;
import stubs.host.MemberService;

/** The set-up wizard: choose a band and register, find and bind it, enter the profile and finish. */
@RunWith(HostTestRunner.class)
public class WizardJobsTest {
	private static final String BAND = "C0:FF:EE:00:00:01";
	private Application app;
	private ServiceRunner runner = new ServiceRunner();
	/**
	 * Set by wizard(); a test that destroys the wizard uses the last one built.
	 */
	private ActivityController<MainWizardActivity> controller;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Started before each test because signUp and the uploads talk to it.
		MemberService.start();
	}

	@Test
	public void chooseBandRegistersAndReturnsToWizard() throws Exception {
		FakeBand.install(app, "prime", BAND);
		Activity welcome = AppStart.launch();
		welcome.findViewById(R.id.llJoin).performClick();
		Activity configure = JobTestSupport.next(welcome);
		ListView devices = (ListView) configure.findViewById(R.id.device_listView);
		// Row 1 opens the wizard with deviceType 1, whose Next button reads as the prime choice.
		devices.performItemClick(devices.getAdapter().getView(1, null, devices), 1, 1);
		MainWizardActivity wizard = (MainWizardActivity) JobTestSupport.next(configure);
		assertEquals(1, wizard.getIntent().getIntExtra("deviceType", -1));
		assertEquals(app.getString(R.string.wizard_prime), text(wizard, R.id.next_button_text));

		wizard.findViewById(R.id.next_button).performClick();
		// Kept to feed the register result back; peeking leaves the intent for next() to start the
		// register screen from.
		Intent toRegister = shadowOf(wizard).peekNextStartedActivityForResult().intent;
		final Activity register = JobTestSupport.next(wizard);
		assertTrue(register instanceof RegisterActivity);
		((EditText) register.findViewById(R.id.etName)).setText("wizard-choose@example.com");
		((EditText) register.findViewById(R.id.etPassword)).setText("secret1");
		register.findViewById(R.id.ivPrivacy).performClick();
		register.findViewById(R.id.llRegister).performClick();
		JobTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return register.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		// After the result the wizard moves to page 1 and its button reads Next.
		shadowOf(wizard).receiveResult(toRegister, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		assertEquals(app.getString(R.string.next), text(wizard, R.id.next_button_text));
		assertEquals(1, ((ViewPager) wizard.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void findBindBuzzAndUnbindBand() throws Exception {
		final String tid = signUp("wizard-bind@example.com");
		// Two bands that only advertise: a prime one weaker than a base one; only prime bands
		// belong in this wizard's list.
		nearby("prime", "C0:FF:EE:00:00:02", -80);
		nearby("base", "C0:FF:EE:00:00:03", -40);
		FakeBand band = FakeBand.install(app, "prime", BAND);
		MainWizardActivity wizard = wizard(1);
		// Three Next clicks reach the prime wizard's band page, where Next stays hidden until a
		// band is bound.
		next(wizard, 3);
		View next = wizard.findViewById(R.id.next_button);
		assertEquals(View.INVISIBLE, next.getVisibility());

		wizard.findViewById(R.id.ivBleScan).performClick();
		runner.run();
		ListView list = (ListView) wizard.findViewById(R.id.nearby_device_listView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// Two rows, the installed band first and then the other prime band; the base band is left
		// out.
		assertEquals(2, list.getChildCount());
		assertEquals(BAND, ((TextView) list.getChildAt(0).findViewById(R.id.ItemDate)).getText().toString());
		assertEquals("C0:FF:EE:00:00:02", ((TextView) list.getChildAt(1).findViewById(R.id.ItemDate)).getText().toString());
		// A second tap stops the scan, leaving no scan callbacks.
		wizard.findViewById(R.id.ivBleScan).performClick();
		runner.run();
		assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

		list.getChildAt(0).findViewById(R.id.btConnect).performClick();
		runner.run();
		assertTrue(band.isConnected());
		assertEquals(View.VISIBLE, next.getVisibility());
		assertEquals(app.getString(R.string.state_connected_completed), text(wizard, R.id.tvConnectState));
		assertEquals(BAND, text(wizard, R.id.tvConnectedMac));
		IBraceletplusSQLiteHelper db = BleFragmentActivity.iBraceletplusHelper;
		String uid = IBraceletplusSQLiteHelper.getRunningData(db, "userid", "");
		assertEquals(BAND, IBraceletplusSQLiteHelper.getBleDeviceInfo(db, uid).getBleDeviceAddress());
		assertEquals("prime", IBraceletplusSQLiteHelper.getBleDeviceInfo(db, uid).getType());
		// The band type reaches the member profile asynchronously, hence the poll.
		JobTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "prime".equals(profile(tid).optString("gear_subtype"));
			}
		});

		// The call button toggles: the first tap starts the band buzzing, the second stops it.
		wizard.findViewById(R.id.btCallBand).performClick();
		runner.run();
		assertTrue(band.isBuzzing());
		wizard.findViewById(R.id.btCallBand).performClick();
		runner.run();
		assertFalse(band.isBuzzing());

		// Unbinding disconnects, clears the stored address and hides Next again.
		wizard.findViewById(R.id.btDisconnect).performClick();
		runner.run();
		assertFalse(band.isConnected());
		assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(db, uid).getBleDeviceAddress());
		assertEquals(View.INVISIBLE, wizard.findViewById(R.id.llConnected).getVisibility());
		assertEquals(View.INVISIBLE, next.getVisibility());
		assertEquals(app.getString(R.string.state_disconnected), text(wizard, R.id.tvConnectState));
	}

	@Test
	public void profileGoesToBandAndServerThenMainScreen() throws Exception {
		final String tid = signUp("wizard-profile@example.com");
		FakeBand band = FakeBand.install(app, "base", BAND);
		MainWizardActivity wizard = wizard(0);
		// deviceType 0 reaches its band page after two Next clicks, one fewer than the prime
		// wizard.
		next(wizard, 2);
		bindFirstBand(wizard);
		next(wizard, 1);
		assertEquals(app.getString(R.string.save), text(wizard, R.id.next_button_text));
		EditText height = (EditText) wizard.findViewById(R.id.etHeight);
		EditText weight = (EditText) wizard.findViewById(R.id.etWeight);
		EditText stride = (EditText) wizard.findViewById(R.id.etStride);
		// Metric defaults: 172 cm height and 45 cm stride.
		assertEquals("172 " + app.getString(R.string.height_unit_cm), height.getText().toString());
		assertEquals("45 " + app.getString(R.string.stride_unit_cm), stride.getText().toString());

		wizard.findViewById(R.id.etBirthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(1990, 4, 17);
		ok(date);
		wizard.findViewById(R.id.tvGender).performClick();
		// Gender wheel index 1 is stored as Gender 2.
		pick(R.id.wheel_view_wv, 1);
		wizard.findViewById(R.id.tvMeasureUnit).performClick();
		pick(R.id.wheel_view_wv, 1);
		assertEquals(app.getString(R.string.setting_user_info_unit_us), text(wizard, R.id.tvMeasureUnit));
		// Switching to US converts the shown weight, here to 132.3 lb.
		assertEquals("132.3 " + app.getString(R.string.weight_unit_lb), weight.getText().toString());
		touch(height);
		pick(R.id.wheel_view_wv_feet, 2);	// 5 ft, the inch wheel stays at 8
		weight.requestFocus();
		weight.setText("150");
		stride.requestFocus();
		stride.setText("30");
		// Focus back on height reformats it as 5 ft 8 in.
		height.requestFocus();
		assertEquals("5 " + app.getString(R.string.height_unit_feet) + " 8 " + app.getString(R.string.height_unit_inch),
				height.getText().toString());
		assertEquals("150 " + app.getString(R.string.weight_unit_lb), weight.getText().toString());
		IBraceletplusSQLiteHelper db = BleFragmentActivity.iBraceletplusHelper;
		assertEquals("1990-05-17", IBraceletplusSQLiteHelper.getRunningData(db, "Birthday", ""));
		assertEquals("2", IBraceletplusSQLiteHelper.getRunningData(db, "Gender", ""));
		// Stored values stay metric: 68 in × 2.54 = 172.72, so 172.7; 150 lb × 0.4536 ≈ 68.04, so
		// 68.0; 30 in × 2.54 = 76.2.
		assertEquals("172.7", IBraceletplusSQLiteHelper.getRunningData(db, "Height", ""));
		assertEquals("68.0", IBraceletplusSQLiteHelper.getRunningData(db, "Weight", ""));
		assertEquals("76.2", IBraceletplusSQLiteHelper.getRunningData(db, "StepStride", ""));

		// Save: the profile goes to the band, again every 8 s while it has not answered
		wizard.findViewById(R.id.next_button).performClick();
		// One send at Save, and a second after 8 s of looper time with no answer.
		assertEquals(1, personalInfoSends());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertEquals(2, personalInfoSends());
		// runner.run() lets the band receive the command and answer.
		runner.run();
		// Byte 2 is gender 2; byte 3 is the height cut to 172 and masked with 0xff, as 172 does
		// not fit a signed byte; bytes 4 and 5 are 68 and 76; byte 10 is 1 after US was chosen.
		byte[] sent = band.lastCommand(BluetoothLeService.CMD_SET_PROFILE);
		assertEquals(2, sent[2]);
		assertEquals(172, sent[3] & 0xff);
		assertEquals(68, sent[4]);
		assertEquals(76, sent[5]);
		assertEquals(1, sent[10]);
		JobTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "76.2".equals(profile(tid).optString("stride"));
			}
		});
		assertEquals("172.7", profile(tid).getString("height"));
		assertEquals("1990-05-17", profile(tid).getString("birth"));
		// After the answer the resend stops, so 8 more seconds bring no send, and the loading
		// dialog is gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertEquals(0, personalInfoSends());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		assertEquals(app.getString(R.string.finish), text(wizard, R.id.next_button_text));
		// the band page, two pages back, is gone and no longer listens to the band
		assertEquals(0, bandPageReceivers());
		wizard.findViewById(R.id.next_button).performClick();
		assertTrue(wizard.isFinishing());
		assertTrue(JobTestSupport.next(wizard) instanceof PremierMainActivity);
		// the band, linked already, is bound to the account on the server
		JobTestSupport.waitFor(() -> post("ronaldo-member", "member_device_info", new JSONObject().put("tid", tid))
				.getJSONObject("body").getJSONArray("deviceinfo").toString().contains(BAND));
	}

	@Test
	public void profileGoesOnlyOnSaveAndBandAwayShowsError() throws Exception {
		signUp("wizard-away@example.com");
		FakeBand band = FakeBand.install(app, "prime", BAND);
		MainWizardActivity wizard = wizard(1);
		next(wizard, 3);
		bindFirstBand(wizard);
		next(wizard, 1);
		ViewPager pager = (ViewPager) wizard.findViewById(R.id.pager);
		// Page 4 is the profile page of the prime wizard.
		assertEquals(4, pager.getCurrentItem());

		// the band drops and comes back before Save: nothing is sent and the page stays
		band.setInRange(false);
		runner.run();
		band.setInRange(true);
		// After 11 s of looper time and another service run, the band is connected again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		runner.run();
		assertTrue(band.isConnected());
		// Reconnecting alone sends no profile.
		assertNull(band.lastCommand(BluetoothLeService.CMD_SET_PROFILE));
		assertEquals(4, pager.getCurrentItem());

		// Save while the band is away: the error is told, the loading dialog goes, the page stays
		band.setInRange(false);
		runner.run();
		// Save while the band is out of range.
		wizard.findViewById(R.id.next_button).performClick();
		runner.run();
		assertEquals(app.getString(R.string.app_set_personal_info_error), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(4, pager.getCurrentItem());
		// A failed Save is not followed by resends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertEquals(0, personalInfoSends());

		// Save, then leave the wizard before the band answers: the profile is not sent again
		wizard.findViewById(R.id.next_button).performClick();
		// Destroying the wizard must cancel the resend timer; 16 s would otherwise allow two more
		// sends.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertEquals(1, personalInfoSends());
	}

	@Test
	public void usHeightShowsWholeInchesAndPickerOpensAfterBack() throws Exception {
		signUp("wizard-us@example.com");
		FakeBand.install(app, "base", BAND);
		MainWizardActivity wizard = wizard(0);
		next(wizard, 2);
		bindFirstBand(wizard);
		next(wizard, 1);
		EditText height = (EditText) wizard.findViewById(R.id.etHeight);
		height.requestFocus();
		// 182 cm is 71.65 in, shown rounded to 72 in, that is 6 ft 0 in.
		height.setText("182");
		wizard.findViewById(R.id.tvMeasureUnit).performClick();
		pick(R.id.wheel_view_wv, 1);
		assertEquals("6 " + app.getString(R.string.height_unit_feet) + " 0 " + app.getString(R.string.height_unit_inch),
				height.getText().toString());

		touch(height);
		AlertDialog picker = JobTestSupport.dialog();
		// The inch wheel opens at index 0, matching the 0 in shown.
		assertEquals(0, ((WheelView) picker.findViewById(R.id.wheel_view_wv_inch)).getSeletedIndex());
		// Back closes the picker; after idling, a second touch must open it again.
		picker.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		touch(height);
		assertTrue(JobTestSupport.dialog().isShowing());
	}

	@Test
	public void eachWizardFindsAndBindsItsOwnBandKind() throws Exception {
		signUp("wizard-kinds@example.com");
		nearby("base", "C0:FF:EE:00:00:03", -40);
		FakeBand.install(app, "prime", BAND);
		MainWizardActivity prime = wizard(1);
		next(prime, 3);
		next(wizard(0), 2);	// a second wizard, for a base band, at its band page
		// Binds on the prime wizard while a base wizard is open as well; the stored row must be
		// the prime band, not the stronger base one.
		bindFirstBand(prime);
		IBraceletplusSQLiteHelper db = BleFragmentActivity.iBraceletplusHelper;
		String uid = IBraceletplusSQLiteHelper.getRunningData(db, "userid", "");
		assertEquals(BAND, IBraceletplusSQLiteHelper.getBleDeviceInfo(db, uid).getBleDeviceAddress());
		assertEquals("prime", IBraceletplusSQLiteHelper.getBleDeviceInfo(db, uid).getType());
	}

	/**
	 * Counts receivers whose class name starts with the band page fragment's name, so its inner
	 * and anonymous classes count too.
	 */
	private int bandPageReceivers() {
		int n = 0;
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (w.getBroadcastReceiver().getClass().getName().startsWith(WizardDeviceInfoFragment.class.getName()))
				n++;
		return n;
	}

	/**
	 * Counts started-service intents that carry the profile command.
	 */
	private int personalInfoSends() {
		int n = 0;
		for (Intent i : shadowOf(app).getAllStartedServices())
			if ("setpersonalinfo".equals(i.getStringExtra("cmd")))
				n++;
		return n;
	}

	private static void touch(View v) {
		// Sends a down and an up at the same moment and point, for fields that open their picker
		// on touch rather than on click.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** The wizard as the device choice opens it for a user who is signed in. */
	private MainWizardActivity wizard(int deviceType) {
		Intent intent = new Intent(app, MainWizardActivity.class).putExtra("deviceType", deviceType)
				.putExtra("configure_mode", "mode_none");
		// The controller is kept in the field so a test can drive the wizard's lifecycle later.
		controller = Robolectric.buildActivity(MainWizardActivity.class, intent).setup();
		MainWizardActivity wizard = controller.get();
		runner.run();
		return wizard;
	}

	private void next(MainWizardActivity wizard, int times) {
		// Each click is followed by runner.run() so the page's band work settles before the next
		// click.
		for (int i = 0; i < times; i++) {
			wizard.findViewById(R.id.next_button).performClick();
			runner.run();
		}
	}

	/** Scans on the device page and connects the strongest band of the kind. */
	private void bindFirstBand(MainWizardActivity wizard) {
		wizard.findViewById(R.id.ivBleScan).performClick();
		runner.run();
		ListView list = (ListView) wizard.findViewById(R.id.nearby_device_listView);
		// The list is read only after 50 ms of main-looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		list.getChildAt(0).findViewById(R.id.btConnect).performClick();
		runner.run();
	}

	/** Another band near the phone that only advertises. */
	private void nearby(String name, String address, int rssi) {
		// The device gets a name and one scan result with the given signal strength; it never
		// connects.
		BluetoothDevice device = adapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(adapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
	}

	private BluetoothAdapter adapter() {
		return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/** Registers an account with no band at the member service, signed in on the phone as RegisterActivity leaves it. */
	private String signUp(String email) throws Exception {
		// Registers the account and takes the tid from the reply body, then adds a user with no
		// band.
		String tid = post("ronaldo-member", "register_login", new JSONObject().put("username", email).put("pwd", "secret1")
				.put("email", email)).getJSONObject("body").getString("tid");
		String uid = "uid-" + email;
		post("ronaldo-member", "user_add", new JSONObject().put("tid", tid).put("uid", uid).put("gear_type", "001").put("gear_subtype", "none"));
		// Writes the user name, tid and user id into the app's running data so the app starts
		// signed in.
		IBraceletplusSQLiteHelper db = new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 7);
		IBraceletplusSQLiteHelper.addRunningData(db, "username", email);
		IBraceletplusSQLiteHelper.addRunningData(db, "", tid);
		IBraceletplusSQLiteHelper.addRunningData(db, "userid", uid);
		return tid;
	}
}
