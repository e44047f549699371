package com.belvero.datas;

import android.app.Service;
import java.util.ArrayList;

/**
 * Builds little-endian response frames: a lead byte, a 2-byte length, a command byte, 0x02, then
 * the fields. The length counts every byte after the length field.
 */
public class SourceService extends Service {

	/**
	 * Every send method writes its frame from offset 0 of this one buffer, so only bytes [0,
	 * index) of the latest call belong to the frame being queued.
	 */
	byte[] mbyteCmdSendbuffer = new byte[20480];
	
	private SSocket mSocket2cmdTcpServer = null;
	/**
	 * The length is the total minus the lead byte and the two length bytes. Two songs give index
	 * 17 and length 14 (0x0E, 0x00). A null list gives a 9-byte frame with length 6. The buffer
	 * holds at most (20480-9)/4 = 5117 song ids; more runs past the array.
	 */
	public void sendMp3SearchRsp(ClientInfo client, ArrayList<AudioSourceData.Song> songlist)
	{
		AudioSourceData.Song song;
		
		int index=0;
		int FrameLenth_index=0; //记录总长度地址
		
		mbyteCmdSendbuffer[index]=(byte) 0x06;
		index++;
		// Both length bytes stay zero here until the payload size is known, then they are
		// overwritten.
		FrameLenth_index = index;
		
		mbyteCmdSendbuffer[index]=(byte) 0x00;
		index++;
		
		mbyteCmdSendbuffer[index]=(byte) 0x00;
		index++;

		mbyteCmdSendbuffer[index]=(byte) 0x0D;
		index++;
		
		mbyteCmdSendbuffer[index]=(byte)0x02;
		index++;
		
		mbyteCmdSendbuffer[index]=(byte)((client.handle)&0xff);
		index++;		
		// The byte cast keeps bits 8-15, so only the low 16 bits of handle and seq go out.
		mbyteCmdSendbuffer[index]=(byte)((client.handle)>>8);
		index++;
		
		mbyteCmdSendbuffer[index]=(byte)((client.seq)&0xff);
		index++;	
		mbyteCmdSendbuffer[index]=(byte)((client.seq)>>8);
		index++;
		
		if(songlist!=null){
			for(int songindex=0;songindex<songlist.size();songindex++)
			{
				song = songlist.get(songindex);
				mbyteCmdSendbuffer[index]=(byte)((byte)(song.songId&0xff));
				index++;		
				mbyteCmdSendbuffer[index]=(byte)((byte)(song.songId>>8));
				index++;		
				mbyteCmdSendbuffer[index]=(byte)((byte)(song.songId>>16));
				index++;		
				mbyteCmdSendbuffer[index]=(byte)((byte)(song.songId>>24));
				index++;						
			}
		}				
		
		//填充长度
		mbyteCmdSendbuffer[FrameLenth_index] = (byte)((index-1-2)&0xff);
		FrameLenth_index++;
		mbyteCmdSendbuffer[FrameLenth_index] = (byte)(((index-1-2)&0xff00)>>8);
		FrameLenth_index++;
		
		// 添加到发送任务序列
		byte[] bytebuffer ;
		bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, index);
		mSocket2cmdTcpServer.addJob(32772, client.handle, bytebuffer);		
	}
	/**
	 * The frame is always 19 bytes, so its length is the constant 19 - 3 = 16. That constant must
	 * change if any field is added or resized.
	 */
	public void sendStreamOperationRsp(ClientInfo client,long songid,int status,
		int type,int totalSize)
	{
		int index=0;
		int FrameLenth_index=0; //记录总长度地址
		
		mbyteCmdSendbuffer[index]=(byte) 0x06;
		index++;
		FrameLenth_index = index;
		
		mbyteCmdSendbuffer[index]=(byte) 0x00;
		index++;
		
		mbyteCmdSendbuffer[index]=(byte) 0x00;
		index++;

		mbyteCmdSendbuffer[index]=(byte) 0x07;
		index++;
		
		mbyteCmdSendbuffer[index]=(byte)0x02;//protocol
		index++;
		
		mbyteCmdSendbuffer[index]=(byte)((client.handle)&0xff);//handle
		index++;		
		mbyteCmdSendbuffer[index]=(byte)((client.handle)>>8);
		index++;
		
		mbyteCmdSendbuffer[index]=(byte)((client.seq)&0xff);//seq
		index++;	
		mbyteCmdSendbuffer[index]=(byte)((client.seq)>>8);
		index++;
		
		mbyteCmdSendbuffer[index]=(byte)((byte)(songid&0xff));//songid
		index++;		
		mbyteCmdSendbuffer[index]=(byte)((byte)((songid&0xff00)>>8));
		index++;		
		mbyteCmdSendbuffer[index]=(byte)((byte)((songid&0xff0000)>>16));
		index++;		
		// Masking and shifting keeps bits 24-31, so any part of songid above 32 bits is not sent.
		mbyteCmdSendbuffer[index]=(byte)((byte)((songid&0xffff000000L)>>24));
		index++;							

		// status and type keep only their low 8 bits.
		mbyteCmdSendbuffer[index]=(byte)(status);//status
		index++;
		
		mbyteCmdSendbuffer[index]=(byte)(type);//type
		index++;
		

		mbyteCmdSendbuffer[index]=(byte)((totalSize)&0xff);//totalsize
		index++;		
		mbyteCmdSendbuffer[index]=(byte)(((totalSize)&0xff00)>>8);
		index++;
		mbyteCmdSendbuffer[index]=(byte)(((totalSize)&0xff0000)>>16);
		index++;
		mbyteCmdSendbuffer[index]=(byte)(((totalSize)&0xff000000)>>24);
		index++;

		//填充长度
		mbyteCmdSendbuffer[FrameLenth_index] = (byte)0x10;
		FrameLenth_index++;
		mbyteCmdSendbuffer[FrameLenth_index] = (byte)0x00;
		FrameLenth_index++;
				
		// 添加到发送任务序列
		byte[] bytebuffer ;
		bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, index);
		mSocket2cmdTcpServer.insertJob(32772, client.handle, bytebuffer,true);		
	}

	/**
	 * This frame has no handle or seq, so it is 18 bytes and its fixed length is 18 - 3 = 15.
	 */
	public void sendStreamStatusRsp(ClientInfo client,long songid,
		int status,int totalSize,int sendSize)
	{
		int index=0;
		int FrameLenth_index=0; //记录总长度地址
		
		mbyteCmdSendbuffer[index]=(byte) 0x00;
		index++;
		FrameLenth_index = index;
		
		mbyteCmdSendbuffer[index]=(byte) 0x00;
		index++;
		
		mbyteCmdSendbuffer[index]=(byte) 0x00;
		index++;

		mbyteCmdSendbuffer[index]=(byte) 0x08;
		index++;
		
		mbyteCmdSendbuffer[index]=(byte)0x02;//protocol
		index++;
		
		mbyteCmdSendbuffer[index]=(byte)((byte)((songid&0xff)));//songid
		index++;		
		mbyteCmdSendbuffer[index]=(byte)((byte)((songid&0xff00)>>8));
		index++;		
		mbyteCmdSendbuffer[index]=(byte)((byte)((songid&0xff0000)>>16));
		index++;		
		mbyteCmdSendbuffer[index]=(byte)((byte)((songid&0xffff000000L)>>24));
		index++;							

		mbyteCmdSendbuffer[index]=(byte)(status);//status
		index++;
		

		mbyteCmdSendbuffer[index]=(byte)((totalSize)&0xff);//totalsize
		index++;		
		mbyteCmdSendbuffer[index]=(byte)(((totalSize)&0xff00)>>8);
		index++;
		mbyteCmdSendbuffer[index]=(byte)(((totalSize)&0xff0000)>>16);
		index++;
		mbyteCmdSendbuffer[index]=(byte)(((totalSize)&0xff000000)>>24);
		index++;

		mbyteCmdSendbuffer[index]=(byte)((sendSize)&0xff);//sendsize
		index++;		
		mbyteCmdSendbuffer[index]=(byte)(((sendSize)&0xff00)>>8);
		index++;
		mbyteCmdSendbuffer[index]=(byte)(((sendSize)&0xff0000)>>16);
		index++;
		mbyteCmdSendbuffer[index]=(byte)(((sendSize)&0xff000000)>>24);
		index++;
		
		//填充长度
		mbyteCmdSendbuffer[FrameLenth_index] = (byte)0x0f;
		FrameLenth_index++;
		mbyteCmdSendbuffer[FrameLenth_index] = (byte)0x00;
		FrameLenth_index++;
				
		// 添加到发送任务序列
		byte[] bytebuffer ;
		bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, index);
		mSocket2cmdTcpServer.insertJob(32772, client.handle, bytebuffer,true);		
	}	
	/**
	 * The audiotype and sendSize fields make this frame 23 bytes, giving a fixed length of 20
	 * (0x14).
	 */
	public void sendFileStatusRsp(ClientInfo client,long songid,int status,int audiotype,
		int totalSize,int sendSize)
	{
		int index=0;
		int FrameLenth_index=0; //记录总长度地址
		
		mbyteCmdSendbuffer[index]=(byte) 0x06;
		index++;
		FrameLenth_index = index;
		
		mbyteCmdSendbuffer[index]=(byte) 0x00;
		index++;
		
		mbyteCmdSendbuffer[index]=(byte) 0x00;
		index++;

		mbyteCmdSendbuffer[index]=(byte) 0x17;
		index++;
		
		mbyteCmdSendbuffer[index]=(byte)0x02;//protocol
		index++;

		mbyteCmdSendbuffer[index]=(byte)((client.handle)&0xff);//handle
		index++;		
		mbyteCmdSendbuffer[index]=(byte)((client.handle)>>8);
		index++;
		
		mbyteCmdSendbuffer[index]=(byte)((client.seq)&0xff);//seq
		index++;	
		mbyteCmdSendbuffer[index]=(byte)((client.seq)>>8);
		index++;		
		
		mbyteCmdSendbuffer[index]=(byte)((byte)((songid&0xff)));//songid
		index++;		
		mbyteCmdSendbuffer[index]=(byte)((byte)((songid&0xff00)>>8));
		index++;		
		mbyteCmdSendbuffer[index]=(byte)((byte)((songid&0xff0000)>>16));
		index++;		
		mbyteCmdSendbuffer[index]=(byte)((byte)((songid&0xffff000000L)>>24));
		index++;							

		mbyteCmdSendbuffer[index]=(byte)(status);//status
		index++;

		mbyteCmdSendbuffer[index]=(byte)(audiotype);//audiotype
		index++;
		

		mbyteCmdSendbuffer[index]=(byte)((totalSize)&0xff);//totalsize
		index++;		
		mbyteCmdSendbuffer[index]=(byte)(((totalSize)&0xff00)>>8);
		index++;
		mbyteCmdSendbuffer[index]=(byte)(((totalSize)&0xff0000)>>16);
		index++;
		mbyteCmdSendbuffer[index]=(byte)(((totalSize)&0xff000000)>>24);
		index++;

		mbyteCmdSendbuffer[index]=(byte)((sendSize)&0xff);//sendsize
		index++;		
		mbyteCmdSendbuffer[index]=(byte)(((sendSize)&0xff00)>>8);
		index++;
		mbyteCmdSendbuffer[index]=(byte)(((sendSize)&0xff0000)>>16);
		index++;
		mbyteCmdSendbuffer[index]=(byte)(((sendSize)&0xff000000)>>24);
		index++;
			
		//填充长度
		mbyteCmdSendbuffer[FrameLenth_index] = (byte)0x14;
		FrameLenth_index++;
		mbyteCmdSendbuffer[FrameLenth_index] = (byte)0x00;
		FrameLenth_index++;
				
		// 添加到发送任务序列
		byte[] bytebuffer ;
		bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, index);
		mSocket2cmdTcpServer.insertJob(32772, client.handle, bytebuffer,true);		
	}	
}
