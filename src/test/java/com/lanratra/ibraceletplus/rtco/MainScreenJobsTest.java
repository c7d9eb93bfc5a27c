/*
 * Runs PremierMainActivity under Robolectric against the local member service stub and a FakeBand.
 * It covers start-up sync, the slide menu, the dashboard, the band's shutter button and the exit
 * path. Most tests first call JobTestSupport.signedIn to put a token, user id and bound band into
 * the shared database. They then build the activity and poll with waitFor while calling
 * runner.run(). Results are read back from running data, the binded_device_info table, log lines
 * tagged PremierMainActivity, the member service's profile, and the fragment shown in
 * content_pane.
 */
package com.lanratra.ibraceletplus.rtco;

import static com.lanratra.ibraceletplus.rtco.JobTestSupport.back;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.clickMenu;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.next;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.post;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.profile;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.quits;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.running;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.shown;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.signedIn;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.rtco.theme.premier.ActivityReminderActivity;
import com.lanratra.ibraceletplus.rtco.theme.premier.HelpActivity;
import com.lanratra.ibraceletplus.rtco.theme.premier.PremierAboutFragment;
import com.lanratra.ibraceletplus.rtco.theme.premier.PremierMainActivity;
import com.lanratra.ibraceletplus.rtco.theme.premier.PremierMainFragment;
import com.lanratra.ibraceletplus.rtco.theme.premier.PremierSettingDeviceInfoFragment;
import com.lanratra.ibraceletplus.rtco.theme.premier.PremierSettingUserInfoActivity;
import com.lanratra.ibraceletplus.rtco.theme.premier.PremierSlideListFragment;
import com.lanratra.ibraceletplus.rtco.theme.premier.SilentAlarmsActivity;
import com.lanratra.ibraceletplus.rtco.theme.premier.SleepDetailActivity;
import com.lanratra.ibraceletplus.rtco.theme.premier.WalkDetailActivity;
import com.lanratra.ibraceletplus.rtco.utils.SysUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import band.FakeBand;
import band.ServiceRunner;
import stubs.host.MemberService;

/** The main screen: start-up sync, slide menu, dashboard, remote camera, exit. */
@RunWith(HostTestRunner.class)
public class MainScreenJobsTest {
	private Application app;
	private IBraceletplusSQLiteHelper db;
	/**
	 * Tests call run() after each band event and inside wait conditions. The band assertions that
	 * follow depend on that call.
	 */
	private final ServiceRunner runner = new ServiceRunner();
	/**
	 * The login token, which signedIn and the tests store as running data under the empty key.
	 */
	private String tid;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Uses the same database name and version as JobTestSupport, so rows written here and by
		// signedIn are seen by the app.
		db = new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 7);
		// a phone with Bluetooth LE, else the main screen closes at once
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// Started before every test so the app's HTTP calls have a server even in tests that add
		// no user.
		MemberService.start();
		// a new app process: the back-press confirmation is not armed
		ReflectionHelpers.setStaticField(PremierMainActivity.class, "isExit", false);
	}

	@Test
	public void startUpFetchesProfileAvatarBandsAndPosition() throws Exception {
		FakeBand band = signedIn("main-start@example.com", "uid-main-start", "C0:FF:EE:07:00:01");
		tid = running("");
		// Gives the server a full profile. The later asserts can only pass if start-up copies
		// these values down.
		post("ronaldo-member", "user_update", new JSONObject().put("tid", tid).put("uid", "uid-main-start").put("name", "Ann")
				.put("gender", 2).put("height", "165").put("weight", "55").put("stride", "60").put("birth", "1990-05-06"));
		post("ronaldo-member", "user_headimg_upload", new JSONObject().put("tid", tid).put("uid", "uid-main-start")
				.put("img", jpegBase64()));
		post("ronaldo-gearcenter", "gear_auth", new JSONObject().put("tid", tid).put("mac_id", "C0:FF:EE:07:00:01").put("device_name", "prime"));
		// after log-in on this phone: the token, the band bound here and a position; the profile is not here yet
		IBraceletplusSQLiteHelper.delRunningData(db, "userid");
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, position(31.23, 121.47));
		// A stale local binding. The wait below passes only after this table holds just the band
		// the server knows, so this row must be replaced.
		IBraceletplusSQLiteHelper.insertBindedDeviceInfoData(db, "base", "C0:FF:EE:07:99:99", "", "");

		Robolectric.buildActivity(PremierMainActivity.class).setup();
		final File avatar = new File(SysUtils.createSDCardDir("/rtco/imgs") + "/headimg.jpg");
		// waitFor tries 200 times with 25 ms sleeps. That gives start-up roughly five seconds to
		// connect the band, save the avatar, replace the bindings and log a successful GPS upload.
		waitFor(() -> {
			runner.run();
			return band.isConnected() && avatar.exists() && bindedMacs().equals(Arrays.asList("C0:FF:EE:07:00:01")) && logged("gps_upload result:", "\"200\"");
		});
		// The network provider's fix is the one stored, as strings: 31.23 and 121.47.
		assertEquals(Arrays.asList("31.23", "121.47"), Arrays.asList(running("latitude"), running("longitude")));
		assertEquals("uid-main-start", running("userid"));
		// The gender was posted as the number 2 and comes back as the string "2", like the other
		// profile fields.
		assertEquals(Arrays.asList("Ann", "2", "165", "55", "60", "1990-05-06"), Arrays.asList(running("nickname"),
				running("Gender"), running("Height"), running("Weight"), running("StepStride"), running("Birthday")));
	}

	@Test
	public void startUpAddsTheLocalProfileWhenTheServerHasNone() throws Exception {
		MemberService.start().addUser("main-add@example.com", "secret1");
		tid = post("ronaldo-member", "login", new JSONObject().put("username", "main-add@example.com")
				.put("pwd", SysUtils.calcPasswordMd5("secret1"))).getJSONObject("body").getString("tid");
		IBraceletplusSQLiteHelper.addRunningData(db, "", tid);
		IBraceletplusSQLiteHelper.addRunningData(db, "nickname", "Bob");
		IBraceletplusSQLiteHelper.addRunningData(db, "Height", "180");
		// no network position: the GPS one goes up
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, position(22.5, 114.1));

		Robolectric.buildActivity(PremierMainActivity.class).setup();
		// No user id is stored locally and the server has no profile. Start-up must add one, which
		// the test sees through the logged addUserInfo result.
		waitFor(() -> logged("addUserInfo result:", "\"200\"") && logged("gps_upload result:", "\"200\""));
		assertEquals("22.5", running("latitude"));
		JSONObject info = profile(tid);
		// The user id the app created and stored locally is the one the server now has.
		assertEquals(running("userid"), info.getString("uid"));
		assertEquals("Bob", info.getString("name"));
		assertEquals("180", info.getString("height"));
	}

	@Test
	public void slideMenuRowsOpenTheirPages() throws Exception {
		signedIn("main-menu@example.com", "uid-main-menu", "C0:FF:EE:07:00:02");
		PremierMainActivity main = Robolectric.buildActivity(PremierMainActivity.class).setup().get();
		PremierSlideListFragment menu = (PremierSlideListFragment) main.getSupportFragmentManager().findFragmentById(R.id.slide_list);
		List<Integer> tags = new ArrayList<Integer>();
		for (int i = 0; i < menu.mListData.size(); i++)
			tags.add(menu.mListData.get(i).getmTag());
		// a prime band: the silent alarm (1600) and activity reminder (1500) rows show
		assertEquals(Arrays.asList(0, 1100, 10000, 800, 1600, 1500, 1000, 1300, 1400), tags);

		// Rows 800, 1000 and 0 swap the fragment in content_pane and set the action bar title.
		// They start no activity.
		clickMenu(main, 800);
		assertTrue(content(main) instanceof PremierSettingDeviceInfoFragment);
		assertEquals(app.getString(R.string.left_menu_device), main.getSupportActionBar().getTitle());
		clickMenu(main, 1000);
		assertTrue(content(main) instanceof PremierAboutFragment);
		clickMenu(main, 0);
		assertTrue(content(main) instanceof PremierMainFragment);
		assertEquals(app.getString(R.string.left_menu_digital_panel), main.getSupportActionBar().getTitle());

		// Rows 1100, 1600, 1500 and 1300 start activities. next() builds the one each row started.
		clickMenu(main, 1100);
		assertTrue(next(main) instanceof PremierSettingUserInfoActivity);
		clickMenu(main, 1600);
		assertTrue(next(main) instanceof SilentAlarmsActivity);
		clickMenu(main, 1500);
		assertTrue(next(main) instanceof ActivityReminderActivity);
		clickMenu(main, 1300);
		Activity help = next(main);
		assertTrue(help instanceof HelpActivity);
		// The help screen gets its title through the "title_name" extra.
		assertEquals(app.getString(R.string.help_title), help.getIntent().getStringExtra("title_name"));

	}

	@Test
	public void dashboardShowsBandTodayAndLastNightAndOpensDetails() throws Exception {
		FakeBand band = signedIn("main-dash@example.com", "uid-main-dash", "C0:FF:EE:07:00:03");
		band.setBattery(64);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		long midnight = day.parse(day.format(new Date())).getTime();
		// the band syncs up to the last full 10 minutes: today's first slot needs 10 minutes of today
		Assume.assumeTrue(System.currentTimeMillis() - midnight > 15 * 60000L);
		// still on the band: 1500 steps today and 20 minutes of deep sleep last night
		band.addSteps(midnight, 1500);
		// Two sleep samples 60 and 50 minutes before midnight, that is 3600000 and 3000000 ms. The
		// dashboard shows them as last night's 00:20.
		band.addSleep(midnight - 3600000L, 5);
		band.addSleep(midnight - 3000000L, 5);

		PremierMainActivity main = Robolectric.buildActivity(PremierMainActivity.class).setup().get();
		waitFor(() -> {
			runner.run();
			return band.isConnected();
		});
		ListView list = ((PremierMainFragment) content(main)).getListView();
		assertEquals("prime", ((TextView) shown(list, 0).findViewById(R.id.tvName)).getText().toString());
		assertEquals(app.getString(R.string.state_connected_completed), ((TextView) shown(list, 0).findViewById(R.id.tvState)).getText().toString());
		// Before any sync the step row's counter is "0", even though the band already holds 1500
		// steps.
		assertEquals("0", ReflectionHelpers.getField(shown(list, 1).findViewById(R.id.dstvProgress), "mCount"));

		// the band row syncs; the dashboard then shows what came from the band
		list.performItemClick(shown(list, 0), 0, 0);
		// getNextStartedActivity takes the intent without building SyncDataActivity. The sync
		// itself runs in runner.run() on the next line.
		assertEquals(SyncDataActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		runner.run();
		assertEquals("1500", ReflectionHelpers.getField(shown(list, 1).findViewById(R.id.dstvProgress), "mCount"));
		assertEquals("64%", ((TextView) shown(list, 0).findViewById(R.id.tvBattery)).getText().toString());
		// Scrolls so row 4 is laid out. shown() then idles 100 ms so the list places it before the
		// read.
		list.setSelection(4);
		assertEquals("00:20", ReflectionHelpers.getField(shown(list, 4).findViewById(R.id.dstvSleep), "mCount"));
		list.performItemClick(shown(list, 4), 4, 4);
		Activity sleep = next(main);
		assertTrue(sleep instanceof SleepDetailActivity);
		assertEquals(CommonAttributes.cmd_sleep, sleep.getIntent().getIntExtra("oprCmd", -1));

		// a new goal shows on reload
		list.setSelection(1);
		IBraceletplusSQLiteHelper.addRunningData(db, "goal_step", "3000");
		// The reload broadcast makes the dashboard read goal_step again. The goal label then
		// becomes "3000 " plus the step string.
		app.sendBroadcast(new Intent("RTCO.ACTION_NOTIFY_RELOAD_DATA"));
		assertEquals("3000 " + app.getString(R.string.step), ReflectionHelpers.getField(shown(list, 1).findViewById(R.id.dstvProgress), "mPurposeCount"));
		list.performItemClick(shown(list, 1), 1, 1);
		Activity walk = next(main);
		assertTrue(walk instanceof WalkDetailActivity);
		assertEquals(CommonAttributes.cmd_walk, walk.getIntent().getIntExtra("oprCmd", -1));
	}

	@Test
	public void bandShutterOpensTheCameraThenTakesPictures() throws Exception {
		// Registers one back-facing camera and grants the CAMERA permission, so the camera page
		// can open when the shutter is pressed.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		FakeBand band = signedIn("main-camera@example.com", "uid-main-camera", "C0:FF:EE:07:00:04");
		PremierMainActivity main = Robolectric.buildActivity(PremierMainActivity.class).setup().get();
		waitFor(() -> {
			runner.run();
			return band.isConnected();
		});

		// The first shutter press only switches content_pane to CameraFragment, so the image
		// folder is still empty.
		band.pressShutter();
		runner.run();
		assertTrue(content(main) instanceof CameraFragment);
		assertEquals(app.getString(R.string.action_camera), main.getSupportActionBar().getTitle());
		File dir = new File(SysUtils.createSDCardDir("/rtco/imgs"));
		assertEquals(0, dir.list().length);
		// The second press, with the camera page showing, saves exactly one .jpg.
		band.pressShutter();
		runner.run();
		assertEquals(1, dir.list().length);
		assertTrue(dir.list()[0].endsWith(".jpg"));
	}

	@Test
	public void backReturnsToDashboardThenAsksThenUploadsChangedProfileAndQuits() throws Exception {
		signedIn("main-exit@example.com", "uid-main-exit", "C0:FF:EE:07:00:05");
		tid = running("");
		PremierMainActivity main = Robolectric.buildActivity(PremierMainActivity.class).setup().get();
		// Waits until the start-up profile fetch has logged success, so it cannot overwrite the
		// nickname set below.
		waitFor(() -> logged("getUserInfo result:", "\"200\""));
		clickMenu(main, 800);

		// The first back leaves the device page for the dashboard. It does not start the exit.
		back(main);
		assertTrue(content(main) instanceof PremierMainFragment);
		// meanwhile the profile page changed the nickname
		IBraceletplusSQLiteHelper.addRunningData(db, "nickname", "Carol");
		IBraceletplusSQLiteHelper.addRunningData(db, "update_userinfo_state", "true");
		// The second back only shows the confirm toast and keeps the activity open.
		back(main);
		assertEquals(app.getString(R.string.app_exit_confirm), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// The third back ends the process. waitFor(() -> false) never succeeds, so quits returns
		// true only if System.exit is reached, with the changed profile uploaded and the flag
		// reset to "false", before waitFor gives up.
		assertTrue(quits(() -> {
			back(main);
			waitFor(() -> false);
			return null;
		}));
		assertTrue(main.isFinishing());
		assertEquals("false", running("update_userinfo_state"));
		assertEquals("Carol", profile(tid).getString("name"));
	}

	/**
	 * An 8x8 RGB JPEG, Base64-encoded as the avatar upload body expects.
	 */
	private static String jpegBase64() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		return Base64.getEncoder().encodeToString(jpeg.toByteArray());
	}

	private static Location position(double latitude, double longitude) {
		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/**
	 * Reads the mac of every row in binded_device_info in the order the query returns them. The
	 * start-up test compares this list to exactly one address.
	 */
	private List<String> bindedMacs() {
		List<String> macs = new ArrayList<String>();
		Cursor c = db.getReadableDatabase().rawQuery("SELECT mac FROM binded_device_info", null);
		while (c.moveToNext())
			macs.add(c.getString(0));
		c.close();
		return macs;
	}

	/**
	 * Matches a PremierMainActivity log line that starts with the prefix and contains the part.
	 * For example, "gps_upload result:" with "\"200\"" matches only a reply carrying the quoted
	 * 200 code.
	 */
	private static boolean logged(String prefix, String part) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PremierMainActivity"))
			if (item.msg.startsWith(prefix) && item.msg.contains(part))
				return true;
		return false;
	}

	/**
	 * Idles the main looper first so pending fragment transactions are applied before the lookup.
	 * It uses the framework FragmentManager, not the support one that holds the slide list.
	 */
	private static android.app.Fragment content(PremierMainActivity main) {
		ShadowLooper.idleMainLooper();
		return main.getFragmentManager().findFragmentById(R.id.content_pane);
	}
}
