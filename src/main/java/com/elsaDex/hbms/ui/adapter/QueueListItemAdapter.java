/*
 * Backs a ListView that shows the current play queue as Song rows, and lets the user delete or
 * reorder rows in edit mode. The adapter keeps its own copy of the songs plus curPlayingIndex, a
 * zero-based row that getView highlights and that delete and insert keep on the same song as rows
 * shift. Deletions are also posted to the hbms service task handler as queue edit commands with
 * one-based positions, and getView asks the same service for missing album thumbnails. A scroll
 * listener locks the SyncImageLoader while the list moves and unlocks it for the visible range
 * when scrolling stops.
 */
package com.elsaDex.hbms.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.utils.GetAlbumPictureCmd;
import com.elsaDex.hbms.protocol.utils.SongQueueEditCmd;
import com.elsaDex.hbms.protocol.utils.SongQueueItem;
import com.elsaDex.hbms.ui.utils.ImageManager2;
import com.elsaDex.hbms.ui.utils.PlayingStatus;
import com.elsaDex.hbms.ui.utils.Song;
import com.elsaDex.hbms.ui.utils.SyncImageLoader;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Misc;
import com.elsaDex.utils.Tools;

import java.util.ArrayList;

public class QueueListItemAdapter extends BaseAdapter {

	private  final String TAG = "QueueListItemAdapter";

	private Context context;
	private LayoutInflater mInflater;
	private int mSongNameViewID ;
	private int mArtistNameViewID;
	/**
	 * The adapter's own list of rows; the constructor and setData copy caller lists into it, while
	 * getData and getList hand out this same list.
	 */
	private ArrayList<Song> items = new ArrayList<Song>();
	private int mViewResourceId;
	private HbmsApplication mHbmsApp;
	/**
	 * Filled only by deleteAllItems and emptied by delItemAlreadyDelCachedData, so rows removed
	 * one at a time through delItem never appear here.
	 */
	private ArrayList<Song> alreadyDeledItems = new ArrayList<Song>();
	private int curScreenSize = -1 ;
	private boolean isEditMode = false;
	/**
	 * Zero-based row of the playing song, -1 when none; delItem and insert adjust it so it keeps
	 * pointing at the same song after rows move.
	 */
	private int curPlayingIndex = -1;
	/**
	 * Set by getCurrentPlayingStatus, per device or per group; stays null when the current device
	 * is neither a player nor a coordinator.
	 */
	private PlayingStatus playingStatus ;	
	private ArrayList<SongQueueItem> songQueue ;	
	private boolean isSequenceChanged = false;
	private int mAlbumViewID ;
	/**
	 * Captured once here; if the service is not running at construction, album requests from
	 * getView are never sent, while delItem looks the handler up again each time.
	 */
	private Handler mHbmsServiceHandler = null;
	private ArrayList<Integer> deledIndex = new ArrayList<Integer>();
	private int delOpCountter = 0;
	private OnQueueItemsCountChanged mOnQueueItemsChangedListner;
	private  boolean isTimerMusicMode = false;
	public  interface OnQueueItemsCountChanged { //队列里面音乐数量发生改变时的调用
		/**
		 * delItem calls this with isDelOp true and the row count after the removal.
		 */
		public void onQueueItemsCountChanged(boolean isDelOp,int newQueueCounts);
	}
	private SyncImageLoader syncImageLoader;
	private ListView mListView ;
	/**
	 * The list view must be non-null because its scroll listener is registered here. The songs are
	 * copied, so later changes to the caller's list do not reach the adapter.
	 */
	public QueueListItemAdapter(HbmsApplication hbmsApp,Context context, ArrayList<Song> items,
			int viewResourceId ,int songNameView ,int artistNameView ,int albumView ,ListView listView) {
		this.context = context;
		this.mHbmsApp = hbmsApp;
		mInflater= LayoutInflater.from(context);
		curScreenSize = context.getResources().getInteger(R.integer.screen_size);
		mViewResourceId = viewResourceId;
		if(items != null){
			for (Song song : items) {
				this.items.add(song);
			}
		}		
		mSongNameViewID = songNameView;
		mArtistNameViewID = artistNameView;
		mAlbumViewID = albumView;
		if(DeviceManager.getHbmshService() != null){
			mHbmsServiceHandler =DeviceManager.getHbmshService().getHbmsServiceTaskHandler();
		}	
		syncImageLoader = new SyncImageLoader();
		this.mListView = listView;
		mListView.setOnScrollListener(onScrollListener);		
		getCurrentPlayingStatus();		
	}
	public void clearDelOpCounter(){
		delOpCountter =0 ;		
	}
	public void setEditMode(boolean editable){
		isEditMode = editable;
	}
	public boolean getEditMode(){
		return isEditMode;
	}
	public void setCurrentPlayingSongIndex(int curPlayingIndex){
		this.curPlayingIndex = curPlayingIndex;
		this.notifyDataSetChanged();

	}
	public int getCurrentPlayingIndex(){
		return curPlayingIndex ;
	}
	public void setIsTimerMusicMode(boolean isTimerMode){
		isTimerMusicMode = isTimerMode;
	}
	public boolean isGetTimerMusicMode(){
		return isTimerMusicMode ;
	}
	/**
	 * A null listener fails the instanceof test and throws IllegalArgumentException, so this
	 * cannot be used to clear the listener.
	 */
	public void setOnQueueItemsCountChangedListner(OnQueueItemsCountChanged local){
		if (local instanceof OnQueueItemsCountChanged) {
			mOnQueueItemsChangedListner = local;
		}else{
			throw new IllegalArgumentException("Not instance of OnQueueItemsCountChanged ");
		}
	}
	public void free(){
		if(items != null){
			items.clear();
		}
	}
	/**
	 * Deletes one row unless it is out of range or is the playing row; in those cases nothing
	 * happens. Outside timer music mode the delete is also posted to the service handler with the
	 * one-based position (row 0 is sent as 1) and the device's current queue version. With playing
	 * row 3, deleting row 1 moves curPlayingIndex to 2 so the same song stays highlighted, while
	 * deleting row 5 leaves it at 3.
	 */
	private void delItem(int position){

		if(position >= 0 && position < items.size()){

			if(position != curPlayingIndex){
				if(!isGetTimerMusicMode()){
					Handler hl =  DeviceManager.getHbmshService() != null ? DeviceManager.getHbmshService().getHbmsServiceTaskHandler() : null;
					if(hl != null ){
						SongQueueEditCmd cmd = new SongQueueEditCmd(DeviceManager.curDevice,DeviceManager.curGroupID,
								SongQueueEditCmd.QueueOperate.del,
								DeviceManager.curDevice.getCurrentPlayerQueueVersion());
						cmd.setNeedDelSongIDBuffer(new Integer[]{position + 1});
						Message.obtain(hl, 10, cmd).sendToTarget();
					}
				}
				items.remove(position);

				if(position < curPlayingIndex){
					--curPlayingIndex;
				}
				notifyDataSetChanged();
				if(mOnQueueItemsChangedListner != null){
					mOnQueueItemsChangedListner.onQueueItemsCountChanged(true,items.size());
				}
			}			
		}
	}
	public Integer[] getAlreadyDeletedItemsIndex(){
		return  deledIndex.toArray(new Integer[]{});
	}
	public ArrayList<Song> getAlreadyDeledItems(){
		return alreadyDeledItems;
	}
	public void delItemAlreadyDelCachedData(){
		alreadyDeledItems.clear();
		deledIndex.clear();
	}
	/**
	 * Moves every row into alreadyDeledItems without telling the service or the count listener,
	 * and clears the list of deleted indexes.
	 */
	public void deleteAllItems(){
		alreadyDeledItems.addAll(items);
		items.clear();
		deledIndex.clear();
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Appends each song that is not already present by equals. Because items grows during the
	 * loop, a song repeated inside the argument is added only once.
	 */
	public void addData( ArrayList<Song> song) {
		if(song != null){
			for (Song songTmp : song) {
				if (!items.contains(songTmp))
					items.add(songTmp);
			}
			notifyDataSetChanged();
		}
	}
	/**
	 * The view is refreshed even when the song was already present and nothing was added.
	 */
	public void addData( Song song) {
		if(song != null){
			if (!items.contains(song)){
				items.add(song);
			}
			notifyDataSetChanged();
		}

	}

	private static class ViewHolder{
		TextView listSongName;
		TextView listArtistName;
		ImageView listAlbum;
		View listModeView;
		View listMove ;
		View listDel ;
		TextView cntSongName;
		TextView cntArtistName;
		ImageView cntAlbum;
		View cntModeView;
	}
	/**
	 * Rows are recycled, so every property that differs between rows is set on each call and not
	 * only when the row is inflated: visibility, colours, background, text, image and the delete
	 * listener.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(mViewResourceId, null);
			viewHolder.listSongName = (TextView) convertView.findViewById(mSongNameViewID);
			viewHolder.listArtistName = (TextView) convertView.findViewById(mArtistNameViewID);
			viewHolder.listMove  = convertView.findViewById(R.id.playing_music_list_item_bt_move_cnt);		//  move fucntion
			viewHolder.listDel = convertView.findViewById(R.id.playing_music_list_item_bt_del);
			viewHolder.listAlbum = (ImageView) convertView.findViewById(mAlbumViewID);
			convertView.setTag(viewHolder);
		}else{

			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Bound again on every call because a recycled row may now show another position, and the
		// listener captures this position.
		viewHolder.listDel.setOnClickListener(new View.OnClickListener() {	//del function 
			@Override
			public void onClick(View v) {
				delOpCountter++;
				delItem(position);	
			}
		});
		if(isEditMode){
			viewHolder.listMove.setVisibility(View.VISIBLE);
			viewHolder.listDel.setVisibility(View.VISIBLE);


		}else{
			viewHolder.listMove.setVisibility(View.GONE);
			viewHolder.listDel.setVisibility(View.GONE);
		}

		// The playing row is highlighted and its delete button stays hidden even in edit mode,
		// which matches the guard in delItem.
		if(curPlayingIndex == position){
			convertView.setBackgroundResource(R.drawable.playing_bottom_ct_bar_bg);
			viewHolder.listArtistName.setTextColor(context.getResources().getColor(R.color.hbms_font_color));
			viewHolder.listSongName.setTextColor(context.getResources().getColor(R.color.hbms_font_color));
			if(isEditMode){
				viewHolder.listDel.setVisibility(View.GONE);
			}

		}else{

			convertView.setBackgroundDrawable(null);
			viewHolder.listArtistName.setTextColor(context.getResources().getColor(R.color.hbms_font_color_grey));
			viewHolder.listSongName.setTextColor(context.getResources().getColor(R.color.hbms_font_color_grey));
			if(isEditMode){
				viewHolder.listDel.setVisibility(View.VISIBLE);
			}

		}


		Song song = null  ;
		if(position < items.size()){
			song = items.get(position);
		}
		Device sourceDev = null;
		if(song != null){
			sourceDev =  DeviceManager.getDeviceByID(song.getSongSourceID(), DeviceType.MusicServer);	
			// Album art is requested at most once per song. The requested flag is set even when
			// the handler is null, so a request that could not be sent is not retried.
			if(!song.isSongThumbnailRequested()  && !Tools.isSongAlbumPicExist(song)
					&& sourceDev != null){
				GetAlbumPictureCmd cmd= new GetAlbumPictureCmd(sourceDev,new long[]{song.getSongID()});
				if(mHbmsServiceHandler!= null){
					Message.obtain(mHbmsServiceHandler, 6, cmd).sendToTarget();
				}
				song.setSongThumbnaiRequest(true);
			}	
		}

		if(song != null ){
			String artistName = song.getArtistName();
			String ext = Tools.getSongFormatExtention(song.getSongID());
			StringBuilder strBuider = new StringBuilder();
			// The artist line is HTML: the format extension in bold colour, two non-breaking
			// spaces and the artist. After that comes the offline text when the source server is
			// unknown, nothing when its name is empty, or otherwise the name in brackets. An
			// extension X, artist A and server D give X, two spaces, then A(D).
			strBuider.append("<b><font color= #ccff00 >" );
			strBuider.append((ext+"&nbsp&nbsp"));
			strBuider.append("</font></b>");
			strBuider.append(artistName); 
			strBuider.append(
					sourceDev == null ?
							context.getText(R.string.song_offline).toString()	:
								TextUtils.isEmpty(sourceDev.getDeviceName())==true?"":"("+sourceDev.getDeviceName() +")");





			// When the source is locked by another client the song is hidden: the title becomes
			// the locked text, the artist line the private text and the art the placeholder. An
			// unknown source still shows the real title.
			viewHolder.listSongName.setText(sourceDev == null ?
					song.getSongName()			
					: 	sourceDev.isLocked() && !sourceDev.isLockedBySelf() ?
							context.getText(R.string.song_locked).toString():
								song.getSongName() );


			viewHolder.listArtistName.setText(
					sourceDev == null ? 				Html.fromHtml( strBuider.toString())	: 	
						sourceDev.isLocked() && !sourceDev.isLockedBySelf() ?
								context.getText(R.string.song_private).toString() :
									Html.fromHtml( strBuider.toString())
					);	
			
			// The same value is used for both width and height, so thumbnails are requested
			// square.
			int pic_sumbnailpic_width2 = context.getResources().getInteger(R.integer.album_sumbnail_width);
			if(Tools.isSongAlbumPicExist(song) ){	
				if (sourceDev != null && sourceDev.isLocked() && !sourceDev.isLockedBySelf()) {
					viewHolder.listAlbum.setImageResource(R.drawable.quick_music_cnt_album);
				}else{
					ImageManager2.from(context).displayImage(viewHolder.listAlbum, Tools.getSongAlbulmPicSdPath(song), R.drawable.quick_music_cnt_album, pic_sumbnailpic_width2, pic_sumbnailpic_width2);
				}

			}else{
				viewHolder.listAlbum.setImageResource(R.drawable.quick_music_cnt_album);
			}		
		}

		return convertView;
	}

	/**
	 * A player device reads its status and queue keyed by the device, and a coordinator reads them
	 * keyed by the current group ID. If both checks pass, the group values win because they are
	 * assigned second.
	 */
	private void getCurrentPlayingStatus (){
		Device  curDevice = DeviceManager.curDevice;			
		if(curDevice != null && curDevice.isPlayerDevice()){		
			playingStatus = DeviceManager.curPlayingStatusMap.get(curDevice);
			songQueue = DeviceManager.mAllSongQueue.get(curDevice);			
		}
		if(curDevice != null && curDevice.isCoordinatorDevice()){		
			playingStatus = DeviceManager.curGroupPlayingStatusMap.get(DeviceManager.curGroupID);
			songQueue = DeviceManager.mAllSongQueue.get(DeviceManager.curGroupID);
		}	
	}

	SyncImageLoader.OnImageLoadListener imageLoadListener = new SyncImageLoader.OnImageLoadListener() {
		@Override
		public void onImageLoad(ImageView imageview, Bitmap bitmap) {
			if(imageview != null ){
				if(bitmap != null){
					imageview. setImageBitmap(bitmap);
				}else{
					imageview.setImageResource(R.drawable.quick_music_cnt_album);
				}
			}
		}


		@Override
		public void onError(Integer imageView) {	
		}
	};
	/**
	 * Touch scrolling and flinging lock the image loader so no images load while the list moves;
	 * going idle calls loadImage to resume loading for the visible rows.
	 */
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			// stop
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				Misc.d(TAG, "SCROLL_STATE_IDLE");
				loadImage();
				break;
				// start the touch screen
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				syncImageLoader.lock();
				break;
				// slide
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				Misc.d(TAG, "SCROLL_STATE_FLING");
				syncImageLoader.lock();
				break;
			default:
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,	int visibleItemCount, int totalItemCount) {

		}
	};

	/**
	 * If the list reports a last position at or past getCount(), it is clamped to the last item (a
	 * reported 7 with 6 items becomes 5) before the load range is set and the loader unlocked.
	 */
	public void loadImage() {
		int start = mListView.getFirstVisiblePosition();
		int end = mListView.getLastVisiblePosition();

		if (end >= getCount()) {
			end = getCount() - 1;
		}
		syncImageLoader.setLoadLimit(start, end);
		syncImageLoader.unlock();
	}
	public boolean isSequenceChanged(){
		return isSequenceChanged ;
	}	
	public void setSequenceChanged(boolean flag) {
		isSequenceChanged = flag;
	}
	public void remove(Song song){
		items.remove(song);
	}
	public void remove(int index){
		items.remove(index);
	}
	/**
	 * Inserts the song at the given row, then finds the playing song again by equals. If it sat at
	 * row 2 and a song is inserted at row 0, curPlayingIndex becomes 3 and
	 * playingStatus.curPlayingIndex, which is one-based, becomes 4. The sequence flag is set so
	 * callers can tell the order changed.
	 */
	public void insert(Song song, int to) {
		items.add(to,song);
		getCurrentPlayingStatus();
		if(playingStatus != null){
			Song FueDselectItem = playingStatus.curPlayingSong;						//当前选中
			if(FueDselectItem != null){
				int newCurPostion=   items.indexOf(FueDselectItem);
				if(newCurPostion >= 0 ){				
					curPlayingIndex =  newCurPostion;
					playingStatus.curPlayingIndex = newCurPostion+1;
				}
			}
		}
		isSequenceChanged =true;
		notifyDataSetChanged();
	}
	public Object getList() {
		return items;
	}
	public  ArrayList<Song>  getData(){
		return items;
	}
	/**
	 * Replaces the contents in place instead of swapping lists, so a list returned earlier by
	 * getData sees the change; null leaves the adapter empty.
	 */
	public void setData(ArrayList<Song> songs){
		items.clear();
		if(songs != null){			
			items.addAll(songs);
		}
		notifyDataSetChanged();
	}
	public void emptyData(){
		items.clear();
		notifyDataSetChanged();
	}

	/**
	 * A linear scan that returns true on the first song whose source ID matches the device ID,
	 * ignoring case; a null device gives false.
	 */
	public boolean isHavingMusicFromSvr(Device  dev){
		if(dev != null ){
			int musicCounts = items.size();
			for(int i = 0 ; i < musicCounts ; i++){
				Song song = items.get(i);
				if(song.getSongSourceID().equalsIgnoreCase(dev.getDeviceId())){
					return true;
				}
			}
		}
		return false;
	}

}
