/*
 * Robolectric harness plus helpers shared by the other tests. start seeds the first-launch flag,
 * hosts MaxBLEService for binding, builds SplashActivity, waits for it to finish and builds
 * whatever activity it started next. It then answers any pending permission request as granted and
 * prints that screen's visible texts. waitFor, hostService and serviceGoesAway let the other tests
 * drive the main looper and the bound service.
 */
package com.velnelio.max;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnelio.max.service.MaxBLEService;
import com.velnelio.max.splash.SplashActivity;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app with Robolectric as its host: `mvn test -Dtest=StartApp` (add
 * -Dmax.firstLaunch=false for a later launch). It plays the launcher and the user's Allow tap
 * only, then prints which screen is up and its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Any property value other than "true" (ignoring case) writes the flag as false before the
		// app starts. Otherwise the preference is left as it is.
		if (!Boolean.parseBoolean(System.getProperty("max.firstLaunch", "true"))) {
			app.getSharedPreferences("KEY_MAX", Context.MODE_PRIVATE).edit()
					.putBoolean("KEY_IS_NEW_START_UP", false).commit();
		}
		// The service must be registered before the splash screen binds to it.
		hostService(app);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		print(splash);
		waitFor(() -> splash.isFinishing(), 5000);
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Robolectric does not start the next activity itself, so it is built from the class named
		// in the recorded intent, with that intent.
		Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, next).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request != null) {
			// The user taps Allow.
			shadowOf(app).grantPermissions(request.requestedPermissions);
			// A new int array is all zeros, which equals PackageManager.PERMISSION_GRANTED for
			// each permission.
			int[] granted = new int[request.requestedPermissions.length];
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		}
		// Runs the work posted by the permission result before the screen is printed.
		shadowOf(Looper.getMainLooper()).idle();
		print(activity);
	}

	/** Runs the main looper, as the host does, until the condition holds (false after the time). */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// Each pass runs everything due on the main looper, and the 20 ms sleep lets real time
			// pass. The condition is checked once more after the last idle, so a millis of 0 still
			// gives one try.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/** Binds the app's band service as Android would: a bindService call gets its binder. */
	public static void hostService(Application app) {
		// A created, unbound service is enough. Its LocalBinder is registered for MaxBLEService's
		// component, so bindService hands it back.
		MaxBLEService service = Robolectric.buildService(MaxBLEService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MaxBLEService.class), service.onBind(null));
	}

	/** The band service goes away: Android tells each bound connection so. */
	public static void serviceGoesAway(Application app) {
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			// Only onServiceDisconnected is called. The connections stay registered with the
			// shadow.
			connection.onServiceDisconnected(new ComponentName(app, MaxBLEService.class));
		}
	}

	private static void print(Activity activity) {
		System.out.println("Screen up: " + activity.getClass().getSimpleName());
		printTexts(activity.getWindow().getDecorView());
	}

	private static void printTexts(View view) {
		// A hidden view and all of its children are skipped, and empty texts are not printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
