/*
 * Holds one client connection's channel, address, request fields and stream thread, and gives each
 * new instance a handle from a counter shared by all instances.
 */
package com.belvero.datas;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * 客户信息管理类,主要任务线程实例
 */
public class ClientInfo {
    /**
     * Shared by every instance and advanced in the constructor.
     */
    static int handleIndex = 0;

    int           clientType   = 1;
    int           fileOffset;                     // 当前发送偏移
    int           seq;                            // 业务 = seq
    public  int   mSongid;                        // 业务 = songid
    SocketChannel client_channel = null;
    int           handle;                         // 客户socket handle
    String        remoteIp       = null;          // 客户sokcet remoteIp
    int           remotePort     = 0;             // 客户sokcet remotePort
    public String strFrame       = null;               // 完整帧
    public  CStreamThread mCStreamThread = null;
    Selector      selector;
    //----------
    public ClientInfo() {
        // Handles run from 1 to 65535. When the counter reaches 0xFFFF it resets to 0, so the next
        // handle is 1 again and earlier handles repeat.
        handle = ++handleIndex;
        if (handleIndex >= 0xFFFF) handleIndex = 0;
        strFrame =null;
    }
}
