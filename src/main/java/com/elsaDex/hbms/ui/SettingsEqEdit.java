/*
 * Activity screen for editing the equalizer, volume, treble and bass of one player or of a playing
 * group. It picks the target device from the intent and, on every resume, asks the service task
 * handler for the device's EQ and volume. It then redraws the sliders from the replies and
 * playing-status updates that arrive on mActivityHandler. User edits go the other way: a preset
 * pick, reset, slider move or knob turn is packed into one 13-byte EQ property (key 9), or one
 * volume byte (key 3), and posted as message 43. curEqKey carries the preset key between the
 * incoming and outgoing paths.
 */
package com.elsaDex.hbms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.utils.GroupMisc;
import com.elsaDex.hbms.protocol.utils.LittleEndianUtils;
import com.elsaDex.hbms.protocol.utils.PropertySettingCmd;
import com.elsaDex.hbms.ui.utils.PlayingStatus;
import com.elsaDex.hbms.ui.view.EqProgressBar;
import com.elsaDex.hbms.ui.view.PicEditBoxEq;
import com.elsaDex.hbms.ui.view.TouchRotateButton;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Tools;

public class SettingsEqEdit extends BaseActivity implements  TouchRotateButton.OnSeekValueChanged, EqProgressBar.onEqValueChanged{

	/**
	 * eq seekbars
	 */
	private EqProgressBar eqProgressBar1;
	private EqProgressBar eqProgressBar2;
	private EqProgressBar eqProgressBar3;
	private EqProgressBar eqProgressBar4;
	private EqProgressBar eqProgressBar5;
	private EqProgressBar eqProgressBar6;
	private EqProgressBar eqProgressBar7;
	private EqProgressBar eqProgressBar8;
	private EqProgressBar eqProgressBar9;
	private EqProgressBar eqProgressBar10;
	/**
	 * Bars 11 to 13 are the editable bands; their values are written into byte slots 11, 8 and 4
	 * of the EQ buffer, the slots that bars 9, 6 and 2 would otherwise hold.
	 */
	private EqProgressBar eqProgressBar11;
	private EqProgressBar eqProgressBar12;
	private EqProgressBar eqProgressBar13;
	
	/**
	 * volume bt
	 */
	private TouchRotateButton volumeBt;
	
	/**
	 * treble bt
	 */
	private TouchRotateButton trebleBt;
	
	/**
	 * bass bt
	 */
	private TouchRotateButton bassBt;

	/**
	 * eq selects
	 */
	private PicEditBoxEq miscEq;
	
	private Button eqResetBt;
	
	/**
	 * Preset names from R.array.eqs, loaded before initView reads them. Index i is sent as EQ key
	 * i+1, and the last entry doubles as the reset preset.
	 */
	private String[] eqitems = null;
	
	/**
	 * When true the device comes from the intent's id; otherwise DeviceManager.curDevice is used.
	 */
	private boolean isEditMode = false;
	
	/**
	 * Class name of the activity to return to; when empty, finishThis only finishes.
	 */
	private String parenToken = "";
	
	/**
	 * Preset key written to byte 0 when treble or bass change. It is -1 until a status update sets
	 * it from its first byte or a dialog pick sets it to index+1.
	 */
	private int curEqKey= -1;
	/**
	 * Stays null when edit mode has no id or no player matches it; the knob, slider and preset
	 * paths skip sending in that case.
	 */
	private Device mCurEditgDevice;
	private HbmsService mHbmsService;
	/**
	 * Decides where getCurrenPlayingStatus looks: the group status map keyed by
	 * DeviceManager.curGroupID instead of the per-device map.
	 */
	private boolean isGroupPlaying;
	private GroupMisc mCurentGpMisc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so both are in place while the base class's onCreate runs;
		// the handler already exists because field initializers run at construction.
		mActivity = this;
		super.mActivityHandler = mActivityHandler;
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.setContentView(R.layout.settings_eq_edit_bk);
		
		
		eqitems	= getResources().getStringArray(
				R.array.eqs);
		
		final Intent intent = getIntent();
		isGroupPlaying = intent.getBooleanExtra("group_play", false);
		isEditMode = intent.getBooleanExtra("edit_mode", false);
		final String dev_id = intent.getStringExtra("id");
		
		// A missing token becomes empty, which finishThis treats as having nothing to return to.
		parenToken	= intent.getStringExtra("parent_token") != null ? intent.getStringExtra("parent_token") : "";
		if (isEditMode) {
			// An empty or missing id skips the lookup and leaves mCurEditgDevice null.
			if (dev_id != null && dev_id.length() != 0) {
				mCurEditgDevice = DeviceManager.getDeviceByID(dev_id, DeviceType.Player);
			}
		} else {
			mCurEditgDevice = DeviceManager.curDevice;
		}
		
		if (isGroupPlaying) {
			mCurentGpMisc = DeviceManager.mGroupIdDeviceMap.get((int) DeviceManager.curGroupID);
		}
		
		initTitleView();
		initView();
	}
	
	@Deprecated
	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		((HbmsApplication) getApplication()).set_activity_handler(mActivityHandler);
		mHbmsService = DeviceManager.getHbmshService();
		// With no service or task handler, no property request goes out and the screen keeps what
		// it already shows.
		if (mHbmsService != null) {
			mHbmsService.set_activity_handler(mActivityHandler);
			Handler hl = mHbmsService.getHbmsServiceTaskHandler();
			if (hl != null) {
				// request the EQ (key 9) and volume (key 3) properties
				Message.obtain(hl, 41, 9, 255, mCurEditgDevice).sendToTarget();
				Message.obtain(hl, 41, 3, 255, mCurEditgDevice).sendToTarget();
			}
		}
	}

	private void initTitleView() {

		View backView = findViewById(R.id.settings_timer_setting_back);
		backView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finishThis();
					}
				});

	}

	/**
	 * Brings the caller named by parenToken forward with FLAG_ACTIVITY_REORDER_TO_FRONT, which
	 * reuses an existing instance in the task instead of stacking a new one, then finishes. The
	 * start step is skipped when the token is empty.
	 */
	private void finishThis() {
		Intent intent = new Intent();
		if (parenToken.equals(PlayingActivity.class.getName())) {
			intent.setClass(SettingsEqEdit.this, PlayingActivity.class);
		} else if (parenToken.equals(RtVoicePlayingActivity.class.getName())) {
			intent.setClass(SettingsEqEdit.this, RtVoicePlayingActivity.class);
		} else if (parenToken.equals(LineinPlayingActivity.class.getName())) {
			intent.setClass(SettingsEqEdit.this, LineinPlayingActivity.class);
		} else if (parenToken.equals(FmPlayingActivity.class.getName())) {
			intent.setClass(SettingsEqEdit.this, FmPlayingActivity.class);
		} else if (parenToken.equals(SettingsRoom.class.getName())) { 
			intent.setClass(SettingsEqEdit.this, SettingsRoom.class);
		} 
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if (!"".equals(parenToken)) {
			startActivity(intent);
		}	
		finish();
	}
	
	
	
	/**
	 * Created in a field initializer on the main thread, so the no-argument Handler runs its
	 * messages there and may touch views directly.
	 */
	Handler mActivityHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			// device property read result
			case 42:
				// Message 42 carries the property key in arg1 and the Device in obj; the bytes are
				// read back from the device's stored properties, not from the message.
				final int key = msg.arg1;
				
				Object obj = msg.obj;
				
				byte[] keyBuffer = null;
				if (obj != null && obj instanceof Device){
					keyBuffer = ((Device)obj).getPropBykey(key);
				}
					
				// Only the volume key is applied. The EQ reply requested with key 9 falls to
				// default, and the EQ sliders are redrawn by message 1002 instead.
				switch (key) {
				case 3:{
					if (keyBuffer != null && keyBuffer.length != 0) {
						volumeBt.setValue(keyBuffer[0]);
					}
					break;
				}
				default:
					break;
				}
				
				break;
			
			// playing status update
			case 1002:
				// Byte 0 is the preset key, bytes 1 and 2 are treble and bass. Example: {3, 5, -2,
				// ...} sets curEqKey to 3 and redraws preset eqitems[2] with treble 5 and bass -2.
				// A key past the end of eqitems returns without redrawing.
				PlayingStatus st = getCurrenPlayingStatus();
				if (st != null) {
					byte[] eqBuffer = st.curEQStatusBuffer;
					if (eqBuffer != null){
						curEqKey = eqBuffer[0];
						if (eqBuffer[0] >= 1) {
							if (eqBuffer[0] - 1 >=0 && eqBuffer[0] - 1 < eqitems.length) {
								doChangeEQFrenquencyValue(eqitems[eqBuffer[0] - 1], eqBuffer[1], eqBuffer[2]);
							}
							return;
						} else if (eqBuffer[0] == -1) {
							doChangeEQFrenquencyValue(eqitems[eqitems.length-1], eqBuffer[1], eqBuffer[2]);
							return;
						}
						// Only key 0 or keys below -1 get here, and upDateEQUIStatus then draws
						// the received band bytes directly.
						upDateEQUIStatus(Tools.BytesArrayCopy(eqBuffer, 0, eqBuffer.length));
					}
				}
				break;
			default:
				break;
			}
		}

	};

	private void initView() {
		volumeBt = (TouchRotateButton) findViewById(R.id.rotate_bt_volume);
		View vview = findViewById(R.id.rotate_bt_volume_tipview);
		volumeBt.setOnTouchDownTipView(vview);
		volumeBt.setOnValueChangeListner(this);
		TextView deviceNameView = (TextView) findViewById(R.id.settings_eq_tv_device_name);
		
		if (mCurEditgDevice != null) {
			deviceNameView.setText(mCurEditgDevice.getDeviceName());
		}
		
		trebleBt = (TouchRotateButton) findViewById(R.id.rotate_bt_treble);
		View tview = findViewById(R.id.rotate_bt_treble_tipview);
		trebleBt.setOnTouchDownTipView(tview);
		trebleBt.setOnValueChangeListner(this);
		
		bassBt = (TouchRotateButton) findViewById(R.id.rotate_bt_bass);
		View view = findViewById(R.id.rotate_bt_bass_tipview);
		bassBt.setOnTouchDownTipView(view);
		bassBt.setOnValueChangeListner(this);
		
		miscEq = (PicEditBoxEq) findViewById(R.id.spinner_select_eq);
		miscEq.setText(eqitems[0]);
		// The box's button lists the presets. Preset i goes out as key i+1, the key the status
		// handler maps back to eqitems[i].
		miscEq.setRigthButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SettingsEqEdit.this).setItems(eqitems, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Keeps the knobs' current treble and bass, so picking a preset changes
						// only the bands.
						doChangeEQFrenquencyValue(eqitems[which], trebleBt.getCurrentValue(), bassBt.getCurrentValue());
						curEqKey = which + 1;
						HbmsService hbmsService = DeviceManager.getHbmshService();
						Handler mHandler = hbmsService != null ? hbmsService.getHbmsServiceTaskHandler() : null;
						if (mCurEditgDevice != null && mHandler != null) {
							// Sent after the sliders are redrawn, so getAllEqProgressValues packs
							// the new preset's band values.
							Message.obtain(mHandler, 43, new PropertySettingCmd(mCurEditgDevice, 9, getAllEqProgressValues(curEqKey))).sendToTarget();
						}
					}
				}).show();
			}
		});
		
		
		eqResetBt = (Button) findViewById(R.id.eq_reset);
		eqResetBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Applies the last preset with treble and bass at 0, then sends key -1 with those
				// values; curEqKey is left unchanged.
				doChangeEQFrenquencyValue(eqitems[eqitems.length - 1], 0, 0);
				HbmsService hbmsService = DeviceManager.getHbmshService();
				Handler mHandler = null;
				if (hbmsService != null) {
					mHandler = hbmsService.getHbmsServiceTaskHandler();
				} 
				final PropertySettingCmd propCmd = new  PropertySettingCmd(mCurEditgDevice, 9, getAllEqProgressValues(-1));
				if (mHandler != null) {
					Message.obtain(mHandler, 43, propCmd).sendToTarget();
				}	
			}
		});
		
		eqProgressBar1 = (EqProgressBar) findViewById(R.id.eq_setting_bar1);
		eqProgressBar2 = (EqProgressBar) findViewById(R.id.eq_setting_bar2);
		eqProgressBar3 = (EqProgressBar) findViewById(R.id.eq_setting_bar3);
		eqProgressBar4 = (EqProgressBar) findViewById(R.id.eq_setting_bar4);
		eqProgressBar5 = (EqProgressBar) findViewById(R.id.eq_setting_bar5);
		
		eqProgressBar6 = (EqProgressBar) findViewById(R.id.eq_setting_bar6);
		eqProgressBar7 = (EqProgressBar) findViewById(R.id.eq_setting_bar7);
		eqProgressBar8 = (EqProgressBar) findViewById(R.id.eq_setting_bar8);
		eqProgressBar9 = (EqProgressBar) findViewById(R.id.eq_setting_bar9);
		eqProgressBar10 = (EqProgressBar) findViewById(R.id.eq_setting_bar10);
		
		eqProgressBar11 = (EqProgressBar) findViewById(R.id.eq_setting_bar11);
		eqProgressBar12 = (EqProgressBar) findViewById(R.id.eq_setting_bar12);
		eqProgressBar13 = (EqProgressBar) findViewById(R.id.eq_setting_bar13);
		
		eqProgressBar1.setLeftLabel("31");
		eqProgressBar2.setLeftLabel("62");
		eqProgressBar3.setLeftLabel("125");
		eqProgressBar4.setLeftLabel("250");
		eqProgressBar5.setLeftLabel("500");
		
		eqProgressBar6.setLeftLabel("1K");
		eqProgressBar7.setLeftLabel("2K");
		eqProgressBar8.setLeftLabel("4K");
		eqProgressBar9.setLeftLabel("8K");
		eqProgressBar10.setLeftLabel("16K");
		
		eqProgressBar11.setLeftLabel("高");
		eqProgressBar12.setLeftLabel("中");
		eqProgressBar13.setLeftLabel("低");
		
		eqProgressBar1.setonEqValueChanged(this);
		eqProgressBar2.setonEqValueChanged(this);
		eqProgressBar3.setonEqValueChanged(this);
		eqProgressBar4.setonEqValueChanged(this);
		eqProgressBar5.setonEqValueChanged(this);
		eqProgressBar6.setonEqValueChanged(this);
		eqProgressBar7.setonEqValueChanged(this);
		eqProgressBar8.setonEqValueChanged(this);
		eqProgressBar9.setonEqValueChanged(this);
		eqProgressBar10.setonEqValueChanged(this);
		eqProgressBar11.setonEqValueChanged(this);
		eqProgressBar12.setonEqValueChanged(this);
		eqProgressBar13.setonEqValueChanged(this);

		// Bars 1 to 10 are read-outs only: disabled, with 9 and 10 also hidden. Bars 11 to 13 stay
		// at full alpha as the controls.
		eqProgressBar1.setSeekBarDisable();
		eqProgressBar2.setSeekBarDisable();
		eqProgressBar3.setSeekBarDisable();
		eqProgressBar4.setSeekBarDisable();
		eqProgressBar5.setSeekBarDisable();
		eqProgressBar6.setSeekBarDisable();
		eqProgressBar7.setSeekBarDisable();
		eqProgressBar8.setSeekBarDisable();
		eqProgressBar9.setSeekBarDisable();
		eqProgressBar10.setSeekBarDisable();
		
		eqProgressBar10.setVisibility(View.GONE);
		eqProgressBar9.setVisibility(View.GONE);
		
		eqProgressBar11.setSeekBarAlpha(1f);
		eqProgressBar12.setSeekBarAlpha(1f);
		eqProgressBar13.setSeekBarAlpha(1f);
		
		eqProgressBar11.setRightLabelAlpha(1f);
		eqProgressBar12.setRightLabelAlpha(1f);
		eqProgressBar13.setRightLabelAlpha(1f);
		
		// Draws the first preset as the starting state until a status update arrives; nothing is
		// sent here.
		doChangeEQFrenquencyValue(eqitems[0], trebleBt.getCurrentValue(), bassBt.getCurrentValue());
	}
	
	/**
	 * Sets the label to the given name. When that name equals, ignoring case, one of the first
	 * eight preset names, it loads that preset's band array; the first match in order wins. Treble
	 * and bass are set only on a match, and a null or empty name changes nothing.
	 */
	private void doChangeEQFrenquencyValue(String whitch, int tre, int base) {
		if (whitch == null || whitch.length() == 0)
			return;
		
		miscEq.setText(whitch);
		if (whitch.equalsIgnoreCase(eqitems[0])) {

			changeEqProgressValues(R.array.Popular_eq_values, tre, base);
			
		} else if (whitch.equalsIgnoreCase(eqitems[1])) {
			
			changeEqProgressValues(R.array.Electronical_eq_values, tre, base);
			
		} else if (whitch.equalsIgnoreCase(eqitems[2])) {
			
			changeEqProgressValues(R.array.Classical_eq_values, tre, base);
			
		} else if (whitch.equalsIgnoreCase(eqitems[3])) {
			
			changeEqProgressValues(R.array.Jass_eq_values, tre, base);
			
		} else if (whitch.equalsIgnoreCase(eqitems[4])) {
			
			changeEqProgressValues(R.array.Country_eq_values, tre, base);
			
		} else if (whitch.equalsIgnoreCase(eqitems[5])) {
			
			changeEqProgressValues(R.array.Rock_eq_values, tre, base);
			
		} else if (whitch.equalsIgnoreCase(eqitems[6])) {
			
			changeEqProgressValues(R.array.Metal_eq_values, tre, base);
			
		} else if (whitch.equalsIgnoreCase(eqitems[7])) {
			changeEqProgressValues(R.array.Default_eq_values, tre, base);

		} 
	}
	
	/**
	 * Needs an int array of at least ten values. Bars 11, 12 and 13 copy values[8], [5] and [1],
	 * the same values as bars 9, 6 and 2, matching how upDateEQUIStatus mirrors the device bytes.
	 */
	private void changeEqProgressValues(int arrayValues, int tre, int bass) {
		int[] values = getResources().getIntArray(arrayValues);
		eqProgressBar1.setCurrentProgressValue(values[0]);
		eqProgressBar2.setCurrentProgressValue(values[1]);
		eqProgressBar3.setCurrentProgressValue(values[2]);
		eqProgressBar4.setCurrentProgressValue(values[3]);
		eqProgressBar5.setCurrentProgressValue(values[4]);
		eqProgressBar6.setCurrentProgressValue(values[5]);
		eqProgressBar7.setCurrentProgressValue(values[6]);
		eqProgressBar8.setCurrentProgressValue(values[7]);
		eqProgressBar9.setCurrentProgressValue(values[8]);
		eqProgressBar10.setCurrentProgressValue(values[9]);
		
		eqProgressBar11.setCurrentProgressValue(values[8]);
		eqProgressBar12.setCurrentProgressValue(values[5]);
		eqProgressBar13.setCurrentProgressValue(values[1]);
		
		trebleBt.setValue(tre);
		bassBt.setValue(bass);
	}
	
	/**
	 * updateEQUI
	 * @param eqBuffer
	 */
	private void upDateEQUIStatus(byte[] eqBuffer) {
		
		// Needs the full 13-byte layout of key, treble, bass and ten band bytes; shorter buffers
		// are ignored.
		if (eqBuffer != null && eqBuffer.length >=13) {
			
			if (eqBuffer[0] == 0)
				miscEq.setText(getText(R.string.eq_customer).toString());
			
			curEqKey = eqBuffer[0];
			
			boolean isDefaultMode = false;
			// Key -1 shows the default label and sets every band bar to 0xf in place of the
			// received bytes; treble and bass still come from the buffer.
			if (eqBuffer[0] == -1) {
				miscEq.setText(getText(R.string.eq_default).toString());
				isDefaultMode = true;
			}
			
			// Each knob is set only when the value differs from what it already shows.
			if (trebleBt.getCurrentValue() != eqBuffer[1])
				trebleBt.setValue(eqBuffer[1]);
			
			if (bassBt.getCurrentValue() != eqBuffer[2])
				bassBt.setValue(eqBuffer[2]);
			
			eqProgressBar1.setCurrentProgressValue(isDefaultMode ? 0xf : eqBuffer[3]);
			eqProgressBar2.setCurrentProgressValue(isDefaultMode ? 0xf : eqBuffer[4]);
			eqProgressBar3.setCurrentProgressValue(isDefaultMode ? 0xf : eqBuffer[5]);
			eqProgressBar4.setCurrentProgressValue(isDefaultMode ? 0xf : eqBuffer[6]);
			eqProgressBar5.setCurrentProgressValue(isDefaultMode ? 0xf : eqBuffer[7]);
			eqProgressBar6.setCurrentProgressValue(isDefaultMode ? 0xf : eqBuffer[8]);
			eqProgressBar7.setCurrentProgressValue(isDefaultMode ? 0xf : eqBuffer[9]);
			eqProgressBar8.setCurrentProgressValue(isDefaultMode ? 0xf : eqBuffer[10]);
			eqProgressBar9.setCurrentProgressValue(isDefaultMode ? 0xf : eqBuffer[11]);
			eqProgressBar10.setCurrentProgressValue(isDefaultMode ? 0xf : eqBuffer[12]);
			
			// Bars 11, 12 and 13 read bytes 11, 8 and 4, the same slots getAllEqProgressValues
			// writes them to, so a send-and-receive round trip keeps their values.
			eqProgressBar11.setCurrentProgressValue(isDefaultMode ? 0xf : eqBuffer[11]);
			eqProgressBar12.setCurrentProgressValue(isDefaultMode ? 0xf : eqBuffer[8]);
			eqProgressBar13.setCurrentProgressValue(isDefaultMode ? 0xf : eqBuffer[4]);
		}
		
	}
	@Override
	public void OnValueChanged(TouchRotateButton touch, int value) {
		HbmsService hbmsService = DeviceManager.getHbmshService();
		Handler mHandler = hbmsService != null ? hbmsService.getHbmsServiceTaskHandler() : null;
		final PropertySettingCmd propCmd;
		switch (touch.getId()) {

		case R.id.rotate_bt_volume:
			
			if (mCurEditgDevice != null && mHandler != null) {
				propCmd = new  PropertySettingCmd(mCurEditgDevice, 3, LittleEndianUtils.ubyteToBytes(value));
				Message.obtain(mHandler, 43, propCmd).sendToTarget();
			}
			break;

		case R.id.rotate_bt_bass:
		case R.id.rotate_bt_treble:
			if (mCurEditgDevice != null && mHandler != null) {
				propCmd = new  PropertySettingCmd(mCurEditgDevice, 9, getAllEqProgressValues(curEqKey));
				Message.obtain(mHandler, 43, propCmd).sendToTarget();
			}
			break;
		}
	}

	@Override
	public void onValueChanged(EqProgressBar seekbar, int currentValue) {
		HbmsService hbmsService = DeviceManager.getHbmshService();
		Handler mHandler = hbmsService != null ? hbmsService.getHbmsServiceTaskHandler() : null;
		final PropertySettingCmd propCmd;
		if (mCurEditgDevice != null && mHandler != null) {
			propCmd = new  PropertySettingCmd(mCurEditgDevice, 9, getAllEqProgressValues(0));
			Message.obtain(mHandler, 43, propCmd).sendToTarget();
		}
	}
	
	/**
	 * Builds the 13-byte EQ property as tp, treble and bass followed by ten one-byte band slots.
	 * Slots 4, 8 and 11 take bars 13, 12 and 11 instead of bars 2, 6 and 9. Slots 3, 5 to 7, 9, 10
	 * and 12 take bars 1, 3 to 5, 7, 8 and 10.
	 */
	private byte[] getAllEqProgressValues(int tp) {
		byte [] ret = new byte[13];
		LittleEndianUtils.ubyteToBytes(tp, ret, 0);
		LittleEndianUtils.ubyteToBytes(trebleBt.getCurrentValue(), ret, 1);
		LittleEndianUtils.ubyteToBytes(bassBt.getCurrentValue(), ret, 2);
		LittleEndianUtils.ubyteToBytes(eqProgressBar1.getCurrentProgressValue(), ret, 3);

		LittleEndianUtils.ubyteToBytes(eqProgressBar13.getCurrentProgressValue(), ret, 4);

		
		LittleEndianUtils.ubyteToBytes(eqProgressBar3.getCurrentProgressValue(), ret, 5);
		LittleEndianUtils.ubyteToBytes(eqProgressBar4.getCurrentProgressValue(), ret, 6);
		LittleEndianUtils.ubyteToBytes(eqProgressBar5.getCurrentProgressValue(), ret, 7);

		
		LittleEndianUtils.ubyteToBytes(eqProgressBar12.getCurrentProgressValue(), ret, 8);
		
		LittleEndianUtils.ubyteToBytes(eqProgressBar7.getCurrentProgressValue(), ret, 9);
		LittleEndianUtils.ubyteToBytes(eqProgressBar8.getCurrentProgressValue(), ret, 10);
		
		LittleEndianUtils.ubyteToBytes(eqProgressBar11.getCurrentProgressValue(), ret, 11);
		
		LittleEndianUtils.ubyteToBytes(eqProgressBar10.getCurrentProgressValue(), ret, 12);
		
		return ret;
	}
	
	/**
	 * In group mode a null device shows a toast and returns null; otherwise the status comes from
	 * the group map by curGroupID. Outside group mode only a player device is looked up, and
	 * anything else returns null.
	 */
	private PlayingStatus getCurrenPlayingStatus() {
		
		PlayingStatus status = null;
		if (isGroupPlaying) {
			if (mCurEditgDevice == null) {
				Toast.makeText(SettingsEqEdit.this, "No coordinators",
						Toast.LENGTH_SHORT).show();
				return null;
			}


			status = DeviceManager.curGroupPlayingStatusMap.get(DeviceManager.curGroupID);
		}  else {
			if (mCurEditgDevice != null && mCurEditgDevice.isPlayerDevice()) {
				status = DeviceManager.curPlayingStatusMap.get(mCurEditgDevice);
			}
		}
		return status;
	}
	
	@Override
	public void onBackPressed() {
		finishThis();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
