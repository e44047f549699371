/*
 * Opens LoginActivity with the package's launch intent, taps the splash image, and checks that
 * MainActivity is the next activity started, that the splash finishes, and that the launch count
 * in the login preferences is 1.
 */
package com.elsaDex.hbms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elsaDex.shark4_hardstone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The splash screen, as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void tappingTheSplashOpensHomeAndCountsTheLaunch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup runs the activity through create, start and resume, so its views exist before the
		// tap.
		Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		login.findViewById(R.id.use_img).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
		// getInt defaults to 0, so 1 means exactly one launch was counted in fresh preferences.
		assertEquals(1, app.getSharedPreferences("login", Context.MODE_PRIVATE).getInt("count", 0));
	}
}
