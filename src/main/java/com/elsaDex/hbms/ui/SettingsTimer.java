/*
 * Shows the timers reported by the players and lets the user open, add or clear them. onResume
 * registers mHandler with the application and the service, rebuilds the list from the shared
 * DeviceManager.mAllTimerContainer, and sends one what-23 message per player to the service task
 * handler. Service messages arrive at mHandler: what 24 rebuilds the list, and what 28 carries an
 * EditResCmd whose outcome is shown as a toast. Timers that differ only by timer id are merged
 * into one multi-mode HbmsTimer before display. Edit mode lives in three places (the edit button's
 * tag "n"/"y", isEditMode and the adapter's edit mode), and every path that toggles it updates all
 * three together.
 */
package com.elsaDex.hbms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.utils.EditResCmd;
import com.elsaDex.hbms.protocol.utils.TimerMisc;
import com.elsaDex.hbms.ui.adapter.TimerAdapter;
import com.elsaDex.hbms.ui.utils.HbmsTimer;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Misc;

import java.util.ArrayList;
import java.util.Vector;

public class SettingsTimer extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	 
	 private final String TAG = "SettingsTimer";
         private TextView mTimerCounterView;
         private TimerAdapter adapter = null;
         private Button timerEditBt;
         private ArrayList<HbmsTimer> timers = new ArrayList<HbmsTimer>();
         private View mTimerBottomView = null;
         private boolean isTimerSearchDispatch = false;
         /**
          * When true, list taps are ignored. It must match the edit button's tag: "y" goes with
          * true and "n" with false.
          */
         private boolean isEditMode = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
                // Set before super.onCreate, so the base class's onCreate already sees this
                // activity and its handler.
                mActivity = this;
                mActivityHandler = mHandler;
		super.onCreate(savedInstanceState);
		 // Must come before setContentView, because Android rejects window features requested
		 // after content is set.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_timer);
        // Has to run before onResume, because initViewData there uses the adapter and counter view
        // created here.
        initView();
	}
	
        @Override
        protected void onStart() {
            super.onStart();
            Misc.v("life", "SettingsTimer  onStart()");
        }

        @Override
        protected void onResume() {
            super.onResume();
            Misc.v("life", "SettingsTimer   onResume()");
            ((HbmsApplication) getApplication()).set_activity_handler(mHandler);
            HbmsService hbmsService = DeviceManager.getHbmshService();
            if (hbmsService != null) {
                hbmsService.set_activity_handler(mHandler);
            }
            // Builds the list from whatever the shared container holds now. On a first start it is
            // empty, because initView cleared it.
            initViewData();
            Handler hl = null;
            if (hbmsService != null) {
                hl = hbmsService.getHbmsServiceTaskHandler();
            }
            ArrayList<Device> allPlayer = DeviceManager.getAllPlayerDevice(false);
            // No requests go out if the service or its task handler is missing. The list then
            // keeps only what the container already held.
            if (hl != null) {
                // ask every player for its timers
                for (int i = 0; i < allPlayer.size(); i++) {
                    Device player = allPlayer.get(i);
                    // Sends one what-23 message per player, with arg1 0, arg2 255 and the player
                    // as obj.
                    Message.obtain(hl, 23, 0, 255, player).sendToTarget();
                }
            }
            isTimerSearchDispatch = true;
        }

        @Override
        protected void onPause() {
            super.onPause();

            Misc.v("life", "SettingsTimer   onPause()");
        }

        @Override
        protected void onStop() {
            super.onStop();

            Misc.v("life", "SettingsTimer   onStop()");
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            mActivityHandler = null;
            Misc.v("life", "SettingsTimer   onDestroy()");
        }

        /**
         * Finds the views and wires up the timer list and the buttons.
         */
        private void initView()
        {
                mTimerCounterView = (TextView)findViewById(R.id.settings_timer_tv_timer_count);
                ListView timerListView = (ListView) findViewById(R.id.settings_room_timer_list);

                // The adapter starts on the `timers` field, but initViewData later gives it a
                // separate grouped list.
                adapter = new TimerAdapter(this, timers, R.layout.settings_timer_list_items,
                        R.id.settings_timer_list_item_timer_when_what,
                        R.id.settings_timer_list_item_timer_repeate,
                        R.id.settings_timer_list_item_chk_box);
                adapter.setHandler(mHandler);
                timerListView.setAdapter(adapter);
                timerListView.setOnItemClickListener(this);

                mTimerBottomView = findViewById(R.id.settings_timer_bottom);
                ImageView back = (ImageView)findViewById(R.id.settings_timer_setting_back);

                back.setOnClickListener(this);
                timerEditBt = (Button) findViewById(R.id.settings_timer_bt_edit);
                timerEditBt.setOnClickListener(this);
                // The tag is the switch that onKeyDown and onClick read. "n" means not editing,
                // and the next press enters edit mode.
                timerEditBt.setTag("n");
                isEditMode = false;
                Button timerAddBt = (Button) findViewById(R.id.timer_edit_img_add);
                timerAddBt.setOnClickListener(this);
                Button timerEmpty = (Button) findViewById(R.id.timer_edit_img_empty);
                timerEmpty.setOnClickListener(this);
                // Empties the shared static container, so the first list comes only from the
                // timers the players send after the onResume requests.
                DeviceManager.mAllTimerContainer.clear();

        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean isDealEvent = true;
        // The Menu key toggles edit mode exactly like the edit button. Any other key goes to the
        // base class, whose return value is passed on.
        if(keyCode==KeyEvent.KEYCODE_MENU){
            if(timerEditBt.getTag().equals("n"))
            {
                //init button ui
                timerEditBt.setBackgroundResource(R.drawable.edit_bt_bg_pressed);
                timerEditBt.setTag("y");
                //show button tool bar
                mTimerBottomView.setVisibility(View.VISIBLE);
                //init timer list ui
                adapter.setEditMode(true);
                isEditMode = true;
            }else{
                //init button ui
                timerEditBt.setBackgroundResource(R.drawable.edit_bt_bg_normal);
                timerEditBt.setTag("n");
                //dismiss button tool bar
                mTimerBottomView.setVisibility(View.GONE);
                //init timer list ui
                adapter.setEditMode(false);
                isEditMode = false;
            }
        }else{
            isDealEvent = super.onKeyDown(keyCode, event);
        }
        return isDealEvent;
    }

        private void initViewData() {
            Vector vector = (Vector)DeviceManager.mAllTimerContainer.clone();
            // The shared `timers` list is emptied and given to the adapter first. The grouped list
            // then replaces it, so `timers` stays empty afterwards.
            timers.clear();
            adapter.setData(timers);
            ArrayList<HbmsTimer> allHbmsTimer = getHbmsTimer();
            adapter.setData(allHbmsTimer);
            // The same grouped list the adapter shows is also passed to
            // DeviceManager.shuffleHbmsAllTimer.
            DeviceManager.shuffleHbmsAllTimer(allHbmsTimer);
            // The count is the number of groups, not raw timers. For example, two entries that
            // differ only by timer id plus one other entry display as 2.
            mTimerCounterView.setText(String.format(getText(R.string.timer_count).toString(),
                    allHbmsTimer.size()));
        }

        // groups timers that are the same except for their timer id into one HbmsTimer
        private ArrayList<HbmsTimer> getHbmsTimer() {
            // Works on a clone, so removing matched entries below leaves the shared container
            // unchanged.
            Vector<TimerMisc> allTimer = (Vector) DeviceManager.mAllTimerContainer.clone();
            ArrayList<HbmsTimer> mHbmsTimer = new ArrayList<HbmsTimer>();
            // Each pass takes the first remaining entry, collects every entry equal to it apart
            // from the timer id, and removes that group. For example, A(id1), A(id2), B(id3) gives
            // [A1, A2] and then [B3], so two HbmsTimers.
            while (!allTimer.isEmpty()) {
                TimerMisc tm = allTimer.get(0);
                ArrayList<TimerMisc> sameTimerMiscInfo = getSameTimerMisc(tm, allTimer);
                if (!sameTimerMiscInfo.isEmpty()) {
                    // The first match seeds the HbmsTimer, with empty strings for the two text
                    // arguments. Every match, including that first one, is then added in multi
                    // mode.
                    HbmsTimer hbTimer = new HbmsTimer(sameTimerMiscInfo.get(0), "", "", this);
                    hbTimer.addTimerMiscInMultiMode(sameTimerMiscInfo);
                    hbTimer.setMultibleMode(true);
                    mHbmsTimer.add(hbTimer);
                }
                // removeAll drops every element equal to a matched one, so duplicates leave in the
                // same pass.
                allTimer.removeAll(sameTimerMiscInfo);
                if (allTimer.size() == 0) {
                    break;
                }
            }
            return mHbmsTimer;
        }

        /**
         * Returns null only when both arguments are null. Otherwise it returns the entries of
         * allTimerMisc, in vector order, for which isSameTimerExeptiionTimerID(timerMisc) is true,
         * possibly none.
         */
        private ArrayList<TimerMisc> getSameTimerMisc(TimerMisc timerMisc, Vector<TimerMisc> allTimerMisc) {
            ArrayList<TimerMisc> sameTimerMisc = null;
            if (timerMisc == null && allTimerMisc == null) {
                return sameTimerMisc;
            }
            sameTimerMisc = new ArrayList();
            for (TimerMisc timerInfo : allTimerMisc) {
                if (timerInfo.isSameTimerExeptiionTimerID(timerMisc)) {
                    sameTimerMisc.add(timerInfo);
                }
            }

            return sameTimerMisc;
        }

        @Override
        public void onItemClick(AdapterView<?> av, View view, int position, long id) {
            // In edit mode taps do nothing. Otherwise position indexes the grouped list the
            // adapter shows, and is passed as timer_index with timer_edit true.
            if (isEditMode == false)
            {
                Intent intent = new Intent(this, SettingsTimerAdd.class);
                intent.putExtra("timer_index", position);
                intent.putExtra("timer_edit", true);
                startActivity(intent);
            }
        }
        
        private Handler mHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                        switch (msg.what) {
                        // what 28 is an edit result from the service. A null obj is ignored.
                        case 28:
                            if (msg.obj != null) {
                                EditResCmd editRes = (EditResCmd) msg.obj;
                                int status = editRes.getStatus();
                                int opCode = editRes.getOpCode();
                                int timerID = editRes.getEditedObjId();
                                Device player = editRes.getLoaderDev();
                                switch (opCode)
                                {
                                // delete results
                                case 0x01:
                                // For opcodes 1 and 2, status 0 shows success and removes the
                                // timer locally with DeleteTimerByID(player, timerID, 0). Status 1
                                // shows failure, and any other status is silent.
                                case 0x02:
                                    if (status == 0)
                                    {
                                        Toast.makeText(SettingsTimer.this, R.string.timer_edit_del_success, Toast.LENGTH_SHORT).show();
                                        DeviceManager.DeleteTimerByID(player, timerID, 0);
                                    }else if (0x01 == status)
                                    {
                                        Toast.makeText(SettingsTimer.this, R.string.timer_edit_del_fail, Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                // Opcode 4 only reports success or failure and changes no local
                                // data. Opcodes not listed are ignored.
                                case 0x04:
                                    if (status == 0)
                                    {
                                        Toast.makeText(SettingsTimer.this, R.string.timer_edit_cmd_success, Toast.LENGTH_SHORT).show();
                                    }else if (0x01 == status)
                                    {
                                        Toast.makeText(SettingsTimer.this, R.string.timer_edit_cmd_fail, Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                }
                            }
                                break;
                        // what 24 rebuilds and regroups the list from the shared container.
                        case 24:
                            initViewData();
                            break;
                        default:
                                break;
                        }

                }
        };
      
        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
            case R.id.settings_timer_setting_back:
                finish();
                break;
            case R.id.settings_timer_bt_edit:
                Object obj = v.getTag();

                // A view without a tag is ignored, so the three edit-mode states are left as they
                // are.
                if (obj == null)
                    return;
                if (obj.equals("n"))
                {
                    //init button ui
                    v.setBackgroundResource(R.drawable.edit_bt_bg_pressed);
                    v.setTag("y");
                    //show button tool bar
                    mTimerBottomView.setVisibility(View.VISIBLE);
                    //init timer list ui
                    adapter.setEditMode(true);
                    isEditMode = true;
                }else
                {
                    //init button ui
                    v.setBackgroundResource(R.drawable.edit_bt_bg_normal);
                    v.setTag("n");
                    //dismiss button tool bar
                    mTimerBottomView.setVisibility(View.GONE);
                    //init timer list ui
                    adapter.setEditMode(false);
                    isEditMode = false;
                }
                break;
            case R.id.timer_edit_img_add:
                // Clears the shared music list before opening the add screen. timer_index -1 with
                // timer_edit false marks a new timer, and edit mode is then left.
                DeviceManager.curTimerMusicList.clear();
                Intent intent = new Intent(this, SettingsTimerAdd.class);
                intent.putExtra("timer_index", -1);
                intent.putExtra("timer_edit", false);
                startActivity(intent);
                //init button ui
                timerEditBt.setBackgroundResource(R.drawable.edit_bt_bg_normal);
                timerEditBt.setTag("n");
                //dismiss button tool bar
                mTimerBottomView.setVisibility(View.GONE);
                //init timer list ui
                adapter.setEditMode(false);
                isEditMode = false;
                break;
            case R.id.timer_edit_img_empty:
                // The adapter deletes every item and edit mode is then left. No list rebuild is
                // triggered here.
                adapter.deleteAllItems();
                //init button ui
                timerEditBt.setBackgroundResource(R.drawable.edit_bt_bg_normal);
                timerEditBt.setTag("n");
                //dismiss button tool bar
                mTimerBottomView.setVisibility(View.GONE);
                //init timer list ui
                adapter.setEditMode(false);
                isEditMode = false;
                break;
            }
        }
}
