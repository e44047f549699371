/*
 * Adds drag-to-reorder to a ListView. onInterceptTouchEvent takes a gesture that starts on a row's
 * grabber, startDrag snapshots the row into a bitmap, onTouchEvent moves the bitmap and tracks the
 * target position, and dispatchDraw paints the snapshot over the rows. dragFrom is the single flag
 * for a drag in progress, and endDrag resets it and frees the snapshot on every exit path.
 * Positions passed to listeners exclude header rows.
 */
package com.elsaDex.hbms.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.elsaDex.shark4_hardstone.R;

/**
 * The play-queue list. In edit mode a row is dragged by its grabber (TouchListView grabber, by
 * default the queue row's move button): an image of the row follows the finger, the list scrolls
 * near its edges, and on release drop(from, to) is called with adapter positions. With a
 * remove_mode of fling (0), slideRight (1) or slideLeft (2) a row flung sideways or released in
 * the outer quarter of that side is handed to remove(which) instead. Out of edit mode it is a plain
 * ListView.
 */
public class DraggableListView extends ListView {

	public interface DragListener {
		void drag(int from, int to);
	}

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private static final int REMOVE_FLING = 0;
	private static final int REMOVE_SLIDE_RIGHT = 1;
	private static final int REMOVE_SLIDE_LEFT = 2;

	private final int grabberId;
	/**
	 * The default of -1 matches no remove mode, so a drag then always ends in drop.
	 */
	private final int removeMode;
	private final Paint backgroundPaint = new Paint();
	private final Paint imagePaint = new Paint();
	private final GestureDetector flingDetector;

	private DropListener dropListener;
	private RemoveListener removeListener;
	private boolean editMode = false;

	// adapter position of the dragged row, -1 when no drag is going on
	private int dragFrom = -1;
	private int dragTo;
	private int dragY;
	private int dragOffsetY;
	private int dragHeight;
	private Bitmap dragImage;
	private boolean flung;

	public DraggableListView(Context context) {
		this(context, null);
	}

	public DraggableListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public DraggableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView);
		grabberId = a.getResourceId(R.styleable.TouchListView_grabber, R.id.playing_music_list_item_bt_move_cnt);
		backgroundPaint.setColor(a.getColor(R.styleable.TouchListView_dragndrop_background, 0));
		removeMode = a.getInt(R.styleable.TouchListView_remove_mode, -1);
		a.recycle();
		// The dragged image is drawn partly see-through so the rows under it stay visible.
		imagePaint.setAlpha(0xc0);
		flingDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A gesture counts as a fling only when the sideways speed is more than twice the
				// vertical speed: 1200 against 500 is a fling, 800 against 500 is not.
				flung = Math.abs(velocityX) > 2 * Math.abs(velocityY);
				return flung;
			}
		});
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		if (!editMode) {
			// Leaving edit mode during a drag drops it without calling any listener.
			endDrag();
		}
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Taking the gesture at ACTION_DOWN sends the rest of it to onTouchEvent instead of to the
		// rows.
		if (editMode && ev.getAction() == MotionEvent.ACTION_DOWN
				&& startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom < 0) {
			return super.onTouchEvent(ev);
		}
		if (removeMode == REMOVE_FLING) {
			// Fed before the switch, so onFling can set flung before ACTION_UP is handled.
			flingDetector.onTouchEvent(ev);
		}
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			dragY = y;
			dragTo = positionAt(y);
			// The outer quarters scroll by how far the finger is into them: with a height of 800
			// the edge is 200, so y 50 scrolls by -150 and y 780 scrolls by 180.
			int edge = getHeight() / 4;
			if (y < edge) {
				smoothScrollBy(y - edge, 50);
			} else if (y > getHeight() - edge) {
				smoothScrollBy(y - getHeight() + edge, 50);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// Read before endDrag, which resets dragFrom and flung.
			int from = dragFrom;
			int to = dragTo;
			float x = ev.getX();
			// Removal takes priority over a move. slideRight needs x past three quarters of the
			// width, for example over 360 on a 480-wide list.
			boolean remove = flung
					|| (removeMode == REMOVE_SLIDE_RIGHT && x > getWidth() * 3 / 4)
					|| (removeMode == REMOVE_SLIDE_LEFT && x < getWidth() / 4);
			endDrag();
			if (remove) {
				if (removeListener != null) {
					removeListener.remove(from);
				}
			} else if (to != from && dropListener != null) {
				dropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}
		// Every event is consumed while dragging, so the list itself does not scroll or register
		// clicks.
		return true;
	}

	/**
	 * Starts a drag when (x, y) is on the grabber of a shown row.
	 */
	private boolean startDrag(int x, int y) {
		int pos = pointToPosition(x, y);
		// pointToPosition gives list positions, which count headers; header and footer rows cannot
		// be dragged.
		if (pos < getHeaderViewsCount() || pos >= getCount() - getFooterViewsCount()) {
			return false;	// also INVALID_POSITION
		}
		// Children are indexed from the first visible position, not from the start of the adapter.
		View row = getChildAt(pos - getFirstVisiblePosition());
		View grabber = row.findViewById(grabberId);
		if (grabber == null || grabber.getVisibility() != View.VISIBLE) {
			return false;
		}
		Rect hit = new Rect(0, 0, grabber.getWidth(), grabber.getHeight());
		// findViewById may return the row itself; otherwise the grabber's bounds are moved into
		// row coordinates so they can be compared with the touch point.
		if (grabber != row) {
			((android.view.ViewGroup) row).offsetDescendantRectToMyCoords(grabber, hit);
		}
		if (!hit.contains(x - row.getLeft(), y - row.getTop())) {
			return false;
		}
		dragHeight = row.getHeight();
		dragImage = Bitmap.createBitmap(row.getWidth(), dragHeight, Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(dragImage));
		// Keeps the finger at the same spot on the image as it had on the row.
		dragOffsetY = y - row.getTop();
		dragY = y;
		dragFrom = dragTo = pos - getHeaderViewsCount();
		flung = false;
		invalidate();
		return true;
	}

	private void endDrag() {
		dragFrom = -1;
		flung = false;
		if (dragImage != null) {
			// The snapshot is recycled here, since this view is its only owner.
			dragImage.recycle();
			dragImage = null;
		}
		invalidate();
	}

	/**
	 * The adapter position under y, held to the first and last rows.
	 */
	private int positionAt(int y) {
		int pos = pointToPosition(getWidth() / 2, y);
		if (pos == INVALID_POSITION) {
			// When y is over a gap or past the rows, a y above the first child maps to the first
			// visible row and anything else maps to the last.
			pos = y < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
		}
		int last = getCount() - getHeaderViewsCount() - getFooterViewsCount() - 1;
		// Clamped to adapter positions: with one header, one footer and 12 list entries, last is 9
		// and the header maps to 0.
		return Math.max(0, Math.min(pos - getHeaderViewsCount(), last));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children so the image lies on top, over a band of the drag background
		// color.
		super.dispatchDraw(canvas);
		if (dragImage != null) {
			int top = dragY - dragOffsetY;
			canvas.drawRect(0, top, getWidth(), top + dragHeight, backgroundPaint);
			canvas.drawBitmap(dragImage, 0, top, imagePaint);
		}
	}
}
