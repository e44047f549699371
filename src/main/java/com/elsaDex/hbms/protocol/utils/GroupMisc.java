/*
 * Models a player group: an id, mode flags, a name, a list of player id strings and a separate
 * list of Device objects. getGroupPropBuffer turns the id, flags, name and player ids into bytes
 * using LittleEndianUtils and Tools; the Device list takes no part in it. Equality depends on the
 * group id alone.
 */
package com.elsaDex.hbms.protocol.utils;

import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.utils.Tools;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class GroupMisc {
    private short mGpId = -1;                   // group id[0~255]
    private short mModeFlag;
    private short mNameSize;
    private String mName;                       // group name,group name length[0~255]
    private ArrayList<String> mPlayerIds = new ArrayList<String>();       //array of 6-byte mac addresses

    private ArrayList<Device> mAllPlayers = new ArrayList<Device>();

    /**
     * nameLength is stored as is; getGroupPropBuffer writes the UTF-8 byte length of the name as
     * the size byte.
     */
    public GroupMisc(short gpId, String name, short nameLength,
                     short modeFlags) {
        mGpId = gpId;
        mName = name;
        mNameSize = nameLength;
        mModeFlag = modeFlags;
    }

    // the player will not copy the device object, two object itself but the identify if equal
    public void addGroupPlayer(Device player) {
        // Nulls are skipped but duplicates are not, unlike addPlayerId. The Device is kept by
        // reference.
        if (player != null) mAllPlayers.add(player);
    }

    // return the player collection
    public ArrayList<Device> getAllGroupPlayers() {
        // Returns the live list, so callers that add or remove entries change this group.
        return mAllPlayers;
    }

    public short getGpId() {
        return mGpId;
    }

    public void setGpId(short gpId) {
        this.mGpId = gpId;
    }

    public short getModeFlag() {
        return mModeFlag;
    }

    public void setModeFlag(short modeFlags) {
        this.mModeFlag = modeFlags;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public short getNameSize() {
        return mNameSize;
    }

    public void setNameSize(short nameSize) {
        this.mNameSize = nameSize;
    }

    public ArrayList<String> getPlayerId() {
        return mPlayerIds;
    }

    public void addPlayerIds(ArrayList<String> gpPlayers) {
        // A null or empty list leaves the current ids untouched. A non-empty list replaces them
        // all and keeps any duplicates it contains.
        if (gpPlayers != null && !gpPlayers.isEmpty()) {
            mPlayerIds.clear();
            for (String curPlayer : gpPlayers) {
                this.mPlayerIds.add(curPlayer);
            }
        }
    }

    public void addPlayerId(String plyerId) {
        // Null, empty and already present ids are ignored, so the list stays free of duplicates as
        // long as it is filled only through this method.
        if (plyerId != null && plyerId.length() != 0
                && !mPlayerIds.contains(plyerId))
            mPlayerIds.add(plyerId);
    }

    public void deletePlayerId(String playerId) {
        this.mPlayerIds.remove(playerId);
    }

    // get the group attributes info,
    public byte[] getGroupPropBuffer() {
        byte[] ret = null;
        byte[] nameBuf = null;
        int curIndex = 0;
        int totalLen = 0;

        // With a null name the method returns null and builds nothing.
        if (this.mName != null) {
            try {
                nameBuf = this.mName.getBytes("UTF-8");
                // Layout is one byte group id, one byte mode flags, one byte name length, the
                // UTF-8 name, then 6 bytes per player id. For example, a 3-byte name with 2
                // players gives 3 + 3 + 12 = 18 bytes.
                totalLen = nameBuf.length + 3 + this.mPlayerIds.size() * 6;
                ret = new byte[totalLen];
                // ubyteToBytes keeps only the low 8 bits, so the default id -1 is written as 0xFF.
                LittleEndianUtils.ubyteToBytes(this.mGpId, ret,curIndex);
                ++curIndex;
                LittleEndianUtils.ubyteToBytes(this.mModeFlag,ret,curIndex);
                ++curIndex;
                LittleEndianUtils.ubyteToBytes(nameBuf.length, ret,curIndex);
                ++curIndex;
                Tools.BytesArrayCopy(nameBuf, 0, nameBuf.length, ret, curIndex);
                curIndex += nameBuf.length;
                for (String curID : this.mPlayerIds) {
                    byte[] curMac = Tools.dealWithMacAddress(curID);
                    Tools.BytesArrayCopy(curMac, 0, 6, ret, curIndex);
                    curIndex += 6;
                }
            } catch (UnsupportedEncodingException e1) {
            }
        }
        return ret;
    }

    @Override
    public String toString(){
        return mName;
    }

    @Override
    public boolean equals(Object obj){
        // Only mGpId is compared: two groups with id 3 are equal whatever their names, flags or
        // players.
        boolean ret = true;
        if (this == obj){
            ret = true;
        }
        else if (obj instanceof GroupMisc){
            GroupMisc gp = (GroupMisc)obj;
            if (this.mGpId == gp.getGpId()){
                ret = true;
            }
            else{
                ret = false;
            }
        }
        else{
            ret = false;
        }
        return ret;
    }
}
