/*
 * Lists the songs on this phone that a music content provider marks as downloaded. The user can
 * play one on a player, add it to a player's queue, replace the queue with it, put it in a timer's
 * music list, or delete downloads in edit mode. onCreate builds the views and starts a thread that
 * queries the provider by the local MAC and posts the rows to mUiHandler, which fills the adapter
 * and the footer count. onResume reads the selected device and its playing status from
 * DeviceManager's static maps and registers mUiHandler with the application and the service. The
 * queue methods send SongQueueEditCmd messages to the service handler and share curSongQueue,
 * nowPlayingCmd and mShouldDispatchPlayCmd with the handler.
 */
package com.elsaDex.hbms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.datapersist.DatabaseTools;
import com.elsaDex.hbms.protocol.utils.PlayingControlCmd;
import com.elsaDex.hbms.protocol.utils.PlayingMode;
import com.elsaDex.hbms.protocol.utils.SongQueueEditCmd;
import com.elsaDex.hbms.protocol.utils.SongQueueEditCmd.QueueOperate;
import com.elsaDex.hbms.protocol.utils.SongQueueItem;
import com.elsaDex.hbms.protocol.utils.TimerMisc;
import com.elsaDex.hbms.ui.MusicLibraryMngActivity.QueueOperationMode;
import com.elsaDex.hbms.ui.adapter.MyFavoriteAdapter;
import com.elsaDex.hbms.ui.dlg.MessageBox;
import com.elsaDex.hbms.ui.dlg.SingleChoicePlayerDialog;
import com.elsaDex.hbms.ui.utils.Album;
import com.elsaDex.hbms.ui.utils.Artist;
import com.elsaDex.hbms.ui.utils.HbmsTimer;
import com.elsaDex.hbms.ui.utils.MyMusicFavorite;
import com.elsaDex.hbms.ui.utils.MyMusicFavoriteType;
import com.elsaDex.hbms.ui.utils.PlayingStatus;
import com.elsaDex.hbms.ui.utils.Song;
import com.elsaDex.hbms.ui.utils.UiTools;
import com.elsaDex.hbms.ui.view.PlayingCntView;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Misc;
import com.elsaDex.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyDownloadMngActivity extends BaseActivity implements OnClickListener,
OnItemClickListener,MyFavoriteAdapter.OnFavItemsCountChanged{

	private final String TAG = "MyFavoriteMngActivity";
	/**
	 * Created without an explicit Looper, so it binds to the thread that builds the activity, the
	 * main thread; this lets the loader thread post results to it. msg.what picks the branch, and
	 * codes with no case are ignored.
	 */
	private Handler mUiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			
			// Playing-status updates: msg.obj is either a Device or an Integer group ID. A Device
			// other than curDevice ends the branch at once. With a null obj isDevice stays false
			// and the group lookup uses -1.
			case 13:
			case 15: {
				Object data = msg.obj;
				PlayingStatus curPlayingStatus = null;
				/**
				 * @param isDevice if parameter isDevice is true
				 * the msg data is a device object. otherwise is a group ID.
				 * */
				boolean isDevice = false;
				Device sDeviceTemp = null;
				int groupID = -1;
				if (data != null) {

					if (data instanceof Device) {
						sDeviceTemp = (Device) data;
						isDevice = true;

						if (!sDeviceTemp.equals(curDevice)) {
							break;
						}
					}
					if (data instanceof Integer) {
						groupID = (Integer) data;
						isDevice = false;
					}

				}
				if (isDevice) {
					curPlayingStatus = DeviceManager.curPlayingStatusMap
					.get(sDeviceTemp);
				} else {
					curPlayingStatus = DeviceManager.curGroupPlayingStatusMap
					.get(groupID);
				}
				// A status that doNowPlayingCmd marked isActiveUpdate is shielded for 5000 ms so
				// incoming updates don't overwrite the state set there; e.g. marked at 1000, an
				// update at 4000 is skipped (3000 < 5000), one at 6500 clears the flag and is
				// shown.
				if (curPlayingStatus != null
						&& curPlayingStatus.isActiveUpdate) {
					long curTimeTick = System.currentTimeMillis();
						if (curTimeTick
								- curPlayingStatus.activeUpdateTimeTick < 5000) {
							break;
						} else {
							curPlayingStatus.isActiveUpdate = false;
						} 
				} 
				
				

				if (cntView != null) {
					cntView.updatePlayingStatus(curPlayingStatus, curDevice);
				}
				
				// Runs only when the playing song changes. A song whose source ID equals mLocalMac
				// is looked up by equality against a new Song-type favorite, and its row is marked
				// both selected and playing.
				if ( curPlayingStatus != null && curPlayingStatus.curPlayingSong != null &&
						!curPlayingStatus.curPlayingSong.equals(mCurrentPlayingSong) ){
					Song curPlayingSong = curPlayingStatus.curPlayingSong;
					if ( curPlayingSong.getSongSourceID().equalsIgnoreCase(mLocalMac)){
						int ind = mFavItems.indexOf(new MyMusicFavorite(MyMusicFavoriteType.Song,curPlayingSong));
						if ( ind>-1){
							adapter.setCurrentSelectedIndex(ind);
							adapter.setCurrentPlayingIndex(ind);
							adapter.notifyDataSetChanged();
							// Scrolls only on the first match after creation, so later song
							// changes don't move the list under the user.
							if ( isFromInit){
								mFavoriteListView.smoothScrollToPosition(ind);
								isFromInit = false;
							}
						}
					}
					// Recorded even when the song is not local, so the same song is not looked up
					// again on every status message.
					mCurrentPlayingSong = curPlayingSong;
				}	
			}
				

				break;
			// When the device in the message is curDevice and this app does not hold its lock, the
			// screen goes back to MainActivity and closes.
			case 64: {

				Object device = msg.obj;
				if (device != null && curDevice != null && curDevice.equals(device)
						&& !curDevice.isLockedBySelf()) {
					Intent inHome = new Intent(MyDownloadMngActivity.this, MainActivity.class);
					inHome.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					startActivity(inHome);
					finish();
				}

				break; 
			}

			case 57:
				Object mDevice = msg.obj;

				// Taken when the message names curDevice or curDevice is no longer in
				// DeviceManager. Every '$' in the tip text is replaced by the device name, and
				// MainActivity is reopened only when showYesDialog returns 0.
				if ((curDevice != null && curDevice.equals(mDevice))
						|| (curDevice != null && !DeviceManager
								.isDeviceExist(curDevice))) {
					String msgText = getString(R.string.player_offline_tip);
					msgText = msgText.replace("$", curDevice.getDeviceName());
					MessageBox msgBox = new MessageBox(
							MyDownloadMngActivity.this,
							1);
					int result = msgBox.showYesDialog(msgText,
							R.drawable.notice);
					if (result == 0) {
						Intent intentTohome = new Intent(
								MyDownloadMngActivity.this, MainActivity.class);
						intentTohome.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						startActivity(intentTohome);
						finish();
					}
				} else {
					break;
				}
				break;

			// Refreshes the playing bar from the status map entry for the device in msg.obj;
			// unlike the 13/15 branch it does not compare that device with curDevice.
			case 55: {
				Object data = msg.obj;
				PlayingStatus status = DeviceManager.curPlayingStatusMap
						.get(data);
				cntView.updatePlayingStatus(status, (Device) data);
				break;
			}

			case 10000: {

				// Logs msg.obj as text; a null obj logs a null info string.
				Object tips = msg.obj;
				String info = null;
				if (tips != null) {
					info = (String) tips;
				}

				Misc.i(TAG, info);
				break;
			}

			case 1300: {
				Intent inHome = new Intent(MyDownloadMngActivity.this, MainActivity.class);
				inHome.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(inHome);
				finish();
				break;
			}

			// Result of getLocalCatchedFavorite, posted from the loader thread with the list it
			// queried.
			case MSG_FAVORITE_CHANGED: {

				Object initData = msg.obj;
				if (initData != null) {
					ArrayList<MyMusicFavorite> curDatas = (ArrayList<MyMusicFavorite>) initData;
					if (!mFavItems.contains(curDatas)) {
						mFavItems.addAll(curDatas);
					}
					// The adapter receives the loaded list itself, while mFavItems gathers the
					// same elements for row lookups and the footer count.
					adapter.setData(curDatas); 
					
					
					// Sends a status message for curDevice back to this handler so the newly
					// loaded rows can be marked playing right away.
					Message.obtain(mUiHandler, 15,curDevice).sendToTarget();
				}

				mFavoriteListView.requestLayout(); 

				// Dismisses the spinner that initListViewData showed.
				if (loadDataProgress != null && loadDataProgress.isShowing()) {
					loadDataProgress.dismiss();
				}

				adapter.notifyDataSetChanged();

				// The footer shows the empty text, or the song_count format filled with the count;
				// e.g. 12 items fills the format with 12.
				updateCounterUI(
						myFavoriteFooterView,
						mFavItems.size() == 0 ? getText(R.string.empty)
								.toString() : String.format(
								getText(R.string.song_count).toString(),
								mFavItems.size()));

				break;
			}
			case 9:
			case 11: {

				// Acts only after a pop-up button set mShouldDispatchPlayCmd. It sends the pending
				// nowPlayingCmd with what 14, then a what 8 message carrying the player type
				// ordinal and curDevice. Clearing the flag afterwards makes each button press
				// dispatch once.
				if (mShouldDispatchPlayCmd) {
					if (nowPlayingCmd != null) {
						Message.obtain(mHbmsServiceHandler,
								14,
								nowPlayingCmd).sendToTarget();
					} else {
						Misc.d(TAG,"Now playing cmd is null.");
					} 
				}

				if (mHbmsServiceHandler != null && mShouldDispatchPlayCmd
						&& curDevice != null) {
					Message.obtain(mHbmsServiceHandler,
							8,
							DeviceType.Player.ordinal(), 0, curDevice)
							.sendToTarget();
				}
				mShouldDispatchPlayCmd = false;
				break;
			}
			
			
			}
		}
	};
	
	/**
	 * Last playing song seen by the handler, used to detect a change.
	 */
	private Song mCurrentPlayingSong;
	/**
	 * MAC used in the provider URI, and compared with a song's source ID to tell local songs
	 * apart.
	 */
	private String mLocalMac;
	/**
	 * True until the handler first scrolls to the playing row.
	 */
	private boolean isFromInit = true;
	private View myFavoriteFooterView;
	private TextView mDeviceNameView;
	private HbmsApplication mHbmsApp;
	private HbmsService mHbmsService;
	private Handler mHbmsServiceHandler;
	private ListView mFavoriteListView;
	/**
	 * Favorites as loaded. OK in edit mode removes deleted items from it; Cancel restores the
	 * adapter from a clone of it.
	 */
	private ArrayList<MyMusicFavorite> mFavItems = new ArrayList<MyMusicFavorite>();
	private MyFavoriteAdapter adapter;
	public PlayingCntView cntView;
	public View editView;
	private boolean isEditMode = false;
	private View mFavoriteBtView;
	private View mFavoroteEditBtView;

	/**
	 * what code of the message that carries the loaded list from the loader thread.
	 */
	public final int MSG_FAVORITE_CHANGED = 1000;
	/**
	 * Play command built by doNowPlayingCmd or doRepalceQueueCmd; the handler's 9/11 branch sends
	 * it when mShouldDispatchPlayCmd is set.
	 */
	private PlayingControlCmd nowPlayingCmd = null;
	private boolean mShouldDispatchPlayCmd; 
	private Device curDevice;
	/**
	 * Working copy of the selected player's queue, refreshed by
	 * getCurrentPlayingStatusAndPlayingQueue before each command.
	 */
	private ArrayList<SongQueueItem> curSongQueue = new ArrayList<SongQueueItem>();
	private PlayingStatus curPlayingStatus;
	private Thread dataLoadThread = null;
	private Dialog loadDataProgress;
	/**
	 * Intent extras. In timer music mode a row tap edits a timer list instead of a player queue;
	 * curTimerIndex is -1 when the extra is absent.
	 */
	private boolean isTimerMusicMode = false;
	private boolean isTimerEditMode = false;
	private int curTimerIndex = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Stored in the base-class fields before super.onCreate runs, so they are already set
		// during it.
		mActivity = this;
		mActivityHandler = mUiHandler;
		super.onCreate(savedInstanceState);
		if ( HbmsApplication.orientationLock ){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		// requestWindowFeature has to come before setContentView below, as Android requires.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);	
		
		mHbmsApp = (HbmsApplication) getApplication();
		mHbmsService = DeviceManager.getHbmshService();
		mHbmsServiceHandler = DeviceManager.getHbmsServiceHandler();

		setContentView(R.layout.music_library_mng_download);
		
		Intent dataIntent = getIntent();
		isTimerMusicMode = dataIntent.getBooleanExtra("timer_music_mode", false);
		curTimerIndex = dataIntent.getIntExtra("timer_index", -1);
		isTimerEditMode = dataIntent.getBooleanExtra("timer_edit",false);
		
		// The adapter starts on the still-empty mFavItems; rows arrive later through the handler.
		adapter = new MyFavoriteAdapter(
				this,
				mFavItems,
				R.layout.music_library_mng_favorite_list_item,
				R.id.music_library_mng_favorite_list_item_tv_fav_name,
				R.id.music_library_mng_favorite_list_item_tv_misc_info,
				R.id.music_library_mng_favorite_list_item_imgvw_fav_type);
		adapter.setOnFavItemCountChangedListner(this);
		initView();
		initBotttomEditView(); 

	} 
	
	
	/**
	 * Runs on the loader thread. It takes the local MAC from DeviceManager, or derives it from the
	 * local IP, and returns an empty list without posting if neither gives one. Otherwise it
	 * queries the song table for this MAC, keeping rows with downloadeds='1', wraps each row as a
	 * Song favorite, and posts the list to mUiHandler.
	 */
	private ArrayList<MyMusicFavorite> getLocalCatchedFavorite() { 
		ArrayList<MyMusicFavorite> localSong = new ArrayList<MyMusicFavorite>();
		ContentResolver contResolve = getContentResolver();
		String localMac = DeviceManager.getLocalDevicemac();
		if ( TextUtils.isEmpty(localMac)){
			localMac = Tools.getDeviceMacByIp(Tools.getLocalHostIp());
		}
		
		if ( !TextUtils.isEmpty(localMac)){
			mLocalMac = localMac;
		}else{
			return localSong;
		}
		
		Uri query_uri = Uri
				.parse("content://com.duya.provider.Musicsource/table_song/"
						+ localMac);
		Cursor cursor = contResolve.query(query_uri, null, "downloadeds='1'",
				null, null);
		// A null cursor or no rows goes straight to the post with an empty list.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String sourceId = cursor.getString(cursor
						.getColumnIndex("source_id"));
				long songID = cursor.getLong(cursor
						.getColumnIndex("song_id"));
				String songName = cursor.getString(cursor
						.getColumnIndex("song_name"));
				String artistName = cursor.getString(cursor
						.getColumnIndex("song_artist"));
				String albumName = cursor.getString(cursor
						.getColumnIndex("song_album_name"));
				String ip = cursor.getString(cursor
						.getColumnIndex("ip"));
				
				Song song = new Song(sourceId,songID,songName,artistName,albumName);
				song.setIpString(ip);
				boolean isFavorite = false;
				int isFavoriteInt = cursor.getInt(cursor.getColumnIndex("is_fav"));
				// is_fav and is_song_pic_req are stored as integers; any non-zero value counts as
				// true.
				isFavorite = isFavoriteInt == 0 ? false:true;
				int isSongAlbumReqInt = cursor.getInt(cursor.getColumnIndex("is_song_pic_req"));
				boolean songThumbnailRequest = isSongAlbumReqInt == 0?false:true;
				song.setFavorite(isFavorite);
				song.setSongThumbnaiRequest(songThumbnailRequest);
				localSong.add(new MyMusicFavorite(MyMusicFavoriteType.Song, song));
			} while (cursor.moveToNext());
			cursor.close();
		}
		// mUiHandler is null after onDestroy, so a load that finishes late posts nothing.
		if (mUiHandler != null) {
			Message.obtain(mUiHandler, MSG_FAVORITE_CHANGED, localSong).sendToTarget();
		}
		return localSong;
	}


	/**
	 * Interrupts any earlier loader and drops the reference before starting a new one, so
	 * dataLoadThread always holds the latest thread.
	 */
	private void initListViewData(){

		if ( dataLoadThread != null ){ 
			dataLoadThread.interrupt();
			dataLoadThread = null;
		} 
		// Shows the spinner only if it is not already showing.
		if ( loadDataProgress != null && !loadDataProgress.isShowing() ){
			loadDataProgress.show(); 
		}
		

		dataLoadThread = new Thread(){
			public void run() {
				getLocalCatchedFavorite();
			}
		}; 
		dataLoadThread.start();
	}
	
	
	/**
	 * Keeps one highlighted row per list by storing the last tapped row view in the ListView's
	 * tag. The old view is reset to the normal background before the new one is marked.
	 */
	private void prsistentListViewPressedState(ListView parent, View curView){
		View oldView = (View) parent.getTag();
		if ( oldView!=null){ 
			oldView.setBackgroundResource(R.drawable.source_list_item_normal);
		} 
		parent.setTag(curView);
		curView.setBackgroundResource(R.drawable.source_list_item_selected);
	}
	
	/**
	 * Copies the queue and status for curDevice. A coordinator uses the group maps keyed by
	 * DeviceManager.curGroupID; a plain player uses the per-device maps. For any non-null device
	 * curSongQueue is emptied and refilled item by item, so edits to it leave DeviceManager's list
	 * alone. With no device both stay as they were.
	 */
	private void getCurrentPlayingStatusAndPlayingQueue(){
		ArrayList<SongQueueItem> tmpBk = null;
		if ( curDevice != null ){
			if ( curDevice.isCoordinatorDevice() ){
				curPlayingStatus = DeviceManager.curGroupPlayingStatusMap.get(DeviceManager.curGroupID);	
				tmpBk = DeviceManager.mAllGroupSongQueue.get(DeviceManager.curGroupID); 
			}else if ( curDevice.isPlayerDevice() ){
				curPlayingStatus = DeviceManager.curPlayingStatusMap.get(curDevice);
				tmpBk = DeviceManager.mAllSongQueue.get(curDevice); 
			}
			
			curSongQueue.clear();
			if ( tmpBk!=null && !tmpBk.isEmpty()){ 

				SongQueueItem ssitem;  
				for ( int i=0;i<tmpBk.size();i++ ){
					ssitem = tmpBk.get(i);
					curSongQueue.add(ssitem); 
				}   
			} 
		} 
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Read again on every resume, because the service and the selected device live in
		// DeviceManager rather than in this activity.
		mHbmsService = DeviceManager.getHbmshService();
		curDevice = DeviceManager.curDevice;
		curPlayingStatus = DeviceManager.curPlayingStatusMap.get(curDevice);

		((HbmsApplication) getApplication())
				.set_activity_handler(mUiHandler);
		
		if (mHbmsService != null) {
			mHbmsService.set_activity_handler(mUiHandler);
		}

		
		// A device that has vanished is dropped only when other devices are known; with an empty
		// container curDevice is kept.
		if (curDevice != null && !DeviceManager.isDeviceExist(curDevice) && !DeviceManager.mDeviceContainer.isEmpty()) {
			curDevice = null;
		}
		
		// A device locked by another holder is treated as no selection.
		if (curDevice != null && curDevice.isLocked()
				&& !curDevice.isLockedBySelf()) {
			curDevice = null;
		}
		
		if ( cntView!=null ){
			cntView.updatePlayingStatus(curPlayingStatus, curDevice);
		}
		
		if ( curDevice != null ){ 
			// An empty device name falls back to the device IP.
			mDeviceNameView.setText(curDevice.getDeviceName().length() == 0?curDevice.getDeviceIp():curDevice.getDeviceName());
			cntView.setVisibility(View.VISIBLE);
		}
		else{
			mDeviceNameView.setText(R.string.no_selected_player_tip);
			cntView.setVisibility(View.GONE);
		}
		
		// Timer mode overrides the header text set above.
		if ( isTimerMusicMode ){
			mDeviceNameView.setText(R.string.timer_music);
		}
		
		getCurrentPlayingStatusAndPlayingQueue(); 
	}

	/**
	 * Builds the untitled, transparent spinner dialog, wires the back button and the list, then
	 * starts the load. loadDataProgress must exist before initListViewData so that the spinner can
	 * be shown.
	 */
	private void initView() {

		loadDataProgress = new Dialog(this);
		loadDataProgress.getWindow().setGravity(Gravity.CENTER);
		// On a Dialog too, requestWindowFeature must come before setContentView.
		loadDataProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadDataProgress.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		loadDataProgress.setContentView(new ProgressBar(this));
		loadDataProgress.setCanceledOnTouchOutside(false);
		
		mFavoriteBtView = findViewById(R.id.music_library_mng_favorite_title_imgvw_fav);
		mFavoriteBtView.setOnClickListener(this);

		mDeviceNameView = (TextView) findViewById(R.id.music_library_mng_favorite_title_tv_device_name);

		myFavoriteFooterView = LayoutInflater.from(this).inflate(
				R.layout.list_footer, null);

		mFavoriteListView = (ListView) findViewById(R.id.music_library_mng_favorite_listvw_music_list);
		// The counter footer is added before setAdapter, which older Android versions require, and
		// is not selectable.
		mFavoriteListView.addFooterView(myFavoriteFooterView, null, false);
		mFavoriteListView.setAdapter(adapter);
		mFavoriteListView.setOnItemClickListener(this);

		initListViewData();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Stops the loader and clears mUiHandler; getLocalCatchedFavorite checks mUiHandler for null
	 * before posting.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if ( dataLoadThread!=null ){

			dataLoadThread.interrupt();
			dataLoadThread = null;
		}
		mUiHandler = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.music_library_mng_favorite_title_imgvw_fav: {
			finish();
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Wires the edit toggle and the edit bar's Cancel and OK. Entering edit mode shows the edit
	 * bar and hides the playing bar when a device is selected; without one, onResume has already
	 * hidden the bar. Leaving edit mode reverses both.
	 */
	private void initBotttomEditView() {
		cntView = (PlayingCntView) findViewById(R.id.music_source_mng_bottom_pan);
		editView = findViewById(R.id.music_library_mng_favorite_bottom_edit_cnt);
		mFavoroteEditBtView = findViewById(R.id.music_library_mng_favorite_title_imgvw_edit);
		mFavoroteEditBtView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isEditMode) {
					isEditMode = true;
					adapter.setEditMode(true);
					adapter.notifyDataSetChanged();
					((Button) v)
							.setBackgroundResource(R.drawable.edit_bt_bg_pressed);

					if (curDevice != null) {
						cntView.setVisibility(View.GONE);
					}

					editView.setVisibility(View.VISIBLE);
				} else {
					isEditMode = false;
					adapter.setEditMode(false);
					adapter.notifyDataSetChanged();
					((Button) v)
							.setBackgroundResource(R.drawable.edit_bt_bg_normal);
					if (curDevice != null) {
						cntView.setVisibility(View.VISIBLE);
					}

					editView.setVisibility(View.GONE);
				}
			}
		});

		View cancelBtView = findViewById(R.id.music_library_mng_favorite_edit_bottom_bt_cancel);
		cancelBtView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isEditMode = false;
				// Cancel gives the adapter a clone of mFavItems, discarding deletions made in the
				// adapter during edit; the provider and cache files are left unchanged.
				adapter.setAllItems((ArrayList<MyMusicFavorite>) mFavItems
						.clone());
				adapter.setEditMode(false);
				adapter.notifyDataSetChanged();
				mFavoroteEditBtView
						.setBackgroundResource(R.drawable.edit_bt_bg_normal);
				if (curDevice != null) {
					cntView.setVisibility(View.VISIBLE);
				}
				editView.setVisibility(View.GONE);

				updateCounterUI(
						myFavoriteFooterView,
						mFavItems.size() == 0 ? getText(R.string.empty)
								.toString() : String.format(
								getText(R.string.song_count).toString(),
								adapter.getAllItems().size()));
			}
		});

		// OK keeps the adapter's edited list. For each item the adapter reports deleted, it
		// removes the provider row by source ID and song ID and deletes cache files that match the
		// song name, along with their media store entries, then drops the item from mFavItems.
		View okBtView = findViewById(R.id.music_library_mng_favorite_edit_bottom_bt_ok);
		okBtView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isEditMode = false;
				adapter.setEditMode(false);
				mFavoroteEditBtView
						.setBackgroundResource(R.drawable.edit_bt_bg_normal);
				if (curDevice != null) {
					cntView.setVisibility(View.VISIBLE);
				}
				editView.setVisibility(View.GONE);

				updateCounterUI(
						myFavoriteFooterView,
						adapter.getAllItems().size() == 0 ? getText(
								R.string.empty).toString() : String.format(
								getText(R.string.song_count).toString(),
								adapter.getAllItems().size()));

				ArrayList<MyMusicFavorite> myFavors = adapter
						.getAlreadyDeledItems();

				ContentResolver conResolve = getContentResolver();
				ContentValues conValues = new ContentValues();
				conValues.put("is_fav", false);
				for ( MyMusicFavorite myfav: myFavors){
					Song favSong = myfav.getSong(); 
					Uri uri_del = Uri.parse("content://com.duya.provider.Musicsource/table_song/"+favSong.getSongSourceID()+"/"+favSong.getSongID());
					conResolve.delete(uri_del, null, null);
					File sFile = new File( Environment.getExternalStorageDirectory()+"/hbms/cache/");
					ContentResolver conResolver = getContentResolver();
					File[] cacheFiles = sFile.listFiles();
					// the cache folder may not exist yet
					if ( cacheFiles != null ){
						for ( File ssFile : cacheFiles ){
							// A cache file matches when its name contains the song name, e.g. song
							// 'Rain' matches both 'Rain.mp3' and 'Rainbow.mp3'.
							if ( ssFile.getName().contains(favSong.getSongName())){
								ssFile.delete();
								// The media store entry is removed by its file path so the deleted
								// file no longer shows in audio queries.
								conResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{ssFile.getAbsolutePath()});
							}
						} 
					}
					mFavItems.remove(myfav);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Writes the text into the footer's tv_counter and requests a new layout; a null view does
	 * nothing.
	 */
	private void updateCounterUI(View view, String text) {
		if (view != null) {

			TextView textView = (TextView) view.findViewById(R.id.tv_counter);
			textView.setText(text);
			view.requestLayout();
		}
	}

	/**
	 * In timer mode a tap opens the add/replace dialog for the timer lists. Otherwise it opens the
	 * play dialog, but only outside edit mode. In every case the row is highlighted and recorded
	 * as selected.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int arg2,
			long arg3) {
		switch ( parent.getId() ){
		case R.id.music_library_mng_favorite_listvw_music_list:{ 
			MyMusicFavorite myFavor = (MyMusicFavorite)(parent.getAdapter().getItem(arg2));

			if (isTimerMusicMode) {
				initTimerModeDlg(myFavor.getSong());
			} else if (!isEditMode) { 
				initPopDlg(myFavor.getSong()); 
			}
			prsistentListViewPressedState((ListView) parent, view);
			adapter.setCurrentSelectedIndex(arg2);
			break;
		} 
		}
	}
	
	
	/**
	 * Used when no player is selected. It lists the players from DeviceManager, and on OK makes
	 * the chosen one both curDevice and DeviceManager.curDevice before running the requested
	 * operation. With no players it only shows a toast.
	 */
	private void showChoiceSinglePlayerDialog(final Object queue,
			final QueueOperationMode opMode) {

		ArrayList<Device> players = DeviceManager.getAllPlayerDevice(false);
		if (null != players && !players.isEmpty()) {
			final SingleChoicePlayerDialog sigDialog = new SingleChoicePlayerDialog(
					this, players);
			sigDialog.show();
			sigDialog.setOnOKButtonListener(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Object obj = sigDialog.getSelectedItem();
					if (obj != null && (obj instanceof Device)) {

						curDevice = ((Device) obj);
						DeviceManager.curDevice = curDevice;
						switch (opMode) {
						case NowPlaying: {
							doNowPlayingCmd(queue);
							break;
						}
						case AddToQueue: {
							doAddToPlayLists(queue);
							break;
						}
						case ReplaceQueue: {
							doRepalceQueueCmd(queue);
							break;
						}
						}
						cntView.setVisibility(View.VISIBLE);
					}

					if (obj != null) {
						Misc.d("singlechoice", obj.toString());
					}
				}
			});
		} else {
			UiTools.ShowToast(MyDownloadMngActivity.this, "No players!");
		}
	}
	
	/**
	 * Flags shared by the add and now-playing paths; each path resets them to false before use.
	 */
	private boolean isAlReadyAdded = false;
	private boolean overMode = false;
	/**
	 * Adds the item's songs to the player's queue. When curDevice's IP is this phone's IP, the
	 * items go straight into DeviceManager.mAllSongQueue. Otherwise supported songs are collected
	 * into curSongQueue and an add command (one song) or total-replace command (several songs)
	 * goes to the service handler with what 10.
	 */
	private void doAddToPlayLists(Object obj){
		
			if ( obj != null) { 
				getCurrentPlayingStatusAndPlayingQueue();
				ArrayList<SongQueueItem> queueItems = getSongQueueItems(obj);
				boolean multiMode = false;
				if ( queueItems.size()>1){
					multiMode = true;
				}
				isAlReadyAdded = false;
				overMode = false;
				final SongQueueEditCmd  cmd = new SongQueueEditCmd(
						  curDevice, (short) 0,
						  QueueOperate.add,
						  curDevice.getCurrentPlayerQueueVersion()); 
				
				 // With several songs the command replaces the whole queue, so the local copy is
				 // emptied and the insert index becomes 0.
				 if ( multiMode && curSongQueue != null ){
					 curSongQueue.clear();
					 cmd.setOpMode(QueueOperate.totalreplace);
					}
					// For one song the insert index is the current queue length; e.g. 7 queued
					// songs puts it at index 7.
					cmd.setIndexToAddSong(curSongQueue.size());
				  
				  if (  curDevice != null &&
					      curDevice.getDeviceIp().equals(Tools.getLocalHostIp()) ){
					  ArrayList<SongQueueItem> queue =  DeviceManager.mAllSongQueue.get(curDevice); 
					  if ( queue == null ){ 
						  queue = new ArrayList<SongQueueItem>();
						  queue.addAll(queueItems);
						  DeviceManager.mAllSongQueue.put(curDevice, queue);
					  }else{
						  queue.addAll(queueItems);
					  } 
				  }
				  else{  
						if ( curDevice != null && curDevice.isCoordinatorDevice() ){
							cmd.setGpId(DeviceManager.curGroupID);
						} 
						// A single unsupported song shows a toast and aborts; in a batch,
						// unsupported songs are skipped without notice.
						for (SongQueueItem sitem : queueItems) { 
							if ( !Tools.isSupportedMusicFormat(curDevice,
									sitem.getSongId()) ) {
								
								if ( !multiMode ){
									UiTools.ShowToast(
											MyDownloadMngActivity.this,
											R.string.not_support_format);
									return;
								} 
								
							} else {
								curSongQueue.add(sitem);
							}
						} 
						// A batch is cut to the device maximum; e.g. 120 songs with a maximum of
						// 100 keeps the first 100. A single song is sent alone, while curSongQueue
						// holds the old queue plus it.
						if ( multiMode ){
							if ( curSongQueue.size() <= curDevice.getSongQueueMaxCount() ){
								cmd.setSongQueue(curSongQueue);
							}else{
								List<SongQueueItem> s =  curSongQueue.subList(0,curDevice.getSongQueueMaxCount());
								curSongQueue = new ArrayList<SongQueueItem>(s);
								cmd.setSongQueue(curSongQueue);
							}			
						}else{
							cmd.setSongQueue(queueItems);
						}
						// The queue counts as full at maximum+1 items. If the playing song is then
						// at index 0, sending waits for Yes in a dialog, which also sets the
						// status to idle. If it is elsewhere, overMode is cleared and the command
						// is sent below; with no playing song overMode stays true.
						if ( curPlayingStatus != null && curSongQueue.size() == curDevice.getSongQueueMaxCount() + 1 ){//queue is full.
							overMode = true;
							Song s = curPlayingStatus.curPlayingSong;
							if ( s != null ){
								int index = curSongQueue.indexOf(new SongQueueItem(s.getSongSourceID(), "", 5001, s.getSongID()));
								if ( index == 0 ){
									AlertDialog dlg = new AlertDialog.Builder(MyDownloadMngActivity.this)
									.setMessage("The Song current playing will be stopped.\rAre you sure ?")
									.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if ( !isAlReadyAdded ){
												Message.obtain(mHbmsServiceHandler,
														10,
														cmd).sendToTarget();
											} 
											if ( curPlayingStatus != null ){
												curPlayingStatus.curPlayingStatus = PlayingStatus.Status.idle;
											} 
										}
									}).setNegativeButton("No", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}).create();
									dlg.setCanceledOnTouchOutside(false);
									dlg.show();  
								}else{ 
									overMode = false;
								}  
							}
						}else{
							overMode = false;
						}
						// The immediate send, skipped while the full-queue dialog decides.
						if ( !isAlReadyAdded && !overMode ){
							Message.obtain(mHbmsServiceHandler,
									10,
									cmd).sendToTarget();
						} 
				 }
			  
			}
			
		
		
		
	}

	/**
	 * Queues the item's songs and starts playing one. For a local device it only appends to
	 * DeviceManager.mAllSongQueue. Otherwise it builds the queue command as doAddToPlayLists does,
	 * asks the player to start at a 1-based position, sends it with what 10, then sets the local
	 * playing status and builds nowPlayingCmd. Exceptions are logged, not rethrown.
	 */
	private void doNowPlayingCmd(Object obj) {
		if (obj != null) {
			getCurrentPlayingStatusAndPlayingQueue();
			ArrayList<SongQueueItem> queueItems = getSongQueueItems(obj);
			boolean multiMode = false;
			if ( queueItems.size()>1){
				multiMode = true;
			}

			
			if (  curDevice != null &&
				      curDevice.getDeviceIp().equals(Tools.getLocalHostIp()) ){
				  ArrayList<SongQueueItem> queue =  DeviceManager.mAllSongQueue.get(curDevice); 
				  if ( queue == null ){ 
					  queue = new ArrayList<SongQueueItem>();
					  queue.addAll(queueItems);
					  DeviceManager.mAllSongQueue.put(curDevice, queue);
				  }else{
					  queue.addAll(queueItems);
				  } 
			  }
			  else{  
				try{
					final SongQueueEditCmd cmd = new SongQueueEditCmd(
							curDevice, (short) 0, QueueOperate.add,
							curDevice.getCurrentPlayerQueueVersion()); 
					if ( multiMode && curSongQueue != null ){
						 curSongQueue.clear();
						 cmd.setOpMode(QueueOperate.totalreplace);
						}
						cmd.setIndexToAddSong(curSongQueue.size());
					int index = 0;
					isAlReadyAdded = false;
					overMode = false;
					if ( curDevice != null && curDevice.isCoordinatorDevice() ){
						cmd.setGpId(DeviceManager.curGroupID);
					}
					if ( curSongQueue != null ){
						for (SongQueueItem s : queueItems) {
							if ( !Tools.isSupportedMusicFormat(curDevice,
									s.getSongId()) ) {
								if ( !multiMode ){
									UiTools.ShowToast(
											MyDownloadMngActivity.this,
											R.string.not_support_format);
									return;
								} 
							} else {
								curSongQueue.add(s);
							}
						} 
						if ( multiMode ){
							if ( curSongQueue.size() <= curDevice.getSongQueueMaxCount() ){
								cmd.setSongQueue(curSongQueue);
							}else{
								List<SongQueueItem> s =  curSongQueue.subList(0,curDevice.getSongQueueMaxCount());
								curSongQueue = new ArrayList<SongQueueItem>(s);
								cmd.setSongQueue(curSongQueue);
							}			
						}else{
							cmd.setSongQueue(queueItems);
						}
						// index is the 0-based song to play. If the queue fits, it is the first
						// newly added song: 5 old plus 1 new gives 6-1=5. Past the maximum it is
						// the last song.
						if ( curSongQueue.size() <= curDevice.getSongQueueMaxCount() ){
							
							if ( isAlReadyAdded ){
								index = curSongQueue.indexOf(queueItems.get(0));
							}else{
								index = curSongQueue.size() - queueItems.size();//last new added song 
							}
						}else{
							index = curSongQueue.size() - 1;//last song
						} 
					
					}else{

						cmd.setSongQueue(queueItems);
						index = 0;
						curSongQueue = queueItems;
					}
					 
					
					if ( !isAlReadyAdded && !overMode ){
						// Player positions are 1-based, so index 5 becomes 6.
						cmd.setPlayThisCmdQueue(true, index + 1);
						mShouldDispatchPlayCmd = false;
						Message.obtain(mHbmsServiceHandler,
								10,
								cmd).sendToTarget();
					}
					 
					if ( index >= 0 ){
							PlayingMode playingMode = new PlayingMode(
									PlayingMode.PlayingAction.PlaySomeone);
							playingMode.setSongIndex(index + 1);
							
							// The song is looked up by queue item and the status set to playing
							// from progress 0 with isActiveUpdate, which makes the handler ignore
							// incoming updates for 5 seconds.
							if ( curPlayingStatus != null ){
								curPlayingStatus.curPlayingSong = DatabaseTools.getSongFromDataBase(mHbmsApp, curSongQueue.get(index).getDmsID(), curSongQueue.get(index).getSongId());
								Misc.d("test","index="+index + "cur playing  = "+curPlayingStatus.curPlayingSong.toString());
								curPlayingStatus.curPlayingStatus = PlayingStatus.Status.playing;
								curPlayingStatus.curPlayingIndex = index + 1;
								curPlayingStatus.curProgress = 0;
								curPlayingStatus.isActiveUpdate = true;
								cntView.updatePlayingStatus(curPlayingStatus,curDevice);
							} 
							nowPlayingCmd = new PlayingControlCmd(
									curDevice, playingMode);
							
							if ( curDevice != null && curDevice.isCoordinatorDevice() ){
								nowPlayingCmd.setGroupID(DeviceManager.curGroupID);
							} 
							// The queue command already carries the play position, so
							// nowPlayingCmd is sent here only when isAlReadyAdded is set;
							// otherwise it waits for the handler's dispatch branch.
							if ( isAlReadyAdded ){
								Message.obtain(mHbmsServiceHandler,
										14,
										nowPlayingCmd).sendToTarget(); 
								mShouldDispatchPlayCmd = false;
							}else{
								mShouldDispatchPlayCmd = false; 
							}
					} 
				}catch(Exception e){
					Misc.e("addplay", e.toString(),e);
				} 
				 
			  }
		}
	}
	
	/**
	 * Replaces the player's whole queue with the item's supported songs and plays from position 1.
	 * A single unsupported song aborts with a toast; in a batch, unsupported songs are removed
	 * first. Unlike the add paths, there is no local-device branch and no cut to the queue
	 * maximum.
	 */
	private void doRepalceQueueCmd(Object obj){
		if ( obj != null) { 
			getCurrentPlayingStatusAndPlayingQueue();
			ArrayList<SongQueueItem> queueItems = getSongQueueItems(obj);
			boolean isMulmMode = false;
			if ( queueItems.size() > 1 ){isMulmMode = true;}
			final SongQueueEditCmd cmd = new SongQueueEditCmd(
					curDevice, (short) 0, QueueOperate.totalreplace,
					curDevice.getCurrentPlayerQueueVersion());  
			if ( curDevice != null && curDevice.isCoordinatorDevice() ){
				cmd.setGpId(DeviceManager.curGroupID);
			} 

			if ( curSongQueue == null ){
				curSongQueue = new ArrayList<SongQueueItem>();
			}
			// removeAll with the list itself empties it, as clear() would.
			curSongQueue.removeAll(curSongQueue); 
			ArrayList<SongQueueItem> notSupportFormatSong = new ArrayList<SongQueueItem>();
			
			
			if ( isMulmMode ){ 
				for ( SongQueueItem s : queueItems ){
					if ( !Tools.isSupportedMusicFormat(curDevice,
							s.getSongId()) ) {
						notSupportFormatSong.add(s);
					}
				} 
				queueItems.removeAll(notSupportFormatSong);
			}else{
				if ( !Tools.isSupportedMusicFormat(curDevice,
						queueItems.get(0).getSongId()) ) {
					UiTools.ShowToast(MyDownloadMngActivity.this,
							R.string.not_support_format);
					return;
				}
			}  
			curSongQueue.addAll(queueItems);
			cmd.setSongQueue(curSongQueue);
			cmd.setPlayThisCmdQueue(true, 1);
			// Cleared here; the pop-up's Replace button sets it again right after this returns, so
			// the handler will send nowPlayingCmd.
			mShouldDispatchPlayCmd = false;
			Message.obtain(mHbmsServiceHandler,
					10,
					cmd).sendToTarget();
			PlayingMode playMode = new PlayingMode(
	                PlayingMode.PlayingAction.PlaySomeone );
	           playMode.setSongIndex(1);     
			nowPlayingCmd = new PlayingControlCmd(
							curDevice,playMode);
		}
	}

	/**
	 * Song, artist or album name for a dialog title; null and other types give an empty string.
	 */
	private String getPopTitleString(Object obj){
		
		return obj == null? "" : obj instanceof Song?((Song)obj).getSongName() : obj instanceof Artist? ((Artist)obj).getArtistName() : obj instanceof Album ? ((Album)obj).getAlbumName() : "";
	}
	/**
	 * Two-button dialog for timer music mode. The first button adds songs: in timer edit mode
	 * every song goes to the timer at curTimerIndex, and an out-of-range index such as the default
	 * -1 adds nothing. Otherwise only songs not already in DeviceManager.curTimerMusicList are
	 * appended.
	 */
	private void initTimerModeDlg(final Object obj){
		if ( obj != null ){
		View dlgView = getLayoutInflater().inflate(R.layout.two_bt_pop_dlg, null);
		final Dialog dlg = new Dialog(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);  
		WindowManager.LayoutParams para = new WindowManager.LayoutParams();  
		dlg.addContentView(dlgView, para);

		Button quit_bt = (Button)dlg.findViewById(R.id.bt_return);
		quit_bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		}); 

		TextView titleView = ((TextView)dlg.findViewById(R.id.two_bt_pop_dlg_title));
		titleView.setText(getPopTitleString(obj));
		Button first_bt =((Button)dlg.findViewById(R.id.two_bt_pop_dlg_first_bt)); 
		first_bt.setOnClickListener(new OnClickListener() {   
			@Override
			public void onClick(View v) {
				ArrayList<SongQueueItem> queueItems = getSongQueueItems(obj);
				if ( isTimerEditMode ){
					if ( curTimerIndex >=0 && curTimerIndex < DeviceManager.mAllHbmsTimer.size()){
						HbmsTimer curTimerMisc =  DeviceManager.mAllHbmsTimer.get(curTimerIndex);
						// Timer edit mode adds without a duplicate check, unlike the list path
						// below.
						for ( SongQueueItem s : queueItems ){ 
							curTimerMisc.AddSongQueueItem(s);
						}
					}
				}else{
					for ( SongQueueItem s : queueItems ){
						if ( !DeviceManager.curTimerMusicList.contains(s)){
							DeviceManager.curTimerMusicList.add(s);
						}
					} 
				}   
				dlg.dismiss();
			}
		});
		Button second_bt =((Button)dlg.findViewById(R.id.two_bt_pop_dlg_second_bt)); 
		second_bt.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) {
				// Second button replaces. The timer at curTimerIndex, or curTimerMusicList, is
				// emptied before the songs are added.
				ArrayList<SongQueueItem> queueItems = getSongQueueItems(obj);
				if ( isTimerEditMode ){
					if ( curTimerIndex >=0 && curTimerIndex < DeviceManager.mAllHbmsTimer.size()){
						HbmsTimer curTimerMisc =  DeviceManager.mAllHbmsTimer.get(curTimerIndex);
						for (TimerMisc tm : curTimerMisc.getAllTimerMiscInfo()) tm.emptyTimerQueueItem();
						for ( SongQueueItem s : queueItems ){ 
							curTimerMisc.AddSongQueueItem(s);
						}
					}
				}else{
					// After clearing, the contains check still drops repeats within the new batch.
					DeviceManager.curTimerMusicList.clear();
					for ( SongQueueItem s : queueItems ){
						if ( !DeviceManager.curTimerMusicList.contains(s)){
							DeviceManager.curTimerMusicList.add(s);
						}
					} 
				}    
				dlg.dismiss(); 
			}
		});   
		dlg.show();
		}
	}
	
	/**
	 * Opens the play/queue/replace dialog only when no device is selected or the first byte of its
	 * task mode buffer is 0. Without a device, each button first asks for a player. The flag each
	 * button sets tells the handler's dispatch branch whether to send nowPlayingCmd.
	 */
	private void initPopDlg(final Song obj) {
		if (curDevice == null || curDevice.getCurTaskModeBuffer()[0] == 0x00) {
			Dialog dlg = new Dialog(this);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
			
			View dlgView = LayoutInflater.from(this).inflate(
					R.layout.music_source_pop_dlg, null);    

			WindowManager.LayoutParams para = new WindowManager.LayoutParams();
			dlg.addContentView(dlgView, para); 
			TextView sTitleView = (TextView) dlgView
					.findViewById(R.id.cur_selected_song_name);
			sTitleView.setText(obj.getSongName());
			final Dialog popDlg = dlg;
			View quit = popDlg.findViewById(R.id.bt_return);
			quit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popDlg.cancel();
				}
			});

			View btPlay = popDlg.findViewById(R.id.bt_playing_now);
			btPlay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					if (curDevice == null) {
						showChoiceSinglePlayerDialog(obj,
								QueueOperationMode.NowPlaying);
					} else {
						doNowPlayingCmd(obj);
					}
					// Set after doNowPlayingCmd, which clears it, so the pending command goes out
					// on the handler's next 9 or 11 message.
					mShouldDispatchPlayCmd = true;
					popDlg.cancel();
				}
			});
			View addToPlayList = popDlg
					.findViewById(R.id.bt_add_to_playlist);
			addToPlayList.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (curDevice == null) {
						showChoiceSinglePlayerDialog(obj,
								QueueOperationMode.AddToQueue);
					} else {
						doAddToPlayLists(obj);
					}
					// Adding to the queue plays nothing, so no pending play command should be
					// dispatched.
					mShouldDispatchPlayCmd = false;
					popDlg.cancel();
				}
			});

			View replacePlayList = popDlg
					.findViewById(R.id.bt_repalce_cur_playlist);
			replacePlayList.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (curDevice == null) {
						showChoiceSinglePlayerDialog(obj,
								QueueOperationMode.ReplaceQueue);
					} else {
						doRepalceQueueCmd(obj);
					}
					mShouldDispatchPlayCmd = true;
					popDlg.cancel();
				}
			});

			popDlg.findViewById(R.id.bt_add_to_myfavorite).setVisibility(
					View.GONE);
			popDlg.show();

			popDlg.findViewById(R.id.bt_download_tolocal).setVisibility(
					View.GONE);
			popDlg.findViewById(R.id.bt_delete).setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Expands a Song, Album or Artist into queue items, one per song in album order. Each item
	 * gets the song's source ID, the IP of the matching MusicServer device if DeviceManager knows
	 * it (else the IP stored on the song), the fixed value 5001 and the song ID. Other types give
	 * an empty list.
	 */
	private ArrayList<SongQueueItem> getSongQueueItems(final Object obj) {
		final ArrayList<SongQueueItem> items = new ArrayList<SongQueueItem>();
		if (obj instanceof Song) {
			final Song s = (Song) obj;
			Device source = DeviceManager.getDeviceByID(
					s.getSongSourceID(),  DeviceType.MusicServer);
			if (source != null) {
				items.add(new SongQueueItem(s.getSongSourceID(), source
						.getDeviceIp(), 5001, s
						.getSongID()));
			} else {
				items.add(new SongQueueItem(s.getSongSourceID(), s
						.getIpString(), 5001, s
						.getSongID()));
			}
		}
		if (obj instanceof Album) {
			final Album album = (Album) obj;
			ArrayList<Song> songs = album.getSongs();
			for (int i = 0; i < songs.size(); i++) {
				Song s = songs.get(i);
				Device source = DeviceManager.getDeviceByID(
						s.getSongSourceID(),  DeviceType.MusicServer);
				if (source != null) {
					items.add(new SongQueueItem(s.getSongSourceID(), source
							.getDeviceIp(), 5001, s
							.getSongID()));
				} else {
					items.add(new SongQueueItem(s.getSongSourceID(), s
							.getIpString(), 5001, s
							.getSongID()));
				}
			}
		}
		if (obj instanceof Artist) {

			Artist at = (Artist) obj;
			ArrayList<Album> albums = at.getAllAlbums();
			for (int i = 0; i < albums.size(); i++) {
				ArrayList<Song> songs = albums.get(i).getSongs();
				for (int j = 0; j < songs.size(); j++) {
					Song s = songs.get(j);
					Device source = DeviceManager.getDeviceByID(
							s.getSongSourceID(),  DeviceType.MusicServer);
					if (source != null) {
						items.add(new SongQueueItem(s.getSongSourceID(), source
								.getDeviceIp(), 5001, s
								.getSongID()));
					} else {
						items.add(new SongQueueItem(s.getSongSourceID(), s
								.getIpString(), 5001, s
								.getSongID()));
					}
				}
			}

			return items;

		} 
		
		return items;
	}
	
	/**
	 * Adapter callback. The footer is updated only when isChanged is true, showing the empty text
	 * for 0 items.
	 */
	@Override
	public void onItemsCountChanged(boolean isChanged, int mItemsCount) {
		if (isChanged) {
			updateCounterUI(
					myFavoriteFooterView,
					mItemsCount == 0 ? getText(R.string.empty)
							.toString() : String.format(
							getText(R.string.song_count).toString(),
							mItemsCount));
		}
	}
}
