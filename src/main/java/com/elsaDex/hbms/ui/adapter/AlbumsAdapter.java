/*
 * Adapts an album list for a ListView. Each row shows the album name, its song count with a unit
 * suffix, and a thumbnail taken from one of the album's songs. The adapter keeps its own copy of
 * the list. In edit mode each row shows a delete control. Deleting a row removes the album from
 * that copy, records it in delEdItems, refreshes the view and reports the new count to the
 * registered listener. The owner can read the deleted albums with getAlreadyDeledItems and reset
 * them with delItemAlreadyDelCachedData.
 */
package com.elsaDex.hbms.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsaDex.hbms.ui.utils.Album;
import com.elsaDex.hbms.ui.utils.ImageManager2;
import com.elsaDex.hbms.ui.utils.Song;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Tools;

import java.util.ArrayList;

public class AlbumsAdapter extends BaseAdapter {

	private Context context;

	private ArrayList<Album> items = new ArrayList<Album>();
	private ArrayList<Album> delEdItems = new ArrayList<Album>();//just used for cached those items that already deleted, the purpose is to notify the outer data have changed. 

	private OnAlbumItemsCountChanged mOnItemCountChangedListner;

	private LayoutInflater mInflater;

	private int mViewResourceId, mAlbumNameViewID, mSongsAmountViewID,
			mAlbumViewID;

	/**
	 * Read only when a row is first inflated; rows already created keep their picture visibility.
	 */
	private boolean isFavoriteMode = false;
	/**
	 * Read on every bind, so changing it and then calling notifyDataSetChanged updates visible
	 * rows.
	 */
	private boolean isEditMode = false;
	
	private int curScreenSize = -1;

	private class ViewHolder {

		TextView albumName, songsCount;
		ImageView albumPic;
		View delItem;

	}
	
	public interface OnAlbumItemsCountChanged {
		void onAlbumItemsCountChanged(boolean changed, int count);
	}

	public AlbumsAdapter(Context context, ArrayList<Album> list,
			int viewResId, int albumNameView, int songsAmountViewID,
			int albumViewId) {

		this.context = context;
		curScreenSize = this.context.getResources().getInteger(R.integer.screen_size);
		mInflater = LayoutInflater.from(context);// View 容器
		mViewResourceId = viewResId; // 单个ListItem布局资源文件ID

		// Albums are copied one by one into the adapter's own list, so later changes to the
		// caller's list are not seen here.
		if (list != null) {

			for (Album album : list) {
				items.add(album);
			}
		}

		mAlbumNameViewID = albumNameView;
		mSongsAmountViewID = songsAmountViewID;
		mAlbumViewID = albumViewId;
	}

	public void setEditMode(boolean mode) {
		this.isEditMode = mode;
	}

	public void setFavoriteMode(boolean mode) {
		isFavoriteMode = mode;
	}

	public void setOnItemsCountChangedListner(OnAlbumItemsCountChanged listner) {
		// The parameter is already of this type, so the check fails only for null, and a null
		// listener throws IllegalArgumentException.
		if (listner instanceof OnAlbumItemsCountChanged)
			this.mOnItemCountChangedListner = (OnAlbumItemsCountChanged) listner;
		else
			throw new IllegalArgumentException("Not instance of " + "OnAlbumItemsCountChanged ");
	}

	private void delItem(int position) {
		// Out-of-range positions, such as one captured by a row before the list shrank, are
		// ignored.
		if (position >= 0 && position < items.size()) {

			// Each album is recorded once, even if it is deleted again after being re-added with
			// setData.
			if (!(delEdItems.contains(items.get(position)))) {
				delEdItems.add(items.get(position));
			}

			items.remove(position);
			notifyDataSetChanged();

			if (mOnItemCountChangedListner != null) {
				mOnItemCountChangedListner.onAlbumItemsCountChanged(true,
						items.size());
			}
		}
	}

	/**
	 * Returns the internal list itself, so clearing it through delItemAlreadyDelCachedData also
	 * empties any reference the caller holds.
	 */
	public ArrayList<Album> getAlreadyDeledItems() {
		return delEdItems;
	}

	public void delItemAlreadyDelCachedData() {
		delEdItems.clear();
	}

	/**
	 * After this, items is null and getCount, getItem and setData dereference it, so it should
	 * only be called once the adapter is no longer attached.
	 */
	public void free() {
		if (items != null) {
			items.clear();
			items = null;
		}
	}

	/*
	 * adapter中通过重写的getCount()来知道总共有多少项
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	/*
	 * adapter中通过重写的getItem(int position)方法来获得ListView中所对应的Item
	 */
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/*
	 * adapter中通过重写的getItemId(int position)方法来获得ListView中选中的Item的ID
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/*
	 * adapter中通过重写的getView(int position, View convertView, ViewGroup
	 * parent)方法来返回每一项Item所展示的View
	 */

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		/*
		 * convertView就是我们滑动屏幕时顶出屏幕外的那个view
		 */
		ViewHolder viewHolder;

		/*
		 * 如果convertView为空，我们会通过LayoutInflater去加载布局
		 */
		if (convertView == null) {
			convertView = mInflater.inflate(mViewResourceId, null);

			/*
			 * 新建一个viewHolder, 通过convertView的findViewById方法绑定所需控件,
			 * 最后通过setTag()放入容器
			 */
			viewHolder = new ViewHolder();
			viewHolder.delItem = (View) convertView
					.findViewById(R.id.music_library_mng_list_item_imgvw_del);
			viewHolder.albumName = (TextView) convertView
					.findViewById(mAlbumNameViewID);

			viewHolder.songsCount = (TextView) convertView
					.findViewById(mSongsAmountViewID);

			viewHolder.albumPic = (ImageView) convertView
					.findViewById(mAlbumViewID);
			if (isFavoriteMode) {
				viewHolder.albumPic.setVisibility(View.GONE);
			}

			convertView.setTag(viewHolder);
		} else {
			/*
			 * 如果convertView不为空，则直接通过getTag()取出viewHolder, 然后直接修改其中的内容就可以
			 */
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The listener is set again on every bind because a recycled row can show a different
		// position than the one it was created for.
		viewHolder.delItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delItem(position);
			}
		});

		if (isEditMode) {
			viewHolder.delItem.setVisibility(View.VISIBLE);
		} else {
			viewHolder.delItem.setVisibility(View.GONE);
		}

		if (items != null && !items.isEmpty()) {
			viewHolder.albumName.setText(items.get(position).getAlbumName());
			viewHolder.songsCount
					.setText(items.get(position).getSongsAmount()
							+ context.getText(R.string.song_count_unit)
									.toString());

			// If no song has a stored picture, the loop leaves the last song selected. A null
			// result therefore happens only for a null or empty song list.
			Song s = getAlbumPicExistSong(items.get(position).getSongs());
			// One resource integer is used for both width and height, so the thumbnail requested
			// is square.
			int pic_sumbnailpic_width = context.getResources().getInteger(
					R.integer.album_sumbnail_width);
			if (s != null) {	//display the picture.

				ImageManager2.from(context).displayImage(viewHolder.albumPic, 
						Tools.getSongAlbulmPicSdPath(s),
						R.drawable.quick_music_cnt_album,
						pic_sumbnailpic_width, pic_sumbnailpic_width);

			} else {
				viewHolder.albumPic.setImageResource(R.drawable.quick_music_cnt_album);
			}
		}
		return convertView;
	}

	/**
	 * Passing null empties the list and still refreshes the view.
	 */
	public void setData(ArrayList<Album> album) {
		items.clear();
		if (null != album) {

			for (Album a : album) {
				items.add(a);
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Looks for files named "<sourceID>_<songID>.png" under /hbms/albumpic/ on external storage.
	 * For source "3" and song 42, that is ".../hbms/albumpic/3_42.png". It decodes the first such
	 * file that exists and decodes successfully, then scales it to width by height.
	 */
	private Bitmap getAlbumPictureFromRmmc(ArrayList<Song> ss, int width,
			int height) {

		if (ss != null) {
			Bitmap b = null;

			String picPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/hbms/albumpic/";

			for (int i = 0; i < ss.size(); i++) {
				Song s = ss.get(i);
				if (Tools.isSongAlbumPicExist(s)) {
					b = BitmapFactory
							.decodeFile(picPath + s.getSongSourceID() + "_"
									+ s.getSongID() + ".png");

					if (b != null) {
						break;
					}
				}
			}

			if (b != null) {

				b = Tools.getBitmapThumbnail(b, width, height);

			}

			return b;
		}

		return null;
	}

	/**
	 * Picks the first song whose album picture exists, falling back to the last song.
	 */
	private Song getAlbumPicExistSong(ArrayList<Song> ss) {

		if (ss != null && !ss.isEmpty()) {
			Song s = null;

			for (int i = 0; i < ss.size(); i++) {
				s = ss.get(i);
				if (Tools.isSongAlbumPicExist(s)) {
					break;
				}
			}

			return s;
		}

		return null;
	}

}
