/*
 * Shows a music search's results in artist, album and song tabs and lets the user play, queue,
 * download or favorite them. Songs read from the music content provider are posted to
 * SearchResultHandler as MSG_SONG_CHANGED and grouped on the UI thread into albums and artists,
 * which come back as their own messages; the handler fills the lists behind the adapters. A song's
 * action dialog builds queue-edit and playback commands and posts them to the service's task
 * handler. onStop sets isUIMissed so loading and grouping loops stop, and curSongQueue is copied
 * from DeviceManager before each queue command.
 */
package com.elsaDex.hbms.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.ProtocolCmd;
import com.elsaDex.hbms.protocol.datapersist.DatabaseTools;
import com.elsaDex.hbms.protocol.datapersist.SongsInfo;
import com.elsaDex.hbms.protocol.utils.MusicFileDownloadJob;
import com.elsaDex.hbms.protocol.utils.PlayingControlCmd;
import com.elsaDex.hbms.protocol.utils.PlayingMode;
import com.elsaDex.hbms.protocol.utils.SongQueueEditCmd;
import com.elsaDex.hbms.protocol.utils.SongQueueEditCmd.QueueOperate;
import com.elsaDex.hbms.protocol.utils.SongQueueItem;
import com.elsaDex.hbms.protocol.utils.SourceSearchCmd;
import com.elsaDex.hbms.ui.MusicLibraryMngActivity.QueueOperationMode;
import com.elsaDex.hbms.ui.adapter.AlbumsAdapter;
import com.elsaDex.hbms.ui.adapter.ArtistsAdapter;
import com.elsaDex.hbms.ui.adapter.SongsAdapter;
import com.elsaDex.hbms.ui.dlg.SingleChoicePlayerDialog;
import com.elsaDex.hbms.ui.utils.Album;
import com.elsaDex.hbms.ui.utils.Artist;
import com.elsaDex.hbms.ui.utils.PlayingStatus;
import com.elsaDex.hbms.ui.utils.PlayingStatus.Status;
import com.elsaDex.hbms.ui.utils.Song;
import com.elsaDex.hbms.ui.utils.UiTools;
import com.elsaDex.hbms.ui.view.DropDownListView;
import com.elsaDex.hbms.ui.view.FormatSelecctView;
import com.elsaDex.hbms.ui.view.PlayingCntView;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Misc;
import com.elsaDex.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class MusicSearchResult extends BaseActivity implements OnTabChangeListener,
        OnItemClickListener, OnItemLongClickListener, OnClickListener {

    /**
     * Static flag, true from onResume, once this screen's handler takes the service's messages,
     * until onStop; shared by every instance of this activity.
     */
    public static volatile Boolean                                                    MusicSearchOcreateFinish       = false;

    private final String                                                       TAG                            = MusicSearchResult.class
                                                                                                                      .getSimpleName();
    /**
     * Codes this class posts to its own handler: a batch of songs, one album, one artist, and the
     * search timeout. The other codes handled in SearchResultHandler (5, 11, 15, 55) have no named
     * constant.
     */
    private final int                                                          MSG_SONG_CHANGED               = 100003;
    private final int                                                          MSG_ALBUM_CHANGED              = 10001;
    private final int                                                          MSG_ARTIST_CHANGED             = 10002;
    /**
     * Posted 5000 ms after a search starts; the handler does nothing for it but dismiss the
     * progress dialog, so a search that returns nothing still frees the screen.
     */
    private final int                                                          MSG_SERACH_TIME_OUT            = 10004;

    private HbmsService                                                        mHbmsService;
    /**
     * Task handler of HbmsService, taken in onResume and null until the service is found; queue
     * edits are posted to it as message 10, play commands as 14 and downloads as 65.
     */
    private Handler                                                            mHbmsServiceHandler;
    private HbmsApplication                                                    mHbmsApp;

    private TabHost                                                            th;
    private TabWidget                                                          mTabWidget;
    private ListView                                                           mArtistListView;
    private ListView                                                           mArtistListAlbumView;
    private ListView                                                           mArtistListSongsView;
    private ListView                                                           mAlbumListView;
    private ListView                                                           mAlbumListSongsView;
    private DropDownListView                                                   mSongListView;
    private TextView                                                           mPlayerNameView;
    private TextView                                                           mMusicSrcNameView;

    private View                                                               viewArtist, viewAlbum, viewSongs;

    /**
     * Built anew each time the search button is pressed while it is not showing; a press while it
     * shows dismisses it, and running a search dismisses it too.
     */
    private PopupWindow                                                        searchPopWindow;

    /**
     * Set true by the play-now and replace buttons of the song dialog; when message 11 arrives the
     * handler posts nowPlayingCmd to the service and clears the flag. The add button sets it
     * false.
     */
    private boolean                                                            mShouldDispatchPlayCmd         = false;
    /**
     * Last play command built by doNowPlayingCmd or doRepalceQueueCmd, kept so that message 11 can
     * post it later.
     */
    private PlayingControlCmd                                                  nowPlayingCmd                  = null;

    /**
     * Local copy of the target player's or group's queue, refilled by
     * getCurrentPlayingStatusAndPlayingQueue; the queue commands edit this copy, and the loaders
     * use it to mark songs that are already queued.
     */
    private ArrayList<SongQueueItem>                                           curSongQueue                   = new ArrayList<SongQueueItem>();
    private SongsAdapter                                                       songsAdapter;
    /**
     * True from onStop until onResume; the loading loops and both grouping methods read it on each
     * step and stop, so no work continues for a screen that is no longer visible.
     */
    private boolean                                                            isUIMissed                     = false;
    /**
     * These three lists are the ones the top-level adapters wrap, built over the same objects in
     * initDataView; SearchResultHandler grows them and calls setData. getArtistBySongs also
     * appends to mArtistItems directly.
     */
    private ArrayList<Artist>                                                  mArtistItems                   = new ArrayList<Artist>();
    private ArrayList<Album>                                                   mAlbumItems                    = new ArrayList<Album>();
    private ArrayList<Song>                                                    mSongItems                     = new ArrayList<Song>();
    private ArtistsAdapter                                                     artistAdapter;
    private AlbumsAdapter                                                      artistAdapterAlbum;
    private AlbumsAdapter                                                      albumAdapter;
    private SongsAdapter                                                       artistAdapterSong;
    private SongsAdapter                                                       albumAdapterSongs;
    /**
     * Drill-down state of the artist tab: mArtistAlbumIn means one artist's albums are showing,
     * mArtistAlbumSongIn that one album's songs are showing; the back key and home button use them
     * to step back one level.
     */
    private boolean                                                            mArtistAlbumIn                 = false,
            mArtistAlbumSongIn = false;
    /**
     * True while the album tab shows one album's songs instead of the album list.
     */
    private boolean                                                            mAlbumSongsIn                  = false;
    /**
     * onTabChanged sets exactly one of these to name the tab now shown; back handling chooses its
     * branch from them.
     */
    private boolean                                                            mIsInSongTab                   = false,
            mIsInAlbumTab = false, mIsInArtistTab = false;
    /**
     * Search-condition type put into each SourceSearchCmd; changed, together with mSeachKey, only
     * by the key buttons of the search pop-up: 1 song title, 2 artist, 3 album.
     */
    private int                                                                searchConditionTypeValue       = 1;
    /**
     * Bottom playback panel; hidden when no player is targeted, and swapped for mMultiCntView
     * while the song list is in multi-select mode.
     */
    private PlayingCntView                                                     cntView;
    private PlayingStatus                                                      curPlayingStatus;
    /**
     * Created with the activity, so it is bound to the UI thread's looper; results posted to it
     * from loader threads are applied on the UI thread. It is handed to BaseActivity in onCreate
     * and to the service in onResume.
     */
    private SearchResultHandler                                                mUiHandler                     = new SearchResultHandler();
    /**
     * Background loader of cached results; initListViewData starts no second one while this one is
     * alive.
     */
    private Thread                                                             loadResourceThread             = null;
    /**
     * Two-second delay thread started by timerTask; a new one starts only when none is alive.
     */
    private Thread                                                             timerThread                    = null;
    private View                                                               searchBtView;
    private View                                                               backBtView;

    /**
     * Untitled spinner dialog shown while a search runs; a song batch, the timeout message or the
     * reset button closes it, and touches outside it do not.
     */
    private Dialog                                                             loadDataProgress;
    private int                                                                listFetchResCount;

    private View                                                               mMultiCntView;
    private View                                                               mBottomView;
    /**
     * From the intent's all_target_mode extra; passed unchanged into every SourceSearchCmd built
     * here.
     */
    private boolean                                                            mAllTargetMode                 = Boolean
                                                                                                                      .valueOf(false);
    /**
     * Keyword from the intent; it seeds the search pop-up's text box, and the reset button sets it
     * to an empty string.
     */
    private String                                                             mSearchKeyValue;
    /**
     * Chooses the search type shown as selected and the tab opened: 1 songs, 2 artists, 3 albums;
     * any other value leaves the first tab, artists.
     */
    private int                                                                mSeachKey                      = 1;
    /**
     * Format codes chosen in the pop-up, compared with the format code held in each song id by
     * loadLocalPlayerCardSong; an empty list lets every format through.
     */
    private ArrayList<Integer>                                                 mSelectedFormat                = new ArrayList<Integer>();
    /**
     * Player devices; the first one is the player whose song table is searched directly and whose
     * own songs get no download button. The four-argument showChoiceSinglePlayerDialog refreshes
     * it.
     */
    private ArrayList<Device>                                                  mPlayer;
    /**
     * Target player or group coordinator; taken from DeviceManager.curDevice in onCreate and
     * replaced when the user picks a player in the single-choice dialog. The queue methods need it
     * non-null.
     */
    private Device                                                             curDevice;
    /**
     * Music source being searched: the device named by the source-id extra, or the local
     * controller device when that extra is missing or empty.
     */
    private Device                                                             svrDevice;
    private View                                                               searchBt;
    /**
     * Count footers of the three top-level lists; null until initDataView, and updateCounterUI
     * skips a null footer.
     */
    private View                                                               ArtistlistFootView             = null;
    private View                                                               AlbumlistFootView              = null;
    private View                                                               SonglistFootView               = null;
    /**
     * Set when a single song to add is already in the queue; no queue command is then sent for it.
     */
    private boolean                                                            isAlReadyAdded                 = false;
    /**
     * Set when adding one song brings the queue to one past its maximum; the command then waits
     * for the answer in a confirm dialog.
     */
    private boolean                                                            overMode                       = false;
    private Button                                                             btnDirReturn;

    /**
     * Handles results posted by the loaders and grouping methods and, once onResume hands it to
     * HbmsService, the service's messages; all list changes it makes run on the UI thread.
     */
    public class SearchResultHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            Object obj;

            switch (msg.what) {
            // Playing-status change for the panel; the status comes from DeviceManager's maps, not
            // from the message.
            case 15: {
                Device curDev = null;
                int curGpid = -1;
                boolean isDevEvent = false;
                obj = msg.obj;
                // A Device marks a per-player event and an Integer a group event; a Device other
                // than curDevice ends the case. With no obj, curGpid stays -1 and the group map is
                // read with that key.
                if (obj != null) {
                    if (obj instanceof Device) {
                        curDev = (Device) obj;
                        isDevEvent = true;
                    }
                    if (obj instanceof Integer) {
                        curGpid = (Integer) obj;
                        isDevEvent = false;
                    }

                    if (isDevEvent && !curDev.equals(curDevice)) {
                        break;
                    }
                }

                // Device events read the per-device map, group events the per-group map; a missing
                // status is passed to the panel as null.
                PlayingStatus status = null;
                if (isDevEvent) {
                    status = DeviceManager.curPlayingStatusMap.get(curDev);
                } else {
                    status = DeviceManager.curGroupPlayingStatusMap.get(curGpid);
                }

                // Skips updates for 5 s after doNowPlayingCmd set the status itself, so the
                // locally set song is not replaced at once. Example: set at 10 000 ms, a message
                // at 13 000 gives 3 000 < 5 000 and is dropped; one at 16 000 clears
                // isActiveUpdate and is drawn.
                if (status != null && status.isActiveUpdate) {
                    if (System.currentTimeMillis() - status.activeUpdateTimeTick < 5 * 1000) {
                        break;
                    } else {
                        status.isActiveUpdate = false;
                    }
                }

                if (cntView != null) {
                    cntView.updatePlayingStatus(status, curDevice);
                }

                break;
            }

            // Message 5 starts timerTask, which two seconds later reloads the cached search-result
            // table.
            case 5:
                timerTask();
                break;

            // Posts the deferred play command when a play or replace button asked for it, then
            // posts message 8 with the Player type and curDevice. The flag is cleared in every
            // case, so one button press sends the command at most once.
            case 11:
                if (mShouldDispatchPlayCmd) {
                    if (nowPlayingCmd != null) {
                        Message.obtain(mHbmsServiceHandler, 14, nowPlayingCmd).sendToTarget();
                    } else {
                        Misc.d(TAG, "Now playing cmd is null.");
                    }
                }
                // Message 8 is also posted from onResume, where it carries curDevice's own type;
                // here the type is always Player.
                if (mHbmsServiceHandler != null && curDevice != null) {
                    Message.obtain(mHbmsServiceHandler, 8, DeviceType.Player.ordinal(), 0,
                                   curDevice).sendToTarget();
                }
                mShouldDispatchPlayCmd = false;
                break;

            // Status for one device: obj is the Device used as the map key and passed to the
            // panel.
            case 55:
                obj = msg.obj;
                PlayingStatus status = DeviceManager.curPlayingStatusMap.get(obj);
                cntView.updatePlayingStatus(status, (Device) obj);
                break;

            // One album from getAlbumsBySongs; an album already in mAlbumItems by equals is not
            // added twice. The adapter and the footer count are refreshed either way.
            case MSG_ALBUM_CHANGED:
                obj = msg.obj;
                if (obj != null) {
                    Album a = (Album) obj;
                    if (!mAlbumItems.contains(a)) {
                        mAlbumItems.add(a);
                    }
                    if (albumAdapter != null) {
                        albumAdapter.setData(mAlbumItems);
                    }
                    updateCounterUI(AlbumlistFootView,
                                    String.format(getText(R.string.album_count).toString(),
                                                  mAlbumItems.size()));
                }
                break;
            // As for albums. getArtistBySongs has normally added a new artist to mArtistItems
            // already, so this mostly refreshes the adapter and count; after the search button
            // clears the list, it adds the artist back.
            case MSG_ARTIST_CHANGED:
                obj = msg.obj;
                if (obj != null) {
                    Artist a = (Artist) obj;
                    if (!mArtistItems.contains(a)) {
                        mArtistItems.add(a);
                    }
                    if (artistAdapter != null) {
                        artistAdapter.setData(mArtistItems);
                    }
                    updateCounterUI(ArtistlistFootView,
                                    String.format(getText(R.string.artist_count).toString(),
                                                  mArtistItems.size()));
                }
                break;
            // Closes the spinner if no song batch has closed it yet.
            case MSG_SERACH_TIME_OUT:
                if (loadDataProgress != null && loadDataProgress.isShowing()) {
                    loadDataProgress.dismiss();
                }
                break;
            // Batches are appended to mSongItems, not swapped in; only the search button clears
            // the list before new results. Any batch, even an empty one, closes the spinner if it
            // shows.
            case MSG_SONG_CHANGED:
                obj = msg.obj;
                if (obj != null) {
                    ArrayList<Song> a = (ArrayList<Song>) obj;
                    mSongItems.addAll(a);
                    if (songsAdapter != null) {
                        songsAdapter.setData(mSongItems);
                        updateCounterUI(SonglistFootView,
                                        String.format(getText(R.string.song_count).toString(),
                                                      mSongItems.size()));
                    }
                    if (loadDataProgress != null && loadDataProgress.isShowing()) {
                        loadDataProgress.dismiss();
                    }
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Reads the search parameters from the intent, runs a first direct search when a player exists
     * and a keyword was passed, then builds the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so BaseActivity already sees this activity and its handler
        // while its own onCreate runs.
        mActivity = this;
        mActivityHandler = mUiHandler;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.music_source_search_result);
        // A global orientation-lock setting chooses between locking the current orientation and
        // following the sensor.
        if (HbmsApplication.orientationLock) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        btnDirReturn = (Button) findViewById(R.id.dir_map_name_path1);
        btnDirReturn.setVisibility(View.INVISIBLE);
        // Read before the intent is parsed, as the direct search below and the pop-up dialog both
        // use the first player.
        mPlayer = DeviceManager.getAllPlayerDevice(false);
        mHbmsApp = (HbmsApplication) getApplication();
        
        Log.v("trace", "MusicSearchResult onCreate");
        
        Intent data_intent = getIntent();
        String svrID = data_intent.getStringExtra("source-id");
        if (svrID != null & !TextUtils.isEmpty(svrID)) {
            svrDevice = DeviceManager.getDeviceByID(svrID, DeviceType.MusicServer);
        } else {
            svrDevice = DeviceManager.getDeviceByID(DeviceManager.getLocalDevicemac(),
                                                    DeviceType.Controller);

        }
        // The global target at creation time; onResume does not read it again.
        curDevice = DeviceManager.curDevice;
        // Extras: all_target_mode (default false), search_key (default 1, songs), search_key_value
        // (may be null) and select_format, one byte per format code.
        mAllTargetMode = data_intent.getBooleanExtra("all_target_mode", false);
        mSeachKey = data_intent.getIntExtra("search_key", 1);
        mSearchKeyValue = data_intent.getStringExtra("search_key_value");
        // Each byte becomes one format code in mSelectedFormat, replacing any earlier codes.
        byte[] select_format = data_intent.getByteArrayExtra("select_format");
        if (select_format != null) {
            mSelectedFormat.clear();
            for (byte value : select_format) {
                Log.v("trace", "select_format value = " + value);
                mSelectedFormat.add((int) value);
            }
        }

        // Runs before initView, when no adapter exists yet. That works because the songs and
        // albums are posted to mUiHandler and handled only after onCreate returns, and the artists
        // go straight into mArtistItems, which the artist adapter later wraps.
        if (mPlayer.size() > 0 && mSearchKeyValue != null) {
            Log.v("trace", "mSearchKeyValue = " + mSearchKeyValue);
            ArrayList<Song> ss = loadLocalPlayerCardSong(mSearchKeyValue,mSelectedFormat);
            getAlbumsBySongs(ss);
            getArtistBySongs(ss);
        }

        // Done last so the views bind to lists that already hold the direct search's artists.
        initView();

    }

    /**
     * Each time the screen returns, hooks mUiHandler into the service, clears isUIMissed, takes
     * the service's task handler and posts message 8 for curDevice.
     */
    @Override
    protected void onResume() {

        super.onResume();
        mHbmsService = DeviceManager.getHbmshService();
        if (mHbmsService != null) {
            mHbmsService.set_activity_handler(mUiHandler);
        } else {
            Misc.d(TAG, "mHbmsService is null .");
        }
        MusicSearchOcreateFinish = true;
        // Loading and grouping stopped by onStop may run again.
        isUIMissed = false;

        if (mHbmsService != null) {
            mHbmsServiceHandler = mHbmsService.getHbmsServiceTaskHandler();
        }
        // Message 8 carries curDevice's type ordinal and the device; nothing is sent until both
        // the handler and a target exist.
        if (mHbmsServiceHandler != null && curDevice != null) {
            Message.obtain(mHbmsServiceHandler, 8,
                           curDevice.getDeviceType().ordinal(), 0, curDevice).sendToTarget();
        }

    }

    /**
     * Stopping sets isUIMissed, so a loader still running leaves its loop and still posts what it
     * found, and the grouping methods return early.
     */
    @Override
    protected void onStop() {
        super.onStop();
        MusicSearchOcreateFinish = false;
        isUIMissed = true;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Builds the spinner dialog, the three tabs, the six list views and the title bar, then the
     * adapters through initDataView; the opening tab follows mSeachKey.
     */
    private void initView() {

        mBottomView = findViewById(R.id.music_source_mng_bottom_pan);
        mMultiCntView = findViewById(R.id.music_lib_mng_bottom_mult);

        // A bare ProgressBar in a transparent untitled dialog; requestWindowFeature has to come
        // before setContentView on a Dialog.
        loadDataProgress = new Dialog(this);
        loadDataProgress.getWindow().setGravity(Gravity.CENTER);
        loadDataProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadDataProgress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        loadDataProgress.setContentView(new ProgressBar(this));
        loadDataProgress.setCanceledOnTouchOutside(false);

        // setup must be called before tabs are added when the TabHost comes from a layout rather
        // than a TabActivity.
        th = (TabHost) findViewById(android.R.id.tabhost);
        th.setup();
        th.setOnTabChangedListener(this);
        mTabWidget = th.getTabWidget();

        // Each tab indicator is a tabwidget layout with its own title and background selector;
        // onTabChanged later recolors these titles.
        viewArtist = getLayoutInflater().inflate(R.layout.tabwidget, null);
        ((TextView) viewArtist.findViewById(R.id.tab_title)).setText(R.string.artists);
        viewArtist.setBackgroundResource(R.drawable.tabwidget_artist_selector);
        th.addTab(th.newTabSpec("artists").setIndicator(viewArtist)
                .setContent(R.id.music_library_mng_tab_artist_content));

        viewAlbum = getLayoutInflater().inflate(R.layout.tabwidget, null);
        ((TextView) viewAlbum.findViewById(R.id.tab_title)).setText(R.string.albums);
        viewAlbum.setBackgroundResource(R.drawable.tabwidget_album_selector);
        th.addTab(th.newTabSpec("albums").setIndicator(viewAlbum)
                .setContent(R.id.music_library_mng_tab_album_content));

        viewSongs = getLayoutInflater().inflate(R.layout.tabwidget, null);
        ((TextView) viewSongs.findViewById(R.id.tab_title)).setText(R.string.songs);
        viewSongs.setBackgroundResource(R.drawable.tabwidget_songs_selector);
        th.addTab(th.newTabSpec("songs").setIndicator(viewSongs)
                .setContent(R.id.music_library_mng_tab_songs_content));

        // 1: title, 2: artist, 3: album
        if (mSeachKey == 1) {
            th.setCurrentTabByTag("songs");
        } else if (mSeachKey == 2) {
            th.setCurrentTabByTag("artists");
        } else if (mSeachKey == 3) {
            th.setCurrentTabByTag("albums");
        }

        TabWidget tab = (TabWidget) findViewById(android.R.id.tabs);
        int chCount = tab.getChildCount();
        // Each tab is at least a third of the screen width, so the three tabs span it.
        for (int i = 0; i < chCount; i++) {
            tab.getChildTabViewAt(i).setMinimumWidth(UiTools.SCREEN_WIDTH / 3);
        }

        // All six lists share this activity as click and long-click listener; onItemClick tells
        // them apart by view id.
        mArtistListView = (ListView) findViewById(R.id.music_library_mng_tab_list_artist_con_artist_listvw_artist);
        mArtistListView.setOnItemClickListener(this);
        mArtistListView.setOnItemLongClickListener(this);

        mArtistListAlbumView = (ListView) findViewById(R.id.music_library_mng_tab_list_artist_con_artist_listvw_album);
        mArtistListAlbumView.setOnItemClickListener(this);
        mArtistListAlbumView.setOnItemLongClickListener(this);

        mArtistListSongsView = (ListView) findViewById(R.id.music_library_mng_tab_list_artist_con_artist_listvw_songs);
        mArtistListSongsView.setOnItemClickListener(this);
        mArtistListSongsView.setOnItemLongClickListener(this);

        mAlbumListView = (ListView) findViewById(R.id.music_library_mng_tab_list_album_con__listvw_album);
        mAlbumListView.setOnItemClickListener(this);
        mAlbumListView.setOnItemLongClickListener(this);

        mAlbumListSongsView = (ListView) findViewById(R.id.music_library_mng_tab_list_album_con__listvw_songs);
        mAlbumListSongsView.setOnItemClickListener(this);
        mAlbumListSongsView.setOnItemLongClickListener(this);

        mSongListView = (DropDownListView) findViewById(R.id.music_library_mng_tab_list_songs_con__listvw_songs);
        mSongListView.setOnItemClickListener(this);
        mSongListView.setOnItemLongClickListener(this);
        // Paging is off for the song list and its own footer layout is hidden; the count footer
        // from initDataView is the only footer seen.
        mSongListView.setHasMore(false);
        View view = mSongListView.getFooterLayout();
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        cntView = (PlayingCntView) findViewById(R.id.music_search_result_bottom_pan);

        mPlayerNameView = (TextView) findViewById(R.id.music_search_result_title_tv_device_name);
        mMusicSrcNameView = (TextView) findViewById(R.id.music_search_result_title_tv_music_source);
        // With no target player the title shows a prompt and the playback panel is hidden.
        if (curDevice != null) {
            mPlayerNameView.setText(curDevice.getDeviceName());
            cntView.setVisibility(View.VISIBLE);
        } else {
            mPlayerNameView.setText(R.string.no_selected_player_tip);
            cntView.setVisibility(View.GONE);
        }

        if (svrDevice != null) {
            mMusicSrcNameView.setText(svrDevice.getDeviceName());
        }

        // The search button toggles the search pop-up through onClick.
        searchBtView = (View) findViewById(R.id.music_source_mng_title_bt_search);
        searchBtView.setOnClickListener(this);
        // The home button acts as the one-level back button handled in onClick.
        backBtView = (View) findViewById(R.id.music_source_mng_title_imgvw_home);
        backBtView.setOnClickListener(this);

        initDataView();
    }

    /**
     * Opens the action dialog for a tapped song: download, play now, add to queue, replace queue
     * and favorite. It does nothing when the first element of curDevice's task-mode buffer is
     * non-zero. Play, add and replace go to the matching do* method when the target is online, or
     * to the player-choice dialog when there is no target.
     */
    private void initPopDlg(final Object obj) {
        if (curDevice != null && curDevice.getCurTaskModeBuffer()[0] != 0) {
            return;
        }
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View dlgView = LayoutInflater.from(this).inflate(R.layout.music_source_pop_dlg, null);

        WindowManager.LayoutParams para = new WindowManager.LayoutParams();

        dlg.addContentView(dlgView, para);

        TextView sTitleView = (TextView) dlgView.findViewById(R.id.cur_selected_song_name);
        sTitleView.setText(getPopTitleString(obj));
        View downloadView = (View) dlg.findViewById(R.id.bt_download_tolocal);
        // The download button is hidden for a song whose source id is the first player's id, and
        // for every item when the searched source is that player.
        if (obj instanceof Song) {
            if (mPlayer.size() > 0 && ((Song) obj).getSongSourceID().equalsIgnoreCase(mPlayer.get(0).getDeviceId())) {
                Log.v("trace", "  " + ((Song) obj).getSongSourceID() + "   " + mPlayer.get(0).getDeviceId());
                downloadView.setVisibility(View.GONE);
            }

        }
        if (mPlayer.size() > 0 && svrDevice != null && mPlayer.get(0).getDeviceId().equalsIgnoreCase(svrDevice.getDeviceId())) {
            downloadView.setVisibility(View.GONE);
        }

        // Download asks for a music server, not a player, through the four-argument dialog, which
        // then dispatches the job.
        downloadView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showChoiceSinglePlayerDialog(obj, QueueOperationMode.Download, false, false);
                dlg.cancel();
            }
        });

        //quit dialog listener
        View quit = (View) dlg.findViewById(R.id.bt_return);
        quit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.cancel();
            }
        });

        View btPlay = (View) dlg.findViewById(R.id.bt_playing_now);
        btPlay.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no target, the player-choice dialog picks one and runs the command;
                // otherwise isDeviceExist decides between the command and an offline toast.
                if (curDevice == null) {
                    showChoiceSinglePlayerDialog(obj, QueueOperationMode.NowPlaying);
                } else {
                    if (DeviceManager.isDeviceExist(curDevice)) {
                        doNowPlayingCmd(obj);
                    } else {
                        UiTools.ShowToast(getApplicationContext(), "Current player offline");
                    }
                }
                // Set after doNowPlayingCmd returns, which itself cleared the flag, so the next
                // message 11 posts nowPlayingCmd. It is set even when only the player dialog
                // opened or the player was offline.
                mShouldDispatchPlayCmd = true;
                dlg.cancel();
            }
        });

        View addToPlayList = (View) dlg.findViewById(R.id.bt_add_to_playlist);
        addToPlayList.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (curDevice == null) {
                    showChoiceSinglePlayerDialog(obj, QueueOperationMode.AddToQueue);
                } else {
                    if (DeviceManager.isDeviceExist(curDevice)) {
                        doAddToPlayLists(obj);
                    } else {
                        UiTools.ShowToast(MusicSearchResult.this, "Current player offline.");
                    }
                }
                // doAddToPlayLists builds no play command, so message 11 must not send an older
                // one.
                mShouldDispatchPlayCmd = false;

                dlg.cancel();
            }
        });

        View replacePlayList = (View) dlg.findViewById(R.id.bt_repalce_cur_playlist);
        replacePlayList.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (curDevice == null) {
                    showChoiceSinglePlayerDialog(obj, QueueOperationMode.ReplaceQueue);
                } else {
                    if (DeviceManager.isDeviceExist(curDevice)) {
                        doRepalceQueueCmd(obj);
                    } else {
                        UiTools.ShowToast(MusicSearchResult.this, "Current player offline");
                    }
                }

                // As with play now, this overrides the false set inside doRepalceQueueCmd, so
                // message 11 later posts the command that plays song 1 of the new queue.
                mShouldDispatchPlayCmd = true;
                dlg.cancel();
            }
        });

        // Deleting is not offered from search results.
        final View delSong = (View) dlg.findViewById(R.id.bt_delete);
        delSong.setVisibility(View.GONE);

        final ContentResolver conResolver = getContentResolver();
        final View addToMyFavorite = (View) dlg.findViewById(R.id.bt_add_to_myfavorite);
        // A song already marked favorite gets the alternate background and the favorited label.
        if (obj != null && obj instanceof Song) {
            if (((Song) obj).isFavorite()) {
                Button favbt = (Button) addToMyFavorite;
                favbt.setBackgroundResource(R.drawable.popmin_bnt_bg_o);
                favbt.setText(R.string.pop_dlg_favorited);
            }
        }
        // Toggles the favorite: the song's provider row gets is_fav, and the favorites table gains
        // or loses a row keyed by source_id and song_id. Only the song tab's adapter is told to
        // redraw.
        addToMyFavorite.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (obj != null && obj instanceof Song) {
                    Song song = (Song) obj;
                    // The row is addressed as table_song/<source id>/<song id>;
                    // loadLocalPlayerCardSong queries the same table by source id alone.
                    Uri update_uri = Uri.parse("content://com.duya.provider.Musicsource/table_song/"
                            + song.getSongSourceID() + "/" + song.getSongID());
                    if (song.isFavorite() == false) {
                        ContentValues conValues = new ContentValues();
                        conValues.put("is_fav", true);
                        conResolver.update(update_uri, conValues, null, null);// 更新数据库
                        // The same ContentValues, still holding is_fav, is filled with the song's
                        // fields and inserted as the favorites row.
                        conValues.put("song_id", song.getSongID());
                        conValues.put("source_id", song.getSongSourceID());
                        conValues.put("song_name", song.getSongName());
                        conValues.put("song_album_name", song.getAlbumName());
                        conValues.put("song_artist", song.getArtistName());
                        conValues.put("is_song_pic_req", song.isSongThumbnailRequested());
                        conValues.put("ip", song.getIpString());
                        conResolver.insert(SongsInfo.SongMisc.CONTENT_URI_MYFAVOR, conValues);// 添加到收藏夹
                        song.setFavorite(true);
                        songsAdapter.notifyDataSetChanged();// 刷新界面
                    } else {
                        song.setFavorite(false);
                        songsAdapter.notifyDataSetChanged();// 刷新界面
                        ContentValues conValues = new ContentValues();
                        conValues.put("is_fav", false);
                        conResolver.update(update_uri, conValues, null, null);// 更新数据库
                        conResolver.delete(SongsInfo.SongMisc.CONTENT_URI_MYFAVOR,
                                           "source_id=? and  song_id=?",
                                           new String[] { song.getSongSourceID(),
                                                   String.valueOf(song.getSongID()) });// 从收藏删掉
                    }
                }
                dlg.cancel();
            }
        });

        dlg.show();
    }

    /**
     * Attaches a count footer to the artist, album and song lists and builds the six adapters: the
     * artist and album adapters wrap mArtistItems and mAlbumItems, and the others start on empty
     * lists.
     */
    private void initDataView() {

        ArtistlistFootView = LayoutInflater.from(this).inflate(R.layout.list_footer, null);
        // The footer is added before setAdapter, which older Android versions require, and is not
        // selectable.
        mArtistListView.addFooterView(ArtistlistFootView, null, false);
        artistAdapter = new ArtistsAdapter(this, mArtistItems,
                R.layout.music_library_mng_list_item_artist,
                R.id.music_library_mng_list_item_artist_tv_artist_name,
                R.id.music_library_mng_list_item_artist_tv_album_count);
        mArtistListView.setAdapter(artistAdapter);

        updateCounterUI(ArtistlistFootView,
                        String.format(getText(R.string.artist_count).toString(),
                                      mArtistItems.size()));

        // The drill-down adapters start empty; onItemClick fills them with one artist's albums or
        // one album's songs.
        artistAdapterAlbum = new AlbumsAdapter(this, new ArrayList<Album>(),
                R.layout.music_library_mng_list_item_album,
                R.id.music_library_mng_list_item_album_tv_album_name,
                R.id.music_library_mng_list_item_album_tv_song_count,
                R.id.music_library_mng_list_item_album_imgvw_album);
        mArtistListAlbumView.setAdapter(artistAdapterAlbum);

        artistAdapterSong = new SongsAdapter(mHbmsApp, this, new ArrayList<Song>(),
                R.layout.music_library_mng_list_item_songs,
                R.id.music_library_mng_list_item_songs_tv_song_name,
                R.id.music_library_mng_list_item_songs_tv_artist_name,
                R.id.music_library_mng_list_item_songs_imgvw_favorite,
                R.id.music_library_mng_list_item_songs_imgvw_album);
        mArtistListSongsView.setAdapter(artistAdapterSong);

        AlbumlistFootView = LayoutInflater.from(this).inflate(R.layout.list_footer, null);
        mAlbumListView.addFooterView(AlbumlistFootView, null, false);

        albumAdapter = new AlbumsAdapter(this, mAlbumItems,
                R.layout.music_library_mng_list_item_album,
                R.id.music_library_mng_list_item_album_tv_album_name,
                R.id.music_library_mng_list_item_album_tv_song_count,
                R.id.music_library_mng_list_item_album_imgvw_album);

        mAlbumListView.setAdapter(albumAdapter);
        updateCounterUI(AlbumlistFootView,
                        String.format(getText(R.string.album_count).toString(), mAlbumItems.size()));

        albumAdapterSongs = new SongsAdapter(mHbmsApp, this, new ArrayList<Song>(),
                R.layout.music_library_mng_list_item_songs,
                R.id.music_library_mng_list_item_songs_tv_song_name,
                R.id.music_library_mng_list_item_songs_tv_artist_name,
                R.id.music_library_mng_list_item_songs_imgvw_favorite,
                R.id.music_library_mng_list_item_songs_imgvw_album);
        mAlbumListSongsView.setAdapter(albumAdapterSongs);

        SonglistFootView = LayoutInflater.from(this).inflate(R.layout.list_footer, null);
        mSongListView.addFooterView(SonglistFootView, null, false);
        // Starts on an empty list; SearchResultHandler points it at mSongItems when a batch
        // arrives.
        songsAdapter = new SongsAdapter(mHbmsApp, this, new ArrayList<Song>(),
                R.layout.music_library_mng_list_item_songs,
                R.id.music_library_mng_list_item_songs_tv_song_name,
                R.id.music_library_mng_list_item_songs_tv_artist_name,
                R.id.music_library_mng_list_item_songs_imgvw_favorite,
                R.id.music_library_mng_list_item_songs_imgvw_album);

        mSongListView.setAdapter(songsAdapter);
        updateCounterUI(SonglistFootView,
                        String.format(getText(R.string.song_count).toString(), mSongItems.size()));

    }

    /**
     * Records which tab is showing and colors its title with the main font color, the other two
     * with the second color.
     */
    @Override
    public void onTabChanged(String tabId) {
        if (tabId.equals("artists")) {
            mIsInSongTab = false;
            mIsInArtistTab = true;
            mIsInAlbumTab = false;
            // The listener is installed before the tabs are added, so a call can come while some
            // indicator views are still null; the check then skips the recoloring.
            if (viewArtist != null && viewAlbum != null && viewSongs != null) {
                ((TextView) viewArtist.findViewById(R.id.tab_title)).setTextColor(getResources()
                        .getColor(R.color.hbms_font_color));
                ((TextView) viewAlbum.findViewById(R.id.tab_title))
                        .setTextColor(getResources().getColor(R.color.hbms_second_font_color));
                ((TextView) viewSongs.findViewById(R.id.tab_title))
                        .setTextColor(getResources().getColor(R.color.hbms_second_font_color));
            }
        } else if (tabId.equals("albums")) {
            mIsInSongTab = false;
            mIsInArtistTab = false;
            mIsInAlbumTab = true;
            if (viewArtist != null && viewAlbum != null && viewSongs != null) {
                ((TextView) viewArtist.findViewById(R.id.tab_title))
                        .setTextColor(getResources().getColor(R.color.hbms_second_font_color));
                ((TextView) viewAlbum.findViewById(R.id.tab_title)).setTextColor(getResources()
                        .getColor(R.color.hbms_font_color));
                ((TextView) viewSongs.findViewById(R.id.tab_title))
                        .setTextColor(getResources().getColor(R.color.hbms_second_font_color));
            }

        } else if (tabId.equals("songs")) {
            mIsInSongTab = true;
            mIsInArtistTab = false;
            mIsInAlbumTab = false;
            if (viewArtist != null && viewAlbum != null && viewSongs != null) {
                ((TextView) viewArtist.findViewById(R.id.tab_title))
                        .setTextColor(getResources().getColor(R.color.hbms_second_font_color));
                ((TextView) viewAlbum.findViewById(R.id.tab_title))
                        .setTextColor(getResources().getColor(R.color.hbms_second_font_color));
                ((TextView) viewSongs.findViewById(R.id.tab_title)).setTextColor(getResources()
                        .getColor(R.color.hbms_font_color));
            }

        }

    }

    /**
     * Artist rows open that artist's albums, album rows open an album's songs, and song rows in
     * any list keep the row marked and open the action dialog. Lists are swapped by visibility,
     * and the flags record the level for back handling.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        switch (parent.getId()) {
        case R.id.music_library_mng_tab_list_artist_con_artist_listvw_artist:

            // The clicked list's own adapter supplies the item, so position counts the rows as
            // that list shows them.
            Artist aa = (Artist) parent.getAdapter().getItem(position);
            ArrayList<Album> a = aa.getAllAlbums();
            mArtistListView.setVisibility(View.INVISIBLE);
            artistAdapterAlbum.setData(a);
            mArtistListAlbumView.setVisibility(View.VISIBLE);
            mArtistAlbumIn = true;
            mArtistAlbumSongIn = false;
            break;
        // Entering an album from an artist keeps mArtistAlbumIn true, so back steps go songs, then
        // albums, then the artist list.
        case R.id.music_library_mng_tab_list_artist_con_artist_listvw_album:
            mArtistListAlbumView.setVisibility(View.INVISIBLE);
            Album aas = (Album) parent.getAdapter().getItem(position);
            ArrayList<Song> ss = aas.getSongs(); // get songs according to album
            artistAdapterSong.setData(ss);
            mArtistListSongsView.setVisibility(View.VISIBLE);
            mArtistAlbumSongIn = true;
            mArtistAlbumIn = true;
            break;
        // The selected index goes to the adapter and the row stays highlighted before the dialog
        // opens.
        case R.id.music_library_mng_tab_list_artist_con_artist_listvw_songs:
            Song song = (Song) parent.getAdapter().getItem(position);
            artistAdapterSong.setCurrentSelectedIndex(position);
            prsistentListViewPressedState((ListView) parent, view);
            initPopDlg(song);
            break;
        // The album tab has two levels: the album list and one album's songs.
        case R.id.music_library_mng_tab_list_album_con__listvw_album:

            Album a2 = (Album) parent.getAdapter().getItem(position);
            ArrayList<Song> s = a2.getSongs();
            mAlbumListView.setVisibility(View.INVISIBLE);
            albumAdapterSongs.setData(s);
            mAlbumListSongsView.setVisibility(View.VISIBLE);
            mAlbumSongsIn = true;
            break;
        case R.id.music_library_mng_tab_list_album_con__listvw_songs:
            Song song1 = (Song) parent.getAdapter().getItem(position);
            albumAdapterSongs.setCurrentSelectedIndex(position);
            prsistentListViewPressedState((ListView) parent, view);
            initPopDlg(song1);
            break;
        case R.id.music_library_mng_tab_list_songs_con__listvw_songs:
            Song song2 = (Song) parent.getAdapter().getItem(position);
            prsistentListViewPressedState((ListView) parent, view);
            songsAdapter.setCurrentSelectedIndex(position);
            initPopDlg(song2);
            break;
        default:
            break;
        }
    }

    /**
     * Keeps one highlighted row per list: the last tapped row view is stored as the list's tag,
     * and tapping another first resets the stored one to the normal background.
     */
    private void prsistentListViewPressedState(ListView parent, View curView) {
        View oldView = (View) parent.getTag();
        if (oldView != null) {
            oldView.setBackgroundResource(R.drawable.source_list_item_normal);
        }
        parent.setTag(curView);
        curView.setBackgroundResource(R.drawable.source_list_item_selected);

    }

    /**
     * A long press on the song tab switches its adapter to multi-select and, when a target exists,
     * swaps the playback panel for the multi-select panel; other lists ignore it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {

        case R.id.music_library_mng_tab_list_songs_con__listvw_songs:
            Log.v("trace", "long click item!!!");
            songsAdapter.setMultiSelectMode(true);
            if (curDevice != null) {
                cntView.setVisibility(View.GONE);
                mMultiCntView.setVisibility(View.VISIBLE);
            }
            break;

        default:
            break;
        }
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    /**
     * The home button steps back one level in the current tab and finishes the activity from a
     * tab's top level; the search button toggles the search pop-up.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.music_source_mng_title_imgvw_home:
            // The song tab has no sub-level, so home finishes the screen there. The three tab
            // checks cannot clash, since onTabChanged sets only one flag.
            if (mIsInSongTab) {
                finish();
                mIsInSongTab = false;
            }
            // Example in the artist tab: with an album's songs showing, one press returns to that
            // artist's albums, a second to the artist list, a third finishes.
            if (mIsInArtistTab) {
                if (mArtistAlbumIn) {
                    if (mArtistAlbumSongIn) {
                        mArtistListAlbumView.setVisibility(View.VISIBLE);
                        mArtistListSongsView.setVisibility(View.INVISIBLE);
                        mArtistAlbumSongIn = false;
                        mArtistAlbumIn = true;
                    } else {
                        mArtistAlbumIn = false;
                        mArtistListAlbumView.setVisibility(View.INVISIBLE);
                        mArtistListView.setVisibility(View.VISIBLE);
                        mArtistAlbumSongIn = false;
                    }
                } else {
                    finish();
                    mIsInArtistTab = false;
                }
            }
            if (mIsInAlbumTab) {
                if (mAlbumSongsIn) {
                    mAlbumListView.setVisibility(View.VISIBLE);
                    mAlbumListSongsView.setVisibility(View.INVISIBLE);
                    mAlbumSongsIn = false;
                } else {
                    finish();
                    mIsInAlbumTab = false;
                }
            }
            break;
        case R.id.music_source_mng_title_bt_search:
            showSearchMusicSourcePopDlg(this, v);
            break;
        }
    }

    /**
     * Back takes the same one-level step as the home button; the method returns false for every
     * key, back included.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mIsInSongTab) {
                finish();
                mIsInSongTab = false;
            }
            if (mIsInArtistTab) {
                if (mArtistAlbumIn) {
                    if (mArtistAlbumSongIn) {
                        mArtistListAlbumView.setVisibility(View.VISIBLE);
                        mArtistListSongsView.setVisibility(View.INVISIBLE);
                        mArtistAlbumSongIn = false;
                        mArtistAlbumIn = true;
                    } else {
                        mArtistAlbumIn = false;
                        mArtistListAlbumView.setVisibility(View.INVISIBLE);
                        mArtistListView.setVisibility(View.VISIBLE);
                        mArtistAlbumSongIn = false;
                    }
                } else {
                    finish();
                    mIsInArtistTab = false;
                }
            }
            if (mIsInAlbumTab) {
                if (mAlbumSongsIn) {
                    mAlbumListView.setVisibility(View.VISIBLE);
                    mAlbumListSongsView.setVisibility(View.INVISIBLE);
                    mAlbumSongsIn = false;
                } else {
                    finish();
                    mIsInAlbumTab = false;
                }
            }
        }
        return false;
    }

    /**
     * Opens, or on a second press closes, the search pop-up below the search button. The key
     * buttons choose the search type, the format button shows the format picker, search runs a
     * query and reset clears the inputs.
     */
    private void showSearchMusicSourcePopDlg(final Context context, View anchorView) {
        if (searchPopWindow != null && searchPopWindow.isShowing()) {
            searchPopWindow.dismiss();
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.search_dlg, null);
            // Focusable with a background drawable, so the window takes keyboard input for the
            // text box and closes on touches outside it.
            searchPopWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, false);
            searchPopWindow.setFocusable(true);
            searchPopWindow.setBackgroundDrawable(new BitmapDrawable());
            searchPopWindow.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            view.findViewById(R.id.img_view_top).setBackgroundResource(R.drawable.left_arrow);
            final EditText search_condition = (EditText) view
                    .findViewById(R.id.search_con_words_input);
            search_condition.setText(mSearchKeyValue);
            final TextView sbt_artist_view = (TextView) view.findViewById(R.id.search_con_artist);
            // Tags mark the key buttons: "s" selected, "ns" not; clicking a button tagged "s" does
            // nothing.
            sbt_artist_view.setTag("ns");
            final TextView sbt_album_view = (TextView) view.findViewById(R.id.search_con_album);
            sbt_album_view.setTag("ns");
            final View sbt_song_view = (View) view.findViewById(R.id.search_con_song);
            // The button that matches the current mSeachKey starts out selected.
            if (mSeachKey == 1) {
                sbt_song_view.setBackgroundResource(R.drawable.search_bnt2_b);
                ((TextView) sbt_song_view).setTextColor(getResources().getColor(
                                                                                 R.color.hbms_font_color));
                ((TextView) sbt_song_view).setCompoundDrawablesWithIntrinsicBounds(
                                                                                   R.drawable.tab_song_on,
                                                                                   0, 0, 0);
                sbt_song_view.setTag("s");
                sbt_artist_view.setTag("ns");
                sbt_album_view.setTag("ns");
            } else if (mSeachKey == 2) {
                sbt_artist_view.setBackgroundResource(R.drawable.search_bnt2_b);
                Drawable dw = (Drawable) getResources().getDrawable(R.drawable.tab_artist_on);
                sbt_artist_view.setTextColor(getResources().getColor(R.color.hbms_font_color));
                sbt_artist_view.setCompoundDrawablesWithIntrinsicBounds(dw, null, null, null);
                sbt_artist_view.setCompoundDrawablePadding((int) getResources().getDimension(
                                                                                             R.dimen.text_drawable_padding));
                sbt_artist_view.setGravity(Gravity.CENTER);
                sbt_artist_view.setTag("s");
                sbt_song_view.setTag("ns");
                sbt_album_view.setTag("ns");
            } else if (mSeachKey == 3) {
                sbt_album_view.setBackgroundResource(R.drawable.search_bnt2_b);
                sbt_album_view
                        .setTextColor(getResources().getColor(R.color.hbms_font_color));
                sbt_album_view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_album_on, 0,
                                                                       0, 0);
                sbt_album_view.setTag("s");
                sbt_song_view.setTag("ns");
                sbt_artist_view.setTag("ns");
            }
            // Selecting artist highlights this button, resets song and album to the plain style
            // and sets the type and mSeachKey to 2.
            sbt_artist_view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if ("ns".equals(v.getTag())) {
                        ((TextView) v).setBackgroundResource(R.drawable.search_bnt2_b);
                        Drawable dw = getResources().getDrawable(R.drawable.tab_artist_on);
                        dw.setBounds(0, 0, dw.getMinimumWidth(), dw.getMinimumHeight());
                        ((TextView) v).setTextColor(getResources()
                                .getColor(R.color.hbms_font_color));
                        ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(dw, null, null, null);
                        ((TextView) v).setCompoundDrawablePadding((int) getResources()
                                .getDimension(R.dimen.text_drawable_padding));
                        ((TextView) v).setGravity(Gravity.CENTER);
                        sbt_artist_view.setTag("s");

                        // Both values move together: searchConditionTypeValue goes into the
                        // command, mSeachKey picks the tab after the search.
                        searchConditionTypeValue = 2;
                        mSeachKey = 2;

                        sbt_album_view.setBackgroundResource(R.drawable.search_bnt2_w);
                        sbt_album_view
                                .setTextColor(getResources().getColor(R.color.hbms_font_color));
                        sbt_album_view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_album,
                                                                               0, 0, 0);
                        sbt_album_view.setCompoundDrawablePadding((int) getResources()
                                .getDimension(R.dimen.text_drawable_padding));
                        sbt_album_view.setGravity(Gravity.CENTER);
                        sbt_album_view.setTag("ns");

                        ((TextView) sbt_song_view).setBackgroundResource(R.drawable.search_bnt2_w);
                        ((TextView) sbt_song_view).setTextColor(getResources().getColor(
                                                                                        R.color.hbms_font_color));
                        ((TextView) sbt_song_view).setCompoundDrawablesWithIntrinsicBounds(
                                                                                           R.drawable.tab_song,
                                                                                           0, 0, 0);
                        ((TextView) sbt_song_view).setCompoundDrawablePadding((int) getResources()
                                .getDimension(R.dimen.text_drawable_padding));
                        ((TextView) sbt_song_view).setGravity(Gravity.CENTER);
                        sbt_song_view.setTag("ns");
                    }
                }
            });
            // Album selection, type 3, in the same pattern as the artist button.
            sbt_album_view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if ("ns".equals(v.getTag())) {
                        ((TextView) v).setBackgroundResource(R.drawable.search_bnt2_b);
                        ((TextView) v).setTextColor(getResources()
                                .getColor(R.color.hbms_font_color));
                        ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(
                                                                               R.drawable.tab_album_on,
                                                                               0, 0, 0);
                        sbt_album_view.setTag("s");

                        searchConditionTypeValue = 3;
                        mSeachKey = 3;

                        sbt_artist_view.setBackgroundResource(R.drawable.search_bnt2_w);
                        sbt_artist_view.setTextColor(getResources()
                                .getColor(R.color.hbms_font_color));
                        sbt_artist_view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_artist,
                                                                                0, 0, 0);
                        sbt_artist_view.setTag("ns");

                        ((TextView) sbt_song_view).setBackgroundResource(R.drawable.search_bnt2_w);
                        ((TextView) sbt_song_view).setTextColor(getResources().getColor(
                                                                                        R.color.hbms_font_color));
                        ((TextView) sbt_song_view).setCompoundDrawablesWithIntrinsicBounds(
                                                                                           R.drawable.tab_song,
                                                                                           0, 0, 0);
                        sbt_song_view.setTag("ns");
                    }
                }
            });
            // Song-title selection, type 1, in the same pattern.
            sbt_song_view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if ("ns".equals(v.getTag())) {
                        ((TextView) v).setBackgroundResource(R.drawable.search_bnt2_b);
                        ((TextView) v).setTextColor(getResources()
                                .getColor(R.color.hbms_font_color));
                        ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(
                                                                               R.drawable.tab_song_on,
                                                                               0, 0, 0);
                        sbt_song_view.setTag("s");

                        searchConditionTypeValue = 1;
                        mSeachKey = 1;

                        sbt_artist_view.setBackgroundResource(R.drawable.search_bnt2_w);
                        sbt_artist_view.setTextColor(getResources()
                                .getColor(R.color.hbms_font_color));
                        sbt_artist_view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_artist,
                                                                                0, 0, 0);
                        sbt_artist_view.setTag("ns");

                        sbt_album_view.setBackgroundResource(R.drawable.search_bnt2_w);
                        sbt_album_view
                                .setTextColor(getResources().getColor(R.color.hbms_font_color));
                        sbt_album_view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_album,
                                                                               0, 0, 0);
                        sbt_album_view.setTag("ns");

                    }
                }
            });
            final FormatSelecctView supported_format_view = (FormatSelecctView) view
                    .findViewById(R.id.supported_format_container);
            // The picker starts with the formats of the last search.
            supported_format_view.setSelectFormat(mSelectedFormat);
            final TextView con_orther_search_bt = (TextView) view
                    .findViewById(R.id.search_other_con_bt);
            // "d" means the format picker is hidden, "s" shown; each click flips the tag and the
            // style.
            con_orther_search_bt.setTag("d");
            con_orther_search_bt.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if ("d".equals(v.getTag())) {
                        supported_format_view.setVisibility(View.VISIBLE);
                        v.setTag("s");
                        con_orther_search_bt.setBackgroundResource(R.drawable.search_bnt3_b);
                        con_orther_search_bt.setTextColor(getResources().getColor(
                                                                                  R.color.hbms_font_color));
                    } else {
                        supported_format_view.setVisibility(View.GONE);
                        v.setTag("d");
                        con_orther_search_bt.setBackgroundResource(R.drawable.search_bnt3_w);
                        con_orther_search_bt.setTextColor(getResources().getColor(
                                                                                  R.color.hbms_second_font_color));
                    }
                }
            });
            searchBt = view.findViewById(R.id.sear_dlg_search);
            searchBt.setOnClickListener(new OnClickListener() {
                // String.isEmpty in this listener needs API level 9, which the @TargetApi
                // annotation declares to lint.
                @Override
                @TargetApi(9)
                public void onClick(View v) {
                    String searchCnd = search_condition.getText().toString();
                    // The chosen formats replace mSelectedFormat before the check below, so they
                    // are kept even when the search is refused.
                    ArrayList<Integer> formatSelected = supported_format_view.getSelectFormat();
                    mSelectedFormat.clear();
                    mSelectedFormat.addAll(formatSelected);
                    // A search needs a keyword or at least one format.
                    if (TextUtils.isEmpty(searchCnd) && formatSelected.isEmpty()) {
                        UiTools.ShowToast(MusicSearchResult.this, R.string.no_search_keyword);
                    } else {
                        SourceSearchCmd scmd;
                        try {

                            // Three command shapes: formats only give one condition, keyword plus
                            // formats give parallel key and value arrays, and a keyword alone uses
                            // the type-and-text constructor. Example: "love" with formats 2 and 5
                            // gives keys {type, FORMAT_SEARCH_CONDITION_KEY} and values {UTF-8
                            // bytes of "love", {2, 5}}.
                            if (!formatSelected.isEmpty()) {
                                byte[] strByteBuf = searchCnd.getBytes("utf-8");

                                int tmpSize = formatSelected.size();
                                // Each format code is narrowed to one byte.
                                byte[] format_condition = new byte[tmpSize];
                                for (int i = 0; i < tmpSize; i++) {
                                    format_condition[i] = (byte) (int) formatSelected.get(i);
                                }
                                // Formats only: the keyword is empty, so only the format condition
                                // is sent.
                                if (searchCnd.isEmpty()) {
                                    scmd = new SourceSearchCmd(
                                            new int[] { ProtocolCmd.FORMAT_SEARCH_CONDITION_KEY },
                                            new byte[][] { format_condition }, mAllTargetMode);
                                } else {
                                    scmd = new SourceSearchCmd(
                                            new int[] {
                                                    searchConditionTypeValue,
                                                    ProtocolCmd.FORMAT_SEARCH_CONDITION_KEY },
                                            new byte[][] { strByteBuf, format_condition },
                                            mAllTargetMode);
                                }

                            } else {
                                // Keyword only: the type and the text are passed as they are.
                                scmd = new SourceSearchCmd(searchConditionTypeValue, searchCnd,
                                        mAllTargetMode);
                            }

                            // The source searched is svrDevice, and the cached results of the last
                            // search are deleted first.
                            scmd.setTargetDevice(svrDevice);
                            DatabaseTools.deleteMusicSearchResult(mHbmsApp);// Delete data when execute search.
                            if (mHbmsService != null) {
                                Handler hl = mHbmsService.getHbmsServiceTaskHandler();

                                // When the first player and the search source share an IP, the
                                // first player's song table is searched directly. Otherwise the
                                // server is asked (message 61).
                                if (mPlayer.size() > 0 && mPlayer.get(0).getDeviceIp()
                                            .equalsIgnoreCase(svrDevice.getDeviceIp())) {
                                        ArrayList<Song> ss = loadLocalPlayerCardSong(searchCnd,mSelectedFormat);
                                        // The new results are grouped afresh, not into the
                                        // albums and artists of the last search.
                                        mAlbumItems.clear();
                                        mArtistItems.clear();
                                        getAlbumsBySongs(ss);
                                        getArtistBySongs(ss);
                                        Log.v("trace", "直接查找数据库");
                                } else {
                                    if (hl != null) {
                                        Message.obtain(hl, 61, scmd).sendToTarget();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while building or sending, such as the checked encoding
                            // exception, is logged, and the lists below are still cleared.
                            Misc.e(TAG, e.toString(), e);
                        }


                        // The direct branch above posted its songs and albums as messages and put
                        // its artists straight into mArtistItems; these clears empty the lists,
                        // and the posted messages, handled later on this same thread, fill them
                        // again.
                        mSongItems.clear();
                        mAlbumItems.clear();
                        mArtistItems.clear();
                        songsAdapter.setData(mSongItems);
                        albumAdapter.setData(mAlbumItems);
                        artistAdapter.setData(mArtistItems);
                        updateCounterUI(SonglistFootView,
                                        String.format(getText(R.string.song_count).toString(),
                                                      mSongItems.size()));

                        updateCounterUI(AlbumlistFootView,
                                        String.format(getText(R.string.album_count).toString(),
                                                      mAlbumItems.size()));

                        updateCounterUI(ArtistlistFootView,
                                        String.format(getText(R.string.artist_count).toString(),
                                                      mArtistItems.size()));
                        // The spinner shows until a song batch arrives or the timeout 5 s later.
                        searchPopWindow.dismiss();
                        if (loadDataProgress != null && !loadDataProgress.isShowing()) {
                            loadDataProgress.show();
                        }
                        // The timeout is posted even when a direct search already sent results; it
                        // then finds the spinner closed and does nothing.
                        if (mUiHandler != null) {
                            mUiHandler.sendMessageDelayed(
                                    Message.obtain(mUiHandler, MSG_SERACH_TIME_OUT), 5000);
                        }
                        // The tab follows the key type used by this search.
                        if (mSeachKey == 1) {
                            th.setCurrentTabByTag("songs");
                        } else if (mSeachKey == 2) {
                            th.setCurrentTabByTag("artists");
                        } else if (mSeachKey == 3) {
                            th.setCurrentTabByTag("albums");
                        }

                    }
                }
            });

            // Reset clears the text box, the format picker and the stored keyword and formats, and
            // closes the spinner; it runs no search and leaves the lists as they are.
            final View searchReset = view.findViewById(R.id.sear_dlg_reset);
            searchReset.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    search_condition.setText("");
                    supported_format_view.setSelectFormat(null);
                    mSearchKeyValue = "";
                    mSelectedFormat.clear();
                    if (loadDataProgress != null && loadDataProgress.isShowing()) {
                        loadDataProgress.dismiss();
                    }
                }
            });

            // Shown below the button, shifted 30 pixels to the right.
            searchPopWindow.showAsDropDown(anchorView, 30, 0);
        }

    }

    /**
     * Writes text into a list footer's tv_counter view and requests layout; a null footer, as
     * before initDataView, is skipped.
     */
    private void updateCounterUI(View view, String text) {
        if (view != null) {

            TextView textView = (TextView) view.findViewById(R.id.tv_counter);
            textView.setText(text);
            view.requestLayout();
        }
    }

    /**
     * Reads every song row of the first player's table, keeps those whose format code is selected
     * and whose name contains key_word ignoring case, marks songs already queued, and posts the
     * list as MSG_SONG_CHANGED before returning it. With no player there is no cursor and an empty
     * list is posted.
     */
    private ArrayList<Song> loadLocalPlayerCardSong(String key_word,ArrayList<Integer> selectedFormat) {
        ContentResolver contResolve = getContentResolver();
        Cursor cursor = null;
        if (mPlayer.size() > 0) {
            Uri query_uri = Uri.parse("content://com.duya.provider.Musicsource/table_song/"
                    + mPlayer.get(0).getDeviceId());
            cursor = contResolve.query(query_uri, null, null, null, null);
        }

        // Refreshes curSongQueue so the in-queue marks below match the target's current queue.
        getCurrentPlayingStatusAndPlayingQueue();
        
        // A copy of the selected formats; an empty list lets every format through.
        ArrayList<Integer> funcTypeNoBuf = new ArrayList<Integer>(selectedFormat);
        if (curDevice != null) {
            funcTypeNoBuf = new ArrayList<Integer>(selectedFormat);
        }
        
        ArrayList<Song> localSong = new ArrayList<Song>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Leaving the loop after onStop still closes the cursor and posts the songs
                    // found so far.
                    if(isUIMissed){
                        break;
                    }
                    
                    String sourceId = cursor.getString(cursor
                            .getColumnIndex("source_id"));
                    long songID = cursor.getLong(cursor.getColumnIndex("song_id"));
                    // the audio format is kept in bits 28..31 of the song id
                    long audioType = (songID >> 28 & 0x0F);
                    // Example: song id 0x30000012 shifted right by 28 and masked gives 3, so the
                    // song passes when 3 is selected or no format is.
                    if (funcTypeNoBuf.isEmpty() || funcTypeNoBuf.contains((int) (audioType))) {
                        String songName = cursor.getString(cursor
                                .getColumnIndex("song_name"));
                        String artistName = cursor.getString(cursor
                                .getColumnIndex("song_artist"));
                        String albumName = cursor.getString(cursor
                                .getColumnIndex("song_album_name"));
                        Song song = new Song(sourceId, songID, songName, artistName, albumName);
                        boolean isFavorite = false;
                        if (cursor.getInt(cursor.getColumnIndex("is_fav")) == 0) {
                            isFavorite = false;
                        } else {
                            isFavorite = true;
                        }
                        boolean thumbnailRequested = cursor.getInt(cursor
                                .getColumnIndex("is_song_pic_req")) != 0;
                        String ip = cursor.getString(cursor.getColumnIndex("ip"));
                        song.setIpString(ip);
                        song.setFavorite(isFavorite);
                        song.setSongThumbnaiRequest(thumbnailRequested);
                        
                        // An empty keyword is found at index 0 of any name, so it matches every
                        // song. Example: "LOVE" is found in "ENDLESS LOVE" at index 8.
                        if(songName.toUpperCase().indexOf(key_word.toUpperCase()) != -1){
                            localSong.add(song);
                        }
                        
                        // Queue membership is tested with SongQueueItem equality built from the
                        // song's source id and song id; the other constructor values here are
                        // fixed.
                        if (curSongQueue != null
                                && curSongQueue.contains(new SongQueueItem(song.getSongSourceID(),
                                                                           "",
                                                                           5000, song.getSongID()))) {
                            song.setInCurrentPlayerQueue(true);
                        }
                    }
                } while (cursor.moveToNext());
                cursor.close();

            }
        }

        if (cursor != null) {
            cursor.close();
        }

        // The same list object is posted and returned: the handler appends it to mSongItems after
        // the caller returns, while the caller groups it into albums and artists.
        Message.obtain(mUiHandler, MSG_SONG_CHANGED, localSong).sendToTarget();
        return localSong;
    }

    /**
     * Like loadLocalPlayerCardSong but without a keyword: reads either the first player's table or
     * the cached search-result table, keeps songs whose format the target device lists, and posts
     * them as MSG_SONG_CHANGED.
     */
    private ArrayList<Song> loadLocalCachedSearchResult(boolean searchLocal) {
        ContentResolver contResolve = getContentResolver();
        Cursor cursor = null;

        // true reads the first player's table, false the cached search results; with true and no
        // player the cursor stays null and an empty list is posted.
        if (searchLocal) {
            if (mPlayer.size() > 0) {
                Uri query_uri = Uri.parse("content://com.duya.provider.Musicsource/table_song/"
                        + mPlayer.get(0).getDeviceId());
                cursor = contResolve.query(query_uri, null, null, null, null);
            }
        } else {
            cursor = contResolve.query(SongsInfo.SongMisc.CONTENT_URI_SEARCH_RESULT, null, null,
                                       null, null);
        }

        getCurrentPlayingStatusAndPlayingQueue();
        ArrayList<Integer> funcTypeNoBuf = new ArrayList<Integer>();
        // The target device's function list is the filter here; with no target, or an empty list,
        // every song passes.
        if (curDevice != null) {
            funcTypeNoBuf = new ArrayList<Integer>(curDevice.getFuncPropBuffer());
        }
        ArrayList<Song> localSong = new ArrayList<Song>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    if(isUIMissed){
                        break;
                    }
                    
                    String sourceId = cursor.getString(cursor
                            .getColumnIndex("source_id"));
                    long songID = cursor.getLong(cursor.getColumnIndex("song_id"));
                    long audioType = (songID >> 28 & 0x0F);
                    // The four-bit format code is mapped to a function number before the lookup,
                    // unlike the raw code used by loadLocalPlayerCardSong.
                    int funcType = Tools.getPlayerSongFormatFunctionNo((int) audioType);
                    if (funcTypeNoBuf.isEmpty() || funcTypeNoBuf.contains(funcType)) {
                        String songName = cursor.getString(cursor
                                .getColumnIndex("song_name"));
                        String artistName = cursor.getString(cursor
                                .getColumnIndex("song_artist"));
                        String albumName = cursor.getString(cursor
                                .getColumnIndex("song_album_name"));
                        Song song = new Song(sourceId, songID, songName, artistName, albumName);
                        boolean isFavorite = false;
                        if (cursor.getInt(cursor.getColumnIndex("is_fav")) == 0) {
                            isFavorite = false;
                        } else {
                            isFavorite = true;
                        }
                        boolean thumbnailRequested = cursor.getInt(cursor
                                .getColumnIndex("is_song_pic_req")) != 0;
                        String ip = cursor.getString(cursor.getColumnIndex("ip"));
                        song.setIpString(ip);
                        song.setFavorite(isFavorite);
                        song.setSongThumbnaiRequest(thumbnailRequested);

                        localSong.add(song);
                        if (curSongQueue != null
                                && curSongQueue.contains(new SongQueueItem(song.getSongSourceID(),
                                                                           "",
                                                                           5000, song.getSongID()))) {
                            song.setInCurrentPlayerQueue(true);
                        }
                    }
                } while (cursor.moveToNext());
                cursor.close();

            }
        }

        if (cursor != null) {
            cursor.close();
        }
        // Posting instead of changing mSongItems keeps list changes on the UI thread, since this
        // runs on the loader thread; an empty list is posted too, so the spinner still closes.
        Message.obtain(mUiHandler, MSG_SONG_CHANGED, localSong).sendToTarget();
        return localSong;
    }

    /**
     * Waits two seconds on a new thread, then runs initListViewData on the UI thread; a message 5
     * arriving while the wait runs starts nothing.
     */
    private void timerTask() {
        if (timerThread == null || !timerThread.isAlive()) {
            if (timerThread != null && timerThread.isAlive()) {
            }
            timerThread = new Thread() {
                public void run() {
                    Log.v("trace", "sleep 2s");
                    try {
                        // An interrupt only cuts the wait short; the load still runs.
                        sleep(2 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The lists are cleared on the UI thread, which draws them; the load itself is
                    // handed to another thread in initListViewData.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            initListViewData(); // begin load data
                        }
                    });
                }
            };
            timerThread.start();
        }

    }

    /**
     * Empties the albums and artists on the UI thread and starts one background load of the cached
     * results; the songs return as MSG_SONG_CHANGED and are grouped back on the UI thread. If a
     * load is still running no second one starts, though the lists are already emptied.
     */
    private void initListViewData() {
        mAlbumItems.clear();
        mArtistItems.clear();

        // isAlive stays true until run returns, so a message 5 during a load adds nothing.
        if (loadResourceThread != null && loadResourceThread.isAlive()) {
            Log.v("trace", "search thread load resource");
        } else {
            loadResourceThread = new Thread() {
                public void run() {
                    setName("search_result_load");
                    final ArrayList<Song> ss = loadLocalCachedSearchResult(false);
                    // The songs are grouped on the UI thread, as the lists bound to the adapters
                    // change there.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            getAlbumsBySongs(ss);
                            getArtistBySongs(ss);
                        }
                    });
                }
            };
            loadResourceThread.start();
        }
    }

    /**
     * Groups songs by album name. For each index i it builds an album from song i and collects
     * every later song with the same name; a new album is posted as MSG_ALBUM_CHANGED, one already
     * in mAlbumItems is filled in place. Work grows with the square of the list size. Example:
     * albums A, B, A give A holding songs 1 and 3, B holding song 2, then another A built at index
     * 3 holding song 3.
     */
    private void getAlbumsBySongs(final ArrayList<Song> songs) {
        try {
            // first marks that the album for index i is built; it is reset after each outer step.
            boolean first = false;
            for (int i = 0; i < songs.size(); i++) {
                Album album = null;
                if (isUIMissed) {
                    return;
                }
                // The inner scan runs from i to the end; song i matches its own album name and the
                // contains check skips it.
                for (int j = i; j < songs.size(); j++) {
                    if (isUIMissed) {
                        break;
                    }
                    if (!first) {
                        album = new Album(songs.get(i).getAlbumName());
                        album.addSong(songs.get(i));
                        album.setArtistName(songs.get(i).getArtistName());
                        // Each caller runs on the UI thread, so albums posted during this call
                        // reach mAlbumItems only after it returns; this lookup therefore matches
                        // albums from earlier calls, and later songs go into the listed object.
                        if (mAlbumItems.contains(album)) {
                            int index = mAlbumItems.indexOf(album);
                            album = mAlbumItems.get(index);
                        } else {
                            Message.obtain(mUiHandler, MSG_ALBUM_CHANGED, album).sendToTarget();

                        }
                        first = true;
                    }
                    if (songs.get(i).getAlbumName().equals(songs.get(j).getAlbumName())) {
                        ArrayList<Song> ss = (ArrayList<Song>) album.getSongs();
                        Song s = songs.get(j);
                        if (!ss.contains(s)) {
                            ss.add(s);
                        }
                    }
                }
                // Resetting first makes the next index build its own album, even one named like an
                // earlier album.
                first = false;
            }
        } catch (Exception e) {
            Misc.e(TAG, e.toString(), e);
        }

    }

    /**
     * Groups songs by artist and then album. For each index i it finds or creates the artist of
     * song i, adding a new artist to mArtistItems at once and posting it as MSG_ARTIST_CHANGED;
     * each later song by the same artist then goes into the album made for song i when the album
     * names match, or into another album of that artist found by equals or created.
     */
    private void getArtistBySongs(final ArrayList<Song> songs) {
        try {
            boolean first = false;
            for (int i = 0; i < songs.size(); i++) {
                Artist artist = null;
                Album album = null;
                if (isUIMissed) {
                    return;
                }
                for (int j = i; j < songs.size(); j++) {
                    if (!first) {
                        if (isUIMissed) {
                            return;
                        }
                        // The artist and an album are made from song i; the new artist gets that
                        // album added.
                        artist = new Artist(songs.get(i).getArtistName());
                        album = new Album(songs.get(i).getAlbumName());
                        ArrayList<Album> abs = artist.getAllAlbums();
                        if (abs.contains(album)) {
                            int index = abs.indexOf(album);
                            album = abs.get(index);
                        } else {
                            artist.addAlbum(album);
                        }
                        // Unlike albums, new artists are added here directly, so a later song by
                        // the same artist in this call finds the listed object.
                        if (mArtistItems.contains(artist)) {
                            int index = mArtistItems.indexOf(artist);
                            artist = mArtistItems.get(index);
                        } else {
                            mArtistItems.add(artist);
                            Message.obtain(mUiHandler, MSG_ARTIST_CHANGED, artist).sendToTarget();

                        }
                        first = true;
                    }
                    // Songs by other artists are ignored in this pass; they get their own pass
                    // when i reaches them.
                    if (songs.get(i).getArtistName().equals(songs.get(j).getArtistName())) {
                        if (songs.get(i).getAlbumName().equals(songs.get(j).getAlbumName())) {
                            ArrayList<Song> ss = (ArrayList<Song>) album.getSongs();
                            Song s = songs.get(j);
                            if (!ss.contains(s)) {
                                ss.add(s);
                            }
                        } else {
                            // A different album of the same artist: an equal album already
                            // attached gets the song, otherwise a new album is made with it and
                            // attached.
                            Album album1 = new Album(songs.get(j).getAlbumName());
                            ArrayList<Album> mAllAlbum = artist.getAllAlbums();
                            if (mAllAlbum.contains(album1)) {
                                int index = mAllAlbum.indexOf(album1);
                                Album album2 = mAllAlbum.get(index);
                                ArrayList<Song> ss = (ArrayList<Song>) album2.getSongs();
                                if (isUIMissed) {
                                    return;
                                }
                                if (!ss.contains(songs.get(j))) {
                                    ss.add(songs.get(j));
                                }
                            } else {
                                album1.addSong(songs.get(j));
                                artist.addAlbum(album1);
                            }
                        }
                    }
                }
                first = false;
            }
        } catch (Exception e) {
            Misc.e(TAG, e.toString(), e);
        }

    }

    /**
     * Copies the target's status and queue from DeviceManager: the group's, keyed by curGroupID,
     * when curDevice is a coordinator, the device's own when it is a player. Items are copied one
     * by one, so clearing curSongQueue later leaves DeviceManager's list unchanged. With no target
     * nothing changes; a device of neither kind leaves curSongQueue empty.
     */
    private void getCurrentPlayingStatusAndPlayingQueue() {
        if (curDevice != null) {
            curSongQueue.clear();
            ArrayList<SongQueueItem> tmpBk = null;
            // The coordinator check comes first, so a device that is both uses the group's status
            // and queue.
            if (curDevice.isCoordinatorDevice()) {
                curPlayingStatus = DeviceManager.curGroupPlayingStatusMap
                        .get(DeviceManager.curGroupID);
                tmpBk = DeviceManager.mAllGroupSongQueue.get(DeviceManager.curGroupID);

            } else if (curDevice.isPlayerDevice()) {
                curPlayingStatus = DeviceManager.curPlayingStatusMap.get(curDevice);
                tmpBk = DeviceManager.mAllSongQueue.get(curDevice);
            }
            if (tmpBk == null || tmpBk.isEmpty()) {

            } else {
                for (int i = 0; i < tmpBk.size(); i++) {
                    SongQueueItem ssitem = tmpBk.get(i);
                    curSongQueue.add(ssitem);
                }
            }
        }
    }

    /**
     * Adds a song, album or artist to the target's queue; curDevice must be non-null. A target on
     * this host's IP gets the items appended straight to DeviceManager's queue; otherwise a
     * SongQueueEditCmd is posted as message 10. One song is appended at the end; several replace
     * the whole queue.
     */
    private void doAddToPlayLists(Object obj) {

        if (obj == null) {
            return;
        }
        getCurrentPlayingStatusAndPlayingQueue();
        ArrayList<SongQueueItem> ss = getSongQueueItems(obj);

        // More than one queue item means an album or artist, called multi mode below.
        boolean multiMode = false;
        if (ss.size() > 1) {
            multiMode = true;
        }

        isAlReadyAdded = false;
        overMode = false;
        final SongQueueEditCmd cmd = new SongQueueEditCmd(curDevice, (short) 0, QueueOperate.add,
                curDevice.getCurrentPlayerQueueVersion());

        // Multi mode switches to totalreplace over an emptied local queue, so the new queue holds
        // only these items and the insert index below becomes 0.
        if (multiMode && curSongQueue != null) {
            curSongQueue.clear();
            cmd.setOpMode(QueueOperate.totalreplace);
        }

        // Example: with 7 songs queued, a single song goes in at index 7, after the last.
        cmd.setIndexToAddSong(curSongQueue.size());
        // A target on this host's IP is fed through DeviceManager.mAllSongQueue with no command,
        // no format check and no duplicate check.
        if (curDevice != null && curDevice.getDeviceIp().equals(Tools.getLocalHostIp())) {
            ArrayList<SongQueueItem> sss = DeviceManager.mAllSongQueue.get(curDevice);
            if (sss == null) {
                sss = new ArrayList<SongQueueItem>();
                sss.addAll(ss);
                DeviceManager.mAllSongQueue.put(curDevice, sss);
            } else {
                sss.addAll(ss);
            }
        } else {
            // A coordinator target tags the command with the current group id.
            if (curDevice != null && curDevice.isCoordinatorDevice()) {
                cmd.setGpId(DeviceManager.curGroupID);
            }

            // An unsupported format ends a single-song add with a toast; in multi mode that song
            // is skipped.
            for (SongQueueItem sitem : ss) {
                if (!Tools.isSupportedMusicFormat(curDevice, sitem.getSongId())) {
                    if (!multiMode) {
                        UiTools.ShowToast(this, R.string.not_support_format);
                        return;
                    } else {
                        continue;
                    }
                }

                // Duplicates are judged by SongQueueItem equality against the refreshed local
                // queue; a single song already queued shows "Already added." and sends nothing.
                if (!curSongQueue.contains(sitem)) {
                    curSongQueue.add(sitem);
                } else {
                    if (!multiMode) {
                        isAlReadyAdded = true;
                        Toast.makeText(this, "Already added.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // Multi mode sends the local queue cut to the device's maximum, copied out of subList;
            // a single add sends only the new item.
            if (multiMode) {
                if (curSongQueue.size() <= curDevice.getSongQueueMaxCount()) {
                    cmd.setSongQueue(curSongQueue);
                } else {
                    List<SongQueueItem> s = curSongQueue.subList(0, curDevice.getSongQueueMaxCount());
                    cmd.setSongQueue(new ArrayList<SongQueueItem>(s));
                }
            } else {
                cmd.setSongQueue(ss);
            }

            // Example: with a maximum of 100 and 100 songs queued, one more makes 101, the maximum
            // plus one, and the position of the song now playing decides what follows.
            if (curPlayingStatus != null
                    && curSongQueue.size() == curDevice.getSongQueueMaxCount() + 1) {
                overMode = true;
                Song s = curPlayingStatus.curPlayingSong;
                if (s != null) {
                    int index = curSongQueue
                            .indexOf(new SongQueueItem(s.getSongSourceID(), "", 5001,
                                                       s.getSongID()));

                    // Index 0 means the playing song is first in the queue; the Yes button then
                    // sends the command and marks the status idle. Any other index sends it at
                    // once. With no current song known, overMode stays true and nothing is sent.
                    if (index == 0) {

                        Dialog dlg = new AlertDialog.Builder(this)
                                .setMessage("The Song current playing will be stopped.\rAre you sure ?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // isAlReadyAdded is read when Yes is pressed, after this
                                        // method has returned.
                                        if (!isAlReadyAdded) {
                                            Message.obtain(mHbmsServiceHandler, 10,
                                                           cmd).sendToTarget();
                                        }
                                        if (curPlayingStatus != null) {
                                            curPlayingStatus.curPlayingStatus = Status.idle;
                                        }
                                    }
                                }).setNegativeButton("No", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create();
                        dlg.setCanceledOnTouchOutside(false);
                        dlg.show();
                    } else {
                        overMode = false;
                    }
                }
            } else {
                overMode = false;
            }
            // The usual path: not a duplicate and no confirmation pending.
            if (!isAlReadyAdded && !overMode) {
                Message.obtain(mHbmsServiceHandler, 10, cmd)
                       .sendToTarget();
            }
        }

    }

    /**
     * Queues a song, album or artist on the target and starts it. A local-host target only gets
     * the items appended to DeviceManager's queue. Otherwise one queue command, asking for
     * playback at the chosen position, is posted as message 10, and the panel's status is set at
     * once with isActiveUpdate so status messages in the next 5 s do not overwrite it. Errors are
     * logged, not thrown.
     */
    private void doNowPlayingCmd(Object obj) {
        if (obj == null) {
            return;
        }
        getCurrentPlayingStatusAndPlayingQueue();

        ArrayList<SongQueueItem> ss = getSongQueueItems(obj);
        boolean multiMode = false;
        if (ss.size() > 1) {
            multiMode = true;
        }

        // Same local-host shortcut as doAddToPlayLists: the items are appended to DeviceManager's
        // queue and nothing is posted or played.
        if (curDevice != null && curDevice.getDeviceIp().equals(Tools.getLocalHostIp())) {
            ArrayList<SongQueueItem> sss = DeviceManager.mAllSongQueue.get(curDevice);
            if (sss == null) {
                sss = new ArrayList<SongQueueItem>();
                sss.addAll(ss);
                DeviceManager.mAllSongQueue.put(curDevice, sss);
            } else {
                sss.addAll(ss);
            }
        } else {
            try {

                SongQueueEditCmd cmd = null;

                // curDevice is used here without a check, so it must be set.
                cmd = new SongQueueEditCmd(curDevice, (short) 0, QueueOperate.add,
                        curDevice.getCurrentPlayerQueueVersion());

                // Multi mode replaces the queue as in doAddToPlayLists; a single song is appended
                // even when it is already queued.
                if (multiMode && curSongQueue != null) {
                    curSongQueue.clear();
                    cmd.setOpMode(QueueOperate.totalreplace);
                }

                cmd.setIndexToAddSong(curSongQueue.size());
                isAlReadyAdded = false;
                overMode = false;

                if (curDevice != null && curDevice.isCoordinatorDevice()) {
                    cmd.setGpId(DeviceManager.curGroupID);
                }

                int index;

                if (curSongQueue != null) {
                    // Unsupported formats: a single song ends with a toast before any command is
                    // posted; in multi mode the song is skipped.
                    for (SongQueueItem s : ss) {
                        if (!Tools.isSupportedMusicFormat(curDevice, s.getSongId())) {
                            if (!multiMode) {
                                UiTools.ShowToast(this, R.string.not_support_format);
                                return;
                            } else {
                                continue;
                            }
                        }
                        curSongQueue.add(s);
                    }

                    // Same cap as for an add: a long album or artist list is cut to the device's
                    // maximum.
                    if (multiMode) {
                        if (curSongQueue.size() <= curDevice.getSongQueueMaxCount()) {
                            cmd.setSongQueue(curSongQueue);
                        } else {
                            List<SongQueueItem> s = curSongQueue.subList(0,
                                                                         curDevice.getSongQueueMaxCount());
                            cmd.setSongQueue(new ArrayList<SongQueueItem>(s));
                        }
                    } else {
                        cmd.setSongQueue(ss);
                    }

                    if (curSongQueue.size() <= curDevice.getSongQueueMaxCount()) {
                        if (isAlReadyAdded) {
                            index = curSongQueue.indexOf(ss.get(0));
                        } else {
                            // Position of the first newly added song, 0-based. Example: with 4
                            // songs queued and 1 added, the size is 5, the index 4, and the player
                            // is told 5. An album or artist replaced the queue and starts at 0.
                            index = multiMode ? 0 : curSongQueue.size() - (ss.size());
                        }
                    } else {
                        // Over the maximum, the last song in the local list is chosen; an album or
                        // artist, cut to the maximum, starts at its first song.
                        index = multiMode ? 0 : curSongQueue.size() - 1;
                    }
                } else {
                    cmd.setSongQueue(ss);
                    index = 0;
                    curSongQueue = ss;
                }

                // Posts the queue edit that also asks for playback at index + 1, and clears the
                // pending play flag.
                if (!isAlReadyAdded && !overMode) {
                    cmd.setPlayThisCmdQueue(true, index + 1);
                    mShouldDispatchPlayCmd = false;
                    Message.obtain(mHbmsServiceHandler, 10, cmd)
                           .sendToTarget();
                }

                if (index >= 0) {
                    PlayingMode playingMode = new PlayingMode(
                                                              PlayingMode.PlayingAction.PlaySomeone);
                    // song indexes are 1-based on the player
                    playingMode.setSongIndex(index + 1);
                    // The panel status is set locally: the song is read from the database by the
                    // queue item's server and song id, at position index + 1 with progress 0; the
                    // handler's status case ignores updates for 5 s after this.
                    if (curPlayingStatus != null) {
                        curPlayingStatus.curPlayingSong = DatabaseTools.getSongFromDataBase(
                                                                                            mHbmsApp,
                                                                                            curSongQueue
                                                                                                    .get(index)
                                                                                                    .getDmsID(),
                                                                                            curSongQueue
                                                                                                    .get(index)
                                                                                                    .getSongId());
                        curPlayingStatus.curPlayingStatus = Status.playing;
                        curPlayingStatus.curPlayingIndex = index + 1;
                        curPlayingStatus.curProgress = 0;
                        curPlayingStatus.isActiveUpdate = true;
                        curPlayingStatus.activeUpdateTimeTick = System.currentTimeMillis();
                        cntView.updatePlayingStatus(curPlayingStatus, curDevice);
                    }

                    // Kept in nowPlayingCmd; the play button's listener sets
                    // mShouldDispatchPlayCmd after this returns, and message 11 then posts it.
                    nowPlayingCmd = new PlayingControlCmd(curDevice, playingMode);

                    if (curDevice != null && curDevice.isCoordinatorDevice()) {
                        nowPlayingCmd.setGroupID(DeviceManager.curGroupID);
                    }

                    if (isAlReadyAdded) {
                        Message.obtain(mHbmsServiceHandler, 14,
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

    /**
     * Replaces the whole queue with the item's songs and starts at song 1; curDevice must be
     * non-null. In multi mode unsupported songs are dropped, and if all are dropped an empty queue
     * is still sent. In single mode an unsupported song only shows a toast, and a song with no
     * queue item sends nothing.
     */
    private void doRepalceQueueCmd(Object obj) {
        if (obj == null) {
            return;
        }

        getCurrentPlayingStatusAndPlayingQueue();
        ArrayList<SongQueueItem> ss = getSongQueueItems(obj);
        // A song whose music server is not known gives no queue item, and the queue stays.
        if (ss.isEmpty()) {
            return;
        }

        // More than one queue item is handled as a multi replace, one item as a single song.
        boolean isMulmMode = false;
        if (ss.size() > 1) {
            isMulmMode = true;
        }

        SongQueueEditCmd cmd = null;
        cmd = new SongQueueEditCmd(curDevice, (short) 0, QueueOperate.totalreplace, // replace all song queue
                curDevice.getCurrentPlayerQueueVersion());

        if (curDevice != null && curDevice.isCoordinatorDevice()) {
            cmd.setGpId(DeviceManager.curGroupID);
        }

        if (curSongQueue == null) {
            curSongQueue = new ArrayList<SongQueueItem>();
        }

        // removeAll with the list itself empties it.
        curSongQueue.removeAll(curSongQueue);

        ArrayList<SongQueueItem> notSupportFormatSong = new ArrayList<SongQueueItem>();
        // Unsupported songs are gathered first and removed after the loop, since removing from ss
        // while iterating it would throw ConcurrentModificationException.
        if (isMulmMode) {
            for (SongQueueItem s : ss) {
                if (!Tools.isSupportedMusicFormat(curDevice, s.getSongId())) {
                    notSupportFormatSong.add(s);
                    continue;
                }
            }
            ss.removeAll(notSupportFormatSong);
        } else {
            if (!Tools.isSupportedMusicFormat(curDevice, ss.get(0).getSongId())) {
                UiTools.ShowToast(this, R.string.not_support_format);
                return;
            }
        }

        // The local copy now holds exactly what the command sends.
        curSongQueue.addAll(ss);
        cmd.setSongQueue(curSongQueue);

        // The command plays position 1, the first song of the new queue.
        cmd.setPlayThisCmdQueue(true, 1);
        mShouldDispatchPlayCmd = false;
        Message.obtain(mHbmsServiceHandler, 10, cmd)
               .sendToTarget();

        // Kept so that the replace button's later mShouldDispatchPlayCmd = true lets message 11
        // post a play of song 1.
        PlayingMode playMode = new PlayingMode(PlayingMode.PlayingAction.PlaySomeone);
        playMode.setSongIndex(1);

        nowPlayingCmd = new PlayingControlCmd(curDevice, playMode);
    }

    /**
     * Lets the user pick a player when none is targeted. The pick becomes curDevice and
     * DeviceManager.curDevice, so it stays the target for later commands, and the requested queue
     * action or download runs on it.
     */
    private void showChoiceSinglePlayerDialog(final Object queue, final QueueOperationMode opMode) {
        final ArrayList<Device> players = DeviceManager.getAllPlayerDevice(false);
        if (players != null && !players.isEmpty()) {
            final SingleChoicePlayerDialog sigDialog = new SingleChoicePlayerDialog(this, players);
            sigDialog.show();

            sigDialog.setOnOKButtonListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A pick that is not a Device does nothing beyond the log line.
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
                        case Download:
                            doDispatchFileDownloadJob(queue, curDevice);
                            break;
                        default:
                            break;
                        }
                    }
                    if (obj != null) {
                        Misc.d("singlechoice", obj.toString());
                    }
                }
            });
        } else {
            UiTools.ShowToast(this, "No players!");
        }
    }

    /**
     * Lets the user pick a device for a download. With player true it lists all players; otherwise
     * music servers whose command channel is up, less those matching the song's source or a
     * player. The Download choice passes the item and the chosen device to
     * doDispatchFileDownloadJob.
     */
    private void showChoiceSinglePlayerDialog(final Object queue, final QueueOperationMode opMode,
            boolean mulMode, boolean player) {
        // The song's source is looked up as a Controller-type device; with no match the server
        // list is not filtered.
        Device mSongDevice = null;
         if(queue != null && queue instanceof Song){
            Log.v("trace", "queue != null && queue instanceof Song ++ ");
            mSongDevice = DeviceManager.getDeviceByID(((Song)queue).getSongSourceID(), DeviceType.Controller);
         }
        ArrayList<Device> devices = null;
        if (player) {
            devices = DeviceManager.getAllPlayerDevice(false);
        } else {
            devices = DeviceManager.getCmdChnlOkAllMusicServerDevice();

            // Refreshes mPlayer, which initPopDlg and the direct search also read.
            mPlayer = DeviceManager.getAllPlayerDevice(false);
            ArrayList<Device> delDevice = new ArrayList<Device>();
            // A server is dropped when, for some player, its id equals the song source's id or
            // that player's id. Example: servers S1 and S2, a song from S1 and one player with id
            // S2: both servers are dropped and "No Sources!" shows.
            if (mSongDevice != null) {
                String thisSvrMac = mSongDevice.getDeviceId();
                for (Device dev : devices) {
                    for (Device devPlayer : mPlayer) {
                        if (dev.getDeviceId().equalsIgnoreCase(thisSvrMac)
                                || dev.getDeviceId().equalsIgnoreCase(devPlayer.getDeviceId())) {
                            delDevice.add(dev);
                        }
                    }
                }
                devices.removeAll(delDevice);
            }

        }

        // A null or empty list shows "No players!" or "No Sources!" instead of a dialog.
        if (devices != null && !devices.isEmpty()) {
            final SingleChoicePlayerDialog sigDialog = new SingleChoicePlayerDialog(this, devices);
            if (!player) {
                sigDialog.setDlgTitle(R.string.choice_single_source_tip);
            }
            sigDialog.show();

            sigDialog.setOnOKButtonListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Object obj = sigDialog.getSelectedItem();
                    if (obj != null && obj instanceof Device) {
                        Device dev = (Device) obj;
                        if (dev.isPlayerDevice()) {

                        }
                        switch (opMode) {
                        case Download:
                            doDispatchFileDownloadJob(queue, dev);
                            break;
                        case NowPlaying:

                            break;
                        case AddToQueue:

                            break;
                        default:
                            break;
                        }
                    }
                    if (obj != null) {
                        Misc.d("singlechoice", obj.toString());
                    }
                }
            });
        } else {
            if (player) {
                Toast.makeText(this, "No players!", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "No Sources!", Toast.LENGTH_LONG).show();

            }
        }

    }

    /**
     * Posts a MusicFileDownloadJob per song as message 65: one for a Song, one per song of an
     * Album. Other item types, a null item or target, and a missing task handler send nothing.
     */
    private void doDispatchFileDownloadJob(Object obj, final Device target) {
        if (obj == null || target == null) {
            return;
        }

        if (obj instanceof Song) {
            Song s = (Song) obj;
            MusicFileDownloadJob fdJob = new MusicFileDownloadJob(target, s, 0);
            if (mHbmsServiceHandler != null) {
                Message.obtain(mHbmsServiceHandler, 65, fdJob)
                       .sendToTarget();
                Log.v("trace", "doDispatchFileDownloadJob   +  " + s.getSongName());
            }
        } else if (obj instanceof Album) {
            Album album = (Album) obj;
            ArrayList<Song> ss = album.getSongs();
            for (Song song : ss) {
                MusicFileDownloadJob fdJob = new MusicFileDownloadJob(target, song, 0);
                if (mHbmsServiceHandler != null) {
                    Message.obtain(mHbmsServiceHandler, 65, fdJob)
                           .sendToTarget();
                }
            }
        }

    }

    /**
     * Title for the action dialog: the name of the song, artist or album, or an empty string for
     * anything else.
     */
    private String getPopTitleString(Object obj) {

        if (obj == null) {
            return "";
        }
        if (obj instanceof Song) {
            obj = (Song) obj;
            return ((Song) obj).getSongName();
        } else if (obj instanceof Artist) {
            obj = (Artist) obj;
            return ((Artist) obj).getArtistName();
        } else if (obj instanceof Album) {
            obj = (Album) obj;
            return ((Album) obj).getAlbumName();
        }
        return "";
    }

    /**
     * Turns a song, album or artist into queue items, each holding the song's server id, that
     * server's IP from DeviceManager and the song id. Songs whose server is not a known music
     * server are left out, so the list can be shorter than the songs or empty; other objects give
     * an empty list.
     */
    private ArrayList<SongQueueItem> getSongQueueItems(Object obj) {
        ArrayList<SongQueueItem> items = new ArrayList<SongQueueItem>();
        ArrayList<Song> ss;
        Device source;
        // A song gives at most one item.
        if (obj instanceof Song) {
            Song s = (Song) obj;
            source = DeviceManager.getDeviceByID(s.getSongSourceID(), DeviceType.MusicServer);
            if (source != null) {
                items.add(new SongQueueItem(s.getSongSourceID(), source.getDeviceIp(), 5001, s
                        .getSongID()));
            }
        }

        if (obj instanceof Album) {
            Album a = (Album) obj;
            ss = a.getSongs();
            for (int i = 0; i < ss.size(); i++) {
                Song s = ss.get(i);
                source = DeviceManager.getDeviceByID(s.getSongSourceID(), DeviceType.MusicServer);
                if (source != null) {
                    items.add(new SongQueueItem(s.getSongSourceID(), source.getDeviceIp(), 5001, s
                            .getSongID()));
                }
            }
        }

        // An artist's songs follow album order, then song order within each album.
        if (obj instanceof Artist) {
            Artist at = (Artist) obj;
            ArrayList<Album> as = at.getAllAlbums();
            for (int i = 0; i < as.size(); i++) {
                ArrayList<Song> ss1 = as.get(i).getSongs();
                for (int j = 0; j < ss1.size(); j++) {
                    Song s = ss1.get(j);
                    source = DeviceManager.getDeviceByID(s.getSongSourceID(), DeviceType.MusicServer);
                    if (source != null) {
                        items.add(new SongQueueItem(s.getSongSourceID(), source.getDeviceIp(), 5001, s
                                .getSongID()));
                    }
                }
            }
        }

        return items;

    }
}
