package com.belvero.datas;
import android.app.Service;
import java.util.ArrayList;

public class SourceService extends Service {

    private static byte[] mSourceName = null;
    private static byte[] mSourceRoom = null;
    public static int mSourceIndex = 0;

    private class TlvAttr
	{
		public int type;
		public int lenth;
		public byte[] bValue;
		public String value;

		public TlvAttr(){};
		public TlvAttr(int t,int l,String v, byte[] bv)
		{
			type = t;
			lenth = l;
			value = v;
			bValue = bv;
		}
	}

    /**
     * All the frame builders share this one buffer. A frame must be taken out of it before another
     * frame is built.
     */
    byte[] mbyteCmdSendbuffer = new byte[1024*20];
    private SSocket mSocket2cmdTcpServer = null;

    public void sendStreamInquiryRsp(ClientInfo clientinfo,int u32appresult,int songID)
    {
		int ptr = 0;
		mbyteCmdSendbuffer[ptr++] = 6;
		// The length is left as two zero bytes here and patched once the body is complete.
		int FrameLenth_index = ptr;
		mbyteCmdSendbuffer[ptr++] = 0;
		mbyteCmdSendbuffer[ptr++] = 0;

		int msgID = 0x20b;
		mbyteCmdSendbuffer[ptr++] = (byte)((msgID)&0xFF);
		mbyteCmdSendbuffer[ptr++] = (byte)((msgID)>>8);

		// Only the low 16 bits of handle and seq are sent, low byte first.
		mbyteCmdSendbuffer[ptr++] = (byte)((clientinfo.handle)&0xFF);	//mobile handle
		mbyteCmdSendbuffer[ptr++] = (byte)((clientinfo.handle)>>8);	//mobile handle

		mbyteCmdSendbuffer[ptr++] = (byte)((clientinfo.seq)&0xFF);
		mbyteCmdSendbuffer[ptr++] = (byte)((clientinfo.seq)>>8);

		// Only the low byte of the result is sent.
		mbyteCmdSendbuffer[ptr++] = (byte)(u32appresult&0xFF);
		//Return the ID of the new playing in the inquiry
		mbyteCmdSendbuffer[ptr++] = (byte)((songID)&0xFF);
		mbyteCmdSendbuffer[ptr++] = (byte)((songID&0xFF00)>>8);
		mbyteCmdSendbuffer[ptr++] = (byte)((songID&0xFF0000)>>16);
		mbyteCmdSendbuffer[ptr++] = (byte)((songID&0xFF000000)>>24);

		// Frame length is filled in last and counts every byte after the 3-byte header. Here
		// 3+2+2+2+1+4 = 14 bytes are written, so the length is 11.
		mbyteCmdSendbuffer[FrameLenth_index++] = (byte)((ptr-3)&0xFF);
		mbyteCmdSendbuffer[FrameLenth_index++] = (byte)((ptr-3)>>8);

		byte[] bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, ptr);
		mSocket2cmdTcpServer.insertJob(32772, clientinfo.handle, bytebuffer, true);
    }

	public void sendRTVoiceRsp(ClientInfo clientinfo,int u32appresult,int Voiceindex)
	{
		int ptr = 0;
		mbyteCmdSendbuffer[ptr++] = 6;
		int FrameLenth_index = ptr;
		mbyteCmdSendbuffer[ptr++] = 0;
		mbyteCmdSendbuffer[ptr++] = 0;

		int msgID = 0x212;
		mbyteCmdSendbuffer[ptr++] = (byte)((msgID)&0xFF);
		mbyteCmdSendbuffer[ptr++] = (byte)((msgID)>>8);

		mbyteCmdSendbuffer[ptr++] = (byte)((clientinfo.handle)&0xFF);	//mobile handle
		mbyteCmdSendbuffer[ptr++] = (byte)((clientinfo.handle)>>8);	//mobile handle

		mbyteCmdSendbuffer[ptr++] = (byte)((clientinfo.seq)&0xFF);
		mbyteCmdSendbuffer[ptr++] = (byte)((clientinfo.seq)>>8);

		mbyteCmdSendbuffer[ptr++] = (byte)(u32appresult&0xFF);
		//voice index
		mbyteCmdSendbuffer[ptr++] = (byte)((Voiceindex)&0xFF);
		mbyteCmdSendbuffer[ptr++] = (byte)((Voiceindex&0xFF00)>>8);
		mbyteCmdSendbuffer[ptr++] = (byte)((Voiceindex&0xFF0000)>>16);
		mbyteCmdSendbuffer[ptr++] = (byte)((Voiceindex&0xFF000000)>>24);

		mbyteCmdSendbuffer[FrameLenth_index++] = (byte)((ptr-3)&0xFF);
		mbyteCmdSendbuffer[FrameLenth_index++] = (byte)((ptr-3)>>8);

		byte[] bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, ptr);
		mSocket2cmdTcpServer.insertJob(32772, clientinfo.handle, bytebuffer, true);
	}

    public byte[] getInquriyRsp(ClientInfo clientinfo,int status,ArrayList<TlvAttr> attr)
    {
    	int FrameLenth_index;
    	int cmdIndex;
		int ptr = 0;

		mbyteCmdSendbuffer[ptr++] = 0;
		FrameLenth_index = ptr;
		mbyteCmdSendbuffer[ptr++] = 0;
		mbyteCmdSendbuffer[ptr++] = 0;

	    // Only 0x107 and 0x109 get a reply, as 0x108 and 0x10B. Any other status returns null
	    // before anything is added to the body.
	    if(status==0x107)
	    	cmdIndex=0x108;
	    else if(status==0x109)
			cmdIndex=0x10B;
		else
			return null;

		mbyteCmdSendbuffer[ptr++] = (byte)(cmdIndex&0xFF);
		mbyteCmdSendbuffer[ptr++] = (byte)(cmdIndex>>8);

		// Each attribute is written as a type byte, a 2-byte little-endian length and then the
		// value. Types other than 0, 1, 2 and 13 add nothing.
		for(TlvAttr one : attr)
		{
			switch(one.type)
			{
				case 0:
					mbyteCmdSendbuffer[ptr++] = (byte)((one.type));	//TYPE 0
					mbyteCmdSendbuffer[ptr++] = (byte)3;
					mbyteCmdSendbuffer[ptr++] = (byte)0;
					mbyteCmdSendbuffer[ptr++] = (byte)1;
					mbyteCmdSendbuffer[ptr++] = (byte)2;
					mbyteCmdSendbuffer[ptr++] = (byte)0x0d;
				break;
				case 1:
				case 2:
					byte [] inputName;

					// mSourceName or mSourceRoom must be set before type 1 or 2 is asked for,
					// otherwise reading length throws NullPointerException. The name must also fit
					// in the 20 KiB buffer.
					if (one.type == 1) {    //Send source name
						inputName = mSourceName;
					} else {    //Send room name
						inputName = mSourceRoom;
					}
					mbyteCmdSendbuffer[ptr++] = (byte)((one.type));	//TYPE 1:name  2:room
					mbyteCmdSendbuffer[ptr++] = (byte)(inputName.length&0xFF);
					mbyteCmdSendbuffer[ptr++] = (byte)(inputName.length>>8);
					System.arraycopy(inputName,0,mbyteCmdSendbuffer,ptr,inputName.length);
					ptr+=inputName.length;
				break;
				case 13:
					mbyteCmdSendbuffer[ptr++] = 13;
					// The value is 9 bytes: a 4-byte source index, a 4-byte song total and a final
					// byte.
					mbyteCmdSendbuffer[ptr++] = 9;
					mbyteCmdSendbuffer[ptr++] = 0;

					mbyteCmdSendbuffer[ptr++] = (byte)((mSourceIndex)&0xFF);
					mbyteCmdSendbuffer[ptr++] = (byte)((mSourceIndex)>>8);
					mbyteCmdSendbuffer[ptr++] = (byte)((mSourceIndex)>>16);
					mbyteCmdSendbuffer[ptr++] = (byte)((mSourceIndex)>>24);

					mbyteCmdSendbuffer[ptr++] = (byte)((AudioSourceData.totalSongs)&0xFF);
					mbyteCmdSendbuffer[ptr++] = (byte)((AudioSourceData.totalSongs)>>8);
					mbyteCmdSendbuffer[ptr++] = (byte)((AudioSourceData.totalSongs)>>16);
					mbyteCmdSendbuffer[ptr++] = (byte)((AudioSourceData.totalSongs)>>24);
					mbyteCmdSendbuffer[ptr++] = 1;
				break;
			}
		}

		mbyteCmdSendbuffer[FrameLenth_index++] = (byte)((ptr-3)&0xFF);
		mbyteCmdSendbuffer[FrameLenth_index++] = (byte)((ptr-3)>>8);

		byte[] abm = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, ptr);

		return abm;
    }
}
