/*
 * Lists player devices with their name, room, current time and lock state, and uses each row's
 * button to open another settings screen. getView reads the Device at the row's position and sets
 * the lock image and button visibility from isLocked and isLockedBySelf. setTopViewMode decides
 * which activity the button opens.
 */
package com.elsaDex.hbms.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.ui.SettingsDevice;
import com.elsaDex.hbms.ui.SettingsEqEdit;
import com.elsaDex.shark4_hardstone.R;

import java.util.ArrayList;

public class RoomPlayersAdaper extends BaseAdapter {

	private  final String TAG = "PlayersAdaper";
	private LayoutInflater mInflater;
	private int mPlayerNameViewID ;
	private int mRoomNameViewID;
	private int mPlayerCheckedID ; 
	private ArrayList<Device> items =new ArrayList<Device>();
	private int mViewResourceId;
	private int Type;
	private Context context;
	private boolean isTopViewMode =  false;
	/**
	 * Copies the given devices into the adapter's own list, so later changes to the caller's list
	 * show only after setData.
	 */
	public  RoomPlayersAdaper(Context context, ArrayList<Device> items,
			int viewResourceId ,  int playerNameView, int roomNameView,  int playerCheckedID) {
		mInflater= LayoutInflater.from(context);
		mViewResourceId = viewResourceId;
		if(items != null){
			for (int i = 0; i <items.size(); i++) {
				this.items.add(items.get(i));
			}
		}
		mPlayerNameViewID = playerNameView;
		mRoomNameViewID = roomNameView;
		mPlayerCheckedID = playerCheckedID;
		
		this.context = context;
		
	}
	public  void setTopViewMode(boolean mode){
		isTopViewMode = mode;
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

	private static class ViewHolder{
		TextView playerName;
		TextView currentTimeView;
		TextView roomName;
		Button eqBt;
		View lockView;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		 
		if(convertView == null){
			convertView = mInflater.inflate(mViewResourceId, null);
			viewHolder = new ViewHolder();
			viewHolder.playerName = (TextView) convertView.findViewById(mPlayerNameViewID);
			viewHolder.currentTimeView =  (TextView) convertView.findViewById(R.id.settings_room_list_item_player_time);
			viewHolder.roomName = (TextView) convertView.findViewById(mRoomNameViewID);
			viewHolder.eqBt = (Button) convertView.findViewById(mPlayerCheckedID);
			viewHolder.lockView = (View) convertView.findViewById(R.id.settings_room_list_item_lock);
			convertView.setTag(viewHolder);
		}else{

			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Bound again on every call because a recycled row's position changes. In top view mode
		// the button opens SettingsDevice with the device ID under mac and the device type.
		// Otherwise it opens SettingsEqEdit in edit mode with the ID and the calling activity's
		// class name as parent_token.
		viewHolder.eqBt.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Device dev = (Device) items.get(position);
				if( isTopViewMode){
					Intent intent = new Intent(context,SettingsDevice.class);
					intent.putExtra("mac", dev.getDeviceId());
					intent.putExtra("type", dev.getDeviceType());
					context.startActivity(intent);
				}else{
					Intent intent = new Intent(context,SettingsEqEdit.class);
					intent.putExtra("id", items.get(position).getDeviceId());
					intent.putExtra("edit_mode", true);
					intent.putExtra("parent_token", context.getClass().getName());
					context.startActivity(intent);
				}				
			}
		});

		if(items != null && !items.isEmpty()){
			Device player = items.get(position);
			String devName = player.getDeviceName();
			viewHolder.playerName.setText(devName);

			devName = player.getDeviceRoomName();
			viewHolder.roomName.setText(devName);
			// locked  
			if(player.isLocked()){
				// Locked by this client: the button stays usable and the time is prefixed with the
				// locked text at size 14 and a fixed colour. The spans cover only the prefix, so
				// the time keeps the view's own style.
				if(player.isLockedBySelf()){
					String lockStr= context.getText(R.string.player_locked).toString();
					viewHolder.lockView.setVisibility(View.INVISIBLE);
					viewHolder.eqBt.setVisibility(View.VISIBLE);
					Spannable  textSpan  = new SpannableString (lockStr+player.getCurrentTime());
					
					textSpan.setSpan(new AbsoluteSizeSpan(14), 0, lockStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE); 
					textSpan.setSpan(new ForegroundColorSpan( Color.parseColor("#ccff00")), 0, lockStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE); 
					
					 
					viewHolder.currentTimeView.setText(textSpan);
				}else{
					viewHolder.lockView.setVisibility(View.VISIBLE);		// lock  img visiable
					// Locked by another client: the button is hidden, and INVISIBLE keeps its
					// space in the layout, so that device's settings cannot be opened from this
					// row.
					viewHolder.eqBt.setVisibility(View.INVISIBLE); 
					viewHolder.currentTimeView.setText(player.getCurrentTime());
				}
			}else{
				viewHolder.lockView.setVisibility(View.INVISIBLE);
				viewHolder.eqBt.setVisibility(View.VISIBLE);
				viewHolder.currentTimeView.setText(player.getCurrentTime());

			}


		}
		return convertView;
	}



	/**
	 * A null list is ignored and the current rows stay; otherwise the contents are replaced and
	 * the view refreshed.
	 */
	public void setData(ArrayList<Device> players){
		if(players != null ){
			items.clear();
			for (int i = 0; i < players.size(); i++) {
				items .add(players.get(i));
			}
			notifyDataSetChanged();
		}
	}	
}
