/*
 * Adapts an artist list for a ListView. Each row shows the artist's name and album count, followed
 * by the album_count_unit string. The adapter keeps its own copy of the list, filled by the
 * constructor and replaced by setData. Rows are recycled through a ViewHolder that caches the two
 * text views.
 */
package com.elsaDex.hbms.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elsaDex.hbms.ui.utils.Artist;
import com.elsaDex.shark4_hardstone.R;

import java.util.ArrayList;

public class ArtistsAdapter extends BaseAdapter {

	private Context context;

	private ArrayList<Artist> items = new ArrayList<Artist>();

	private LayoutInflater mInflater;

	private int mViewResourceId, mArtistNameViewID, mAlbumsAmountViewID;
	
	private class ViewHolder {

		TextView artistName, albumsAmount;

	}

	public ArtistsAdapter(Context context, ArrayList<Artist> list,
			int viewResId, int artistNameView, int albumsAmountViewID) {

		this.context = context;
		mInflater = LayoutInflater.from(context);// View 容器
		mViewResourceId = viewResId; // 单个ListItem布局资源文件ID

		// A null list leaves the adapter empty. Otherwise the artists are copied, so later changes
		// to the caller's list are not seen.
		if (list != null) {

			for (Artist artist : list) {
				items.add(artist);
			}
		}

		mArtistNameViewID = artistNameView;
		mAlbumsAmountViewID = albumsAmountViewID;
	}

	/**
	 * Leaves items null; getCount and setData would then fail, so this is only for an adapter that
	 * is no longer shown.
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
			viewHolder.artistName = (TextView) convertView
					.findViewById(mArtistNameViewID);

			viewHolder.albumsAmount = (TextView) convertView
					.findViewById(mAlbumsAmountViewID);

			convertView.setTag(viewHolder);
		} else {
			/*
			 * 如果convertView不为空，则直接通过getTag()取出viewHolder, 然后直接修改其中的内容就可以
			 */
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Guards the text binding; while the list is non-empty, the position comes from getCount
		// and is within range.
		if (items != null && !items.isEmpty()) {
			viewHolder.artistName.setText(items.get(position).getArtistName());
			viewHolder.albumsAmount.setText(items.get(position)
					.getAlbumAmount()
					+ context.getText(R.string.album_count_unit).toString());
		}
		return convertView;
	}

	public void setData(ArrayList<Artist> artist) {

		// Unlike AlbumsAdapter.setData, a null argument keeps the current artists instead of
		// clearing them. The view is still refreshed.
		if (artist != null) {
			items.clear();

			for (int i = 0; i < artist.size(); i++) {

				items.add(artist.get(i));
			}
		}

		notifyDataSetChanged();
	}

}
