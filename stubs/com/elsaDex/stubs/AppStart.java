/*
 * STAND-IN start command, not part of the app: what the README's `mvn -q test -Pstart` runs.
 * In Robolectric, through the tests' AppHarness: discovery pointed at 127.0.0.1, the phone on Wi-Fi,
 * its media store (stand-in) holding two songs, the device stand-in running with a second player
 * (on 127.0.0.2, in another room); then the app as a launcher starts it, run for a while
 * (-Dstart.seconds, default 20), printing what each screen shows.
 */
package com.elsaDex.stubs;

import com.elsaDex.hbms.AppHarness;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		AppHarness h = AppHarness.start();
		h.print = true;
		DeviceStandIn.Player second = h.devices.addPlayer("Stand-in Player 2", "Bedroom");
		System.out.println("[start] devices on 127.0.0.1: player udp " + h.devices.playerPort() + ", music server tcp "
				+ h.devices.serverCmdPort() + ", coordinator tcp " + h.devices.coordinatorPort() + "; on 127.0.0.2: player udp "
				+ second.rudp.getLocalPort() + "; phone songs in " + h.phoneSongs);
		try {
			h.launch();
			h.run(Integer.getInteger("start.seconds", 20) * 1000L);
		} catch (Throwable t) {
			System.out.println("[start] stopped: " + t);
			t.printStackTrace(System.out);
		} finally {
			for (Device d : DeviceManager.mDeviceContainer) System.out.println("[start] app knows " + d.getDeviceType() + " " + d.getDeviceName() + " " + d.getDeviceIp());
			h.stop();
		}
	}
}
