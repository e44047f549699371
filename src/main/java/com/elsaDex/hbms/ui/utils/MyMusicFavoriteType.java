package com.elsaDex.hbms.ui.utils;

/**
 * Tells MyMusicFavorite whether it wraps a MusicSource list or a single Song.
 */
public enum MyMusicFavoriteType {
    SongsList,
    Song
}
