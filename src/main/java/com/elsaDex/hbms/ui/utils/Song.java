/*
 * Describes one track: IDs, names, file path data and flags such as favorite, private, offline and
 * queue membership. Identity is the pair of source ID and numeric song ID. equals matches another
 * Song or a SongQueueItem on that pair, comparing the source ID without case, and hashCode folds
 * the source ID's case so equal songs hash alike. compareTo is built on hashCode, and Serializable
 * lets instances travel through Java serialization.
 */
package com.elsaDex.hbms.ui.utils;

import com.elsaDex.hbms.protocol.utils.SongQueueItem;

import java.io.Serializable;
import java.util.Locale;

public class Song implements Serializable, Comparable<Song> {

    /**
     * Kept fixed because Java serialization refuses data written under a different
     * serialVersionUID.
     */
    private static final long serialVersionUID = -7370548021983204950L;
    private String ipString = "";
    /**
     * Text fields start as the empty string, so getters return a non-null value unless a
     * constructor or setter passes null.
     */
    private String mSongName = "";
    private String mArtistName = "";
    private boolean isFavorite;
    private String mAlbumName = "";
    private String mDeviceId = "";
    private boolean isThumbnailsReq = false;
    private long mSongID;
    private String songParentFileName;
    private int pathDepth;
    private String path;
    private int songFormat;
    private boolean isSongInvalide = false;
    private String mSongNamepinyin;
    private boolean isSongPrivate = false;
    private boolean isDownload;
    private boolean isSongOffline = false;
    private boolean isInCurrentPlayerQueue = false;
    private long mSongTime = 0;
    /**
     * Stays -1 until setMyPlayListSongSeq assigns a value.
     */
    private int mSongSeq = -1;

    /**
     * Sets just the two fields that equals and hashCode use; the names keep their empty defaults.
     */
    public Song(long songId, String srcID) {
        mSongID = songId;
        mDeviceId = srcID;
    }

    /**
     * The thumbnail argument is not stored, and the source ID keeps its default value.
     */
    public Song(long songId, String name, String aristName, String albumName,
                byte[] thumbnail) {
        mSongID = songId;
        mSongName = name;
        mArtistName = aristName;
        mAlbumName = albumName;
    }

    public Song(long songId, String name, String aristName, String albumName) {
        mSongID = songId;
        mSongName = name;
        mArtistName = aristName;
        mAlbumName = albumName;
    }

    /**
     * The song ID stays 0 here, so two songs built this way from the same source compare equal
     * whatever their names.
     */
    public Song(String devID, String songName, String artistName,
                String albumName) {
        mDeviceId = devID;
        mSongName = songName;
        mArtistName = artistName;
        mAlbumName = albumName;
    }

    /**
     * Both identity fields keep their default values, so any two songs built with this constructor
     * compare equal to each other.
     */
    public Song(String songName, String artistName,
                String albumName) {
        mSongName = songName;
        mArtistName = artistName;
        mAlbumName = albumName;
    }

    public Song(String devID, long songID, String songName, String artistName,
                String albumName) {
        mSongID = songID;
        mDeviceId = devID;
        mSongName = songName;
        mArtistName = artistName;
        mAlbumName = albumName;
    }

    public void setSongFileParentName(String parentName) {
        songParentFileName = parentName;
    }

    public String getSongFileParentName() {
        return songParentFileName;
    }

    public void setPathDepth(int pathDepth) {
        this.pathDepth = pathDepth;
    }

    public int getPathDepth() {
        return pathDepth;
    }

    public void setSongFilePath(String path) {
        this.path = path;
    }

    public String getSongFilePath() {
        return path;
    }

    public void setSongFormat(int format) {
        songFormat = format;
    }

    public int getSongFormat() {
        return songFormat;
    }

    public boolean isSongInvalide() {
        return isSongInvalide;
    }

    public void setIsSongInvalide(boolean is) {
        isSongInvalide = is;
    }

    public void setSongNamePinyin(String songNamePinYin) {
        mSongNamepinyin = songNamePinYin;
    }

    public String getSongNamePinyin() {
        return mSongNamepinyin;
    }

    public boolean isSongPrivate() {
        return isSongPrivate;
    }

    public void setSongPrivate(boolean isPrivate) {
        isSongPrivate = isPrivate;
    }

    public void SetIsDownload(boolean download) {
        isDownload = download;
    }

    public boolean IsDownload() {
        return isDownload;
    }

    public boolean isSongOffline() {
        return isSongOffline;
    }

    public void setSongOffline(boolean isOfline) {
        isSongOffline = isOfline;
    }

    public void setInCurrentPlayerQueue(boolean isIn) {
        isInCurrentPlayerQueue = isIn;
    }

    public boolean IsInCurrentPlayerQueue() {
        return isInCurrentPlayerQueue;
    }

    public void setSongDuritionTime(long songTime) {
        mSongTime = songTime;
    }

    public long getSongDuritionTime() {
        return mSongTime;
    }

    public void setMyPlayListSongSeq(int songSeq) {
        mSongSeq = songSeq;
    }

    public int getMyPlayListSongSeq() {
        return mSongSeq;
    }

    /**
     * The source ID feeds equals and hashCode, so changing it on a song already held in a HashSet
     * or HashMap leaves it filed under its old hash.
     */
    public void setSongSourceID(String ID) {
        mDeviceId = ID;
    }

    public String getSongSourceID() {
        return mDeviceId;
    }

    public long getSongID() {
        return mSongID;
    }

    /**
     * Like the source ID, the song ID feeds hashCode, so change it only on songs not yet stored in
     * hashed collections.
     */
    public void setSongID(long mSongID) {
        this.mSongID = mSongID;
    }


    public String getIpString() {
        return ipString;
    }

    public void setIpString(String ip) {
        this.ipString = ip;
    }

    public String getSongName() {
        return mSongName;
    }

    public Song setSongName(String mSongsName) {
        this.mSongName = mSongsName;
        return this;
    }

    public String getArtistName() {
        return mArtistName;
    }

    public Song setArtistName(String mArtistName) {
        this.mArtistName = mArtistName;
        return this;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public Song setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
        return this;
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    public Song setAlbumName(String mAlbumName) {
        this.mAlbumName = mAlbumName;
        return this;
    }

    public boolean isSongThumbnailRequested() {
        return isThumbnailsReq;
    }

    public void setSongThumbnaiRequest(boolean req) {
        isThumbnailsReq = req;
    }

    @Override
    public String toString() {

        // Each string ends with a colon and a newline, so concatenated songs print one per line.
        return "id = " + mSongID + ", name =" + mSongName + ",artist = " + mArtistName + ",album=" + mAlbumName
                + ",source id =" + mDeviceId + ":\n";
    }

    @Override
    public boolean equals(Object o) {

        if (o != null) {
            if (o instanceof Song) {
                Song s = (Song) o;

                String sSrcId = s.getSongSourceID();
                long songId = s.getSongID();

                // A null source ID on the other song falls through to false rather than throwing.
                if (sSrcId != null) {
                    return sSrcId.equalsIgnoreCase(this.mDeviceId) && (songId == this.mSongID);
                }
            }

            // Lets a Song match a queue item by DMS ID and song ID, so ArrayList.contains or
            // indexOf with a Song finds the matching SongQueueItem in a list.
            if (o instanceof SongQueueItem) {

                SongQueueItem s = (SongQueueItem) o;

                String sSrcId = s.getDmsID();
                long songId = s.getSongId();

                if (sSrcId != null) {
                    return sSrcId.equalsIgnoreCase(this.mDeviceId) && (songId == this.mSongID);
                }
            }
        }

        return false;
    }

    /**
     * Case-folded source ID hash times 7 plus the song ID's Long hash times 11. For song ID 5, the ID part is
     * 5 × 11 = 55.
     */
    @Override
    public int hashCode() {
        // Upper-casing then lower-casing keeps the hash in step with equalsIgnoreCase, so source
        // IDs differing only in case hash alike. Locale.ROOT keeps that folding independent of the
        // device language.
        return mDeviceId.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode() * 7
                + (new Long(mSongID)).hashCode() * 11;
    }

    /**
     * Orders songs by their hash codes, not by name or ID.
     */
    @Override
    public int compareTo(Song another) {
        // Integer.compare avoids the overflow that subtracting two hashes could cause; songs equal
        // under equals compare as 0, but unequal songs with the same hash also compare as 0.
        return Integer.compare(this.hashCode(), another.hashCode());
    }
}
