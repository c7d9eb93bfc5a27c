/*
 * Checks the intro screen. Its flipper advances on a timer, and the join entry opens device choice
 * in register mode and finishes the intro. Once the intro is destroyed, the flipper no longer
 * advances.
 */
package com.lanratra.ibraceletplus.rtco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


@RunWith(HostTestRunner.class)
public class WelcomeActivityTest {
	@Test
	public void introFlipsAndJoinOpensDeviceChoiceInRegisterMode() throws Exception {
		Activity welcome = AppStart.launch();
		assertTrue(welcome instanceof WelcomeActivity);
		ViewFlipper flipper = (ViewFlipper) welcome.findViewById(R.id.viewFlipper);
		assertEquals(0, flipper.getDisplayedChild());
		// Four seconds of main-looper time are enough for one flip, from child 0 to child 1.
		ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(1, flipper.getDisplayedChild());

		welcome.findViewById(R.id.llJoin).performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(DeviceConfigureActivity.class.getName(), next.getComponent().getClassName());
		// Register mode tells device configuration that the user has no account yet.
		assertEquals("mode_register", next.getStringExtra("configure_mode"));
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void closedIntroStopsFlipping() throws Exception {
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
		ViewFlipper flipper = (ViewFlipper) controller.get().findViewById(R.id.viewFlipper);
		// Login starts another screen; the controller then takes the intro through to destroyed.
		controller.get().findViewById(R.id.llLogin).performClick();
		controller.pause().stop().destroy();
		// Eight seconds would flip at least once if the timer were still running; the flipper must
		// stay at child 0.
		ShadowLooper.idleMainLooper(8, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(0, flipper.getDisplayedChild());
	}
}
