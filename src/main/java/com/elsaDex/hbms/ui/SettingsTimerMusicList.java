/*
 * Shows and edits the songs attached to a timer, working on one of two stores chosen by the
 * "timer_edit" extra. In edit mode the store is the first TimerMisc of the timer at "timer_index"
 * in DeviceManager.mAllHbmsTimer. Otherwise it is the shared static
 * DeviceManager.curTimerMusicList. onResume rebuilds the adapter's Song list from that store each
 * time the screen comes to the front, including after returning from the music source screen. OK
 * turns the adapter's songs back into SongQueueItems and writes them into the store; Empty clears
 * the store. In edit mode, the adapter's count callback also rewrites the timer as soon as a row
 * is removed.
 */
package com.elsaDex.hbms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.datapersist.DatabaseTools;
import com.elsaDex.hbms.protocol.utils.SongQueueItem;
import com.elsaDex.hbms.protocol.utils.TimerMisc;
import com.elsaDex.hbms.ui.adapter.QueueListItemAdapter;
import com.elsaDex.hbms.ui.utils.Song;
import com.elsaDex.shark4_hardstone.R;

import java.util.ArrayList;

public class SettingsTimerMusicList extends BaseActivity implements View.OnClickListener, QueueListItemAdapter.OnQueueItemsCountChanged {
	
	private View backFinishBt, okBtView, emptyBtView;
	private View sourceBt;

	/**
	 * Working list handed to the adapter. It is cleared and refilled on every resume.
	 */
	private ArrayList<Song> songQueueItem = new ArrayList<>();

	private ListView musicListView;
	private TextView mListSongCountView;
	private QueueListItemAdapter adapter = null;
	private HbmsApplication mHbmsApp;
	
	private boolean isEditMode = false;
	private int curTimerIndex = 0;
	
	private TimerMisc curEditTimerMisc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.mActivity = this;
		
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_timer_music);
		
		mHbmsApp = (HbmsApplication)((Activity)SettingsTimerMusicList.this).getApplication();

		Intent intent = this.getIntent(); 
		// A default of -1 fails the range check below, which leaves curEditTimerMisc null.
		curTimerIndex = intent.getIntExtra("timer_index", -1);
		isEditMode = intent.getBooleanExtra("timer_edit", false);
		
		if ((curTimerIndex >= 0) && curTimerIndex < DeviceManager.mAllHbmsTimer.size()) {
			// Only the first TimerMisc of the timer is read or edited here.
			curEditTimerMisc = (TimerMisc) DeviceManager.mAllHbmsTimer.get(curTimerIndex).getAllTimerMiscInfo().get(0);
		}
		
		initView();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here, not in onCreate, picks up songs added on the music source screen once
		// this activity is resumed.
		initListViewData();

		// The count shown is the size after reloading, formatted into the song_count_tip resource
		// string.
		mListSongCountView.setText(String.format(getResources().getText(R.string.song_count_tip).toString(), songQueueItem.size()));
	}

	private void initView() {
		backFinishBt = (View) this.findViewById(R.id.settings_timer_musiclist_title_back);
		backFinishBt.setOnClickListener(SettingsTimerMusicList.this);
		
		this.sourceBt = (View)this.findViewById(R.id.timer_music_list_imgvw_music_source);
		sourceBt.setOnClickListener(this);
		emptyBtView = (View)this.findViewById(R.id.timer_music_list_bt_empty);
		emptyBtView.setOnClickListener(this);
		okBtView = (View)this.findViewById(R.id.timer_music_list_bt_ok);
		okBtView.setOnClickListener(this);

		musicListView = (ListView) this.findViewById(R.id.settings_timer_musiclist);
		
		// The adapter starts with no data; initListViewData supplies it on resume.
		adapter = new QueueListItemAdapter(mHbmsApp, SettingsTimerMusicList.this, null, R.layout.playing_music_list_item,
				R.id.playing_music_list_item_tv_music_name, R.id.playing_music_list_item_tv_music_artist,
				R.id.playing_music_list_item_music_album, musicListView);
		adapter.setIsTimerMusicMode(true);
		adapter.setEditMode(true);
		adapter.setOnQueueItemsCountChangedListner(this);
		
		ImageView listSplit = new ImageView(SettingsTimerMusicList.this);
    	listSplit.setBackgroundResource(R.drawable.list_split);// 不要忘记添加分隔线
    	musicListView.addFooterView(listSplit,null,false);
		musicListView.setAdapter(adapter);
		
		mListSongCountView = (TextView) this.findViewById(R.id.settings_timer_music_count);
	}


	private void initListViewData() {
		// Clearing and binding first means the list shows empty when neither branch runs, which
		// happens in edit mode with no valid timer.
		songQueueItem.clear();
		adapter.setData(songQueueItem);
		
		if (! isEditMode){
			for (SongQueueItem qs : DeviceManager.curTimerMusicList) {
				Song s = DatabaseTools.getSongFromDataBase(mHbmsApp, qs.getDmsID(), qs.getSongId());
				if (s == null) {
					// The same placeholder as in edit mode, so OK keeps the song's queue entry.
					s = new Song(qs.getSongId(), getText(R.string.not_inq_song_name).toString(),"","");
					s.setIpString(qs.getDmsIp());
					s.setSongSourceID(qs.getDmsID());
				}
				// Duplicates, as judged by Song.equals, are added once. In edit mode, placeholders
				// for songs missing from the database are added without this check.
				if (! songQueueItem.contains(s)) {
					songQueueItem.add(s);
				}
			}
			adapter.setData(songQueueItem);
			
		} else if (curEditTimerMisc != null) {
			
			ArrayList<SongQueueItem> ssq =  curEditTimerMisc.getTimerSongQueueList();
			for (SongQueueItem qs : ssq) {
				Song s = DatabaseTools.getSongFromDataBase(mHbmsApp, qs.getDmsID(), qs.getSongId());
				if (s != null){
					if (! songQueueItem.contains(s)) {
						songQueueItem.add(s);
					}
				} else {
					Song tmpSong = new Song(qs.getSongId(), getText(R.string.not_inq_song_name).toString(),"",""); 
					tmpSong.setIpString(qs.getDmsIp());
					tmpSong.setSongSourceID(qs.getDmsID());
					songQueueItem.add(tmpSong);
				}
			}
			adapter.setData(songQueueItem);
		}
	}
	
	@Override
    public void onClick(View v) {
    	switch (v.getId()) {
    	
    	case R.id.settings_timer_musiclist_title_back:
    		finish();
    		break;
    		
    	case R.id.timer_music_list_bt_ok:
            // The adapter's current rows are what get saved, including rows already removed or
            // added on this screen.
            ArrayList<SongQueueItem> ss = getSongQueueItemsBySongs(adapter.getData()); 

    		if (isEditMode) {
    			if (curEditTimerMisc != null) {
    				curEditTimerMisc.emptyTimerQueueItem();
    				curEditTimerMisc.addSongQueueItem(ss);
    			}
    		} else {
    			// Clearing and refilling keeps the same shared list object, so other code holding
    			// DeviceManager.curTimerMusicList sees the new contents.
    			DeviceManager.curTimerMusicList.clear();
    			DeviceManager.curTimerMusicList.addAll(ss);
    		}
    		finish();
    		break;
    		
    	case R.id.timer_music_list_imgvw_music_source:
    		// Passes the same index and mode, so the source screen adds songs to the same store
    		// this screen will reload on resume.
    		Intent intent = new Intent(this, MusicSourceMngActivity.class);
    		intent.putExtra("timer_music_mode", true);
    		intent.putExtra("timer_index",	curTimerIndex);
    		intent.putExtra("timer_edit",	isEditMode);
    		startActivity(intent);
    		break;
    		
    	case R.id.timer_music_list_bt_empty:
    		// Empty takes effect on the store at once, without waiting for OK.
    		adapter.emptyData();
    		if (isEditMode) {
    			if (curEditTimerMisc != null) curEditTimerMisc.emptyTimerQueueItem();
    		} else {
    			DeviceManager.curTimerMusicList.clear();
    		}
    		break;
    		
    	default:
    		break;

       }
	}

	/**
	 * Returns null for null input and an empty list for an empty one. Each song's IP comes from
	 * the MusicServer device that has its source ID, if one is found; otherwise the IP stored on
	 * the song is used. For example, a placeholder with source ID "A" and no such device keeps the
	 * IP set from its original queue entry. The port is always 5001.
	 */
	private ArrayList<SongQueueItem> getSongQueueItemsBySongs(ArrayList<Song> ss) {
		ArrayList<SongQueueItem> sss = null;
		if (ss == null) return sss;
		
		sss = new ArrayList<SongQueueItem>();
		
		for (int i=0; i<ss.size(); i++){
			Song s = ss.get(i);
			Device musicSource = DeviceManager.getDeviceByID(s.getSongSourceID(), DeviceType.MusicServer);
			if (musicSource != null){
				sss.add(new SongQueueItem(s.getSongSourceID(), musicSource.getDeviceIp(), 5001, s.getSongID()));
			} else {
				sss.add(new SongQueueItem(s.getSongSourceID(), s.getIpString(), 5001, s.getSongID()));
			}
		}
		
		return sss;
	}

	
	@Override
	public void onQueueItemsCountChanged(boolean changed, int count) {
		if (changed) {
            // Whenever curEditTimerMisc is set, its queue is replaced on every count change,
            // whatever the mode. The label here uses a literal " Songs" suffix instead of the
            // resource string used in onResume.
            ArrayList<SongQueueItem> ss = getSongQueueItemsBySongs(adapter.getData());						
			mListSongCountView.setText(count + " Songs");
			
    		if (curEditTimerMisc != null) {
    			curEditTimerMisc.emptyTimerQueueItem();
    			curEditTimerMisc.addSongQueueItem(ss);
    		}

		}
		
	}

}
