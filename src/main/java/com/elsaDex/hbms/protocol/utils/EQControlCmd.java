/*
 * Carries a target device and three EQ levels (treble, mid and bass) as shorts.
 * getEQControlPropBuf builds the bytes anew on each call from the current field values through
 * HbmsProtocolUtility, so a setter called after construction changes the next buffer produced.
 * Nothing here checks the range of the levels.
 */
package com.elsaDex.hbms.protocol.utils;

import com.elsaDex.hbms.protocol.Device;

public class EQControlCmd {
    private Device  mDevice;
    private short   mTreb;
    private short   mMid;
    private short   mBass;

    public EQControlCmd(Device dev,short treb, short mid, short bass){
        mDevice = dev;
        mTreb = treb;
        mMid = mid;
        mBass = bass;
    }

    public Device getDevice(){
        return mDevice;
    }

    public void setDevice(Device dev){
        this.mDevice = dev;
    }

    public short getTreb(){
        return this.mTreb;
    }

    public void setTreb(short treb){
        this.mTreb = treb;
    }

    public short getMid(){
        return this.mMid;
    }

    public void setMid(short mid){
        this.mMid = mid;
    }

    public short getBass(){
        return this.mBass;
    }

    public void setBass(short bass){
        this.mBass = bass;
    }

    public byte[] getEQControlPropBuf(){
        byte[] ret = HbmsProtocolUtility.getPlayerEQControlProp(mTreb,mMid,mBass);
        return ret;
    }
}
