package com.elsaDex.hbms.protocol.datapersist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elsaDex.utils.Misc;

//This ctreate the default table for  all the music sources
public class MusicSourceDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "hbms_music_source.db";
    /**
     * Changing any CREATE TABLE below does not reach existing installs, because onCreate only runs
     * for a new file and onUpgrade only logs; bumping this number alone adds no columns.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * These names are used both by the CREATE TABLE statements and by whatever queries them, so a
     * rename must change both together.
     */
    public static final String MUSIC_SOURCE_TABLE_NAME = "music_source";
    public static final String MY_PLAYLISTS_TABLE_NAME = "my_play_lists";
    public static final String MUSIC_SEARCH_TMP_RESULT_TABLE_NAME = "music_tmp_search_result";
    public static final String MY_FAVORITE_TABLE_NAME = "my_favorites";
    private final String TAG = "MusicSourceDbHelper";

    public MusicSourceDbHelper(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);

        Misc.d(TAG, "MusicSourceDbHelper");
    }

    /**
     * Runs only when the database file is first created. All four tables share column names from
     * SongsInfo.SongMisc. Their unique keys use ON CONFLICT REPLACE, so inserting an existing
     * source_id plus song_id (for playlists also name and seq) deletes the old row and inserts the
     * new one, giving it a fresh _id when none is supplied.
     */
    @Override
    public void onCreate(SQLiteDatabase db){
        // INT8 and INTEGER both get SQLite integer affinity, so song_id holds a 64-bit long here.
        Misc.d(TAG, "onCreate");
        //create music source table
        db.execSQL("CREATE TABLE IF NOT EXISTS " + MUSIC_SOURCE_TABLE_NAME +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + SongsInfo.SongMisc.SOURCE_ID+ " CHAR(12) NOT NULL,"
                + SongsInfo.SongMisc.SONG_ID+ " INT8 NOT NULL,"
                + SongsInfo.SongMisc.SONG_NAME + " VARCHAR(40)," // song name, for example Dancing Queen
                + SongsInfo.SongMisc.SONG_ARTIST + " VARCHAR(40)," // song Artist, for example ABBA
                + SongsInfo.SongMisc.SONG_ALBUM_NAME + " VARCHAR(40)," // song Album Name,
                + SongsInfo.SongMisc.SONG_IS_FAV+ " BOOLEAN," // song is favorite flag,true is favorite,false unfavorite
                + SongsInfo.SongMisc.SONG_IS_DOWNLOADED + " BOOLEAN,"
                + SongsInfo.SongMisc.SONG_THUMBNAIL + " BLOB, "  //song browser's thumbnail
                + SongsInfo.SongMisc.SONG_PIC_REQ + " BOOLEAN,"
                + SongsInfo.SongMisc.SONG_SOURCE_IP+ " VARCHAR(40),"
                + SongsInfo.SongMisc.SONG_DURITION + " INTEGER, "
                + SongsInfo.SongMisc.SONG_FILE_PATH + " VARCHAR, "
                + "CONSTRAINT [onlysong] UNIQUE(["+SongsInfo.SongMisc.SOURCE_ID
                +"],["+SongsInfo.SongMisc.SONG_ID +"]) ON CONFLICT REPLACE"// the only song
                + ")");


        // create my favorite table
        db.execSQL("CREATE TABLE IF NOT EXISTS " + MY_FAVORITE_TABLE_NAME +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + SongsInfo.SongMisc.SOURCE_ID + " CHAR(12) NOT NULL,"
                + SongsInfo.SongMisc.SONG_ID + " INT8 NOT NULL,"
                + SongsInfo.SongMisc.SONG_NAME + " VARCHAR(40)," // song name, for example Dancing Queen
                + SongsInfo.SongMisc.SONG_ARTIST + " VARCHAR(40)," // song Artist, for example ABBA
                + SongsInfo.SongMisc.SONG_ALBUM_NAME + " VARCHAR(40)," // song Album Name,
                + SongsInfo.SongMisc.SONG_IS_FAV + " BOOLEAN," // song is favorite flag,true is favorite,false unfavorite
                + SongsInfo.SongMisc.SONG_IS_DOWNLOADED + " BOOLEAN,"
                + SongsInfo.SongMisc.SONG_THUMBNAIL + " BLOB, "  //song browser's thumbnail
                + SongsInfo.SongMisc.SONG_PIC_REQ + " BOOLEAN,"
                + SongsInfo.SongMisc.SONG_SOURCE_IP+ " VARCHAR(40),"
                + SongsInfo.SongMisc.SONG_DURITION + " INTEGER, "
                + SongsInfo.SongMisc.SONG_FILE_PATH + " VARCHAR, "
                + "CONSTRAINT [onlysong] UNIQUE(["+SongsInfo.SongMisc.SOURCE_ID
                +"],["+SongsInfo.SongMisc.SONG_ID +"]) ON CONFLICT REPLACE"
                + ")");



        // create my play list table
        db.execSQL("CREATE TABLE IF NOT EXISTS " + MY_PLAYLISTS_TABLE_NAME +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + SongsInfo.SongMisc.MY_PLAYLISTS_NAME + " TEXT NOT NULL,"
                + SongsInfo.SongMisc.SOURCE_ID + " CHAR(12) NOT NULL,"
                + SongsInfo.SongMisc.SONG_ID + " INT8 NOT NULL,"
                + SongsInfo.SongMisc.MY_PLAYLISTS_SEQ + " INTEGER NOT NULL,"
                + SongsInfo.SongMisc.SONG_NAME + " VARCHAR(40)," // song name, for example Dancing Queen
                + SongsInfo.SongMisc.SONG_ARTIST + " VARCHAR(40)," // song Artist, for example ABBA
                + SongsInfo.SongMisc.SONG_ALBUM_NAME + " VARCHAR(40)," // song Album Name,
                + SongsInfo.SongMisc.SONG_IS_FAV + " BOOLEAN," // song is favorite flag,true is favorite,false unfavorite
                + SongsInfo.SongMisc.SONG_THUMBNAIL + " BLOB, "  //song browser's thumbnail
                + SongsInfo.SongMisc.SONG_PIC_REQ + " BOOLEAN,"
                + SongsInfo.SongMisc.SONG_SOURCE_IP+ " VARCHAR(40),"
                + SongsInfo.SongMisc.SONG_DURITION + " INTEGER "
                + ", CONSTRAINT [onlysong] UNIQUE(["
                +SongsInfo.SongMisc.MY_PLAYLISTS_NAME + "],["
                +SongsInfo.SongMisc.SOURCE_ID + "],["
                +SongsInfo.SongMisc.SONG_ID + "],["
                +SongsInfo.SongMisc.MY_PLAYLISTS_SEQ + "]) ON CONFLICT REPLACE"
                + ")");

        //create temp search result table
        db.execSQL("CREATE TABLE IF NOT EXISTS " + MUSIC_SEARCH_TMP_RESULT_TABLE_NAME +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + SongsInfo.SongMisc.SOURCE_ID + " CHAR(12) NOT NULL,"
                + SongsInfo.SongMisc.SONG_ID + " INT8 NOT NULL,"
                + SongsInfo.SongMisc.SONG_NAME + " VARCHAR(40)," // song name, for example Dancing Queen
                + SongsInfo.SongMisc.SONG_ARTIST + " VARCHAR(40)," // song Artist, for example ABBA
                + SongsInfo.SongMisc.SONG_ALBUM_NAME + " VARCHAR(40)," // song Album Name,
                + SongsInfo.SongMisc.SONG_IS_FAV + " BOOLEAN," // song is favorite flag,true is favorite,false unfavorite
                + SongsInfo.SongMisc.SONG_THUMBNAIL + " BLOB, "  //song browser's thumbnail
                + SongsInfo.SongMisc.SONG_IS_DOWNLOADED + " BOOLEAN," // song is downloaded(true) or not(false)
                + SongsInfo.SongMisc.SONG_PIC_REQ + " BOOLEAN,"
                + SongsInfo.SongMisc.SONG_SOURCE_IP+ " VARCHAR(40),"
                + SongsInfo.SongMisc.SONG_DURITION + " INTEGER, "
                + SongsInfo.SongMisc.SONG_FILE_PATH + " VARCHAR, "
                + "CONSTRAINT [onlysong] UNIQUE(["+SongsInfo.SongMisc.SOURCE_ID
                +"],["+SongsInfo.SongMisc.SONG_ID +"]) ON CONFLICT REPLACE"
                + ")");

    }

    /**
     * Creates a per-name table "music_source_<tableName>", e.g. "rock" gives 'music_source_rock'
     * and "it's" gives 'music_source_it''s'. Unlike the tables in onCreate it has no ip, duration,
     * path or downloaded columns, and a repeated source_id plus song_id keeps the first row
     * (IGNORE), not the newest.
     */
    public boolean createMusicSourceTable(SQLiteDatabase db, String tableName) {
        boolean ret = false;
        // A null db, or a null or empty name, returns false and runs no SQL.
        if (db != null && tableName != null && tableName.length() != 0){
            ret = true;

            // quotes inside the name are doubled so it stays one quoted identifier
            db.execSQL("CREATE TABLE IF NOT EXISTS '" + MUSIC_SOURCE_TABLE_NAME+"_"+tableName.replace("'", "''") +
                    "'(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + SongsInfo.SongMisc.SOURCE_ID+ " CHAR(12) NOT NULL,"
                    + SongsInfo.SongMisc.SONG_ID+ " INTEGER NOT NULL,"
                    + SongsInfo.SongMisc.SONG_NAME + " VARCHAR(40)," // song name, for example Dancing Queen
                    + SongsInfo.SongMisc.SONG_ARTIST + " VARCHAR(40)," // song Artist, for example ABBA
                    + SongsInfo.SongMisc.SONG_ALBUM_NAME + " VARCHAR(40)," // song Album Name,
                    + SongsInfo.SongMisc.SONG_IS_FAV+ " BOOLEAN," // song is favorite flag,true is favorite,false unfavorite
                    + SongsInfo.SongMisc.SONG_THUMBNAIL + " BLOB, "  //song browser's thumbnail
                    + SongsInfo.SongMisc.SONG_PIC_REQ + " BOOLEAN,"
                    + "CONSTRAINT [onlysong] UNIQUE(["+SongsInfo.SongMisc.SOURCE_ID
                    +"],["+SongsInfo.SongMisc.SONG_ID +"]) ON CONFLICT IGNORE"
                    + ")");

        }
        // True only means the statement was run; execSQL reports SQL failures by throwing, not
        // through this value.
        return ret;
    }



    /**
     * Called when DATABASE_VERSION rises above the stored version; nothing here alters tables, so
     * the old schema stays.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        Misc.d(TAG, "onUpgrade");
    }
}
