/*
 * Lets the user pick one FM frequency from those reported by the selected players and returns it
 * to the caller. The "player_ids" extra is resolved to player devices. On each resume, every
 * selected player's stored FM result is cleared and a what-58 request is sent to the service task
 * handler. When the service posts what 59 to mUiHandler, the list is rebuilt from all players'
 * results, with duplicates merged and the row equal to the "cur_hz" extra checked. OK returns the
 * chosen value and label with RESULT_OK. Volume keys step DeviceManager.curDevice's volume
 * property by 10.
 */
package com.elsaDex.hbms.ui;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.utils.LittleEndianUtils;
import com.elsaDex.hbms.protocol.utils.PropertySettingCmd;
import com.elsaDex.hbms.ui.utils.UiTools;
import com.elsaDex.shark4_hardstone.R;

import java.util.ArrayList;

public class SettingsTimerFmHzList extends ListActivity implements View.OnClickListener {

        private static final float[] hzNum = {76.0f, 76.1f, 76.2f, 76.3f, 76.4f, 76.5f, 76.6f, 76.7f, 76.8f, 76.9f, 80f, 81f, 81.1f, 81.2f, 82.7f, 102f};
        private ArrayAdapter<String> mArrayAdapter;
        /**
         * Parallel to hzNumStr: index i of one is the value and index i of the other its label.
         * Both are cleared and refilled together, and OK relies on the pairing.
         */
        private ArrayList<Float> mAllHzNum = new ArrayList<Float>();
        private ArrayList<String> hzNumStr = new ArrayList<String>();
        private ArrayList<Device> selectedPlayers = new ArrayList<Device>();
        private HbmsService mHbmsService;
        private Handler mHbmsServiceHandler;
        private Device curDevice;
        /**
         * Compared with Float.equals against the computed hz / 100f values, so only an exact float
         * match pre-checks a row.
         */
        private float mCurSelectHzNumber = 0;
        @Override
        protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.settings_timer_fm);
            ListView listView = getListView();
            listView.setItemsCanFocus(false);
            // Single-choice mode lets getCheckedItemPosition in onClick return the one row the
            // user picked.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setSelected(true);
            initView();
            Intent intent = getIntent();
            String[] player_ids = intent.getStringArrayExtra("player_ids");
            if (player_ids != null && player_ids.length != 0) {
                for (int i = 0; i < player_ids.length; i++) {
                    // Each id is looked up as a Player device, and the order of the extra is kept.
                    Device player = DeviceManager.getDeviceByID(player_ids[i], DeviceType.Player);
                    selectedPlayers.add(player);
                }
            }
            curDevice = DeviceManager.curDevice;
            mCurSelectHzNumber = intent.getFloatExtra("cur_hz", 0.0f);
            // The adapter is backed by hzNumStr itself, so refills show up after
            // notifyDataSetChanged.
            mArrayAdapter  = new ArrayAdapter<String>(this,R.layout.single_choice_list_item,hzNumStr);
            setListAdapter(mArrayAdapter);
            initListViewData();
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        @Override
        protected void onResume() {
            super.onResume();
            mHbmsService = DeviceManager.getHbmshService();
            if (mHbmsService != null) {
                // Cached for sendFmCmd. If the service is absent it stays null, and no requests
                // are sent.
                mHbmsServiceHandler = mHbmsService.getHbmsServiceTaskHandler();
                mHbmsService.set_activity_handler(mUiHandler);
            }
            // clear old results and ask each selected player for its FM frequencies
            for (int i = 0; i < selectedPlayers.size(); i++) {
                Device player = selectedPlayers.get(i);
                // Dropping the old result means initListViewData skips this player until its new
                // reply arrives.
                player.setPlayerFmHzResult(null);
                // Asks for the frequency list with action 0 and mode 0.
                sendFmCmd(0, 0, player);
            }
        }

        @Override
        protected void onStart() {
            super.onStart();
        }

        @Override
        protected void onStop() {
            super.onStop();
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
        }

        private Handler mUiHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Sent by the service; the list is rebuilt from every player's current result.
                    case 59: {
                        initListViewData();
                    }
                    break;
                }
            }
        };

        private void initListViewData() {
            mAllHzNum.clear();
            hzNumStr.clear();
            for (int i = 0; i < selectedPlayers.size(); i++) {
                ArrayList<Integer> fmHzNums = selectedPlayers.get(i).getPlayerFmHzResult();
                if (fmHzNums != null) {
                    for (Integer hz : selectedPlayers.get(i).getPlayerFmHzResult()) {
                        // Results are integers in hundredths, so 10210 becomes 102.1. contains
                        // uses Float.equals, so a frequency reported by several players appears
                        // once.
                        float hzNumber = hz / 100f;
                        if (!mAllHzNum.contains(hzNumber)) {
                            mAllHzNum.add(hzNumber);
                        }
                    }
                }
            }
            for (int i = 0; i < mAllHzNum.size(); i++) {
                // For example, 102.1 is labelled "FM  102.1 MHZ".
                hzNumStr.add("FM" + "  " +String.valueOf(mAllHzNum.get(i)) + " MHZ");
            }
            // If "cur_hz" was missing (default 0.0) or is not in the list, no row is checked here.
            int index = mAllHzNum.indexOf(mCurSelectHzNumber);
            if (index > -1) {
                getListView().setItemChecked(index, true);
            }
            mArrayAdapter.notifyDataSetChanged();
        }

        private void initView() {
            View listOk = findViewById(R.id.timer_fm_list_bt_ok);
            listOk.setOnClickListener(this);
            View listCancel = findViewById(R.id.timer_fm_list_bt_cancel);
            listCancel.setOnClickListener(this);
            View backView = findViewById(R.id.settings_timer_fm_title_back);
            backView.setOnClickListener(this);
        }

        private void sendFmCmd(int action, int mode, Device dev) {
            if (mHbmsServiceHandler != null && dev != null) {
                Message.obtain(
                        mHbmsServiceHandler,
                        58,
                        action,
                        mode,
                        dev).sendToTarget();
            }
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.timer_fm_list_bt_ok:
                    // With no frequencies the screen closes without setResult, so the caller
                    // receives RESULT_CANCELED.
                    if (mAllHzNum.size() <= 0) {
						//no fm,show toast
						UiTools.ShowToast(this, R.string.timer_no_fm_select);
						finish();
						return;
					}
                    int checkedPosition = getListView().getCheckedItemPosition();
                    // If no row is checked, or the checked index is past the list, the first
                    // frequency is returned.
                    if (checkedPosition < 0 || checkedPosition >= mAllHzNum.size()) {
                        checkedPosition = 0;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("hz_number", mAllHzNum.get(checkedPosition));
                    intent.putExtra("hz_number_str", hzNumStr.get(checkedPosition));
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;
                case R.id.timer_fm_list_bt_cancel:
                    finish();
                    break;
                case R.id.settings_timer_fm_title_back:
                    finish();
                    break;
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean isDealEvent = true;
            Device curDevice = DeviceManager.curDevice;
            HbmsService hbmsService = DeviceManager.getHbmshService();
            Handler hbmsHandler = null;

            if (hbmsService != null) {
                hbmsHandler = hbmsService.getHbmsServiceTaskHandler();
            }

            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) { //volume up
                if (curDevice != null && hbmsHandler != null) {
                    byte[] propBuffer = new byte[1];
                    // Property key 3 is read as the volume, using only its first byte. Raising it
                    // by 10 is clamped at 100, so 95 becomes 100.
                    byte[] volumeBuffer = curDevice.getPropBykey(3);
                    int curV = (int) volumeBuffer[0];
                    curV += 10;
                    if (curV > 100) {
                        curV = 100;
                    }
                    LittleEndianUtils.ubyteToBytes(curV, propBuffer, 0);
                    PropertySettingCmd propCmd = new PropertySettingCmd(curDevice, 3, propBuffer);
                    // Sent as what 43, with the device type's ordinal as arg1, -100 as arg2 and
                    // the command as obj.
                    Message.obtain(hbmsHandler, 43, curDevice.getDeviceType().ordinal(), -100, propCmd).sendToTarget();
                }
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (curDevice != null && hbmsHandler != null) {
                    byte[] propBuffer = new byte[1];
                    byte[] volumeBuffer = curDevice.getPropBykey(3);
                    int curV = (int) volumeBuffer[0];
                    // Lowering by 10 is clamped at 0, so 5 becomes 0.
                    curV -= 10;
                    if (curV < 0) {
                        curV = 0;
                    }
                    LittleEndianUtils.ubyteToBytes(curV, propBuffer, 0);
                    PropertySettingCmd propCmd = new PropertySettingCmd(curDevice, 3, propBuffer);
                    Message.obtain(hbmsHandler, 43, curDevice.getDeviceType().ordinal(), -100, propCmd).sendToTarget();
                }
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                super.onBackPressed();
            } else {
                // Keys other than volume and Back are reported as unhandled without calling the
                // base class.
                isDealEvent = false;
            }
            return isDealEvent;
        }
}
