/*
 * Static helpers that read and clear song rows cached per device in a content provider, reached
 * through the caller's ContentResolver. Each method either builds a content URI from the
 * table_song path or uses a URI constant from SongsInfo.SongMisc. It then runs one query or delete
 * and closes any cursor it opened before returning. Rows are keyed by a source id, which is the
 * device id, plus a song id, and both getSongFromDataBase overloads map one matching row into a
 * Song. The class keeps no state between calls, so the methods can be called in any order.
 */
package com.elsaDex.hbms.protocol.datapersist;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.ui.utils.Song;
import com.elsaDex.utils.Misc;

public class DatabaseTools 
{
	private static final String TAG = "DatabaseTools";
	
	/**
	 * Counts the rows under the device's table_song path, asking only for the song_id column.
	 * Returns 0 when dev is null or when the provider returns a null cursor.
	 */
	public static int getSongCountInDatabase(Context context, Device dev)
	{
		int count = 0;
		if(dev == null) return count;
		
		Context cont = context;
		ContentResolver resolve = cont.getContentResolver();
		String songID = "song_id";
		Uri query_uri = Uri.parse("content://com.duya.provider.Musicsource/table_song/" + dev.getDeviceId());
		
		final Cursor cursor = resolve.query(query_uri, new String[]{songID}, null, null, null);
		if(cursor != null)
		{
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
	
	/**
	 * Clears every row at the search-result URI by passing no selection. Any exception from the
	 * resolver is logged through Misc.d and then swallowed, so callers get no sign that the delete
	 * failed.
	 */
	public static void deleteMusicSearchResult(Context ct)
	{
		try 
		{
			ContentResolver resolve = ct.getContentResolver();
			resolve.delete(SongsInfo.SongMisc.CONTENT_URI_SEARCH_RESULT, null, null);
		} catch (Exception e) 
		{
			Misc.d(TAG, e.toString());
		}
	}
	
	/**
	 * Deletes all cached rows for one device by adding deviceId to the table_song path. A null or
	 * empty id does nothing, and unlike deleteMusicSearchResult this method lets resolver
	 * exceptions reach the caller.
	 */
	public static void deleteCachedSongInDatabase(Context ct, String deviceId)
	{
		if(deviceId == null || deviceId.length() == 0) return;
		ContentResolver resolve = ct.getContentResolver();
		Uri uri_del = Uri.parse("content://com.duya.provider.Musicsource/table_song/" + deviceId);
		resolve.delete(uri_del, null, null);
	}
	
	/**
	 * Returns true when at least one row with a matching source_id exists at the return-one-item
	 * URI. moveToFirst succeeds only on a non-empty result, and the cursor is closed on both
	 * paths.
	 */
	public static boolean isSongsCachedInDatabase(Context cx, Device dev)
	{
		if(dev == null) return false;
		final Context ct = cx;
		ContentResolver resolve = ct.getContentResolver();
		final Cursor cursor = resolve.query(SongsInfo.SongMisc.CONTENT_URI_RETURN_ONE_ITEM_FROM_SONGS, 
				new String[]{"source_id"}, 
				"source_id=?", 
				new String[]{String.valueOf(dev.getDeviceId())}, null);
		
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				cursor.close();
				return true;
			}
			cursor.close();
		}
		
		return false;
	}
	
	/**
	 * Looks up one song using the source id and song id as path segments; for example, sourId "A1"
	 * and songId 7 give .../table_song/A1/7. Only the first row is read. Returns null for a null
	 * or empty sourId, a null cursor, or an empty result.
	 */
	public static Song getSongFromDataBase(Context ct, String sourId, long songId)
	{
		if(sourId == null || sourId.length() == 0)
			return null;
		
		final Context cnt = ct;
		final ContentResolver resolve = cnt.getContentResolver();
		String source_id = 	"source_id";
		String song_id = 	"song_id";
		String song_name = 	"song_name";
		String song_artist ="song_artist";
		String song_album = "song_album_name";
		String song_isFavor_c="is_fav";
		String song_isThumb_c= "is_song_pic_req";
		String ip = 		"ip";
		String song_durition= "durition";
		String isDownloaded = "downloadeds";
		
		String[] project = {source_id, song_id, song_name, song_artist, song_album, song_isFavor_c, song_isThumb_c, ip, song_durition, isDownloaded};
		Uri query_uri = Uri.parse("content://com.duya.provider.Musicsource/table_song/" + sourId + "/" + songId);
		
		Cursor cursor = resolve.query(query_uri, project, null, null, null);
		
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				Song item = null;
				boolean isThumbReq = false;
				boolean  isFa = false;
				boolean  isDownload = false;
				// getColumnIndex returns -1 for a column that is not in the projection, so every
				// name read here must also appear in project above.
				String songOwnerID = cursor.getString(cursor.getColumnIndex(source_id));
				long _songId = cursor.getLong(cursor.getColumnIndex(song_id));
				String songname = cursor.getString(cursor.getColumnIndex(song_name));
				String songArt = cursor.getString(cursor.getColumnIndex(song_artist));
				String songalbm = cursor.getString(cursor.getColumnIndex(song_album));
				int isFavitor = cursor.getInt(cursor.getColumnIndex(song_isFavor_c));
				int songTotalTime = cursor.getInt(cursor.getColumnIndex(song_durition));
				// Integer flags from the provider become booleans, with zero meaning false and any
				// other value meaning true; for example, is_fav 2 marks the song as a favorite.
				if(isFavitor == 0) isFa = false;
				else isFa = true;
				
				int yes_no_downloaded = cursor.getInt(cursor.getColumnIndex(isDownloaded));
				if(yes_no_downloaded == 0) isDownload = false;
				else isDownload = true;

				int isThumb = cursor.getInt(cursor.getColumnIndex(song_isThumb_c));
				String ipString = cursor.getString(cursor.getColumnIndex(ip));
				if(isThumb == 0)
					isThumbReq = false;
				else
					isThumbReq = true;
				
				// All values are copied out of the cursor before it is closed, because a cursor
				// cannot be read after close.
				item = new Song(songOwnerID, _songId, songname, songArt, songalbm);
				item.setSongDuritionTime(songTotalTime);
				item.setIpString(ipString);
				item.setFavorite(isFa);
				item.SetIsDownload(isDownload);
				item.setSongThumbnaiRequest(isThumbReq);
				cursor.close();
				
				return item;
			}
			cursor.close();
		}
		return null;
	}
	
	/**
	 * Uses the same row-to-Song mapping as the source-id overload, but builds the path from
	 * dev.getDeviceId(). Returns null when dev is null, the cursor is null, or no row matches.
	 */
	public static Song getSongFromDataBase(Context ct, Device dev, long songID)
	{
		if(dev == null) return null;
		final Context cnt = ct;
		final ContentResolver resolve = cnt.getContentResolver();
		String source_id = 	"source_id";
		String song_id = 	"song_id";
		String song_name = 	"song_name";
		String song_artist ="song_artist";
		String song_album = "song_album_name";
		String song_isFavor_c="is_fav";
		String song_isThumb_c= "is_song_pic_req";
		String ip = 		"ip";
		String song_durition= "durition";
		String isDownloaded = "downloadeds";
		
		String[] project = {source_id, song_id, song_name, song_artist, song_album, song_isFavor_c, song_isThumb_c, ip, song_durition, isDownloaded };
		Uri query_uri = Uri.parse("content://com.duya.provider.Musicsource/table_song/" + dev.getDeviceId() + "/" + songID);
		Cursor cursor = resolve.query(query_uri, project, null, null, null);
		
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				Song item = null;
				boolean isThumbReq = false;
				boolean  isFa = false;
				boolean  isDownload = false;
				String devID = cursor.getString(cursor.getColumnIndex(source_id));
				long _songId = cursor.getLong(cursor.getColumnIndex(song_id));
				String songname = cursor.getString(cursor.getColumnIndex(song_name));
				String songArt = cursor.getString(cursor.getColumnIndex(song_artist));
				String songalbm = cursor.getString(cursor.getColumnIndex(song_album));
				int isFavitor = cursor.getInt(cursor.getColumnIndex(song_isFavor_c));
				int durition = cursor.getInt(cursor.getColumnIndex(song_durition));
				
				int yes_no_downloaded = cursor.getInt(cursor.getColumnIndex(isDownloaded));
				if(yes_no_downloaded == 0) isDownload = false;
				else isDownload = true;
				
				if(isFavitor == 0)
					isFa = false;
				else
					isFa = true;
				
				int isThumb = cursor.getInt(cursor.getColumnIndex(song_isThumb_c));
				
				if(isThumb == 0)
					isThumbReq = false;
				else
					isThumbReq = true;
				
				
				item = new Song(devID, _songId, songname, songArt, songalbm);
				item.setSongDuritionTime(durition);
				item.setFavorite(isFa);
				item.SetIsDownload(isDownload);
				item.setSongThumbnaiRequest(isThumbReq);
				cursor.close();
				return item;
			}
			cursor.close();
		}
		return null;
	}
	
	/**
	 * Searches the favorites URI for a row whose source_id and song_id match the song, passing
	 * both values as strings through String.valueOf. A query exception is ignored and leaves
	 * cursor null, so a failed query reads as not a favorite.
	 */
	public static boolean isFavoriteSong(Context ct, Song item)
	{
		if(item == null) return false;
		
		final Context cnt = ct;
		final ContentResolver resolve = cnt.getContentResolver();
		Cursor cursor = null;
		try 
		{
			cursor = resolve.query(SongsInfo.SongMisc.CONTENT_URI_MYFAVOR, 
					null, 
					"source_id=? and song_id=?", 
					new String[]{String.valueOf(item.getSongSourceID()), String.valueOf(item.getSongID())}, 
					null);
		} catch (Exception e) {
		}
		
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}
	
	
	
	
}
