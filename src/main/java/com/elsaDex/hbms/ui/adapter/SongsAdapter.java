/*
 * Binds songs to rows showing the name, a format-tag-plus-artist line, a favorite marker, an album
 * icon and, depending on mode, a checkbox or a delete button. In multi-select mode the checkboxes
 * write each song's in-queue flag and collect checked songs in multiSelectSong. In edit mode the
 * delete button moves a song from items into delEdItems and reports the new count through
 * OnSongItemsCountChanged. Binding a row also sends at most one album-picture request per song to
 * the service handler, and paints the row matching curSelectIndex as selected. Callers read back
 * getMulSelectSong and getAlreadyDeledItems and empty them with ClearSelectSong and
 * delItemAlreadyDelCachedData.
 */
package com.elsaDex.hbms.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.utils.GetAlbumPictureCmd;
import com.elsaDex.hbms.ui.utils.Song;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Tools;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

public class SongsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener , View.OnClickListener
{
	public interface OnSongItemsCountChanged
	{
		public void onSongItemsCountChanged(boolean isDeleted,int newcount);
	}
	/**
	 * 已删除的歌曲列表
	 */
	private ArrayList<Song> delEdItems = new ArrayList<Song>();
	/**
	 * Holds the adapter's own list of song references. The constructor and setData copy elements
	 * in, so deletions do not change the caller's list; getData hands this list out directly.
	 */
	private ArrayList<Song> items = new ArrayList<Song>();
	/**
	 * Created by setMultiSelectMode, the only way to turn multi-select on, so it is non-null
	 * whenever getView uses it.
	 */
	private SparseBooleanArray mCheckStates;
	/**
	 * Row painted with the selected background; the initial -1 matches no row.
	 */
	private int curSelectIndex = -1;
	/**
	 * Songs checked in multi-select mode; getView keeps it in step with each song's in-queue flag
	 * as rows are bound.
	 */
	private ArrayList<Song> multiSelectSong = new ArrayList<Song>();
	private boolean isMultiSelectMode = false;
	private boolean isEditMode = false;
	
	
	/**
	 * 管理器,真正对view进行操作
	 */
	private LayoutInflater mInflater;
	/**
	 * 布局文件ID
	 */
	private int mViewResourceId;
	/**
	 * 歌曲名称ID
	 */
	
	private int mSongNameViewID;
	/**
	 * 艺术家名称ID
	 */
	private int mArtistNameViewID;
	
	private int mFavoriteView;
	
	/**
	 * 专辑图片ID
	 */
	private int mAlbumViewID;
	
	private Context mContext;
	private Handler mHbmsServiceHandler;
	private OnSongItemsCountChanged mOnItemcountChangedListner;
	HbmsApplication mHbmsApp = null;
	public SongsAdapter(HbmsApplication hbmsApp,Context context,ArrayList<Song> songs, int viewResourceId,int mSongsNameView,int mSongsFormatTypeView,int mFavoriteView,int mAlbumViewID)
	{
		super();
		mInflater = LayoutInflater.from(context);
		mViewResourceId = viewResourceId;
		if(songs != null)
		{
			for  (Song s : songs)
			{
				items.add(s);
			}
		}
		mSongNameViewID = mSongsNameView;
		mArtistNameViewID = mSongsFormatTypeView;
		this.mFavoriteView = mFavoriteView;
		this.mAlbumViewID = mAlbumViewID;
		 
		// Without a running service the handler stays null and album-picture requests are skipped.
		if (DeviceManager.getHbmshService() != null)
			mHbmsServiceHandler = DeviceManager.getHbmshService().getHbmsServiceTaskHandler();
		mContext = context;
		
	}
	
	public void setOnItemsCountChnagedListner(OnSongItemsCountChanged listner)
	{
		// instanceof is false for null, so passing null throws IllegalArgumentException instead of
		// clearing the listener.
		if(!(listner instanceof OnSongItemsCountChanged))
		{
			throw new IllegalArgumentException("Not instance of OnSongItemsCountChanged ");
		}
		mOnItemcountChangedListner = listner;
	}
	
	public ArrayList<Song> getMulSelectSong()
	{
		return multiSelectSong;
	}

	public void addSelectedSong(Song song)
	{
		if(!multiSelectSong.contains(song))
		{
			multiSelectSong.add(song);
		}
	}

	public void ClearSelectSong()
	{
		multiSelectSong.clear();
	}

	public void setMultiSelectMode(boolean multimode)
	{
		isMultiSelectMode  = multimode;
		if(mCheckStates == null)
			mCheckStates = new SparseBooleanArray();
		notifyDataSetChanged();
	}
	
	public boolean getMultiSelectMode()
	{
		return isMultiSelectMode;
	}
	
	/**
	 * Does not rebind; delete buttons appear or disappear only at the next getView, so callers
	 * refresh the list themselves.
	 */
	public void setEditMode(boolean editMode)
	{
		isEditMode = editMode;
	}
	
	private void delItem(int position)
	{
		// Out-of-range positions are ignored. Example: with five songs, deleting position 2
		// records that song in delEdItems once, leaves four rows and reports (true, 4) to the
		// listener.
		if(position >=0 && position < items.size())
		{
			if(!delEdItems.contains(items.get(position)))
			{
				delEdItems.add(items.get(position));
			}
			items.remove(position);
			notifyDataSetChanged();
			if(mOnItemcountChangedListner != null)
			{
				mOnItemcountChangedListner.onSongItemsCountChanged(true,items.size());
			}
		}
	}
	
	public ArrayList<Song> getAlreadyDeledItems()
	{
		return delEdItems;
	}

	public void delItemAlreadyDelCachedData()
	{
		delEdItems.clear();
	}
	
	
	/**
	 * Drops the list reference, so the adapter must not be bound or counted afterward.
	 */
	public void free()
	{
		if(items != null)
		{
			items.clear();
			items = null;
		}

	}

	@Override
	public int getCount() 
	{
		return items.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return (Object) items.get(position);
	}

	public void setCurrentSelectedIndex(int index)
	{
		curSelectIndex = index;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		ViewHolder viewHolder;
		if(convertView == null)
		{
			convertView = mInflater.inflate(mViewResourceId, null);
			viewHolder = new ViewHolder();
			viewHolder.delBt = (View)convertView.findViewById(R.id.music_library_mng_list_item_imgvw_del);
			viewHolder.songName = (TextView)convertView.findViewById(mSongNameViewID);
			viewHolder.artistName = (TextView)convertView.findViewById(mArtistNameViewID);
			viewHolder.favoriteView = (View)convertView.findViewById(mFavoriteView);
			viewHolder.album = (ImageView)convertView.findViewById(mAlbumViewID);
			viewHolder.checBox = (CheckBox)convertView.findViewById(R.id.music_library_mng_list_item_songs_checkbox);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// In multi-select mode the checkbox updates the selection list on tap and writes its state
		// into the song's in-queue flag.
		if(isMultiSelectMode)
		{
			viewHolder.checBox.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) {
					if(((CheckBox)v).isChecked())
					{
						multiSelectSong.add(items.get(position));
					}
					else
					{
						multiSelectSong.remove(items.get(position));
					}
				}
			});
			
			// This is attached before the setChecked call below, so that call also fires it for
			// this position and writes the same value back to the song.
			viewHolder.checBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
				{
					mCheckStates.put(position, isChecked);
					items.get(position).setInCurrentPlayerQueue(isChecked);
				}
			});

			
			viewHolder.checBox.setVisibility(View.VISIBLE);
			viewHolder.favoriteView.setVisibility(View.GONE);
			// The song's in-queue flag, not the checkbox, decides the row's state, and
			// multiSelectSong is brought in line with it; the contains check prevents duplicates.
			if(items.get(position).IsInCurrentPlayerQueue())
			{
				viewHolder.checBox.setChecked(true);
				if(!multiSelectSong.contains(items.get(position)))
				{
					multiSelectSong.add(items.get(position));
				}
			}
			else
			{
				viewHolder.checBox.setChecked(false);
				multiSelectSong.remove(items.get(position));
			}
		}
		else
		{
			viewHolder.checBox.setVisibility(View.GONE);
			viewHolder.favoriteView.setVisibility(View.VISIBLE);
		}

		if(isEditMode)
		{
			// Attached only in edit mode; outside edit mode the button is hidden below, so a
			// leftover listener on a recycled row cannot be tapped.
			viewHolder.delBt.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					delItem(position);
				}
			});
		}
		
		if(position <= items.size())
		{
			if(isEditMode)
				viewHolder.delBt.setVisibility(View.VISIBLE);
			else
				viewHolder.delBt.setVisibility(View.GONE);
			Song song = items.get(position);
			
			// Each song triggers at most one album-picture request. The flag is set even when the
			// source device or the service handler is missing, so no retry follows.
			if(song != null && !song.isSongThumbnailRequested())
			{
				Device sourceDev = DeviceManager.getDeviceByID(song.getSongSourceID(), DeviceType.MusicServer);
				if(sourceDev != null)
				{
					GetAlbumPictureCmd cmd = new GetAlbumPictureCmd(sourceDev, new long[]{song.getSongID()});
					// 6: 交给服务线程发送的任务消息
					if(mHbmsServiceHandler != null) Message.obtain(mHbmsServiceHandler, 6, cmd).sendToTarget();
				}
				
				song.setSongThumbnaiRequest(true);
			}
			
			// The background is reset on every bind because rows are recycled;
			// setCurrentSelectedIndex does not rebind by itself.
			if (curSelectIndex == position)
				convertView.setBackgroundResource(R.drawable.source_list_item_selected);
			else
				convertView.setBackgroundResource(R.drawable.source_list_item_normal);
			
			// Resets the default icon on every bind; the request above does not set this view.
			viewHolder.album.setImageResource(R.drawable.music_item_song_icon);
			
			if(song != null)
			{
				viewHolder.songName.setText(song.getSongName());
				String artistName = song.getArtistName();
				
				long songID = song.getSongID();
				int  songFormatType =(int)(songID >> 28);
				// The extension text comes from the song ID via Tools. The HTML puts it in bold
				// highlight color, followed by two non-breaking-space entities, then the artist.
				// Example: format "FLAC" and artist "Ann" show a bold colored FLAC, a gap, then
				// Ann.
				String formatType =  Tools.getSongFormatExtention(songID);
				StringBuilder strBuider = new StringBuilder();
				strBuider.append("<b><font color= #ccff00 >");
				strBuider.append(formatType+"&nbsp"+ "&nbsp");
				strBuider.append("</font></b>"+artistName);
				viewHolder.artistName.setText(Html.fromHtml(strBuider.toString()));
				if(!song.isFavorite())
				{
					viewHolder.favoriteView.setVisibility(View.GONE);
				}
				else
				{
					viewHolder.favoriteView.setVisibility(View.VISIBLE);
				}
				
				// For invalid songs the artist line is replaced by the disabled text in red, and
				// the name and album are dimmed to 30%. The else branch restores color, alpha and
				// text, because a recycled row may have shown a disabled song.
				if(song.isSongInvalide())
				{
					viewHolder.artistName.setTextColor(mContext.getResources().getColor(R.color.hbms_font_color_red));
					viewHolder.artistName.setText(R.string.song_disabled);
					ViewHelper.setAlpha(viewHolder.songName, 0.3f);
					ViewHelper.setAlpha(viewHolder.album, 0.3f);
				}
				else
				{
					viewHolder.artistName.setTextColor(mContext.getResources().getColor(R.color.hbms_font_color));
					ViewHelper.setAlpha(viewHolder.songName, 1.0f);
					viewHolder.artistName.setText(Html.fromHtml(strBuider.toString()));
					ViewHelper.setAlpha(viewHolder.album, 1.0f);
				}

			}
		}
		
		return convertView;
	}
	
	/**
	 * A null list is ignored and the current rows stay. Otherwise the contents are replaced and
	 * the list rebinds; delEdItems and multiSelectSong are left as they are.
	 */
	public void setData(ArrayList<Song> s)
	{
		if(s!= null)
		{
			items.clear();
			items.addAll(s);
			notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Returns the live list, so changes made through it alter what the adapter serves before any
	 * rebind is requested.
	 */
	public ArrayList<Song> getData()
	{
		return items;
	}

	private static class ViewHolder 
	{
		View delBt;
		TextView songName;
		TextView artistName;
		View favoriteView;
		ImageView album;
		CheckBox checBox;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
	}

	@Override
	public void onClick(View v) {
		
	}

	


}
