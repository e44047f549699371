/*
 * Collects what is needed to build an event notice command for a device, and getEventNoticePropCmd
 * picks one of two HbmsProtocolUtility builders according to defaultMode. The constructor sets
 * only the device, event type, message and mode. The local source and song ids start as null and
 * 0, so they must be set through their setters before building in non-default mode.
 */
package com.elsaDex.hbms.protocol.utils;

import com.elsaDex.hbms.protocol.Device;

// Holds the data used to build the event notice prop command for a target device
public class EventNoticeCmd {
    private Device cmdTargetDevice = null;
    private int eventType = 1;  // event type
    private byte mMsgBuffer[] = null; // the msg sent with the event prop command
    private boolean defaultMode = false; //true: build the default event prop command
    private int alarmingID = -1;
    private String localSrcID = null;//local src id
    private long localSongID;//local song id

    public EventNoticeCmd(Device device, int eventType,  byte[] msgBuffer,boolean defaultMode){
        this.cmdTargetDevice = device;
        this.eventType = eventType;
        this.mMsgBuffer = msgBuffer;
        this.defaultMode = defaultMode;
    }

    public Device getCmdTargetDevice(){
        return this.cmdTargetDevice;
    }

    public void setCmdTargetDevice(Device device){
        cmdTargetDevice = device;
    }

    public int getEventType(){
        return this.eventType;
    }

    public void setEventType(int eventType){
        this.eventType = eventType;
    }

    public byte[] getMsgBuffer(){
        // Returns the stored array itself, so changes made to it show up in the next built
        // command.
        return this.mMsgBuffer;
    }

    public void setMsgBuffer(byte[] msg){
        this.mMsgBuffer = msg;
    }

    public boolean isDefaultMode(){
        return this.defaultMode;
    }

    public void setDefaultMode(boolean mode){
        this.defaultMode = mode;
    }

    public int getAlarmingID() {
        return alarmingID;
    }

    public void setAlarmingID(int alarmingID) {
        this.alarmingID = alarmingID;
    }

    public String getLocalSrcID(){
        return this.localSrcID;
    }

    public void setLocalSrcID(String id){
        this.localSrcID = id;
    }

    public long getLocalSongID(){
        return this.localSongID;
    }

    public void setLocalSongID(long id){
        this.localSongID = id;
    }


    // get the binary command
    public byte[] getEventNoticePropCmd(){
        byte[] cmdBin = null;
        // Default mode passes a fixed 0 as the second argument and ignores localSrcID and
        // localSongID. The other branch passes them as they stand, which is null and 0 if they
        // were never set.
        if (defaultMode){
            cmdBin= HbmsProtocolUtility.getDefaultEventPropCmd(eventType, 0,
                    mMsgBuffer);
        }
        else {
            cmdBin= HbmsProtocolUtility.getEventPropCmd(eventType, localSrcID,localSongID,mMsgBuffer);
        }

        return cmdBin;
    }
}
