/*
 * Holds the constants shared by the music source database and the code that queries it. These are
 * content URIs under one provider authority, MIME types for single rows and row sets of songs,
 * playlists, favorites and search results, and the column names that MusicSourceDbHelper
 * concatenates into its CREATE TABLE statements. Both classes have private constructors, so they
 * are only used through their static fields.
 */
package com.elsaDex.hbms.protocol.datapersist;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class SongsInfo {

	public static final String AUTHORITY = "com.duya.provider.Musicsource";
	private SongsInfo() {
	}

	public static final class SongMisc implements BaseColumns {
		public static final Uri CREATE_TABLE = Uri.parse("content://"+ AUTHORITY +"/create_table");

		public static final String CONTENT_URI_STR = "content://"+ AUTHORITY +"/song";
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STR);


		public static final String TABLE_CONTENT_URI_STR = "content://"+ AUTHORITY +"/table_song";
		public static final Uri TABLE_CONTENT_URI = Uri.parse(TABLE_CONTENT_URI_STR);


		/**
		 * BaseColumns._ID is "_id", so this evaluates to "_id ASC", the autoincrement key every
		 * table here is created with.
		 */
		public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

		/**
		 * ContentResolver.CURSOR_ITEM_BASE_TYPE marks a type for one row and CURSOR_DIR_BASE_TYPE
		 * marks a set of rows; the same pairing repeats below for playlists, favorites and search
		 * results.
		 */
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +"/vnd.amaker.song";
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +"/vnd.duya.song";

		//all the table shared the same field
		public static final String SOURCE_ID = "source_id";
		public static final String SONG_ID = "song_id";
		public static final String SONG_NAME = "song_name"; // song name, for example Dancing Queen
		public static final String SONG_ARTIST = "song_artist"; // song Artist, for example ABBA
		public static final String SONG_ALBUM_NAME = "song_album_name"; // song Album Name,

        public static final String SONG_IS_FAV = "is_fav"; // song is favorite flag

		public static final String SONG_SOURCE_IP = "ip"; // song source ip
		public static final String SONG_DURITION = "durition"; // song duritions
		public static final String SONG_FILE_PATH = "path"; // local file path

		public static final String SONG_PARENT_DIR_NAME = "parent_dir_name"; //song parent dir name
		public static final String SONG_DIR_DEPTH	= "dir_depth"; //song directory depth

		public static final String SONG_IS_DOWNLOADED = "downloadeds"; // song is downloaded(true)  or not(false)
		public static final String SONG_THUMBNAIL = "song_pic"; // song browser's thumbnail
		public static final String SONG_PIC_REQ = "is_song_pic_req"; // is song pic request tag
		
		/**
		 * In the playlists table the unique key is name, source id, song id and sequence, with
		 * REPLACE on conflict. So one song can sit in a playlist at several positions, and
		 * inserting the same four values again replaces that row.
		 */
		public static final String MY_PLAYLISTS_NAME = "play_lists_name";
		public static final String MY_PLAYLISTS_SEQ = "play_lists_seq";

		public static final Uri CONTENT_URI_MYPLAYLIST = Uri.parse("content://"+ AUTHORITY +"/playlists");
		public static final String CONTENT_ITEM_TYPE_PLAYLISTS = ContentResolver.CURSOR_ITEM_BASE_TYPE +"/vnd.amaker.playlists";
		public static final String CONTENT_TYPE_PLAYLISTS = ContentResolver.CURSOR_DIR_BASE_TYPE +"/vnd.duya.playlists";

		public static final Uri CONTENT_URI_MYFAVOR = Uri.parse("content://"+ AUTHORITY +"/myfavorites");
		public static final String CONTENT_ITEM_TYPE_MYFAVORITES = ContentResolver.CURSOR_ITEM_BASE_TYPE +"/vnd.amaker.myfavorites";
		public static final String CONTENT_TYPE_MYFAVORITES = ContentResolver.CURSOR_DIR_BASE_TYPE +"/vnd.duya.myfavorites";

		public static final Uri CONTENT_URI_RETURN_MYPLAYLISTNAME = Uri.parse("content://"+ AUTHORITY +"/playlistsallname");

		public static final Uri CONTENT_URI_RETURN_ONE_ITEM_FROM_SONGS = Uri.parse("content://"+ AUTHORITY +"/onlyonesong");
		
		public static final Uri CONTENT_URI_SEARCH_RESULT = Uri.parse("content://"+ AUTHORITY +"/search_result");
		public static final String CONTENT_ITEM_TYPE_SEARCHRESULT = ContentResolver.CURSOR_ITEM_BASE_TYPE +"/vnd.amaker.search_result";
		public static final String CONTENT_TYPE_SEARCHRESULT = ContentResolver.CURSOR_DIR_BASE_TYPE +"/vnd.duya.search_result";

		private SongMisc() {
		}
		
	}
}
