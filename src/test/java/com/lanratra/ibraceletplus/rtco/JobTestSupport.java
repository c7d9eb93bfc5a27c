package com.lanratra.ibraceletplus.rtco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.rtco.theme.premier.PremierSlideListFragment;
import com.lanratra.ibraceletplus.rtco.utils.SysUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Permission;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import band.FakeBand;
import stubs.host.MemberService;

/** What the job tests share: following the app from screen to screen and waiting for its workers. */
public final class JobTestSupport {
	private JobTestSupport() {
	}

	/** Runs the main looper until the condition holds (the app's HTTP and band work runs on other threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 200 tries with a 25 ms sleep: about five seconds, plus looper time, before the test
		// fails.
		for (int i = 0; i < 200; i++) {
			// Idling first lets callbacks the workers posted to the main thread run before the
			// condition is read.
			ShadowLooper.idleMainLooper();
			if (condition.call()) return;
			Thread.sleep(25);
		}
		fail("condition not reached");
	}

	/** Starts the activity that the given one started last, as Android would. */
	public static Activity next(Activity from) throws Exception {
		// This takes the intent off the started list, so each started screen is followed only
		// once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// Started with the same intent, so the screen sees the extras its caller set.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** A value of the app's running data, "" when absent. */
	public static String running(String key) {
		// A new helper on the same name and version reads what the app wrote.
		return IBraceletplusSQLiteHelper.getRunningData(
				new IBraceletplusSQLiteHelper(RuntimeEnvironment.getApplication(), "ibraceletplus.db", null, 7), key, "");
	}

	/** Posts one command to the member service as the app does; the reply must be a success. */
	public static JSONObject post(String service, String cmd, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://localhost/" + service).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		// Every command goes in this envelope: the command name, a sequence id, a version and the
		// body.
		out.write(new JSONObject().put("action_cmd", cmd).put("seq_id", "1").put("version", "1.0").put("body", body).toString().getBytes("utf-8"));
		out.close();
		InputStream in = c.getInputStream();
		// "\A" as the delimiter reads the whole reply as one token.
		JSONObject result = new JSONObject(new Scanner(in, "utf-8").useDelimiter("\\A").next());
		in.close();
		// An error_code of "200" means success; the command name becomes the failure message.
		assertEquals(cmd, "200", result.getString("error_code"));
		return result;
	}

	/**
	 * An account with its profile (uid) on the member service, logged in on this phone, its band
	 * bound here and near.
	 */
	public static FakeBand signedIn(String email, String uid, String mac) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MemberService.start().addUser(email, "secret1");
		String tid = post("ronaldo-member", "login", new JSONObject().put("username", email)
				.put("pwd", SysUtils.calcPasswordMd5("secret1"))).getJSONObject("body").getString("tid");
		post("ronaldo-member", "user_add", new JSONObject().put("tid", tid).put("uid", uid).put("name", "x"));
		IBraceletplusSQLiteHelper db = new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 7);
		// The login token is kept under the empty key; the tests read it back with running("").
		IBraceletplusSQLiteHelper.addRunningData(db, "", tid);
		IBraceletplusSQLiteHelper.addRunningData(db, "userid", uid);
		// Binds the band to this uid, so the helper's bound-band lookup returns it.
		IBraceletplusSQLiteHelper.insertDeviceInfoData(db, uid, "prime", mac, "prime");
		return FakeBand.install(app, "prime", mac);
	}

	/** A user with an account logs in from the start screen; returns the login screen once it has finished. */
	public static Activity logIn(String email, String password) throws Exception {
		MemberService.start().addUser(email, password);
		Activity welcome = AppStart.launch();
		welcome.findViewById(R.id.llLogin).performClick();
		final Activity login = next(welcome);
		((EditText) login.findViewById(R.id.etName)).setText(email);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		login.findViewById(R.id.llLogin).performClick();
		// The login screen finishing marks a completed log-in.
		waitFor(() -> login.isFinishing());
		return login;
	}

	/** The user opens the main screen's slide menu with the action bar's button and taps the row with this tag. */
	public static Void clickMenu(Activity main, int tag) {
		// android.R.id.home is the action bar's home button.
		shadowOf(main).clickMenuItem(android.R.id.home);
		// the pane slides open as frames are drawn
		View decor = main.getWindow().getDecorView();
		Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		SlidingPaneLayout pane = (SlidingPaneLayout) main.findViewById(R.id.sliding_pane_layout);
		// At most 100 frames of 16 ms, about 1.6 s; after that the rows are clicked even if the
		// pane is still closed.
		for (int i = 0; i < 100 && !pane.isOpen(); i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			decor.draw(frame);
		}
		PremierSlideListFragment menu = (PremierSlideListFragment) ((android.support.v4.app.FragmentActivity) main)
				.getSupportFragmentManager().findFragmentById(R.id.slide_list);
		ListView list = menu.getListView();
		// Every row carrying the tag is clicked; if none carries it, nothing happens and nothing
		// fails.
		for (int i = 0; i < menu.mListData.size(); i++)
			if (menu.mListData.get(i).getmTag() == tag)
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		// Runs the work the click posted.
		ShadowLooper.idleMainLooper();
		// Returns Void, so a lambda calling it fits a Callable.
		return null;
	}

	/** As clickMenu; returns the screen the row started, or null when it showed a page in the main screen. */
	public static Activity menu(Activity main, int tag) throws Exception {
		clickMenu(main, tag);
		// Peeking leaves the intent in place; next then takes it.
		return shadowOf(main).peekNextStartedActivity() != null ? next(main) : null;
	}

	/**
	 * A type of its own, so an exit can be told apart from any other SecurityException.
	 */
	private static class Quit extends SecurityException {
	}

	/** Runs action and tells whether the app ended its process (System.exit) meanwhile; the test's JVM stays. */
	public static boolean quits(Callable<?> action) throws Exception {
		// Every other permission check passes; only an exit throws, so the process is never ended.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new Quit();
			}
		});
		try {
			action.call();
			return false;
		} catch (Throwable e) {
			// The exit may arrive wrapped in other exceptions, so the whole cause chain is
			// searched.
			for (Throwable t = e; t != null; t = t.getCause())
				if (t instanceof Quit)
					return true;
			// Any other failure reaches the test unchanged.
			throw e;
		} finally {
			// Removed in every case, so later tests run with no security manager.
			System.setSecurityManager(null);
		}
	}

	/** Waits for the newest dialog to show this message. */
	public static AlertDialog dialogSaying(final String message) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// The message may be a CharSequence or null; String.valueOf makes it comparable.
				return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps a row of the main screen's dashboard (0 the band, 1 steps, 2 distance, 3 calories, 4 sleep); returns the screen it opened. */
	public static Activity openRow(Activity main, int row) throws Exception {
		ListView rows = ((ListFragment) main.getFragmentManager().findFragmentById(R.id.content_pane)).getListView();
		// A fresh row view is built only to give the click a view; the list's own children are
		// untouched.
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		Activity detail = next(main);
		ShadowLooper.idleMainLooper();
		return detail;
	}

	/** The user's profile as the member service keeps it. */
	public static JSONObject profile(String tid) throws Exception {
		return post("ronaldo-member", "member_info", new JSONObject().put("tid", tid)).getJSONObject("body").getJSONArray("userinfo").getJSONObject(0);
	}

	public static void back(Activity activity) {
		// Both down and up are sent, as a real key press would send them.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}

	/** The list's row as it is on screen now (after the list's next layout). */
	public static View shown(ListView list, int position) {
		// 100 ms lets the list lay out; children are indexed from the first visible row, and an
		// off-screen row gives null.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The newest dialog. */
	public static AlertDialog dialog() {
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		// Fails with a ClassCastException if the newest dialog is not an AlertDialog.
		return (AlertDialog) dialog;
	}

	public static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps a row of a WheelView (rows are the text views of its only child). */
	public static void pick(View wheel, int row) {
		((ViewGroup) ((ViewGroup) wheel).getChildAt(0)).getChildAt(row).performClick();
	}

	/** Taps the row of the wheel in the open dialog, then OK. */
	public static void pick(int wheelId, int row) {
		// The wheel is looked up inside the dialog, not in the activity.
		AlertDialog dialog = dialog();
		pick(dialog.findViewById(wheelId), row);
		ok(dialog);
	}
}
