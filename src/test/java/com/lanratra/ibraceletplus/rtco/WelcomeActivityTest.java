package com.lanratra.ibraceletplus.rtco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


@RunWith(HostTestRunner.class)
public class WelcomeActivityTest {
	@Test
	public void introFlipsAndJoinOpensDeviceChoiceInRegisterMode() throws Exception {
		Activity welcome = AppStart.launch();
		assertTrue(welcome instanceof WelcomeActivity);
		ViewFlipper flipper = (ViewFlipper) welcome.findViewById(R.id.viewFlipper);
		assertEquals(0, flipper.getDisplayedChild());
		ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(1, flipper.getDisplayedChild());

		welcome.findViewById(R.id.llJoin).performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(DeviceConfigureActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("mode_register", next.getStringExtra("configure_mode"));
		assertTrue(welcome.isFinishing());
	}
}
