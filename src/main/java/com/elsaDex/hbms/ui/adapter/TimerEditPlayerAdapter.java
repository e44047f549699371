/*
 * Lists player devices as checkboxes for choosing which players a timer applies to. A checkbox
 * click writes its state straight into the Device's grouped flag, and each bind reads that flag
 * back, so the Device objects themselves hold the selection and getData returns the live list for
 * the caller to inspect. A player locked by another client shows a lock view in place of its
 * checkbox.
 */
package com.elsaDex.hbms.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.shark4_hardstone.R;

import java.util.ArrayList;

public class TimerEditPlayerAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	private final String TAG = "PlayersAdaper";
	private LayoutInflater mInflater;
	private int mViewResourceId;
	private int mPlayerNameViewID;
	private int mRoomNameViewID;
	private int mPlayerCheckedID;
	/**
	 * A copy of the list given to the constructor or setData, but the Device objects are shared,
	 * so setGrouped changes are seen by anyone else who holds them.
	 */
	private ArrayList<Device> items = new ArrayList<Device>();
	/**
	 * -1 until setSelectCurrentItem or onItemClick stores a position.
	 */
	private int mSelectItem = -1;
	private Context context;
	private int Type;

	public TimerEditPlayerAdapter(Context context, ArrayList<Device> items, int viewResId, int playerNameViewID, int roomNameViewID,
			int playerCheckedID) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		mViewResourceId = viewResId;
		if (items != null) {
			this.items.addAll(items);
		}
		mPlayerNameViewID = playerNameViewID;
		mRoomNameViewID = roomNameViewID;
		mPlayerCheckedID = playerCheckedID;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(mViewResourceId, null);
			holder = new ViewHolder();
			holder.playerName = (TextView) convertView.findViewById(mPlayerNameViewID);
			holder.roomName = (TextView) convertView.findViewById(mRoomNameViewID);
			holder.playerChecked = (CheckBox) convertView.findViewById(mPlayerCheckedID);
			holder.lockView = (View) convertView.findViewById(R.id.settings_timer_device_item_lock);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ViewHolder holderTmp = holder;
		// Attached before setChecked below, so the name colors follow the grouped state whenever
		// it differs from the recycled row's previous state.
		holder.playerChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					holderTmp.playerName.setTextColor(context.getResources().getColor(R.color.hbms_font_color));
					holderTmp.roomName.setTextColor(context.getResources().getColor(R.color.hbms_font_color));
				} else {
					holderTmp.playerName.setTextColor(context.getResources().getColor(R.color.hbms_font_color_cyan));
					holderTmp.roomName.setTextColor(context.getResources().getColor(R.color.hbms_font_color_cyan));
				}
			}
		});
		holder.playerChecked.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the flag changes; no refresh is needed, because the checkbox already shows
				// the new state.
				items.get(position).setGrouped(holderTmp.playerChecked.isChecked());
			}
		});
		if (items != null && !items.isEmpty()) {
			Device dev = items.get(position);
			// Unlocked, or locked by this client: the checkbox is shown. Locked by another client:
			// the lock is shown and the checkbox hidden, though its grouped state is still set
			// below. INVISIBLE keeps each view's layout space.
			if (dev.isLocked()) {
				if (dev.isLockedBySelf()) {
					holder.lockView.setVisibility(View.INVISIBLE);
					holder.playerChecked.setVisibility(View.VISIBLE);
				} else {
					holder.lockView.setVisibility(View.VISIBLE);
					holder.playerChecked.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.lockView.setVisibility(View.INVISIBLE);
				holder.playerChecked.setVisibility(View.VISIBLE);
			}
			holder.playerName.setText(dev.getDeviceName());
			holder.roomName.setText(dev.getDeviceRoomName());
			holder.playerChecked.setChecked(dev.isGrouped());
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView playerName;
		TextView roomName;
		CheckBox playerChecked;
		View lockView;
	}

	/**
	 * Null clears the list instead of being ignored.
	 */
	public void setData(ArrayList<Device> data) {
		items.clear();
		if (data != null) {
			items.addAll(data);
		}
		this.notifyDataSetChanged();
		return;
	}

	public ArrayList<Device> getData() {
		return items;
	}

	public void setSelectCurrentItem(int item) {
		mSelectItem = item;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Refreshes only when the clicked position differs from the stored one.
		if (position != mSelectItem) {
			mSelectItem = position;
			this.notifyDataSetChanged();
		}
	}
}
