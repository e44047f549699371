/*
 * Shows the play queue of the current player or player group and lets the user play, pause, jump
 * to, reorder, delete, empty and save it as a named playlist, passing those actions to the
 * background service as messages. On each resume a worker thread reads the queue cached in
 * DeviceManager for the device or group, resolves every entry to a Song through DatabaseTools, and
 * posts the list to mUiHandler. mUiHandler installs the list in the adapter and refreshes play
 * status, and it also reacts to service messages about status, queue, server, lock and device
 * changes. The flags isVisual, isSongSequenceChanged and isDragonMode decide which of those
 * messages may touch the list. Queue edits change the adapter first. Confirming an edit writes the
 * result back into DeviceManager's queue maps.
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
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.datapersist.DatabaseTools;
import com.elsaDex.hbms.protocol.datapersist.SongsInfo;
import com.elsaDex.hbms.protocol.utils.GroupMisc;
import com.elsaDex.hbms.protocol.utils.PlayingControlCmd;
import com.elsaDex.hbms.protocol.utils.PlayingMode;
import com.elsaDex.hbms.protocol.utils.SongQueueEditCmd;
import com.elsaDex.hbms.protocol.utils.SongQueueItem;
import com.elsaDex.hbms.ui.adapter.QueueListItemAdapter;
import com.elsaDex.hbms.ui.dlg.MessageBox;
import com.elsaDex.hbms.ui.dlg.SingleChoiceQueueListDialog;
import com.elsaDex.hbms.ui.utils.ImageManager2;
import com.elsaDex.hbms.ui.utils.PlayingStatus;
import com.elsaDex.hbms.ui.utils.Song;
import com.elsaDex.hbms.ui.view.DraggableListView;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Misc;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts as the click listener for every button and list row, and as the drop and remove listener of
 * the DraggableListView. initView registers all of these.
 */
public class PlayingMusicListActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		DraggableListView.DragListener, DraggableListView.DropListener,
		DraggableListView.RemoveListener,
		QueueListItemAdapter.OnQueueItemsCountChanged {

	private final String TAG = "PlayingMusicListActivity";
	private HbmsApplication mHbmsApp;

	/**
	 * Message code for the finished Song list that the load thread posts. The first case of
	 * mUiHandler handles it.
	 */
	private final int ADD_QUEUE_DATA = 10001;

	private TextView mQueueLengthView;
	private TextView mDeviceNameView;
	private SeekBar mProgressbar;

	private DraggableListView mMusciListView;

	private Device mCurDevice;
	private HbmsService mHbmsService;
	private Handler mHbmsServiceHandler;

	// About Edit Mode
	private boolean isEditMode = false;
	private Button mEditOkBt;
	private Button mSaveRefreshBt;
	private View mEmptyBt;
	private View mPlayPauseBt;
	private View mReturnBackBt;
	private View mViewSourceBtView;
	private View mViewHomePage;

	private QueueListItemAdapter adapter = null;
	/**
	 * This is the list handed to the adapter in initView, then the one each load thread fills and posts.
	 */
	private ArrayList<Song> array = new ArrayList<Song>();
	/**
	 * Snapshot of the last loaded list, cloned by the load thread. It is put back into the adapter
	 * when the user declines to keep deletions made in edit mode.
	 */
	private ArrayList<Song> arrayBk = null;
	/**
	 * The object taken from DeviceManager's status maps. Writes to it, as in onItemClick and the
	 * empty button, change that shared entry itself, not a copy.
	 */
	private PlayingStatus curPlayingStatus = null;
	/**
	 * used to store current playing song index with current source, currently,
	 * no use
	 */
	private int curPlayingIndex = -1;

	/**
	 * Spinner-only dialog. initViewData shows it, and it is dismissed when mUiHandler receives a
	 * non-null list.
	 */
	private Dialog mLoadingDilog;

	/**
	 * True from onResume until onStop. The load thread and mUiHandler both check it, so no list
	 * work happens while the activity is hidden.
	 */
	private boolean isVisual = true;

	// add for queue updated
	private int mQueueLength = 0;
	/**
	 * Only one load runs at a time: initViewData interrupts the previous thread before starting a
	 * new one.
	 */
	private Thread mInitQueueDataThread = null;

	// add for empty queue
	private TextView mEmptyQueueTipMessage = null;
	// about group playing
	private boolean isGroupPlaying = false;
	/**
	 * Set only when the intent asks for group play. It supplies the name shown in the header.
	 */
	private GroupMisc mCurentGpMisc = null;

	// added for drag
	private boolean isDragonMode = false;
	// added for avoiding update queue when after queue edit
	private boolean isSongSequenceChanged = false;
	// added for dialog open too fast issue
	private long lastSwitchSongTime = 0L;

	/**
	 * Counts status updates skipped after a drop; see updatePlayingStatus.
	 */
	private int songSequenceChangedUpdateCounter = 0;

	// for avoid confict when touch scrolling,otherwise, the list item cannot be
	// selected issue.
	private boolean isTouchScrolling = false;
	/**
	 * True when the user picked an existing playlist in the save dialog, which makes that
	 * playlist's rows get replaced.
	 */
	private boolean replacedMode = false;
	/**
	 * True while a typed playlist name matches an existing one and the overwrite confirmation is
	 * pending.
	 */
	private boolean inputRepalceMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Misc.v("lifetime", TAG + ": onCreate Method call.");
		mActivity = this;
		// mUiHandler is already built at this point because field initializers run when the
		// activity object is constructed.
		mActivityHandler = mUiHandler;
		super.onCreate(savedInstanceState);
		// Keeps the current orientation when the application-wide lock is on, otherwise follows
		// the sensor.
		if (HbmsApplication.orientationLock) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playing_music_list);
		mHbmsApp = (HbmsApplication) getApplication();
		// Group mode defaults to off. When on, the group entry is looked up with
		// DeviceManager.curGroupID cast to int as the key.
		isGroupPlaying = getIntent().getBooleanExtra("group_play", false);
		if (isGroupPlaying) {
			mCurentGpMisc = DeviceManager.mGroupIdDeviceMap
					.get((int) DeviceManager.curGroupID);
		}
		initView();
	}

	private void initView() {

		// Untitled, transparent window holding only a ProgressBar. A touch outside does not close
		// it, so it stays until the loaded list arrives.
		mLoadingDilog = new Dialog(this);
		mLoadingDilog.getWindow().setGravity(Gravity.CENTER);
		mLoadingDilog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLoadingDilog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		mLoadingDilog.setContentView(new ProgressBar(this));
		mLoadingDilog.setCanceledOnTouchOutside(false);

		mProgressbar = (SeekBar) this
				.findViewById(R.id.music_source_mng_bottom_music_cnt_prog_bar);
		mDeviceNameView = (TextView) this
				.findViewById(R.id.playing_music_list_tv_device_name);
		mEmptyQueueTipMessage = (TextView) this
				.findViewById(R.id.empty_queue_tip_msg_tv);

		mQueueLengthView = (TextView) this.findViewById(R.id.tv_queue_length);

		mMusciListView = (DraggableListView) this
				.findViewById(R.id.playing_music_list_listview);

		// Records whether the finger is scrolling the list. updatePlayingStatus then skips
		// setSelection, so the list does not jump under the user's finger.
		mMusciListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					isTouchScrolling = true;
				} else {
					isTouchScrolling = false;
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		// The adapter starts out wrapping the field array. Later loads replace its data through
		// setData.
		adapter = new QueueListItemAdapter(mHbmsApp, this, array,
				R.layout.playing_music_list_item,
				R.id.playing_music_list_item_tv_music_name,
				R.id.playing_music_list_item_tv_music_artist,
				R.id.playing_music_list_item_music_album,
				(DraggableListView) mMusciListView);

		mMusciListView.setDropListener(this);
		mMusciListView.setAdapter(adapter);
		mMusciListView.setRemoveListener(this);
		mMusciListView.setOnItemClickListener(this);

		mViewHomePage = this
				.findViewById(R.id.playing_music_list_imgvw_home);
		mViewHomePage.setOnClickListener(this);

		mViewSourceBtView = this
				.findViewById(R.id.playing_music_list_imgvw_audio_source);
		mViewSourceBtView.setOnClickListener(this);

		mSaveRefreshBt = (Button) this
				.findViewById(R.id.playing_music_list_bottom_bar_bt_imgbt_refresh);
		mSaveRefreshBt.setOnClickListener(this);

		mEmptyBt = this.findViewById(R.id.playing_music_list_bottom_bar_bt_empty);
		mEmptyBt.setOnClickListener(this);

		mEditOkBt = (Button) this
				.findViewById(R.id.playing_music_list_bottom_bar_bt_imgbt_edit);
		mEditOkBt.setOnClickListener(this);

		mPlayPauseBt = this
				.findViewById(R.id.playing_music_list_bottom_bar_bt_play);
		mPlayPauseBt.setOnClickListener(this);

		mReturnBackBt = this
				.findViewById(R.id.playing_music_list_bottom_bar_bt_imgbt_back);
		mReturnBackBt.setOnClickListener(this);

	}

	@Override
	protected void onStart() {
		super.onStart();
		Misc.v("lifetime", TAG + ": onStart Method call.");
	}

	/**
	 * Get current playing song index and playing status with current source
	 */
	private void getCurPlayingSongIndexAndStatus() {
		// Coordinators read the group status map keyed by curGroupID; players read the per-device
		// map. With no device, or another device type, curPlayingStatus keeps its previous value.
		if (mCurDevice != null) {
			if (mCurDevice.isCoordinatorDevice()) {
				curPlayingStatus = DeviceManager.curGroupPlayingStatusMap
						.get(DeviceManager.curGroupID);
			} else if (mCurDevice.isPlayerDevice()) {
				curPlayingStatus = DeviceManager.curPlayingStatusMap
						.get(mCurDevice);
			}
		}
	}

	/**
	 * Initialize ui with device's queue that cached locally
	 */
	private void initViewData() {

		// Cancels any load still running, so two threads never race to post lists.
		if (mInitQueueDataThread != null) {
			mInitQueueDataThread.interrupt();
			mInitQueueDataThread = null;
		}

		if (mLoadingDilog != null && !mLoadingDilog.isShowing()) {
			mLoadingDilog.show();
		}

		// Builds the Song list off the main thread because every entry needs a database lookup.
		mInitQueueDataThread = new Thread() {

			public void run() {

				setName("load_play_queue");
				// Returns without posting anything when the activity has already stopped.
				if (!isVisual) {
					return;
				}

				// Copies the cached queue into a new list, so the loop walks a snapshot rather
				// than the list held in DeviceManager.
				ArrayList<SongQueueItem> ssItem = new ArrayList<SongQueueItem>();
				ArrayList<SongQueueItem> ss = null;
				if (mCurDevice != null) {
					if (mCurDevice.isPlayerDevice()) {
						ss = DeviceManager.mAllSongQueue.get(mCurDevice);
					} else if (mCurDevice.isCoordinatorDevice()) {
						ss = DeviceManager.mAllGroupSongQueue
								.get(DeviceManager.curGroupID);
					}
				}

				if (ss != null) {
					// Written on this worker thread; dealWithEmptyQueueUi reads it later on the
					// main thread.
					mQueueLength = ss.size();
					ssItem.addAll(ss);

					ArrayList<Song> array = new ArrayList<Song>(); // its own list: two loads never fill one
					for (int i = 0; i < ssItem.size(); i++) {
						// stop once the activity is invisible or the load is
						// cancelled
						if (!isVisual || Thread.interrupted()) {
							return;
						}
						// got the song
						SongQueueItem item = ssItem.get(i);
						// Looks the song up by server id and song id. When it is not found, a
						// placeholder titled with not_inq_song_name and empty artist and album is
						// built instead, keeping the source id and IP so getSongQueueItemsBySongs
						// can turn it back into a queue item.
						Song s = DatabaseTools.getSongFromDataBase(mHbmsApp,
								item.getDmsID(), item.getSongId());
						if (s != null) {
							array.add(s);
						} else {
							// Didn't find the item in the data base
							// Construct a temp song so that it shows up in the
							// list
							Song song = new Song(item.getSongId(),
									getText(R.string.not_inq_song_name)
											.toString(), "", "");
							song.setIpString(item.getDmsIp());
							song.setSongSourceID(item.getDmsID());
							array.add(song);
						}
					}

					// Shallow clone: the Song objects are shared with the posted list, only the
					// list is separate.
					arrayBk = (ArrayList<Song>) array.clone();
					// mUiHandler becomes null in onDestroy, so a load finishing after destruction
					// posts nothing.
					if (mUiHandler != null) {
						Message.obtain(mUiHandler, ADD_QUEUE_DATA, array)
								.sendToTarget();
					}
				} else {
					// With no queue cached, this refers to the activity's field, not a fresh list.
					// The current list is posted back as is, which still dismisses the dialog;
					// mQueueLength keeps its previous value.
					Message.obtain(mUiHandler, ADD_QUEUE_DATA, array)
							.sendToTarget();
				}
			}
		};

		mInitQueueDataThread.start();
	}

	/**
	 * Turns displayed songs back into queue items in the same order, each holding source id, IP,
	 * the fixed value 5001 and song id. A null input gives null. Used to write an edited list into
	 * DeviceManager's queue maps.
	 */
	private ArrayList<SongQueueItem> getSongQueueItemsBySongs(
			ArrayList<Song> ss) {
		ArrayList<SongQueueItem> sss = null;
		if (ss == null) {
			return null;
		} else {
			sss = new ArrayList<SongQueueItem>();
			Song s = null;
			for (int i = 0; i < ss.size(); i++) {
				s = ss.get(i);
				sss.add(new SongQueueItem(s.getSongSourceID(), s.getIpString(),
						5001, s.getSongID()));
			}

		}

		return sss;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Marks the activity visible before loading, so the load thread and mUiHandler do not bail
		// out.
		isVisual = true;

		Misc.v("lifetime", TAG + ": onResume Method call.");
		mHbmsService = DeviceManager.getHbmshService();
		((HbmsApplication) getApplication()).set_activity_handler(mUiHandler);
		if (mHbmsService != null) {
			mHbmsService.set_activity_handler(mUiHandler);
			mHbmsServiceHandler = mHbmsService.getHbmsServiceTaskHandler();
		}

		// Outside group mode the device is fetched again by id as a Player, so mCurDevice becomes
		// null if that player is gone. In group mode DeviceManager.curDevice is kept as it is.
		mCurDevice = DeviceManager.curDevice;
		if (!isGroupPlaying) {
			if (mCurDevice != null) {
				mCurDevice = DeviceManager.getDeviceByID(
						mCurDevice.getDeviceId(), DeviceType.Player);
				if (mCurDevice != null) {
					String name = mCurDevice.getDeviceName();
					mDeviceNameView.setText(name);
				}
			}
		} else {
			if (mCurentGpMisc != null) {
				mDeviceNameView.setText(mCurentGpMisc.getName());
			}

		}

		// Reloads the queue on every resume, since it may have changed while another screen was
		// shown.
		initViewData();

	}

	@Override
	protected void onPause() {
		super.onPause();
		Misc.v("lifetime", TAG + ": onPause Method call.");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clearing isVisual here stops any running load loop and makes mUiHandler ignore messages
		// until the next onResume.
		isVisual = false;
		ImageManager2.from(this).stop();
		ImageManager2.shutdownHttpClient();
		Misc.v("lifetime", TAG + ": onStop Method call.");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Misc.v("lifetime", TAG + ": onDestroy Method call.");
		if (adapter != null) {
			adapter.free();
		}
		// Stops a load that is still running.
		if (mInitQueueDataThread != null && mInitQueueDataThread.isAlive()) {
			mInitQueueDataThread.interrupt();
			mInitQueueDataThread = null;
		}

		// Setting this to null makes a late load thread skip posting its list.
		mUiHandler = null;
	}

	/**
	 * Display the tip message when queue iteam is 0 , or hide it.
	 */
	private void dealWithEmptyQueueUi() {

		// Decides from mQueueLength, not from the adapter's count. With songs present, the counter
		// reads index/length: index 3 of 10 shows "3/10". It is updated only when a play status is
		// known.
		if (mQueueLength == 0) {
			mQueueLengthView.setText("0/0");
			mPlayPauseBt.setVisibility(View.GONE);
			mSaveRefreshBt.setVisibility(View.GONE);
			mEditOkBt.setVisibility(View.GONE);
			mEmptyBt.setVisibility(View.GONE);
			mEmptyQueueTipMessage.setVisibility(View.VISIBLE);
		} else {
			if (curPlayingStatus != null) {
				mQueueLengthView.setText(curPlayingStatus.curPlayingIndex + "/"
						+ mQueueLength);
			}
			mEmptyQueueTipMessage.setVisibility(View.GONE);
			mPlayPauseBt.setVisibility(View.VISIBLE);
			mSaveRefreshBt.setVisibility(View.VISIBLE);
			mEditOkBt.setVisibility(View.VISIBLE);
			mEmptyBt.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Update the ui playing status with this method.
	 */
	private void updatePlayingStatus(PlayingStatus status) {
		// Applies a status snapshot: progress bar, play or pause icon, current song, and the row
		// highlight.
		if (status == null) {
			return;
		}

		if (mProgressbar != null) {
			mProgressbar.setProgress(status.curProgress);
		}

		// The tag written here is what the play button reads to choose its next action: a pause
		// tag sends Play, a playing tag sends Pause.
		switch (status.curPlayingStatus) {
		case idle:
		case pause:
		case wait:
			mPlayPauseBt.setBackgroundResource(R.drawable.quick_music_cnt_play);
			mPlayPauseBt.setTag(PlayingStatus.Status.pause);
			break;
		case playing:
			mPlayPauseBt
					.setBackgroundResource(R.drawable.quick_music_cnt_pause);
			mPlayPauseBt.setTag(PlayingStatus.Status.playing);
			break;
		default:
			break;
		}

		// resolve the current playing song from the cached queue
		try {
			Song s = status.curPlayingSong;
			SongQueueItem curSItem = null;
			Device svrDev = null;
			// curPlayingIndex is 1-based. The check accepts 0 to size: with 5 queued songs,
			// indexes 0 to 5 pass, while 6 or -1 take the out-of-range branch.
			ArrayList<SongQueueItem> ssItem = DeviceManager.mAllSongQueue
					.get(mCurDevice);
			if (ssItem == null
					|| ((status.curPlayingIndex - 1 >= ssItem.size()) || (status.curPlayingIndex
							- 1 < -1))) {
				// the play index is out of range.
				if (s != null) {
					// find the device.
					svrDev = DeviceManager.getDeviceByID(s.getSongSourceID(),
							DeviceType.MusicServer);
				}

			} else {
				// Index 0 means no queue entry. The status song is then turned into an item keyed
				// by its source id and song id.
				if (status.curPlayingIndex - 1 >= 0) {
					curSItem = ssItem.get(status.curPlayingIndex - 1);
				}

				if (curSItem != null) {
					svrDev = DeviceManager.getDeviceByID(curSItem.getDmsID(),
							DeviceType.MusicServer);
				} else if (s != null) {
					svrDev = DeviceManager.getDeviceByID(s.getSongSourceID(),
							DeviceType.MusicServer);
					curSItem = new SongQueueItem(s.getSongSourceID(),
							s.getSongID());
				}

				// With neither a status song nor a queue item there is nothing to resolve, so the
				// method returns before the highlight update.
				if (s == null && curSItem == null) {
					return;
				} else if (s == null || !curSItem.equals(s)) {
					if (svrDev != null) {
						status.curPlayingSong = DatabaseTools
								.getSongFromDataBase(mHbmsApp,
										svrDev.getDeviceId(),
										curSItem.getSongId());
					} else {
						status.curPlayingSong = DatabaseTools
								.getSongFromDataBase(mHbmsApp,
										curSItem.getDmsID(),
										curSItem.getSongId());
					}

				}
			}
		} catch (Exception e) {
			// A failure while resolving the song is only logged, and the highlight update below
			// still runs.
			Misc.e("PlayingMusicListActivity", e.toString(), e);
		}

		int currentDataSize = adapter.getCount();
		// The counter and highlight are touched only when the shown list has exactly as many songs
		// as the status reports.
		if (currentDataSize == status.curTotalSongCount) {
			if (curPlayingStatus != null) {
				mQueueLengthView.setText(curPlayingStatus.curPlayingIndex + "/"
						+ curPlayingStatus.curTotalSongCount);
			}
			// Trace: the first status after a drop finds the counter at 0 and only raises it to 1,
			// leaving the highlight alone. The second resets the counter to 0 and clears the flag,
			// then the increment leaves the counter at 1. After the next drop, the first status
			// therefore already clears the flag.
			if (isSongSequenceChanged) {
				// after a drag, skip one update so the queue can be updated
				// on the server side first.
				if (songSequenceChangedUpdateCounter >= 1) {
					// already waited, resume normal updates
					songSequenceChangedUpdateCounter = 0;
					isSongSequenceChanged = false;
				}
				songSequenceChangedUpdateCounter++;
			} else {
				// A 1-based index of 4 highlights row 3. Index 0 clears the highlight with -1.
				if (status.curPlayingIndex >= 1) {
					if (adapter.getCurrentPlayingIndex() != status.curPlayingIndex - 1) {
						adapter.setCurrentPlayingSongIndex(status.curPlayingIndex - 1);
						// don't move the selection while the user is touch
						// scrolling
						if(!isTouchScrolling){
							mMusciListView.setSelection(status.curPlayingIndex - 1);
						}
					}
				} else {
					adapter.setCurrentPlayingSongIndex(-1);
				}

			}
		}
	}

	/**
	 * Do save current queue to the other "PlayList".
	 */
	private void doSaveQueueListRequest() {
		// Opens the save dialog with the existing playlist names, so the user can either pick one
		// to overwrite or type a new name.
		ArrayList<String> items = getAllPlayQueueNames();
		final SingleChoiceQueueListDialog queueSaveDlg = new SingleChoiceQueueListDialog(
				PlayingMusicListActivity.this, items);
		queueSaveDlg.setCanceledOnTouchOutside(false);
		queueSaveDlg.setOnOKButtonListener(new DialogInterface.OnClickListener() {

			// Removes every row of the named playlist. The name is quoted with sqlEscapeString to
			// form the SQL literal.
			private void deleteAlreadyExistPlayList(String name) {
				ContentResolver conResolv = getContentResolver();
				conResolv.delete(SongsInfo.SongMisc.CONTENT_URI_MYPLAYLIST,
						"play_lists_name=" + DatabaseUtils.sqlEscapeString(name),
						null);
			}

			// Leaves edit mode, restores both button labels and closes the save dialog.
			private void dealWithDialogQuitJob() {
				isEditMode = false;
				adapter.setEditMode(false);
				adapter.notifyDataSetChanged();
				mSaveRefreshBt
						.setText(R.string.player_queue_refresh_text);
				mEditOkBt.setText(R.string.player_queue_edit_text);
				queueSaveDlg.cancel();
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {

				final String playListName = queueSaveDlg
						.getInputPlaylistName();
				final Object selectItem = queueSaveDlg.getSelectedItem();

				// A picked existing playlist takes precedence over any typed name.
				if (selectItem == null) {
					replacedMode = false;
				} else {
					replacedMode = true;
				}

				// a typed name that already exists needs a confirmation
				if (!replacedMode && items.contains(playListName)) {
					inputRepalceMode = true;
					new AlertDialog.Builder(
							PlayingMusicListActivity.this).setMessage(
							R.string.player_queue_edit_name_replace_tip_msg)
							.setPositiveButton(
									R.string.player_queue_edit_yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// should delete the old one first
											deleteAlreadyExistPlayList(playListName);
											saveQueuelistToDatabase(playListName);
											dealWithDialogQuitJob();
										}
									})
							.setNegativeButton(R.string.player_queue_edit_no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// there is nothing to do.
										}
									}).show();
				} else {
					inputRepalceMode = false;
				}

				if (!inputRepalceMode) {
					String defName = null;
					// Select item overrides the input one
					if (replacedMode) {
						defName = selectItem.toString();
						// should delete the old one first
						deleteAlreadyExistPlayList(defName);
					} else {
						// Nothing picked and no name typed: a toast is shown and the dialog stays
						// open.
						if (playListName == null || playListName.length() == 0) {
							Toast.makeText(PlayingMusicListActivity.this,
									R.string.forgot_input_queue_list_name_tip_msg,
									Toast.LENGTH_SHORT).show();
							return;
						} else {
							defName = playListName;
						}
					}

					// Runs only when no overwrite confirmation is pending; that dialog's Yes
					// button saves on its own.
					saveQueuelistToDatabase(defName);
					dealWithDialogQuitJob();
				}
			}
		});

		// Cancelling also leaves edit mode, but saves nothing.
		queueSaveDlg.setOnCancelButtonListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				isEditMode = false;
				adapter.setEditMode(false);
				adapter.notifyDataSetChanged();
				mSaveRefreshBt.setText(R.string.player_queue_refresh_text);
				mEditOkBt.setText(R.string.player_queue_edit_text);
				queueSaveDlg.cancel();
			}

		});
		queueSaveDlg.show();
	}

	/**
	 * Retrieve all the "PlayList" names
	 * 
	 */
	private ArrayList<String> getAllPlayQueueNames() {
		// Reads the play_lists_name column row by row. A null cursor gives an empty list.
		ArrayList<String> allQueueListNames = new ArrayList<String>();
		ContentResolver conresolver = getContentResolver();
		Cursor c = conresolver.query(SongsInfo.SongMisc.CONTENT_URI_RETURN_MYPLAYLISTNAME,
				new String[] { "play_lists_name" }, null, null, null);
		if (c != null && c.moveToFirst()) {
			do {
				String listName = c.getString(c
						.getColumnIndex("play_lists_name"));
				allQueueListNames.add(listName);
			} while (c.moveToNext());
			c.close();
		}
		// Also closes a cursor that had no rows and so skipped the block above.
		if (c != null) {
			c.close();
		}

		return allQueueListNames;
	}

	/**
	 * Check if the cached player queue matches the displayed list.
	 * 
	 */
	private boolean isSamePlayerQueue() {
		// Builds a (source id, song id) item for each displayed song and compares the two lists
		// element by element with Arrays.equals. A cached queue that is null counts as different
		// unless the displayed list is null too. Message 9 reloads only when this returns false.
		ArrayList<SongQueueItem> ss = DeviceManager.mAllSongQueue
				.get(mCurDevice);
		boolean isSame = false;
		if (ss == null && array == null) {
			isSame = true;
		} else {
			ArrayList<SongQueueItem> tmpSS = new ArrayList<SongQueueItem>();
			if (ss != null) {
				for (int i = 0; i < array.size(); i++) {
					Song song = array.get(i);
					tmpSS.add(new SongQueueItem(song.getSongSourceID(), song
							.getSongID()));
				}
			}
			isSame = ss != null && Arrays.equals(ss.toArray(), tmpSS.toArray());
		}
		return isSame;
	}

	/**
	 * Save current queue to the provider "song data base"
	 * 
	 */
	private void saveQueuelistToDatabase(String playListName) {
		// Inserts one row per displayed song, with play_lists_seq set to its 0-based position:
		// three songs get 0, 1 and 2. It does not delete old rows; callers that replace a playlist
		// delete them first.
		if (playListName == null || playListName.length() == 0) {
			return;
		}
		ArrayList<Song> songs = adapter.getData();
		ContentResolver conresolver = getContentResolver();
		for (int i = 0; i < songs.size(); i++) {
			Song song = songs.get(i);
			ContentValues values = new ContentValues();
			values.put("play_lists_name", playListName);
			values.put("song_id", song.getSongID());
			values.put("play_lists_seq", i);
			values.put("source_id", song.getSongSourceID());
			values.put("song_name", song.getSongName());
			values.put("song_artist", song.getArtistName());
			values.put("song_album_name", song.getAlbumName());
			values.put("ip", song.getIpString());
			conresolver
					.insert(SongsInfo.SongMisc.CONTENT_URI_MYPLAYLIST, values);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.playing_music_list_imgvw_home:
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			break;
		case R.id.playing_music_list_imgvw_audio_source:
			intent = new Intent(this, MusicSourceMngActivity.class);
			startActivity(intent);
			break;
		// Empty statement: this case falls through into the edit case.
		case R.id.playing_music_list_bottom_bar_bt_imgbt_ok:
			;
		case R.id.playing_music_list_bottom_bar_bt_imgbt_edit:
			// Entering edit mode puts the adapter and the list into edit mode and relabels the
			// refresh button as Save, which is why the refresh case opens the save dialog while
			// editing.
			if (!isEditMode) {
				isEditMode = true;
				adapter.setEditMode(true);
				mMusciListView.setEditMode(true);

				adapter.notifyDataSetChanged();

				((Button) v).setText(R.string.player_queue_edit_ok_text);
				mSaveRefreshBt.setText(R.string.player_queue_save_text);
			} else {
				mSaveRefreshBt
						.setText(R.string.player_queue_refresh_text);
				mMusciListView.setEditMode(false);
				ArrayList<Song> allRedDel = adapter.getAlreadyDeledItems();
				// Edit mode ends at once unless items were deleted and the adapter reports no
				// sequence change; only that case asks for confirmation.
				if (allRedDel.isEmpty() || adapter.isSequenceChanged()) {
					isEditMode = false;
					adapter.setEditMode(false);
					adapter.notifyDataSetChanged();
					((Button) v)
							.setText(R.string.player_queue_edit_text);
					break;
				} else {
					// items were deleted: ask whether to keep the changes
					final AlertDialog dlg = new AlertDialog.Builder(this)
							.setMessage(R.string.player_queue_edit_tip_msg)
							.setNegativeButton(R.string.player_queue_edit_no,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// restore the list as it was before editing
											isEditMode = false;
											adapter.setEditMode(false);
											// No: the snapshot from the last load replaces the
											// edited list and the highlight is cleared.
											adapter.setData(arrayBk);
											adapter.setCurrentPlayingSongIndex(-1);
											adapter.delItemAlreadyDelCachedData();
											adapter.notifyDataSetChanged();
											((Button) v)
													.setText(R.string.player_queue_edit_text);
										}
									})
							.setPositiveButton(R.string.player_queue_edit_yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											isEditMode = false;
											adapter.clearDelOpCounter();
											adapter.setEditMode(false);
											adapter.notifyDataSetChanged();
											((Button) v)
													.setText(R.string.player_queue_edit_text);
											// store the edited list as the cached queue
											ArrayList<SongQueueItem> ss = getSongQueueItemsBySongs(adapter
													.getData());
											if (mCurDevice != null
													&& mCurDevice
															.isCoordinatorDevice()) {
												DeviceManager.mAllGroupSongQueue
														.put(DeviceManager.curGroupID, ss);

											} else if (mCurDevice != null
													&& mCurDevice
															.isPlayerDevice()) {
												DeviceManager.mAllSongQueue
														.put(mCurDevice, ss);

											}

											isEditMode = false;
											adapter.setEditMode(false);
											adapter.notifyDataSetChanged();
											adapter.delItemAlreadyDelCachedData();
										}
									}).create();
					dlg.setCanceledOnTouchOutside(false);
					dlg.show();
				}
			}

			Misc.v("queueedit", "now queue size=" + array.size());
			break;
		case R.id.playing_music_list_bottom_bar_bt_imgbt_empty:
			;
		case R.id.playing_music_list_bottom_bar_bt_empty:
			// Removes every element of the list from itself, emptying it in place; the adapter is
			// then given the same list.
			array.removeAll(array);
			if (adapter != null) {
				adapter.setData(array);
				adapter.notifyDataSetChanged();
			}

			mQueueLengthView.setText("0/0");
			// add for group playing
			if (mCurDevice != null && mCurDevice.isCoordinatorDevice()) {
				DeviceManager.mAllGroupSongQueue
						.remove(DeviceManager.curGroupID);
			} else if (mCurDevice != null && mCurDevice.isPlayerDevice()) {
				DeviceManager.mAllSongQueue.remove(mCurDevice);
				PlayingStatus playingStatus = DeviceManager.curPlayingStatusMap
						.get(mCurDevice);
				if (playingStatus != null) {
					playingStatus.curPlayingSong = null;
					playingStatus.curPlayingStatus = PlayingStatus.Status.idle;
				}
				mQueueLength = 0;
				dealWithEmptyQueueUi();
			}

			if (mHbmsService != null) {
				Handler serviceHandler = mHbmsService
						.getHbmsServiceTaskHandler();
				if (serviceHandler != null && mCurDevice != null) {
					// Sends a totalreplace edit command under code 10, with device, group id and
					// current queue version, while the local list is empty.
					SongQueueEditCmd cmd = new SongQueueEditCmd(mCurDevice,
							DeviceManager.curGroupID,
							SongQueueEditCmd.QueueOperate.totalreplace,
							mCurDevice.getCurrentPlayerQueueVersion());
					Message.obtain(serviceHandler, 10,
							cmd).sendToTarget();
				}
			}

			// Progress is zeroed before refreshing the controls from the status.
			if (curPlayingStatus != null) {
				curPlayingStatus.curProgress = 0;
			}

			updatePlayingStatus(curPlayingStatus);

			Misc.v("queueedit", "now queue size=" + array.size());
			break;
		case R.id.playing_music_list_bottom_bar_bt_imgbt_refresh:
			if (!isEditMode) {
				// refresh all
				if (mHbmsService != null && mCurDevice != null) {
					Handler serviceHandler = mHbmsService
							.getHbmsServiceTaskHandler();
					// Code 8 carries the device-type ordinal as arg1 and the device as obj. arg2
					// is the group id in group mode, otherwise 0.
					if (isGroupPlaying) {
						Message.obtain(
								serviceHandler,
								8,
								mCurDevice.getDeviceType().ordinal(),
								DeviceManager.curGroupID, mCurDevice)
								.sendToTarget();
					} else {
						Message.obtain(serviceHandler,
								8,
								mCurDevice.getDeviceType().ordinal(), 0,
								mCurDevice).sendToTarget();
					}

				}
			} else {
				// save to play list db
				doSaveQueueListRequest();
			}
			break;
		case R.id.playing_music_list_bottom_bar_bt_imgbt_back:
			if (mCurDevice != null) {
				// Returns to PlayingActivity for this device, passing its id and type ordinal.
				// With no device the screen just closes.
				intent = new Intent(this, PlayingActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				intent.putExtra("dev-id",
						mCurDevice.getDeviceId());
				intent.putExtra("service-type",
						mCurDevice.getDeviceType().ordinal());
				startActivity(intent);
			} else {
				finish();
			}
			break;
		case R.id.playing_music_list_bottom_bar_bt_play:
			// play, pause
			Object obj = v.getTag();
			PlayingMode modeCmd = new PlayingMode(PlayingMode.PlayingAction.Unknow);

			// The tag comes from updatePlayingStatus. Pause sends Play and playing sends Pause,
			// flipping icon and tag at once without waiting for the service. No tag also sends
			// Play. Any other Status value sends the Unknow action.
			if (obj != null && obj instanceof PlayingStatus.Status) {
				switch ((PlayingStatus.Status) obj) {
				case pause:
					modeCmd = new PlayingMode(PlayingMode.PlayingAction.Play);
					v.setTag(PlayingStatus.Status.playing);
					v.setBackgroundResource(R.drawable.quick_music_cnt_pause);
					break;
				case playing:
					modeCmd = new PlayingMode(PlayingMode.PlayingAction.Pause);
					v.setTag(PlayingStatus.Status.pause);
					v.setBackgroundResource(R.drawable.quick_music_cnt_play);
					break;
				default:
					break;
				}
			} else {
				// it is stopped
				modeCmd = new PlayingMode(PlayingMode.PlayingAction.Play);
			}

			// send cmd
			if (mCurDevice != null && mHbmsServiceHandler != null) {
				PlayingControlCmd cntCmd = new PlayingControlCmd(mCurDevice,
						modeCmd);
				if (isGroupPlaying) {
					cntCmd.setGroupID(DeviceManager.curGroupID);
				}
				// Code 14 with the device-type ordinal as arg1 and -100 as arg2.
				Message.obtain(mHbmsServiceHandler,
						14,
						mCurDevice.getDeviceType().ordinal(), -100, cntCmd)
						.sendToTarget();
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		switch (arg0.getId()) {
		case R.id.playing_music_list_listview:
			long curTime = System.currentTimeMillis();
			// ignore clicks within 500 ms of the previous one
			if ((curTime - lastSwitchSongTime) < 500L) {
				lastSwitchSongTime = System.currentTimeMillis();
				return;
			}
			lastSwitchSongTime = System.currentTimeMillis();

			QueueListItemAdapter qa = (QueueListItemAdapter) arg0.getAdapter();
			Song s = (Song) (qa.getItem(arg2));
			Misc.d("curplayingsong", s.toString());
			ArrayList<SongQueueItem> ss = null;
			if (mCurDevice != null && mCurDevice.isCoordinatorDevice()) {
				ss = DeviceManager.mAllGroupSongQueue
						.get(DeviceManager.curGroupID);
			} else if (mCurDevice != null && mCurDevice.isPlayerDevice()) {
				ss = DeviceManager.mAllSongQueue.get(mCurDevice);
			}
			boolean isShouldPause = false;
			boolean isPlayingSomeOne = false;
			if (curPlayingStatus != null) {
				// Rows are 0-based and curPlayingIndex is 1-based, so row 2 matches index 3.
				// Tapping the playing row toggles pause and play; any other row plays that song.
				// The status is updated right away, and with no status a Play is sent.
				if ((arg2 + 1) == curPlayingStatus.curPlayingIndex) {
					isPlayingSomeOne = false;
					if (curPlayingStatus.curPlayingStatus
							.equals(PlayingStatus.Status.playing)) {
						isShouldPause = true;
						curPlayingStatus.curPlayingStatus = PlayingStatus.Status.pause;
					} else {
						isShouldPause = false;
						curPlayingStatus.curPlayingStatus = PlayingStatus.Status.playing;
					}
				} else {
					isShouldPause = false;
					isPlayingSomeOne = true;
					curPlayingStatus.curPlayingSong = s;
					curPlayingStatus.curPlayingStatus = PlayingStatus.Status.playing;

				}

				curPlayingStatus.curProgress = 0;
			}

			// The tapped row is highlighted even if no command is sent.
			qa.setCurrentPlayingSongIndex(arg2);
			// A command is sent only when a queue is cached for the device or group. PlaySomeone
			// carries the 1-based index arg2 + 1.
			if (ss != null && (mCurDevice != null)) {
				PlayingMode playingMode = null;
				if (isPlayingSomeOne) {
					// should play s
					playingMode = new PlayingMode(PlayingMode.PlayingAction.PlaySomeone);
					playingMode.setSongIndex(arg2 + 1);
				} else {
					if (isShouldPause) {
						playingMode = new PlayingMode(PlayingMode.PlayingAction.Pause);
					} else {
						playingMode = new PlayingMode(PlayingMode.PlayingAction.Play);
					}
				}
				PlayingControlCmd playCmd = new PlayingControlCmd(mCurDevice,
						playingMode);
				if (isGroupPlaying) {
					playCmd.setGroupID(DeviceManager.curGroupID);
				}
				if (mHbmsService != null) {
					Message.obtain(mHbmsService.getHbmsServiceTaskHandler(),
							14, playCmd)
							.sendToTarget();
				}
			}

			qa.notifyDataSetChanged();

			break;
		default:
			break;
		}
	}

	@Override
	public void remove(int which) {

		// Removes the song from the adapter only; no message goes to the service here.
		adapter.remove((Song) adapter.getItem(which));
		// no need to send up cmd req

	}

	@Override
	public void drop(int from, int to) {
		try {

			// Raising this makes message 9 skip reloading and status updates skip the highlight
			// until updatePlayingStatus clears it.
			isSongSequenceChanged = true;
			isDragonMode = false;
			Song item = (Song) adapter.getItem(from);
			adapter.remove(from);
			adapter.insert(item, to);

			if (curPlayingStatus != null) {
				Song s = curPlayingStatus.curPlayingSong;
				ArrayList<Song> ss = adapter.getData();
				// Finds the playing song's new row after the move, so the highlight follows it.
				int index = ss.indexOf(s);
				if (index >= 0) {
					adapter.setCurrentPlayingSongIndex(index);
				}

			}

			if (mHbmsService != null) {
				Handler serviceHandler = mHbmsService
						.getHbmsServiceTaskHandler();
				if (serviceHandler != null && mCurDevice != null) {

					SongQueueEditCmd cmd = new SongQueueEditCmd(mCurDevice,
							DeviceManager.curGroupID,
							SongQueueEditCmd.QueueOperate.exchange,
							mCurDevice.getCurrentPlayerQueueVersion());
					// Positions are sent 1-based, to first: moving row 0 to row 2 sends (3, 1).
					cmd.setExchangeToFromIndex(to + 1, from + 1);
					Message.obtain(serviceHandler, 10,
							cmd).sendToTarget();
				}
			}
		} catch (Exception e) {
			Misc.d(TAG, e.toString());
		}
	}

	@Override
	public void drag(int from, int to) {
		// Moves the row live while the finger drags. The flag stops status messages 13 and 15 from
		// redrawing until drop clears it.
		isDragonMode = true;
		Song item = (Song) adapter.getItem(from);
		adapter.remove(item);
		adapter.insert(item, to);
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onQueueItemsCountChanged(boolean changed, int count) {
		// update the queue length text
		if (changed && curPlayingStatus != null) {
			// Shows index/count as the adapter reports new totals, for example "2/7" after
			// deleting down to seven songs.
			mQueueLengthView.setText(curPlayingStatus.curPlayingIndex + "/"
					+ count);
		}
	}

	/**
	 * Created through the no-argument Handler constructor while the activity is built on the main
	 * thread, so every case runs on the main thread.
	 */
	private Handler mUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isVisual) {
				return;
			}

			Object obj = msg.obj;
			switch (msg.what) {
			case ADD_QUEUE_DATA:
				if (obj != null) {
					ArrayList<Song> ss = (ArrayList<Song>) obj;
					adapter.setData(ss);
					// The posted list becomes the field array, so later clears and the empty
					// button work on the list the adapter now holds.
					array = ss;
					if (mLoadingDilog != null && mLoadingDilog.isShowing()) {
						mLoadingDilog.dismiss();
					}
					getCurPlayingSongIndexAndStatus();
					updatePlayingStatus(curPlayingStatus);

				}
				// Runs even for a null list, keeping the controls in step with mQueueLength.
				dealWithEmptyQueueUi();
				break;
			case 10000: {
				String info = null;
				if (obj != null) {
					info = (String) obj;
				}
				Misc.i(TAG, info);
			}

				break;

			case 13:
			case 15: {
				Device dev = null;
				if (obj != null) {
					if (obj instanceof Device) {
						dev = (Device) obj;
					}
					if (obj instanceof Integer) {
						int groupId = ((Integer) obj).intValue();
					}
					// Device messages for some other device are ignored. Without a device object
					// the status is refreshed.
					if (dev != null && !dev.equals(mCurDevice)) {
						break;
					}
				}

				// get playing status here from
				// DeviceManager.curPlayingStatus,
				// no need local devices array
				if (!isDragonMode) {
					getCurPlayingSongIndexAndStatus();
					updatePlayingStatus(curPlayingStatus);
				}
			}
				break;

			case 11:

				// Asks the service to refresh with code 8, as a Player, with arg2 0.
				if (mHbmsServiceHandler != null && mCurDevice != null) {
					Message.obtain(mHbmsServiceHandler,
							8,
							DeviceType.Player.ordinal(), 0, mCurDevice)
							.sendToTarget();
				}

				break;
			case 9:
				obj = msg.obj;
				// Reloads only when the message is for this device, the cached queue differs from
				// the list shown, and no drop is waiting for the service.
				if ((obj != null && obj instanceof Device && mCurDevice != null
						&& mCurDevice.equals(obj) && !isSamePlayerQueue())
						&& !isSongSequenceChanged) {
					getCurPlayingSongIndexAndStatus();
					initViewData();
					dealWithEmptyQueueUi();
				}
				break;
			case 1300:
				// Clears the list and shows the empty state like the empty button, but sends
				// nothing to the service.
				array.clear();
				if (adapter != null) {
					adapter.setData(array);
					adapter.notifyDataSetChanged();
				}
				mQueueLengthView.setText("0/0");
				mQueueLength = 0;
				dealWithEmptyQueueUi();
				break;

			case 40:
				obj = msg.obj;
				Device sourceDev = null;
				if (obj != null && obj instanceof Device) {
					sourceDev = (Device) obj;
					if (sourceDev.isMusicServerDevice()) {
						// Any music-server update redraws the rows.
						adapter.notifyDataSetChanged();
					}
				}
				break;

			case 44:
				if (obj != null && obj instanceof Device) {
					Device serverDev = (Device) obj;
					// Redraws only when the list holds songs from that server.
					if (serverDev.isMusicServerDevice()
							&& adapter.isHavingMusicFromSvr(serverDev)) {
						// updating the list
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case 64:
				// When this device is locked by someone else, the screen returns to MainActivity
				// and closes.
				if (obj != null && mCurDevice != null
						&& mCurDevice.equals(obj) && mCurDevice.isLocked()
						&& !mCurDevice.isLockedBySelf()) {
					Intent intent = new Intent(
							PlayingMusicListActivity.this,
							MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					startActivity(intent);
					finish();
				}

				if (obj != null) {
					Device svrDevice = (Device) obj;
					// Redraws rows whose songs come from a server that someone else has locked.
					if (svrDevice.isLocked() && !svrDevice.isLockedBySelf()) {
						if (adapter.isHavingMusicFromSvr(svrDevice)) {
							// updating the list
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 57:
				obj = msg.obj;
				// Runs when this device is reported or no longer exists in DeviceManager. The tip
				// text has "$" replaced by the device name, and a return code of 0 from the box
				// leads back to MainActivity.
				if ((mCurDevice != null && mCurDevice.equals(obj))
						|| (mCurDevice != null && !DeviceManager
								.isDeviceExist(mCurDevice))) {
					String tip = getString(R.string.player_offline_tip)
							.replace("$", mCurDevice.getDeviceName());
					int retCode = new MessageBox(
							PlayingMusicListActivity.this,
							1).showYesDialog(tip,
							R.drawable.notice);
					if (retCode == 0) {
						Intent intent = new Intent(
								PlayingMusicListActivity.this,
								MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						startActivity(intent);
						finish();
					}
				}

				break;
			default:
				break;
			}
		}

	};

}
