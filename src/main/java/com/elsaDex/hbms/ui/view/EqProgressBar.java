/*
 * Compound view that inflates an equalizer row made of labels and a SeekBar. As the bar moves, the
 * right label shows its progress offset by 15, and the final progress goes to an onEqValueChanged
 * listener when the user lets go. Only the two-argument constructor inflates the layout and looks
 * up the child views, so the label and seek bar methods need an instance built that way.
 */
package com.elsaDex.hbms.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elsaDex.shark4_hardstone.R;

public class EqProgressBar extends LinearLayout {

	private TextView leftLable;
	private TextView rightLabel;
	private SeekBar mSeekBar;
	private TextView leftTopLable;
	private TextView midTopLable;
	private TextView rightTopLable;
	private int mProgressBarWidth;
	private onEqValueChanged onEqValueChangedListner;

	public void setonEqValueChanged(onEqValueChanged onEqValueChangedListner) {
		this.onEqValueChangedListner = onEqValueChangedListner;
	}

	/**
	 * Inflates nothing, so leftLable, rightLabel and mSeekBar stay null for this instance.
	 */
	public EqProgressBar(Context context) {
		super(context);
	}

	@SuppressLint("NewApi")
	public void setRightLabelAlpha(float f) {
		this.rightLabel.setAlpha(f);
	}

	public void setLeftLabel(String s) {
		this.leftLable.setText(s);
	}

	public void setSeekBarDisable() {
		this.mSeekBar.setEnabled(false);
	}

	@SuppressLint("NewApi")
	public void setSeekBarAlpha(float f) {
		this.mSeekBar.setAlpha(f);
	}

	public EqProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.eqsettingsseekbar, this);
		rightLabel = (TextView) findViewById(R.id.eq_settings_right_lable);
		leftLable = (TextView) findViewById(R.id.eq_settings_left_lable);
		mSeekBar = (SeekBar) findViewById(R.id.eq_settings_seek_bar);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seek) {
				if (onEqValueChangedListner != null)
					onEqValueChangedListner.onValueChanged(EqProgressBar.this,
							seek.getProgress());

			}

			@Override
			public void onStartTrackingTouch(SeekBar seek) {

			}

			@Override
			public void onProgressChanged(SeekBar seek, int progress,
					boolean fromUser) {
				// The label shows progress minus 15: progress 0 shows -15, 15 shows 0 and 20 shows
				// 5. This also runs on programmatic changes, so setCurrentProgressValue updates
				// the label.
				EqProgressBar.this.rightLabel.setText((progress - 15) + "");

			}
		});
		midTopLable = (TextView) findViewById(R.id.eq_settings_top_mid_lable);
		leftTopLable = (TextView) findViewById(R.id.eq_settings_top_left_lable);
		rightTopLable = (TextView) findViewById(R.id.eq_settings_top_rigth_lable);
		mProgressBarWidth = mSeekBar.getWidth();
	}

	public interface onEqValueChanged {
		void onValueChanged(EqProgressBar eq, int mProgress);
	}

	public int getCurrentProgressValue() {
		return mSeekBar.getProgress();
	}

	/**
	 * Takes the raw progress, so to show 3 pass 18.
	 */
	public void setCurrentProgressValue(int value) {
		mSeekBar.setProgress(value);
		mProgressBarWidth = mSeekBar.getWidth();
	}
}
