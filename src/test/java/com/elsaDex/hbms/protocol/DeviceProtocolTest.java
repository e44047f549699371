/*
 * Runs the app's protocol layer against devices simulated in standIn. Each test sends a command
 * through send, passing a message number, a device type ordinal, an argument and a command object.
 * It then uses await until either the app's side (Device properties, DeviceManager containers, ui
 * messages, files in app) or standIn's side shows the result, and usually checks the other side
 * afterwards. Setup helpers such as player(), knownQueue(), replaceQueue and appQueue come from
 * AppAgainstStandIn.
 */
package com.elsaDex.hbms.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.elsaDex.hbms.protocol.utils.GroupCreateCmd;
import com.elsaDex.hbms.protocol.utils.GroupMisc;
import com.elsaDex.hbms.protocol.utils.PropertySettingCmd;
import com.elsaDex.hbms.protocol.utils.SongQueueEditCmd;
import com.elsaDex.hbms.protocol.utils.SongQueueItem;
import com.elsaDex.hbms.protocol.utils.TimerCreateCmd;
import com.elsaDex.hbms.protocol.utils.TimerMisc;
import com.elsaDex.stubs.DeviceStandIn;

import org.junit.Test;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

/** The app's protocol code (HbmsService, HbmsProtocolService, HbmsController) against the device stand-in. */
public class DeviceProtocolTest extends AppAgainstStandIn {

	@Test
	public void discoveryFindsThePlayerTheMusicServerAndTheCoordinator() throws Exception {
		assertEquals("127.0.0.1", player().getDeviceIp());
		Device server = musicServer();
		assertEquals("Stand-in Server", server.getDeviceName());
		assertEquals(standIn.serverCmdPort(), server.getTcpCmdPort());
		assertEquals(standIn.coordinator.mac, coordinator().getDeviceId());
	}

	@Test
	public void aVolumeSetIsKeptAndReportedBack() throws Exception {
		final Device player = player();
		// Sets property key 3 to 57; the app must then read 57 back from the device, and the
		// simulated player's volume must be 57.
		send(43, 0, 0, new PropertySettingCmd(player, 3, new byte[] { 57 }));
		await("the volume reported back", new Callable<Boolean>() {
			public Boolean call() {
				byte[] v = player.getPropBykey(3);
				return v != null && v[0] == 57;
			}
		});
		assertEquals(57, standIn.player.volume());
	}

	@Test
	public void aQueueSetByTheAppIsTheQueueTheAppFetches() throws Exception {
		Device player = knownQueue();
		replaceQueue(player, 0, 1, 2);
		// Empties the app's cached queue first, so the list checked below can only come from the
		// fetch that send 8 starts.
		DeviceManager.mAllSongQueue.get(player).clear();
		send(8, DeviceType.Player.ordinal(), 0, player);
		assertEquals(Arrays.asList(songId(0), songId(1), songId(2)), appQueue(player, 3));
	}

	@Test
	public void deletingTheLastQueuedSongRemovesItInTheApp() throws Exception {
		Device player = knownQueue();
		replaceQueue(player, 0, 1, 2);
		SongQueueEditCmd del = new SongQueueEditCmd(player, (short) 0, SongQueueEditCmd.QueueOperate.del, player.getCurrentPlayerQueueVersion());
		// Of the three queued songs, entry 3 is deleted, which leaves songId(0) and songId(1) in
		// the app and two items on the device.
		del.setNeedDelSongIDBuffer(new Integer[] { 3 });
		send(10, DeviceType.Player.ordinal(), 0, del);
		assertEquals(Arrays.asList(songId(0), songId(1)), appQueue(player, 2));
		assertEquals(2, standIn.queue.items.size());
	}

	@Test
	public void aCreatedTimerIsListedOnceTheDeviceConfirmsIt() throws Exception {
		final Device player = player();
		TimerMisc timer = new TimerMisc("Wake", (short) 0, (short) 0, (short) 0x30);
		timer.setTimes(new byte[] { 26, 5, 1, 7, 30, 0 });
		timer.setHoldTime(600);
		timer.setTimerAudioType(0);
		timer.addSongQueueItem(new ArrayList<SongQueueItem>(Arrays.asList(new SongQueueItem(standIn.server.mac, songId(0)))));
		timer.setPlayerID(player.getDeviceId());
		send(27, DeviceType.Player.ordinal(), 0, new TimerCreateCmd(timer, player));
		TimerMisc listed = await("the timer in the app's list", new Callable<TimerMisc>() {
			public TimerMisc call() {
				// indexOf matches a probe built from the player's id and 1 through TimerMisc's
				// equals; the timer itself was sent with 0.
				int i = DeviceManager.mAllTimerContainer.indexOf(new TimerMisc(player.getDeviceId(), (short) 1, (short) 0));
				return i < 0 ? null : DeviceManager.mAllTimerContainer.get(i);
			}
		});
		assertEquals("Wake", listed.getTimerName());
	}

	@Test
	public void aRoomGroupWithANonAsciiNameIsCreated() throws Exception {
		Device player = player();
		Device coordinator = coordinator();
		// The length passed is 5 characters, while "Küche" takes 6 bytes in UTF-8 because ü needs
		// two; the name has to come back whole.
		GroupMisc group = new GroupMisc((short) 7, "Küche", (short) "Küche".length(), (short) 0);
		group.addPlayerIds(new ArrayList<String>(Arrays.asList(player.getDeviceId())));
		send(25, 0, 0, new GroupCreateCmd(group, coordinator));
		GroupMisc shown = await("the group the coordinator reports", new Callable<GroupMisc>() {
			public GroupMisc call() {
				// The group arrives as the obj of a ui message whose what is 22.
				for (Message m : ui) if (m.what == 22) return (GroupMisc) m.obj;
				return null;
			}
		});
		assertEquals("Küche", shown.getName());
		assertEquals(Arrays.asList(player.getDeviceId()), shown.getPlayerId());
	}

	@Test
	public void aGroupQueueSetToPlayStartsThatGroup() throws Exception {
		Device player = player();
		Device coordinator = coordinator();
		GroupMisc group = new GroupMisc((short) 7, "Hall", (short) "Hall".length(), (short) 0);
		group.addPlayerIds(new ArrayList<String>(Arrays.asList(player.getDeviceId())));
		send(25, 0, 0, new GroupCreateCmd(group, coordinator));
		final DeviceStandIn.Group created = await("the group on the coordinator", new Callable<DeviceStandIn.Group>() {
			public DeviceStandIn.Group call() {
				return standIn.groups.get(7);
			}
		});
		// Takes the version of the queue the coordinator created for group 7, so the edit isn't
		// refused as stale.
		SongQueueEditCmd play = new SongQueueEditCmd(coordinator, (short) 7, SongQueueEditCmd.QueueOperate.totalreplace, created.queue.version);
		play.addSongQueueItem(new SongQueueItem(standIn.server.mac, songId(0)));
		play.setPlayThisCmdQueue(true, 1);
		send(10, DeviceType.Coordinator.ordinal(), 0, play);
		await("the group playing its queue", new Callable<Boolean>() {
			public Boolean call() {
				// Passes once the group's queue holds the one song and its status is 2.
				return created.queue.items.size() == 1 && created.queue.status == 2;
			}
		});
	}

	@Test
	public void anEditOnAStaleQueueVersionIsRefusedAndTheAppResyncs() throws Exception {
		Device player = knownQueue();
		// Moves the device's queue version to 40, so the version the app sends lags behind it.
		standIn.queue.version = 40;
		SongQueueEditCmd add = new SongQueueEditCmd(player, (short) 0, SongQueueEditCmd.QueueOperate.totalreplace, player.getCurrentPlayerQueueVersion());
		add.addSongQueueItem(new SongQueueItem(standIn.server.mac, songId(1)));
		send(10, DeviceType.Player.ordinal(), 0, add);
		final Device p = player;
		await("the app to take the device's queue version", new Callable<Boolean>() {
			public Boolean call() {
				return p.getCurrentPlayerQueueVersion() == 40;
			}
		});
		// The refused edit leaves the device's queue empty.
		assertTrue(standIn.queue.items.isEmpty());
	}

	@Test
	public void foldersWhoseNamesShareABeginningStaySideBySide() throws Exception {
		final Device server = musicServer();
		// The two folder paths share the beginning "/m", which is the case under test.
		standIn.songs.get(0).path = "/m/000.mp3";
		standIn.songs.get(1).path = "/music/001.mp3";
		standIn.songs.get(2).path = "/music/002.mp3";
		// Deleting the cached list makes send 4 fetch the song list again.
		app.deleteFile(server.getDeviceId());
		send(4, DeviceType.MusicServer.ordinal(), -1000, server);
		Map<?, ?> folders = await("the folder map of the fetched list", new Callable<Map<?, ?>>() {
			public Map<?, ?> call() {
				// The fetched list is read back as a serialized object from a file named by the
				// device id; any read failure gives null, as happens while the file does not exist
				// yet.
				try (ObjectInputStream in = new ObjectInputStream(app.openFileInput(server.getDeviceId()))) {
					return (Map<?, ?>) in.readObject();
				} catch (Exception e) {
					return null;
				}
			}
		});
		// Two separate keys, in this order and written with backslashes: "\m" is not merged into
		// "\music".
		assertEquals(Arrays.asList("\\m", "\\music"), new ArrayList<Object>(folders.keySet()));
	}
}
