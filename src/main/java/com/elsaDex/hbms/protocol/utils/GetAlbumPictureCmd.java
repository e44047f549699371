/*
 * Pairs a target device with an array of song ids. The array is kept by reference, so later
 * changes by the caller show through getSongIDs.
 */
package com.elsaDex.hbms.protocol.utils;

import com.elsaDex.hbms.protocol.Device;

public class GetAlbumPictureCmd {
    private Device  mDevice;
    private long[]   mSongIDs;

    public GetAlbumPictureCmd(Device dev,long[] songIDs){
        mDevice = dev;
        mSongIDs = songIDs;
    }

    public Device getDevice(){
        return mDevice;
    }

    public void setDevice(Device dev){
        this.mDevice = dev;
    }

    public long[] getSongIDs(){
        return this.mSongIDs;
    }

    public void setSongIDs(long[] songIDs){
        this.mSongIDs = songIDs;
    }

}
