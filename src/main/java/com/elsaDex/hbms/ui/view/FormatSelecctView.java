/*
 * Shows fourteen format toggles in two groups, a common group of twelve and a high group of two,
 * and each group has a check box that selects or clears all of its toggles. Each toggle's tag
 * holds its state: "n" means off and "s" means on. Each toggle's position fixes an integer code: 0
 * to 11 for the common views in mSelectViews order, and 12 and 13 for the two high views. A click
 * flips one toggle and adds or removes its code in selectFormat; getSelectFormat hands that list
 * out, and setSelectFormat rebuilds it together with the toggle visuals. The constructor taking an
 * AttributeSet inflates the layout and fills the lists, which every other method relies on.
 */
package com.elsaDex.hbms.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsaDex.shark4_hardstone.R;

import java.util.ArrayList;
import java.util.Iterator;

public class FormatSelecctView extends LinearLayout implements View.OnClickListener {
	private CheckBox comm_check_box;
	private CheckBox high_check_box;
	/**
	 * Codes of the selected toggles, in the order they were added.
	 */
	private ArrayList<Integer> selectFormat = new ArrayList<Integer>();

	/**
	 * Common toggles; a toggle's position in this list is the code it adds, so the add order in
	 * initView fixes codes 0 to 11.
	 */
	private ArrayList<View> mSelectViews = new ArrayList<View>();
	/**
	 * The two high toggles; a toggle's position plus 12 is its code.
	 */
	private ArrayList<View> mHighFormatViewa = new ArrayList<View>();

	public FormatSelecctView(Context context) {
		super(context);
	}

	public FormatSelecctView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.format_select_view, this);
		initView();
	}

	private void initView() {
		View formatMp3 = findViewById(R.id.format_select_mp3);
		formatMp3.setOnClickListener(this);
		// Every toggle starts unselected, and the class reads this tag rather than any state of
		// the view itself.
		formatMp3.setTag("n");
		mSelectViews.add(formatMp3);

		View formatWma = findViewById(R.id.format_select_wma);
		formatWma.setOnClickListener(this);
		formatWma.setTag("n");
		mSelectViews.add(formatWma);

		View formatWav = findViewById(R.id.format_select_wav);
		formatWav.setOnClickListener(this);
		formatWav.setTag("n");
		mSelectViews.add(formatWav);

		View formatMod = findViewById(R.id.format_select_mod);
		formatMod.setOnClickListener(this);
		formatMod.setTag("n");
		mSelectViews.add(formatMod);

		View formatRa = findViewById(R.id.format_select_ra);
		formatRa.setOnClickListener(this);
		formatRa.setTag("n");
		mSelectViews.add(formatRa);

		View formatCd = findViewById(R.id.format_select_cd);
		formatCd.setOnClickListener(this);
		formatCd.setTag("n");
		mSelectViews.add(formatCd);

		View formatAac = findViewById(R.id.format_select_aac);
		formatAac.setOnClickListener(this);
		formatAac.setTag("n");
		mSelectViews.add(formatAac);

		View formatMid = findViewById(R.id.format_select_mid);
		formatMid.setOnClickListener(this);
		formatMid.setTag("n");
		mSelectViews.add(formatMid);

		View formatOgg = findViewById(R.id.format_select_ogg);
		formatOgg.setOnClickListener(this);
		formatOgg.setTag("n");
		mSelectViews.add(formatOgg);

		View formatMd = findViewById(R.id.format_select_md);
		formatMd.setOnClickListener(this);
		formatMd.setTag("n");
		mSelectViews.add(formatMd);

		View formatM4a = findViewById(R.id.format_select_m4a);
		formatM4a.setOnClickListener(this);
		formatM4a.setTag("n");
		mSelectViews.add(formatM4a);

		View formatAsf = findViewById(R.id.format_select_asf);
		formatAsf.setOnClickListener(this);
		formatAsf.setTag("n");
		mSelectViews.add(formatAsf);

		View formatFlac = findViewById(R.id.format_select_flac);
		formatFlac.setOnClickListener(this);
		formatFlac.setTag("n");
		mHighFormatViewa.add(formatFlac);

		View formatApe = findViewById(R.id.format_select_ape);
		formatApe.setOnClickListener(this);
		formatApe.setTag("n");
		mHighFormatViewa.add(formatApe);

		// The check boxes are handled through click listeners, so isChecked already holds the new
		// state when onClick runs.
		comm_check_box = (CheckBox) findViewById(R.id.common_quality_check_box);
		comm_check_box.setOnClickListener(this);
		high_check_box = (CheckBox) findViewById(R.id.high_quality_check_box);
		high_check_box.setOnClickListener(this);
	}

	/**
	 * change a view`s seleted state by it`s tag
	 * 
	 * @param v
	 */
	private void changeSekectMode(View v) {
		// Casts to TextView, so every toggle must be a TextView or a subclass of it. Any tag other
		// than "n" counts as selected and is flipped to "n".
		if (v == null)
			return;
		Object tag = v.getTag();
		TextView t = (TextView) v;
		if ("n".equals(tag)) {
			v.setTag("s");
			v.setBackgroundResource(R.drawable.search_bnt1_b);
			t.setTextColor(getResources().getColor(R.color.hbms_font_color));
		} else {
			v.setTag("n");
			v.setBackgroundResource(R.drawable.search_bnt1_w);
			t.setTextColor(getResources().getColor(
					R.color.hbms_second_font_color));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_quality_check_box:
			CheckBox ckBox = (CheckBox) v;
			changeCommFormatSelect(ckBox.isChecked());
			break;
		case R.id.format_select_mp3:
			changeSekectMode(v);
			// The tag is read after the flip, so "n" means the toggle has just been turned off.
			// Integer.valueOf makes remove drop the value 0 rather than the element at index 0.
			Object tag = v.getTag();
			if ("n".equals(tag)) {
				selectFormat.remove(Integer.valueOf(0));
			} else {
				selectFormat.add(0);
			}
			break;
		case R.id.format_select_wma:
			changeSekectMode(v);
			// Each toggle below follows the same pattern, with the code matching its place in the
			// list: wma is 1 and so on up to asf at 11.
			tag = v.getTag();
			if ("n".equals(tag)) {
				selectFormat.remove(Integer.valueOf(1));
			} else {
				selectFormat.add(1);
			}
			break;
		case R.id.format_select_wav:
			changeSekectMode(v);
			tag = v.getTag();
			if ("n".equals(tag)) {
				selectFormat.remove(Integer.valueOf(2));
			} else {
				selectFormat.add(2);
			}
			break;
		case R.id.format_select_mod:
			changeSekectMode(v);
			tag = v.getTag();
			if ("n".equals(tag)) {
				selectFormat.remove(Integer.valueOf(3));
			} else {
				selectFormat.add(3);
			}
			break;
		case R.id.format_select_ra:
			changeSekectMode(v);
			tag = v.getTag();
			if ("n".equals(tag)) {
				selectFormat.remove(Integer.valueOf(4));
			} else {
				selectFormat.add(4);
			}
			break;
		case R.id.format_select_cd:
			changeSekectMode(v);
			tag = v.getTag();
			if ("n".equals(tag)) {
				selectFormat.remove(Integer.valueOf(5));
			} else {
				selectFormat.add(5);
			}
			break;
		case R.id.format_select_aac:
			changeSekectMode(v);
			tag = v.getTag();
			if ("n".equals(tag)) {
				selectFormat.remove(Integer.valueOf(6));
			} else {
				selectFormat.add(6);
			}
			break;
		case R.id.format_select_mid:
			changeSekectMode(v);
			tag = v.getTag();
			if ("n".equals(tag)) {
				selectFormat.remove(Integer.valueOf(7));
			} else {
				selectFormat.add(7);
			}
			break;
		case R.id.format_select_ogg:
			changeSekectMode(v);
			tag = v.getTag();
			if ("n".equals(tag)) {
				selectFormat.remove(Integer.valueOf(8));
			} else {
				selectFormat.add(8);
			}
			break;
		case R.id.format_select_md:
			changeSekectMode(v);
			tag = v.getTag();
			if ("n".equals(tag)) {
				selectFormat.remove(Integer.valueOf(9));
			} else {
				selectFormat.add(9);
			}
			break;
		case R.id.format_select_m4a:
			changeSekectMode(v);
			tag = v.getTag();
			if ("n".equals(tag)) {
				selectFormat.remove(Integer.valueOf(10));
			} else {
				selectFormat.add(10);
			}
			break;
		case R.id.format_select_asf:
			changeSekectMode(v);
			tag = v.getTag();
			if ("n".equals(tag)) {
				selectFormat.remove(Integer.valueOf(11));
			} else {
				selectFormat.add(11);
			}
			break;
		case R.id.high_quality_check_box:
			// Works like the common box, but for flac and ape.
			CheckBox ckBox2 = (CheckBox) v;
			changeHighFormatSelect(ckBox2.isChecked());
			break;
		case R.id.format_select_flac:
			changeSekectMode(v);
			tag = v.getTag();
			if ("n".equals(tag)) {
				selectFormat.remove(Integer.valueOf(12));
			} else {
				selectFormat.add(12);
			}
			break;
		case R.id.format_select_ape:
			changeSekectMode(v);
			tag = v.getTag();
			if ("n".equals(tag)) {
				selectFormat.remove(Integer.valueOf(13));
			} else {
				selectFormat.add(13);
			}
			break;
		}
	}

	private void changeCommFormatSelect(boolean isCheacked) {
		// index advances in step with the iterator, so the k-th view maps to code k.
		int index = 0;
		// setChecked keeps the box in line when this is called from setSelectFormat rather than
		// from a click.
		comm_check_box.setChecked(isCheacked);
		if (isCheacked) {
			Iterator<View> it = mSelectViews.iterator();
			View view;
			while (it.hasNext()) {
				view = it.next();
				view.setTag("s");
				view.setBackgroundResource(R.drawable.search_bnt1_b);
				// The contains check stops a code being added a second time when some toggles were
				// already on.
				if (!selectFormat.contains(index)) {
					selectFormat.add(index);
				}
				TextView t = (TextView) view;
				t.setTextColor(getResources().getColor(R.color.hbms_font_color));
				index++;
			}
		} else {
			Iterator<View> it = mSelectViews.iterator();
			View view;
			while (it.hasNext()) {
				view = it.next();
				view.setTag("n");
				view.setBackgroundResource(R.drawable.search_bnt1_w);
				// Removing by value drops one occurrence of the code, and a code that is absent is
				// ignored.
				selectFormat.remove(Integer.valueOf(index));
				TextView t = (TextView) view;
				t.setTextColor(getResources().getColor(
						R.color.hbms_second_font_color));
				index++;
			}
		}
	}

	private void changeHighFormatSelect(boolean isChecked) {
		high_check_box.setChecked(isChecked);
		// High codes start at 12, so flac is 12 and ape is 13.
		int index = 12;
		if (isChecked) {
			Iterator<View> it = mHighFormatViewa.iterator();
			View view;
			while (it.hasNext()) {
				view = it.next();
				view.setTag("s");
				view.setBackgroundResource(R.drawable.search_bnt1_b);
				if (!selectFormat.contains(index)) {
					selectFormat.add(index);
				}
				TextView t = (TextView) view;
				t.setTextColor(getResources().getColor(R.color.hbms_font_color));
				index++;
			}
		} else {
			Iterator<View> it = mHighFormatViewa.iterator();
			View view;
			while (it.hasNext()) {
				view = it.next();
				view.setTag("n");
				view.setBackgroundResource(R.drawable.search_bnt1_w);
				selectFormat.remove(Integer.valueOf(index));
				TextView t = (TextView) view;
				t.setTextColor(getResources().getColor(
						R.color.hbms_second_font_color));
				index++;
			}
		}
	}

	/**
	 * get the format which seleted by user
	 */
	public ArrayList<Integer> getSelectFormat() {
		// Returns the same list object that the view keeps changing, not a snapshot.
		return this.selectFormat;
	}

	/**
	 * set the format which selected by the user
	 * 
	 * @param list
	 *            the format list array of selected
	 */
	public void setSelectFormat(ArrayList<Integer> list) {
		// Null clears the list and turns both groups off, unchecking both boxes through the group
		// methods.
		if (list == null) {
			selectFormat.clear();
			changeCommFormatSelect(false);
			changeHighFormatSelect(false);
		} else {
			selectFormat.clear();
			// The given codes are copied in as they are, keeping their order and any repeats.
			selectFormat.addAll(list);
			for (View s : mSelectViews) {
				if (!"n".equals(s.getTag()))
					changeSekectMode(s);
			}
			for (View s : mHighFormatViewa) {
				if (!"n".equals(s.getTag()))
					changeSekectMode(s);
			}
			View v = null;
			// Every view is first unselected, then each listed code selects its view. Check
			// boxes keep their state.
			for (Integer i : selectFormat) {
				int num = i;
				if (num < 12) {
					v = mSelectViews.get(num);
				} else if (num < 14) {
					// 12 % 2 is 0, which picks flac, and 13 % 2 is 1, which picks ape.
					v = mHighFormatViewa.get(num % 2);
				}
				// Only unselected views are flipped, so a code listed twice still leaves its view
				// selected.
				if (v != null && "n".equals(v.getTag()))
					changeSekectMode(v);
			}
		}
	}
}
