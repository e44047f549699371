package com.elsaDex.hbms.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.elsaDex.hbms.AppHarness;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.stubs.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.Callable;

/** Live voice (RtVoicePlayingActivity): the phone's microphone through its own SourceService to the stand-in player. */
@RunWith(RobolectricTestRunner.class)
public class RtVoiceScreenTest {
	private PlayingSteps s;
	private DeviceStandIn devices;

	@Before
	public void start() throws Exception {
		// the phone's microphone: a steady tone
		AppHarness.microphoneTone();
		// the menu hides live voice: the page opens for a player another phone left in live-voice mode
		s = new PlayingSteps(new byte[] { 2, 1 });
		devices = s.devices;
	}

	@After
	public void stop() {
		s.h.stop();
		// Clearing the recorded source keeps the tone from reaching later tests.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void talksThroughThePlayerFromThePhonesOwnServer() throws Exception {
		final Device phone = s.h.await("the phone's own music server", new Callable<Device>() {
			public Device call() {
				Device d = DeviceManager.getDeviceByID(DeviceManager.getLocalDevicemac(), DeviceType.MusicServer);
				return d != null && d.isCmdChannelSetUp() && devices.musicServers.containsKey(d.getDeviceId()) ? d : null;
			}
		});
		RtVoicePlayingActivity page = s.open(RtVoicePlayingActivity.class);
		page.findViewById(R.id.rt_play_mask_bt).performClick();
		s.until("the player on live voice", new Callable<Boolean>() {
			public Boolean call() {
				// Task mode 2 with sub-state 0 is live voice running, and sub-state 1 is stopped,
				// as set up in start().
				return s.task()[0] == 2 && s.task()[1] == 0;
			}
		});
		final TextView timing = (TextView) page.findViewById(R.id.rt_timing_status_view);
		s.until("the talk time counting", new Callable<Boolean>() {
			public Boolean call() {
				return timing.getText().toString().equals("00'02\""); // the player has fetched the stream for a while
			}
		});
		assertEquals(page.getString(R.string.rt_voice_click_to_stop), ((TextView) page.findViewById(R.id.rt_state_lebel)).getText().toString());
		page.findViewById(R.id.rt_play_mask_bt).performClick();
		s.until("live voice stopped on the player", new Callable<Boolean>() {
			public Boolean call() {
				return s.task()[0] == 2 && s.task()[1] == 1;
			}
		});
		s.until("the voice the player got from the phone's server", new Callable<Boolean>() {
			public Boolean call() {
				return phone.getDeviceId().equalsIgnoreCase(devices.fetchedFrom) && devices.fetchedBytes > 0;
			}
		});
		// After stopping, the talk time resets to zero.
		assertEquals("00'00\"", timing.getText().toString());
	}
}
