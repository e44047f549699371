package com.belvero.datas;

import android.app.Service;
import android.os.Handler;
import android.util.Log;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

public class SourceService extends Service {

    private class HeaderInfo {
        int cmd;
        int lenth;
        int handle;
        int seq;
        byte flag;
        int headerLenth;// 存储头部信息多长
    }

    public static String localWifiMac = null;
    public static SourceService gSourceService;
    byte[] mbyteCmdSendbuffer = new byte[20480];

    private ISocket mSocket1multicastUdp = null;
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    private SSocket mSocket2cmdTcpServer = null;
    private SSocket mSocket3streamTcpServer = null;
    public static Handler mHandler1multicastUdp = null; // 用来关闭自动发现
    public byte[] sendbuffer = null;

    private void handleCmdMsg(ClientInfo client, String msg) {

        if (msg == null || msg.length() <= 0)
            return;
        int datalenth, cmdlen;
        String data;
        int indexSJL_FixHeadBegin = 0; // 线程数据中的 “固定头部”开始位子
        int indexSJL_Data = 0;
        int indexFrameEnd = 0;
        // 先拼包
        if (client.strFrame != null) {
            if (client.strFrame.length() > 100) {
                Log.v("kiki", "拼包累计数据过大>100，可能有问题 无法处理了");
            }
            data = client.strFrame + msg;// 这里要可以优化 可能会在某些时候耗资源
        } else {
            data = msg;
        }
        datalenth = data.length();
        while (indexSJL_Data < datalenth) {
            if (datalenth < indexSJL_Data + 1 + 2 + 2) {
                Log.v("kiki", "张三头信息长度 datalenth " + datalenth + "< "
                        + indexSJL_Data + " +1+2+2");
                client.strFrame = null;
                client.strFrame = data.substring(indexSJL_Data, datalenth);
                return;
            }
            indexSJL_Data += 1; // 指向了message.length

            if ((((int) data.charAt(indexSJL_FixHeadBegin)) & 1) == 1) {
                cmdlen = ((int) (data.charAt(indexSJL_Data++))) // 获取报文长度
                        | (((int) (data.charAt(indexSJL_Data++))) << 8)//
                        | (((int) (data.charAt(indexSJL_Data++))) << 16)//
                        | (((int) (data.charAt(indexSJL_Data++))) << 24);
                indexFrameEnd = indexSJL_Data + cmdlen;
                if (datalenth < indexSJL_Data + cmdlen) {
                    Log.v("kiki", "张三目标需求长度 " + datalenth
                            + "< " + indexSJL_Data + "+" + cmdlen );
                    client.strFrame = null;
                    client.strFrame = data.substring(indexSJL_FixHeadBegin,
                            datalenth);
                    return;
                }
            } else {
                cmdlen = ((int) (data.charAt(indexSJL_Data++))) // 获取报文长度
                        | (((int) (data.charAt(indexSJL_Data++))) << 8);
                indexFrameEnd = indexSJL_Data + cmdlen;
                if (datalenth < indexSJL_Data + cmdlen) {
                    Log.v("kiki", "张三目标需求长度 " + datalenth
                            + "< " + indexSJL_Data + "+" + cmdlen);
                    client.strFrame = null;
                    client.strFrame = data.substring(indexSJL_FixHeadBegin,
                            datalenth);
                    return;
                }
            }
            decode2CmdProtocol(data.substring(indexSJL_FixHeadBegin,
                    indexFrameEnd), client);
            indexSJL_FixHeadBegin = indexFrameEnd;
            indexSJL_Data = indexFrameEnd;
        }
        client.strFrame = null;
    }

    public static void SendMsgToService(int msg) {
        gSourceService.mHandler2CmdTcp.sendEmptyMessage(msg);
    }

    /**
     * 便于停止广播接收的定时器启动
     */

    private void startDiscoverTimer() {

        // 必须存在
        if (mTimer == null) {
            mTimer = new Timer();
        }

        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {

                @Override
                public void run() {
                    synchronized (this) {
                        mHandler1multicastUdp
                                .sendEmptyMessage(32777);
                    }
                }
            };
        }

        if (mTimerTask != null) {
            mTimer.scheduleAtFixedRate(mTimerTask, 10000, 10000);
        }
    }

    private void cancelDiscoverTimer() {
        if (mTimer != null) {
            Log.v("kiki", "cancelDiscoverTimer");
            mTimer.cancel();
            mTimerTask.cancel();
            mTimer = null;
            mTimerTask = null;
        }
    }

    public int sendMp3File(byte[] file, int offset, int length) {
        int realwrite = 0;

        ClientInfo client = mSocket3streamTcpServer.m_ClientList.get(0);

        Assert.assertTrue(file != null);
        Assert.assertTrue(client != null);
        Assert.assertTrue(client.client_channel != null);
        Log.v("kiki", "sendMp3File handle=" + client.handle);
        ByteBuffer mybuffer = ByteBuffer.wrap(file, offset, length);
        try {
            realwrite = client.client_channel.write(mybuffer);
            if (realwrite < length) {
                Log.v("kiki", "写失败了" + realwrite + "<" + length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mybuffer.flip();

        return realwrite;
    }

    public void sendMp3FileInBackGround(byte[] file) {
        int logsize;

        int realwrite;
        int i, filesize, samplesize;
        int tryCount = 0;
        boolean isCompleted = false;

        filesize = file.length;
        samplesize = 512000;
        Log.v("kiki", "sendMp3FileToMultiClient file=" + filesize
                + ";thread=" + Thread.currentThread().getId());
        do {
            for (i = 0; i < mSocket3streamTcpServer.m_ClientList.size(); i++) {
                ClientInfo client = mSocket3streamTcpServer.m_ClientList.get(i);
                if (client.fileOffset == filesize)
                    continue;
                if (client.fileOffset + samplesize <= filesize)
                    logsize = samplesize;
                else
                    logsize = filesize - client.fileOffset;
                ByteBuffer mybuffer = ByteBuffer.wrap(file,
                        client.fileOffset, logsize);
                try {
                    realwrite = client.client_channel.write(mybuffer);
                    client.fileOffset += realwrite;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mybuffer.flip();

            }
            tryCount++;
            isCompleted = true;
            // 1，判断任务是否全部完成,

            for (i = 0; i < mSocket3streamTcpServer.m_ClientList.size(); i++) {
                ClientInfo client = mSocket3streamTcpServer.m_ClientList.get(i);
                if (client.fileOffset < filesize) {
                    isCompleted = false;
                }
            }
        } while (!isCompleted);
        // 2, 清理数据
        for (i = 0; i < mSocket3streamTcpServer.m_ClientList.size(); i++) {
            ClientInfo client = mSocket3streamTcpServer.m_ClientList.get(i);
            client.fileOffset = 0;
        }

        Log.v("kiki", "sendMp3FileToMultiClient 发送成功");
    }

    public void sendMp3FileToMultiClient(byte[] file) {
        sendbuffer = file;
        new Thread() {
            public void run() {
                boolean isFine = true;

                while (isFine) {
                    if (isInterrupted()) { // 线程是否要退出
                        isFine = false;
                        continue;
                    }

                    sendMp3FileInBackGround(sendbuffer);
                    isFine = false;

                }
            }
        }.start();
    }

    private HeaderInfo decodeHeader(byte[] msg, int offset, int msglenth) {
        int i = offset;
        int xcmdLenth;
        HeaderInfo head = new HeaderInfo();
        byte[] data = msg;
        int len = msglenth;
        byte flag = (byte) (data[i++] & 0xff);
        head.flag = flag;

        if ((flag & 1) == 1) {
            if (len < 7)
                return null;
            xcmdLenth = (data[i++] & 0xff) //
                    | ((data[i++] & 0xff) << 8) //
                    | ((data[i++] & 0xff) << 16) //
                    | ((data[i++] & 0xff) << 24);
            head.lenth = xcmdLenth;
        } else {
            if (len < 5)
                return null;
            xcmdLenth = (data[i++] & 0xff) // 获取报文长度 2字节
                    | ((data[i++] & 0xff) << 8);
            head.lenth = xcmdLenth;
        }
        xcmdLenth = (data[i++] & 0xff) //
                | ((data[i++] & 0xff) << 8);
        head.cmd = xcmdLenth;

        if ((flag & 2) == 2) {
            if (len < i + 2)
                return null;
            xcmdLenth = (data[i++] & 0xff) //
                    | ((data[i++] & 0xff) << 8);
            head.handle = xcmdLenth;
        }

        if ((flag & 4) == 4) {
            if (len < i + 2)
                return null;
            xcmdLenth = (data[i++] & 0xff) //
                    | ((data[i++] & 0xff) << 8);
            head.seq = xcmdLenth;
        }

        head.headerLenth = i;
        return head;

    }

    private HeaderInfo decodeHeader(String msg) {
        int i, xcmdLenth, len;
        HeaderInfo head = null;
        char[] data;

        if (msg.length() < 9)
            len = msg.length();
        else
            len = 9;
        data = new char[len];
        msg.getChars(0, len, data, 0);

        i = 0;
        len = msg.length();
        head = new HeaderInfo();

        byte flag = (byte) (data[i++] & 0xff);
        head.flag = flag;

        if ((flag & 1) == 1) {
            if (len < 5)
                return null;
            xcmdLenth = (data[i++]) //
                    | ((data[i++]) << 8 //
                    | ((data[i++]) << 16) //
                    | ((data[i++]) << 24));
            head.lenth = xcmdLenth;
        } else {
            if (len < 3)
                return null;
            xcmdLenth = ((data[i++])) // 获取报文长度 2字节
                    | ((data[i++]) << 8);
            head.lenth = xcmdLenth;
        }

        if (len < i + 2) {
            head = null;
        } else {
            xcmdLenth = ((data[i++])) //
                    | ((data[i++]) << 8);
            head.cmd = xcmdLenth;

            if ((flag & 2) == 2) {
                if (len < i + 2)
                    return null;

                xcmdLenth = ((data[i++])) //
                        | ((data[i++]) << 8);
                head.handle = xcmdLenth;
            }

            if ((flag & 4) == 4) {
                if (len < i + 2)
                    return null;

                xcmdLenth = ((data[i++])) //
                        | ((data[i++]) << 8);
                head.seq = xcmdLenth;
            }

            head.headerLenth = i;
        }
        return head;
    }

    public void sendDiscoverRsp() {
        char[] rspMsg = new char[255];
        int i = 0;

        rspMsg[i++] = 0;// 主帧标志
        int lengthPosition = i;
        rspMsg[i++] = 0;// 主帧长度
        rspMsg[i++] = 0;
        rspMsg[i++] = 2;// 命令 0x0102
        rspMsg[i++] = 1;

        if (localWifiMac != null && localWifiMac.length() == 6) {
            Assert.assertTrue(!(localWifiMac.length() != 6));
        } else {
            return;
        }

        localWifiMac.getChars(0, 6, rspMsg, i);
        i += 6;
        rspMsg[i++] = 2;// 机器ID

        rspMsg[lengthPosition++] = 9;// 主帧长度
        rspMsg[lengthPosition++] = 0;

        String outmsg = null;
        outmsg = new String(rspMsg, 0, i);
        if (mSocket1multicastUdp != null) {
            mSocket1multicastUdp.Send(outmsg);
        }

    }


    public void sendMediaChanged() {
        char[] rspMsg = new char[255];
        int i = 0;

        rspMsg[i++] = 0;// 主帧标志
        int lengthPosition = i;
        rspMsg[i++] = 0;// 主帧长度
        rspMsg[i++] = 0;
        rspMsg[i++] = 9;// 命令 0x0209
        rspMsg[i++] = 2;

        if (localWifiMac != null && localWifiMac.length() == 6) {
            Log.v("tmp", "sendMediaChanged--------");
            Assert.assertTrue(!(localWifiMac.length() != 6));
        } else {
            return;
        }

        localWifiMac.getChars(0, 6, rspMsg, i);
        i += 6;
        rspMsg[lengthPosition++] = 8;// 主帧长度
        rspMsg[lengthPosition++] = 0;

        String outmsg = null;
        outmsg = new String(rspMsg, 0, i);
        byte[] buff = null;
        try {
            buff = outmsg.getBytes("ISO-8859-1");
            sendToAllClient(buff);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void decode1MulticastProtocol(byte[] msg) {
        if (msg.length < 5)
            return;

        int i = 0;
        HeaderInfo head = decodeHeader(msg, 0, msg.length);

        if (head == null) {
            return;
        }
        i = head.headerLenth;

        switch (head.cmd) {
            case 0x0101:
                sendDiscoverRsp();
                sendDiscoverRsp();
                break;

            default:
                break;
        }

    }

    public void sendToAllClient(byte[] buff) {
        if (mSocket2cmdTcpServer != null && mSocket2cmdTcpServer.m_ClientList != null) {
            for (ClientInfo client : mSocket2cmdTcpServer.m_ClientList) {
                if (client.clientType == 16) {
                    mSocket2cmdTcpServer.addJob(
                            32772,
                            client.handle, buff);
                }
            }

        } else {
            Log.v("kiki", "不用通知，因m_ClientList==null");
        }
    }


    public void sendCreateSocketRsp(String authinfo, ClientInfo client) {

        int i = 0;
        int lengthPosition = 0; //保存数据长度所在的位置，方便下面的修改

        // 主帧标志
        mbyteCmdSendbuffer[i++] = 0;

        // 主帧长度
        lengthPosition = i;
        mbyteCmdSendbuffer[i++] = 0; // 下面二位是数据长度，这里先空着
        mbyteCmdSendbuffer[i++] = 0;

        // 命令 0x0104
        mbyteCmdSendbuffer[i++] = 4;
        mbyteCmdSendbuffer[i++] = 1;

        // 验证字符串
        if (authinfo != null && authinfo.length() == 12) {
        } else {
            return;
        }

        byte[] auths = null;
        try {
            auths = authinfo.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        for (int j = 0; j < auths.length; j++) {
            mbyteCmdSendbuffer[i++] = auths[j];
        }

        // 返回结果 成功
        mbyteCmdSendbuffer[i++] = 0;

        // 文件描述符
        mbyteCmdSendbuffer[i++] = (byte) (client.handle & 0xff);
        mbyteCmdSendbuffer[i++] = (byte) (client.handle >> 8);

        mbyteCmdSendbuffer[lengthPosition++] = (byte) ((i - 3) & 0xff);
        mbyteCmdSendbuffer[lengthPosition++] = (byte) ((i - 3) >> 8);

        //删除无用数据
        byte[] bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, i);

        mSocket2cmdTcpServer.insertJob(
                32772, client.handle,
                bytebuffer, true);
    }

    public void sendSocketKeepAliveRsp(ClientInfo client) {
        int i = 0;
        int lengthPosition = 0;

        // 主帧标志
        mbyteCmdSendbuffer[i++] = 2;

        // 主帧长度
        lengthPosition = i;
        mbyteCmdSendbuffer[i++] = 0; // 下面二位是数据长度，这里先空着
        mbyteCmdSendbuffer[i++] = 0;

        // 命令 0x0106

        mbyteCmdSendbuffer[i++] = 6;
        mbyteCmdSendbuffer[i++] = 1;

        // 文件描述符
        mbyteCmdSendbuffer[i++] = (byte) (client.handle & 0xff);
        mbyteCmdSendbuffer[i++] = (byte) (client.handle >> 8);

        mbyteCmdSendbuffer[lengthPosition++] = (byte) ((i - 3) & 0xff);
        mbyteCmdSendbuffer[lengthPosition++] = (byte) ((i - 3) >> 8);

        // 删除无效数据
        byte[] bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, i);
        mSocket2cmdTcpServer.insertJob(
                32772, client.handle,
                bytebuffer, false);
    }

}
