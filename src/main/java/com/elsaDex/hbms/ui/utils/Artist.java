/*
 * Holds an artist name and a list of Album objects, with chainable setters and add and delete
 * helpers; equality compares artist names only.
 */
package com.elsaDex.hbms.ui.utils;

import java.util.ArrayList;

public class Artist {

	private String mArtistName;
	private int mAlbumAmount;

	private ArrayList<Album> mAlbums = new ArrayList<Album>();

	public Artist(String name) {
		mArtistName = name;
	}

	public String getArtistName() {
		return mArtistName;
	}
	
	public Artist setAlbums(ArrayList<Album> mAlbums) {
		this.mAlbums = mAlbums;
		return this;
	}

	public Artist setArtistName(String mArtistName) {
		this.mArtistName = mArtistName;
		return this;
	}

	/**
	 * Recomputed from the album list on every call, so it tracks changes made through the list
	 * returned by getAllAlbums.
	 */
	public int getAlbumAmount() {
		mAlbumAmount = mAlbums.size();
		return mAlbumAmount;
	}

	public Artist addAlbum(Album album) {
		mAlbums.add(album);
		return this;
	}

	public ArrayList<Album> getAllAlbums() {
		return mAlbums;
	}

	/**
	 * ArrayList.remove uses Album.equals, so this drops the first album whose name matches, even
	 * if it is a different object.
	 */
	public Artist deleteAlbum(Album album) {
		mAlbums.remove(album);
		return this;
	}

	@Override
	public boolean equals(Object o) {
		return (o != null ? ((Artist) o).getArtistName().equals(mArtistName)
				: false);
	}
	

}
