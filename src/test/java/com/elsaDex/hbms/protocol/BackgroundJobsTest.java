package com.elsaDex.hbms.protocol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.elsaDex.hbms.protocol.utils.PlayingControlCmd;
import com.elsaDex.hbms.protocol.utils.PlayingMode;
import com.elsaDex.hbms.protocol.utils.PropertyInqCmd;
import com.elsaDex.hbms.ui.utils.PlayingStatus;
import com.elsaDex.stubs.DeviceStandIn;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Background jobs, reached as the system reaches them, against the device stand-in. */
public class BackgroundJobsTest extends AppAgainstStandIn {

	@Test
	public void aLostNetworkDropsTheDevicesAndANewOneFindsThemAgain() throws Exception {
		final Device server = musicServer();
		// Kept silent so the dropped devices are not found again before the network returns.
		standIn.silent = true;
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.DISCONNECTED)));
		idle();
		// The idle above has run the disconnect receiver on the main looper, so the server must
		// already be gone.
		assertTrue(!DeviceManager.mDeviceContainer.contains(server));
		standIn.silent = false;
		// The active network is set before CONNECTIVITY_ACTION is sent, so a receiver that asks
		// sees a connected Wi-Fi network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		player();
		musicServer();
	}

	@Test
	public void aRingingCallIsAnnouncedOnTheChosenPlayer() throws Exception {
		Device player = player();
		// A target list of one entry, target_device_0, holding the player's id.
		app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("call_msg_push_enable", true)
				.putInt("target_device_count", 1).putString("target_device_0", player.getDeviceId()).commit();
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
		// The awaited entry pairs a prefix with the ringing number.
		await("the call announced", () -> standIn.events.contains("1:5551234"));
	}

	@Test
	public void anAlarmIsAnnouncedOnTheChosenPlayer() throws Exception {
		Device player = player();
		app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("alarm_msg_push_enable", true)
				.putInt("target_device_count", 1).putString("target_device_0", player.getDeviceId()).commit();
		app.sendBroadcast(new Intent("com.android.alarmclock.ALARM_ALERT"));
		await("the alarm announced", () -> standIn.events.contains("3:"));
	}

	@Test
	public void anSmsIsNotAnnouncedWhileItsAlertIsOff() throws Exception {
		Device player = player();
		app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("sms_msg_push_enable", false).putBoolean("alarm_msg_push_enable", true)
				.putInt("target_device_count", 1).putString("target_device_0", player.getDeviceId()).commit();
		// an SMS-DELIVER from 5550246 reading "hi": no SMSC, first octet, the sender's 7 digits, PID, DCS, time stamp, "hi" in 7 bits
		byte[] pdu = { 0x00, 0x04, 0x07, (byte) 0x81, 0x55, 0x05, 0x42, (byte) 0xF6, 0x00, 0x00, 0x62, 0x21, 0x15, 0x01, 0x00, 0x00, 0x00, 0x02, (byte) 0xE8, 0x34 };
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu }));
		// The enabled alarm is sent after the SMS as a marker. Once the alarm has been announced,
		// the earlier SMS broadcast has had its turn, so the missing SMS entry checked below is a
		// real absence and not a wait cut short.
		app.sendBroadcast(new Intent("com.android.alarmclock.ALARM_ALERT"));
		await("the alarm announced", () -> standIn.events.contains("3:"));
		assertFalse(standIn.events.toString(), standIn.events.contains("2:5550246"));
	}

	@Test
	public void aHeadsetNextKeySkipsOnTheCurrentPlayer() throws Exception {
		Device player = knownQueue();
		replaceQueue(player, 0, 1, 2);
		PlayingMode first = new PlayingMode(PlayingMode.PlayingAction.PlaySomeone);
		first.setSongIndex(1);
		// The awaits below treat index 1 as the first song and 2 as the next one.
		send(14, DeviceType.Player.ordinal(), -100, new PlayingControlCmd(player, first));
		await("the first song playing", () -> standIn.queue.index == 1 && standIn.queue.status == 2);
		// The job acts on the current player, so the test sets it directly.
		DeviceManager.curDevice = player;
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
		await("the next song", () -> standIn.queue.index == 2);
	}

	@Test
	public void thePhoneVolumeFollowsToTheCurrentPlayer() throws Exception {
		DeviceManager.curDevice = player();
		((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 6, 0);
		// The test relies on this notification on the VOLUME_RING setting's URI, not on
		// setStreamVolume, to reach the app.
		app.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.VOLUME_RING), null);
		// 6 of 15 scaled to 100 gives 6 × 100 / 15 = 40.
		await("the player's volume at 6 of 15", () -> standIn.player.volume() == 40);
	}

	@Test
	public void shakingThePhoneWithTheScreenOffTurnsTheCurrentPlayerUp() throws Exception {
		final Device player = player();
		// The volume is fetched first, so the app has a level to raise.
		send(41, 0, 0, new PropertyInqCmd(player, new int[] { 3 }));
		await("the player's volume", () -> player.getPropBykey(3) != null);
		DeviceManager.curDevice = player;
		SensorManager sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Registered with the shadow SensorManager so the app finds an accelerometer.
		shadowOf(sensors).addSensor(accelerometer);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		// Four x readings swing 0, 20, -20, 20. Each is followed by 150 ms of main-looper time and
		// 150 ms of real time, so the swings are spaced apart on either clock.
		for (float x : new float[] { 0, 20, -20, 20 }) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { x, 0, 0 }).build());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
			Thread.sleep(150);
		}
		// Going by the description, 40 is 10 above the player's volume before the shake.
		await("the player's volume up by 10", () -> standIn.player.volume() == 40);
	}

	@Test
	public void channelsAreKeptAliveAndAPlayerThatStopsAnsweringIsDropped() throws Exception {
		final Device server = musicServer();
		final Device player = player();
		await("two keep-alives answered", () -> standIn.server.keepAlives >= 2 && server.getSendTcpKeepLivePackTimes() <= 1);
		assertTrue(server.isCmdChannelSetUp());
		standIn.silent = true;
		for (int round = 0; round < 8; round++) send(1001, 0, 0, null);
		await("the player dropped", () -> DeviceManager.getDeviceByID(player.getDeviceId(), DeviceType.Player) == null);
		await("the player reported offline", () -> {
			// Looks for a message 57 to the screen handler that carries the player object.
			for (Message m : ui) if (m.what == 57 && m.obj == player) return true;
			return false;
		});
	}

	@Test
	public void aRingingCallPausesAPlayingPlayerListedAfterAnIdleOne() throws Exception {
		final Device first = player();
		final DeviceStandIn.Player second = standIn.addPlayer("Stand-in Player 2", "Bedroom");
		// Set before the app finds the second player, so the status it first learns is playing.
		second.queue.status = 2;
		await("the first player idle and the second playing", new Callable<Boolean>() {
			long asked;
			public Boolean call() {
				Device d = DeviceManager.getDeviceByID(second.mac, DeviceType.Player);
				PlayingStatus s = d == null ? null : DeviceManager.curPlayingStatusMap.get(d);
				// asked as MainActivity asks a found player, so it learns where the app listens
				if (d != null && s == null && System.currentTimeMillis() - asked > 500) {
					asked = System.currentTimeMillis();
					send(41, 0, 0, new PropertyInqCmd(d, new int[] { 1 }));
				}
				// Both players need a status before the ringing, the first idle and the second
				// playing, so the call has to pass over an idle player.
				return DeviceManager.curPlayingStatusMap.get(first) != null && s != null && s.curPlayingStatus == PlayingStatus.Status.playing;
			}
		});
		await("the second player paused", new Callable<Boolean>() {
			long rang;
			public Boolean call() {
				// rung again while the app's list of seen players is being refilled
				if (System.currentTimeMillis() - rang > 2000) {
					rang = System.currentTimeMillis();
					app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
							.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
				}
				// The description treats status 1 as paused.
				return second.queue.status == 1;
			}
		});
	}
}
