package com.lanratra.ibraceletplus.rtco;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import com.sollavel.Ble.BleService;

import band.FakeBand;
import stubs.host.MemberService;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric starts the launcher activity that the manifest names (the app's, or the one
 * that -Dstart.activity names), as Android would, with the member service and a band near the phone,
 * writes a PNG of its screen and prints the texts it shows. Run by the README's start commands only.
 */
@RunWith(HostTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		// The member service starts before the account or band below is set up.
		MemberService.start();
		String name = System.getProperty("start.activity");
		// Without -Dstart.activity, the app's own launcher starts with only a band near the phone.
		// A named activity gets a signed-in account bound to the same band address.
		if (name == null)
			FakeBand.install(RuntimeEnvironment.getApplication(), "prime", "C0:FF:EE:00:00:01");
		else	// the OTA tool updates the band bound on this phone: an account that has bound the band near
			JobTestSupport.signedIn("start@example.com", "uid-start", "C0:FF:EE:00:00:01");
		// Android binds the OTA tool's service when it asks
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), BleService.class), Robolectric.setupService(BleService.class).onBind(null));
		// A null name takes the first launcher entry that matches.
		Activity activity = launch(name);
		// the band answers on other threads
		for (int i = 0; i < 40; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		View root = activity.getWindow().getDecorView().getRootView();
		// The bitmap takes the decor view's laid-out size. createBitmap throws if either side is
		// zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The default is relative to the working directory, resolved here so the printed path is
		// absolute.
		File png = new File(System.getProperty("start.png", "target/start/screen.png")).getAbsoluteFile();
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality of 100 has no effect on it.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Started " + activity.getClass().getName());
		System.out.println("Screen: " + png);
		printTexts(root);
	}

	/** Starts the app's MAIN/LAUNCHER entry in the manifest, the first one. */
	static Activity launch() throws Exception {
		return launch(null);
	}

	/** Starts the MAIN/LAUNCHER entry in the manifest of the named activity (null: the first one), as Android's launcher does. */
	static Activity launch(String name) throws Exception {
		// setPackage keeps the query to this app's own entries.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The first entry that matches wins.
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0))
			if (name == null || name.equals(info.activityInfo.name)) {
				intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
				// asSubclass throws ClassCastException for a manifest entry that is not an
				// Activity.
				Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
				// setup() takes the activity through create, start, resume and visible, as a
				// launch would.
				return Robolectric.buildActivity(cls, intent).setup().get();
			}
		// This is reached when no entry has the name, and also when the manifest has no launcher
		// entry at all.
		throw new IllegalArgumentException("no launcher entry for " + name);
	}

	/**
	 * Walks depth-first in child order. A hidden view drops its whole subtree, and empty texts are
	 * skipped.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("Text: " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
