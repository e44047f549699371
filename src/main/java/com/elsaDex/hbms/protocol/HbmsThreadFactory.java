/*
 * Creates non-daemon, normal-priority threads named after the device last passed to
 * setCurrentDevice, in the form IP, colon, type name.
 */
package com.elsaDex.hbms.protocol;

import java.util.concurrent.ThreadFactory;

public class HbmsThreadFactory implements ThreadFactory {

    /**
     * Static, so it is shared by all factories and read at each newThread call; set it before a
     * thread is created.
     */
    private static Device mCurrentDevice;
    private Object lock = new Object();

    @Override
    public Thread newThread(Runnable r) {
        synchronized (lock) {
            Thread th = new Thread(r);
            if (mCurrentDevice != null) {
                th.setName(new StringBuilder().append(mCurrentDevice.getDeviceIp())
                        .append(":").append(mCurrentDevice.getDeviceType()).toString());
            }
            th.setDaemon(false);
            th.setPriority(Thread.NORM_PRIORITY);
            return th;
        }
    }

    public static void setCurrentDevice(Device dev) {
        mCurrentDevice = dev;
    }
}
