/*
 * Turns the horizontal drag of a button across a scale bar into a value from 76.0 to 108.0, kept
 * to one decimal, and reports it through a listener. The drag bounds for the button's left margin
 * are fixed at construction from the screen width. On press, onTouch stores the finger offset; on
 * each move it shifts the margin, derives the value from it and reports it; on release it reports
 * the final value. setCurrentHzValue runs the mapping backwards to place the button from a value,
 * and it notifies the listener too. The button's parent must use FrameLayout.LayoutParams, because
 * both paths cast to them.
 */
package com.elsaDex.hbms.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Misc;

import java.text.DecimalFormat;

public class FmHzSlipBarView extends LinearLayout implements View.OnTouchListener {

	private View mScaleView;
	private Button slide_bt;
	/**
	 * Raw screen X minus the button's left margin at ACTION_DOWN, so later moves keep the finger
	 * on the same spot of the button.
	 */
	private int _xDelta;
	private int _yDelta;
	private int slideWidth;

	private int scaleWidth;

	/**
	 * With a 480 px wide screen the ratios below give a minimum of -14 and a maximum of 440.
	 */
	private float slide_bt_margin_left_min;
	private float slide_bt_margin_left_max;
	private final float SLIDE_BT_MARGIN_LEFT_MIN_RATIO = -7f / 240;
	private final float SLIDE_BT_MARGIN_LEFT_MAX_RATIO = 220f / 240;

	private final float SCALE_BAR_EXTRA_PADDING_RADIO = 16f / 240;

	/**
	 * Last value, either derived from the margin or set directly; the touch path and the setter
	 * both read and write it.
	 */
	private float mCurhZValue;
	private OnHzValueChangedListner mHzValueChangedListner;

	private int screenPixelWidth;

	public void setOnHzValueChangedListner(OnHzValueChangedListner l) {
		if (l == null)
			throw new NullPointerException();
		if (!(l instanceof OnHzValueChangedListner))
			throw new IllegalArgumentException();
		mHzValueChangedListner = l;
	}

	public interface OnHzValueChangedListner {
		public void onHzValueChanged(View v, float newValue);

		public void onHzStopTrack(View v, float currentValue);
	}

	/**
	 * US symbols keep '.' as the decimal separator, so Float.parseFloat can read the formatted
	 * text back whatever the device locale is.
	 */
	private final DecimalFormat number_format = new DecimalFormat("0.0", new java.text.DecimalFormatSymbols(java.util.Locale.US));

	public FmHzSlipBarView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.fm_hz_slipebar_layout,
				this);
		screenPixelWidth = context.getResources().getDisplayMetrics().widthPixels;
		initView();
	}

	public FmHzSlipBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.fm_hz_slipebar_layout,
				this);
		screenPixelWidth = context.getResources().getDisplayMetrics().widthPixels;
		initView();
	}

	/**
	 * The bounds depend on the screen width, so the constructors must set screenPixelWidth before
	 * calling this.
	 */
	private void initView() {
		slide_bt_margin_left_min = screenPixelWidth
				* SLIDE_BT_MARGIN_LEFT_MIN_RATIO;
		slide_bt_margin_left_max = screenPixelWidth
				* SLIDE_BT_MARGIN_LEFT_MAX_RATIO;
		Misc.d("margin_left", "margin_min" + slide_bt_margin_left_min);
		Misc.d("margin_left", "margin_max" + slide_bt_margin_left_max);
		slide_bt = (Button) findViewById(R.id.hz_tune_bt);
		mScaleView = (View) findViewById(R.id.hz_tune_progress_bar);
		slide_bt.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		final int X = (int) event.getRawX();
		final int Y = (int) event.getRawY();
		// The widths are read again on every event because they are zero until layout has run.
		slideWidth = slide_bt.getWidth();
		scaleWidth = mScaleView.getWidth();
		Misc.d("margin_left", "scale width = " + mScaleView.getWidth());
		Misc.d("margin_left", "slide width = " + slide_bt.getWidth());
		FrameLayout.LayoutParams lParams;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lParams = (FrameLayout.LayoutParams) view.getLayoutParams();
			_xDelta = X - lParams.leftMargin;
			_yDelta = Y - lParams.topMargin;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
		case MotionEvent.ACTION_POINTER_UP:
			break;
		case MotionEvent.ACTION_UP:
			if (mHzValueChangedListner != null) {
				// Release only reports the last value rounded to one decimal; the button does not
				// move here.
				mHzValueChangedListner.onHzStopTrack(view,
						Float.parseFloat(number_format.format(mCurhZValue)));
			}
			Misc.d("margin_left", "current_value = " + mCurhZValue);
			break;
		case MotionEvent.ACTION_MOVE:
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view
					.getLayoutParams();
			float tempMargin = X - _xDelta;

			// Clamps the margin to [min, max]; for example, -20 becomes -14 on a 480 px screen.
			tempMargin = tempMargin < slide_bt_margin_left_min ? slide_bt_margin_left_min
					: tempMargin;
			tempMargin = tempMargin > slide_bt_margin_left_max ? slide_bt_margin_left_max
					: tempMargin;

			// Adding 0.5 before rounding shifts the result up, so 10.2 becomes 11 and -14.0
			// becomes -13.
			layoutParams.leftMargin = Math.round(tempMargin + 0.5f);

			// The margin is shifted by |min| and divided by 224/240 of the scale width, then
			// mapped onto 32 units from 76.0. With scale 480, min -14 and margin 210: 224/448*32 +
			// 76.0 = 92.0.
			mCurhZValue = ((Math.abs(slide_bt_margin_left_min) + layoutParams.leftMargin)
					/ (scaleWidth * (4f / 4 - 16f / 240)) * 32)
					+ 76.0f;

			// Formatting to one decimal and parsing back rounds the value, so 92.04 becomes 92.0.
			mCurhZValue = Float
					.parseFloat(number_format.format(mCurhZValue));
			if (mHzValueChangedListner != null) {
				// In-range values go to the listener. Values outside the range are clamped to 76
				// or 108 and passed to setCurrentHzValue, which moves the button and notifies; the
				// break then skips the layout update below. This check runs only while a listener
				// is set.
				if (mCurhZValue <= 108.0f
						&& mCurhZValue >= 76.0f) {
					mHzValueChangedListner.onHzValueChanged(view, mCurhZValue);
				} else {
					if (mCurhZValue < 76.0f)
						mCurhZValue = 76.0f;
					if (mCurhZValue > 108.0f)
						mCurhZValue = 108.0f;
					setCurrentHzValue(mCurhZValue);
					break;
				}
			}
			Misc.d("margin_left", layoutParams.leftMargin
					+ "divisor_width=" + scaleWidth * 0.93333334f);
			layoutParams.topMargin = 0;
			// The right margin mirrors the minimum bound, for example -14.
			layoutParams.rightMargin = (int) slide_bt_margin_left_min;
			layoutParams.bottomMargin = 0;
			view.setLayoutParams(layoutParams);
			invalidate();
			Misc.d("margin_left", "current_value = " + mCurhZValue);
			break;
		}
		// Returning true keeps the button receiving the rest of the gesture, including MOVE and
		// UP.
		return true;
	}

	/**
	 * change the curret hz value.this is function will change the value
	 * programly
	 * 
	 * @param hzValue
	 */
	public void setCurrentHzValue(float hzValue) {
		slideWidth = slide_bt.getWidth();
		scaleWidth = mScaleView.getWidth();
		mCurhZValue = hzValue;
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)slide_bt.getLayoutParams();

		// Inverse of the drag formula. With scale 480 and min -14, a value
		// of 92 gives 16/32*448 - 14 = 210. Before layout the scale width is 0, so every value
		// gives -|min|.
		int tempMargin = (int) (((hzValue - 76.0f) / 32) * ((scaleWidth * (4f / 4 - 16f / 240))) - Math
				.abs(slide_bt_margin_left_min));
		layoutParams.leftMargin = tempMargin;
		layoutParams.topMargin = 0;
		layoutParams.rightMargin = (int) slide_bt_margin_left_min;
		layoutParams.bottomMargin = 0;
		slide_bt.setLayoutParams(layoutParams);
		// Setting a value in code also fires onHzValueChanged, with the button as the view.
		if (mHzValueChangedListner != null) {
			mHzValueChangedListner.onHzValueChanged(slide_bt,
					Float.parseFloat(number_format.format(mCurhZValue)));
		}
	}

	/**
	 * get the current hz value
	 */
	public float getCurrentHzValue() {
		// Holds the rounded value after a drag, but the raw argument after setCurrentHzValue.
		return mCurhZValue;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

}
