/*
 * Describes one source of songs: a device ID, a display name, a search path and a MusicSourceType,
 * plus the songs gathered through addSong. Identity rests on the device ID alone: equals compares
 * it ignoring case, and hashCode multiplies its hash by 13.
 */
package com.elsaDex.hbms.ui.utils;

import java.util.ArrayList;

public class MusicSource {

    private String mListName = "";
    private MusicSourceType mMusicListType;
    private String mListSearchPath;
    private String mDeviceID;

    /**
     * Only addSong and getSongsCount touch this list; no method hands out the songs themselves.
     */
    private ArrayList<Song> mSongs = new ArrayList<Song>();

    public MusicSource(String id,String listName,String searcpath,MusicSourceType listType){
        mDeviceID = id;
        mListName = listName;
        mListSearchPath = searcpath;
        mMusicListType = listType;
    }

    public String getMusictListName() {
        return mListName;
    }

    public void setMusicListName(String mListName) {
        this.mListName = mListName;
    }

    public MusicSourceType getMusicListType() {
        return mMusicListType;
    }

    public void setMusicListType(MusicSourceType mMusicListType) {
        this.mMusicListType = mMusicListType;
    }

    public String getMusicListSearchPath() {
        return mListSearchPath;
    }

    public void setMusicListSearchPath(String mListSearchPath) {
        this.mListSearchPath = mListSearchPath;
    }

    public int getSongsCount(){
        return mSongs.size();
    }

    public void addSong(Song song){
        mSongs.add(song);
    }

    public String getDeviceID() {
        return mDeviceID;
    }

    public void setDeviceID(String mDeviceID) {
        this.mDeviceID = mDeviceID;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj != null && (obj instanceof MusicSource)){
            MusicSource src = (MusicSource)obj;
            // Name, search path and type take no part, so two sources with the same device ID are
            // equal even when they carry different MusicSourceType values.
            return src.getDeviceID().equalsIgnoreCase(mDeviceID);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return mDeviceID.hashCode() * 13;
    }
}
