/*
 * STAND-IN start command, not part of the app: what the README's `mvn -q test -Pstart` runs.
 * In Robolectric it points discovery at 127.0.0.1, gives the phone a Wi-Fi connection on
 * 127.0.0.1, fills the phone's media store (stand-in) from a folder of audio files (-Dsongs.dir,
 * or two small MP3 files made now), starts the device stand-in, then starts the app as a launcher
 * would and runs it for a while (-Dstart.seconds, default 20), printing what each screen shows.
 * Services the app starts or binds are run as the system runs them, through ServiceControllers.
 */
package com.elsaDex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvero.datas.SourceService;
import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.shark4_hardstone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppStart {
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	private String shown = "";

	@Test
	public void start() throws Exception {
		System.setProperty("hbms.discovery.address", "127.0.0.1");
		System.setProperty("hbms.local.address", "localhost");
		Application app = RuntimeEnvironment.getApplication();

		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(info).setSSID("standin-net");
		shadowOf(info).setMacAddress("02:00:00:00:00:01");
		shadowOf(wifi).setConnectionInfo(info);

		String dir = System.getProperty("songs.dir");
		File phoneSongs = dir != null ? new File(dir) : new File(Environment.getExternalStorageDirectory(), "Music");
		if (dir == null) {
			DeviceStandIn.writeMp3(new File(phoneSongs, "Morning.mp3"), "Morning", "Phone Artist", "Phone Album", 12, png(0x3366cc));
			DeviceStandIn.writeMp3(new File(phoneSongs, "Evening.mp3"), "Evening", "Phone Artist", "Phone Album", 14, png(0xcc6633));
		}
		ShadowContentResolver.registerProviderInternal("media", new MediaStoreStandIn(phoneSongs));

		File deviceSongs = Files.createTempDirectory("standin-songs").toFile();
		DeviceStandIn.writeMp3(new File(deviceSongs, "01.mp3"), "River", "Stand-in Band", "Loopback", 15, png(0x33aa55));
		DeviceStandIn.writeMp3(new File(deviceSongs, "02.mp3"), "Harbour", "Stand-in Band", "Loopback", 18, null);
		DeviceStandIn devices = new DeviceStandIn(deviceSongs, 15000);
		try {
			devices.start();
		} catch (java.io.IOException e) {
			devices.stop();
			devices = new DeviceStandIn(deviceSongs, 0).start();
		}
		System.out.println("[start] devices on 127.0.0.1: player udp " + devices.playerPort() + ", music server tcp " + devices.serverCmdPort()
				+ ", coordinator tcp " + devices.coordinatorPort() + "; phone songs in " + phoneSongs);

		try {
			service(app, SourceService.class);
			service(app, HbmsService.class);
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity login = open(launch);
			run(3);
			View use = login.findViewById(R.id.use_img);
			if (use != null && !login.isFinishing()) {
				System.out.println("[start] tap " + login.getResources().getResourceEntryName(R.id.use_img));
				use.performClick();
			}
			run(Integer.getInteger("start.seconds", 20));
		} catch (Throwable t) {
			System.out.println("[start] stopped: " + t);
			t.printStackTrace(System.out);
		} finally {
			for (Device d : DeviceManager.mDeviceContainer) System.out.println("[start] app knows " + d.getDeviceType() + " " + d.getDeviceName() + " " + d.getDeviceIp());
			devices.stop();
		}
	}

	/** Creates the service as the system does on the first bind or start, and answers binds with its binder. */
	private void service(Application app, Class<? extends Service> c) {
		ServiceController<? extends Service> sc = Robolectric.buildService(c).create();
		Intent bind = new Intent(app, c);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, c), sc.get().onBind(bind));
		services.put(c.getName(), sc);
	}

	private Activity open(Intent i) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, i).setup();
		screens.add(ac);
		print();
		return ac.get();
	}

	/** Runs the main looper and the app's threads for some seconds, in half-second steps, following started screens and services. */
	private void run(int seconds) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int start = 0;
		for (int step = 0; step < seconds * 2; step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(500);
			Intent s;
			while ((s = shadowOf(app).getNextStartedService()) != null) {
				ServiceController<? extends Service> sc = services.get(s.getComponent().getClassName());
				if (sc != null) sc.withIntent(s).startCommand(0, ++start);
			}
			Activity top = screens.get(screens.size() - 1).get();
			Intent next = shadowOf(top).getNextStartedActivity();
			if (next == null) next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null) open(next);
			print();
		}
	}

	private void print() {
		Activity top = screens.get(screens.size() - 1).get();
		List<String> texts = new ArrayList<String>();
		texts(top.getWindow().getDecorView(), texts);
		String now = top.getClass().getSimpleName() + " " + texts;
		if (!now.equals(shown)) System.out.println("[screen] " + now);
		shown = now;
	}

	private static void texts(View v, List<String> out) {
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
	}

	private static byte[] png(int rgb) throws Exception {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) img.setRGB(x, y, (x + y) % 4 == 0 ? 0xffffff : rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
