/*
 * Pairs a GroupMisc with a Device as one command object. Both references are stored as given, with
 * no null checks, and can be replaced through the setters.
 */
package com.elsaDex.hbms.protocol.utils;

import com.elsaDex.hbms.protocol.Device;

public class GroupCreateCmd {
    // holds a group and the device it belongs to
    private GroupMisc mGpMisc;
    private Device mDevice;

    public GroupCreateCmd(GroupMisc gp, Device dev){
        mGpMisc = gp;
        mDevice = dev;
    }

    public GroupMisc getGpMisc(){
        return mGpMisc;
    }

    public void setGpMisc(GroupMisc gp){
        this.mGpMisc = gp;
    }

    public Device getDevice(){
        return mDevice;
    }

    public void setDevice(Device dev){
        this.mDevice = dev;
    }

}
