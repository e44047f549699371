/*
 * Shows the songs already downloaded to this device in one tab and the music file download jobs
 * still open in a second tab, and lets the user send a song to a player or a timer. A background
 * thread queries the song content provider and posts the rows to mUiHandler, which fills the list,
 * dismisses the spinner and then marks the row that is now playing. Tapping a row opens a dialog
 * that builds queue edit and play commands and posts them to the service handler; these steps
 * share curDevice, curSongQueue, curPlayingStatus, nowPlayingCmd and the one-shot
 * mShouldDispatchPlayCmd flag. mUiHandler is registered with the application and the service in
 * onResume, so service messages about players, groups and downloads reach it while the activity is
 * in front. onCreate must build the adapter before initView attaches it, and initView must run
 * before any loader result arrives.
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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.belvero.datas.SourceService;
import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.model.MediaScannerNotifier;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.datapersist.DatabaseTools;
import com.elsaDex.hbms.protocol.utils.MusicFileDownloadJob;
import com.elsaDex.hbms.protocol.utils.PlayingControlCmd;
import com.elsaDex.hbms.protocol.utils.PlayingMode;
import com.elsaDex.hbms.protocol.utils.PlayingMode.PlayingAction;
import com.elsaDex.hbms.protocol.utils.SongQueueEditCmd;
import com.elsaDex.hbms.protocol.utils.SongQueueEditCmd.QueueOperate;
import com.elsaDex.hbms.protocol.utils.SongQueueItem;
import com.elsaDex.hbms.protocol.utils.TimerMisc;
import com.elsaDex.hbms.ui.MusicLibraryMngActivity.QueueOperationMode;
import com.elsaDex.hbms.ui.adapter.FileDownloadCategory;
import com.elsaDex.hbms.ui.adapter.FileDownloadCategoryAdapter;
import com.elsaDex.hbms.ui.adapter.MyFavoriteAdapter;
import com.elsaDex.hbms.ui.adapter.MyFavoriteAdapter.OnFavItemsCountChanged;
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
import com.elsaDex.hbms.ui.view.RoundProgressBar;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Misc;
import com.elsaDex.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Acts as its own click listener for the back button, as the item listener for the
 * downloaded-songs list, and as the count callback that the adapter uses to keep the footer text
 * current.
 */
public class MyProgressMngActivity extends BaseActivity implements OnClickListener, OnItemClickListener, OnFavItemsCountChanged
{
    /**
     * Log tag passed to Misc in the handler and in doNowPlayingCmd's error path.
     */
    private final String TAG = "MyFavoriteMngActivity";
    
    private ListView mFavoriteListView;
    private ListView mFdListView;
    private View mFavoriteBtView;
    private View mFavoroteEditBtView;
    /**
     * Built in onCreate over mFavItems; setData, setAllItems and delItem later change what it
     * shows without touching mFavItems directly.
     */
    private MyFavoriteAdapter adapter;
    private FileDownloadCategoryAdapter fdadapter;
    /**
     * Songs loaded from the provider; grown by the MSG_FAVORITE_CHANGED case, shrunk by the edit
     * OK button, and searched with indexOf to find the row of the song now playing.
     */
    private ArrayList<MyMusicFavorite> mFavItems = new ArrayList<MyMusicFavorite>();
    
    /**
     * While true, tapping a row does not open the action dialog; both edit buttons reset it to
     * false.
     */
    private boolean isEditMode = false;
    private boolean songFileIsNotExist = false;
    
    /**
     * Footer row added to the downloaded list; its tv_counter text shows the song count or
     * "empty".
     */
    private View myFavoriteFooterView;
    
    private HbmsService mHbmsService;
    
    /**
     * Message code the loader thread uses to hand its result list to mUiHandler on the main
     * thread.
     */
    private final int MSG_FAVORITE_CHANGED = 1000;
    
    /**
     * Bottom panel that shows the playing status; it is hidden whenever no player is selected.
     */
    private PlayingCntView cntView;
    private View editView;
    /**
     * Play command built by doNowPlayingCmd or doRepalceQueueCmd; the handler sends it when
     * message 9 or 11 arrives and mShouldDispatchPlayCmd is set.
     */
    private PlayingControlCmd nowPlayingCmd;
    /**
     * Spinner shown while a loader thread runs; dismissed by the MSG_FAVORITE_CHANGED case.
     */
    private Dialog loadDataProgress;
    /**
     * Working copy of the selected player's or group's queue; refreshed before each queue command,
     * then extended with the new songs, and may be replaced by a truncated copy when a list
     * exceeds the device's maximum.
     */
    private ArrayList<SongQueueItem> curSongQueue = new ArrayList<SongQueueItem>();
    /**
     * Current loader thread; a new load drops the reference to the previous one so only the latest
     * is tracked.
     */
    private Thread dataLoadThread = null;
    
    /**
     * MAC used for the provider query; compared case-insensitively with the playing song's source
     * id to decide whether that song can be in this list.
     */
    private String mLocalMac;
    
    /**
     * Player the commands target; taken from DeviceManager in onResume, cleared when it vanished
     * or is locked by another controller, and replaced by the player chooser.
     */
    private Device curDevice;
    private Song mCurrentPlayingSong;
    /**
     * Timer-mode flags and index come from the launching intent; in timer mode a tap adds songs to
     * a timer instead of a player.
     */
    private boolean isTimerMusicMode = false;
    /**
     * Makes the list scroll to the playing song only the first time that song is found.
     */
    private boolean isFromInit = true;
    private boolean isTimerEditMode = false;
    /**
     * Defaults to -1 when the extra is missing, which fails the range check so timer edits are
     * skipped.
     */
    private int curTimerIndex = 0;
    /**
     * Position of the last tapped row; the delete button in the action dialog removes the adapter
     * item at this position.
     */
    private int clickPosition = -1;
    /**
     * Reset to false at the start of each add or play; when true, play sends nowPlayingCmd
     * directly instead of a queue edit.
     */
    private boolean isAlReadyAdded = false;
    /**
     * Set when adding makes the queue exactly one over the device's maximum; while set, the add
     * command is sent only after the user confirms.
     */
    private boolean overMode = false;
    private PlayingStatus curPlayingStatus;
    
    /**
     * Title for the timer dialog: a Song gives its song name, an Artist its artist name, an Album
     * its album name, and null or any other type gives an empty string.
     */
    private String getPopTitleString(final Object obj)
    {
        return obj == null ? "" : obj instanceof Song ? ((Song) obj).getSongName() : obj instanceof Artist ? ((Artist) obj).getArtistName() : obj instanceof Album ? ((Album) obj).getAlbumName() : "";
    }
    
    private LinearLayout mDownloadloadingProgressContainer;
    
    /**
     * Records this activity and its handler before super.onCreate, so both are already set when
     * the base class's onCreate runs, then chooses the orientation, inflates the layout and reads
     * the timer-mode extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        mActivity = this;
        mActivityHandler = mUiHandler;
        super.onCreate(savedInstanceState);
        if (HbmsApplication.orientationLock)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        
        // Must come before setContentView; Android rejects window features requested after content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        mHbmsApp = (HbmsApplication) getApplication();
        mHbmsService = DeviceManager.getHbmshService();
        mHbmsServiceHandler = HbmsApplication.getHbmsServiceHandler();
        setContentView(R.layout.music_library_mng_progress);
        Intent dataIntent = this.getIntent();
        isTimerMusicMode = dataIntent.getBooleanExtra("timer_music_mode", false);
        curTimerIndex = dataIntent.getIntExtra("timer_index", -1);
        isTimerEditMode = dataIntent.getBooleanExtra("timer_edit", false);
        
        // The adapter must exist before initView, which attaches it to the list and starts the
        // first load.
        adapter = new MyFavoriteAdapter(this, mFavItems, R.layout.music_library_mng_favorite_list_item, R.id.music_library_mng_favorite_list_item_tv_fav_name, R.id.music_library_mng_favorite_list_item_tv_misc_info,
                R.id.music_library_mng_favorite_list_item_imgvw_fav_type);
        // The adapter calls onItemsCountChanged so the footer follows deletions made through it.
        adapter.setOnFavItemCountChangedListner(this);
        
        // initView starts the loader, and initBotttomEditView then finds cntView; the loader's
        // result is handled later on the main thread, so both have run by then.
        initView();
        initBotttomEditView();
        // Only devices that are known music servers are sent the message, each as the message
        // object.
        ArrayList<Device> devices = DeviceManager.getAllMusicServerDevice(false);
        for (Device dev : devices)
        {
            // message 66 goes to the service once per music server device
            Message.obtain(mHbmsServiceHandler, 66, dev).sendToTarget();
        }
    }
    
    /**
     * Runs on the loader thread. It resolves the local MAC from DeviceManager or, failing that,
     * from the local IP; if both are empty it returns an empty list and posts nothing, so the UI
     * receives no update.
     */
    private ArrayList<MyMusicFavorite> getLocalCatchedFavorite()
    {
        final ArrayList<MyMusicFavorite> localSong = new ArrayList<MyMusicFavorite>();
        ContentResolver contResolve = getContentResolver();
        String localMac = DeviceManager.getLocalDevicemac();
        if (TextUtils.isEmpty(localMac))
        {
            localMac = Tools.getDeviceMacByIp(Tools.getLocalHostIp());
        }
        if (!TextUtils.isEmpty(localMac))
        {
            mLocalMac = localMac;
            // The MAC ends the URI path, and the selection downloadeds='1' keeps only rows marked
            // as downloaded.
            Uri query_uri = Uri.parse("content://com.duya.provider.Musicsource/table_song/" + localMac);
            Cursor cursor = contResolve.query(query_uri, null, "downloadeds='1'", null, null);
            // moveToFirst is false for an empty result, so no rows are read, but an empty list is
            // still posted below.
            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    String sourceId = cursor.getString(cursor.getColumnIndex("source_id"));
                    long songID = cursor.getLong(cursor.getColumnIndex("song_id"));
                    String songName = cursor.getString(cursor.getColumnIndex("song_name"));
                    String artistName = cursor.getString(cursor.getColumnIndex("song_artist"));
                    String albumName = cursor.getString(cursor.getColumnIndex("song_album_name"));
                    String ip = cursor.getString(cursor.getColumnIndex("ip"));
                    Song song = new Song(sourceId, songID, songName, artistName, albumName);
                    song.setIpString(ip);
                    int isFavoriteInt = cursor.getInt(cursor.getColumnIndex("is_fav"));
                    // Any non-zero column value counts as true; the thumbnail flag on the next
                    // lines follows the same rule.
                    boolean isFavorite = isFavoriteInt == 0 ? false : true;
                    int isSongAlbumReqInt = cursor.getInt(cursor.getColumnIndex("is_song_pic_req"));
                    boolean thumbnailRequested = isSongAlbumReqInt == 0 ? false : true;
                    song.setFavorite(isFavorite);
                    song.setSongThumbnaiRequest(thumbnailRequested);
                    
                    // Each row becomes a favorite of type Song, which is also the form the handler
                    // builds when it searches for the playing song.
                    localSong.add(new MyMusicFavorite(MyMusicFavoriteType.Song, song));
                    Log.v("download", " song isdwonload  = " + cursor.getString(cursor.getColumnIndex("downloadeds")));
                    
                } while (cursor.moveToNext());
            }
            // Closed whether or not any rows were read.
            if (cursor != null)
            {
                cursor.close();
            }
            
            // onDestroy sets mUiHandler to null, so a load that finishes after the activity ends
            // does not post its list.
            if (mUiHandler != null)
            {
                Message.obtain(mUiHandler, MSG_FAVORITE_CHANGED, localSong).sendToTarget();
            }
        }
        // initListViewData ignores this return value; the list reaches the UI only through the
        // posted message.
        return localSong;
        
    }
    
    /**
     * Starts a new background load, shows the spinner if it is not already showing, and forgets
     * any earlier loader thread. It is called when the view is built and each time the download
     * tab is selected.
     */
    private void initListViewData()
    {
        if (dataLoadThread != null)
        {
            dataLoadThread.interrupt();
            dataLoadThread = null;
        }
        
        // The spinner is shown only if it is not already up, so repeated tab selections do not
        // stack it.
        if (loadDataProgress != null && !loadDataProgress.isShowing())
        {
            loadDataProgress.show();
        }
        dataLoadThread = new Thread()
        {
            public void run()
            {
                getLocalCatchedFavorite();
            };
        };
       dataLoadThread.start();
    }
    
    /**
     * Keeps the last highlighted row view in the ListView's tag: that view is reset to the normal
     * background and the tapped view is marked selected and stored as the new tag.
     */
    private void prsistentListViewPressedState(final ListView parent, final View curView)
    {
        View oldView = (View) parent.getTag();
        if (oldView != null)
        {
            oldView.setBackgroundResource(R.drawable.source_list_item_normal);
        }
        parent.setTag(curView);
        curView.setBackgroundResource(R.drawable.source_list_item_selected);
        
    }
    
    /**
     * Loads the status and queue of the current target. A coordinator uses the group maps keyed by
     * DeviceManager.curGroupID, a player uses the per-device maps, and any other device leaves the
     * status unchanged and ends with an empty queue.
     */
    private void getCurrentPlayingStatusAndPlayingQueue()
    {
        ArrayList<SongQueueItem> tmpBk = null;
        if (curDevice == null)
        {
            return;
        }
        if (curDevice.isCoordinatorDevice())
        {
            curPlayingStatus = DeviceManager.curGroupPlayingStatusMap.get(DeviceManager.curGroupID);
            tmpBk = DeviceManager.mAllGroupSongQueue.get(DeviceManager.curGroupID);
        }
        else if (curDevice.isPlayerDevice())
        {
            curPlayingStatus = DeviceManager.curPlayingStatusMap.get(curDevice);
            tmpBk = DeviceManager.mAllSongQueue.get(curDevice);
        }
        
        // Cleared before the early return, so a missing or empty queue leaves curSongQueue empty
        // rather than stale.
        curSongQueue.clear();
        if (tmpBk == null || tmpBk.isEmpty())
        {
            return;
        }
        // Items are copied into this activity's own list, so later adds to curSongQueue do not
        // change the list held in DeviceManager.
        for (int i = 0; i < tmpBk.size(); i++)
        {
            SongQueueItem ssitem = tmpBk.get(i);
            curSongQueue.add(ssitem);
        }
        
    }
    
    /**
     * Runs on every return to the screen. It picks up the global current device and its status,
     * registers mUiHandler with the application and the service, drops a device that is no longer
     * usable, updates the title and panel, then reloads the queue and the download job tab.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        mHbmsService = DeviceManager.getHbmshService();
        curDevice = DeviceManager.curDevice;
        curPlayingStatus = DeviceManager.curPlayingStatusMap.get(curDevice);
        ((HbmsApplication) this.getApplication()).set_activity_handler(mUiHandler);
        if (this.mHbmsService != null)
        {
            this.mHbmsService.set_activity_handler(mUiHandler);
        }
        // A device missing from DeviceManager is dropped only while the container holds other
        // devices; when the container is empty, the old device is kept.
        if (curDevice != null && !DeviceManager.isDeviceExist(curDevice) && !DeviceManager.mDeviceContainer.isEmpty())
        {
            curDevice = null;
        }
        // A device locked by another controller is treated as if no player were selected.
        if (curDevice != null && curDevice.isLocked() && !curDevice.isLockedBySelf())
        {
            curDevice = null;
        }
        
        if (cntView != null)
        {
            cntView.updatePlayingStatus(curPlayingStatus, curDevice);
        }
        if (curDevice != null)
        {
            String devName = curDevice.getDeviceName();
            // An empty device name falls back to the device IP.
            this.mDeviceNameView.setText(devName.length() == 0 ? curDevice.getDeviceIp() : devName);
            cntView.setVisibility(View.VISIBLE);
        }
        else
        {
            this.mDeviceNameView.setText(R.string.no_selected_player_tip);
            cntView.setVisibility(View.GONE);
        }
        // In timer mode the title always reads as timer music, overriding the device name set
        // above.
        if (isTimerMusicMode)
        {
            this.mDeviceNameView.setText(R.string.timer_music);
        }
        getCurrentPlayingStatusAndPlayingQueue();
        initMusicFileDownloadJobData();
    }
    
    /**
     * Builds the spinner dialog, the two tabs and both lists. It ends by starting the first load,
     * so the adapter must already exist.
     */
    private void initView()
    {
        // Spinner with no title, a transparent background and a bare ProgressBar; touching outside
        // does not close it.
        loadDataProgress = new Dialog(this);
        loadDataProgress.getWindow().setGravity(Gravity.CENTER);
        loadDataProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadDataProgress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        loadDataProgress.setContentView(new ProgressBar(this));
        loadDataProgress.setCanceledOnTouchOutside(false);
        
        this.mFavoriteBtView = (View) this.findViewById(R.id.music_library_mng_favorite_title_imgvw_fav);
        this.mFavoriteBtView.setOnClickListener(this);
        
        this.mDeviceNameView = (TextView) this.findViewById(R.id.music_library_mng_favorite_title_tv_device_name);
        
        TabHost th = (TabHost) this.findViewById(android.R.id.tabhost);
        // A TabHost obtained through findViewById must have setup() called before tabs are added.
        th.setup();
        
        //添加downLoad TAB
        View downLoadIndicatror = getLayoutInflater().inflate(R.layout.tabwidget, null);
        final TextView downloadIndicatorTitle = (TextView) downLoadIndicatror.findViewById(R.id.tab_title);
        downloadIndicatorTitle.setText(R.string.downloaded);
        downloadIndicatorTitle.setTextColor(getResources().getColor(R.color.hbms_font_color));
        downLoadIndicatror.setBackgroundResource(R.drawable.tabwidget_download_selector);
        // Tab ids "download" and "upload" are the keys the change listener compares against.
        th.addTab(th.newTabSpec("download").setIndicator(downLoadIndicatror).setContent(R.id.music_library_mng_favorite_listvw_music_list));
        
        
        //添加ongoing TAB
        View upLoadIndicator = getLayoutInflater().inflate(R.layout.tabwidget, null);
        final TextView uploadIndicatorTitle = (TextView) upLoadIndicator.findViewById(R.id.tab_title);
        uploadIndicatorTitle.setText(R.string.ongoing);
        upLoadIndicator.setBackgroundResource(R.drawable.tabwidget_upload_selector);
        th.addTab(th.newTabSpec("upload").setIndicator(upLoadIndicator).setContent(R.id.music_mng_progress_uploading));
        
        // Switches which tab title uses the main font color; returning to the download tab also
        // reloads the downloaded list.
        th.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {
                if(tabId.equals("download")){
                    uploadIndicatorTitle.setTextColor(getResources().getColor(R.color.hbms_second_font_color));
                    downloadIndicatorTitle.setTextColor(getResources().getColor(R.color.hbms_font_color));
                    initListViewData();
                }else if(tabId.equals("upload")){
                    uploadIndicatorTitle.setTextColor(getResources().getColor(R.color.hbms_font_color));
                    downloadIndicatorTitle.setTextColor(getResources().getColor(R.color.hbms_second_font_color));
                }
            }});
        
        // In demo mode the progress ring is fixed at 50 and the icon swaps between going and
        // waiting on each tap, with the tag "g" or "p" recording which icon is shown.
        if (HbmsApplication.demo)
        {
            ((RoundProgressBar) this.findViewById(R.id.progress_downloading_status)).setProgress(50);
            final ImageView proCnt = (ImageView) this.findViewById(R.id.progress_downloading_status_cnt);
            proCnt.setTag("g");
            proCnt.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if ("g".equals(v.getTag()))
                    {
                        proCnt.setImageResource(R.drawable.icon_waiting);
                        proCnt.setTag("p");
                    }
                    else
                    {
                        proCnt.setImageResource(R.drawable.icon_going);
                        proCnt.setTag("g");
                    }
                }
            });
        }
        // The footer is added as not selectable and before setAdapter, which older Android
        // versions require for footers.
        myFavoriteFooterView = LayoutInflater.from(this).inflate(R.layout.list_footer, null);
        
        mFavoriteListView = (ListView) this.findViewById(R.id.music_library_mng_favorite_listvw_music_list);
        mFavoriteListView.addFooterView(myFavoriteFooterView, null, false);
        mFavoriteListView.setAdapter(adapter);
        mFavoriteListView.setOnItemClickListener(this);
        
        this.mFdListView = (ListView) findViewById(R.id.music_mng_progress_uploading);
         // Starts with no data; initMusicFileDownloadJobData fills it from onResume and from
         // messages 67 and 68.
         fdadapter = new FileDownloadCategoryAdapter(this,null);
        this.mFdListView.setAdapter(fdadapter);
        initListViewData();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
    }
    
    /**
     * Stops tracking the loader and clears mUiHandler so a load still running does not post its
     * result.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (dataLoadThread != null)
        {
            dataLoadThread.interrupt();
            dataLoadThread = null;
        }
        mUiHandler = null;
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
    }
    
    /**
     * Only the title button is handled; it closes the screen.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.music_library_mng_favorite_title_imgvw_fav:
            {
                finish();
            }
                break;
        }
    }
    
    /**
     * Wires the bottom edit bar. The edit button stays hidden, Cancel restores the adapter from
     * mFavItems, and OK removes each item deleted in the adapter from the provider, the cache
     * folder and MediaStore.
     */
    private void initBotttomEditView()
    {
        cntView = (PlayingCntView) this.findViewById(R.id.music_source_mng_bottom_pan);
        editView = (View) this.findViewById(R.id.music_library_mng_favorite_bottom_edit_cnt);
        mFavoroteEditBtView = (View) this.findViewById(R.id.music_library_mng_favorite_title_imgvw_edit);
        mFavoroteEditBtView.setVisibility(View.GONE);
        
        View cancelBtView = (View) this.findViewById(R.id.music_library_mng_favorite_edit_bottom_bt_cancel);
        cancelBtView.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                isEditMode = false;
                // Cancel gives the adapter a shallow copy of mFavItems, so items removed while
                // editing come back and later adapter edits do not change mFavItems.
                adapter.setAllItems((ArrayList<MyMusicFavorite>) mFavItems.clone());
                adapter.setEditMode(false);
                adapter.notifyDataSetChanged();
                mFavoroteEditBtView.setBackgroundResource(R.drawable.edit_bt_bg_normal);
                if (curDevice != null)
                {
                    cntView.setVisibility(View.VISIBLE);
                }
                editView.setVisibility(View.GONE);
                // For 3 songs the footer reads "... 3  songs ...", and for none it reads "...
                // empty ...".
                updateCounterUI(myFavoriteFooterView, "... " + (mFavItems.size() == 0 ? "empty ..." : (mFavItems.size() + "  songs ...")));
            }
        });
        View okBtView = (View) this.findViewById(R.id.music_library_mng_favorite_edit_bottom_bt_ok);
        okBtView.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                isEditMode = false;
                adapter.setEditMode(false);
                mFavoroteEditBtView.setBackgroundResource(R.drawable.edit_bt_bg_normal);
                if (curDevice != null)
                {
                    cntView.setVisibility(View.VISIBLE);
                }
                editView.setVisibility(View.GONE);
                
                // The count comes from the adapter's items after the edit, not from mFavItems,
                // which is trimmed below.
                updateCounterUI(myFavoriteFooterView, "... " + (adapter.getAllItems().size() == 0 ? "empty ..." : (adapter.getAllItems().size() + " songs")));
                // Items removed in edit mode; each one is deleted from the provider by source id
                // and song id, and then removed from mFavItems.
                ArrayList<MyMusicFavorite> myFavors = adapter.getAlreadyDeledItems();
                ContentResolver conResolve = getContentResolver();
                ContentValues conValues = new ContentValues();
                conValues.put("is_fav", false);
                for (MyMusicFavorite myfav : myFavors)
                {
                    com.elsaDex.hbms.ui.utils.Song favSong = myfav.getSong();
                    Uri uri_del = Uri.parse("content://com.duya.provider.Musicsource/table_song/" + favSong.getSongSourceID() + "/" + favSong.getSongID());
                    conResolve.delete(uri_del, null, null);
                    File sFile = new File(Environment.getExternalStorageDirectory() + "/hbms/cache/");
                    ContentResolver conResolver = getContentResolver();
                    // A cache file is removed when its name contains the song name, so a song
                    // named "Rain" matches both "Rain.mp3" and "Rainbow.mp3"; each match is also
                    // removed from MediaStore by its path.
                    for (File ssFile : sFile.listFiles())
                    {
                        if (ssFile.getName().contains(favSong.getSongName()))
                        {
                            ssFile.delete();
                            conResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[] { ssFile.getAbsolutePath() });
                        }
                    }
                    mFavItems.remove(myfav);
                }
                adapter.notifyDataSetChanged();
                
            }
        });
    }
    
    /**
     * Sets the counter text inside the given row and asks for a new layout so the row is measured
     * with the new text; a null view is ignored.
     */
    private void updateCounterUI(View view, String text)
    {
        if (view != null)
        {
            TextView textView = (TextView) view.findViewById(R.id.tv_counter);
            textView.setText(text);
            view.requestLayout();
        }
    }
    
    private HbmsApplication mHbmsApp;
    private TextView mDeviceNameView;
    private Handler mHbmsServiceHandler;
    
    /**
     * Only the downloaded list is handled. Timer mode opens the timer dialog, otherwise the action
     * dialog opens unless edit mode is on; the row highlight and clickPosition are updated in
     * every case.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        switch (parent.getId())
        {
            case R.id.music_library_mng_favorite_listvw_music_list:
            {
                // The list's own adapter wraps MyFavoriteAdapter because of the footer; the footer
                // is not selectable, so the position here is always a song row.
                MyMusicFavorite myFavor = (MyMusicFavorite) ((Adapter)parent.getAdapter()).getItem(position);
                if(isTimerMusicMode){
                    initTimerModeDlg(myFavor.getSong());
                }else{
                if(!isEditMode){
                    initPopDlg(myFavor.getSong());
                    }
                }
                prsistentListViewPressedState((ListView) parent, view);
                adapter.setCurrentSelectedIndex(position);
                clickPosition = position;
            }
                break;
        }
    }
    
    /**
     * Created while the activity is constructed on the main thread, so every case below runs on
     * the main looper and may touch views.
     */
    private Handler mUiHandler = new Handler(){
        public void handleMessage(Message msg)
        {
            PlayingStatus status;
            Device player;
            
            switch (msg.what)
            {
                // Both codes act only while mShouldDispatchPlayCmd is set, then clear it, so each
                // Play Now or Replace tap sends at most one pending command.
                case 9:
                case 11:
                {
                    // 14 pushes the pending play command, 8 asks the player for its state
                    if (mShouldDispatchPlayCmd)
                    {
                        if (nowPlayingCmd != null)
                        {
                            Message.obtain(mHbmsServiceHandler, 14, nowPlayingCmd).sendToTarget();
                        }
                        else
                        {
                            Misc.d(MyProgressMngActivity.this.TAG, "Now playing cmd is null.");
                        }
                    }
                    if (mHbmsServiceHandler != null && mShouldDispatchPlayCmd && curDevice != null)
                    {
                        Message.obtain(mHbmsServiceHandler, 8, DeviceType.Player.ordinal(), 0, curDevice).sendToTarget();
                    }
                    mShouldDispatchPlayCmd = false;
                }
                    break;
                
                // Refreshes the panel with the stored status of the device carried by the message.
                case 55:
                    player = (Device) msg.obj;
                    status = DeviceManager.curPlayingStatusMap.get(player);
                    cntView.updatePlayingStatus(status, (Device) player);
                    break;
                
                // The object may be a Device, which is ignored unless it equals curDevice; an
                // Integer, which is a group id; or null, which leaves gpID at -1 so the group map
                // is looked up with -1.
                case 13:
                case 15:
                {
                    player = null;
                    int gpID = -1;
                    boolean isPlayer = false;
                    if (msg.obj != null)
                    {
                        if (msg.obj instanceof Device)
                        {
                            player = (Device) msg.obj;
                            isPlayer = true;
                            if (!player.equals(curDevice))
                            {
                                break;
                            }
                        }
                        if (msg.obj instanceof Integer)
                        {
                            gpID = (Integer) msg.obj;
                            isPlayer = false;
                        }
                    }
                    if (isPlayer)
                    {
                        status = DeviceManager.curPlayingStatusMap.get(player);
                    }
                    else
                    {
                        status = DeviceManager.curGroupPlayingStatusMap.get(gpID);
                    }
                    // ignore remote updates shortly after a local change
                    if (status != null && status.isActiveUpdate)
                    {
                        // For example, if the local change was stamped 3000 ms ago, 3000 < 5000 so
                        // this update is dropped; after 5000 ms the flag is cleared and updates
                        // are applied again.
                        if (System.currentTimeMillis() - status.activeUpdateTimeTick < 5000)
                        {
                            break;
                        }
                        else
                        {
                            status.isActiveUpdate = false;
                        }
                    }
                    
                    if (cntView != null)
                    {
                        cntView.updatePlayingStatus(status, curDevice);
                    }
                    
                    if (status != null)
                    {
                        // The row is marked only when the playing song changes and comes from this
                        // device's MAC; indexOf relies on MyMusicFavorite equality with a
                        // Song-type wrapper of that song.
                        Song curPlayingSong = status.curPlayingSong;
                        if (curPlayingSong != null && !curPlayingSong.equals(mCurrentPlayingSong))
                        {
                            if (curPlayingSong.getSongSourceID().equalsIgnoreCase(mLocalMac))
                            {
                                int index = mFavItems.indexOf(new MyMusicFavorite(MyMusicFavoriteType.Song, curPlayingSong));
                                if (index > -1)
                                {
                                    adapter.setCurrentSelectedIndex(index);
                                    adapter.setCurrentPlayingIndex(index);
                                    adapter.notifyDataSetChanged();
                                    if (isFromInit)
                                    {
                                        mFavoriteListView.smoothScrollToPosition(index);
                                        isFromInit = false;
                                    }
                                }
                            }
                            // Recorded even when the song is not local, so the same song is not
                            // looked up again on the next update.
                            mCurrentPlayingSong = curPlayingSong;
                        }
                        
                    }
                }
                    break;
                
                // Takes the loader's list, adds it to mFavItems and gives it to the adapter. It
                // then posts 15 with curDevice so the playing song can be marked against the new
                // rows; with no device the object is null and the group lookup with -1 runs.
                case MSG_FAVORITE_CHANGED: {

                    if (msg.obj != null)
                    {
                        ArrayList<MyMusicFavorite> favs = (ArrayList<MyMusicFavorite>) msg.obj;
                        
                        if (!mFavItems.contains(favs))
                        {
                            mFavItems.addAll(favs);
                        }
                        adapter.setData(favs);

                        Message.obtain(mUiHandler, 15, curDevice).sendToTarget();
                    }
                    
                    // The spinner is dismissed even when the message carries no list.
                    mFavoriteListView.requestLayout();
                    if (loadDataProgress != null && loadDataProgress.isShowing())
                    {
                        loadDataProgress.dismiss();
                    }
                    adapter.notifyDataSetChanged();
                    // The empty check uses mFavItems, but the number shown is the adapter's count.
                    updateCounterUI(myFavoriteFooterView, "... " +
                            (mFavItems.size() == 0 ? "empty ..." : (adapter.getCount() + "  songs ...")));
                }
                    break;
                // Runs when the message names the current device, or when the current device is no
                // longer known; with no device selected nothing happens. The "$" in the tip is
                // replaced by the device name, and a result of 0 from the dialog returns to
                // MainActivity.
                case 57:
                {
                    final Object player1 = msg.obj;
                    Device curDevice1 = MyProgressMngActivity.this.curDevice;
                    if (curDevice1 != null && curDevice1.equals(player1) || (curDevice1 != null && !DeviceManager.isDeviceExist(curDevice1)))
                    {
                        String tip = getString(R.string.player_offline_tip).replace("$", MyProgressMngActivity.this.curDevice.getDeviceName());
                        if (new MessageBox(MyProgressMngActivity.this, 1).showYesDialog(tip, R.drawable.notice) == 0)
                        {
                            Intent intent = new Intent(MyProgressMngActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
                    break;
                // Returns unless the message names the current device and that device is not
                // locked by this controller; otherwise execution falls through to 1300 and the
                // screen is closed.
                case 64:
                {
                    final Object player1 = msg.obj;
                    if (player1 == null || curDevice == null || !curDevice.equals(player1) || curDevice.isLockedBySelf())
                    {
                        return;
                    }
                }
                // Brings MainActivity to the front and finishes this screen.
                case 1300:
                {
                    Intent intent = new Intent(MyProgressMngActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(intent);
                    finish();
                }
                    break;
                // Both codes rebuild the download job tab from the current device jobs.
                case 67:
                case 68:
                    {
                        initMusicFileDownloadJobData();
                    }
                    break;
                
                // Logs the string carried by the message, or null when there is none.
                case 10000:
                {
                    String debug_msg = null;
                    if (msg.obj != null)
                    {
                        debug_msg = (String) msg.obj;
                    }
                    Misc.i(MyProgressMngActivity.this.TAG, debug_msg);
                    break;
                }
            }
            
        }

    };
    
    /**
     * Lists the known players; on OK the chosen device becomes both this screen's and
     * DeviceManager's current device, and the chosen operation runs with the song from the action
     * dialog. A selection that is not a Device is only logged, and with no players a toast is
     * shown instead.
     */
    private void showChoiceSinglePlayerDialog(final Object queue, final QueueOperationMode opMode)
    {
        final ArrayList<Device> players = DeviceManager.getAllPlayerDevice(false);
        if (players != null && !players.isEmpty())
        {
            final SingleChoicePlayerDialog sigDialog = new SingleChoicePlayerDialog(this, players);
            sigDialog.show();
            sigDialog.setOnOKButtonListener(new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Object obj = sigDialog.getSelectedItem();
                    if (obj != null)
                    {
                        if (obj instanceof Device)
                        {
                            curDevice = (Device) obj;
                            DeviceManager.curDevice = curDevice;
                            switch (opMode)
                            {
                                case NowPlaying:
                                {
                                    doNowPlayingCmd(queue);
                                }
                                    break;
                                case AddToQueue:
                                {
                                    doAddToPlayLists(queue);
                                }
                                    break;
                                case ReplaceQueue:
                                {
                                    doRepalceQueueCmd(queue);
                                }
                                    break;
                                default:
                                {
                                    
                                }
                            }
                            // The panel is shown because a player is now selected.
                            cntView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (obj != null)
                    {
                        Misc.d("singlechoice", obj.toString());
                    }
                }
            });
            
        }
        else
        {
            UiTools.ShowToast(this, "No players!");
        }
    }
    
    /**
     * Appends songs to the target's queue. A single song is added at the end of the current queue;
     * several songs clear the working queue and send a totalreplace. For the local host device the
     * songs are appended to DeviceManager's stored queue and no command is built.
     */
    private void doAddToPlayLists(final Object obj)
    {
        if (obj != null)
        {
            getCurrentPlayingStatusAndPlayingQueue();
            ArrayList<SongQueueItem> ss = getSongQueueItems(obj);
            boolean multiMode = false;
            // Only Album or Artist objects can give more than one item; a Song always gives
            // exactly one.
            if (ss.size() > 1)
            {
                multiMode = true;
            }
            isAlReadyAdded = false;
            overMode = false;
            SongQueueEditCmd cmd = new SongQueueEditCmd(curDevice, (short) 0, QueueOperate.add, curDevice.getCurrentPlayerQueueVersion());
            if (multiMode && curSongQueue != null)
            {
                curSongQueue.clear();
                cmd.setOpMode(QueueOperate.totalreplace);
            }
            // With a queue of 4 and one new song the insert index is 4; in multi mode the queue
            // was just cleared, so it is 0.
            cmd.setIndexToAddSong(curSongQueue.size());
            if (curDevice != null && curDevice.getDeviceIp().equals(Tools.getLocalHostIp()))
            {
                ArrayList<SongQueueItem> sss = DeviceManager.mAllSongQueue.get(curDevice);
                if (sss == null)
                {
                    sss = new ArrayList<SongQueueItem>();
                    sss.addAll(ss);
                    DeviceManager.mAllSongQueue.put(curDevice, sss);
                }
                else
                {
                    sss.addAll(ss);
                }
            }
            else
            {
                // A coordinator target needs the group id on the command.
                if (curDevice != null && curDevice.isCoordinatorDevice())
                {
                    cmd.setGpId(DeviceManager.curGroupID);
                }
                
                // An unsupported format aborts a single-song add with a toast, while in multi mode
                // it is simply left out; supported songs are appended to curSongQueue.
                for (SongQueueItem sitem : ss)
                {
                    if (!Tools.isSupportedMusicFormat(curDevice, sitem.getSongId()))
                    {
                        if (!multiMode)
                        {
                            UiTools.ShowToast(this, R.string.not_support_format);
                            return;
                        }
                    }
                    else
                    {
                        curSongQueue.add(sitem);
                    }
                }
                
                if (multiMode)
                {
                    // With a maximum of 100 and 130 songs, the first 100 are copied into a new
                    // list that becomes curSongQueue and the command's queue.
                    if (curSongQueue.size() <= curDevice.getSongQueueMaxCount())
                    {
                        cmd.setSongQueue(curSongQueue);
                    }
                    else
                    {
                        final List<SongQueueItem> s = curSongQueue.subList(0, curDevice.getSongQueueMaxCount());
                        cmd.setSongQueue(curSongQueue = new ArrayList<SongQueueItem>(s));
                    }
                }
                else
                {
                    // A single add sends just the new song, while curSongQueue keeps tracking the
                    // whole queue.
                    cmd.setSongQueue(ss);
                }
                
                // Exactly one over the maximum, for example 101 with a maximum of 100, means a
                // single song was added to a full queue. Confirmation is asked only when the
                // playing song is at index 0; if no song is playing, overMode stays true and
                // nothing is sent.
                if (curPlayingStatus != null && curSongQueue.size() == curDevice.getSongQueueMaxCount() + 1)
                {
                    overMode = true;
                    Song s = curPlayingStatus.curPlayingSong;
                    if (s != null)
                    {
                        // The playing song is matched through SongQueueItem equality using an
                        // empty IP and the same constant 5001 that getSongQueueItems uses.
                        int index = curSongQueue.indexOf(new SongQueueItem(s.getSongSourceID(), "", 5001, s.getSongID()));
                        if (index == 0)
                        {
                            AlertDialog dlg = new AlertDialog.Builder(this).setMessage("The Song current playing will be stopped.\rAre you sure ?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                                    {
                                        
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // Yes sends the pending add and marks the status idle;
                                            // No does nothing, so the add is dropped.
                                            if (!isAlReadyAdded)
                                            {
                                                Message.obtain(mHbmsServiceHandler, 10, cmd).sendToTarget();
                                            }
                                            if (curPlayingStatus != null)
                                            {
                                                curPlayingStatus.curPlayingStatus = PlayingStatus.Status.idle;
                                            }
                                        }
                                    }).setNegativeButton("No", new DialogInterface.OnClickListener()
                                    {
                                        
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            
                                        }
                                    }).create();
                            dlg.setCanceledOnTouchOutside(false);
                            dlg.show();
                        }
                        else
                        {
                            overMode = false;
                        }
                        
                    }
                }
                else
                {
                    overMode = false;
                }
                // Skipped while an over-limit confirmation is pending, because that dialog's Yes
                // button sends the command itself.
                if (!isAlReadyAdded && !overMode)
                {
                    // 10 sends the queue edit command to the service
                    Message.obtain(mHbmsServiceHandler, 10, cmd).sendToTarget();
                }
            }
        }
    }
    
    /**
     * Adds songs and starts playback at the first new one. For the local host device the songs are
     * only appended to DeviceManager's stored queue; otherwise a queue edit carrying a play flag
     * is sent and the status is updated locally before the player confirms.
     */
    private void doNowPlayingCmd(final Object obj)
    {
        if (obj != null)
        {
            getCurrentPlayingStatusAndPlayingQueue();
            ArrayList<SongQueueItem> ss = getSongQueueItems(obj);
            boolean multiMode = false;
            if (ss.size() > 1)
            {
                multiMode = true;
            }
            
            if (curDevice != null && curDevice.getDeviceIp().equals(Tools.getLocalHostIp()))
            {
                ArrayList<SongQueueItem> sss = DeviceManager.mAllSongQueue.get(curDevice);
                if (sss == null)
                {
                    sss = new ArrayList<SongQueueItem>();
                    sss.addAll(ss);
                    DeviceManager.mAllSongQueue.put(curDevice, sss);
                }
                else
                {
                    sss.addAll(ss);
                }
            }
            else
            {
                try
                {
                    SongQueueEditCmd cmd = new SongQueueEditCmd(curDevice, (short) 0, QueueOperate.add, curDevice.getCurrentPlayerQueueVersion());
                    if (multiMode && curSongQueue != null)
                    {
                        curSongQueue.clear();
                        cmd.setOpMode(QueueOperate.totalreplace);
                    }
                    // The insert index is the queue size before the new songs are added, or 0
                    // after a multi-song clear.
                    cmd.setIndexToAddSong(curSongQueue.size());
                    isAlReadyAdded = false;
                    overMode = false;
                    int index = 0;
                    if (curDevice != null && curDevice.isCoordinatorDevice())
                    {
                        cmd.setGpId(DeviceManager.curGroupID);
                    }
                    if (curSongQueue != null)
                    {
                        
                        for (SongQueueItem s : ss)
                        {
                            if (!Tools.isSupportedMusicFormat(curDevice, s.getSongId()))
                            {
                                if (!multiMode)
                                {
                                    UiTools.ShowToast(this, R.string.not_support_format);
                                    return;
                                }
                            }
                            else
                            {
                                curSongQueue.add(s);
                            }
                        }
                        
                        if (multiMode)
                        {
                            if (curSongQueue.size() <= curDevice.getSongQueueMaxCount())
                            {
                                cmd.setSongQueue(curSongQueue);
                            }
                            else
                            {
                                final List<SongQueueItem> s = curSongQueue.subList(0, curDevice.getSongQueueMaxCount());
                                cmd.setSongQueue(curSongQueue = new ArrayList<SongQueueItem>(s));
                            }
                        }
                        else
                        {
                            cmd.setSongQueue(ss);
                        }
                        
                        // The play index is that of the first new song: with 5 queued and one
                        // added the size is 6, so the index is 6 - 1 = 5 (position 6). Three songs
                        // in multi mode give index 0, and a single song that makes the queue
                        // exceed the maximum plays the last entry.
                        if (curSongQueue.size() <= curDevice.getSongQueueMaxCount())
                        {
                            if (isAlReadyAdded)
                            {
                                // Used only when the song is already in the queue; its existing
                                // position is the one to play.
                                index = curSongQueue.indexOf(ss.get(0));
                            }
                            else
                            {
                                index = curSongQueue.size() - ss.size();
                            }
                        }
                        else
                        {
                            index = curSongQueue.size() - 1;
                        }
                    }
                    else
                    {
                        cmd.setSongQueue(ss);
                        curSongQueue = ss;
                    }
                    
                    // The 1-based position travels with the queue edit, so the player can start
                    // the song as it applies the change.
                    if (!isAlReadyAdded && !overMode)
                    {
                        cmd.setPlayThisCmdQueue(true, index + 1);
                        mShouldDispatchPlayCmd = false;
                        Message.obtain(mHbmsServiceHandler, 10, cmd).sendToTarget();
                    }
                    
                    // Builds a play-this-position command and updates the shared status at once.
                    // isActiveUpdate makes the handler ignore remote status for 5000 ms so the
                    // panel does not flip back before the player catches up.
                    if (index >= 0)
                    {
                        PlayingMode playingMode = new PlayingMode(PlayingAction.PlaySomeone);
                        playingMode.setSongIndex(index + 1);
                        if (curPlayingStatus != null)
                        {
                            // The song is rebuilt from the database using the queue item's DMS id
                            // and song id.
                            curPlayingStatus.curPlayingSong = DatabaseTools.getSongFromDataBase(mHbmsApp, curSongQueue.get(index).getDmsID(), curSongQueue.get(index).getSongId());
                            Misc.d("test", "index=" + index + "cur playing  = " + curPlayingStatus.curPlayingSong.toString());
                            curPlayingStatus.curPlayingStatus = PlayingStatus.Status.playing;
                            curPlayingStatus.curPlayingIndex = index + 1;
                            curPlayingStatus.curProgress = 0;
                            curPlayingStatus.isActiveUpdate = true;
                            cntView.updatePlayingStatus(curPlayingStatus, curDevice);
                            
                        }
                        
                        // Stored so the 9/11 handler can resend it later; it is sent at once only
                        // when the song was already in the queue.
                        nowPlayingCmd = new PlayingControlCmd(curDevice, playingMode);
                        if (curDevice != null && curDevice.isCoordinatorDevice())
                        {
                            nowPlayingCmd.setGroupID(DeviceManager.curGroupID);
                        }
                        if (isAlReadyAdded)
                        {
                            Message.obtain(mHbmsServiceHandler, 14, nowPlayingCmd).sendToTarget();
                            mShouldDispatchPlayCmd = false;
                        }
                        else
                        {
                            mShouldDispatchPlayCmd = false;
                        }
                    }
                }
                catch (Exception e)
                {
                    Misc.e("addplay", e.toString(), e);
                }
            }
        }
    }
    
    /**
     * Replaces the target's whole queue with the given songs and plays from position 1.
     * Unsupported songs are left out of a multi-song replace, while a single unsupported song
     * aborts with a toast. The play command stored here is sent by the 9/11 handler after the
     * caller sets mShouldDispatchPlayCmd.
     */
    private void doRepalceQueueCmd(final Object obj)
    {
        if (obj != null)
        {
            getCurrentPlayingStatusAndPlayingQueue();
            ArrayList<SongQueueItem> ss = getSongQueueItems(obj);
            boolean isMulmMode = false;
            if (ss.size() > 1)
            {
                isMulmMode = true;
            }
            SongQueueEditCmd cmd = new SongQueueEditCmd(curDevice, (short) 0, QueueOperate.totalreplace, curDevice.getCurrentPlayerQueueVersion());
            if (curDevice != null && curDevice.isCoordinatorDevice())
            {
                cmd.setGpId(DeviceManager.curGroupID);
            }
            if (curSongQueue == null)
            {
                curSongQueue = new ArrayList<SongQueueItem>();
            }
            // Removing the list's own contents from itself empties it in place.
            curSongQueue.removeAll(curSongQueue);
            ArrayList<SongQueueItem> notSupportFormatSong = new ArrayList<SongQueueItem>();
            if (isMulmMode)
            {
                for (SongQueueItem s : ss)
                {
                    if (!Tools.isSupportedMusicFormat(curDevice, s.getSongId()))
                    {
                        notSupportFormatSong.add(s);
                    }
                }
                ss.removeAll(notSupportFormatSong);
            }
            else
            {
                if (!Tools.isSupportedMusicFormat(curDevice, ss.get(0).getSongId()))
                {
                    UiTools.ShowToast(this, R.string.not_support_format);
                    return;
                }
            }
            curSongQueue.addAll(ss);
            cmd.setSongQueue(curSongQueue);
            // Playback starts at the first entry, position 1, of the new queue.
            cmd.setPlayThisCmdQueue(true, 1);
            mShouldDispatchPlayCmd = false;
            Message.obtain(mHbmsServiceHandler, 10, cmd).sendToTarget();
            
            final PlayingMode playMode = new PlayingMode(PlayingAction.PlaySomeone);
            playMode.setSongIndex(1);
            
            nowPlayingCmd = new PlayingControlCmd(curDevice, playMode);
        }
        
    }
    
    /**
     * One-shot flag: the Play Now and Replace buttons set it after their command method returns,
     * and the 9/11 handler sends nowPlayingCmd and clears it. The Add button clears it.
     */
    private boolean mShouldDispatchPlayCmd;
    
    /**
     * Two-button dialog for timer mode. The first button appends the songs, and the second
     * replaces the list with them. In timer edit mode the target is the timer at curTimerIndex, if
     * that index is in range; otherwise it is DeviceManager's current timer music list.
     */
    private void initTimerModeDlg(final Object obj)
    {
        if (obj != null)
        {
            View dlgView = getLayoutInflater().inflate(R.layout.two_bt_pop_dlg, null);
            final Dialog dlg = new Dialog(this);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams para = new WindowManager.LayoutParams();
            dlg.addContentView(dlgView, para);
            Button quit_bt = (Button) dlg.findViewById(R.id.bt_return);
            quit_bt.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dlg.dismiss();
                }
            });
            TextView titleView = (TextView) dlg.findViewById(R.id.two_bt_pop_dlg_title);
            titleView.setText(getPopTitleString(obj));
            final Button first_bt = (Button) dlg.findViewById(R.id.two_bt_pop_dlg_first_bt);
            first_bt.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ArrayList<SongQueueItem> ss = getSongQueueItems(obj);
                    if (isTimerEditMode)
                    {
                        if (curTimerIndex >= 0 && curTimerIndex < DeviceManager.mAllHbmsTimer.size())
                        {
                            final HbmsTimer curTimerMisc = DeviceManager.mAllHbmsTimer.get(curTimerIndex);
                            for (SongQueueItem s : ss)
                            {
                                // Songs are appended to the edited timer without a duplicate
                                // check.
                                curTimerMisc.AddSongQueueItem(s);
                            }
                        }
                    }
                    else
                    {
                        for (SongQueueItem s : ss)
                        {
                            // The shared timer list skips songs already present, so tapping the
                            // same song twice adds it once.
                            if (!DeviceManager.curTimerMusicList.contains(s))
                            {
                                DeviceManager.curTimerMusicList.add(s);
                            }
                        }
                    }
                    dlg.dismiss();
                }
            });
            final Button second_bt = (Button) dlg.findViewById(R.id.two_bt_pop_dlg_second_bt);
            second_bt.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ArrayList<SongQueueItem> ss = getSongQueueItems(obj);
                    if (isTimerEditMode)
                    {
                        if (curTimerIndex >= 0 && curTimerIndex < DeviceManager.mAllHbmsTimer.size())
                        {
                            final HbmsTimer curTimerMisc = DeviceManager.mAllHbmsTimer.get(curTimerIndex);
                            // Replacing first empties the queue of every TimerMisc entry of the
                            // timer, then adds the songs.
                            for (TimerMisc tm : curTimerMisc.getAllTimerMiscInfo()) tm.emptyTimerQueueItem();
                            for (SongQueueItem s : ss)
                            {
                                curTimerMisc.AddSongQueueItem(s);
                            }
                        }
                        
                    }
                    else
                    {
                        DeviceManager.curTimerMusicList.clear();
                        for (SongQueueItem s : ss)
                        {
                            if (!DeviceManager.curTimerMusicList.contains(s))
                            {
                                DeviceManager.curTimerMusicList.add(s);
                            }
                        }
                    }
                    dlg.dismiss();
                }
            });
            dlg.show();
            
        }
    };
    
    /**
     * Action dialog for one downloaded song, opened only when no player is selected or the first
     * byte of the player's task mode buffer is 0. Without a player, each queue action goes through
     * the player chooser first.
     */
    private void initPopDlg(final Song obj)
    {
        if(curDevice	==	null	||	curDevice.getCurTaskModeBuffer()[0]	==	0)
        	{
            final Dialog dlg = new Dialog(this);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            View dlgView = LayoutInflater.from(this).inflate(R.layout.music_source_pop_dlg, null);
            WindowManager.LayoutParams para = new WindowManager.LayoutParams();
            dlg.addContentView(dlgView, para);
            
            TextView sTitleView = (TextView) dlgView.findViewById(R.id.cur_selected_song_name);
            sTitleView.setText(obj.getSongName());
            View quit = dlg.findViewById(R.id.bt_return);
            quit.setOnClickListener(new OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    dlg.cancel();
                }
            });
            
            View btPlay = dlg.findViewById(R.id.bt_playing_now);
            btPlay.setOnClickListener(new OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    if (curDevice == null)
                    {
                        showChoiceSinglePlayerDialog(obj, QueueOperationMode.NowPlaying);
                    }
                    else
                    {
                        doNowPlayingCmd(obj);
                    }
                    // Set after the call returns because doNowPlayingCmd clears it, so the next 9
                    // or 11 message resends nowPlayingCmd.
                    mShouldDispatchPlayCmd = true;
                    dlg.cancel();
                }
            });
            View addToPlayList = dlg.findViewById(R.id.bt_add_to_playlist);
            addToPlayList.setOnClickListener(new OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    
                    if (curDevice == null)
                    {
                        showChoiceSinglePlayerDialog(obj, QueueOperationMode.AddToQueue);
                    }
                    else
                    {
                        doAddToPlayLists(obj);
                    }
                    // Adding does not start playback, so no play command should follow.
                    mShouldDispatchPlayCmd = false;
                    dlg.cancel();
                }
            });
            View replacePlayList = dlg.findViewById(R.id.bt_repalce_cur_playlist);
            replacePlayList.setOnClickListener(new OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    
                    if (curDevice == null)
                    {
                        showChoiceSinglePlayerDialog(obj, QueueOperationMode.ReplaceQueue);
                    }
                    else
                    {
                        doRepalceQueueCmd(obj);
                    }
                    mShouldDispatchPlayCmd = true;
                    dlg.cancel();
                }
            });
            
            View deleteThisSong = dlg.findViewById(R.id.bt_delete);
            deleteThisSong.setOnClickListener(new OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    // The list row at clickPosition is removed whether or not the file was
                    // deleted; SourceService is started with the "StartupReceiver" action only
                    // after a successful delete.
                    if (deleteSongFile(obj))
                    {
                        adapter.delItem(clickPosition);
                        if (mHbmsApp != null)
                        {
                            Intent intentMicService = new Intent(getApplicationContext(), SourceService.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("Action", "StartupReceiver");
                            intentMicService.putExtras(bundle);
                            getApplicationContext().startService(intentMicService);
                        }
                    }
                    else
                    {
                        adapter.delItem(clickPosition);
                    }
                    dlg.cancel();
                }
            });
            // Add-to-favorite and download do not apply to songs that are already downloaded, so
            // both buttons are hidden.
            dlg.findViewById(R.id.bt_add_to_myfavorite).setVisibility(View.GONE);
            dlg.show();
            dlg.findViewById(R.id.bt_download_tolocal).setVisibility(View.GONE);
        }
    };
    
    /**
     * Deletes the cached file at <external storage>/hbms/cache/<song name>.<format extension>; for
     * "Rain" with the extension "mp3" that is .../hbms/cache/Rain.mp3. It returns true only when
     * the file existed and was deleted; when the file is missing, a toast is shown and the
     * provider row is deleted by song id alone.
     */
    private boolean deleteSongFile(Object object)
    {
        if (object == null || !(object instanceof Song))
            return false;
        
        File f = new File(Environment.getExternalStorageDirectory() + "/hbms/cache/" + ((Song) object).getSongName() + "." + Tools.getSongFormatExtention((Song) object));
        
        if (f.exists())
        {
            if (f.delete())
            {
                // The media scanner is told about the removed path so the media index drops the
                // file.
                MediaScannerNotifier scanNotifier = new MediaScannerNotifier(this, f);
                scanNotifier.connect();
                return true;
            }
        }
        else
        {
            Toast.makeText(this, f.getName() + " not exist!", Toast.LENGTH_SHORT).show();
            ContentResolver conResolver = this.getContentResolver();
            Uri uri_del = Uri.parse("content://com.duya.provider.Musicsource/table_song/" + ((Song)object).getSongID());
             Log.v("lzf",  "song.getSongSourceID() "+ ((Song)object).getSongSourceID() + "  songID "+ DeviceManager.getDeviceByID(((Song)object).getSongSourceID(),DeviceType.Controller));
             conResolver.delete(uri_del, null, null);
        }
        
        return false;
        
    }
    
    /**
     * Turns a Song, Album or Artist into queue items, and any other object into an empty list. An
     * Artist with albums of 3 and 4 songs gives 7 items in album order. The IP is that of the
     * known music server matching the song's source id, or the IP stored on the song when no
     * server matches.
     */
    private ArrayList<SongQueueItem> getSongQueueItems(Object obj)
    {
        ArrayList<SongQueueItem> items = new ArrayList<SongQueueItem>();
        if (obj instanceof Song)
        {
            Song s = (Song) obj;
            Device source = DeviceManager.getDeviceByID(s.getSongSourceID(), DeviceType.MusicServer);
            if(source != null){
                items.add(new SongQueueItem(s.getSongSourceID(), source.getDeviceIp(), 5001, s.getSongID()));
            }
            else
            {
                items.add(new SongQueueItem(s.getSongSourceID(), s.getIpString(), 5001, s.getSongID()));
            }
        }
        
        if (obj instanceof Album)
        {
            Album a = (Album) obj;
            ArrayList<Song> ss = a.getSongs();
            for (int i = 0; i < ss.size(); i++)
            {
                Song s = ss.get(i);
                Device source = DeviceManager.getDeviceByID(s.getSongSourceID(), DeviceType.MusicServer);
                if(source != null){
                    items.add(new SongQueueItem(s.getSongSourceID(), source.getDeviceIp(), 5001, s.getSongID()));
                }
                else
                {
                    items.add(new SongQueueItem(s.getSongSourceID(), s.getIpString(), 5001, s.getSongID()));
                }
            }
            
        }
        
        if (obj instanceof Artist)
        {
            Artist at = (Artist) obj;
            ArrayList<Album> as = at.getAllAlbums();
            for (int i = 0; i < as.size(); i++)
            {
                ArrayList<Song> ss = as.get(i).getSongs();
                for(int j = 0; j < ss.size(); j++)
                {
                	Song s = ss.get(j);
                    Device source = DeviceManager.getDeviceByID(s.getSongSourceID(), DeviceType.MusicServer);
                    if(source != null){
                		items.add(new SongQueueItem(s.getSongSourceID(), source.getDeviceIp(), 5001, s.getSongID()));
                	}                
                    else
                    {
                        items.add(new SongQueueItem(s.getSongSourceID(), s.getIpString(), 5001, s.getSongID()));
                    }
                }
            }
        }
        return items;
    }
    /**
     * Rebuilds the download job tab with one category per music server, named after that server.
     * The device job lists are copy-on-write, so iterating them is not disturbed by jobs added or
     * removed meanwhile.
     */
    private void initMusicFileDownloadJobData()
    {
        final ArrayList<Device> devs = DeviceManager.getAllMusicServerDevice(false);
        final ArrayList<FileDownloadCategory> data = new ArrayList<FileDownloadCategory>();
        for (Device dev : devs)
        {
            final CopyOnWriteArrayList<MusicFileDownloadJob> jobs = dev.getMusicFileDownloadJob();
            if (!jobs.isEmpty())
            {
                ListIterator<MusicFileDownloadJob> iteratorJobs = jobs.listIterator();
                final FileDownloadCategory category = new FileDownloadCategory(dev.getDeviceName());
                while (iteratorJobs.hasNext())
                {
                    final MusicFileDownloadJob job = iteratorJobs.next();
                    // skip jobs whose status is neither 0 nor 1 and that carry an action or action result
                    if (job.getDownloadStatus() != 1 && job.getDownloadStatus() != 0)
                    {
                        if (job.getDownLoadJobAction() != 0 || job.getDownLoadJobActionRes() != 0)
                        {
                            continue;
                        }
                    }
                    category.addItem(job);
                }
                
                // A category holding exactly one job is not added to the tab.
                if (category.getItemCount() == 1)
                {
                    continue;
                }
                
                data.add(category);
                
            }
        }
        // The adapter receives the new list even when it is empty, so the tab empties when no jobs
        // remain.
        fdadapter.setData(data);
    }
    
    /**
     * Adapter callback; the footer is rewritten only when the adapter reports an actual change,
     * reading "... empty ..." for a count of 0.
     */
    @Override
    public void onItemsCountChanged(boolean changed, int count)
    {
        if (changed)
        {
            updateCounterUI(myFavoriteFooterView, "... " + (count == 0 ? "empty ..." : (count + "  songs ...")));
        }
    }
    
}
