/*
 * Shows the favorite songs cached in a content provider and lets the user play them, queue them,
 * move them into a timer's song list or delete them. A worker thread reads the favorites table and
 * posts the list to mUiHandler, which fills mFavItems and the adapter. Tapping a song opens a pop
 * dialog whose actions build SongQueueEditCmd and PlayingControlCmd objects and post them to the
 * service handler; if no player is selected, a player-choice dialog runs first. The queue commands
 * share curDevice, curSongQueue, curPlayingStatus and the isAlReadyAdded, overMode and
 * mShouldDispatchPlayCmd flags. onResume refreshes curDevice and the queue mirror before any
 * dialog action reads them.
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
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.datapersist.DatabaseTools;
import com.elsaDex.hbms.protocol.datapersist.SongsInfo;
import com.elsaDex.hbms.protocol.utils.PlayingControlCmd;
import com.elsaDex.hbms.protocol.utils.PlayingMode;
import com.elsaDex.hbms.protocol.utils.SongQueueEditCmd;
import com.elsaDex.hbms.protocol.utils.SongQueueItem;
import com.elsaDex.hbms.protocol.utils.TimerMisc;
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

import java.util.ArrayList;
import java.util.List;

public class MyFavoriteMngActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		MyFavoriteAdapter.OnFavItemsCountChanged {

	/**
	 * Log tag used by the UI handler's debug and info output.
	 */
	private final String TAG = "MyFavoriteMngActivity";
	private HbmsService mHbmsService;
	private HbmsApplication mHbmsApp;
	private TextView mDeviceNameView;
	private View mFavoriteBtView;

	private ListView mFavoriteListView;
	private MyFavoriteAdapter adapter;
	/**
	 * Committed favorites list: filled from the loader's message, restored into the adapter on
	 * cancel, and shrunk by the OK action for each deleted item.
	 */
	private ArrayList<MyMusicFavorite> mFavItems = new ArrayList<MyMusicFavorite>();

	public PlayingCntView cntView;
	private Device curDevice;
	private Handler mHbmsServiceHandler;
	/**
	 * Gate read by the UI handler on messages 9 and 11; while true, those messages forward
	 * nowPlayingCmd and a code-8 request to the service handler. The handler resets it to false
	 * after each such message.
	 */
	private boolean mShouldDispatchPlayCmd;
	public View editView;
	private View mFavoroteEditBtView;
	private boolean isEditMode = false;
	private View myFavoriteFooterView;
	/**
	 * what-code of the message that carries the loaded favorites list from the worker thread to
	 * mUiHandler.
	 */
	public final int MSG_FAVORITE_CHANGED = 1000;
	/**
	 * Built by doNowPlayingCmd or doRepalceQueueCmd and sent later as message 14, either right
	 * away or from the UI handler when mShouldDispatchPlayCmd is set.
	 */
	private PlayingControlCmd nowPlayingCmd = null;
	private boolean isTimerMusicMode = false;
	private boolean isTimerEditMode = false;
	/**
	 * Index into DeviceManager.mAllHbmsTimer when editing a timer; it defaults to -1 from the
	 * intent, which fails the range check in the timer dialog, so nothing is added.
	 */
	private int curTimerIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These are assigned before super.onCreate, so they are already in place when the base
		// class runs its own onCreate.
		mActivity = this;
		mActivityHandler = mUiHandler;
		super.onCreate(savedInstanceState);
		if (HbmsApplication.orientationLock)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		// Android requires window features to be requested before setContentView, which follows
		// below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mHbmsApp = (HbmsApplication) getApplication();
		mHbmsService = DeviceManager.getHbmshService();
		mHbmsServiceHandler = HbmsApplication.getHbmsServiceHandler();
		setContentView(R.layout.music_library_mng_favorite);
		Intent dataIntent = getIntent();
		// In timer-music mode, tapping a song opens the timer dialog instead of the play dialog,
		// and the title shows the timer label.
		isTimerMusicMode = dataIntent.getBooleanExtra("timer_music_mode", false);
		curTimerIndex = dataIntent.getIntExtra("timer_index", -1);
		isTimerEditMode = dataIntent.getBooleanExtra("timer_edit", false);
		// The adapter is handed mFavItems at construction, before any data has loaded; rows arrive
		// later through MSG_FAVORITE_CHANGED.
		adapter = new MyFavoriteAdapter(this, mFavItems,
				R.layout.music_library_mng_favorite_list_item,
				R.id.music_library_mng_favorite_list_item_tv_fav_name,
				R.id.music_library_mng_favorite_list_item_tv_misc_info,
				R.id.music_library_mng_favorite_list_item_imgvw_fav_type);
		adapter.setOnFavItemCountChangedListner(this);
		// initView starts the background load, so the adapter must already exist;
		// initBotttomEditView assigns cntView, which onResume and the handler use without always
		// checking it.
		initView();
		initBotttomEditView();

	}

	/**
	 * Looks up the current song_id in a source's song table by exact name, artist and album match,
	 * and returns the first row's id or -1 when the cursor is null or has no rows.
	 */
	private long getSongIdBySongInfo(String svrId, String songName,
			String artistName, String albumName) {
		ContentResolver contResolve = this.getContentResolver();
		// The source id is the last URI path segment, so the match is limited to that one source's
		// songs.
		Uri query_uri = Uri.parse("content://com.duya.provider.Musicsource/table_song/"
				+ svrId);
		Cursor cursor = contResolve.query(query_uri, new String[] { "song_id" },
				"song_name=? and song_artist=? and song_album_name=?  ",
				new String[] { songName, artistName, albumName }, null);
		long ret = -1;
		if (cursor != null && cursor.moveToFirst()) {
			ret = cursor.getLong(cursor.getColumnIndex("song_id"));
			cursor.close();
		}
		return ret;
	}

	/**
	 * Runs on the worker thread. It turns every row of the favorites table into a Song wrapped as
	 * a Song-type MyMusicFavorite, posts the list to the UI handler and also returns it.
	 */
	private ArrayList<MyMusicFavorite> getLocalCatchedFavorite() {
		ContentResolver contResolve = this.getContentResolver();
		Cursor cursor = contResolve.query(
				SongsInfo.SongMisc.CONTENT_URI_MYFAVOR, null, null, null, null);
		ArrayList<MyMusicFavorite> localSong = new ArrayList<MyMusicFavorite>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String sourceId = cursor.getString(cursor
						.getColumnIndex("source_id"));
				long songID = cursor.getLong(cursor.getColumnIndex("song_id"));
				String songName = cursor
						.getString(cursor.getColumnIndex("song_name"));
				String artistName = cursor.getString(cursor
						.getColumnIndex("song_artist"));
				String albumName = cursor.getString(cursor
						.getColumnIndex("song_album_name"));
				// The cached song_id is only a fallback: if the source table now has the same song
				// under id 87 while the cache says 12, the favorite uses 87; a -1 lookup keeps 12.
				long tmpId = getSongIdBySongInfo(sourceId, songName, artistName,
						albumName);
				if (tmpId >= 0) {
					songID = tmpId;
				}
				// The cached IP is kept so getSongQueueItems can still address the song when its
				// source device is not currently known.
				String ip = cursor.getString(cursor.getColumnIndex("ip"));
				Song song = new Song(sourceId, songID, songName, artistName,
						albumName);
				song.setIpString(ip);
				int isFavoriteInt = cursor.getInt(cursor
						.getColumnIndex("is_fav"));
				boolean isFavorite;
				// Both integer flag columns map 0 to false and any other value to true.
				if (isFavoriteInt == 0) {
					isFavorite = false;
				} else {
					isFavorite = true;
				}

				int isSongAlbumReqInt = cursor.getInt(cursor
						.getColumnIndex("is_song_pic_req"));
				boolean isSongPicRequest;
				if (isSongAlbumReqInt == 0) {
					isSongPicRequest = false;
				} else {
					isSongPicRequest = true;
				}
				song.setFavorite(isFavorite);
				song.setSongThumbnaiRequest(isSongPicRequest);
				localSong.add(new MyMusicFavorite(MyMusicFavoriteType.Song, song));
			} while (cursor.moveToNext());
			cursor.close();
		}
		// mUiHandler is read once into a local, because onDestroy nulls the field on the main
		// thread; after destruction the result is dropped rather than posted.
		Handler uiHandler = mUiHandler;
		if (uiHandler != null)
			Message.obtain(uiHandler, MSG_FAVORITE_CHANGED, localSong)
					.sendToTarget();
		return localSong;
	}

	private Thread dataLoadThread = null;

	/**
	 * Interrupts and forgets any earlier loader before starting a new one. The result reaches the
	 * UI only through the posted message, not through the return value.
	 */
	private void initListViewData() {
		if (dataLoadThread != null) {
			dataLoadThread.interrupt();
			dataLoadThread = null;
		}
		dataLoadThread = new Thread() {
			@Override
			public void run() {
				getLocalCatchedFavorite();
			}
		};
		dataLoadThread.start();
	}

	/**
	 * The ListView's tag remembers the last highlighted row view, so selecting a new row resets
	 * the old one to the normal background before highlighting the new one.
	 */
	private void prsistentListViewPressedState(ListView parent, View curView) {
		View oldView = (View) parent.getTag();
		if (oldView != null) {
			oldView.setBackgroundResource(R.drawable.source_list_item_normal);
		}
		parent.setTag(curView);
		curView.setBackgroundResource(R.drawable.source_list_item_selected);
	}

	private PlayingStatus curPlayingStatus;

	/**
	 * For a coordinator, reads status and queue from the group maps keyed by
	 * DeviceManager.curGroupID; for a player, reads them from the per-device maps. With no current
	 * device, curSongQueue is left untouched.
	 */
	private void getCurrentPlayingStatusAndPlayingQueue() {
		ArrayList<SongQueueItem> tmpBk = null;
		if (curDevice != null) {
			if (curDevice.isCoordinatorDevice()) {
				curPlayingStatus = DeviceManager.curGroupPlayingStatusMap
						.get(DeviceManager.curGroupID);
				tmpBk = DeviceManager.mAllGroupSongQueue
						.get(DeviceManager.curGroupID);
			} else if (curDevice.isPlayerDevice()) {
				curPlayingStatus = DeviceManager.curPlayingStatusMap
						.get(curDevice);
				tmpBk = DeviceManager.mAllSongQueue.get(curDevice);
			}
			// curSongQueue is cleared before copying, so it mirrors the stored queue and stays
			// empty when none is stored for the device or group, or when the device is neither
			// kind.
			curSongQueue.clear();
			if (tmpBk != null && !tmpBk.isEmpty()) {
				for (int i = 0; i < tmpBk.size(); i++) {
					SongQueueItem queueItem = tmpBk.get(i);
					curSongQueue.add(queueItem);
				}
			} else {
				return;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Service and current device are re-read on every resume, so changes made in DeviceManager
		// while this activity was in the background are picked up.
		mHbmsService = DeviceManager.getHbmshService();
		curDevice = DeviceManager.curDevice;
		curPlayingStatus = DeviceManager.curPlayingStatusMap.get(curDevice);
		((HbmsApplication) getApplication()).set_activity_handler(mUiHandler);
		if (mHbmsService != null)
			mHbmsService.set_activity_handler(mUiHandler);
		// A device missing from DeviceManager is dropped only when the container still holds other
		// devices; with an empty container the stale selection is kept.
		if (curDevice != null
				&& !DeviceManager.isDeviceExist(curDevice)
				&& !DeviceManager.mDeviceContainer.isEmpty())
			curDevice = null;
		// A player locked by another client is treated as no selection, which hides the playing
		// bar below.
		if (curDevice != null && curDevice.isLocked()
				&& !curDevice.isLockedBySelf()) {
			curDevice = null;
		}
		if (cntView != null)
			cntView.updatePlayingStatus(curPlayingStatus, curDevice);
		if (curDevice != null) {
			String devName = curDevice.getDeviceName();
			// Players with an empty name are shown by their IP address instead.
			mDeviceNameView
					.setText((devName.length() == 0) ? curDevice.getDeviceIp()
							: devName);
			cntView.setVisibility(View.VISIBLE);
		} else {
			mDeviceNameView.setText(R.string.no_selected_player_tip);
			cntView.setVisibility(View.GONE);
		}
		// In timer mode the title always shows the timer label, replacing the device name set
		// above.
		if (isTimerMusicMode) {
			mDeviceNameView.setText(R.string.timer_music);
		}
		getCurrentPlayingStatusAndPlayingQueue();
	}

	private void initView() {
		mFavoriteBtView = findViewById(R.id.music_library_mng_favorite_title_imgvw_fav);
		mFavoriteBtView.setOnClickListener(this);
		mDeviceNameView = (TextView) findViewById(R.id.music_library_mng_favorite_title_tv_device_name);
		myFavoriteFooterView = LayoutInflater.from(this).inflate(
				R.layout.list_footer, null);
		mFavoriteListView = (ListView) findViewById(R.id.music_library_mng_favorite_listvw_music_list);
		// The footer holds the counter text that updateCounterUI writes. It is added as not
		// selectable and before setAdapter, which older Android versions require.
		mFavoriteListView.addFooterView(myFavoriteFooterView, null, false);	
		mFavoriteListView.setAdapter(adapter);
		mFavoriteListView.setOnItemClickListener(this);
		// Loading starts only after the adapter is attached, so the handler's notifyDataSetChanged
		// reaches the list.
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupting the loader and nulling mUiHandler means a load still running when the
		// activity dies posts nothing (see the local copy in getLocalCatchedFavorite).
		if (dataLoadThread != null) {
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
		// Only the favorites title button is routed here; it closes the activity.
		switch (v.getId()) {
		case R.id.music_library_mng_favorite_title_imgvw_fav:
			finish();
			break;
		}
	}

	/**
	 * Wires the edit toggle, cancel and OK buttons. Edit mode hides the playing bar (only when a
	 * device is selected) and shows the edit bar; leaving edit mode reverses both.
	 */
	private void initBotttomEditView() {
		cntView = (PlayingCntView) findViewById(R.id.music_source_mng_bottom_pan);
		editView = findViewById(R.id.music_library_mng_favorite_bottom_edit_cnt);
		mFavoroteEditBtView = findViewById(R.id.music_library_mng_favorite_title_imgvw_edit);
		mFavoroteEditBtView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clicked view is cast to Button to swap its pressed and normal backgrounds,
				// so the edit control in the layout must be a Button.
				if (!isEditMode) {
					isEditMode = true;
					adapter.setEditMode(true);
					adapter.notifyDataSetChanged();
					((Button) v)
							.setBackgroundResource(R.drawable.edit_bt_bg_pressed);
					if (curDevice != null)
						cntView.setVisibility(View.GONE);
					editView.setVisibility(View.VISIBLE);
				} else {
					isEditMode = false;
					adapter.setEditMode(false);
					adapter.notifyDataSetChanged();
					((Button) v)
							.setBackgroundResource(R.drawable.edit_bt_bg_normal);
					if (curDevice != null)
						cntView.setVisibility(View.VISIBLE);
					editView.setVisibility(View.GONE);

				}
			}
		});
		View cancelBtView = findViewById(R.id.music_library_mng_favorite_edit_bottom_bt_cancel);
		cancelBtView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isEditMode = false;
				// Cancel hands the adapter a shallow copy of mFavItems, so the adapter and
				// mFavItems never share one list object and pending removals are discarded.
				adapter.setAllItems((ArrayList<MyMusicFavorite>) mFavItems
						.clone());
				adapter.setEditMode(false);
				adapter.notifyDataSetChanged();
				adapter.delItemAlreadyDelCachedData();
				mFavoroteEditBtView
						.setBackgroundResource(R.drawable.edit_bt_bg_normal);
				if (curDevice != null)
					cntView.setVisibility(View.VISIBLE);
				editView.setVisibility(View.GONE);
				// With no favorites the footer shows the empty text; otherwise the fav_count
				// format gets the count, for example 7.
				updateCounterUI(myFavoriteFooterView,
						mFavItems.size() == 0 ? getText(R.string.empty)
								.toString() : String.format(
								getText(R.string.fav_count).toString(),
								mFavItems.size()));
			}
		});

		View okBtView = findViewById(R.id.music_library_mng_favorite_edit_bottom_bt_ok);
		okBtView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK commits the edit: the counter is taken from the adapter's remaining items,
				// then each item the adapter reports as deleted is removed from the provider and
				// from mFavItems.
				isEditMode = false;
				adapter.setEditMode(false);
				mFavoroteEditBtView
						.setBackgroundResource(R.drawable.edit_bt_bg_normal);
				if (curDevice != null)
					cntView.setVisibility(View.VISIBLE);
				editView.setVisibility(View.GONE);
				updateCounterUI(
						myFavoriteFooterView,
						adapter.getAllItems().size() == 0 ? getText(
								R.string.empty).toString() : String
								.format(getText(R.string.fav_count).toString(),
										adapter.getAllItems().size()));
				ArrayList<MyMusicFavorite> myFavors = adapter
						.getAlreadyDeledItems();
				ContentResolver conResolve = getContentResolver();
				ContentValues conValues = new ContentValues();
				// One ContentValues object is reused for every update; it only clears is_fav on
				// the song row.
				conValues.put("is_fav", false);
				for (MyMusicFavorite myfav : myFavors) {
					String[] whereArgs = new String[] {
							myfav.getSong().getSongSourceID(),
							String.valueOf(myfav.getSong().getSongID()) };
					// The favorite row is deleted by source id and song id. The song row,
					// addressed by a source/song URI, keeps existing but is no longer flagged as a
					// favorite.
					conResolve.delete(SongsInfo.SongMisc.CONTENT_URI_MYFAVOR,
							"source_id=? and  song_id=?", whereArgs);
					Uri uri_del = Uri
							.parse("content://com.duya.provider.Musicsource/table_song/"
									+ myfav.getSong().getSongSourceID()
									+ "/"
									+ myfav.getSong().getSongID());
					conResolve.update(uri_del, conValues,
							"source_id=? and  song_id=?", whereArgs);
					mFavItems.remove(myfav);
				}
				// The adapter's record of deleted items is cleared after the loop, as the cancel
				// path also does, so the next edit session starts with an empty record.
				adapter.delItemAlreadyDelCachedData();
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Writes text into the footer's counter view; a null footer is ignored.
	 */
	private void updateCounterUI(View view, String text) {
		if (view != null) {
			TextView textView = (TextView) view.findViewById(R.id.tv_counter);
			textView.setText(text);
			view.requestLayout();
		}
	}

	/**
	 * arg2 is the adapter position; the footer was added as not selectable. Songs marked invalid
	 * are ignored. Timer mode opens the timer dialog even during editing, while the play dialog
	 * opens only outside edit mode; the row highlight and selected index update either way.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int arg2,
			long arg3) {
		switch (parent.getId()) {
		case R.id.music_library_mng_favorite_listvw_music_list:
			MyMusicFavorite myFavor = (MyMusicFavorite) parent.getAdapter()
					.getItem(arg2);
			Song song = myFavor.getSong();
			if (!song.isSongInvalide()) {
				if (isTimerMusicMode)
					initTimerModeDlg(song);
				else if (!isEditMode)
					initPopDlg(song);
				prsistentListViewPressedState((ListView) parent, view);
				adapter.setCurrentSelectedIndex(arg2);
			}
			break;
		}
	}

	/**
	 * Lists all player devices; on OK, a Device selection becomes the current device both here and
	 * in DeviceManager, and then the requested queue operation runs on it. With no players, only a
	 * toast is shown.
	 */
	private void showChoiceSinglePlayerDialog(final Object queue,
			final MusicLibraryMngActivity.QueueOperationMode opMode) {
		final ArrayList<Device> players = DeviceManager
				.getAllPlayerDevice(false);
		if (players != null && !players.isEmpty()) {
			final SingleChoicePlayerDialog sigDialog = new SingleChoicePlayerDialog(
					this, players);
			sigDialog.show();
			sigDialog.setOnOKButtonListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Object obj = sigDialog.getSelectedItem();
					if (obj != null && obj instanceof Device) {
						curDevice = (Device) obj;
						DeviceManager.curDevice = curDevice;
						switch (opMode) {
						case NowPlaying:
							doNowPlayingCmd(queue);
							break;
						case AddToQueue:
							doAddToPlayLists(queue);
							break;
						case ReplaceQueue:
							doRepalceQueueCmd(queue);
							break;
						default:
							break;
						}
						cntView.setVisibility(View.VISIBLE);
					}
					if (obj != null) {
						Misc.d("singlechoice", obj.toString());
					}
				}
			});
		} else
			UiTools.ShowToast(this, "No players!");
	}

	private boolean isAlReadyAdded = false;
	private boolean overMode = false;
	/**
	 * Local mirror of the selected device's queue, refilled by
	 * getCurrentPlayingStatusAndPlayingQueue and extended by the queue commands before they are
	 * sent.
	 */
	private ArrayList<SongQueueItem> curSongQueue = new ArrayList<SongQueueItem>();

	/**
	 * Appends songs to the current player's queue. A single song is added to the end; several
	 * songs clear the mirror and turn the command into a total replace. For a player on this host,
	 * the items go straight into DeviceManager.mAllSongQueue instead of being sent.
	 */
	private void doAddToPlayLists(Object obj) {
		if (obj != null) {
			getCurrentPlayingStatusAndPlayingQueue();// 获取当前播放状况和正在播放队列
			ArrayList<SongQueueItem> queueItems = getSongQueueItems(obj);
			boolean multiMode = false;
			if (queueItems.size() > 1)
				multiMode = true;
			isAlReadyAdded = false;
			overMode = false;
			final SongQueueEditCmd cmd = new SongQueueEditCmd(curDevice, (short) 0,
					SongQueueEditCmd.QueueOperate.add,
					curDevice.getCurrentPlayerQueueVersion());
			if (multiMode) {
				if (curSongQueue != null) {
					curSongQueue.clear();
					cmd.setOpMode(SongQueueEditCmd.QueueOperate.totalreplace);
				}
			}
			// The insert index is the mirror's size, for example 4 when four songs are already
			// queued, or 0 after the multi-song clear.
			cmd.setIndexToAddSong(curSongQueue.size());
			// The command path runs when no device is selected or the device's IP differs from
			// this host's IP.
			if (curDevice == null
					|| !curDevice.getDeviceIp().equals(Tools.getLocalHostIp())) {
				if (curDevice != null && curDevice.isCoordinatorDevice())
					cmd.setGpId(DeviceManager.curGroupID);

					// Unsupported formats are skipped when adding several songs. A single
					// unsupported song aborts with a toast before anything is sent.
					for (SongQueueItem sitem : queueItems) {
						if (!Tools
								.isSupportedMusicFormat(
										curDevice,
										sitem.getSongId())) {
							if (multiMode) {
								continue;
							} else {// 单首歌曲失败就直接返回
								UiTools.ShowToast(MyFavoriteMngActivity.this,
										R.string.not_support_format);
								return;
							}
						} else {
							curSongQueue.add(sitem);
						}
					}

					if (multiMode) {
						if (curSongQueue.size() <= curDevice
								.getSongQueueMaxCount()) {
							cmd.setSongQueue(curSongQueue);
						} else {
							// Example: with a maximum of 50 and 60 supported songs, only the first
							// 50 are kept. The sublist is copied into a new list, so curSongQueue
							// is no longer backed by the old one.
							List<SongQueueItem> s = curSongQueue.subList(0,
									curDevice.getSongQueueMaxCount());
							curSongQueue = new ArrayList<SongQueueItem>(s);
							cmd.setSongQueue(curSongQueue);
						}
					} else {
						cmd.setSongQueue(queueItems);
					}
									

					// 如果歌曲队列已经是最大队列数，则最后一首歌曲添加后，如果正在播放中，正在播放的歌曲将会被停止
					if (null != curPlayingStatus) {
						// Multi mode caps the mirror at the maximum, so only a single added song
						// can reach maximum+1, for example the 101st song when the maximum is 100.
						// The playing song is searched for with an item built from its source and
						// song ids and an empty IP string.
						if (curSongQueue.size() == curDevice
								.getSongQueueMaxCount() + 1) {
							overMode = true;
							Song s = curPlayingStatus.curPlayingSong;
							if (null != s) {
								int index = curSongQueue
										.indexOf(new SongQueueItem(s
												.getSongSourceID(), "", 5001, s
												.getSongID()));
								// When the playing song heads a queue that is one over the limit,
								// the user must confirm. Yes sends the command and marks the
								// status idle; No sends nothing.
								if (0 == index) {// 如果正在播放的歌曲位于队列头部，提示用户是否需要将歌曲移出播放队列
									AlertDialog dlg = new AlertDialog.Builder(
											this)
											.setMessage(
													"The Song current playing will be stopped.\r"
															+ "Are you sure ?")
											.setPositiveButton(
													"Yes",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															if (!isAlReadyAdded) {
																Message.obtain(
																		mHbmsServiceHandler,
																		10,
																		cmd)
																		.sendToTarget();
															}
															if (curPlayingStatus != null)
																curPlayingStatus.curPlayingStatus = PlayingStatus.Status.idle;
														}
													})
											.setNegativeButton(
													"No",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
														}

													}).create();
									dlg.setCanceledOnTouchOutside(false);
									dlg.show();
								} else {// 如果正在播放的歌曲没有位于队列头部则歌曲移出后，仍可继续播放
									overMode = false;
								}
							}

						} else {
							overMode = false;
						}
					} else {
						overMode = false;
					}

					// The command goes out here (message 10) unless the confirmation dialog above
					// has taken over sending it.
					if (!isAlReadyAdded && !overMode)
						Message.obtain(mHbmsServiceHandler, 10, cmd)
								.sendToTarget();

			} else {
				// For a player on this host, the songs are appended to its stored queue, which is
				// created and registered if it did not exist yet.
				ArrayList<SongQueueItem> deviceQueue = DeviceManager.mAllSongQueue
						.get(curDevice);
				if (deviceQueue == null) {
					deviceQueue = new ArrayList<SongQueueItem>();
					deviceQueue.addAll(queueItems);
					DeviceManager.mAllSongQueue.put(curDevice, deviceQueue);
				} else {
					deviceQueue.addAll(queueItems);
				}
			}

		}
	}

	/**
	 * Plays a song now. For a player on this host it only appends to the stored queue. Otherwise
	 * it builds the same add or replace command as doAddToPlayLists, works out where the first new
	 * song sits, asks the command to play that position, and updates the local playing status
	 * right away.
	 */
	private void doNowPlayingCmd(Object obj) {
		if (obj != null) {
			getCurrentPlayingStatusAndPlayingQueue();// 获取当前播放状况和正在播放队列
			ArrayList<SongQueueItem> queueItems = getSongQueueItems(obj);
			boolean multiMode = false;
			if (queueItems.size() > 1)
				multiMode = true;
			if (curDevice != null
					&& curDevice.getDeviceIp().equals(Tools.getLocalHostIp())) {
				ArrayList<SongQueueItem> deviceQueue = DeviceManager.mAllSongQueue
						.get(curDevice);
				if (deviceQueue == null) {
					deviceQueue = new ArrayList<SongQueueItem>();
					deviceQueue.addAll(queueItems);
					DeviceManager.mAllSongQueue.put(curDevice, deviceQueue);
				} else {
					deviceQueue.addAll(queueItems);
				}
			} else {
				try {

					int index = 0;

					SongQueueEditCmd cmd = new SongQueueEditCmd(curDevice,
							(short) 0, SongQueueEditCmd.QueueOperate.add,
							curDevice.getCurrentPlayerQueueVersion());
					if (multiMode) {
						if (curSongQueue != null) {
							curSongQueue.clear();
							cmd.setOpMode(SongQueueEditCmd.QueueOperate.totalreplace);
						}
					}

					cmd.setIndexToAddSong(curSongQueue.size());
					isAlReadyAdded = false;
					overMode = false;

					if (curDevice != null && curDevice.isCoordinatorDevice())
						cmd.setGpId(DeviceManager.curGroupID);

					if (curSongQueue != null) {
						for (SongQueueItem s : queueItems) {
							if (!Tools.isSupportedMusicFormat(curDevice,
									s.getSongId())) {
								if (multiMode) {
									continue;
								} else {// 单首歌曲失败就直接返回
									UiTools.ShowToast(
											MyFavoriteMngActivity.this,
											R.string.not_support_format);
									return;
								}

							} else {
								curSongQueue.add(s);
							}
						}
						if (multiMode) {
							if (curSongQueue.size() <= curDevice
									.getSongQueueMaxCount()) {
								cmd.setSongQueue(curSongQueue);
							} else {
								List<SongQueueItem> s = curSongQueue
										.subList(
												0,
												curDevice
														.getSongQueueMaxCount());
								curSongQueue = new ArrayList<SongQueueItem>(s);
								cmd.setSongQueue(curSongQueue);
							}
						} else {
							cmd.setSongQueue(queueItems);
						}

						// The index is 0-based. With 3 songs queued and one added, the size is 4
						// and the index is 4-1=3, which plays position 4. Several songs give index
						// 0. Over the maximum, the last entry is chosen.
						if (curSongQueue.size() <= curDevice
								.getSongQueueMaxCount()) {
							if (isAlReadyAdded)
								index = curSongQueue.indexOf(queueItems.get(0));
							else
								index = curSongQueue.size() - queueItems.size();
						} else
							index = curSongQueue.size() - 1;

					} else {
						cmd.setSongQueue(queueItems);
						index = 0;
						curSongQueue = queueItems;
					}
					if (!isAlReadyAdded && !overMode) {
						// The player takes a 1-based position, hence index+1.
						cmd.setPlayThisCmdQueue(true, index + 1);
						mShouldDispatchPlayCmd = false;
						Message.obtain(mHbmsServiceHandler, 10, cmd)
								.sendToTarget();
					}
					// Only the indexOf path, used when isAlReadyAdded is set, can give -1, which
					// skips this block.
					if (index >= 0) {
						PlayingMode playingMode = new PlayingMode(
								PlayingMode.PlayingAction.PlaySomeone);
						playingMode.setSongIndex(index + 1);
						if (curPlayingStatus != null) {
							// The status is changed locally without waiting for the player: the
							// song comes from the database and the timestamp starts the 5000 ms
							// window in which the handler ignores status reports (messages 13/15).
							curPlayingStatus.curPlayingSong = DatabaseTools
									.getSongFromDataBase(mHbmsApp, curSongQueue
											.get(index).getDmsID(),
											curSongQueue.get(index).getSongId());
							Misc.d("test", "index=" + index
									+ "cur playing  = "
									+ curPlayingStatus.curPlayingSong.toString());
							curPlayingStatus.curPlayingStatus = PlayingStatus.Status.playing;
							curPlayingStatus.curPlayingIndex = index + 1;
							curPlayingStatus.curProgress = 0;
							curPlayingStatus.isActiveUpdate = true;
							curPlayingStatus.activeUpdateTimeTick = System
									.currentTimeMillis();
							cntView.updatePlayingStatus(curPlayingStatus,
									curDevice);
						}
						nowPlayingCmd = new PlayingControlCmd(curDevice,
								playingMode);
						if (curDevice != null && curDevice.isCoordinatorDevice())
							nowPlayingCmd.setGroupID(DeviceManager.curGroupID);
						// A separate play message (14) is sent only when isAlReadyAdded is set;
						// otherwise the queue command already carries the play request.
						if (isAlReadyAdded) {
							Message.obtain(mHbmsServiceHandler,
									14,
									nowPlayingCmd).sendToTarget();
							mShouldDispatchPlayCmd = false;
						} else {
							mShouldDispatchPlayCmd = false;
						}

					}
				} catch (Exception e) {
					Misc.e("addplay", e.toString(), e);
				}
			}
		}
	}

	/**
	 * Always replaces the whole queue and plays from position 1. Several songs lose their
	 * unsupported entries; a single unsupported song aborts with a toast. nowPlayingCmd is stored
	 * for the UI handler to send later.
	 */
	private void doRepalceQueueCmd(Object obj) {
		if (obj != null) {
			getCurrentPlayingStatusAndPlayingQueue();// 获取当前播放状况和正在播放队列
			ArrayList<SongQueueItem> queueItems = getSongQueueItems(obj);
			boolean isMulmMode = false;
			if (queueItems.size() > 1)
				isMulmMode = true;
			SongQueueEditCmd cmd = new SongQueueEditCmd(curDevice, (short) 0,
					SongQueueEditCmd.QueueOperate.totalreplace,
					curDevice.getCurrentPlayerQueueVersion());
			if (curDevice != null && curDevice.isCoordinatorDevice())
				cmd.setGpId(DeviceManager.curGroupID);
			if (curSongQueue == null)
				curSongQueue = new ArrayList<SongQueueItem>();
			// Removing the list from itself empties it.
			curSongQueue.removeAll(curSongQueue);
			ArrayList<SongQueueItem> notSupportFormatSong = new ArrayList<SongQueueItem>();
			if (isMulmMode) {
				for (SongQueueItem s : queueItems) {
					if (!Tools.isSupportedMusicFormat(curDevice, s.getSongId())) {
						notSupportFormatSong.add(s);
						continue;
					}
				}
				queueItems.removeAll(notSupportFormatSong);
			} else {
				if (!Tools.isSupportedMusicFormat(curDevice, queueItems.get(0)
						.getSongId())) {
					UiTools.ShowToast(this, R.string.not_support_format);
					return;
				}
			}
			curSongQueue.addAll(queueItems);
			cmd.setSongQueue(curSongQueue);
			cmd.setPlayThisCmdQueue(true, 1);
			mShouldDispatchPlayCmd = false;
			Message.obtain(mHbmsServiceHandler, 10, cmd).sendToTarget();
			PlayingMode playMode = new PlayingMode(PlayingMode.PlayingAction.PlaySomeone);
			playMode.setSongIndex(1);
			nowPlayingCmd = new PlayingControlCmd(curDevice, playMode);
		}
	}

	/**
	 * Gives the dialog title for a Song, Artist or Album; null or any other type yields an empty
	 * string.
	 */
	private String getPopTitleString(Object obj) {
		if (obj == null)
			return "";
		if (obj instanceof Song)
			return ((Song) obj).getSongName();
		else if (obj instanceof Artist)
			return ((Artist) obj).getArtistName();
		else if (obj instanceof Album)
			return ((Album) obj).getAlbumName();
		return "";
	}

	/**
	 * Timer-mode dialog. The first button appends the song to the timer or timer list; the second
	 * replaces their contents. Editing an existing timer targets
	 * DeviceManager.mAllHbmsTimer[curTimerIndex], otherwise DeviceManager.curTimerMusicList.
	 */
	private void initTimerModeDlg(final Object obj) {
		if (obj != null) {
			View dlgView = this.getLayoutInflater().inflate(
					R.layout.two_bt_pop_dlg, null);
			final Dialog dlg = new Dialog(this);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
			WindowManager.LayoutParams para = new WindowManager.LayoutParams();
			dlg.addContentView(dlgView, para);
			Button quit_bt = (Button) dlg.findViewById(R.id.bt_return);
			quit_bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});

			TextView titleView = (TextView) dlg
					.findViewById(R.id.two_bt_pop_dlg_title);
			titleView.setText(getPopTitleString(obj));

			final Button first_bt = (Button) dlg
					.findViewById(R.id.two_bt_pop_dlg_first_bt);
			first_bt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ArrayList<SongQueueItem> queueItems = getSongQueueItems(obj);
					if (isTimerEditMode) {
						// An index outside 0 to size-1, such as the default -1, leaves every timer
						// unchanged.
						if (curTimerIndex >= 0
								&& curTimerIndex < DeviceManager.mAllHbmsTimer
										.size()) {
							HbmsTimer curTimerMisc = DeviceManager.mAllHbmsTimer
									.get(curTimerIndex);
							for (SongQueueItem s : queueItems) {
								curTimerMisc.AddSongQueueItem(s);
							}
						}
					} else {
						for (SongQueueItem s : queueItems) {
							// Items already present, as judged by contains, are not added twice.
							if (!DeviceManager.curTimerMusicList.contains(s)) {
								DeviceManager.curTimerMusicList.add(s);
							} else {
								continue;
							}
						}
					}
					dlg.dismiss();
				}
			});

			final Button second_bt = (Button) dlg
					.findViewById(R.id.two_bt_pop_dlg_second_bt);
			second_bt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ArrayList<SongQueueItem> queueItems = getSongQueueItems(obj);
					if (isTimerEditMode) {
						if (curTimerIndex >= 0
								&& curTimerIndex < DeviceManager.mAllHbmsTimer
										.size()) {
							HbmsTimer curTimerMisc = DeviceManager.mAllHbmsTimer
									.get(curTimerIndex);
							// Replace empties the queue of every TimerMisc entry of this timer
							// before adding the new songs.
							for (TimerMisc tm : curTimerMisc.getAllTimerMiscInfo()) tm.emptyTimerQueueItem();
							for (SongQueueItem s : queueItems) {
								curTimerMisc.AddSongQueueItem(s);
							}
						}
					} else {
						DeviceManager.curTimerMusicList.clear();
						for (SongQueueItem s : queueItems) {
							if (!DeviceManager.curTimerMusicList.contains(s)) {
								DeviceManager.curTimerMusicList.add(s);
							} else {
								continue;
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
	 * Play, add and replace dialog for one song. It is not shown at all when the current device's
	 * task-mode buffer starts with a nonzero byte. Each action needs a device, so with none
	 * selected it first asks the user to pick a player.
	 */
	private void initPopDlg(final Song obj) {
		if (curDevice != null && curDevice.getCurTaskModeBuffer()[0] != 0)
			return;
		final Dialog dlg = new Dialog(this);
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
		View quit = dlg.findViewById(R.id.bt_return);
		quit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});
		View btPlay = dlg.findViewById(R.id.bt_playing_now);
		btPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (curDevice == null) {
					showChoiceSinglePlayerDialog(obj,
							MusicLibraryMngActivity.QueueOperationMode.NowPlaying);
				} else
					doNowPlayingCmd(obj);
				mShouldDispatchPlayCmd = false;
				dlg.cancel();
			}
		});

		View addToPlayList = dlg.findViewById(R.id.bt_add_to_playlist);
		addToPlayList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (curDevice == null) {
					showChoiceSinglePlayerDialog(obj,
							MusicLibraryMngActivity.QueueOperationMode.AddToQueue);
				} else
					doAddToPlayLists(obj);
				mShouldDispatchPlayCmd = false;
				dlg.cancel();
			}
		});

		View replacePlayList = dlg.findViewById(R.id.bt_repalce_cur_playlist);
		replacePlayList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (curDevice == null) {
					showChoiceSinglePlayerDialog(obj,
							MusicLibraryMngActivity.QueueOperationMode.ReplaceQueue);
				} else
					doRepalceQueueCmd(obj);
				mShouldDispatchPlayCmd = false;
				dlg.cancel();
			}
		});
		View addToMyFavorite = dlg.findViewById(R.id.bt_add_to_myfavorite);
		addToMyFavorite.setVisibility(View.GONE);
		dlg.show();
		// These views exist since the content was added earlier, so they can be hidden after show.
		dlg.findViewById(R.id.bt_download_tolocal).setVisibility(View.GONE);
		dlg.findViewById(R.id.bt_delete).setVisibility(View.GONE);

	}

	/**
	 * Converts a Song, Album or Artist into queue items in album and song order; any other type
	 * gives an empty list. Each item uses the source device's current IP when DeviceManager knows
	 * that device, else the IP cached on the song.
	 */
	private ArrayList<SongQueueItem> getSongQueueItems(Object obj) {
		ArrayList<SongQueueItem> items = new ArrayList<SongQueueItem>();
		if (obj instanceof Song) {
			Song s = (Song) obj;
			Device source = DeviceManager.getDeviceByID(s.getSongSourceID(),
					DeviceType.MusicServer);
			if (source != null) {
				items.add(new SongQueueItem(s.getSongSourceID(), source
						.getDeviceIp(), 5001, s.getSongID()));
			} else {
				items.add(new SongQueueItem(s.getSongSourceID(), s
						.getIpString(), 5001, s.getSongID()));
			}
		}
		if (obj instanceof Album) {
			Album album = (Album) obj;
			ArrayList<Song> songs = album.getSongs();
			for (int i = 0; i < songs.size(); i++) {
				Song s = songs.get(i);
				Device source = DeviceManager.getDeviceByID(
						s.getSongSourceID(), DeviceType.MusicServer);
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
			Artist artist = (Artist) obj;
			ArrayList<Album> albums = artist.getAllAlbums();
			for (int i = 0; i < albums.size(); i++) {
				ArrayList<Song> songs = albums.get(i).getSongs();
				for (int j = 0; j < songs.size(); j++) {
					Song s = songs.get(j);
					Device source = DeviceManager.getDeviceByID(s
							.getSongSourceID(), DeviceType.MusicServer);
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
		}

		return items;
	}

	/**
	 * Receives messages from the worker thread, application and service on the main thread.
	 * Several message codes return to MainActivity: 57 when the current player matches the message
	 * or has disappeared and the message box returns 0, 64 when the current player is locked by
	 * another client, and 1300 always.
	 */
	private Handler mUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 9:
			case 11:
				if (mShouldDispatchPlayCmd) {
					if (nowPlayingCmd != null)
						Message.obtain(mHbmsServiceHandler,
								14, nowPlayingCmd)
								.sendToTarget();
					else
						Misc.d(TAG, "Now playing cmd is null.");
				}
				if (mHbmsServiceHandler != null && mShouldDispatchPlayCmd
						&& curDevice != null)
					Message.obtain(mHbmsServiceHandler,
							8,
							DeviceType.Player.ordinal(), 0, curDevice)
							.sendToTarget();
				mShouldDispatchPlayCmd = false;
				break;
			case 57:
				Object obj = msg.obj;
				if (curDevice != null && curDevice.equals(obj)
						|| (curDevice != null && !DeviceManager
								.isDeviceExist(curDevice))) {
					String tip = getString(R.string.player_offline_tip);
					// The "$" placeholder in the offline tip is replaced with the player's name.
					tip = tip.replace("$", curDevice.getDeviceName());
					if (new MessageBox(MyFavoriteMngActivity.this,
							1).showYesDialog(tip,
							R.drawable.notice) == 0) {
						Intent intent = new Intent(
								MyFavoriteMngActivity.this,
								MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						MyFavoriteMngActivity.this.startActivity(intent);
						MyFavoriteMngActivity.this.finish();
					}
				}
				break;
			case 64:
				obj = msg.obj;
				if (obj != null && curDevice != null && curDevice.equals(obj)
						&& !curDevice.isLockedBySelf()) {
					Intent intent = new Intent(
							MyFavoriteMngActivity.this,
							MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					MyFavoriteMngActivity.this.startActivity(intent);
					MyFavoriteMngActivity.this.finish();
				}
				break;
			case 1300: {
				Intent intent = new Intent(
						MyFavoriteMngActivity.this,
						MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				MyFavoriteMngActivity.this.startActivity(intent);
				MyFavoriteMngActivity.this.finish();
				break;
			}
			case 10000:
				obj = msg.obj;
				String info = null;
				if (obj != null)
					info = (String) obj;
				Misc.i(TAG, info);
				break;
			case 55:
				Object oObj = msg.obj;
				PlayingStatus status = DeviceManager.curPlayingStatusMap.get(oObj);
				cntView.updatePlayingStatus(status, (Device) oObj);
				break;
			case 13:
			case 15:
				oObj = msg.obj;
				status = null;
				Device player = null;
				int gpID = -1;
				boolean isPlayer = false;
				if (oObj != null) {
					if (oObj instanceof Device) {
						player = (Device) oObj;
						isPlayer = true;
						// Status reports for a player other than the current one are ignored.
						if (!player.equals(curDevice))
							break;
					}
					if (oObj instanceof Integer) {
						gpID = (Integer) oObj;
						isPlayer = false;
					}
				}
				// A message with a null object falls through to the group map looked up with -1.
				if (isPlayer)
					status = DeviceManager.curPlayingStatusMap.get(player);
				else
					status = DeviceManager.curGroupPlayingStatusMap.get(gpID);
				if (status != null && status.isActiveUpdate) {
					long curTimeTick = System.currentTimeMillis();
					// Example: doNowPlayingCmd stamps the status at t. A report at t+3000 ms is
					// ignored, so the optimistic display is kept. A report at t+6000 ms clears the
					// flag and redraws.
					if (curTimeTick - status.activeUpdateTimeTick < 5000) {
						break;
					} else {
						status.isActiveUpdate = false;
					}
				}
				if (cntView != null)
					cntView.updatePlayingStatus(status, curDevice);
				break;
			case MSG_FAVORITE_CHANGED:
				Object o = msg.obj;
				if (o != null) {
					ArrayList<MyMusicFavorite> favItems = (ArrayList<MyMusicFavorite>) o;
					// The loaded list is appended to mFavItems and given to the adapter, and the
					// footer counter is taken from mFavItems.
					if (!mFavItems.contains(favItems)) {
						mFavItems.addAll(favItems);
					}
					adapter.setData(favItems);
				}
				mFavoriteListView.requestLayout();
				adapter.notifyDataSetChanged();
				updateCounterUI(myFavoriteFooterView,  mFavItems.size() == 0 ? getText(R.string.empty)
						.toString() : String.format(
						getText(R.string.fav_count).toString(), mFavItems.size()));
				break;
			}
		}
	};

	/**
	 * Adapter callback: the footer is redrawn only when changed is true, showing the empty text
	 * for 0 and otherwise, for example, fav_count formatted with 3.
	 */
	@Override
	public void onItemsCountChanged(boolean changed, int count) {
		if (changed) {
			updateCounterUI(myFavoriteFooterView,  count == 0 ? getText(R.string.empty)
					.toString() : String.format(
					getText(R.string.fav_count).toString(), count));
		}
	}
}
