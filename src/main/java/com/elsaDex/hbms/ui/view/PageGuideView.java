/*
 * A drop-down menu bar that shows a device name and the current task mode, and switches the device
 * between the playing, FM, voice and line-in modes. Tapping the top bar opens or closes the item
 * container. Choosing an item whose mode differs from the current one does three things: it stores
 * the new mode in a static field shared by every instance, writes that mode's number into the
 * device's task-mode buffer, and posts message 56 to the service's task handler. The device and
 * the handler are read from DeviceManager when the view is constructed, and the device is looked
 * up again on a click if it is still null. setCurrentTaskMode changes the highlight, the label and
 * the shared mode without posting anything.
 */
package com.elsaDex.hbms.ui.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.ui.FmPlayingActivity;
import com.elsaDex.hbms.ui.LineinPlayingActivity;
import com.elsaDex.hbms.ui.PlayingActivity;
import com.elsaDex.hbms.ui.RtVoicePlayingActivity;
import com.elsaDex.shark4_hardstone.R;

/**
 * 常用页面上的菜单：显示设备名称和当前任务模式，并可在几种常用任务模式间切换
 */
public class PageGuideView extends LinearLayout implements
        android.view.View.OnClickListener, View.OnFocusChangeListener {
    /**
     * This is the device that receives mode switches. It is taken from DeviceManager.curDevice in
     * the constructor and looked up again in onClick while it is null.
     */
    private Device curDevice;
    /**
     * It is read once in the constructor, so if the service was absent then, it stays null and
     * onClick never posts the switch message.
     */
    private Handler mHbmsServiceHandler;//HbmsService中任务切换的handler

    /**
     * Each constant's number is sent as arg1 of message 56 and written as the single byte of the
     * device's task-mode buffer. For example, fm is 5 and linein is 1.
     */
    public enum TaskMode {
        playing(0), fm(5), voice(2), linein(1), timer(3), event(4), unknow(-1);
        private TaskMode(int modeNum) {
            this.modeNum = modeNum;
        }

        public int getTaskModeNo() {
            return modeNum;
        }
        /**
         * The -1 initializer runs before the constructor body, so every constant ends up with the
         * number in its declaration.
         */
        private int modeNum = -1;
    }

    /**
     * This constructor inflates nothing and leaves every child-view field null, so the other
     * methods rely on the AttributeSet constructor having run.
     */
    public PageGuideView(Context context) {
        super(context);
    }

    /**
     * Because the field is static, a mode set through one menu makes that same item a no-op in
     * every other menu until the mode changes.
     */
    private static TaskMode mCurrentTaskMode = TaskMode.unknow;

    public PageGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The layout is attached to this view, so the findViewById calls below search the inflated
        // children.
        LayoutInflater.from(context).inflate(R.layout.page_switch_view_bk,
                this);
        this.setOnFocusChangeListener(this);
        deviceNameView = (TextView) this
                .findViewById(R.id.page_guide_devicename);
        playingModeView = (TextView) this
                .findViewById(R.id.page_guide_mode_name);
        guideNormalPlaying = findViewById(R.id.playing_mode_normal_playing);
        guideNormalPlaying.setOnClickListener(this);
        guideFm = findViewById(R.id.playing_mode_fm);
        guideFm.setOnClickListener(this);
        guideRt = findViewById(R.id.playing_mode_rt);
        guideRt.setOnClickListener(this);
        // The voice item starts hidden and can't be tapped, but setCurrentTaskMode(voice) still
        // highlights it.
        guideRt.setVisibility(View.GONE);
        guideLine = findViewById(R.id.playing_mode_linein);
        guideLine.setOnClickListener(this);

        bottomView = findViewById(R.id.guide_view_bottom);
        guideItemContainerView = findViewById(R.id.palying_item_view_container);
        topView = findViewById(R.id.task_mode_top);
        // The bottom drawable follows the container: playmode_bot_1 while it is closed and
        // playmode_bot_2 while it is open. closeItemContainer keeps the same pairing.
        topView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (guideItemContainerView.getVisibility() == View.VISIBLE) {
                    guideItemContainerView.setVisibility(View.GONE);
                    bottomView
                            .setBackgroundResource(R.drawable.playmode_bot_1);
                } else {
                    guideItemContainerView.setVisibility(View.VISIBLE);
                    bottomView
                            .setBackgroundResource(R.drawable.playmode_bot_2);
                }
            }

        });
        // The device and the service handler are captured here, once per view.
        curDevice = DeviceManager.curDevice;
        HbmsService hbmsService = DeviceManager.getHbmshService();
        mHbmsServiceHandler = null;
        if(hbmsService!=null){
            mHbmsServiceHandler = hbmsService.getHbmsServiceTaskHandler();
        }
    }

    public void setDeviceName(String devName) {
        this.deviceNameView.setText(devName);
    }

    public String getDeviceName() {
        return deviceNameView.getText().toString();
    }
    /** 设置任务模式栏显示的文字 */
    public void setTaskModeText(String strRes) {
        playingModeView.setText(strRes);
    }
    /** 关闭菜单的具体实现 */
    public void closeItemContainer() {
        // This does nothing when the container is already hidden, or when the one-arg constructor
        // left it null.
        if (guideItemContainerView != null
                && guideItemContainerView.getVisibility() == View.VISIBLE) {
            guideItemContainerView.setVisibility(View.GONE);
            bottomView.setBackgroundResource(R.drawable.playmode_bot_1);
        }
    }
    /** 查看菜单是否已经关闭 */
    public boolean isItemMenuClosed() {
        // Only GONE counts as closed; this class only ever sets GONE or VISIBLE. A null container
        // reports closed.
        return guideItemContainerView == null
                || guideItemContainerView.getVisibility() == View.GONE;
    }

    private TextView deviceNameView;

    private TextView playingModeView;

    private View guideNormalPlaying;

    private View guideFm;

    private View guideRt;

    private View guideLine;
    private View bottomView;
    private View guideItemContainerView;
    private View topView;
    private Context context;

    /**
     * This marks the matching item with the click background and sets the label from a string
     * resource. The shared mode is updated, but no message is sent. timer, event and unknow change
     * nothing.
     */
    public void setCurrentTaskMode(TaskMode taskMode) {
        switch (taskMode) {
            case playing:
                guideNormalPlaying
                        .setBackgroundResource(R.drawable.playmode_click);
                playingModeView.setText(context.getText(R.string.music_play));
                mCurrentTaskMode = TaskMode.playing;
                break;
            case fm:
                guideFm.setBackgroundResource(R.drawable.playmode_click);
                playingModeView.setText(context.getText(R.string.fm_radio));
                mCurrentTaskMode = TaskMode.fm;
                break;
            case voice:
                guideRt.setBackgroundResource(R.drawable.playmode_click);
                playingModeView.setText(context.getText(R.string.rt_voice));
                mCurrentTaskMode = TaskMode.voice;
                break;
            case linein:
                guideLine.setBackgroundResource(R.drawable.playmode_click);
                playingModeView.setText(context.getText(R.string.line_in));
                mCurrentTaskMode = TaskMode.linein;
                break;
            default:
                break;
        }
    }
    /** 以字符串资源设置任务模式栏显示的文字 */
    public void setTaskModeText(int strRes) {
        playingModeView.setText(strRes);
    }
    /** 返回当前标题栏显示的任务模式 */
    public String getTaskModeText(){
        return playingModeView.getText().toString();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        boolean shoudDispatchTaskModeCmd = false;
        // An item acts only when its mode differs from the shared current mode. It then stores the
        // new mode, writes its number as a one-byte buffer and sets the dispatch flag. For
        // example, if the current mode is playing and FM is tapped, the mode becomes fm, the
        // buffer becomes {5} and the flag turns true. Tapping the current mode's item changes
        // nothing.
        switch (v.getId()) {
            case R.id.playing_mode_normal_playing:
                if (!mCurrentTaskMode.equals(TaskMode.playing)) {
                    mCurrentTaskMode = TaskMode.playing;
                    shoudDispatchTaskModeCmd = true;
                    intent.setClass(context, PlayingActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    intent.putExtra("is_initiative", true);
                    if(curDevice != null)
                        curDevice.setCurTaskModeBuffer(new byte[] { 0 });
                }
                break;
            case R.id.playing_mode_fm:
                if (!mCurrentTaskMode.equals(TaskMode.fm)) {
                    intent.setClass(context, FmPlayingActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    mCurrentTaskMode = TaskMode.fm;
                    intent.putExtra("is_initiative", true);

                    shoudDispatchTaskModeCmd = true;
                    if(curDevice != null)
                        curDevice.setCurTaskModeBuffer(new byte[] { 5 });
                }
                break;
            case R.id.playing_mode_rt:
                if (!mCurrentTaskMode.equals(TaskMode.voice)) {
                    intent.setClass(context, RtVoicePlayingActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    intent.putExtra("is_initiative", true);
                    mCurrentTaskMode = TaskMode.voice;
                    shoudDispatchTaskModeCmd = true;
                    if(curDevice != null)
                        curDevice.setCurTaskModeBuffer(new byte[] { 2 });
                }
                break;
            case R.id.playing_mode_linein:
                if (!mCurrentTaskMode.equals(TaskMode.linein)) {
                    mCurrentTaskMode = TaskMode.linein;
                    shoudDispatchTaskModeCmd = true;
                    intent.setClass(context,LineinPlayingActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("is_initiative", true);
                    if(curDevice != null)
                        curDevice.setCurTaskModeBuffer(new byte[] { 1 });
                }

                break;

            default:
                break;
        }
        // This lookup runs after the buffer writes above, so on this click it only affects the
        // message below. The message is posted only when the device, the handler and the flag are
        // all present: arg1 is the new mode number, arg2 is -100 and obj is the device. For fm,
        // arg1 is 5.
        if(curDevice == null)
            curDevice = DeviceManager.curDevice;
        // 56: 切换任务模式的消息
        if(curDevice!=null && mHbmsServiceHandler != null && shoudDispatchTaskModeCmd)
            Message.obtain(mHbmsServiceHandler, 56,
                    mCurrentTaskMode.getTaskModeNo(),-100,curDevice).sendToTarget();
        // The container is hidden after every click, whether or not the mode changed.
        if(guideItemContainerView!=null)
            guideItemContainerView.setVisibility(View.GONE);
    }
    /**
     * These are the raw screen Y positions of the last down and up events.
     */
    private float touchDownY, touchUpY;

    /**
     * The down and up positions are recorded, but the result always comes from LinearLayout's
     * default, so taps still reach the item views.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = ev.getRawY();
                break;

            case MotionEvent.ACTION_UP:
                touchUpY = ev.getRawY();
                float yPlusValue = touchUpY - touchDownY;
                if (yPlusValue > 0) {// 向下滑动
                    Math.abs(yPlusValue);
                } else {
                    Math.abs(yPlusValue);
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
    public void freeViewResource() {
    }
    //当失去焦点时候
    public void onFocusChange(View v,boolean hasFocus){
        // The container is hidden when this view loses focus. guideItemContainerView must already
        // be set, which only the AttributeSet constructor does.
        if(!hasFocus){
            guideItemContainerView.setVisibility(View.GONE);
        }
    }

}
