/*
 * Drives the main screen of a player-control app: it lists every player device known to
 * DeviceManager, either as one row per player or grouped into room views built from equal room
 * names, and turns taps, hardware keys and shakes into command messages posted to the service task
 * handler. State comes in through DevMngHandler, which the activity registers with the application
 * and the service; its messages report service start-up, found players, status, name, lock and
 * Wi-Fi changes, and a periodic discovery tick that drops players whose lose count passes three.
 * mDevs and mDevicesViewsMap are kept together: each path that removes or clears a player in one
 * does the same in the other, while initPlayerRoomView rebuilds the room layer from scratch.
 * Commands depend on mHbmsServiceHandler, which handler message 1 stores, and most send paths
 * check it for null first. A Wi-Fi picker dialog and a pop-up menu with a shared volume seek bar
 * complete the screen.
 */
package com.elsaDex.hbms.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.belvero.datas.SourceService;
import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.Config;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.HbmsProtocolService;
import com.elsaDex.hbms.protocol.datapersist.DatabaseTools;
import com.elsaDex.hbms.protocol.utils.GroupCreateCmd;
import com.elsaDex.hbms.protocol.utils.GroupMisc;
import com.elsaDex.hbms.protocol.utils.LittleEndianUtils;
import com.elsaDex.hbms.protocol.utils.PlayingControlCmd;
import com.elsaDex.hbms.protocol.utils.PlayingMode;
import com.elsaDex.hbms.protocol.utils.PropertyInqCmd;
import com.elsaDex.hbms.protocol.utils.PropertySettingCmd;
import com.elsaDex.hbms.protocol.utils.SongQueueItem;
import com.elsaDex.hbms.ui.adapter.PlayersAdapter;
import com.elsaDex.hbms.ui.anim.Rotate3dAnimation;
import com.elsaDex.hbms.ui.utils.PlayingStatus;
import com.elsaDex.hbms.ui.utils.ShakeListener;
import com.elsaDex.hbms.ui.utils.Song;
import com.elsaDex.hbms.ui.utils.UiTools;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Misc;
import com.elsaDex.utils.Tools;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Main shark device manager activity.
 * Business: 
 *          all device full state view operation. 
 *          outer startup or peek app screen . 
 *          
 *          one-shot delay message dispatch happen here...
 */
@SuppressLint("ResourceAsColor")
public class MainActivity extends BaseActivity 
                          implements View.OnClickListener, 
                                        View.OnLongClickListener,
                                        ShakeListener.OnShakeListener {
    private final String TAG            = "MainActivity";
    
    /**
     * Message code handled only by DevMngHandler, which shows msg.obj in a short toast prefixed
     * with "count = ".
     */
    private final int    MSG_DEBUG_TOAST = 12345;
    
    /**
     * Public code for the periodic discovery tick; DevMngHandler uses it to reconcile mDevs with
     * DeviceManager's current players and to age out players that stop appearing.
     */
    public static final int MSG_DEVICE_DEAMON_LOOP_HAPPEN = 1001;
    
    /**
     * When true, the discovery tick gives a row only to players whose room name contains the
     * room-name string it compares against, and handler message 3 adds no rows at all; when false,
     * every found player gets a row.
     */
    private  boolean  supportCarClass = false;
    /**
     * Room-name strings for the car-class filter; only the one compared in the discovery tick is
     * read, case-insensitively, and only while supportCarClass is true.
     */
    private final String bmwDeviceRoomName = "bmw";
	private final String lexusDeviceRoomName = "lexus";
	private final String porscheDeviceRoomName = "porsche";
	private final String acuraDeviceRoomName = "acura";
	private final String audiDeviceRoomName = "audi";
	private final String benzDeviceRoomName = "benz";
	private final String cadillacDeviceRoomName = "cadillac";
	private final String jaguarDeviceRoomName = "jaguar";
	private final String landroverDeviceRoomName = "landrover";
	private final String infinitiDeviceRoomName = "infiniti";
    // only visual for UI.
    private boolean     isVisual                  = true;
    
    // hbms service handle.
    private Handler   mHbmsServiceHandler    = null;
    
    // hbms service object.
    private HbmsService mHbmsService;
    
    // hbms application object. 
    private HbmsApplication  mHbmsApp          = null;
    
    // all device object. 
    private ArrayList<Device> mDevs            = new ArrayList<Device>();
    
    /**
     * Row view per player, filled by addPlayerDeviceView; keyed by the Device object, so every
     * lookup depends on Device's equals and hashCode.
     */
    private HashMap<Device,View>  mDevicesViewsMap = new HashMap<Device,View>();
    
    /**
     * room view of every player.
     */
    private HashMap<Device,View>  mDevicesRoomViewsMap = new HashMap<Device,View>();
    
    // group dev list . 
    private SparseArray<View>  mGroupDeviceViewMap= new SparseArray<View>();
    /**
     * Mirrors the keys of mGroupDeviceViewMap in creation order; the view-mode switch, the sort
     * and the room rebuild all loop over this list to reach every room view.
     */
    private ArrayList<Integer>  mAllGpId       = new ArrayList<Integer>();
    
    /**
     * only one adapter.
     */
    private List<Map<String,Object>> mWifiAdapterData  = new ArrayList<Map<String,Object>>(); 
    
    // true while single players are shown, false while rooms are shown.
    private boolean playerViewMode = true;
    
    /**
     * Created with the activity object, so it is bound to the main thread's looper; onCreate and
     * onResume hand it to the application and the service, and onDestroy sets this field to null.
     */
    public DevMngHandler mUiHandler = new DevMngHandler();
    
    /**
     * Created in onCreate with this activity as the callback; resumed in onResume and paused in
     * onPause so shake detection follows the foreground lifecycle.
     */
    private ShakeListener mShakeListener;
    
    /**
     *  for count info
     */
    private TextView  mSpCountView           = null;
    /**
     * Both count views are looked up again on each sysncPlayerCountView call; doPlayerGroupSwitch
     * writes to them, so that call must have run first, which initView ensures.
     */
    private TextView  mGpCountView           = null;
    
    /**
     *  for device container operation.
     */
    private LinearLayout  mDeviceContainerView = null;
    
    // for no device found .
    private View          mNoDeviceFoundTipView= null;
    
    /**
     * main view bottom menu operatiion item .
     */
    private View         mViewHelpBt         = null;
    
    private View         mViewSettingBt      = null;
    /**
     * Tagged with the Pause action in initView; the stop-all branch of onClick does not read the
     * tag and always sends Pause to each player not locked by another client.
     */
    private Button         mViewStopAllBt    = null;
    
    
    /**
     * main top bar music source mng btn object.
     */
    private View          mMainTitleSSourceBt   = null;
    
    /**
     * mPlayersAdapter backs the create and edit room dialog and starts with mDevs as its data;
     * mAllGroupDeviceAdapter starts with null data and receives placeholder room devices in
     * initGroupSelectDlg.
     */
    private PlayersAdapter          mPlayersAdapter = null;
    private PlayersAdapter       mAllGroupDeviceAdapter = null;
    
    
    /**
     * Target of the periodic volume resend; onStartTrackingTouch sets it to the last listed player
     * not locked by another client and leaves it unchanged when there is none.
     */
    Device volumePlayer;
    /**
     * Latest seek bar position, written by onProgressChanged and read by volumeRunnable on each
     * 200 ms pass.
     */
    int volumeProgress;

	/**
	 * popWindow holds the menu and fadepopWindow a full-screen backdrop; both are created together
	 * on the first doShowPopWindow call and shown or dismissed as a pair.
	 */
	private PopupWindow popWindow = null;
	private  PopupWindow fadepopWindow = null;

	private int curScreenSize = 0;
	
	private boolean isMenuShown = false;
	
	/**
	 * Assigned when the pop-up menu is first built, so it is null until doShowPopWindow has run
	 * once; the mute and increase buttons also move it.
	 */
	private SeekBar volumeProgessbar;
	private View muteView;
	private View volumeIncView;
	
	/**
	 * Guards volumeRunnable so a second touch start does not post it twice; onStopTrackingTouch
	 * clears it after removing the callbacks.
	 */
	boolean isNeedStartVolumeRunnable ;
	
	private Button  mOpenWifiBtn;
	private Button  mSwitchWifiBtn;
	
	private TextView mWifiDisable;
	
	/**
	 * List and adapter of the most recently opened Wi-Fi picker; handler messages 69 and 70
	 * refresh that list in place through mWifiAdapterData.
	 */
	private ListView mWifiLv;
	private SimpleAdapter mWifiLvAdapter;
	
	/**
	 * Configured networks as read by the last getWifiInfoData call; the item click and
	 * connectNetwork search it for an existing network id.
	 */
	private List<WifiConfiguration> wifiConfiguration;
	
	/**
	 * Fetched lazily in onResume, which runs before any other Wi-Fi code in this class reads it.
	 */
	private WifiManager mWifiManager;
	private WifiInfo  mWifiInfo;
	private ConnectivityManager mConnectivityManager;
	private NetworkInfo mNetworkInfo;
	
	private Dialog dlgLink;
	/**
	 * Toggles the application-wide orientation lock flag; its text turns red while locked and
	 * returns to the normal font color when unlocked.
	 */
	private Button orientationLockBtn;
	/**
	 * Registers the UI handler, starts SourceService with a Login action, records ServiceStart in
	 * prefs, starts the application service, stores screen metrics in UiTools and builds both
	 * adapters before initView. No player views are created here; rows come later from onResume
	 * and from handler messages.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    Misc.v("lifetime", "MainActivity: onCreate()  method call." );
	    mActivity = this;
	    mActivityHandler  = mUiHandler;
	    mShakeListener = new ShakeListener(this);
	    mShakeListener.setOnShakeListener(this);
	    super.onCreate(savedInstanceState);
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		((HbmsApplication)getApplication()).set_activity_handler(mUiHandler);
		// On a first create mHbmsService is still null here, since it is only read from
		// DeviceManager further down; onResume repeats this registration once it may be set.
		if(mHbmsService!=null){
		  mHbmsService.set_activity_handler(mUiHandler);
		}
		this.setContentView(R.layout.main);
		 // The ServiceStart flag in the msv_miscinfo prefs is set to true each time the activity
		 // is created; commit writes it synchronously.
		 SharedPreferences shared_prefs =
		         getSharedPreferences("msv_miscinfo",Context.MODE_PRIVATE);
		// SourceService receives Action=Login in its extras; onBackPressed stops the same service
		// class.
		Intent service = new Intent(MainActivity.this,SourceService.class);
		Bundle bundle = new Bundle();
		bundle.putString("Action", "Login");
		service.putExtras(bundle);
		startService(service);
		SharedPreferences.Editor shared_edit = shared_prefs.edit();
    	shared_edit.putBoolean("ServiceStart", true);
    	shared_edit.commit();

		curScreenSize = getResources().getInteger(R.integer.screen_size);
		mHbmsApp = (HbmsApplication)getApplication();
      
        // Logs each device DeviceManager already holds, before the application service is started
        // below.
        for(Device device : DeviceManager.mDeviceContainer){
            Misc.v("MainActivity", device.toString());
        }
		
		// Builds the cache path under external storage and then replaces each forward slash with
		// two backslash characters; the result goes into a static Config field shared with other
		// classes.
		Config.SONG_FILE_CACHE_DIR = (Environment.getExternalStorageDirectory() + "/hbms/cache/").replace("/", "\\\\");
		((HbmsApplication)getApplication()).shStart_service(this);
		// Read right after shStart_service; if the service does not exist yet this stays null, and
		// handler message 1 reads it again once start-up completes.
		mHbmsService = DeviceManager.getHbmshService(); 
		
		// Screen height, width and dpi are copied into static UiTools fields; the log line below
		// only reports them.
		DisplayMetrics  dis = getResources().getDisplayMetrics();
		UiTools.SCREEN_HEIGHT = dis.heightPixels;
        UiTools.SCREEN_WIDTH = dis.widthPixels;
        UiTools.SCREEN_DENSITY = dis.densityDpi;
		Misc.i(TAG, "DisplayMetrics:"
                 + "density="+dis.density
                 + ",densityDpi="+dis.densityDpi
                 + ",heightPixels="+dis.heightPixels
                 + ",widthPixels="+dis.widthPixels
                 +",xdpi="+dis.xdpi
                 +",ydpi"+dis.ydpi
                 +"scaledDensity="+dis.scaledDensity);
		
		// The player adapter is given mDevs as its initial data and the list-item layout ids for
		// name, room and check box; initGroupEditDlg later replaces its data with setData.
		mPlayersAdapter = new PlayersAdapter(
                this,
                mDevs,
                R.layout.player_group_mng_dlg_list_item,
                R.id.player_group_mng_dlg_list_item_tv_player_name,
                R.id.player_group_mng_dlg_list_item_tv_room_name,
                R.id.player_group_mng_dlg_list_item_ckbox);
		mAllGroupDeviceAdapter = new PlayersAdapter(
                this,
                null,
                R.layout.player_group_mng_dlg_list_item,
                R.id.player_group_mng_dlg_list_item_tv_player_name,
                R.id.player_group_mng_dlg_list_item_tv_room_name,
                R.id.player_group_mng_dlg_list_item_ckbox);
		// initView looks up views from R.layout.main, so it has to follow setContentView.
		initView();
		
	}
	
	private Dialog inputPasswordDlg;
	private CheckBox displayPasswordCB;
	private EditText etInputPassword;
	private Button inputOKBtn;
	private Button inputCancleBtn;
	
	/**
	 * Builds the password dialog once and reuses it; its OK and cancel listeners are installed
	 * later by the Wi-Fi list clicks, which capture the chosen network configuration.
	 */
	private void initInputWifiPasswordDlg(){
		
		inputPasswordDlg = new Dialog(this);
		View inputPasswordView = getLayoutInflater().inflate(R.layout.input_wifi_password_dlg, null);
	    WindowManager.LayoutParams para = new WindowManager.LayoutParams();  
		inputPasswordDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		inputPasswordDlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent); 
		inputPasswordDlg.addContentView(inputPasswordView,para);
		inputOKBtn = (Button)inputPasswordDlg.findViewById(R.id.input_ok_btn);
		displayPasswordCB =(CheckBox)inputPasswordDlg.findViewById(R.id.display_password_checkbox);
		etInputPassword = (EditText)inputPasswordDlg.findViewById(R.id.edit_text_input_password);
		inputCancleBtn = (Button)inputPasswordDlg.findViewById(R.id.input_cancal_btn);
		// Checking the box switches the field to TYPE_NULL so the text is shown plainly;
		// unchecking restores a password text variation. In both cases the caret is put back at
		// the end of the text.
		displayPasswordCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					etInputPassword.setInputType(InputType.TYPE_NULL);
					Editable select = etInputPassword.getText();
					Selection.setSelection(select,select.length());
				}else{
					etInputPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					Editable select = etInputPassword.getText();
					Selection.setSelection(select,select.length());
				}
				
			}
			
		});
	}
	
	/**
	 * Binds the main layout's buttons to this activity's onClick and then refreshes the count
	 * view; the room/player switch and the stop-all button get their tags here.
	 */
	private void initView(){
		
		initInputWifiPasswordDlg();//初始化输入密码的dialog
		
		orientationLockBtn = (Button)findViewById(R.id.orientation_lock_btn);
		orientationLockBtn.setOnClickListener(this);
		mViewStopAllBt = (Button)findViewById(R.id.main_bottom_imgbt_stopall);
		mViewStopAllBt.setTag(PlayingMode.PlayingAction.Pause);
		
		mViewHelpBt = findViewById(R.id.main_bottom_imgvw_pop);
		View handleView = findViewById(R.id.single_group_switch_bt);
		handleView.setEnabled(true);
		handleView.setOnClickListener(this);
		handleView.setTag("py");
		mViewHelpBt.setOnClickListener(this);
		mViewStopAllBt.setOnClickListener(this);
		mMainTitleSSourceBt = findViewById(R.id.main_title_imgvw_audio_source);
		mMainTitleSSourceBt.setOnClickListener(this);
		
		// handle device container object. 
		mDeviceContainerView = (LinearLayout) findViewById(R.id.main_device_container);
		// Cast to TextView but kept in a View field; only its visibility is changed anywhere in
		// this class.
		mNoDeviceFoundTipView= (TextView) findViewById(R.id.tv_no_player_tip);
		mWifiDisable = (TextView)findViewById(R.id.wifi_not_enable);
		mOpenWifiBtn = (Button)findViewById(R.id.open_wifi_btn);
		mSwitchWifiBtn = (Button)findViewById(R.id.switch_wifi_btn);
		mOpenWifiBtn.setOnClickListener(this);
		mSwitchWifiBtn.setOnClickListener(this);
		// Sets mSpCountView and mGpCountView, which doPlayerGroupSwitch writes to without a null
		// check.
		sysncPlayerCountView();
        
	}
	
	/**
	 * Dismisses the menu pair if it is showing, marks the UI as gone in the application through
	 * mUIMissed, and sets mUiHandler to null.
	 */
	@Override
	protected void onDestroy() {
        super.onDestroy();
        Misc.v("lifetime", "MainActivity: onDestroy()  method call." );
        if(popWindow!=null && popWindow.isShowing()){
        	popWindow.dismiss();
        	fadepopWindow.dismiss();
        	if(popWindow.isShowing()){
        		mViewHelpBt.setBackgroundResource(R.drawable.main_bottom_help_bg_pressed);
        	}else{
        		mViewHelpBt.setBackgroundResource(R.drawable.main_bottom_help_bg_normal);
        	}
        	popWindow = null;
        	fadepopWindow = null;
        }
        ((HbmsApplication)this.getApplication()).mUIMissed = true;
        mUiHandler = null;
	}
	
	
	/**
	 * Re-enables Wi-Fi if disabled and may open the Wi-Fi picker, re-registers the UI handler,
	 * syncs the player rows with DeviceManager unless in demo mode, refreshes each row's status,
	 * name and lock, then rebuilds room views and stops RemoteCntService.
	 */
	@Override
	protected void onResume() {
	    super.onResume();
	    Log.v("hbms_ui", "try to get connect wifi_info!!!");
	    if(mWifiManager == null){
	 		mWifiManager =(WifiManager)getSystemService(WIFI_SERVICE);
	 	}
	 if(mWifiManager ==null){
		 Log.v("hbms_ui", "no wifi connect!!!");
	 }else{	
		 
		 // setWifiEnabled returns before Wi-Fi is actually up, so the state check just below can
		 // still see a state other than enabled right after this call.
		 if(mWifiManager.getWifiState()==WifiManager.WIFI_STATE_DISABLED){
			 Log.v("hbms_ui", "wifi is disabled!!!");
	        mWifiManager.setWifiEnabled(true);
	      
         } 
		 // switchWifi(false) opens the picker only when the current SSID equals "0x"; otherwise it
		 // just logs the SSID.
		 if(mWifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLED){
			switchWifi(false);
		  }
	     // An IP address of 0 is taken as not connected; the other branch logs the raw integer
	     // address.
	     if(mWifiManager.getConnectionInfo().getIpAddress()!=0){
	        	 Log.v("hbms_ui", "the wifi name is = " +mWifiManager.getConnectionInfo().getIpAddress());
	     }else{
			 Log.v("hbms_ui", "did not connect any wifi");
		 }
	 }
	    // A menu left open from before the pause is closed on return.
	    if(popWindow!=null && popWindow.isShowing()){
            popWindow.dismiss();
        } 
	    Misc.v("lifetime", "MainActivity: onResume()  method call." );
	    
	    if(DeviceManager.getAllPlayerDevice(false).size()>0){
	    	Log.v("hbms_ui", "mainActivity onResume  ===  player device "+DeviceManager.getAllPlayerDevice(false).get(0).getDeviceId());
	    }else{
	    	Log.v("hbms_ui", "mainActivity onResume no player found");
	    }
	    ((HbmsApplication)getApplication()).set_activity_handler(mUiHandler);
	    if(mHbmsService!=null){
	      mHbmsService.set_activity_handler(mUiHandler);
	    }
	    
	    // In demo mode rows come from handler message 3 with the demo devices, so the
	    // DeviceManager sync and count refresh are skipped.
	    if(!HbmsApplication.demo)
	    {
	      syncPlayers();    
	      sysncPlayerCountView();
	    }
        
	   
	    // update all player name status. 
	    for(int i=0;i<mDevs.size();i++){
	        updatePlayerPlayingStatus(mDevs.get(i));
	        updatePlayerName(mDevs.get(i));
	        updatePlayerLockStatus(mDevs.get(i));
	    }
	    
	    if(mDevs.size()<1){
	        mNoDeviceFoundTipView.setVisibility(View.VISIBLE);
	    }else{
	        mNoDeviceFoundTipView.setVisibility(View.GONE);
	    }
	    
	    ((HbmsApplication)getApplication()).mUIMissed = false;
	    
	    if(mHbmsService!=null){
	      mHbmsService.setUpCmdChannelForLocalMusicServer();
	    }
	    
	    // Rebuilds the room views once more from DeviceManager, which also covers the case where
	    // mDevs is empty and the loop above did nothing.
	    initPlayerRoomView();
	    // RemoteCntService is stopped each time this screen returns to the front.
	    Intent intent = new Intent(MainActivity.this,RemoteCntService.class);
		stopService(intent);
	    mShakeListener.resume();
	}
	
	/**
	 * Keeps isVisual equal to whether the window currently has focus; onStop also clears it.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	 super.onWindowFocusChanged(hasFocus);
	 if(hasWindowFocus()){
	      isVisual=true;
	    }else{
	        isVisual=false;
	    }
	}
	
	/**
	 * Reconciles mDevs and the row views with DeviceManager's players in three steps: clear
	 * everything when none exist, add rows for new players, then remove rows for players no longer
	 * listed. Example: mDevs [A, B] and DeviceManager [B, C] add a row for C and remove A's,
	 * leaving [B, C]. Room views are left to initPlayerRoomView.
	 */
	private void syncPlayers(){
	    ArrayList<Device> allPlayer = DeviceManager.getAllPlayerDevice(false);
	    // first to clean the view. 
        if(allPlayer==null || allPlayer.isEmpty()){
            for(Device dev: mDevs){
                mDeviceContainerView.removeView(mDevicesViewsMap.get(dev));
            }
            mDevicesViewsMap.clear();
            mDevs.clear();
            mNoDeviceFoundTipView.setVisibility(View.VISIBLE);
            
        }
        // add new players.
        for(int i=0;i<allPlayer.size();i++){
            Device player = allPlayer.get(i);
            // contains uses Device.equals, so a player already shown under an equal Device object
            // is not added a second time.
            if(!mDevs.contains(player)){
                mDevs.add(player);
                addPlayerDeviceView(player);
            }
        }
        // remove players that are gone.
        ArrayList<Device> shouldDelDevice = new ArrayList<Device>();
        for(int i=0;i<mDevs.size();i++){
            Device player = mDevs.get(i);
            if(!allPlayer.contains(player)){
                mDeviceContainerView.removeView(mDevicesViewsMap.get(player));
                mDevicesViewsMap.remove(player);
                shouldDelDevice.add(player);
            }
        }
        mDevs.removeAll(shouldDelDevice);
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    Misc.v("lifetime", "MainActivity:onStart()  method call." );
	}
	
	/**
	 * Shake detection pauses with the activity and resumes in onResume.
	 */
	@Override
	protected void onPause() {
	    super.onPause();
	    Misc.v("lifetime", "MainActivity:onPause()  method call." );
	    mShakeListener.pause();
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    Log.v("hbms_ui","MainActivity:onStop()  method call." );
	    isVisual = false;
	}
	

	/**
	 * Single dispatcher for every view that registers this activity as its listener; the view id
	 * picks the branch and, for player and room views, the tag carries the Device or the room id.
	 */
	@Override
	public void onClick(View v){
		switch(v.getId()){
		// Rows, room-list entries and room headers share this branch: an Integer tag means a room
		// header and group play, a Device tag means one player, and any other tag leaves the
		// switch without opening anything.
		case R.id.main_player:
		case R.id.group_device_sngle_player:
		case R.id.audio_devices_group_head:
		    Object obj = v.getTag();
		    Intent intent = null;
		    if(obj!=null && obj instanceof Integer){
		        intent = new Intent(this,PlayingActivity.class);
		        // The header tag is the room index given by initPlayerRoomView, stored as the
		        // current group id after a cast to short; the first coordinator from DeviceManager
		        // then becomes both curDevice and curCoordinator.
		        int gpID = ((Integer)obj).intValue();
		        // update curGroupID .
		        DeviceManager.curGroupID = (short)gpID;
		        ArrayList<Device> cordDevices = DeviceManager.getCoordinatorDevice(false);
		        if(cordDevices!=null && !cordDevices.isEmpty()){
		            DeviceManager.curDevice = cordDevices.get(0);
		            DeviceManager.curCoordinator = cordDevices.get(0);
		        }
		        intent.putExtra("group_play", true);
		    }else if(obj!=null && obj instanceof Device){
		        Device dev = (Device) v.getTag();
		        // A player locked by another client only shows the locked toast; the break leaves
		        // the switch before any page opens.
		        if(dev.isLocked()){
                    if(!dev.isLockedBySelf()){
                        UiTools.ShowToast(this, R.string.locked);
                        break;
                    }
		        }
		        // The live DeviceManager entry is looked up by the tapped device's id; if
		        // DeviceManager no longer knows the id, nothing opens.
		        Device inqDev = DeviceManager.getDeviceByID(dev.getDeviceId(), DeviceType.Player);
		        if(inqDev==null){
		        	break;
		        }
		        String name = inqDev.getDeviceName();
		        // An empty name on the live entry is replaced by the placeholder text; otherwise
		        // the live entry takes the name held by the tapped view's Device.
		        if(TextUtils.isEmpty(name)){
		            inqDev.setDeviceName(getText(R.string.not_inq_palyer_name).toString());
		        }else{
		            inqDev.setDeviceName(dev.getDeviceName());
		        }
		        DeviceManager.curDevice = inqDev;
		        // pick the playing page by the current task mode.
		        switch(inqDev.getCurTaskModeBuffer()[0]){
		        case 0:
	                intent = new Intent(this,PlayingActivity.class);
	                break;
		        case 1:
	                intent = new Intent(this,LineinPlayingActivity.class);
	                break;
		        case 2:
	                intent = new Intent(this,RtVoicePlayingActivity.class);
	                break;
		        case 3:
	                intent = new Intent(this,PlayingActivity.class);
	                break;
		        case 4:
	                intent = new Intent(this,PlayingActivity.class);
	                break;
		        case 5:
                   intent = new Intent(this,FmPlayingActivity.class);
                   break;
                default:
                   break;
		        }
		        // Makes sure a PlayingStatus entry exists for the tapped Device before the playing
		        // page opens, keyed by the tag's Device object.
		        PlayingStatus status = DeviceManager.curPlayingStatusMap.get(dev);
		        if(status==null){
		           status = new PlayingStatus();
		           DeviceManager.curPlayingStatusMap.put(dev, status);
		        }
		        intent.putExtra("group_play", false);
		    }else{
		        break;
		    }
		    startActivity(intent);
			break;
		// Only asks the platform to turn Wi-Fi on; the picker is not opened from here.
		case R.id.open_wifi_btn:
			mWifiManager.setWifiEnabled(true);
			break;
		// The switch button always opens the picker, whatever the current SSID is.
		case R.id.switch_wifi_btn:
			switchWifi(true);
			break;
		// Passes the opposite of the current mode, so each tap toggles between player rows and
		// room views.
		case R.id.single_group_switch_bt:
			doPlayerGroupSwitch(!playerViewMode);
			break;
		// The edit button's tag is the first player of its room, set in addPlayerGroupView.
		case R.id.main_img_bt_dev_gp_edit:
			initGroupEditDlgOri((Device)v.getTag());
			break;
		// doShowPopWindow toggles the menu, so the help button background is chosen from the state
		// after the toggle.
		case R.id.main_bottom_imgvw_pop:
			doShowPopWindow();
			if(popWindow.isShowing()){
				mViewHelpBt.setBackgroundResource(R.drawable.main_bottom_help_bg_pressed);
			}else{
				mViewHelpBt.setBackgroundResource(R.drawable.main_bottom_help_bg_normal);
			}
			break;
		case R.id.main_bottom_imgbt_stopall:
			// Pause goes to every player except those locked by another client; nothing is sent
			// until handler message 1 has stored mHbmsServiceHandler.
			ArrayList<Device> stopPlayers = DeviceManager.getAllPlayerDevice(false);
			if(stopPlayers!=null && mHbmsServiceHandler!=null){
				for(Device stopPlayer: stopPlayers){
					if(stopPlayer.isLocked() && !stopPlayer.isLockedBySelf()){
						continue;
					}
					PlayingControlCmd stopCmd = new PlayingControlCmd(stopPlayer, new PlayingMode(PlayingMode.PlayingAction.Pause));
					Message.obtain(mHbmsServiceHandler, 14,
					               DeviceType.Player.ordinal(),-100,stopCmd).sendToTarget();
				}
			}
			break;
		// The button sits inside a row whose tag is the Device; the button's own tag holds the
		// status it last displayed, which decides the action in music mode.
		case R.id.play_pause_bt:
		    obj = v.getTag();
		    View pv = (View)v.getParent();
		    Object dev = pv.getTag();
		    if(mHbmsServiceHandler!=null && dev!=null){
		        Device player = (Device)dev;
		        if(player.isLocked()){
		            if(!player.isLockedBySelf()){
		                UiTools.ShowToast(this, R.string.locked);
		                break;
		            }
		        }
		        // For task modes 1 to 5 the command is chosen from byte 1 of the buffer, the same
		        // byte updatePlayerPlayingStatus uses to pick the icon: 0 shows the pause icon, 1
		        // and 2 the play icon.
		        byte[] taskModeBuffer = player.getCurTaskModeBuffer();
		        PlayingStatus playingStaus = DeviceManager.curPlayingStatusMap.get(dev);
		        if(taskModeBuffer!=null){
		            switch(taskModeBuffer[0]){
		            case 0:
	                    // Music mode flips the button: idle, pause or wait send Play and show the
	                    // pause icon, playing sends Pause and shows the play icon. The cached
	                    // PlayingStatus is changed before updatePlayerPlayingStatus runs, so the
	                    // redraw uses the new state.
	                    if(obj!=null && obj instanceof PlayingStatus.Status){
	                        PlayingMode mode = null;
	                        switch((PlayingStatus.Status)obj){
	                        case idle:
	                        case pause:
	                        case wait:
	                            mode = new PlayingMode(PlayingMode.PlayingAction.Play);
	                            v.setTag(PlayingStatus.Status.playing);
	                            v.setBackgroundResource(R.drawable.quick_music_cnt_pause);
	                            if(playingStaus!=null){
	                               playingStaus.curPlayingStatus=PlayingStatus.Status.playing;
	                            }
	                            break;
	                        case playing:
	                            mode = new PlayingMode(PlayingMode.PlayingAction.Pause);
	                            v.setTag(PlayingStatus.Status.pause);
	                            v.setBackgroundResource(R.drawable.quick_music_cnt_play);
	                            if(playingStaus!=null){
	                               playingStaus.curPlayingStatus=PlayingStatus.Status.pause;
	                            }
	                            break;
	                        default:
	                            break;
	                        }
	                        PlayingControlCmd cmd = new PlayingControlCmd((Device)dev, mode);
	                        Message.obtain(mHbmsServiceHandler, 14,
	                                       DeviceType.Player.ordinal(),-100,cmd).sendToTarget();
	                        
	                        updatePlayerPlayingStatus(player);
	                    }
	                    break;
		            // Mode 1 sends message 54 with arg1 1 when byte 1 is 0 and with arg1 0 when it
		            // is 1; other byte-1 values and one-byte buffers send nothing.
		            case 1:
		                if(taskModeBuffer.length>=2){
	                        if(taskModeBuffer[1] == 0){
	                            Message.obtain(mHbmsServiceHandler, 54,
	                                      1,0, player).sendToTarget();
	                        }else if(taskModeBuffer[1] == 1){
	                            Message.obtain(mHbmsServiceHandler, 54,
	                                    0,0, player).sendToTarget();
	                        }
	                    }
	                    break;
		            // Mode 2 sends message 53 with arg1 1 only when byte 1 is 0; when it is 1 the
		            // user gets the please_goto_rtpage_start toast instead of a command.
		            case 2:
	                    if(taskModeBuffer.length>=2){
	                        if(taskModeBuffer[1] == 0){
	                            Message.obtain(mHbmsServiceHandler, 53,
	                                    1,-100, player).sendToTarget();
	                        }else if(taskModeBuffer[1] == 1){
	                            UiTools.ShowToast(this, R.string.please_goto_rtpage_start);
	                        }
	                    }
	                    break;
		            // Modes 3 and 4 act only when byte 1 is 0, sending message 54 with arg1 0.
		            case 3:
	                    if(taskModeBuffer.length>=2){
	                        if(taskModeBuffer[1] == 0){
	                            // pause or stop.
	                            Message.obtain(mHbmsServiceHandler, 54,
	                                    0,0, player).sendToTarget();
	                        }
	                    }
	                    break;
		            case 4:
		                if(taskModeBuffer.length>=2){
	                        if(taskModeBuffer[1] == 0){
	                            // pause or stop.
	                            Message.obtain(mHbmsServiceHandler, 54,
	                                    0,0, player).sendToTarget();
	                        }
	                    }
                        break;
		            // FM mode: with byte 1 at 0, message 58 goes out with arg1 2 and, for a 4-byte
		            // buffer, the frequency value from offset 2 is saved on the player; with byte
		            // 1 at 1, message 58 carries arg1 1 and the value saved on an earlier tap as
		            // arg2.
		            case 5:
		                if(taskModeBuffer.length>=2){
	                        if(taskModeBuffer[1] == 0){
	                            Message.obtain(mHbmsServiceHandler, 58,
	                                      2,0, player).sendToTarget();
	                            if(taskModeBuffer.length==4){
	                                int hzNum = LittleEndianUtils.bytesToUshort(taskModeBuffer, 2);
	                                player.setFmModeLastHzNum(hzNum);
	                            }
	                        }else if(taskModeBuffer[1] == 1){ 
	                            int hzNum = player.getFmModeLastHzNum();
	                            if(mHbmsServiceHandler!=null && player!=null){
	                                Message.obtain(mHbmsServiceHandler, 58,
	                                      1,hzNum, player).sendToTarget();
	                            }
	                        }
	                    }
		                break;
		            }
		        }
		       
		    }
		    break;
		// The fold button's tag is the room index; toggling the inner container between GONE and
		// VISIBLE also swaps the fold icon, and a container that is INVISIBLE matches neither
		// branch and stays as it is.
		case R.id.group_folder_cmt:
		    Integer gpId = (Integer)v.getTag();
		    View view = mGroupDeviceViewMap.get(gpId);
		    if(view!=null){
    		    View containerView = view.findViewById(R.id.audio_group_device_container);
    			if(containerView!=null){
    			    if(View.GONE == containerView.getVisibility()){
    			        containerView.setVisibility(View.VISIBLE);
    			        v.setBackgroundResource(R.drawable.unfold);
    			    }else if(containerView.getVisibility()==View.VISIBLE){
    			        containerView.setVisibility(View.GONE);
    			        v.setBackgroundResource(R.drawable.fold);
    			    }
    			}
		    }
			break;
			
		// Menu entries open their screens; the ones flagged NO_HISTORY leave no back-stack entry,
		// so leaving them does not return to them.
		case R.id.main_pop_win_bt_fav:
            Intent favIntent= new Intent(MainActivity.this,MyFavoriteMngActivity.class);
            favIntent.setFlags (Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(favIntent);
            break;
		case R.id.main_pop_win_bt_playlists:
            Intent playListsIntent = new Intent(MainActivity.this,MyPlayListMngActivity.class);
            playListsIntent.setFlags (Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(playListsIntent);
            break;
		case R.id.main_pop_win_bt_players:
            Intent playersIntent = new Intent(MainActivity.this,SettingsRoom.class);
            startActivity(playersIntent);
            break;
		case R.id.main_pop_win_bt_source:
            Intent sourceIntent = new Intent(MainActivity.this,SettingsLocalSrc.class);
            sourceIntent.setFlags (Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(sourceIntent);
		    break;
		// Quit goes through onBackPressed, which stops the services and finishes every tracked
		// activity.
		case R.id.main_pop_win_bt_quit:
	        MainActivity.this.onBackPressed();
		    break;
		case R.id.main_pop_win_bt_settings:
            Intent settingIntent = new Intent(MainActivity.this, Setings.class);
            startActivity(settingIntent);
            break;
		case R.id.main_pop_win_bt_timers:
		    Intent timerIntent = new Intent(MainActivity.this,SettingsTimer.class);
		    startActivity(timerIntent);
		    break;
		case R.id.main_pop_win_bt_about:
		    Intent aboutIntent = new Intent(MainActivity.this, About.class);
		    aboutIntent.setFlags (Intent.FLAG_ACTIVITY_NO_HISTORY);
		    startActivity(aboutIntent);
		    break;
		    
		    
		// The is_from_main_page extra is set to true for MusicSourceMngActivity.
		case R.id.main_title_imgvw_audio_source:
		    Intent intent1 = new Intent(MainActivity.this,MusicSourceMngActivity.class);
		    intent1.putExtra("is_from_main_page", true);
            startActivity(intent1);
		    break;
		// The lock flag is a static in HbmsApplication; LOCKED keeps the current orientation and
		// SENSOR lets it follow the device again.
		case R.id.orientation_lock_btn:
			HbmsApplication.orientationLock = !HbmsApplication.orientationLock;
			if(HbmsApplication.orientationLock){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
				orientationLockBtn.setTextColor(Color.RED);
			}else{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				orientationLockBtn.setTextColor(getResources().getColor(R.color.hbms_font_color));
			}
		   break;
		default:
			break;
        }
	}

	/**
	 * Players of a group; unknown ids get a placeholder device.
	 * @param gpID
	 * @return null if the group is unknown.
	 */
	private ArrayList<Device> getGroupPlayers(int gpID){
		// For each listed player id, the live Device is used when DeviceManager knows it,
		// otherwise a new Device with the id as both id and name and an empty third field is
		// added, so the room still lists that member.
		GroupMisc gp = DeviceManager.mGroupIdDeviceMap.get(gpID);
	    ArrayList<Device> all = null;
		if(gp!=null)
		{
		    ArrayList<String> playerIDs = gp.getPlayerId();
		    all = new ArrayList<Device>();
			for(String id: playerIDs){
				Device player = DeviceManager.getDeviceByID(id, DeviceType.Player);
				if(player!=null){
				    all.add(player);
				}else{
				    all.add(new Device(id,id,"",DeviceType.Player));
				}
			}
			
		}
		
		return all;
	}
	
	@Override
	public boolean onLongClick(View v) {
	    switch(v.getId()){
	    default:
	        break;
	    }
		return true;
	}
	
	
	/**
	 * Handles the menu, back and volume keys itself and returns true for them; any other key
	 * returns false without calling the superclass.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag= false;
        // With no menu yet, the first press creates and shows it; later presses toggle it, and the
        // help button background follows the resulting state.
        if(keyCode == KeyEvent.KEYCODE_MENU){
            if(popWindow == null){
                doShowPopWindow();
                mViewHelpBt.setBackgroundResource(R.drawable.main_bottom_help_bg_pressed);
            }else{
            	if(popWindow.isShowing()){
                    popWindow.dismiss();
                    fadepopWindow.dismiss();
                    mViewHelpBt.setBackgroundResource(R.drawable.main_bottom_help_bg_normal);
            	}else{
            		mViewHelpBt.setBackgroundResource(R.drawable.main_bottom_help_bg_pressed);
            		doShowPopWindow();
            	}
                
            }
            flag=true;
        }else if(keyCode == KeyEvent.KEYCODE_BACK){
            this.onBackPressed();
            flag=true;
        }else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
            // Volume up raises every player not locked by another client by 10 from its stored
            // property 3 value, capped at 100: 40 becomes 50 and 95 becomes 100. A player with no
            // stored value starts from 0 and is set to 10.
            ArrayList<Device> players = DeviceManager.getAllPlayerDevice(false);
            if(players!=null){
                PropertySettingCmd propCmd;
                for(int i=0;i<players.size();i++){
                    Device player = players.get(i);
                    if(player.isLocked()){
                        if(!player.isLockedBySelf()){
                            continue;
                        }
                    }
                    byte[] propBuffer= new byte[1];
                    // volume property.
                    byte[] volumeBuffer = player.getPropBykey(3);
                    int curV = 0;
                    if(volumeBuffer!=null){
                        curV = volumeBuffer[0];
                    }
                    curV +=10; // 10 volume increase per time.
                    if(curV>100) curV =100;
                    // send cmd to player. 
                    LittleEndianUtils.ubyteToBytes(curV, propBuffer, 0);
                    propCmd = new PropertySettingCmd(player,3,propBuffer);
                    // Message 43 carries the device type ordinal as arg1 and -100 as arg2, the
                    // same form sendVolumeControlCmdToPlayer uses.
                    Message.obtain(mHbmsServiceHandler, 
                           43,
                           player.getDeviceType().ordinal(),-100,propCmd).sendToTarget();
                }
            }
            flag = true;
        }else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
            // Volume down mirrors volume up: each press subtracts 10 and clamps at 0, so 30
            // becomes 20 and 5 becomes 0.
            ArrayList<Device> players = DeviceManager.getAllPlayerDevice(false);
            if(players!=null){
                PropertySettingCmd propCmd;
                for(int i=0;i<players.size();i++){
                    Device player = players.get(i);
                    if(player.isLocked()){
                        if(!player.isLockedBySelf()){
                            continue;
                        }
                    }
                    byte[] propBuffer= new byte[1];
                    byte[] volumeBuffer = player.getPropBykey(3);
                    int curV = 0;
                    if(volumeBuffer!=null){
                        curV = volumeBuffer[0];
                    }
                    curV -=10; // 10 volume decrease per time.
                    if(curV<0) curV=0;
                    // send cmd to player. 
                    LittleEndianUtils.ubyteToBytes(curV, propBuffer, 0);
                    propCmd = new PropertySettingCmd(player,3,propBuffer);
                    Message.obtain(mHbmsServiceHandler, 
                           43,
                           player.getDeviceType().ordinal(),-100,propCmd).sendToTarget();
                }
            }
            flag =true;
        }
        return flag;
    }
    /**
     * Created with the activity object, so volumeRunnable is posted to and runs on the UI thread.
     */
    private Handler volumeHandler = new Handler();
    // resends the seek bar volume every 200 ms while the user drags it.
    private Runnable volumeRunnable = new Runnable(){
		@Override
		public void run() {
			// Reposts itself every 200 ms until onStopTrackingTouch removes the callbacks; with no
			// volumePlayer it keeps reposting without sending anything.
			if(volumePlayer!=null){
		        sendVolumeControlCmdToPlayer(volumePlayer, volumeProgress);
			}
			volumeHandler.postDelayed(volumeRunnable, 200);
		}};
		
    /**
     * Tears the session down: stops the application service, clears every view cache and the
     * container, cancels the service daemon, marks the UI missing, drops received devices, stops
     * the music server and SourceService, then pops all tracked activities and finishes this one.
     */
    @Override
    public void onBackPressed() {
        ((HbmsApplication)getApplication()).shStop_service();
        // clean volatile container.
        mDeviceContainerView.removeAllViews();
        mGroupDeviceViewMap.clear();
        mDevicesRoomViewsMap.clear();
        mDevs.clear();
        mDevicesViewsMap.clear();
        if(mHbmsService!=null){
            mHbmsService.cancelHbmsServiceDeamon();
            mHbmsService.resumeShakeListenerSensor();
        }
        HbmsApplication app = (HbmsApplication)getApplication();
        app.mUIMissed = true;
        DeviceManager.removeAllReceivedDevice();
        SharedPreferences shared_prefs=
                getSharedPreferences("msv_miscinfo", Context.MODE_PRIVATE);
        boolean autoStarted = shared_prefs.getBoolean("src_auto_start", false);
        if(mHbmsService!=null){
            // shutdown server.
            mHbmsService.stopMusicServerService();
        }
        Intent service = new Intent(MainActivity.this,SourceService.class);
        stopService(service);
        // finish all activity. 
        HbmsActivityManager.getScreenManager().popAllActivity();
        finish();
    }
    
    /**
     * show pop up window for menu.
     */
	private void doShowPopWindow()
	{
		// Builds the menu lazily on the first call: inflates both layouts, routes the menu buttons
		// to onClick, wires the volume controls and creates the two pop-ups. Later calls reuse
		// them, reset the seek bar to 0 and toggle visibility.
		if(popWindow== null)
		{
		    View fadePopwindowView =LayoutInflater.from(this).inflate(R.layout.popwindowfade, null);
			View popWindowView = LayoutInflater.from(this).inflate(R.layout.main_pop_menu, null);
			// quit
			View userView = popWindowView.findViewById(R.id.main_pop_win_bt_quit);
			userView.setOnClickListener(this);
			// favs
			View favView = popWindowView.findViewById(R.id.main_pop_win_bt_fav);
			favView.setOnClickListener(this);
			// playlists
			View playListView = popWindowView.findViewById(R.id.main_pop_win_bt_playlists);
			playListView.setOnClickListener(this);
			// settings
			View settingsView = popWindowView.findViewById(R.id.main_pop_win_bt_settings);
			settingsView.setOnClickListener(this);
			// timers
			View timerView = popWindowView.findViewById(R.id.main_pop_win_bt_timers);
			timerView.setOnClickListener(this);
			// players
			View playersView = popWindowView.findViewById(R.id.main_pop_win_bt_players);
			playersView.setOnClickListener(this);
			// localsource
			View localSrcView = popWindowView.findViewById(R.id.main_pop_win_bt_source);
			localSrcView.setOnClickListener(this);
			// about
			View aboutView = popWindowView.findViewById(R.id.main_pop_win_bt_about);
			aboutView.setOnClickListener(this);
			
			// volumeProgessbar is assigned further down in this block, but these listeners only
			// run on a click, after the whole block has finished. Mute moves the bar to 0 and
			// sends volume 0 to each player DeviceManager lists.
			muteView = popWindowView.findViewById(R.id.playing_status_control_bar_bt_mute);
			muteView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					volumeProgessbar.setProgress(0);
					ArrayList<Device> players = DeviceManager.getAllPlayerDevice(false);
					if(players!=null){
						for(int i =0;i<players.size();i++){
							sendVolumeControlCmdToPlayer(players.get(i),0);
						}
					}
					muteView.setBackgroundResource(R.drawable.quickvol_mute_2);
				}
			});
			// The increase button jumps straight to 50 rather than stepping, and sends 50 to each
			// player DeviceManager lists.
			volumeIncView = popWindowView.findViewById(R.id.playing_bar_cnt_bt_snd_inc);
			volumeIncView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					volumeProgessbar.setProgress(50);
					ArrayList<Device> players = DeviceManager.getAllPlayerDevice(false);
					if(players!=null){
						for(int i =0;i<players.size();i++){
							sendVolumeControlCmdToPlayer(players.get(i),50);
						}
					}
				}
			});
			
			// Drag flow: touch start picks volumePlayer and starts volumeRunnable, progress
			// changes only store volumeProgress, and touch end stops the runnable and sends the
			// final value once more. Example: dragging to 30 sends the current position every 200
			// ms during the drag and 30 once more on release.
			volumeProgessbar = (SeekBar)popWindowView.findViewById(R.id.playing_bar_cnt_bt_snd_seek_bar);
			volumeProgessbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			        @Override
			        public void onStopTrackingTouch(SeekBar seekBar) {
			        	// Callbacks are removed before the final send so no periodic resend
			        	// follows the released value.
			        	volumeHandler.removeCallbacks(volumeRunnable);
			        	isNeedStartVolumeRunnable = false;
			        	sendVolumeControlCmdToPlayer(volumePlayer,seekBar.getProgress());
			        	// The icons show the mute state for 0 and the increase state for any other
			        	// value.
			        	if(seekBar.getProgress()==0){
			        		muteView.setBackgroundResource(R.drawable.quickvol_mute_2);
			        		volumeIncView.setBackgroundResource(R.drawable.quick_vol_cnt_inc);
			        	}else{
			        		muteView.setBackgroundResource(R.drawable.quick_vol_cnt_mute_bg);
			        		volumeIncView.setBackgroundResource(R.drawable.quick_vol_cnt_inc_pressed);
			        	}
			        	
			        }
			        @Override
			        public void onStartTrackingTouch(SeekBar seekBar) {
			            // The loop overwrites volumePlayer on each pass, so only the last player
			            // not locked by another client is adjusted by the drag.
			            ArrayList<Device> players = DeviceManager.getAllPlayerDevice(false);
			            if(players!=null){
			                for(int i=0;i<players.size();i++){
			                    Device player = players.get(i);
			                    if(player.isLocked()){
			                        if(!player.isLockedBySelf()){
			                            continue;
			                        }
			                    }
			                    volumePlayer= player;
			                }
			            }
			            if(!isNeedStartVolumeRunnable){
			            	isNeedStartVolumeRunnable = true;
			            	volumeHandler.post(volumeRunnable);
			            }
		            } 
		            @Override 
		            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
		            	volumeProgress = progress;
		            } });	
		
			// The menu spans the width and wraps its height, while the backdrop fills the screen;
			// the empty BitmapDrawable background is set so that touches outside can dismiss the
			// menu.
			popWindow = new PopupWindow(popWindowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
			fadepopWindow = new PopupWindow(fadePopwindowView,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
			popWindow.setBackgroundDrawable(new BitmapDrawable());
			// Any dismissal, including by an outside touch, also closes the backdrop and resets
			// the help button background.
			popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                	if (popWindow != null)
					{
						popWindow.dismiss();
					}
                	if(fadepopWindow != null){
                		fadepopWindow.dismiss();
                	}
                	mViewHelpBt.setBackgroundResource(R.drawable.main_bottom_help_bg_normal);
                }
			});
			popWindow.setFocusable (true);
			popWindow.setTouchable(true);
			popWindow.setOutsideTouchable(true);
			fadepopWindow.setOutsideTouchable(true);
		}
		((SeekBar)popWindow.getContentView().findViewById(R.id.playing_bar_cnt_bt_snd_seek_bar)).setProgress(0);
		
		// The backdrop is shown first, so the menu, shown second at the y_offset resource above
		// the bottom edge, sits on top of it.
		if (popWindow.isShowing())
		{
			Log.v("hbms_ui", "popWindow.isShowing()");
			popWindow.dismiss();
			fadepopWindow.dismiss();
			isMenuShown = false ;
		}
		else
		{
			Log.v("hbms_ui", "popWindow.isNotShowing()");
			
			fadepopWindow.showAtLocation(mViewHelpBt, Gravity.BOTTOM|Gravity.CENTER, 0, 0);
			
			int  y_offset = getResources().getInteger(R.integer.main_pop_menu_y_offset);
			popWindow.setAnimationStyle (R.style.main_pop_menu_anim);
			popWindow.showAtLocation(mViewHelpBt, Gravity.BOTTOM|Gravity.CENTER, 0, y_offset);
			popWindow.update();
			isMenuShown = true ;
		}

	}

    /**
     * Encodes the volume as one unsigned byte in property 3 and posts message 43; a null player or
     * a missing service handler means nothing is sent. Callers here pass values from 0 to 100.
     */
    private void sendVolumeControlCmdToPlayer(Device player,int volume){
        if(player!=null){
            byte[] propBuffer= new byte[1];
            LittleEndianUtils.ubyteToBytes(volume, propBuffer, 0);
            PropertySettingCmd propCmd = new PropertySettingCmd(player,3,propBuffer);
            if(mHbmsServiceHandler!=null)
            {
                Message.obtain(mHbmsServiceHandler, 
                   43,
                   player.getDeviceType().ordinal(),-100,propCmd).sendToTarget();
            }
        }
    }
    
    
    /**
     * System coordinator device currently. System-wide activity coordinator.
     * @return
     */
    private Device getSystemCoordinatorDevice(){
        // Takes the first coordinator DeviceManager returns, or null when there is none; the room
        // dialogs send their group commands through this first entry.
        ArrayList<Device> allCord = DeviceManager.getCoordinatorDevice(false);
        Device cordDev = null;
        if(allCord!=null && !allCord.isEmpty()){
            cordDev = allCord.get(0);
        }
        return cordDev;
    }

    //update player's lock status.
    private void updatePlayerLockStatus(Device player){
        // Updates both the row and the room entry and does nothing unless both views exist. Locked
        // by self: the self-lock mark and the control show and the other-lock mark hides; locked
        // by another: the reverse, so the control disappears; unlocked: only the control shows.
        if(player!=null){
            View  playerView = mDevicesViewsMap.get(player);
            View deviceRoomView = mDevicesRoomViewsMap.get(player);
            if(playerView!=null && deviceRoomView != null){
                View lockViewOther = playerView.findViewById(R.id.player_lock_view);
                View lockViewMySelf= playerView.findViewById(R.id.main_player_tv_self_locked);
                View pauseCntView = playerView.findViewById(R.id.play_pause_bt);
                // room view too.
                View rmlockViewMySelf = deviceRoomView.findViewById(R.id.main_player_tv_self_locked);
                View rmlockViewOther= deviceRoomView.findViewById(R.id.main_device_group_list_item_bt_device_lock);
                View rmpauseCntView = deviceRoomView.findViewById(R.id.main_device_group_list_item_bt_device_lock);
                if(player.isLocked()){
                    if(player.isLockedBySelf()){
                        lockViewMySelf.setVisibility(View.VISIBLE);
                        pauseCntView.setVisibility(View.VISIBLE);
                        lockViewOther.setVisibility(View.GONE);
                        rmlockViewMySelf.setVisibility(View.VISIBLE);
                        rmpauseCntView.setVisibility(View.VISIBLE);
                        rmlockViewOther.setVisibility(View.GONE);
                    }else{
                        lockViewMySelf.setVisibility(View.GONE);
                        pauseCntView.setVisibility(View.GONE);
                        lockViewOther.setVisibility(View.VISIBLE);
                        rmlockViewMySelf.setVisibility(View.GONE);
                        rmpauseCntView.setVisibility(View.GONE);
                        rmlockViewOther.setVisibility(View.VISIBLE);
                    }
                }else{
                    lockViewOther.setVisibility(View.GONE);
                    pauseCntView.setVisibility(View.VISIBLE);
                    lockViewMySelf.setVisibility(View.GONE);
                    rmlockViewMySelf.setVisibility(View.GONE);
                    rmpauseCntView.setVisibility(View.VISIBLE);
                    rmlockViewOther.setVisibility(View.GONE);
                }
            }
        }
    }
    
    // update player name.
    private void updatePlayerName(Device player){
        // Writes the name and room name into the row, with placeholder strings for empty values,
        // then rebuilds all room views, since a changed room name can move the player into another
        // room.
        if(player != null){
            View playerView = mDevicesViewsMap.get(player);
            String deviceName = player.getDeviceName();
            String roomName = player.getDeviceRoomName();
            if(playerView!=null){
                // player name.
                TextView devNameView = (TextView)playerView.findViewById(R.id.audio_device_name);
                if(TextUtils.isEmpty(deviceName)){
                    devNameView.setText(R.string.not_inq_palyer_name);
                }else{
                    devNameView.setText(deviceName);
                }
                // device infos.
                TextView roomNameView = (TextView)playerView.findViewById(R.id.audio_room_name);
                if(TextUtils.isEmpty(roomName)){
                    roomNameView.setText(R.string.not_inq_room_name);
                }else{
                    roomNameView.setText(roomName);
                }
            }
            initPlayerRoomView();
        }
    }
    
    // sort the device view inside the container before showing.
    // all the operation must be in the UI thread sequence.(while need reflow or invalidate.)
    private void sortDeviceViewInContainer(){
        // to show the device with the roomName sorted view. 
        List<Map.Entry<Device,View>> infoIds = new ArrayList<Map.Entry<Device,View>>(mDevicesViewsMap.entrySet());
        Collections.sort(infoIds,new Comparator<Map.Entry<Device, View>>() {
            public int compare(Map.Entry<Device, View> o1,
                    Map.Entry<Device, View> o2) {
                return (o1.getKey().getDeviceRoomName()).compareTo(o2.getKey().getDeviceRoomName());
            }
        });
        
        // clear all view in the container first.
        mDeviceContainerView.removeAllViews();
        
        // add the player views in sorted order.
        if(!infoIds.isEmpty()){
            Iterator<Map.Entry<Device, View>> it = infoIds.iterator();
            while(it.hasNext()){
                Map.Entry<Device, View> keyDev = it.next();
                mDeviceContainerView.addView(mDevicesViewsMap.get(keyDev.getKey()));
            }
        }
        
        // make sure all group view added. 
        for(int gpId: mAllGpId){
            // Room views went out with removeAllViews above, so each is appended again after all
            // rows unless it already has this container as parent.
            if(!mDeviceContainerView.equals(mGroupDeviceViewMap.get(gpId).getParent()))
               mDeviceContainerView.addView(mGroupDeviceViewMap.get(gpId));
        }
        
    }
    
	// update player playing status .
	private void updatePlayerPlayingStatus(Device player)
	{
		// Redraws the status text and the play/pause icons of a player in both the row and the
		// room entry, from the live device's task-mode buffer and the cached PlayingStatus.
		// Returns early when the live device is gone and draws nothing unless both views exist;
		// the status entry is created on demand either way.
		if(player!=null)
        {
		    Device nPlayer = DeviceManager.getDeviceByID(player.getDeviceId(), DeviceType.Player);
		    if(nPlayer==null) return ;
		    // create and cached current status for draw only.
            PlayingStatus status = DeviceManager.curPlayingStatusMap.get(player);
            if(status == null){
                status = new PlayingStatus();
                DeviceManager.curPlayingStatusMap.put(player, status);
            }
		    View view = mDevicesViewsMap.get(player);
		    View roomPlayerView = mDevicesRoomViewsMap.get(player);
		    if(view!=null && roomPlayerView!= null){
    			Button playPauseBt = (Button) view.findViewById(R.id.play_pause_bt);
    			Button roomPlayPauseBt = (Button) roomPlayerView.findViewById(R.id.main_device_group_list_item_bt_device_del);
    			TextView nowPlay = (TextView) view.findViewById(R.id.main_player_tv_playing_status);
    			TextView rmNwPlay= (TextView)roomPlayerView.findViewById(R.id.main_device_group_list_item_tv_group_name);
    			// Byte 0 selects the mode branch below; modes 1 to 5 also read byte 1 for the icon
    			// afterwards, and mode 5 reads a frequency value from offset 2 when the buffer has
    			// exactly 4 bytes.
    			byte[] taskMode = nPlayer.getCurTaskModeBuffer();
    			switch(taskMode[0]){
    			// Music mode: a missing or empty song queue forces the idle state before anything
    			// is drawn.
    			case 0 :
    			    // 1. check local cache.first. refresh local cache.
    			    ArrayList<SongQueueItem> ssi =  DeviceManager.mAllSongQueue.get(player);
    			    if(ssi==null || ssi.isEmpty()){
    			        status.curPlayingStatus = PlayingStatus.Status.idle;
                    }
    			    // 2. string draw.
    			    Song s = status.curPlayingSong;
			        String playStatus;
			        switch(status.curPlayingStatus){
			        case idle:
			            nowPlay.setText(getText(R.string.idle));
			            playPauseBt.setBackgroundResource(R.drawable.quick_music_cnt_play);
		                playPauseBt.setTag(PlayingStatus.Status.pause);
		              
		                rmNwPlay.setText(getText(R.string.idle));
		                roomPlayPauseBt.setBackgroundResource(R.drawable.roomplay_start);
		                roomPlayPauseBt.setTag(PlayingStatus.Status.pause);
                     break;
			        // Playing shows the pause icons, then resolves the current song so its title
			        // can be shown; when no cached song exists, the text reads playing until a
			        // title is found.
			        case playing:
			            playPauseBt.setBackgroundResource(R.drawable.quick_music_cnt_pause);
	                    playPauseBt.setTag(PlayingStatus.Status.playing);
	                    roomPlayPauseBt.setBackgroundResource(R.drawable.roomplay_pause);
                        playPauseBt.setTag(PlayingStatus.Status.playing);
                        if(s==null){
	                        nowPlay.setText(getText(R.string.playing));
	                        rmNwPlay.setText(getText(R.string.playing));
	                        
	                    }
			            // get current playing song object.
			            SongQueueItem curSItem = null;
			            Device svrDev = null;
			            ssi = DeviceManager.mAllSongQueue.get(player);
			            if(ssi==null || ssi.isEmpty()){
			                return ;
			            }
			            // Accepts curPlayingIndex from 0 up to the queue size and reads the item
			            // at curPlayingIndex-1: with 5 items, 3 reads item 2, while 0 gives no
			            // item and falls back to the cached song. Any other index clears the song,
			            // so no title is drawn.
			            if(status.curPlayingIndex-1<ssi.size() && (status.curPlayingIndex-1)>=-1){
			                // a. get from local.
			                if((status.curPlayingIndex-1)>=0){
	                            curSItem = ssi.get(status.curPlayingIndex-1);
	                        }
	                        if(curSItem !=null){
	                            svrDev = DeviceManager.getDeviceByID(curSItem.getDmsID(), DeviceType.MusicServer);
	                        }else{
	                            if(s!=null){
	                                svrDev = DeviceManager.getDeviceByID(s.getSongSourceID(), DeviceType.MusicServer);
	                                curSItem = new SongQueueItem(s.getSongSourceID(),s.getSongID());
	                            }
	                        }
	                        
	                        if(s==null && curSItem == null){
	                            return ;
	                        }
	                        
	                        // get from different server.
	                        if(s!=null && curSItem.equals(s)){
	                            // the same song.
	                            // bypass this steps.
	                        }else{
                                // With a known server device its id is used for the database
                                // lookup; otherwise the queue item's own server id is used, and in
                                // both cases the result replaces the cached song.
                                if(svrDev!=null){
                                    // from local db media server.
                                    s = DatabaseTools.getSongFromDataBase(mHbmsApp, svrDev.getDeviceId(), curSItem.getSongId());
                                    status.curPlayingSong=s;
                                }else{
                                    // no server device found, use the queue item's server id.
                                    s = DatabaseTools.getSongFromDataBase(mHbmsApp, curSItem.getDmsID(), curSItem.getSongId());
                                    status.curPlayingSong=s;
                                }
	                        }
			            }else{
			                s = null;
			            }

		                // set song offline flag attribute for later use.
		                if(s!=null){
		                    if(svrDev!=null){
		                        // local media server or remote media server.
		                        s.setSongOffline(false);
		                        if(svrDev.isLocked()){
		                            if(svrDev.isLockedBySelf()){
		                                s.setSongPrivate(false);
		                            }else{
		                                s.setSongPrivate(true);
		                            }
		                        }else{
		                            s.setSongPrivate(false);
		                        }
		                    }else{
		                        // server offline.
		                        s.setSongOffline(true);
		                    }
		                }
			            
                        if(s!=null){
                            playStatus = String.format(getText(R.string.now_playing_status).toString(), 
                            	(s.isSongOffline()? s.getSongName()+getText(R.string.song_offline): (s.isSongPrivate()? getText(R.string.song_locked):s.getSongName())));  
                            nowPlay.setText(playStatus);
                            rmNwPlay.setText(playStatus);
                        }
                     break;
			        // Pause and wait show the play icons and reuse the title of the cached song
			        // without resolving it again.
			        case pause:
			            playPauseBt.setBackgroundResource(R.drawable.quick_music_cnt_play);
	                    playPauseBt.setTag(PlayingStatus.Status.pause);
	                    roomPlayPauseBt.setBackgroundResource(R.drawable.roomplay_start);
	                    roomPlayPauseBt.setTag(PlayingStatus.Status.pause);
	                     if(s!=null){
	                     	 String str = getText(R.string.now_playing_status).toString();
	                         playStatus = String.format(str, 
	                        	(s.isSongOffline()? s.getSongName()+getText(R.string.song_offline)
	                        			          :(s.isSongPrivate()? getText(R.string.song_locked):s.getSongName())
	                        	)); 
	                         nowPlay.setText(playStatus);
	                         rmNwPlay.setText(playStatus);
	                     }
                     break;
			        case wait:
			            playPauseBt.setBackgroundResource(R.drawable.quick_music_cnt_play);
			            playPauseBt.setTag(PlayingStatus.Status.pause);
			            roomPlayPauseBt.setBackgroundResource(R.drawable.roomplay_start);
			            roomPlayPauseBt.setTag(PlayingStatus.Status.pause);
	                     if(s!=null){
	                         playStatus = String.format(getText(R.string.now_playing_status).toString(), 
	                           	(s.isSongOffline()? s.getSongName()+getText(R.string.song_offline):(s.isSongPrivate()?getText(R.string.song_locked):s.getSongName()))); 
	                         nowPlay.setText(playStatus);
	                         rmNwPlay.setText(playStatus);
	                     }
                     break;
                    default:
	                    break;
			        }
			        break;
    			case 1: // linein mode. 
    			    nowPlay.setText(R.string.linein_status);
    			    rmNwPlay.setText(R.string.linein_status);
                   break;
    			case 2: // rtvoice mode.
    			    nowPlay.setText(R.string.rtvoice_status);
    			    rmNwPlay.setText(R.string.rtvoice_status);
                   break;
    			case 3:
                   nowPlay.setText(R.string.timer_alarming_status);
                   rmNwPlay.setText(R.string.timer_alarming_status);
                  break;
    			case 4:
    			       nowPlay.setText(R.string.event_alarming_status);
    			       rmNwPlay.setText(R.string.event_alarming_status);
                   break;
    			case 5:  // fm mode.
    				// The frequency text divides the value by 100 with one decimal, so 10150
    				// becomes 101.5; a buffer that is not exactly 4 bytes long shows 0.0.
    				DecimalFormat f = new DecimalFormat("0.0");  
    		        if(taskMode.length==4){
        			    int hzNum = LittleEndianUtils.bytesToUshort(taskMode, 2);
        			    String numHzStr = String.format(" %s %s  MHZ" , getString(R.string.air_play_status),f.format(((float)hzNum)/100));
                        nowPlay.setText(numHzStr);
                        rmNwPlay.setText(numHzStr);
    		        }else{
    		        	String numHzStr = String.format(" %s %s  MHZ" , getString(R.string.air_play_status),0.0f);
                        nowPlay.setText(numHzStr);
                        rmNwPlay.setText(numHzStr);
    		        }

                   break;
                default:
    			       break;
    			}
    			// play/pause icon for the non-music modes.
    			if((taskMode[0]==1
    		           ||taskMode[0]==2 
		               || taskMode[0]==3
		               || taskMode[0]==4
		               ||taskMode[0]==5 ) && taskMode.length>=2){
			        // For modes 1 to 5 with at least two bytes, byte 1 at 1 or 2 shows the play
			        // icons and 0 the pause icons; other values keep whatever the mode branch
			        // drew.
			        if(taskMode[1]==1){//暂停
			            playPauseBt.setBackgroundResource(R.drawable.quick_music_cnt_play);
			            roomPlayPauseBt.setBackgroundResource(R.drawable.roomplay_start);
			        }else if(taskMode[1]==2){
			            playPauseBt.setBackgroundResource(R.drawable.quick_music_cnt_play);
			            roomPlayPauseBt.setBackgroundResource(R.drawable.roomplay_start);
			        }else if(taskMode[1]==0){
			            playPauseBt.setBackgroundResource(R.drawable.quick_music_cnt_pause);
			            roomPlayPauseBt.setBackgroundResource(R.drawable.roomplay_pause);
			        }
			    
			}

        }
    }
	}
	
	/**
	 * true shows the player rows and hides the room views, false the reverse; the active count
	 * label uses the main font color and the other the secondary color. Both labels get a count
	 * over their word, e.g. 3 players and 2 rooms give 3 over the player label and 2 over the room
	 * label.
	 */
	private void doPlayerGroupSwitch(boolean singlePlayerViewMode){
	    // switch view.
	    if(singlePlayerViewMode){
	        // update count info.
	    	mSpCountView.setTextColor(getResources().getColor(R.color.hbms_font_color));
	        mSpCountView.setText(""+mDevs.size()+"\n"+getText(R.string.player));
	        // update player view.
	        for(Device dev: mDevs){
	            View view = mDevicesViewsMap.get(dev);
	            if(view!=null){
	                view.setVisibility(View.VISIBLE);
	            }
	        }
	        // update group view.
	        mGpCountView.setTextColor(getResources().getColor(R.color.hbms_second_font_color));
	        mGpCountView.setText(""+mAllGpId.size()+"\n"+getText(R.string.room));
	        for(Integer gpId: mAllGpId){
	            View view = mGroupDeviceViewMap.get(gpId);
	            if(view!=null){
	                view.setVisibility(View.GONE);
	            }
	        }
	        playerViewMode= true;
	    }else{
	        // update count info.
	    	mSpCountView.setTextColor(getResources().getColor(R.color.hbms_second_font_color));
	        mSpCountView.setText(""+mDevs.size()+"\n"+getText(R.string.player));
	        // update player view.
	        for(Device dev: mDevs){
	            View view = mDevicesViewsMap.get(dev);
	            if(view!=null) view.setVisibility(View.GONE);
	        }
	        // update group view.
	        mGpCountView.setTextColor(getResources().getColor(R.color.hbms_font_color));
	        mGpCountView.setText(""+mAllGpId.size()+"\n"+getText(R.string.room));
	        for(Integer gpId: mAllGpId){
	            View view = mGroupDeviceViewMap.get(gpId);
	            if(view!=null) view.setVisibility(View.VISIBLE);
	        }
	        playerViewMode= false;
	    }
	}
	
	/**
	 * Returns the device ids in list order, or null for a null or empty list, so callers check for
	 * null before use.
	 */
	private ArrayList<String> getPlayerIDs(ArrayList<Device> players){
	    ArrayList<String> ids = null;
	    if(players!=null && !players.isEmpty()){
	        ids = new ArrayList<String> ();
            for(int i = 0;i<players.size();i++){
                ids.add(players.get(i).getDeviceId());
            }
	    }
        return ids;
	}
	
	//清除相册
	private void deleteAlbumFile()
	{
	    String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        Tools.DeleteFolder(sdcard+"/hbms/albumpic");
        File fileDir = new File(sdcard+"/hbms/albumpic");
        if(fileDir.isDirectory()){
            File[] allFile = fileDir.listFiles();
            if(allFile.length > 200){
                Arrays.sort(allFile,new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        long ret =   lhs.lastModified() - rhs.lastModified();
                        return Long.valueOf(ret).intValue();
                    }
                });
            }
            int shDelFileNumber = allFile.length-200;
            for(File file : allFile){
                file.delete();
                shDelFileNumber--;
                if(0==shDelFileNumber){
                    break;
                }
            }
        }
	}
	
	
	/**
	 * Keeps the devices whose grouped flag is set, which the dialogs use as the ticked state; null
	 * or empty input returns null rather than an empty list.
	 */
	private ArrayList<Device> getGroupCheckDevice(ArrayList<Device> devices){
	    ArrayList<Device> devs = null;
	    if(devices!=null && !devices.isEmpty()){
	        devs = new ArrayList<Device>();
	        Device dev = null;
	        for(int i=0;i<devices.size();i++){
	            dev = devices.get(i);
	            if(dev.isGrouped()){
	                devs.add(dev);
	            }
	        }
	    }
	    return devs;
	}
	
	
	// dispatch music queue fetch dispatcher cmd
	private void dispatchMusicQueueFetchCmd(Device player,int gpId){
	    // Fetches the service handler lazily if message 1 has not stored it yet, then posts
	    // message 8 with the device type ordinal as arg1 and the group id as arg2; rows pass 0 for
	    // a single player.
	    if(player!=null){
	        // get handler
	        if(mHbmsServiceHandler==null){
	            mHbmsServiceHandler = getHbmsServiceHandler();
	        }
	        if(mHbmsServiceHandler!=null){
	            Message.obtain(mHbmsServiceHandler, 
	                    8,
	                    player.getDeviceType().ordinal(),gpId,player).sendToTarget();
	        }else{
	            Misc.d("MainActivity", "mHbmsServiceHandler is null ...");
	        }
	    }
	}
	
	/**
	 * Posts one PropertyInqCmd with the seven property keys listed below as message 41 and returns
	 * at once; nothing is sent while the service does not exist.
	 */
	private void dispatchPlayerNameInquireCmd(Device player){
	    // inquire player properties.
        if(player!=null){
            // get handler
            if(mHbmsServiceHandler==null){
                mHbmsServiceHandler = getHbmsServiceHandler();
            }
            if(mHbmsServiceHandler!=null){
                int[] types = new int[7];
                types[0]=1;
                types[1]=2;
                types[2]=3;
                types[3]=12;
                types[4]=4;
                types[5]=7;
                types[6]=8;
                
                PropertyInqCmd pCmd = new PropertyInqCmd(player,types);
                Message.obtain(mHbmsServiceHandler, 
                       41,pCmd).sendToTarget();
            }else{
                Misc.d("MainActivity", "mHbmsServiceHandler is null ...");
            }
        }
	}
	
	private Handler getHbmsServiceHandler(){
	    // Returns null while DeviceManager holds no service yet.
	    HbmsService hbmsService = DeviceManager.getHbmshService();
        return hbmsService!=null? hbmsService.getHbmsServiceTaskHandler():null;
	}
	
	/**
	 * Add one-shark Device View information and state.
	 * @param dev
	 */
	private void addPlayerDeviceView(Device dev){
	    // Creates the row for a player without one: requests its music queue and properties,
	    // inflates the row, sets lock marks, names and idle text, adds it to the container and the
	    // map, draws its status and rebuilds the room views. A player that already has a row only
	    // gets a new tag, its name and, in the room field, its IP address.
	    if(dev==null){
	        return ;
	    }
	    // hide no device tips.
	    mNoDeviceFoundTipView.setVisibility(View.GONE);
	    // reflect count .
	    sysncPlayerCountView();
	    View catched= mDevicesViewsMap.get(dev);
        if(catched==null){
            // inquire it now.
            dispatchMusicQueueFetchCmd(dev,0);
            dispatchPlayerNameInquireCmd(dev);
            // level 0 sngle device
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.main_device, null);
            // The fixed id routes row taps to the shared player branch of onClick; the Device tag
            // tells the rows apart.
            view.setId(R.id.main_player);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            view.setTag(dev);
            View cntConView  = view.findViewById(R.id.sng_player_cnt_bt);
            cntConView.setTag(dev);
            View pauseBt = view.findViewById(R.id.play_pause_bt);
            pauseBt.setOnClickListener(this);
            // Starts tagged pause, so the first music-mode tap sends Play.
            pauseBt.setTag(PlayingStatus.Status.pause);
            
            View lockBySelfView = view.findViewById(R.id.main_player_tv_self_locked);
            View lockByOtherView = view.findViewById(R.id.player_lock_view);
            // The other-lock mark is set INVISIBLE here, while updatePlayerLockStatus uses GONE,
            // so the row keeps that mark's space until a lock update runs.
            if(dev.isLocked()){
                if(dev.isLockedBySelf()){
                    pauseBt.setVisibility(View.VISIBLE);
                    lockBySelfView.setVisibility(View.VISIBLE);
                    lockByOtherView.setVisibility(View.INVISIBLE);
                }else{
                    pauseBt.setVisibility(View.GONE);
                    lockBySelfView.setVisibility(View.GONE);
                    lockByOtherView.setVisibility(View.VISIBLE);
                }
            }else{
                pauseBt.setVisibility(View.VISIBLE);
                lockBySelfView.setVisibility(View.GONE);
                lockByOtherView.setVisibility(View.INVISIBLE);
            }
            
            // device infos.
            // player name.
            TextView devName = (TextView)view.findViewById(R.id.audio_device_name);
            String name = dev.getDeviceName();
            if(TextUtils.isEmpty(name)){
                devName.setText(R.string.not_inq_palyer_name);
            }else{
                devName.setText(name);
            }
            TextView roomName = (TextView)view.findViewById(R.id.audio_room_name);
            name = dev.getDeviceRoomName();
            if(TextUtils.isEmpty(name)){
                roomName.setText(R.string.not_inq_room_name);
            }else{
                roomName.setText(name);
            }
            // device state
            TextView nowPlay = (TextView) view.findViewById(R.id.main_player_tv_playing_status);
            nowPlay.setText(getText(R.string.idle));
            
            // Rows added while room mode is active stay hidden until the user switches back to
            // player mode.
            if(playerViewMode){
                view.setVisibility(View.VISIBLE);
            }else{
                view.setVisibility(View.GONE);
            }
            mDeviceContainerView.addView(view);
            // add to cache container.
            mDevicesViewsMap.put(dev, view);
            // Needs the map entry made just above; it draws only if a room view from an earlier
            // rebuild already exists for this player.
            updatePlayerPlayingStatus(dev);
            
            initPlayerRoomView();
        }else
        {
            catched.setTag(dev);
            // device infos.
            // player name.
            TextView devName = (TextView)catched.findViewById(R.id.audio_device_name);
            devName.setText((CharSequence) dev.getDeviceName());
            TextView roomName = (TextView)catched.findViewById(R.id.audio_room_name);
            roomName.setText(dev.getDeviceIp());
            
        }
	}
	
	/**
	 * 重新根据设备的玩家房间属性进行分组,保持单设备数组不改变.
	 * 
	 */
	private void initPlayerRoomView(){
	     // 1.Clean Old Group
	     for(int gpID: mAllGpId){
	         // Removes every old room view from the container first, then clears the id list, the
	         // view map and the room-entry map so no entry points at a removed view.
	         mDeviceContainerView.removeView(mGroupDeviceViewMap.get(gpID));
	     }
	     mAllGpId.clear();
	     mGroupDeviceViewMap.clear();
	     mDevicesRoomViewsMap.clear();
	     // 2.get all players 
         @SuppressWarnings("unchecked")
         ArrayList<Device> mAllPlayers =(ArrayList<Device>) DeviceManager.getAllPlayerDevice(false).clone();
         // Groups a copy of DeviceManager's players by exact room name: each pass takes the first
         // remaining player, collects all with the same room name, builds one room view and
         // removes them. Example: rooms [Den, Hall, Den] give room 0 with two players and room 1
         // with one, so room ids follow list order and can change between rebuilds.
         ArrayList<Device> sameRoomNamePlayer = new ArrayList<Device>();
         short gpId=0;
         while(!mAllPlayers.isEmpty()){
             sameRoomNamePlayer.clear();
             Device fisrtPlayer =  mAllPlayers.get(0);
             for(Device player: mAllPlayers){
                 if(fisrtPlayer.getDeviceRoomName().equals(player.getDeviceRoomName())){
                     sameRoomNamePlayer.add(player);
                 }
             }
             String name = fisrtPlayer.getDeviceRoomName();
             // An empty room name is shown as the placeholder text, while grouping still compares
             // the empty string.
             if(TextUtils.isEmpty(name)){
                 name = getText(R.string.not_inq_room_name).toString();
             }
             addPlayerGroupView(sameRoomNamePlayer,name,gpId);
             gpId++;
             // remove from origin.
             mAllPlayers.removeAll(sameRoomNamePlayer);
             if(mAllPlayers.isEmpty()){
                 break;
             }
         }
	}
	
	
	/**
	 *  fill players to the parent container view.
	 * @param players
	 * @param conView
	 * @param gpID
	 */
	private void  fillPlayersToPlayerContainer(ArrayList<Device> players,final LinearLayout  conView,int gpID){
	    // Adds one entry per player to the room's inner container and records it in
	    // mDevicesRoomViewsMap; the container is also stored on the entry under player_view_parent
	    // so the discovery tick can detach the entry later.
	    if(conView!=null && players!=null && !players.isEmpty()){
	        LayoutInflater inflater = LayoutInflater.from(this);
	        for(int j=0;j<players.size();j++){
	            final Device player = players.get(j);
	            View gpSinglePlayerView = inflater.inflate(R.layout.main_devices_group_list_item, null);
	            // The shared id sends taps to onClick's player branch, as for rows.
	            gpSinglePlayerView.setId(R.id.group_device_sngle_player);
	            gpSinglePlayerView.setFocusable(true);
	            gpSinglePlayerView.setFocusableInTouchMode(true);
	            gpSinglePlayerView.setOnClickListener(this);
	            gpSinglePlayerView.setTag(player);
	            mDevicesRoomViewsMap.put(player, gpSinglePlayerView);
	            
	            
	            
	            // lock view get and display . 
                final View lockViewMySelf= gpSinglePlayerView.findViewById(R.id.main_player_tv_self_locked);
                final View lockViewOther = gpSinglePlayerView.findViewById(R.id.main_device_group_list_item_bt_device_lock);
                // This view acts as the entry's play/pause control; updatePlayerPlayingStatus sets
                // its icons under the name roomPlayPauseBt.
                final View delView = gpSinglePlayerView.findViewById(R.id.main_device_group_list_item_bt_device_del);
                if(player.isLocked()){
                    if(player.isLockedBySelf()){
                        lockViewMySelf.setVisibility(View.VISIBLE);
                        delView.setVisibility(View.VISIBLE);
                        lockViewOther.setVisibility(View.GONE);
                    }else{
                        lockViewMySelf.setVisibility(View.GONE);
                        delView.setVisibility(View.GONE);
                        lockViewOther.setVisibility(View.VISIBLE);
                    }
                }else{
                    lockViewOther.setVisibility(View.GONE);
                    delView.setVisibility(View.VISIBLE);
                    lockViewMySelf.setVisibility(View.GONE);
                }
                //player name.
                TextView playerNameView = (TextView) gpSinglePlayerView.findViewById(R.id.main_device_group_list_item_tv_device_name);
                String name = player.getDeviceName();
                if(TextUtils.isEmpty(name)){
                    playerNameView.setText(R.string.not_inq_palyer_name);
                }else{
                    playerNameView.setText(name);
                }
                final TextView playingStatus = (TextView) gpSinglePlayerView.findViewById(R.id.main_device_group_list_item_tv_group_name);
              	playingStatus.setText(getText(R.string.idle));
              	// Tapping the entry's control flips the cached status: idle or pause becomes
              	// playing with a Play action, playing becomes pause with a Pause action. The
              	// command is then chosen by task mode as in the row branch of onClick, except that
              	// modes 3 and 4 send nothing here.
              	delView.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            // if locked by another, do nothing.
                            if(player.isLocked()){ 
                                if(!player.isLockedBySelf()){
                                    return ;
                                }
                            }
                            PlayingStatus status = DeviceManager.curPlayingStatusMap.get(player);
                            PlayingMode mode = null;
                            switch(status.curPlayingStatus){
                            case idle:
                            	playingStatus.setText(getText(R.string.idle));
                            	delView.setBackgroundResource(R.drawable.roomplay_start);
                            	mode = new PlayingMode(PlayingMode.PlayingAction.Play);
                            	status.curPlayingStatus=PlayingStatus.Status.playing;
                            		break;
                            case pause:
                            	delView.setBackgroundResource(R.drawable.roomplay_start);
                            	mode = new PlayingMode(PlayingMode.PlayingAction.Play);
                            	status.curPlayingStatus=PlayingStatus.Status.playing;
                            break;
                            case playing:
                                delView.setBackgroundResource(R.drawable.roomplay_pause);
                                mode = new PlayingMode(PlayingMode.PlayingAction.Pause);
                                status.curPlayingStatus=PlayingStatus.Status.pause;
                                updatePlayerPlayingStatus(player);
                            break;
                        }
                            // send cmd according the current task mode.
                            if(mHbmsServiceHandler!=null && player!=null)
                            {
                                byte[] taskModeBuffer = player.getCurTaskModeBuffer();
                                if(taskModeBuffer!=null){
                                    switch(taskModeBuffer[0]){
                                    case 0:
                                        // music mode.
                                        if(mHbmsServiceHandler!=null){
                                            PlayingControlCmd cmd = new PlayingControlCmd(player, mode);
                                            Message.obtain(mHbmsServiceHandler, 
                                                    14,
                                                     DeviceType.Player.ordinal(),-100,cmd).sendToTarget();
                                        }
                                        break;
                                    case 1:
                                        if(taskModeBuffer.length>=2){
                                           // linein mode. 
                                            if(taskModeBuffer[1] == 0){
                                                Message.obtain(mHbmsServiceHandler, 54,
                                                          1,0, player).sendToTarget();
                                            }else if(taskModeBuffer[1] == 1){
                                                Message.obtain(mHbmsServiceHandler, 54,
                                                        0,0, player).sendToTarget();
                                            }
                                        }
                                        break;
                                    case 2:
                                        // rtvoice mode. 
                                        if(taskModeBuffer.length>=2){
                                            if(taskModeBuffer[1] == 0){
                                                Message.obtain(mHbmsServiceHandler, 53,
                                                        1,-100, player).sendToTarget();
                                            }else if(taskModeBuffer[1] == 1){
                                               UiTools.ShowToast(MainActivity.this, R.string.please_goto_rtpage_start);
                                            }
                                        }
                                        break;
                                    case 3:
                                        // timer alarming mode. 
                                        break;
                                    case 4:
                                        // event alarm mode. 
                                        break;
                                    case 5:
                                        // fm radio mode. 
                                        if(taskModeBuffer.length>=2){
                                            if(taskModeBuffer[1] == 0){
                                                Message.obtain(mHbmsServiceHandler, 58,
                                                        2,0, player).sendToTarget();
                                                if(taskModeBuffer.length==4){
                                                    int hzNum = LittleEndianUtils.bytesToUshort(taskModeBuffer, 2);
                                                    player.setFmModeLastHzNum(hzNum);
                                                }
                                            }else if(taskModeBuffer[1] == 1){ // pause. and update entry keep hzNum.
                                                int hzNum = player.getFmModeLastHzNum();
                                                if(mHbmsServiceHandler!=null && player!=null){
                                                   Message.obtain(mHbmsServiceHandler, 58,
                                                        1,hzNum, player).sendToTarget();
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            
                        }

                    });
              	
             // add view logic.
                LinearLayout.LayoutParams layout_para = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layout_para.gravity= Gravity.CENTER_HORIZONTAL;
                conView.addView(gpSinglePlayerView,layout_para);
                gpSinglePlayerView.setTag(R.id.player_view_parent, conView);
            }
	    }
	}

	// create is the same as edit operation.
	private void addPlayerGroupView(ArrayList<Device> allPlayers, final String groupName,int gpID){
	    // handle if we should update UI.
	    if(allPlayers == null || allPlayers.isEmpty() || gpID<0){
	        return ;
	    }
	    mNoDeviceFoundTipView.setVisibility(View.GONE);
	    // we check if we should create or update.
	    View cached = mGroupDeviceViewMap.get(gpID);
	    if(cached==null){ // create
	        // load default group bk image.
    	    LayoutInflater inflater = LayoutInflater.from(this);
    	    View gpView = inflater.inflate(R.layout.main_device_group_bk, null);
    	    // layer 0
    	    View gpTopView = gpView.findViewById(R.id.audio_devices_group_head);
    	    gpTopView.setOnClickListener(this);
    	    gpTopView.setOnLongClickListener(this);
    	    gpTopView.setTag(gpID);
    	    // group folder bt
    	    View foldCntBt = gpView.findViewById(R.id.group_folder_cmt);
    	    foldCntBt.setOnClickListener(this);
    	    foldCntBt.setTag(gpID);
    	    // group edit bt
    	    View gpBt =gpView.findViewById(R.id.main_img_bt_dev_gp_edit);
    	    gpBt.setOnClickListener(this);
    	    // The edit dialog opens for the room's first player.
    	    gpBt.setTag(allPlayers.get(0));
    	    // group name 
    	    TextView gpNameView = (TextView) gpView.findViewById(R.id.main_tv_dev_gp_name);
    	    gpNameView.setText(groupName);
    	    // group playing status. all idle
    	    TextView gpPlayingSV = (TextView) gpView.findViewById(R.id.main_tv_now_playing);
    	    gpPlayingSV.setText("");
    	    // layer 1
    	    LinearLayout playerConainer = (LinearLayout)gpView.findViewById(R.id.audio_group_device_container);
    	    // all player.
    	    fillPlayersToPlayerContainer(allPlayers, playerConainer,gpID);
    	    // Room views start hidden in player mode, matching doPlayerGroupSwitch.
    	    if(playerViewMode){
    	        gpView.setVisibility(View.GONE);
    	    }else{
    	        gpView.setVisibility(View.VISIBLE);
    	    }
    	    mDeviceContainerView.addView(gpView);
    	    // add to cache container.
    	    mGroupDeviceViewMap.put(gpID, gpView);
    	    mAllGpId.add(gpID);
	    }else{ // update logic.
	        // group name 
            TextView gpNameView = (TextView) cached.findViewById(R.id.main_tv_dev_gp_name);
            gpNameView.setText(groupName);
            // group playing status. all idle
            TextView gpPlayingSV = (TextView) cached.findViewById(R.id.main_tv_now_playing);
            gpPlayingSV.setText("");
            // layer 1
            LinearLayout playerConainer = (LinearLayout)cached.findViewById(R.id.audio_group_device_container);
            playerConainer.removeAllViews();
            // all player.
            fillPlayersToPlayerContainer(allPlayers, playerConainer,gpID);
            // The cached room view is added back only when no view tagged with this id is found in
            // the container's tree.
            View gpView = (View) mDeviceContainerView.findViewWithTag(gpID);
            if(null == gpView){
                mDeviceContainerView.addView(cached);
            }
        }
        // reflect count .
        sysncPlayerCountView();
	}
	/**
	 * Resets the password dialog to unchecked, hidden input and empty text before each show.
	 */
	private void initDlgState(){
		displayPasswordCB.setChecked(false);
		etInputPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		etInputPassword.setText("");
	}
	
	/**
	 * Opens the Wi-Fi picker when the button asked for it or when the current SSID equals "0x".
	 * With fewer than two scan entries it calls connectNetwork instead of showing the dialog;
	 * otherwise it fills mWifiAdapterData and wires item and button listeners. mWifiManager must
	 * already be set, which onResume does.
	 */
	private void switchWifi(boolean btnPress){		
		if("0x".equals(mWifiManager.getConnectionInfo().getSSID())||btnPress){
			View    dlgView = getLayoutInflater().inflate(R.layout.switch_wifi_dlg, null);
			View	dlgLinkView = getLayoutInflater().inflate(R.layout.wifi_link_select, null);
			Dialog  dlg = new Dialog(this);
			dlgLink = new Dialog(this);
			 dlgLink.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		     dlgLink.getWindow().setBackgroundDrawableResource(android.R.color.transparent); 

			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);  
			dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent); 
	    	WindowManager.LayoutParams para = new WindowManager.LayoutParams();  
	    	dlgLink.addContentView(dlgLinkView,para);
			dlg.addContentView(dlgView, para);
			List<Map<String, Object>> scanResult = getWifiInfoData();
			// With zero entries nothing happens, since connectNetwork acts only on exactly one
			// entry.
			if(scanResult.size()<2){
				connectNetwork(scanResult);
			}else{
			
			if(mWifiAdapterData!=null){
				 mWifiAdapterData.clear();
			}
			// mWifiAdapterData is replaced by a new list here, so the adapter below and the
			// refresh paths all share this new list.
			mWifiAdapterData  = getWifiInfoData(); 
			// listview init. add to listview.
			mWifiLv = (ListView) dlg.findViewById(R.id.switch_wifi_lv);
			mWifiLvAdapter =new SimpleAdapter(this,mWifiAdapterData,R.layout.switch_wifi_dlg_list_item,
					new String[]{"wifiName","wifiIp","connecteState"}, new int[]{R.id.switch_wifi_list_name,R.id.switch_wifi_list_ip,R.id.switch_wifi_connect_state_list});
			
			mWifiLv.setAdapter(mWifiLvAdapter);
			// Long press builds a new configuration for the chosen SSID without searching the
			// configured list, and connects through the password dialog or directly.
			mWifiLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view,
						int position, long id) {
					Map<String,Object> map = new HashMap<String, Object>();
					map = (Map<String,Object>)mWifiLvAdapter.getItem(parent.getPositionForView(view));
					// The SSID is wrapped in double quotes, the form WifiConfiguration expects for
					// a plain-text SSID.
					final String mSSID = new String("\""+(String)map.get("wifiName")+"\"");
					final String mSSIDName =(String)map.get("wifiName");
					int netId = 0;
					
					if(netId==0)
					{
						final WifiConfiguration newWifiConfig = new WifiConfiguration();
						newWifiConfig.SSID = mSSID;
						List<ScanResult> scanResults = mWifiManager.getScanResults();
						
						for(ScanResult sr:scanResults){
							Log.v("hbms_ui", "sr.ca : "+sr.capabilities);
							if(sr.SSID.equals(mSSIDName)){
								// Networks advertising WPA-PSK or WPA2-PSK open the password
								// dialog and are added when OK is pressed; all others are added at
								// once with no key management.
								if(sr.capabilities.contains("WPA-PSK")||sr.capabilities.contains("WPA2-PSK")){
									initDlgState();
									inputPasswordDlg.show();
									inputOKBtn.setOnClickListener(new View.OnClickListener(){
										@Override
										public void onClick(View v) {
											newWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
											newWifiConfig.preSharedKey = new String("\"" +etInputPassword.getText().toString()+ "\"");
											int newId = mWifiManager.addNetwork(newWifiConfig);
											mWifiManager.enableNetwork (newId, true);
											inputPasswordDlg.dismiss();
										}
									});
								    inputPasswordDlg.findViewById(R.id.input_cancal_btn).setOnClickListener(new View.OnClickListener() {		
										@Override
										public void onClick(View v) {
											inputPasswordDlg.dismiss();
										}
								   });
								}else{
									
									newWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
									int newId = mWifiManager.addNetwork(newWifiConfig);
									mWifiManager.enableNetwork (newId, true);
								}
							}
						}
					}    
					if(netId!=0)
					{
						boolean eReturn = mWifiManager.enableNetwork (netId, true);
						if(eReturn){
							WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
							Log.v("hbms_ui", "wifiInfo "+wifiInfo);
						}
					}

					return false;
				}
				
			});
			
			mWifiLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Keeps the tapped row highlighted by remembering it as the list's tag.
					prsistentListViewPressedState((ListView)parent,view);
					Map<String,Object> map = new HashMap<String, Object>();
					map = (Map<String,Object>)mWifiLvAdapter.getItem(parent.getPositionForView(view));
					final String mSSID = new String("\""+(String)map.get("wifiName")+"\"");
					final String mSSIDName =(String)map.get("wifiName");
					int netId = 0;
					// Reuses a saved configuration whose quoted SSID matches, ignoring case;
					// without a break the last match wins.
					for(int i =0;i<wifiConfiguration.size();i++){
						if(wifiConfiguration.get(i).SSID.equalsIgnoreCase(mSSID)){
							netId = wifiConfiguration.get(i).networkId;
						}
					}
					
					if(netId==0)
					{
						final WifiConfiguration newWifiConfig = new WifiConfiguration();
						newWifiConfig.SSID = mSSID;
						List<ScanResult> scanResults = mWifiManager.getScanResults();
						
						for(ScanResult sr:scanResults){
							Log.v("hbms_ui", "sr.ca : "+sr.capabilities);
							if(sr.SSID.equals(mSSIDName)){
								if(sr.capabilities.contains("WPA-PSK")||sr.capabilities.contains("WPA2-PSK")){
									initDlgState();
									inputPasswordDlg.show();
									inputOKBtn.setOnClickListener(new View.OnClickListener(){

										@Override
										public void onClick(View v) {
											newWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
											// The passphrase is quoted as well, the form
											// WifiConfiguration expects for a text key.
											newWifiConfig.preSharedKey = new String("\"" +etInputPassword.getText().toString()+ "\"");
											
											int newId = mWifiManager.addNetwork(newWifiConfig);
											
											mWifiManager.enableNetwork (newId, true);
											// Clears the typed password and hides it again before
											// closing.
											etInputPassword.setText("");
											etInputPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
											inputPasswordDlg.dismiss();
										}
									});
								    inputPasswordDlg.findViewById(R.id.input_cancal_btn).setOnClickListener(new View.OnClickListener() {		
										@Override
										public void onClick(View v) {
											inputPasswordDlg.dismiss();
										}
								   });
								}else{
									
									newWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
									int newId = mWifiManager.addNetwork(newWifiConfig);
									mWifiManager.enableNetwork (newId, true);
								}
							}
						}
					}
					// enableNetwork with true also disables the other configured networks, so the
					// device moves to this one.
					if(netId!=0)
					{
						boolean eReturn = mWifiManager.enableNetwork (netId, true);
						if(eReturn){
							WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
							Log.v("hbms_ui", "wifiInfo "+wifiInfo);
						}
					}
				}
			});
			Button switchWifiOkBtn = (Button) dlg.findViewById(R.id.switch_wifi_ok_btn);
			switchWifiOkBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.cancel();
				}
			});
			Button switchWifiRefreshBtn = (Button) dlg.findViewById(R.id.switch_wifi_refresh_btn);
			// Refresh asks for a new scan but reads the current results at once; handler messages
			// 69 and 70 also refill this same list.
			switchWifiRefreshBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mWifiManager.startScan();
					if(mWifiAdapterData!=null&&!mWifiAdapterData.isEmpty()){
						mWifiAdapterData.clear();
					}
					mWifiAdapterData.addAll(getWifiInfoData());
					if(mWifiAdapterData!=null&&mWifiLvAdapter!=null){
						mWifiLvAdapter.notifyDataSetChanged();
					}
					
				}
			});
			dlg.show();
			
		 }
		}
		else {
            Log.v("hbms_ui", "mWifiManager.getConfiguredNetworks() = "+mWifiManager.getConnectionInfo().getSSID());
		}
	}

	/**
	 * Acts only when exactly one entry was scanned: reuses a saved configuration whose quoted SSID
	 * matches, ignoring case, or else adds it as an open network and enables it. It relies on
	 * wifiConfiguration having been filled by the getWifiInfoData call that produced the list.
	 */
	private void connectNetwork(List<Map<String, Object>> scanResult) {
		Map<String, Object> map = new HashMap<String,Object>();
		if(scanResult.size()==1){
			map = scanResult.get(0);
			String mSSID = new String("\""+(String)map.get("wifiName")+"\"");
			Log.v("hbms_ui", "mSSID = "+mSSID+" wificonfiguration.ssid "+wifiConfiguration.size());
			int netId = 0;
			for(int i =0;i<wifiConfiguration.size();i++){
				if(wifiConfiguration.get(i).SSID.equalsIgnoreCase(mSSID)){
					netId = wifiConfiguration.get(i).networkId;
					Log.v("hbms_ui", "wificonfiguration.equals" +wifiConfiguration.get(i).SSID +" "+netId);
				}
			}
			if(netId==0){//not exist
				WifiConfiguration newWifiConfig = new WifiConfiguration();
				newWifiConfig.SSID = mSSID;
				
				newWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				int newId = mWifiManager.addNetwork(newWifiConfig);
				Log.v("hbms_ui", "new wificonfig netId = "+newId);
				boolean enableNetwork = mWifiManager.enableNetwork(newId, true);
				Log.v("hbms_ui", "new enableNetwork = "+enableNetwork +" "+ newWifiConfig.SSID);
			}
			if(netId!=0){
					mWifiManager.enableNetwork (netId, true);
			}
			
		}
	}

	private void prsistentListViewPressedState(ListView parent, View curView) {
		// if the parent has mView Register as the oldView of parent.
		View oldView = (View)parent.getTag();
		if(null!=oldView){
			oldView.setBackgroundResource(R.drawable.source_list_item_selected);
		}
		parent.setTag(curView);
		curView.setBackgroundResource(R.drawable.source_list_item_normal);
	}
	
	private List<Map<String, Object>> getWifiInfoData(){
		
		// Builds the adapter rows from the latest scan: entries whose SSID contains the filter
		// substring, ignoring case, come first, then all others, each group in scan order. Every
		// row holds wifiName, keyManagement, a connected label and wifiIp, which carries signal
		// strength as a percent. It also refreshes wifiConfiguration.
		List<Map<String, Object>>  list = new ArrayList<Map<String,Object>>();
		wifiConfiguration=mWifiManager.getConfiguredNetworks();
		List<ScanResult> scanResultList = mWifiManager.getScanResults();
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		if(mConnectivityManager==null){
			mConnectivityManager =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		mNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(mNetworkInfo.isConnected()){
		Log.v("hbms_ui", "mNetworkInfo "+mNetworkInfo.getState());
		}
			if(scanResultList!=null){
       		Log.v("hbms_ui", "scanResultList size = "+scanResultList.size());
       		// shark access points first.
       		for(ScanResult scanResult:scanResultList){
       			// calculateSignalLevel with 100 levels maps the dBm reading to 0 through 99, which
       			// is shown with a percent sign.
       			int nSignLevel = WifiManager.calculateSignalLevel(scanResult.level, 100);
       			if(scanResult.SSID.toLowerCase().indexOf("audioplay_shark")!=-1){
       			Map<String,Object> map = new HashMap<String,Object> ();
       			// A row counts as connected only if the current SSID, which the platform reports
       			// in quotes, equals the quoted scan SSID and the Wi-Fi network is connected.
       			if(wifiInfo.getSSID().equals(new String("\""+scanResult.SSID+"\""))&&mNetworkInfo.isConnected()){
       				map.put("connecteState", getResources().getString(R.string.wifi_connected));
       			}else{
       				map.put("connecteState", getResources().getString(R.string.wifi_not_connected));
       			}
       			map.put("wifiName", scanResult.SSID);
       			map.put("keyManagement", scanResult.capabilities);
       			map.put("wifiIp",""+nSignLevel+"%");
       			
       			list.add(map);
       			}
       			
       			
       		}
       		for(ScanResult scanResult:scanResultList){
       			if(scanResult.SSID.toLowerCase().indexOf("audioplay_shark")==-1){
       				int nSignLevel = WifiManager.calculateSignalLevel(scanResult.level, 100);
           			Map<String,Object> map = new HashMap<String,Object> ();
           			if(wifiInfo.getSSID().equals(new String("\""+scanResult.SSID+"\""))&&mNetworkInfo.isConnected()){
           				map.put("connecteState", getResources().getString(R.string.wifi_connected));
           			}else{
           				map.put("connecteState", getResources().getString(R.string.wifi_not_connected));
           			}
           			map.put("wifiName", scanResult.SSID);
           			map.put("keyManagement", scanResult.capabilities);
           			map.put("wifiIp",""+nSignLevel+"%");
           			list.add(map);
       			}
       			
       		}
       		
       		
       	}
			
		return list;
		
		
	}
	
	
	/**
     * init All group all device dialog UI.
     * @param players
     * @param gpMisc
     * @param edit
     */
	private void  initGroupEditDlg(final ArrayList<Device> players, final GroupMisc gpMisc,final boolean edit){
        //create dialog.
        if(players == null || players.isEmpty()){
            return;
        }
        // Shows the create or edit room dialog over players; in edit mode every player starts
        // ticked and the name comes from gpMisc, which must then be non-null. Ticks live in each
        // Device's grouped flag, so they stay on the shared Device objects after the dialog closes
        // unless cancel clears them.
        View    dlgView = getLayoutInflater().inflate(R.layout.player_group_mng_dlg, null);
        final Dialog  dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);  
        dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent); 
        WindowManager.LayoutParams para = new WindowManager.LayoutParams();  
        dlg.addContentView(dlgView,para);
        // check all checkbox .
        CheckBox chBox = (CheckBox) dlg.findViewById(R.id.gp_mng_title_all_chk_box);
        // The select-all box sets the grouped flag on every player in mDevs, then refreshes the
        // adapter.
        chBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				for(int i =0 ; i<mDevs.size();i++){
	                Device dev = mDevs.get(i);
	                dev.setGrouped(isChecked);
	            }
	            mPlayersAdapter.notifyDataSetChanged();
				
			}
        });
        if(edit){
            for(Device device: players){
                device.setGrouped(true);
            }
            // Checking the box after the loop fires the listener above, which ticks every player
            // in mDevs as well.
            chBox.setChecked(true);
        }
        // add all devices to listview.
        ListView list = (ListView) dlg.findViewById(R.id.gp_mng_device_list);
        list.setAdapter(mPlayersAdapter);
        mPlayersAdapter.setData(players);
        // Group text edit view
        // init original name first.
        EditText gpNameEditText = (EditText) dlg.findViewById(R.id.gp_mng_title_et_name);
        if(edit){
            gpNameEditText.setText(gpMisc.getName());
        }
        
        //操作按钮
        View group = (View) dlg.findViewById(R.id.gp_mng_img_bt_group);
        // On confirm the ticked players form the room: edit keeps the room id, create asks
        // DeviceManager for a fresh one. Nothing is sent unless a coordinator exists with its
        // command channel set up and at least one player is ticked; message 25 creates, 29 edits,
        // and the dialog closes either way.
        group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //1.firstly I  get all check item list.
                ArrayList<Device> gpPlayers = getGroupCheckDevice(players);

                int gpID = 0;
                if(edit)
                {
                    gpID = gpMisc.getGpId();
                }else{
                    gpID = DeviceManager.produceUniqueGroupID();
                }
                // 2. command String formalize.
                String gpName = gpNameEditText.getText().toString();
                Device cordDev = getSystemCoordinatorDevice();
                if(cordDev!=null && cordDev.isCmdChannelSetUp()){
                    ArrayList<String> devIDs = getPlayerIDs(gpPlayers);
                    if(mHbmsServiceHandler!=null && devIDs!=null && !devIDs.isEmpty()){
                        // The length passed is the character count of the typed name.
                        GroupMisc gpMisc = new GroupMisc((short)gpID,gpName,(short)gpName.length(),(short)0);
                        gpMisc.addPlayerIds(devIDs);
                        GroupCreateCmd cmd = new GroupCreateCmd(gpMisc,cordDev);
                        if(!edit){
                            // group create.
                            Message.obtain(mHbmsServiceHandler, 
                                           25,
                                           cmd).sendToTarget();
                        }else{
                            // group edit.
                            Message.obtain(mHbmsServiceHandler, 
                                    29,
                                    cmd).sendToTarget();
                        }
                    }
                }else{
                    Misc.v("groupcreate", "No coordinator devices .");
                }
                
        		dlg.cancel();
            }
        });
        View cancel = (View) dlg.findViewById(R.id.gp_mng_img_bt_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clean all.
                ArrayList<Device> gpPlayers = getGroupCheckDevice(players);
                for(int i =0 ; i< gpPlayers.size();i++){
                    Device dev = gpPlayers.get(i);
                    dev.setGrouped(false);
                }
        		dlg.cancel();
            }
        });
        dlg.show();
    }
	
	/**
	 * create all group list dialog  for music play.
	 * @param player
	 * @param allGp
	 */
    private void  initGroupSelectDlg(final Device player, ArrayList<GroupMisc> allGp){
        //create dialog.
        if(player==null){
            return;
        }
        // create moke device
        ArrayList<Device> allMiscPlayer = new ArrayList<Device>();
        // Each room becomes a placeholder Device whose id is the room id as text, whose name is
        // the room name and whose room field shows the member count, e.g. 3 Players; it starts
        // ticked when the player already belongs to that room, so the player adapter can list
        // rooms.
        for(GroupMisc gpMisc: allGp){
            Device mokePlayer = new Device(""+gpMisc.getGpId(),"","",null);
            mokePlayer.setDeviceName(gpMisc.getName());
            ArrayList<String> allPlayers = gpMisc.getPlayerId();
            if(allPlayers.contains(player.getDeviceId())){
                mokePlayer.setGrouped(true);
            }
            // but we should set the group game to the roomName . to display.
            mokePlayer.setDeviceRoomName(""+gpMisc.getPlayerId().size()+" Players");
            allMiscPlayer.add(mokePlayer);
        }
        View    dlgView = getLayoutInflater().inflate(R.layout.player_group_mng_dlg_1, null);
        final Dialog  dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);  
        dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent); 
        WindowManager.LayoutParams para = new WindowManager.LayoutParams();  
        dlg.addContentView(dlgView,para);
        TextView  titleView = (TextView) dlg.findViewById(R.id.tv_top_select_title);
        titleView.setText(player.getDeviceName());
        ListView list = (ListView) dlg.findViewById(R.id.gp_mng_device_list);
        mAllGroupDeviceAdapter.setData(allMiscPlayer);
        list.setAdapter(mAllGroupDeviceAdapter);
        //操作按钮
        View group = (View) dlg.findViewById(R.id.gp_mng_img_bt_group);
        // Confirm adds the player to each ticked room by parsing the placeholder id back to a
        // short and finding the matching GroupMisc in allGp through equals; each match is sent as
        // an edit with message 29. Without a coordinator nothing is sent and the dialog stays
        // open.
        group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //1.firstly I  get all check item list.
                ArrayList<Device> getAllCheckedDevice = getGroupCheckDevice(allMiscPlayer);
                Device coordinator = getSystemCoordinatorDevice();
                if(coordinator!=null){
                    for(Device gpMisc: getAllCheckedDevice){
                        int index = allGp.indexOf(new GroupMisc(Short.parseShort(gpMisc.getDeviceId()),"",(short)0,(short)0));
                        if(index>=0){
                            GroupMisc rgp = allGp.get(index);
                            rgp.addPlayerId(player.getDeviceId());
                            GroupCreateCmd cmd = new GroupCreateCmd(rgp,coordinator);
                            if(mHbmsServiceHandler!=null){
                                Message.obtain(mHbmsServiceHandler, 
                                        29,
                                        cmd).sendToTarget();
                            }
                        }
                    }
                    dlg.dismiss();
                }
            }
        });
        View cancel = (View) dlg.findViewById(R.id.gp_mng_img_bt_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		dlg.dismiss();
            }
        });
        dlg.show();
    }

    /**
     *  All Device player (as group) right Edit dialog.
     *  <br>if the player dev was not contained in any group.</br>
     * @param dev
     */
    private void  initGroupEditDlgOri(Device dev){
        //create dialog.
        if(dev==null){
            return;
        }
        // Two-choice dialog behind a room's edit button: create opens the room editor over every
        // player in mDevs, select lists all known rooms for the tapped player.
        View    dlgView = getLayoutInflater().inflate(R.layout.two_bt_pop_dlg, null);
        final Dialog  dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);  
        dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent); 
        WindowManager.LayoutParams para = new WindowManager.LayoutParams();  
        dlg.addContentView(dlgView,para);
        //title set
        TextView title = (TextView)dlg.findViewById(R.id.two_bt_pop_dlg_title);
        title.setText(dev.getDeviceName());
        //quit bt
        Button quit_bt = (Button) dlg.findViewById(R.id.bt_return);
        quit_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		dlg.dismiss();
            }
        });
        
        //create bt.
        Button first_bt = (Button) dlg.findViewById(R.id.two_bt_pop_dlg_first_bt);
        first_bt.setText(R.string.create_group);
        first_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // create the new group
                initGroupEditDlg(mDevs,null,false);
                dlg.dismiss();
            }
        });
        //select group.
        Button second_bt = (Button) dlg.findViewById(R.id.two_bt_pop_dlg_second_bt);
        second_bt.setText(R.string.select_group);
        second_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hashtable.clone makes a shallow copy, so changes to DeviceManager's map during
                // the dialog do not change this list, while the GroupMisc objects themselves are
                // still shared.
                Hashtable<Integer,GroupMisc> allGp  = (Hashtable<Integer, GroupMisc>) DeviceManager.mGroupIdDeviceMap.clone();
                Enumeration<GroupMisc> keyNames = allGp.elements();
                ArrayList<GroupMisc> all = new ArrayList<GroupMisc>();
                while(keyNames.hasMoreElements()){
                    final GroupMisc gp = keyNames.nextElement();
                    all.add(gp);
                }
                initGroupSelectDlg(dev,all);
                dlg.dismiss();
            }
        });
        dlg.show();
    }
    
    
    /**
     * call when there is a group device updated .
     */
    private void  sysncPlayerCountView(){
    	// single device sync . 
    	mSpCountView =(TextView) findViewById(R.id.single_device_misc_info);
        // Shows the number of players in mDevs over the player label; the room label is set to
        // blanks here and only doPlayerGroupSwitch writes a room count.
        mSpCountView.setText(""+mDevs.size()+"\n"+getText(R.string.player));
        // group sync . 
        mGpCountView =(TextView) findViewById(R.id.group_device_misc_info);
        mGpCountView.setText("     ");
    }

    private void applyRotation(int position, float start, float end) {
        // Find the center of the container
        final float centerX = mDeviceContainerView.getWidth() / 2.0f;
        final float centerY = mDeviceContainerView.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        final Rotate3dAnimation rotation =
                new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        mDeviceContainerView.startAnimation(rotation);
    }

    @Override
    public void onShake(String ori) {
        // A shake sends Next to every player not locked by another client; coordinators also carry
        // DeviceManager.curGroupID in the command.
        ArrayList<Device> players = DeviceManager.getAllPlayerDevice(false) ;
        if(players!=null){
            for(int i=0;i<players.size();i++){
                Device player = players.get(i);
                if(player.isLocked()){
                    if(!player.isLockedBySelf()){
                        continue;
                    }
                }
                PlayingMode palyMode = new PlayingMode(PlayingMode.PlayingAction.Next);
                PlayingControlCmd cmd = new PlayingControlCmd(player, palyMode);
                // group bg control....
                if(player.isCoordinatorDevice()){
                    cmd.setGroupID(DeviceManager.curGroupID);
                }
                if(mHbmsServiceHandler!=null)
                {
                    Message.obtain(mHbmsServiceHandler, 
                       14,
                       player.getDeviceType().ordinal(),-100,cmd).sendToTarget();
                }
            }
        }
    }
    
	/**
	 * Created on the main thread, so every view change it makes runs on the UI thread; codes not
	 * listed here fall to default and are ignored.
	 */
	public class DevMngHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
		    switch(msg.what){
		    case MSG_DEBUG_TOAST:
		        Toast.makeText(getApplicationContext(), "count = "+msg.obj, Toast.LENGTH_SHORT).show();
		        break;
		    // Service start-up done: stores the service and its task handler, starts the music
		    // server, gives the handler to DeviceManager and posts message 2 twice, then sets up
		    // the local music server channel.
		    case 1:
		        // service init completed, so go on working on service.
		        // step 1 get the service.
		        mHbmsService = DeviceManager.getHbmshService(); 
		        if(mHbmsService!=null){
		            // prepare service handler. 
		            mHbmsService.set_activity_handler(mUiHandler);
		            mHbmsService.startMusicServerService();
		            mHbmsServiceHandler = mHbmsService.getHbmsServiceTaskHandler();
		            if(mHbmsServiceHandler!=null){
		                // device info sync first.
		                DeviceManager.setHbmsServiceHandler(mHbmsServiceHandler);
		                Message.obtain(mHbmsServiceHandler, 2).sendToTarget();
		                Message.obtain(mHbmsServiceHandler, 2).sendToTarget();
		            }
                    mHbmsService.setUpCmdChannelForLocalMusicServer();
		        }
		            
		        // Demo mode adds three fixed players to DeviceManager, one free, one locked by
		        // another client and one locked by self, and schedules message 3 for each after 10
		        // ms, so the lock flags set below are in place before the rows are drawn.
		        if(HbmsApplication.demo){
		            // demo players.
		            Device dev = new Device("123456789123", "Demo Playerjdlkgjdflkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkk", Tools.getLocalHostIp(), DeviceType.Player);
                    // first time add dev.
		            mUiHandler.sendMessageDelayed(Message.obtain(mUiHandler, 
		                                         3,dev),10);
		            // update some state.
                    dev.setLocked(false);
                    dev.setLockedBySelf(false);
                    HbmsProtocolService propService = HbmsApplication.getHbmsProtocolService();
                    DeviceManager.mDeviceContainer.add(dev);
                    if(propService!=null){
                        propService.initRudpBuffer(dev);
                    }
		            dev = new Device("123456789124", "Demo Player2jdlkgjdflkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkk", Tools.getLocalHostIp(), DeviceType.Player);
		            mUiHandler.sendMessageDelayed(Message.obtain(mUiHandler, 
                            3,dev),10);
		            dev.setLocked(true);
                    dev.setLockedBySelf(false);
                    DeviceManager.mDeviceContainer.add(dev);
                    if(propService!=null){
                        propService.initRudpBuffer(dev);
                    }
		            dev = new Device("123456789125", "Demo Player3jdlkgjdflkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkk", Tools.getLocalHostIp(), DeviceType.Player);
		            mUiHandler.sendMessageDelayed(Message.obtain(mUiHandler, 
                            3,dev),10);
		            dev.setLocked(true);
                    dev.setLockedBySelf(true);
                    DeviceManager.mDeviceContainer.add(dev);
                    if(propService!=null){
                        propService.initRudpBuffer(dev);
                    }
		        }
		        break;
            // A found player gets a name inquiry while its name is empty, and then a row if mDevs
            // or the row map lacks it; no rows are added while supportCarClass is true.
            case 3:
                // player device found.
                Object obj = msg.obj;
                if(obj!=null )
                {
                    Device dev = (Device) obj;
                    if(dev.isPlayerDevice()){
                        // for maintain device name when no inquired for player back.
                        String name = dev.getDeviceName();
                        // Counts 0 to 4 each send an inquiry and raise the count, so at most five
                        // inquiries go out per device.
                        if(name.equals("") && dev.getDeviceNameInqCount()<5 ){
                            dispatchPlayerNameInquireCmd(dev);
                            dev.incDeviceNameInqCount();
                        }
                        if(!supportCarClass ){
	                        
	                        if(!mDevs.contains(dev))
	                        {
			                     mDevs.add(dev);
			                     mPlayersAdapter.notifyDataSetChanged();
	                             addPlayerDeviceView(dev); 
	                         
	                        }
	                        // Also covers a player already in mDevs whose row is missing.
	                        if(!mDevicesViewsMap.containsKey(dev)){
		                          addPlayerDeviceView(dev);
		                          
		                    }
                        }
                    }
                }
                break;
            case 15:
            case 16:
                // The object may be a Device or an Integer; only a Device leads to a redraw, since
                // updatePlayerPlayingStatus ignores null.
                Object objPlayer = msg.obj;
                Device player = null;
                if(objPlayer!=null){
                    if(objPlayer instanceof Device)
                    {
                        player = (Device)objPlayer;
                    }
                    if(objPlayer instanceof Integer)
                    {
                        ((Integer) objPlayer).intValue();
                    }
                }
                //update playing status in container. 
                updatePlayerPlayingStatus(player);
                break;
            case 55:
                updatePlayerPlayingStatus((Device)msg.obj);
                break;
            case 22:
                // group created.
                obj = msg.obj;
                if(obj!=null && obj instanceof GroupMisc){
                    GroupMisc gpMisc = (GroupMisc)obj;
                    // update group map cache here. temporarily.
                    DeviceManager.mGroupIdDeviceMap.put((int)gpMisc.getGpId(), gpMisc);
                    ArrayList<Device> allPlayers = getGroupPlayers(gpMisc.getGpId());
                    addPlayerGroupView(allPlayers, gpMisc.getName(),gpMisc.getGpId());
                    mNoDeviceFoundTipView.setVisibility(View.GONE);
                    // get the music queue of the current coordinator.
                    dispatchMusicQueueFetchCmd(DeviceManager.curCoordinator,gpMisc.getGpId());
                }
                break;
            case 32:
                // group deleted.
                obj = msg.obj;
                if(obj!=null && obj instanceof Integer){
                    int gpID = ((Integer)obj).intValue();
                    GroupMisc gp = DeviceManager.mGroupIdDeviceMap.get(gpID);
                    if(gp!=null){
                        Toast.makeText(MainActivity.this, "Group "+gp.getName()+"delete ", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 44:
            case 45:
                // player name or room changed.
                obj = msg.obj;
                if(obj!=null && obj instanceof Device){
                    Device infoPlayer = (Device)obj;
                    if(infoPlayer.isPlayerDevice()){
                        updatePlayerName(infoPlayer);
                        sortDeviceViewInContainer();
                    }
                }
                break;
                // devices discovery process.
            case MSG_DEVICE_DEAMON_LOOP_HAPPEN:
                // Discovery tick. When DeviceManager lists players and rows exist, each shown
                // player missing from the list has its lose count raised and, once the count
                // passes 3, loses its row, room entry and DeviceManager entry with a toast. With
                // no rows yet, all listed players are added; with an empty list, every shown
                // player ages the same way.
                if(mDevs.size()<1){
                    mNoDeviceFoundTipView.setVisibility(View.VISIBLE);
                }else{
                    mNoDeviceFoundTipView.setVisibility(View.GONE);
                }
                
                // get current Players.
                    ArrayList<Device> allPlayers = DeviceManager.getAllPlayerDevice(true);
                    if(allPlayers.size()>0){
                        // intersection.
                        if(mDevs.size()>0){
                           // 1. check visual container . out ware player.
                           for(int i=0;i<mDevs.size();i++)
                           {
                               Device dev = mDevs.get(i);
                               if(!allPlayers.contains(dev))
                               {
                                   // I need consider that the device is on-line again at any time.
                                   dev.increasePlayerloseCount();
                                   // Example: a player missing on four ticks in a row goes from
                                   // count 1 to 4 and is removed on the fourth, if its count
                                   // started at 0.
                                   if(dev.getPlayerLoseCount()>3){
                                       View v = mDevicesViewsMap.get(dev);
                                       mDevicesViewsMap.remove(dev);
                                       mDeviceContainerView.removeView(v);
                                       mDevs.remove(dev);
                                       View roomView = mDevicesRoomViewsMap.get(dev);
                                       if(roomView!=null){
                                           // The room entry's parent container was stored under
                                           // player_view_parent when the entry was made.
                                           ViewGroup vwGp= (ViewGroup) roomView.getTag(R.id.player_view_parent);
                                           vwGp.removeView(roomView);
                                       }
                                       // remove player from local cache.
                                       DeviceManager.removePlayerDevice(dev);
                                       if(dev.equals(DeviceManager.curDevice)){
                                           DeviceManager.curDevice = null;
                                       }
                                       // The offline text replaces each $ in the resource string
                                       // with the player's name.
                                       UiTools.ShowToast(MainActivity.this, getString(R.string.player_offline_tip2).replace("$", dev.getDeviceName()));
                                   }
                               }
                           }
                        }else{
                            // add all player .to visual container.
                           for(Device dev: allPlayers){
                               if(!mDevs.contains(dev)){
                                   mDevs.add(dev);
                                   mPlayersAdapter.notifyDataSetChanged();
                                   Log.v("hbms_ui","dev name +++==="+dev.getDeviceRoomName()+"  "+dev.getDeviceName());
                                   // With supportCarClass set, every new player goes into mDevs,
                                   // but only those whose room name contains the compared
                                   // room-name string, ignoring case, get a row.
                                   if(supportCarClass){
	                                   if(dev.getDeviceRoomName().toUpperCase().indexOf(infinitiDeviceRoomName.toUpperCase())!=-1){
	                                   		addPlayerDeviceView(dev);
	                                   }
                                   }else{
                                   		addPlayerDeviceView(dev);
                                   }
                               }
                           }
                       }
                   }else{
                       // collect lost players first, remove them after the loop.
                       ArrayList<Device> needDeal = new ArrayList<Device>();
                       // Removals are gathered in needDeal and applied after the loop, so the
                       // index loop visits every player.
                       for(int i=0;i<mDevs.size();i++){
                          Device dev = mDevs.get(i);
                          // I need consider that the device is on-line again at any time.
                          dev.increasePlayerloseCount();
                          if(dev.getPlayerLoseCount()>3){
                              mDeviceContainerView.removeView(mDevicesViewsMap.get(dev));
                              // remove player from local cache.
                              DeviceManager.removePlayerDevice(dev);
                              View roomView = mDevicesRoomViewsMap.get(dev);
                              if(roomView!=null){
                                  ViewGroup vwGp= (ViewGroup) roomView.getTag(R.id.player_view_parent);
                                  vwGp.removeView(roomView);
                              }
                              if(dev.equals(DeviceManager.curDevice)){
                                  DeviceManager.curDevice = null;
                              }
                              mDevicesViewsMap.remove(dev);
                              needDeal.add(dev);
                              UiTools.ShowToast(MainActivity.this, getString(R.string.player_offline_tip2).replace("$", dev.getDeviceName()));
                          }
                       }
                       mDevs.removeAll(needDeal);
                       if(mDevs.size()<1){
                           mNoDeviceFoundTipView.setVisibility(View.VISIBLE);
                       }else{
                           mNoDeviceFoundTipView.setVisibility(View.GONE);
                       }
                   }
                   //总数。等同于mDevicesViewsMap.size();
                   sysncPlayerCountView();
                   // Every third tick clears DeviceManager's cached device container and resets
                   // the round counter, which is a static shared through HbmsService.
                   HbmsService.searchTimerRounds++;
                   if(HbmsService.searchTimerRounds>=3){
                       // clear old-version cache object.
                       DeviceManager.mDeviceContainerCached.clear();
                       HbmsService.searchTimerRounds=0;
                   }
                break;
            case 64:
                // lock status got back.
                obj = msg.obj;
                // Lock replies redraw both lock marks of the player.
                if(obj!=null && obj instanceof Device){
                    updatePlayerLockStatus((Device)obj);
                }
                break;
                
            // update wifi list info
            // when connecting a wifi network
            case 69:
            	 // Refills the shared Wi-Fi list in place so an open picker's adapter sees the
            	 // change; before any picker has been opened the adapter is null and only the data
            	 // is refilled.
            	 Log.v("hbms_ui", "WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION2222");
        		if(mWifiAdapterData!=null&&!mWifiAdapterData.isEmpty()){
        			mWifiAdapterData.clear();
        		}
        		mWifiAdapterData.addAll(getWifiInfoData());
            	if(mWifiAdapterData!=null&&mWifiLvAdapter!=null){
            		mWifiLvAdapter.notifyDataSetChanged();
            	}
            	break;
            case 70:
		         // Same refill, except that an empty scan leaves the list empty and the adapter is
		         // not notified.
		         if(mWifiAdapterData!=null&&!mWifiAdapterData.isEmpty()){
             		mWifiAdapterData.clear();
             	 }
			       		
		           List<Map<String, Object>>list = new ArrayList<Map<String,Object>>(); 
			       list = getWifiInfoData();
			       if(!list.isEmpty()&&mWifiLvAdapter!=null){
			       		mWifiAdapterData.addAll(list);
			       		mWifiLvAdapter.notifyDataSetChanged();
			       }
            	break;
            case 1300:
                // rebuild all player views.
                mDevs.clear();
                mDevicesViewsMap.clear();
                mGroupDeviceViewMap.clear();
                mNoDeviceFoundTipView.setVisibility(View.VISIBLE);
                mDeviceContainerView.removeAllViews();
                mAllGpId.clear();
                syncPlayers();
                sysncPlayerCountView();
                break;
            case 10000:
                // Logs a text message sent by the service.
                obj = msg.obj;
                if(obj!=null){
                    String info = (String)obj;
                    Misc.v("MainActivity", info);
                }
                break;
	        default :
	            break;
		    }
		}
	}

}
