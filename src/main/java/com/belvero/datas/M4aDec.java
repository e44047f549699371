/*
 * Scans an MPEG-4 audio file atom by atom to record where its metadata atoms sit and where the
 * media data begins, storing those byte offsets on a Song. AnalyzeFile checks the leading ftyp
 * atom, then walks atom headers in file order, stepping into container atoms and skipping every
 * other atom by its size. readIndex tracks the current position. GetSize decodes each big-endian
 * size field, mySkip advances the stream, and HandleRealDataBuf receives the payload of each
 * recognised tag. The walk stops at the first mdat atom.
 */
package com.belvero.datas;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class M4aDec {

    private static final int CMP4TAGATOM_ERROR = 0;
    private static final int CMP4TAGATOM_ALBUM = 1;
    private static final int CMP4TAGATOM_ARTIST = 2;
    private static final int CMP4TAGATOM_NAME = 3;
    private static final int CMP4TAGATOM_DATE = 4;
    private static final int CMP4TAGATOM_GENRE = 5;
    private static final int CMP4TAGATOM_COVER = 6;
    private static final int CMP4TAGATOM_Mdat = 7;

    /**
     * Returns true once the ftyp check passes and the walk ends without an exception, whether it
     * stopped at mdat, at end of stream or at a read error. A null name or a missing ftyp returns
     * false. A non-null song gets the offsets found so far even on failure, with 0 for any atom
     * not seen.
     */
    public static boolean AnalyzeFile(String pMp4FileName,AudioSourceData.Song song){
        FileInputStream pInputStream = null;
        // Byte offset from the file start of the next unread byte; every read and skip adds its
        // length here, so a header's offset is readIndex - 8 right after it is read.
        int readIndex = 0;
        int coverIndex = 0;
        int free1Index = 0;
        int free2Index = 0;
        int mdatIndex = 0;
        //Now, we will read the Mp4 file , so first we need open it
        boolean m_bAnalyzeSuccess = false;
        try {
            if (pMp4FileName != null) {
                byte[] cbuf = new byte[4];//cBuf的内存始终为4个字节
                byte[] headBuf = new byte[4];
                byte[] tagBuf = new byte[4];
                byte[] lenBuf = new byte[4];
                int lRealBytes;
                try {
                    File pMp4File = new File(pMp4FileName);
                    if (pMp4File == null) {
                        Log.v("AudioLog", "AnalyzeFile open file error...");
                    } else {
                        pInputStream = new FileInputStream(pMp4File);
                        if (pInputStream == null) {
                            Log.v("AudioLog", "AnalyzeFile FileInputStream error....");
                        } else {
                            int Mp4FileLength = 0;
                            // Taken before any read, so it counts bytes from the file start and
                            // bounds the payload size checked further down.
                            Mp4FileLength = pInputStream.available();//读取文件大小
                            Log.v("AudioLog", "m4a文件大小:" + Mp4FileLength);
                            int lHeadSize = 4;
                            if (pInputStream.read(headBuf, 0, lHeadSize) < 0) {
                                Log.v("AudioLog", "AnalyzeFile read headSize error....");
                            } else {
                                readIndex += 4;
                                ///now we read first atom is ftyp or not
                                if (pInputStream.read(cbuf, 0, 4) < 0
                                        || !(cbuf[0] == 'f' && cbuf[1] == 't' && cbuf[2] == 'y' && cbuf[3] == 'p')) {
                                    Log.v("AudioLog", "AnalyzeFile read cBuf error....");
                                } else {
                                    readIndex += 4;
                                    // Example: an ftyp size of 32 gives skipSize 24, leaving the
                                    // stream at offset 32, the next top-level atom.
                                    int lRealAtomSize = GetSize(headBuf);
                                    //跳过ftyp原子的其余部分
                                    int skipSize = lRealAtomSize - 8;
                                    mySkip(pInputStream, skipSize);
                                    readIndex += skipSize;
                                    // Each pass reads one 8-byte header, a 4-byte size into tagBuf
                                    // and the 4-byte type into cbuf; a short read of either ends
                                    // the walk.
                                    while (pInputStream.read(tagBuf, 0, 4) == 4 && pInputStream.read(cbuf, 0, 4) == 4) {
                                        readIndex += 8;
                                        String param_string = new String(cbuf, "utf-8");
                                        int tag = 0;
                                        // Only the 8-byte header has been consumed, so the next
                                        // pass reads this container's first child; the container's
                                        // own size is not used.
                                        if (cbuf[0] == 'm' && cbuf[1] == 'o' && cbuf[2] == 'o' && cbuf[3] == 'v')//容器原子: moov trak mdia minf stbl udta ilst，进入其子原子
                                        {
                                            continue;
                                        } else if (cbuf[0] == 't' && cbuf[1] == 'r' && cbuf[2] == 'a' && cbuf[3] == 'k') {
                                            continue;
                                        } else if (cbuf[0] == 'm' && cbuf[1] == 'd' && cbuf[2] == 'i' && cbuf[3] == 'a') {
                                            continue;
                                        } else if (cbuf[0] == 'm' && cbuf[1] == 'i' && cbuf[2] == 'n' && cbuf[3] == 'f') {
                                            continue;
                                        } else if (cbuf[0] == 's' && cbuf[1] == 't' && cbuf[2] == 'b' && cbuf[3] == 'l') {
                                            continue;
                                        } else if (cbuf[0] == 'u' && cbuf[1] == 'd' && cbuf[2] == 't' && cbuf[3] == 'a') {
                                            continue;
                                        } else if (cbuf[0] == 'i' && cbuf[1] == 'l' && cbuf[2] == 's' && cbuf[3] == 't') {
                                            continue;
                                        } else if (cbuf[0] == 'm' && cbuf[1] == 'e' && cbuf[2] == 't' && cbuf[3] == 'a') //meta(Metadata)
                                        {
                                            // meta carries 4 bytes of version and flags before its
                                            // children, which must be skipped to land on the first
                                            // child header.
                                            mySkip(pInputStream, 4);
                                            readIndex += 4;
                                            continue;
                                        } else if (cbuf[0] == (byte) 0xA9 && (cbuf[1] == 'a' && cbuf[2] == 'l' && cbuf[3] == 'b')) {
                                            tag = CMP4TAGATOM_ALBUM;
                                        } else if (cbuf[0] == (byte) 0xA9 && cbuf[1] == 'A' && cbuf[2] == 'R' && cbuf[3] == 'T') {
                                            tag = CMP4TAGATOM_ARTIST;
                                        } else if ((cbuf[0] == (byte) 0xA9 && cbuf[1] == 'n' && cbuf[2] == 'a' && cbuf[3] == 'm')) {
                                            tag = CMP4TAGATOM_NAME;
                                        } else if ((cbuf[0] == (byte) 0xA9) && (cbuf[1] == 'd') && (cbuf[2] == 'a') && (cbuf[3] == 'y')) {
                                            tag = CMP4TAGATOM_DATE;
                                        } else if (cbuf[0] == 'g' && cbuf[1] == 'n' && cbuf[2] == 'r' && cbuf[3] == 'e') {
                                            tag = CMP4TAGATOM_GENRE;
                                        } else if (cbuf[0] == 'c' && cbuf[1] == 'o' && cbuf[2] == 'v' && cbuf[3] == 'r') {
                                            tag = CMP4TAGATOM_COVER;
                                            coverIndex = readIndex - 8;
                                        } else if (cbuf[0] == 'f' && cbuf[1] == 'r' && cbuf[2] == 'e' && cbuf[3] == 'e') {
                                            // The first free atom goes to free1Index and each
                                            // later one overwrites free2Index. Free atoms keep tag
                                            // 0 and are skipped below.
                                            if (free1Index == 0) free1Index = readIndex - 8;
                                            else free2Index = readIndex - 8;
                                        } else if (cbuf[0] == 'm' && cbuf[1] == 'd' && cbuf[2] == 'a' && cbuf[3] == 't') {
                                            // The walk stops here and the mdat body is never read.
                                            mdatIndex = readIndex - 8;
                                            break;
                                        }
                                        if (tag == CMP4TAGATOM_ERROR) {
                                            // Skips the body of an atom that is neither a
                                            // container nor a tag: size 100 gives skip 92, since 8
                                            // header bytes were already read.
                                            int skip = GetSize(tagBuf) - 8;
                                            mySkip(pInputStream, skip);
                                            readIndex += skip;
                                            continue;
                                        }
                                        // A tag atom is expected to hold one data child, whose
                                        // size goes to lenBuf and whose type overwrites cbuf.
                                        if (pInputStream.read(lenBuf, 0, 4) != 4 || pInputStream.read(cbuf, 0, 4) != 4) {
                                            Log.v("AudioLog", "AnalyzeFile read lenSize&cbuf error....");
                                            break;
                                        }
                                        readIndex += 8;
                                        // The 16 are the data header plus the 8 bytes skipped
                                        // before the payload. Example: ©nam of size 33 holding
                                        // data of size 25 passes 25 + 8 == 33 and yields 9 payload
                                        // bytes.
                                        lRealBytes = GetSize(lenBuf) - 16;//16=8+8
                                        if (GetSize(lenBuf) + 8 != GetSize(tagBuf)
                                                || !(cbuf[0] == 'd' && cbuf[1] == 'a' && cbuf[2] == 't' && cbuf[3] == 'a')
                                                || lRealBytes <= 0) {
                                            // On a size mismatch, a non-data child or an empty
                                            // payload, the rest of the tag atom is skipped: its
                                            // size less the 16 bytes read so far.
                                            int skip = GetSize(tagBuf) - 8 - 8;
                                            mySkip(pInputStream, skip);
                                            readIndex += skip;
                                        } else {
                                            mySkip(pInputStream, 8);
                                            readIndex += 8;
                                            // Stops before allocating when the declared payload
                                            // runs past the byte count taken at open, so a bad
                                            // size field cannot request an oversized buffer.
                                            if (lRealBytes > Mp4FileLength - readIndex) {
                                                Log.v("AudioLog", "AnalyzeFile data size exceeds file length....");
                                                break;
                                            }
                                            byte[] pRealBuf = new byte[lRealBytes];
                                            if (pRealBuf == null) {
                                                Log.v("AudioLog", "AnalyzeFile new pRealBuf error....");
                                                break;
                                            } else {
                                                if (pInputStream.read(pRealBuf, 0, lRealBytes) != lRealBytes) {
                                                    Log.v("AudioLog", "AnalyzeFile read pRealBuf出错了");
                                                    break;
                                                }
                                                readIndex += lRealBytes;
                                                HandleRealDataBuf(tag, pRealBuf, lRealBytes);
                                            }
                                        }
                                    }
                                    // Also reached after the breaks on short reads, so true means
                                    // only that ftyp was found and no exception escaped.
                                    m_bAnalyzeSuccess = true;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.v("AudioLog", "读取m4a文件出错....");
                }
            }
        } catch (Throwable e) {
            // errors such as running out of memory are ignored, the result stays false
        } finally {
            if(pInputStream != null)
                try {
                    pInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        if(song != null){
            song.m4aCoverIndex = coverIndex;
            song.free1Index = free1Index;
            song.free2Index = free2Index;
            // Stores the mdat header offset, the length of everything before the media data.
            song.tagID3V2Lenth = mdatIndex;
        }
        Log.v("AudioLog","coverIndex="+coverIndex+" mdatIndex="+mdatIndex+" readIndex="+readIndex+" bAnalyzeSuccess="+m_bAnalyzeSuccess);
        return m_bAnalyzeSuccess;

    }

    /**
     * Decodes four bytes as a big-endian 32-bit int, e.g. 00 00 01 20 gives 288. A first byte of
     * 0x80 or more gives a negative result.
     */
    public static int GetSize(byte[] cCount) {
        int size;
        size = ((cCount[0] & 0xFF) << 24) |
                ((cCount[1] & 0xFF) << 16) |
                ((cCount[2] & 0xFF) << 8) |
                (cCount[3] & 0xFF);
        return size;
    }
    /**
     * Loops because one skip call may skip fewer bytes than asked. It stops when skip returns 0 or
     * less, or throws, without reporting the shortfall. A len of 0 or less skips nothing.
     */
    public static void mySkip(FileInputStream pF,int len) {
        int has_read = 0;
        long curByte;
        while(has_read < len) {
            try {
                curByte = pF.skip(len - has_read);
                if (curByte <= 0) {
                    break;
                }
                has_read += curByte;
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Returns false for tag ERROR, a null buffer, a zero length or an unknown tag, and true
     * otherwise. Only a NAME payload is decoded, as UTF-8, and logged; the other known tags are
     * accepted without action.
     */
    public static boolean HandleRealDataBuf(int nTag,byte[] pRealBuf,int unRealBytes){
        boolean bResult = true;
        if(nTag == CMP4TAGATOM_ERROR || pRealBuf == null || unRealBytes == 0) bResult = false;
        else{
            switch (nTag){
                case CMP4TAGATOM_ALBUM: {
                    break;
                }
                case CMP4TAGATOM_ARTIST: {
                    break;
                }
                case CMP4TAGATOM_NAME: {
                    try {
                        String str_temp = new String(pRealBuf, "utf-8");
                        Log.v("AudioLog", "HandleRealDataBuf name="+str_temp);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case CMP4TAGATOM_DATE: {
                    break;
                }
                case CMP4TAGATOM_GENRE: {
                    break;
                }
                case CMP4TAGATOM_COVER: {
                    break;
                }
                default:{
                    bResult = false;
                }
            }
        }
        return bResult;
    }
}
