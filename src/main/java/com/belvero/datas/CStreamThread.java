/*
 * Streams one song file to a client over a non-blocking SocketChannel, on its own thread. run
 * calls startSendMp3, which opens the file and works out how many leading and trailing bytes to
 * leave out for the song's mimetype. It then computes fullStreamSize and mbitrate, skips forward
 * by mRate percent and hands over to SendMp3. SendMp3 reads the file in chunks of up to 64K, and
 * sendStreamData writes each chunk in pieces of up to 16K, pacing itself whenever the socket
 * accepts nothing. All three share mStreamDataOffset, mRunflag and mStreamStatus, and report
 * accept, progress, end or failure as Messages to the callback Handler. client_channel, selector
 * and mStreamType are read in startSendMp3 and sendStreamData and are not set anywhere in this
 * class.
 */
package com.belvero.datas;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import junit.framework.Assert;

/**
 * 发送数据分包厂类
 */
public class CStreamThread extends Thread {
    /**
     * 64 << 10 is 65536 bytes. It is the size of mFilebuffer and of the largest chunk SendMp3
     * reads, and each completed sendStreamData call adds this amount to sendSegmentSize, whatever
     * its real length.
     */
    static int SEND_BUFFER_LENTH = 64 << 10;  //发送cap
    public final static int   SENDING          = 0; //发送中
    public final static int   FINISHED         = 1; //发送完毕
    public  final static int  ABORTED          = 2; //socket close
    public  final static int  FAILED           = 3; //读mp3文件失败
    //---------------------------
    public  SocketChannel     client_channel   = null;
    /**
     * Appears only in log lines here.
     */
    public  int               handle           = 0;
    public  int               port             = 0;
    public  String            remoteIp         = null;
    public  SelectionKey      key              = null;
    /**
     * sendStreamData looks up the channel's key for this selector to ask for OP_WRITE on a stalled
     * write; if the channel has no key here, it returns 0 at once.
     */
    public  Selector          selector;
    /**
     * Equals mFilesize - mTagID3V2Lenth - mTailLenth. It is the divisor for both the progress
     * percentage and mbitrate.
     */
    public  int               fullStreamSize;                   //整首数据流大小(不含头部和尾部TAG长度)
    public  int               mStreamDataOffset;                //全数据流相对偏移(有头长度),范围(mTagID3V2Lenth~mTagID3V2Lenth+mSstreamDataLenth)
    /**
     * Only computed and logged in this class.
     */
    public  int               mSstreamDataLenth;                //子数据流大小
    public  AudioSourceData.Song mSong;                         //当前歌曲
    /**
     * When true, run sleeps 200 ms before startSendMp3. An interrupt during that sleep returns
     * from run with no message sent.
     */
    public  boolean           needWait         = false;         //设置true将停息200ms(不设置节省) 用于需要保证歌曲初始化的
    public  boolean           isStreamInterruptedReSend = false; //发送中断续传状态
    /**
     * Both send loops stop once this is false. sendStreamData clears it on a negative write, and
     * the finally block of SendMp3 clears it after every send. If it is already false when run
     * begins, nothing is opened or sent.
     */
    public  boolean           mRunflag         = true;
    public  int               mStreamStatus    = -1;            //SENDING、FINISHED、ABORTED、FAILED
    public  Handler           mSSocketHandler  = null;
    public  Context           mContext         = null;
    /**
     * Type 1 sends the whole file with no head or tail trimmed, uses a 256K socket send buffer and
     * reports progress per 256K. Type 0 trims by mimetype, may prepend silence and headers, and
     * reports progress by seconds of audio.
     */
    public  int               mStreamType      = 0;             //0 流传输, 1 文件传输
    /**
     * Start position as a percent of fullStreamSize, 0 to 100. startSendMp3 returns -1 for any
     * other value.
     */
    public  int               mRate            = 0;
    /**
     * When set, its mRate is refreshed after every socket write with the percent of fullStreamSize
     * sent so far.
     */
    public  SourceService.PlayTask mTask;
    public  Thread            mSendThread      = null;
    //---------------------------
    byte[]                    mFilebuffer      = null;
    private FileInputStream   mInfile;
    /**
     * Average rate in KB per second. For example, 4,000,000 bytes over 250 s gives 16000 B/s, and
     * 16000 >> 10 = 15. It picks the socket buffer size and the pacing waits in sendStreamData.
     */
    public  int               mbitrate;
    /**
     * Taken from available() on the newly opened stream.
     */
    public  int               mFilesize;

    //---------------------------
    private Handler           mCallbackHandler;                //主线程

    //---------------------------
    public CStreamThread(AudioSourceData.Song song, int rate, Handler callback) {
        mSong = song;
        mRate = rate;
        mCallbackHandler = callback;
        // Status is SENDING from construction. SendMp3 sets it again on entry.
        mStreamStatus = SENDING;
    }
    /**
     * 发消到主线程
     * ＃外部传入主线程mCallbackHandler句柄
     */
    public void SendMsg_to_MainThread(int what, int arg1, int arg2, Object obj) {
        // With no callback Handler, the message is dropped without notice.
        if (mCallbackHandler != null) {
            Message msg = mCallbackHandler.obtainMessage();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = obj;
            mCallbackHandler.sendMessage(msg);
        }
    }
    /**
     * 发消到子socket线程
     * ＃外部传入mSSocketHandler句柄
     */
    public void SendMsg_to_SSocketThread(int what, int arg1, int arg2, Object obj) {
        if (mSSocketHandler != null) {
            Message msg = mSSocketHandler.obtainMessage();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = obj;
            mSSocketHandler.sendMessage(msg);
        }
    }

    /**
     * Carries over between sendStreamData calls and is reset to 0 each time a Sending_Ind message
     * goes out.
     */
    private int sendSegmentSize = 0;
    /**
     * Time of the previous zero-byte write stall. The pacing in sendStreamData waits longer the
     * sooner a new stall follows it.
     */
    public  long lastSendTime   = 0;
    /**
     * 分段发送方法
     * # buffer,开始位置，长度
     * # return:0 ok ; !=0对面断开了
     */
    private int sendStreamData(byte[]writebuffer, int start, int writeLenth) {
        // sent begins at start and is compared against writeLenth, so writeLenth acts as an end
        // index, not a count, when start is not 0. Every call in this class passes 0.
        int      sent      = start;         // sock 已发送字节数
        int      realwrite = 0;                   // 实际被写进socket的字节数
        // A full 64K chunk therefore needs at least four socket writes.
        int      write_ceil= 16384;               // 限定的发送最大值
        int      retrylen  = 0;                   // 重试次数
        int skip,sleeplen = 0;
        //-----------------------
        Log.v("CStreamThread", "sendStreamData 分片="+writeLenth+" song="+mSong.songId+" threadid="+Thread.currentThread().getId()+" h="+handle);
        while (mRunflag && !Thread.currentThread().isInterrupted()) {
            // For example, with writeLenth 65536 and sent 49152, skip is 16384; with sent 60000,
            // skip is the remaining 5536.
            if (sent >= writeLenth) break;
            if (writeLenth - sent < write_ceil) skip = writeLenth - sent;
            else skip = write_ceil;

            try {
                ByteBuffer bb = ByteBuffer.wrap(writebuffer, sent, skip);
                // A null channel ends the call with -1 and nothing written.
                if (client_channel == null) return -1;
                // After each write, progress is (sent + mStreamDataOffset - mTagID3V2Lenth) * 100
                // / fullStreamSize. The sum is widened to long before the multiply so the product
                // cannot overflow int.
                realwrite = client_channel.write(bb);
                ////////////////////////
                if (mTask!=null)
                mTask.mRate = (int)((long)(sent + (mStreamDataOffset-mTagID3V2Lenth))*100/fullStreamSize);
            } catch (Exception e) {
                e.printStackTrace();
                Log.v("CStreamThread", "写出错了(channel.write) handle=" + handle + " sendStreamData A socket=null e="+e.toString());
                return -1;
            }
            // realwrite is compared with everything left in the buffer, not with this piece. A
            // full 16K piece with more still to come is treated as partial, so only the write that
            // empties the buffer takes the success branch, once per call.
            if (realwrite < writeLenth - sent) {
                // A zero write means the non-blocking socket's send buffer is full. The code
                // registers OP_WRITE, wakes the selector, then waits or yields before trying
                // again.
                if (realwrite == 0) {
                    retrylen++;
                    synchronized (this) {
                        SelectionKey sk = client_channel.keyFor(selector);
                        // With no key on this selector, 0 is returned and the rest of the buffer
                        // is left unsent.
                        if (sk == null) return 0;

                        sk.interestOps();
                        sk.interestOps(SelectionKey.OP_WRITE);//加入到监听事件中
                        selector.wakeup();//唤醒selector
                        //--------------------------
                        try {
                            long thistime = System.currentTimeMillis();
                            long deltime = thistime - lastSendTime;
                            // Pacing applies only when the previous stall was under 20 ms ago. At
                            // mbitrate 24 or more it waits 10 - delta ms when delta is under 5,
                            // otherwise it yields. At 15 to 23 it waits 30 - delta, for example 22
                            // ms when delta is 8. Below 15 it waits 50 - delta. wait releases this
                            // object's monitor, so a notify on it ends the wait early.
                            if (deltime < 20) {
                                if (mbitrate >= 24) {
                                    if (deltime < 5) wait(10 - deltime);
                                    else yield();
                                } else if (mbitrate >= 15) {
                                    sleeplen = 30 - (int) deltime;
                                    wait(sleeplen);
                                } else {
                                    sleeplen = 50 - (int) deltime;
                                    wait(sleeplen);
                                }
                            } else yield();

                            lastSendTime = thistime;
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag so the loop ends at its next check and
                            // the final check returns -1.
                            Thread.currentThread().interrupt();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //--------------------------
                    }
                } else if (realwrite < 0) {
                    Log.v("CStreamThread", "写出错了(realwrite:-1) handle="+handle+" sendStreamData C realwrite<0");
                    // Stops the loop and reports failure directly to the main thread.
                    mRunflag = false;
                    SendMsg_to_MainThread(Util.MSG_MMI_Stream_Send_Fail, 0, mStreamType, this);
                    return -1;
                } else {
                    // Any partial progress resets the retry count.
                    retrylen=0;
                }
            } else {
                Log.v("CStreamThread", "sendStreamData write success! ");
                sendSegmentSize += SEND_BUFFER_LENTH;
                if (mStreamType==1) {
                    // File transfer reports Util.MSG_MMI_Stream_Sending_Ind every 256 KB
                    // credited, i.e. every fourth call.
                    if (sendSegmentSize >> 10 >= 256) {//每发送256K通知一次
                        SendMsg_to_MainThread(Util.MSG_MMI_Stream_Sending_Ind, 0, mStreamType, this);
                        sendSegmentSize = 0;
                    }
                } else {
                    // Adding 1 keeps the divisor above zero when mbitrate is 0. With mbitrate 15
                    // the divisor is 16, and two 64K credits make 128 / 16 = 8 seconds, so a
                    // message goes out every second call.
                    int bitrate = mbitrate + 1;
                    int secs    = (sendSegmentSize >> 10) / bitrate;//已发送数据的秒数
                    if (secs >= 8) {                   //发了8秒以上的数据则通知主线程
                        SendMsg_to_MainThread(Util.MSG_MMI_Stream_Sending_Ind, 0, mStreamType, this);
                        sendSegmentSize = 0;
                    }
                }
            }
            sent += realwrite;
        }
        // Also reached when mRunflag is cleared, so 0 does not prove every byte was written.
        if (sent < writeLenth && Thread.currentThread().isInterrupted()) return -1;
        return 0;
    }

    /**
     * 发送mp3主方法
     */
    private void SendMp3() {
        // Sends everything from the current file position up to mFilesize - mTailLenth in chunks
        // of at most 64K. The finally block always reports the outcome:
        // Util.MSG_MMI_Stream_SendEnd_Ind when FINISHED, Util.MSG_MMI_Stream_Send_Fail otherwise.
        int bytesRead,ret,realLen,writeLenth;
        //---------------------------
        mStreamStatus = SENDING;
        try {
            Log.v("CStreamThread","SendStreamThread mStreamDataOffset="+ mStreamDataOffset+" 总数据流Size="+mSstreamDataLenth);
            ///
            if ((mRate==0||mSong.mimetype==10) && mStreamType==0) {
                byte[] jingyin = new byte[8*1024];//8K的空数据
                Log.v("CStreamThread",handle+"任意音乐8K清零:");
                sendStreamData(jingyin, 0, jingyin.length);
                if (mSong.mimetype==1) {
                    sendStreamData(jingyin, 0, jingyin.length);
                    sendStreamData(jingyin, 0, jingyin.length);
                    sendStreamData(jingyin, 0, jingyin.length);
                }
            }
            ///////////
            if (wavHead!=null && mSong.mimetype==2) {  //如果是wav格式,需要添加头文件
                Log.v("CStreamThread","wav文件头");
                sendStreamData(wavHead, 0, wavHead.length);
            } else
            if (m4ahead!=null && mSong.mimetype==10 && mRate==0) {//m4a文件头
                Log.v("CStreamThread","m4a文件头保留至cover");
                sendStreamData(m4ahead, 0, m4ahead.length);
            }
            ///////////
            while (mRunflag && !Thread.interrupted() ) {
                // For example, with mFilesize 1,000,128, mTailLenth 128 and offset 983,040, the
                // sum 1,048,576 is not below 1,000,000, so writeLenth is the remaining 16,960.
                if (mStreamDataOffset + SEND_BUFFER_LENTH < mFilesize - mTailLenth) {
                    writeLenth = SEND_BUFFER_LENTH;
                } else writeLenth = mFilesize - mTailLenth - mStreamDataOffset;                   //不够大包的剩余
                //------------------
                Log.v("CStreamThread","-------------SendMp3 offset="+mStreamDataOffset+" +"+writeLenth+" <"+(mFilesize - mTailLenth));
                // writeLenth is negative when the offset has passed the end. It is 0 when the
                // offset sits exactly at the end, for example at mRate 100. A zero length passes
                // this check, reads and sends nothing, and then ends as FINISHED.
                if (writeLenth < 0 || writeLenth > SEND_BUFFER_LENTH) {
                    Log.v("CStreamThread","出错了 handle="+handle+" SendMp3 A readSize＝"+writeLenth);
                    mStreamStatus = FAILED;
                    break;
                }
                //------------------
                bytesRead = 0;
                realLen = 0;
                try {    //从文件读取writeLenth字节
                    // A short read is not retried; it ends the send as FAILED.
                    realLen = mInfile.read(mFilebuffer, bytesRead, writeLenth);
                    if (realLen < 0 || realLen != writeLenth) {
                        Log.v("CStreamThread","出错了 handle="+handle+" SendMp3 B mInfile.read error");
                        mStreamStatus = FAILED;
                        break;
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    Log.v("CStreamThread","出错了 handle="+handle+" SendMp3 B");
                    mStreamStatus = FAILED;
                    break;
                }
                //------------------
                ret = sendStreamData(mFilebuffer, 0, writeLenth);
                if (ret < 0) {
                    Log.v("CStreamThread","出错了 handle="+handle+" SendMp3 C");
                    mStreamStatus = FAILED;
                    break;
                }
                //----------------------
                mStreamDataOffset += realLen;
                if (mStreamDataOffset >= mFilesize - mTailLenth) {
                    mStreamStatus = FINISHED;
                    mFilebuffer = null;
                    Log.v("CStreamThread","发送结束～～～～～～～～～～");
                    break;   //正常退出点
                }
            }
        } catch (Exception e) {
            // An exception leaves the status as SENDING, so the finally block reports Send_Fail.
            e.printStackTrace();
        } finally {
            try {
                mInfile.close();
                mInfile = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clearing the flag here makes SendMp3 run only once per thread.
            mRunflag = false;
            if (mStreamStatus == FINISHED) SendMsg_to_MainThread(Util.MSG_MMI_Stream_SendEnd_Ind, 0, mStreamType, this);
            else SendMsg_to_MainThread(Util.MSG_MMI_Stream_Send_Fail, 0, mStreamType, this);
        }
    }


    /////////////////////////////////////////////////////
    // Function: startSendMp3
    // Desc    : 发送mp3方法
    // -1 非法退出
    /////////////////////////////////////////////////////
    public  int  mTagID3V2Lenth;
    private int  mTailLenth = 0;
    private byte[] wavHead   = null;
    private byte[] m4ahead   = null;
    private byte[] m4afree1  = null;
    public  int  mFilegetOffset   = 0;   //文件当前偏移量

    //-----------------------
    public int startSendMp3() {
        // Counted here and decremented in run. Returns -1 for the checks below and for failures
        // caught as exceptions.
        ++SourceService.mp3SendCount;
        // mp3SendCount has already been incremented, so run must reach its decrement on every
        // path.
        if (null == mSong) {
            Log.v("CStreamThread","出错了：找不到歌曲 ");
            return -1;
        } else {
            Log.v("CStreamThread","startSendMp3 songid="+mSong.songId+" rate="+mRate);
        }
        //---------------------------
        boolean nogood = false;
        // Mimetype codes 0, 1, 2, 7, 8, 10 and 12 are accepted. Any other code returns -1 before
        // the file is opened.
        if (mSong.mimetype==0  ||  //mp3
            mSong.mimetype==1  ||
            mSong.mimetype==2  ||  //wav
            mSong.mimetype==7  ||
            mSong.mimetype==8  ||
            mSong.mimetype==10 ||  //m4a
            mSong.mimetype==12 ) {
            ;
        } else {
            Log.v("CStreamThread","音乐类型非支持类型(mp3-wav-midi-ogg-m4a-flac) ,放弃下载");
            nogood = true;
        }
        //---------------------------
        try {
            if (nogood) return -1;
            //---------------------------
            Assert.assertTrue(mSong != null);
            //---------------------------
            String filepath = mSong.filePath;
            Assert.assertTrue(filepath != null);
            Log.v("CStreamThread","filepath="+filepath);
            mTagID3V2Lenth = 0;
            //--------------
            File file = new File(filepath);
            if (file==null) {
                Log.v("CStreamThread","startSendMp3 read fail1:"+filepath);
                return -1;
            }
            //---------------
            mInfile = new FileInputStream(file);
            if (mInfile==null) {
                Log.v("CStreamThread","startSendMp3 read fail2:"+filepath);
                return -1;
            }
            // On a freshly opened stream, available() is used as the whole file length, held as an
            // int.
            mFilesize = mInfile.available();//整个文件字节流长度
            if (mFilesize<=0) {
                Log.v("CStreamThread","startSendMp3 read filesize= 0");
                return -1;
            } else {
                Log.v("CStreamThread","startSendMp3 filesize="+mFilesize);
            }
            // This assertion throws an Error rather than an Exception, so the catch blocks below
            // do not handle it and it leaves run.
            Assert.assertTrue(mFilesize > 128);

            ///////////////////////////
            if (mStreamType==1) {
                Log.v("CStreamThread", "文件传输:");
                mTagID3V2Lenth = 0;
                mTailLenth = 0;
            } else
            if (mSong.mimetype==10) {
                //已经读过ID3V2Len
                if (mSong.m4aCoverIndex > mSong.tagID3V2Lenth || mSong.tagID3V2Lenth > mFilesize) {
                    Log.v("CStreamThread","出错了 m4a mTagID3V2Lenth＝"+mTagID3V2Lenth);
                    return -1;
                }
                //------------------
                Log.v("CStreamThread","cover:"+mSong.m4aCoverIndex);
                Log.v("CStreamThread","free1:"+mSong.free1Index);
                Log.v("CStreamThread","free2:"+mSong.free2Index);
                Log.v("CStreamThread","mdat:"+mSong.tagID3V2Lenth);
                ///////////////////////////
                final int headlenth = mSong.free2Index - 0;
                m4ahead = null;
                m4ahead = new byte[headlenth];
                // The number of bytes read is not checked.
                mInfile.read(m4ahead, 0, headlenth);//读文件头至free2处到m4ahead
                final int framelenth = mSong.tagID3V2Lenth - mSong.free2Index;
                for (int skiped = 0;skiped < framelenth;) {
                    // skip may move fewer bytes than asked, so the loop repeats until framelenth
                    // bytes have been passed.
                    int skip = (int)mInfile.skip(framelenth - skiped);
                    skiped += skip;
                } //文件置位到mSong.tagID3V2Lenth
                ///////////////////////////
                mTagID3V2Lenth = mSong.tagID3V2Lenth;//本指针到此位置
                mTailLenth = 0;
                //----------------------
                Log.v("CStreamThread", "M4aDec歌曲:" + mTagID3V2Lenth);
            } else {
                if (mSong.mimetype==0) { //mp3check id3
                    byte[] id3 = new byte[10];
                    Assert.assertTrue(id3 != null);
                    mInfile.read(id3, 0, 10);
                    // The four size bytes hold 7 bits each. For example, 00 00 02 01 gives 2 << 7
                    // + 1 = 257. The 10 header bytes have already been read, so after the skip
                    // below the file position is 10 + mTagID3V2Lenth while the offset is set to
                    // mTagID3V2Lenth.
                    if (id3[0] == 'I' && id3[1] == 'D' && id3[2] == '3') {//ID3V2文件头标示
                        mTagID3V2Lenth = ((id3[6] & 0x7f) << (7 * 3)) + ((id3[7] & 0x7f) << (7 * 2)) + ((id3[8] & 0x7f) << 7) + (id3[9] & 0x7f);
                        if (mTagID3V2Lenth < 0 || mTagID3V2Lenth > mFilesize - mTailLenth) {
                            Log.v("CStreamThread", "出错了 mTagID3V2Lenth＝" + mTagID3V2Lenth);
                            return -1;
                        }
                    } else {
                        Log.v("CStreamThread", "ID3V2不存在");
                        mTagID3V2Lenth = 0;
                    }
                    ///////////////////////////
                    int    skiped  = 0;
                    for (;skiped < mTagID3V2Lenth;) {
                        int skip = (int) mInfile.skip(mTagID3V2Lenth - skiped);
                        skiped += skip;
                    }
                    // The last 128 bytes of a mimetype 0 file are left out of the stream.
                    mTailLenth = 128; // ID3V1尾部长度
                } else
                if (mSong.mimetype==2) { //wav
                    // The first 60 bytes are kept as wavHead and sent separately by SendMp3, so
                    // the data offset starts at 60.
                    wavHead = new byte[60];
                    mInfile.read(wavHead, 0, 60);
                    Log.v("CStreamThread", "WAV歌曲,ID3V2不存在");
                    mTagID3V2Lenth = 60;
                    mTailLenth = 0;
                } else {
                    Log.v("CStreamThread", "非Mp3歌曲,ID3V2不存在");
                    mTagID3V2Lenth = 0;
                    mTailLenth = 0;
                }
            }
            //---------------------------------------
            if (mTagID3V2Lenth < 0 || mTagID3V2Lenth > mFilesize - mTailLenth) {
                Log.v("CStreamThread", "出错了 mTagID3V2Lenth＝" + mTagID3V2Lenth);
                return -1;
            }
            //---------------------------------------
            mFilebuffer = null;
            mFilebuffer = new byte[SEND_BUFFER_LENTH];  // 64K 发送静态内存
            if (mFilebuffer == null) {
                Log.v("CStreamThread", "出错了 发送mp3文件内存不足...");
                return -1;
            }
            ////////////////////////////
            if (mRate < 0 || mRate > 100) {
                Log.v("CStreamThread", "出错了 播放进度mRate不对...");
                return -1;
            } else {
                fullStreamSize = mFilesize - mTagID3V2Lenth - mTailLenth;// 总流大小
                // For example, with fullStreamSize 5,000,000 and mRate 30, the value is 5,000,000
                // / 100 * 70 = 3,500,000. Dividing first drops up to 99 bytes of the base.
                if (mRate == 0) {                                           // 从头播放
                    mSstreamDataLenth = fullStreamSize;
                } else {                                                    // 快进时剩余
                    mSstreamDataLenth = fullStreamSize / 100 * (100 - mRate);
                }
                //----------------------------
                Log.v("CStreamThread", "mTagID3V2Lenth=" + mTagID3V2Lenth + " mTailLenth=" + mTailLenth + " fullStreamSize=" + fullStreamSize + " mSstreamDataLenth=" + mSstreamDataLenth);
                //------------------
                int time = Integer.valueOf(mSong.duration);
                // duration is in milliseconds. Under 1000 ms the division below throws
                // ArithmeticException; the catch takes it and -1 is returned.
                int duration = time/1000;
                // Integer division of bytes by whole seconds, shifted down to KB per second.
                mbitrate = (fullStreamSize/duration) >> 10;
                if (mStreamType==1) {
                    // A larger buffer for file transfer and high bitrates leaves fewer zero-byte
                    // stalls in sendStreamData.
                    client_channel.socket().setSendBufferSize(256*1024);
                } else
                if (mbitrate>=24) {
                    client_channel.socket().setSendBufferSize(16*1024);
                } else {
                    client_channel.socket().setSendBufferSize(4*1024);
                }
                ////////////////////////////
                Log.v("CStreamThread", "歌曲bps:" + mbitrate + "KB");
                ////////////////////////////
                int    skip = (int)((long)mRate*fullStreamSize/100);
                // For example, mRate 30 of 5,000,000 skips 1,500,000 bytes. The long cast keeps
                // mRate * fullStreamSize from overflowing int.
                for (int skiped = 0;skiped < skip;) {
                    int s = (int)mInfile.skip(skip);
                    skiped += s;
                }
                ////////////////
                mStreamDataOffset = mTagID3V2Lenth + skip;
                ///////////////////////////////////////////////
                //进入发送
                /////-----------
                SendMsg_to_MainThread(Util.MSG_MMI_Stream_Send_Accept, 0, mStreamType, this);
                /////-----------
                SendMp3();
                /////-----------
            }
        } catch (FileNotFoundException ex) {
            // A missing file returns -1 without saving the exception to file.
            ex.printStackTrace();
            Log.v("CStreamThread","######## 出错了 startSendMp3 没有这首歌 e="+ex.toString());
            return -1;
        } catch(Exception ex) {
            Log.v("CStreamThread","######## 出错了 startSendMp3 Exception e="+ex.toString());
            ex.printStackTrace();
            // Only failures other than a missing file are written out through SourceService.
            SourceService.saveExceptionInfoToFile(ex);
            return -1;
        }
        // Reached after SendMp3, which reports its own outcome.
        return 0;
    }


    /////////////////////////////////////////////////////
    // Function: run
    /////////////////////////////////////////////////////
    @Override
    public void run() {
        // When mRunflag was cleared before run began, only a log line is written. startSendMp3 is
        // not called, so mp3SendCount was never incremented and needs no decrement.
        if (!mRunflag) Log.v("CStreamThread", "发生了任务停止:在thread.start()和 run()之间发送任务线程中断但未成功，需要后续补充退出 Threadid=" + Thread.currentThread().getId()+" "+mSong.songId);
        else {
            Log.v("CStreamThread", "CStreamThread run Threadid=" + Thread.currentThread().getId()+" "+mSong.songId);
            //---------------------------
            if (needWait) {
                try {
                    // Delays only when needWait was set before start.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.v("CStreamThread", "CStreamThread run sleep200中断:" + handle + " Threadid:" + Thread.currentThread().getId() + " "+mSong.songId);
                    return;
                }
            }
            //---------------------------
            Log.v("CStreamThread", "CStreamThread run2 Threadid=" + Thread.currentThread().getId()+" "+mSong.songId);
            // A result of 0 follows SendMp3, which has already sent its own end or fail message. A
            // result of -1 gets the fail message and file close below.
            int ret = startSendMp3();
            if (ret == 0) {
                ;
            } else if (ret == -1) {
                mStreamStatus = FAILED;
                SendMsg_to_MainThread(Util.MSG_MMI_Stream_Send_Fail, 0, mStreamType, this);
                try {
                    if (mInfile != null) mInfile.close();
                    mInfile = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            mFilebuffer = null;
            // The guard keeps the shared count from going below zero.
            if (SourceService.mp3SendCount > 0) --SourceService.mp3SendCount;
        }
    }
}
