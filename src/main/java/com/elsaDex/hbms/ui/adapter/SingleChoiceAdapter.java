/*
 * Shows a list of strings as rows with a checkbox and keeps at most one row selected, by index. A
 * selection change comes either from a row click (onItemClick, which skips the row already
 * selected) or from tapping a row's checkbox. Both go through setCurrentSelectItemIndex, which
 * stores the index, asks the list to rebind and then tells the registered OnSelectedChanged. Each
 * bind checks only the box whose position equals the stored index, so the checkboxes always mirror
 * that one field.
 */
package com.elsaDex.hbms.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elsaDex.shark4_hardstone.R;

import java.util.ArrayList;

public class SingleChoiceAdapter extends BaseAdapter implements AdapterView.OnItemClickListener 
{
	private final String TAG = "SinglePlayerChoiceAdapter";

	private OnSelectedChanged mOnSelectChanged;
	/**
	 * 选项列表
	 */
	private ArrayList<String> items;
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
	 * Index of the selected row; -1 means nothing is selected, which getCurrentSelectedItem turns
	 * into null.
	 */
	private int mSelectItem = -1;
	
	public interface OnSelectedChanged
	{
		public void onSelectChanged(int selectFileIndex);
	}
	
	
	
	public SingleChoiceAdapter(Context context,ArrayList<String> devs, int viewResId,int mPlayerNameViewID,int mRoomNameViewID,int mPlayerCheckedID) 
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
	 * A null argument is ignored, so once a listener is set it cannot be cleared through this
	 * method.
	 */
	public void setOnSelectChangedListner(OnSelectedChanged onSelectedChanged)
	{
		if(onSelectedChanged != null)
		{
			mOnSelectChanged = onSelectedChanged;
		}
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
		// On first inflation the type icon and the second text view are hidden; nothing in this
		// adapter shows them again, so recycled rows keep them hidden.
		if(convertView == null)
		{
			convertView = mInflater.inflate(mViewResourceId, null);
			viewHolder = new ViewHolder();
			View typeView = (View)convertView.findViewById(R.id.svr_device_typeview);	
			typeView.setVisibility(View.GONE);
			viewHolder.text = (TextView)convertView.findViewById(mPlayerNameViewID);
			viewHolder.otherText = (TextView)convertView.findViewById(mRoomNameViewID);
			viewHolder.otherText.setVisibility(View.GONE);
			viewHolder.checked = (CheckBox)convertView.findViewById(mPlayerCheckedID);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// Re-attached on every bind because a recycled row's checkbox would otherwise still select
		// the position it showed before.
		viewHolder.checked.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				setCurrentSelectItemIndex(position);
			}
		});
		
		if(items != null && !items.isEmpty())
		{
			viewHolder.text.setText(items.get(position));
			// Set on every bind so that a recycled row does not keep a stale check mark from
			// another position.
			viewHolder.checked.setChecked(position == mSelectItem);
		}
		
		return convertView;
	}

	/**
	 * 文本框
	 *
	 */
	private static class ViewHolder 
	{
		TextView text;
		TextView otherText;
		CheckBox checked;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) 
	{
		if(position != mSelectItem)
		{
			setCurrentSelectItemIndex(position);
		}
	}


	/**
	 * 获取当前选中的索引.
	 * @return
	 */
	public int getCurrentSelectedItemIndex() 
	{
		return mSelectItem;
	}
	
	/**
	 * 设置当前选中的索引
	 * @param index	所设置的item为当前选中的Item
	 */
	public void setCurrentSelectItemIndex(int index)
	{
		this.mSelectItem = index;
		// The list is asked to rebind first, and the listener is then called with the same index,
		// even when it equals the previous one (the checkbox path has no such guard).
		notifyDataSetChanged();
		if(mOnSelectChanged != null)
		{
			mOnSelectChanged.onSelectChanged(index);
		}
	}


	public String getCurrentSelectedItem() 
	{
		// Example: with items [a, b] and index 1 this returns "b"; with the initial -1 it returns
		// null.
		return (mSelectItem > -1)?items.get(mSelectItem):null;
	}



}
