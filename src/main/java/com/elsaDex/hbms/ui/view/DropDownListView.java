/*
 * Extends ListView with paging and pull-down refresh, driven by its own touch and scroll handling.
 * The footer button and auto-loading both go through onBottom, whose isOnBottomLoading and hasMore
 * checks allow at most one open page request. The view installs itself as the real scroll listener
 * and forwards each event to the caller's listener. Pull tracking lives in pullStartY within
 * onTouchEvent and changes only the header's top padding and text, so the list's own scrolling
 * still gets every event.
 */
package com.elsaDex.hbms.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elsaDex.shark4_hardstone.R;

/**
 * ListView that pages: a "load more" footer button (drop_down_list_footer) calls the bottom
 * listener and shows loading until onBottomComplete; with isAutoLoadOnBottom (default true) the
 * footer coming into view while the user scrolls does the same. After setHasMore(false) it shows
 * "no more" and never calls the listener again.
 * Pulling the list down at its top by drop_down_list_header_release_min_distance hands
 * onDropDown to the OnDropDownListener. Only with isDropDownStyle (default false) is a header row
 * (drop_down_list_header) added to show the pull; without it adapter positions are list positions.
 * The caller's OnScrollListener keeps getting every scroll event.
 */
public class DropDownListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnDropDownListener {
		void onDropDown();
	}

	private boolean isDropDownStyle;
	private boolean isOnBottomStyle;
	private boolean isAutoLoadOnBottom;

	private View headerLayout;
	private TextView headerText;
	private int headerPaddingTop;
	private View footerLayout;
	private Button footerButton;
	private ProgressBar footerProgressBar;

	private OnScrollListener onScrollListener;
	private OnDropDownListener onDropDownListener;
	private View.OnClickListener onBottomListener;

	/**
	 * hasMore and isOnBottomLoading together decide the footer's text and whether onBottom may
	 * start a load.
	 */
	private boolean hasMore = true;
	private boolean isOnBottomLoading = false;
	private int scrollState = SCROLL_STATE_IDLE;
	private int releaseMinDistance;
	// y where a pull at the top began, -1 when not pulling
	private float pullStartY = -1;

	public DropDownListView(Context context) {
		this(context, null);
	}

	public DropDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public DropDownListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.drop_down_list_attr);
		isDropDownStyle = a.getBoolean(R.styleable.drop_down_list_attr_isDropDownStyle, false);
		isOnBottomStyle = a.getBoolean(R.styleable.drop_down_list_attr_isOnBottomStyle, true);
		isAutoLoadOnBottom = a.getBoolean(R.styleable.drop_down_list_attr_isAutoLoadOnBottom, true);
		a.recycle();
		// One threshold serves both for switching the header text to release and for the pull
		// distance that triggers onDropDown.
		releaseMinDistance = getResources().getDimensionPixelSize(R.dimen.drop_down_list_header_release_min_distance);

		LayoutInflater inflater = LayoutInflater.from(context);
		if (isDropDownStyle) {
			headerLayout = inflater.inflate(R.layout.drop_down_list_header, this, false);
			headerText = (TextView) headerLayout.findViewById(R.id.drop_down_list_header_default_text);
			headerPaddingTop = headerLayout.getPaddingTop();
			// Added as not selectable, so the header takes no clicks or focus as a row.
			addHeaderView(headerLayout, null, false);
		}
		if (isOnBottomStyle) {
			footerLayout = inflater.inflate(R.layout.drop_down_list_footer, this, false);
			footerButton = (Button) footerLayout.findViewById(R.id.drop_down_list_footer_button);
			footerProgressBar = (ProgressBar) footerLayout.findViewById(R.id.drop_down_list_footer_progress_bar);
			footerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBottom();
				}
			});
			addFooterView(footerLayout, null, false);
		}
		// Registers with ListView directly, since the override below only stores the caller's
		// listener.
		super.setOnScrollListener(this);
	}

	public View getHeaderLayout() {
		return headerLayout;
	}

	public View getFooterLayout() {
		return footerLayout;
	}

	public Button getFooterButton() {
		return footerButton;
	}

	public void setOnBottomListener(View.OnClickListener listener) {
		onBottomListener = listener;
	}

	public void setOnDropDownListener(OnDropDownListener listener) {
		onDropDownListener = listener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		onScrollListener = listener;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
		// While a page loads, the footer keeps its loading look; onBottomComplete then shows the
		// new hasMore state.
		if (!isOnBottomLoading) {
			showFooter(false);
		}
	}

	/**
	 * The page asked for by the bottom listener has arrived (or the load was given up).
	 */
	public void onBottomComplete() {
		// Must be called after every onBottom request, even a failed one; otherwise the footer
		// stays in loading and no further page is requested.
		isOnBottomLoading = false;
		showFooter(false);
	}

	private void onBottom() {
		// For example, a second trigger while loading, or any trigger after setHasMore(false),
		// returns here without calling the listener.
		if (!isOnBottomStyle || isOnBottomLoading || !hasMore || onBottomListener == null) {
			return;
		}
		isOnBottomLoading = true;
		showFooter(true);
		// The footer button is passed as the clicked view, whether the trigger was a click or a
		// scroll.
		onBottomListener.onClick(footerButton);
	}

	private void showFooter(boolean loading) {
		if (footerButton == null) {
			return;
		}
		footerProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		// Shows the loading text while loading; otherwise shows the default or the no-more text
		// depending on hasMore.
		footerButton.setText(loading ? R.string.drop_down_list_footer_loading_text
				: hasMore ? R.string.drop_down_list_footer_default_text : R.string.drop_down_list_footer_no_more_text);
		// Disabled while loading or when nothing is left, so the button cannot start a second
		// request.
		footerButton.setEnabled(!loading && hasMore);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Recorded so onScroll can tell user scrolling apart from the idle-state onScroll calls
		// made on layout and data changes.
		this.scrollState = scrollState;
		if (onScrollListener != null) {
			onScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The footer is the first footer row; loading starts when the user scrolls it into view.
		if (isAutoLoadOnBottom && scrollState != SCROLL_STATE_IDLE && footerLayout != null
				&& firstVisibleItem + visibleItemCount > totalItemCount - getFooterViewsCount()) {
			// With 20 rows plus the footer, totalItemCount is 21; a first visible item of 15 plus
			// 6 visible items gives 21, which is more than 20, so the footer is on screen and a
			// page is requested.
			onBottom();
		}
		if (onScrollListener != null) {
			// The caller sees every event, including those that started a load.
			onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Scrolling away from the top cancels a pull in progress, so a later pull starts
			// measuring afresh.
			if (!isAtTop()) {
				pullStartY = -1;
			} else if (pullStartY < 0) {
				// The first event seen at the top sets the start point, even if it is a move that
				// just scrolled the list up to the top.
				pullStartY = ev.getY();
			} else if (ev.getY() > pullStartY) {
				// Upward moves past the start show nothing and leave the start point unchanged.
				showPull(ev.getY() - pullStartY);
			}
			break;
		case MotionEvent.ACTION_UP:
			// A pull of at least releaseMinDistance calls the listener; the fall-through below
			// then resets the header on both up and cancel.
			if (pullStartY >= 0 && ev.getY() - pullStartY >= releaseMinDistance) {
				dropDown();
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			pullStartY = -1;
			resetHeader();
			break;
		}
		// Always passed on, so the list scrolls and handles clicks as usual during a pull.
		return super.onTouchEvent(ev);
	}

	private boolean isAtTop() {
		// True when the first item's top is not above the list padding; an empty list counts as at
		// the top.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	private void dropDown() {
		// Called even without a header row, since only the visual feedback depends on
		// isDropDownStyle.
		if (onDropDownListener != null) {
			onDropDownListener.onDropDown();
		}
	}

	private void showPull(float distance) {
		if (headerLayout == null) {
			return;
		}
		// Half the pull becomes extra top padding: a 120 px pull adds 60 px.
		headerLayout.setPadding(headerLayout.getPaddingLeft(), headerPaddingTop + (int) (distance / 2),
				headerLayout.getPaddingRight(), headerLayout.getPaddingBottom());
		headerText.setText(distance >= releaseMinDistance ? R.string.drop_down_list_header_release_text
				: R.string.drop_down_list_header_pull_text);
	}

	private void resetHeader() {
		if (headerLayout == null) {
			return;
		}
		// Returns to the padding read in init, so repeated pulls do not add up.
		headerLayout.setPadding(headerLayout.getPaddingLeft(), headerPaddingTop,
				headerLayout.getPaddingRight(), headerLayout.getPaddingBottom());
		headerText.setText(R.string.drop_down_list_header_default_text);
	}
}
