/*
 * Supplies an Android list with rows for music sources, each showing the source's name, an icon
 * chosen by its list type, a normal or selected background, and a lock state looked up from the
 * device manager. The adapter keeps its own list of the sources, filled by the constructor or
 * replaced through setData. getView reads that list together with the index set by
 * setCurrentSelectedIndex. Rows are inflated once and then reused through a holder stored in the
 * view's tag.
 */
package com.elsaDex.hbms.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.ui.utils.MusicSource;
import com.elsaDex.hbms.ui.utils.MusicSourceType;
import com.elsaDex.shark4_hardstone.R;

import java.util.ArrayList;

public class MusicListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private int mViewResourceId;
	private int mListNameViewID;
	private int mListTypeViewID;
	/**
	 * Filled element by element from the caller's list, so adding to or removing from that list
	 * later is not seen until setData is called.
	 */
	private ArrayList<MusicSource> items = new ArrayList<MusicSource>();
	/**
	 * -1 matches no position, so no row gets the selected background until an index is set.
	 */
	private int curSelectIndex = -1;
	private Context context = null;
	
	public MusicListAdapter(Context ctx, ArrayList<MusicSource> lists, int viewResId, int musicListTypeView, int musicListNameView ) {
		super();
		context = ctx;
		mInflater = LayoutInflater.from( ctx );
		mViewResourceId = viewResId;
		if ( lists != null ){
			for ( MusicSource m : lists ){
				items.add(m);
			}
		}
		mListNameViewID = musicListNameView;
		mListTypeViewID = musicListTypeView;
	}
	
	/**
	 * Only stores the index; the new background appears when rows are next drawn, since this does
	 * not call notifyDataSetChanged.
	 */
	public void setCurrentSelectedIndex(int selectedIndex) {
		curSelectIndex = selectedIndex;
	}
	
	/**
	 * Empties the list and releases the adapter's reference to it.
	 */
	public void free(){
		if ( items != null ){
			items.clear();
			items = null;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if ( convertView == null ){
			// Inflated without a parent, and the four child views are looked up once and cached in
			// a holder so reused rows skip findViewById.
			convertView = mInflater.inflate( mViewResourceId, null );
			viewHolder = new ViewHolder();
			viewHolder.listName = (TextView)convertView.findViewById(mListNameViewID);
			viewHolder.listTypeView = (ImageView)convertView.findViewById(mListTypeViewID);
			viewHolder.nextArrow = convertView.findViewById(R.id.music_source_mng_list_item_imgvw_arrow_right);
			viewHolder.lockView = convertView.findViewById(R.id.music_source_mng_list_item_imgvw_lock);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		if ( !items.isEmpty() ){
			MusicSource musicSource = items.get( position );
			if ( musicSource != null ){
				viewHolder.listName.setText( musicSource.getMusictListName() );
				// Stays 0 for any type the switch does not list, and that 0 is what is passed to
				// setImageResource.
				int imgId = 0;
				switch( musicSource.getMusicListType() ){
				case Favorite:
					imgId = R.drawable.navicon_favorite;
					break;
				case MyPlayList:
					imgId = R.drawable.navicon_playlist;
					break;
				case FromPCList:
					imgId = R.drawable.navicon_pc;
					break;
				case MyDownload:
					imgId = R.drawable.navicon_download_2;
					break;
				case FromMobileList:
					imgId = R.drawable.navicon_phone;
					break;
				case FromSpeakerList:
					imgId = R.drawable.navicon_device;
					break;
				case FromPeripherial:
					imgId = R.drawable.navicon_import;
					break;
				default:
					break;
				}
				viewHolder.listTypeView.setImageResource( imgId );
			}
			
			// Null entries stop here, before the device lookup that needs the source's device ID.
			if ( musicSource == null ){
				return convertView;
			}
			String musicSourceID = musicSource.getDeviceID();
			// The source's device ID is looked up among music servers only; no match means the row
			// is drawn as unlocked.
			Device svrDevice = DeviceManager.getDeviceByID(musicSourceID, DeviceType.MusicServer);
			if ( curSelectIndex == position ){
				convertView.setBackgroundResource( R.drawable.source_list_item_selected );
			}else {
				convertView.setBackgroundResource( R.drawable.source_list_item_normal );
			}
			
			if ( svrDevice != null ){
				if ( svrDevice.isLocked() ){
					if ( svrDevice.isLockedBySelf() ){
						String lockStr = context.getText(R.string.svr_locked).toString();
						// Example: the name "Home" followed by a newline and a 6-character lock
						// text gives a string of length 11, so both spans cover offsets 5 to 11
						// and only the lock text gets the color and size.
						Spannable wordSpan = new SpannableString(new StringBuilder(String.valueOf(musicSource.getMusictListName())).append("\n").append(lockStr).toString() );
						wordSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#ccff00")),
								wordSpan.length()-lockStr.length(), wordSpan.length(), 
								Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						// With the one-argument constructor, AbsoluteSizeSpan treats 15 as pixels,
						// not dip.
						wordSpan.setSpan(new AbsoluteSizeSpan(15), wordSpan.length()-lockStr.length(), wordSpan.length(),
								Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						viewHolder.listName.setText(wordSpan);
					}else {
						// Locked by another client: the lock icon takes the arrow's place and the
						// name is shown without the lock line.
						viewHolder.lockView.setVisibility( View.VISIBLE );
						viewHolder.nextArrow.setVisibility( View.INVISIBLE );
						viewHolder.listName.setText( musicSource.getMusictListName() );
					}
					
				}else {
					viewHolder.lockView.setVisibility( View.INVISIBLE );
					viewHolder.nextArrow.setVisibility( View.VISIBLE );
					viewHolder.listName.setText( musicSource.getMusictListName() );
				}
			}else {
				viewHolder.lockView.setVisibility( View.INVISIBLE );
				viewHolder.nextArrow.setVisibility( View.VISIBLE );
				viewHolder.listName.setText( musicSource.getMusictListName() );
			}
		}
		return convertView;
	}
	
	/**
	 * A null list is ignored and leaves the current rows; otherwise the entries are copied in
	 * order and the list is redrawn.
	 */
	public void setData(ArrayList<MusicSource> musicSource)
	{
	    if (musicSource != null)
	    {
	        items.clear();
	        for (int i = 0; i < musicSource.size(); i++)
	        {
	            items.add(musicSource.get(i));
	        }
	        notifyDataSetChanged();
	    }
	}
	/**
	 * Returns the internal list itself, so changes made through it alter the rows without any
	 * redraw notice.
	 */
	public ArrayList<MusicSource> getData()
	{
	    return items;
	}
	
	private class ViewHolder{
		TextView listName;
		ImageView listTypeView;
		View nextArrow;
		View lockView;
	}
}
