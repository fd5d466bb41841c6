/*
 * Starts SplashActivity, waits for it to finish on its own and reads the intent it started, so
 * each test sees which screen the stored state leads to. The language check reads the
 * application's configuration once the splash has finished.
 */
package com.velnelio.max.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.velnelio.max.StartApp;
import com.velnelio.max.been.Profile;
import com.velnelio.max.database.DatabaseProvider;
import com.velnelio.max.global.Global;
import com.velnelio.max.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher screen picks the next screen after 500 ms and applies the language. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private Intent launch() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The assertion fails if the splash has not finished within the 5000 passed to
		// StartApp.waitFor.
		assertTrue(StartApp.waitFor(splash::isFinishing, 5000));
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void firstLaunchOpensBluetoothSync() throws Exception {
		// With no stored profile or preferences, the splash goes to BluetoothActivity.
		assertEquals(BluetoothActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void laterLaunchAppliesProfileLanguageAndOpensMain() throws Exception {
		Profile profile = new Profile();
		profile.setName("Ann");
		// The language at index 1 of ARRAY_LANGUAGE must lead to the fr locale after the launch.
		profile.setLanguage(Global.ARRAY_LANGUAGE[1]);
		DatabaseProvider.insertProfile(app, profile);
		app.getSharedPreferences("KEY_MAX", Context.MODE_PRIVATE).edit()
				.putBoolean("KEY_IS_NEW_START_UP", false).putString("KEY_PROFILE_NAME", "Ann").commit();

		assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
		assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());
	}
}
