/*
 * Robolectric tests that drive the account screens through their views: log in, password recovery,
 * registration, logging out, a refused session, and the validation and server error messages. Each
 * job starts from AppStart.launch() or JobTestSupport.logIn and follows the started activities
 * with JobTestSupport.next. Results are checked through running(key), the values the app keeps in
 * its running data. MemberService is started in each test with the accounts it should know, and it
 * is stopped to make the recovery request fail.
 */
package com.lanratra.ibraceletplus.rtco;

import static com.lanratra.ibraceletplus.rtco.JobTestSupport.clickMenu;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.dialogSaying;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.quits;
import static com.lanratra.ibraceletplus.rtco.JobTestSupport.running;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.lanratra.ibraceletplus.rtco.theme.premier.HtmlContentActivity;
import com.lanratra.ibraceletplus.rtco.theme.premier.PremierMainActivity;
import com.lanratra.ibraceletplus.rtco.theme.premier.PremierSlideListFragment;

import java.util.concurrent.Callable;

import stubs.host.MemberService;

/** The account jobs, from the welcome screen, against the member-service stand-in. */
@RunWith(HostTestRunner.class)
public class AccountJobsTest {

	@Test
	public void logIn() throws Exception {
		// logIn returns the login screen after signing in; its next activity must be the main
		// screen.
		Activity login = JobTestSupport.logIn("login@example.com", "secret1");
		assertEquals("login@example.com", running("username"));
		// The entry under the empty key holds a 32-character value once signed in;
		// refusedSessionSendsBackToLogin and logOutFromSlideMenu expect it to be "" again after
		// leaving.
		assertEquals(32, running("").length());
		assertTrue(JobTestSupport.next(login) instanceof PremierMainActivity);
	}

	@Test
	public void lostPassword() throws Exception {
		// The account must exist on the service for recovery to report success.
		MemberService.start().addUser("lost@example.com", "secret1");
		Activity login = JobTestSupport.next(click(AppStart.launch(), R.id.llLogin));
		Activity forget = JobTestSupport.next(click(login, R.id.llForgetPassword));
		type(forget, R.id.etName, "lost@example.com");
		click(forget, R.id.llForgetPwd);
		AlertDialog dialog = dialogSaying(forget.getString(R.string.app_getback_pwd_success));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the looper lets the click's follow-up work finish before the stored username and
		// the next activity are checked.
		ShadowLooper.idleMainLooper();
		assertEquals("lost@example.com", running("username"));
		assertTrue(JobTestSupport.next(forget) instanceof LoginActivity);
	}

	@Test
	public void lostPasswordWhileServiceIsDown() throws Exception {
		MemberService.start();
		Activity login = JobTestSupport.next(click(AppStart.launch(), R.id.llLogin));
		Activity forget = JobTestSupport.next(click(login, R.id.llForgetPassword));
		// The service goes down only after both screens are open, so only the recovery request
		// meets it.
		MemberService.stop();
		type(forget, R.id.etName, "lost@example.com");
		click(forget, R.id.llForgetPwd);
		dialogSaying(forget.getString(R.string.app_getback_pwd_error));
	}

	@Test
	public void registerFromReviewRowOpensMain() throws Exception {
		MemberService.start();
		Activity configure = JobTestSupport.next(click(AppStart.launch(), R.id.llJoin));
		((ListView) configure.findViewById(R.id.device_listView)).performItemClick(null, 2, 2);
		Activity register = JobTestSupport.next(configure);
		fillRegister(register, "review@example.com");
		// Registration answers asynchronously, so the test waits for the screen to finish before
		// reading the stored values.
		waitFinishing(register);
		assertEquals("review@example.com", running("nickname"));
		assertEquals(32, running("").length());
		// The user id stored after registration is 36 characters long.
		assertEquals(36, running("userid").length());
		assertTrue(JobTestSupport.next(register) instanceof PremierMainActivity);
	}

	@Test
	public void logOutFromSlideMenu() throws Exception {
		Activity main = JobTestSupport.next(JobTestSupport.logIn("logout@example.com", "secret1"));
		// the exit row ends the process after opening the welcome screen
		assertTrue(quits(() -> clickMenu(main, PremierSlideListFragment.PRIMIER_SLIDE_MENU_EXIT)));
		// After exit the session value, the username and the user id are all empty strings.
		assertEquals("", running(""));
		assertEquals("", running("username"));
		assertEquals("", running("userid"));
		assertTrue(JobTestSupport.next(main) instanceof WelcomeActivity);
	}

	@Test
	public void refusedSessionSendsBackToLogin() throws Exception {
		Activity login = JobTestSupport.logIn("expired@example.com", "secret1");
		// The session ends on the service's side before the main screen asks for the member info.
		IBraceletplusSQLiteHelper helper = new IBraceletplusSQLiteHelper(RuntimeEnvironment.getApplication(), "ibraceletplus.db", null, 7);
		// A 32-character value is written under the same empty key whose length logIn checks, just
		// before the main screen starts.
		IBraceletplusSQLiteHelper.addRunningData(helper, "", "0123456789abcdef0123456789abcdef");
		helper.close();
		Activity main = JobTestSupport.next(login);
		// waitFor polls until the error dialog is up. The message sits in an R.id.text view of a
		// custom layout rather than in the dialog's message, so it is read from that view.
		JobTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.text) != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.error_41004), ((TextView) dialog.findViewById(R.id.text)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming the refusal clears the session and the username and leads back to
		// LoginActivity.
		assertEquals("", running(""));
		assertEquals("", running("username"));
		assertTrue(JobTestSupport.next(main) instanceof LoginActivity);
	}

	@Test
	public void checksAndServerErrorsShowTheirMessages() throws Exception {
		MemberService.start().addUser("taken@example.com", "secret1");
		Activity login = JobTestSupport.next(click(AppStart.launch(), R.id.llLogin));
		ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the offline message comes before any field check; the saved
		// NetworkInfo is put back so the following checks can run.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(login.getString(R.string.network_error), messageAfterClick(login, R.id.llLogin));
		shadowOf(cm).setActiveNetworkInfo(network);
		// Each step fixes one field to reach the next check in order: missing username, username
		// format, then password length (6 to 16 here).
		assertEquals(login.getString(R.string.app_login_username_missed), messageAfterClick(login, R.id.llLogin));
		type(login, R.id.etName, "taken.example.com");
		assertEquals(login.getString(R.string.app_login_username_format_invalid), messageAfterClick(login, R.id.llLogin));
		type(login, R.id.etName, "taken@example.com");
		assertEquals(String.format(login.getString(R.string.app_login_password_len_invalid), 6, 16),
				messageAfterClick(login, R.id.llLogin));
		// A wrong password passes every local check and is refused by the service; the login
		// screen stays open under the error dialog.
		type(login, R.id.etPassword, "wrong-password");
		click(login, R.id.llLogin);
		dialogSaying(login.getString(R.string.app_login_error_499));
		assertFalse(login.isFinishing());

		Activity forget = JobTestSupport.next(click(login, R.id.llForgetPassword));
		// An unknown address gets the same message as the outage in
		// lostPasswordWhileServiceIsDown.
		type(forget, R.id.etName, "nobody@example.com");
		click(forget, R.id.llForgetPwd);
		dialogSaying(forget.getString(R.string.app_getback_pwd_error));

		Activity configure = JobTestSupport.next(click(AppStart.launch(), R.id.llJoin));
		((ListView) configure.findViewById(R.id.device_listView)).performItemClick(null, 2, 2);
		Activity register = JobTestSupport.next(configure);
		type(register, R.id.etName, "taken@example.com");
		type(register, R.id.etPassword, "secret1");
		// Registering without accepting the privacy terms is refused locally; the click on
		// ivPrivacy accepts them, and the already-registered address then fails on the service
		// with error_41001.
		assertEquals(register.getString(R.string.register_must_accept_privacy), messageAfterClick(register, R.id.llRegister));
		click(register, R.id.ivPrivacy);
		click(register, R.id.llRegister);
		dialogSaying(register.getString(R.string.error_41001));
		assertFalse(register.isFinishing());

		Activity policy = JobTestSupport.next(click(register, R.id.tvPolicy));
		assertTrue(policy instanceof HtmlContentActivity);
		assertEquals(register.getString(R.string.action_register_tip1_2),
				((TextView) policy.findViewById(R.id.tvTitle)).getText().toString());
		// The policy page is loaded with loadDataWithBaseURL, so its HTML is read back from the
		// WebView shadow.
		assertTrue(shadowOf((WebView) policy.findViewById(R.id.wvContent)).getLastLoadDataWithBaseURL().data
				.contains("<h2>Privacy policy</h2>"));
	}

	private static void fillRegister(Activity register, String email) {
		type(register, R.id.etName, email);
		type(register, R.id.etPassword, "secret1");
		click(register, R.id.ivPrivacy);
		click(register, R.id.llRegister);
	}

	/**
	 * Polls until the activity finishes, which happens only once the asynchronous reply has been
	 * handled.
	 */
	private static void waitFinishing(final Activity activity) throws Exception {
		JobTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	/**
	 * Local checks show their dialog during the click itself. Dismissing it keeps it from being
	 * mistaken for the next check's dialog, and the message is read from the shadow. This relies
	 * on a dialog having been shown, since getLatestAlertDialog is used without a null check.
	 */
	private static String messageAfterClick(Activity activity, int id) {
		click(activity, id);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.dismiss();
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/**
	 * Returning the activity lets a click be passed straight into next(...).
	 */
	private static Activity click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return activity;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}
