/*
 * Holds shared protocol constants and debug helpers: numeric command codes for device discovery,
 * command channels, attributes, MP3 listing and streaming, audio recording and file download, plus
 * internal message, timer and status ids, and the charset names used when decoding. getMsgString
 * turns any of these ids into a printable label for logs. String2HexString and Byte2HexString
 * render text or bytes as comma-separated uppercase hex. Both write into the one static hexbuf, so
 * each call overwrites what the previous call left there. The remaining methods copy byte ranges
 * and convert between 12-digit hex MAC strings and 6-byte arrays.
 */
package com.belvero.datas;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import junit.framework.Assert;

public class Util
{
	public final static int version = 204;
	public final static String release_verion = "v2.0.4";
	public final static String s_charset_iso88591 = "ISO-8859-1";
	public final static String s_charset_utf8 = "utf-8";
	public final static String s_charset_gb2312 = "gb2312";
	public final static String s_charset_utf16 = "UTF-16";
	public final static String s_charset_utf16BE = "UTF-16BE";

	/**
	 * Codes in 0x01xx cover discovery, the command channel and attributes. Each request code is
	 * followed by its response code at request+1, e.g. 0x0107 get request and 0x0108 get response.
	 */
	public final static int Cmd_discover_req = 0x0101;				// 设备发现请求
	public final static int Cmd_discover_rsp = 0x0102;				// 设备发现应答
	public final static int Cmd_socket_create_req = 0x0103;			// 命令通道创建请求
	public final static int Cmd_socket_create_rsp = 0x0104;			// 命令通道创建应答
	public final static int Cmd_socket_keepalive_req = 0x0105;		// 命令通道保持请求
	public final static int Cmd_socket_keepalive_rsp = 0x0106;		// 命令通道保持应答
	public final static int Cmd_attribute_get_req = 0x0107;			// 属性请求
	public final static int Cmd_attribute_get_rsp = 0x0108;			// 属性应答
	public final static int Cmd_attribute_set_req = 0x0109;			// 属性设置
	public final static int Cmd_attribute_set_rsp = 0x010a;			// 属性设置应答
	public final static int Cmd_attribute_changed_ind = 0x010b;	    // 属性改变(数据暂未定)
	/**
	 * The 0x02xx codes keep the same request/response pairing, e.g. ID3V1 0x0201/0x0202 and status
	 * inquiry 0x020a/0x020b. Cmd_source_Change_Notification takes 0x0209, which lies between
	 * 0x0208 and 0x020a even though it is declared after them.
	 */
	public final static int Cmd_ID3V1_req = 0x0201;
	public final static int Cmd_ID3V1_rsp = 0x0202;
	public final static int Cmd_ID3V2_req = 0x0203;
	public final static int Cmd_ID3V2_rsp = 0x0204;
	public final static int Cmd_Mp3_Stream_get = 0x0205;
	public final static int Cmd_Mp3_Stream_cancel = 0x0206;
	public final static int Cmd_Mp3_Stream_operation_rsp = 0x0207;
	public final static int Cmd_Mp3_Stream_status = 0x0208;
	public final static int Cmd_Mp3_Stream_Status_Inquiry_req = 0x020a;
	public final static int Cmd_Mp3_Stream_Status_Inquiry_rsp = 0x020b;
	public final static int Cmd_source_Change_Notification = 0x0209;

	public final static int Cmd_Mp3_Search_req = 0x020c;
	public final static int Cmd_Mp3_Search_rsp = 0x020d;


	public final static int Cmd_AudioRecord_start_req = 0x0211;
	public final static int Cmd_AudioRecord_start_rsp = 0x0212;
	public final static int Cmd_AudioRecord_stop_req  = 0x0213;

	public final static int Cmd_File_get   		             = 0x0215;
	public final static int Cmd_File_cancel   		         = 0x0216;
	public final static int Cmd_File_status                  = 0x0217;
	public final static int Cmd_File_Download_job_inq        = 0x0218;
	public final static int Cmd_File_Download_job_inq_rsp    = 0x0219;
	public final static int Cmd_File_Download_job_mng        = 0x021a;
	public final static int Cmd_File_Download_job_mng_rsp    = 0x021b;
	public final static int Cmd_ID3V1_req_1                  = 0x021C;
	public final static int Cmd_ID3V1_rsp_1                  = 0x021D;


	/**
	 * Labels returned by getMsgString for the matching command codes; any code without an entry
	 * there gets the default label.
	 */
	public final static String str_Cmd_discover_req = "设备发现应答";
	public final static String str_Cmd_socket_create_req = "命令通道创建请求";
	public final static String str_Cmd_socket_keepalive_req = "命令通道保持请求";
	public final static String str_Cmd_socket_keepalive_rsp = "命令通道保持应答";
	public final static String str_Cmd_ID3V1_req = "Mp3列表ID3V1请求";
	public final static String str_Cmd_ID3V1_req_1 = "Mp3列表ID3V1请求,Json";
	public final static String str_Cmd_ID3V2_req = "Mp3头部ID3V2请求";
	public final static String str_Cmd_Mp3_Stream_get = "Mp3数据传输开始请求";
	public final static String str_Cmd_Mp3_Stream_cancel = "Mp3数据传输取消请求";

	/**
	 * Socket event ids start at 0x8100, so they stay apart from the protocol codes in
	 * 0x01xx–0x02xx and from the 0x80xx ids below.
	 */
	public final static int MSG_CreateSocket_Success = 0x8100+0x00;  //33024
	public final static int MSG_DisConnect_Ind        = 0x8100+0x01;  //33025
	public final static int MSG_Received_NewData      = 0x8100+0x02;  //33026
	public final static int MSG_ConnectSocket_Timeout = 0x8100+0x03;  //33027
	public final static int MSG_SSocket_Error_Ind     = 0x8100+0x04;  //33028  UDP:socket works abnormal


	/**
	 * Stream and recording indications use the 0x9000 block, so these values differ from every
	 * other id in this class.
	 */
	public final static int	MSG_MMI_Stream_SendEnd_Ind      = 0x9000;
	public final static int	MSG_MMI_Stream_Send_Accept       = 0x9001;
	public final static int	MSG_MMI_Stream_Send_Fail         = 0x9002;
	public final static int	MSG_MMI_Stream_Send_Wait         = 0x9003;
	public final static int	MSG_MMI_RTvoice_Record_Ind       = 0x9004;
	public final static int	MSG_MMI_Stream_Sending_Ind       = 0x9005;

	/**
	 * Ids from 0x8001 to 0x800c are split among these error codes, the SSocket messages and the
	 * two timers without sharing a value. getMsgString depends on that, because each of its case
	 * labels must be unique.
	 */
	public final static int Error_Code_Service_CreateSuccess = 0x8001;
	public final static int Error_Code_Service_MEDIA_SCANNER_FINISHED = 0x8002;
	public final static int Error_Code_Test = 0x8003;

	public final static String str_Error_Code_Service_CreateSuccess = "音源服务创建成功";
	public final static String str_Error_Code_Service_MEDIA_SCANNER_FINISHED = "多媒体重新扫描";

	//设备状态信息
	public final static int DEVICE_SUPPORT_LIST = 0x0;			//String[] 支持的状态列表
	public final static int DEVICE_NAME = 0x1;					//String 设备名称
	public final static int DEVICE_ROOM = 0x2;				    //String 设备房间名称：客厅
	public final static int DEVICE_SONGQUEUE_MAX = 0xe;	    //int 设备支持歌曲的最大数目

	public final static int DEVICE_STATUS_IDENTITY = 0xd;		//int 0：Music, 1:Radio, 2:Navigation,3:Call, 4:Aux,5:BlueTooth

	//定时器
	public final static int Discover_Send_Timer = 0x8009;
	public final static int SingleSocket_Send_Timer = 0x8008;

	//SingleSocket内部消息.
	public final static int SSocket_Send_Msg = 0x8004;
	public final static int SSocket_Send_SongID3V2 = 0x8005;
	public final static int SSocket_Prepare_SendJob = 0x8006;
	public final static int SSocket_Do_SendJob = 0x8007;


	public final static int SSocket_Send_Fail_to_Close = 0x800a;
	public final static int SSocket_Socket_Error_to_Close = 0x800b;
	public final static int SSocket_Socket_New_Client = 0x800c;


	//other msg of UI.
	public final static int MSG_SEND_SONG_DOWNLOAD_TIMEOUT = 0x03ec;	//0x03ec

	/**
	 * Caps how many characters or bytes one hex dump covers. hexbuf holds three output bytes per
	 * input unit, so 10*1024 units need 30720 bytes; the array is one byte larger than that.
	 */
	final static private int MAX_FRAME_LENTH = 10*1024;
	// 每个字符占三个字节：两位十六进制加一个逗号
	static byte [] hexbuf = new byte[MAX_FRAME_LENTH*3+1];
	/**
	 * Returns null for null input and "" for an empty string. Each char becomes two hex digits and
	 * a comma, so "AB" becomes "41,42,".
	 */
	public static String String2HexString(String str) {
		if (str != null) {

			int i = 0;
			// Input longer than the cap is still converted, but the loop condition stops at the
			// first MAX_FRAME_LENTH characters.
			if(str.length() > MAX_FRAME_LENTH){
				Log.v("fanfan","String2HexString 太长了不能打印 "+MAX_FRAME_LENTH);
			}
			for(i = 0; i < str.length() && i < MAX_FRAME_LENTH; i++){
				// For a char in 0..0xFF, shifting right by 4 leaves the high nibble 0..15. Adding
				// '0' maps 0–9 to digits, and adding 'A'-10 maps 10–15 to 'A'–'F', e.g. 12 becomes
				// 'C'.
				char h_c = (char)(str.charAt(i)>>4);
				if(h_c>=0&&h_c<=9)
					h_c += '0';
				else if(h_c>=10&&h_c<16)
					h_c += ('A'-10);
				hexbuf[i*3] = (byte) h_c;
				char l_c = (char)(str.charAt(i)&0x0f);
				if(l_c>=0&&l_c<=9)
					l_c += '0';
				else if(l_c>=10&&l_c<16)
					l_c += ('A'-10);
				hexbuf[i*3+1] = (byte) l_c;
				hexbuf[i*3+2] = ',';
			}
			// Uses i*3 bytes, so the result keeps the comma after the last character.
			String hex_s = new String(hexbuf,0,i*3);
			return hex_s;
		}
		return null;
	}

	/**
	 * 两个byte之间用,隔开
	 */
	public static String Byte2HexString(byte[]bytebuffer,int offset,int count) {
		// Converts count bytes starting at offset. It returns null when the buffer is null or when
		// offset+count runs past its end, and "" when count is 0.
		int i =0;
		int j =0;
		if(bytebuffer == null)
		{
			return null;
		}
		if((offset+count)>bytebuffer.length)
		{
			return null;
		}

		for(i = offset; i < offset+count; i++)
		{
			j = bytebuffer[i];
			// Masking with 0xff turns a negative byte such as (byte)0xF0, read as -16, back into
			// 240, so both nibbles are in range 0..15.
			j = j & 0xff;
			char h_c = (char)(j>>4);
			if(h_c>=0&&h_c<=9)
				h_c += '0';
			else if(h_c>=10&&h_c<16)
				h_c += ('A'-10);
			else
				Assert.assertTrue(false);
			// The output index is i-offset, so output starts at hexbuf[0] whatever offset is;
			// offset 2 and count 1 on {0,0,0x1F} gives "1F,".
			hexbuf[(i-offset)*3] = (byte) h_c;
			char l_c = (char)(j&0x0f);
			if(l_c>=0&&l_c<=9)
				l_c += '0';
			else if(l_c>=10&&l_c<16)
				l_c += ('A'-10);
			else
				Assert.assertTrue(false);
			hexbuf[(i-offset)*3+1] = (byte) l_c;
			hexbuf[(i-offset)*3+2] = ',';
		}
		String str = null;
		try
		{
			// ISO-8859-1 maps each byte to the char with the same value, so the ASCII digits,
			// letters and commas come through unchanged.
			str = new String(hexbuf,0,(i-offset)*3,s_charset_iso88591);
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return "打印编码错误";
		}
		return str;
	}

	/**
	 * Maps an id from any of the groups above to a label. Ids without a case, including response
	 * codes not listed, return the default "消息错误".
	 */
	public static String getMsgString(int msgid) {
		String type = "消息错误";
		switch (msgid) {
			case Cmd_discover_req:
				type = str_Cmd_discover_req;
				break;
			case Cmd_socket_create_req:
				type = str_Cmd_socket_create_req;
				break;
			case Cmd_socket_keepalive_req:
				type = str_Cmd_socket_keepalive_req;
				break;
			case Cmd_attribute_get_req:
				type = "属性查询请求";
				break;
			case Cmd_attribute_get_rsp:
				type = "属性查询应答";
				break;
			case Cmd_attribute_set_req:
				type = "属性设置请求";
				break;
			case Cmd_attribute_set_rsp:
				type = "属性设置应答";
				break;
			case Cmd_ID3V1_req:
				type = str_Cmd_ID3V1_req;
				break;
			case Cmd_ID3V2_req:
				type = str_Cmd_ID3V2_req;
				break;
			case Cmd_Mp3_Stream_get:
				type = str_Cmd_Mp3_Stream_get;
				break;
			case Cmd_Mp3_Stream_cancel:
				type = str_Cmd_Mp3_Stream_cancel;
				break;
			case MSG_CreateSocket_Success:
				type = "MSG_CreateSocket_Success";
				break;
			case MSG_DisConnect_Ind:
				type = "MSG_DisConnect_Ind";
				break;
			case MSG_Received_NewData:
				type = "MSG_Received_NewData";
				break;
			case MSG_ConnectSocket_Timeout:
				type = "MSG_ConnectSocket_Timeout";
				break;
			case MSG_MMI_Stream_SendEnd_Ind:
				type = "MSG_MMI_Stream_SendEnd_Ind";
				break;
			case MSG_MMI_Stream_Send_Accept:
				type = "MSG_MMI_Stream_Send_Accept";
				break;
			case MSG_MMI_Stream_Send_Fail:
				type = "MSG_MMI_Stream_Send_Fail";
				break;
			case MSG_MMI_Stream_Send_Wait:
				type = "MSG_MMI_Stream_Send_Wait";
				break;
			case MSG_MMI_RTvoice_Record_Ind:
				type = "MSG_MMI_RTvoice_Record_Ind";
				break;
			case MSG_MMI_Stream_Sending_Ind:
				type = "MSG_MMI_Stream_Sending_Ind";
				break;
			case Error_Code_Service_CreateSuccess:
				type = str_Error_Code_Service_CreateSuccess;
				break;
			case Error_Code_Service_MEDIA_SCANNER_FINISHED:
				type = str_Error_Code_Service_MEDIA_SCANNER_FINISHED;
				break;
			case SSocket_Prepare_SendJob:
				type = "SSocket_Prepare_SendJob";
				break;
			case SSocket_Do_SendJob:
				type = "SSocket_Do_SendJob";
				break;
			case SSocket_Send_Fail_to_Close:
				type = "SSocket_Send_Fail_to_Close";
				break;
			case SSocket_Socket_Error_to_Close:
				type = "SSocket_Socket_Error_to_Close";
				break;
			case SSocket_Socket_New_Client:
				type = "SSocket_Socket_New_Client";
				break;
			case MSG_SSocket_Error_Ind:
				type = "MSG_SSocket_Error_Ind";
				break;
			case Cmd_Mp3_Stream_Status_Inquiry_req:
				type = "Cmd_Mp3_Stream_Status_Inquiry_req";
				break;
			case Cmd_Mp3_Stream_Status_Inquiry_rsp:
				type = "Cmd_Mp3_Stream_Status_Inquiry_rsp";
				break;

			case Cmd_Mp3_Search_req:
				type = "Cmd_Mp3_Search_req";
				break;

			case Cmd_AudioRecord_start_req:
				type = "Cmd_AudioRecord_start_req";
				break;

			case Cmd_AudioRecord_stop_req:
				type = "Cmd_AudioRecord_stop_req";
				break;

			case Cmd_ID3V1_req_1:
				type = str_Cmd_ID3V1_req_1;
				break;

			case Cmd_File_get:
				type = "Cmd_File_get";
				break;

			case Cmd_File_cancel:
				type = "Cmd_File_cancel";
				break;

			case Cmd_File_status:
				type = "Cmd_File_status";
				break;

			case Cmd_File_Download_job_inq:
				type = "Cmd_File_Download_job_inq";
				break;

			case Cmd_File_Download_job_mng_rsp:
				type = "Cmd_File_Download_job_mng_rsp";
				break;

			case Cmd_File_Download_job_mng:
				type = "Cmd_File_Download_job_mng";
				break;

			default:
				break;
		}
		return type;
	}

	/**
	 * Returns a new array holding length bytes copied from p_src starting at offset. A null
	 * source, a negative offset or a range past the end fails a junit assertion, which throws
	 * instead of returning.
	 */
	public static byte[] mallocBytesFromBytes(byte []p_src,int offset,int length){
		Assert.assertTrue(p_src!=null);
		Assert.assertTrue(offset>=0 && offset+length <= p_src.length);
		byte[]p_new = new byte[length];
		if(p_new == null)
		{
			return null;
		}
		System.arraycopy(p_src,offset,p_new,0,length);
		return p_new;
	}

	// 格式转换
	// 将：xxxxxxxxxxxx(12) 转成 byte[6]
	// 返回 null 表示失败
	public static byte[] dealWithMacAddress(String s_number) {
		byte[] b_return = null;
		if (s_number!=null&&s_number.length() == 12) {
			b_return = new byte[6];
			int j = 0;
			for (int i = 0; i < s_number.length(); i += 2) {
				// 将16进制的数值转化为整数类型
				String s_ss = s_number.substring(i, i + 2);
				int itmp = Integer.parseInt(s_ss, 16);
				// parseInt of two hex digits gives 0..255, and the cast stores values above 127 as
				// negative bytes, e.g. 0xA1 is stored as -95.
				b_return[j] = (byte) (itmp & 0xff);
				j++;
			}
		}
		return b_return;
	}
	// 输入byte[6],返回xxxxxxxxxxxx
	public static String dealWithMacAddress(byte[] btmp) {
		// 检查
		if (btmp == null || btmp.length < 6) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : btmp) {
			// Masks the byte to 0..255 before splitting it into nibbles. Output is uppercase with
			// no separators, so {0x00,0x1A} starts the result as "001A".
			int itmp = b & 0xff;
			char h_c = (char) (itmp >> 4);
			if (h_c >= 0 && h_c < 10)
				h_c += '0';
			else if (h_c >= 10 && h_c <= 15) {
				h_c += ('A' - 10);
			}
			sb.append(h_c);
			char l_c = (char) (itmp & 0x0f);
			if (l_c >= 0 && l_c <= 9)
				l_c += '0';
			else if (l_c >= 10 && l_c < 16)
				l_c += ('A' - 10);
			sb.append(l_c);
		}
		return sb.toString();
	}

}
