/*
 * Exercises both ends of DropDownListView. Reaching the bottom of 30 rows in a 300 px high list
 * must call the bottom listener and switch the footer to its loading text. Pulling down at the top
 * must call the drop-down listener. setUp gives each test a freshly measured list. drag feeds in a
 * gesture as ten moves, laying the list out again after each one. bottomCalls counts how often the
 * list asked for another page. onBottomComplete and setHasMore decide whether a footer click may
 * ask again.
 */
package com.elsaDex.hbms.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.elsaDex.shark4_hardstone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DropDownListViewTest {

	private DropDownListView list;
	private int bottomCalls;
	private final List<Integer> scrollStates = new ArrayList<Integer>();

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new DropDownListView(activity);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 30; i++) {
			rows.add("song " + i);
		}
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		list.setOnBottomListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomCalls++;
			}
		});
		activity.setContentView(list);
		list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 300, 300);
	}

	private void drag(float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			// The moves step evenly. For 290 to 10, move i is at 290 - 28 * i, so the tenth move
			// reaches 10.
			float y = fromY + (toY - fromY) * i / 10;
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 150, y, 0));
			// The list is laid out again after each move, so the scroll is applied before the next
			// event arrives.
			list.layout(0, 0, 300, 300);
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 150, toY, 0));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageOnce() {
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				scrollStates.add(scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
			}
		});
		// This does upward drags of 280 px until the last row is visible, but at most six, so the
		// loop ends even if the list never reaches the end. However many drags it takes, the
		// bottom listener must have been called exactly once.
		for (int i = 0; i < 6 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			drag(290, 10);
		}

		assertEquals(1, bottomCalls);
		assertEquals(list.getContext().getString(R.string.drop_down_list_footer_loading_text),
				list.getFooterButton().getText().toString());
		// the caller's own scroll listener still sees the touch scroll
		assertTrue(scrollStates.contains(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL));

		// Once the page is marked complete, a footer click asks for the next page again, which
		// brings bottomCalls to 2.
		list.onBottomComplete();
		list.getFooterButton().performClick();
		assertEquals(2, bottomCalls);
	}

	@Test
	public void noMorePagesStopsTheFooter() {
		// With no more pages, completing a page and clicking the footer must not call the bottom
		// listener at all, and the footer must show the no-more text.
		list.setHasMore(false);
		list.onBottomComplete();
		list.getFooterButton().performClick();

		assertEquals(0, bottomCalls);
		assertEquals(list.getContext().getString(R.string.drop_down_list_footer_no_more_text),
				list.getFooterButton().getText().toString());
	}

	@Test
	public void pullingDownAtTheTopHandsOnDropDown() {
		final int[] drops = new int[1];
		list.setOnDropDownListener(new DropDownListView.OnDropDownListener() {
			@Override
			public void onDropDown() {
				drops[0]++;
			}
		});
		drag(10, 20);	// shorter than drop_down_list_header_release_min_distance
		assertEquals(0, drops[0]);
		// A 240 px pull starting at the top is well past the release distance, so the listener is
		// called exactly once.
		drag(10, 250);
		assertEquals(1, drops[0]);
	}
}
