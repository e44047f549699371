/*
 * Drives FM radio control for the device held in DeviceManager.curDevice: tuning by slider,
 * plus/minus buttons, previous/next stepping, a paged list of searched frequencies, ten per-device
 * favorite slots kept in SharedPreferences, and a dialog that sets property 15 with an on/off
 * switch and a lock/recommend button. Every outgoing request is a Message posted to the service
 * task handler fetched in onResume. Replies and device events come back into mUiHandler, which
 * onResume registers with the application and the service and which ignores messages between
 * onStop and the next onResume. Frequencies travel as integers in hundredths of MHz (98.7 becomes
 * 9870) and are shown as one-decimal strings.
 */
package com.elsaDex.hbms.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.utils.LittleEndianUtils;
import com.elsaDex.hbms.protocol.utils.PropertyInqCmd;
import com.elsaDex.hbms.protocol.utils.PropertySettingCmd;
import com.elsaDex.hbms.ui.dlg.MessageBox;
import com.elsaDex.hbms.ui.utils.PlayingStatus.Status;
import com.elsaDex.hbms.ui.utils.UiTools;
import com.elsaDex.hbms.ui.view.FmHzContainerView;
import com.elsaDex.hbms.ui.view.FmHzSlipBarView;
import com.elsaDex.hbms.ui.view.PageGuideView;
import com.elsaDex.hbms.ui.view.PageGuideView.TaskMode;
import com.elsaDex.hbms.ui.view.VolumeContolView;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Misc;
import com.elsaDex.utils.Tools;
import com.nineoldandroids.view.ViewHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FmPlayingActivity extends BaseActivity implements android.view.View.OnClickListener,
		android.view.View.OnLongClickListener, FmHzContainerView.OnCurrentSelectHzChanged,
		VolumeContolView.onShakeDownUpListener {

	private final String TAG = FmPlayingActivity.class.getSimpleName();
	/**
	 * Number of search results per pager page; shinningCurHzNumber uses it to map result index 23
	 * to page 23 / 10 = 2.
	 */
	private final static int HZNUMBER_COUNT = 10;

	private PageGuideView mPageGuideView;
	private HbmsService mHbmsService;
	private final int HZ_SEARCH_TIMEOUT_HL = 2000;
	/**
	 * Locale.US pins the decimal separator to '.', so text written with this format can always be
	 * read back with Float.parseFloat, even in locales that would otherwise print a comma.
	 */
	private final DecimalFormat NUMBER_DECIMAL = new DecimalFormat("0.0", new java.text.DecimalFormatSymbols(java.util.Locale.US));
	private ProgressBar mHzSearchProgressbar;
	private Button fmBtView;
	private boolean isFMStart;
	/**
	 * Mirrors the on/off state last reported for property 15; showFmDlg reads it to draw the
	 * switch each time the dialog opens.
	 */
	private boolean isFmReceivedStart;
	private Button mFmPlayingStatusView;
	private View mFmLuancerStatus;
	private VolumeContolView mVolumeCntView;
	private Dialog fmDialog;
	private TextView mHzNumberTextView;
	private View hzSearchView;
	private View prihz;
	private View nextHz;
	private View fm_hz_lock;
	private FmHzSlipBarView hzSlideBar;
	private boolean isInHzSearchProcess = false;
	/**
	 * Ten favorite slots as one-decimal strings, where "" marks an empty slot; index i is paired
	 * with button i in mAllHzBtView and with preference key "<deviceId>_fm_fav_i".
	 */
	private ArrayList<String> mAllFavHz = new ArrayList<String>();
	/**
	 * Favorite buttons in slot order 1 to 10, filled by initHzFavoriteView; the index of a button
	 * is the index of its string in mAllFavHz.
	 */
	private ArrayList<Button> mAllHzBtView = new ArrayList<Button>();
	private ViewPager mHzViewPager;
	/**
	 * Search results in MHz (hundredths divided by 100); its order sets the pager layout and the
	 * order used by previous/next outside favorite mode.
	 */
	private ArrayList<Float> mAllHz = new ArrayList<Float>();
	/**
	 * One FmHzContainerView per page; MyViewPagerAdapter serves these exact objects, and
	 * initHzContainerView rebuilds the list whenever mAllHz changes.
	 */
	private List<View> mHzAllViews = new ArrayList<View>();
	private MyViewPagerAdapter myViewPagerAdapter;

	private TextView mFmLaunchNumberView;

	private Device curDevice;

	private boolean isGroupPlaying = false;
	private boolean isPropertySend = false;

	private View mHzFavView;

	/**
	 * True while the favorite panel is visible instead of the search pager; it switches
	 * previous/next and highlighting over to mAllFavHz.
	 */
	private boolean isFmFavoriteMode = false;
	/**
	 * True from onResume until onStop; mUiHandler drops every message while it is false, so hidden
	 * views are never touched.
	 */
	private boolean mViewShown = false;

	private View thisPageView;

	/**
	 * Target for all outgoing commands; it stays null until onResume finds a service, and
	 * sendFmCmd and DispatchPropertyInquiryCmd then do nothing.
	 */
	private Handler mHbmsServiceHandler;

	/**
	 * Created on first use and kept, so a second notice of the same kind finds the dialog already
	 * showing and does not stack another one.
	 */
	private MessageBox mTimerNoticeDlg = null;
	private MessageBox mEventNoticeDlg = null;

	/**
	 * Created on the main thread, so it runs on the main looper; replies to commands sent during a
	 * click are therefore handled only after that click handler returns.
	 */
	private Handler mUiHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Object obj;
			if (!mViewShown) {
				return;
			}
			byte[] propBuffer;
			int prop_key;
			switch (msg.what) {
			// Acts only when the message carries the current device and that device is no longer
			// locked by this client; otherwise the message is dropped.
			case 64:
				obj = msg.obj;
				if (obj == null || !curDevice.equals(obj)
						|| curDevice.isLockedBySelf()) {
					return;
				}
				// falls through: the current device is no longer locked by this client
			case 1300: {
				Intent intent = new Intent(FmPlayingActivity.this,
						MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				FmPlayingActivity.this.startActivity(intent);
				FmPlayingActivity.this.finish();
				break;
			}
			// Property reply: arg1 is the property key, and the value is read from the Device in
			// obj, so propBuffer stays null when obj is not a Device.
			case 42:
				obj = msg.obj;
				prop_key = msg.arg1;
				propBuffer = null;
				if (obj != null && obj instanceof Device) {
					Device d = (Device) obj;
					propBuffer = d.getPropBykey(prop_key);
				}
				switch (prop_key) {
				// Key 3: the first byte is passed to the volume control as the current volume.
				case 3:
					if (propBuffer != null) {
						mVolumeCntView.setCurrentVolume(propBuffer[0]);
					}
					break;
				// Key 15: byte 0 is a status from 0 to 3, and for statuses 1 to 3 bytes 1 and 2
				// carry a frequency; the dialog views are null until showFmDlg first runs, hence
				// the null checks.
				case 15:
					if (propBuffer != null) {
						int status = propBuffer[0];
						// Status 0 turns the dialog switch off ("sp"), blanks the bar button and
						// disables frequency entry.
						if (status == 0) {
							isFmReceivedStart = false;
							if (mFmLuancerStatus != null) {
								mFmLuancerStatus
										.setBackgroundResource(R.drawable.popmin_switchw);
								mFmLuancerStatus.setTag("sp");
							}
							if (fmBtView != null) {
								fmBtView.setText("");
								fmBtView.setBackgroundResource(R.drawable.fm_pl_bt_bg);
							}
							if (mFmLaunchNumberView != null) {
								mFmLaunchNumberView.setEnabled(false);
							}
						} else if (status == 1) {
							isFmReceivedStart = true;
							if (mFmLuancerStatus != null) {
								mFmLuancerStatus
										.setBackgroundResource(R.drawable.popmin_switchg);
								mFmLuancerStatus.setTag("st");
							}
						} else if (status == 2) {
							if (mFmLuancerStatus != null) {
								mFmLuancerStatus
										.setBackgroundResource(R.drawable.popmin_switchg);
								mFmLuancerStatus.setTag("st");
							}
							if (fm_hz_lock != null) {
								fm_hz_lock.setTag("lk");
								fm_hz_lock
										.setBackgroundResource(R.drawable.popmin_bnt_g);
								((Button) fm_hz_lock).setTextColor(getResources().getColor(R.color.hbms_font_color));
								((Button) fm_hz_lock).setText(R.string.locked);
							}
							isFmReceivedStart = true;
						} else if (status == 3) {
							if (mFmLuancerStatus != null) {
								mFmLuancerStatus
										.setBackgroundResource(R.drawable.popmin_switchg);
								mFmLuancerStatus.setTag("st");
							}
							if (fm_hz_lock != null) {
								fm_hz_lock.setTag("rb");
								fm_hz_lock
										.setBackgroundResource(R.drawable.popmin_bnt_w);
								((Button) fm_hz_lock).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
								((Button) fm_hz_lock).setText(R.string.recommend);
							}
							isFmReceivedStart = true;
						}
						if (status == 1 || status == 2 || status == 3) {
							// Frequency is read only from a three-byte value: bytes 1 and 2 as an
							// unsigned 16-bit number, for example 9870, shown as "98.7" in the
							// dialog and as "98.7\nMHZ" on the bar button.
							if (propBuffer.length == 3) {
								int hunz = LittleEndianUtils.bytesToUshort(
										propBuffer, 1);
								if(mFmLaunchNumberView!=null){
									mFmLaunchNumberView.setText(NUMBER_DECIMAL
											.format(hunz / 100f));
								}
								if (fmBtView != null) {
									fmBtView.setBackgroundResource(R.drawable.control_fm_3);
									fmBtView.setText(NUMBER_DECIMAL
											.format(hunz / 100f) + "\nMHZ");
								}
							}
							// Under status 2 the frequency stays fixed, so entry is disabled;
							// statuses 1 and 3 allow editing.
							if (mFmLaunchNumberView != null) {
								if (status == 2) {
									mFmLaunchNumberView.setEnabled(false);
								} else {
									mFmLaunchNumberView.setEnabled(true);
								}
							}
						}
					}
					break;

				default:
					break;
				}
				break;
			// Device event: arg1 selects the reaction, and events for any device other than the
			// current one are ignored.
			case 55:
				obj = msg.obj;
				int type = msg.arg1;
				int taskMode = msg.arg2;
				if (obj == null || !(obj instanceof Device)
						|| !curDevice.equals(obj)) {
					return;
				}
				switch (type) {
				// Types 0, 1 and 2 bring another playing screen to the front without finishing
				// this one.
				case 0: {
					Intent intent = new Intent(FmPlayingActivity.this,
							PlayingActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					FmPlayingActivity.this.startActivity(intent);
					break;
				}
				case 1:
					Intent intent1 = new Intent(FmPlayingActivity.this,
							LineinPlayingActivity.class);
					intent1.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					FmPlayingActivity.this.startActivity(intent1);
					break;
				case 2:
					Intent intent2 = new Intent(FmPlayingActivity.this,
							RtVoicePlayingActivity.class);
					intent2.putExtra("rt_passive_mode",
							false);
					intent2.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					FmPlayingActivity.this.startActivity(intent2);
					break;
				case 3:
					// Type 3 shows the timer notice; if the dialog is already showing, timerRet
					// stays -1 and nothing is posted.
					if (mTimerNoticeDlg == null) {
						mTimerNoticeDlg = new MessageBox(FmPlayingActivity.this,
								2);
					}
					int timerRet = -1;
					if (!mTimerNoticeDlg.isShowing()) {
						timerRet = mTimerNoticeDlg
								.showStopDialog(R.drawable.ongoing,
										R.drawable.navicon_timer_2, "",
										getText(R.string.timer_alarming_status)
												.toString(), "", "");
					}
					// A result of 0 from the dialog posts message 56 with the playing task mode,
					// -100 and the device.
					if (timerRet == 0 && null != mHbmsServiceHandler) {
						Message.obtain(mHbmsServiceHandler, 56,
								TaskMode.playing.getTaskModeNo(), -100, obj)
								.sendToTarget();
					}
					break;
				case 4:
					if (mEventNoticeDlg == null) {
						mEventNoticeDlg = new MessageBox(FmPlayingActivity.this,
								2);
					}
					int eventRet = -1;
					if (!mEventNoticeDlg.isShowing()) {
						eventRet = mEventNoticeDlg
								.showStopDialog(R.drawable.ongoing,
										R.drawable.navicon_phoneinfo_2, "",
										getText(R.string.event_alarming_status)
												.toString(), "", "");
					}
					// Same flow as the timer notice, except the task mode posted is the FM one.
					if (eventRet == 0 && null != mHbmsServiceHandler) {
						Message.obtain(mHbmsServiceHandler, 56,
								TaskMode.fm.getTaskModeNo(), -100, obj)
								.sendToTarget();
					}
					break;
				// Type 5 refreshes from the device's current task-mode buffer: byte 1 is the play
				// state and bytes 2 and 3 the frequency.
				case 5:
					byte[] buffer = curDevice.getCurTaskModeBuffer();
					if (buffer == null)
						break;
					if (buffer.length > 1) {
						// 0 shows the pause button with tag playing; 1 shows the play button with
						// tag pause, matching what the play/pause click checks.
						int playingStatus = buffer[1];
						if (playingStatus == 0) {
							mFmPlayingStatusView
									.setBackgroundResource(R.drawable.playing_control_pause_bg);
							mFmPlayingStatusView.setTag(Status.playing);
						} else if (1 == playingStatus) {
							mFmPlayingStatusView
									.setBackgroundResource(R.drawable.playing_control_play_bg);
							mFmPlayingStatusView.setTag(Status.pause);
						}
					}
					if (buffer.length > 2) {
						int us16 = LittleEndianUtils
								.bytesToUshort(buffer, 2);
						// For example 10150 becomes 101.5 MHz; the raw hundredths are also stored
						// on the device.
						float curHz = us16 / 100f;
						if (curDevice != null) {
							curDevice.setFmModeLastHzNum(us16);
						}
						mHzNumberTextView.setText(NUMBER_DECIMAL
								.format(curHz));
						// Parsing the formatted text rounds to one decimal, so the slider and the
						// highlight lookup get the same value that the label shows.
						hzSlideBar.setCurrentHzValue(Float
								.parseFloat(NUMBER_DECIMAL
										.format(curHz)));
						shinningCurHzNumber(curHz);
					}
					break;
				default:
					return;
				}
				break;
			// Offline notice, shown when the message names the current device or the current
			// device has left DeviceManager; "$" in the text is replaced by the device name, and a
			// result of 0 returns to MainActivity.
			case 57:
				Object d = msg.obj;
				if ((curDevice != null && curDevice.equals(d))
						|| (curDevice != null && !DeviceManager
								.isDeviceExist(curDevice))) {
					String text = FmPlayingActivity.this.getString(
							R.string.player_offline_tip).replace("$",
							curDevice.getDeviceName());
					MessageBox msgBox = new MessageBox(
							FmPlayingActivity.this, 1);
					if (msgBox.showYesDialog(text, R.drawable.notice) == 0) {
						Intent intent = new Intent(FmPlayingActivity.this,
								MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						FmPlayingActivity.this.startActivity(intent);
						FmPlayingActivity.this.finish();
					}
				}
				break;
			// Search timeout, posted five seconds after a search starts; it ends the search state
			// whether or not results came.
			case 2000:
				if (mHzSearchProgressbar != null) {
					mHzSearchProgressbar.setVisibility(View.GONE);
				}
				isInHzSearchProcess = false;
				hzSearchView.setEnabled(true);
				break;
			// Search results: mAllHz is rebuilt from the device's list in hundredths, or left
			// empty if the message is for another device, then the pages are rebuilt and the
			// current frequency is highlighted.
			case 59:
				Device player = (Device)msg.obj;
				mAllHz.clear();
				if(player!=null && player.equals(curDevice)){
					for(Integer hz:curDevice.getPlayerFmHzResult()){
						mAllHz.add(hz/100f);
					}
				}
				// The pages must be rebuilt before highlighting, because shinningCurHzNumber looks
				// up pages by index in mHzAllViews.
				initHzContainerView();
				shinningCurHzNumber(Float.parseFloat(mHzNumberTextView
						.getText().toString()));
				if (mHzSearchProgressbar != null) {
					mHzSearchProgressbar.setVisibility(View.GONE);
				}
				isInHzSearchProcess = false;
				hzSearchView.setEnabled(true);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both fields are set before super.onCreate runs.
		mActivity = this;
		mActivityHandler = mUiHandler;
		super.onCreate(savedInstanceState);
		Misc.v("lifetime", "FmPlayingActivity onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fm_playing);
		curDevice = DeviceManager.curDevice;
		mAllFavHz.clear();
		// Ten empty placeholders are needed before initView: readFavoHzNum only replaces slots
		// with set, and initHzFavoriteView calls get(0) through get(9), which would throw on an
		// empty list.
		for (int i = 0; i < 10; i++) {
			mAllFavHz.add("");
		}
		// Demo mode preloads 30 whole-MHz results, 76 to 105.
		if (HbmsApplication.demo) {
			for (int i = 0; i < 30; i++) {
				mAllHz.add(76f + i);
			}
		}
		initView();
	}

	/**
	 * Binds every control and restores the last frequency; initHzFavoriteView runs first so
	 * favorites are loaded before anything reads mAllFavHz.
	 */
	private void initView() {
		initHzFavoriteView();
		mHzSearchProgressbar = (ProgressBar) findViewById(R.id.hz_search_progress_tip);
		View back_home = findViewById(R.id.playing_music_list_imgvw_home);
		back_home.setOnClickListener(this);
		View back_playing = findViewById(R.id.playing_music_list_imgvw_audio_source);
		back_playing.setOnClickListener(this);
		mPageGuideView = (PageGuideView) findViewById(R.id.page_guide_view);
		thisPageView = findViewById(R.id.fm_playing_page);
		// Touching the page background consumes the touch when the page guide menu is already
		// closed; if the menu is open, the touch only closes it and is passed on.
		thisPageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isOutside = false;
				if (mPageGuideView.isItemMenuClosed()) {
					isOutside = true;
				} else {
					mPageGuideView.closeItemContainer();
				}
				return isOutside;
			}
		});
		mHzNumberTextView = (TextView) findViewById(R.id.hz_number_view);
		hzSearchView = findViewById(R.id.hz_search_bt);
		hzSearchView.setOnClickListener(this);
		View hzMinusView = findViewById(R.id.hz_minus_bt);
		hzMinusView.setOnClickListener(this);
		View hzPlusView = findViewById(R.id.hz_plus_bt);
		hzPlusView.setOnClickListener(this);
		View hzFavBt = findViewById(R.id.playing_status_control_bar_imgvw_random_set);
		hzFavBt.setOnClickListener(this);
		hzFavBt.setTag("nf");
		prihz = findViewById(R.id.playing_status_control_bar_imgvw_last_song);
		prihz.setOnClickListener(this);
		mFmPlayingStatusView = (Button) findViewById(R.id.playing_status_control_bar_imgvw_stop_playing);
		mFmPlayingStatusView.setOnClickListener(this);
		mFmPlayingStatusView.setTag(Status.pause);
		nextHz = findViewById(R.id.playing_status_control_bar_imgvw_next);
		nextHz.setOnClickListener(this);
		mHzFavView = findViewById(R.id.hz_fav_con);
		fmBtView = (Button) findViewById(R.id.playing_bar_cnt_imgvw_snd);
		fmBtView.setEnabled(false);
		ViewHelper.setAlpha(fmBtView, 0.5f);
		hzSlideBar = (FmHzSlipBarView) findViewById(R.id.hz_tune_bar);
		// While dragging, only the label follows the slider; a tune command is sent once, when
		// tracking stops.
		hzSlideBar
				.setOnHzValueChangedListner(new FmHzSlipBarView.OnHzValueChangedListner() {
					@Override
					public void onHzValueChanged(android.view.View view,
							float hz) {
						mHzNumberTextView.setText(Float.toString(hz));
					}

					@Override
					public void onHzStopTrack(View view, float hzNumber) {
						// Rounding to hundredths avoids float truncation: 98.7f * 100 may be just
						// under 9870, and round keeps it at 9870.
						int hz_word = Math.round(hzNumber * 100);
						sendFmCmd(1, hz_word);
					}
				});
		// Defaults to the bottom of the 76 to 108 MHz range until a device buffer supplies a
		// frequency.
		hzSlideBar.setCurrentHzValue(76f);
		mHzViewPager = (ViewPager) findViewById(R.id.hz_search_con);
		mVolumeCntView = (VolumeContolView) findViewById(R.id.playing_bar_cnt_volume_pan);
		mVolumeCntView.setOnShakeDownUpListener(this);
		if (curDevice != null) {
			mPageGuideView.setDeviceName(curDevice.getDeviceName());
			byte[] buffer = curDevice.getCurTaskModeBuffer();
			// Only a four-byte task-mode buffer is read here; bytes 2 and 3 hold the frequency, as
			// in case 5 of the handler.
			if (buffer != null && buffer.length == 4) {
				int us16 = LittleEndianUtils.bytesToUshort(buffer, 2);
				String hzNumber = NUMBER_DECIMAL.format(us16 / 100f);
				mHzNumberTextView.setText(hzNumber);
				hzSlideBar.setCurrentHzValue(us16 / 100f);
			}
		}
		initHzContainerView();
	}

	/**
	 * Rebuilds the pager pages from mAllHz, with a new adapter each time; at least one page is
	 * always built so the pager is never empty.
	 */
	private void initHzContainerView() {
		int pageCount = (mAllHz.size()
				+ FmHzContainerView.PAGE_HZ_NUMBER_COUNTER
				- 1) / HZNUMBER_COUNT;
		if (pageCount == 0) {
			pageCount = 1;
		}
		mHzAllViews.clear();
		// The list is cleared and a new empty adapter attached before the new pages are made, so
		// the pager never holds stale page views.
		myViewPagerAdapter = new MyViewPagerAdapter();
		mHzViewPager.setAdapter(myViewPagerAdapter);
		myViewPagerAdapter.notifyDataSetChanged();
		Log.d(TAG, "pageCount: " + pageCount);
		// The shared result list is handed to FmHzContainerView before the pages are built, each
		// page given its index and asked to refresh.
		FmHzContainerView.setAllHzNumber(mAllHz);
		for (int i = 0; i < pageCount; i++) {
			FmHzContainerView fmHzView = new FmHzContainerView(this);
			fmHzView.setOnCurrentSelectHzChanged(this);
			fmHzView.setPaperIndex(i);
			fmHzView.refreshHzNumber();
			mHzAllViews.add(fmHzView);
		}
		myViewPagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Highlights the current frequency on its page and clears every other page, and in favorite
	 * mode also marks the matching favorite button.
	 */
	private void shinningCurHzNumber(float curhz) {
		// Values outside 76 to 108 MHz change no highlight at all.
		if (curhz < 76f || curhz > 108f) {
			return;
		}
		// indexOf uses exact Float equality, so callers pass values parsed from one-decimal text,
		// for example 98.7f, to match entries built as hundredths / 100f.
		int index = mAllHz.indexOf(curhz);
		if (index != -1) {
			int witchPage = index / HZNUMBER_COUNT;
			if (witchPage >= 0 && witchPage < mHzAllViews.size()) {
				((FmHzContainerView) mHzAllViews.get(witchPage))
						.setCurrentPlayingHz(curhz);
				for (int i = 0; i < mHzAllViews.size(); i++) {
					if (i == witchPage)
						continue;
					((FmHzContainerView) mHzAllViews.get(i)).clearHzFocus();
				}
			}
		} else {
			for (int i = 0; i < mHzAllViews.size(); i++) {
				((FmHzContainerView) mHzAllViews.get(i)).clearHzFocus();
			}
		}
		// Favorites are matched by string, so 98.7f is looked up as "98.7"; with no match every
		// button returns to its add or filled background.
		if (isFmFavoriteMode) {
			index = mAllFavHz.indexOf(String.valueOf(curhz));
			if (index > -1) {
				View hzFav = mAllHzBtView.get(index);
				hzFav.setBackgroundResource(R.drawable.fm_editbnt_select);
				changeFvBtSelectMode(false, hzFav);
			} else {
				for (int i = 0; i < mAllFavHz.size(); i++) {
					final String str = mAllFavHz.get(i);
					final View v = mAllHzBtView.get(i);
					if (TextUtils.isEmpty(str)) {
						v.setBackgroundResource(R.drawable.fm_editbnt_add);
					} else {
						v.setBackgroundResource(R.drawable.fm_editbnt_click);
					}
				}
			}
		}
	}

	/**
	 * Loads saved favorites, then registers the ten buttons in slot order and shows each saved
	 * value on its button.
	 */
	private void initHzFavoriteView() {
		readFavoHzNum();
		Button fav1 = (Button) findViewById(R.id.hz_fav_1);
		mAllHzBtView.add(fav1);
		fav1.setOnLongClickListener(this);
		String fav = mAllFavHz.get(0);
		if (fav.length() != 0) {
			fav1.setText(fav);
			fav1.setBackgroundResource(R.drawable.fm_editbnt_click);
		}
		Button fav2 = (Button) findViewById(R.id.hz_fav_2);
		fav2.setOnLongClickListener(this);
		mAllHzBtView.add(fav2);
		String fav3 = mAllFavHz.get(1);
		if (fav3.length() != 0) {
			fav2.setText(fav3);
			fav2.setBackgroundResource(R.drawable.fm_editbnt_click);
		}
		Button fav31 = (Button) findViewById(R.id.hz_fav_3);
		fav31.setOnLongClickListener(this);
		mAllHzBtView.add(fav31);
		String fav4 = mAllFavHz.get(2);
		if (fav4.length() != 0) {
			fav31.setText(fav4);
			fav31.setBackgroundResource(R.drawable.fm_editbnt_click);
		}
		Button fav41 = (Button) findViewById(R.id.hz_fav_4);
		fav41.setOnLongClickListener(this);
		mAllHzBtView.add(fav41);
		String fav5 = mAllFavHz.get(3);
		if (fav5.length() != 0) {
			fav41.setText(fav5);
			fav41.setBackgroundResource(R.drawable.fm_editbnt_click);
		}
		Button fav51 = (Button) findViewById(R.id.hz_fav_5);
		fav51.setOnLongClickListener(this);
		mAllHzBtView.add(fav51);
		String fav6 = mAllFavHz.get(4);
		if (fav6.length() != 0) {
			fav51.setText(fav6);
			fav51.setBackgroundResource(R.drawable.fm_editbnt_click);
		}
		Button fav61 = (Button) findViewById(R.id.hz_fav_6);
		fav61.setOnLongClickListener(this);
		mAllHzBtView.add(fav61);
		String fav7 = mAllFavHz.get(5);
		if (fav7.length() != 0) {
			fav61.setText(fav7);
			fav61.setBackgroundResource(R.drawable.fm_editbnt_click);
		}
		Button fav71 = (Button) findViewById(R.id.hz_fav_7);
		fav71.setOnLongClickListener(this);
		mAllHzBtView.add(fav71);
		String fav8 = mAllFavHz.get(6);
		if (fav8.length() != 0) {
			fav71.setText(fav8);
			fav71.setBackgroundResource(R.drawable.fm_editbnt_click);
		}
		Button fav81 = (Button) findViewById(R.id.hz_fav_8);
		fav81.setOnLongClickListener(this);
		mAllHzBtView.add(fav81);
		String fav9 = mAllFavHz.get(7);
		if (fav9.length() != 0) {
			fav81.setText(fav9);
			fav81.setBackgroundResource(R.drawable.fm_editbnt_click);
		}
		Button fav91 = (Button) findViewById(R.id.hz_fav_9);
		fav91.setOnLongClickListener(this);
		mAllHzBtView.add(fav91);
		String fav10 = mAllFavHz.get(8);
		if (fav10.length() != 0) {
			fav91.setText(fav10);
			fav91.setBackgroundResource(R.drawable.fm_editbnt_click);
		}
		Button fav101 = (Button) findViewById(R.id.hz_fav_10);
		fav101.setOnLongClickListener(this);
		mAllHzBtView.add(fav101);
		String fav11 = mAllFavHz.get(9);
		if (fav11.length() != 0) {
			fav101.setText(fav11);
			fav101.setBackgroundResource(R.drawable.fm_editbnt_click);
		}
	}

	/**
	 * The service handler is fetched before sendFmCmd and DispatchPropertyInquiryCmd, because both
	 * do nothing while it is null.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Misc.v("lifetime", "FmPlayingActivity onResume");
		mPageGuideView.setCurrentTaskMode(TaskMode.fm);
		mHbmsService = DeviceManager.getHbmshService();
		((HbmsApplication) this.getApplication())
				.set_activity_handler(mUiHandler);
		if (mHbmsService != null) {
			mHbmsServiceHandler = mHbmsService.getHbmsServiceTaskHandler();
			mHbmsService.set_activity_handler(mUiHandler);
		}
		// Posts FM command type 0 with value 0, then asks for properties 3, 12 and 15 so the
		// volume and dialog state are current.
		sendFmCmd(0, 0);
		DispatchPropertyInquiryCmd();
		isPropertySend = true;
		mViewShown = true;
		// Opens the UI gate only after the requests are out; replies are queued behind this method
		// on the main looper.
		mVolumeCntView.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mVolumeCntView.pause();
		Misc.v("lifetime", "FmPlayingActivity onPause");
	}

	/**
	 * Skipped while isGroupPlaying is set or while the handler or device is missing; otherwise a
	 * PropertyInqCmd for keys 3, 12 and 15 is posted as message 41.
	 */
	private void DispatchPropertyInquiryCmd() {
		if (!isGroupPlaying && mHbmsServiceHandler != null
				&& curDevice != null) {
			PropertyInqCmd cmd = new PropertyInqCmd(
					curDevice,
					new int[] { 3, 12, 15 });
			Message.obtain(mHbmsServiceHandler, 41, cmd)
					.sendToTarget();
		}
	}

	/**
	 * Posts message 58 with arg1 = type and arg2 = value and the current device; this screen uses
	 * type 0 with value 0 on resume and value 1 for search, type 1 with hundredths to tune, and
	 * type 2 to pause.
	 */
	private void sendFmCmd(int type, int hz) {
		if (mHbmsServiceHandler != null && curDevice != null) {
			Message.obtain(mHbmsServiceHandler, 58, type, hz, curDevice)
					.sendToTarget();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Window focus returns, for example after the FM dialog is dismissed, and the properties
		// are asked for again so the views match the device.
		if (hasWindowFocus()) {
			DispatchPropertyInquiryCmd();
			isPropertySend = true;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Misc.v("lifetime", "FmPlayingActivity onStart");
	}

	@Override
	public void onStop() {
		super.onStop();
		Misc.v("lifetime", "FmPlayingActivity onStop");
		// Messages arriving from here until the next onResume are dropped by mUiHandler.
		mViewShown = false;
	}

	@Override
	public void onDestroy() {
		// Favorites are saved here, not after each edit, so a slot change made in this session
		// reaches storage only when the activity is destroyed.
		super.onDestroy();
		Misc.v("lifetime", "FmPlayingActivity onDestroy");
		mAllHzBtView.clear();
		if (fmDialog != null && fmDialog.isShowing()) {
			fmDialog.dismiss();
		}
		persistentFavoHzNum();
		if (mPageGuideView != null) {
			mPageGuideView.freeViewResource();
		}
		if (fmDialog != null && fmDialog.isShowing()) {
			fmDialog.dismiss();
		}
	}

	/**
	 * Reads up to ten saved favorites for the current device from "msv_miscinfo"; with no device
	 * or a saved count of 0, the placeholders stay empty.
	 */
	private void readFavoHzNum() {
		SharedPreferences share_prefs = getSharedPreferences(
				"msv_miscinfo", MODE_PRIVATE);
		if (curDevice != null) {
			int favSize = share_prefs.getInt(
					curDevice.getDeviceId() + "_fm_fav_count", 0);
			if (favSize > 0) {
				for (int i = 0; i < favSize && i < mAllFavHz.size(); i++) {
					mAllFavHz.set(
							i,
							share_prefs.getString(curDevice.getDeviceId()
									+ "_fm_fav_" + i, ""));
				}
			} else {
				return;
			}
		} else {
			return;
		}
	}

	/**
	 * Writes the count and all ten slots, empty ones included, under keys with the device id;
	 * commit writes synchronously before onDestroy goes on.
	 */
	private void persistentFavoHzNum() {
		SharedPreferences share_prefs = getSharedPreferences(
				"msv_miscinfo", MODE_PRIVATE);
		SharedPreferences.Editor edit = share_prefs.edit();
		if (curDevice != null) {
			edit.putInt(curDevice.getDeviceId() + "_fm_fav_count",
					mAllFavHz.size());
			for (int i = 0; i < mAllFavHz.size(); i++) {
				edit.putString(curDevice.getDeviceId() + "_fm_fav_" + i,
						mAllFavHz.get(i));
			}
		}
		edit.commit();
	}

	/**
	 * Builds a new dialog on each call and repoints the dialog view fields at it, so the
	 * property-15 replies in mUiHandler update this newest dialog.
	 */
	private void showFmDlg() {
		fmDialog = new Dialog(this, android.R.style.Theme_Dialog);
		fmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		fmDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		fmDialog.getWindow().setGravity(Gravity.CENTER);
		fmDialog.getWindow().setWindowAnimations(R.style.main_pop_menu_anim);
		fmDialog.setCanceledOnTouchOutside(false);
		fmDialog.setContentView(R.layout.fm_dlg);
		// Keys pressed in the dialog go to the activity's onKeyDown.
		fmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return onKeyDown(keyCode, event);
			}
		});

		mFmLaunchNumberView = (EditText) fmDialog
				.findViewById(R.id.fm_launching_hz);
		mFmLaunchNumberView.clearFocus();
		mFmLuancerStatus = fmDialog.findViewById(R.id.fm_start_stop);
		// The switch starts from the last reported state; the frequency-15 inquiry sent before
		// this call can correct it once its reply is handled.
		if (isFmReceivedStart) {
			mFmLuancerStatus.setTag("st");
			mFmLuancerStatus.setBackgroundResource(R.drawable.popmin_switchg);
		} else {
			mFmLuancerStatus.setTag("sp");
			mFmLuancerStatus.setBackgroundResource(R.drawable.popmin_switchw);
		}
		fm_hz_lock = (View) fmDialog.findViewById(R.id.fm_mz_lock);
		// The lock button starts as "rb" each time the dialog opens. A later status 2 for property
		// 15 turns it to "lk".
		fm_hz_lock.setTag("rb");
		// The switch toggles on its tag: "st" (on) turns it off, "sp" (off) turns it on with the
		// typed frequency.
		mFmLuancerStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object obj = v.getTag();
				if (obj != null && obj.equals("st")) {

					fm_hz_lock.setTag("rb");
					fm_hz_lock
							.setBackgroundResource(R.drawable.popmin_bnt_w);
					((Button) fm_hz_lock).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
					((Button) fm_hz_lock).setText(R.string.recommend);
					mFmLaunchNumberView.setEnabled(false);
					v.setBackgroundResource(R.drawable.popmin_switchw);
					v.setTag("sp");
					isFMStart = false;
					// Off is property 15 with a single zero byte; the lock button is also reset to
					// recommend and the bar button blanked.
					if (curDevice != null && mHbmsServiceHandler != null) {
						PropertySettingCmd cmd = new PropertySettingCmd(
								curDevice,
								15,
								new byte[1]);
						Message.obtain(
								mHbmsServiceHandler,
								43,
								cmd).sendToTarget();
					}
					fmBtView.setBackgroundResource(R.drawable.fm_pl_bt_bg);
					fmBtView.setText("");
					mFmLaunchNumberView.setText("0.0");
				} else if (obj != null && obj.equals("sp")) {
					// Turning on needs a frequency; an empty field shows a toast and leaves the
					// switch off.
					if (TextUtils.isEmpty(mFmLaunchNumberView.getText())) {
						UiTools.ShowToast(FmPlayingActivity.this,
								R.string.empty_hz);
						return;
					}

					v.setBackgroundResource(R.drawable.popmin_switchg);
					v.setTag("st");
					isFMStart = true;
					String hz_str = mFmLaunchNumberView.getText()
							.toString();
					if (curDevice != null && mHbmsServiceHandler != null) {
						// "98.7" becomes 9870; the command value is byte 1 followed by that number
						// as an unsigned 16-bit value.
						int fm_num = Math.round(Float.parseFloat(hz_str) * 100);
						PropertySettingCmd cmd = new PropertySettingCmd(
								curDevice,
								15,
								Tools.mergeTwoBytesArrays(new byte[]{1},
										LittleEndianUtils.ushortToBytes(fm_num)));
						Message.obtain(
								mHbmsServiceHandler,
								43,
								cmd).sendToTarget();
					}
					fmBtView.setBackgroundResource(R.drawable.control_fm_3);
					fmBtView.setText(hz_str + "\nMHZ");
				}
			}
		});
		View cancelBt = fmDialog.findViewById(R.id.fm_bt_return);
		cancelBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fmDialog.cancel();
			}
		});
		// The lock button does nothing while the switch is off; otherwise "rb" locks the typed
		// frequency and "lk" releases it.
		fm_hz_lock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mFmLuancerStatus.getTag().equals("sp")) {
					if ("rb".equals(v.getTag())) {

						String hz_str = mFmLaunchNumberView.getText()
								.toString();
						if (TextUtils.isEmpty(hz_str)) {
							UiTools.ShowToast(FmPlayingActivity.this,
									R.string.empty_hz);
						} else {
							int fm_num = Math.round(Float.parseFloat(hz_str) * 100);
							// Only 7600 to 10800 hundredths (76.0 to 108.0 MHz) can be locked;
							// anything else shows the out-of-range toast and the button stays at
							// recommend.
							if (fm_num >= 7600 && fm_num <= 10800) {

								v.setTag("lk");
								fm_hz_lock
										.setBackgroundResource(R.drawable.popmin_bnt_g);
								((Button) fm_hz_lock).setTextColor(getResources().getColor(R.color.hbms_font_color));
								((Button) fm_hz_lock).setText(R.string.locked);
								if (curDevice != null
										&& mHbmsServiceHandler != null) {
									PropertySettingCmd cmd = new PropertySettingCmd(
											curDevice,
											15,
											Tools.mergeTwoBytesArrays(
													new byte[] { 0x2 },
													LittleEndianUtils.ushortToBytes(fm_num)));
									Message.obtain(mHbmsServiceHandler,
											43,
											cmd).sendToTarget();
								}
							} else {
								UiTools.ShowToast(FmPlayingActivity.this,
										R.string.exceed_hz_range);
							}
						}

					} else {

						// Releasing sends status 3 with frequency 0 and shows recommend again.
						v.setTag("rb");
						fm_hz_lock
								.setBackgroundResource(R.drawable.popmin_bnt_w);
						((Button) fm_hz_lock).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
						((Button) fm_hz_lock).setText(R.string.recommend);
						String hz_number = mFmLaunchNumberView.getText()
								.toString();
						if (curDevice != null && mHbmsServiceHandler != null) {
							PropertySettingCmd cmd = new PropertySettingCmd(
									curDevice,
									15,
									Tools.mergeTwoBytesArrays(
											new byte[] { 0x3 },
											LittleEndianUtils.ushortToBytes(0)));
							Message.obtain(
									mHbmsServiceHandler,
									43,
									cmd).sendToTarget();
						}
					}
				}
			}
		});
		fmDialog.show();
	}

	/**
	 * Handles a tap on a favorite slot: an empty slot saves the current frequency, a slot marked
	 * "dm" by a long press is cleared, and any other filled slot tunes to its frequency.
	 */
	public void onFavBtClick(View v) {
		int favId = -1;
		switch (v.getId()) {
		case R.id.hz_fav_1:
			favId = 0;
			break;
		case R.id.hz_fav_2:
			favId = 1;
			break;
		case R.id.hz_fav_3:
			favId = 2;
			break;
		case R.id.hz_fav_4:
			favId = 3;
			break;
		case R.id.hz_fav_5:
			favId = 4;
			break;
		case R.id.hz_fav_6:
			favId = 5;
			break;
		case R.id.hz_fav_7:
			favId = 6;
			break;
		case R.id.hz_fav_8:
			favId = 7;
			break;
		case R.id.hz_fav_9:
			favId = 8;
			break;
		case R.id.hz_fav_10:
			favId = 9;
			break;
		default:
			break;
		}
		String str = mAllFavHz.get(favId);
		if (TextUtils.isEmpty(str)) {
			String cuHz = mHzNumberTextView.getText().toString();
			// A frequency already held in another slot is not saved twice; the toast reports it
			// instead.
			if (mAllFavHz.contains(cuHz)) {
				UiTools.ShowToast(FmPlayingActivity.this, "Already favorited!");
			} else {
				((Button) v).setText(cuHz);
				mAllFavHz.set(favId, cuHz);
				((Button) v).setBackgroundResource(R.drawable.fm_editbnt_click);
			}
		} else {
			Object dm = v.getTag();
			// The "dm" tag comes from onLongClick; after clearing, the tag becomes "ndm", so the
			// next tap on a refilled slot tunes instead of clearing.
			if ("dm".equals(dm)) {

				mAllFavHz.set(favId, "");
				((Button) v).setBackgroundResource(R.drawable.fm_editbnt_add);
				((Button) v).setText("");
				((Button) v).setTag("ndm");
			} else {
				// Tunes like the other controls: label, command type 1 in hundredths, then slider,
				// and the tapped button alone gets the selected background.
				mHzNumberTextView.setText(str);
				sendFmCmd(1,Math.round(Float.parseFloat(str)*100f));
				hzSlideBar.setCurrentHzValue(Float.parseFloat(str));
				((Button) v).setBackgroundResource(R.drawable.fm_editbnt_select);
				changeFvBtSelectMode(false, v);
			}
		}
	}

	/**
	 * With select true every other button gets the selected background; with false each gets the
	 * filled or add background from its slot string, and the passed view is never changed.
	 */
	private void changeFvBtSelectMode(boolean select, View view) {
		for (int i = 0; i < mAllHzBtView.size(); i++) {
			View v = mAllHzBtView.get(i);
			if (!v.equals(view)) {
				if (select) {
					v.setBackgroundResource(R.drawable.fm_editbnt_select);
				} else {
					String str = mAllFavHz.get(i);
					if (!TextUtils.isEmpty(str)) {
						v.setBackgroundResource(R.drawable.fm_editbnt_click);
					} else {
						v.setBackgroundResource(R.drawable.fm_editbnt_add);
					}
				}
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		int favId = -1;
		switch (v.getId()) {
		case R.id.hz_fav_1:
			favId = 0;
			break;
		case R.id.hz_fav_2:
			favId = 1;
			break;
		case R.id.hz_fav_3:
			favId = 2;
			break;
		case R.id.hz_fav_4:
			favId = 3;
			break;
		case R.id.hz_fav_5:
			favId = 4;
			break;
		case R.id.hz_fav_6:
			favId = 5;
			break;
		case R.id.hz_fav_7:
			favId = 6;
			break;
		case R.id.hz_fav_8:
			favId = 7;
			break;
		case R.id.hz_fav_9:
			favId = 8;
			break;
		case R.id.hz_fav_10:
			favId = 9;
			break;
		default:
			break;
		}
		if (favId > -1 && favId < 10) {
			final String str = mAllFavHz.get(favId);
			if (str.length() != 0) {
				v.setBackgroundResource(R.drawable.fm_editbnt_delete);
				v.setTag("dm");
			}
		}
		// Returning true consumes the long press, so no tap follows it.
		return true;
	}

	public void onParentClick(View v) {
		if (mPageGuideView != null) {
			mPageGuideView.closeItemContainer();
		}
	}

	@Override
	public void onClick(View v) {
		// Any click first closes an open page guide menu, then runs its own action.
		if(!mPageGuideView.isItemMenuClosed()){
			mPageGuideView.closeItemContainer();
		}
		switch (v.getId()) {
		case R.id.fm_playing_page:
			onParentClick(v);
			break;
		case R.id.playing_music_list_imgvw_home:
			Intent intent = new Intent(FmPlayingActivity.this,
					MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(intent);
			break;
		case R.id.playing_music_list_imgvw_audio_source:
			intent = new Intent(FmPlayingActivity.this, PlayingActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			// Switching source posts message 56 with the playing task mode and -100 to the
			// service.
			if (curDevice != null && mHbmsServiceHandler != null) {
				Message.obtain(mHbmsServiceHandler,
						56,
						TaskMode.playing.getTaskModeNo(), -100,
						curDevice).sendToTarget();
			}
			break;
		// Starting a search clears the old results and pages, disables the button, shows the
		// progress bar and schedules the five-second timeout; message 59 or the timeout ends the
		// search.
		case R.id.hz_search_bt:
			sendFmCmd(0, 1);
			mAllHz.clear();
			initHzContainerView();
			isInHzSearchProcess = true;
			hzSearchView.setEnabled(false);
			if (mHzSearchProgressbar != null) {
				mHzSearchProgressbar.setVisibility(View.VISIBLE);
			}
			mUiHandler.sendEmptyMessageDelayed(
					2000,
					5 * 1000);

			// Demo mode fakes 0 to 11 results at whole MHz from 76.0 and posts them straight to
			// mUiHandler as message 59.
			if (HbmsApplication.demo && curDevice != null) {
				Random inRadom = new Random();
				int size = inRadom.nextInt(12);
				ArrayList<Integer> hzNumber = new ArrayList<Integer>();
				for(int i=0;i<size;i++){
					hzNumber.add(7600+100*i);
				}
				curDevice.setPlayerFmHzResult(hzNumber);
				Message.obtain(mUiHandler, 59,
						curDevice).sendToTarget();
			}
			break;
		case R.id.hz_plus_bt:
			// Steps 0.1 MHz up and clamps: 107.95 + 0.1 = 108.05 is cut to 108, and 10800 is sent.
			float newValue = hzSlideBar.getCurrentHzValue() + 0.1f;
			if (newValue > 108f) {
				newValue = 108f;
			}
			hzSlideBar.setCurrentHzValue(newValue);
			sendFmCmd(1, Math.round(newValue * 100));
			break;
		case R.id.hz_minus_bt:
			float newValue1 = hzSlideBar.getCurrentHzValue() - 0.1f;
			if (newValue1 < 76f) {
				newValue1 = 76f;
			}
			hzSlideBar.setCurrentHzValue(newValue1);
			sendFmCmd(1, Math.round(newValue1 * 100));
			break;
		// Toggles between the favorite panel ("f") and the search pager ("nf"), then redraws the
		// highlight for the newly shown set.
		case R.id.playing_status_control_bar_imgvw_random_set:
			Object obj = v.getTag();
			if ("nf".equals(obj)) {
				v.setBackgroundResource(R.drawable.control_favorit_2);
				v.setTag("f");
				isFmFavoriteMode = true;
				mHzFavView.setVisibility(View.VISIBLE);
				mHzViewPager.setVisibility(View.GONE);
			} else {
				v.setBackgroundResource(R.drawable.control_favorit_1);
				v.setTag("nf");
				isFmFavoriteMode = false;
				mHzFavView.setVisibility(View.GONE);
				mHzViewPager.setVisibility(View.VISIBLE);
			}
			shinningCurHzNumber(Float.parseFloat(mHzNumberTextView.getText()
					.toString()));
			break;
		case R.id.playing_status_control_bar_imgvw_last_song:
			String curFmHzStr = mHzNumberTextView.getText().toString();
			Float fm = Float.parseFloat(curFmHzStr);
			// Previous wraps to the last slot: from slot 0, or when the current frequency is in no
			// slot (indexOf is -1, giving -2), it goes to slot 9; an empty target slot sends
			// nothing.
			if (isFmFavoriteMode) {
				int index = mAllFavHz.indexOf(curFmHzStr);
				if (index >= -1) {
					int nextIndex = index - 1;
					if (nextIndex < 0) {
						nextIndex = mAllFavHz.size() - 1;
					}
					String nHzStr = mAllFavHz.get(nextIndex);
					if (nHzStr.length() != 0) {
						Float f = Float.parseFloat(nHzStr);
						mHzNumberTextView.setText(nHzStr);
						sendFmCmd(1, Math.round(f * 100));
						hzSlideBar.setCurrentHzValue(f);
					}
				}
			} else {
				// Previous in the results also wraps, for example from index 0 of three results to
				// index 2; an unmatched frequency also lands on the last result.
				int index = mAllHz.indexOf(fm);
				if (index >= -1 && !mAllHz.isEmpty()) {
					int nextIndex = index - 1;
					if (nextIndex < 0) {
						nextIndex = mAllHz.size() - 1;
					}
					mHzNumberTextView.setText(Float.toString(mAllHz
							.get(nextIndex)));
					sendFmCmd(1, Math.round(mAllHz.get(nextIndex) * 100));
					hzSlideBar.setCurrentHzValue(mAllHz.get(nextIndex));
				}
			}
			break;
		// The tag tells the next action: pause resumes by tuning to the shown frequency with type
		// 1, and playing sends type 2 with value 0.
		case R.id.playing_status_control_bar_imgvw_stop_playing:
			Object status = v.getTag();
			if (Status.pause.equals(status)) {
				mFmPlayingStatusView.setTag(Status.playing);
				mFmPlayingStatusView
						.setBackgroundResource(R.drawable.playing_control_pause_bg);
				if (curDevice != null && mHbmsServiceHandler != null) {
					sendFmCmd(
							1,
							Math.round(Float.parseFloat(mHzNumberTextView.getText()
									.toString()) * 100));
				}
			} else if (Status.playing.equals(status)) {
				mFmPlayingStatusView.setTag(Status.pause);
				mFmPlayingStatusView
						.setBackgroundResource(R.drawable.playing_control_play_bg);
				if (curDevice != null && mHbmsServiceHandler != null) {
					sendFmCmd(2, 0);
				}
			}
			break;
		// Next wraps from the last entry to entry 0; in favorite mode an unmatched frequency
		// starts at slot 0 and an empty slot sends nothing.
		case R.id.playing_status_control_bar_imgvw_next:
			String curHzStr = mHzNumberTextView.getText().toString();
			Float fm1 = Float.parseFloat(curHzStr);
			if (isFmFavoriteMode) {
				int index = mAllFavHz.indexOf(curHzStr);
				if (index >= -1) {
					int nextIndex = index + 1;
					if (nextIndex == mAllFavHz.size()) {
						nextIndex = 0;
					}
					String tmp = mAllFavHz.get(nextIndex);
					if (tmp != null && tmp.length() != 0) {
						mHzNumberTextView.setText(tmp);
						float curFHz = Float.parseFloat(tmp);
						sendFmCmd(1, Math.round(100 * curFHz));
						hzSlideBar.setCurrentHzValue(curFHz);
					}
				}
			} else {
				// Outside favorite mode, next acts only when the current frequency is among the
				// results.
				int index = mAllHz.indexOf(fm1);
				if (index > -1) {
					int nextIndex = index + 1;
					if (nextIndex == mAllHz.size()) {
						nextIndex = 0;
					}
					mHzNumberTextView.setText(Float.toString(mAllHz
							.get(nextIndex)));
					sendFmCmd(1, Math.round(mAllHz.get(nextIndex) * 100));
					hzSlideBar.setCurrentHzValue(mAllHz.get(nextIndex));
				}
			}
			break;
		// A blank bar button means the switch is off; the inquiry for property 15 is sent before
		// the dialog exists, but its reply is handled only after this click returns, when the
		// dialog views are in place.
		case R.id.playing_bar_cnt_imgvw_snd:
			String btStr = ((Button) v).getText().toString();
			if(btStr.length() == 0){
				v.setBackgroundResource(R.drawable.control_fm_2);
			}
			if (mHbmsServiceHandler != null && curDevice != null) {
				PropertyInqCmd cmd1 = new PropertyInqCmd(
						curDevice,
						new int[] { 15 });
				Message.obtain(mHbmsServiceHandler, 41, cmd1)
						.sendToTarget();
			}
			showFmDlg();
			break;
		default:
			break;
		}
	}

	@Override
	public void onHzSelectedChanged(String valueStr) {
		if (mHzNumberTextView != null) {
			mHzNumberTextView.setText(valueStr);
		}
		shinningCurHzNumber(Float.parseFloat(valueStr));
	}

	/**
	 * Serves the prebuilt pages in mHzAllViews; each page view is its own key, so isViewFromObject
	 * compares by identity.
	 */
	private class MyViewPagerAdapter extends PagerAdapter {

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
		}

		@Override
		public int getCount() {
			return mHzAllViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			mHzViewPager.removeView((View) object);
		}

		/**
		 * Adds the prebuilt page for this position to the pager and returns that same view as its
		 * key.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mHzAllViews.get(position),
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			return mHzAllViews.get(position);
		}
	}

	@Override
	public void onShakeDownHanppened() {
		if (nextHz != null) {
			nextHz.performClick();
		}
	}

	@Override
	public void onShakeUpHanppened() {
		if (prihz != null) {
			prihz.performClick();
		}
	}
}
