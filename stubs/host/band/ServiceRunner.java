// Stand-in for Android's service manager on the host: Robolectric only records startService and
// stopService, so this delivers the recorded ones to one live BluetoothLeService, in tests and the
// start run.
package band;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lanratra.ibraceletplus.rtco.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * One per test: run() idles the main looper and hands the app's service calls to the service, until
 * both are quiet. Calls made before run() reach the service before any of their answers do.
 */
public class ServiceRunner {
	private ServiceController<BluetoothLeService> controller;
	private int startId = 0;

	/** Delivers stops, then starts, until the app sends no more; returns the live service or null. */
	public BluetoothLeService run() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Looper looper = Looper.getMainLooper();
		boolean more = true;
		while (more) {
			more = false;
			shadowOf(looper).idle();
			Intent intent;
			// Each round delivers its stops before its starts, so a start and then a stop in one
			// round leaves the service running, whereas Android applies them in call order.
			while ((intent = app.getNextStoppedService()) != null) {
				if (isOurs(intent) && controller != null) {
					controller.destroy();
					controller = null;
				}
				more = true;
			}
			while ((intent = app.getNextStartedService()) != null) {
				if (isOurs(intent)) {
					if (controller == null)
						controller = Robolectric.buildService(BluetoothLeService.class).create();
					// straight to the service: the controller's startCommand would also run the looper
					controller.get().onStartCommand(intent, 0, ++startId);
				}
				more = true;
			}
		}
		return controller != null ? controller.get() : null;
	}

	private static boolean isOurs(Intent intent) {
		return intent.getComponent() != null
				&& intent.getComponent().getClassName().equals(BluetoothLeService.class.getName());
	}
}
