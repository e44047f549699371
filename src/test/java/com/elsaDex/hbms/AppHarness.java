package com.elsaDex.hbms;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.HbmsProtocolService;
import com.elsaDex.hbms.ui.HbmsActivityManager;
import com.elsaDex.hbms.ui.MainActivity;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.stubs.DeviceStandIn;
import com.elsaDex.stubs.MediaStoreStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The app on its host as the screen tests use it: the device stand-in and the phone's media store stand-in
 * on 127.0.0.1, the app's services run as the system runs them, and the screens it starts followed as a
 * phone shows them. One per test: start(), launch(), then stop() in @After.
 */
public class AppHarness {
	public final Application app = RuntimeEnvironment.getApplication();
	public DeviceStandIn devices;
	/** Songs on the phone (its media store) and on the stand-in music server. */
	public File phoneSongs, serverSongs;
	/**
	 * Keyed by class name so step can deliver a started-service intent by its component; the
	 * insertion order, SourceService then HbmsService, is the order in which stop destroys them.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<String, ServiceController<? extends Service>>();
	/**
	 * The back stack, bottom first; the last entry is the screen on top.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	/** The screen resumed: the one on top, until it is paused. */
	private ActivityController<? extends Activity> resumed;
	/**
	 * Counts start commands so that each one gets a new startId.
	 */
	private int starts;
	/** The start command prints what each screen shows, as it changes. */
	public boolean print;
	/**
	 * The last text printed, so a screen is printed again only when its class or its texts change.
	 */
	private String shown = "";

	/** Two songs on the phone, three on the stand-in music server, and the stand-in devices running. */
	public static AppHarness start() throws Exception {
		AppHarness h = new AppHarness();
		// the app's process statics, fresh as in a new process: one Application and one SourceService per test here
		java.lang.reflect.Field single = com.elsaDex.hbms.protocol.NetMusicPersistentUtil.class.getDeclaredField("instance");
		single.setAccessible(true);
		// Clearing the static instance field keeps any object built in an earlier test from being
		// reused.
		single.set(null, null);
		SourceService.mIsServiceStart = false;
		SourceService.mSourcePowernOnOff = true;
		SourceService.mPlayTaskMap.clear();
		// the phone's music server declares its ports: fresh ones for each test, so that no server an earlier
		// test left listening answers in its place
		SourceService.cmdTcpServer_port = freePort();
		SourceService.streamTcpServer_port = freePort();
		com.belvero.datas.AudioSourceData.songlist = null;
		com.belvero.datas.AudioSourceData.totalSongs = 0;
		java.lang.reflect.Field images = com.elsaDex.hbms.ui.utils.ImageManager2.class.getDeclaredField("instance");
		images.setAccessible(true);
		images.set(null, null);
		com.elsaDex.hbms.ui.MusicSearchResult.MusicSearchOcreateFinish = false;
		System.setProperty("hbms.discovery.address", "127.0.0.1");
		System.setProperty("hbms.local.address", "localhost");
		WifiManager wifi = (WifiManager) h.app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(info).setSSID("standin-net");
		shadowOf(info).setMacAddress("02:00:00:00:00:01");
		shadowOf(wifi).setConnectionInfo(info);

		h.phoneSongs = new File(Environment.getExternalStorageDirectory(), "Music");
		DeviceStandIn.writeMp3(new File(h.phoneSongs, "Morning.mp3"), "Morning", "Phone Artist", "Phone Album", 12, null);
		DeviceStandIn.writeMp3(new File(h.phoneSongs, "Evening.mp3"), "Evening", "Phone Artist", "Phone Album", 14, null);
		ShadowContentResolver.registerProviderInternal("media", new MediaStoreStandIn(h.phoneSongs));

		h.serverSongs = Files.createTempDirectory("standin-songs").toFile();
		DeviceStandIn.writeMp3(new File(h.serverSongs, "01.mp3"), "River", "Stand-in Band", "Loopback", 15, null);
		DeviceStandIn.writeMp3(new File(h.serverSongs, "02.mp3"), "Harbour", "Stand-in Band", "Loopback", 18, null);
		DeviceStandIn.writeMp3(new File(h.serverSongs, "03.mp3"), "Meadow", "Other Band", "Fields", 20, null);
		// Both services are only created here; their start intents reach them later, through step.
		h.service(SourceService.class);
		final HbmsService hbms = (HbmsService) h.service(HbmsService.class);
		// Waiting for the receive thread ensures the app can hear announcements before
		// DeviceStandIn starts sending them.
		h.await("the app's notify listener", new Callable<Boolean>() {
			public Boolean call() {
				return hbms.getHbmsProtocolService().isUdpReceiveThreadRunning();
			}
		});
		// announced to this app only: other runs on the same host have their own stand-ins on 127.0.0.1
		h.devices = new DeviceStandIn(h.serverSongs, 0).announceOnlyTo(HbmsProtocolService.getBroadcastPort()).start();
		return h;
	}

	/** The phone's microphone (Robolectric's): a steady tone of 0x55 bytes, a buffer every 10 ms. */
	public static void microphoneTone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
				// Fills only the requested range, sleeps 10 ms to pace the reads and returns n, so
				// every read is full.
				Arrays.fill(b, off, off + n, (byte) 0x55);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the reading thread can still see it.
					Thread.currentThread().interrupt();
				}
				return n;
			}
		});
	}

	private static int freePort() throws java.io.IOException {
		// Binding port 0 lets the system choose a free port, which is released again for the
		// service to bind.
		java.net.ServerSocket s = new java.net.ServerSocket(0);
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}

	/** Creates the service as the system does on the first bind or start, and answers binds with its binder. */
	private Service service(Class<? extends Service> c) {
		ServiceController<? extends Service> sc = Robolectric.buildService(c).create();
		Intent bind = new Intent(app, c);
		// Registers the binder so that bindService for this class is answered with it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, c), sc.get().onBind(bind));
		services.put(c.getName(), sc);
		return sc.get();
	}

	/** As the launcher: LoginActivity, a tap on its picture, then MainActivity once it shows the stand-in's player and music server. */
	public MainActivity launch() throws Exception {
		// The package's launch intent, as the launcher sends it, opens the first screen; the click
		// on use_img then leads on to MainActivity.
		Activity login = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		login.findViewById(R.id.use_img).performClick();
		final MainActivity main = follow(MainActivity.class);
		await("the stand-in's player and music server", new Callable<Boolean>() {
			public Boolean call() {
				// The server must also report its command channel as set up, not merely be
				// discovered.
				return player() != null && server() != null && server().isCmdChannelSetUp();
			}
		});
		return main;
	}

	public Device player() {
		// Looked up by the MAC address of DeviceStandIn's player; the result is null until the app
		// has received that device.
		return DeviceManager.getDeviceByID(devices.player.mac, DeviceType.Player);
	}

	public Device server() {
		return DeviceManager.getDeviceByID(devices.server.mac, DeviceType.MusicServer);
	}

	public Activity top() {
		// Throws if no screen is open.
		return screens.get(screens.size() - 1).get();
	}

	/** Runs until the screen on top has started a screen of that class, and shows it. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T follow(final Class<T> c) throws Exception {
		await("a started " + c.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				return c.isInstance(top());
			}
		});
		// await returns only once top is an instance of c, so the cast holds.
		return (T) top();
	}

	/** Runs the main looper and the app's threads for that long, following started services and screens. */
	public void run(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// The do-while runs at least one step, even for ms of 0.
		do {
			step();
		} while (System.currentTimeMillis() < end);
	}

	/** Runs until the condition gives a non-null, non-false value, at most 30 s (a loaded machine is slow). */
	public <T> T await(String what, Callable<T> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			step();
			T v = condition.call();
			// Any value other than null and Boolean.FALSE ends the wait and is returned, so a
			// condition can return the very object it waits for.
			if (v != null && !Boolean.FALSE.equals(v)) return v;
		}
		// fail throws, so the null below is never returned.
		fail("timed out waiting for " + what);
		return null;
	}

	private void step() throws Exception {
		// Runs the main looper's tasks due in the next 50 ms of its clock, then sleeps 50 ms of
		// real time so the app's own threads and sockets make progress.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Thread.sleep(50);
		Intent s;
		while ((s = shadowOf(app).getNextStartedService()) != null) {
			ServiceController<? extends Service> sc = services.get(s.getComponent().getClassName());
			// Intents for services that start did not create are taken off the queue and dropped.
			if (sc != null) sc.withIntent(s).startCommand(0, ++starts);
		}
		// Activities started by the top screen are checked first, then those started from the
		// application context.
		Intent next = screens.isEmpty() ? null : shadowOf(top()).getNextStartedActivity();
		if (next == null) next = shadowOf(app).getNextStartedActivity();
		// A newly started screen takes precedence over a finishing top, and each step handles at
		// most one of the two.
		if (next != null && next.getComponent() != null) open(next);
		else if (!screens.isEmpty() && top().isFinishing()) {
			// the screen on top closes as on a phone: it is paused, the screen below (if any) comes back, then the
			// closed one is stopped and destroyed
			ActivityController<? extends Activity> gone = screens.remove(screens.size() - 1);
			// pauseTop pauses the screen recorded as resumed, which may be the one just removed.
			pauseTop();
			while (screens.size() > 1 && top().isFinishing()) screens.remove(screens.size() - 1).stop().destroy();
			// Before this, finished screens below are stopped and destroyed until an open one is
			// on top, always keeping the bottom screen; the new top is resumed with no intent, so
			// it only gets restart and resume.
			if (!screens.isEmpty() && !top().isFinishing()) resume(screens.get(screens.size() - 1), null);
			gone.stop().destroy();
		}
		// screens below the top that closed (before or while covered, or cleared by singleTask) are destroyed
		for (int n = screens.size() - 2; n >= 0; n--) if (screens.get(n).get().isFinishing()) screens.remove(n).stop().destroy();
		if (print && !screens.isEmpty()) {
			String now = top().getClass().getSimpleName() + " " + texts();
			if (!now.equals(shown)) System.out.println("[screen] " + now);
			shown = now;
		}
	}

	private Activity open(Intent i) throws Exception {
		// The launch mode is read from the manifest, so screens behave as declared.
		int mode = app.getPackageManager().getActivityInfo(i.getComponent(), 0).launchMode;
		// the screen on top is paused first: another shows over it, or it gets the new intent itself; once the
		// other shows it is stopped too, unless that one is a dialog-like screen that leaves it visible
		ActivityController<? extends Activity> covered = screens.isEmpty() ? null : screens.get(screens.size() - 1);
		// The top is paused before either branch, so a singleTop screen reused on top is paused
		// and then resumed with the new intent.
		pauseTop();
		// Searches from the top down for an open screen of the same class to bring back.
		for (int n = screens.size() - 1; n >= 0; n--) {
			ActivityController<? extends Activity> ac = screens.get(n);
			// a screen already shown comes to the front again: singleTask clears the screens above it,
			// REORDER_TO_FRONT / BROUGHT_TO_FRONT only move it, singleTop is reused on top
			if (ac.get().isFinishing() || !ac.get().getClass().getName().equals(i.getComponent().getClassName())) continue;
			boolean reorder = (i.getFlags() & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)) != 0;
			// A standard launch without reorder flags, or a singleTop launch whose match is not on
			// top, ends the search and builds a new instance.
			if (mode != ActivityInfo.LAUNCH_SINGLE_TASK && !reorder && !(mode == ActivityInfo.LAUNCH_SINGLE_TOP && n == screens.size() - 1)) break;
			// the cleared screens are destroyed in step(), as the other closed screens below the top
			if (mode == ActivityInfo.LAUNCH_SINGLE_TASK) for (ActivityController<? extends Activity> above : screens.subList(n + 1, screens.size())) above.get().finish();
			screens.remove(ac);
			// Removing and then adding the screen moves it to the top of the stack.
			screens.add(ac);
			resume(ac, i);
			// covered cannot be null here because a match was found; it is stopped only when
			// another screen now covers it and that screen is not a floating window.
			if (covered != ac && !ac.get().getWindow().isFloating()) covered.stop();
			return ac.get();
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		// setup runs create, start, postCreate, resume and visible, so the new screen is resumed
		// at once.
		ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, i).setup();
		screens.add(ac);
		resumed = ac;
		// A floating new screen, such as one with a dialog theme, leaves the screen below paused
		// but not stopped.
		if (covered != null && !ac.get().getWindow().isFloating()) covered.stop();
		if (print) System.out.println("[screen] " + c.getSimpleName() + " " + texts());
		return ac.get();
	}

	private void pauseTop() {
		// Only the screen recorded as resumed is paused, and the field is cleared so that screen
		// is never paused twice.
		if (resumed != null) resumed.pause();
		resumed = null;
	}

	/** A screen comes back to the front: restarted when it was stopped (onRestart, onStart), given the new intent, resumed. */
	private void resume(ActivityController<? extends Activity> ac, Intent i) {
		ac.restart();
		if (i != null) ac.newIntent(i);
		(resumed = ac).resume();
	}

	/** The texts of the visible views of the screen on top. */
	public List<String> texts() {
		List<String> out = new ArrayList<String>();
		texts(top().getWindow().getDecorView(), out);
		return out;
	}

	private static void texts(View v, List<String> out) {
		// A view that is not shown, whether hidden itself or through a parent, is skipped together
		// with all its children.
		if (!v.isShown()) return;
		// Buttons and other TextView subclasses are included; empty texts are left out.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		// Depth first and in child order, so the list follows the layout order.
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
	}

	/** Asserts that the screen on top shows that text, waiting for it. */
	public void shows(final String text) throws Exception {
		await("\"" + text + "\" on " + top().getClass().getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				return texts().contains(text);
			}
		});
		assertTrue(texts().contains(text));
	}

	public void stop() {
		// the app's reader threads end with its process on a phone
		if (DeviceManager.getHbmshService() != null) DeviceManager.getHbmshService().cancelHbmsServiceUdpTcpSrc();
		// the process ends on a phone, and its server sockets with it: here the phone's music server powers off first
		SourceService source = (SourceService) services.get(SourceService.class.getName()).get();
		source.setSourcePowerOnOff(false);
		// Quits the looper of the handler thread that ran the start commands, letting it end after
		// the messages already due.
		if (SourceService.mHandler1multicastUdp != null) SourceService.mHandler1multicastUdp.getLooper().quitSafely();
		for (ServiceController<? extends Service> sc : services.values()) {
			try {
				// Each service is destroyed inside its own try, so one failing onDestroy does not
				// keep the others, or the devices, from being shut down.
				sc.destroy();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		if (devices != null) devices.stop();
		// The app's screen list and the DeviceManager statics otherwise outlive the test, so they
		// are emptied before the next test's start.
		HbmsActivityManager.getScreenManager().popAllActivity();
		DeviceManager.removeAllReceivedDevice();
		DeviceManager.curCoordinator = null;
		DeviceManager.curDevice = null;
		DeviceManager.mAllSongs.clear();
		DeviceManager.curPlayingStatusMap.clear();
	}
}
