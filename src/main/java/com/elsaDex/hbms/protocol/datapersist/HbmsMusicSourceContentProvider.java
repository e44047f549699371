/*
 * Exposes a SQLite music database through Android's ContentProvider interface: a static UriMatcher
 * turns each URI into an integer code, and every CRUD method switches on that code to pick a fixed
 * table (music_source, my_play_lists, my_favorites, music_tmp_search_result) or a per-source table
 * named "MRC_" plus a URI path segment. onCreate builds the MusicSourceDbHelper that the other
 * methods open databases through, and insert, delete, query and bulkInsert return early while it
 * is null. Per-source tables are created on demand by insert and bulkInsert on table_song URIs, or
 * explicitly through create_table/<name>, all with one schema in which a repeated (source_id,
 * song_id) pair replaces the older row. query checks the first path segment for two extra routes
 * before it falls back to the matcher.
 */
package com.elsaDex.hbms.protocol.datapersist;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * 通过继承ContentProvider来实现实现数据的共享
 */

public class HbmsMusicSourceContentProvider extends ContentProvider {
	/**
	 * Codes returned by sUriMatcher.match; each CRUD method switches on them, and a URI that
	 * matches no pattern yields UriMatcher.NO_MATCH (-1), which reaches each switch's default
	 * branch or falls through it.
	 */
	private static final int CREATE_TABLE = 1;
	private static final int CREATE_TABLE_NAME = 2;
	private static final int SONG = 3;
	private static final int SONG_ID = 4;
	private static final int SVR_SONG = 5;
	private static final int SVR_SONG_ID = 6;
	private static final int MYPLAYLISTS = 7;
	private static final int MYPLAYLISTS_ID = 8;
	private static final int MYFAVORITES = 9;
	private static final int MYFAVORITES_ID = 10;

	private static final int MUSIC_SEARCH_RESULTS = 11;
	private static final int MUSIC_SEARCH_RESULTS_ID = 12;


	private final String TAG = HbmsMusicSourceContentProvider.class
			.getSimpleName();
	private static final UriMatcher sUriMatcher;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.duya.provider.Musicsource",
				"song", SONG);
		sUriMatcher.addURI("com.duya.provider.Musicsource",
				"song/#", SONG_ID);
		sUriMatcher.addURI("com.duya.provider.Musicsource",
				"table_song/*", SVR_SONG);
		sUriMatcher.addURI("com.duya.provider.Musicsource",
				"table_song/*/#", SVR_SONG_ID);
		sUriMatcher.addURI("com.duya.provider.Musicsource",
				"playlists", MYPLAYLISTS);
		sUriMatcher.addURI("com.duya.provider.Musicsource",
				"playlists/#", MYPLAYLISTS_ID);	
		sUriMatcher.addURI("com.duya.provider.Musicsource",
				"myfavorites", MYFAVORITES);
		// Here the '*' part is segment 1, and delete, update and query use that segment as the _id
		// value, escaping it as a string literal because it is not restricted to digits.
		sUriMatcher.addURI("com.duya.provider.Musicsource",
				"myfavorites/*/#", MYFAVORITES_ID);
		
		sUriMatcher.addURI("com.duya.provider.Musicsource",
				"search_result", MUSIC_SEARCH_RESULTS);		
		sUriMatcher.addURI("com.duya.provider.Musicsource",
				"search_result/#", MUSIC_SEARCH_RESULTS_ID);
		
		sUriMatcher.addURI("com.duya.provider.Musicsource",
				"create_table", CREATE_TABLE);
		sUriMatcher.addURI("com.duya.provider.Musicsource",
				"create_table/*", CREATE_TABLE_NAME);
		
	}

	/**
	 * Projection map for SQLiteQueryBuilder, mapping each requested column to the same name; it
	 * serves music_source, the search results and the favorites tables, which share these columns.
	 */
	private static HashMap<String, String> empProjectionMap;
	static {
		empProjectionMap = new HashMap<String, String>();
		empProjectionMap.put("_id", "_id");
		empProjectionMap.put("song_id", "song_id");
		empProjectionMap.put("song_name", "song_name");
		empProjectionMap.put("source_id", "source_id");
		empProjectionMap.put("song_artist", "song_artist");
		empProjectionMap.put("song_album_name", "song_album_name");
		empProjectionMap.put("is_fav", "is_fav");
		empProjectionMap.put("is_song_pic_req", "is_song_pic_req");
		empProjectionMap.put("song_pic", "song_pic");		
		empProjectionMap.put("ip", "ip");
		empProjectionMap.put("durition", "durition");
		empProjectionMap.put("downloadeds", "downloadeds");
		empProjectionMap.put("path", "path");
	}

	/**
	 * Play-list columns: adds play_lists_name and play_lists_seq and has no downloadeds or path
	 * entries.
	 */
	private static HashMap<String, String> empMyPlayListsProjectionMap;
	static {
		empMyPlayListsProjectionMap = new HashMap<String, String>();
		empMyPlayListsProjectionMap.put("_id", "_id");		
		empMyPlayListsProjectionMap.put("play_lists_name", "play_lists_name");		
		empMyPlayListsProjectionMap.put("song_id", "song_id");
		empMyPlayListsProjectionMap.put("song_name", "song_name");
		empMyPlayListsProjectionMap.put("source_id", "source_id");
		empMyPlayListsProjectionMap.put("song_artist", "song_artist");
		empMyPlayListsProjectionMap.put("song_album_name", "song_album_name");
		empMyPlayListsProjectionMap.put("is_fav", "is_fav");
		empMyPlayListsProjectionMap.put("is_song_pic_req", "is_song_pic_req");
		empMyPlayListsProjectionMap.put("song_pic", "song_pic");		
		empMyPlayListsProjectionMap.put("ip", "ip");
		empMyPlayListsProjectionMap.put("durition", "durition");
		empMyPlayListsProjectionMap.put("play_lists_seq", "play_lists_seq");
	}
	
	/**
	 * Assigned only in onCreate; every database handle is obtained through it on each call rather
	 * than cached.
	 */
	private MusicSourceDbHelper mDbHelper;

	public HbmsMusicSourceContentProvider() {
	}

	/**
	 * Returns the number of rows removed for row routes, while the per-source table routes report
	 * 1 or -1 instead of a row count.
	 */
	@Override
	public synchronized int delete(Uri uri, String selection,
			String[] selectionArgs) {
		if (mDbHelper == null) {
			return 0;
		}
		int result = 0;

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case SONG:
			result = db.delete("music_source", selection,
					selectionArgs);
			break;
		case SONG_ID:
			// Segment 1 is the '#' part of song/#, so it holds only digits when this case is
			// reached.
			String songId = uri.getPathSegments().get(1);
			Log.v("lzf", "delete from song_id!!!");
			// The caller's selection is wrapped in parentheses and ANDed, so an OR inside it
			// cannot widen the id filter: "_id=5" plus "is_fav=1" becomes "_id=5 AND (is_fav=1)".
			result = db.delete(
					"music_source",
					"_id="
							+ songId
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
			break;
		case MYPLAYLISTS:
			result = db.delete("my_play_lists", selection,
					selectionArgs);
			break;
		case MUSIC_SEARCH_RESULTS:
			result = db.delete("music_tmp_search_result", selection,
					selectionArgs);
			break;	
		case MUSIC_SEARCH_RESULTS_ID:
			String id = uri.getPathSegments().get(1);
			result = db.delete("music_tmp_search_result",
					"_id="
							+ id
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
			break;			
		case MYFAVORITES:
			result = db.delete("my_favorites", selection,
					selectionArgs);
			break;	
		case MYFAVORITES_ID:
			String id3 = uri.getPathSegments().get(1);
			// Unlike the numeric routes, the id comes from a '*' segment and is quoted with
			// sqlEscapeString before being joined into the where clause.
			result = db.delete("my_favorites",
					"_id="
							+ DatabaseUtils.sqlEscapeString(id3)
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
			break;		
		case MYPLAYLISTS_ID:
			String id2 = uri.getPathSegments().get(1);
			result = db.delete("my_play_lists",
					"_id="
							+ id2
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
			break;		
		case SVR_SONG:

			String table_name = uri.getPathSegments().get(1);
			Cursor cursor = db.query("sqlite_master",
					new String[] { "name" }, "name = ?",
					new String[] { table_name }, null, null, null);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			cursor.close();
			// The rows themselves live in the prefixed table, e.g. segment "abc" names table
			// MRC_abc.
			table_name = "MRC_" + table_name;

			if (TextUtils.isEmpty(table_name)) {
				return -1;
			}

			try {
				// Clears every row but keeps the table; the method reports 1 on success whatever
				// the row count was and -1 when SQLite raises an error such as a missing table.
				db.execSQL("delete from " + quoteIdentifier(table_name));
				Log.v("lzf", "delete table    " + table_name);
				return 1;
			} catch (SQLException e) {

				return -1;
			}

		case SVR_SONG_ID:

			// Deletes by song_id bound as an argument; any caller selection is ignored on this
			// route, and an SQL error is reported as -1.
			String table_name2 = uri.getPathSegments().get(1);

			if (TextUtils.isEmpty(table_name2)) {
				return 0;
			}
			String songId2 = uri.getPathSegments().get(2);
			if (TextUtils.isEmpty(songId2)) {
				return 0;
			}
			if (db == null)
				return 0;
			Log.v("lzf",
					"song.getSongSourceID() " + table_name2.toString()
							+ "  songID " + songId2.toString());
			try {
				result = db.delete(
						quoteIdentifier("MRC_" + table_name2),
						"song_id=?",
						new String[] { songId2 });
			} catch (SQLException e) {
				result = -1;
			}
			break;
		case CREATE_TABLE_NAME:
			// create_table/<name> in delete means dropping MRC_<name>; if the drop fails, -1 is
			// returned and music_source is left untouched.
			String new_table_name = uri.getPathSegments().get(1);
			if (TextUtils.isEmpty(new_table_name)) {
				return -1;
			}
			try {
				db.execSQL("DROP TABLE " + quoteIdentifier("MRC_" + new_table_name));
			} catch (Exception e) {
				return -1;
			}
			// after dropping the table the matching songs are removed as well
			result = db.delete("music_source", selection,
					selectionArgs);
			break;
		// Unmatched URIs delete nothing and return 0 rather than throwing, unlike query and
		// update.
		default:
		}

		return result;
	}

	/**
	 * Only the song, play-list, favorites and search-result routes have MIME types; table_song and
	 * create_table URIs get null.
	 */
	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case SONG:
			return "vnd.android.cursor.dir/vnd.duya.song";
		case SONG_ID:
			return "vnd.android.cursor.item/vnd.amaker.song";
		case MYPLAYLISTS:
			return "vnd.android.cursor.dir/vnd.duya.playlists";
		case MYPLAYLISTS_ID:
			return "vnd.android.cursor.item/vnd.amaker.playlists";
		case MYFAVORITES:
			return "vnd.android.cursor.dir/vnd.duya.myfavorites";
		case MYFAVORITES_ID:
			return "vnd.android.cursor.item/vnd.amaker.myfavorites";
		case MUSIC_SEARCH_RESULTS:
			return "vnd.android.cursor.dir/vnd.duya.search_result";
		case MUSIC_SEARCH_RESULTS_ID:
			return "vnd.android.cursor.item/vnd.amaker.search_result";			
		}
		return null;
	}

	/**
	 * Returns the new row's URI and notifies observers of it; returns null when the helper is
	 * missing or the insert fails, and the URI itself for table-creation routes.
	 */
	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		if (mDbHelper == null) {
			return null;
		}

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Uri result = null;

		long rowId = -1;
		String table = null;
		switch (sUriMatcher.match(uri)) {
		case CREATE_TABLE:
			// create_table with no name writes nothing and hands the URI back unchanged.
			return uri;
		case SONG:
			table = "music_source";
			break;
		case SVR_SONG:

			table = uri.getPathSegments().get(1);

			// Whatever this lookup finds, the CREATE below uses IF NOT EXISTS, so it does nothing
			// when the prefixed table already exists.
			Cursor cursor = db.query("sqlite_master",
					new String[] { "name" }, "name = ?",
					new String[] { table }, null, null, null);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			String name = quoteIdentifier("MRC_" + table);

			boolean exists = cursor.moveToFirst();
			cursor.close();
			if (exists == false) {
				// ON CONFLICT REPLACE on (source_id, song_id) means inserting the same pair twice
				// deletes the first row and stores a new one with a fresh _id.
				String sql = "CREATE TABLE IF NOT EXISTS "
						+ name
						+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
						+ "source_id CHAR(12) NOT NULL,"
						+ "song_id INT8 NOT NULL,"
						+ "song_name VARCHAR(40),"
						+ "song_artist VARCHAR(40),"
						+ "song_album_name VARCHAR(40),"
						+ "is_fav BOOLEAN,"
						+ "downloadeds BOOLEAN,"
						+ "song_pic BLOB, "
						+ "is_song_pic_req BOOLEAN,"
						+ "ip VARCHAR(40),"
						+ "durition INTEGER, "
						+ "path VARCHAR, "
						+ "CONSTRAINT [onlysong] UNIQUE([source_id],[song_id]) ON CONFLICT REPLACE)";
				db.execSQL(sql);
			}
			table = name;
			break;
		case MYPLAYLISTS:
			table = "my_play_lists";
			break;
		case MUSIC_SEARCH_RESULTS:
			table = "music_tmp_search_result";
			break;
		case MYFAVORITES:
			table = "my_favorites";
			break;
		case CREATE_TABLE_NAME:
			String table_name = uri.getPathSegments().get(1);
			if (TextUtils.isEmpty(table_name)) {
				// Failure here is signalled with Uri.EMPTY rather than null, while success returns
				// the request URI itself.
				return Uri.EMPTY;
			}
			table_name = quoteIdentifier("MRC_" + table_name);
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ table_name
						+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
						+ "source_id CHAR(12) NOT NULL,"
						+ "song_id INT8 NOT NULL,"
						+ "song_name VARCHAR(40),"
						+ "song_artist VARCHAR(40),"
						+ "song_album_name VARCHAR(40),"
						+ "is_fav BOOLEAN,"
						+ "downloadeds BOOLEAN,"
						+ "song_pic BLOB, "
						+ "is_song_pic_req BOOLEAN,"
						+ "ip VARCHAR(40),"
						+ "durition INTEGER, "
						+ "path VARCHAR, "
						+ "CONSTRAINT [onlysong] UNIQUE([source_id],[song_id]) ON CONFLICT REPLACE)");

			} catch (Exception e) {
				Log.e(TAG, e.toString());
				return Uri.EMPTY;
			}
			return uri;
		}

		// The null-column hack lets an empty ContentValues still form a valid INSERT by setting
		// song_pic to NULL; for music_source-shaped tables the NOT NULL source_id would still make
		// it fail and return -1.
		rowId = db.insert(table, "song_pic", values);

		// For example, row 7 inserted via .../song yields .../song/7, and observers of that URI
		// are told of the change.
		if (rowId > 0) {
			result = ContentUris.withAppendedId(uri, rowId);

			getContext().getContentResolver().notifyChange(result, null);
		}
		return result;
	}

	/**
	 * Returns true without opening the database; the helper opens it lazily when a method first
	 * asks for it.
	 */
	@Override
	public boolean onCreate() {
		mDbHelper = new MusicSourceDbHelper(getContext());
		return true;
	}

	/**
	 * Not synchronized, unlike the writing methods, and it reads through a readable database
	 * handle.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if (mDbHelper == null) {
			return null;
		}
		Cursor result = null;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Segment 0 is checked before the matcher because onlyonesong and playlistsallname are not
		// registered patterns; a URI with no path segments makes get(0) throw
		// IndexOutOfBoundsException.
		String where_mod = (String) uri.getPathSegments().get(0);
		if (where_mod.equalsIgnoreCase("onlyonesong")) {

			qb.setTables("music_source");
			qb.setProjectionMap(empProjectionMap);
			// The limit "1" returns at most one music_source row matching the caller's selection.
			result = qb.query(db, projection, selection, selectionArgs, null,
					null, sortOrder, "1");
			// Tell the cursor what uri to watch, so it knows when its source data changes
			result.setNotificationUri(getContext().getContentResolver(), uri);
		} else if (where_mod.equalsIgnoreCase("playlistsallname")) {
			qb.setTables("my_play_lists");
			qb.setProjectionMap(empMyPlayListsProjectionMap);
	        // Grouping by play_lists_name yields one row per play list, so this route lists
	        // play-list names.
	        String groupBy = "play_lists_name";
	        result = qb.query(db, projection, selection,
	                selectionArgs, groupBy, null, sortOrder, null);			
			result.setNotificationUri(getContext().getContentResolver(), uri);
		} else {
			// An empty limit adds no LIMIT clause; only the table_song parsing below can set one.
			String limit = "";
			String orderBy = null;
			switch (sUriMatcher.match(uri)) {
			// Lists the name of every object in sqlite_master, so callers can see which MRC_
			// tables exist.
			case CREATE_TABLE:
				qb.setTables("sqlite_master");
				result = qb.query(db, new String[] { "name" }, null, null,
						null, null, null);
				result.setNotificationUri(getContext().getContentResolver(),
						uri);
				return result;
			case CREATE_TABLE_NAME:
				// An empty cursor means MRC_<name> does not exist; a single row means it does.
				String table_name = uri.getPathSegments().get(1);
				qb.setTables("sqlite_master");
				result = qb.query(
						db,
						new String[] { "name" },
						"name = ?",
						new String[] { "MRC_"
								+ table_name }, null, null, null);
				result.setNotificationUri(getContext().getContentResolver(),
						uri);
				return result;
			case SONG:

				qb.setTables("music_source");
				qb.setProjectionMap(empProjectionMap);
				break;
			case SONG_ID:
				qb.setTables("music_source");
				qb.setProjectionMap(empProjectionMap);
				qb.appendWhere("_id"
						+ "="
						+ uri.getPathSegments().get(1));
				break;
			case SVR_SONG:
				String table_name2 = uri.getPathSegments().get(1);
				qb.setTables(quoteIdentifier("MRC_" + table_name2));
				// the selection may carry "limit=<n>;<where clause>"
				if (selection != null && selection.contains("limit")) {
					String[] str = selection.split(";");
					for (int i = 0; i < str.length; i++) {
						String tmpStr = str[i];
						if (tmpStr.contains("limit")) {
							String[] limitStr = tmpStr.split("=");
							limit = limitStr[1];

						}
						if (str.length == 2) {
							selection = str[1];
							break;
						}
					}
				}
				// Returns null instead of a cursor when the prefixed table is absent, so callers
				// must handle a null result.
				if (!isTableCreate(
						"MRC_" + table_name2, uri)) {
					return null;
				}
				break;
			case SVR_SONG_ID:
				String table_name3 = uri.getPathSegments().get(1);
				qb.setTables(quoteIdentifier("MRC_" + table_name3));
				// The song id comes from the '#' segment and is applied on top of any caller
				// selection by the builder.
				qb.appendWhere("song_id"
						+ "="
						+ uri.getPathSegments().get(2));
				if (!isTableCreate(
						"MRC_" + table_name3, uri)) {
					return null;
				}
				break;
			case MYPLAYLISTS:
				qb.setTables("my_play_lists");
				qb.setProjectionMap(empMyPlayListsProjectionMap);
		        // Any sort order passed by the caller is replaced, so play lists always come back
		        // in play_lists_seq order.
		        sortOrder = "play_lists_seq";
				break;
			case MUSIC_SEARCH_RESULTS:
				qb.setTables("music_tmp_search_result");
				qb.setProjectionMap(empProjectionMap);
				break;				
			case MUSIC_SEARCH_RESULTS_ID:
				qb.setTables("music_tmp_search_result");
				qb.setProjectionMap(empProjectionMap);
				qb.appendWhere("_id"
						+ "="
						+ uri.getPathSegments().get(1));
				break;				
			case MYFAVORITES:
				qb.setTables("my_favorites");
				qb.setProjectionMap(empProjectionMap);
				break;
			case MYPLAYLISTS_ID:
				qb.setTables("my_play_lists");
				qb.setProjectionMap(empMyPlayListsProjectionMap);
				qb.appendWhere("_id"
						+ "="
						+ uri.getPathSegments().get(1));
				break;
			case MYFAVORITES_ID:
				qb.setTables("my_favorites");
				qb.setProjectionMap(empProjectionMap);
				qb.appendWhere("_id"
						+ "=");
				// appendWhereEscapeString quotes the '*' segment as a string literal in the where
				// clause.
				qb.appendWhereEscapeString(uri.getPathSegments().get(1));
				break;
			default:
				// Unmatched URIs throw here, whereas delete and bulkInsert quietly return 0.
				throw new IllegalArgumentException("Uri错误！ " + uri);
			}

			// Without a caller sort order rows come back in ascending _id order, which is
			// insertion order for these tables.
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "_id ASC";
			}else {
				orderBy = sortOrder;
			}
			
			result = qb.query(db, projection, selection, selectionArgs, null,
					null, orderBy, limit);
			// Tell the cursor what uri to watch, so it knows when its source data changes
			result.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return result;
	}

	/**
	 * Returns the number of updated rows and notifies observers of the request URI once the switch
	 * completes.
	 */
	@Override
	public synchronized int update(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int count = 0;
		switch (sUriMatcher.match(uri)) {
		case SONG:
			count = db.update("music_source", values,
					selection, selectionArgs);
			break;
		case SONG_ID:
			String songId = uri.getPathSegments().get(1);
			count = db.update(
					"music_source",
					values,
					"_id"
							+ "="
							+ songId
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
			break;
		case MYPLAYLISTS:
			count = db.update("my_play_lists",
					values, selection, selectionArgs);
			break;
		case SVR_SONG:
			// The whole prefixed table is updated wherever the caller's selection matches; a null
			// selection updates every row.
			String table_name = uri.getPathSegments().get(1);
			count = db.update(quoteIdentifier("MRC_"
					+ table_name), values, selection, selectionArgs);
			break;
		case SVR_SONG_ID:
			String table_name2 = uri.getPathSegments().get(1);
			String songId2 = uri.getPathSegments().get(2);
			count = db.update(
					quoteIdentifier("MRC_"
							+ table_name2),
					values,
					"song_id"
							+ "="
							+ songId2
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
			break;
		case MUSIC_SEARCH_RESULTS:
			count = db.update("music_tmp_search_result",
					values, selection, selectionArgs);
			break;
		case MUSIC_SEARCH_RESULTS_ID:
			String id = uri.getPathSegments().get(1);
			count = db.update(
					"music_tmp_search_result",
					values,
					"_id"
							+ "="
							+ id
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
			break;
		case MYFAVORITES:
			count = db.update("my_favorites",
					values, selection, selectionArgs);
			break;
		case MYFAVORITES_ID:
			String songId3 = uri.getPathSegments().get(1);
			count = db.update(
					"my_favorites",
					values,
					"_id"
							+ "="
							+ DatabaseUtils.sqlEscapeString(songId3)
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
			break;			
		case MYPLAYLISTS_ID:
			String id2 = uri.getPathSegments().get(1);
			count = db.update(
					"my_play_lists",
					values,
					"_id"
							+ "="
							+ id2
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
			break;	
		default:
			// Unmatched URIs throw before any change notification is sent.
			throw new IllegalArgumentException("错误的 URI " + uri);
		}

		// The notification goes out for every matched route, even when zero rows changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Wraps a name in double quotes, doubling any inner quote, so MRC_a"b becomes "MRC_a""b" and
	 * segment text with spaces or quotes still forms one SQL identifier.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Returns true when sqlite_master holds an object with exactly the given name; callers pass
	 * the already prefixed name.
	 */
	private boolean isTableCreate(String table_name, Uri uri) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cursor = db.query("sqlite_master",
				new String[] { "name" }, "name = ?",
				new String[] { table_name }, null, null, null);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		String name = "MRC_" + table_name;
		boolean exists = cursor.moveToFirst();
		cursor.close();
		if (!exists)
			return false;
		return true;

	}

	/**
	 * Inserts all values in one transaction and returns 1 after the loop regardless of how many
	 * rows failed; returns 0 for a missing helper and for the table-creation routes.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		if (mDbHelper == null) {
			return 0;
		}

		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		String table = null;
		switch (sUriMatcher.match(uri)) {
		case CREATE_TABLE:
			return 0;
		case SONG:
			table = "music_source";
			break;
		case SVR_SONG:

			table = uri.getPathSegments().get(1);

			Cursor cursor = db.query("sqlite_master",
					new String[] { "name" }, "name = ?",
					new String[] { table }, null, null, null);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			String name = quoteIdentifier("MRC_" + table);

			boolean exists = cursor.moveToFirst();
			cursor.close();
			if (exists == false) {
				String sql = "CREATE TABLE IF NOT EXISTS "
						+ name
						+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
						+ "source_id CHAR(12) NOT NULL,"
						+ "song_id INT8 NOT NULL,"
						+ "song_name VARCHAR(40),"
						+ "song_artist VARCHAR(40),"
						+ "song_album_name VARCHAR(40),"
						+ "is_fav BOOLEAN,"
						+ "downloadeds BOOLEAN,"
						+ "song_pic BLOB, "
						+ "is_song_pic_req BOOLEAN,"
						+ "ip VARCHAR(40),"
						+ "durition INTEGER, "
						+ "path VARCHAR, "
						+ "CONSTRAINT [onlysong] UNIQUE([source_id],[song_id]) ON CONFLICT REPLACE)";
				db.execSQL(sql);
			}
			table = name;
			break;
		case MYPLAYLISTS:
			table = "my_play_lists";
			break;
		case MUSIC_SEARCH_RESULTS:
			table = "music_tmp_search_result";
			break;			
		case MYFAVORITES:
			table = "my_favorites";
			break;
		case CREATE_TABLE_NAME:
			String table_name = uri.getPathSegments().get(1);
			if (TextUtils.isEmpty(table_name)) {
				return 0;
			}
			table_name = quoteIdentifier("MRC_" + table_name);
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ table_name
						+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
						+ "source_id CHAR(12) NOT NULL,"
						+ "song_id INT8 NOT NULL,"
						+ "song_name VARCHAR(40),"
						+ "song_artist VARCHAR(40),"
						+ "song_album_name VARCHAR(40),"
						+ "is_fav BOOLEAN,"
						+ "downloadeds BOOLEAN, "
						+ "song_pic BLOB, "
						+ "is_song_pic_req BOOLEAN,"
						+ "ip VARCHAR(40),"
						+ "durition INTEGER, "
						+ "path VARCHAR, "
						+ "CONSTRAINT [onlysong] UNIQUE([source_id],[song_id]) ON CONFLICT REPLACE)");

			} catch (Exception e) {
				Log.e(TAG, e.toString());
				return 0;
			}
			return 0;
		}

		// One transaction turns many inserts into a single commit; failed rows are only logged,
		// and the transaction is still marked successful, so the rows that did insert are kept.
		db.beginTransaction();
		for (int i = 0; i < values.length; i++) {
			long result = db.insert(table,
					"song_pic",
					values[i]);
			// SQLiteDatabase.insert returns -1 on failure, for example a missing NOT NULL
			// source_id; the row is identified in the log by its song_name.
			if( result == -1) {
				Log.v("storege"," not insert = "+  values[i].get("song_name"));
			}
			
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		return 1;

	}

}
