package com.belvero.datas;

import android.app.Service;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

public class SourceService extends Service {

    public static Handler mHandler1multicastUdp;
    private SSocket mSocket2cmdTcpServer = null;
    private SSocket mSocket3streamTcpServer = null;
    private Looper mServiceLooper;
    private Handler mHandler2CmdTcp;
    /**
     * The port numbers are mutable statics. Case 33028 compares its arg1 against their current
     * values.
     */
    public static int cmdTcpServer_port = 5002;
    public static int streamTcpServer_port = 5003;
    public static int mp3SendCount = 0;
    private String model = null;
    private ArrayList<FileDownloadJob> fileDownloadJobs = new ArrayList<FileDownloadJob>();

    private class Handler2 extends Handler {
        public Handler2(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {

            try {
                // These three codes are left out of this log line. Every other code is logged with
                // its hex value and thread id.
                if (msg.what != 36867 && msg.what != 261
                        && msg.what != 33026) {
                    Log.v("srcsvc", "命令通道 what=0x" + Integer.toHexString(msg.what) + ":"
                            + Util.getMsgString(msg.what) + " thread:"
                            + Thread.currentThread().getId());
                }

                ClientInfo client;
                ClientInfo streamclient;
                CStreamThread streamThread;
                Selector selector;
                SocketChannel channel;
                SelectionKey key;
                int errorCode;
                String playerip;
                switch (msg.what) {
                    case 32780: {

                        if (mSocket2cmdTcpServer == null
                                || mSocket3streamTcpServer == null) {
                            Log.v("srcsvc", "音源服务已经停止 " + (mSocket2cmdTcpServer != null) + " "
                                    + (mSocket3streamTcpServer != null));
                            // Returning here also skips super.handleMessage at the end of the
                            // method.
                            return;
                        }
                        client = (ClientInfo) msg.obj;
                        String ip = client.remoteIp;
                        final PlayTask task = (PlayTask) mPlayTaskMap.get(ip);

                        if (task != null) {

                            // a pending task for the recording is not resent
                            if (task.mSongid == -252) {
                                Log.v("srcsvc", "------------->stream2 数据流通道先建立，之前是录音, 不做断连重发操作.");
                                break;
                            }
                            Log.v("srcsvc", "Stream任务 " + task.mIp + " " + task.mSongid
                                    + " " + task.mRate);

                            // Sending to this IP is stopped before the task is rebound, so the old
                            // and new channels never send at the same time.
                            mSocket3streamTcpServer.stopSendAll(ip);

                            CStreamThread thread = task.mThread;

                            // The stream client for the task's IP is dereferenced without a null
                            // check, so it must already be registered.
                            streamclient = mSocket3streamTcpServer
                                    .get_ClientInfo(task.mIp);
                            // A task with a thread means a transfer was cut off mid-stream and
                            // resumes on the new channel. Without a thread, the song request
                            // arrived before the stream channel did.
                            if (thread != null) {
                                Log.v("srcsvc", "------------->stream3=" + streamclient.handle
                                        + " 有task，有thread，stream中断，继续发送，替换掉通道."
                                        + task.mRate + "%");
                                doPlayTask(streamclient, task.mSongid, task);
                                // Set after doPlayTask, because the new channel's thread only
                                // exists once doPlayTask has run.
                                streamclient.mCStreamThread.needWait = true;
                                task.mThread = streamclient.mCStreamThread;// 更新thread
                            } else {
                                Log.v("srcsvc", "------------->stream2="
                                        + streamclient.handle
                                        + " 有task，无thread，新建thread开始发送.(getsong比stream先到)");
                                doPlayTask(streamclient, task.mSongid, task);
                                task.mThread = streamclient.mCStreamThread;// 更新thread
                            }

                            // This flag marks the stream as resumed after a reconnect. While it is
                            // set, the 36865 branch below sends no stream-operation reply for this
                            // channel.
                            streamclient.mCStreamThread.isStreamInterruptedReSend = true;// 更新状态

                        } else {
                            Log.v("srcsvc", "------------->stream1 数据流通道先建立，正常，没有任务.");
                        }

                    }
                        break;
                    case 33026: {
                        if (mSocket2cmdTcpServer == null) {
                            Log.v("srcsvc", "音源服务已经停止 mSocket2cmdTcpServer");
                            return;
                        }
                        // arg1 is the command client's handle, and obj carries the command text.
                        client = mSocket2cmdTcpServer.get_ClientInfo(msg.arg1);
                        if (client == null) {
                            Log.v("srcsvc", "出错了 找不到client handle=" + msg.arg1);
                            return;
                        }
                        String cmd4sock = (String) msg.obj;
                        handleCmdMsg(client, cmd4sock);
                    }
                        break;
                    case 36867: {
                        // switch the stream channel's interest back to writing
                        streamThread = (CStreamThread) msg.obj;
                        selector = streamThread.selector;
                        channel = streamThread.client_channel;
                        key = channel.keyFor(selector);
                        if (key != null) {
                            key.interestOps();
                            key.interestOps(SelectionKey.OP_WRITE);
                            selector.wakeup();
                        }
                    }
                        break;
                    case 36864:
                    case 36865:
                    case 36866:
                    case 36869: {
                        errorCode = msg.arg1;
                        // 1 means a file transfer, otherwise a stream
                        int rate = msg.arg2;
                        streamThread = (CStreamThread) msg.obj;
                        playerip = streamThread.remoteIp;

                        if (streamThread == null || playerip == null) {
                            Log.v("srcsvc", "取消传输 找不到媒体流线程 和 remoteIp");
                            break;
                        }
                        // The finished task is dropped before the service-stopped check. A normal
                        // end therefore clears the task even when the servers are gone and no
                        // reply is sent.
                        if (msg.what == 36864) {
                            Log.v("srcsvc", "..............play end:正常结束，清除task");
                            mPlayTaskMap.remove(playerip);
                        }

                        if (mSocket2cmdTcpServer == null
                                || mSocket3streamTcpServer == null) {
                            Log.v("srcsvc", "音源服务已经停止 " + (mSocket2cmdTcpServer != null) + " "
                                    + (mSocket3streamTcpServer != null));
                            return;
                        }
                        streamclient = mSocket3streamTcpServer
                                .get_ClientInfo(playerip);
                        if (streamclient == null) {
                            Log.v("srcsvc", "取消传输 找不到媒体流通道 playerip=" + playerip);
                            break;
                        }

                        client = mSocket2cmdTcpServer.get_ClientInfo(playerip);
                        if (client == null) {
                            Log.v("srcsvc", "取消传输 找不到命令通道 playerip=" + playerip);
                            break;
                        }

                        AudioSourceData.Song currentSong = streamThread.mSong;

                        // Without a song on the thread, no status reply is sent at all.
                        if (streamThread != null && currentSong != null) {
                            if (msg.what == 36865) {
                                if (!streamclient.mCStreamThread.isStreamInterruptedReSend) {
                                    if (rate == 1) {
                                        sendFileStatusRsp(client,
                                                currentSong.songId, 0,
                                                (currentSong != null ? currentSong.mimetype : 0),
                                                streamThread.mFilesize,
                                                streamThread.mStreamDataOffset);

                                    } else {
                                        // The reported length leaves out the ID3v2 tag and a fixed
                                        // 128 bytes. For example, mFilesize 5000000 with a
                                        // 4096-byte tag gives 4995776.
                                        sendStreamOperationRsp(client,
                                                currentSong.songId, 0, (currentSong != null ? currentSong.mimetype : 0),
                                                streamThread.mFilesize
                                                        - streamThread.mTagID3V2Lenth
                                                        - 128);
                                    }
                                }
                            }

                            else if (msg.what == 36869) {
                                if (rate == 1) {
                                    sendFileStatusRsp(
                                            client,
                                            currentSong.songId,
                                            0,
                                            (currentSong != null ? currentSong.mimetype : 0),
                                            streamThread.mFilesize, streamThread.mStreamDataOffset);
                                } else {
                                    sendStreamStatusRsp(client,
                                            currentSong.songId, 0,
                                            streamThread.fullStreamSize,
                                            (streamThread.mStreamDataOffset - streamThread.mTagID3V2Lenth));
                                }
                            }

                            // 传输完毕
                            else if (msg.what == 36864) {
                                if (rate == 1) {
                                    sendFileStatusRsp(
                                            client,
                                            currentSong.songId,
                                            1,
                                            (currentSong != null ? currentSong.mimetype : 0),
                                            streamThread.mFilesize, streamThread.mStreamDataOffset);
                                } else {
                                    sendStreamStatusRsp(client,
                                            currentSong.songId, 1,
                                            streamThread.mSstreamDataLenth,
                                            streamThread.mSstreamDataLenth);
                                }
                            }

                        }
                    }
                        break;
                    case 33028: {
                        int tag = msg.arg1;
                        // arg1 carries the port of the server to rebuild, matched against the two
                        // static port fields.
                        if (tag == cmdTcpServer_port) {
                            // Rebuilding the command server creates a fresh Handler2 on the same
                            // service looper. The stream server is handed whichever Handler2 is
                            // current, so both servers post to one handler.
                            mHandler2CmdTcp = new Handler2(mServiceLooper);
                            mSocket2cmdTcpServer = new SSocket(
                                    cmdTcpServer_port, mHandler2CmdTcp);
                            mSocket2cmdTcpServer.createSendThread();
                        } else if (tag == streamTcpServer_port) {
                            mSocket3streamTcpServer = new SSocket(
                                    streamTcpServer_port, mHandler2CmdTcp);
                        }

                        Log.v("srcsvc", tag + "重建");

                        // The ports are declared only when both servers exist and are bound. A
                        // rebuild of just one server waits for the other.
                        if ((mSocket2cmdTcpServer != null)
                                && mSocket2cmdTcpServer.isBindOk
                                && (mSocket3streamTcpServer != null)
                                && mSocket3streamTcpServer.isBindOk) {

                            helpDeclarePort(cmdTcpServer_port,
                                    streamTcpServer_port);
                        }
                    }
                        break;
                    case 36868:
                        errorCode = msg.arg1;
                        Log.v("srcsvc", "error=" + errorCode);
                        ClientInfo roundInfo = (ClientInfo) msg.obj;
                        if (roundInfo != null
                                && roundInfo.client_channel != null) {
                            // Any nonzero error is reported as 1. The song id -252 is the same
                            // value that marks a recording task in case 32780.
                            sendRTVoiceRsp(roundInfo, errorCode == 0 ? 0 : 1,
                                    -252);
                        }
                        // -2 also stops the recording through a new IAudioRecord.
                        if (errorCode == -2) {
                            IAudioRecord atoRecord = new IAudioRecord();
                            atoRecord.stopRecord();
                        }
                        Log.v("srcsvc", "MSG_MMI_RTvoice_Record_Ind:error=" + errorCode
                                + " mp3SendCount=" + mp3SendCount);
                        if (errorCode == -1) {
                            if (mp3SendCount == 0) {
                                model.equals("Nexus S");
                            }
                        }
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);

            } catch (Exception e) {
                e.printStackTrace();
                Log.v("srcsvc", "##########出大错了 音源服务 Handler2 异常  e=" + e.toString());
                saveExceptionInfoToFile(e);
            }

        }

    }

    private class Handler3 extends Handler {
        public Handler3(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {

            switch (msg.what) {
                case 33024: {
                    final ISocket sock = (ISocket) msg.obj;
                    if (sock.isTcpCmdChannel()) {// 命令通道创建receviedThread 开始处理命令

                        // The receive thread starts before any job is resumed, so replies to a
                        // command sent below can be read.
                        sock.createReceivedTcpThread();
                        SvrDevice device = getSvrDeviceByCmdSock(sock);
                        if (device == null) {
                            break;
                        }

                        FileDownloadJob job = getCurrentFileDownloadJob(device);
                        if (job != null) {
                            ISocket dataSock = job.dataSocket;
                            // A valid data socket with no command sent means the data channel
                            // connected first, so only the command is missing. Every other case
                            // goes back through dispatch.
                            if (dataSock != null && dataSock.isSocketValid()
                                    && job.isDownloadCmdSend == false) {
                                sendFileDownCmd(job);
                            } else {
                                dispatchFileDownloadJob(job);
                            }
                        } else {
                            ArrayList<FileDownloadJob> jobs = getAllFileDownloadJobsBySvrDevice(device);
                            // With no current job, only the first queued job for the device is
                            // dispatched.
                            if (jobs != null && jobs.isEmpty() == false) {
                                job = jobs.get(0);
                                dispatchFileDownloadJob(job);
                            }
                        }

                    }
                    if (sock.isTcpDataChannel()) {// 数据通道唤醒数据传输线程

                        // This wakes any thread waiting on this socket's monitor now that the data
                        // channel is connected.
                        synchronized (sock) {
                            sock.notifyAll();
                        }

                        FileDownloadJob job = getFileDownloadJobByDataSock(sock);
                        if (job != null) {
                            SvrDevice device = job.svrDevice;

                            // The download command goes out only once both channels are ready and
                            // it has not been sent yet. So whichever channel connects second
                            // triggers it, and it is never sent twice.
                            if (device.mTcpCmdChannel != null
                                    && device.mTcpCmdChannel.isSocketValid()
                                    && !job.isDownloadInProcess && !job.isDownloadCmdSend) {
                                sendFileDownCmd(job);
                            }
                        }
                    }

                }
                    break;
                case 33026: {
                    try {
                        Object obj = msg.obj;
                        // arg2 is the hash code of the command socket the data came from. The
                        // device found for it may be null and is passed on as is.
                        int sockHashCode = msg.arg2;

                        byte[] content = (byte[]) obj;
                        ByteBuffer bBuffer = ByteBuffer.wrap(content);
                        SvrDevice device = getSvrDeviceByCmdSockHashCode(sockHashCode);

                        // ISO-8859-1 maps each byte to exactly one char in the range 0 to 255. The
                        // received bytes therefore pass to decode2CmdProtocol unchanged in length
                        // and value.
                        String content_str = Charset.forName("ISO-8859-1").decode(bBuffer)
                                .toString();
                        decode2CmdProtocol(content_str, device);
                    } catch (Exception e) {
                        Log.v("srcdl", "出打错了 Handler3 MSG_Received_NewData");
                        e.printStackTrace();
                    }

                }
                    break;
                case 33025: {
                    final ISocket sock = (ISocket) msg.obj;
                    if (sock.isTcpCmdChannel()) {
                        final ArrayList<FileDownloadJob> fdownJob = getAllFileDownloadJobsByCmdSock(sock);

                        if (fdownJob != null) {
                            ArrayList<FileDownloadJob> fileDownLoadJobs2Remove = new ArrayList<FileDownloadJob>();

                            // Jobs whose command was sent and whose download is running are kept.
                            // All others are marked with status 3 and rate 0, reported, and
                            // removed.
                            for (FileDownloadJob job : fdownJob) {
                                if (job.isDownloadCmdSend
                                        && job.isDownloadInProcess) {
                                    continue;
                                }
                                job.downloadStatus = 3;
                                job.downLoadRate = 0;
                                fileDownLoadJobs2Remove.add(job);
                            }
                            sendFileDownloadStatusToAllClient(fileDownLoadJobs2Remove
                                    .toArray(new FileDownloadJob[0]));
                            // Removal follows the report, so clients are told about the jobs
                            // before they leave the list.
                            fileDownloadJobs.removeAll(fileDownLoadJobs2Remove);
                        }
                    }
                }
                    break;
                case 33027: {

                    final ISocket isock = (ISocket) msg.obj;
                    if (isock.isTcpCmdChannel()) {
                        final ArrayList<FileDownloadJob> fdownJob = getAllFileDownloadJobsByCmdSock(isock);
                        // The jobs are marked and reported but stay in fileDownloadJobs.
                        for (FileDownloadJob job : fdownJob) {
                            job.downloadStatus = 3;
                            job.downLoadRate = 0;
                        }
                        sendFileDownloadStatusToAllClient(fdownJob
                                .toArray(new FileDownloadJob[0]));
                    }
                    if (isock.isTcpDataChannel()) {
                        final FileDownloadJob job = getFileDownloadJobByDataSock(isock);
                        if (job != null) {
                            job.downloadStatus = 3;
                            job.downLoadRate = 0;
                            sendFileDownloadStatusToAllClient(job);
                        }
                    }
                }
                    break;
                case 1004: {
                    Object obj = msg.obj;
                    if (obj != null && obj instanceof FileDownloadJob) {
                        FileDownloadJob job = (FileDownloadJob) obj;
                        // The timeout applies only when the command was sent and no data transfer
                        // has started.
                        if (job.isDownloadInProcess == false && job.isDownloadCmdSend) {

                            job.downloadStatus = 3;
                            job.downLoadRate = 0;
                            sendFileDownloadStatusToAllClient(job);
                            final String TAG = "download";
                            Log.d(TAG, job.songName + " download timeout .");

                            final ISocket dSock = job.dataSocket;
                            if (dSock != null) {
                                dSock.closeSocket();
                            }

                            if (job.downloadWorkThread != null) {
                                job.downloadWorkThread.interrupt();
                                job.downloadWorkThread = null;
                            }

                            // The job leaves the list before the next job for the same device is
                            // looked up.
                            fileDownloadJobs.remove(job);

                            final SvrDevice svrDevice = job.svrDevice;

                            final FileDownloadJob nextJob = getNextFileDownloadJob(svrDevice);
                            // The next job is dispatched only when it is not already downloading.
                            if (nextJob != null
                                    && nextJob.isDownloadInProcess == false) {
                                dispatchFileDownloadJob(nextJob);
                            }
                        }
                    }
                }
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    }

    private static class MediaScannerNotifier implements
            MediaScannerConnection.MediaScannerConnectionClient {
        private final String TAG = "download";
        private Context mContext;
        private MediaScannerConnection mMediaConnection;
        private FileDownloadJob mMusicDownLoadJob;

        public MediaScannerNotifier(Context context, FileDownloadJob downLoadJob) {
            mContext = context;
            mMusicDownLoadJob = downLoadJob;
            mMediaConnection = new MediaScannerConnection(context, this);
        }

        /**
         * Connecting leads to onMediaScannerConnected, which starts the scan.
         */
        public void connect() {
            if (mMediaConnection != null) {
                mMediaConnection.connect();
            }
        }

        @Override
        public void onMediaScannerConnected() {
            String path = null;

            if (mMusicDownLoadJob != null) {
                path = mMusicDownLoadJob.getFileLocalCachePath();
                // The scan runs only for a non-empty cache path while the connection is up.
                if (path != null && !TextUtils.isEmpty(path)
                        && mMediaConnection != null
                        && mMediaConnection.isConnected()) {
                    mMediaConnection.scanFile(path, null);
                }
            }
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            Log.d("srcsvc", "Scanning finished:" + path + ":" + uri);

            // The static handler may be unset, so the completion message is sent only when it
            // exists.
            if (mHandler1multicastUdp != null) {
                mHandler1multicastUdp
                        .sendEmptyMessage(32770);
            }

            // The connection is closed once the scan completes, so each notifier scans one file.
            if (mMediaConnection != null) {
                mMediaConnection.disconnect();
            }
        }
    }

    /**
     * This map is keyed by player IP and is static, so it is shared by every service instance.
     * Values are read back with a cast to PlayTask.
     */
    public static HashMap mPlayTaskMap = new HashMap<String, PlayTask>();

    public class PlayTask {
        public String mIp;
        public int mSongid;
        public int mRate;
        public int mType;
        public CStreamThread mThread;

        /**
         * A task always starts with mType 0 and no thread. The thread is attached when the stream
         * channel connects.
         */
        public PlayTask(String ip, int songid, int rate) {
            mIp = ip;
            mSongid = songid;
            mRate = rate;
            mType = 0;
        }
    }

    /*
     * 保存信头信息
     */
    private class HeaderInfo {
        byte flag;
        int cmd;
        int handle;
        int seq;
        int lenth;
        int headerLenth;
    }

    /*
     * 保存每个TLV属性
     */
    private class TlvAttr {
        public int type;
        public int lenth;
        public String value;
        public byte[] bValue;

        public TlvAttr() {

        }

        public TlvAttr(int t, int l, String v, byte[] b) {
            type = t;
            lenth = l;
            value = v;
            bValue = b;
        }
    }

    public class SvrDevice {
        public String deviceMac;
        public String deviceIp;
        public int tcpCmdPort;
        public int tcpDataPort;
        public int tcpDownloadport;
        public byte deviceType;
        public ISocket mTcpCmdChannel;
        public ISocket mTcpDataChannel;
        public String strFrame = null;

        @Override
        public boolean equals(Object o) {
            boolean ret = false;
            if (o != null && o instanceof SvrDevice) {
                SvrDevice dev = (SvrDevice) o;
                // Equality is decided by hashCode alone, so every field in the sum takes part in
                // it.
                if (this.hashCode() == dev.hashCode()) {
                    ret = true;
                }
            }
            return ret;
        }

        @Override
        public int hashCode() {
            // deviceMac and deviceIp must be non-null here. The ports and type are weighted 9 to
            // 15 and summed with int overflow. For example, a device with type 1, cmd port 5002
            // and data port 5003 adds 9 + 55022 + 65039 on top of the string terms.
            return deviceMac.hashCode() * 3 + deviceIp.hashCode() * 7
                    + deviceType * 9 + tcpCmdPort * 11 + tcpDataPort * 13
                    + tcpDownloadport * 15;
        }
    }

}
