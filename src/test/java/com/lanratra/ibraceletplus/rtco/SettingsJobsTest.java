/*
 * Walks the settings reached from the main screen's slide menu as a logged-in user, checking both
 * what the screens show and the values written to the app's running data. logIn installs a fake
 * band at one fixed address, signs in through the start screen and waits until the user id is
 * stored; bindBand then adds the device row the set-up wizard would have added. Each test reaches
 * a page with menu and fills value-and-unit fields through type, so their focus handlers run. It
 * checks unit conversions, uploads to the local member service and the intents that are started.
 * Results from other screens are fed back with receiveResult, and the main looper is idled where
 * the code posts work.
 */
package com.lanratra.ibraceletplus.rtco;

import static com.lanratra.ibraceletplus.rtco.JobTestSupport.dialog;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.menu;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.next;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.ok;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.pick;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.post;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.running;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.text;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.rtco.theme.premier.PremierSettingNotifyInfoActivity;
import com.lanratra.ibraceletplus.rtco.theme.premier.SettingGoalsActivity;
import com.lanratra.ibraceletplus.rtco.utils.SysUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;

import band.FakeBand;
import stubs.host.MemberService;

/**
 * The settings reached from the slide menu of the main screen: the profile with its avatar and
 * password, the goals, the band page and its settings, and help with the app update check.
 */
@RunWith(HostTestRunner.class)
public class SettingsJobsTest {
	/**
	 * The address logIn installs the fake band at and bindBand stores, so the bound row matches
	 * that band.
	 */
	private static final String BAND = "C0:FF:EE:00:00:01";

	@Test
	public void profileDetailsInUsUnitsAreKeptForUpload() throws Exception {
		Activity main = logIn("profile@example.com");
		Activity profile = menu(main, 1100);

		((EditText) profile.findViewById(R.id.etNickName)).setText("Ann");
		profile.findViewById(R.id.ivFemale).performClick();
		profile.findViewById(R.id.etBirthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so 4 is the fifth month; the stored Birthday shows it
		// as 05.
		date.updateDate(1990, 4, 17);
		ok(date);

		((ViewPager) profile.findViewById(R.id.id_page_vp)).setCurrentItem(1);
		profile.findViewById(R.id.etUnit).performClick();
		// Index 1 of the unit wheel is the US choice, as the label assertion below confirms.
		pick(dialog().findViewById(R.id.wheel_view_wv), 1);
		ok(dialog());
		assertEquals(profile.getString(R.string.setting_user_info_unit_us), text(profile, R.id.etUnit));

		// The height field opens its feet and inch wheels when it gets focus, not by typing.
		profile.findViewById(R.id.tvHeight).requestFocus();
		AlertDialog wheels = dialog();
		// Feet index 3 and inch index 0 give 6 ft 0 in, stored in metric as 72 in × 2.54 = 182.88,
		// so 182.9 cm.
		pick(wheels.findViewById(R.id.wheel_view_wv_feet), 3);
		pick(wheels.findViewById(R.id.wheel_view_wv_inch), 0);
		ok(wheels);
		// Weight and stride are typed in US units: 176 lb is stored as 79.8 kg (176 × 0.4536 ≈
		// 79.83), and 30 in as 76.2 cm.
		type(profile, R.id.tvWeight, "176");
		type(profile, R.id.tvStepStride, "30");

		assertEquals("Ann", running("nickname"));
		assertEquals("2", running("Gender"));
		assertEquals("1990-05-17", running("Birthday"));
		// DistanceUnit 1 is the US choice made above.
		assertEquals("1", running("DistanceUnit"));
		assertEquals("182.9", running("Height"));
		assertEquals("79.8", running("Weight"));
		assertEquals("76.2", running("StepStride"));
		// The profile is marked as changed and waiting for upload.
		assertEquals("true", running("update_userinfo_state"));
		// Once focus has left it, the field shows US units again, beginning with the feet.
		assertTrue(text(profile, R.id.tvHeight).startsWith("6 "));

		profile.findViewById(R.id.llGoal).performClick();
		Activity goals = JobTestSupport.next(profile);
		// Goals follow the chosen unit, so distance shows in miles.
		assertTrue(text(goals, R.id.tvDistance).endsWith(goals.getString(R.string.distance_unit_mile)));
	}

	@Test
	public void avatarFromAlbumOrCameraIsCroppedSavedAndUploaded() throws Exception {
		Activity main = logIn("avatar@example.com");
		Activity profile = menu(main, 1100);

		profile.findViewById(R.id.civUserIcon).performClick();
		// Item 0 of the avatar dialog picks from the album; item 1 takes a photo.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent album = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, album.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(profile).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
		// The picked image goes straight to the platform crop action, which asks for a 160 px
		// output.
		Intent crop = shadowOf(profile).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		assertEquals(160, crop.getIntExtra("outputX", 0));
		// The crop returns its bitmap in the data extra.
		Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888));
		shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, cropped);

		final File headimg = new File(Environment.getExternalStorageDirectory(), "rtco/imgs/headimg.jpg");
		// The cropped bitmap is written to the avatar file on external storage.
		assertTrue(headimg.length() > 0);
		final URL uploaded = new URL("http://127.0.0.1:" + MemberService.PORT + "/img/" + running("userid") + ".jpg");
		// The upload is asynchronous; the URL answers 200 only once the member service holds an
		// image named after the user id.
		JobTestSupport.waitFor(() -> ((HttpURLConnection) uploaded.openConnection()).getResponseCode() == 200);
		// The server's copy must match the saved file byte for byte.
		assertArrayEquals(Files.readAllBytes(headimg.toPath()), read(uploaded));

		profile.findViewById(R.id.civUserIcon).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(profile).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera writes into a temporary file, not into the avatar file itself.
		assertEquals("headimg_temp.jpg", new File(shot.getPath()).getName());
		// With EXTRA_OUTPUT set the camera returns no data, so the result intent is null and the
		// temporary file's URI goes to the crop step.
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(shot, shadowOf(profile).getNextStartedActivity().getData());
	}

	@Test
	public void avatarThatCannotBeSavedStillShows() throws Exception {
		Activity main = logIn("avatar-unsaved@example.com");
		Activity profile = menu(main, 1100);
		// the avatar's file cannot be opened for writing: a folder holds its name
		new File(Environment.getExternalStorageDirectory(), "rtco/imgs/headimg.jpg").mkdirs();

		profile.findViewById(R.id.civUserIcon).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Bitmap photo = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
		// The crop result still arrives although the file cannot be written.
		shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// The bitmap shown is the very object the crop returned, whether or not the file was
		// written.
		assertEquals(photo, ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.civUserIcon)).getDrawable()).getBitmap());
	}

	@Test
	public void changePasswordChecksTheNewOneThenChangesIt() throws Exception {
		Activity main = logIn("password@example.com");
		Activity profile = menu(main, 1100);

		changePassword(profile, "secret1", "abc", "abc");
		// Three characters is below the 6 to 16 range the message states.
		assertEquals(String.format(profile.getString(R.string.app_login_password_len_invalid), 6, 16),
				ShadowToast.getTextOfLatestToast());
		changePassword(profile, "secret1", "newpass1", "newpass2");
		// The two new entries differ.
		assertEquals(profile.getString(R.string.app_change_password_error_new_pwd_unmatch), ShadowToast.getTextOfLatestToast());
		changePassword(profile, "wrong1", "newpass1", "newpass1");
		// A wrong old password is refused by the member service; its answer comes later, so the
		// test waits for the toast.
		waitForToast(profile.getString(R.string.app_change_password_error_499));
		changePassword(profile, "secret1", "newpass1", "newpass1");
		waitForToast(profile.getString(R.string.app_change_password_success));
		// Logging in with the hash of the new password confirms the server kept it.
		post("ronaldo-member", "login", new JSONObject().put("username", "password@example.com")
				.put("pwd", SysUtils.calcPasswordMd5("newpass1")));
	}

	@Test
	public void goalsAreKept() throws Exception {
		Activity main = logIn("goals@example.com");
		Activity profile = menu(main, 1100);
		((ViewPager) profile.findViewById(R.id.id_page_vp)).setCurrentItem(1);
		profile.findViewById(R.id.llGoal).performClick();
		Activity goals = JobTestSupport.next(profile);
		assertTrue(goals instanceof SettingGoalsActivity);

		// The distance goal starts at 2.0 km.
		assertEquals("2.0 " + goals.getString(R.string.distance_unit_km), text(goals, R.id.tvDistance));
		((EditText) goals.findViewById(R.id.etStep)).setText("8000");
		// Distance typed in km is stored in metres, 3.5 as 3500, and the field shows value and
		// unit again after focus leaves.
		type(goals, R.id.tvDistance, "3.5");
		((EditText) goals.findViewById(R.id.etCalorie)).setText("450");
		((EditText) goals.findViewById(R.id.etActivityTime)).setText("45");
		((EditText) goals.findViewById(R.id.etSleep)).setText("7");

		assertEquals("8000", running("goal_step"));
		assertEquals("3500", running("goal_distance"));
		assertEquals("3.5 " + goals.getString(R.string.distance_unit_km), text(goals, R.id.tvDistance));
		assertEquals("450", running("goal_calorie"));
		assertEquals("45", running("goal_activity_time"));
		assertEquals("7", running("goal_sleep"));
	}

	@Test
	public void bandPageShowsTheBoundBandAndLeadsOn() throws Exception {
		Activity main = logIn("bandpage@example.com");
		bindBand("prime");
		// The band page reads battery and last sync time from the running data.
		IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "temp_battery_value", "80");
		Calendar synced = Calendar.getInstance();
		// Calendar months are zero-based constants; the page formats this moment as year-month-day
		// hours:minutes.
		synced.set(2024, Calendar.MARCH, 5, 7, 9);
		IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Last_Read_Band_Data_Time",
				String.valueOf(synced.getTimeInMillis()));

		// This menu entry starts no activity, so menu returns null; its page replaces the main
		// screen's content pane.
		assertNull(menu(main, 800));
		View page = main.getFragmentManager().findFragmentById(R.id.content_pane).getView();
		assertEquals(View.VISIBLE, page.findViewById(R.id.llConnectedDevice).getVisibility());
		assertEquals("prime", ((TextView) page.findViewById(R.id.tvName)).getText().toString());
		// The logo resource follows the stored band type.
		assertEquals(R.drawable.device_prime, shadowOf(((ImageView) page.findViewById(R.id.ivLogo)).getDrawable()).getCreatedFromResId());
		assertNotNull(((ImageView) page.findViewById(R.id.ivBattery)).getDrawable());
		assertEquals("2024-03-05 07:09", ((TextView) page.findViewById(R.id.tvLastSyncTime)).getText().toString());

		// Adding a band leads to device configuration, while tapping the bound band opens its
		// settings.
		page.findViewById(R.id.llNewDevice).performClick();
		assertEquals(DeviceConfigureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		page.findViewById(R.id.llConnectedDevice).performClick();
		assertEquals(PremierSettingNotifyInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bandSettingsToggleAndUnpairing() throws Exception {
		Activity main = logIn("bandsettings@example.com");
		bindBand("prime");
		menu(main, 800);
		View page = main.getFragmentManager().findFragmentById(R.id.content_pane).getView();
		page.findViewById(R.id.llConnectedDevice).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		Activity settings = Robolectric.buildActivity(PremierSettingNotifyInfoActivity.class, open).setup().get();

		// One click each flips every switch from its stored default: background sync turns on, the
		// rest turn off.
		int[] toggles = { R.id.ivSyncBackground, R.id.ivAntiLost, R.id.ivCallNotify, R.id.ivSmsNotify,
				R.id.ivControlCamera, R.id.ivControlMusic };
		for (int id : toggles)
			settings.findViewById(id).performClick();
		assertEquals("true", running("Enable_Sync_Background"));
		assertEquals("false", running("Enable_Anti_Lost"));
		assertEquals("false", running("Enable_New_Call"));
		assertEquals("false", running("Enable_New_Sms"));
		assertEquals("false", running("Enable_Remote_Control_Camera"));
		assertEquals("false", running("Enable_Remote_Control_Music"));
		// QQ and WeChat need notification access: OK goes to the system screen, Cancel turns both off
		settings.findViewById(R.id.ivMobileQQNotification).performClick();
		assertEquals("true", running("Enable_New_MobileQQ"));
		// OK leaves the setting on and opens the system notification access screen.
		ok(dialog());
		assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
		settings.findViewById(R.id.ivWeChatNotification).performClick();
		// Cancel on the second switch turns off both notification settings, not only the one just
		// tapped.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("false", running("Enable_New_MobileQQ"));
		assertEquals("false", running("Enable_New_WeChat"));

		// Deleting the band finishes the settings screen with a result; handing that to the main
		// screen clears the stored address and updates the page.
		settings.findViewById(R.id.ivDeviceDelete).performClick();
		ok(dialog());
		assertTrue(settings.isFinishing());
		shadowOf(main).receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		ShadowLooper.idleMainLooper();
		assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper, running("userid")).getBleDeviceAddress());
		assertEquals(View.GONE, page.findViewById(R.id.llConnectedDevice).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.tvHint).getVisibility());
		// remote camera control is off now: the band's shutter key opens no camera
		main.sendBroadcast(new Intent("RTCO.TAKE_PICTURE"));
		ShadowLooper.idleMainLooper();
		assertFalse(main.getFragmentManager().findFragmentById(R.id.content_pane) instanceof CameraFragment);
	}

	@Test
	public void helpShowsManualPolicyAndVersion() throws Exception {
		Activity main = logIn("help@example.com");
		bindBand("base");
		Activity help = menu(main, 1300);
		// The version name shown must read 1.0.
		assertEquals("1.0", text(help, R.id.tvAppVer));

		help.findViewById(R.id.tvUserManual).performClick();
		// The manual shown matches the bound band type, here base.
		assertTrue(html(JobTestSupport.next(help)).contains("Base band manual"));
		help.findViewById(R.id.tvPolicy).performClick();
		Activity policy = JobTestSupport.next(help);
		assertEquals(help.getString(R.string.action_register_tip1_2), text(policy, R.id.tvTitle));
		assertTrue(html(policy).contains("Privacy policy"));
	}

	@Test
	public void checkForUpdateOffersTheNewerVersion() throws Exception {
		Activity main = logIn("update@example.com");
		Activity help = menu(main, 1300);
		help.findViewById(R.id.tvUpdateApp).performClick();
		// The check runs in the background; the test waits for a dialog whose title names version
		// 1.1.
		JobTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("1.1"));
		ok(ShadowAlertDialog.getLatestAlertDialog());
		// OK opens the download link with a VIEW intent for the newer package.
		Intent download = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertTrue(download.getDataString().endsWith("rtco-2.apk"));
	}

	@Test
	public void updateFirmwareNeedsAConnectedBand() throws Exception {
		Activity main = logIn("firmware@example.com");
		bindBand("prime");
		Activity help = menu(main, 1300);

		help.findViewById(R.id.tvUpdateDevice).performClick();
		// The band is bound here but never connected, so Help shows the not-available message and
		// starts nothing.
		assertEquals(help.getString(R.string.app_device_error_not_available), shadowOf(dialog()).getMessage().toString());
		assertNull(shadowOf(help).getNextStartedActivity());
	}

	// Plays the user typing into a field that shows "value unit": focus, new value, focus elsewhere.
	private static void type(Activity activity, int id, String value) {
		EditText field = (EditText) activity.findViewById(id);
		// Focus first, so the field's focus handler sees the change; clearFocus is what commits
		// and reformats the value.
		field.requestFocus();
		field.setText(value);
		field.clearFocus();
	}

	/**
	 * Fills the three fields of the change dialog and confirms it; the outcome shows as a toast.
	 */
	private static void changePassword(Activity profile, String old, String new1, String new2) {
		profile.findViewById(R.id.llChangePwd).performClick();
		AlertDialog dialog = dialog();
		((EditText) dialog.findViewById(R.id.etOldPwd)).setText(old);
		((EditText) dialog.findViewById(R.id.etNewPwd)).setText(new1);
		((EditText) dialog.findViewById(R.id.etNewPwd2)).setText(new2);
		ok(dialog);
	}

	private static void waitForToast(final String text) throws Exception {
		// Polls, because the toast for a server answer appears only after the request ends.
		JobTestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Reads the whole response body in 4 KiB chunks until read returns -1.
	 */
	private static byte[] read(URL url) throws Exception {
		InputStream in = url.openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int len; (len = in.read(buffer)) != -1;)
			out.write(buffer, 0, len);
		in.close();
		return out.toByteArray();
	}

	private static String html(Activity page) {
		// The pages set their content with loadDataWithBaseURL, so the last data passed is the
		// HTML on screen.
		return shadowOf((WebView) page.findViewById(R.id.wvContent)).getLastLoadDataWithBaseURL().data;
	}

	// The band the user bound earlier in the set-up wizard (WizardJobsTest binds one there).
	private static void bindBand(String name) {
		// Stores the band for the signed-in user, with name used as both its name and its type.
		IBraceletplusSQLiteHelper.insertDeviceInfoData(BleFragmentActivity.iBraceletplusHelper, running("userid"), name, BAND, name);
	}

	/** A user with an account logs in from the start screen; returns the main screen once the profile exists. */
	private static Activity logIn(String email) throws Exception {
		// Every login installs a prime fake band at the fixed address.
		FakeBand.install(RuntimeEnvironment.getApplication(), "prime", BAND);
		// next returns the screen the login screen started, the main screen.
		Activity main = next(JobTestSupport.logIn(email, "secret1"));
		// The user id is stored only after the login answer arrives, so the test waits for it.
		waitFor(() -> running("userid").length() > 0);
		return main;
	}
}
