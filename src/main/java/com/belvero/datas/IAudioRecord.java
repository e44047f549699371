/*
 * Streams live microphone audio. startRecord opens the recorder and starts one thread that reads
 * fixed-size PCM blocks and writes each block to every channel in playClients, while setPlayClient
 * adds channels from other threads. startRecord and stopRecord share the class lock and the static
 * recorder and thread, so any instance can stop a recording that another instance started. The
 * volatile isRecording flag ends both the read loop and a pending socket write. Failures come back
 * only as handler messages sent through report.
 */
package com.belvero.datas;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Live voice: records the microphone and writes the raw PCM (44100 Hz, mono, 16-bit
 * little-endian) to every player stream channel given by setPlayClient. Callers make a new
 * instance for each call, so all state is static. Errors go to mSourceServiceCmdHandler as
 * message Util.MSG_MMI_RTvoice_Record_Ind, arg1 the error code, obj mRecordClient:
 * -1 a player's channel failed and was dropped, -2 the microphone failed and recording must stop.
 */
public class IAudioRecord {
	private static final int SAMPLE_RATE = 44100;

	public static Handler mSourceServiceCmdHandler;
	public static ClientInfo mRecordClient;
	public static volatile boolean isRecording = false;

	private static final LinkedHashMap<String, SocketChannel> playClients = new LinkedHashMap<String, SocketChannel>();
	private static AudioRecord recorder;
	private static Thread recordThread;

	/** Returns 0 when recording runs (or already ran), -1 when the microphone cannot be opened. */
	public int startRecord() {
		synchronized (IAudioRecord.class) {
			if (isRecording) {
				return 0;
			}
			int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			if (minSize <= 0) {
				return -1;
			}
			// Each read takes at least 4096 bytes, and the recorder's own buffer is twice that.
			// With a 3584-byte minimum, each read takes 4096 bytes (2048 samples, about 46 ms at
			// 44100 Hz), and 8192 bytes are buffered.
			final int bufferSize = Math.max(minSize, 4096);
			final AudioRecord ar;
			try {
				ar = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
				// A recorder that could not be set up is released at once, because it is never
				// stored and stopRecord could not free it later.
				if (ar.getState() != AudioRecord.STATE_INITIALIZED) {
					ar.release();
					return -1;
				}
				ar.startRecording();
			} catch (Exception e) {
				Log.v("fanfan", "IAudioRecord startRecord " + e);
				return -1;
			}
			// Stored only after startRecording succeeded, so a failed start leaves isRecording
			// false and a later call may try again.
			recorder = ar;
			isRecording = true;
			recordThread = new Thread("IAudioRecord") {
				public void run() {
					byte[] buf = new byte[bufferSize];
					while (isRecording && !isInterrupted()) {
						int n = ar.read(buf, 0, buf.length);
						// A negative count is an error from the recorder: the thread reports -2
						// and ends, and isRecording stays true until stopRecord is called.
						if (n < 0) {
							report(-2);
							break;
						}
						if (n > 0) {
							sendToPlayClients(buf, n);
						}
					}
				}
			};
			recordThread.start();
			return 0;
		}
	}

	/** Safe to call when nothing records; ends the live streams counted in mp3SendCount. */
	public void stopRecord() {
		Thread t;
		AudioRecord ar;
		synchronized (IAudioRecord.class) {
			// Cleared first, under the same lock as startRecord, so the read loop and any write
			// wait in sendToPlayClients end, and a new start cannot run between this and the field
			// resets.
			isRecording = false;
			t = recordThread;
			ar = recorder;
			recordThread = null;
			recorder = null;
		}
		if (t != null) {
			t.interrupt();
			try {
				// The recorder is stopped and released only after waiting up to one second for the
				// reader thread to leave its loop.
				t.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (ar != null) {
			try {
				ar.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			ar.release();
		}
		synchronized (playClients) {
			// One decrement per dropped player, never going below zero: with three players and
			// mp3SendCount 2, the count ends at 0.
			for (int i = playClients.size(); i > 0; i--) {
				if (SourceService.mp3SendCount > 0) --SourceService.mp3SendCount;
			}
			playClients.clear();
		}
	}

	/** Adds (or replaces, for the same ip) a player's stream channel to receive the voice. */
	public void setPlayClient(SocketChannel channel, String remoteIp) {
		if (channel == null) {
			return;
		}
		synchronized (playClients) {
			// Keyed by ip, so a player that reconnects replaces its old channel instead of adding
			// a second stream; mp3SendCount is not changed here.
			playClients.put(remoteIp, channel);
		}
	}

	private static void sendToPlayClients(byte[] buf, int len) {
		// The lock is held across the writes, so setPlayClient and the clean-up in stopRecord wait
		// until the block has gone to every player.
		synchronized (playClients) {
			Iterator<SocketChannel> it = playClients.values().iterator();
			while (it.hasNext()) {
				SocketChannel ch = it.next();
				// A fresh wrap for each channel, since a write moves the buffer's position.
				ByteBuffer bb = ByteBuffer.wrap(buf, 0, len);
				try {
					// The stream channels are non-blocking: wait while the socket buffer is full.
					while (bb.hasRemaining() && isRecording) {
						if (ch.write(bb) == 0) {
							Thread.sleep(5);
						}
					}
				} catch (IOException e) {
					// Only the failing channel is dropped; the other players still get this block
					// and later ones.
					it.remove();
					if (SourceService.mp3SendCount > 0) --SourceService.mp3SendCount;
					report(-1);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private static void report(int errorCode) {
		Handler h = mSourceServiceCmdHandler;
		if (h != null) {
			// The message is handled later on the handler's thread; mRecordClient is read at the
			// moment the message is built.
			h.sendMessage(h.obtainMessage(Util.MSG_MMI_RTvoice_Record_Ind, errorCode, 0, mRecordClient));
		}
	}
}
