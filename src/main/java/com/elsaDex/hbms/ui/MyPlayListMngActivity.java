/*
 * Shows the playlists stored through a content provider, opens one to list its songs, and in edit
 * mode renames a playlist or deletes songs or whole playlists. A background thread builds one
 * Album per stored playlist name and posts the list to mUiHandler, which fills the playlist
 * adapter. isNextPage decides which of the two adapters the single ListView shows. Most other
 * click handlers either send songs to the selected player or group as queue commands through the
 * service handler, or, in timer mode, put them into the timer music lists. mUiHandler also
 * receives playing-status and device messages and keeps the bottom playback bar current.
 */
package com.elsaDex.hbms.ui;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.elsaDex.hbms.ui.adapter.AlbumsAdapter;
import com.elsaDex.hbms.ui.adapter.SongsAdapter;
import com.elsaDex.hbms.ui.dlg.MessageBox;
import com.elsaDex.hbms.ui.dlg.SingleChoicePlayerDialog;
import com.elsaDex.hbms.ui.utils.Album;
import com.elsaDex.hbms.ui.utils.Artist;
import com.elsaDex.hbms.ui.utils.HbmsTimer;
import com.elsaDex.hbms.ui.utils.PlayingStatus;
import com.elsaDex.hbms.ui.utils.Song;
import com.elsaDex.hbms.ui.utils.UiTools;
import com.elsaDex.hbms.ui.view.PlayingCntView;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Misc;
import com.elsaDex.utils.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for its own clicks and list clicks, and for the item-count callbacks of both adapters,
 * which keep the footer counter in step with deletions.
 */
public class MyPlayListMngActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,
		SongsAdapter.OnSongItemsCountChanged,
		AlbumsAdapter.OnAlbumItemsCountChanged {

	private final String TAG = "MyPlayListMngActivity";
	/**
	 * Code the loader thread uses to hand the finished album list to mUiHandler. It must not match
	 * any other code handled there: 9, 11, 13, 15, 55, 57, 64, 1300 and 10000.
	 */
	private final int MSG_MYPLAYLIST_GENERATED = 4000;
	private ListView listView;
	private SongsAdapter mSongAdapter;
	private AlbumsAdapter albumAdapter;
	private TextView mDeviceNameView;
	private View mMyPlayListEditBtView;
	private HbmsApplication mHbmsApp;
	private ImageView mMyPlayListTitleView;
	private HbmsService mHbmsService;
	private Handler mHbmsServiceHandler;
	private Device curDevice;
	private PlayingStatus curPlayingStatus;
	/**
	 * Read when message 9 or 11 arrives: if true, the handler sends nowPlayingCmd and then a
	 * player message, and clears the flag so they go out once.
	 */
	private boolean mShouldDispatchPlayCmd;// true: should dispatch the play
											// cmd; false: should not dispatch.

	private boolean thisUiVivible = true;
	/**
	 * Holds the current loader thread; starting a new load interrupts the previous one, and
	 * onDestroy interrupts it too.
	 */
	private Thread mDataLoadThread = null;
	/**
	 * One Album per stored playlist name, filled by initData and used as the source for the
	 * playlist page and for Cancel.
	 */
	private ArrayList<Album> items = new ArrayList<Album>();
	/**
	 * False while the list shows playlists through albumAdapter; true while it shows the songs of
	 * one playlist through mSongAdapter.
	 */
	private boolean isNextPage = false;
	/**
	 * Built by doNowPlayingCmd and doRepalceQueueCmd; sent with code 14 either at once or by the
	 * handler when message 9 or 11 arrives.
	 */
	private PlayingControlCmd nowPlayingCmd = null;
	/**
	 * Local copy of the selected player's or group's song queue, rebuilt by
	 * getCurrentPlayingStatusAndPlayingQueue before each queue command.
	 */
	private ArrayList<SongQueueItem> curSongQueue = new ArrayList<SongQueueItem>();
	/**
	 * The stored name of the open playlist. Renames match stored rows on it.
	 */
	private String oldTitileString = "";
	private boolean isEditMode = false;
	/**
	 * The playlist that is open on the song page; renames and committed deletions change it in
	 * memory as well as in the provider.
	 */
	private Album currentEditAlbum = null;
	private View spliterView;// 专辑分隔号
	public PlayingCntView cntView;
	public View editView;
	/**
	 * Set from intent extras: in timer music mode, song clicks fill timer lists instead of
	 * commanding a player, and long clicks do nothing.
	 */
	private boolean isTimerMusicMode = false;
	private boolean isTimerEditMode = false;
	/**
	 * Index into DeviceManager.mAllHbmsTimer, -1 when the extra is absent; the timer dialog
	 * range-checks it before use.
	 */
	private int curTimerIndex = 0;
	private View myPlayListHeaderView;
	private EditText editText;
	private View myPlayListFooterView;

	/**
	 * The song list of the open playlist as set on the adapter; Cancel gives it back to
	 * mSongAdapter to undo pending removals.
	 */
	private ArrayList<Song> songItemsBackup;
	/**
	 * Both are reset to false before each add or play command, and a queue command is sent only
	 * while both are false.
	 */
	private boolean isAlReadyAdded = false;
	private boolean overMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so they already hold this activity and its handler while
		// the base class's onCreate runs.
		mActivity = this;
		mActivityHandler = mUiHandler;
		super.onCreate(savedInstanceState);

		// Either freezes the current orientation or lets the sensor rotate the screen, by an
		// application-wide switch.
		if (HbmsApplication.orientationLock) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		// requestWindowFeature must come before setContentView; Android rejects it once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.music_library_mng_myplaylist);

		mHbmsApp = (HbmsApplication) getApplication();
		mHbmsService = DeviceManager.getHbmshService();
		mHbmsServiceHandler = HbmsApplication.getHbmsServiceHandler();
		curDevice = DeviceManager.curDevice;
		// Status of the remembered device, looked up in the shared per-device map; onResume later
		// replaces it through getCurrentPlayingStatusAndPlayingQueue.
		curPlayingStatus = DeviceManager.curPlayingStatusMap.get(curDevice);

		Intent dataIntent = getIntent();
		// timer_index defaults to -1, which fails the range check in the timer dialog, so without
		// it no timer is changed.
		isTimerMusicMode = dataIntent.getBooleanExtra("timer_music_mode", false);
		curTimerIndex = dataIntent.getIntExtra("timer_index", -1);
		isTimerEditMode = dataIntent.getBooleanExtra("timer_edit", false);
		// Views and adapters are set up before the load starts, so albumAdapter already exists
		// when the loader's message arrives.
		initView();
		loadDataFromDataBase();
		curDevice = DeviceManager.curDevice;
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	private void initView() {
		spliterView = findViewById(R.id.my_playlists_title_spliter);
		cntView = (PlayingCntView) findViewById(R.id.music_source_mng_bottom_pan);
		editView = findViewById(R.id.music_library_mng_favorite_bottom_edit_cnt);

		View editCancelView = findViewById(R.id.music_library_mng_favorite_edit_bottom_bt_cancel);
		editCancelView.setOnClickListener(this);

		View editOkView = findViewById(R.id.music_library_mng_favorite_edit_bottom_bt_ok);
		editOkView.setOnClickListener(this);

		// The footer carries the tv_counter text that updateCounterUI writes; it is inflated with
		// no parent because the ListView adopts it.
		myPlayListFooterView = LayoutInflater.from(this).inflate(
				R.layout.list_footer, null);

		myPlayListHeaderView = findViewById(R.id.myplay_list_tilte_layout);
		editText = (EditText) myPlayListHeaderView
				.findViewById(R.id.myplay_list_tilte);
		// On the editor's done action, renames the open playlist in memory and every stored row
		// whose name equals oldTitileString, then moves oldTitileString to the new name. Example:
		// "Road" typed as "Drive" updates all rows named "Road" to "Drive", and the next rename
		// then matches "Drive". Returning true consumes the action.
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (currentEditAlbum != null) {
					currentEditAlbum.setAlbumName(v.getText().toString());
				}
				ContentResolver contentResolver = getContentResolver();
				ContentValues conValues = new ContentValues();
				conValues.put("play_lists_name", v.getText().toString());
				contentResolver.update(
						SongsInfo.SongMisc.CONTENT_URI_MYPLAYLIST, conValues,
						"play_lists_name=?",
						new String[] { String.valueOf(oldTitileString) });
				oldTitileString = v.getText().toString();
				return true;
			}
		});
		mMyPlayListTitleView = (ImageView) findViewById(R.id.music_library_mng_myplaylist_title_imgvw_playlist);
		mMyPlayListTitleView.setOnClickListener(this);

		mMyPlayListEditBtView = findViewById(R.id.music_library_mng_myplaylist_title_imgvw_edit);
		mMyPlayListEditBtView.setOnClickListener(this);

		mDeviceNameView = (TextView) findViewById(R.id.music_library_mng_myplaylist_title_tv_device_name);

		listView = (ListView) findViewById(R.id.music_library_mng_favorite_listvw_music_list);

		// The footer is added with isSelectable false, so it cannot be clicked; the ListView then
		// wraps the adapter, and the wrapper's count includes the footer row.
		listView.addFooterView(myPlayListFooterView, null, false);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		// Starts with no data; the loader's message supplies the playlists. Favorite mode and the
		// count listener are set before it is attached.
		albumAdapter = new AlbumsAdapter(this, null,
				R.layout.music_library_mng_list_item_album,
				R.id.music_library_mng_list_item_album_tv_album_name,
				R.id.music_library_mng_list_item_album_tv_song_count,
				R.id.music_library_mng_list_item_album_imgvw_album);
		albumAdapter.setFavoriteMode(true);
		albumAdapter.setOnItemsCountChangedListner(this);
		listView.setAdapter(albumAdapter);

		// Not attached here; doShowMyPlaylistsItems swaps it in when a playlist is opened.
		mSongAdapter = new SongsAdapter(mHbmsApp, this, null,
				R.layout.music_library_mng_list_item_songs,
				R.id.music_library_mng_list_item_songs_tv_song_name,
				R.id.music_library_mng_list_item_songs_tv_artist_name,
				R.id.music_library_mng_list_item_songs_imgvw_favorite,
				R.id.music_library_mng_list_item_songs_imgvw_album);

		mSongAdapter.setOnItemsCountChnagedListner(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		thisUiVivible = true;

		((HbmsApplication) getApplication()).set_activity_handler(mUiHandler);

		curDevice = DeviceManager.curDevice;

		if (mHbmsService != null) {
			mHbmsService.set_activity_handler(mUiHandler);
		} else {
			Misc.d(TAG, " mHbmsService is null .");
		}

		// A remembered device that no longer exists is dropped only when other devices are known;
		// with an empty container the old selection is kept.
		if (curDevice != null && !DeviceManager.isDeviceExist(curDevice)) {
			if (!DeviceManager.mDeviceContainer.isEmpty())
				curDevice = null;
		}

		// A device locked by another client counts as no selection, which hides the playback bar
		// below.
		if (curDevice != null && curDevice.isLocked()
				&& !curDevice.isLockedBySelf()) {
			curDevice = null;
		}

		if (cntView != null) {
			// Uses the status from the last refresh; the call at the end of onResume then reloads
			// status and queue for the device chosen here.
			cntView.updatePlayingStatus(curPlayingStatus, curDevice);
		}

		if (curDevice != null) {
			String devName = curDevice.getDeviceName();
			// A device with an empty name is shown by its IP address instead.
			mDeviceNameView
					.setText(devName.length() == 0 ? curDevice.getDeviceIp()
							: devName);
			cntView.setVisibility(View.VISIBLE);
		} else {
			mDeviceNameView.setText(R.string.no_selected_player_tip);
			cntView.setVisibility(View.GONE);
		}

		// In timer music mode the title shows the timer label in place of the device name.
		if (isTimerMusicMode) {
			mDeviceNameView.setText(R.string.timer_music);
		}
		getCurrentPlayingStatusAndPlayingQueue();
	}

	/**
	 * Queries the music source table for the server id and returns the song_id of the first row
	 * whose name, artist and album all match, or -1 when the cursor is null or has no row.
	 * initData treats -1 as a song that is no longer available.
	 */
	private long getSongIdBySongInfo(String svrId, String songName,
			String artistName, String albumName) {
		ContentResolver contResolve = getContentResolver();
		Uri query_uri = Uri
				.parse("content://com.duya.provider.Musicsource/table_song/"
						+ svrId);

		Cursor cursor = contResolve.query(query_uri, new String[] { "song_id" },
				"song_name=? and song_artist=? and song_album_name=?  ",
				new String[] { songName, artistName, albumName }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				long id = cursor
						.getLong(cursor.getColumnIndex("song_id"));
				cursor.close();
				return id;
			}
		}
		return -1;
	}

	/**
	 * Runs on the loader thread. For each stored playlist name it reads that playlist's rows,
	 * builds a Song per row and wraps them in an Album, then posts the list to mUiHandler. It only
	 * appends to items, which is filled just once because loadDataFromDataBase runs only from
	 * onCreate.
	 */
	private void initData() {

		ArrayList<String> allPlayLists = getAllPlayQueueNames();

		ContentResolver conResolve = getContentResolver();
		for (String str : allPlayLists) {
			Cursor cursor = conResolve
					.query(SongsInfo.SongMisc.CONTENT_URI_MYPLAYLIST,
							new String[] { "source_id",
									"song_id", "song_name",
									"song_artist",
									"song_album_name",
									"play_lists_seq", "ip",
									"is_fav",
									"is_song_pic_req" },
							"play_lists_name=?",
							new String[] { String.valueOf(str) }, null);
			ArrayList<Song> aSong = new ArrayList<Song>();
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						String sourceId = cursor.getString(cursor
								.getColumnIndex("source_id"));
						long songID = cursor.getLong(cursor
								.getColumnIndex("song_id"));

						String songName = cursor.getString(cursor
								.getColumnIndex("song_name"));
						String artistName = cursor
								.getString(cursor
										.getColumnIndex("song_artist"));
						String albumName = cursor
								.getString(cursor
										.getColumnIndex("song_album_name"));

						// Looks the song up again by name, artist and album on its source. A hit
						// replaces the stored id with the current one and marks the song valid; a
						// miss keeps the stored id and marks it invalid, so clicks and queue
						// building skip it.
						long tmpId = getSongIdBySongInfo(sourceId, songName,
								artistName, albumName);
						boolean isInvalide = true;

						if (tmpId >= 0) {
							songID = tmpId;
							isInvalide = false;
						}
						int songSeq = cursor
								.getInt(cursor
										.getColumnIndex("play_lists_seq"));

						String ip = cursor
								.getString(cursor
										.getColumnIndex("ip"));
						Song song = new Song(sourceId, songID, songName,
								artistName, albumName);

						song.setMyPlayListSongSeq(songSeq);

						song.setIsSongInvalide(isInvalide);
						song.setIpString(ip);

						int isFavoriteInt = cursor.getInt(cursor
								.getColumnIndex("is_fav"));

						// Any non-zero is_fav value counts as favorite; the same rule applies to
						// is_song_pic_req.
						boolean isFavorite = (isFavoriteInt == 0 ? false : true);

						int isSongAlbumReqInt = cursor.getInt(cursor
								.getColumnIndex("is_song_pic_req"));

						boolean isSongAlbumReq = (isSongAlbumReqInt == 0 ? false
								: true);
						song.setFavorite(isFavorite);
						song.setSongThumbnaiRequest(isSongAlbumReq);

						aSong.add(song);
					} while (cursor.moveToNext() && !Thread.currentThread().isInterrupted());
				}
			}
			// Each name gets an Album even when its query returns no rows, so an empty playlist
			// still appears with zero songs.
			Album album = new Album(str);
			album.setSongs(aSong);
			items.add(album);
			cursor.close();
		}
		// onDestroy sets mUiHandler to null, so a load that finishes after that posts nothing.
		if (mUiHandler != null) {
			Message.obtain(mUiHandler, MSG_MYPLAYLIST_GENERATED, items)
					.sendToTarget();
		}
	}

	private void loadDataFromDataBase() {
		// Only the interruption flag is set; initData checks it between rows, so the old thread
		// may still run briefly alongside the new one.
		if (mDataLoadThread != null) {
			if (mDataLoadThread.isAlive()) {
				mDataLoadThread.interrupt();
			}
		}
		mDataLoadThread = new Thread() {
			public void run() {
				initData();
			};
		};
		mDataLoadThread.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only records that the screen is hidden; registration with the service and application is
		// not undone here.
		thisUiVivible = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDataLoadThread != null) {
			mDataLoadThread.interrupt();
			mDataLoadThread = null;
		}
		// Dropping the handler stops initData from posting to a destroyed activity.
		mUiHandler = null;
	}

	/**
	 * Returns the playlist names in the provider's order, or an empty list when the cursor is null
	 * or has no rows.
	 */
	private ArrayList<String> getAllPlayQueueNames() {
		ArrayList<String> allQueueListNames = new ArrayList<String>();
		ContentResolver conresolver = getContentResolver();
		Cursor c = conresolver
				.query(SongsInfo.SongMisc.CONTENT_URI_RETURN_MYPLAYLISTNAME,
						new String[] { "play_lists_name" },
						null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					String listName = c.getString(c
							.getColumnIndex("play_lists_name"));
					allQueueListNames.add(listName);
				} while (c.moveToNext());
				c.close();
			}
		}
		if (c != null) {
			c.close();
		}
		return allQueueListNames;
	}

	/**
	 * Opens the playlist at the clicked position: the adapter gets its songs, the header shows its
	 * name, and oldTitileString is set so a later rename matches the stored rows. Positions come
	 * from clicks on the playlist page, where the footer cannot be clicked, so they index items
	 * directly. The counter shows the empty text for 0 songs, otherwise the song_count format,
	 * e.g. 3 for three songs.
	 */
	private void doShowMyPlaylistsItems(int position) {
		if (position >= 0) {
			Album album = items.get(position);

			currentEditAlbum = album;
			mSongAdapter.setData(album.getSongs());
			songItemsBackup = album.getSongs();
			updateCounterUI(
					myPlayListFooterView,
					album.getSongs().size() == 0 ? getText(R.string.empty)
							.toString() : String.format(getText(
							R.string.song_count).toString(), album.getSongs()
							.size()));
			myPlayListHeaderView.setVisibility(View.VISIBLE);

			TextView textView = (TextView) myPlayListHeaderView
					.findViewById(R.id.myplay_list_tilte);
			textView.setText(album.getAlbumName());
			oldTitileString = album.getAlbumName();
			listView.setAdapter(mSongAdapter);

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// On the song page this returns to the playlist page unless edit mode is on, in which case
		// the click does nothing; on the playlist page it closes the activity.
		case R.id.music_library_mng_myplaylist_title_imgvw_playlist:
			if (isNextPage) {
				if (!isEditMode) {
					mMyPlayListTitleView
							.setImageResource(R.drawable.myplaylists_bt_bg);
					listView.setAdapter(albumAdapter);

					myPlayListHeaderView.setVisibility(View.GONE);
					// albumAdapter.getCount() here is the adapter's own count, without the footer,
					// so two playlists show the playlists_count format with 2.
					updateCounterUI(
							myPlayListFooterView,
							albumAdapter.getCount() == 0 ? getText(
									R.string.empty).toString()
									: String.format(getText(
											R.string.playlists_count)
											.toString(), albumAdapter
											.getCount()));
					isNextPage = false;
					spliterView.setVisibility(View.VISIBLE);
				}
			} else {
				finish();
			}

			break;
		// Switches edit mode on the adapter of the page being shown. On the song page it also
		// enables the red title for renaming. The playback bar is hidden and the OK/Cancel bar
		// shown while editing.
		case R.id.music_library_mng_myplaylist_title_imgvw_edit:
			if (!isEditMode) {
				isEditMode = true;

				if (isNextPage) {
					mSongAdapter.setEditMode(isEditMode);
					mSongAdapter.notifyDataSetChanged();
					editText.setEnabled(true);
					editText.setTextColor(Color.RED);
				} else {
					albumAdapter.setEditMode(isEditMode);
					albumAdapter.notifyDataSetChanged();
				}

				((Button) v).setBackgroundResource(R.drawable.edit_bt_bg_pressed);
				if (curDevice != null) {
					cntView.setVisibility(View.GONE);
				}
				editView.setVisibility(View.VISIBLE);

			} else {
				// Leaving edit mode through this button only switches adapters and views back; it
				// neither writes to the provider nor restores the backup, unlike OK and Cancel.
				isEditMode = false;
				if (isNextPage) {
					mSongAdapter.setEditMode(isEditMode);
					mSongAdapter.notifyDataSetChanged();
					editText.setTextColor(getResources().getColor(
							R.color.light_green));
					editText.setEnabled(false);
				} else {
					albumAdapter.setEditMode(isEditMode);
					albumAdapter.notifyDataSetChanged();
				}
				((Button) v).setBackgroundResource(R.drawable.edit_bt_bg_normal);

				if (curDevice != null) {
					cntView.setVisibility(View.VISIBLE);
				}
				editView.setVisibility(View.GONE);
			}
			break;
		// Commits the edit: on the song page the rename is written first, so the stored rows
		// already carry the new name that the song deletions then match on.
		case R.id.music_library_mng_favorite_edit_bottom_bt_ok:

			ContentResolver conresolver = getContentResolver();
			isEditMode = false;
			if (isNextPage) {
				mSongAdapter.setEditMode(isEditMode);
				mSongAdapter.notifyDataSetChanged();
				editText.setEnabled(false);
				editText.setTextColor(getResources().getColor(
						R.color.light_green));
			} else {
				albumAdapter.setEditMode(isEditMode);
				albumAdapter.notifyDataSetChanged();
			}
			if (isNextPage) {
				if (currentEditAlbum != null) {
					currentEditAlbum.setAlbumName(editText.getText().toString());
				}

				ContentValues conValues = new ContentValues();
				conValues.put("play_lists_name", editText.getText().toString());
				conresolver
						.update(SongsInfo.SongMisc.CONTENT_URI_MYPLAYLIST,
								conValues,
								"play_lists_name=?",
								new String[] { String.valueOf(oldTitileString) });
				oldTitileString = editText.getText().toString();

				// Each removed song is deleted by source id, song id, play_lists_seq and playlist
				// name, so two entries of the same song are told apart by their sequence number.
				ArrayList<Song> songs = mSongAdapter.getAlreadyDeledItems();
				for (Song song : songs) {
					conresolver
							.delete(SongsInfo.SongMisc.CONTENT_URI_MYPLAYLIST,
									"source_id=? and song_id=? and play_lists_seq=? and play_lists_name=?",
									new String[] {
											String.valueOf(song.getSongSourceID()),
											String.valueOf(song.getSongID()),
											String.valueOf(song.getMyPlayListSongSeq()),
											editText.getText().toString()
													.trim() });

					currentEditAlbum.deleteSong(song);
				}
				// mSongAdapter is not the wrapped adapter, so its count excludes the footer.
				updateCounterUI(myPlayListFooterView, String.format(
						getText(R.string.song_count).toString(),
						mSongAdapter.getCount()));
			} else {
				// On the playlist page each removed playlist loses all of its stored rows by name
				// and is dropped from items, so a later Cancel no longer brings it back.
				ArrayList<Album> albums = albumAdapter.getAlreadyDeledItems();
				for (Album album : albums) {
					conresolver.delete(
							SongsInfo.SongMisc.CONTENT_URI_MYPLAYLIST,
							"play_lists_name=?",
							new String[] { String.valueOf(album.getAlbumName()) });
					items.remove(album);
				}
				updateCounterUI(myPlayListFooterView, String.format(
						getText(R.string.playlists_count).toString(),
						albumAdapter.getCount()));
			}
			mMyPlayListEditBtView
					.setBackgroundResource(R.drawable.edit_bt_bg_normal);

			if (curDevice != null) {
				cntView.setVisibility(View.VISIBLE);
			}
			editView.setVisibility(View.GONE);
			break;
		// Discards the edit: the adapters get back songItemsBackup or items, their cached removals
		// are dropped, and the counters are recomputed from those lists.
		case R.id.music_library_mng_favorite_edit_bottom_bt_cancel:
			isEditMode = false;
			if (isNextPage) {
				mSongAdapter.setData(songItemsBackup);
				mSongAdapter.setEditMode(isEditMode);
				mSongAdapter.notifyDataSetChanged();
				mSongAdapter.delItemAlreadyDelCachedData();
				editText.setEnabled(false);
				editText.setTextColor(getResources().getColor(
						R.color.light_green));
				updateCounterUI(
						myPlayListFooterView,
						songItemsBackup.size() == 0 ? getText(R.string.empty)
								.toString() : String.format(getText(
								R.string.song_count).toString(),
								songItemsBackup.size()));
			} else {
				albumAdapter.setData(items);
				albumAdapter.setEditMode(isEditMode);
				albumAdapter.notifyDataSetChanged();
				albumAdapter.delItemAlreadyDelCachedData();
				updateCounterUI(myPlayListFooterView, items.size() == 0 ? getText(
						R.string.empty).toString() : String.format(
						getText(R.string.playlists_count).toString(),
						items.size()));
			}

			mMyPlayListEditBtView
					.setBackgroundResource(R.drawable.edit_bt_bg_normal);
			if (curDevice != null) {
				cntView.setVisibility(View.VISIBLE);
			}
			editView.setVisibility(View.GONE);
			break;

		default:
			break;
		}

	}

	/**
	 * Created on the main thread during activity construction, so its messages run on the UI
	 * thread. The loader's results and the service's status messages all arrive here.
	 */
	private Handler mUiHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 9:
			case 11: {
				// A pending play command is sent once with code 14, followed by a code-8 message
				// naming the current device as a player; the flag is then cleared.
				if (mShouldDispatchPlayCmd) {
					if (nowPlayingCmd != null) {
						Message.obtain(mHbmsServiceHandler, 14,
								nowPlayingCmd).sendToTarget();
					} else {
						Misc.d("MyPlayListMngActivity",
								"Now playing cmd is null.");
					}
				}
				if (mHbmsServiceHandler != null && mShouldDispatchPlayCmd
						&& curDevice != null) {
					Message.obtain(mHbmsServiceHandler, 8,
							DeviceType.Player.ordinal(), 0, curDevice)
							.sendToTarget();
				}
				mShouldDispatchPlayCmd = false;
				break;
			}

			// playing status of a player or a group
			case 13:
			case 15: {
				// obj is either a Device, accepted only when it is the current device, or an
				// Integer group id. A null obj leaves gpid at -1 and looks up that group entry.
				Object op = msg.obj;
				PlayingStatus status = null;
				int gpid = -1;
				Device player = null;
				boolean isPlayer = false;
				if (op != null) {
					if (op instanceof Device) {
						player = (Device) op;
						isPlayer = true;
						if (!player.equals(curDevice)) {
							return;
						}
					}
					if (op instanceof Integer) {
						gpid = (Integer) op;
						isPlayer = false;
					}
				}

				if (isPlayer) {
					status = DeviceManager.curPlayingStatusMap.get(player);
				} else {
					status = DeviceManager.curGroupPlayingStatusMap.get(gpid);
				}
				// After doNowPlayingCmd sets the status locally, incoming statuses are ignored for
				// 5 seconds so the shown song is not overwritten by an older report. Example: set
				// at 0 s, a message at 3 s is dropped, and one at 6 s clears the flag and is
				// shown.
				if (status != null && status.isActiveUpdate) {
					if ((System.currentTimeMillis() - status.activeUpdateTimeTick) < 5 * 1000) {
						return;
					}
					status.isActiveUpdate = false;
				}
				if (cntView != null) {
					cntView.updatePlayingStatus(status, curDevice);
				}
				break;
			}

			case 10000:
				String str = null;
				if (msg.obj != null) {
					str = (String) msg.obj;
				}
				Misc.i(TAG, str);
				break;

			// Fills the playlist adapter with the loader's list and sets the footer counter: 0
			// gives the empty text, 4 gives the playlists_count format with 4.
			case MSG_MYPLAYLIST_GENERATED:
				Object obj = msg.obj;
				if (obj != null) {
					@SuppressWarnings("unchecked")
					ArrayList<Album> aitems = (ArrayList<Album>) obj;
					albumAdapter.setData(aitems);
					updateCounterUI(myPlayListFooterView, aitems.size() == 0 ? getText(
							R.string.empty).toString() : String.format(
							getText(R.string.playlists_count).toString(),
							aitems.size()));
				}
				break;

			// player went offline
			case 57: {
				// Reacts when the offline device is the current one, or when the current device is
				// no longer known. The '$' in the tip is replaced by its name, and an answer of 0
				// returns to the main screen.
				Object offlineDevice = msg.obj;
				if ((curDevice != null && curDevice.equals(offlineDevice))
						|| (curDevice != null && !DeviceManager
								.isDeviceExist(curDevice))) {
					String tip = getString(R.string.player_offline_tip);
					tip = tip.replace("$", curDevice.getDeviceName());
					int res = new MessageBox(MyPlayListMngActivity.this, 1)
							.showYesDialog(tip, R.drawable.notice);
					if (res == 0) {
						Intent intent = new Intent(MyPlayListMngActivity.this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						startActivity(intent);
						finish();
					}
				}
				break;
			}

			// This case falls into case 1300 unless the message names a different device, has no
			// object, no player is selected, or the current device is locked by this client.
			case 64: {
				Object o = msg.obj;
				if (o == null || curDevice == null || !curDevice.equals(o)
						|| (curDevice.isLocked() && curDevice.isLockedBySelf())) {
					return;
				}
			}
			// falls through: return to the main screen
			case 1300: {
				Intent intent = new Intent(MyPlayListMngActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(intent);
				finish();
				break;
			}

			// Shows the status of the device in obj on the playback bar, whether or not it is the
			// current device; obj must be a Device.
			case 55: {
				Object playerOb = msg.obj;
				PlayingStatus status = DeviceManager.curPlayingStatusMap
						.get(playerOb);
				cntView.updatePlayingStatus(status, (Device) playerOb);
				break;
			}

			default:
				break;
			}
		}
	};

	/**
	 * A coordinator reads the group status and queue for DeviceManager.curGroupID; a plain player
	 * reads its own. curSongQueue is rebuilt as a new list holding the same items. If the device
	 * is neither type, the queue ends up empty; with no device nothing is changed.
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
			curSongQueue.clear();
			if (tmpBk == null || tmpBk.isEmpty()) {
				return;
			}
			for (int i = 0; i < tmpBk.size(); i++) {
				SongQueueItem ssitem = tmpBk.get(i);
				curSongQueue.add(ssitem);
			}
		}
	}

	/**
	 * Turns a list of songs, one Song, an Album or an Artist into queue items, leaving out songs
	 * marked invalid. Each item takes its address from the song's music server when that device is
	 * known, else from the stored IP, always with port 5001. Example: an album of three songs with
	 * one invalid gives two items. Any other type gives an empty list.
	 */
	private ArrayList<SongQueueItem> getSongQueueItems(Object obj) {
		ArrayList<SongQueueItem> items = new ArrayList<SongQueueItem>();
		ArrayList<Song> ss = new ArrayList<Song>();

		if (obj instanceof ArrayList<?>) {
			Log.v("playlist_debug", " instanceof arraylist ");
			@SuppressWarnings("unchecked")
			ArrayList<Song> songs = (ArrayList<Song>) obj;
			for (Song song : songs) {
				if (!song.isSongInvalide()) {
					Device source = DeviceManager.getDeviceByID(
							song.getSongSourceID(), DeviceType.MusicServer);
					if (source != null) {
						items.add(new SongQueueItem(song.getSongSourceID(),
								source.getDeviceIp(), 5001,
								song.getSongID()));
					} else {
						items.add(new SongQueueItem(song.getSongSourceID(),
								song.getIpString(), 5001,
								song.getSongID()));
					}
				}
			}
			Log.v("playlist_debug", "getSongQueueItems songs.size" + songs.size());
		}

		if (obj instanceof Song) {
			Log.v("playlist_debug", "obj instanceof Song");
			Song s = ((Song) obj);
			if (!s.isSongInvalide()) {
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

		if (obj instanceof Album) {
			Album a = (Album) obj;
			ss = a.getSongs();
			for (int i = 0; i < ss.size(); i++) {
				Song s = ss.get(i);
				if (!s.isSongInvalide()) {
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
		}

		if (obj instanceof Artist) {
			Artist at = (Artist) obj;

			ArrayList<Album> as = at.getAllAlbums();
			for (int i = 0; i < as.size(); i++) {
				ss = as.get(i).getSongs();
				for (int j = 0; j < ss.size(); j++) {
					Song s = ss.get(j);
					if (!s.isSongInvalide()) {
						Device source = DeviceManager.getDeviceByID(
								s.getSongSourceID(), DeviceType.MusicServer);
						if (source != null) {
							items.add(new SongQueueItem(s.getSongSourceID(),
									source.getDeviceIp(),
									5001, s.getSongID()));
						} else {
							items.add(new SongQueueItem(s.getSongSourceID(),
									s.getIpString(), 5001,
									s.getSongID()));
						}
					}
				}
			}
			return items;
		}

		return items;
	}

	/**
	 * Callers reach this only with curDevice set, since the command reads its queue version. More
	 * than one item switches on multi mode, which decides how unsupported formats are handled.
	 */
	private void doAddToPlayLists(Object obj) {
		if (obj == null) {
			Log.v("playlist_debug", "obj  =  null ");
			return;
		}
		getCurrentPlayingStatusAndPlayingQueue();
		ArrayList<SongQueueItem> ss = getSongQueueItems(obj);
		Log.v("playlist_debug", "ss.size =  " + ss.size());
		boolean multiMode = false;
		if (ss.size() > 1) {
			multiMode = true;
		}
		isAlReadyAdded = false;
		overMode = false;
		SongQueueEditCmd cmd = new SongQueueEditCmd(curDevice, (short) 0,
				SongQueueEditCmd.QueueOperate.add,
				curDevice.getCurrentPlayerQueueVersion());
		if (multiMode && curSongQueue != null) {
			cmd.setOpMode(SongQueueEditCmd.QueueOperate.add);
		}
		// New songs go after the current queue: with four items queued, the insert index is 4.
		cmd.setIndexToAddSong(curSongQueue.size());
		// When the selected player is this device's own IP, the items are appended to the kept
		// queue in DeviceManager, which is created if absent. No command is sent, and the format
		// check is skipped.
		if (curDevice != null && curDevice.getDeviceIp().equals(Tools.getLocalHostIp())) {// local player: append to the kept queue
			ArrayList<SongQueueItem> sss = DeviceManager.mAllSongQueue
					.get(curDevice);

			if (sss == null) {
				sss = new ArrayList<SongQueueItem>();
				sss.addAll(ss);
				DeviceManager.mAllSongQueue.put(curDevice, sss);
			} else {
				sss.addAll(ss);
			}
		} else {
			if (curDevice != null) {
				if (curDevice.isCoordinatorDevice()) {
					cmd.setGpId(DeviceManager.curGroupID);
				}
			}
			// In multi mode, items in formats the player does not support are dropped and the rest
			// are sent; a single unsupported song shows a toast and sends nothing. Example: three
			// songs, one unsupported, sends two. If every item is dropped, the command still goes
			// out with an empty list.
			ArrayList<SongQueueItem> ss0 = new ArrayList<SongQueueItem>();
			for (SongQueueItem sitem : ss) {
				if (!Tools.isSupportedMusicFormat(curDevice, sitem.getSongId())) {
					if (!multiMode) {
						UiTools.ShowToast(this, R.string.not_support_format);
						return;
					} else {
						ss0.add(sitem);
					}
				}
			}
			ss.removeAll(ss0);
			cmd.setSongQueue(ss);
			if (!isAlReadyAdded) {
				if (!overMode) {
					Message.obtain(mHbmsServiceHandler, 10, cmd)
							.sendToTarget();
				}
			}
		}
	}

	/**
	 * Adds the songs and plays the first new one. In multi mode the whole local queue plus the new
	 * songs replaces the player's queue; a single song is sent alone as an add. The local status
	 * is then set ahead of the player's own report. The local-IP path only appends to the kept
	 * queue, as in doAddToPlayLists.
	 */
	private void doNowPlayingCmd(Object obj) {
		if (obj != null) {
			getCurrentPlayingStatusAndPlayingQueue();
			ArrayList<SongQueueItem> ss = getSongQueueItems(obj);
			boolean multiMode = false;
			if (ss.size() > 1) {
				multiMode = true;
			}

			if (curDevice != null && curDevice.getDeviceIp().equals(Tools.getLocalHostIp())) {// local player: append to the kept queue
				ArrayList<SongQueueItem> sss = DeviceManager.mAllSongQueue
						.get(curDevice);

				if (sss == null) {
					sss = new ArrayList<SongQueueItem>();
					sss.addAll(ss);
					DeviceManager.mAllSongQueue.put(curDevice, sss);
				} else {
					sss.addAll(ss);
				}

			} else {
				try {
					SongQueueEditCmd cmd = new SongQueueEditCmd(curDevice,
							(short) 0, SongQueueEditCmd.QueueOperate.add,
							curDevice.getCurrentPlayerQueueVersion());

					if (multiMode && curSongQueue != null) {
						cmd.setOpMode(SongQueueEditCmd.QueueOperate.totalreplace);
					}
					if (curSongQueue.size() - 1 == -1) {
					}
					// Computed before the new songs are appended, so it is the old queue length,
					// the append position of a single song.
					cmd.setIndexToAddSong(curSongQueue.size());
					isAlReadyAdded = false;
					overMode = false;
					if (curDevice != null) {
						if (curDevice.isCoordinatorDevice()) {
							cmd.setGpId(DeviceManager.curGroupID);
						}
					}
					ArrayList<SongQueueItem> ss0 = new ArrayList<SongQueueItem>();
					int index;
					if (curSongQueue != null) {

						// Supported items are also appended to curSongQueue, which is what the
						// replace command in multi mode sends and what the play index is computed
						// from.
						for (SongQueueItem s : ss) {
							if (!Tools.isSupportedMusicFormat(curDevice,
									s.getSongId())) {
								if (!multiMode) {
									UiTools.ShowToast(this,
											R.string.not_support_format);
									return;
								} else {
									ss0.add(s);
								}
							} else {
								curSongQueue.add(s);
							}
						}
						ss.removeAll(ss0);

						if (multiMode) {
							if (curSongQueue.size() <= curDevice
									.getSongQueueMaxCount()) {
								cmd.setSongQueue(curSongQueue);
							} else {
								// keep only the newest items that fit
								int startInex = curSongQueue.size()
										- curDevice.getSongQueueMaxCount();
								// Keeps the newest items that fit. Example: 95 queued plus 10 new
								// is 105, and with a maximum of 100 the sublist from 5 to 105
								// keeps 100 items.
								List<SongQueueItem> s = curSongQueue.subList(
										startInex,
										curSongQueue.size());
								curSongQueue = new ArrayList<SongQueueItem>(s);
								cmd.setSongQueue(curSongQueue);
							}
						} else {
							cmd.setSongQueue(ss);
						}

						// index is the 0-based position of the first new song. Example: four
						// queued plus one new gives size 5 and index 4; after trimming to 100 with
						// 10 new, index is 90. A single song beyond the maximum plays the last
						// item.
						if (curSongQueue.size() <= curDevice
								.getSongQueueMaxCount()) {
							if (isAlReadyAdded)
								index = curSongQueue.indexOf(ss.get(0));
							else {
								index = curSongQueue.size() - ss.size();
							}
						} else {
							index = curSongQueue.size() - 1;
						}
					} else {
						cmd.setSongQueue(ss);
						index = 0;
						curSongQueue = ss;
					}

					if (!isAlReadyAdded) {
						if (!overMode) {
							// The player counts from 1, hence index + 1.
							cmd.setPlayThisCmdQueue(true, index + 1);
							mShouldDispatchPlayCmd = false;
							Message.obtain(mHbmsServiceHandler, 10, cmd)
									.sendToTarget();
						}
					}

					PlayingMode playingMode = new PlayingMode(
							PlayingMode.PlayingAction.PlaySomeone);
					playingMode.setSongIndex(index + 1);
					// Sets playing state, song, 1-based index and zero progress locally and stamps
					// isActiveUpdate, so mUiHandler ignores incoming statuses for the next 5
					// seconds.
					if (curPlayingStatus != null) {
						curPlayingStatus.curPlayingSong = DatabaseTools
								.getSongFromDataBase(mHbmsApp, curSongQueue.get(index)
										.getDmsID(), curSongQueue.get(index).getSongId());
						Misc.d("test", "index=" + index + "cur playing  = "
								+ curPlayingStatus.curPlayingSong.toString());
						curPlayingStatus.curPlayingStatus = PlayingStatus.Status.playing;
						curPlayingStatus.curPlayingIndex = index + 1;
						curPlayingStatus.curProgress = 0;
						curPlayingStatus.isActiveUpdate = true;
						curPlayingStatus.activeUpdateTimeTick = System
								.currentTimeMillis();
						cntView.updatePlayingStatus(curPlayingStatus, curDevice);
					}
					nowPlayingCmd = new PlayingControlCmd(curDevice, playingMode);

					if (curDevice != null) {
						if (curDevice.isCoordinatorDevice()) {
							nowPlayingCmd.setGroupID(DeviceManager.curGroupID);
						}
					}
					// The play command is sent at once only in the already-added case. Otherwise
					// it is kept in nowPlayingCmd, and because the flag is cleared here the
					// handler will not send it either.
					if (isAlReadyAdded) {
						Message.obtain(mHbmsServiceHandler, 14, nowPlayingCmd)
								.sendToTarget();
						mShouldDispatchPlayCmd = false;
					} else {
						mShouldDispatchPlayCmd = false;
					}
				} catch (Exception e) {
					Misc.e("addplay", e.toString(), e);
				}
			}
		}
	}

	/**
	 * Replaces the player's whole queue with the chosen songs and starts at position 1. The local
	 * queue is emptied first and stays empty if the method returns early on an empty or
	 * unsupported single song. Unlike doNowPlayingCmd, this has no local-IP path and no trimming
	 * to the maximum queue size.
	 */
	private void doRepalceQueueCmd(Object obj) {
		if (obj != null) {
			getCurrentPlayingStatusAndPlayingQueue();
			ArrayList<SongQueueItem> ss = getSongQueueItems(obj);

			boolean isMulmMode = false;
			if (ss.size() > 1) {
				isMulmMode = true;
			}
			SongQueueEditCmd cmd = new SongQueueEditCmd(curDevice, (short) 0,
					SongQueueEditCmd.QueueOperate.totalreplace,
					curDevice.getCurrentPlayerQueueVersion());
			if (curDevice != null) {
				if (curDevice.isCoordinatorDevice()) {
					cmd.setGpId(DeviceManager.curGroupID);
				}
			}
			if (curSongQueue == null) {
				curSongQueue = new ArrayList<SongQueueItem>();
			}
			curSongQueue.removeAll(curSongQueue);
			ArrayList<SongQueueItem> notSupportFormatSong = new ArrayList<SongQueueItem>();
			// Several songs lose only their unsupported items; a single song must be supported or
			// the whole action stops with a toast.
			if (isMulmMode) {
				for (SongQueueItem s : ss) {
					if (!Tools.isSupportedMusicFormat(curDevice, s.getSongId())) {
						notSupportFormatSong.add(s);
					}
				}
				ss.removeAll(notSupportFormatSong);
			} else {
				if (ss.isEmpty()) {
					return;
				}
				if (!Tools.isSupportedMusicFormat(curDevice, ss.get(0)
						.getSongId())) {
					UiTools.ShowToast(this, R.string.not_support_format);
					return;
				}
			}

			curSongQueue.addAll(ss);
			cmd.setSongQueue(curSongQueue);
			cmd.setPlayThisCmdQueue(true, 1);

			mShouldDispatchPlayCmd = false;

			Message.obtain(mHbmsServiceHandler, 10, cmd)
					.sendToTarget();
			// Kept as a play-song-1 command, but with the dispatch flag cleared it is not sent
			// from here.
			PlayingMode playMode = new PlayingMode(PlayingMode.PlayingAction.PlaySomeone);
			playMode.setSongIndex(1);
			nowPlayingCmd = new PlayingControlCmd(curDevice, playMode);
		}
	}

	/**
	 * Dialog title for the clicked object: the song, artist or album name, or an empty string for
	 * null and other types.
	 */
	private String getPopTitleString(Object obj) {
		if (obj == null)
			return "";
		else if (obj instanceof Song) {
			Song song = (Song) obj;
			return song.getSongName();
		} else if (obj instanceof Artist) {
			Artist artist = (Artist) obj;
			return artist.getArtistName();
		} else if (obj instanceof Album) {
			Album album = (Album) obj;
			return album.getAlbumName();
		}
		return "";
	}

	/**
	 * Two-button dialog for timer music mode. The first button adds the object's songs; the second
	 * replaces what is there. When editing a timer, the timer at curTimerIndex is changed;
	 * otherwise the shared timer music list is. Only the shared list skips items it already
	 * contains.
	 */
	private void initTimerModeDlg(final Object obj) {
		if (obj != null) {
			View dlgView = getLayoutInflater().inflate(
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

			Button first_bt = (Button) dlg
					.findViewById(R.id.two_bt_pop_dlg_first_bt);
			first_bt.setOnClickListener(new View.OnClickListener() {
				// add
				@Override
				public void onClick(View v) {
					ArrayList<SongQueueItem> ss = getSongQueueItems(obj);
					if (isTimerEditMode) {
						if (curTimerIndex >= 0
								&& curTimerIndex < DeviceManager.mAllHbmsTimer
										.size()) {
							HbmsTimer curTimerMisc = DeviceManager.mAllHbmsTimer
									.get(curTimerIndex);
							for (SongQueueItem s : ss) {
								curTimerMisc.AddSongQueueItem(s);
							}
						}
					} else {
						for (SongQueueItem s : ss) {
							if (!DeviceManager.curTimerMusicList.contains(s)) {
								DeviceManager.curTimerMusicList.add(s);
							}
						}
					}
					dlg.dismiss();
				}
			});

			Button second_bt = (Button) dlg
					.findViewById(R.id.two_bt_pop_dlg_second_bt);
			second_bt.setOnClickListener(new View.OnClickListener() {
				// replace
				@Override
				public void onClick(View v) {
					ArrayList<SongQueueItem> ss = getSongQueueItems(obj);
					if (isTimerEditMode) {
						// An out-of-range index changes nothing, and the dialog still closes.
						if (curTimerIndex >= 0
								&& curTimerIndex < DeviceManager.mAllHbmsTimer
										.size()) {
							HbmsTimer curTimerMisc = DeviceManager.mAllHbmsTimer
									.get(curTimerIndex);
							// Every TimerMisc queue of the timer is emptied before the new items
							// are added.
							for (TimerMisc tm : curTimerMisc.getAllTimerMiscInfo()) tm.emptyTimerQueueItem();
							for (SongQueueItem s : ss) {
								curTimerMisc.AddSongQueueItem(s);
							}
						}
					} else {
						// The shared list is cleared first, so duplicates are only filtered among
						// the new items themselves.
						DeviceManager.curTimerMusicList.clear();
						for (SongQueueItem s : ss) {
							if (!DeviceManager.curTimerMusicList.contains(s)) {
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
	 * Opens the action dialog only when no device is selected or the first byte of the device's
	 * task mode buffer is 0; otherwise the click does nothing. Each action asks for a player first
	 * when none is selected, and it clears the dispatch flag and closes the dialog.
	 */
	private void initPopDlg(final Object obj, final ArrayList<Song> songs) {
		if (curDevice == null || curDevice.getCurTaskModeBuffer()[0] == 0) {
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
			sTitleView.setText(getPopTitleString(obj));

			Button downLoadToLocal = (Button) dlg
					.findViewById(R.id.bt_download_tolocal);
			// The add-all button appears only on the song page; on the playlist page songs is
			// null, so that null never reaches doAddToPlayLists through it.
			if (!isNextPage) {
				downLoadToLocal.setVisibility(View.GONE);
			}
			downLoadToLocal.setText("\ufffd?\ufffd\ufffd\u6dfb\u52a0\u5168\u90e8");
			downLoadToLocal.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (curDevice == null) {
						showChoiceSinglePlayerDialog(songs,
								MusicLibraryMngActivity.QueueOperationMode.AddToQueue);
					} else {
						// Adds the whole open playlist, not just the clicked song.
						doAddToPlayLists(songs);
					}

					mShouldDispatchPlayCmd = false;
					dlg.cancel();
				}
			});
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
					} else {
						doNowPlayingCmd(obj);
					}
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
					} else {
						doAddToPlayLists(obj);
					}
					mShouldDispatchPlayCmd = false;
					dlg.cancel();
				}
			});

			View replacePlayList = dlg
					.findViewById(R.id.bt_repalce_cur_playlist);
			replacePlayList.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (curDevice == null) {
						showChoiceSinglePlayerDialog(obj,
								MusicLibraryMngActivity.QueueOperationMode.ReplaceQueue);
					} else {
						doRepalceQueueCmd(obj);
					}
					mShouldDispatchPlayCmd = false;
					dlg.cancel();
				}
			});
			// The favorite and delete actions are hidden on this screen.
			dlg.findViewById(R.id.bt_add_to_myfavorite)
					.setVisibility(View.GONE);
			dlg.findViewById(R.id.bt_delete).setVisibility(View.GONE);

			dlg.show();
		}
	}

	/**
	 * Lets the user pick a player, makes it the current device both here and in DeviceManager,
	 * runs the chosen queue operation and shows the playback bar. With no players a toast is shown
	 * and nothing happens; a pick that is not a Device changes nothing.
	 */
	private void showChoiceSinglePlayerDialog(final Object queue,
			final MusicLibraryMngActivity.QueueOperationMode opMode) {
		ArrayList<Device> players = DeviceManager.getAllPlayerDevice(false);

		if (players == null || players.isEmpty()) {
			UiTools.ShowToast(this, "No players!");
			return;
		}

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

	}

	/**
	 * Writes the text into the view's tv_counter; a null view is ignored.
	 */
	private void updateCounterUI(final View view, String text) {
		if (view != null) {
			final TextView textView = (TextView) view
					.findViewById(R.id.tv_counter);
			textView.setText(text);
			view.requestLayout();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Clicks are ignored while edit mode is on. On the song page an invalid song is ignored,
		// timer mode opens the timer dialog, and otherwise the action dialog opens with the whole
		// playlist. On the playlist page the clicked playlist opens.
		switch (parent.getId()) {
		case R.id.music_library_mng_favorite_listvw_music_list: {
			if (!isEditMode) {
				if (isNextPage) {
					// parent.getAdapter() is the footer wrapper, so its count is one more than the
					// number of songs.
					final Song song = (Song) parent.getAdapter().getItem(position);
					ArrayList<Song> songs = new ArrayList<Song>();
					// the last row is the footer
					for (int i =0; i <parent.getAdapter().getCount()-1;i++){
						songs.add((Song)parent.getAdapter().getItem(i));
					}
					if(songs.size()>0) Log.v("playlist_debug", "songs has song  "+ songs.size());
					if (song.isSongInvalide()) {
						Log.v("playlist_debug", "song isInvalide");
						return;
					}

					if (isTimerMusicMode) {
						initTimerModeDlg(song);
						return;
					}
					initPopDlg(song,songs);
				} else {
					doShowMyPlaylistsItems(position);
					spliterView.setVisibility(View.GONE);
					mMyPlayListTitleView
							.setImageResource(R.drawable.naviback_bt_bg);
					isNextPage = true;
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Long clicks do nothing in timer mode or on the song page. On the playlist page they open the
	 * action dialog for the whole playlist with no song list. Returning true consumes the event,
	 * so no normal click follows.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent,
			View view, int position, long id) {
		if (isTimerMusicMode) {
			return true;
		}
		if (!isNextPage) {
			Album album = (Album) parent.getAdapter().getItem(
					position);
			initPopDlg(album,null);
		}
		return true;
	}

	/**
	 * Adapter callback after a count change, such as a deletion in edit mode. Example: 0 gives the
	 * empty text, 3 gives the playlists_count format with 3.
	 */
	@Override
	public void onAlbumItemsCountChanged(boolean changed, int count) {
		if (changed) {
			updateCounterUI(myPlayListFooterView, count == 0 ? getText(
					R.string.empty).toString() : String.format(
					getText(R.string.playlists_count).toString(), count));
		}
	}

	/**
	 * Same rule for the song page: 0 gives the empty text, otherwise the song_count format with
	 * the new count.
	 */
	@Override
	public void onSongItemsCountChanged(boolean changed, int count) {
		if (changed) {
			updateCounterUI(myPlayListFooterView, count == 0 ? getText(
					R.string.empty).toString() : String.format(
					getText(R.string.song_count).toString(), count));
		}
	}
}
