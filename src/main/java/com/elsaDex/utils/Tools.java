/*
 * Static helpers for a client that talks to playback devices, covering several unrelated jobs: hex
 * and byte conversions for strings, MAC and IPv4 addresses and clock time; reading song fields
 * from ID3v1 blocks and ID3v2 frames; decoding, thumbnailing and caching bitmaps; deleting files;
 * and pinyin conversion. Song IDs carry a format number in the bits from 28 up, which the format
 * helpers map to a file extension or to a function number that is looked up in a device's function
 * list. The album-picture helpers all build the same "<external
 * storage>/hbms/albumpic/<sourceID>_<songID>.png" path, so one writes what the others find. The
 * only static state, mmr and allFiles, is written only by getAllFiles, and no other method depends
 * on a call order.
 */
package com.elsaDex.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.utils.LittleEndianUtils;
import com.elsaDex.hbms.ui.utils.Song;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

 public class Tools {
	 /**
	  * Log tag used by saveExceptionInfoToFile when writing the report fails.
	  */
	 private static final String TAG = "Tools";
	 /**
	  * Shared retriever; getAllFiles replaces it with a new instance on every call, including each
	  * recursive call, so it is not safe to use from two scans at once.
	  */
	 private static MediaMetadataRetriever mmr;
	 /**
	  * Holds the files found by the last getAllFiles call.
	  */
	 private static  ArrayList<File> allFiles=new ArrayList<File>();
	 /**
	  * transfer a string to hex string
	  * @param str
	  * @return
	  */
	 public static  String String2HexString(String str)
	 {
		 // A null input returns null. The output is sized at three bytes per char: two hex digits
		 // and a comma, so "AB" becomes "41,42," with a trailing comma.
		 if(str==null)
			 return  null;
		 int i=0;
		 byte[] input=new byte[str.length()*3];
		 for(i=0;i<str.length();i++)
		 {
			//first caculate the high four bit
			 char highNibble=(char) (str.charAt(i)>>4);
			 // Digits 0-9 map to '0'..'9' (0x30 upward), and 10-15 map to 'A'..'F' (0x41 upward),
			 // so the result is uppercase.
			 if(highNibble>=0&&highNibble<=9)
				 highNibble=(char) (highNibble+0x30);
			 else if(highNibble>=10&&highNibble<=15)
				 highNibble=(char) (highNibble+0x41-10);
			 input[i*3]=(byte) highNibble;
			//second caculate the low four bit
			 char lowNibble=(char) (str.charAt(i)&0x0f);
			 if(lowNibble>=0&&lowNibble<=9)
				 lowNibble=(char) (lowNibble+0x30);
			 else if(lowNibble>=10&&lowNibble<=15)
				 lowNibble=(char) (lowNibble+0x41-10);
			 input[i*3+1]=(byte) lowNibble;
			//the last, add a ","
			 input[i*3+2]=',';
		 }
		 // i equals str.length() here, so exactly three bytes per char are turned into the string.
		 return new String(input,0,i*3); 
	 }
	 
	 
	 
	 /**
	  * transfer a byte array to hex string
	  * @param buf
	  * @return
	  */
	 public static String Byte2HexString(byte[] buf,int start,int length)
	 {
		 // Only an overrun past the end of buf is rejected. Example: {0x0A,(byte)0xFF} with start
		 // 0 and length 2 gives "0A,FF,".
		 if(buf==null||start+length>buf.length)
			 return null;
		 int i=0;
		 int offset=0;
		 // Sized for the whole buffer even though only length entries are written; offset counts
		 // the written triples from zero.
		 byte[] input=new byte[buf.length*3];
		 for(i=start;i<start+length;i++)
		 {
			 // Masking with 0xff treats the signed byte as 0..255, so (byte)0xFF gives digits F
			 // and F rather than a negative value.
			 int head=buf[i]&0xff;
			//first caculate the high four bit
			 char highNibble=(char) (head>>4);
			 if(highNibble>=0&&highNibble<=9)
				 highNibble=(char) (highNibble+0x30);
			 else if(highNibble>=10&&highNibble<=15)
				 highNibble=(char)(highNibble+0x41-10);
			 input[offset*3]=(byte) highNibble;
			//second caculate the low four bit
			 char lowNibble=(char) (head&0x0f);
			 if(lowNibble>=0&&lowNibble<=9)
				 lowNibble=(char) (lowNibble+0x30);
			 else if(lowNibble>=10&&lowNibble<=15)
				 lowNibble=(char)(lowNibble+0x41-10);
			 input[offset*3+1]=(byte) lowNibble;
			//the last, add a ","
			 input[offset*3+2]=',';
			 offset++;
		 }
		 // Only the offset*3 filled bytes become the string; the rest of input is ignored.
		 return new String(input,0,offset*3); 
	 }
	 
	/**
	 * offer a common way to do the bytes array copy and make the array code style more prettier
	 * @param source
	 * @param start
	 * @param end
	 * @param dist
	 * @param begin
	 */
	public static void BytesArrayCopy(byte[] source,int start,int end,byte[] dist,int begin)
	{
		// An empty or null source copies nothing. Example: start 2, end 5, begin 0 copies
		// source[2..4] into dist[0..2]; dist must already be large enough, because only the
		// source-side indices are checked.
		if(source==null||source.length==0)
			return ;
		if(start<0||end<0||(end-start)>source.length||(end-start)<0||begin<0)
		{
			// On an illegal range the problem is only logged and dist is left untouched; callers
			// get no error back.
			Misc.i("Tools","Your start, end and begin index are not legal.");
			return ;
		}
		for(int i=start;i<end;i++)
		{
			dist[begin++]=source[i];
		}
	}
	
	
	/**
	 * second way, just return a new buffer from the source buffer with start and end,like java string substring function
	 * @param source
	 * @param start
	 * @param end
	 * @return
	 */
	public static byte[] BytesArrayCopy(byte[] source,int start,int end)
	{
		// Returns null both for an empty or null source and for an illegal range. Callers such as
		// getSongByIDV1Data and decodeID3V2 receive that null directly.
		byte[] ret=null;
		if(source==null||source.length==0)
			return null;
		if(start<0||end<0||(end-start)<0||(end-start)>source.length||end>source.length)
		{
			Misc.i("Tools","Your start and end index are not legal.");
		}
		else
		{
			// Half-open range like String.substring: start 3 and end 33 gives a 30-byte array
			// holding source[3..32].
			ret=new byte[end-start];
			for(int i=start,j=0;j<end-start&&i<end;i++,j++)
			{
				ret[j]=source[i];
			}
		}
		return ret;
	}
	
	/**
	 * offer a common way to merge two buffers
	 * @param front represent the front part byte array
	 * @param tail represent the tail part byte array
	 * @return
	 */
	public static byte[] mergeTwoBytesArrays(byte[] front,byte[] tail)
	 {
		 byte[] ret=null;
		 // When one side is null, the other array itself is returned, not a new one, so writes to
		 // the result also change that input.
		 if(front==null&&tail==null)
			 return ret;
		 else if(front==null)
		 {
			 return tail;
		 }
		 else if(tail==null)
		 {
			 return front;
		 }
		 else
		 {
			// Example: front of length 3 and tail of length 2 give a 5-byte array with the tail
			// starting at index 3.
			ret=new byte[front.length+tail.length];
 			 BytesArrayCopy(front, 0, front.length, ret, 0);
  			 BytesArrayCopy(tail,0,tail.length, ret,front.length);
		 }
		return ret;
	 }
	
	/**
	 * just convert a hex style mac address to a byte style mac address
	 * @param mac
	 * @return
	 */
	public static byte[] dealWithMacAddress(String mac)
	{
		 byte[] ret=null;
		 // Expects exactly 12 hex digits with no separators. "A1B2C3D4E5F6" becomes
		 // {0xA1,0xB2,0xC3,0xD4,0xE5,0xF6}; a non-hex pair makes parseInt throw
		 // NumberFormatException out of this method.
		 if(mac==null||mac.length()!=12)
			 return ret;
		 ret=new byte[6];
		 for(int i=0,j=0;i<mac.length();i=i+2,j++)
			 ret[j]=(byte)(Integer.parseInt(mac.substring(i, i+2), 16)&0xff);
		 return ret;
	 }
	
	/**
	 * convert byte style mac address to normal hex string
	 * @param buf
	 * @return
	 */
	public static String dealWithMacAddress(byte[] buf)
	{
		String ret=null;
		// Every byte of buf is converted, not only the first six, and no separators are added:
		// {0x0A,0x1B,...} gives "0A1B..." in uppercase.
		if(buf==null||buf.length<6)
			return ret;
		StringBuilder sb=new StringBuilder();
		for(byte b:buf)
		{
			int value=b&0xff;
			int high=value>>4;
			//caculate the high 4 bit code
			if(high>=0&&high<=9)
				high=0x30+high;
			else if(high>=10&&high<=15)
				high=0x41+high-10;
			sb.append((char)high);
			//tackle the low 4 bit code
			int low=value&0xf;
			if(low>=0&&low<=9)
				low=0x30+low;
			else if(low>=10&&low<16)
				low=0x41+low-10;
			sb.append((char)low);
		}
		return sb.toString();
	}
	
	/**
	 * convert a time(ms) to six bytes: year, month, day, hour, minute, second
	 * @param curTime
	 * @return
	 */
	public static byte[] dealWithCurTime(long curTime)
	{
		// A negative time returns null; every other value gives six bytes in local time.
		byte[] ret=new byte[6];
		if(curTime<0)
			ret=null;
		else
		{
			Date date=new Date(curTime);
			// Date.getYear is years since 1900 and getMonth counts from 0, so these bytes are not
			// calendar year and month. Only element [0] of each ubyteToBytes result is kept.
			ret[0]=LittleEndianUtils.ubyteToBytes(date.getYear())[0];  //year
			ret[1]=LittleEndianUtils.ubyteToBytes(date.getMonth())[0]; //month
			// Date.getDate returns the day of the month (1-31).
			ret[2]=LittleEndianUtils.ubyteToBytes(date.getDate())[0];   //day
			ret[3]=LittleEndianUtils.ubyteToBytes(date.getHours())[0]; //hour
			ret[4]=LittleEndianUtils.ubyteToBytes(date.getMinutes())[0]; //minute
			ret[5]=LittleEndianUtils.ubyteToBytes(date.getSeconds())[0]; //second
		}
		return ret;
	}
	
	/**
	 * make the listview show whole list in a scrollview
	 * @param listView
	 */
    public static void setListViewHeightBasedOnChildren(ListView listView) {  
        // get listview's adapter
        ListAdapter listAdapter = listView.getAdapter();   
        // Without an adapter the height is left as it is.
        if (listAdapter == null) {  
            // pre-condition
            return;  
        }
        int totalHeight = 0;  
        for (int i = 0; i < listAdapter.getCount(); i++) {  
            View listItem = listAdapter.getView(i, null, listView);  
            // A measure spec of 0 is UNSPECIFIED, so each row reports its natural height and not
            // one limited by the parent.
            listItem.measure(0, 0);  //computer the width and height of sub view
            totalHeight += listItem.getMeasuredHeight();  //add up the heights  
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();  
        // One divider sits between each pair of rows. Example: three rows of 50 px with a 2 px
        // divider give 150 + 2*2 = 154.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));  
        listView.setLayoutParams(params);  
        
    }
    
    /**
     * according id3v1 information to create a Song type object
     * @param id3v1
     * @return
     */
    public static Song getSongByIDV1Data(byte[] id3v1)
    {
    	Song song=null;
    	// The standard ID3v1 block is 128 bytes: "TAG" at 0..2, then 30-byte title, artist and
    	// album fields at 3, 33 and 63.
    	if(id3v1==null||id3v1.length<128)
    		return song;
    	try {
			// Each field is decoded as UTF-8 and trimmed to drop padding. If the encoding is
			// rejected, the catch leaves song null.
			String songName=(new String(Tools.BytesArrayCopy(id3v1, 3, 33),"utf-8")).trim();
			String songSinger=(new String(Tools.BytesArrayCopy(id3v1, 33, 63),"utf-8")).trim();
			String songAlbum=(new String(Tools.BytesArrayCopy(id3v1, 63, 93),"utf-8")).trim();
			// Reads a value at offset 97 as an unsigned duration. Anything outside 0..3600 is
			// stored as 0.
			long songDuritionTime=LittleEndianUtils.bytesToUint(id3v1, 97);
			if(songDuritionTime<0||songDuritionTime>3600)
				songDuritionTime=0;
			// The byte at 101 sets the download flag only when it is 0 or 1; other values leave
			// the Song's own default.
			int downLoadMark=LittleEndianUtils.bytesToUbyte(id3v1, 101);
			song=new Song(songName,songSinger,songAlbum);
			song.setSongDuritionTime(songDuritionTime);
			if(downLoadMark==1)
				song.SetIsDownload(true);
			else if(downLoadMark==0)
				song.SetIsDownload(false);
		}
    	catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return song;
    }
    /**
    * @param buffer 音频帧头部分的buffer
    * @return 音频时长
    */
    public static long decodeID3V2TLen(byte[] buffer)
    {
        // The buffer is read as a run of frames starting at offset 0, each with a 4-char ID, a
        // 4-byte big-endian size and 2 flag bytes, and 0 is returned if no length is found.
        if(buffer==null||buffer.length<10)
            return 0;
	   int  index=0;
	   long len = 0;
        try
        {
	        do
	        {
	            String title = new String(buffer,index,4);
	            index+=4;
	            
	            // Big-endian size. Example: bytes 00 00 00 06 give 6, so a "TLEN" frame header
	            // moves index by 4+4+2 = 10 and its 6 text bytes are read from there.
	            int FSize=(((buffer[index+0]&0xff)<<24)+
                        ((buffer[index+1]&0xff)<<16)+
                        ((buffer[index+2]&0xff)<<8)+
                        (buffer[index+3]&0xff));
	            index+=4;	
	            // skip the two flag bytes
	            index+=2;
	            
	            // A zero or negative size ends the scan, which also stops the walk at tag padding.
	            if(FSize<=0) return len;
	            
	            if (title.equals("TLEN"))
	            {
	            	String lenStr=new String(buffer,index,FSize);
                    // The frame text must be plain decimal digits. A parse failure, or a frame
                    // running past the buffer, is swallowed by the catch below and the method
                    // returns 0.
                    len=Long.parseLong(lenStr);
                    return len;
	            }
	            index+=FSize;
	        }while(index<buffer.length);
	    }
	    catch(Exception e){}
	    return len;
    }
    
    /**
     * 从id3v2获取专辑图片
     * @param buffer 文件头部分数据
     * @return 专辑图片的byte[]
     */
    public static byte[] decodeID3V2(byte[] buffer)
    {
        byte[] pic = null;
        // Walks frames exactly as decodeID3V2TLen does, but looks for the picture frame and
        // returns null if it is absent or the data is malformed.
        if(buffer==null||buffer.length<10)
            return pic;
	   int  index=0;
        try
        {
	        do
	        {
	            String title = new String(buffer,index,4);
	            index+=4;
	            
	            int FSize=(((buffer[index+0]&0xff)<<24)+
                        ((buffer[index+1]&0xff)<<16)+
                        ((buffer[index+2]&0xff)<<8)+
                        (buffer[index+3]&0xff));
	            index+=4;	
	            // skip the two flag bytes
	            index+=2;
	            
	            if(FSize<=0) return pic;
	            
	            if (title.equals("APIC"))
	            {
                    //application/jpg\0x00\x06\x00\x00\x00描述\x00
                    int subIndex = index;                  
                    while(buffer[subIndex++]!=0);//avoid "jpg"
                    while(buffer[subIndex++]!=0);//avoid "描述"
                    // After the MIME string and description, each ended by a 0 byte, two more
                    // bytes are skipped before the image data starts.
                    subIndex+=2;
                    // Image data runs to the end of the frame, index+FSize. If that passes the
                    // buffer end, BytesArrayCopy returns null.
                    return Tools.BytesArrayCopy(buffer,subIndex,index+FSize);
	            }
	            index+=FSize;
	        }while(index<buffer.length);
	    }
	    catch(Exception e){}
        return pic;
    }
    /**
     * change ipaddress(format:xxx.xxx.xxx.xxx) to integer value
     * @param ipAddr
     * @return
     */
    public static int TransIpToInt(String ipAddr)
	{
    	int i=0;
    	if(!ipAddr.equals(""))
    	{
		    String[] address=ipAddr.replace('.',' ').split(" ");
			int[] ipNums = new int[4];
			for(int j = 0; j < address.length; j++) 
			{
				// Fewer than four parts leave the rest as 0; more than four throw
				// ArrayIndexOutOfBoundsException.
				ipNums[j] = Integer.parseInt(address[j]);
				
			}
	       return  ipNums[0] + (ipNums[1] << 8) + (ipNums[2] << 16) + (ipNums[3] << 24);
    	}
		return i;
	}
    
    /**
     * change ipaddress(format:xxx.xxx.xxx.xxx) to byte[].
     * @param ipAddr
     * @return
     */
    public static byte[] TransIpToBytes(String ipAddr)
	{
		byte[] ipBuf = null;
		if(!ipAddr.equals(""))
		{
			String[] splitStrs = ipAddr.replace('.',' ').split(" ");
			ipBuf = new byte[4];
			for(int i = 0; i < splitStrs.length; i++)
			{
				ipBuf[i] = (byte) (Integer.parseInt(splitStrs[i])&0xff);
			}
		}
		return  ipBuf;
	}
    /**
     * translate a four bytes to a ipv4 address format string
     * @param buf
     * @return
     */
    public static String TransBytesIptoString(byte[] buf)
    {
    	String ret=null;
    	if(buf==null||buf.length<4)
    		return ret;
    	ret="";
        // Only the first four bytes are used; each is read unsigned, so (byte)192 prints as 192,
        // not -64.
        for(int i = 0; i < 4; i++) 
        {
        	int tmpInt=buf[i]&0xff;
        	ret=ret+Integer.toString(tmpInt)+".";
        }
        // Drops the trailing dot added by the loop.
        ret=ret.substring(0, ret.length()-1);
        return ret;
    }
    
    /**
	 * change  Bytes to Bitmap used for all photo sources
	 * and doing thumbnail conversion
	 * @param picBytes
	 * @param width
	 * @param height
	 * @return
	 */
	public static Bitmap BytesToBitMap(byte[] picBytes,int width,int height)
	{
		Bitmap bmp = null;//图片位图数据
		if(picBytes==null)
			return null;
		BitmapFactory.Options op = new BitmapFactory.Options();             //设置解析参数
		// Full pixel decode, not a bounds-only probe.
		op.inJustDecodeBounds = false;
		if(picBytes.length!=0)                                            //如果图片有内容则加载图片数据
		{
			bmp = BitmapFactory.decodeByteArray(picBytes, 0, picBytes.length, op);
			if(bmp!=null)
			{
				// ThumbnailUtils scales and center-crops to exactly width by height. An empty or
				// undecodable array returns null.
				bmp=ThumbnailUtils.extractThumbnail(bmp, width, height);
			}
		}
		return bmp;
	}
	
	public static Bitmap BytesBufferToBitmap(byte[] picBytes)
	{
		Bitmap bitmap = null;//图片位图数据
		if(picBytes==null)
			return null;
		BitmapFactory.Options op = new BitmapFactory.Options();             //设置解析参数
		op.inJustDecodeBounds = false;
		// A sample size of 2 halves each dimension while decoding: an 800x600 image comes back as
		// 400x300, with no crop.
		op.inSampleSize=2;
		bitmap = BitmapFactory.decodeByteArray(picBytes, 0, picBytes.length,op);
		return bitmap;
	}
	
    /**
     * According our demand to do thumbnail conversion
     * @param bitmap
     * @param width
     * @param heigth
     * @return
     */
	public static Bitmap getBitmapThumbnail(Bitmap bitmap,int width,int heigth)
	{
	 	if(bitmap==null)
	 		return null;
	 	return ThumbnailUtils.extractThumbnail(bitmap, width, heigth);
    }
	
	/**
	 * get picture byte stream ,jpg format
	 * @param pic
	 * @return
	 */
	public static byte[] getBitmapBytes(Bitmap pic)
	{
		byte[] data = null;
		if(pic == null)
		{
			return null;
		}
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		// JPEG at quality 20, which keeps the byte stream small at the cost of image detail.
		pic.compress(Bitmap.CompressFormat.JPEG, 20, byteStream);
		data = byteStream.toByteArray();
		return data;
	}
	/**
	 * change  Bytes to Bitmap used for private photos
	 * and doing thumbnail conversion
	 * @param picBytes
	 * @param width
	 * @param heigth
	 * @return
	 */
	public static Bitmap BytesToPriBitmap(byte[] picBytes,int width,int heigth)
	{
		// Same decode and center-crop as BytesToBitMap.
		Bitmap bmp = null;//图片位图数据
		if(picBytes==null)
			return null;
		BitmapFactory.Options op = new BitmapFactory.Options();             //设置解析参数
		op.inJustDecodeBounds = false;
		if(picBytes.length!=0)                                            //如果图片有内容则加载图片数据
		{
			bmp = BitmapFactory.decodeByteArray(picBytes, 0, picBytes.length, op);
			if(bmp!=null)
			{
				bmp=ThumbnailUtils.extractThumbnail(bmp, width, heigth);
			}
		}
		return bmp;
	}
	
	/**
	 * Compare two byte array is equal or not
	 * @param first
	 * @param second
	 * @return
	 */
	public static boolean compareBuffer(byte[] first,byte[] second)
	{
		boolean result=false;
		// Two null arrays compare as false, not equal; arrays of different lengths return false
		// without reading any bytes.
		if(first==null||second==null||(first.length!=second.length))
		{
			return result;
		}
		for(int i=0;i<first.length;i++)
		{
			if(first[i]!=second[i])
				return result;
		}
		result=true;
		return result;
	}
	 /** 获取本地默认网卡ip
	    * 
	    * @return String
	    */ 
	public static String getLocalHostIp()
    { 
         // When the system property is set it wins, and the interfaces are not scanned at all.
         String retIp = System.getProperty("hbms.local.address");
         if (retIp != null) return retIp;
         
         try 
         { 
             Enumeration index  =  NetworkInterface.getNetworkInterfaces();
             while(index.hasMoreElements())
             {
            	 NetworkInterface intf = (NetworkInterface)index.nextElement();
                         
                 String name = intf.getName();
                
                 // Substring match on the interface name, so any name containing one of these
                 // strings is skipped, not only exact names.
                 if(name.contains("rmnet") ||
                		 name.contains("sit") ||
                		 name.contains("p2p") ||
                		 name.contains("lo")||
                		 name.contains("ip6tnl")||
                		 name.contains("usb"))                	
                 {
                	 continue;
                 }
                           
            	 Enumeration enumIpAddr = intf.getInetAddresses();
                 while (enumIpAddr.hasMoreElements()) 
                 { // 循环遍历ip地址
                	 
                     InetAddress inetAddress = (InetAddress)enumIpAddr.nextElement();
                     if (!inetAddress.isLoopbackAddress()) 
                     {    
                         if (inetAddress instanceof Inet4Address) 
                         { 
                        	 // An IPv4 address on an "eth" interface is returned at once.
                        	 // Otherwise the scan goes on, and the last non-loopback IPv4 address
                        	 // seen is returned, or null if there is none.
                        	 retIp = new String(inetAddress.getHostAddress().toString());
                             if(name.contains("eth"))
                             {
                            	 return retIp;
                             }
                            
                         } 
                     } 
                 } 
             } 
         } 
         catch (SocketException e) 
         { 
             e.printStackTrace(); 
         } 
         return retIp; 
    } 
	
	/**
	 * check the cached album picture is exist
	 * @param s
	 * @return
	 */
	public static boolean isSongAlbumPicExist(Song s)
	{
		boolean r=false;
		if(s==null)
			return r;
		String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Same path pattern that catcheV2ApicToSdcard writes to.
		String albumPicPath = sdcardPath+"/hbms/albumpic/" + s.getSongSourceID() + "_" + s.getSongID()+".png";
		File file=new File(albumPicPath);
		if(file.exists())
			r=true;
		return r;
	}
	
	/**
	 * Get the mac address of the network interface bound to the given ip address
	 * return null: no mac address could be read
	 * @param ip
	 * @return
	 */
	 public static String getDeviceMacByIp(String ip)
	 {
		 String macStr=null; 
		 // Null or empty input returns null.
		 if(ip==null||ip.length()==0)
			 return macStr;
		 byte[] mac=null;
		 try
		 {
			// The MAC is only read on SDK levels above 9. If no interface owns the address, ne is
			// null, and the general catch below swallows the resulting exception, so null is
			// returned.
			NetworkInterface ne=NetworkInterface.getByInetAddress(InetAddress.getByName(ip));
			 if(Build.VERSION.SDK_INT>9)
  			  mac=ne.getHardwareAddress();
  			   
  			 if(mac!=null)
  			     macStr=Tools.dealWithMacAddress(mac);
		 }
		 catch (SocketException e1)
		 {
				e1.printStackTrace();
				return macStr;
		 } 
		 catch (UnknownHostException e) 
		 {
				e.printStackTrace();
				return macStr;
		 }
		 catch (Exception e) {}
			 return macStr;
	}	 
	 
	 /**                                                                   
	  * get local songs album picture                                                 
	  * @param s 
	  * @param width
	  * @param height
	  * @return
	  */
	public static Bitmap getAlbumPictureFromRmmc(Song s,int width,int height)
	{  
		Bitmap b = null;
		if(s==null)
			  return b;
	    String picPath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/hbms/albumpic/";

		// Loads the cached PNG written by catcheV2ApicToSdcard and center-crops it to width by
		// height; returns null if the file is missing or fails to decode.
		File file=new File(picPath+s.getSongSourceID()+"_"+s.getSongID()+".png");
		if(file.exists())
		{
          b=BitmapFactory.decodeFile(picPath+s.getSongSourceID()+"_"+s.getSongID()+".png");
		  if(b!=null)
		      b=getBitmapThumbnail(b,width,height);
		}
		return b;  
	}            
	/**
	 * get album path from phone;
	 * @param s
	 * @return
	 */
	public static String getSongAlbulmPicSdPath(Song s)
	{  
		String sdPath=null;
		if(s==null)
			  return sdPath;
	    String picPath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/hbms/albumpic/";

		File file=new File(picPath+s.getSongSourceID()+"_"+s.getSongID()+".png");
		if(file.exists())
		{
			// Returns a path only when the cached file exists, so a non-null result can be opened
			// directly.
			sdPath=file.getAbsolutePath();
		}
		return sdPath;
	}
	 
	 /**
     * 删除指定的文件或文件夹
     */
   public static boolean DeleteFolder(String sPath) 
    {
    	// A missing path returns false; otherwise a file or a whole directory tree is removed.
    	boolean flag = false;
    	File file = new File(sPath);
    	// 判断文件是否存在
    	if (!file.exists()) 
    	{
    		return flag;
    	}
    	else
    	{
    		// 判断是否为文件
    		if (file.isFile()) 
    		{
    			// 删除文件
    			return deleteFile(sPath);
    		}
    		else 
    		{
    			// 删除目录
    			return deleteDirectory(sPath);
    		}
    	}
    }

    /**
     * 删除单个文件
     * sPath被删除文件的文件名
     * 单个文件删除成功返回true，否则返回false
     */
   public static boolean deleteFile(String sPath) 
	{
		boolean flag = false;
		File file = new File(sPath);
		// 路径为文件且不为空则进行删除
		if (file.isFile() && file.exists()) 
		{
			file.delete();
			flag = true;
		}
		return flag;
	}

	/**
	 * 删除目录（文件夹）以及目录下的文件
	 * sPath 被删除目录的文件路径
	 * 目录删除成功返回true，否则返回false
	 */
   public static boolean deleteDirectory(String sPath) 
	{
		//如果sPath不以文件分隔符结尾，自动添加文件分隔符
		if (!sPath.endsWith(File.separator)) 
		{
			// The trailing separator is added so the path is always treated as a directory.
			sPath = sPath + File.separator;
		}
		File dirFile = new File(sPath);
		//如果dir对应的文件不存在，或者不是一个目录，则退出
		if (!dirFile.exists() || !dirFile.isDirectory())
		{
			return false;
		}
		boolean flag = true;
		//删除文件夹下的所有文件(包括子目录)
		File[] files = dirFile.listFiles();
		// Children are removed depth first, and the loop stops at the first failure, leaving the
		// remaining entries and this directory in place.
		for (int i = 0; i < files.length; i++) 
		{
			//删除子文件
			if (files[i].isFile()) 
			{
				flag = deleteFile(files[i].getAbsolutePath());
				if (!flag) 
				{
					break;
				}
			}
			else //删除子目录
			{
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag) 
				{
					break;
				}
			}
		}
		if (!flag) 
		{
			return false;
		}
		//删除当前目录
		if (dirFile.delete()) 
		{
			return true;
		}
		else 
		{
			return false;
		}
	}
   
   	public static boolean isSupportedMusicFormat(Device player,long songID)
	{
		boolean r=false;
		if(player==null)
			return r;
		ArrayList<Integer> funcType=player.getFuncPropBuffer();
		// A device with no function list is treated as able to play every format.
		if(funcType==null||funcType.isEmpty())
		{
			r=true;
		}
		else
		{
			int playfunc_flag=-1;
			// The format number sits in bits 28 and up of the song ID. Example: songID 0x20000005
			// gives 2, which maps to function 0x82.
			long source_type = songID>>28;
			switch ((int)source_type) {
			case 0:                   // "mp3"
				playfunc_flag=0x80;
				break;
			case 1:                   // "wma"
				playfunc_flag=0x81;
				break;
			case 2:                   // "wav"
				playfunc_flag=0x82;
				break;
			case 3:                   // "mod"
				playfunc_flag=0x83;
				break;
			case 4:                   // "ra"
				playfunc_flag=0x84;
				break;
			case 5:                   // "cd"
				playfunc_flag=0x85;
				break;
			case 6:                   // "aac"
				playfunc_flag=0x86;
				break;
			case 7:                   // "mid"
				playfunc_flag=0x87;
				break;
			case 8:                   // "ogg"
				playfunc_flag=0x88;
				break;
			case 9:                   // "md"
				playfunc_flag=0x89;
				break;
			case 10:                   // "m4a"
				playfunc_flag=0x8A;
				break;
			case 11:                  // "asf"
				playfunc_flag=0x8B;
				break;
			case 12:                  // "flac"
				playfunc_flag=0x8C;
				break;
			case 13:                  // "ape"
				playfunc_flag=0x8D;
				break;
			}
		    // Formats outside 0..13 keep -1, so they are supported only if the device lists -1.
		    // The int is autoboxed to Integer for the list lookup.
		    if(funcType.contains(playfunc_flag))
		    	r=true;
		}
		return r;
	}
   
   
   /**
	 * 用来保存异常信息到文件
	 * 
	 * @param ex 发生的异常对象
	 * @return 文件的完全路径
	 */
	public static String saveExceptionInfoToFile(Throwable ex) 
	{
		String filePath = null;
		try 
		{
			Properties deviceCrashInfo = new Properties();
			Writer info = new StringWriter();          
		    PrintWriter printWriter = new PrintWriter(info);          
		    // The trace of ex is written first, then each cause down the chain, all into one
		    // string.
		    ex.printStackTrace(printWriter);          
		    for(Throwable cause = ex.getCause(); cause != null; cause = cause.getCause())
		    {
		    	cause.printStackTrace(printWriter);          
		    }          
		    String result = info.toString();          
		    printWriter.close();          
		    String message = ex.getLocalizedMessage()==null? "null":ex.getLocalizedMessage();
		    // Properties.store escapes the multi-line trace so it fits on one key line in the
		    // file.
		    deviceCrashInfo.put("EXEPTION", message);
		    deviceCrashInfo.put("STACK_TRACE", result);
			Time t=new Time("GMT+8"); 
			t.setToNow(); // 取得系统时间。
			StringBuilder  sb = new StringBuilder();
			// The fields are joined with dashes into a name like exception-Y-M-D-h-m-s.txt;
			// Time.month counts from 0. Two crashes within the same second write to the same file
			// name.
			sb.append(t.year).append("-");
			sb.append(t.month).append("-");
			sb.append(t.monthDay).append("-");
			sb.append(t.hour).append("-");
			sb.append(t.minute).append("-");
			sb.append(t.second);  
			String fileDir="/mnt/sdcard/hbms"; 
			File fp = new File(fileDir);
		  	if (!fp.exists()) {
		  		fp.mkdirs();
		  	}
			filePath = fileDir+"/exception-" + sb.toString() + ".txt";
			FileOutputStream trace = new FileOutputStream(
					new File(filePath));
			// Errors creating the directory or file are caught below; they are logged and the
			// method returns null instead of a path.
			deviceCrashInfo.store(trace, "");
			trace.flush();
			trace.close();
			return filePath;
		}
		catch (Exception e) 
		{
			Log.e(TAG, "saveExceptionInfoToFile:an error occured while writing report file...",
					e);
		}
		return null;
	}
	
	/**
	 * 判断歌曲是否在本地目录下存在
	 * @param s
	 * @return
	 */
	public static boolean isSongAlreadyDownload( Song s)
	{
		String ext;
		boolean r=false;
		if(s!=null)
		{
			// Uses the raw shift without a 0xf mask, so IDs with higher bits set give an empty
			// extension.
			int song_format_id = (int) (s.getSongID()>>28);
			ext=getSongFormatExtention(song_format_id);
		    // Cached songs are named <songName>_<songID>.<extension> under the hbms/cache folder
		    // of external storage.
		    File songDir = new File(Environment.getExternalStorageDirectory()+ "/hbms/cache//"+ s.getSongName()+"_"+s.getSongID()+"."+ext);
		    if(songDir.exists())
			  r=true; 
		}
		return r;
	}
	
	public static String getSongFormatExtention(Song s)
	{
		// A null Song gives an empty string.
		String r="";
        if(s!=null)
        {
        	long songID=s.getSongID();
        	r=getSongFormatExtention(songID);
        }
        return r;
	}
	
	public static String getSongFormatExtention(long songID)
	{
		String r="";
		// The 0xf mask keeps only four bits. Example: songID 0xC0000001 gives 12, so the result is
		// "flac"; 14 and 15 give "".
		int song_format_id = (int) ((songID >>28)&0xf);
		switch (song_format_id) {
		case 0:      // "mp3"
			r="mp3";
			break;
		case 1:      // "wma"
			r="wma";
			break;
		case 2:      // "wav"
			 r="wav";
			break;
		case 3:      // "mod"
			 r="mod";
			break;
		case 4:      // "ra"
		  	 r="ra";
			break;
		case 5:      // "cd"
		  	 r="cd";
			break;
		case 6:   // "aac"
			 r="aac";
			break;
		case 7:        // "mid"
			 r="mid";
			break;
		case 8:        // "ogg"
			 r="ogg";
			break;
		case 9:     // "md"
			 r="md";
			break;
		case 10:     // "m4a"
			 r="m4a";
			break;
		case 11:     // "asf"
			 r="asf";
			break;
		case 12:       // "flac"
			      r="flac";
			break;
		case 13:       // "ape"
			      r="ape";
			break;
		}    
		return r;
	}
	
	public static String getSongFormatExtention(int formartId)
	{
		String r="";
		// Same table as the long overload, but without masking; any value outside 0..13 gives "".
		switch (formartId) {
		case 0:      // "mp3"
			r="mp3";
			break;
		case 1:      // "wma"
			r="wma";
			break;
		case 2:      // "wav"
			 r="wav";
			break;
		case 3:      // "mod"
			 r="mod";
			break;
		case 4:      // "ra"
		  	 r="ra";
			break;
		case 5:      // "cd"
		  	 r="cd";
			break;
		case 6:   // "aac"
			 r="aac";
			break;
		case 7:        // "mid"
			 r="mid";
			break;
		case 8:        // "ogg"
			 r="ogg";
			break;
		case 9:     // "md"
			 r="md";
			break;
		case 10:     // "m4a"
			 r="m4a";
			break;
		case 11:     // "asf"
			 r="asf";
			break;
		case 12:       // "flac"
			      r="flac";
			break;
		case 13:       // "ape"
			      r="ape";
			break;
		}    
		return r;
	}
	/**
	 * 
	 * @param songFormat  歌曲格式ID
	 * @return  播放该格式所需的功能号，未知格式返回-1
	 */
	public static int getPlayerSongFormatFunctionNo(int songFormat)
	{
	  int funcType=-1;	
	  // Same 0x80+format mapping used inside isSupportedMusicFormat.
	  switch(songFormat)
	  {
		  case 0:
			  funcType=0x80;
			  break;
		  case 1:
			  funcType=0x81;
			  break;
		  case 2:
			  funcType=0x82;
			  break;
		  case 3:
			  funcType=0x83;
			  break;
		  case 4:
			  funcType=0x84;
			  break;
		  case 5:
			  funcType=0x85;
			  break;
		  case 6:
			  funcType=0x86;
			  break;
		  case 7:
			  funcType=0x87;
			  break;
		  case 8:
			  funcType=0x88;
			  break;
		  case 9:
			  funcType=0x89;
		      break;
		  case 10:
			  funcType=0x8A;
			  break;
		  case 11:
			  funcType=0x8B;
			  break;
		  case 12:
		      funcType=0x8C;
			  break;
		  case 13:
			  funcType=0x8D;
			  break;
		  }
		return funcType;
	}
	/**
	  * 删除指定MAC地址的设备相关的位图
	  * @param mac 
	  */
	 public static void deleteAlbumBySvrMac(String mac)
	 {
		// Deletes every file in the album cache whose name contains the MAC in uppercase; a
		// lowercase MAC in a file name is not matched.
		if(mac==null||TextUtils.isEmpty(mac))
			return;
		String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		String albumPicPath = sdcardPath+"/hbms/albumpic/";
		File pic_cache_dir = new File(albumPicPath);
		if(pic_cache_dir.exists()&&pic_cache_dir.isDirectory())
		{
			for (File file : pic_cache_dir.listFiles())
			{
				if(file.getName().contains(mac.toUpperCase()))
					file.delete();  //删除文件
			}
		}
	 }
	 	 
	 /**
	  * 将一个中文转化为拼音
	  * @param hanzi 中文
	  * @return  拼音
	  */
	 public static String toPinYin(char hanzi)
	 {
        // Lowercase pinyin with tone marks and ü written as a Unicode letter.
        HanyuPinyinOutputFormat hanyuPinyin=new HanyuPinyinOutputFormat();
        hanyuPinyin.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        hanyuPinyin.setToneType(HanyuPinyinToneType.WITH_TONE_MARK);
        hanyuPinyin.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
        String[] tempPinyinStr=null;
        // Only the CJK range 0x4E00..0x9FA5 is looked up. Other characters, and characters with no
        // reading, come back unchanged.
        if(hanzi>=0x4E00&&hanzi<=0x9FA5)
        {
          try {
			tempPinyinStr =PinyinHelper.toHanyuPinyinStringArray(hanzi,hanyuPinyin);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
        }
        //--[0]代表第一个读音---
        if(tempPinyinStr==null||tempPinyinStr.length==0)
            return String.valueOf(hanzi);
        // A character with several readings gives only its first.
        return tempPinyinStr[0];
	 }
	 
    /**
     * 中文转换拼音
     * @param chinese
     * @return
     */
	public static String cn2Spell(String chinese)  
	{      
		StringBuffer pybf = new StringBuffer();      
		char[] arr = chinese.toCharArray();      
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();      
		defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);      
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);      
		defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);      
		for (int i = 0; i < arr.length; i++)
		{         
		   	  // Chars above 128 are looked up, toneless and lowercase, and the first reading is
		   	  // used. Ones with no reading are kept as they are; if the library throws, that char
		   	  // is left out of the result.
		   	  if (arr[i] > 128)
			  {             
			     try 
			     {                 
			         String[] strs = PinyinHelper.toHanyuPinyinStringArray(arr[i], defaultFormat);                 
			         if (strs != null)
			         {                     
			                pybf.append(strs[0]);                 
			         }
			         else 
			         {                     
			                pybf.append(arr[i]);                 
			         }             
			      } 
			     catch (BadHanyuPinyinOutputFormatCombination e) 
			     {                 
			       e.printStackTrace();             
			     }         
			   } 
			   else 
			   {             
			      // ASCII characters, digits and spaces included, pass through unchanged.
			      pybf.append(arr[i]);         
			   }      
		}      
		return pybf.toString();  
    }
	
	 /**从v2标签中获取得专辑图片并缓存在sd卡上
	 * @param b
	 * @param source_id
	 * @param song_id
	 */
	public static void catcheV2ApicToSdcard(Bitmap b,String source_id,long song_id)
	{
		// A null bitmap or an empty source ID writes nothing.
		if(b==null||source_id==null||source_id.length()==0)
			return;
		String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		String albumPicPath = sdcardPath+"/hbms/albumpic/";
		File picDir = new File(albumPicPath);
		if(!picDir.exists())
			picDir.mkdirs();
		String singPicFilePath = albumPicPath+source_id+"_"+song_id+".png";
		File picFile = new File(singPicFilePath);
		// An existing cached picture is never overwritten, so the first image saved for a song
		// stays.
		if(!picFile.exists())
		{	
		   try {
			 if(picFile.createNewFile())//创建一个新文件
			 {
				 FileOutputStream picOut=new FileOutputStream(picFile);
				 // For PNG the quality value is ignored, since the format is lossless. Write
				 // errors are swallowed, and a partly written file may be left behind.
				 b.compress(Bitmap.CompressFormat.PNG, 0,picOut);
				 picOut.close();
			 }        		
		   	} catch (IOException e) {}
		   catch(Exception e){}
		}
	}
	
	public static void main(String[] args)  
	{  
		String ret=Tools.TransBytesIptoString(new byte[]{(byte)192,(byte)168,1,(byte)173});
  
	    System.out.println(ret);
	} 
	
	public static String replaceEscapeCharacter(String oldString){  
        // Puts an extra backslash before each literal backslash-letter pair: the two characters \n
        // become the three characters \\n. This acts on backslash text, not on real newline or tab
        // characters.
        return  oldString.replace("\\u", "\\\\u")  
        .replace("\\r", "\\\\r")  
        .replace("\\n", "\\\\n")  
        .replace("\\f", "\\\\f")  
        .replace("\\t", "\\\\t")  
        .replace("\\b", "\\\\b");  
	}  
	
	/**
	 * collect the mp3 files larger than 1024000 bytes under the given path
	 * @param path
	 * @return
	 */
	@SuppressLint("NewApi") 
    public static ArrayList<File> getAllFiles(String path) {
		
		        // A new retriever replaces the shared one on every call, so a recursive call
		        // leaves mmr pointing at the subfolder's instance.
		        mmr=  new MediaMetadataRetriever(){		        
		        @Override
		        public void setDataSource(String path) 
		                throws IllegalArgumentException {
		            super.setDataSource(path);
		        }
		    };

	        // Each call keeps its own list, and the results of subfolders are merged into it.
	        ArrayList<File> files=new ArrayList<File>();
	        File[] fileNames = new File(path).listFiles();
	        // listFiles returns null when path is not a readable directory, and then the method
	        // returns null.
	        if (fileNames != null) {
	            for (File f : fileNames) {
	                if (f.isDirectory()) {
	                    // The files found under the subfolder are added to this call's list.
	                    ArrayList<File> sub=getAllFiles(f.getAbsolutePath());
	                    if(sub!=null)
	                        files.addAll(sub);
	                } else if (f.getName().indexOf(".mp3") > 0 
	                	&& (f.getAbsoluteFile())!=null&&f.length()>1000L*1024) {
	                	files.add(f);
	              		// A file the retriever cannot open makes setDataSource throw, and that
	              		// exception stops the whole scan.
	              		mmr.setDataSource(f.getAbsolutePath());
	                    //标题
	                    String sTitle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
	           		   //作者
	                    String sAuthor = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
	           		     //专辑
	           		    String  sAlbum = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
	                    String sPath=f.getAbsolutePath();
	                    String sMimeType = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
	                    //时长
	                    String  sDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
	                }
	            }
	            // Nested calls also assign allFiles, but the top-level call assigns last, so
	            // afterwards it holds the complete list.
	            allFiles=files;
	            return allFiles;
	        }
	        return null;
	 }

}
