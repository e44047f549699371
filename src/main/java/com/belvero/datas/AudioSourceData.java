/*
 * Builds and keeps the app's in-memory song list, either from the platform audio database or by
 * walking storage files with a metadata retriever, and derives from it a CRC-based source index
 * stored on SourceService. Each refresh loads the previously saved list through ShConfig, reuses a
 * saved songId when a file path matches, assigns new ids above the highest saved index otherwise,
 * fills a 128-byte record per song, and saves the list back when a song was new or the count
 * changed. Other static helpers read an MP3's ID3v2 tag into one shared buffer and locate its
 * embedded picture, look songs up by id or by text and type, and turn a URI into a path using the
 * Context remembered by the last refresh.
 */
package com.belvero.datas;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.elsaDex.utils.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.CRC32;

import junit.framework.Assert;

import net.sourceforge.pinyin4j.PinyinHelper;

public class AudioSourceData {

	/**
	 * Set by each refresh call and used later by getRealPath and by saving; it stays null until a
	 * refresh has run.
	 */
	private static Context mContext = null;
	/**
	 * Replaced by a new list when a refresh finds files or cursor rows; getSongById and songSearch
	 * read it directly.
	 */
	public static ArrayList<Song> songlist = null;
	/**
	 * Set true whenever a refresh saves the list; nothing here sets it back to false.
	 */
	public static boolean localSongChange = false;
	public static boolean refreshDone = false;
	/**
	 * Count of songs accepted by the last refresh that built a new list.
	 */
	public static int totalSongs = 0;
	public static boolean userRefresh = false;
	/**
	 * Byte length and start offset, within ID3V2buffer, of the picture data found by the last
	 * decodeID3V2 call; left unchanged when no picture frame is decoded.
	 */
	public static int ID3V2APICLenth;
	public static int ID3V2APICIndex;
	/**
	 * Text read from the last picture frame: typea is the first terminated string, typeb the one
	 * after the following byte.
	 */
	public static String typea;
	public static String typeb;
	private final static int MAX_ID3V2_LENTH = (200 * 1024); // 最大id3v2支持 200K
	/**
	 * One buffer shared by every readID3V2 call; its contents are overwritten each time and it is
	 * also what readID3V2 returns.
	 */
	public static byte[] ID3V2buffer = new byte[MAX_ID3V2_LENTH];
	/**
	 * Media query cursor from refreshData; both refresh methods close it near their end when it is
	 * non-null.
	 */
	private static Cursor mCursor = null;

	public static ArrayList<Song> getSonglist() {
		return songlist;
	}

	/**
	 * Returns the highest per-type index among saved songs, ignoring the type bits from bit 28 up.
	 * Example: ids 0x20000005 and 0x00000003 give 5; a null or empty list gives 0, so new ids then
	 * start at 1.
	 */
	private static long getMaxSongId(ArrayList<Song> list) {
		long max = 0;
		if (list == null)
			return 0;
		for (Song s : list) {
			long id = s.songId & 0x0fffffff; // 当前在类型中的索引
			if (id > max) {
				max = id;
			}
		}
		return max;
	}

	/**
	 * Checks that bytes index+1 up to index+lenth-1 each have the form 10xxxxxx, bit 7 set and bit
	 * 6 clear. The lead byte at index is not examined, and a lenth of 1 or less returns true.
	 */
	private static boolean isValidUtf8Bytes(byte[] buffer, int index, int lenth) {

		for (int i = 1; i < lenth; i++) {
			byte single = buffer[index + i];
			if ((single & 0x80) != 0x80 || (~single & 0x40)!=0x40)
				return false;
		}
		return true;
	}

	/**
	 * utf8字符解析
	 * 
	 * @param buffer
	 * @param maxlenth
	 * @return 不超过maxlenth的完整utf8字符的字节数
	 * 
	 */

	private static int getValidUtf8Bytes(byte[] buffer,int maxlenth) {
		// A maxlenth below 1 gives 0. Otherwise expects a buffer of at least maxlenth bytes.
		if (maxlenth < 1)
			return 0;
		// Walks whole characters from offset 0, so the result always ends on a character boundary.
		// Example: bytes 61 E4 B8 AD with maxlenth 3 take the 1-byte character, then see a 3-byte
		// lead at offset 1 whose end, 4, passes 3, and return 1.
		int i = 0;
		do {

			int n = 0;
			byte curbyte = buffer[i];
			// Sign extension turns any byte with bit 7 set into a negative int, so only 0xxxxxxx
			// bytes pass this first test.
			if ((curbyte | 0x7f) == 0x7f) // 0开始 不在utf8标记内
				n = 1;
			else if ((curbyte & 0xfc) == 0xfc) // 1111 11xx 高6位
				n = 6;
			else if ((curbyte & 0xf8) == 0xf8) // 1111 10xx 高5位
				n = 5;
			else if ((curbyte & 0xf0) == 0xf0) // 1111 0xxx
				n = 4;
			else if ((curbyte & 0xe0) == 0xe0) // 1110 xxxx
				n = 3;
			else if ((curbyte & 0xc0) == 0xc0) // 110x xxxx
				n = 2;
			// Continuation bytes of the form 10xxxxxx fail every test and leave n at 0, so a
			// buffer that starts mid-character yields 0.
			if (n == 0) { // 非法的首字节
				return i;
			}
			if ((i + n) > maxlenth) { // 超过最大值
				return i;
			}
			i += n; // 指向下一个
			if(i>=maxlenth) // 扫描到最大值
				return i;
		} while (true);
	}

	// 刷新歌曲数据
	@SuppressLint("NewApi")
	public static synchronized boolean refreshDataFromFile(Context context) {
		// Scans every file below the parent directory of external storage with
		// MediaMetadataRetriever instead of querying the media database; returns true when the
		// saved list was rewritten or the song count differs from before the call.
		boolean ret = false;
		boolean nologfile = false;
		mContext = context;
		// Count before this refresh; comparing it with totalSongs is one of the two triggers for
		// saving.
		int oldsongcounts = 0;
		if (AudioSourceData.songlist != null) {
			oldsongcounts =songlist.size();
		}

		Log.v("bkm", "refreshData    now");
		Log.v("jojo", "读取loadSongs-------------------------------------------------");
		ArrayList<Song> songsinfile = ShConfig.loadSongs(context);
		// New songs get ids counting up from this value, so they do not reuse a saved index.
		long maxSinN = getMaxSongId(songsinfile); // 对应文件索引

		// An empty file list keeps the previous songlist and totalSongs.
		ArrayList<File> files = Tools.getAllFiles(Environment
				.getExternalStorageDirectory().toString()
				.substring(0, Environment.getExternalStorageDirectory().toString().lastIndexOf("/")));
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		if (files.size() >= 1) {
			int i = 0;
			totalSongs = 0;
			AudioSourceData.songlist = null;
			AudioSourceData.songlist = new ArrayList<Song>();
			for (File infile : files) {
				mmr.setDataSource(infile.getAbsolutePath());
				String songFileName = infile.getName();
				String Title = mmr
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

				String Artist = mmr
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				String Album = mmr
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				String data = infile.getAbsolutePath();
				String mimetype = mmr
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
				// Type code stored in Song.mimetype and in the top bits of a new songId; an
				// unknown or missing MIME type keeps 0 here and the file is still added.
				int audiotype = 0;
				String duration = mmr
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				if (mimetype != null) {
					if (mimetype.equals("audio/mpeg")
							|| mimetype.equals("audio/mp3")) {
						audiotype = 0;
					} else if (mimetype.equals("audio/x-ms-wma")) {
						audiotype = 1;
					} else if (mimetype.equals("audio/x-wav")) { 
						audiotype = 2;
					} else if (mimetype.equals("audio/midi")) { 
						audiotype = 0x7;
					} else if (mimetype.equals("application/ogg")) { 
	    					audiotype = 0x8;
					} else if (mimetype.equals("audio/mp4")) {
						audiotype =0xa;
					} else if (mimetype.equals("audio/flac")) {
						audiotype =0xc;
					} else if (mimetype.equals("audio/amr")) {
						audiotype =0xd;
					} else if (mimetype.equals("audio/amr-wb")) {
						audiotype =0xe;
					} else { // 没有找到文件类型
						Log.v("jojo", "######### 出错了V2 " + Title + ";" + mimetype);
					}
				}

				Song s = new Song();
				i++;
				s.fileName = songFileName;
				s.filePath = data;
				s.mimetype = audiotype;
				s.duration = duration;
				// Title is the file name without its last extension, e.g. song.v2.mp3 becomes
				// song.v2; the metadata title is only written to the log.
				if (songFileName != null)
					s.Title = songFileName.lastIndexOf(".") < 0 ? songFileName
							: songFileName.substring(0, songFileName.lastIndexOf("."));

				// Drops a trailing slash only when the first slash is the last character, e.g.
				// Band/ becomes Band while A/B/ stays as it is.
				if (Artist != null && Artist.contains("/")
						&& (Artist.indexOf("/") == Artist.length() - 1)) {
					Artist = Artist.substring(0, Artist.indexOf("/"));
				}
				s.Ablum = Album;
				s.Artist = Artist;
				boolean find = false;
				long recordsongid = 0;
				// Matches on the full path, so a moved or renamed file counts as new and gets a
				// new id.
				if (songsinfile != null) {
					for (Song recordsong : songsinfile) {
						if (recordsong.filePath.equals(data)) {
							find = true;
							recordsongid = recordsong.songId;
							break;
						}
					}
				}
				if (find) { // 找到
					s.songId = recordsongid;
				} else {
					// Any song without a saved id marks the list as needing a save.
					nologfile = true;
					maxSinN++;
					// Packs the type into bits 28 and up and the running index below, e.g. type 2
					// and index 6 give 0x20000006.
					s.songId = (audiotype << 28) | maxSinN;
				}

				// A new Song has id3v1 null, so each song gets a fresh zeroed 128-byte record.
				if (s.id3v1 == null) { // 分配空间并且清空
					s.id3v1 = new byte[128];
				}

				// Fixed three-byte header at offsets 0 to 2; this method writes no title, artist
				// or album bytes into the record, so songSearch finds zeros there for these songs.
				s.id3v1[0] = 0x54;
				s.id3v1[1] = 0x41;
				s.id3v1[2] = 0x47;
				int Duration = 0;
				try {
					// A duration below 1 ms becomes 30000 ms; a null or non-numeric value throws
					// NumberFormatException and leaves Duration at 0.
					if (Integer.valueOf(duration) < 1) {
						duration = "30000";
					}
					Duration = Integer.valueOf(duration);
					Duration /= 1000;
				} catch (NumberFormatException e) {
					Log.v("PlaySongCmd", " duration is error = " + duration);
					e.printStackTrace();
				}
				// Seconds stored little-endian at offsets 97 to 100, e.g. 245000 ms gives 245, so
				// byte 97 is 0xF5 and the other three are 0.
				s.id3v1[97] = (byte) (Duration & 0xff);
				s.id3v1[98] = (byte) (Duration >> 8);
				s.id3v1[99] = (byte) (Duration >> 16);
				s.id3v1[100] = (byte) (Duration >> 24);
				// Files under a /hbms/cache/ folder are marked as downloaded, both at offset 101
				// of the record and in isDownloaded.
				if(s.filePath.contains("/hbms/cache/")){
					s.id3v1[101]=0x1;
					s.isDownloaded = true;
					Log.v("download"," download file = "+s.fileName);
				}else{
					s.id3v1[101]=0;
					s.isDownloaded = false;
				}

				// Sets bit 0, the value of Song.BIT0_ID3V1_ALLOC, once the record is allocated.
				s.flag |= 0x01;
				
				// Type 10 is the audio/mp4 code; M4aDec reads the file itself to fill in more of
				// the Song.
				if (s.mimetype == 10) {
						M4aDec.AnalyzeFile(data, s);
					
				}
				AudioSourceData.songlist.add(s);
			}
			totalSongs = i;
		} else {
			Log.v("jojo", "Media query failed, handle error");
		}

		if (mCursor != null)
			mCursor.close();
		
		if (AudioSourceData.songlist != null) {
			Log.v("bkm", "--------------------开始排序");
		}
		
		Log.v("bkm", "是否更新保存?"+nologfile+"totalsongs  "+totalSongs+"  oldsongcounts  "+oldsongcounts);
		// Saves when any song lacked a saved id or the count changed; removing one song and adding
		// a different one still saves because the added one needs a new id.
		if (nologfile  || totalSongs != oldsongcounts) {
			ShConfig.saveSongs(mContext, AudioSourceData.songlist);
			localSongChange = true;
			ret = true;
		}

		// 生成一个songs index
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			// Concatenates the paths in list order, so the CRC depends on order as well as on
			// which songs are present.
			for (Song s : AudioSourceData.songlist) {
				bout.write(s.filePath.getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				bout.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 计算CRC， 就是index
		CRC32 codec = new CRC32();
		codec.update(bout.toByteArray());
		// The unsigned 32-bit CRC is cast to int, so values above 0x7fffffff become negative.
		SourceService.mSourceIndex = (int) codec.getValue();
		Log.v("jojo", "mSourceIndex=" + SourceService.mSourceIndex);
		
		if (!ret) {
			if (totalSongs != oldsongcounts) {
				ret = true;
			}
		}
		Log.v("bkm", "changed =====   " +ret);

		return ret;
	}
	

	// 刷新歌曲数据
	public static synchronized boolean refreshData(Context context) {
		// Builds the list from the platform audio database instead, keeping only entries longer
		// than ten seconds, sorted by display name. If the query yields no cursor, songlist
		// becomes the saved list, the source index becomes the current time in seconds, and false
		// is returned without saving.
		boolean ret = false;
		mContext = context;
		boolean nologfile = false;
		int oldsongcounts = 0;
		if (songlist != null) {
			oldsongcounts = songlist.size();
		}
		Log.v("bkm", "refreshData    now");

		Log.v("jojo", "读取loadSongs-------------------------------------------------");
		ArrayList<Song> songsinfile = ShConfig.loadSongs(context);
		long maxSinN = getMaxSongId(songsinfile); // 对应文件索引
		Tools.getAllFiles(Environment
				.getExternalStorageDirectory().toString()
				.substring(0, Environment.getExternalStorageDirectory().toString().lastIndexOf("/")));
		try {

			ContentResolver cr = context.getContentResolver();
			Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			mCursor = cr.query(uri, null, " duration > " + 10 * 1000, null, "_display_name"); // 大于10秒的文件

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs both when the query threw and when it returned null; the return inside finally
			// ends the method before the cursor checks below.
			if (mCursor == null) {
				Log.v("jojo",
						"多媒体出错 ContentResolver finally-------------------------------------------------");

				long index = System.currentTimeMillis() / 1000;
				SourceService.mSourceIndex = (int) index;
				Log.v("jojo", "mSourceIndex=" + SourceService.mSourceIndex);
				AudioSourceData.songlist = songsinfile;
				if (songsinfile != null) {
					for (int i = 0; i < songsinfile.size(); i++) {
						Song s = songsinfile.get(i);
						Log.v("jojo", i + " " + s.songId + " " + s.filePath
								+ " " + s.mimetype + " " + s.duration);
					}
				}

				return ret;

			}
		}

		if (mCursor == null) {

			Log.v("jojo", "Media query failed, handle error");
		} else if (!mCursor.moveToFirst()) {

			Log.v("jojo", "Media no media on the device");
		} else {
			Log.v("jojo", "Mainlist onCreate count=" + mCursor.getCount());
			int i = 0;
			totalSongs = 0;
			// A new list is built only when the cursor has at least one row; with no rows the
			// previous songlist is kept.
			AudioSourceData.songlist = null;
			AudioSourceData.songlist = new ArrayList<Song>();

			// 获取多媒体数据
			int fileNameColumn = mCursor
					.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
			int titleColumn = mCursor
					.getColumnIndex(MediaStore.MediaColumns.TITLE);
			int ARTISTColumn = mCursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
			int ALBUMColumn = mCursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
			int dataColumn = mCursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
			int mimetypeColumn = mCursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.MIME_TYPE);
			int durationColumn = mCursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
			// 获取多媒体文件
			do {
				String songFileName = mCursor.getString(fileNameColumn);
				String Title = mCursor.getString(titleColumn);
				String Artist = mCursor.getString(ARTISTColumn);
				String Album = mCursor.getString(ALBUMColumn);
				String data = mCursor.getString(dataColumn);
				String mimetype = mCursor.getString(mimetypeColumn);
				String duration = mCursor.getString(durationColumn);
				// Unlike the file scan, an unknown MIME type skips the row entirely, and i counts
				// only the rows that were kept.
				int audiotype = 0;
				if (mimetype.equals("audio/mpeg") || mimetype.equals("audio/mp3")) {
					audiotype = 0;
				} else if (mimetype.equals("audio/x-ms-wma")) {
					audiotype = 1;
				} else if (mimetype.equals("audio/x-wav")) { 	
					audiotype = 2;
				} else if (mimetype.equals("audio/midi")) { 
					audiotype = 0x7;
				} else if (mimetype.equals("application/ogg")) { 
    					audiotype = 0x8;
				} else if (mimetype.equals("audio/mp4")) {
					audiotype =0xa;
				} else if (mimetype.equals("audio/flac")) {
					audiotype =0xc;
				} else if (mimetype.equals("audio/amr")) {
					audiotype =0xd;
				} else if (mimetype.equals("audio/amr-wb")) {
					audiotype =0xe;
				} else { // 没有找到文件类型, 跳过
					Log.v("jojo", "######### 出错了V2 " + Title + ";" + mimetype);
					
					// continue inside the do-while goes to moveToNext, so the following row is
					// still read.
					continue;
				}

				Song s = new Song();
				i++;
				s.fileName = songFileName;
				s.filePath = data;
				s.mimetype = audiotype;
				s.duration = duration;
				if (songFileName != null)
					s.Title = songFileName.lastIndexOf(".") < 0 ? songFileName
							: songFileName.substring(0, songFileName.lastIndexOf("."));

				if (Artist != null && Artist.contains("/")
						&& (Artist.indexOf("/") == Artist.length() - 1)) {
					Artist = Artist.substring(0, Artist.indexOf("/"));
				}
				s.Ablum = Album;
				s.Artist = Artist;
				boolean find = false;
				long recordsongid = 0;
				if (songsinfile != null) {
					for (Song recordsong : songsinfile) {
						if (recordsong.filePath.equals(data)) {
							find = true;
							recordsongid = recordsong.songId;
							break;
						}
					}
				}
				if (find) { // 找到
					s.songId = recordsongid;
				} else {
					nologfile = true;
					maxSinN++;
					s.songId = (audiotype << 28) | maxSinN;
				}

				if (s.id3v1 == null) { // 分配空间并且清空
					s.id3v1 = new byte[128];
				}

				s.id3v1[0] = 0x54;
				s.id3v1[1] = 0x41;
				s.id3v1[2] = 0x47;
				try {
					// Copies at most 30 bytes of the UTF-8 file name into offsets 3 to 32, cut
					// back to a character boundary; e.g. a 31-byte name whose byte 29 starts a
					// 3-byte character stores 29 bytes.
					if (songFileName != null) {
						byte[] filenamebyte  = songFileName.getBytes("utf-8");
						int copybyteslength = (filenamebyte.length < 30 ? filenamebyte.length:30);
						copybyteslength = getValidUtf8Bytes( filenamebyte,copybyteslength);
						for (int j = 0; j < copybyteslength; j++) {
							s.id3v1[j + 3] = filenamebyte[j];
						}
						String mysongname = new String(filenamebyte,0,copybyteslength,"utf-8");
						// The pinyin key is built from the truncated name, not the full one, and
						// only this method sets it.
						s.pinyin = PinyinComparator.cn2Spell(mysongname);
					}
					// Artist goes to offsets 33 to 62 and album to 63 to 92, with the same 30-byte
					// limit and boundary cut; unused bytes stay 0.
					if (Artist != null) {
						byte[] name  = Artist.getBytes("utf-8");
						int copybyteslength = (name.length < 30 ? name.length:30);
						copybyteslength = getValidUtf8Bytes( name,copybyteslength);
						for (int j = 0; j < copybyteslength; j++) {
							s.id3v1[j + 33] = name[j];
						}
					}
					if (Album != null) {
						byte[] name  = Album.getBytes("utf-8");
						int copybyteslength = (name.length < 30 ? name.length:30);
						copybyteslength = getValidUtf8Bytes( name,copybyteslength);
						for (int j = 0; j < copybyteslength; j++) {
							s.id3v1[j + 63] = name[j];
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				int Duration = 0;
				// No 30-second default here: a non-numeric duration leaves 0 seconds.
				try{
				Duration= Integer.valueOf(duration);
				Duration /= 1000;
				}catch(NumberFormatException e){
					e.printStackTrace();
				}
				s.id3v1[97] = (byte) (Duration & 0xff);
				s.id3v1[98] = (byte) (Duration >> 8);
				s.id3v1[99] = (byte) (Duration >> 16);
				s.id3v1[100] = (byte) (Duration >> 24);
				if(s.filePath.contains("/hbms/cache/")){
					s.id3v1[101]=0x1;
					s.isDownloaded = true;
					Log.v("download"," download file = "+s.fileName);
				}else{
					s.id3v1[101]=0;
					s.isDownloaded = false;
				}

				s.flag |= 0x01;
				
				if (s.mimetype == 10) {
						M4aDec.AnalyzeFile(data, s);
					
				}
				AudioSourceData.songlist.add(s);
			} while (mCursor.moveToNext());
			totalSongs = i;
		}

		if (mCursor != null)
			mCursor.close();

		if (AudioSourceData.songlist != null) {
			Log.v("bkm", "--------------------开始排序");
		}
		
		Log.v("bkm", "是否更新保存?"+nologfile+"totalsongs  "+totalSongs+"  oldsongcounts  "+oldsongcounts);
		if (nologfile || totalSongs != oldsongcounts) {
			ShConfig.saveSongs(mContext, AudioSourceData.songlist);
			localSongChange = true;
			ret = true;
		}

		// 生成一个songs index
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			for (Song s : AudioSourceData.songlist) {
				bout.write(s.filePath.getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				bout.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 计算CRC， 就是index
		CRC32 codec = new CRC32();
		codec.update(bout.toByteArray());
		SourceService.mSourceIndex = (int) codec.getValue();
		Log.v("jojo", "mSourceIndex=" + SourceService.mSourceIndex);
		if (!ret) {
			if (totalSongs != oldsongcounts) {
				ret = true;
			}
		}
		Log.v("bkm", "changed =====   " +ret);

		return ret;
	}

	
	
	
	/**
	 * Returns null for a song whose type is not 0, when the file has no leading ID3 header, or
	 * when the tag is over 200 KB; otherwise, including after an I/O error, returns the shared
	 * ID3V2buffer. A null Song skips the type check and is never updated.
	 */
	public static byte[] readID3V2(String filePath, Song s) {
		byte[] ret = null;
		if (s != null && s.mimetype != 0) {
			return ret;
		}
		FileInputStream infile = null;
		try {
			File readfile = new File(filePath);
			if (readfile == null) {
				Log.v("jojo", "read fail1:" + filePath);
				return ret;
			}
			infile = new FileInputStream(readfile);
			if (infile == null) {
				Log.v("jojo", "read fail2:" + filePath);
				return ret;
			}
			int filesize = infile.available();
			if (filesize <= 0) {
				Log.v("jojo", "read filesize= 0");
				return ret;
			}
			// A file of 128 bytes or fewer makes this throw AssertionFailedError, an Error that
			// the IOException handlers below do not catch.
			Assert.assertTrue(filesize > 128);

			byte buf1[] = new byte[10]; // 申请了10个缓冲

			Assert.assertTrue(buf1 != null);

			infile.read(buf1, 0, 10);

			if (buf1[0] == 'I' && buf1[1] == 'D' && buf1[2] == '3') { // 存在tag
				// 计算tag长度
				int templenth = 0;
				// Each of the four size bytes contributes 7 bits, e.g. 00 00 02 01 gives 2*128+1 =
				// 257.
				templenth = (buf1[6] & 0x7f) << 21;
				templenth += (buf1[7] & 0x7f) << 14;
				templenth += (buf1[8] & 0x7f) << 7;
				templenth += (buf1[9] & 0x7f);

				if (templenth > MAX_ID3V2_LENTH) {
					Log.v("jojo", "\tID3V2 超长了" + templenth);
					infile.close();
					return ret;
				}
				// A size under 10 returns the buffer unread, still holding the previous call's
				// data.
				if (templenth < 10 || templenth > 300 * 1024) { // 头长度也包含进去了
					infile.close();
					if (s != null)
						s.tagID3V2Lenth = templenth;
					Log.v("jojo", " IDV2 返回空  templenth=" + templenth);
					return ID3V2buffer;
				} else {
					int buffersize = templenth - 10;// 减去10个头的大小
					// Zeroing from buffersize onward puts a 0 byte after the tag data, which
					// decodeID3V2 treats as the end of the frames.
					infile.read(ID3V2buffer, 0, buffersize); // 读取的ID3V2
																	// buffer数据
					Arrays.fill(ID3V2buffer, buffersize, MAX_ID3V2_LENTH, (byte) 0);
					buffersize = 4;
					byte[] buf2 = new byte[buffersize];
					infile.read(buf2, 0, buffersize); // 读取的是第一个标记
					if (s != null)
						s.tagID3V2Lenth = templenth;
					decodeID3V2(ID3V2buffer, s);
				}
			} else {
				Log.v("jojo", "出错了 ID3V2不存在 =" + Util.Byte2HexString(buf1, 0, 10));
				return ret;
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (infile != null) {
				try {
					infile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ID3V2buffer;
	}

	// 一些片段解析； 仅作为参考
	private static void decodeID3V2(byte[] buffer, Song s) {
		// Walks frames made of a 4-byte id, a 4-byte big-endian size and 2 flag bytes, starting at
		// offset 0; stops at a 0 byte, when under 10 bytes remain, or after the first APIC frame.
		// Other frames only go through getName, whose result is dropped. A bad frame sets
		// tagID3V2Lenth to 0.
		int index = 0;
		do {
			if (index > buffer.length - 10) { // 剩余数据不足一个帧头
				break;
			}
			if (buffer[index] == 0) { // 填充区，没有更多帧
				break;
			}
			// The frame id is decoded with the platform default charset.
			String type = new String(buffer, index, 4); // ID3v2标记读取
			index += 4; // 移动到FSize4位
			int FSize = 0;
			// A size with its top bit set becomes negative and ends parsing through the check
			// below.
			FSize = (buffer[index + 0] & 0xff) << 24; // 长度 无符号 最大大256M
			FSize += (buffer[index + 1] & 0xff) << 16;
			FSize += (buffer[index + 2] & 0xff) << 8;
			FSize += buffer[index + 3] & 0xff;
			index = index + 4 + 2; // 跳过长度和2个字节的标志，接下来第一个数据
			if (FSize <= 0) { // 如果大小小于0，停止解析
				Log.v("jojo", " tag=" + type + " error:FSize出错");
				if (s != null) {
					s.tagID3V2Lenth = 0;
				}
				return;
			} else if (type.equals("APIC")) {

				// Picture frame layout as read here: an encoding byte, a 0-terminated string into
				// typea, one byte, a 0-terminated string into typeb, 2 skipped bytes, then picture
				// data. Example: frameStart 10, encoding at 10, image/jpeg at 11 to 20 with 0 at
				// 21, a byte at 22, 0 at 23: typea has 10 chars, typeb is empty, index ends at 26,
				// APICLenth is FSize-16.
				int last = index;
				int frameStart = last; // APIC帧数据开始位置
				if (frameStart >= buffer.length || FSize > buffer.length - frameStart) { // 帧超出缓冲区
					Log.v("jojo", " tag=" + type + " error:FSize出错");
					if (s != null) {
						s.tagID3V2Lenth = 0;
					}
					return;
				}
				int frameEnd = frameStart + FSize; // APIC帧数据结束位置
				index++;
				byte textencoding = buffer[last];
				int typelines = 1;
				do {
					if (index >= frameEnd) { // 没有找到文字结束
						Log.v("jojo", " tag=" + type + " error:FSize出错");
						if (s != null) {
							s.tagID3V2Lenth = 0;
						}
						return;
					}
					if (buffer[index++] == 0) { // 文字结束

						typelines = index - last - 1;
						// typelines counts the string plus its terminator, so length typelines-1
						// leaves out the 0 byte.
						typea = new String(buffer, last + 1, typelines - 1);
						break;
					}

				} while (true);
				last = index;
				if (index >= frameEnd) {
					Log.v("jojo", " tag=" + type + " error:FSize出错");
					if (s != null) {
						s.tagID3V2Lenth = 0;
					}
					return;
				}
				byte conentencoding = buffer[index++];
				typelines = 1;
				do {
					if (index >= frameEnd) { // 没有找到文字结束
						Log.v("jojo", " tag=" + type + " error:FSize出错");
						if (s != null) {
							s.tagID3V2Lenth = 0;
						}
						return;
					}
					if (buffer[index++] == 0) { // 文字结束
						typelines = index - last - 1;
						typeb = new String(buffer, last + 1, typelines - 1);
						break;
					}
				} while (true);
				index += 2;
				if (index > frameEnd) {
					Log.v("jojo", " tag=" + type + " error:FSize出错");
					if (s != null) {
						s.tagID3V2Lenth = 0;
					}
					return;
				}
				ID3V2APICIndex = index;
				// What remains of the frame after the headers: FSize minus the bytes consumed
				// since frameStart.
				ID3V2APICLenth = FSize - (index - frameStart);
				break;
			} else if (FSize == 0 || FSize > 300 * 1024) { // 暂时处理帧只可能是几十K
														// 超过直接打印并且清空数据跳出来
				Log.v("jojo", "\t找不到V2图片:FSize ==0 || FSize > 300*1024");
				if (s != null) {
					s.tagID3V2Lenth = 0;
				}
				return;
			}

			// The index then moves past this frame's data; if that passes the buffer end the loop
			// stops.
			getName(buffer, index, FSize);
			index += FSize;
		} while (index < buffer.length);
	}

	/**
	 * Decodes FSize-1 bytes after an encoding byte at index: 0 as gb2312, 1 as UTF-16, 2 as
	 * UTF-16BE, 3 as UTF-8. Returns the fixed placeholder text when FSize is 1 or less, the range
	 * passes the buffer end, or the selector is any other value. Example: index 20, FSize 5,
	 * selector 3 decodes bytes 21 to 24 as UTF-8.
	 */
	public static String getName(byte[] buffer, int index, int FSize) {

		String Name = "未知信息";
		try {

			if ((FSize - 1) > 0) {
				if ((index + 1 + FSize - 1) <= buffer.length) {
					if (buffer[index] == 0) { // gb2312
						Name = new String(buffer, index + 1, FSize - 1, "gb2312");
					} else if (buffer[index] == 1) { // UTF-16
						Name = new String(buffer, index + 1, FSize - 1, "UTF-16");
					} else if (buffer[index] == 2) { // UTF-16BE
						Name = new String(buffer, index + 1, FSize - 1, "UTF-16BE");
					} else if (buffer[index] == 3) { // utf-8
						Name = new String(buffer, index + 1, FSize - 1, "utf-8"); // buffer[index+1]
						// offset后第一个字节
					} else {
						Name = "未知信息";
					}
				}

			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return Name;
	}

	// 通过歌曲编号取得歌曲对象
	public static Song getSongById(int id) {
		// Compares the full id, type bits included, so a caller must pass the packed value rather
		// than the index alone; returns null for a null or empty list or when nothing matches.
		if (songlist == null)
			return null;
		if (songlist.size() == 0)
			return null;
		for (Song s : songlist) {
			if (s.songId == id) {
				return s;
			}
		}
		return null;
	}

	public static String getRealPath(Uri fileUrl) {

		String fileName = null;
		Uri filePathUri = fileUrl;
		if (fileUrl != null) {
			if (fileUrl.getScheme().toString().compareTo("content") == 0) // content://开头的uri
			{
				Cursor cursor = mContext.getContentResolver().query(fileUrl,
						null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					fileName = cursor.getString(column_index);
					if (!fileName.startsWith("/mnt")) {
						fileName = "/mnt" + fileName;
					}
					cursor.close();
				}
			} else if (fileUrl.getScheme().compareTo("file") == 0) // file:///开头的uri
			{
				filePathUri.toString();

				fileName = filePathUri.toString().replace("file://", "");
				if (!fileName.startsWith("/mnt")) {
					fileName = "/mnt" + fileName;
				}
			}
			Log.v("jojo", "fileUrl=" + fileUrl + " fileName=" + fileName);
		}
		return fileName;
	}

	/***********************************************************************************
	 * 
	 * Description: Search songs by title, artist, album and type
	 * 
	 * Parameter : null keys are not checked; all keys null : return null
	 * 
	 * Return : matching songs, null -> not found
	 */
	public static ArrayList<Song> songSearch(String keyTitle,
			String keyArtist, String keyAlbum, byte[] type) {
		// Needs songlist built by a refresh. Each non-null key must appear, ignoring case, inside
		// the matching 30-byte region of the song's record; trailing zero bytes are decoded too
		// but do not stop a substring match. Example: key ab matches an artist stored as Fab Four.
		Log.v("jojo", "songSearch:" + keyTitle + " " + keyArtist + " " + keyAlbum + " " + type);
		if (keyTitle == null && keyArtist == null && keyAlbum == null && type == null)
		{
			return null;
		}

		ArrayList<Song> s = new ArrayList<Song>();

		for (int i = 0; i < songlist.size(); i++) {
			Song song = songlist.get(i);
			String decodeTitle = null;
			String decodeArtist = null;
			String decodeAlbum = null;

			try {
				if (keyTitle != null) {
					decodeTitle = new String(song.id3v1, 3, 30, "utf-8");
					decodeTitle.trim();
				}
				if (keyArtist != null) {
					decodeArtist = new String(song.id3v1, 33, 30, "utf-8");
				}
				if (keyAlbum != null) {
					decodeAlbum = new String(song.id3v1, 63, 30, "utf-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (keyTitle != null && decodeTitle == null || (decodeTitle != null && decodeTitle.toUpperCase().indexOf(keyTitle.toUpperCase()) == -1)) { // 如果关键字没有在title中找到则继续
				continue;
			}
			if (keyArtist != null && decodeArtist == null || (decodeArtist != null && decodeArtist.toUpperCase().indexOf(keyArtist.toUpperCase()) == -1)) { // 如果关键字没有在artist中找到则继续
				continue;
			}
			if (keyAlbum != null && decodeAlbum == null || (decodeAlbum != null && decodeAlbum.toUpperCase().indexOf(keyAlbum.toUpperCase()) == -1)) { // 如没有在album中找到则继续
				continue;
			}
			// A song passes when its type equals any listed value from 0 to 14; other values are
			// ignored, so an empty array or one holding only out-of-range values excludes every
			// song.
			if (type != null) { // 如果需要判断类型

				boolean isfind = false;
				for (int j = 0; j < type.length; j++) {
					int t = type[j];
					if (t < 0 || t > 14) { // 选项不对
						continue;
					}

					if (song.mimetype == t) {
						isfind = true;
						break;
					}
				}
				if (!isfind) {
					continue; // 不在所指定类型中
				}
			}
			s.add(song);
			// 找到数据
		}
		Log.v("jojo", "songSearch:" + s.size());
		// An empty result is returned as null, the same value as when all keys are null.
		if (s.size() == 0) {
			s = null;
		}
		return s;
	}

	/*********************************************************
	 * 
	 * Description: 歌曲信息
	 * 
	 *********************************************************/
	public static class Song implements Serializable {
		/**
		 * Set together with offset 101 of id3v1 by the refresh methods.
		 */
		public boolean isDownloaded= false;
		public int free1Index;
		public int free2Index;
		public int m4aCoverIndex;
		/**
		 * Type code chosen from the MIME string by the refresh methods, e.g. 0 for MPEG and 10 for
		 * audio/mp4; readID3V2 works only on 0.
		 */
		public int mimetype;
		public String pinyin; // 歌曲名字拼音
		public int flag = 0; // 歌曲标志
		public String filePath = null;
		public long songId = -1; // 高4位标志其类型， 后面的位代表songid
		/**
		 * 128-byte record: header at 0 to 2, name 3 to 32, artist 33 to 62, album 63 to 92,
		 * duration in seconds 97 to 100, download flag 101.
		 */
		public byte[] id3v1 = null;
		/**
		 * Tag size from the ID3 header, written by readID3V2 and reset to 0 by decodeID3V2 on a
		 * bad frame.
		 */
		public int tagID3V2Lenth = 0;
		public String duration = null;
		public String fileName = null;
		public static final int BIT0_ID3V1_ALLOC = 0x01; // bit0 id3v1申请了内存
		public String Title;
		public String Artist;
		public String Ablum;
		@Override
		public String toString() {
			// Returns the pinyin key, which refreshDataFromFile never sets.
			return pinyin;
		}
	}

	/**
	 * Logs the pinyin readings of one character, then sorts a few mixed Latin, digit and Chinese
	 * strings with PinyinComparator and logs their order.
	 */
	private static void test() {
		String[] pinyins = PinyinHelper.toHanyuPinyinStringArray('王');
		if (pinyins == null) Log.v("jojo", "pinyins = null"); 
		else {
			Log.v("jojo", "pinyins = "+ pinyins[0]);
		}
		
		ArrayList<String> mystring = new ArrayList<String>();
		
		mystring.add("dbc");
		mystring.add("王芳");
		mystring.add("xyz");
		mystring.add("刘明远");
		mystring.add("8");
		mystring.add("陈静怡");
		Collections.sort(mystring,new PinyinComparator());
		
		for (int i = 0; i < mystring.size(); i++) {
			Log.v("jojo", i+" "+mystring.get(i));
		}
		
		
	}
}
