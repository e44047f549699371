package com.belvero.datas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.elsaDex.misc.IMusicServiceCallback;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** SourceService as HbmsService binds it: callbacks out, and downloads from another music server. */
public class SourceServiceBindingTest extends SourceServiceTestBase {
	static final String REMOTE_MAC = "A1B2C3D4E5F6";

	/** What HbmsService answers: the devices it knows (one remote music server) and song names. */
	static class Callback extends IMusicServiceCallback.Stub {
		/**
		 * Broadcast byte arrays and "cmd/data" port strings, in arrival order; next() takes them
		 * one at a time, so a test has to consume them in the order the service makes them.
		 */
		final BlockingQueue<Object> calls = new LinkedBlockingQueue<Object>();
		/**
		 * Stay -1 until a test points them at its own server sockets; the port getters return them
		 * only for REMOTE_MAC.
		 */
		int remoteCmdPort = -1, remoteDownloadPort = -1;

		public void BroadcastMusicServerData(byte[] data) { calls.add(data); }
		public void CmdAndDataMonitorPortChanged(int cmdPort, int dataPort) { calls.add(cmdPort + "/" + dataPort); }
		public boolean isThatDevice(String ip, int type) { return false; }
		/**
		 * Only REMOTE_MAC with type 2 resolves; any other MAC or type gives null.
		 */
		public String getDeviceIp(String mac, int type) { return REMOTE_MAC.equals(mac) && type == 2 ? "127.0.0.1" : null; }
		public int getDeviceTcpCmdPort(String mac, int type) { return REMOTE_MAC.equals(mac) ? remoteCmdPort : -1; }
		public int getDeviceTcpDataPort(String mac, int type) { return REMOTE_MAC.equals(mac) ? 0 : -1; }
		public int getDeviceTcpDownloadPort(String mac, int type) { return REMOTE_MAC.equals(mac) ? remoteDownloadPort : -1; }
		/**
		 * Only song 77 has a name, and the download test expects that name as the cached file
		 * hbms/cache/Gamma.mp3.
		 */
		public String getSongName(String mac, long songId) { return songId == 77 ? "Gamma.mp3" : null; }

		Object next() throws InterruptedException {
			// Waits up to 20 seconds; on a timeout the assertion fails here instead of returning
			// null.
			Object o = calls.poll(20, TimeUnit.SECONDS);
			assertTrue("no callback", o != null);
			return o;
		}
	}

	@Test
	public void boundClientGetsPortsAndBroadcastsAndSwitchesServer() throws Exception {
		Callback cb = new Callback();
		bind(intent("Login")).registerCallback(cb);
		start("Login");
		// The first callback after start reports the service's command and stream ports as
		// "cmd/stream".
		assertEquals(cmdPort + "/" + streamPort, cb.next());
		Device d = controllerDevice();
		d.send(0x0109, new byte[] {1, 3, 0, 'D', 'e', 'n'});
		byte[] changed = d.frame(0x010B);
		// One 0x0109 request yields both a 0x010B frame to the controller and a broadcast to the
		// callback; the name sits at offset 3 in the frame and at offset 8 in the broadcast.
		byte[] broadcast = (byte[]) cb.next();
		assertEquals(0x0B, broadcast[3]);
		assertEquals("Den", new String(broadcast, 8, 3, "UTF-8"));
		assertEquals("Den", new String(changed, 3, 3, "UTF-8"));

		// Stopping has to close the command port, so the connect below must throw
		// ConnectException.
		assertTrue(binder.startStopMusicServer(false));
		try {
			new Socket("127.0.0.1", cmdPort).close();
			fail("command port still open");
		} catch (ConnectException expected) {
		}
		assertTrue(binder.startStopMusicServer(true));
		// Restarting reports the same ports again and serves the same two-song library.
		assertEquals(cmdPort + "/" + streamPort, cb.next());
		assertEquals(2, songCount(device()));
	}

	@Test
	public void downloadsSongFromAnotherMusicServer() throws Exception {
		Callback cb = new Callback();
		ServerSocket remoteCmd = remotePort(), remoteDownload = remotePort();
		cb.remoteCmdPort = remoteCmd.getLocalPort();
		cb.remoteDownloadPort = remoteDownload.getLocalPort();
		bind(intent("Login")).registerCallback(cb);
		start("Login");
		Device d = controllerDevice();
		// Payload: the MAC bytes from Util.dealWithMacAddress, song id 77 as a little-endian
		// 32-bit value, then one zero byte.
		d.send(0x021A, concat(Util.dealWithMacAddress(REMOTE_MAC), le32(77), new byte[] {0}));
		byte[] result = d.frame(0x021B);
		// The reply echoes id 77 at offset 6 and status 0 at offset 11.
		assertEquals(77, le32(result, 6));
		assertEquals(0, result[11]);

		// the remote server: a file request on its command port, the bytes on its download port
		Socket cmd = accept(remoteCmd), data = accept(remoteDownload);
		// The service's 17-byte file request carries 0x15 at byte 3 and the song id at byte 9.
		byte[] request = read(new DataInputStream(cmd.getInputStream()), 17);
		assertEquals(0x15, request[3]);
		assertEquals(77, le32(request, 9));
		byte[] song = concat(id3v2("Gus", null), pattern(50000, 9), tail());
		// The answer names song 77 and gives the song's length, which tells the service how many
		// bytes to read from the download socket.
		cmd.getOutputStream().write(concat(new byte[] {0, 16, 0, 0x17, 0x02}, le32(77), new byte[2], le32(song.length), le32(0)));
		data.getOutputStream().write(song);

		byte[] status;
		// Polls progress frames until byte 10 reads 2, failing as soon as it reads 3; byte 11 must
		// then be 100.
		do {
			status = d.frame(0x0219);
			assertTrue("download failed", status[10] != 3);
		} while (status[10] != 2);
		assertEquals(100, status[11]);
		File cached = new File(Environment.getExternalStorageDirectory(), "hbms/cache/Gamma.mp3");
		assertArrayEquals(song, Files.readAllBytes(cached.toPath()));
		// The library grows from two songs to three once the 0x0209 frame has arrived.
		d.frame(0x0209); // scanned into the media store, the library has changed
		assertEquals(3, songCount(d));
		do {
			d.send(0x0218, new byte[0]); // job inquiry, until the finished job has left the list
		} while (d.frame(0x0219).length != 0);
	}

	@Test
	public void pendingDownloadsAreEachReportedFailedWhenTheServerHangsUp() throws Exception {
		Callback cb = new Callback();
		ServerSocket remoteCmd = remotePort(), remoteDownload = remotePort();
		cb.remoteCmdPort = remoteCmd.getLocalPort();
		cb.remoteDownloadPort = remoteDownload.getLocalPort();
		bind(intent("Login")).registerCallback(cb);
		start("Login");
		Device d = controllerDevice();
		for (int song : new int[] {77, 78}) {
			d.send(0x021A, concat(Util.dealWithMacAddress(REMOTE_MAC), le32(song), new byte[] {0}));
			assertEquals(0, d.frame(0x021B)[11]);
		}
		Socket cmd = accept(remoteCmd);
		read(new DataInputStream(cmd.getInputStream()), 17);
		// Only one request is read before the command socket is closed; both queued songs must
		// then be reported with status 3, song 77 first.
		cmd.close();
		for (int song : new int[] {77, 78}) {
			byte[] status = d.frame(0x0219);
			assertEquals(song, le32(status, 6));
			assertEquals(3, status[10]);
		}
	}

	@Test
	public void aClientThatFailsADeviceQueryStillGetsLaterBroadcasts() throws Exception {
		Callback cb = new Callback() {
			@Override
			public String getDeviceIp(String mac, int type) {
				// Throws for any MAC but REMOTE_MAC, so the request for 0A0B0C0D0E0F fails inside
				// the callback.
				if (!REMOTE_MAC.equals(mac)) throw new IllegalStateException("unknown device " + mac);
				return super.getDeviceIp(mac, type);
			}
		};
		bind(intent("Login")).registerCallback(cb);
		start("Login");
		assertEquals(cmdPort + "/" + streamPort, cb.next());
		Device d = controllerDevice();
		d.send(0x021A, concat(Util.dealWithMacAddress("0A0B0C0D0E0F"), le32(5), new byte[] {0}));
		// The failed query yields status 3, and the broadcast after it must still reach this
		// callback.
		assertEquals(3, d.frame(0x021B)[11]);
		d.send(0x0109, new byte[] {1, 3, 0, 'D', 'e', 'n'});
		d.frame(0x010B);
		assertEquals("Den", new String((byte[]) cb.next(), 8, 3, "UTF-8"));
	}

	/** A port of the remote music server on 127.0.0.1, closed after the test. */
	ServerSocket remotePort() throws IOException {
		// Port 0 takes any free port; the backlog is 5 and the socket is bound to loopback only.
		ServerSocket s = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		open.add(s);
		// accept then waits at most 20 seconds before throwing SocketTimeoutException.
		s.setSoTimeout(20000);
		return s;
	}

	Socket accept(ServerSocket server) throws IOException {
		Socket s = server.accept();
		open.add(s);
		return s;
	}
}
