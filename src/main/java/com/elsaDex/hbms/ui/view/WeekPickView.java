/*
 * Custom LinearLayout that lets the user pick either a repeating set of weekdays or a single
 * one-time date for a timer. The constructor that takes attributes inflates the week_days_pick
 * layout and routes clicks on the seven day TextViews to this view's onClick. It also ties the two
 * mode CheckBoxes together so that checking one unchecks the other. Each day view's tag holds its
 * state, "n" for unselected and "s" for selected, and onClick and setValue keep that tag, the text
 * color and the shared value array in step. Callers read the result through isRepeatMode and
 * getValue, and supply the one-time text and click handling through setters.
 */
package com.elsaDex.hbms.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsaDex.shark4_hardstone.R;

public class WeekPickView extends LinearLayout implements
        View.OnClickListener {

    /**
     * These are the day views and the TextView showing the one-time date; all of them are looked
     * up in the constructor that takes attributes.
     */
    private TextView MonView, TuesView, WedView, ThursView, FriView, SatView,
            SunView, onlyOnceDateView;
    /**
     * Holds the weekday views; it is shown in repeat mode and hidden (GONE) in only-once mode.
     */
    private View weekDaysContainer = null;
    private Context context;
    /**
     * Mirrors which mode CheckBox was last checked; it is true until a CheckBox listener changes
     * it.
     */
    private boolean isRepeateMode = true;
    private CheckBox mRepeatCheckBox, mOnlyonceCheckBox;
    // index0:sun 1:mon...
    private boolean[] value = new boolean[7];
    /**
     * Optional callback that receives taps on the one-time date text.
     */
    private View.OnClickListener mOnOnlyOnceClickListener;
    /**
     * Optional callback notified only when only-once becomes checked, never when it becomes
     * unchecked.
     */
    private CompoundButton.OnCheckedChangeListener onOnlyOnceCheckedStateChangedListener;

    /**
     * Creates the view without inflating the layout, so no child views or listeners are set up by
     * this constructor.
     */
    public WeekPickView(Context context) {
        super(context);
    }

    public WeekPickView(Context context, AttributeSet attrs) {
        // Inflates week_days_pick and looks up every child by id; each day starts tagged "n",
        // which matches the all-false value array.
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the layout's views as children, so the findViewById
        // calls below find them.
        inflater.inflate(R.layout.week_days_pick, this);
        this.context = context;
        MonView = (TextView) this.findViewById(R.id.mon_view);
        MonView.setTag("n");
        TuesView = (TextView) this.findViewById(R.id.tues_view);
        TuesView.setTag("n");
        WedView = (TextView) this.findViewById(R.id.wed_view);
        WedView.setTag("n");
        ThursView = (TextView) this.findViewById(R.id.thurs_view);
        ThursView.setTag("n");
        FriView = (TextView) this.findViewById(R.id.fri_view);
        FriView.setTag("n");
        SatView = (TextView) this.findViewById(R.id.sat_view);
        SatView.setTag("n");
        SunView = (TextView) this.findViewById(R.id.sun_view);
        SunView.setTag("n");
        // All seven days share onClick, which tells them apart by view id.
        MonView.setOnClickListener(this);
        TuesView.setOnClickListener(this);
        WedView.setOnClickListener(this);
        ThursView.setOnClickListener(this);
        FriView.setOnClickListener(this);
        SatView.setOnClickListener(this);
        SunView.setOnClickListener(this);
        weekDaysContainer = findViewById(R.id.week_days_selected_container);
        onlyOnceDateView = (TextView) this.findViewById(R.id.only_once_date_time);
        // The wrapper reads mOnOnlyOnceClickListener at tap time, so the listener can be set after
        // construction; until it is set, taps do nothing.
        onlyOnceDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnOnlyOnceClickListener != null) {
                    mOnOnlyOnceClickListener.onClick(v);
                }
            }
        });
        mRepeatCheckBox = (CheckBox) findViewById(R.id.settings_timer_edit_chk_box_repeate);
        mRepeatCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(
                            CompoundButton buttonView,
                            boolean isChecked) {
                        // Checking repeat unchecks only-once, and unchecking repeat checks it; the
                        // only-once listener then switches visibility. setChecked fires a listener
                        // only when the state actually changes, so the two listeners stop after
                        // one round trip.
                        if (isChecked) {
                            isRepeateMode = true;
                            mOnlyonceCheckBox.setChecked(false);
                        } else {
                            isRepeateMode = false;
                            mOnlyonceCheckBox.setChecked(true);
                        }
                    }
                });
        mOnlyonceCheckBox = (CheckBox) findViewById(R.id.settings_timer_edit_chk_box_only);
        mOnlyonceCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Trace: checking only-once sets repeat mode to false, unchecks repeat
                        // (whose listener tries to check only-once again, a no-op), hides the
                        // weekdays, shows the date and notifies the optional listener.
                        if (isChecked) {
                            // 一次参数,设置日期时间
                            isRepeateMode = false;
                            mRepeatCheckBox.setChecked(false);
                            weekDaysContainer.setVisibility(View.GONE);
                            onlyOnceDateView.setVisibility(View.VISIBLE);
                            if (onOnlyOnceCheckedStateChangedListener != null) {
                                onOnlyOnceCheckedStateChangedListener
                                        .onCheckedChanged(buttonView,
                                                isChecked);
                            }
                        } else {
                            // 重复参数，设置星期日期
                            weekDaysContainer.setVisibility(View.VISIBLE);
                            onlyOnceDateView.setVisibility(View.GONE);
                            mRepeatCheckBox.setChecked(true);
                        }
                    }
                });
    }

    /**
     * 设置一次闹铃的时间
     */
    public void setDateTimeViewText(String text) {
        // Has the same effect as setOnlyOnceModeDateTime.
        onlyOnceDateView.setText(text);
    }

    public void setOnOnlyonceChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // A null argument is ignored, so a registered listener can't be cleared through this
        // setter.
        if (listener != null) {
            onOnlyOnceCheckedStateChangedListener = listener;
        }
    }

    public void setOnOnlyonceClickListener(View.OnClickListener click) {
        // A null argument is ignored, so a registered click listener can't be cleared through this
        // setter.
        if (click != null) {
            mOnOnlyOnceClickListener = click;
        }
    }

    @Override
    public void onClick(View v) {
        // A tag of "n" flips to "s" with hbms_font_color, and any other non-null tag flips to "n"
        // with the cyan color. A null tag leaves select false, so the day is cleared below.
        Object tag = v.getTag();
        Context context = getContext();
        boolean select = false;
        if (tag != null) {
            if (tag.equals("n")) {
                TextView weekView = (TextView) v;
                weekView.setTextColor(context.getResources().getColor(
                        R.color.hbms_font_color));
                v.setTag("s");
                select = true;
            } else {
                TextView weekView = (TextView) v;
                weekView.setTextColor(context.getResources().getColor(
                        R.color.hbms_font_color_cyan));
                v.setTag("n");
                select = false;
            }
        }
        // Maps view id to array index with Sunday at 0; for example, a Monday click writes
        // value[1] and a Sunday click writes value[0].
        switch (v.getId()) {
            case R.id.mon_view:
                if (select == true) {
                    value[1] = true;
                } else {
                    value[1] = false;
                }
                break;
            case R.id.tues_view:
                if (select == true) {
                    value[2] = true;
                } else {
                    value[2] = false;
                }
                break;
            case R.id.wed_view:
                if (select == true) {
                    value[3] = true;
                } else {
                    value[3] = false;
                }
                break;
            case R.id.thurs_view:
                if (select == true) {
                    value[4] = true;
                } else {
                    value[4] = false;
                }
                break;
            case R.id.fri_view:
                if (select == true) {
                    value[5] = true;
                } else {
                    value[5] = false;
                }
                break;
            case R.id.sat_view:
                if (select == true) {
                    value[6] = true;
                } else {
                    value[6] = false;
                }
                break;
            case R.id.sun_view:
                if (select == true) {
                    value[0] = true;
                } else {
                    value[0] = false;
                }
                break;
            default:
                break;

        }
    }

    /**
     * Reflects the last mode CheckBox change rather than a value set directly.
     */
    public boolean isRepeatMode() {
        return this.isRepeateMode;
    }

    public void setRepeateMode(boolean mode) {
        // Goes through the CheckBox so its listener updates isRepeateMode and the other box; for
        // example, setRepeateMode(false) ends up checking only-once and showing the date view.
        mRepeatCheckBox.setChecked(mode);
    }

    public void setOnlyonceMode(boolean mode) {
        // setOnlyonceMode(true) hides the weekdays, unchecks repeat and calls the only-once
        // listener, if one is set.
        mOnlyonceCheckBox.setChecked(mode);
    }

    /**
     * Sets the date time shown when the only-once mode is chosen.
     */
    public void setOnlyOnceModeDateTime(String timeStr) {
        onlyOnceDateView.setText(timeStr);
    }

    public boolean[] getValue() {
        // Returns the live array, so a caller writing into it changes this view's state without
        // recoloring the day views.
        return value;
    }

    public void setValue(boolean[] value) {
        // A null array or one shorter than 7 is ignored and the previous state is kept; a longer
        // array is accepted and only indexes 0 to 6 are read.
        if (value == null || value.length < 7) {
            return;
        }
        // Keeps the caller's array itself, so later writes by the caller show up in getValue. Each
        // day's color and tag are set below so that later clicks toggle from the matching state.
        this.value = value;
        Context context = getContext();
        // set SunView
        if (value[0]) {
            SunView.setTextColor(context.getResources().getColor(
                    R.color.hbms_font_color));
            SunView.setTag("s");
        } else {
            SunView.setTextColor(context.getResources().getColor(
                    R.color.hbms_font_color_cyan));
            SunView.setTag("n");
        }

        // set TuesView
        if (value[2]) {
            TuesView.setTextColor(context.getResources().getColor(
                    R.color.hbms_font_color));
            TuesView.setTag("s");
        } else {
            TuesView.setTextColor(context.getResources().getColor(
                    R.color.hbms_font_color_cyan));
            TuesView.setTag("n");
        }

        // set WedView
        if (value[3]) {
            WedView.setTextColor(context.getResources().getColor(
                    R.color.hbms_font_color));
            WedView.setTag("s");
        } else {
            WedView.setTextColor(context.getResources().getColor(
                    R.color.hbms_font_color_cyan));
            WedView.setTag("n");
        }

        // set ThursView
        if (value[4]) {
            ThursView.setTextColor(context.getResources().getColor(
                    R.color.hbms_font_color));
            ThursView.setTag("s");
        } else {
            ThursView.setTextColor(context.getResources().getColor(
                    R.color.hbms_font_color_cyan));
            ThursView.setTag("n");
        }

        // set FriView
        if (value[5]) {
            FriView.setTextColor(context.getResources().getColor(
                    R.color.hbms_font_color));
            FriView.setTag("s");
        } else {
            FriView.setTextColor(context.getResources().getColor(
                    R.color.hbms_font_color_cyan));
            FriView.setTag("n");
        }

        // set SatView
        if (value[6]) {
            SatView.setTextColor(context.getResources().getColor(
                    R.color.hbms_font_color));
            SatView.setTag("s");
        } else {
            SatView.setTextColor(context.getResources().getColor(
                    R.color.hbms_font_color_cyan));
            SatView.setTag("n");
        }

        // set MonView
        if (value[1]) {
            MonView.setTextColor(context.getResources().getColor(
                    R.color.hbms_font_color));
            MonView.setTag("s");
        } else {
            MonView.setTextColor(context.getResources().getColor(
                    R.color.hbms_font_color_cyan));
            MonView.setTag("n");
        }
    }

}
