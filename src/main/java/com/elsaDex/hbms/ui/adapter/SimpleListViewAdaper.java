/*
 * Shows devices by name and group name in a list, inflating one row layout whose view IDs are
 * passed to the constructor.
 */
package com.elsaDex.hbms.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elsaDex.hbms.protocol.Device;

import java.util.ArrayList;

public class SimpleListViewAdaper extends BaseAdapter {

	private  final String TAG = "SimpleListViewAdaper";
	private LayoutInflater mInflater;
	
	private ArrayList<Device> items ;
	private int mViewResourceId;
	private int Type;
	
	private  int mDeviceNameViewID;
	private  int mDeviceGoupNameViewID;
	private  int deviceCurStatusID;
	private  int deviceEditViewID;
	
	public SimpleListViewAdaper(Context context, ArrayList<Device> items,
			int viewResourceId, int deviceNameView, int groupNameView,
			int deviceEditView, int deviceStatusView) {
		mInflater = LayoutInflater.from(context);
		mViewResourceId = viewResourceId; 
		// Keeps the caller's list itself, not a copy. It must be non-null for getCount, and
		// changes to it appear once the view is refreshed.
		this.items = items;
		mDeviceNameViewID = deviceNameView;
		mDeviceGoupNameViewID = groupNameView;
		deviceCurStatusID = deviceStatusView;
		deviceEditViewID = deviceEditView;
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

	private class ViewHolder  {
		TextView deviceName;
		TextView groupName;
		View deviceStatusIcon;
		View delDeviceBt;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = mInflater.inflate(mViewResourceId, null);
			viewHolder = new ViewHolder();
			viewHolder.groupName = (TextView) convertView
					.findViewById(mDeviceGoupNameViewID);
			viewHolder.deviceName = (TextView) convertView
					.findViewById(mDeviceNameViewID);
			viewHolder.deviceStatusIcon = (View) convertView
					.findViewById(deviceCurStatusID);
			viewHolder.delDeviceBt = (View) convertView
					.findViewById(deviceEditViewID);
			// Attached only when a row is inflated, which is enough because the handler does not
			// depend on the position; all it does is log.
			viewHolder.delDeviceBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.v("", "delDeviceBt:  OnClickListener");
				}
			});
			convertView.setTag(viewHolder);

		} else {

			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Only the name and group text are refreshed for each row; a recycled row keeps its other
		// views as they were.
		if (items != null && !items.isEmpty()) {
			viewHolder.deviceName.setText(items.get(position).getDeviceName());
			viewHolder.groupName.setText(items.get(position).getGroupName());
		}
		return convertView;
	}
}
