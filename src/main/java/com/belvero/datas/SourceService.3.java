package com.belvero.datas;
import android.app.Service;
import android.util.Log;
import java.util.ArrayList;

import org.json.JSONStringer;

public class SourceService extends Service {
	private SSocket mSocket2cmdTcpServer = null;

	/**
	 * Both reply builders write every frame into this one buffer, starting at index 0.
	 */
	byte[] mbyteCmdSendbuffer = new byte[1024*20];
	
	/**
	 * Sends the song list as JSON, 50 songs per pack. Each pack is one frame of type 29 carrying
	 * total and offset, queued as job 0x8004.
	 */
	private void sendMp3ID3V1JsonRsp(ClientInfo client,ArrayList<AudioSourceData.Song> songlist ) {
		if ( client == null || client.client_channel == null)
			return;

		int pos = 0;
		int FrameLenth_index = 0;
		int PerPackMaxNS1 = 50;
		
		if (songlist == null || songlist.isEmpty()) {
			//发送 songlist 空
			Json rpt = new Json();
			rpt.add("total",0);
			rpt.add("offset",0);
			rpt.add("list", "[]");
			
			mbyteCmdSendbuffer[pos++] = (byte)6;
			FrameLenth_index = pos;
			mbyteCmdSendbuffer[pos++] = (byte)0;
			mbyteCmdSendbuffer[pos++] = (byte)0;
			mbyteCmdSendbuffer[pos++] = (byte)29;
			mbyteCmdSendbuffer[pos++] = (byte)2;
            // handle and seq are written as 2 bytes each, low byte first. Only their low 16 bits
            // reach the frame.
            mbyteCmdSendbuffer[pos++] = (byte) (client.handle & 0xFF);
            mbyteCmdSendbuffer[pos++] = (byte) (client.handle >> 8);
            int seqtemp = client.seq;
            mbyteCmdSendbuffer[pos++] = (byte) (seqtemp & 0xff);
            mbyteCmdSendbuffer[pos++] = (byte) (seqtemp >> 8);

			byte[] listInfo = rpt.toString().getBytes();

			System.arraycopy(listInfo, 0, mbyteCmdSendbuffer, pos, listInfo.length);
			pos += listInfo.length;

			mbyteCmdSendbuffer[FrameLenth_index]   = (byte)((pos-1-2)&0xFF);
			mbyteCmdSendbuffer[FrameLenth_index+1] = (byte)(((pos-1-2)&0xFF00)>>8);

            byte[] bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, pos);
            mSocket2cmdTcpServer.addJob(0x8004, client.handle, bytebuffer);
			
			return;
		}
		
		int total = songlist.size();
		
		// Rounds the pack count up. For example, 120 songs at 50 per pack gives 3 packs, with
		// offsets 0, 50 and 100.
		for (int pack_no = 0; pack_no < ((total + PerPackMaxNS1 - 1) / PerPackMaxNS1); pack_no++) {
			try {
				JSONStringer jsonRpt = new JSONStringer();
				jsonRpt.object().key("total").value(total).key("offset").value(pack_no * PerPackMaxNS1)
			    .key("list").array();
			    
			    for (int i = (pack_no * PerPackMaxNS1); i < ((pack_no + 1) * PerPackMaxNS1) && i < total; i++) {
			        AudioSourceData.Song s = songlist.get(i);
			        
			        // duration is parsed as milliseconds and sent as whole seconds, so 215999
			        // becomes 215. A non-numeric value throws, and the outer catch skips this
			        // whole pack.
			        int durationmills = Integer.valueOf(s.duration).intValue();
			        durationmills = durationmills / 1000;
			        jsonRpt.object()
			            .key("id").value(s.songId)
			            .key("title").value(s.Title)
			            .key("artist").value(s.Artist)
			            .key("album").value(s.Ablum)
			            .key("format").value(s.mimetype)
			            .key("path").value(s.filePath)
			            .key("duration").value(durationmills)
			            .key("downloaded").value(s.isDownloaded).endObject();
			    }
			    
			    jsonRpt.endArray();
			    jsonRpt.endObject();
			    
			    mbyteCmdSendbuffer[pos++] = (byte)6;
				FrameLenth_index = pos;
				mbyteCmdSendbuffer[pos++] = (byte)0;
				mbyteCmdSendbuffer[pos++] = (byte)0;
				mbyteCmdSendbuffer[pos++] = (byte)29;
				mbyteCmdSendbuffer[pos++] = (byte)2;
				mbyteCmdSendbuffer[pos++] = (byte) (client.handle & 0xFF);
				mbyteCmdSendbuffer[pos++] = (byte) (client.handle >> 8);
	            int tempseq = client.seq;
	            mbyteCmdSendbuffer[pos++] = (byte) (tempseq & 0xff);
	            mbyteCmdSendbuffer[pos++] = (byte) (tempseq >> 8);
			    
			    
			    byte[] listInfo = null;
				try {
	            	listInfo = jsonRpt.toString().getBytes("utf-8");
				} catch (Exception e) {
	            	e.printStackTrace();
	            }

				// A pack whose JSON does not fit the buffer is not sent. pos is still reset, so
				// the next pack starts at 0.
				if (listInfo != null && pos + listInfo.length <= mbyteCmdSendbuffer.length) {
					System.arraycopy(listInfo, 0, mbyteCmdSendbuffer, pos, listInfo.length);
					pos += listInfo.length;
					
					// Length excludes the marker byte and the two length bytes themselves. The
					// empty reply's pos-1-2 gives the same value because the length index there is
					// always 1.
					mbyteCmdSendbuffer[FrameLenth_index]   = (byte)((pos-FrameLenth_index-2)&0xFF);
					mbyteCmdSendbuffer[FrameLenth_index+1] = (byte)(((pos-FrameLenth_index-2)&0xFF00)>>8);
	
	                byte[] bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, pos);
	                mSocket2cmdTcpServer.addJob(0x8004, client.handle, bytebuffer);
				}
				
				pos = 0;
			
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} 
    }
	
	/**
	 * Sends one type-2 frame per song, carrying total, the entry index, songId and the 128-byte
	 * ID3v1 block.
	 */
	public void sendMp3ID3V1Rsp(ClientInfo client, ArrayList<AudioSourceData.Song> songlist) {
		int index = 0;
		final int PerPackMaxNS1 = 100; 
		
		int total = 0;
		if (songlist != null) { 
			total = songlist.size();
		}
		if(songlist == null || total == 0) {
			//发送 songlist 空
			mbyteCmdSendbuffer[index++] = (byte)6;
			int FrameLenth_index = index;
			mbyteCmdSendbuffer[index++] = (byte)0;             //长度
			mbyteCmdSendbuffer[index++] = (byte)0;             //长度
			mbyteCmdSendbuffer[index++] = (byte)2;
			mbyteCmdSendbuffer[index++] = (byte)2;
            mbyteCmdSendbuffer[index++] = (byte) (client.handle & 0xFF);
            mbyteCmdSendbuffer[index++] = (byte) (client.handle >> 8);
            int seqtemp = client.seq;
            mbyteCmdSendbuffer[index++] = (byte) (seqtemp & 0xff);
            mbyteCmdSendbuffer[index++] = (byte) (seqtemp >> 8);
            mbyteCmdSendbuffer[index++] = (byte) (total & 0xff);
            mbyteCmdSendbuffer[index++] = (byte) (total >> 8);
            mbyteCmdSendbuffer[index++] = (byte) (total >> 16);
            mbyteCmdSendbuffer[index++] = (byte) (total >> 24);
            // In the empty reply, eight zero bytes fill the places of the entry index and songId,
            // and no ID3 block follows.
            mbyteCmdSendbuffer[index++] = (byte) 0;
            mbyteCmdSendbuffer[index++] = (byte) 0;
            mbyteCmdSendbuffer[index++] = (byte) 0;
            mbyteCmdSendbuffer[index++] = (byte) 0;
            mbyteCmdSendbuffer[index++] = (byte) 0;
            mbyteCmdSendbuffer[index++] = (byte) 0;
            mbyteCmdSendbuffer[index++] = (byte) 0;
            mbyteCmdSendbuffer[index++] = (byte) 0;
			mbyteCmdSendbuffer[FrameLenth_index]   = (byte)((index-FrameLenth_index-2)&0xFF);
			mbyteCmdSendbuffer[FrameLenth_index+1] = (byte)(((index-FrameLenth_index-2)&0xFF00)>>8);
	
            byte[] bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, index);
            mSocket2cmdTcpServer.addJob(0x8004, client.handle, bytebuffer);
            
			return;
		}
		
		// each pack holds up to PerPackMaxNS1 frames back to back in the send buffer
		for (int pack_no = 0; pack_no < ((total + PerPackMaxNS1 - 1) / PerPackMaxNS1); pack_no++) {
			for (int i = (pack_no * PerPackMaxNS1); i < ((pack_no + 1) * PerPackMaxNS1) && i < total; i++) {
				AudioSourceData.Song song = songlist.get(i);
				if (song == null) {
					// A null entry ends the whole reply. Frames already built for the current pack
					// are not queued.
					return;
				}
				if (index >= mbyteCmdSendbuffer.length) {
					Log.v("listdebug","出错了 index=" + index + " mbyteCmdSendbuffer.length=" + mbyteCmdSendbuffer.length + " p=" + pack_no);
				}
				
				mbyteCmdSendbuffer[index++] = (byte)6;
				int FrameLenth_index = index;
				mbyteCmdSendbuffer[index++] = (byte)0;             //长度
				mbyteCmdSendbuffer[index++] = (byte)0;             //长度
				mbyteCmdSendbuffer[index++] = (byte)2;
				mbyteCmdSendbuffer[index++] = (byte)2;
	            mbyteCmdSendbuffer[index++] = (byte) (client.handle & 0xFF);
	            mbyteCmdSendbuffer[index++] = (byte) (client.handle >> 8);
	            int seqtemp = client.seq;
	            mbyteCmdSendbuffer[index++] = (byte) (seqtemp & 0xff);
	            mbyteCmdSendbuffer[index++] = (byte) (seqtemp >> 8);
	            // total, the entry index and songId are each written as 4 bytes, low byte first.
	            mbyteCmdSendbuffer[index++] = (byte) (total & 0xff);
	            mbyteCmdSendbuffer[index++] = (byte) (total >> 8);
	            mbyteCmdSendbuffer[index++] = (byte) (total >> 16);
	            mbyteCmdSendbuffer[index++] = (byte) (total >> 24);
	            mbyteCmdSendbuffer[index++] = (byte) (i & 0xff);
	            mbyteCmdSendbuffer[index++] = (byte) (i >> 8);
	            mbyteCmdSendbuffer[index++] = (byte) (i >> 16);
	            mbyteCmdSendbuffer[index++] = (byte) (i >> 24);
	            mbyteCmdSendbuffer[index++] = (byte) (song.songId & 0xff);
	            mbyteCmdSendbuffer[index++] = (byte) (song.songId >> 8);
	            mbyteCmdSendbuffer[index++] = (byte) (song.songId >> 16);
	            mbyteCmdSendbuffer[index++] = (byte) (song.songId >> 24);
	            // id3v1 must hold at least 128 bytes, or the copy throws.
	            System.arraycopy(song.id3v1, 0, mbyteCmdSendbuffer, index, 128);
	            index += 128;
				// Length counts the bytes after the two length bytes. A song frame is
				// 1+2+2+2+2+4+4+4+128 = 149 bytes, so the field holds 146.
				mbyteCmdSendbuffer[FrameLenth_index]   = (byte)((index-FrameLenth_index-2)&0xFF);
				mbyteCmdSendbuffer[FrameLenth_index+1] = (byte)(((index-FrameLenth_index-2)&0xFF00)>>8);
			}
			
            byte[] bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, index);
            mSocket2cmdTcpServer.addJob(0x8004, client.handle, bytebuffer);
            index = 0;
		} 
	}

}
