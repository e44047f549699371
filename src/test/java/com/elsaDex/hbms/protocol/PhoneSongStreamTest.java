package com.elsaDex.hbms.protocol;

import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.belvero.datas.AudioSourceData;
import com.elsaDex.hbms.HarnessTest;
import com.elsaDex.hbms.protocol.utils.SongQueueEditCmd;
import com.elsaDex.hbms.protocol.utils.SongQueueItem;

import org.junit.Test;

/** A song of the phone's own music server queued on the stand-in player: the player streams it from the phone. */
public class PhoneSongStreamTest extends HarnessTest {
	@Test
	public void thePlayerStreamsAPhoneSongFromThePhonesMusicServer() throws Exception {
		h.launch();
		final Device player = h.player();
		// The first song in AudioSourceData.songlist; a null return keeps the wait going while the
		// list is null or empty.
		final long song = h.await("the phone's songs", () -> AudioSourceData.songlist != null && !AudioSourceData.songlist.isEmpty() ? AudioSourceData.songlist.get(0).songId : null);
		Message.obtain(DeviceManager.getHbmsServiceHandler(), 8, DeviceType.Player.ordinal(), 0, player).sendToTarget();
		h.await("the player's queue version", () -> player.getCurrentPlayerQueueVersion() == h.devices.queue.version);
		String phone = DeviceManager.getHbmshService().getLocalDeviceMacAddress();
		SongQueueEditCmd cmd = new SongQueueEditCmd(player, (short) 0, SongQueueEditCmd.QueueOperate.totalreplace, player.getCurrentPlayerQueueVersion());
		cmd.addSongQueueItem(new SongQueueItem(phone, song));
		cmd.setPlayThisCmdQueue(true, 1);
		Message.obtain(DeviceManager.getHbmsServiceHandler(), 10, DeviceType.Player.ordinal(), 0, cmd).sendToTarget();
		h.await("the song streamed to the player", () -> h.devices.fetchedSong == song && h.devices.fetchedBytes > 0);
		// The fetch must have come from the phone's MAC address, compared ignoring case.
		assertTrue(phone.equalsIgnoreCase(h.devices.fetchedFrom));
	}
}
