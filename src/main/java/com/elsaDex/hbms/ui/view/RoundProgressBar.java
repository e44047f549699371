/*
 * Draws a progress arc from three sources: the attributes read once in the constructor, mProgress
 * set by setProgress, and the view's size and padding at draw time. The optional faint full ring
 * is drawn first, then the arc or sector, starting at twelve o'clock and running clockwise.
 */
package com.elsaDex.hbms.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elsaDex.shark4_hardstone.R;

/**
 * Round progress view of a transfer: an arc of 360*progress/max degrees, drawn as a ring of
 * Paint_Width, or with fill as a sector set Inside_Interval inside the ring. Show_Bottom draws the
 * whole ring faintly behind it. Paint_Width and Inside_Interval are integers in dp.
 */
public class RoundProgressBar extends View {

	private int mMax;
	private boolean mFill;
	private float mPaintWidth;
	private int mPaintColor;
	private boolean mShowBottom;
	private float mInsideInterval;
	private int mProgress = 0;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		float density = getResources().getDisplayMetrics().density;
		mMax = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		mFill = a.getBoolean(R.styleable.RoundProgressBar_fill, false);
		// Attribute dp values are turned into pixels here: a Paint_Width of 3 at density 2 gives a
		// 6 px stroke.
		mPaintWidth = a.getInt(R.styleable.RoundProgressBar_Paint_Width, 3) * density;
		mPaintColor = a.getColor(R.styleable.RoundProgressBar_Paint_Color, Color.WHITE);
		mShowBottom = a.getBoolean(R.styleable.RoundProgressBar_Show_Bottom, true);
		mInsideInterval = a.getInt(R.styleable.RoundProgressBar_Inside_Interval, 0) * density;
		a.recycle();
	}

	/**
	 * progress runs from 0 to max; values outside are held at the ends. Safe from any thread.
	 */
	public void setProgress(int progress) {
		// With max 100, a value of 150 becomes 100 and -5 becomes 0.
		mProgress = Math.max(0, Math.min(progress, mMax));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float half = mPaintWidth / 2;
		// Inset by half the stroke so the ring's outer edge meets the padding and is not clipped.
		// The oval is reset on every draw, so the inset below never accumulates.
		mOval.set(getPaddingLeft() + half, getPaddingTop() + half,
				getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
		// A progress of 25 out of 100 sweeps 90 degrees; a max of 0 or less draws no arc rather
		// than dividing by zero.
		float sweep = mMax > 0 ? 360f * mProgress / mMax : 0;

		mPaint.setColor(mPaintColor);
		mPaint.setStrokeWidth(mPaintWidth);
		mPaint.setStyle(Paint.Style.STROKE);
		if (mShowBottom) {
			// The background ring uses quarter alpha, which is restored to full before the arc is
			// drawn.
			mPaint.setAlpha(0x40);
			canvas.drawOval(mOval, mPaint);
			mPaint.setAlpha(0xff);
		}
		if (mFill) {
			// Moves the sector in to the ring's inner edge plus Inside_Interval, leaving that gap
			// between the two.
			mOval.inset(half + mInsideInterval, half + mInsideInterval);
			mPaint.setStyle(Paint.Style.FILL);
			// useCenter true closes the arc through the center into a filled pie slice; -90 starts
			// it at the top.
			canvas.drawArc(mOval, -90, sweep, true, mPaint);
		} else {
			canvas.drawArc(mOval, -90, sweep, false, mPaint);
		}
	}
}
