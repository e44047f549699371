/*
 * Tests the stream port together with the command port. A player device opens the stream channel
 * with streamChannel, asks on the command channel for a song from a position, a whole file or live
 * microphone audio, and reads the bytes that arrive on the stream socket. Progress is then
 * followed through status frames or the 0x020A inquiry until the sending is reported finished.
 * Because the song data is pseudo-random, indexOf can locate where a received block starts within
 * the file.
 */
package com.belvero.datas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import com.elsaDex.hbms.AppHarness;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class SourceServiceStreamTest extends SourceServiceTestBase {

	@After
	public void clearMicrophone() {
		// ShadowAudioRecord keeps its source statically, so a source set by one test would
		// otherwise feed the next one.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void streamsSongFromPosition() throws Exception {
		start("Login");
		Device player = device();
		DataInputStream stream = streamChannel(player);
		int id = (int) AudioSourceData.songlist.get(0).songId;
		// The request is the song id followed by one byte, here 50; the data must then start
		// between 45% and 55% of audioA, that is between bytes 9000 and 11000 of its 20000.
		player.send(0x0205, concat(le32(id), new byte[] {50}));
		byte[] op = player.frame(0x0207);
		assertEquals(id, le32(op, 0));
		assertEquals(0, op[4]);
		// A run of 4000 random bytes occurs only once in audioA, so indexOf gives the point where
		// the stream started.
		byte[] got = read(stream, 4000);
		int at = indexOf(audioA, got);
		assertTrue("starts at " + at, at > audioA.length * 45 / 100 && at < audioA.length * 55 / 100);
		byte[] status;
		// Status frames repeat until byte 4 is 1, and the finished one must name the same song.
		do {
			status = player.frame(0x0208);
		} while (status[4] != 1);
		assertEquals(id, le32(status, 0));
	}

	@Test
	public void streamsWavSongToItsEnd() throws Exception {
		byte[] head = new byte[60];
		head[0] = 'R'; head[1] = 'I'; head[2] = 'F'; head[3] = 'F';
		head[28] = (byte) 0xd0; head[29] = 0x07; // 2000 bytes a second, so 20 s
		// 60 header bytes plus 39940 data bytes make 40000 bytes, which is 20 s at 2000 bytes a
		// second.
		File wav = write(new File(music, "Gamma.wav"), concat(head, pattern(39940, 7)));
		start("Login");
		Device player = device();
		DataInputStream stream = streamChannel(player);
		int id = 0;
		for (AudioSourceData.Song s : AudioSourceData.songlist) if (wav.getPath().equals(s.filePath)) id = (int) s.songId;
		player.send(0x0205, concat(le32(id), new byte[] {0}));
		byte[] file = Files.readAllBytes(wav.toPath());
		// From position 0, a WAV song arrives as 8 KiB of zero bytes followed by the whole file,
		// header included.
		assertArrayEquals(concat(new byte[8 * 1024], file), read(stream, 8 * 1024 + file.length));
		byte[] status;
		do {
			status = player.frame(0x0208);
		} while (status[4] != 1);
		assertEquals(id, le32(status, 0));
	}

	@Test
	public void sendsWholeFile() throws Exception {
		start("Login");
		Device player = device();
		DataInputStream stream = streamChannel(player);
		int id = (int) AudioSourceData.songlist.get(1).songId;
		// Four zero bytes follow the id; the stream must then carry fileB byte for byte.
		player.send(0x0215, concat(le32(id), new byte[4]));
		byte[] file = Files.readAllBytes(fileB.toPath());
		assertArrayEquals(file, read(stream, file.length));
		byte[] status;
		do {
			status = player.frame(0x0217);
		} while (status[4] != 1);
		// The finished 0x0217 status reports the number of bytes sent as a little-endian int at
		// offset 6.
		assertEquals(file.length, le32(status, 6));
	}

	@Test
	public void startsAndStopsLiveVoice() throws Exception {
		AppHarness.microphoneTone();
		start("Login");
		Device d = device();
		DataInputStream stream = streamChannel(d);
		d.send(0x0211, new byte[] {1});
		byte[] rsp = d.frame(0x0212);
		assertEquals(0, rsp[0]);
		// The live voice reply gives status 0 and the id -252, which is then requested in the same
		// way as a song id.
		assertEquals(-252, le32(rsp, 1));
		d.send(0x0205, concat(le32(-252), new byte[] {0}));
		byte[] voice = read(stream, 2000);
		byte[] expected = new byte[2000];
		Arrays.fill(expected, (byte) 0x55);
		// microphoneTone fills every buffer with 0x55, so exactly those bytes must come out of the
		// stream.
		assertArrayEquals(expected, voice);
		byte[] inq = inquire(d);
		assertEquals(0, inq[0]);
		assertEquals(-252, le32(inq, 1));
		d.send(0x0213, new byte[0]);
		// After 0x0213 the inquiry status is 1, which means finished.
		assertEquals(1, inquire(d)[0]);
	}

	@Test
	public void failingMicrophoneReportsVoiceFailureAndStops() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		start("Login");
		Device d = device();
		d.send(0x0211, new byte[] {1});
		assertEquals(0, d.frame(0x0212)[0]);
		// The first 0x0212 reply reports the start, and the second reports the failure once the
		// microphone read returns an error.
		assertEquals(1, d.frame(0x0212)[0]);
		d.send(0x0105, new byte[0]); // handled after the failure report, so after its stop
		d.frame(0x0106);
		assertFalse(IAudioRecord.isRecording);
	}
}
