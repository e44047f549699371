/*
 * Draws RoundProgressBar at 100 by 100 into a bitmap and reads the pixel alpha on the ring's
 * horizontal centre line. At 30 of 100, the right side (x 98) is fully opaque, while the left side
 * (x 1) shows only the track's alpha of 0x40. A progress set above the maximum fills the whole
 * ring.
 */
package com.elsaDex.hbms.ui.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundProgressBarTest {

	private static int alphaAt(RoundProgressBar bar, int x, int y) {
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		// Each call draws into a new, transparent bitmap, so the alpha read comes from this draw
		// alone.
		bar.draw(new Canvas(bitmap));
		return Color.alpha(bitmap.getPixel(x, y));
	}

	@Test
	public void progressShowsAsAnArcFromTheTopClockwise() {
		RoundProgressBar bar = new RoundProgressBar(RuntimeEnvironment.getApplication());
		bar.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, 100, 100);
		bar.setProgress(30);	// of 100: the arc reaches past 3 o'clock
		// on the ring (3 px wide, radius ~48): right edge drawn, left edge only the faint track
		assertEquals(0xff, alphaAt(bar, 98, 50));
		assertEquals(0x40, alphaAt(bar, 1, 50));

		bar.setProgress(250);	// held at max: the whole ring
		assertEquals(0xff, alphaAt(bar, 1, 50));
	}
}
