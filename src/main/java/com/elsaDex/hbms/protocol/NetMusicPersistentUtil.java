/*
 * Builds and saves song data from source devices. Search results and song lists are written as
 * rows through the app's content resolver, with blank album, title and artist filled in and the
 * favourite flag looked up first. Songs of each device are also grouped by file path in a
 * per-device map held in memory. doSongFileDirectoryMap fills that map, doDirGather nests it and
 * returns early when no map exists for the device, and writeDirMap serializes it and then drops
 * the device's entry. One shared instance holds the application context and the map.
 */
package com.elsaDex.hbms.protocol;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.protocol.datapersist.DatabaseTools;
import com.elsaDex.hbms.protocol.datapersist.SongsInfo;
import com.elsaDex.hbms.ui.utils.Song;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 该类用于处理音频数据持久化
 * */
public class NetMusicPersistentUtil {

	private Application appContext;

	private static NetMusicPersistentUtil instance;

	/**
	 * Per-device map from a song file path to its list of songs, later also holding nested child
	 * entries. It is a TreeMap with no comparator, so devices are matched by their natural
	 * ordering rather than by equals and hashCode.
	 */
	private Map<Device, TreeMap<String, Object>> mSrcSongDirMap = new TreeMap<Device, TreeMap<String, Object>>();

	private NetMusicPersistentUtil(Application app) {
		appContext = app;
	}

	/**
	 * Double-checked lazy creation. The Application passed on the first call is kept, and
	 * arguments passed on later calls are ignored.
	 */
	public static NetMusicPersistentUtil getInstance(Application app) {
		if (instance == null) {
			synchronized (NetMusicPersistentUtil.class) {
				if (instance == null) {
					instance = new NetMusicPersistentUtil(app);
				}
			}
		}
		return instance;
	}

	/**
	 * 该方法用来持久化存储音频搜索结果
	 * */
	public void doPersistMusicSearchResult(Song[] ss) {
		// Nothing is written for a null or empty array, or while no context is held.
		if (ss == null || ss.length == 0 || appContext == null) {
			return;
		}
		ContentResolver conResolver = appContext.getContentResolver();
		for (Song song : ss) {
			// Favourite state is read from the database before the row is built, so the is_fav
			// column reflects it.
			if (DatabaseTools.isFavoriteSong(appContext, song)) {
				song.setFavorite(true);
			}
			ContentValues values = new ContentValues();
			values.put("song_id", Long.valueOf(song.getSongID()));
			values.put("source_id", song.getSongSourceID());
			values.put("song_name", song.getSongName());
			values.put("song_artist", song.getArtistName());
			values.put("song_album_name", song.getAlbumName());
			values.put("ip", song.getIpString());
			values.put("is_fav", song.isFavorite());
			values.put("durition", Long.valueOf(song.getSongDuritionTime()));
			// Each song gets its own insert into the search-result table, with no batching, unlike
			// doInsertDatabase.
			conResolver.insert(SongsInfo.SongMisc.CONTENT_URI_SEARCH_RESULT, values);
		}
	}

	public void doInsertDatabase(ArrayList<Song> ss) {
		if (ss == null || ss.isEmpty() || appContext == null) {
			return;
		}
		ContentResolver conResolver = appContext.getContentResolver();
		int index = 0;
		// The array is sized to the list. Every slot is filled, because the loop only exits early
		// by returning before any insert.
		ContentValues[] cvs = new ContentValues[ss.size()];
		String devID = null;
		for (Song song : ss) {
			// When this flag turns true mid-loop, the method returns and none of the songs
			// gathered so far are inserted.
			if(HbmsApplication.mUIMissed)
			{
				return;
			}
			// Blank or whitespace-only album, title and artist values are replaced in the Song
			// objects themselves, so callers see the defaults too.
			if (song.getAlbumName().trim().equals("")) {
				song.setAlbumName("Unknow Album");
			}
			if (song.getSongName().trim().equals("")) {
				song.setSongName("Unknow");
			}
			if (song.getArtistName().trim().equals("")) {
				song.setArtistName("Unknow Artist");
			}
			if (DatabaseTools.isFavoriteSong(appContext, song)) {
				song.setFavorite(true);
			}
			ContentValues values = new ContentValues();
			values.put("song_id", Long.valueOf(song.getSongID()));
			values.put("source_id", song.getSongSourceID());
			// Only the last song's source id survives the loop, and it picks the table path, so
			// all rows go under that one source.
			devID = song.getSongSourceID();
			values.put("song_name", song.getSongName());
			values.put("song_artist", song.getArtistName());
			values.put("song_album_name", song.getAlbumName());
			values.put("ip", song.getIpString());
			values.put("is_fav", song.isFavorite());
			values.put("durition", Long.valueOf(song.getSongDuritionTime()));
			values.put("downloadeds", song.IsDownload());
			values.put("path", song.getSongFilePath());
			cvs[index] = values;
			index++;
		}
		// All rows go in one bulkInsert to a per-source path under table_song.
		conResolver.bulkInsert(
				Uri.parse("content://com.duya.provider.Musicsource"
						+ "/table_song/" + devID), cvs);
	}

	public void writeDirMap(Device dev) {
		Log.v("NetMusic", "writeDirMap(Device dev/*,HashMap<String, Object> dirMap*/)");
		TreeMap<String, Object> dirMap = mSrcSongDirMap.get(dev);
		if (dirMap == null || dirMap.isEmpty()) {
			Log.v("NetMusic", "if(dirMap == null || dirMap.isEmpty())");
			return;
		}
		try {
			// The map is serialized to a private app file named by the device id, and MODE_PRIVATE
			// replaces any earlier file for that device.
			ObjectOutputStream oout = new ObjectOutputStream(appContext.openFileOutput(
					dev.getDeviceId(), Context.MODE_PRIVATE));
			oout.writeObject(dirMap);
			// The entry is dropped only after writeObject succeeds. On any exception it stays in
			// memory, so a later call can write it again.
			mSrcSongDirMap.remove(dev);
			Log.v("NetMusic", " ............  oout.writeObject(dirMap)");
			oout.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void doDirGather(Device dev) {
		if (dev == null) {
			return;
		}
		TreeMap<String, Object> dirMap = mSrcSongDirMap.get(dev);
		if (dirMap == null) {
			return;
		}
		if (!dev.isHaveDirInfo()) {
			return;
		}
		// Passes repeat while the map keeps shrinking, because each pass folds only entries with
		// no remaining descendants into their direct parent. For example, with keys a, a\b and
		// a\b\c, pass one folds a\b\c into a\b (3 to 2), pass two folds a\b into a (2 to 1), and
		// pass three changes nothing, so the loop stops.
		int dSize = 0;
		int initSize = dirMap.size();
		while (dSize < initSize) {
			initSize = dirMap.size();
			Set<String> pathSet = dirMap.keySet();
			String[] pathArray = pathSet.toArray(new String[0]);
			// Paths are ordered by the sum of their character codes. For example, a (97) sorts
			// before a\b (97+92+98).
			Arrays.sort(pathArray, new Comparator<String>() {

				@Override
				public int compare(String lhs, String rhs) {
					int lhsNumber = 0;
					int rhsNumber = 0;
					for (char c : lhs.toCharArray()) {
						lhsNumber += c;
					}
					for (char c : rhs.toCharArray()) {
						rhsNumber += c;
					}
					return lhsNumber - rhsNumber;
				}
			});
			ArrayList<String> paths = new ArrayList<String>();
			for (int i = 0; i < pathArray.length; i++) {
				paths.add(pathArray[i]);
			}
			while (!paths.isEmpty()) {
				// The current path is taken off the pending list before its scan, so the child
				// search and isHasSubChildDir only see paths after it in sorted order.
				String currentPath = paths.remove(0);
				Object currentDirChs = null;
				Iterator<String> si = paths.iterator();
				while (si.hasNext()) {
					String tmpPath = si.next();
					// A direct child starts with the current path plus a backslash and has no
					// further backslash after that prefix.
					if (tmpPath.startsWith(currentPath + "\\")) {
						if (!tmpPath.substring(currentPath.length() + 1)
								.contains("\\")) {
							currentDirChs = dirMap.get(currentPath);
							HashMap<String, Object> thisDirMap = new HashMap<String, Object>();
							thisDirMap.put(tmpPath, dirMap.get(tmpPath));
							// A child that still has its own descendants waits for a later pass,
							// after they have been folded into it.
							if (!isHasSubChildDir(tmpPath, paths)) {
								// The child is appended to the parent's list as a one-entry map of
								// its path to its value. It is then removed from both the map and
								// the pending list, whether or not the parent's value is a List.
								if (currentDirChs instanceof List) {
									((ArrayList) currentDirChs)
											.add(thisDirMap);
								}
								dirMap.remove(tmpPath);
								si.remove();
							}
						}
					}
				}
			}
			dSize = dirMap.size();
		}
	}

	/**
	 * True if any other listed path lies below this path.
	 */
	private boolean isHasSubChildDir(String path, ArrayList<String> paths) {
		if (paths.isEmpty()) {
			return false;
		}
		// The path itself is skipped, so only strict descendants count.
		for (String s : paths) {
			if (s.equals(path)) {
				continue;
			}
			if (s.startsWith(path + "\\")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 按歌曲文件路径将Song实例归入设备的目录映射
	 * */
	public void doSongFileDirectoryMap(Device dev, Song[] ss) {
		Log.v("NetMusic", "doSongFileDirectoryMap(Device dev,Song[] ss)");
		if (dev == null || ss == null || ss.length == 0) {
			Log.v("NetMusic", "doSongFileDirectoryMap            dev == null || ss == null || ss.length == 0");
			return;
		}
		if (!dev.isHaveDirInfo()) {
			Log.v("NetMusic", "dev.isHaveDirInfo       dev.isHaveDirInfo");
			return;
		}
		// The device's map is created on first use and kept until writeDirMap writes it.
		TreeMap<String, Object> dirMap = mSrcSongDirMap.get(dev);
		if (dirMap == null) {
			dirMap = new TreeMap<String, Object>();
			mSrcSongDirMap.put(dev, dirMap);
			Log.v("NetMusic", "mSrcSongDirMap.put(dev, dirMap)....");
		}
		for (Song s : ss) {
			String songPath = s.getSongFilePath();
			// Songs without a file path are left out of the map.
			if(TextUtils.isEmpty(songPath))
			{
				continue;
			}
			// Songs are keyed by their own file path, so only songs with identical paths share a
			// list. A new list is stored the first time a path is seen.
			Object o = searchSongPathNode(s, dirMap);
			if (o == null) {
				o = new ArrayList<Song>();
				dirMap.put(songPath, o);
			}
			((ArrayList) o).add(s);
		}
		Log.v("NetMusic", "dirMap.clear()....");
	}

	/**
	 * Returns the value stored under the song's file path. It returns null for a null song or map,
	 * an empty path, or a path not yet in the map.
	 */
	private Object searchSongPathNode(Song s, TreeMap<String, Object> songMaps) {
		Object o = null;
		if (s == null || songMaps == null) {
			return o;
		}
		String songPath = s.getSongFilePath();
		if (TextUtils.isEmpty(songPath)) {
			return o;
		}
		if (songMaps.containsKey(songPath)) {
			o = songMaps.get(songPath);
		} 
		return o;
	}

}
