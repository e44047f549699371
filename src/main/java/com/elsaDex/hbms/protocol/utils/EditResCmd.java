/*
 * Plain holder for an edit-resource command. It keeps the device, a callback status, an operation
 * code, a version index and an edited object id, all set by the constructor and changeable through
 * setters with no checks.
 */
package com.elsaDex.hbms.protocol.utils;

import com.elsaDex.hbms.protocol.Device;

public class EditResCmd {
    // Generate cmd or intent to edit remote resourcs, just a simple object with some info

    private Device dev = null;
    private int status = 0; // call back status
    private int opCode = 0; //operate object type
    private int versionIndex = 0;// version index
    private int editedObjId = 0;// edited obj index

    /**
     * The opType argument is stored in opCode and read back by getOpCode.
     */
    public EditResCmd(Device dev, int status, int opType, int versionIndex,
                      int editedObjId) {
        super();
        this.dev = dev;
        this.status = status;
        this.opCode = opType;
        this.versionIndex = versionIndex;
        this.editedObjId = editedObjId;
    }

    public int getStatus() {
        return status;
    }

    /**
     * getLoaderDev and setloaderDev both work on the dev field passed to the constructor.
     */
    public Device getLoaderDev() {
        return dev;
    }

    public void setloaderDev(Device dev) {
        this.dev = dev;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getOpCode() {
        return opCode;
    }

    public void setOpCode(int opCode) {
        this.opCode = opCode;
    }

    public int getVersionIndex() {
        return versionIndex;
    }

    public void setVersionIndex(int versionIndex) {
        this.versionIndex = versionIndex;
    }

    public int getEditedObjId() {
        return editedObjId;
    }

    public void setEditedObjId(int editedObjId) {
        this.editedObjId = editedObjId;
    }
}
