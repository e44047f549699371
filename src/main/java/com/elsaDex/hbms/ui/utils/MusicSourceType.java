package com.elsaDex.hbms.ui.utils;

/**
 * Kinds of music source; toString returns the constant's declared name.
 */
public enum MusicSourceType {
    Favorite,
    MyPlayList,
    FromPCList,
    MyDownload,
    FromMobileList,
    FromPlayerList,
    FromSpeakerList,
    FromPeripherial;

    @Override
    public String toString() {
        return name();
    }
}
