/*
 * STAND-IN, not part of the app: a plain stand-in for the networked devices the app controls,
 * for tests and the README start command. It is one player (reliable-UDP channel), one music
 * server and one coordinator (TCP command channels), announced and answering on 127.0.0.1 only;
 * further players (addPlayer) each on a loopback address of their own, 127.0.0.2 and on, since
 * the app tells players apart by their address.
 * Each keeps the state the app sends (name, room, volume, EQ, play state and queue, timers,
 * groups, lock, task mode, FM, Wi-Fi, clock, songs, download jobs) and reports it back in the
 * frames the app's protocol code parses. Written from the app's callers.
 * The first player fetches queued songs from the music server that holds them (this one or the
 * phone's own SourceService) over that server's command and data ports, as a player does; the
 * music server copies songs (download jobs) at a bounded pace, and a cancel stops a running copy.
 * Players refuse every activation (the licence check), keeping the serial they were sent.
 */
package com.elsaDex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class DeviceStandIn {
	static final Charset UTF8 = Charset.forName("UTF-8");
	/** Ports the app itself uses: its notify listener, where it sends discovery, its RUDP socket, its own music server. */
	public static final int APP_NOTIFY_PORT = 4998, DISCOVERY_PORT = 4999, APP_RUDP_PORT = 7001, PHONE_CMD_PORT = 5002, PHONE_DATA_PORT = 5003;
	/** Bytes a second a copy (download job) fetches at most: a test song of some dozen KB is copied at once, a song of a few MB takes seconds. */
	public static final int COPY_PACE = 256 * 1024;
	static final InetAddress LOOPBACK = loopback();

	/** Locally administered MACs, new for each stand-in, so stand-ins of other runs on the same host are other devices. */
	private final String id = String.format("02%06X00", new Random().nextInt(1 << 24));
	public final Player player = new Player(id + "A1", "Stand-in Player", "Living room", LOOPBACK);
	public final Unit server = new Unit(id + "B1", 2, "Stand-in Server", "Study");
	public final Unit coordinator = new Unit(id + "C1", 4, "Stand-in Coordinator", "Hall");
	/** The players: the first on 127.0.0.1, further ones (addPlayer) on 127.0.0.2 and on. */
	public final List<Player> players = new CopyOnWriteArrayList<Player>(Collections.singletonList(player));
	/** The first player's own queue and play state (group 0). */
	public final PlayQueue queue = player.queue;
	public final Map<Integer, Group> groups = new ConcurrentHashMap<Integer, Group>();
	public final List<Song> songs = new CopyOnWriteArrayList<Song>();
	public final List<Job> jobs = new CopyOnWriteArrayList<Job>();
	/** Announcements the player made (calls, messages, alarms), newest last. */
	public final List<String> events = new CopyOnWriteArrayList<String>();
	/** Music servers declared on the discovery port: MAC to {cmd, data, download} port. */
	public final Map<String, int[]> musicServers = new ConcurrentHashMap<String, int[]>();
	public final CopyOnWriteArraySet<Integer> appNotifyPorts = new CopyOnWriteArraySet<Integer>(Collections.singleton(APP_NOTIFY_PORT));
	/** FM stations a scan finds, in hundredths of MHz. */
	public volatile int[] fmOnAir = { 8810, 9350, 10150, 10610 };
	public volatile int[] fmFound = new int[0];
	/** Last stream the player fetched: source MAC, song id, byte count. */
	public volatile String fetchedFrom;
	public volatile long fetchedSong = -1, fetchedBytes;
	public volatile String activationSn;
	public volatile boolean silent;
	volatile boolean learn = true;

	final File songsDir;
	final int base;
	int serverVersion = 1, handles = 1;
	DatagramSocket disc;
	ServerSocket srvCmd, srvData, coordCmd;
	final List<Conn> conns = new CopyOnWriteArrayList<Conn>();
	final LinkedBlockingQueue<Socket> dataConns = new LinkedBlockingQueue<Socket>();
	final List<Thread> threads = new CopyOnWriteArrayList<Thread>();
	ScheduledExecutorService ticker;
	volatile boolean running;
	final Object fetchLock = new Object();
	volatile int fetchGen;

	/** songsDir: audio files the music server serves (may be null); basePort 0 = free ports. */
	public DeviceStandIn(File songsDir, int basePort) {
		this.songsDir = songsDir;
		this.base = basePort;
		server.prop.put(0, new byte[] { 1, 2, 13 });
	}

	/** A further player on the next loopback address (127.0.0.2 for the second), with its own MAC, name, room, volume and queue. */
	public synchronized Player addPlayer(String name, String room) throws IOException {
		int n = players.size() + 1;
		Player pl = new Player(id + String.format("%02X", 0xA0 + n), name, room, InetAddress.getByAddress(new byte[] { 127, 0, 0, (byte) n }));
		if (running) open(pl);
		players.add(pl);
		return pl;
	}

	/** Announces only to this notify port of one app and learns no other (for a test beside other apps on the same host). */
	public DeviceStandIn announceOnlyTo(int appNotifyPort) {
		learn = false;
		appNotifyPorts.clear();
		appNotifyPorts.add(appNotifyPort);
		return this;
	}

	public int playerPort() { return player.rudp.getLocalPort(); }
	public int serverCmdPort() { return srvCmd.getLocalPort(); }
	public int serverDataPort() { return srvData.getLocalPort(); }
	public int coordinatorPort() { return coordCmd.getLocalPort(); }

	public synchronized DeviceStandIn start() throws IOException {
		if (songsDir != null) loadSongs(songsDir);
		srvCmd = server(base == 0 ? 0 : base);
		srvData = server(base == 0 ? 0 : base + 1);
		coordCmd = server(base == 0 ? 0 : base + 10);
		try {
			disc = new DatagramSocket(null);
			disc.setReuseAddress(true);
			disc.bind(new InetSocketAddress(LOOPBACK, DISCOVERY_PORT));
		} catch (IOException e) {
			disc = new DatagramSocket(new InetSocketAddress(LOOPBACK, 0));
		}
		running = true;
		loop("standin-disc", new Runnable() { public void run() { discoveryLoop(); } });
		for (Player pl : players) open(pl);
		accept(srvCmd, server);
		accept(coordCmd, coordinator);
		loop("standin-data", new Runnable() { public void run() {
			while (running) try { Socket s = srvData.accept(); s.setSoTimeout(5000); dataConns.add(s); } catch (IOException e) { return; }
		} });
		ticker = Executors.newSingleThreadScheduledExecutor();
		ticker.scheduleAtFixedRate(new Runnable() { public void run() { try { tick(); } catch (Throwable t) { t.printStackTrace(); } } }, 0, 1000, TimeUnit.MILLISECONDS);
		return this;
	}

	public synchronized void stop() {
		running = false;
		if (ticker != null) ticker.shutdownNow();
		for (Player pl : players) close(pl.rudp);
		close(disc); close(srvCmd); close(srvData); close(coordCmd);
		for (Conn c : conns) close(c.socket);
		for (Socket s : dataConns) close(s);
		for (Thread t : threads) t.interrupt();
	}

	// ------------------------------------------------------------------ units and their state

	/** One device role with its properties (key as in the app's property TLVs) and timers. */
	public static class Unit {
		public final String mac;
		final int type;
		public final Map<Integer, byte[]> prop = new ConcurrentHashMap<Integer, byte[]>();
		public final List<byte[]> timers = new CopyOnWriteArrayList<byte[]>();
		long clockOffset;
		int lastTimeTag = 8;
		/** Keep-alive frames answered on this unit's channels. */
		public volatile int keepAlives;

		Unit(String mac, int type, String name, String room) {
			this.mac = mac;
			this.type = type;
			prop.put(1, name.getBytes(UTF8));
			prop.put(2, room.getBytes(UTF8));
			prop.put(18, new byte[7]);
		}

		public String name() { return new String(prop.get(1), UTF8); }
		public String room() { return new String(prop.get(2), UTF8); }
		public int volume() { byte[] v = prop.get(3); return v == null ? -1 : v[0] & 0xff; }

		/** The device clock, as set by property 4. */
		public LocalDateTime clock() { return LocalDateTime.now().plusNanos(clockOffset * 1000000L); }

		byte[] get(int key) {
			if (key == 4) {
				LocalDateTime t = clock();
				return new byte[] { (byte) lastTimeTag, (byte) (t.getYear() - 2000), (byte) t.getMonthValue(), (byte) t.getDayOfMonth(), (byte) t.getHour(), (byte) t.getMinute(), (byte) t.getSecond() };
			}
			return prop.get(key);
		}

		void set(int key, byte[] v) {
			if (key == 4) {
				if (v.length < 7) return;
				LocalDateTime t = LocalDateTime.of(2000 + (v[1] & 0xff), v[2], v[3], v[4], v[5], v[6]);
				clockOffset = t.toInstant(ZoneOffset.UTC).toEpochMilli() - LocalDateTime.now().toInstant(ZoneOffset.UTC).toEpochMilli();
				lastTimeTag = v[0] & 0xff;
			} else if (key == 3) {
				prop.put(3, new byte[] { (byte) Math.min(100, v.length == 0 ? 0 : v[0] & 0xff) });
			} else {
				prop.put(key, v);
			}
		}

		byte[] timer(int id) {
			for (byte[] t : timers) if ((t[0] & 0xff) == id) return t;
			return null;
		}
	}

	/** A player: its own queue and play state (group 0) and its reliable-UDP channel, on its own loopback address. */
	public class Player extends Unit {
		public final PlayQueue queue = new PlayQueue(0);
		public final InetAddress ip;
		DatagramSocket rudp;
		int seq = 1;
		volatile SocketAddress appRudp = new InetSocketAddress(LOOPBACK, APP_RUDP_PORT);
		final Map<Long, Object[]> rudpSeen = new LinkedHashMap<Long, Object[]>();
		final Map<Long, byte[]> frags = new HashMap<Long, byte[]>();

		Player(String mac, String name, String room, InetAddress ip) {
			super(mac, 1, name, room);
			this.ip = ip;
			prop.put(3, new byte[] { 30 });
			prop.put(7, cat(new byte[] { 1 }, "standin-net".getBytes(UTF8)));
			prop.put(8, new byte[] { 0 });
			prop.put(9, new byte[] { -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
			prop.put(12, new byte[] { 0, 0 });
			prop.put(14, new byte[] { 50, 0 });
			prop.put(15, new byte[] { 0, 0, 0 });
			prop.put(0, new byte[0]);
		}

		final Out out = new Out() {
			public void send(byte[] frame) {
				synchronized (DeviceStandIn.this) {
					int n = Math.max(1, (frame.length + 499) / 500);
					try {
						for (int k = 0; k < n; k++) {
							byte[] part = Arrays.copyOfRange(frame, k * 500, Math.min(frame.length, k * 500 + 500));
							rudp.send(packet(new Bytes().u8(0).u8(0).u16(n).u32(seq++).u16(k).u16(part.length).append(part).toByteArray(), appRudp));
						}
					} catch (IOException e) {
						// the app is not listening (yet)
					}
				}
			}
		};
	}

	/** A play queue with its version and play state: the player's (group 0) or a group's. */
	public static class PlayQueue {
		public final int group;
		public final List<Item> items = new CopyOnWriteArrayList<Item>();
		public volatile int version = 1, status, mode, index, progress;
		long startedAt, startProgress;
		volatile long durationMs;

		PlayQueue(int gp) { this.group = gp; }

		public Item current() { return index >= 1 && index <= items.size() ? items.get(index - 1) : null; }

		byte[] list() {
			Bytes b = new Bytes().u8(group).u16(version);
			for (Item i : items) b.mac(i.mac).u32(i.id);
			return b.toByteArray();
		}

		int progressNow() {
			if (status != 2 || durationMs <= 0) return progress;
			return (int) Math.min(100, startProgress + (System.currentTimeMillis() - startedAt) * 100 / durationMs);
		}
	}

	public static class Item {
		public final String mac;
		public final long id;
		Item(String mac, long id) { this.mac = mac; this.id = id; }
		public String toString() { return mac + ":" + id; }
	}

	public static class Group {
		public int mode;
		public byte[] name;
		public final List<String> members = new ArrayList<String>();
		public final PlayQueue queue;
		Group(int gp) { queue = new PlayQueue(gp); }
		public String name() { return new String(name, UTF8); }
	}

	/** A song of the music server, from a file of its folder or a finished download job. */
	public static class Song {
		public long id;
		public String title, artist, album, path;
		public int format, seconds;
		public boolean downloaded;
		File file;
		byte[] frames = new byte[0];
	}

	/** A download job: copy a song of another music server onto this one. */
	public static class Job {
		public final String srcMac;
		public final long songId;
		public volatile int status, rate;
		Job(String srcMac, long songId) { this.srcMac = srcMac; this.songId = songId; }
	}

	// ------------------------------------------------------------------ discovery

	void discoveryLoop() {
		byte[] buf = new byte[2048];
		while (running) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				disc.receive(p);
				List<Frame> fs = new ArrayList<Frame>();
				parse(buf, 0, p.getLength(), fs);
				for (Frame f : fs) if (!silent) onDiscovery(f);
			} catch (IOException e) {
				if (!running) return;
			}
		}
	}

	void onDiscovery(Frame f) throws IOException {
		byte[] p = f.payload;
		if (f.cmd == 0x0101 && p.length >= 6) {
			int port = u16(p, 4);
			if (port != 0 && (learn || appNotifyPorts.contains(port))) { appNotifyPorts.add(port); announce(port); }
		} else if (f.cmd == 0x0102 && p.length >= 7) {
			String mac = hex(p, 0);
			int type = p[6] & 0xff;
			int[] ports = { PHONE_CMD_PORT, PHONE_DATA_PORT, PHONE_DATA_PORT };
			int notify = -1;
			if (p.length >= 9) {
				int n = u16(p, 7);
				for (int i = 9; i + 3 <= Math.min(p.length, 9 + n); i += 3) {
					int t = p[i] & 0xff, v = u16(p, i + 1);
					if (t == 0) notify = v; else if (t == 1 || t == 5) ports[0] = v; else if (t == 2) ports[1] = v; else if (t == 7) ports[2] = v;
				}
			}
			if ((type & 0x10) != 0 && notify > 0 && learn) appNotifyPorts.add(notify);
			if ((type & 0x02) != 0 && !mac.equals(server.mac)) musicServers.put(mac, ports);
		} else if (f.cmd == 0x010D && p.length >= 16) {
			activate(p);
		}
	}

	/** The licence check: every activation is refused (state 3, neither serial nor password verified); the serial sent is kept. */
	void activate(byte[] p) throws IOException {
		activationSn = new String(p, 0, 16, UTF8).trim();
		for (Player pl : players) {
			byte[] res = new Bytes().u8(3).append(new byte[16]).append(pl.prop.get(0)).toByteArray();
			for (int port : appNotifyPorts) udp(pl.rudp, frame(0x010C, res), port);
		}
	}

	/** Each player from its own address (the app files a player's frames by their source address), the others from 127.0.0.1. */
	void announce(int port) throws IOException {
		for (Player pl : players) udp(pl.rudp, declare(pl, new Bytes().u8(4).u16(pl.rudp.getLocalPort()).toByteArray(), tlv(18, pl.prop.get(18))), port);
		udp(declare(server, new Bytes().u8(1).u16(serverCmdPort()).u8(2).u16(serverDataPort()).u8(7).u16(serverDataPort()).toByteArray(),
				cat(tlv(18, server.prop.get(18)), tlv(19, new byte[] { 1 }))), port);
		udp(declare(coordinator, new Bytes().u8(5).u16(coordinatorPort()).toByteArray(), tlv(18, coordinator.prop.get(18))), port);
	}

	static byte[] declare(Unit u, byte[] ports, byte[] info) {
		return frame(0x0102, new Bytes().mac(u.mac).u8(u.type).u16(ports.length).append(ports).u16(info.length).append(info).toByteArray());
	}

	void udp(byte[] data, int port) throws IOException {
		udp(disc, data, port);
	}

	static void udp(DatagramSocket from, byte[] data, int port) throws IOException {
		from.send(new DatagramPacket(data, data.length, LOOPBACK, port));
	}

	// ------------------------------------------------------------------ player: reliable UDP

	/** Binds the player's reliable-UDP socket on its own address and listens on it. */
	void open(final Player pl) throws IOException {
		pl.rudp = new DatagramSocket(new InetSocketAddress(pl.ip, base == 0 ? 0 : base + 1000));
		loop("standin-rudp", new Runnable() { public void run() { rudpLoop(pl); } });
	}

	void rudpLoop(Player pl) {
		byte[] buf = new byte[8192];
		while (running) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				pl.rudp.receive(p);
				if (!LOOPBACK.equals(p.getAddress())) continue;
				onRudp(pl, Arrays.copyOf(buf, p.getLength()), p.getSocketAddress());
			} catch (IOException e) {
				if (!running) return;
			}
		}
	}

	void onRudp(Player pl, byte[] d, SocketAddress from) throws IOException {
		if (silent) return;
		int i = 0;
		while (i + 4 <= d.length) {
			int mark = d[i] & 0xff;
			if (mark == 1 || mark == 2) {
				int len = u16(d, i + 2);
				if (mark == 2) { pl.appRudp = from; command(pl, Arrays.copyOfRange(d, i + 4, Math.min(d.length, i + 4 + len)), pl.out); }
				i += 4 + len;
			} else if (mark == 0 && i + 12 <= d.length) {
				int total = u16(d, i + 2), fi = u16(d, i + 8), len = u16(d, i + 10);
				long s = u32(d, i + 4);
				byte[] pay = Arrays.copyOfRange(d, i + 12, Math.min(d.length, i + 12 + len));
				i += 12 + len;
				pl.rudp.send(packet(new Bytes().u8(1).u8(0).u16(4).u32(s).toByteArray(), from));
				pl.appRudp = from;
				if (duplicate(pl, s, pay)) continue;
				if (total <= 1) { command(pl, pay, pl.out); continue; }
				pl.frags.put(s, pay);
				long first = s - fi;
				Bytes all = new Bytes();
				for (long k = first; k < first + total; k++) {
					byte[] part = pl.frags.get(k);
					if (part == null) { all = null; break; }
					all.append(part);
				}
				if (all != null) {
					for (long k = first; k < first + total; k++) pl.frags.remove(k);
					command(pl, all.toByteArray(), pl.out);
				}
			} else {
				return;
			}
		}
	}

	/** The app resends unacknowledged DATA frames; the same sequence with the same bytes within 5 s is one frame. */
	boolean duplicate(Player pl, long s, byte[] pay) {
		long now = System.currentTimeMillis();
		Object[] seen = pl.rudpSeen.get(s);
		pl.rudpSeen.put(s, new Object[] { now, pay });
		if (pl.rudpSeen.size() > 256) pl.rudpSeen.remove(pl.rudpSeen.keySet().iterator().next());
		return seen != null && now - (Long) seen[0] < 5000 && Arrays.equals((byte[]) seen[1], pay);
	}

	static DatagramPacket packet(byte[] b, SocketAddress to) {
		return new DatagramPacket(b, b.length, to);
	}

	// ------------------------------------------------------------------ TCP channels

	interface Out { void send(byte[] frame); }

	class Conn implements Out, Runnable {
		final Socket socket;
		final Unit unit;
		int handle;
		Conn(Socket socket, Unit unit) { this.socket = socket; this.unit = unit; }

		public void send(byte[] frame) {
			try {
				synchronized (this) { socket.getOutputStream().write(frame); }
			} catch (IOException e) {
				close(socket);
			}
		}

		public void run() {
			byte[] buf = new byte[65536];
			int n = 0;
			try {
				InputStream in = socket.getInputStream();
				while (running) {
					if (n == buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
					int r = in.read(buf, n, buf.length - n);
					if (r < 0) break;
					n += r;
					List<Frame> fs = new ArrayList<Frame>();
					int used = parse(buf, 0, n, fs);
					System.arraycopy(buf, used, buf, 0, n - used);
					n -= used;
					for (Frame f : fs) safe(unit, f, this);
				}
			} catch (IOException e) {
				// channel closed by the app
			} finally {
				conns.remove(this);
				close(socket);
			}
		}
	}

	void accept(final ServerSocket ss, final Unit u) {
		loop("standin-accept-" + u.type, new Runnable() { public void run() {
			while (running) {
				try {
					Socket s = ss.accept();
					if (!s.getInetAddress().isLoopbackAddress()) { close(s); continue; }
					Conn c = new Conn(s, u);
					conns.add(c);
					loop("standin-conn-" + u.type, c);
				} catch (IOException e) {
					return;
				}
			}
		} });
	}

	/** Sends to every channel of the unit (for a player: to the app's reliable-UDP socket). */
	void notice(Unit u, byte[] frame) {
		if (u instanceof Player) { ((Player) u).out.send(frame); return; }
		for (Conn c : conns) if (c.unit == u) c.send(frame);
	}

	// ------------------------------------------------------------------ commands

	void command(Unit u, byte[] payload, Out o) throws IOException {
		List<Frame> fs = new ArrayList<Frame>();
		parse(payload, 0, payload.length, fs);
		for (Frame f : fs) safe(u, f, o);
	}

	void safe(Unit u, Frame f, Out o) throws IOException {
		try {
			if (!silent) command(u, f, o);
		} catch (RuntimeException e) {
			System.err.println("stand-in: bad frame 0x" + Integer.toHexString(f.cmd) + ": " + e);
		}
	}

	synchronized void command(Unit u, Frame f, Out o) throws IOException {
		byte[] p = f.payload;
		PlayQueue q = queueOf(u, p.length > 0 ? p[0] & 0xff : 0);
		switch (f.cmd) {
		case 0x0103:
			((Conn) o).handle = handles++;
			o.send(frame(0x0104, new Bytes().append(Arrays.copyOf(p, 12)).u8(0).u16(((Conn) o).handle).toByteArray()));
			break;
		case 0x0105:
			o.send(frame(2, 0x0106, f.handle, 0, new byte[0]));
			u.keepAlives++;
			break;
		case 0x0107: {
			Bytes b = new Bytes();
			for (byte k : p) {
				byte[] v = u.get(k & 0xff);
				if (u == server && k == 13) v = new Bytes().u32(serverVersion).u32(songs.size()).u8(0).toByteArray();
				if (v != null && v.length > 0) b.append(tlv(k & 0xff, v));
			}
			o.send(frame(0x0108, b.toByteArray()));
			break;
		}
		case 0x0109:
			for (int i = 0; i + 3 <= p.length;) {
				int key = p[i] & 0xff, len = u16(p, i + 1);
				byte[] v = Arrays.copyOfRange(p, i + 3, Math.min(p.length, i + 3 + len));
				u.set(key, key == 15 && v.length > 0 && v[0] == 3 ? cat(new byte[] { 3 }, littleEndian(freeFrequency(), 2)) : v);
				notice(u, frame(0x010B, tlv(key, u.get(key))));
				i += 3 + len;
			}
			break;
		case 0x010D:
			activate(p);
			break;
		case 0x010E:
			u.timers.clear(); q.items.clear(); u.set(3, new byte[] { 30 });
			// fall through: a reset also restarts
		case 0x010F:
			q.status = 0; q.progress = 0; u.set(12, new byte[] { 0, 0 });
			notice(u, frame(0x010B, tlv(12, u.get(12))));
			status(q);
			break;
		case 0x0301:
			o.send(frame(6, 0x0302, f.handle, f.seq, q == null ? new Bytes().u8(p[0]).u16(0).toByteArray() : q.list()));
			break;
		case 0x0303:
			editQueue(u, q, f, o);
			break;
		case 0x0307: {
			Bytes b = new Bytes();
			for (byte[] t : u.timers) if (p.length == 0 || (p[0] & 0xff) == 0xff || (p[0] & 0xff) == (t[5] & 0xff)) b.u32(t.length).append(t);
			o.send(frame(6, 0x0308, f.handle, f.seq, b.toByteArray()));
			break;
		}
		case 0x0309:
		case 0x030A: {
			byte[] t = Arrays.copyOfRange(p, 4, Math.min(p.length, 4 + (int) u32(p, 0)));
			int id = t[0] & 0xff, st = 0;
			if (f.cmd == 0x0309) {
				if (id == 0 || u.timer(id) != null) for (id = 1; u.timer(id) != null; id++);
				t[0] = (byte) id;
				u.timers.add(t);
			} else if (u.timer(id) != null) {
				u.timers.set(u.timers.indexOf(u.timer(id)), t);
			} else {
				st = 1;
			}
			o.send(frame(6, 0x030C, f.handle, f.seq, new byte[] { (byte) st, (byte) id, (byte) (f.cmd == 0x0309 ? 1 : 3) }));
			break;
		}
		case 0x030B: {
			int id = p[0] & 0xff;
			boolean had = id == 255 ? !u.timers.isEmpty() : u.timer(id) != null;
			if (id == 255) u.timers.clear(); else u.timers.remove(u.timer(id));
			o.send(frame(6, 0x030C, f.handle, f.seq, new byte[] { (byte) (had ? 0 : 1), (byte) id, 2 }));
			break;
		}
		case 0x030E:
			for (int i = 1; i < p.length; i++) {
				byte[] t = u.timer(p[i] & 0xff);
				if (t == null) continue;
				t[6] = (byte) (p[0] == 1 ? t[6] | 0x10 : t[6] & ~0x10);
				CRC32 crc = new CRC32();
				crc.update(t, 5, t.length - 5);
				System.arraycopy(littleEndian(crc.getValue(), 4), 0, t, 1, 4);
			}
			break;
		case 0x0401:
		case 0x0402:
			groupEdit(f.cmd, p);
			break;
		case 0x0405:
			for (Map.Entry<Integer, Group> e : groups.entrySet()) {
				if ((p[0] & 0xff) != 0xff && e.getKey() != (p[0] & 0xff)) continue;
				Group g = e.getValue();
				Bytes b = new Bytes().u8(e.getKey()).u8(g.mode).u8(g.name.length).append(g.name);
				for (String m : g.members) b.mac(m);
				o.send(frame(0x0406, b.toByteArray()));
			}
			break;
		case 0x0407:
			o.send(frame(0x0408, new byte[] { (byte) (groups.remove(p[0] & 0xff) != null ? 0 : 1) }));
			break;
		case 0x0501:
			if (q != null && p.length >= 2) control(q, p);
			break;
		case 0x0504:
			u.set(3, new byte[] { p[0] });
			notice(u, frame(0x010B, tlv(3, u.get(3))));
			break;
		case 0x0505:
			u.set(10, new byte[] { p[0] });
			notice(u, frame(0x010B, tlv(10, u.get(10))));
			break;
		case 0x0506: {
			byte[] eq = u.get(9).clone();
			eq[0] = 0; eq[1] = p[0]; eq[2] = p[2];
			u.set(9, eq);
			notice(u, frame(0x010B, tlv(9, eq)));
			break;
		}
		case 0x0507:
			announceEvent(u, p[0], new String(p, 2, p.length - 2, UTF8), null, 0);
			break;
		case 0x0508:
			announceEvent(u, p[0], new String(p, 11, p.length - 11, UTF8), hex(p, 1), u32(p, 7));
			break;
		case 0x0509:
			task(u, 2, 0);
			fetchLater(hex(p, 0), u32(p, 6), 0, false);
			break;
		case 0x050A:
			task(u, 1, 0);
			break;
		case 0x050C: {
			fetchGen++;
			byte[] t = u.get(12);
			task(u, t[0], 1);
			break;
		}
		case 0x0510:
			task(u, p[0], 0);
			break;
		case 0x0701: {
			if (p.length > 0 && p[0] != 0) fmFound = fmOnAir.clone();
			Bytes b = new Bytes().mac(u.mac);
			for (int hz : fmFound) b.u16(hz);
			if (fmFound.length > 0) o.send(frame(0x0702, b.toByteArray()));
			break;
		}
		case 0x0703:
			task(u, 5, 0, u16(p, 0));
			break;
		default:
			if (u == server) serverCommand(f, o);
		}
	}

	PlayQueue queueOf(Unit u, int gp) {
		if (u instanceof Player) return ((Player) u).queue;
		Group g = groups.get(gp);
		return u == coordinator && g != null ? g.queue : null;
	}

	/** Property 12: task mode, sub-state (0 playing, 1 stopped), FM frequency. Music pauses when another task starts. */
	void task(Unit u, int mode, int sub, int... hz) {
		int f = hz.length > 0 ? hz[0] : mode == 5 && u.get(12).length >= 4 ? u16(u.get(12), 2) : -1;
		u.set(12, f >= 0 ? new Bytes().u8(mode).u8(sub).u16(f).toByteArray() : new byte[] { (byte) mode, (byte) sub });
		PlayQueue q = queueOf(u, 0);
		if (mode != 0 && q != null && q.status == 2) { q.progress = q.progressNow(); q.status = 1; status(q); }
		notice(u, frame(0x010B, tlv(12, u.get(12))));
	}

	void announceEvent(final Unit u, int evt, String tip, String srcMac, long songId) {
		events.add(evt + ":" + tip);
		final byte[] before = u.get(12);
		task(u, 4, 0);
		if (srcMac != null) fetchLater(srcMac, songId, 0, false);
		ticker.schedule(new Runnable() { public void run() {
			synchronized (DeviceStandIn.this) { task(u, before[0], before.length > 1 ? before[1] : 0); }
		} }, 3, TimeUnit.SECONDS);
	}

	// ------------------------------------------------------------------ queue and playback

	void editQueue(Unit u, PlayQueue q, Frame f, Out o) {
		byte[] p = f.payload;
		int st = 0;
		Bytes delta = new Bytes();
		if (q == null || p.length < 4 || u16(p, 1) != q.version) {
			st = 1;
		} else {
			int a = p[3], i = 4, len = p.length >= 6 ? u16(p, 4) : 0;
			Item cur = q.current();
			if (a == 0 || a == 1) {
				int at = a == 1 ? u16(p, 6) : 0, from = a == 1 ? 8 : 6;
				List<Item> add = new ArrayList<Item>();
				for (int k = from; k + 10 <= Math.min(p.length, i + 2 + len); k += 10) add.add(new Item(hex(p, k), u32(p, k + 6)));
				if (a == 0) q.items.clear();
				q.items.addAll(Math.min(at, q.items.size()), add);
				delta.append(Arrays.copyOfRange(p, 4, p.length));
			} else if (a == 2) {
				TreeSet<Integer> del = new TreeSet<Integer>(Collections.reverseOrder());
				for (int k = 6; k + 2 <= Math.min(p.length, 6 + len); k += 2) if (u16(p, k) >= 1 && u16(p, k) <= q.items.size()) del.add(u16(p, k));
				delta.u16(del.size() * 2);
				for (int k : del) { q.items.remove(k - 1); delta.u16(k); }
			} else if (a == 4 && p.length >= 10) {
				int from = u16(p, 6), to = u16(p, 8);
				if (from >= 1 && to >= 1 && from <= q.items.size() && to <= q.items.size()) q.items.add(to - 1, q.items.remove(from - 1));
				delta.append(Arrays.copyOfRange(p, 4, 10));
			} else {
				st = 2;
			}
			if (st == 0) {
				q.version = (q.version + 1) & 0xffff;
				int at = cur == null ? -1 : q.items.indexOf(cur);
				if (at >= 0) q.index = at + 1;
				else if (q.items.isEmpty()) { q.index = 0; q.status = 0; }
				else if (q.index > q.items.size()) q.index = q.items.size();
			}
		}
		o.send(frame(6, 0x0304, f.handle, f.seq, new byte[] { 0, (byte) st }));
		if (st == 0) {
			notice(u, frame(0x0306, new Bytes().u8(q.group).u16(q.version).u8(p[3]).append(delta.toByteArray()).toByteArray()));
			status(q);
		}
	}

	void control(PlayQueue q, byte[] p) {
		int n = q.items.size();
		switch (p[1]) {
		case 1: if (q.status == 2) { q.progress = q.progressNow(); q.status = 1; } break;
		case 2: if (n > 0) { if (q.index == 0) q.index = 1; play(q, q.status == 1 ? q.progress : 0); } break;
		case 3: q.status = 0; q.progress = 0; if (q == queue) fetchGen++; break;
		case 4: if (n > 0) { q.index = q.index > 1 ? q.index - 1 : q.mode == 1 ? n : 1; play(q, 0); } break;
		case 5: next(q, true); break;
		case 6: if (p.length >= 4 && u16(p, 2) >= 1 && u16(p, 2) <= n) { q.index = u16(p, 2); play(q, 0); } break;
		case 7: if (p.length >= 5) { q.progress = Math.min(100, p[4] & 0xff); if (q.status == 2) play(q, q.progress); } break;
		case 8: if (p.length >= 6) q.mode = p[5] & 3; break;
		default:
		}
		status(q);
	}

	void next(PlayQueue q, boolean user) {
		int n = q.items.size();
		if (n == 0) { q.status = 0; return; }
		if (q.mode == 2) q.index = 1 + new Random().nextInt(n);
		else if (q.mode == 3 && !user) q.index = Math.max(1, q.index);
		else if (q.index < n) q.index++;
		else if (q.mode == 1 || user) q.index = 1;
		else { q.status = 0; q.progress = 0; return; }
		play(q, 0);
	}

	void play(PlayQueue q, int from) {
		q.status = 2;
		q.progress = from;
		q.startProgress = from;
		q.startedAt = System.currentTimeMillis();
		Item it = q.current();
		Song s = it == null ? null : song(it.id, it.mac);
		q.durationMs = s != null ? s.seconds * 1000L : 0;
		if (q == queue && it != null) fetchLater(it.mac, it.id, from, true);
	}

	Song song(long id, String mac) {
		if (!server.mac.equalsIgnoreCase(mac)) return null;
		for (Song s : songs) if (s.id == id) return s;
		return null;
	}

	void status(PlayQueue q) {
		if (q.group == 0) { for (Player pl : players) if (pl.queue == q) notice(pl, frame(0x0502, new Bytes().mac(pl.mac).u8(q.status).u8(q.mode).u16(q.items.size()).u16(q.index).u8(q.progressNow()).toByteArray())); }
		else notice(coordinator, frame(0x0503, new Bytes().u8(q.group).u8(q.status).u8(q.mode).u8(q.items.size()).u8(q.index).u8(q.progressNow()).toByteArray()));
	}

	void tick() throws IOException {
		if (silent) return;
		for (int port : appNotifyPorts) {
			announce(port);
			// 4999 taken by another program: ask the app for its own declarations (music server ports) on this socket
			if (disc.getLocalPort() != DISCOVERY_PORT) udp(frame(0x0101, new Bytes().append(LOOPBACK.getAddress()).u16(disc.getLocalPort()).mac(player.mac).toByteArray()), port);
		}
		synchronized (this) {
			List<PlayQueue> qs = new ArrayList<PlayQueue>();
			for (Player pl : players) qs.add(pl.queue);
			for (Group g : groups.values()) qs.add(g.queue);
			for (PlayQueue q : qs) {
				if (q.status == 2 && q.durationMs > 0 && q.progressNow() >= 100) next(q, false);
				if (q.group == 0 || q.status == 2) status(q);
			}
			if (!jobs.isEmpty()) notice(server, frame(0x0219, jobList()));
		}
	}

	// ------------------------------------------------------------------ groups (coordinator)

	void groupEdit(int cmd, byte[] p) {
		int gp = p[0] & 0xff, size = p.length >= 3 ? p[2] & 0xff : 0, rest = p.length - 3 - size;
		int st = rest <= 0 || rest % 6 != 0 ? 1 : cmd == 0x0401 && groups.containsKey(gp) ? 2 : cmd == 0x0402 && !groups.containsKey(gp) ? 3 : 0;
		if (st == 0) {
			Group g = cmd == 0x0401 ? new Group(gp) : groups.get(gp);
			g.mode = p[1] & 0xff;
			g.name = Arrays.copyOfRange(p, 3, 3 + size);
			g.members.clear();
			for (int i = 3 + size; i + 6 <= p.length; i += 6) g.members.add(hex(p, i));
			groups.put(gp, g);
		}
		notice(coordinator, frame(0x0403, new byte[] { (byte) st, (byte) gp }));
	}

	// ------------------------------------------------------------------ music server

	void serverCommand(Frame f, Out o) throws IOException {
		byte[] p = f.payload;
		switch (f.cmd) {
		case 0x0201:
			sendList(f, o, p.length == 0 ? songs : search(p));
			break;
		case 0x021C:
			for (int off = 0; off == 0 || off < songs.size(); off += 50) {
				StringBuilder j = new StringBuilder("{\"total\":" + songs.size() + ",\"offset\":" + off + ",\"list\":[");
				for (int i = off; i < Math.min(songs.size(), off + 50); i++) {
					Song s = songs.get(i);
					j.append(i > off ? "," : "").append("{\"id\":").append(s.id).append(",\"title\":").append(jsonString(s.title)).append(",\"album\":").append(jsonString(s.album))
							.append(",\"artist\":").append(jsonString(s.artist)).append(",\"format\":").append(s.format).append(",\"duration\":").append(s.seconds)
							.append(",\"path\":").append(jsonString(s.path)).append(",\"downloaded\":").append(s.downloaded).append("}");
				}
				o.send(frame(6, 0x021D, f.handle, f.seq, j.append("]}").toString().getBytes(UTF8)));
			}
			break;
		case 0x0203:
			for (int i = 0; i + 4 <= p.length; i += 4) {
				Song s = song(u32(p, i), server.mac);
				o.send(frame(6, 0x0204, f.handle, f.seq, new Bytes().u32(u32(p, i)).append(s == null ? new byte[0] : s.frames).toByteArray()));
			}
			break;
		case 0x0218:
			o.send(frame(0x0219, jobList()));
			break;
		case 0x021A: {
			Bytes res = new Bytes();
			for (int i = 0; i + 11 <= p.length; i += 11) {
				String mac = hex(p, i);
				long id = u32(p, i + 6);
				int action = p[i + 10], ok = 1;
				Job found = null;
				for (Job j : jobs) if (j.srcMac.equals(mac) && j.songId == id) found = j;
				if (action == 0 && found == null && !mac.equals(server.mac)) {
					final Job j = new Job(mac, id);
					jobs.add(j);
					loop("standin-job", new Runnable() { public void run() { download(j); } });
					ok = 0;
				} else if (action == 1 && found != null) {
					// a waiting job is dropped; a running copy stops at its next read (fetch) and keeps nothing
					jobs.remove(found);
					ok = 0;
				}
				res.mac(mac).u32(id).u8(action).u8(ok);
			}
			o.send(frame(0x021B, res.toByteArray()));
			break;
		}
		case 0x0211:
			o.send(frame(0x0212, new Bytes().u8(1).u32(0).toByteArray()));
			break;
		case 0x0205:
		case 0x0215:
			serve(f, o);
			break;
		default:
		}
	}

	List<Song> search(byte[] p) {
		List<Song> r = new ArrayList<Song>();
		for (Song s : songs) {
			boolean ok = true;
			for (int i = 0; i + 4 <= p.length;) {
				int key = u16(p, i), len = u16(p, i + 2);
				byte[] v = Arrays.copyOfRange(p, i + 4, Math.min(p.length, i + 4 + len));
				String w = new String(v, UTF8).toLowerCase(Locale.ROOT), in = key == 1 ? s.title : key == 2 ? s.artist : key == 3 ? s.album : null;
				if (in != null) ok &= in.toLowerCase(Locale.ROOT).contains(w);
				if (key == 4) { boolean any = false; for (byte b : v) any |= (b & 0xff) == s.format; ok &= any; }
				i += 4 + len;
			}
			if (ok) r.add(s);
		}
		return r;
	}

	void sendList(Frame f, Out o, List<Song> list) {
		for (int off = 0; off == 0 || off < list.size(); off += 50) {
			Bytes b = new Bytes().u32(list.size()).u32(off);
			for (int i = off; i < Math.min(list.size(), off + 50); i++) b.u32(list.get(i).id).append(id3v1(list.get(i)));
			o.send(frame(6, 0x0202, f.handle, f.seq, b.toByteArray()));
		}
	}

	static byte[] id3v1(Song s) {
		byte[] r = new byte[128];
		System.arraycopy("TAG".getBytes(UTF8), 0, r, 0, 3);
		put(r, 3, s.title);
		put(r, 33, s.artist);
		put(r, 63, s.album);
		System.arraycopy(littleEndian(s.seconds, 4), 0, r, 97, 4);
		r[101] = (byte) (s.downloaded ? 1 : 0);
		return r;
	}

	static void put(byte[] r, int at, String v) {
		byte[] b = v.getBytes(UTF8);
		int n = Math.min(30, b.length);
		while (n > 0 && n < b.length && (b[n] & 0xc0) == 0x80) n--;
		System.arraycopy(b, 0, r, at, n);
	}

	byte[] jobList() {
		Bytes b = new Bytes();
		for (Job j : jobs) b.mac(j.srcMac).u32(j.songId).u8(j.status).u8(j.rate);
		return b.toByteArray();
	}

	/** Serves a song to a player (0x0205, from a rate %) or a whole file (0x0215) on the next data-port connection. */
	void serve(final Frame f, final Out o) {
		final Song s = song(u32(f.payload, 0), server.mac);
		final int rate = f.cmd == 0x0205 && f.payload.length > 4 ? f.payload[4] & 0xff : 0;
		loop("standin-serve", new Runnable() { public void run() {
			Socket d = null;
			try {
				d = dataConns.poll(5, TimeUnit.SECONDS);
				if (d == null) return;
				byte[] all = s == null ? new byte[0] : Files.readAllBytes(s.file.toPath());
				if (f.cmd == 0x0215) o.send(frame(6, 0x0217, f.handle, f.seq, new Bytes().u32(u32(f.payload, 0)).u8(s == null ? 2 : 0).u8(0).u32(all.length).u32(0).toByteArray()));
				int start = f.cmd == 0x0215 ? 0 : tagEnd(all) + (all.length - tagEnd(all)) * rate / 100;
				d.getOutputStream().write(all, start, all.length - start);
				d.getOutputStream().flush();
				if (f.cmd == 0x0215 && s != null) o.send(frame(6, 0x0217, f.handle, f.seq, new Bytes().u32(u32(f.payload, 0)).u8(1).u8(0).u32(all.length).u32(all.length).toByteArray()));
			} catch (Exception e) {
				// the receiver went away
			} finally {
				close(d);
			}
		} });
	}

	/**
	 * A download job: fetch the whole file from the source server, then serve it as a song of this server.
	 * Its end is reported as the phone's own server reports it: status 2 (done, rate 100) or 3 (failed), then it leaves the list.
	 */
	void download(Job j) {
		j.status = 1;
		byte[] data = fetch(j.srcMac, j.songId, 0, false, j);
		synchronized (this) {
			if (!jobs.contains(j)) return;
			if (data != null && data.length > 0) {
				try {
					File dir = new File(songsDir != null ? songsDir : Files.createTempDirectory("standin").toFile(), "downloads");
					dir.mkdirs();
					String[] ext = { "mp3", "wma", "wav", "", "", "", "", "mid", "ogg", "", "m4a", "", "flac", "amr" };
					File out = new File(dir, j.srcMac + "_" + j.songId + "." + ext[(int) (j.songId >> 28) & 15]);
					Files.write(out.toPath(), data);
					Song s = readSong(out, songs.size());
					s.downloaded = true;
					songs.add(s);
					serverVersion++;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			j.status = data != null && data.length > 0 ? 2 : 3;
			if (j.status == 2) j.rate = 100;
			notice(server, frame(0x0219, jobList()));
			jobs.remove(j);
			notice(server, frame(0x0209, new Bytes().mac(server.mac).toByteArray()));
		}
	}

	// ------------------------------------------------------------------ fetching from a music server

	void fetchLater(final String mac, final long id, final int rate, final boolean play) {
		fetchGen++;
		loop("standin-fetch", new Runnable() { public void run() {
			byte[] d = fetch(mac, id, rate, true, null);
			if (d == null || !play) return;
			synchronized (DeviceStandIn.this) {
				Item cur = queue.current();
				if (cur != null && cur.id == id && cur.mac.equalsIgnoreCase(mac) && queue.durationMs == 0) {
					long ms = durationMs(d, d.length);
					queue.durationMs = rate >= 100 ? ms : ms * 100 / (100 - rate);
				}
			}
		} });
	}

	/**
	 * Fetches a song from the server that holds it: 0x0205 (stream from rate %) or 0x0215 (whole file) on its command port, data on its data port.
	 * A job's copy goes at COPY_PACE and stops when the job has left the list (cancelled).
	 */
	byte[] fetch(String mac, long id, int rate, boolean stream, Job job) {
		int[] ports = server.mac.equalsIgnoreCase(mac) ? new int[] { serverCmdPort(), serverDataPort(), serverDataPort() }
				: musicServers.containsKey(mac) ? musicServers.get(mac) : new int[] { PHONE_CMD_PORT, PHONE_DATA_PORT, PHONE_DATA_PORT };
		int gen = fetchGen;
		synchronized (fetchLock) {
			if (job == null && gen != fetchGen) return null;
			Socket c = new Socket(), d = new Socket();
			try {
				c.connect(new InetSocketAddress(LOOPBACK, ports[0]), 3000);
				// the data channel is up before the request, as a player keeps it: the phone's server drops a
				// live-voice request whose data channel comes after it
				d.connect(new InetSocketAddress(LOOPBACK, stream ? ports[1] : ports[2]), 3000);
				try { Thread.sleep(100); } catch (InterruptedException e) { return null; }
				c.getOutputStream().write(frame(6, stream ? 0x0205 : 0x0215, 0, 0, stream ? new Bytes().u32(id).u8(rate).toByteArray() : new Bytes().u32(id).u32(0).toByteArray()));
				d.setSoTimeout(2000);
				c.setSoTimeout(50);
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				byte[] buf = new byte[16384], cb = new byte[4096];
				long size = -1;
				InputStream in = d.getInputStream();
				long began = System.currentTimeMillis();
				while (running && (job != null ? jobs.contains(job) : gen == fetchGen)) {
					int r;
					try { r = in.read(buf); } catch (SocketTimeoutException e) { break; }
					if (r < 0) break;
					all.write(buf, 0, r);
					try {
						int n = c.getInputStream().read(cb);
						List<Frame> fs = new ArrayList<Frame>();
						if (n > 0) parse(cb, 0, n, fs);
						for (Frame f : fs) if (f.cmd == 0x0217 && f.payload.length >= 10) size = u32(f.payload, 6);
					} catch (SocketTimeoutException e) {
						// no status frame now
					}
					if (job != null && size > 0) job.rate = (int) Math.min(99, all.size() * 100 / size);
					if (size > 0 && all.size() >= size) break;
					if (job != null) {
						long ahead = all.size() * 1000L / COPY_PACE - (System.currentTimeMillis() - began);
						if (ahead > 0) try { Thread.sleep(ahead); } catch (InterruptedException e) { break; }
					}
				}
				fetchedFrom = mac;
				fetchedSong = id;
				fetchedBytes = all.size();
				return all.toByteArray();
			} catch (IOException e) {
				return null;
			} finally {
				close(c);
				close(d);
			}
		}
	}

	/** Play time of audio bytes: WAV byte rate, else the bit rate of the first MPEG audio frame. */
	static long durationMs(byte[] d, long bytes) {
		if (d.length > 44 && new String(d, 0, 4, UTF8).equals("RIFF")) return bytes * 1000 / Math.max(1, u32(d, 28));
		int[] kbps = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
		for (int i = tagEnd(d); i + 3 < d.length; i++) {
			if ((d[i] & 0xff) == 0xff && (d[i + 1] & 0xe6) == 0xe2) {
				int k = (d[i + 2] & 0xff) >> 4;
				if (k > 0 && k < 15) return (bytes - tagEnd(d)) * 8 / kbps[k];
			}
		}
		return bytes / 16;
	}

	// ------------------------------------------------------------------ song files and ID3v2

	void loadSongs(File dir) {
		File[] fs = dir.listFiles();
		if (fs == null) return;
		Arrays.sort(fs);
		for (File f : fs) if (f.isFile() && format(f.getName()) >= 0) songs.add(readSong(f, songs.size()));
	}

	static Song readSong(File f, int index) {
		Song s = new Song();
		s.file = f;
		s.format = format(f.getName());
		s.id = ((long) s.format << 28) | (index + 1);
		s.path = "/" + f.getParentFile().getName() + "/" + f.getName();
		String[] tag = readTag(f);
		s.title = tag[0] != null ? tag[0] : f.getName().replaceAll("\\.[^.]*$", "");
		s.artist = tag[1] != null ? tag[1] : "";
		s.album = tag[2] != null ? tag[2] : "";
		s.seconds = Integer.parseInt(tag[3]) / 1000;
		s.frames = tag[4] == null ? new byte[0] : tag[4].getBytes(Charset.forName("ISO-8859-1"));
		return s;
	}

	/** Format code of the app (song id >> 28), or -1 when not audio. */
	public static int format(String name) {
		String e = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		String[] ext = { "mp3", "wma", "wav", "", "", "", "", "mid", "ogg", "", "m4a", "", "flac", "amr" };
		for (int i = 0; i < ext.length; i++) if (!e.isEmpty() && ext[i].equals(e)) return i;
		return e.equals("mp4") ? 10 : -1;
	}

	/** {title, artist, album, duration ms, ID3v2 frames as ISO-8859-1 text} of an audio file; text fields null when absent. */
	public static String[] readTag(File f) {
		String[] r = new String[5];
		byte[] d;
		try {
			d = Files.readAllBytes(f.toPath());
		} catch (IOException e) {
			d = new byte[0];
		}
		int end = tagEnd(d);
		if (end > 10) {
			r[4] = new String(d, 10, end - 10, Charset.forName("ISO-8859-1"));
			for (int i = 10; i + 10 <= end;) {
				String id = new String(d, i, 4, UTF8);
				int size = (int) ((d[i + 4] & 0xffL) << 24 | (d[i + 5] & 0xff) << 16 | (d[i + 6] & 0xff) << 8 | d[i + 7] & 0xff);
				if (size <= 0 || i + 10 + size > end) break;
				int k = Arrays.asList("TIT2", "TPE1", "TALB", "TLEN").indexOf(id);
				if (k >= 0 && size > 1) r[k] = new String(d, i + 11, size - 1, d[i + 10] == 1 ? Charset.forName("UTF-16") : d[i + 10] == 3 ? UTF8 : Charset.forName("ISO-8859-1")).replace("\0", "").trim();
				i += 10 + size;
			}
		}
		if (r[3] == null || !r[3].matches("\\d+")) r[3] = String.valueOf(durationMs(d, d.length));
		return r;
	}

	/** Length of the ID3v2 tag at the start of the data (0 when none). */
	static int tagEnd(byte[] d) {
		if (d.length < 10 || d[0] != 'I' || d[1] != 'D' || d[2] != '3') return 0;
		return Math.min(d.length, 10 + ((d[6] & 0x7f) << 21 | (d[7] & 0x7f) << 14 | (d[8] & 0x7f) << 7 | d[9] & 0x7f));
	}

	/**
	 * Writes a real MPEG-1 Layer III file of silence (32 kbit/s, 32 kHz, mono) of the given length,
	 * with an ID3v2.3 tag holding title, artist, album, length and, when given, a picture.
	 */
	public static File writeMp3(File f, String title, String artist, String album, int seconds, byte[] png) throws IOException {
		Bytes tag = new Bytes();
		String[][] text = { { "TIT2", title }, { "TPE1", artist }, { "TALB", album }, { "TLEN", String.valueOf(seconds * 1000) } };
		for (String[] t : text) {
			byte[] v = cat(new byte[] { 3 }, t[1].getBytes(UTF8));
			tag.append(t[0].getBytes(UTF8)).u32be(v.length).u16(0).append(v);
		}
		if (png != null) {
			byte[] v = new Bytes().u8(0).append("image/png".getBytes(UTF8)).u8(0).u8(3).u8(0).append(png).toByteArray();
			tag.append("APIC".getBytes(UTF8)).u32be(v.length).u16(0).append(v);
		}
		int n = tag.size();
		Bytes out = new Bytes().append("ID3".getBytes(UTF8)).u8(3).u8(0).u8(0).u8(n >> 21 & 0x7f).u8(n >> 14 & 0x7f).u8(n >> 7 & 0x7f).u8(n & 0x7f).append(tag.toByteArray());
		byte[] frame = new byte[144];
		frame[0] = (byte) 0xff; frame[1] = (byte) 0xfb; frame[2] = 0x18; frame[3] = (byte) 0xc4;
		for (int i = 0; i < seconds * 1000 / 36 + 1; i++) out.append(frame);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), out.toByteArray());
		return f;
	}

	// ------------------------------------------------------------------ frames and bytes

	/** One HBMS frame: flags, command, handle and sequence (when present), payload. */
	static final class Frame {
		int flags, cmd, handle, seq;
		byte[] payload;
	}

	/** Parses whole frames in b[off, end) into out; returns where the first incomplete frame starts. */
	static int parse(byte[] b, int off, int end, List<Frame> out) {
		while (end - off >= 5) {
			int fl = b[off] & 7, lsz = (fl & 1) != 0 ? 4 : 2;
			long len = lsz == 2 ? u16(b, off + 1) : u32(b, off + 1);
			if (len < 2) return end;
			if (off + 1 + lsz + len > end) break;
			Frame f = new Frame();
			f.flags = fl;
			int i = off + 1 + lsz;
			f.cmd = u16(b, i);
			i += 2;
			if ((fl & 2) != 0) { f.handle = u16(b, i); i += 2; }
			if ((fl & 4) != 0) { f.seq = u16(b, i); i += 2; }
			int e = (int) (off + 1 + lsz + len);
			f.payload = Arrays.copyOfRange(b, Math.min(i, e), e);
			out.add(f);
			off = e;
		}
		return off;
	}

	static byte[] frame(int cmd, byte[] p) {
		return frame(0, cmd, 0, 0, p);
	}

	static byte[] frame(int flags, int cmd, int handle, int seq, byte[] p) {
		int len = 2 + ((flags & 2) != 0 ? 2 : 0) + ((flags & 4) != 0 ? 2 : 0) + p.length;
		Bytes b = new Bytes().u8(flags);
		if ((flags & 1) != 0) b.u32(len); else b.u16(len);
		b.u16(cmd);
		if ((flags & 2) != 0) b.u16(handle);
		if ((flags & 4) != 0) b.u16(seq);
		return b.append(p).toByteArray();
	}

	static byte[] tlv(int key, byte[] v) {
		return new Bytes().u8(key).u16(v.length).append(v).toByteArray();
	}

	static final class Bytes extends ByteArrayOutputStream {
		Bytes u8(int v) { write(v); return this; }
		Bytes u16(int v) { return append(littleEndian(v, 2)); }
		Bytes u32(long v) { return append(littleEndian(v, 4)); }
		Bytes u32be(int v) { return u8(v >> 24).u8(v >> 16).u8(v >> 8).u8(v); }
		Bytes append(byte[] b) { write(b, 0, b.length); return this; }
		Bytes mac(String m) {
			for (int i = 0; i < 6; i++) write(Integer.parseInt(m.substring(2 * i, 2 * i + 2), 16));
			return this;
		}
	}

	static byte[] littleEndian(long v, int n) {
		byte[] r = new byte[n];
		for (int i = 0; i < n; i++) r[i] = (byte) (v >> 8 * i);
		return r;
	}

	static int u16(byte[] b, int i) { return i + 1 < b.length ? (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 : i < b.length ? b[i] & 0xff : 0; }
	static long u32(byte[] b, int i) { return u16(b, i) | (long) u16(b, i + 2) << 16; }

	static String hex(byte[] b, int at) {
		StringBuilder s = new StringBuilder();
		for (int i = at; i < at + 6 && i < b.length; i++) s.append(String.format("%02X", b[i]));
		return s.toString();
	}

	static byte[] cat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static String jsonString(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}

	/** FM transmitter "recommend": the lowest 0.1 MHz step of the band at least 0.4 MHz from every station on air. */
	int freeFrequency() {
		for (int hz = 8750; hz <= 10800; hz += 10) {
			boolean clear = true;
			for (int s : fmOnAir) clear &= Math.abs(s - hz) >= 40;
			if (clear) return hz;
		}
		return 0;
	}

	// ------------------------------------------------------------------ plumbing

	static InetAddress loopback() {
		try {
			return InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static ServerSocket server(int port) throws IOException {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(LOOPBACK, port));
		return s;
	}

	void loop(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		threads.add(t);
		t.start();
	}

	static void close(Object c) {
		try {
			if (c instanceof java.io.Closeable) ((java.io.Closeable) c).close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** java DeviceStandIn [songs folder] [base port]: runs until stopped. */
	public static void main(String[] a) throws Exception {
		DeviceStandIn d = new DeviceStandIn(a.length > 0 ? new File(a[0]) : null, a.length > 1 ? Integer.parseInt(a[1]) : 15000).start();
		System.out.println("player udp " + d.playerPort() + ", music server tcp " + d.serverCmdPort() + "/" + d.serverDataPort()
				+ ", coordinator tcp " + d.coordinatorPort() + ", " + d.songs.size() + " songs, on 127.0.0.1");
		Thread.currentThread().join();
	}
}
