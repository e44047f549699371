package com.elsaDex.hbms.protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A song list of three frames (50, 50, 50 songs) from the stand-in music server. */
public class LongSongListTest extends AppAgainstStandIn {

	@Override
	protected int songCount() {
		return 150;
	}

	@Override
	protected int songSeconds() {
		return 1;
	}

	@Test
	public void aListOfThreeFramesFinishesOnceWithItsLastFrame() throws Exception {
		// musicServer() waits until all 150 songs are stored with no download running.
		assertEquals(0, musicServer().getMusicCurrenSongCount());
	}
}
