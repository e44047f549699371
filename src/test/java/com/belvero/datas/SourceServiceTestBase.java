/*
 * Shared fixture for the SourceService tests. Before each test it resets the service's static
 * state, picks fresh ports, and writes two MP3 files whose ID3v2 tags and audio are built here
 * byte by byte. After each test it closes every socket opened and shuts the service down. Tests
 * call start to create, bind and start the service, device or controllerDevice to connect, send
 * and frame to exchange command frames, and streamChannel to receive stream data. The le32,
 * concat, pattern, id3v2 and indexOf helpers build the payloads on one side and the expectations
 * on the other.
 */
package com.belvero.datas;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;

import com.elsaDex.misc.IMusicServerService;
import com.elsaDex.stubs.MediaStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts SourceService as the app does (start command with Action "Login") with two songs in
 * the phone's media store (the stand-in), and talks to its ports from 127.0.0.1 as a player or
 * controller would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SourceServiceTestBase {
	Context context;
	ServiceController<SourceService> controller;
	IMusicServerService binder;
	int cmdPort, streamPort;
	/**
	 * A Random with a fixed seed yields the same bytes on every run, and the different seeds give
	 * the picture and the two songs different contents.
	 */
	byte[] picture = pattern(200, 3), audioA = pattern(20000, 31), audioB = pattern(30000, 17);
	File music, fileA, fileB;
	/**
	 * Every socket a test opens is added here, so stopService can close it even when the test
	 * fails.
	 */
	final List<Closeable> open = new ArrayList<Closeable>();

	@Before
	public void setUpSongs() throws Exception {
		context = RuntimeEnvironment.getApplication();
		System.setProperty("hbms.discovery.address", "127.0.0.1");
		// Kept by getLocalHostIp when the host has no other IPv4 address.
		SourceService.serverIp = "127.0.0.1";
		// The service keeps its state in statics, which survive between tests in the same JVM, so
		// each one is reset before the service is created.
		SourceService.mIsServiceStart = false;
		SourceService.mSourcePowernOnOff = true;
		SourceService.mPlayTaskMap.clear();
		// Setting songlist to null with totalSongs 0 makes the next start scan the library anew.
		AudioSourceData.songlist = null;
		AudioSourceData.totalSongs = 0;
		SourceService.cmdTcpServer_port = cmdPort = freePort();
		SourceService.streamTcpServer_port = streamPort = freePort();
		music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		// MediaStoreStandIn answers queries for the "media" authority from the files in the Music
		// folder, so the files written below make up the library.
		ShadowContentResolver.registerProviderInternal("media", new MediaStoreStandIn(music));
		fileA = write(new File(music, "Alpha.mp3"), concat(id3v2("Ann", picture), audioA, tail()));
		fileB = write(new File(music, "Beta.mp3"), concat(id3v2("Bob", null), audioB, tail()));
	}

	@After
	public void stopService() throws Exception {
		for (Closeable c : open) c.close();
		if (binder != null) binder.startStopMusicServer(false);
		if (controller != null) {
			// The handler is read before destroy, and its looper is quit afterwards with
			// quitSafely, which lets the thread finish the messages already due and then end.
			Handler h = SourceService.mHandler1multicastUdp;
			controller.destroy();
			h.getLooper().quitSafely();
		}
	}

	static File write(File f, byte[] content) throws IOException {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(content);
		out.close();
		return f;
	}

	/** Starts the service with extra Action, waits until its worker has handled the start. */
	SourceService start(Intent intent) throws Exception {
		bind(intent);
		// bind runs first so the service exists and is bound before the start command reaches it;
		// every start passes startId 1.
		controller.withIntent(intent).startCommand(0, 1);
		// The start work runs on the worker handler, so sync waits until that handler has run it
		// before the test talks to the ports.
		sync(SourceService.mHandler1multicastUdp);
		return controller.get();
	}

	SourceService start(String action) throws Exception {
		return start(intent(action));
	}

	Intent intent(String action) {
		return new Intent(context, SourceService.class).putExtra("Action", action);
	}

	/** Creates the service and binds it as HbmsService does. */
	IMusicServerService bind(Intent intent) {
		// The service is created and bound only once per test, so a second start reuses it and its
		// binder.
		if (controller == null) {
			controller = Robolectric.buildService(SourceService.class, intent).create();
			binder = IMusicServerService.Stub.asInterface(controller.get().onBind(intent));
		}
		return binder;
	}

	/** Waits until the handler's thread has handled everything posted before. */
	static void sync(Handler h) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// The handler runs posted messages in order, so this runnable runs only after everything
		// posted before it; if it has not run within 20 s, the test fails.
		h.post(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		assertTrue("handler thread stuck", done.await(20, TimeUnit.SECONDS));
	}

	Device device() throws IOException {
		Device d = new Device(cmdPort);
		open.add(d);
		return d;
	}

	/** A controller: a device that has opened its command channel with 0x0103. */
	Device controllerDevice() throws IOException {
		Device d = device();
		// Reading the 0x0104 reply ensures the channel is open before the device is returned.
		d.send(0x0103, "abcdef123456".getBytes());
		d.frame(0x0104);
		return d;
	}

	/** The song count (type 13) of the 0x0108 reply. */
	static int songCount(Device d) throws IOException {
		d.send(0x0107, new byte[] {13});
		// With only type 13 requested, its item begins at offset 0, and the count is the
		// little-endian int at offset 7.
		return le32(d.frame(0x0108), 7);
	}

	/** The player's stream channel, opened before any request as a player does. */
	DataInputStream streamChannel(Device player) throws Exception {
		// The stream socket is opened before any request and gets the same 20 s read timeout as
		// the command sockets; status 3 from the inquiry below means failed.
		Socket s = new Socket("127.0.0.1", streamPort);
		s.setSoTimeout(20000);
		open.add(s);
		while (inquire(player)[0] == 3) Thread.sleep(20); // until the server has taken the channel
		return new DataInputStream(s.getInputStream());
	}

	/** Stream inquiry 0x020A: status (0 sending, 1 finished, 2 aborted, 3 failed) and song id. */
	static byte[] inquire(Device d) throws IOException {
		d.send(0x020A, new byte[0]);
		return d.frame(0x020B);
	}

	static byte[] read(DataInputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	/** A player or controller on 127.0.0.1: frames are flag, length, cmd, [handle], [seq], payload. */
	static class Device implements Closeable {
		final Socket socket;
		final DataInputStream in;
		final OutputStream out;
		/**
		 * The handle from the latest frame read whose flag has bit 2 set.
		 */
		int handle;

		Device(int port) throws IOException {
			socket = new Socket("127.0.0.1", port);
			// A 20 s read timeout makes a missing reply fail the test instead of hanging it.
			socket.setSoTimeout(20000);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		void send(int cmd, byte[] payload) throws IOException {
			// The length counts the 2 command bytes plus the payload; send(0x0107, {1, 2, 13})
			// writes 00 05 00 07 01 and then 01 02 0D.
			int len = 2 + payload.length;
			// Flag 0 means a 16-bit length with no handle and no sequence number, so a payload
			// must stay at or below 65533 bytes.
			out.write(new byte[] {0, (byte) len, (byte) (len >> 8), (byte) cmd, (byte) (cmd >> 8)});
			out.write(payload);
			out.flush();
		}

		/** Skips other frames until one with cmd comes; returns its payload, after handle and seq. */
		byte[] frame(int cmd) throws IOException {
			while (true) {
				int flag = in.readUnsignedByte();
				int len = in.readUnsignedByte() | in.readUnsignedByte() << 8;
				// Flag bit 1 extends the length with two more bytes, making it 32 bits.
				if ((flag & 1) != 0) len |= in.readUnsignedByte() << 16 | in.readUnsignedByte() << 24;
				byte[] b = new byte[len];
				in.readFully(b);
				// The body starts with the 2 command bytes, then a 2-byte handle if bit 2 is set
				// and a 2-byte sequence number if bit 4 is set; with flag 6 the skip is 6, so a
				// 10-byte body leaves a 4-byte payload.
				int skip = 2 + ((flag & 2) != 0 ? 2 : 0) + ((flag & 4) != 0 ? 2 : 0);
				if ((flag & 2) != 0) handle = (b[2] & 0xff) | (b[3] & 0xff) << 8;
				if (((b[0] & 0xff) | (b[1] & 0xff) << 8) == cmd) return Arrays.copyOfRange(b, skip, len);
			}
		}

		public void close() throws IOException {
			socket.close();
		}
	}

	/** A free port below the system's ephemeral range, where other processes' port-0 binds land. */
	static int freePort() throws IOException {
		for (int i = 0; ; i++) {
			// Picks ports from 20000 to 31999 and treats a port as free if a ServerSocket can bind
			// it; after 102 failed tries, the last exception is thrown.
			int p = 20000 + new Random().nextInt(12000);
			try {
				new ServerSocket(p).close();
				return p;
			} catch (IOException e) {
				if (i > 100) throw e;
			}
		}
	}

	static int le32(byte[] b, int i) {
		// Reads 4 bytes as a little-endian int; masking each byte stops sign extension.
		return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
	}

	static byte[] le32(int v) {
		// le32(300) gives {0x2C, 0x01, 0, 0}, the inverse of the reader above.
		return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
	}

	static byte[] pattern(int n, int k) {
		byte[] b = new byte[n];
		new Random(k).nextBytes(b);
		return b;
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) out.write(p, 0, p.length);
		return out.toByteArray();
	}

	static byte[] tail() {
		byte[] t = new byte[128];
		// 128 bytes that start with "TAG" and are zero otherwise, the shape of an ID3v1 block at
		// the end of a file.
		t[0] = 'T'; t[1] = 'A'; t[2] = 'G';
		return t;
	}

	/** An ID3v2.3 tag: a picture (APIC, first, when given), the artist and a length of 20 s. */
	static byte[] id3v2(String artist, byte[] pic) {
		// The APIC data is encoding 0, the MIME type with its 0 terminator, picture type 3, an
		// empty description ended by 0, then the image; the TLEN text "20000" is in milliseconds.
		byte[] frames = concat(pic == null ? new byte[0]
				: frame("APIC", concat(new byte[] {0}, "image/png".getBytes(), new byte[] {0, 3, 0}, pic)),
				frame("TPE1", concat(new byte[] {3}, artist.getBytes())), frame("TLEN", concat(new byte[] {3}, "20000".getBytes())));
		int n = frames.length;
		// The size is synchsafe, 7 bits per byte: n = 300 gives 0, 2, 44. The top byte is always 0
		// and n>>14 is not masked, so the layout holds for n below 2^21.
		return concat(new byte[] {'I', 'D', '3', 3, 0, 0, 0, (byte) (n >> 14), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)}, frames);
	}

	static byte[] frame(String id, byte[] data) {
		int n = data.length;
		// Each frame header is a 4-byte id, a 4-byte big-endian size with only the low two bytes
		// set (so at most 65535 bytes of data), and 2 flag bytes of 0.
		return concat(id.getBytes(), new byte[] {0, 0, (byte) (n >> 8), (byte) n, 0, 0}, data);
	}

	static int indexOf(byte[] hay, byte[] needle) {
		// A plain left-to-right search that returns the first matching offset; an empty needle
		// matches at 0, and a needle longer than hay gives -1.
		outer:
		for (int i = 0; i + needle.length <= hay.length; i++) {
			for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}
}
