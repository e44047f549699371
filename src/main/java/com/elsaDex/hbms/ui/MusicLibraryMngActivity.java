/*
 * Lets the user browse one music server's library in tabs for artists, albums and songs, plus a
 * directory tab when the server reports directory data, and sends the chosen songs to a player as
 * queue, play or download commands. onCreate reads the intent, then initView builds the tabs and
 * initDataView binds the adapters and starts the first load. A background thread reads songs page
 * by page from a content provider into mSongItems, groups them into albums and artists, and
 * publishes each step to mUIHandler, which updates the adapters on the UI thread. Commands go out
 * as messages to the service handler. The isUIMissed flag, set when the activity leaves the
 * foreground, makes the background loops stop early.
 */
package com.elsaDex.hbms.ui;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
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
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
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
import com.elsaDex.hbms.protocol.Config;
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
import com.elsaDex.hbms.protocol.utils.SongQueueItem;
import com.elsaDex.hbms.protocol.utils.SourceSearchCmd;
import com.elsaDex.hbms.protocol.utils.TimerMisc;
import com.elsaDex.hbms.ui.adapter.AlbumsAdapter;
import com.elsaDex.hbms.ui.adapter.ArtistsAdapter;
import com.elsaDex.hbms.ui.adapter.DirsAdapter;
import com.elsaDex.hbms.ui.adapter.DirsAdapter.OnNextDirIntoListener;
import com.elsaDex.hbms.ui.adapter.DirsAdapter.OnSongItemSeletedListener;
import com.elsaDex.hbms.ui.adapter.SongsAdapter;
import com.elsaDex.hbms.ui.dlg.MessageBox;
import com.elsaDex.hbms.ui.dlg.SingleChoicePlayerDialog;
import com.elsaDex.hbms.ui.utils.Album;
import com.elsaDex.hbms.ui.utils.Artist;
import com.elsaDex.hbms.ui.utils.HbmsTimer;
import com.elsaDex.hbms.ui.utils.ImageManager2;
import com.elsaDex.hbms.ui.utils.MusicSourceType;
import com.elsaDex.hbms.ui.utils.PlayingStatus;
import com.elsaDex.hbms.ui.utils.Song;
import com.elsaDex.hbms.ui.utils.UiTools;
import com.elsaDex.hbms.ui.view.DropDownListView;
import com.elsaDex.hbms.ui.view.DropDownListView.OnDropDownListener;
import com.elsaDex.hbms.ui.view.FormatSelecctView;
import com.elsaDex.hbms.ui.view.PlayingCntView;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Misc;
import com.elsaDex.utils.Tools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 音乐管理资源 Song、Artist、Album
 * 
 */
public class MusicLibraryMngActivity extends BaseActivity implements
		OnItemClickListener, OnTabChangeListener, OnItemLongClickListener,
		OnClickListener, OnCancelListener, OnDropDownListener,
		OnNextDirIntoListener,OnSongItemSeletedListener {

	
	private String TAG = MusicLibraryMngActivity.class.getSimpleName();
	private PopupWindow searchPopWindow;
	private HbmsApplication mHbmsApp;// 应用程序
	//更新目录索引线程
	private Thread updateDirSource = null;
	
	/**
	 * Chosen by the pop dialog button pressed while no player is selected;
	 * showChoiceSinglePlayerDialog keeps it until the user picks a device and then routes to
	 * doNowPlayingCmd, doAddToPlayLists, doRepalceQueueCmd or doDispatchFileDownloadJob.
	 */
	public static enum QueueOperationMode {
		NowPlaying, AddToQueue, ReplaceQueue, Download
	};
	
	/**
	 * Borderless dialog holding only a spinner. initListViewData shows it only on the first load,
	 * and the MSG_SONG_CHANGED handler dismisses it once the first page is in the list.
	 */
	private Dialog loadDataProgress ;
	
	//弹出查找结果框
	private View searchBt;
	// 查找框弹出
	private View srcSearchBt;
	// 音乐图标提示
	private int mMusicResourceTypeViewID;
	// 音乐框提示
	private ImageView mMusicLibraryTypeView;
	// 当前播放设备名称
	private TextView mDeviceViewName;
	// 服务器名称
	private TextView mLibrarySourceName;
	/**
	 * The _id of the last provider row that getLocalCatchedSong read. The query selects _id
	 * greater than the start id, so passing this value back resumes right after the rows already
	 * loaded.
	 */
	private int nextStartSongIndexId;
	/**
	 * Footer button handler that loads the next page of songs, keeping loads at least 2 seconds
	 * apart. mSystemTime holds the time of the last load.
	 */
	private OnClickListener mSongListViewBottomClick = new OnClickListener() {
		public void onClick(View v) {
			
				Time nowTime = new Time();
				nowTime.setToNow();
				if(mSystemTime == null){
					mSystemTime.setToNow();
				}else  if (nowTime.toMillis(false) - mSystemTime.toMillis(false) <= 2 * 1000) {
					// If the last load was under 2 seconds ago, this loop keeps reading the clock
					// until 2 seconds have passed, then loads. Example: last load at 10.0 s and a
					// click at 11.2 s means the load starts at 12.0 s; a click at 13.5 s loads at
					// once in the branch below.
					while (nowTime.toMillis(false) - mSystemTime.toMillis(false) < 2 * 1000) {
						nowTime.setToNow();
					}
					mSystemTime.set(nowTime);
					initListViewData(nextStartSongIndexId,false);
				}else{
					Log.v("lzf", "3 second later!!! now "+nowTime.toMillis(false)+" sys "+mSystemTime.toMillis(false));
					mSystemTime.set(nowTime);
					initListViewData(nextStartSongIndexId,false);
				}
					
		}
	};
	// 数据源集合
	private ArrayList<Artist> mArtistItems = new ArrayList<Artist>();
	private ArrayList<Album> mAlbumItems = new ArrayList<Album>();
	/**
	 * Every song loaded so far, across all pages. The load thread appends under this list's lock,
	 * and the MSG_SONG_CHANGED handler copies it under the same lock, so the adapter never holds
	 * the list being written.
	 */
	private ArrayList<Song> mSongItems = new ArrayList<Song>();
	// 数据源
	private String mSourceID = "";
	// 艺术家界面
	private boolean mArtistAlbumIn = false, mArtistAlbumSongIn = false;
	//专辑界面
	private boolean mAlbumSongsIn = false;
	/**
	 * True while the directory adapter shows a subdirectory. NextDirInToHanpped keeps it current,
	 * and the back icon then passes the click to the adapter instead of closing the activity.
	 */
	private boolean mDirSongIn = false;
	// 音源选入
	private MusicSourceType mSourceType = null;
	/**
	 * onTabChanged sets exactly one of these four flags to true. The back icon handler and the OK
	 * button use them to know which tab is active.
	 */
	private boolean mIsInSongTab = false;
	private boolean mIsInAlbumTab = false;
	private boolean mIsInArtistTab = false;
	private boolean mIsInDirTab = false;
	// 当前浏览的数据源
	private Device svrDevice = null;
	// 歌曲数据源
	private SongsAdapter songsAdapter;
	// 专辑数据源
	private SongsAdapter albumAdapterSongs;
	private AlbumsAdapter albumAdapter;
	// 艺术家数据源
	private SongsAdapter artistAdapterSong;
	private AlbumsAdapter artistAdapterAlbum;
	private ArtistsAdapter artistAdapter;
	//添加目录索引
	private DirsAdapter dirAdapter;
	// 当前播放设备，此设备比较特殊，用于所有Activity切换时的Adapter设备等的判断和设置
	private Device curDevice = null;
	// UI 线程处理Handler
	private Handler mUIHandler;
	private TabHost th;
	private View viewArtist;
	private View viewAlbum;
	private View viewSongs;
	private View viewDirs;
	/**
	 * Used only by the load thread: when the database reports fewer songs than this, grouping runs
	 * on the returned list, otherwise on mSongItems.
	 */
	private static final int LOAD_LIMIT = 30;
	/**
	 * Total of the raw cursor row counts over all pages, including rows later skipped for format.
	 * MSG_SONG_CHANGED compares it to svrCountSongTotal: if the database reports 75 songs and two
	 * pages returned 40 and 35 rows, the counts match and paging ends.
	 */
	private int alreadyLoadSongCount = 0;
	private int svrCountSongTotal = 0;
	/**
	 * Once set, initListViewData does nothing, so further footer clicks and FINISH_GET_DIR_MAP do
	 * not reload the library.
	 */
	private boolean isLoadFinish = false;
	private boolean isDataLoading = false;

	private HbmsService mHbmsService;
	private Handler mHbmsServiceHandler = null;
	/**
	 * Codes the load thread posts to mUIHandler. MSG_DIR_CHANGED has the same value as the literal
	 * 10003 that getDirMap posts with the directory tree.
	 */
	private final int MSG_SONG_CHANGED = 100003;
	private final int MSG_ALBUM_CHANGED = 10001;
	private final int MSG_ARTIST_CHANGED = 10002;
	private final int MSG_DIR_CHANGED = 10003;
	private PlayingCntView mMusicCntView;
	private View mBottomView;
	private PlayingStatus curPlayingStatus;
	/**
	 * A play command waiting to be sent. doNowPlayingCmd sets nowPlayingCmd and this flag; handler
	 * case 11 sends the command and clears the flag; the add and replace buttons clear it so an
	 * older command is not sent.
	 */
	private boolean mShouldDispatchPlayCmd = false;
	private PlayingControlCmd nowPlayingCmd = null;
	private Song mCurrentPlayingSong;
	private View mMultiCntView;
	private TextView OkTextView,CancelTextView;
	private int maxQueue;
	/**
	 * Local copy of the selected player's or group's queue, rebuilt by
	 * getCurrentPlayingStatusAndPlayingQueue. The queue commands edit it to work out indexes
	 * before sending.
	 */
	private ArrayList<SongQueueItem> curSongQueue = new ArrayList<SongQueueItem>();
	/**
	 * Posted by the directory polling thread: USE_TIME after each failed round, FINISH_GET_DIR_MAP
	 * once the tree has loaded.
	 */
	private static final int FINISH_GET_DIR_MAP = 556;
	private static final int  USE_TIME = 555;
	//加载数据线程
	private Thread loadResourceThread = null;
	//目录索引列表
	private ListView mSongDirListView;
	private TextView dirMapInfo ;
	private Button mDirButtonReturn ;
	/**
	 * Static, so it is shared by every instance of this activity. getDirMap sets it, and the
	 * polling thread in get_Dir_Map_Info reads it to decide whether to retry.
	 */
	private static boolean dirLoadFinish = false;
	/**
	 * Static time of the last page load, created in onCreate and read by the footer handler.
	 */
	private static Time mSystemTime ; 
	private boolean isTimerMusicMode = false;
	private boolean isEditMode = false;
	private int curTimerIndex = 0;
	/**
	 * True from onPause, onStop or onDestroy until the next onResume. The load thread, the
	 * grouping loops and the directory polling loop check it and return early.
	 */
	private boolean isUIMissed = false;
	private boolean isMultiSelectMode = false;
	private boolean isDirMulSelectMode = false;
	/**
	 * In directory multi-select the cancel button acts as select-all while this is true. It is set
	 * true when the adapter reports a selection and set false after the first select-all press.
	 */
	private boolean isCheckAllMode = true;
	//手机信息
	private boolean isPhoneMsgPush = false;
	
	private final int FORMAT_SEARCH_CONDITION_KEY = 0X04;
	/**
	 * Search category sent with the keyword: 1 for songs, 2 for artists, 3 for albums, as set by
	 * the three category buttons. The default 1 matches the song button, which starts selected.
	 */
	private int searchConditionTypeValue = 1;
	private boolean isTouchScrolling = false;
	/**
	 * Lets the playing-status handler scroll the song list to the playing song only once, on the
	 * first match after start.
	 */
	private boolean isFromInit = true;
	private long pre_load_time = 0;
	/**
	 * Set on the UI thread after the directory adapter is built; later getDirMap calls then return
	 * at once without reading the file again.
	 */
	private boolean isDirmapLoad = false;
	private DropDownListView mSongListView;
	private ListView mArtistListView;
	private ListView mArtistListAlbumView;
	private ListView mArtistListSongsView;
	private ListView mAlbumListView;
	private ListView mAlbumListSongsView;
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The flag is raised before resources are freed so background loops stop as soon as they
		// next check it.
		isUIMissed = true;
		Misc.v("lifetime", "MusicLibraryMngActivity:onDestroy()  method call.");
		//释放资源
		freeResource();
		freeAdapter();
	}
	
	/**
	 * Interrupts both worker threads and drops the handler. Threads that check mUIHandler for null
	 * then stop posting. The back icon calls this right after finish().
	 */
	private void freeResource(){
		if(loadResourceThread != null){
			loadResourceThread.interrupt();
			loadResourceThread = null;
		}
		if(updateDirSource != null){
		    updateDirSource.interrupt();
		    updateDirSource = null;
		}
		mUIHandler = null;
	}
	
	/**
	 * Calls free() on each list adapter and drops the reference. dirAdapter is not handled here.
	 */
	private void freeAdapter(){
		if(artistAdapter != null){
			artistAdapter.free();
			artistAdapter = null;
		}
		
		if(artistAdapterAlbum != null){
			artistAdapterAlbum.free();
			artistAdapterAlbum = null;
		}
		
		if(artistAdapterSong != null){
			artistAdapterSong.free();
			artistAdapterSong = null;
		}
		
		if(albumAdapter != null){
			albumAdapter.free();
			albumAdapter = null;
		}

		if(albumAdapterSongs != null){
			albumAdapterSongs.free();
			albumAdapterSongs = null;
		}
		
		if(songsAdapter != null){
			songsAdapter.free();
			songsAdapter = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both fields are inherited. mUIHandler is already non-null here, because the instance
		// initializer near the end of the class runs when the activity is constructed.
		mActivity = this;
		mActivityHandler = mUIHandler;
		super.onCreate(savedInstanceState);
		if(HbmsApplication.orientationLock){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED); //锁定当前方向
		}else{			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); //随传感器旋转
		}
		mSystemTime = new Time();
		Misc.v("lifetime", "MusicLibraryMngActivity:onCreate()  method call.");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.music_library_mng);
		
		//初始化需要的应用程序变量和操作类据
		mHbmsApp = (HbmsApplication) getApplication();
		mHbmsService = DeviceManager.getHbmshService();
		mHbmsServiceHandler = HbmsApplication.getHbmsServiceHandler();
		curDevice = DeviceManager.curDevice;
		Intent dataIntent = getIntent();
		mSourceID = dataIntent.getStringExtra("source-id");
		//获取曲库属于哪台设备
        svrDevice = DeviceManager.getDeviceByID(mSourceID,DeviceType.MusicServer);
		isTimerMusicMode = dataIntent.getBooleanExtra("timer_music_mode",false);
		curTimerIndex = dataIntent.getIntExtra("timer_index", -1);
		isEditMode = dataIntent.getBooleanExtra("timer_edit", false);
		isPhoneMsgPush = dataIntent.getBooleanExtra("ph_msg_push", false);
		// The intent carries the source type as an enum ordinal, defaulting to FromPCList; an
		// out-of-range value makes values()[stype] throw.
		int stype = dataIntent.getIntExtra("source_type",MusicSourceType.FromPCList.ordinal());
		mSourceType = MusicSourceType.values()[stype];
		Log.v("lzf", "mSourceType = "+mSourceType);
		// initView must run first, because initDataView attaches adapters and footers to the list
		// views that initView looks up.
		initView();
		initDataView();
	}


	/**
	 * Builds the loading dialog, the bottom bars, the back/type icon, the tabs and the list views,
	 * and wires their listeners to this activity.
	 */
	private void initView() {
		loadDataProgress = new Dialog(this);
		loadDataProgress.getWindow().setGravity(Gravity.CENTER);
		loadDataProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadDataProgress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		loadDataProgress.setContentView(new ProgressBar(this));
		loadDataProgress.setCanceledOnTouchOutside(false) ;
		
		mBottomView = (View) findViewById(R.id.music_source_mng_bottom_pan);
		mMusicCntView = (PlayingCntView) findViewById(R.id.music_lib_mng_bottom_pan);
		// 多选界面
		mMultiCntView = (View) findViewById(R.id.music_lib_mng_bottom_mult);
		// 确定按钮
		OkTextView = (TextView) findViewById(R.id.music_library_mng_favorite_edit_bottom_bt_ok);
		OkTextView.setOnClickListener(this);
		// 取消按钮
		CancelTextView = (TextView) findViewById(R.id.music_library_mng_favorite_edit_bottom_bt_cancel);
		CancelTextView.setOnClickListener(this);
		//曲库类型图标
		mMusicLibraryTypeView = (ImageView) findViewById(R.id.music_library_mng_title_imgvw_type);
		// The type icon works as a back button. On a top-level list it closes the activity; inside
		// an artist, album or directory it steps up one level and restores the source-type icon at
		// the top.
		mMusicLibraryTypeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsInSongTab) {
					MusicLibraryMngActivity.this.finish();
					freeResource();
					mIsInSongTab = false;
				}
				if (mIsInArtistTab) {
					// Artist tab has three levels. From songs it returns to the artist's albums,
					// and from albums it returns to the artist list.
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
							mMusicLibraryTypeView.setImageResource(mMusicResourceTypeViewID);
			 				mArtistAlbumSongIn = false;
						}
					} else {
						MusicLibraryMngActivity.this.finish();
						freeResource();
						mIsInArtistTab = false;
					}
				}
				if (mIsInAlbumTab) {
					if (mAlbumSongsIn) {
						mAlbumListView.setVisibility(View.VISIBLE);
						mAlbumListSongsView.setVisibility(View.INVISIBLE);
						mMusicLibraryTypeView.setImageResource(mMusicResourceTypeViewID);
						mAlbumSongsIn = false;
					} else {
						MusicLibraryMngActivity.this.finish();
						freeResource();
						mIsInAlbumTab = false;
					}
				}
				
				if(mIsInDirTab){
					// Inside a subdirectory the click goes to dirAdapter with a null view, and the
					// adapter handles moving up.
					if(mDirSongIn){
						if(dirAdapter != null)
							dirAdapter.onClick(null);
					}else{
						MusicLibraryMngActivity.this.finish();
						freeResource();
					}
				}
			}
		});
		// Stores the source icon id for reuse whenever the view returns to a top-level list. In
		// phone message mode the back arrow is shown instead.
		setSourceTypeImageView(mSourceType);//设置资源来源图标
		if(isPhoneMsgPush)
			mMusicLibraryTypeView.setImageResource(R.drawable.naviback_bt_bg);
		th = (TabHost) findViewById(android.R.id.tabhost);
		th.setup();
		th.setOnTabChangedListener(this);
		
		//艺术家标签控件
		viewArtist = getLayoutInflater().inflate(R.layout.tabwidget, null);
		((TextView) viewArtist.findViewById(R.id.tab_title)).setText(R.string.artists);
		viewArtist.setBackgroundResource(R.drawable.tabwidget_artist_selector);
		th.addTab(th.newTabSpec("artists").setIndicator(viewArtist)
				.setContent(R.id.music_library_mng_tab_artist_content));
		//专辑标签控件
		viewAlbum = getLayoutInflater().inflate(R.layout.tabwidget, null);
		((TextView) viewAlbum.findViewById(R.id.tab_title)).setText(R.string.albums);
		viewAlbum.setBackgroundResource(R.drawable.tabwidget_album_selector);
		th.addTab(th.newTabSpec("albums").setIndicator(viewAlbum)
				.setContent(R.id.music_library_mng_tab_album_content));
		//歌曲标签控件
		viewSongs = getLayoutInflater().inflate(R.layout.tabwidget, null);
		((TextView) viewSongs.findViewById(R.id.tab_title)).setText(R.string.songs);
		viewSongs.setBackgroundResource(R.drawable.tabwidget_songs_selector);
		th.addTab(th.newTabSpec("songs").setIndicator(viewSongs)
				.setContent(R.id.music_library_mng_tab_songs_content));
		//添加目录索引未标签
		viewDirs = getLayoutInflater().inflate(R.layout.tabwidget, null);
		// The directory tab and its views exist only when the server reports directory info.
		// Otherwise mSongDirListView stays null and the MSG_DIR_CHANGED handler skips building the
		// adapter.
		if(svrDevice != null && svrDevice.isHaveDirInfo()){
		    ((TextView) viewDirs.findViewById(R.id.tab_title)).setText(R.string.dir);
		    viewDirs.setBackgroundResource(R.drawable.tabwidget_dir_selector);
		    th.addTab(th.newTabSpec("dir").setIndicator(viewDirs)
				.setContent(R.id.music_library_mng_tab_dir_content));
		    mSongDirListView = (ListView)findViewById(R.id.music_library_mng_tab_list_dir);
		    dirMapInfo = (TextView)findViewById(R.id.dir_map_name1);
		    mDirButtonReturn = (Button)findViewById(R.id.dir_map_name_path1);
		}
		
		// The activity opens on the songs tab.
		th.setCurrentTabByTag("songs");
		TabWidget tab = ((TabWidget) findViewById(android.R.id.tabs));
		int chCount = tab.getChildCount();
		// Each tab gets at least a quarter of the screen width, so four tabs fill the scrolling
		// strip.
		for(int i=0;i<chCount;i++){
			tab.getChildTabViewAt(i).setMinimumWidth(UiTools.SCREEN_WIDTH/4);
		}
		
		HorizontalScrollView hListView = (HorizontalScrollView)findViewById(R.id.tabs_horizontal);
		// Scrolls the tab strip by 4/5 of the screen width toward the later tabs.
		hListView.smoothScrollBy(UiTools.SCREEN_WIDTH*4/5, 0);
		
		// 设置艺术家界面listview
		mArtistListView = (ListView) this.findViewById(R.id.music_library_mng_tab_list_artist_con_artist_listvw_artist);
		mArtistListView.setOnItemClickListener(this);
		mArtistListView.setOnItemLongClickListener(this);
		// 设置艺术家专辑界面listview
		mArtistListAlbumView = (ListView) this.findViewById(R.id.music_library_mng_tab_list_artist_con_artist_listvw_album);
		mArtistListAlbumView.setOnItemClickListener(this);
		mArtistListAlbumView.setOnItemLongClickListener(this);
		// 设置艺术家歌曲界面listview
		mArtistListSongsView = (ListView) this.findViewById(R.id.music_library_mng_tab_list_artist_con_artist_listvw_songs);
		mArtistListSongsView.setOnItemClickListener(this);
		mArtistListSongsView.setOnItemLongClickListener(this);
		// 设置专辑listview
		mAlbumListView = (ListView) this.findViewById(R.id.music_library_mng_tab_list_album_con__listvw_album);
		mAlbumListView.setOnItemClickListener(this);
		mAlbumListView.setOnItemLongClickListener(this);
		// 设置专辑歌曲listview
		mAlbumListSongsView = (ListView) this.findViewById(R.id.music_library_mng_tab_list_album_con__listvw_songs);
		mAlbumListSongsView.setOnItemClickListener(this);
		mAlbumListSongsView.setOnItemLongClickListener(this);
		// 设置所有歌曲listview
		mSongListView = (DropDownListView) this.findViewById(R.id.music_library_mng_tab_list_songs_con__listvw_songs);
		
		// The drop-down header of the song list is hidden. The footer button drives paging through
		// mSongListViewBottomClick.
		View headerView = mSongListView.getHeaderLayout();
		if (headerView != null) {
			headerView.setVisibility(View.GONE);
		}
		Button b = mSongListView.getFooterButton();
		if (b != null) {
			b.setTextColor(getResources().getColor(R.color.hbms_second_font_color));
		}
		mSongListView.setOnItemClickListener(this);
		mSongListView.setOnItemLongClickListener(this);
		mSongListView.setOnBottomListener(mSongListViewBottomClick);
		mSongListView.setOnDropDownListener(this);
		//当前播放设备
		mDeviceViewName = (TextView) this.findViewById(R.id.music_library_mng_title_tv_device_name);
		if(isTimerMusicMode)
			mDeviceViewName.setText(R.string.timer_music);
		//当前浏览设备
		mLibrarySourceName = (TextView) this.findViewById(R.id.music_library_mng_title_tv_library_name);

		// 查找控件
		srcSearchBt = (View) findViewById(R.id.music_library_mng_title_bt_search);
		// Opens or closes the search popup under the search button. Timer music mode hides the
		// button.
		srcSearchBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearchMusicSourcePopDlg(MusicLibraryMngActivity.this,srcSearchBt);
			}
		});
		if(isTimerMusicMode){
			srcSearchBt.setVisibility(View.GONE);
		}
	}
	
	// 下拉时直接结束底部加载状态
	@Override
	public void onDropDown() {
		// Ends any bottom loading state when the list is pulled down.
		mSongListView.onBottomComplete();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Misc.v("lifetime", "MusicLibraryMngActivity:onStart()  method call.");
	}

	@Override
	protected void onResume() {
		super.onResume();
		isUIMissed = false;
		
		Misc.v("lifetime", "MusicLibraryMngActivity:onResume()  method call.");
		
		
		// Registers mUIHandler with the service and the application, so that device,
		// playing-status and lock messages reach this activity while it is in front.
		mHbmsService = DeviceManager.getHbmshService();
		if (mHbmsService != null) {
			mHbmsService.set_activity_handler(mUIHandler);
		}else{
			Misc.d(TAG, "mHbmsService is null .");
		}
		HbmsApplication mApp = (HbmsApplication) getApplication();
		mApp.set_activity_handler(mUIHandler);
		
		// Refreshes the status and queue copies before the checks below, which may clear
		// curDevice.
		getCurrentPlayingStatusAndPlayingQueue();
		/** 当前设备不存在 **/
		if(curDevice != null){
			// A player that has left DeviceManager's list, or that is locked by another
			// controller, is dropped. The title then shows the no-player tip and the playing bar
			// is hidden.
			if(!DeviceManager.isDeviceExist(curDevice))
			    curDevice = null;
		}
		
		if(curDevice != null){
			/** 设备被占用并非被自己控制 **/
			if(curDevice.isLocked() && !curDevice.isLockedBySelf())
				curDevice = null;
		}
		
		if(!isTimerMusicMode){
			if(curDevice != null){
				String devName = curDevice.getDeviceName();
				mDeviceViewName.setText(devName);
				mMusicCntView.setVisibility(View.VISIBLE);
			}else{
				mDeviceViewName.setText(R.string.no_selected_player_tip);
				mMusicCntView.setVisibility(View.GONE);
			}
		}else{
			mDeviceViewName.setText(R.string.timer_music);
		}
		
        if (svrDevice != null) {
			String devName = svrDevice.getDeviceName();
			// Falls back to the server's IP when it has no name.
			if (TextUtils.isEmpty(devName)) {
				devName = svrDevice.getDeviceIp();
			}
			mLibrarySourceName.setText(devName);
		}
		
        if(isPhoneMsgPush){
        	mDeviceViewName.setText(R.string.phone_message_push);
        }
        if(mMusicCntView != null){
        	mMusicCntView.updatePlayingStatus(curPlayingStatus,curDevice);
        }
        // Sends message 8 with the device type ordinal and the device to the service handler
        // whenever a player is selected.
        if(mHbmsServiceHandler != null && curDevice != null)
        	 Message.obtain(mHbmsServiceHandler,8,curDevice.getDeviceType().ordinal(),0, curDevice).sendToTarget();
	}
	//所有歌曲
	private void markSongIncurQueue(){
		ArrayList<Song> songs = songsAdapter.getData();
		if(curSongQueue != null && !curSongQueue.isEmpty()){
			for(Song s : songs){
			    if((curSongQueue.contains(new SongQueueItem(s.getSongSourceID(),"",5001,s.getSongID())))){
					s.setInCurrentPlayerQueue(true);
					songsAdapter.addSelectedSong(s);
				}else{
					s.setInCurrentPlayerQueue(false);
				}
			}
		}else if(curSongQueue != null && curSongQueue.isEmpty()){
			for(Song s : songs){
				s.setInCurrentPlayerQueue(false);
			}
		}
	}
	//获取当前播放设备信息
	private void getCurrentPlayingStatusAndPlayingQueue(){
		if(curDevice != null){
			curSongQueue.clear();
			ArrayList<SongQueueItem>  tmpBk = null ;
			if(curDevice.isCoordinatorDevice()){
				curPlayingStatus = DeviceManager.curGroupPlayingStatusMap.get(DeviceManager.curGroupID);
				tmpBk = DeviceManager.mAllGroupSongQueue.get(DeviceManager.curGroupID);
			}else if(curDevice.isPlayerDevice()){
				curPlayingStatus = DeviceManager.curPlayingStatusMap.get(curDevice);	
				tmpBk = DeviceManager.mAllSongQueue.get(curDevice);
			}
			if(tmpBk != null && !tmpBk.isEmpty()){
				for(int i =0;i<tmpBk.size();i++){
					SongQueueItem ssitem = tmpBk.get(i);
					curSongQueue.add(ssitem);
				}
			}
		}else{
			curSongQueue.clear();
		}
	}

	@Override
	protected void onPause() {
		// Stops the directory polling thread and raises isUIMissed, so the other loops stop too.
		if(updateDirSource != null && updateDirSource .isAlive())
		   updateDirSource.interrupt();
		isUIMissed = true;
		super.onPause();
		Misc.v("lifetime", "MusicLibraryMngActivity:onPause()  method call.");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		isUIMissed = true;
		// Stops the image manager and shuts down its HTTP client when the activity is no longer
		// visible.
		ImageManager2.from(this).stop();
		ImageManager2.shutdownHttpClient();
		Misc.v("lifetime", "MusicLibraryMngActivity:onStop()  method call.");
	}

	@Override
	public void onTabChanged(String tabId) {
		if (tabId.equals("artists")) {
			if(updateDirSource != null)
			updateDirSource.interrupt();
			
			if (mArtistAlbumIn || mArtistAlbumSongIn){
				mMusicLibraryTypeView.setImageResource(R.drawable.naviback_bt_bg);
			}else{
				if(isPhoneMsgPush)
					mMusicLibraryTypeView.setImageResource(R.drawable.naviback_bt_bg);
				else
					mMusicLibraryTypeView.setImageResource(mMusicResourceTypeViewID);
			}
			mIsInSongTab = false;
			mIsInArtistTab = true;
			mIsInAlbumTab = false;
			mIsInDirTab = false;
			if(viewArtist != null && viewAlbum != null && viewSongs != null && viewDirs != null){
			   ((TextView) viewArtist.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(R.color.hbms_font_color));
			   ((TextView) viewAlbum.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
			   ((TextView) viewSongs.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
			   ((TextView) viewDirs.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
			}
		}else if (tabId.equals("albums")) {
			if(updateDirSource != null)
			updateDirSource.interrupt();
			
			if (mAlbumSongsIn) {
				mMusicLibraryTypeView.setImageResource(R.drawable.naviback_bt_bg);
			} else {
				if(isPhoneMsgPush)
					mMusicLibraryTypeView.setImageResource(R.drawable.naviback_bt_bg);
				else
					mMusicLibraryTypeView.setImageResource(mMusicResourceTypeViewID);
			}
			mIsInSongTab = false;
			mIsInArtistTab = false;
			mIsInAlbumTab = true;
			mIsInDirTab = false;
			if(viewArtist != null && viewAlbum != null && viewSongs != null && viewDirs != null){
			   ((TextView) viewArtist.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
			   ((TextView) viewAlbum.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(R.color.hbms_font_color));
			   ((TextView) viewSongs.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
			   ((TextView) viewDirs.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
			}
		} else if (tabId.equals("songs")) {
			if(updateDirSource != null)
			updateDirSource.interrupt();
			
			mMusicLibraryTypeView.setImageResource(mMusicResourceTypeViewID);
			mIsInSongTab = true;
			mIsInArtistTab = false;
			mIsInAlbumTab = false;
			mIsInDirTab = false;
			if(viewArtist != null && viewAlbum != null && viewSongs != null && viewDirs != null){
			   ((TextView) viewArtist.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
			   ((TextView) viewAlbum.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
			   ((TextView) viewSongs.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(R.color.hbms_font_color));
			   ((TextView) viewDirs.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
			}
			// Back on the songs tab, the playing bar returns unless song multi-select is still on.
			if(!isMultiSelectMode){
				mMultiCntView.setVisibility(View.GONE);
				mMusicCntView.setVisibility(View.VISIBLE);
			}
		}else if(tabId.equals("dir")){
			mIsInSongTab = false;
			mIsInArtistTab = false;
			mIsInAlbumTab = false;
			mIsInDirTab = true;
			// Each time the directory tab is opened, a new polling thread starts and replaces any
			// older one.
			get_Dir_Map_Info();
			Log.v("lzf", "dir initView ====");
			mMusicLibraryTypeView.setImageResource(mMusicResourceTypeViewID);
			if(viewArtist != null && viewAlbum != null && viewSongs != null && viewDirs != null){
			   ((TextView) viewArtist.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
			   ((TextView) viewAlbum.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
			   ((TextView) viewSongs.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
			   ((TextView) viewDirs.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(R.color.hbms_font_color));
			}
			// Song multi-select is ended on entering the directory tab, because the OK button
			// reads the directory selection while this tab is active.
			if(isMultiSelectMode){
				mMultiCntView.setVisibility(View.GONE);
				mMusicCntView.setVisibility(View.VISIBLE);
				songsAdapter.setMultiSelectMode(false);
				isMultiSelectMode = false;
			}
			if(isDirMulSelectMode){
				mMultiCntView.setVisibility(View.VISIBLE);
				mMusicCntView.setVisibility(View.GONE);
			}
			if(mDirSongIn){
				mMusicLibraryTypeView.setImageResource(R.drawable.naviback_bt_bg);
			}
		}
	}

	private View ArtistlistFootView =null;
	private View ArtistAlbumlistFootView = null;
	private View ArtistSonglistFootView = null;
	private View AlbumlistFootView = null;
	private View AlbumSonglistFootView = null;
	private View SonglistFootView = null;
	/**
	 * Creates one footer counter and one adapter per list. The artist and album adapters are built
	 * on the shared item lists, while songsAdapter starts with no data and later gets copies of
	 * mSongItems. Ends by starting the first load from _id 0.
	 */
	private void initDataView() {
		ArtistlistFootView = LayoutInflater.from(this).inflate(R.layout.list_footer, null);
		mArtistListView.addFooterView(ArtistlistFootView,null,false);
		artistAdapter = new ArtistsAdapter(this, mArtistItems,R.layout.music_library_mng_list_item_artist,
				R.id.music_library_mng_list_item_artist_tv_artist_name,
				R.id.music_library_mng_list_item_artist_tv_album_count);
		mArtistListView.setAdapter(artistAdapter);
		updateCounterUI(ArtistlistFootView, String.format(getText(R.string.artist_count).toString(), mArtistItems.size()));

		artistAdapterAlbum = new AlbumsAdapter(this, new ArrayList<Album>(),
				R.layout.music_library_mng_list_item_album,
				R.id.music_library_mng_list_item_album_tv_album_name,
				R.id.music_library_mng_list_item_album_tv_song_count,
				R.id.music_library_mng_list_item_album_imgvw_album);
		mArtistListAlbumView.setAdapter(artistAdapterAlbum);
		artistAdapterSong = new SongsAdapter(mHbmsApp,this, new ArrayList<Song>(),
				R.layout.music_library_mng_list_item_songs,
				R.id.music_library_mng_list_item_songs_tv_song_name,
				R.id.music_library_mng_list_item_songs_tv_artist_name,
				R.id.music_library_mng_list_item_songs_imgvw_favorite,
				R.id.music_library_mng_list_item_songs_imgvw_album);
		mArtistListSongsView.setAdapter(artistAdapterSong);
		
		AlbumlistFootView = LayoutInflater.from(this).inflate(R.layout.list_footer, null);
		mAlbumListView.addFooterView(AlbumlistFootView, null,false);
		albumAdapter = new AlbumsAdapter(this, mAlbumItems,
				R.layout.music_library_mng_list_item_album,
				R.id.music_library_mng_list_item_album_tv_album_name,
				R.id.music_library_mng_list_item_album_tv_song_count,
				R.id.music_library_mng_list_item_album_imgvw_album);
		mAlbumListView.setAdapter(albumAdapter);
		updateCounterUI(AlbumlistFootView, String.format(getText(R.string.album_count).toString(), mAlbumItems.size()));
		
		AlbumSonglistFootView = LayoutInflater.from(this).inflate(R.layout.list_footer, null);

		albumAdapterSongs = new SongsAdapter(mHbmsApp,this, new ArrayList<Song>(),
				R.layout.music_library_mng_list_item_songs,
				R.id.music_library_mng_list_item_songs_tv_song_name,
				R.id.music_library_mng_list_item_songs_tv_artist_name,
				R.id.music_library_mng_list_item_songs_imgvw_favorite,
				R.id.music_library_mng_list_item_songs_imgvw_album);
		mAlbumListSongsView.setAdapter(albumAdapterSongs);
		
		SonglistFootView = LayoutInflater.from(this).inflate(R.layout.list_footer, null);
		mSongListView.addFooterView(SonglistFootView, null,false);
		// Records whether the user is dragging the song list, so the playing-status handler does
		// not move the highlight during a drag.
		mSongListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
				   isTouchScrolling = true;
				}else{
					isTouchScrolling = false;
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			}
		});
		//所有歌曲
		songsAdapter = new SongsAdapter(mHbmsApp,this, null,
				R.layout.music_library_mng_list_item_songs,
				R.id.music_library_mng_list_item_songs_tv_song_name,
				R.id.music_library_mng_list_item_songs_tv_artist_name,
				R.id.music_library_mng_list_item_songs_imgvw_favorite,
				R.id.music_library_mng_list_item_songs_imgvw_album);
		mSongListView.setAdapter(songsAdapter);
		updateCounterUI(SonglistFootView, String.format(getText(R.string.song_count).toString(), mSongItems.size()));
		//获取数据
		initListViewData(0,true);
	}
	
	/**
	 * Reads the songs after provider row nextStartId, keeps those whose format the selected player
	 * supports, appends them to mSongItems and flags those already in the player queue. It then
	 * posts MSG_SONG_CHANGED and returns mSongItems.
	 */
	private ArrayList<Song> getLocalCatchedSong(int nextStartId) {
		ContentResolver contResolve = getContentResolver();
		// The provider URI is scoped to this server's id, and the selection resumes after the
		// given _id.
		Cursor cursor = contResolve.query(Uri.parse("content://com.duya.provider.Musicsource/table_song/" + mSourceID), null, "_id>?", new String[]{String.valueOf(nextStartId)}, null);
	    boolean isLocalDev = false;
		if(mSourceID.equalsIgnoreCase(DeviceManager.getLocalDevicemac())){
			isLocalDev = true;
		}
		ArrayList<Song> localSong = new ArrayList<Song>();
		// Refreshes curSongQueue so that the in-queue flags set below match the current player.
		getCurrentPlayingStatusAndPlayingQueue();
		ArrayList<Integer> funcTypeNoBuf = new ArrayList<Integer>();
		if(curDevice != null){
			funcTypeNoBuf = new ArrayList<Integer>(curDevice.getFuncPropBuffer());
		}
			if (cursor != null && cursor.moveToFirst()) {
				// The full row count of this page is added before any format filtering, so the
				// total can match the database count.
				alreadyLoadSongCount += cursor.getCount();
				while (true) {
					// Leaving the activity stops reading in the middle of the cursor.
					if(isUIMissed) break;
					String sourceId = cursor.getString(cursor.getColumnIndex("source_id"));
					long songID = cursor.getLong(cursor.getColumnIndex("song_id"));
					// The format code sits in bits 28 to 31 of the song id. Example: id 0x30000005
					// shifted right by 28 is 0x3, and masking with 0x0F gives format 3.
					int audioType = (int) ((songID >> 28) & 0x0F);
					int funcType = Tools.getPlayerSongFormatFunctionNo(audioType);
					// A song is kept only if its format's function number is in the current
					// player's list. An empty list, including when no player is selected, keeps
					// every song.
					// This records the _id of the last row read. The bottom-of-list click
					// passes it on as the start id of the next page.
					nextStartSongIndexId = cursor.getInt(cursor.getColumnIndex("_id"));
					if (funcTypeNoBuf.isEmpty() || funcTypeNoBuf.contains(funcType)) {
					String songName = cursor.getString(cursor.getColumnIndex("song_name"));
					String artistName = cursor.getString(cursor.getColumnIndex("song_artist"));
					String albumName = cursor.getString(cursor.getColumnIndex("song_album_name"));
					Song song = new Song(sourceId, songID, songName, artistName,albumName);
					boolean isFavorite, isSongAlbumReq;
					int isFavor = cursor.getInt(cursor.getColumnIndex("is_fav"));
					if (isFavor == 0) {
						isFavorite = false;
					} else {
						isFavorite = true;
					}
					int ssAlbum = cursor.getInt(cursor.getColumnIndex("is_song_pic_req"));
					if (ssAlbum == 0) {
						isSongAlbumReq = false;
					} else {
						isSongAlbumReq = true;
					}
					String ip = cursor.getString(cursor.getColumnIndex("ip"));
					int dw = cursor.getInt(cursor.getColumnIndex("downloadeds"));
					if(dw == 0)
						song.SetIsDownload(false);
					else
					    song.SetIsDownload(true);
					song.setIpString(ip);
					song.setFavorite(isFavorite);
					song.setSongThumbnaiRequest(isSongAlbumReq);
					song.setSongFormat(audioType);
					// Stores the pinyin spelling of the name, which the comparator below uses as
					// its sort key.
					song.setSongNamePinyin(Tools.cn2Spell(song.getSongName()));
					synchronized (mSongItems) {
						mSongItems.add(song);
					}
					//标记当前是否在播放队列里面
					if(curSongQueue != null && curSongQueue.contains(new SongQueueItem(song.getSongSourceID(),"",5000,song.getSongID()))){
					  song.setInCurrentPlayerQueue(true); 
					}
					Log.v(TAG, "getlocalsongname=====    " + songName);
					}
					if (cursor.moveToNext() == false) {
						break;
					}
				}
				cursor.close();
			}

		if (cursor != null) {
			cursor.close();
		}

		// Sorts localSong by pinyin name before it is posted. The MSG_SONG_CHANGED handler only
		// checks that msg.obj is non-null and rebuilds the adapter from mSongItems.
		Collections.sort(localSong, new Comparator<Song>() {
			@Override
			public int compare(Song lhs, Song rhs) {
				return lhs.getSongNamePinyin().compareTo(rhs.getSongNamePinyin());
			}
		});
		if (mUIHandler != null) {
			Message.obtain(mUIHandler,MSG_SONG_CHANGED,localSong).sendToTarget();
		}
		// Returns the shared list itself, not a copy, so callers see every page loaded so far.
		return mSongItems;
	}
	
	/**
	 * Starts a background thread that loads the page after nextid, then regroups albums and
	 * artists and reloads the directory tree. first is true only for the opening load: it shows
	 * the spinner and fetches the database total.
	 */
	private void initListViewData(final int nextid,final boolean first){
		//加载过一次成功数据后不在加载
		if(isLoadFinish){
			Log.v("lzf", "isDataLoading = "+isDataLoading+" isLoadFinish "+isLoadFinish);
		}else{
			//首次进来加载，直接清空数据
			if(!isLoadFinish){
				mAlbumItems.clear();
				mArtistItems.clear();
			}
			
			isDataLoading = true;
			//加载歌曲线程还活着
			if(loadResourceThread != null && loadResourceThread.isAlive()){
				loadResourceThread.interrupt();
				loadResourceThread = null;
			}
			//加载时启动一次弹窗
			if(first && loadDataProgress != null){
				if(!loadDataProgress.isShowing()){
					loadDataProgress.show();
				}
			}
			Log.v("lzf",  "initListViewData+++++++++");
			loadResourceThread = new Thread() {
				public void run() {
					this.setName("load_data_thread");
					
					if (first) {
						// The server's song total is fetched once, on the first load, and used
						// later to detect the last page.
						svrCountSongTotal = DatabaseTools.getSongCountInDatabase(mHbmsApp, svrDevice);
					}
					
					pre_load_time = System.currentTimeMillis();
					Log.v("lzf", "nextid  = "+nextid);
					ArrayList<Song> localSong = getLocalCatchedSong(nextid);
					
					Log.v("lzf", "svrCountSongTotal , alreadyLoadSongCount "+svrCountSongTotal+"  "+alreadyLoadSongCount+ "  mSongItems.size  "+mSongItems.size());
						
					// Both branches group the list returned by getLocalCatchedSong, which is
					// mSongItems itself, so albums and artists cover every page loaded so far.
					if (svrCountSongTotal < LOAD_LIMIT) {
						getAlbumsBySongs(localSong);
						getArtistBySongs(localSong);
					} else {
						getAlbumsBySongs(mSongItems);
						getArtistBySongs(mSongItems);
					}

					// Loads the directory tree here too, so it may be ready before the directory
					// tab is opened.
					getDirMap();
					
					isDataLoading = false;
					Log.v("lzf", "isDataLoading = false");
					Misc.d(TAG, "load time:"+(System.currentTimeMillis()-pre_load_time));
					Log.v("lzf", "load time:"+(System.currentTimeMillis()-pre_load_time));
				}
			};
			loadResourceThread.start();
		}
	}
	
	/**
	 * Polls for the directory tree. Each round calls getDirMap; if the tree is not ready it posts
	 * USE_TIME with the round number, which shows an updating toast, then sleeps 3 s. Once it is
	 * ready it posts FINISH_GET_DIR_MAP and ends.
	 */
	private void get_Dir_Map_Info(){
		if(updateDirSource != null && updateDirSource .isAlive()){
		   updateDirSource.interrupt();
		   updateDirSource = null;
		}
		updateDirSource = new Thread(){
			int i;
			@Override
			public void run() {
				while(!isUIMissed){
					++i;
					getDirMap();
					if(!dirLoadFinish){
					   Message msg = new Message();
					   msg.what = USE_TIME;
					   msg.obj = i;
					   if(mUIHandler != null && !isUIMissed)
					       mUIHandler.sendMessage(msg);
					   try {
						// An interrupt only cuts the current sleep short. The loop itself ends on
						// isUIMissed or on success.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					}else{
						Message msg = new Message();
						   msg.what = FINISH_GET_DIR_MAP;
						   msg.obj = 22;
						   if(mUIHandler != null && !isUIMissed)
							  mUIHandler.sendMessage(msg);
						 break;
					}
				}
			}
		};
		updateDirSource.start();
	}
	
	@SuppressWarnings("unchecked")
	private void getDirMap(){
		if(isDirmapLoad){
			dirLoadFinish = true;
			return;
		}
		// Without a server there is nothing to load, so the load counts as finished and nothing is
		// posted.
		if(svrDevice == null)
			dirLoadFinish = true;
		else{
			dirLoadFinish = false;
			//获取播放器可以播放的音频码率合集
			ArrayList<Integer> funcTypeNoBuf = new ArrayList<Integer>();
			if(curDevice != null)
				funcTypeNoBuf.addAll(curDevice.getFuncPropBuffer());
			try{
				ObjectInputStream oin = new ObjectInputStream(this
						   .openFileInput(svrDevice.getDeviceId()));
				Object obj = oin.readObject();
				
				if(obj != null){
					//不支持格式的直接删除
					ArrayList<Object> dirMap = new ArrayList<Object>();
					Object obDirMap =null;
					dirMap.add(obj);
					// This walks the tree breadth-first, with dirMap as the queue of nodes still
					// to visit. Only Map nodes are descended, and every entry of
					// each.
					while(!dirMap.isEmpty()){
						obDirMap = dirMap.remove(0);
						if(obDirMap == null || !(obDirMap instanceof Map))
							continue;
						Iterator<Map.Entry<String, Object>> iterator = ((Map<String, Object>)obDirMap).entrySet().iterator(); // 获得map的Iterator
						while(iterator.hasNext()){
							Map.Entry<String,Object> nEntry = iterator.next();
							Object nData = nEntry.getValue();
							// A directory entry maps to a list that can hold subdirectory maps,
							// which are queued for a visit, and songs. Songs are removed through
							// the iterator, so the tree is filtered in place before it is posted.
							if(nData instanceof ArrayList<?>){
								Iterator<Object> dirDataIteraor = ((ArrayList<Object>)nData).iterator();
								while(dirDataIteraor.hasNext()){
									Object dirData = dirDataIteraor.next();
									if(dirData instanceof Map<?, ?>){
										dirMap.add(dirData);
									}else if(dirData instanceof Song){
										Song s = (Song) dirData;
										int playerFuncNo = Tools.getPlayerSongFormatFunctionNo(s.getSongFormat());
										// When the player's function list is empty, every song is
										// kept.
										if((funcTypeNoBuf != null && !funcTypeNoBuf.isEmpty()) && !funcTypeNoBuf.contains(playerFuncNo)){
											dirDataIteraor.remove();
										}
									}
								}
							}
						}
					}
				}
				// Marks the load done and hands the filtered tree to the UI thread, which builds
				// the directory adapter from it.
				dirLoadFinish = true;
				mUIHandler.obtainMessage(10003,obj).sendToTarget();
			}catch(StreamCorruptedException e){
				e.printStackTrace();
			}catch(FileNotFoundException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Groups songs by album name. For each song i, an album is built from it, or the existing
	 * album of that name in mAlbumItems is reused; every later song j with the same album name is
	 * added. Example: songs A(X), B(Y), C(X) give X with A and C and Y with B; at i=2 the album X
	 * already found is reused and C is not added again.
	 */
	private void getAlbumsBySongs(ArrayList<Song> songs) {
			try{
		boolean first = false;
		Album album = null;
		for (int i = 0; i < songs.size(); i++) {
			if(isUIMissed){
				return;
			}
			
			for (int j = i; j < songs.size(); j++) {
				if(isUIMissed){
					return;
				}
				if (!first) {
					album = new Album(songs.get(i).getAlbumName());
					album.addSong(songs.get(i));
					album.setArtistName(songs.get(i).getArtistName());
					if (mAlbumItems.contains(album)) {
						int index = mAlbumItems.indexOf(album);
						album = mAlbumItems.get(index);
					} else {
						// New albums are added to mAlbumItems only on the UI thread. The handler
						// stores the same object, so songs added below still show up, and its
						// contains check keeps an album of the same name from being added twice.
						Message.obtain(mUIHandler, MSG_ALBUM_CHANGED,album).sendToTarget();
					}
					first = true;
				}else{
					if (songs.get(i).getAlbumName().equals(songs.get(j).getAlbumName())) {
							ArrayList<Song> ss = album.getSongs();
							Song s = songs.get(j);
							if (!ss.contains(s)){
								ss.add(s);
							}
					}
				}
			}
			first = false;
		} 
			}catch(Exception e){
				Misc.v(TAG, ""+e);
			}
		}
	

	/**
	 * Groups songs first by artist name, then by album name within each artist. New artists are
	 * added to mArtistItems at once under the list's lock and also posted to the UI. The inner
	 * loop starts at j = i, so song i itself is placed into its album.
	 */
	private void getArtistBySongs(ArrayList<Song> songs) {
			try{
		boolean first = false;
		Artist artist = null;
		Album album = null;
		for (int i = 0; i < songs.size(); i++) {
			if(isUIMissed) return ;
			for (int j = i; j < songs.size(); j++) {
				if (!first) {
					if(isUIMissed) return ;
					artist = new Artist(songs.get(i).getArtistName());
					album = new Album(songs.get(i).getAlbumName());
					ArrayList<Album> abs = artist.getAllAlbums();
					if (abs.contains(album)) {
						int index = abs.indexOf(album);
						album = abs.get(index);
					}else{
						artist.addAlbum(album);
					}
					// Locked with the MSG_ARTIST_CHANGED handler, which adds to and reads the same
					// list on the UI thread.
					synchronized (mArtistItems) {
					if (mArtistItems.contains(artist)) {
						int index = mArtistItems.indexOf(artist);
						artist = mArtistItems.get(index);
					} else {
						mArtistItems.add(artist);
						Message.obtain(mUIHandler, MSG_ARTIST_CHANGED,artist).sendToTarget();
					}
					}
					first = true;
				}

				if (songs.get(i).getArtistName().equals(songs.get(j).getArtistName())) {
					if (songs.get(i).getAlbumName().equals(songs.get(j).getAlbumName())) {
							ArrayList<Song> ss = album.getSongs();
							Song s = songs.get(j);
							if (!ss.contains(s))
								ss.add(s);
					} else {
						// A different album by the same artist is reused by name if the artist
						// already has it; otherwise it is created with this song and attached to
						// the artist.
						Album album1 = new Album(songs.get(j).getAlbumName());
						ArrayList<Album> mAllAlbum = artist.getAllAlbums();
						if (mAllAlbum.contains(album1)) {
							int index = mAllAlbum.indexOf(album1);
							Album album2 = mAllAlbum.get(index);
							ArrayList<Song> ss = album2.getSongs();
							if(isUIMissed)
								return ;
							if(!ss.contains(songs.get(j)))
								ss.add(songs.get(j));
						} else {
							album1.addSong(songs.get(j));
							artist.addAlbum(album1);
						}
				    }
				}
			}
			first = false;
		}
			}catch(Exception e){
				Misc.v(TAG, ""+e);
			}
	}
	

	
	/**
	 * Groups albums into artists by each album's artist name and adds new artists to mArtistItems
	 * directly. It posts no message and takes no lock.
	 */
	private void getArtistByAlbums(ArrayList<Album> albums) {
		boolean first = false;
		Artist artist = null;
		for (int i = 0; i < albums.size(); i++) {
			for (int j = i; j < albums.size(); j++) {
				if (!first) {
					artist = new Artist(albums.get(i).getArtistName());
					artist.addAlbum(albums.get(i));
					if (mArtistItems.contains(artist)) {
						int index = mArtistItems.indexOf(artist);
						artist = mArtistItems.get(index);
					} else {
						mArtistItems.add(artist);
					}
					first = true;
				}
				if (albums.get(i).getArtistName().equals(albums.get(j).getArtistName())) {
					artist.addAlbum(albums.get(j));
				}
			}
			first = false;
		}
	}

	/**
	 * Picks the title icon for PC or phone libraries and stores its id for reuse. Other source
	 * types keep the id stored before.
	 */
	private void setSourceTypeImageView(MusicSourceType source) {

		switch (source) {
		case FromPCList:
			mMusicResourceTypeViewID = R.drawable.navi_pc_bt_bg;
			break;
		case FromMobileList:
			mMusicResourceTypeViewID = R.drawable.navi_phone_bt_bg;
			break;
		default:
			break;
		}
		mMusicLibraryTypeView.setImageResource(mMusicResourceTypeViewID);
	}


	/**
	 * Artist and album rows open the next level down by swapping which list is visible. A song row
	 * returns the song to the caller in phone message mode, opens the timer dialog in timer mode,
	 * and otherwise opens the play dialog.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int arg2,
			long arg3) {
		switch (parent.getId()) {
		case R.id.music_library_mng_tab_list_artist_con_artist_listvw_artist:
			
			Adapter abText = (Adapter)parent.getAdapter();
			Artist artist = (Artist)abText.getItem(arg2);
			ArrayList<Album> albums = artist.getAllAlbums();
			mArtistListView.setVisibility(View.INVISIBLE);
			artistAdapterAlbum.setData(albums);
			mArtistListAlbumView.setVisibility(View.VISIBLE);
			mArtistAlbumIn = true;
			mArtistAlbumSongIn = false;
			mMusicLibraryTypeView.setImageResource(R.drawable.naviback_bt_bg);
			
			
			break;
		case R.id.music_library_mng_tab_list_artist_con_artist_listvw_album:
			
			mArtistListAlbumView.setVisibility(View.INVISIBLE);
			Adapter albumsAdapter = (Adapter) parent.getAdapter();
			Album album = (Album) albumsAdapter.getItem(arg2);
			ArrayList<Song> ss = album.getSongs();
			artistAdapterSong.setData(ss);
			mArtistListSongsView.setVisibility(View.VISIBLE);
			mArtistAlbumSongIn = true;
			mArtistAlbumIn = true;
			
			break;
		case R.id.music_library_mng_tab_list_artist_con_artist_listvw_songs:
			
			Adapter sadapter = (Adapter) parent.getAdapter();
			Song song = (Song) sadapter.getItem(arg2);
			artistAdapterSong.setCurrentSelectedIndex(arg2);
			prsistentListViewPressedState((ListView) parent,view);
            if(isPhoneMsgPush){
            	Intent returnBackMsg = new Intent();
            	returnBackMsg.putExtra("song_name", song.getSongName());
            	returnBackMsg.putExtra("song_id", song.getSongID());
            	returnBackMsg.putExtra("song_source_id", song.getSongSourceID());
            	// Returns the picked song's name, id and source id to the calling activity, then
            	// closes.
            	setResult(RESULT_OK, returnBackMsg);
            	finish();
            }else if(isTimerMusicMode){
            	initTimerModeDlg(song,false);
            }else{
    			initPopDlg(song,false);
            }
			
			break;
		case R.id.music_library_mng_tab_list_album_con__listvw_album:
			
			Adapter albumAdapt = (Adapter) parent.getAdapter();
			Album alb1 = (Album) albumAdapt.getItem(arg2);
			ArrayList<Song> songs = alb1.getSongs();
			mAlbumListView.setVisibility(View.INVISIBLE);
			albumAdapterSongs.setData(songs);
			mAlbumListSongsView.setVisibility(View.VISIBLE);
			mAlbumSongsIn = true;
			mMusicLibraryTypeView.setImageResource(R.drawable.naviback_bt_bg);
			
			break;
		case R.id.music_library_mng_tab_list_album_con__listvw_songs:
		
			Adapter sadapter2 = (Adapter) parent.getAdapter();
			Song song2 = (Song) sadapter2.getItem(arg2);
			albumAdapterSongs.setCurrentSelectedIndex(arg2);
			prsistentListViewPressedState((ListView) parent,view);
			if(isPhoneMsgPush){
            	Intent returnBackMsg = new Intent();
            	returnBackMsg.putExtra("song_name", song2.getSongName());
            	returnBackMsg.putExtra("song_id", song2.getSongID());
            	returnBackMsg.putExtra("song_source_id", song2.getSongSourceID());
            	setResult(RESULT_OK, returnBackMsg);
            	finish();
            }else if(isTimerMusicMode){
            	initTimerModeDlg(song2,false);
            }else{
    			initPopDlg(song2,false);
            }
			break;
		case R.id.music_library_mng_tab_list_songs_con__listvw_songs:
			
			Adapter adapter = (Adapter) parent.getAdapter();
			Song item = (Song) adapter.getItem(arg2);
			prsistentListViewPressedState((ListView) parent,view);
			songsAdapter.setCurrentSelectedIndex(arg2);
			// While multi-select is on, a click on the song tab only moves the highlight.
			if(!isMultiSelectMode){
				if(isPhoneMsgPush){
	            	Intent returnBackMsg = new Intent();
	            	returnBackMsg.putExtra("song_name", item.getSongName());
	            	returnBackMsg.putExtra("song_id", item.getSongID());
	            	returnBackMsg.putExtra("song_source_id", item.getSongSourceID());
	            	setResult(RESULT_OK, returnBackMsg);
	            	finish();
	            }else if(isTimerMusicMode){
					initTimerModeDlg(item,false);
	            }else{
					initPopDlg(item,false);
	            }
			}
			break;
		default:
			return;
		}
	}
	
	/**
	 * Keeps one highlighted row per list: the list's tag holds the last highlighted row view,
	 * which is reset before the new row is marked.
	 */
	private void prsistentListViewPressedState(ListView parent,View curView){
		View oldPanView = (View)parent.getTag();
		if(oldPanView != null)
			oldPanView.setBackgroundResource(R.drawable.source_list_item_normal);
		parent.setTag(curView);
		curView.setBackgroundResource(R.drawable.source_list_item_selected);
	}
	
	/**
	 * Long-pressing a song enters song multi-select, with the queued songs preselected. It does
	 * nothing while the player's task-mode byte is non-zero or in phone message mode. Returning
	 * true consumes the event in every case.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,	long arg3) {
		switch (arg0.getId()) {
		case R.id.music_library_mng_tab_list_songs_con__listvw_songs:
			//判断当前是否有正在执行的定时任务
			if(curDevice != null){
				byte[] taskMode = curDevice.getCurTaskModeBuffer();
				if(taskMode[0] != 0){
					return true;
				}
			}
			if(!isPhoneMsgPush){
				getCurrentPlayingStatusAndPlayingQueue() ;
				markSongIncurQueue();
				songsAdapter.setMultiSelectMode(true);
				mMultiCntView.setVisibility(View.VISIBLE);
				mMusicCntView.setVisibility(View.GONE);
				isMultiSelectMode = true;
				isDirMulSelectMode = false;
			}
			break;
		default:
			break;
		}
		return true;
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {	
		 //多选界面取消
		case R.id.music_library_mng_favorite_edit_bottom_bt_cancel:
			if(isMultiSelectMode){
			    if(curDevice != null){
				   mMusicCntView.setVisibility(View.VISIBLE);
				   mMultiCntView.setVisibility(View.GONE);
				   
			    }else{
			       mMusicCntView.setVisibility(View.GONE);
				   mMultiCntView.setVisibility(View.GONE);
			    }
			    songsAdapter.setMultiSelectMode(false);
			    isMultiSelectMode = false;
			}else if(isDirMulSelectMode){
				if(dirAdapter != null)
					dirAdapter.checkAllItems(isCheckAllMode);
				// In directory multi-select the cancel button selects all on its first press, then
				// its label changes to unselect-all and isCheckAllMode becomes false, so later
				// presses pass false.
				if(isCheckAllMode){
					isCheckAllMode = false;
				    CancelTextView.setText(R.string.unselect_all);
				}
			}
			break;
		case R.id.music_library_mng_favorite_edit_bottom_bt_ok: // 多选界面的确定
			Album tmpAlbum = null ;
			 ArrayList<Song> selectSong = null;
			 if(mIsInSongTab){
				 selectSong = (ArrayList<Song>)songsAdapter.getMulSelectSong();
			     tmpAlbum = new Album(String.format(getResources().getText(R.string.song_count_tip).toString(), selectSong.size()));
			     tmpAlbum.setSongs(selectSong);
			 }
			 else if(mIsInDirTab){
				 selectSong = (ArrayList<Song>) dirAdapter.getSelectedSongs();
				 Log.v("lzf", "selectSong.size() = "+selectSong.size());
				 // The cap defaults to 25 songs without a player, otherwise it is the player's
				 // queue maximum. Example: 40 selected with a maximum of 30 sends the first 30.
				 int selectSongCount = 25;
				 if(curDevice != null)
					 selectSongCount = DeviceManager.mDeviceContainer.get(DeviceManager.mDeviceContainer.indexOf(curDevice)).getSongQueueMaxCount();
				 if(selectSong.size()>selectSongCount){
					 List<Song>frontSelectedSong = selectSong.subList(0, selectSongCount);
					 selectSong = new ArrayList<Song>(frontSelectedSong);
				 }
			     tmpAlbum = new Album(String.format(getResources().getText(R.string.song_count_tip).toString(), selectSong.size()));
			     tmpAlbum.setSongs(selectSong);
			 }
			
		     // Timer mode gets the selection wrapped in an Album; the play dialog gets the list
		     // itself, so its title shows a song count.
		     if(isTimerMusicMode){
		    	 initTimerModeDlg(tmpAlbum,true);
		     }else{
		    	 Log.v("lzf", "initPopDlg");
		    	 initPopDlg(selectSong,true);
		     }
		     break;	 
		}
	}
	/**
	 * Dialog that adds the picked songs to timer music. The first button appends; the second
	 * replaces. In edit mode the target is the timer at curTimerIndex, skipped if the index is out
	 * of range; otherwise it is DeviceManager.curTimerMusicList, where duplicates are skipped.
	 */
	private void initTimerModeDlg(Object obj,final boolean multiMode){
		if(obj != null){
			View dlgView = this.getLayoutInflater().inflate(R.layout.two_bt_pop_dlg, null);
			final Dialog dlg = new Dialog(this);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	        WindowManager.LayoutParams para = new WindowManager.LayoutParams();
	        dlg.addContentView(dlgView,para);
			Button quit_bt = (Button) dlg.findViewById(R.id.bt_return);
		    quit_bt.setOnClickListener(new OnClickListener() {
			    @Override
			    public void onClick(View v) {
				    dlg.dismiss();
			    }
			});
		    
			TextView titleView = (TextView) dlg.findViewById(R.id.two_bt_pop_dlg_title);
			titleView.setText(getPopTitleString(obj));
			
			Button first_bt = (Button) dlg.findViewById(R.id.two_bt_pop_dlg_first_bt);
			first_bt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ArrayList<SongQueueItem> ss = getSongQueueItems(obj);
					if(isEditMode){
						 if(curTimerIndex >= 0 && curTimerIndex < DeviceManager.mAllHbmsTimer.size()){
							 HbmsTimer curTimerMisc = DeviceManager.mAllHbmsTimer.get(curTimerIndex);
							 for(SongQueueItem  s:ss){
								 curTimerMisc.AddSongQueueItem(s);
							 }
					     }
					}else{
					     for(SongQueueItem  s: ss){
					    	 if(!DeviceManager.curTimerMusicList.contains(s))
					    	     DeviceManager.curTimerMusicList.add(s);
					     }
					}
					dlg.dismiss();
					if(multiMode){
						songsAdapter.setMultiSelectMode(false);
						mMultiCntView.setVisibility(View.GONE);
					}
				}
			});
			Button second_bt = (Button) dlg.findViewById(R.id.two_bt_pop_dlg_second_bt);
		    second_bt.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			    	ArrayList<SongQueueItem> ss = getSongQueueItems(obj);
			    	if(isEditMode){
						 if(curTimerIndex>=0 && curTimerIndex <DeviceManager.mAllHbmsTimer.size()){
							 HbmsTimer curTimerMisc = DeviceManager.mAllHbmsTimer.get(curTimerIndex);
							 // Replace empties the queue of every TimerMisc in the timer before
							 // adding the new items.
							 for (TimerMisc tm : curTimerMisc.getAllTimerMiscInfo()) tm.emptyTimerQueueItem();
							 for(SongQueueItem  s:ss){
								 curTimerMisc.AddSongQueueItem(s);
							 }
					     }
					}else{
						DeviceManager.curTimerMusicList.clear();
					    for(SongQueueItem  s:ss){
					    	if(!DeviceManager.curTimerMusicList.contains(s))
						        DeviceManager.curTimerMusicList.add(s);
					    }
					}
				       dlg.dismiss();
				       if(multiMode){
				          songsAdapter.setMultiSelectMode(false);
				          mMultiCntView.setVisibility(View.GONE);
				       }
			        }
		        });
			    dlg.show();
		 }
	}
	
	//弹出窗体， 歌曲播放控件
	private void initPopDlg(final Object obj,final boolean mulMode) {
		if(curDevice != null){
			byte[] taskMode = curDevice.getCurTaskModeBuffer();
			//有定时任务在执行时不弹出
			if(taskMode[0] != 0){
			    return;
			}
		}
		final Dialog dlg = new Dialog(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		View dlgView = LayoutInflater.from(this).inflate(R.layout.music_source_pop_dlg, null);
        WindowManager.LayoutParams para = new WindowManager.LayoutParams();
        dlg.addContentView(dlgView,para);
        dlg.setOnCancelListener(this);

		TextView sTitleView = (TextView)dlgView.findViewById(R.id.cur_selected_song_name);
		sTitleView.setText(getPopTitleString(obj));
		Log.v("lzf", "lakdflaskfjd   "+getPopTitleString(obj));
		View quit = dlg.findViewById(R.id.bt_return);
		quit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});
		
		View btPlay = dlg.findViewById(R.id.bt_playing_now);
		btPlay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// With no player selected, the chooser picks one and then runs the same
					// action.
					if(curDevice == null)
						showChoiceSinglePlayerDialog(obj, QueueOperationMode.NowPlaying,mulMode,true);
					else{
						if(DeviceManager.isDeviceExist(curDevice)){
					        doNowPlayingCmd(obj,mulMode);
						}else{
							Toast.makeText(MusicLibraryMngActivity.this, "Current player offline", Toast.LENGTH_SHORT).show();
						}
					}
					// After a multi-select action the selection mode is closed and the playing bar
					// returns if a player is set.
					if(mulMode){
						songsAdapter.setMultiSelectMode(false);
						isMultiSelectMode = false;
						mMultiCntView.setVisibility(View.GONE);
						if(curDevice != null)
						  mMusicCntView.setVisibility(View.VISIBLE);
						if(isDirMulSelectMode){
							dirAdapter.checkAllItems(false);
						}
					}
					dlg.cancel();
				}
		});

		View addToPlayList = dlg.findViewById(R.id.bt_add_to_playlist);
		addToPlayList.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(curDevice == null)
					showChoiceSinglePlayerDialog(obj, QueueOperationMode.AddToQueue,mulMode,true);
				else{
					if(DeviceManager.isDeviceExist(curDevice)){
						if(curDevice.isPlayerDevice())
							 doAddToPlayLists(obj,mulMode);
						else{
							doAddToPlayLists(obj,mulMode);
						}
					}else{
						Toast.makeText(MusicLibraryMngActivity.this, "Current player offline", Toast.LENGTH_SHORT).show();
					}
				}
				//停止前面播放的控制
				mShouldDispatchPlayCmd = false;
				
				if(mulMode){
					songsAdapter.setMultiSelectMode(false);
					isMultiSelectMode = false;
					mMultiCntView.setVisibility(View.GONE);
					if(curDevice != null)
					  mMusicCntView.setVisibility(View.VISIBLE);
					if(isDirMulSelectMode){
						dirAdapter.checkAllItems(false);
					}
				}
				dlg.cancel();
			}
			});
		
		View replacePlayList = dlg.findViewById(R.id.bt_repalce_cur_playlist);
		replacePlayList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(curDevice == null)
					showChoiceSinglePlayerDialog(obj, QueueOperationMode.ReplaceQueue,mulMode,true);
				else{
					if(DeviceManager.isDeviceExist(curDevice)){
					   doRepalceQueueCmd(obj,mulMode);
					}else{
						Toast.makeText(MusicLibraryMngActivity.this, "Current player offline", Toast.LENGTH_SHORT).show();
					}
				}
				if(mulMode){
					songsAdapter.setMultiSelectMode(false);
					isMultiSelectMode = false;
					mMultiCntView.setVisibility(View.GONE);
					if(curDevice != null)
					  mMusicCntView.setVisibility(View.VISIBLE);
					if(isDirMulSelectMode){
						dirAdapter.checkAllItems(false);
					}
				}
				//停止前面播放的控制
				mShouldDispatchPlayCmd = false;
				dlg.cancel();
			}
		});
		final ContentResolver conResolver = getContentResolver();
		View addToMyFavorite = dlg.findViewById(R.id.bt_add_to_myfavorite);
		if(mulMode)
			addToMyFavorite.setVisibility(View.GONE);
		else
			addToMyFavorite.setVisibility(View.VISIBLE);
		// A song that is already a favorite shows the favorited look, and pressing the button
		// removes it.
		if((obj != null) && (obj instanceof Song) && ((Song)obj).isFavorite()){
			Button favbt =  (Button)addToMyFavorite;
			favbt.setBackgroundResource(R.drawable.popmin_bnt_bg_o);
			favbt.setText(R.string.pop_dlg_favorited);
		}
		addToMyFavorite.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(obj != null && obj instanceof Song){
					Song song = (Song)obj;
					Uri update_uri = Uri.parse("content://com.duya.provider.Musicsource/table_song/" +
							 song.getSongSourceID() + "/" + song.getSongID());
					// Adding sets is_fav on the song row and inserts a copy into the favorites
					// table; removing clears is_fav and deletes the matching favorites row.
					if(!song.isFavorite()){
					   ContentValues conValues = new ContentValues();
					   conValues.put("is_fav", true);
					   conResolver.update(update_uri,conValues, null, null);
					   conValues.put("song_id",song.getSongID());
					   conValues.put("source_id",song.getSongSourceID());
					   conValues.put("song_name",song.getSongName());
					   conValues.put("song_album_name", song.getAlbumName());
					   conValues.put("song_artist", song.getArtistName());
					   conValues.put("is_song_pic_req", song.isSongThumbnailRequested());
					   conValues.put("ip", song.getIpString());
					   conResolver.insert(SongsInfo.SongMisc.CONTENT_URI_MYFAVOR, conValues);
					   song.setFavorite(true);
					   songsAdapter.notifyDataSetChanged();
					}else{
					   song.setFavorite(false);
					   songsAdapter.notifyDataSetChanged();
					   ContentValues conValues = new ContentValues();
					   conValues.put("is_fav",false);
					   conResolver.update(update_uri,conValues, null, null);
					   conResolver.delete(SongsInfo.SongMisc.CONTENT_URI_MYFAVOR,
							   "source_id='" + song.getSongSourceID() + 
							   "' and  song_id='" + song.getSongID()+"'", null);
					}
				}
				dlg.cancel();
			}});
			
			View doDownLoad = dlg.findViewById(R.id.bt_download_tolocal);
			// Download is hidden when the first player found has the same id as this server.
			ArrayList<Device> mPlayer = DeviceManager.getAllPlayerDevice(false);
			if(mPlayer.size()>0){
				if(svrDevice != null && mPlayer.get(0).getDeviceId().equalsIgnoreCase(svrDevice.getDeviceId())){
					doDownLoad.setVisibility(View.GONE);
				}
			}
			doDownLoad.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The chooser is opened with player=false, so it lists music servers as
					// download targets rather than players.
					showChoiceSinglePlayerDialog(obj, QueueOperationMode.Download,false,false);
					if(mulMode){
						songsAdapter.setMultiSelectMode(false);
						isMultiSelectMode = false;
						mMultiCntView.setVisibility(View.GONE);
						 if(curDevice != null)
							  mMusicCntView.setVisibility(View.VISIBLE);
						if(isDirMulSelectMode){
							dirAdapter.checkAllItems(false);
						}	
					}
					dlg.cancel();
				}
			});
			View doDeleteBt = dlg.findViewById(R.id.bt_delete);
			doDeleteBt.setVisibility(View.GONE);
			doDeleteBt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.cancel();
				}
			});
		dlg.show();
	}

	/**
	 * Sends an add-to-queue command to the player through message 10. Songs are appended at the
	 * current queue length, so they go after the existing queue.
	 */
	private void doAddToPlayLists(Object obj,boolean multiMode) {
		if (obj != null) {
			int maxQueue = Config.PLAYER_QUEUE_MAX_LENGTH;
			if(curDevice != null && curDevice.isPlayerDevice())
				maxQueue = curDevice.getSongQueueMaxCount();
			getCurrentPlayingStatusAndPlayingQueue();
			ArrayList<SongQueueItem> ss = getSongQueueItems(obj);
			//重复添加
			isAlReadyAdded = false;
			overMode = false;
				SongQueueEditCmd cmd = new SongQueueEditCmd(curDevice, (short) 0, SongQueueEditCmd.QueueOperate.add,curDevice.getCurrentPlayerQueueVersion());
				Log.v("lzf", "setIndexToAddSong  "+curSongQueue.size());
				cmd.setIndexToAddSong(curSongQueue.size());
				if (curDevice != null && curDevice.isCoordinatorDevice()) {
					cmd.setGpId(DeviceManager.curGroupID);
				}
				// When the queue and the new batch both fill the maximum, the last new item is
				// dropped. Example: max 50, queue 50 and 50 new items sends 49.
				if(curSongQueue.size() == maxQueue && ss.size() == maxQueue){
					ss.remove(maxQueue-1);
				}
				cmd.setSongQueue(ss);
				if(!isAlReadyAdded && !overMode)
					Message.obtain(mHbmsServiceHandler, 10,cmd).sendToTarget();
		}
	}

	/**
	 * Queues the songs and starts playing the first new one. A player at this phone's own IP gets
	 * the songs appended to its queue in DeviceManager directly. Other players get a queue edit
	 * command, and the play index is worked out from curSongQueue.
	 */
	private void doNowPlayingCmd(Object obj,boolean multiMode) {
		if (obj != null) {
			getCurrentPlayingStatusAndPlayingQueue();
			ArrayList<SongQueueItem> ss = getSongQueueItems(obj);
			if(curDevice != null && curDevice.getDeviceIp().equals(Tools.getLocalHostIp())){
				//加入队列中
				ArrayList<SongQueueItem> sss = DeviceManager.mAllSongQueue.get(curDevice);
				if(sss == null){
					 sss = new ArrayList<SongQueueItem>();
					 sss.addAll(ss);
					 DeviceManager.mAllSongQueue.put(curDevice, sss);
				}else{
					 sss.addAll(ss);
				}
			}else{
				try{
				// 发命令的同时 ，同样得发播放命令
				SongQueueEditCmd cmd = new SongQueueEditCmd(curDevice, (short) 0, SongQueueEditCmd.QueueOperate.add,curDevice.getCurrentPlayerQueueVersion());
				// 插到当前队列末尾;
				if(multiMode && curSongQueue != null){
				// 删除来自当前曲库的歌曲
				 ArrayList<SongQueueItem> sitem = new ArrayList<SongQueueItem>();
				 for(SongQueueItem s:curSongQueue){
					 if(s.getDmsID().equalsIgnoreCase(svrDevice.getDeviceId())){
					    sitem.add(s);
					 }
				  }
				 if(!isDirMulSelectMode)
				     curSongQueue.removeAll(sitem);
				 cmd.setOpMode(SongQueueEditCmd.QueueOperate.totalreplace);
			    }
				cmd.setIndexToAddSong(curSongQueue.size());
				//重复添加
				isAlReadyAdded = false;
				overMode = false;
				if (curDevice != null && curDevice.isCoordinatorDevice()) {
					cmd.setGpId(DeviceManager.curGroupID);
				}
				int index;
				if(!curSongQueue.isEmpty()){
					ArrayList<SongQueueItem> notSupportFormatSong = new ArrayList<SongQueueItem>();
					// With a non-empty queue, each supported song is appended to curSongQueue. In
					// single mode an unsupported song shows a toast and aborts; in multi-select it
					// is only left out.
					for(SongQueueItem s:ss){
						if (Tools.isSupportedMusicFormat(curDevice, s.getSongId()) == false){
							if(multiMode){
								notSupportFormatSong.add(s);
							}else{
							    UiTools.ShowToast(this, R.string.not_support_format);
							    return;
						    }
						}else{
							  curSongQueue.add(s);
						}
					}
					maxQueue = Config.PLAYER_QUEUE_MAX_LENGTH;
					if(curDevice != null && curDevice.isPlayerDevice())
					    maxQueue = curDevice.getSongQueueMaxCount();
					if(multiMode){
					   ss.removeAll(notSupportFormatSong);
					   if(curSongQueue.size()<=maxQueue)
		                   cmd.setSongQueue(curSongQueue);
		               else{
			               int addIndex = curSongQueue.size()-maxQueue;
			               List<SongQueueItem> s = curSongQueue.subList(addIndex, curSongQueue.size());
			               curSongQueue = new ArrayList<SongQueueItem>(s);
			               cmd.setSongQueue(curSongQueue);
				       }
					}else{
					   cmd.setSongQueue(ss);
					}
					// The index points at the first new song. Example: 5 queued plus 1 new gives a
					// size of 6 and index 5; the 1-based play index sent is 6. If the queue
					// overflowed, the last item is used.
					if(curSongQueue.size()<=maxQueue){
						if (isAlReadyAdded){
							index = curSongQueue.indexOf(ss.get(0));
						}else{
							index = curSongQueue.size()-ss.size();
							if(index < 0)
								index = 0;
							
						}
					}else{
						index = curSongQueue.size()-1;
					}
				}else{
					// With an empty queue, multi-select keeps the last maxQueue songs of the
					// batch, and playback starts at the first item.
					int maxQueue = Config.PLAYER_QUEUE_MAX_LENGTH;
					if(curDevice != null && curDevice.isPlayerDevice())
						maxQueue = curDevice.getSongQueueMaxCount();
					if(multiMode){
					  if(ss.size()>maxQueue){
						 int subIndex = ss.size()-maxQueue;
						 List<SongQueueItem>s = ss.subList(subIndex, ss.size());
						 curSongQueue.addAll(s);
					   }else{
						 curSongQueue.addAll(ss);
					   }
					   cmd.setSongQueue(curSongQueue);
					}else{
					   cmd.setSongQueue(ss);
					   curSongQueue.addAll(ss);
					}
					index = 0;
				}
				if(!isAlReadyAdded && !overMode){
					cmd.setPlayThisCmdQueue(true, index + 1);
					mShouldDispatchPlayCmd = false;
					Message.obtain(mHbmsServiceHandler,10, cmd).sendToTarget();
				}
				PlayingMode playingMode = new PlayingMode(PlayingMode.PlayingAction.PlaySomeone);
				playingMode.setSongIndex(index + 1);
				nowPlayingCmd = new PlayingControlCmd(curDevice, playingMode);
				if (curDevice != null && curDevice.isCoordinatorDevice()) {
					nowPlayingCmd.setGroupID(DeviceManager.curGroupID);
				}
				// isAlReadyAdded was reset above, so the else branch runs here:
				// mShouldDispatchPlayCmd ends true, and handler case 11 later sends nowPlayingCmd.
				if (isAlReadyAdded) {
					Message.obtain(mHbmsServiceHandler,14, nowPlayingCmd).sendToTarget();
					mShouldDispatchPlayCmd = false;
				} else {
					mShouldDispatchPlayCmd = true;
				}

				// Updates the shown status at once and marks it as an active update. Handler case
				// 13/15 then ignores status from the device for 5 seconds, so the bar does not
				// flicker back.
				if (curPlayingStatus != null) {
					curPlayingStatus.curPlayingSong = DatabaseTools.getSongFromDataBase(mHbmsApp, curSongQueue.get(index).getDmsID(),
							curSongQueue.get(index).getSongId());
					Misc.d("test", "index="+index+"cur playing  = " + curPlayingStatus.curPlayingSong.toString());
					curPlayingStatus.curPlayingIndex = index+1;
					curPlayingStatus.curPlayingStatus = PlayingStatus.Status.playing;
					curPlayingStatus.curProgress = 0;
					curPlayingStatus.isActiveUpdate = true;
					curPlayingStatus.activeUpdateTimeTick = System.currentTimeMillis();
					mMusicCntView.updatePlayingStatus(curPlayingStatus,curDevice);
					if(mUIHandler != null)
						Message.obtain(mUIHandler, 15,curDevice).sendToTarget();
					}
				}catch(Exception e){
					Misc.e("addplay", e.toString(), e);
				}
			 }
		}
	}
   // replace queue
	private void doRepalceQueueCmd(Object obj,boolean multiMode) {
		if (obj != null) {
			getCurrentPlayingStatusAndPlayingQueue();
			ArrayList<SongQueueItem> ss = getSongQueueItems(obj);
			SongQueueEditCmd cmd = new SongQueueEditCmd(curDevice, (short) 0, SongQueueEditCmd.QueueOperate.totalreplace,
					curDevice.getCurrentPlayerQueueVersion());
			cmd.setIndexToAddSong(0);
			if (curDevice != null && curDevice.isCoordinatorDevice()) {
				cmd.setGpId(DeviceManager.curGroupID);
			}
			if(curDevice != null && curDevice.getDeviceIp().equals(Tools.getLocalHostIp())){
				ArrayList<SongQueueItem> sss = DeviceManager.mAllSongQueue.get(curDevice);
				if(sss == null){
					 sss = new ArrayList<SongQueueItem>();
					 sss.addAll(ss);
					 DeviceManager.mAllSongQueue.put(curDevice, sss);
				}else{
					 sss.clear();
					 sss.addAll(ss);
				}
			}else{
				if(curSongQueue == null)
					curSongQueue = new ArrayList<SongQueueItem>();
				curSongQueue.removeAll(curSongQueue);
				curSongQueue.addAll(ss);
				int maxQueue = Config.PLAYER_QUEUE_MAX_LENGTH;
				if(curDevice != null && curDevice.isPlayerDevice())
					maxQueue = curDevice.getSongQueueMaxCount();
				if(multiMode){
					if(curSongQueue.size()<=maxQueue){
						cmd.setSongQueue(curSongQueue);
					}else{
						List<SongQueueItem> s = curSongQueue.subList(0, maxQueue);
						cmd.setSongQueue(new ArrayList<SongQueueItem>(s));
					}
				}else{
					cmd.setSongQueue(curSongQueue);
				}
				// 此处，表示当前播放的为列表第一首
				cmd.setPlayThisCmdQueue(true, 1);
				// 不需要再单独发送播放命令
				mShouldDispatchPlayCmd = false;
				Message.obtain(mHbmsServiceHandler, 10,cmd).sendToTarget();
			}
		}
	}

	/**
	 * Posts one download job per song to the service handler as message 65, targeting device tar.
	 * An album gives one job per song; other types are ignored.
	 */
	private void doDispatchFileDownloadJob(Object src, Device tar) {
		if (src == null || tar == null) {
			return;
		}
		if (src instanceof Song) {
			Song s = (Song) src;
			MusicFileDownloadJob fdJob = new MusicFileDownloadJob(tar, s, 0);
			if (mHbmsServiceHandler != null) {
				Message.obtain(mHbmsServiceHandler, 65, fdJob).sendToTarget();
			}
		} else if (src instanceof Album) {
			Album a = (Album) src;
			ArrayList<Song> ss = a.getSongs();
			for (Song song : ss) {
				MusicFileDownloadJob fdJob = new MusicFileDownloadJob(tar, song, 0);
				if (mHbmsServiceHandler != null) {
					Message.obtain(mHbmsServiceHandler, 65, fdJob).sendToTarget();
				}
			}
		}
	}

	/**
	 * 
	 * 弹出对话框选择播放器操作的文件：主接口，显示选择对话框后，只需要在回调接口实现业务即可，业务中可以自行判断Item的类型。 对象类型是：Player或者MusicServer
	 * 
	 */
	private void showChoiceSinglePlayerDialog(final Object queue,
			final QueueOperationMode opMode,final boolean mulMode,final boolean player) {
		// Lists players when player is true. Otherwise it lists music servers with a working
		// command channel, minus this library's own server and any server whose id matches a
		// player's id. A picked player becomes the current device, both here and in DeviceManager,
		// before opMode is run.
		ArrayList<Device> devices = null;
		if(!player){
			//去除不需要的机子
			ArrayList<Device> mPlayer = DeviceManager.getAllPlayerDevice(false);
			devices = DeviceManager.getCmdChnlOkAllMusicServerDevice();
			ArrayList<Device> delDevice = new ArrayList<Device>();
			// Falls back to the intent's source id when the server device is not known.
			String thisSvrMac = svrDevice != null ? svrDevice.getDeviceId() : mSourceID;
			for(Device dev:devices){
	    		if(mPlayer.size()>0){
	    		    for(Device devPlayer:mPlayer){
           		    	if(dev.getDeviceId().equalsIgnoreCase(thisSvrMac) || dev.getDeviceId().equalsIgnoreCase(devPlayer.getDeviceId()))
           		    		delDevice.add(dev);
	    		    }
	    		}else{
	    			if(dev.getDeviceId().equalsIgnoreCase(thisSvrMac))
	    			   delDevice.add(dev);
	    		}
			}
			devices.removeAll(delDevice);
		}else{
			devices = DeviceManager.getAllPlayerDevice(false);
		}
		if (devices != null && (!devices.isEmpty())) {
			final SingleChoicePlayerDialog sigDialog = new SingleChoicePlayerDialog(this, devices);
			if(!player)
				sigDialog.setDlgTitle(R.string.choice_single_source_tip);
			sigDialog.show();
			sigDialog.setOnOKButtonListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Object obj = sigDialog.getSelectedItem();
					if (obj != null && obj instanceof Device) {
						Device dev = (Device) obj;
						if(dev.isPlayerDevice()){
						   curDevice = dev;
						   DeviceManager.curDevice = curDevice;
						}

						switch (opMode) {
						case AddToQueue:
							doAddToPlayLists(queue,mulMode);
							break;
						case NowPlaying:
							doNowPlayingCmd(queue,mulMode);
							break;
						case ReplaceQueue:
							doRepalceQueueCmd(queue,mulMode);
							break;
						case Download:
							doDispatchFileDownloadJob(queue, dev);
							break;
						}
						if(player){
							mDeviceViewName.setText(curDevice.getDeviceName());
							mMusicCntView.setVisibility(View.VISIBLE);
						}	
					}
					if (obj != null){
						Misc.d("singlechoice", obj.toString());
					}
				}
			});
		} else {
			// An empty list gives a toast saying there are no players or no sources.
			if(player)
			   Toast.makeText(this, "No players!", Toast.LENGTH_LONG).show();
			else
			   Toast.makeText(this, "No Sources!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Writes the count text into a footer's counter view and relayouts it. A null view is ignored.
	 */
	private void updateCounterUI(View view, String text) {
		if (view != null) {
			TextView textView = (TextView) view.findViewById(R.id.tv_counter);
			textView.setText(text);
			view.requestLayout();
		}
	}

	
	/**
	 * 获得弹出窗标题
	 * @param obj
	 * @return
	 */
	private String getPopTitleString(Object obj) {
		// Title for the action dialog: the name of a song, artist or album, a song count for a
		// list, and an empty string for null or any other type.
		String s = "";
		if (obj == null) {
			s = "";
		} else if (obj instanceof Song) {
			Song song = (Song) obj;

			s = song.getSongName();
		} else if (obj instanceof Artist) {
			Artist artist = (Artist) obj;
			s = artist.getArtistName();
		} else if (obj instanceof Album) {
			Album album = (Album) obj;
			s = album.getAlbumName();
		} else if (obj instanceof ArrayList<?>) {
			int i = ((ArrayList<?>) obj).size();
			s = String.format(getResources().getText(R.string.song_count_tip).toString(), i);
		}
		return s;
	}

	/**
	 * 获得队列操作对象
	 * @param obj
	 * @return
	 */
	private ArrayList<SongQueueItem> getSongQueueItems(Object obj) {
		// Flattens a song list, song, album or artist into queue items. Each item gets the IP of
		// the song's music server, looked up by source id. A song whose server is not found is
		// skipped.
		ArrayList<SongQueueItem> items = new ArrayList<SongQueueItem>();
		if(obj instanceof ArrayList<?>){
			ArrayList<Song> ss = (ArrayList<Song>)obj;
			for (Song song : ss) {
				Device source = DeviceManager.getDeviceByID(song.getSongSourceID(), DeviceType.MusicServer);
				 if(source != null)
				      items.add(new SongQueueItem(song.getSongSourceID(), source.getDeviceIp(), 5001, song.getSongID()));
			}
			Log.v("lzf", "instanceof arraylist");
		}
		if (obj instanceof Song) {
			Song s = (Song) obj;
			Device source = DeviceManager.getDeviceByID(s.getSongSourceID(), DeviceType.MusicServer);
			 if(source != null)
			       items.add(new SongQueueItem(s.getSongSourceID(), source.getDeviceIp(), 5001, s.getSongID()));
		}
		if (obj instanceof Album) {
			Album a = (Album) obj;
			ArrayList<Song> ss = a.getSongs();
			for (int i = 0; i < ss.size(); i++) {
				Song s = ss.get(i);
				Device source = DeviceManager.getDeviceByID(s.getSongSourceID(), DeviceType.MusicServer);
				 if(source != null)
				     items.add(new SongQueueItem(s.getSongSourceID(), source.getDeviceIp(), 5001, s.getSongID()));
			}
		}
		if (obj instanceof Artist) {
			Artist at = (Artist) obj;
			ArrayList<Album> as = at.getAllAlbums();
			for (int i = 0; i < as.size(); i++) {
				ArrayList<Song> ss = as.get(i).getSongs();
				for (int j = 0; j < ss.size(); j++) {
					Song s = ss.get(j);
					Device source = DeviceManager.getDeviceByID(s.getSongSourceID(), DeviceType.MusicServer);
					 if(source != null)
					     items.add(new SongQueueItem(s.getSongSourceID(), source.getDeviceIp(), 5001, s.getSongID()));
				}
			}
		}

		return items;
	}

	{
		// The handler is created in an instance initializer, so it exists before onCreate and is
		// bound to the thread that constructs the activity. Background threads and the service
		// post to it.
		mUIHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
					switch (msg.what) {
					case 11:
						// 下发待执行的播放命令并注册保活
						if(mShouldDispatchPlayCmd){
							if(nowPlayingCmd != null)
								Message.obtain(mHbmsServiceHandler, 14, nowPlayingCmd).sendToTarget();
							else
								Misc.d(TAG, "Now playing cmd is null.");
						}
						if(mHbmsServiceHandler != null && curDevice != null)
							Message.obtain(mHbmsServiceHandler, 8, DeviceType.Player.ordinal(), 0, curDevice).sendToTarget();
						mShouldDispatchPlayCmd = false;
						break;
					// Case 99 falls through into 57 and shows the same offline prompt.
					case 99:
						Log.v("lzf", "galakjf");
						// 继续执行离线提示
					case 57:{
						Object oj = msg.obj;
						// The prompt appears when the message names the current player or when
						// that player has left DeviceManager's list. Confirming it returns to
						// MainActivity.
						if((curDevice != null && curDevice.equals(oj)) || (curDevice != null && (!DeviceManager.isDeviceExist(curDevice)))){
							String tip = getString(R.string.player_offline_tip).replace("$",curDevice.getDeviceName());
							MessageBox msgBox = new MessageBox(MusicLibraryMngActivity.this, 1);
							if (msgBox.showYesDialog(tip, R.drawable.notice) == 0) {
								Intent intent = new Intent(MusicLibraryMngActivity.this,MainActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(intent);
								MusicLibraryMngActivity.this.finish();
							}
						}
					}
					break;
					
					case 1300:{
						Intent intent = new Intent(MusicLibraryMngActivity.this,MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
						MusicLibraryMngActivity.this.finish();
						break;
					}
					
					// When the device in the message is this library's server, the activity
					// closes.
					case 40:{
						Object oj = msg.obj;
						if(oj != null){
							Device dev = (Device)oj;
							if(dev.equals(svrDevice)){
								finish();
								return;
							}
						}
						break;
					}
					
					//lock
					case 64:{
						// Closes when this library's server is locked by another controller. It
						// returns to MainActivity when the message has no device, or when the
						// device is the current player and that player is not both locked and
						// locked by this controller.
						Object oLock = msg.obj;
					    if(oLock != null){
					       Device dev = (Device)oLock;
						   if((dev.equals(svrDevice) && svrDevice.isLocked()&&!svrDevice.isLockedBySelf()))
							   finish();
						   if(!(oLock.equals(curDevice) && (curDevice == null || !curDevice.isLocked() || !curDevice.isLockedBySelf())))
							   break;
					    }
						Intent intent = new Intent(MusicLibraryMngActivity.this,MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
						MusicLibraryMngActivity.this.finish();
						break;
					}
					// Updates the playing bar from the single-player status map when the message
					// carries a Device, or from the group map when it carries an Integer group id.
					// Messages about any device other than the current player are ignored.
					case 13:
					case 15:{
						Object devObj = msg.obj;
						boolean fromSingle = false;
						Device dev = null;
						int gpID = -1;
						if(devObj != null){
							if(devObj instanceof Device){
								dev = (Device)devObj;
								fromSingle = true;
							}
							if(devObj instanceof Integer){
								gpID = (Integer)devObj;
								fromSingle = false;
							}
							if(dev != null && !dev.equals(curDevice))
								break;
						}
						PlayingStatus status ;
						if(fromSingle){
							 status = DeviceManager.curPlayingStatusMap.get(dev);
						}else{
							 status = DeviceManager.curGroupPlayingStatusMap.get(gpID);
						}
						if(status != null){
							// A status marked as an active update is left alone for 5000 ms after
							// its timestamp, then the mark is cleared and updates go through
							// again.
							if(status.isActiveUpdate){
								if((System.currentTimeMillis()-status.activeUpdateTimeTick)<5000)
									break;
								else
									status.isActiveUpdate = false;
							}
						}	
						if(mMusicCntView != null){
							mMusicCntView.updatePlayingStatus(status, curDevice);
						}
						
						// Highlights the playing song in the song list when it comes from this
						// server, but not while the user is dragging the list.
						if(!isTouchScrolling && svrDevice != null){
							
							if(status != null){
						       Song curPlayingSong = status.curPlayingSong;
						       if(curPlayingSong != null && !curPlayingSong.equals(mCurrentPlayingSong)){
						           if(curPlayingSong.getSongSourceID().equalsIgnoreCase(svrDevice.getDeviceId())){
						              int index = mSongItems.indexOf(curPlayingSong);
							          if(index > -1){
								         songsAdapter.setCurrentSelectedIndex(index);
							  		     songsAdapter.notifyDataSetChanged();
							  		     if(isFromInit){
							  		     	mSongListView.setSelection(index);
							  		     	isFromInit = false;
							  		      }
							          }
						          }
						          mCurrentPlayingSong = curPlayingSong;
						       }
						    }
						}
						break;
					}
					case 55:{
						Object player = msg.obj;
						PlayingStatus status = DeviceManager.curPlayingStatusMap.get(player);
						mMusicCntView.updatePlayingStatus(status, (Device)player);
						break;
					}
						
					// Adds the album unless an equal one is already listed, then refreshes the
					// adapter and the footer count.
					case MSG_ALBUM_CHANGED:
						Object al = msg.obj;
						if(al != null){
							Album b = (Album)al;
							if(!mAlbumItems.contains(b)){
							    mAlbumItems.add(b);
							}	
							if(albumAdapter != null){
								albumAdapter.setData(mAlbumItems);
							}
							
							updateCounterUI(AlbumlistFootView, String.format(getText(R.string.album_count).toString(), mAlbumItems.size()));
						}
						break;
					case MSG_ARTIST_CHANGED:
						Object ar = msg.obj;
						if(ar != null){
							Artist a = (Artist)ar;
							synchronized (mArtistItems) {
							if(!mArtistItems.contains(a))
								mArtistItems.add(a);
							if(artistAdapter != null){
								artistAdapter.setData(mArtistItems);
							}
							}
							updateCounterUI(ArtistlistFootView,String.format(getText(R.string.artist_count).toString(), mArtistItems.size()));
						}
						break;
					// Builds a new directory adapter from the posted tree, gives it the path text
					// and return button, and sets isDirmapLoad so getDirMap does not read the file
					// again.
					case MSG_DIR_CHANGED:
						if(mSongDirListView != null){
							Object obDir = msg.obj;
					        Log.v("lzf","MSG_DIR_CHANGED++++++++++++");
					        @SuppressWarnings("unchecked")
							TreeMap<String,Object> hObj = (TreeMap<String,Object>)obDir;
					        dirAdapter = new DirsAdapter(MusicLibraryMngActivity.this,hObj);
					        dirAdapter.setOnNextDirInfoListener(MusicLibraryMngActivity.this);
					        dirAdapter.SetOnItemSelectedListener(MusicLibraryMngActivity.this);
						    mSongDirListView.setAdapter(dirAdapter);
						    dirAdapter.setDirPathInfoView(dirMapInfo);
						    dirAdapter.setDirReturnButton(mDirButtonReturn);
						    mSongDirListView.setOnItemClickListener(dirAdapter);
						    mDirButtonReturn.setOnClickListener(dirAdapter);
						    dirAdapter.notifyDataSetChanged();
						    isDirmapLoad = true;
					   }
				       break;
					case USE_TIME:
						if(!isUIMissed)
						   Toast.makeText(MusicLibraryMngActivity.this, " 更新中.... ",100).show();
						break;
					// Once the directory tree is loaded, the song load is started again from _id
					// 0. It does nothing if all songs are already loaded.
					case FINISH_GET_DIR_MAP:{
						if(!isUIMissed)
						initListViewData(0,true);
						}
						break;
					case 10000:
						Object oMsg = msg.obj;
						String info = null;
						if(oMsg != null)
							info = (String)oMsg;
						Misc.i(TAG, info);
						break;
					// Gives the adapter a copy of mSongItems taken under its lock. When the loaded
					// row count reaches the database total, paging is switched off. Then it ends
					// the footer's loading state, closes the spinner and posts 15 to refresh the
					// playing highlight.
					case MSG_SONG_CHANGED:
						if(msg.obj != null){
							if(songsAdapter != null){
								synchronized (mSongItems) {
									songsAdapter.setData(new ArrayList<Song>(mSongItems));
								}
								updateCounterUI(SonglistFootView, String.format(getText(R.string.song_count).toString(), mSongItems.size()));
							}
							Misc.d(TAG, "total"+svrCountSongTotal+":current"+alreadyLoadSongCount);
							if(svrCountSongTotal == alreadyLoadSongCount){
							   isLoadFinish = true;
							   mSongListView.setHasMore(false);
							   Misc.d(TAG, "setHasMore ");
							}
							mSongListView.onBottomComplete();
							
							if(loadDataProgress != null)
								loadDataProgress.dismiss();
							if(mUIHandler != null)
							   Message.obtain(mUIHandler, 15,curDevice).sendToTarget();
						}
						break;
					default:
						break;
				}

			}

		};
	}


	/**
	 * Reset to false by the queue commands before they decide whether to send.
	 */
	private boolean isAlReadyAdded = false;
	private boolean overMode = false;

	/**
	 * 点击某个按钮弹出搜索框
	 * 
	 * @param context
	 * @param anchorView
	 *            参照View
	 */
	private void showSearchMusicSourcePopDlg(Context context, final View anchorView) {
		// Toggles the search popup. The three category buttons act like radio buttons, using the
		// tags "s" and "ns" and setting searchConditionTypeValue. A second button shows or hides
		// the format selector.
		if (searchPopWindow != null && searchPopWindow.isShowing()) {
			searchPopWindow.dismiss();
		} else {
			View view = LayoutInflater.from(context).inflate(R.layout.search_dlg, null);
			searchPopWindow = new PopupWindow(view,  WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false);
			searchPopWindow.setFocusable(true);
			searchPopWindow.setBackgroundDrawable(new BitmapDrawable());
			searchPopWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
			final EditText search_condition = (EditText) view.findViewById(R.id.search_con_words_input);
			final View sbt_artist_view = view.findViewById(R.id.search_con_artist);
			sbt_artist_view.setTag("ns");
			final View sbt_album_view = view.findViewById(R.id.search_con_album);
			sbt_album_view.setTag("ns");
			final View sbt_song_view = view.findViewById(R.id.search_con_song);
			sbt_song_view.setBackgroundResource(R.drawable.search_bnt2_b);
			((TextView)sbt_song_view).setTextColor(getResources().getColor(R.color.hbms_font_color));
			((TextView)sbt_song_view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_song_on, 0, 0, 0);
			sbt_song_view.setTag("s");
		
			sbt_artist_view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Selecting a category styles it as chosen and resets the other two. Pressing
					// the chosen category again only restyles it; searchConditionTypeValue keeps
					// its value.
					if ("ns".equals(v.getTag())) {
						((TextView)v).setBackgroundResource(R.drawable.search_bnt2_b);
						Drawable dw = getResources().getDrawable(R.drawable.tab_artist_on);
						dw.setBounds(0, 0, dw.getMinimumWidth(), dw.getMinimumHeight());
						((TextView)v).setTextColor(getResources().getColor(R.color.hbms_font_color));
						((TextView)v).setCompoundDrawablesWithIntrinsicBounds(dw, null, null, null);
						((TextView)v).setCompoundDrawablePadding((int)getResources().getDimension(R.dimen.text_drawable_padding));
						((TextView)v).setGravity(Gravity.CENTER);
						v.setTag("s");
						
						searchConditionTypeValue = 2;
						
						((TextView)sbt_album_view).setBackgroundResource(R.drawable.search_bnt2_w);
						((TextView)sbt_album_view).setTextColor(getResources().getColor(R.color.hbms_font_color));
						((TextView)sbt_album_view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_album, 0, 0, 0);
						((TextView)sbt_album_view).setCompoundDrawablePadding((int)getResources().getDimension(R.dimen.text_drawable_padding));
						((TextView)sbt_album_view).setGravity(Gravity.CENTER);
						sbt_album_view.setTag("ns");
						
						((TextView)sbt_song_view).setBackgroundResource(R.drawable.search_bnt2_w);
						((TextView)sbt_song_view).setTextColor(getResources().getColor(R.color.hbms_font_color));
						((TextView)sbt_song_view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_song, 0, 0, 0);
						((TextView)sbt_song_view).setCompoundDrawablePadding((int)getResources().getDimension(R.dimen.text_drawable_padding));
						((TextView)sbt_song_view).setGravity(Gravity.CENTER);
						sbt_song_view.setTag("ns");				
					} else {
						((TextView)v).setBackgroundResource(R.drawable.search_bnt2_w);
						((TextView)v).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
						((TextView)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_artist, 0, 0, 0);
						((TextView)v).setCompoundDrawablePadding((int)getResources().getDimension(R.dimen.text_drawable_padding));
						v.setTag("ns");	
					}
				}
			});
			
			sbt_album_view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if ("ns".equals(v.getTag())) {
						((TextView)v).setBackgroundResource(R.drawable.search_bnt2_b);
						((TextView)v).setTextColor(getResources().getColor(R.color.hbms_font_color));
						((TextView)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_album_on, 0, 0, 0);
						v.setTag("s");	
						
						searchConditionTypeValue = 3;
						
						((TextView)sbt_artist_view).setBackgroundResource(R.drawable.search_bnt2_w);
						((TextView)sbt_artist_view).setTextColor(getResources().getColor(R.color.hbms_font_color));
						((TextView)sbt_artist_view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_artist, 0, 0, 0);
						sbt_artist_view.setTag("ns");

						((TextView)sbt_song_view).setBackgroundResource(R.drawable.search_bnt2_w);
						((TextView)sbt_song_view).setTextColor(getResources().getColor(R.color.hbms_font_color));
						((TextView)sbt_song_view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_song, 0, 0, 0);
						sbt_song_view.setTag("ns");						
					} else {
						((TextView)v).setBackgroundResource(R.drawable.search_bnt2_w);
						((TextView)v).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
						((TextView)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_album, 0, 0, 0);
						v.setTag("ns");
					}
				}
			});
			sbt_song_view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if ("ns".equals(v.getTag())) {
						((TextView)v).setBackgroundResource(R.drawable.search_bnt2_b);
						((TextView)v).setTextColor(getResources().getColor(R.color.hbms_font_color));
						((TextView)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_song_on, 0, 0, 0);
						v.setTag("s");	
						
						searchConditionTypeValue = 1;
						
						((TextView)sbt_artist_view).setBackgroundResource(R.drawable.search_bnt2_w);
						((TextView)sbt_artist_view).setTextColor(getResources().getColor(R.color.hbms_font_color));
						((TextView)sbt_artist_view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_artist, 0, 0, 0);
						sbt_artist_view.setTag("ns");
						
						((TextView)sbt_album_view).setBackgroundResource(R.drawable.search_bnt2_w);
						((TextView)sbt_album_view).setTextColor(getResources().getColor(R.color.hbms_font_color));
						((TextView)sbt_album_view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_album, 0, 0, 0);
						sbt_album_view.setTag("ns");

					} else {
						((TextView)v).setBackgroundResource(R.drawable.search_bnt2_w);
						((TextView)v).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
						((TextView)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_song, 0, 0, 0);
						v.setTag("ns");
					}
				}
			});
			final FormatSelecctView supported_format_view = (FormatSelecctView) view.findViewById(R.id.supported_format_container);
			View con_orther_search_bt = view.findViewById(R.id.search_other_con_bt);
			con_orther_search_bt.setTag("d");
			final View con_orther_search_bt_f = con_orther_search_bt;
			con_orther_search_bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if ("d".equals(v.getTag())) {
						supported_format_view.setVisibility(View.VISIBLE);
						v.setTag("s");
						con_orther_search_bt_f.setBackgroundResource(R.drawable.search_bnt3_b);
					} else {
						supported_format_view.setVisibility(View.GONE);
						v.setTag("d");
						con_orther_search_bt_f.setBackgroundResource(R.drawable.search_bnt3_w);
					}
				}
			});
			searchBt = view.findViewById(R.id.sear_dlg_search);
			searchBt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					byte[] format_condition = null;
					String searchCnd = search_condition.getText().toString();
					ArrayList<Integer> formatSelected = supported_format_view.getSelectFormat();
					Log.v("lzf", "MusicLibraryMngActivity searchCnd"+searchCnd);
					// A search needs a keyword or at least one format. Formats alone are sent
					// under ProtocolCmd's format key, a keyword and formats as two keys, and a
					// keyword alone with the chosen category.
					if (TextUtils.isEmpty(searchCnd) && formatSelected.isEmpty()) {
						UiTools.ShowToast(MusicLibraryMngActivity.this, R.string.no_search_keyword);
					} else {
						try {
							SourceSearchCmd scmd = null;
							if (!formatSelected.isEmpty()) {
								byte[] strByteBuf = searchCnd.getBytes("utf-8");
								int tmpSize = formatSelected.size();
								format_condition = new byte[tmpSize];
								for (int i = 0; i < tmpSize; i++) {
									format_condition[i] = formatSelected.get(i).byteValue();
								}
								if (TextUtils.isEmpty(searchCnd)) {
									scmd = new SourceSearchCmd(new int[] { ProtocolCmd.FORMAT_SEARCH_CONDITION_KEY }, new byte[][] { format_condition }, false);
								} else {
									scmd = new SourceSearchCmd(new int[] { searchConditionTypeValue, ProtocolCmd.FORMAT_SEARCH_CONDITION_KEY }, new byte[][] {
											strByteBuf, format_condition }, false);
								}
							} else {
								scmd = new SourceSearchCmd(searchConditionTypeValue, searchCnd, false);
							}
							scmd.setTargetDevice(svrDevice);
							//先删除之前搜索过的结果
							DatabaseTools.deleteMusicSearchResult(mHbmsApp);
							
							if (mHbmsService != null) {
								Handler hl = mHbmsService.getHbmsServiceTaskHandler();
								if (hl != null) {
									Message.obtain(hl,61, scmd).sendToTarget();
								}
							}
							Intent intent = new Intent();
							intent.setClass(MusicLibraryMngActivity.this, MusicSearchResult.class);
							intent.putExtra("source-id", svrDevice.getDeviceId());
							intent.putExtra("source_type", svrDevice.getDeviceType());
							intent.putExtra("all_target_mode", false);
							intent.putExtra("search_key", searchConditionTypeValue);
							intent.putExtra("search_key_value", searchCnd);
							intent.putExtra("select_format", format_condition);
							startActivity(intent);
						} catch (Exception e) {
							Misc.e(TAG, e.toString(), e);
						}
						searchPopWindow.dismiss();
					}
				}
			});
			View searchReset = view.findViewById(R.id.sear_dlg_reset);
			searchReset.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					search_condition.setText("");
					supported_format_view.setSelectFormat(null);
				}
			});
			// Shows the popup under the search button, shifted 40 px left.
			searchPopWindow.showAsDropDown(anchorView,-40,0);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Runs whenever the action dialog is cancelled, which every button does. It posts 15 with
		// the current player to the service handler.
		if (mHbmsServiceHandler != null && curDevice != null)
			Message.obtain(mHbmsServiceHandler, 15, curDevice).sendToTarget();
	}
    
	//下级目录
	@Override
	public void NextDirInToHanpped(boolean isNext) {
		// Called by the directory adapter on entering or leaving a subdirectory. It switches the
		// title icon between the back arrow and the source icon only when the state changes.
		if(isNext){
			if(mDirSongIn != isNext){
				mMusicLibraryTypeView.setImageResource(R.drawable.naviback_bt_bg);
				mDirSongIn = isNext ;
			}
		}else{
			if(mDirSongIn != isNext){
				mMusicLibraryTypeView.setImageResource(mMusicResourceTypeViewID);
				mDirSongIn = isNext ;
			}
		}
		
	}
	
	//多选按钮
	@Override
	public void SongItemSeleted(boolean isSelect) {
		// Called by the directory adapter when songs are selected or deselected. It swaps the
		// bottom bars, toggles directory multi-select, and turns the cancel button into select-all
		// while a selection exists.
		if(isSelect){
			mMultiCntView.setVisibility(View.VISIBLE);
			mMusicCntView.setVisibility(View.GONE);
			isDirMulSelectMode = true;
			CancelTextView.setText(R.string.select_all);
			isCheckAllMode = true;
		}else{
			mMultiCntView.setVisibility(View.GONE);
			mMusicCntView.setVisibility(View.VISIBLE);
			isDirMulSelectMode = false;
			isCheckAllMode = false;
			CancelTextView.setText(R.string.cancel_bt_text);
		}
	}
}
