/*
 * Drives DraggableListView with made-up touch gestures on a laid-out list of five rows. Every call
 * the list makes to its drop and remove listeners is recorded in calls, in order. queue builds the
 * list inside a real activity and measures and lays it out at 300 by 400, so the rows sit at known
 * places. drag sends a down, a move and an up, 300 ms apart. The tests compare the whole record,
 * so a gesture that should do nothing must leave no entry at all.
 */
package com.elsaDex.hbms.ui.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsaDex.shark4_hardstone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DraggableListViewTest {

	/**
	 * Listener calls are kept as "drop from to" and "remove which". JUnit makes a new test
	 * instance for each test, so every test starts with this list empty.
	 */
	private final List<String> calls = new ArrayList<String>();

	/** Rows like the queue's: a 50 px row with the move button (the grabber) on its left. */
	private DraggableListView queue(AttributeSet attrs) {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DraggableListView list = new DraggableListView(activity, attrs);
		list.setAdapter(new BaseAdapter() {
			public int getCount() { return 5; }
			public Object getItem(int position) { return position; }
			public long getItemId(int position) { return position; }
			public View getView(int position, View convertView, ViewGroup parent) {
				LinearLayout row = new LinearLayout(activity);
				View move = new View(activity);
				// The move view carries the id the list looks for as its grabber. It is 40 px wide
				// at the row's left, so x 20 lands on it and x 150 lands on the song name.
				move.setId(R.id.playing_music_list_item_bt_move_cnt);
				row.addView(move, new LinearLayout.LayoutParams(40, 50));
				TextView name = new TextView(activity);
				name.setText("song " + position);
				row.addView(name, new LinearLayout.LayoutParams(260, 50));
				return row;
			}
		});
		list.setDropListener(new DraggableListView.DropListener() {
			public void drop(int from, int to) { calls.add("drop " + from + " " + to); }
		});
		list.setRemoveListener(new DraggableListView.RemoveListener() {
			public void remove(int which) { calls.add("remove " + which); }
		});
		activity.setContentView(list);
		list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		// An explicit measure and layout give the 50 px rows fixed positions for the touch
		// coordinates below.
		list.layout(0, 0, 300, 400);
		return list;
	}

	private static void drag(View list, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// There is a single move straight to the end point, and all three events share the same
		// start time t.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, x1, y1, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void draggingARowByItsGrabberInEditModeDropsItThere() {
		DraggableListView list = queue(null);
		drag(list, 20, 25, 20, 125);		// not in edit mode: a plain list
		list.setEditMode(true);
		drag(list, 150, 25, 150, 125);		// not on the grabber
		drag(list, 20, 25, 20, 125);		// row 0 onto row 2

		assertEquals("[drop 0 2]", calls.toString());
	}

	@Test
	public void slidingARowOffTheRightRemovesIt() {
		DraggableListView list = queue(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.remove_mode, "1").build());
		list.setEditMode(true);
		// The drag starts on row 1's grabber (y 75) and moves 270 px to the right, to x 290, just
		// inside the 300 px right edge.
		drag(list, 20, 75, 290, 75);

		assertEquals("[remove 1]", calls.toString());
	}
}
