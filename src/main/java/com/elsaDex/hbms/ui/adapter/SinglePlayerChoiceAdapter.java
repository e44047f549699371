/*
 * Lists devices as rows with name, room, an optional source-type icon, a lock marker and a
 * checkbox, keeping one row selected by index. Each bind derives the row's look from its Device.
 * Music servers get an icon chosen by server type, and the lock state decides whether the checkbox
 * can be used. A click on a different row, or a checkbox tap, goes through
 * setCurrentSelectedIndex, which stores the index, asks the list to rebind and calls the listener
 * without arguments. Callers then read getCurrentSelectedItem, which hides devices locked by
 * someone else.
 */
package com.elsaDex.hbms.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.ui.utils.MusicSourceType;
import com.elsaDex.shark4_hardstone.R;

import java.util.ArrayList;

public class SinglePlayerChoiceAdapter extends BaseAdapter implements AdapterView.OnItemClickListener 
{
	private final String TAG = "SinglePlayerChoiceAdapter";
	/**
	 * 设备列表
	 */
	private ArrayList<Device> items;
	/**
	 * 管理器,真正对view进行操作
	 */
	private LayoutInflater mInflater;
	/**
	 * 布局文件ID
	 */
	private int mViewResourceId;

	private int Type;
	
	private int mPlayerNameViewID;
	/**
	 * 房间名称ID
	 */
	private int mRoomNameViewID;
	
	/**
	 * 选中框ID
	 */
	private int mPlayerCheckedID;
	
	
	/**
	 * Starts at 0, so the first row counts as selected before any click; getCurrentSelectedItem
	 * therefore expects a non-empty list.
	 */
	private int mSelectItem = 0;

	private OnSelectedChangedListner mOnSelectChangedListner;
	
	public static interface OnSelectedChangedListner
	{
		public void onSelectedChanged();
	}
	
	
	public SinglePlayerChoiceAdapter(Context context,ArrayList<Device> devs, int viewResId,int mPlayerNameViewID,int mRoomNameViewID,int mPlayerCheckedID) 
	{
		super();
		mInflater = LayoutInflater.from(context);
		this.mViewResourceId = viewResId;
		this.items = devs;
		this.mPlayerNameViewID = mPlayerNameViewID;
		this.mRoomNameViewID = mRoomNameViewID;
		this.mPlayerCheckedID = mPlayerCheckedID;
	}
	
	
	
	/**
	 * Passing null clears the listener.
	 */
	public void setOnSelectedChangedListner(OnSelectedChangedListner changedListner)
	{
		mOnSelectChangedListner = changedListner;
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

	@Override
	public View getView(final int position,View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;
		if(convertView == null)
		{
			convertView = mInflater.inflate(mViewResourceId, null);
			viewHolder = new ViewHolder();
			viewHolder.playerName = (TextView)convertView.findViewById(mPlayerNameViewID);
			viewHolder.roomName = (TextView)convertView.findViewById(mRoomNameViewID);
			viewHolder.playerChecked = (CheckBox)convertView.findViewById(mPlayerCheckedID);
			viewHolder.lockView = (View)convertView.findViewById(R.id.player_group_mng_dlg_list_item_lock);
			viewHolder.deviceTypeView = (ImageView)convertView.findViewById(R.id.svr_device_typeview);
			viewHolder.lockView = (View)convertView.findViewById(R.id.player_group_mng_dlg_list_item_lock);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// Re-attached on every bind so that a recycled row's checkbox selects the position it now
		// shows.
		viewHolder.playerChecked.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				setCurrentSelectedIndex(position);
			}
		});
		
		if(items != null && !items.isEmpty())
		{
			Device player = items.get(position);

			// Visibility is set in both branches because a recycled row may have shown a different
			// kind of device.
			if(player.isMusicServerDevice())
			{
				viewHolder.deviceTypeView.setVisibility(View.VISIBLE);
				switch(player.getMusicServerType())
				{
				case FromPCList:
					viewHolder.deviceTypeView.setImageResource(R.drawable.navicon_pc_3);
					break;
				case FromMobileList:
					viewHolder.deviceTypeView.setImageResource(R.drawable.navicon_phone_3);
					break;
				case FromPlayerList:
					viewHolder.deviceTypeView.setImageResource(R.drawable.navicon_device_3);
					break;
				default:
					break;
				}
			}
			else
			{
				viewHolder.deviceTypeView.setVisibility(View.GONE);
			}

			// There are three cases. A device locked by this client shows its room with a "Locked"
			// prefix and an active checkbox. A device locked by another client hides and disables
			// the checkbox and shows the lock marker. An unlocked device behaves like the first
			// case but without the prefix.
			if(player.isLocked())
			{
				if(player.isLockedBySelf())
				{
					viewHolder.lockView.setVisibility(View.INVISIBLE);
					viewHolder.playerChecked.setEnabled(true);
					String locked_room_string = "Locked  " + player.getDeviceRoomName();
					Spannable textSpan = new SpannableString(locked_room_string);
					// Span 0 to 6 covers exactly the word "Locked". For room "Kitchen" the text is
					// "Locked  Kitchen", and only its first six characters get size 14 and the
					// highlight color.
					textSpan.setSpan(new AbsoluteSizeSpan(14), 0, 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					textSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#ccff00")), 0, 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					viewHolder.roomName.setText(textSpan);
					viewHolder.playerChecked.setVisibility(View.VISIBLE);
				}
				else
				{
					viewHolder.playerChecked.setVisibility(View.INVISIBLE);
					viewHolder.playerChecked.setEnabled(false);
					viewHolder.lockView.setVisibility(View.VISIBLE);
					viewHolder.roomName.setText(player.getDeviceRoomName());
				}				
			}
			else
			{
				viewHolder.lockView.setVisibility(View.INVISIBLE);
				viewHolder.playerChecked.setEnabled(true);	
				viewHolder.roomName.setText(player.getDeviceRoomName());
				viewHolder.playerChecked.setVisibility(View.VISIBLE);
			}

			viewHolder.playerName.setText(items.get(position).getDeviceName());
			// Set on every bind so recycled rows do not carry an old check mark.
			viewHolder.playerChecked.setChecked(position == mSelectItem);
		}
		
		return convertView;
	}

	/**
	 * 文本框
	 *
	 */
	private static class ViewHolder 
	{
		TextView playerName;
		TextView roomName;
		CheckBox playerChecked;
		View lockView;
		ImageView deviceTypeView;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) 
	{
		// Clicking the row that is already selected does nothing, so the listener is not called
		// again.
		if(position != mSelectItem)
		{
			setCurrentSelectedIndex(position);
		}
	
		
	}

	public void setCurrentSelectedIndex(int selectIndex)
	{
		this.mSelectItem = selectIndex;
		// The rebind is requested before the listener runs; the listener gets no index and must
		// ask the adapter for the selection.
		notifyDataSetChanged();
		if(mOnSelectChangedListner != null)
		{
			mOnSelectChangedListner.onSelectedChanged();
		}

	}

	public Object getCurrentSelectedItem() 
	{
		// A row locked by another client can still be selected by a row click, so this returns
		// null for it, and callers see that as no usable selection. With an empty list, the
		// default index 0 makes get throw.
		Device dev = items.get(mSelectItem);
		if(dev.isLocked() && !dev.isLockedBySelf())
		{
			dev = null;
		}
		return dev;
	}



}
