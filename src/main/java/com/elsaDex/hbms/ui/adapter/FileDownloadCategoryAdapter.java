/*
 * Flattens a list of download categories into one list view, each category showing a header row
 * with its name followed by its jobs. Positions are mapped to categories by walking the list and
 * summing each category's row count, header included, a walk that getItem, getCategory and
 * getItemViewType each repeat. Delete buttons on header and job rows mark jobs with action 1 and
 * post them as message code 65 to the task handler obtained from HbmsApplication. setData replaces
 * the categories and redraws.
 */
package com.elsaDex.hbms.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.protocol.utils.MusicFileDownloadJob;
import com.elsaDex.hbms.ui.view.RoundProgressBar;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Tools;

import java.util.ArrayList;

public class FileDownloadCategoryAdapter extends BaseAdapter
{
	private static final int TYPE_CATEGORY_ITEM = 0;
	private static final int TYPE_ITEM = 1;
	private LayoutInflater mInflater;
	/**
	 * Own list of categories; the constructor and setData copy references into it, so the category
	 * objects themselves are shared with the caller.
	 */
	private ArrayList<FileDownloadCategory> mListData;

	private static class ViewHolder
	{
		private TextView artistNameView;
		private TextView songNameView;
		private TextView formatView;
		private View delView;
		private RoundProgressBar progressView;
		private ImageButton cntView;
		
	}

	public FileDownloadCategoryAdapter(Context context, ArrayList<FileDownloadCategory> pData)
	{
		mListData = new ArrayList<FileDownloadCategory>();
		if (pData != null)
		{
			mListData.addAll(pData);
		}
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount()
	{
		int count = 0;
		if (mListData != null)
		{
			for (FileDownloadCategory mFileDownloadCategory : mListData)
			{
				count += mFileDownloadCategory.getItemCount();
			}
		}
		return count;
	}

	@Override
	public Object getItem(int position)
	{
		if (mListData == null || position < 0 || position > getCount())
		{
			return null;
		}
		else
		{
			int categroyFirstIndex = 0;
			for (FileDownloadCategory mFileDownloadCategory : mListData)
			{
				int size = mFileDownloadCategory.getItemCount();
				// Example: categories with 2 and 3 jobs have 3 and 4 rows; position 4 passes the
				// first (4 ≥ 3), and in the second its index is 1, the first job. A position past
				// the last row returns null.
				int categoryIndex = position - categroyFirstIndex;
				if (categoryIndex < size)
				{
					return mFileDownloadCategory.getItem(categoryIndex);
				}
				categroyFirstIndex += size;
			}
			return null;
		}
	}
	
	
	public FileDownloadCategory getCategory(int position){
		if (mListData == null || position < 0 || position > getCount())
		{
			return null;
		}
		else
		{
			int categroyFirstIndex = 0;
			for (FileDownloadCategory mFileDownloadCategory : mListData)
			{
				int size = mFileDownloadCategory.getItemCount();
				int categoryIndex = position - categroyFirstIndex;
				if (categoryIndex < size)
				{
					return mFileDownloadCategory;
				}
				categroyFirstIndex += size;
			}
			return null;
		}
	}

	@Override
	public int getItemViewType(int position)
	{
		if (mListData == null || position < 0 || position > getCount())
		{
			return TYPE_ITEM;
		}
		else
		{
			int categroyFirstIndex = 0;
			for (FileDownloadCategory mFileDownloadCategory : mListData)
			{
				int size = mFileDownloadCategory.getItemCount();
				int categoryIndex = position - categroyFirstIndex;
				// A header whenever the position equals a category's first row; with row counts 3
				// and 4, positions 0 and 3 are headers.
				if (categoryIndex == 0)
				{
					return TYPE_CATEGORY_ITEM;
				}
				categroyFirstIndex += size;
			}
			return TYPE_ITEM;
		}
	}

	@Override
	public int getViewTypeCount()
	{
		// Two types so ListView only hands a header's view back to a header row and a job row's
		// view to a job row, which the tag cast below relies on.
		return 2;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		int type = getItemViewType(position);
		final Object category = getItem(position);
		switch (type)
		{
		case TYPE_CATEGORY_ITEM:
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.music_library_mng_progress_list_category, null);
			}
			TextView titleView = (TextView) convertView.findViewById(R.id.category_name);
			View delView = convertView.findViewById(R.id.playing_music_list_item_bt_del);
			// The header's delete button acts on the whole category, looking it up from the bound
			// position and posting every job in it.
			delView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					FileDownloadCategory mFileDownloadCategory = getCategory(position);
					if(mFileDownloadCategory != null){
						ArrayList<MusicFileDownloadJob> allJos = (ArrayList<MusicFileDownloadJob>) mFileDownloadCategory
								.getItems();
						Handler hbmsHl = HbmsApplication.getHbmshService().getHbmsServiceTaskHandler();
						// With no handler nothing is posted and no job is marked.
						if (hbmsHl != null)
						for(final MusicFileDownloadJob job :allJos) {
							job.setDownLoadJobAction(1);
							Message.obtain(hbmsHl,
									65,
									job).sendToTarget();
						}
					}
				}
			});
			if (category instanceof String)
			{
				titleView.setText((String) category);
			}
			break;
		case TYPE_ITEM:
			final ViewHolder viewHolder;
			if (convertView == null)
			{
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.music_library_mng_progress_list_item, null);
				viewHolder.delView = convertView.findViewById(R.id.playing_music_list_item_bt_del);
				viewHolder.songNameView = (TextView) convertView.findViewById(R.id.playing_music_list_item_tv_music_name);
				viewHolder.artistNameView = (TextView) convertView.findViewById(R.id.playing_music_list_item_tv_music_artist);
				viewHolder.formatView = (TextView) convertView.findViewById(R.id.playing_music_list_item_tv_music_format);
				viewHolder.cntView = (ImageButton) convertView.findViewById(R.id.progress_downloading_status_cnt);
				viewHolder.progressView = (RoundProgressBar) convertView.findViewById(R.id.progress_downloading_status);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Rebound on every getView so a recycled row acts on the job it now shows.
			viewHolder.delView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Handler hbmsHl = HbmsApplication.getHbmshService().getHbmsServiceTaskHandler();
					if (category instanceof MusicFileDownloadJob)
					{
						 if(hbmsHl != null){
							 MusicFileDownloadJob job = (MusicFileDownloadJob)category;
							 job.setDownLoadJobAction(1);
							 Message.obtain(hbmsHl,
										65,
										job).sendToTarget();
							 
						 }
					}else{
						boolean isCategoryName = category instanceof String;
					}
				}
			});
			if (category != null && category instanceof MusicFileDownloadJob)
			{
				MusicFileDownloadJob job = (MusicFileDownloadJob) category;
				viewHolder.songNameView.setText(job.getSongNeedToDownLoad().getSongName());
				viewHolder.artistNameView.setText(job.getSongNeedToDownLoad().getArtistName());
				viewHolder.progressView.setProgress(job.getCurrentDownloadRate());
				viewHolder.formatView.setText(Tools.getSongFormatExtention(job.getSongNeedToDownLoad().getSongID()));
				
				int status = job.getDownloadStatus();
				// status 1: currently downloading
				if(status != 1){
					// Rows not downloading hide the progress ring and show the waiting icon.
					viewHolder.progressView.setVisibility(View.GONE);
					viewHolder.cntView.setImageResource(R.drawable.icon_waiting);
				} else {
					viewHolder.progressView.setVisibility(View.VISIBLE);
					viewHolder.cntView.setImageResource(R.drawable.icon_going);
				}
			}
			break;

		}
		return convertView;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		// False so ListView asks isEnabled per row, which keeps header rows from being clickable.
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		int itemViewType = getItemViewType(position);
		if (itemViewType == TYPE_CATEGORY_ITEM)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	public void setData(ArrayList<FileDownloadCategory> pData)
	{
		// A null list is ignored and the current rows stay.
		if (pData != null)
		{
			mListData.clear();
			mListData.addAll(pData);
			notifyDataSetChanged();
		}
	}
}
