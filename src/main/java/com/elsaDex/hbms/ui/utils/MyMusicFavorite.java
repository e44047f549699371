/*
 * Holds either a MusicSource or a Song, chosen by its MyMusicFavoriteType. The constructor casts
 * the given object to the class that the type names. equals and hashCode then look only at that
 * member, so a favorite is identified by the list or song it points to.
 */
package com.elsaDex.hbms.ui.utils;

public class MyMusicFavorite {

    private Song mSong;
    private MusicSource mMusicList;
    private MyMusicFavoriteType type;

    /**
     * The object must match the type: a SongsList favorite needs a MusicSource and a Song favorite
     * needs a Song, or the cast throws ClassCastException.
     */
    public MyMusicFavorite(MyMusicFavoriteType type, Object con){
        this.type = type;
        switch(type){
            case SongsList:
                mMusicList = (MusicSource)con;
                break;
            case Song:
                mSong = (Song)con;
                break;
        }
    }

    public Song getSong() {
        return mSong;
    }

    public void setSong(Song mSong) {
        this.mSong = mSong;
    }

    public MusicSource getMusicList() {
        return mMusicList;
    }

    public void setMusicList(MusicSource mMusicList) {
        this.mMusicList = mMusicList;
    }

    public MyMusicFavoriteType getType() {
        return type;
    }

    public void setType(MyMusicFavoriteType type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if(o != null && (o instanceof MyMusicFavorite)){
            MyMusicFavorite fav = (MyMusicFavorite)o;
            // The branch follows this object's type and compares the other favorite's member of
            // the same kind; the other favorite's own type is not checked.
            switch(type){
                case SongsList: return mMusicList.equals(fav.getMusicList());
                case Song: return mSong.equals(fav.getSong());
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hashcode = 0;

        switch(type){
            case SongsList:
                hashcode = mMusicList.hashCode() * 7;
                break;
            case Song:
                hashcode = mSong.hashCode() * 7;
                break;
            default:
                hashcode = mSong.hashCode() * 7;
        }

        hashcode += type.hashCode() * 11;

        return hashcode;
    }
}
