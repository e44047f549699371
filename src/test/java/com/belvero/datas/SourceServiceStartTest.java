/*
 * Checks each way SourceService gets started, and that each one ends with the library being
 * served: boot broadcasts, the exported Login activity, a song whose artist tag is empty, and the
 * two rescan triggers. Each test reads the started-service intents that Robolectric records, then
 * runs the service itself through start from SourceServiceTestBase. Finally it asks a controller
 * device for the song count, which reflects the files in the Music folder.
 */
package com.belvero.datas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.belvero.ScanSdReceiver;
import com.elsaDex.hbms.model.HbmsService;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

public class SourceServiceStartTest extends SourceServiceTestBase {

	@Test
	public void startupReceiverStartsServiceWithLoginOnlyWhenAutoStartIsTicked() throws Exception {
		ShadowApplication app = shadowOf((Application) context);
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Without the preference, only HbmsService is started on boot.
		assertEquals(HbmsService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		// the box on the local source screen
		context.getSharedPreferences("msv_miscinfo", Context.MODE_PRIVATE).edit().putBoolean("src_auto_start", true).commit();
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// With the preference set, SourceService is started first with Action "Login", and
		// HbmsService after it.
		Intent started = app.getNextStartedService();
		assertEquals(SourceService.class.getName(), started.getComponent().getClassName());
		assertEquals("Login", started.getStringExtra("Action"));
		assertEquals(HbmsService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		// The intent is only recorded by Robolectric, so the test runs it on the service itself to
		// see the library being served.
		start(started);
		assertEquals(2, songCount(controllerDevice()));
	}

	@Test
	public void loginStartsOnlyTheMusicServer() throws Exception {
		// started by its component name from outside the app
		org.junit.Assert.assertTrue(context.getPackageManager().getActivityInfo(new ComponentName(context, com.belvero.Login.class), 0).exported);
		// Creating the activity is enough for it to start the service and to finish itself.
		com.belvero.Login login = org.robolectric.Robolectric.buildActivity(com.belvero.Login.class).create().get();
		Intent started = shadowOf((Application) context).getNextStartedService();
		assertEquals(SourceService.class.getName(), started.getComponent().getClassName());
		assertEquals("Login", started.getStringExtra("Action"));
		org.junit.Assert.assertTrue(login.isFinishing());
		start(started);
		assertEquals(2, songCount(controllerDevice()));
	}

	@Test
	public void startsWithSongWhoseArtistTagIsEmpty() throws Exception {
		// The TPE1 frame holds only the encoding byte 3 and a 0 byte; since the frames stay under
		// 128 bytes, the single low size byte of the header is enough.
		byte[] frames = concat(frame("TPE1", new byte[] {3, 0}), frame("TLEN", concat(new byte[] {3}, "20000".getBytes())));
		write(new File(music, "Gamma.mp3"), concat(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) frames.length}, frames, audioB, tail()));
		start("Login");
		// A count of three means the empty artist neither drops the song nor stops the scan.
		assertEquals(3, songCount(controllerDevice()));
	}

	@Test
	public void rescansOnStartupReceiverAction() throws Exception {
		start("Login");
		Device d = controllerDevice();
		write(new File(music, "Gamma.mp3"), concat(id3v2("Gus", null), audioB, tail()));
		// The second start reuses the service created by the first, because bind builds it only
		// once.
		start("StartupReceiver");
		// The controller connected before the rescan, and the count is asked only after the 0x0209
		// frame the service pushes to it, so it reflects the new file.
		d.frame(0x0209);
		assertEquals(3, songCount(d));
	}

	@Test
	public void scanSdReceiverRescansWhenMediaScanFinishes() throws Exception {
		start("Login");
		Device d = controllerDevice();
		write(new File(music, "Gamma.mp3"), concat(id3v2("Gus", null), audioB, tail()));
		Intent scanned = new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(music));
		// The receiver is called directly, with the intent that a finished media scan of the Music
		// folder carries.
		new ScanSdReceiver().onReceive(context, scanned);
		d.frame(0x0209);
		assertEquals(3, songCount(d));
	}
}
