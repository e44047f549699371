/*
 * Robolectric test of the floating remote. It uses the harness, home screen and list helpers of
 * SettingsScreens. The app is made to look backgrounded by reporting its process as cached and
 * stopping the home screen, which should start RemoteCntService. The test then builds that service
 * from the captured intent and finds its button among the views added to the window manager.
 * Tapping it and then a player must lead to that player's PlayingActivity, with the player as
 * DeviceManager.curDevice.
 */
package com.elsaDex.hbms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.shark4_hardstone.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;

/** The floating remote (RemoteCntService, RemoteCntActivity): its button and its start. */
public class RemoteCntTest extends SettingsScreens {

	/** Once the app is in the background the floating button shows; it opens the players and a player's page. */
	@Test
	public void theFloatingRemoteOpensAPlayersPage() throws Exception {
		RunningAppProcessInfo away = new RunningAppProcessInfo(h.app.getPackageName(), Process.myPid(), null);
		// IMPORTANCE_CACHED reports the app's only process as not in front. Stopping main is what
		// makes the app check this.
		away.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) h.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(away));
		ShadowInstrumentation.getInstrumentation().callActivityOnStop(main);
		// The service is not run by Robolectric on its own. The intent is taken from the
		// started-services queue and passed to a service built by hand.
		Intent start = shadowOf(h.app).getNextStartedService();
		assertNotNull(start);
		assertEquals(RemoteCntService.class.getName(), start.getComponent().getClassName());

		// create(), then a start with flags 0 and start id 1, as the system would start it.
		ServiceController<RemoteCntService> remote = Robolectric.buildService(RemoteCntService.class, start).create().startCommand(0, 1);
		try {
			WindowManager wm = (WindowManager) remote.get().getSystemService(Context.WINDOW_SERVICE);
			View button = null;
			for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
				// Every view added through the window manager is searched. The one containing
				// R.id.playing_cnt is the floating button.
				if (v.findViewById(R.id.playing_cnt) != null) button = v.findViewById(R.id.playing_cnt);
			}
			assertNotNull("the floating button", button);
			button.performClick();
			RemoteCntActivity players = h.follow(RemoteCntActivity.class);
			ListView list = (ListView) players.findViewById(R.id.mAll_players_ids);
			tapRow(list, playerAt(list));
			h.follow(PlayingActivity.class);
			assertSame(h.player(), DeviceManager.curDevice);
		} finally {
			// Destroying in finally runs the service's teardown even when an assertion fails.
			remote.destroy();
		}
	}
}
