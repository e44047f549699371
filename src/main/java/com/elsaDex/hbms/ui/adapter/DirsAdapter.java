/*
 * Backs a list view that browses a folder tree of songs and lets the user tick single songs or
 * whole folders. The constructor turns each key of the path map into a single-entry folder map at
 * the top level. getView draws the current level's rows, onItemClick descends into a folder by
 * pushing the current path and row list onto two parallel stacks, and onClick pops them to go
 * back. Ticking a checkbox walks that folder's subtree to add or remove its songs from one shared
 * selection list. The two listener interfaces report entering or leaving the top level and the
 * selection turning non-empty or empty.
 */
package com.elsaDex.hbms.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsaDex.hbms.ui.utils.Song;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

public class DirsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	private Context context;
	/**
	 * Own sorted copy of the constructor's map; keys are backslash-separated folder paths and
	 * values are those folders' child lists.
	 */
	private Map<String, Object> datas = new TreeMap<String, Object>();
	private String[] path;
	private String rootDir;
	private String curDir;
	/**
	 * Rows shown right now: each is either a Song or a single-entry HashMap from a folder path to
	 * that folder's child list, whose children take the same two shapes.
	 */
	private ArrayList<Object> items = new ArrayList<Object>();
	/**
	 * Top-level list built by the constructor; onClick compares items against it by reference to
	 * tell when navigation is back at the top.
	 */
	private ArrayList<Object> rootItems;
	/**
	 * Overwritten by getView for every folder or song row it binds, so it only holds the kind of
	 * the last row bound; the per-row value is copied onto the checkbox tag.
	 */
	private boolean isDir;
	private TextView dirPathInfoView;
	private OnNextDirIntoListener onNextDirInfoHanppened;
	public void setOnNextDirInfoListener(OnNextDirIntoListener listener){
		onNextDirInfoHanppened = listener;
	}
	public OnNextDirIntoListener getOnNextDirInfoListener(){
		return onNextDirInfoHanppened;
	}
	
	/**
	 * Selection of Song objects shared across all folders; adds check contains first, so a song
	 * appears at most once.
	 */
	private List<Object> selectedSongs = new ArrayList<Object>();
	/**
	 * Tracks what the selection listener was last told, so it fires only when the selection
	 * changes between empty and non-empty.
	 */
	private boolean isSelectStatus = false;
	/**
	 * Told true after onItemClick enters a folder and false when onClick lands back on the
	 * top-level list.
	 */
	public static interface OnNextDirIntoListener{
		public void NextDirInToHanpped(boolean isNextDir);
	}
	
	/**
	 * Receives true when the first song becomes selected and false when the last one is removed.
	 */
	public static interface OnSongItemSeletedListener{
		public void SongItemSeleted(boolean isSelected);
	}
	
	private OnSongItemSeletedListener onItemSelectedListener;
	public void SetOnItemSelectedListener(OnSongItemSeletedListener onItemSelectedListener){
		this.onItemSelectedListener = onItemSelectedListener;
	}
	public OnSongItemSeletedListener getOnSongItemSeletedListener(){
		return onItemSelectedListener;
	}
	
	/**
	 * Parallel stacks of paths and their row lists; the bottom entry is the root pushed by the
	 * constructor, and onItemClick pushes the level being left before descending.
	 */
	private Stack<String> dirStack = new Stack<String>();
	private Stack<ArrayList<Object>> itemsStack = new Stack<ArrayList<Object>>();
	
	public DirsAdapter(Context context, TreeMap<String, Object> data) {
		this.context = context;
		// With null or empty data there are no rows, rootDir, curDir and rootItems stay null and
		// both stacks stay empty, so onClick then does nothing.
		if (data == null || data.isEmpty()) {
			return;
		}
		datas.putAll(data);

		path = datas.keySet().toArray(new String[] {});
		// Keys are reordered by character-code sum, so the root chosen below depends on which two
		// paths come first after this sort.
		sortStringArray(path);
		for (String str : path) {
			HashMap<String, Object> om = new HashMap<String, Object>();
			om.put(str, datas.get(str));
			items.add(om);
		}
		// Root is the shared leading part of the first two sorted paths; for example A\B\C and
		// A\B\D give A\B.
		if (path.length >= 2) {
			rootDir = getPathBeginIntersectPart(path[0], path[1]);
		} else if (path.length == 1) {
			rootDir = path[0];
		}

		curDir = rootDir;
		rootItems = items;
		dirStack.add(curDir);
		itemsStack.add(rootItems);
	}

	/**
	 * Must be called before any folder or back click, since both write the current path into this
	 * view without a null check.
	 */
	public void setDirPathInfoView(TextView dirTextView){
		dirPathInfoView = dirTextView;
		dirPathInfoView.setText(rootDir);
	}
	
	public void setDirReturnButton(Button dirReturn){
		dirMapReturn = dirReturn;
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

	private static class ViewHolder {
		ImageView icon;
		TextView firstTitle;
		TextView secondTile;
		View favMarkView;
		CheckBox checkBox;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;

		// Rows are inflated once and reused; the ViewHolder sits on the default tag, which
		// onItemClick reads to check the checkbox.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.music_library_mng_list_item_songs, null);
			viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) convertView
					.findViewById(R.id.music_library_mng_list_item_songs_imgvw_album);// 专辑封面
			viewHolder.firstTitle = (TextView) convertView
					.findViewById(R.id.music_library_mng_list_item_songs_tv_song_name);// 歌曲名
			viewHolder.secondTile = (TextView) convertView
					.findViewById(R.id.music_library_mng_list_item_songs_tv_artist_name);// 歌手名
			viewHolder.checkBox = (CheckBox) convertView
					.findViewById(R.id.music_library_mng_list_item_songs_checkbox);
			viewHolder.favMarkView = convertView
					.findViewById(R.id.music_library_mng_list_item_songs_imgvw_favorite);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final Object item = items.get(position);
		convertView.setTag(R.id.dir_items_data, item); // 用于后面判断点击的Item是否为文件夹
		if (item instanceof HashMap) {

			isDir = true;
			viewHolder.icon.setImageResource(R.drawable.source_folder_1);
			Map.Entry<String, Object> firstEntry = getHashMapFirstEntry((HashMap<String, Object>) item);
			if (firstEntry != null) {
				String path = firstEntry.getKey();
				// Only the last path segment is shown: A\B\C2 gives C2, and a key with no
				// backslash is shown whole because lastIndexOf returns -1.
				path = path.substring(path.lastIndexOf('\\') + 1);
				viewHolder.firstTitle.setText(path);
				// The format string gets the song count first and the subfolder count second, the
				// order searchDirsSongsCount returns them in.
				int[] dirSongCntInfo = searchDirsSongsCount((ArrayList<Object>) firstEntry.getValue());
				if (dirSongCntInfo != null && dirSongCntInfo.length == 2) {
					viewHolder.secondTile.setText(context
							.getString(R.string.dir_song_count,
									dirSongCntInfo[0], dirSongCntInfo[1]));
				}
			}
		} else if (item instanceof Song) {

			isDir = false;
			Song song = (Song) item;
			viewHolder.icon.setImageResource(R.drawable.source_music_1);

			viewHolder.firstTitle.setText(song.getSongName());
			String extension = String.valueOf(Tools.getSongFormatExtention(song.getSongID()));

			// The extension is rendered bold and coloured through Html.fromHtml, with two
			// non-breaking spaces before the artist name.
			String prefix = extension + "&nbsp&nbsp";
			
			String moive_name_postfix = song.getArtistName();

			viewHolder.secondTile.setText(Html.fromHtml("<b><font color= #ccff00 >" + prefix + "</font></b>" + moive_name_postfix));
		}
		viewHolder.checkBox.setVisibility(View.VISIBLE);
		
		final ViewHolder holder = viewHolder;
		viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// By the time onClick runs the CheckBox has already toggled, so this is the new
				// state.
				boolean isChecked = holder.checkBox.isChecked();
				if(isChecked){
					addSelectedItems(item);
				}else{
					deleteSelectedItems(item);
				}

				// The folder flag comes from the checkbox tag, not the isDir field, because the
				// field has since been overwritten by whichever row was bound last.
				changedViewCheckedStatus(holder, (Boolean)v.getTag(R.id.dir_items_dir), isChecked);
			}
		});
		
		// The tick comes from the selection list rather than the recycled view, so reused rows
		// show the right state.
		boolean isChecked =  isItemSelected(item);

		viewHolder.checkBox.setTag(R.id.dir_items_dir,isDir); //给所有的子Item标示是否为文件夹 
		// 更新选中状态的显示
		changedViewCheckedStatus(viewHolder, isDir, isChecked);
		return convertView;
	}

	private void changedViewCheckedStatus(ViewHolder viewHolder, boolean isDir, boolean isChecked){
		viewHolder.checkBox.setChecked(isChecked);
		viewHolder.firstTitle.setTextColor(isChecked ? context.getResources().getColor(R.color.hbms_font_color_green) : 
			context.getResources().getColor(R.color.hbms_font_color));
		viewHolder.secondTile.setTextColor(isChecked ? context.getResources().getColor(R.color.hbms_font_color_green) : 
			context.getResources().getColor(R.color.hbms_font_color));
		if(isDir){
			viewHolder.icon.setImageResource(isChecked ? R.drawable.source_folder_2 : R.drawable.source_folder_1);
		}else{
			viewHolder.icon.setImageResource(isChecked ? R.drawable.source_music_2 : R.drawable.source_music_1);
		}
	}
	
	/**
	 * Counts direct children only, songs and folder maps one level down; returns null when the
	 * folder has no child list.
	 */
	private int[] searchDirsSongsCount(ArrayList<Object> subSongs) {
		int dirCnt = 0;
		int songCnt = 0;
		if (subSongs != null) {
			for (Object obj : subSongs) {
				if (obj instanceof Song) {
					songCnt++;
				} else if (obj instanceof HashMap) {
					dirCnt++;
				}
			}
			return new int[] { songCnt, dirCnt };
		} else {
			return null;
		}
	}
	
	/*
	 * 获取两个路径相同的部分,如：
	 * input :	A\B\C2\C3\C4
	 * 			A\B\S1
	 * return:A\B
	 */
	private String getPathBeginIntersectPart(String path0, String path1) {
		if (path0 == null || path1 == null) {
			return null;
		}
		
		String[] path0Parts = path0.split("\\\\");
		String[] path1Parts = path1.split("\\\\");
		StringBuffer path = new StringBuffer();
		for(int i=0; i< path0Parts.length && i < path1Parts.length;i++){
			if(path0Parts[i].equals(path1Parts[i])){
				path.append(path0Parts[i]);
				path.append("\\");
			} else {
				break;
			}
		}
		
		
		// Drops the trailing backslash added after the last matching part; paths differing in
		// their first part give an empty string.
		return !TextUtils.isEmpty(path) ? path.deleteCharAt(path.length()-1).toString() : "";
	}

	private void sortStringArray(String[] arrays) {
		if (arrays != null) {

			// Orders by the sum of character codes, not alphabetically: B (66) sorts before AB
			// (65+66=131). Equal sums keep the map's order because Arrays.sort on objects is
			// stable.
			Arrays.sort(arrays, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					int lhslen = 0;
					for (int i = 0; i < lhs.length(); i++) {
						lhslen += lhs.charAt(i);
					}
					int rhslen = 0;
					for (int i = 0; i < rhs.length(); i++) {
						rhslen += rhs.charAt(i);
					}
					return lhslen - rhslen;
				}
			});
		}
	}

	/**
	 * Folder maps built here hold one entry, so the first entry is the folder's path and child
	 * list; null or empty maps give null.
	 */
	private Map.Entry<String, Object> getHashMapFirstEntry(
			Map<String, Object> hashMap) {
		if (hashMap == null || hashMap.isEmpty()) {
			return null;
		}
		return (Map.Entry<String, Object>) hashMap.entrySet().iterator().next();
	}
	
	private Button dirMapReturn;
	@Override 
	public void onClick(View view){
		// Example: at the top the stack is [root]; entering X pushes root to give [root, root];
		// back then restores root's list, pops to [root] and, since items is rootItems again,
		// reports false.
		if(!dirStack.isEmpty()){
			String dir = dirStack.peek();
			ArrayList<Object> item = itemsStack.peek();
			// A saved parent above the initial root entry: restore it and pop it.
			if(dirStack.size() > 1){
				curDir = dir;
				items = item;
				dirPathInfoView.setText(curDir);
				notifyDataSetChanged();
				dirStack.pop();
				itemsStack.pop();
				if(items == rootItems && onNextDirInfoHanppened != null){
					onNextDirInfoHanppened.NextDirInToHanpped(false);
				}
			} else if(dir != null && dir.equals(rootDir)){
				curDir = rootDir;
				items = rootItems;
				dirPathInfoView.setText(curDir);
				notifyDataSetChanged();
				if(onNextDirInfoHanppened != null){
					onNextDirInfoHanppened.NextDirInToHanpped(false);
				}
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long rowId) {
		Object obj = view.getTag(R.id.dir_items_data);
		
		// A row whose checkbox is ticked does not navigate, so a selected folder cannot be opened.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		if((viewHolder!=null) && viewHolder.checkBox.isChecked()){
			return ;
		}
		
		if (obj instanceof HashMap) {
			// The level being left is saved before switching so onClick can restore it.
			dirStack.push(curDir);
			itemsStack.push(items);
			
			HashMap<String, Object> dir = (HashMap<String, Object>) obj;
			Map.Entry<String, Object> entryObj = getHashMapFirstEntry(dir);
			if (entryObj != null) {
				curDir = entryObj.getKey();
				dirPathInfoView.setText(curDir);
				items = (ArrayList<Object>) entryObj.getValue();
				notifyDataSetChanged();
				if(onNextDirInfoHanppened != null){
					onNextDirInfoHanppened.NextDirInToHanpped(true);
				}
			}
		}
	}
	
	private void addSelectedItems(Object obj){
		boolean isAdd = false;
		if(obj instanceof Song){
			// isAdd is set even when the song was already selected, so the listener check below
			// still runs.
			if(!selectedSongs.contains(obj)) selectedSongs.add(obj);
			isAdd = true;
			
		}else if (obj instanceof Map){
			// Breadth-first walk of the folder subtree: songs are selected and every other child
			// is queued as another folder map.
			ArrayList<Object> queue = new ArrayList<Object>();
			queue.add(obj);
			while(!queue.isEmpty()){
				 Map.Entry<String, Object> entryObj = getHashMapFirstEntry((Map<String, Object>) queue.remove(0));
				if (entryObj != null) {
					for(Object temp : ((ArrayList<Object>) entryObj .getValue())) {
						if(temp instanceof Song){
							if(!selectedSongs.contains(temp)) selectedSongs.add(temp);
							isAdd = true;
						}else{
							queue.add(temp);
						}
					}
				}
			}
		}
		if(isAdd){
			if(onItemSelectedListener != null && !this.isSelectStatus){
				onItemSelectedListener.SongItemSeleted(true);
				isSelectStatus = true;
			}
		}

	}
	
	/**
	 * Mirrors addSelectedItems by removing every song in the subtree; the listener hears false
	 * only once the list is empty and true had been reported.
	 */
	private void deleteSelectedItems(Object obj){
		if(obj instanceof Song){
			selectedSongs.remove(obj);
			
		}else if (obj instanceof HashMap){
			ArrayList<Object> queue = new ArrayList<Object>();
			queue.add(obj);
			while(!queue.isEmpty()){
				 Map.Entry<String, Object> entryObj = getHashMapFirstEntry((HashMap<String, Object>) queue.remove(0));
				if (entryObj != null) {
					for(Object temp : ((ArrayList<Object>) entryObj .getValue())) {
						if(temp instanceof Song){
							selectedSongs.remove(temp);
						}else{
							queue.add(temp);
						}
					}
				}
			}
		}
		if(selectedSongs.isEmpty() && (onItemSelectedListener != null) && isSelectStatus){
			onItemSelectedListener.SongItemSeleted(false);
			isSelectStatus = false;
		}
	}
	
	/**
	 * Acts on the current level's rows only, though a folder row selects or clears its whole
	 * subtree; notifyDataSetChanged then redraws the ticks.
	 */
	public void checkAllItems(boolean isCheck){
		if(isCheck){
			for(Object obj: items){
				addSelectedItems(obj);
			}
			
		} else {
			for(Object obj: items){
				deleteSelectedItems(obj);
			}
		}
		notifyDataSetChanged();
	}
	
	public boolean isItemSelected(Object obj) {
		if(obj == null){
			return false;
		}
		
		// A folder counts as selected only if every song in its subtree is selected: with songs s1
		// and s2 and only s1 selected, the result is false.
		boolean result = true;
		if (obj instanceof Song) {
			result = selectedSongs.contains(obj);
		} else if (obj instanceof HashMap) {
			ArrayList<Object> queue = new ArrayList<Object>();
			queue.add(obj);
			while (!queue.isEmpty()) {
				Map.Entry<String, Object> entryObj = getHashMapFirstEntry((HashMap<String, Object>) queue .remove(0));
				if (entryObj != null) {
					ArrayList<Object> subObjs =  (ArrayList<Object>) entryObj.getValue();
					if(subObjs.isEmpty()){
						// An empty folder anywhere in the subtree makes the result false, and &=
						// keeps it false for the rest of the walk.
						result = false;
					}
					for (Object temp : subObjs) {
						if (temp instanceof Song) {
							result &= selectedSongs.contains(temp);
							if(!result){
								break;
							}
						} else {
							queue.add(temp);
						}
					}
				}
			}
		}else{
			return false;
		}

		return result;
	}

	/**
	 * Builds a new list, so changes to it do not touch the adapter's selection.
	 */
	public List<Song> getSelectedSongs(){
		Song[] songs = selectedSongs.toArray(new Song[]{});
		ArrayList<Song> selectedSongList = new ArrayList<Song>();
		for(Song song : songs){
			selectedSongList.add(song);
		}
		return selectedSongList;
	}
	
}
