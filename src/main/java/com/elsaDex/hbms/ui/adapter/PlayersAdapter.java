/*
 * Supplies list rows for playback devices, showing each device's name and room with a check box
 * that reflects and sets its grouped flag. Ticking a box writes the new state straight to the
 * Device object in the adapter's list. Callers therefore read grouping choices back from the same
 * Device objects they passed in. setData replaces the list contents and redraws.
 */
package com.elsaDex.hbms.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elsaDex.hbms.protocol.Device;

import java.util.ArrayList;

public class PlayersAdapter extends BaseAdapter {
	private final String TAG = "PlayersAdaper";
	private int Type;
	private LayoutInflater mInflater;
	private int mViewResourceId;
	private int mPlayerNameViewID;
	private int mRoomNameViewID;
	private int mPlayerCheckedID;
	/**
	 * Holds the callers' Device references, not copies, so setGrouped changes are seen by anyone
	 * else holding those objects.
	 */
	private ArrayList<Device> items = new ArrayList<Device>();
	
	public PlayersAdapter(Context context, ArrayList<Device> devs, int viewResId, int mPlayerNameViewID, 
			int mRoomNameViewID, int mPlayerCheckedID) {
		super();
		mInflater = LayoutInflater.from( context );
		this.mViewResourceId = viewResId;
		if ( devs != null ){
			items.addAll( devs );
		}
		this.mPlayerNameViewID = mPlayerNameViewID;
		this.mRoomNameViewID = mRoomNameViewID;
		this.mPlayerCheckedID = mPlayerCheckedID;
	}
	
	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if ( convertView == null ){
			// Views are looked up once per inflated row and cached in the holder stored as the
			// view's tag.
			convertView = mInflater.inflate( mViewResourceId, null );
			viewHolder = new ViewHolder();
			viewHolder.playerName = (TextView)convertView.findViewById(mPlayerNameViewID);
			viewHolder.roomName = (TextView)convertView.findViewById(mRoomNameViewID);
			viewHolder.playerChecked = (CheckBox)convertView.findViewById(mPlayerCheckedID);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// bound on every call so a recycled row updates the device it currently shows
		viewHolder.playerChecked.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // position is the value captured when this row was last bound by getView.
                PlayersAdapter.this.items.get( position ).setGrouped( isChecked );
            }
        });
		
		if ( !(items == null || items.isEmpty()) ){
			viewHolder.playerName.setText( items.get( position ).getDeviceName() );
			viewHolder.roomName.setText( items.get( position ).getDeviceRoomName() );
			// Runs after the listener is rebound. setChecked fires that listener, which writes the
			// same value back to this position's device. An older listener would instead write it
			// to the device the row showed before reuse.
			viewHolder.playerChecked.setChecked( items.get( position ).isGrouped() );
		}
		return convertView;
	}
	
	/**
	 * Clears first, so a null argument leaves the list empty instead of being ignored.
	 */
	public void setData( ArrayList<Device> players ) {
	    this.items.clear();
	    if ( players != null ) {
	        this.items.addAll( players );
	    }
	    this.notifyDataSetChanged();
	}

	private class ViewHolder {
		TextView playerName;
		TextView roomName;
		CheckBox playerChecked;
	}
}
