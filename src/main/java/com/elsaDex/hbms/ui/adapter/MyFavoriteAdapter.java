/*
 * Supplies list rows for favorites that are either whole song lists or single songs, and supports
 * removing rows while in edit mode. Tapping a row's delete view calls delItem, which removes the
 * entry, records it in a pending-deletion list, redraws, and tells the registered
 * OnFavItemsCountChanged listener the new count. Callers read the pending list through
 * getAlreadyDeledItems and empty it with delItemAlreadyDelCachedData once they have applied the
 * removals. The selected, playing and edit-mode setters only store values, which take effect when
 * getView next draws rows.
 */
package com.elsaDex.hbms.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsaDex.hbms.ui.utils.MyMusicFavorite;
import com.elsaDex.hbms.ui.utils.MyMusicFavoriteType;
import com.elsaDex.hbms.ui.utils.Song;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Tools;

import java.util.ArrayList;

public class MyFavoriteAdapter extends BaseAdapter {
    public interface OnFavItemsCountChanged {
        /**
         * isDec is true when the count went down; curItems is the count after the change.
         */
        public void onItemsCountChanged(boolean isDec, int curItems);
    }

    private String TAG = "MyFavoriteAdapter";
    private int mViewResourceId;
    private int mFavoriteNameViewID;
    private int mFavMiscInfoViewID;
	private int mFavTypeViewID;
	private ArrayList<MyMusicFavorite> items = new ArrayList<MyMusicFavorite>();
	/**
	 * Holds each removed favorite once, in removal order, until delItemAlreadyDelCachedData
	 * empties it.
	 */
	private ArrayList<MyMusicFavorite> allReadyDeleteItems = new ArrayList<MyMusicFavorite>();
	private int curSelectIndex = -1;
	/**
	 * Position whose delete view is hidden in edit mode; -1 matches none.
	 */
	private int mCurPlayingIndex = -1;
	private Context thisContext = null;
	private boolean isEditMode = false;
	private LayoutInflater mInflater;
	private OnFavItemsCountChanged mOnItemCountChanged = null;
	/**
	 * Tracks the row view most recently inflated or reused by getView.
	 */
	private View listItemViewCachec = null;
	public MyFavoriteAdapter(Context context, ArrayList<MyMusicFavorite> myFavorites, int viewResId, int favoriteNameViewID, int favMiscInfoViewID, int favTypeViewID) {
	    thisContext = context;
	    mInflater = LayoutInflater.from( context );
		mViewResourceId = viewResId;
		if ( myFavorites != null ){
		    items.addAll( myFavorites );
		}
		
		mFavoriteNameViewID = favoriteNameViewID;
		mFavMiscInfoViewID = favMiscInfoViewID;
		mFavTypeViewID = favTypeViewID;
	}
	
	public void setCurrentPlayingIndex( int index ) {
	    this.mCurPlayingIndex = index;
	}
	
	public void setOnFavItemCountChangedListner( OnFavItemsCountChanged listner ) {
	    // A null listener also fails this check, so clearing the listener by passing null throws
	    // IllegalArgumentException.
	    if ( !(listner instanceof OnFavItemsCountChanged) ) {
	        throw new IllegalArgumentException("Not instance of OnFavItemsCountChanged ");
	    }
	    this.mOnItemCountChanged = listner;
	}
	
	public void  delItem( int position ) {
	    if ( position < 0 || position >= this.items.size() ) {
	        return;
	    } else {
	        // remember removed items so callers can apply the deletions later
	        if ( !allReadyDeleteItems.contains( items.get( position ) ) )
	              allReadyDeleteItems.add( items.get( position ) );
	        // Removal shifts later entries down by one; for example, deleting position 2 of 5
	        // leaves 4 items, and the listener receives (true, 4).
	        this.items.remove( position );
	        this.notifyDataSetChanged();
	        if ( mOnItemCountChanged != null ) {
	            mOnItemCountChanged.onItemsCountChanged( true, items.size() );
	        }
	    }
	}
	
	/**
	 * Clears only the shown list: nothing is added to the pending deletions, no redraw is
	 * requested and the listener is not called.
	 */
	public void delAllItem(){
		items.clear();
	}
	
	public ArrayList<MyMusicFavorite> getAlreadyDeledItems() {
	    return this.allReadyDeleteItems;
	}
	
	public void delItemAlreadyDelCachedData(){
	    allReadyDeleteItems.clear();
	}
	
	public void setCurrentSelectedIndex( int index ) {
	    this.curSelectIndex = index;
	}
	
	public void setEditMode( boolean edit ) {
	    this.isEditMode = edit;
	}
	
	public boolean getEditMode() {
	    return this.isEditMode;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get( position );
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public ArrayList<MyMusicFavorite> getAllItems(){
		return items;
	}
	
	/**
	 * Keeps the given list itself rather than a copy, and does not redraw.
	 */
	public void setAllItems( ArrayList<MyMusicFavorite> items ){
		this.items = items;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if ( convertView == null ) {
			convertView = mInflater.inflate( mViewResourceId, null );
			listItemViewCachec = convertView;
			viewHolder = new ViewHolder();
			viewHolder.itemView = this.listItemViewCachec;
			viewHolder.favName = (TextView)convertView.findViewById(mFavoriteNameViewID);
			viewHolder.miscInfo = (TextView)convertView.findViewById(mFavMiscInfoViewID);
			viewHolder.favType = (ImageView)convertView.findViewById(mFavTypeViewID);
			viewHolder.del = convertView.findViewById(R.id.music_library_mng_myplaylist_list_item_imgvw_del);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)convertView.getTag();
			listItemViewCachec = viewHolder.itemView;
		}
		
		// Rebound on every call so the click removes the position this row shows now, not the one
		// it showed before reuse.
		viewHolder.del.setOnClickListener( new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        delItem( position );
		    }
        });
		
		if ( curSelectIndex == position ) {
		    convertView.setBackgroundResource( R.drawable.source_list_item_selected );
		    viewHolder.del.setVisibility( View.GONE );
	    } else {
	        convertView.setBackgroundResource( R.drawable.source_list_item_normal );
	        viewHolder.del.setVisibility( View.VISIBLE );
	    }
		
		// This check runs last and decides the delete view's final visibility. Outside edit mode
		// it is hidden on every row. In edit mode it is hidden only on the playing row, so that
		// row offers no delete view.
		if ( this.isEditMode ) {
		    if ( this.mCurPlayingIndex == position ) {
		        viewHolder.del.setVisibility( View.GONE );
		    } else {
		        viewHolder.del.setVisibility( View.VISIBLE );
		    }
		} else {
		    viewHolder.del.setVisibility( View.GONE );
		}
		// A null or empty list skips binding, leaving the texts and icon the reused row already
		// had.
		if ( !( items == null || items.isEmpty() ) ) {
		    int imgId = 0;
			switch ( items.get( position ).getType() ) {
			case SongsList:
				imgId = R.drawable.music_item_playlist_icon;
				viewHolder.favName.setText( items.get( position ).getMusicList().getMusictListName() );
				// For example, a list holding 12 songs shows "12 songs".
				viewHolder.miscInfo.setText( new StringBuilder( String.valueOf( items.get( position ).getMusicList().getSongsCount() ) ).append(" songs").toString() );
				break;
			case Song:
				imgId = R.drawable.music_item_song_icon;
				Song s = items.get( position ).getSong();
				viewHolder.favName.setText( s.getSongName() );
				long songID = s.getSongID();
				// Tools derives the format extension from the song ID; it is shown bold and
				// colored ahead of the artist name.
				String songExt = Tools.getSongFormatExtention( songID );
				// The two &nbsp separate the highlighted extension from the artist name once the
				// text is parsed as HTML.
				String songExt1 = new StringBuilder( String.valueOf( songExt ) ).append("&nbsp&nbsp").toString();
				String artistName = s.getArtistName();
				// Html.fromHtml turns the markup into styled spans, with the color applied through
				// the font tag.
				viewHolder.miscInfo.setText( Html.fromHtml( "<b><font color= #ccff00 >" + songExt1 + "</font></b>" + artistName ) );
				break;
			default:
			    break;
			}
			viewHolder.favType.setImageResource( imgId );
		}
		return convertView;
	}
	
	/**
	 * Like setAllItems, this keeps the caller's list rather than a copy, but it also redraws.
	 */
	public void setData( ArrayList<MyMusicFavorite> myFavs ) {
	    this.items = myFavs;
	    this.notifyDataSetChanged();
	}
	
	private class ViewHolder {
	    View itemView;
	    TextView favName;
	    TextView miscInfo;
	    ImageView favType;
		View del;
	}
}
