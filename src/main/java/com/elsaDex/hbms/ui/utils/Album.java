/*
 * Groups Song objects under an album name and an optional artist name, with setters that return
 * the album so calls can be chained. Equality and hashCode both rest on the album name alone, so
 * two albums with the same name match in sets and maps whatever their songs.
 */
package com.elsaDex.hbms.ui.utils;

import java.util.ArrayList;

public class Album {

	private String mAlbumName = "";
	private String mArtistName;
	private int mSongsNumber;

	private ArrayList<Song> mSongs = new ArrayList<Song>();

	public Album(String name) {
		mAlbumName = name;
	}

	public String getArtistName() {
		return mArtistName;
	}

	public Album setArtistName(String mArtistName) {
		this.mArtistName = mArtistName;
		return this;
	}

	public String getAlbumName() {
		return mAlbumName;
	}

	public Album setAlbumName(String mAlbumName) {
		this.mAlbumName = mAlbumName;
		return this;
	}

	public ArrayList<Song> getSongs() {
		return mSongs;
	}

	public Album setSongs(ArrayList<Song> mSongs) {
		this.mSongs = mSongs;
		return this;
	}

	public Album addSong(Song song) {
		mSongs.add(song);
		return this;
	}

	public Album deleteSong(Song song) {
		mSongs.remove(song);
		return this;
	}

	/**
	 * The count is re-read from the list on every call, so it also reflects songs added or removed
	 * through the list returned by getSongs.
	 */
	public int getSongsAmount() {
		mSongsNumber = mSongs.size();
		return mSongsNumber;
	}

	@Override
	public boolean equals(Object o) {
		return (o != null ? ((Album) o).getAlbumName().equals(mAlbumName)
				: false);
	}

	@Override
	public int hashCode() {
		return mAlbumName.hashCode();
	}

}
