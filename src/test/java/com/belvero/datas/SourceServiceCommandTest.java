/*
 * Drives SourceService's command port the way a device would, with one request per test. Each test
 * starts the service with the Login action, connects a Device from SourceServiceTestBase, sends
 * one framed request and reads the matching reply with frame, which skips any unrelated frames.
 * Replies are checked byte by byte against the two songs the base class writes, Alpha.mp3 (which
 * has a picture) and Beta.mp3. The expected ids, titles, offsets and counts all follow from that
 * fixture.
 */
package com.belvero.datas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class SourceServiceCommandTest extends SourceServiceTestBase {

	@Test
	public void deviceOpensCommandChannelAndKeepsItAlive() throws Exception {
		start("Login");
		Device d = device();
		byte[] auth = "abcdef123456".getBytes();
		d.send(0x0103, auth);
		byte[] rsp = d.frame(0x0104);
		// The first 12 reply bytes echo the 12-byte login payload, byte 12 must be 0, and bytes 13
		// and 14 hold a little-endian value checked below.
		assertArrayEquals(auth, Arrays.copyOf(rsp, 12));
		assertEquals(0, rsp[12]);
		d.send(0x0105, new byte[0]);
		d.frame(0x0106);
		// d.handle is taken from the frame headers read up to the 0x0106 reply, so the service
		// must later stamp its frames with the handle it gave in the 0x0104 reply.
		assertEquals((rsp[13] & 0xff) | (rsp[14] & 0xff) << 8, d.handle);
	}

	@Test
	public void readsNameRoomAndSongCount() throws Exception {
		start("Login");
		Device d = device();
		d.send(0x0107, new byte[] {1, 2, 13});
		byte[] rsp = d.frame(0x0108);
		// Each item is a type byte, a length byte at i+1 and the text from i+3; with Build.MODEL
		// of length n, the next item starts at i+3+n.
		int i = 0;
		assertEquals(1, rsp[i]);
		int n = rsp[i + 1];
		assertEquals(Build.MODEL, new String(rsp, i + 3, n, "UTF-8"));
		i += 3 + n;
		assertEquals(2, rsp[i]);
		assertEquals("room1", new String(rsp, i + 3, rsp[i + 1], "UTF-8"));
		i += 3 + rsp[i + 1];
		assertEquals(13, rsp[i]);
		// For type 13 the song count is a little-endian int 7 bytes after the type byte; it is 2
		// for Alpha and Beta.
		assertEquals(2, le32(rsp, i + 7));
	}

	@Test
	public void listsSongsInBinary() throws Exception {
		start("Login");
		Device d = device();
		d.send(0x0201, new byte[0]);
		// One 0x0202 frame arrives per song, in library order: the total at 0, the index at 4, and
		// a 128-byte block at 12..140 that starts with "TAG" and the file name.
		for (int k = 0; k < 2; k++) {
			byte[] rsp = d.frame(0x0202);
			assertEquals(2, le32(rsp, 0));
			assertEquals(k, le32(rsp, 4));
			byte[] id3v1 = Arrays.copyOfRange(rsp, 12, 140);
			assertTrue(new String(id3v1, "ISO-8859-1").startsWith("TAG" + (k == 0 ? "Alpha.mp3" : "Beta.mp3")));
			assertEquals(20, id3v1[97]);
		}
	}

	@Test
	public void listsSongsInJson() throws Exception {
		start("Login");
		Device d = device();
		d.send(0x021C, new byte[0]);
		JSONObject page = new JSONObject(new String(d.frame(0x021D), "UTF-8"));
		assertEquals(2, page.getInt("total"));
		JSONArray list = page.getJSONArray("list");
		assertEquals("Beta", list.getJSONObject(1).getString("title"));
		assertEquals("Bob", list.getJSONObject(1).getString("artist"));
		assertEquals(fileB.getPath(), list.getJSONObject(1).getString("path"));
		// 20 seconds comes from the TLEN frame of 20000 milliseconds that id3v2 writes.
		assertEquals(20, list.getJSONObject(1).getInt("duration"));
	}

	@Test
	public void emptyLibraryListsAsEmptyJsonArray() throws Exception {
		fileA.delete();
		fileB.delete();
		start("Login");
		Device d = device();
		d.send(0x021C, new byte[0]);
		JSONObject page = new JSONObject(new String(d.frame(0x021D), "UTF-8"));
		assertEquals(0, page.getInt("total"));
		assertEquals(0, page.getJSONArray("list").length());
	}

	@Test
	public void searchesSongsByTitle() throws Exception {
		start("Login");
		Device d = device();
		byte[] key = "beta".getBytes();
		// The four leading bytes are 1, 0, the key length and 0; the lower-case key must still
		// find "Beta", and the 4-byte reply holds exactly one little-endian song id.
		d.send(0x020C, concat(new byte[] {1, 0, (byte) key.length, 0}, key));
		byte[] ids = d.frame(0x020D);
		assertEquals(4, ids.length);
		assertEquals(AudioSourceData.songlist.get(1).songId, le32(ids, 0));
	}

	@Test
	public void fetchesId3v2Picture() throws Exception {
		start("Login");
		Device d = device();
		int id = (int) AudioSourceData.songlist.get(0).songId;
		d.send(0x0203, le32(id));
		byte[] rsp = d.frame(0x0204);
		assertEquals(id, le32(rsp, 0));
		byte[] tag = Arrays.copyOfRange(rsp, 4, rsp.length);
		// APIC at offset 0 means the reply carries the tag frames without the 10-byte tag header,
		// starting with the picture frame that id3v2 puts first.
		assertEquals(0, indexOf(tag, "APIC".getBytes()));
		assertTrue(indexOf(tag, Arrays.copyOf(picture, 150)) > 0);
	}

	@Test
	public void fetchesId3v2TagThatEndsInPadding() throws Exception {
		byte[] frames = concat(frame("TPE1", concat(new byte[] {3}, "Gus".getBytes())), frame("TLEN", concat(new byte[] {3}, "20000".getBytes())), new byte[200]);
		// The size is written as two 7-bit groups, which is enough while frames.length is below
		// 16384; it counts the 200 zero bytes, so the tag ends in padding rather than in a frame.
		File gamma = write(new File(music, "Gamma.mp3"), concat(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (frames.length >> 7), (byte) (frames.length & 0x7f)}, frames, audioB, tail()));
		start("Login");
		Device d = device();
		int id = 0;
		for (AudioSourceData.Song s : AudioSourceData.songlist) if (gamma.getPath().equals(s.filePath)) id = (int) s.songId;
		d.send(0x0203, le32(id));
		byte[] rsp = d.frame(0x0204);
		assertEquals(id, le32(rsp, 0));
		// Despite the trailing padding, the reply still starts at the first frame, TPE1.
		assertEquals(0, indexOf(Arrays.copyOfRange(rsp, 4, rsp.length), "TPE1".getBytes()));
	}
}
