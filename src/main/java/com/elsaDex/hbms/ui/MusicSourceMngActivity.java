/*
 * Shows a list of music sources: the fixed Favorite, MyPlayList and MyDownload rows, followed by
 * one row per music server device. The phone's own server is labelled with the localEx prefix.
 * Each onResume removes the server rows and starts a background thread that reads servers from
 * DeviceManager and adds them through runOnUiThread. After each addition, a MUSIC_SOURCE_CHANGED
 * message pushes the list to the adapter and triggers a playing-status refresh. The inner handler
 * is registered with the application and HbmsService; it keeps the list and the bottom playing bar
 * current as devices appear, rename, lock or drop, and it ignores every message while the activity
 * is stopped. Item clicks open the matching management screen with the timer extras, and a search
 * popup sends a search command to the service and opens the result screen.
 */
package com.elsaDex.hbms.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvero.datas.SourceService;
import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.ProtocolCmd;
import com.elsaDex.hbms.protocol.datapersist.DatabaseTools;
import com.elsaDex.hbms.protocol.utils.PropertyInqCmd;
import com.elsaDex.hbms.protocol.utils.SourceSearchCmd;
import com.elsaDex.hbms.protocol.utils.TimerMisc;
import com.elsaDex.hbms.ui.adapter.MusicListAdapter;
import com.elsaDex.hbms.ui.dlg.MessageBox;
import com.elsaDex.hbms.ui.utils.MusicSource;
import com.elsaDex.hbms.ui.utils.MusicSourceType;
import com.elsaDex.hbms.ui.utils.PlayingStatus;
import com.elsaDex.hbms.ui.utils.Song;
import com.elsaDex.hbms.ui.utils.UiTools;
import com.elsaDex.hbms.ui.view.FormatSelecctView;
import com.elsaDex.hbms.ui.view.PlayingCntView;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Serves as the click listener for the title-bar views, dispatched by view id, and as the item
 * listener for the source list.
 */
public class MusicSourceMngActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	private final String TAG = "MusicSourceMngActivity";
	/**
	 * Indices 0 to 2 hold the fixed rows added in initView, and server rows follow them. A row
	 * whose name contains localEx is inserted at index 3 so it leads the servers.
	 */
	private ArrayList<MusicSource> mMusicListContainer = new ArrayList<MusicSource>();//要显示的列表
	/**
	 * Refilled by the loader thread on every initViewData and pruned by handler messages 1001 and
	 * 40 when a server disappears.
	 */
	private ArrayList<Device> serverDevices = new ArrayList<Device>();//服务中装备，
	private View mBackHomeView;
	private ListView mMusicListView;
	private Button btSearchBt;
	/**
	 * The what code the loader uses to post the rebuilt list to mUiHandler; it differs from every
	 * numeric code handled in MusicSourceMngHandler.
	 */
	private final int MUSIC_SOURCE_CHANGED = 10003;
	private HbmsApplication mHbmsApp = null;
	private boolean isStartFromMain = false;
	/**
	 * Refreshed from DeviceManager.curDevice in onResume and cleared there if it vanished or is
	 * locked but not by this client; null hides the bottom playing bar.
	 */
	private Device mCurDevice;
	private PopupWindow searchPopWindow;
	/**
	 * The source whose row was last highlighted by messages 13/15. A new highlight and scroll
	 * happen only when the current song's source differs from it.
	 */
	private MusicSource mCurrentUsingMusicSource;
	private PlayingCntView mBottomView;
	private TextView mDeviceViewName;
	private String mDeviceID;
	private HbmsService mHbmsService;
	private DeviceType serviceType;
	private String localEx;
	private Thread mLoadSourceThread;
	private PlayingStatus curPlayingStatus;
	/**
	 * isVisual is false between onStop and onResume, and the handler drops every message in that
	 * span. isTimerMusicMode comes from the launching intent; it hides search, swaps the home icon
	 * and makes home close this screen.
	 */
	private boolean isVisual = true,isTimerMusicMode = false, isEditMode;
	/**
	 * Created during construction on the main thread, so messages are handled there. It is set to
	 * null in onDestroy, which keeps late loader callbacks from posting to it.
	 */
	private Handler mUiHandler = new MusicSourceMngHandler();
	/**
	 * curTimerIndex is -1 when the intent lacks timer_index and is forwarded to every child
	 * screen. searchConditionTypeValue starts at 1, which matches the song tab the popup shows as
	 * selected; the artist and album tabs set 2 and 3.
	 */
	private int curTimerIndex,searchConditionTypeValue = 1;
	private TextView refreshDataTv;
	private TimerMisc curEditTimerMisc;
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		Misc.v("lifetime", "MuscicSourceMngActivity: onDestroy Method call.");
		// Frees the adapter and interrupts the loader thread. Setting mUiHandler to null
		// afterwards makes any loader runnable that still runs skip posting MUSIC_SOURCE_CHANGED.
		if(adapter!=null)
		{
			adapter.free();
			adapter = null;
		}
		if(mLoadSourceThread!=null)
		{
			mLoadSourceThread.interrupt();
			mLoadSourceThread = null;
		}
		mUiHandler = null;
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Re-enables the message handling that onStop paused.
		isVisual = true;
		Misc.v("lifetime", "MuscicSourceMngActivity: onResume Method call.");
		mHbmsService = DeviceManager.getHbmshService();
		mCurDevice = DeviceManager.curDevice;
		// A current device that DeviceManager no longer knows is dropped only while the device
		// container holds others; with an empty container it is kept.
		if(mCurDevice!=null)
		{
			if(!DeviceManager.isDeviceExist(mCurDevice))
			{
				if(!DeviceManager.mDeviceContainer.isEmpty())
					mCurDevice = null;
			}
		}
		// A device locked but not by this client is treated as no selection, which hides the
		// bottom bar below.
		if(mCurDevice!=null&&mCurDevice.isLocked()&&!mCurDevice.isLockedBySelf())
			mCurDevice = null;
		
		((HbmsApplication)getApplication()).set_activity_handler(mUiHandler);
		if(mHbmsService != null){			
			mHbmsService.set_activity_handler(mUiHandler);
		}else{
			mHbmsService=DeviceManager.getHbmshService();
		}
		// In timer mode the title shows the timer label and the bottom bar's visibility is left
		// unchanged.
		if(!isTimerMusicMode)
		{
			if(mCurDevice!=null){
				mDeviceViewName.setText(mCurDevice.getDeviceName());
				mBottomView.setVisibility(View.VISIBLE);
			}
			else{
				mDeviceViewName.setText(R.string.no_selected_player_tip);
				mBottomView.setVisibility(View.GONE);
			}
		}
		else mDeviceViewName.setText(R.string.timer_music);
		if(mBottomView!=null)
			mBottomView.updatePlayingStatus(curPlayingStatus, mCurDevice);
		// Coordinators look up status by DeviceManager.curGroupID, players by the device itself;
		// any other device keeps the previous status.
		if(mCurDevice != null && mCurDevice.isCoordinatorDevice()){
			curPlayingStatus = DeviceManager.curPlayingStatusMap.get(DeviceManager.curGroupID);
		} else if(mCurDevice != null && mCurDevice.isPlayerDevice()){
			curPlayingStatus = DeviceManager.curPlayingStatusMap.get(mCurDevice);
		}
		// Rebuilds the server rows, since messages missed while stopped were dropped.
		initViewData();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Misc.v("lifetime", "MuscicSourceMngActivity: onStart Method call.");
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		isVisual = false;
		Misc.v("lifetime", "MuscicSourceMngActivity: onStop Method call.");
	}

	

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		mActivity = this;
		mActivityHandler = mUiHandler;
		// The inherited mActivity and mActivityHandler are assigned before super.onCreate runs.
		super.onCreate(savedInstanceState);
		if(HbmsApplication.orientationLock){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		mHbmsApp = (HbmsApplication)getApplication();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.music_source_mng);
		mHbmsService = DeviceManager.getHbmshService();
		Intent intent = getIntent();
		// Launch extras: the flags default to false and timer_index to -1.
		isStartFromMain = intent.getBooleanExtra("is_from_main_page", false);
		isTimerMusicMode = intent.getBooleanExtra("timer_music_mode", false);
		curTimerIndex = intent.getIntExtra("timer_index", -1);
		isEditMode = intent.getBooleanExtra("timer_edit", false);
		// Starts SourceService with Action set to StartupReceiver in its extras.
		Intent intentMicService = new Intent(getApplicationContext(),SourceService.class);
		Bundle intentBundle = new Bundle();
		intentBundle.putString("Action", "StartupReceiver");
		intentMicService.putExtras(intentBundle);
		getApplicationContext().startService(intentMicService);
		// initView must come after the extras are read, because it checks isTimerMusicMode.
		initView();
		IntentFilter filter = new IntentFilter();
	    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION); 

	}
	
	
	private void initView()
	{

		this.refreshDataTv = (TextView) this.findViewById(R.id.music_source_mng_title_tv_music_source);
		this.refreshDataTv.setOnClickListener(this);
		// localEx prefixes the local server's row name. addNewMusicSource and the loader find the
		// local row by checking that its name contains this prefix.
		localEx = getText(R.string.local_ex).toString();
		//状态栏
		btSearchBt = (Button)this.findViewById(R.id.music_source_mng_title_bt_search);
		btSearchBt.setOnClickListener(this);
		if(isTimerMusicMode) btSearchBt.setVisibility(View.GONE);
		mBottomView = (PlayingCntView)findViewById(R.id.music_source_mng_bottom_pan);
		mBackHomeView = this.findViewById(R.id.music_source_mng_title_imgvw_home);
		mBackHomeView.setOnClickListener(this);
		if(isTimerMusicMode)
			((ImageView)mBackHomeView).setImageResource(R.drawable.navitimer_bg);
		
		//初始化下面的source option列表
		mMusicListContainer.add(new MusicSource("",getText(R.string.my_favorite_title).toString(), " ", MusicSourceType.Favorite));
		// With the Favorite row above, these fixed rows fill indices 0 to 2. Messages 13/15 rely
		// on MyDownload being at index 2.
		mMusicListContainer.add(new MusicSource("",getText(R.string.my_playlists_title).toString(), " ", MusicSourceType.MyPlayList));
		mMusicListContainer.add(new MusicSource("",getText(R.string.my_download_title).toString(), " ", MusicSourceType.MyDownload));

		mMusicListView = (ListView)this.findViewById(R.id.music_source_mng_listvw_music_list);
		ImageView list_end = new ImageView(this);
		list_end.setBackgroundResource(R.drawable.list_end);
		// The end-of-list image is added as a footer with no data and is not selectable.
		mMusicListView.addFooterView(list_end, null, false);
		// The adapter is built over mMusicListContainer itself, with the row layout and the ids of
		// its icon and name views.
		adapter = new MusicListAdapter(MusicSourceMngActivity.this, mMusicListContainer, R.layout.music_source_mng_list_item, R.id.music_source_mng_list_item_imgvw_left, R.id.music_source_mng_list_item_tv_music_list_name);
		mMusicListView.setAdapter(adapter);
		mMusicListView.setOnItemClickListener(this);
		mDeviceViewName = (TextView)this.findViewById(R.id.music_source_mng_title_tv_device_name);
		if(isTimerMusicMode) mDeviceViewName.setText(R.string.timer_music);
	}
	
	
	
	/**
	 * Adds a row for a server announced by message 18 unless an equal MusicSource is already
	 * listed. The name falls back to the IP when empty. A server whose id matches the service's
	 * local MAC, ignoring case, gets the localEx prefix and type FromMobileList. For example, with
	 * [Fav, PL, DL, A] the local row goes to index 3, giving [Fav, PL, DL, Local, A], while any
	 * other server is appended.
	 */
	private void addNewMusicSource(Device sourceDev)
	{
		// Rows are not added while the activity is finishing, and a null device is ignored.
		if(isFinishing()||sourceDev==null)
			return;
		String devName = sourceDev.getDeviceName();
		if(TextUtils.isEmpty(devName))
			devName = sourceDev.getDeviceIp();
		MusicSource sourceServer = new MusicSource(sourceDev.getDeviceId(), 
				devName, "", 
				sourceDev.getMusicServerType());
		if(sourceDev.getDeviceId().equalsIgnoreCase(mHbmsService.getLocalDeviceMacAddress()))
		{
			sourceServer.setMusicListName(this.localEx+"("+devName+")");
			sourceServer.setMusicListType(MusicSourceType.FromMobileList);
		}
	
		if(!mMusicListContainer.contains(sourceServer)){
			if(mMusicListContainer.size()>3
					&&(sourceServer.getMusictListName().contains(localEx)))
			{
				mMusicListContainer.add(3, sourceServer);
			}else
				mMusicListContainer.add(sourceServer);
			adapter.setData(mMusicListContainer);
		}
	}
	
	/**
	 * Sorts the rows from index 4 onward by list name and writes them back in place, leaving
	 * indices 0 to 3 untouched. A null name on the right puts the left row first. Sorting works on
	 * a copy, so an exception during the sort leaves the list unchanged.
	 */
	private void sortMusicServerDevice()
	{
		try
		{
		if(mMusicListContainer.size()>3)
		{
			ArrayList<MusicSource> musicSource = new ArrayList<MusicSource>();
			for(int i = 4;i<mMusicListContainer.size();i++)
				musicSource.add(mMusicListContainer.get(i));
			Collections.sort(musicSource, new Comparator<MusicSource>() {

				@Override
				public int compare(MusicSource lhs, MusicSource rhs) 
				{
					String thatName = rhs.getMusictListName();
					if(thatName!=null)
					{
						return lhs.getMusictListName().compareTo(thatName);
					}
					return -1;
				}
			});

			// Each position is replaced by its sorted counterpart; removing then adding at the
			// same index keeps the size fixed.
			for(int i = 4,j=0;i<mMusicListContainer.size()&&j<musicSource.size();i++,j++){
				mMusicListContainer.remove(i);
				mMusicListContainer.add(i, musicSource.get(j));
			}
		}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private MusicListAdapter adapter = null;
	/**
	 * True only for the four server-backed types; null and the fixed Favorite, MyPlayList and
	 * MyDownload rows give false.
	 */
	private boolean isNetworkResources(MusicSource source)
	{
		return source!=null&&(source.getMusicListType()==MusicSourceType.FromMobileList
				||source.getMusicListType()==MusicSourceType.FromPCList
				||source.getMusicListType()==MusicSourceType.FromSpeakerList
				||source.getMusicListType()==MusicSourceType.FromPeripherial) ;
	}
	/**
	 * Removes every server row, keeping the fixed ones, and then reloads servers on a background
	 * thread. The scan iterates a shallow clone, so removing from mMusicListContainer does not
	 * shift the loop's indices. For example, [Fav, PL, DL, Local, PC1] becomes [Fav, PL, DL]. The
	 * adapter is refreshed after each removal.
	 */
	private void initViewData()
	{
		ArrayList<MusicSource> sourceBk = (ArrayList<MusicSource>) mMusicListContainer.clone();
		for(int i = 0;i<sourceBk.size();i++)
		{
			MusicSource source = sourceBk.get(i);
			if(isNetworkResources(source))
			{
				mMusicListContainer.remove(source);
				adapter.setData(mMusicListContainer);
				adapter.notifyDataSetChanged();
			}
				
		}
		sourceBk.clear();
		
		// A loader still running from an earlier resume is interrupted and its reference replaced,
		// so onDestroy reaches only the newest one.
		if(mLoadSourceThread!=null && mLoadSourceThread.isAlive())
		{
			mLoadSourceThread.interrupt();
			mLoadSourceThread = null;
		}
		mLoadSourceThread = new Thread()
		{
			public void run() 
			{
				//设置线程名字
				setName("load music svr device");
				// Empties the shared field before refilling it. The local variable below shadows
				// the field, so the qualified name is needed to add to it.
				serverDevices.clear();
				ArrayList<Device> serverDevices = DeviceManager.getAllMusicServerDevice(false);
				MusicSourceMngActivity.this.serverDevices.addAll(serverDevices);
				for(int i = 0;i<serverDevices.size();i++)
				{
					Device source = serverDevices.get(i);
					// Devices without a set-up command channel get no row in this pass; message 18
					// can still add them later through addNewMusicSource.
					if(!source.isCmdChannelSetUp())
						continue;
					String sourceName = source.getDeviceName();
					if(TextUtils.isEmpty(sourceName))
						sourceName = source.getDeviceIp();
					final MusicSource sources = new MusicSource(source.getDeviceId(), 
							sourceName, "", 
							source.getMusicServerType());
					if(source.getDeviceId().equalsIgnoreCase(mHbmsService.getLocalDeviceMacAddress()))
					{
						sources.setMusicListName(localEx+"("+sourceName+")");
						sources.setMusicListType(MusicSourceType.FromMobileList);
					}
					// The row joins the list on the UI thread, which also draws and edits it.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							// The duplicate check runs on the UI thread, so a row that message 18
							// added in the meantime is not added twice.
							if(!mMusicListContainer.contains(sources))
							{
								if(mMusicListContainer.size()>3
										&&(sources.getMusictListName().contains(localEx)))
								{
									mMusicListContainer.add(3, sources);
								}else
									mMusicListContainer.add(sources);
									
								
							}
							
							// Posted once per device, even when the row already existed, so the
							// adapter and the highlight update row by row.
							if(mUiHandler!=null)
								Message.obtain(mUiHandler, MUSIC_SOURCE_CHANGED, mMusicListContainer).sendToTarget();
						}
					});

				}
			}

		};
		mLoadSourceThread.start();
	}
	

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.music_source_mng_title_imgvw_home  :
			{
				Log.v(TAG,"music_source_mng_title_imgvw_home onClick");
				// In timer mode home just closes this screen, returning to whatever opened it.
				if(isTimerMusicMode){
					finish();
					break;
				}
				// Opens MainActivity without finishing this screen.
				Intent intent = new Intent(this, MainActivity.class);
				this.startActivity(intent);
				
				break;
			}
			case R.id.music_source_mng_title_bt_search : 
			{
				showSearchMusicSourcePopDlg(MusicSourceMngActivity.this,btSearchBt);
				break;
			}
			case R.id.music_source_mng_title_tv_music_source :
			{
				// Asks for confirmation to refresh the music library, in a transparent untitled
				// dialog built from the yes_no_dlg layout.
				final Dialog dlg = new Dialog(MusicSourceMngActivity.this);
				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				View dlgV = LayoutInflater.from(MusicSourceMngActivity.this).inflate(R.layout.yes_no_dlg, null);
				WindowManager.LayoutParams param = new WindowManager.LayoutParams();
				dlg.addContentView(dlgV, param);
				dlg.show();
				((TextView)dlg.findViewById(R.id.dlg_msg)).setText("确定更新音乐库？");
				Button cancelBtn = (Button)dlg.findViewById(R.id.msg_dlg_cancel_bt);
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						dlg.cancel();
					}
				});
				Button okBtn = (Button)dlg.findViewById(R.id.msg_dlg_ok_bt);
				okBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// For each server DeviceManager reports, a PropertyInqCmd for properties 1
						// and 13 goes to the service task handler as message 41 when that handler
						// exists. The cached songs for that device id are deleted from the
						// database either way.
						ArrayList<Device> musicsDevs = DeviceManager.getAllMusicServerDevice(false);
						for(Device dev : musicsDevs){
							Handler mHbmsServiceHandler = mHbmsService.getHbmsServiceTaskHandler();
							if (mHbmsServiceHandler != null) {
								PropertyInqCmd pCmd = new PropertyInqCmd(dev, new int[]{1,13});
								Message.obtain(mHbmsServiceHandler, 41, pCmd).sendToTarget();
							}
							DatabaseTools.deleteCachedSongInDatabase(MusicSourceMngActivity.this, dev.getDeviceId());
							Log.v("refresh","refresh data !!!"+dev.getDeviceName());
						}
						
						dlg.cancel();
					}
				});
			}
			default:
				break;
		}
	}

	/**
	 * Toggles the search popup: a tap while it shows dismisses it, and otherwise a fresh popup is
	 * inflated. Inside, three tabs pick the search field and one button shows the format selector.
	 * Search sends a SourceSearchCmd and opens MusicSearchResult, and Reset clears the text and
	 * formats.
	 */
	private void showSearchMusicSourcePopDlg(Context context,View anchorView)
	{
		if (searchPopWindow != null && searchPopWindow.isShowing())
		{
			searchPopWindow.dismiss();
		} else {
			View view = LayoutInflater.from(context).inflate(R.layout.search_dlg, null);
			searchPopWindow = new PopupWindow(view,
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
			searchPopWindow.setFocusable(true);
			searchPopWindow.setBackgroundDrawable(new BitmapDrawable());
			searchPopWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			final EditText search_condition = (EditText) view.findViewById(R.id.search_con_words_input);

			final View sbt_artist_view =view.findViewById(R.id.search_con_artist),sbt_album_view = view.findViewById(R.id.search_con_album),sbt_song_view = view.findViewById(R.id.search_con_song);
			
			// Tabs use tag "s" for selected and "ns" for not selected. Song starts selected,
			// matching searchConditionTypeValue 1.
			sbt_artist_view.setTag("ns");
			sbt_album_view.setTag("ns");
			
			sbt_song_view.setBackgroundResource(R.drawable.search_bnt2_b);
			((TextView)sbt_song_view).setTextColor(MusicSourceMngActivity.this.getResources().getColor(R.color.hbms_font_color));
			((TextView)sbt_song_view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_song_on, 0, 0, 0);
			sbt_song_view.setTag("s");
			
			sbt_artist_view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clicking the already selected tab changes nothing. Otherwise the artist tab
					// selects itself, sets the field to 2 and restyles the album and song tabs as
					// unselected.
					if("ns".equals(v.getTag()))
					{
						((TextView)v).setBackgroundResource(R.drawable.search_bnt2_b);
						Drawable dw =MusicSourceMngActivity.this.getResources().getDrawable(R.drawable.tab_artist_on) ;
						((TextView)v).setTextColor(MusicSourceMngActivity.this.getResources().getColor(R.color.hbms_font_color));
						((TextView)v).setCompoundDrawablesWithIntrinsicBounds(dw, null, null, null);
						((TextView)v).setCompoundDrawablePadding((int)MusicSourceMngActivity.this.getResources().getDimension(R.dimen.text_drawable_padding));
						((TextView)v).setGravity(Gravity.CENTER);
						v.setTag("s");
						
						MusicSourceMngActivity.this.searchConditionTypeValue = 2;
						
						((TextView)sbt_album_view).setBackgroundResource(R.drawable.search_bnt2_w);
						((TextView)sbt_album_view).setTextColor(MusicSourceMngActivity.this.getResources().getColor(R.color.hbms_font_color));
						((TextView)sbt_album_view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_album, 0, 0, 0);
						((TextView)sbt_album_view).setCompoundDrawablePadding((int)MusicSourceMngActivity.this.getResources().getDimension(R.dimen.text_drawable_padding));
						((TextView)sbt_album_view).setGravity(Gravity.CENTER);
						sbt_album_view.setTag("ns");
						
						((TextView)sbt_song_view).setBackgroundResource(R.drawable.search_bnt2_w);
						((TextView)sbt_song_view).setTextColor(MusicSourceMngActivity.this.getResources().getColor(R.color.hbms_font_color));
						((TextView)sbt_song_view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_song, 0, 0, 0);
						((TextView)sbt_song_view).setCompoundDrawablePadding((int)MusicSourceMngActivity.this.getResources().getDimension(R.dimen.text_drawable_padding));
						((TextView)sbt_song_view).setGravity(Gravity.CENTER);
						sbt_song_view.setTag("ns");
					}
				}
			});
			
			sbt_album_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same toggle as the artist tab, selecting field 3.
					if("ns".equals(v.getTag()))
					{
						((TextView)v).setBackgroundResource(R.drawable.search_bnt2_b);
						((TextView)v).setTextColor(MusicSourceMngActivity.this.getResources().getColor(R.color.hbms_font_color));
						((TextView)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_album_on, 0, 0, 0);
						v.setTag("s");
						
						MusicSourceMngActivity.this.searchConditionTypeValue = 3;
						
						((TextView)sbt_artist_view).setBackgroundResource(R.drawable.search_bnt2_w);
						((TextView)sbt_artist_view).setTextColor(MusicSourceMngActivity.this.getResources().getColor(R.color.hbms_font_color));
						((TextView)sbt_artist_view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_artist, 0, 0, 0);
						sbt_artist_view.setTag("ns");
						
						((TextView)sbt_song_view).setBackgroundResource(R.drawable.search_bnt2_w);
						((TextView)sbt_song_view).setTextColor(MusicSourceMngActivity.this.getResources().getColor(R.color.hbms_font_color));
						((TextView)sbt_song_view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_song, 0, 0, 0);
						sbt_song_view.setTag("ns");
					}
				}
			});
			sbt_song_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same toggle again, restoring field 1.
					if("ns".equals(v.getTag()))
					{
						((TextView)v).setBackgroundResource(R.drawable.search_bnt2_b);
						((TextView)v).setTextColor(MusicSourceMngActivity.this.getResources().getColor(R.color.hbms_font_color));
						((TextView)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_song_on, 0, 0, 0);
						v.setTag("s");
						
						MusicSourceMngActivity.this.searchConditionTypeValue = 1;
						
						((TextView)sbt_artist_view).setBackgroundResource(R.drawable.search_bnt2_w);
						((TextView)sbt_artist_view).setTextColor(MusicSourceMngActivity.this.getResources().getColor(R.color.hbms_font_color));
						((TextView)sbt_artist_view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_artist, 0, 0, 0);
						sbt_artist_view.setTag("ns");
						
						((TextView)sbt_album_view).setBackgroundResource(R.drawable.search_bnt2_w);
						((TextView)sbt_album_view).setTextColor(MusicSourceMngActivity.this.getResources().getColor(R.color.hbms_font_color));
						((TextView)sbt_album_view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_album, 0, 0, 0);
						sbt_album_view.setTag("ns");
					}
				}
			});
			
			final FormatSelecctView supported_format_view = (FormatSelecctView) view.findViewById(R.id.supported_format_container);
			TextView con_orther_search_bt = (TextView) view.findViewById(R.id.search_other_con_bt);

			final TextView FcmyButton = con_orther_search_bt;
			// Tag "d" means the format panel is hidden and "s" that it is shown; each click flips
			// the panel, the tag and the button style.
			con_orther_search_bt.setTag("d");
			con_orther_search_bt
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if("d".equals(v.getTag()))
							{
								supported_format_view.setVisibility(View.VISIBLE);
								v.setTag("s");
								FcmyButton.setTextColor(MusicSourceMngActivity.this.getResources()
									.getColor(	R.color.hbms_font_color));
								FcmyButton.setBackgroundResource(R.drawable.search_bnt3_b);
							}else{
								supported_format_view.setVisibility(View.GONE);
								v.setTag("d");
								FcmyButton.setTextColor(MusicSourceMngActivity.this.getResources()
									.getColor(R.color.hbms_second_font_color));
								FcmyButton.setBackgroundResource(R.drawable.search_bnt3_w);
							}
							
						}
					});
			
			View searchBt = view.findViewById(R.id.sear_dlg_search);
			searchBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String searchCnd = search_condition.getText().toString();
					ArrayList<Integer> formatSelected = supported_format_view.getSelectFormat();
					byte[] format_condition = null;
					// A search needs text or at least one format. With neither, only a toast is
					// shown and the popup stays open.
					if(TextUtils.isEmpty(searchCnd)&&formatSelected.isEmpty())
					{
						UiTools.ShowToast(MusicSourceMngActivity.this, R.string.no_search_keyword);
					}
					else
					{
						try 
						{
							SourceSearchCmd scmd;
							if(!formatSelected.isEmpty())
							{
								// Each selected format id is narrowed to a byte by the cast, which
								// keeps only its low 8 bits (258 becomes 2).
								byte[] strByteBuf = searchCnd.getBytes("utf-8");
								int tmpSize = formatSelected.size();
								format_condition = new byte[tmpSize];
								for(int i = 0;i<tmpSize;i++)
									format_condition[i] = (byte) formatSelected.get(i).intValue();
								// Three command shapes: formats only sends the single format key.
								// Text plus formats sends the chosen field type and the format key
								// with their two byte arrays. Text only uses the type-and-string
								// constructor.
								if(TextUtils.isEmpty(searchCnd)){//format
									scmd = new SourceSearchCmd(new int[]{ProtocolCmd.FORMAT_SEARCH_CONDITION_KEY},
											new byte[][]{format_condition},true);
								}else{
									scmd = new SourceSearchCmd(new int[]{MusicSourceMngActivity.this.searchConditionTypeValue,ProtocolCmd.FORMAT_SEARCH_CONDITION_KEY},new byte[][]{strByteBuf,format_condition},true);
								}
							}else
							{
								scmd = new SourceSearchCmd(
										MusicSourceMngActivity.this.searchConditionTypeValue, searchCnd, true);
							}
							
							if(mHbmsService != null){
								Handler hl = mHbmsService.getHbmsServiceTaskHandler();
								if(hl!= null){
									// Sent to the service task handler as message 61. With no
									// service or no handler nothing is sent, yet the result screen
									// still opens.
									Message.obtain(hl,61,scmd).sendToTarget();
								}
								
							}
						} catch (Exception e) {
							// Encoding or command errors are logged, and the flow still continues
							// to the result screen.
							Misc.e(TAG, e.toString(),e);
						}
						// Previously stored search results are deleted before the result screen
						// starts.
						DatabaseTools.deleteMusicSearchResult(mHbmsApp);
						Intent intent = new Intent();
						intent.setClass(MusicSourceMngActivity.this,MusicSearchResult.class);
						intent.putExtra("all_target_mode", true);
						intent.putExtra("search_key", searchConditionTypeValue);
						intent.putExtra("search_key_value", searchCnd);
						// select_format stays null when no format was chosen.
						intent.putExtra("select_format", format_condition);
						intent.putExtra("search_key", searchConditionTypeValue);
						startActivity(intent);
						searchPopWindow.dismiss();
					}
				}
			});
			View searchReset = view.findViewById(R.id.sear_dlg_reset);
			searchReset.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					search_condition.setText("");
					supported_format_view.setSelectFormat(null);
				}
			});

			// Anchored below the search button and shifted 40 pixels left.
			searchPopWindow.showAsDropDown(anchorView, -40, 0);
		}
	
	}
	
	/**
	 * Highlights the tapped row, then opens the screen for its type and forwards the timer extras.
	 * Server rows open MusicLibraryMngActivity with the device id and the type's ordinal, unless
	 * DeviceManager reports that server locked but not by this client.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View itemview, int position,
			long rowid) {
		prsistentListViewPressedState((ListView)parent, itemview);
		if(parent==mMusicListView&&mMusicListContainer!=null&&!mMusicListContainer.isEmpty())
		{
			// The row's type comes from the adapter item; the server branch reads the same
			// position from mMusicListContainer.
			MusicSource source = (MusicSource) adapter.getItem(position);
			switch(source.getMusicListType())
			{
				case MyPlayList:
				{
					
					Intent intent = new Intent(this,MyPlayListMngActivity.class);
					intent.putExtra("timer_music_mode", isTimerMusicMode);
					intent.putExtra("timer_index", curTimerIndex);
					intent.putExtra("timer_edit", isEditMode);
					startActivity(intent);
					break;
				}
				case MyDownload:
				{
					Intent intent = new Intent(this,MyProgressMngActivity.class);
					intent.putExtra("timer_music_mode", isTimerMusicMode);
					intent.putExtra("timer_index", curTimerIndex);
					intent.putExtra("timer_edit", isEditMode);
					startActivity(intent);
					break;
				}
				case FromPCList:
				case FromMobileList:
				case FromSpeakerList:
				{
					MusicSource musicSource = null;
					ArrayList<MusicSource> musicSources = adapter.getData();
					if(musicSources!=null&&position<musicSources.size())
					{
						musicSource = mMusicListContainer.get(position);
					}else
					{
						musicSource = mMusicListContainer.get(position);
					}
					// The lock check uses the DeviceManager entry; if no entry is found, the
					// library still opens.
					Device svrDevice = DeviceManager.getDeviceByID(musicSource.getDeviceID(), DeviceType.MusicServer);
					if(svrDevice!=null&&svrDevice.isLocked()&&!svrDevice.isLockedBySelf())
					{
						UiTools.ShowToast(this, R.string.locked);
						return;
					}
					Intent intent = new Intent(this,MusicLibraryMngActivity.class);
					intent.putExtra("source-id", musicSource.getDeviceID());
					// Passing ordinal() means the receiver depends on the enum's declaration
					// order.
					intent.putExtra("source_type", musicSource.getMusicListType().ordinal());
					intent.putExtra("timer_music_mode", isTimerMusicMode);
					intent.putExtra("timer_index", curTimerIndex);
					intent.putExtra("timer_edit", isEditMode);
					startActivity(intent);
					break;
				}
				case Favorite:
				{
					Intent intent = new Intent(this,MyFavoriteMngActivity.class);
					intent.putExtra("timer_music_mode", isTimerMusicMode);
					intent.putExtra("timer_index", curTimerIndex);
					intent.putExtra("timer_edit", isEditMode);
					startActivity(intent);
					break;
				}
			}
		}
	}
	
	/**
	 * Renames an existing server row after message 44, prefixing localEx for the local device. The
	 * probe holds only the id and server type with empty names, so indexOf finds the row only if
	 * MusicSource equality does not compare names. With -1 nothing changes.
	 */
	private void updateMusicServer(Device svrDevice)
	{
		if(svrDevice!=null)
		{
			int index = mMusicListContainer.indexOf(new MusicSource(svrDevice.getDeviceId(),"","",svrDevice.getMusicServerType()));
			if(index>-1){
				MusicSource mscSource = mMusicListContainer.get(index);
				if(svrDevice.getDeviceId().equalsIgnoreCase(mHbmsService.getLocalDeviceMacAddress()))
				{
					mscSource.setMusicListName(this.localEx+"("+svrDevice.getDeviceName()+")");
				}
				else{
					mscSource.setMusicListName(svrDevice.getDeviceName());
				}
				adapter.notifyDataSetChanged();
			}
				
					
		}
	}

	/**
	 * Dispatches notifications from the application, HbmsService and the loader thread by
	 * msg.what, ignoring all of them while the activity is stopped.
	 */
	public class MusicSourceMngHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if(!isVisual)
				return;
			switch(msg.what)
			{
				// Adds a FromPCList row for the device if an equal one is not listed. The name
				// falls back to the IP when it is empty, so getDeviceName must return non-null
				// here.
				case 5:
				{
					Object obj = msg.obj;
					if(obj!=null)
					{
						Device dev = (Device)obj;
						if(adapter!=null)
						{
							String devName = dev.getDeviceName();
							String deviceId = dev.getDeviceId();
							if(devName.length()==0)
								devName = dev.getDeviceIp();
							MusicSource source = new MusicSource(deviceId, devName, " ", MusicSourceType.FromPCList);
							if(!mMusicListContainer.contains(source))
							{
								mMusicListContainer.add(source);
								adapter.setData(mMusicListContainer);
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 57:
				{
					
					Object playerObj = msg.obj;
					// && binds tighter than ||, so each side checks mCurDevice for null. The box
					// appears when the message names the current device or the current device has
					// left DeviceManager; answer 0 returns to MainActivity and finishes.
					if(mCurDevice!=null&&mCurDevice.equals(playerObj)||
							(mCurDevice!=null&&!DeviceManager.isDeviceExist(mCurDevice)))
					{
						String tip = getString(R.string.player_offline_tip).replace("$", mCurDevice.getDeviceName());
						MessageBox msgBox = new MessageBox(MusicSourceMngActivity.this,1);
						if(msgBox.showYesDialog(tip, R.drawable.notice)==0){
							Intent intent = new Intent(MusicSourceMngActivity.this, MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							startActivity(intent);
							MusicSourceMngActivity.this.finish();
						
						}
					}
					break;
				}
				case 55:
				{
					// Status is looked up by the device in the payload, and the bar is updated
					// even when it is not the current device.
					Object player = msg.obj;
					PlayingStatus status = DeviceManager.curPlayingStatusMap.get(player);
					mBottomView.updatePlayingStatus(status, (Device)player);
					break;
				}
				case 13:
				case 15:
				{
					// A Device payload other than mCurDevice ends handling, and an Integer payload
					// is a group id. With a null payload, the group map is read with id -1.
					int gpID = -1;
					boolean isPlayer = false;
					Object obj = msg.obj;
					Device player = null;
					if(obj!=null)				
					{
						if(obj instanceof Device)
						{
							player = (Device)obj;
							isPlayer = true;
							if(!player.equals(mCurDevice))
								break;
						}
						if(obj instanceof Integer)
						{
							gpID = (Integer)obj;
							isPlayer = false;
						}
					}
					PlayingStatus status;
					if(isPlayer)
						status = DeviceManager.curPlayingStatusMap.get(player);
					else
						status = DeviceManager.curGroupPlayingStatusMap.get(gpID);
					// While isActiveUpdate is set, messages within 5000 ms of activeUpdateTimeTick
					// are dropped. With a tick at 10000 ms, a message at 13000 ms is dropped; one
					// at 16000 ms clears the flag and is applied.
					if (status != null && status.isActiveUpdate) {
						if (System.currentTimeMillis()
								- status.activeUpdateTimeTick < 5000)
						{
							break;
						}
						status.isActiveUpdate = false;
					}
					
					if(mBottomView!=null)
						mBottomView.updatePlayingStatus(status,mCurDevice);
					if(status!=null)
					{
						Song curPlayingSong = status.curPlayingSong;
						if(curPlayingSong!=null&&curPlayingSong.IsDownload())
						{
							// A downloaded song highlights index 2, the fixed MyDownload row.
							adapter.setCurrentSelectedIndex(2);
							adapter.notifyDataSetChanged();
							mMusicListView.smoothScrollToPosition(2);
						}
						else if(curPlayingSong!=null)
						{
							Device dev = DeviceManager.getDeviceByID(curPlayingSong.getSongSourceID() , DeviceType.MusicServer);
							if(dev!=null)
							{
								MusicSource tmpMusicSource = new MusicSource(dev.getDeviceId(), dev.getDeviceName(), null, dev.getMusicServerType());
								// Highlights and scrolls only when the song's source changed since
								// the last time. The remembered source is updated even when its
								// row is not in the list.
								if(!tmpMusicSource.equals(mCurrentUsingMusicSource))
								{
									ArrayList<MusicSource> ads = adapter.getData();
									int index = ads.indexOf(tmpMusicSource);
									if(index>-1)
									{
										adapter.setCurrentSelectedIndex(index);
										adapter.notifyDataSetChanged();
										mMusicListView.smoothScrollToPosition(index);
									}
									mCurrentUsingMusicSource = tmpMusicSource;
								}
							}
						}
					}
					
					break;
				}
				case 10000:{
					Object obj = msg.obj;
					String info = null;
					if(obj!=null)
						info = (String)obj;
					Misc.i(TAG, String.valueOf(info));
					break;
				}
				// Hands the list to the adapter, then sends message 15 for mCurDevice, which
				// refreshes the bar and re-highlights the playing source.
				case MUSIC_SOURCE_CHANGED:
				{
					Object obj = msg.obj;
					if(obj!=null)
					{
						ArrayList<MusicSource> svrSource = (ArrayList<MusicSource>) obj;
						adapter.setData(svrSource);
					}
					if(mUiHandler!=null)
						Message.obtain(mUiHandler, 15,mCurDevice).sendToTarget();
					break;
				}
				case 1001:{
					// Compares the servers loaded by initViewData with DeviceManager's current
					// list. Each vanished server has its row removed via a probe MusicSource, is
					// removed from DeviceManager and is reported with a toast. The still-present
					// servers are then taken out of DeviceManager's cached container.
					ArrayList<Device> allSources = DeviceManager.getAllMusicServerDevice(true);
					ArrayList<Device> shouldDel = new ArrayList<Device>();
					if(serverDevices!=null&&!serverDevices.isEmpty())
					{
						// shouldDel collects the removals, so serverDevices is not changed while
						// it is being indexed.
						for(int i = 0;i<serverDevices.size();i++)
						{
							Device svrDevices = serverDevices.get(i);
							if(!allSources.contains(svrDevices))
							{
								MusicSource source = new MusicSource(svrDevices.getDeviceId(), 
										new StringBuilder(String.valueOf(svrDevices.getDeviceIp())).append("'s Music library").toString(), " ", MusicSourceType.FromPCList);
								mMusicListContainer.remove(source);
								shouldDel.add(svrDevices);
								DeviceManager.removeDevice(svrDevices);
								if(adapter!=null)
								{
									adapter.setData(mMusicListContainer);
									adapter.notifyDataSetChanged();
								}
								UiTools.ShowToast(MusicSourceMngActivity.this,
										String.format(
												getText(R.string.svr_offline)
														.toString(),
												svrDevices.getDeviceIp()));
							}
						}
						serverDevices.removeAll(shouldDel);
						
						DeviceManager.mDeviceContainerCached.removeAll(allSources);
					}else
					{
						// With no loaded servers, every server DeviceManager reports is removed
						// from the cached container.
						ArrayList<Device> svrs = DeviceManager.getAllMusicServerDevice(false);
						DeviceManager.mDeviceContainerCached.removeAll(svrs);
						
					}
					break;
				}
				case 1300:{
					for(int i = 0;i<mMusicListContainer.size();i++)
					{
						MusicSource source = mMusicListContainer.get(i);
						if(isNetworkResources(source))
						{
							// The next row moves into this index, so it is looked at next.
							mMusicListContainer.remove(i--);
						}
						adapter.notifyDataSetChanged();
					}
					// Leaves for MainActivity only when a current device was set.
					if(mCurDevice!=null)
					{
						Intent intent = new Intent(MusicSourceMngActivity.this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						startActivity(intent);
						MusicSourceMngActivity.this.finish();
					}
					break;
				}
				// Renames the row when the payload is a music-server Device.
				case 44:{
					Object obj = msg.obj;
					if(obj!=null&&obj instanceof Device)
					{
						Device dev = (Device)obj;
						if(dev.isMusicServerDevice())
						{
							updateMusicServer(dev);
						}
					}
					break;
				}
				// For a music-server device: removes its row and its serverDevices entry, then
				// shows the offline toast with its IP.
				case 40:
				{
					Object svrObject = msg.obj;
					if(svrObject!=null&&svrObject instanceof Device)
					{
						Device sourceDev = (Device)svrObject;
						if(sourceDev.isMusicServerDevice())
						{
							MusicSource source = new MusicSource(sourceDev.getDeviceId(), 
									sourceDev.getDeviceName(), "", 
									sourceDev.getMusicServerType());
							
							mMusicListContainer.remove(source);
							
							if(adapter!=null)
							{
								adapter.setData(mMusicListContainer);
								adapter.notifyDataSetChanged();
							}
							serverDevices.remove(sourceDev);
							Misc.d("TCPPULSE", "MusicSourceMngActivty: Lost notifier from "+sourceDev.getDeviceStampString());
							UiTools.ShowToast(MusicSourceMngActivity.this, String.format(getText(R.string.svr_offline).toString(),sourceDev.getDeviceIp()));
							
						}
						
					}
					break;
				}
				case 18:
				{
					
					Object svrObject = msg.obj;
					if(svrObject!=null)
					{
						// Delegates to addNewMusicSource, which skips duplicates and places a
						// local server at index 3.
						addNewMusicSource((Device)svrObject);
					}
					break;
				}
				case 64:
				{
					Object device = msg.obj;
					// For the current device, a lock by another client sends the user back to
					// MainActivity; for any other device the list is only redrawn.
					if(device!=null&&device.equals(mCurDevice))
					{
						if(mCurDevice.isLocked()&&!mCurDevice.isLockedBySelf())
						{
							Intent intent = new Intent(MusicSourceMngActivity.this, MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							startActivity(intent);
							MusicSourceMngActivity.this.finish();
						}
					}else if(device!=null)
						adapter.notifyDataSetChanged();
					
					break;
				}
			}
		}
			
	}

	/**
	 * Keeps one highlighted row by storing the last clicked view in the ListView's tag. The
	 * previous view is reset to the normal drawable and the new one is marked selected.
	 */
	private void prsistentListViewPressedState(ListView parent, View curView) {
		View oldView = (View) parent.getTag();
		if (oldView != null) {
			oldView.setBackgroundResource(R.drawable.source_list_item_normal);
		}
		parent.setTag(curView);
		curView.setBackgroundResource(R.drawable.source_list_item_selected);
	}
}
