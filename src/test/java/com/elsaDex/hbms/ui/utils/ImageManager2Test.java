/*
 * Checks ImageManager2.displayImage on a plain ImageView under Robolectric's native graphics. The
 * view shows the placeholder resource at once. After the main looper has run, it shows a bitmap
 * decoded from a png file and scaled to the 16 by 16 size asked for. Each test writes its pictures
 * into its own temporary folder. tearDown stops the manager taken from the application context and
 * shuts down its HTTP client after every test.
 */
package com.elsaDex.hbms.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageManager2Test {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@After
	public void tearDown() {
		ImageManager2.from(RuntimeEnvironment.getApplication()).stop();
		ImageManager2.shutdownHttpClient();
	}

	/** An album picture as cached under hbms/albumpic: a png of one colour. */
	private String albumPic(String name, int color) throws Exception {
		// The source picture is 64 px, larger than the 16 px asked for. A shown width of 16
		// therefore proves the picture was scaled to the request and is not the file as stored.
		Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File f = dir.newFile(name + ".png");
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f.getAbsolutePath();
	}

	/** Runs the main looper until the view shows a loaded picture (at most 5 s). */
	private static Bitmap awaitPicture(ImageView view) throws InterruptedException {
		// 500 rounds, each an idle of the main looper plus a 10 ms sleep, come to about 5 s. The
		// sleep gives other threads time to finish a load between checks. The width test of 16
		// keeps the placeholder drawable from counting as a loaded picture.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Drawable d = view.getDrawable();
			if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 16) {
				return ((BitmapDrawable) d).getBitmap();
			}
			Thread.sleep(10);
		}
		throw new AssertionError("picture never shown");
	}

	@Test
	public void showsThePlaceholderThenTheCachedPicture() throws Exception {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		String path = albumPic("src_1", Color.RED);

		ImageManager2.from(view.getContext()).displayImage(view, path,
				android.R.drawable.ic_menu_gallery, 16, 16);
		// The placeholder must already be in place before the looper has been idled even once.
		assertTrue(shadowOf(view.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_menu_gallery);

		Bitmap shown = awaitPicture(view);
		assertEquals(16, shown.getHeight());
		// The centre pixel of the 16 px bitmap is red, so the bitmap came from that file.
		assertEquals(Color.RED, shown.getPixel(8, 8));
	}

	@Test
	public void aRecycledRowShowsOnlyItsLatestPicture() throws Exception {
		ImageView row = new ImageView(RuntimeEnvironment.getApplication());
		ImageManager2 images = ImageManager2.from(row.getContext());
		images.displayImage(row, albumPic("src_2", Color.RED), android.R.drawable.ic_menu_gallery, 16, 16);
		// The same view is given a second path before any loading has run, as a recycled list row
		// would be.
		images.displayImage(row, albumPic("src_3", Color.BLUE), android.R.drawable.ic_menu_gallery, 16, 16);

		// loads run in order, so the red one is done before the blue one is shown
		assertEquals(Color.BLUE, awaitPicture(row).getPixel(8, 8));
	}
}
