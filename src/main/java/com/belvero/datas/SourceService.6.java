package com.belvero.datas;
import android.app.Service;
import android.os.Handler;
import android.util.Log;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class SourceService extends Service {
	private static byte[]  mSourceName = null;
	private static byte[]  mSourceRoom = null;
	public static HashMap mPlayTaskMap = new HashMap();
	private Handler mHandler2CmdTcp;
	private ISocket mSocket1multicastUdp = null;
	private SSocket mSocket2cmdTcpServer = null;
	private SSocket mSocket3streamTcpServer = null;
	private ArrayList<FileDownloadJob> fileDownloadJobs = new ArrayList<FileDownloadJob>();
	public byte[] sendbuffer = null;
	public class PlayTask{
		public String mIp;
		public int    mSongid;
		public int    mRate;
		public int    mType;
		public  CStreamThread	 mThread;
		public PlayTask(String ip ,int songid, int rate){
			mIp = ip;
			mSongid = songid;
			mRate = rate;
			mType = 0;
		}
	}
	enum FileDownloadAction
	{
		add(0),
		del(1),
		unknow(-1);
		int value;
		FileDownloadAction(int v)
		{
			value = v;
		};
		public static FileDownloadAction getAction(int action)
		{
			FileDownloadAction result = unknow;
			switch (action){
			case 0:
				result = add;
				break;
			case 1:
				result = del;
				break;
			default:
				break;
			}
			return result;
		}
	}
	public class SvrDevice
	{
		public String deviceMac;
		public String deviceIp;
		public byte   deviceType;
		public int tcpCmdPort;
		public int tcpDataPort;
		public int tcpDownloadport;
		public String strFrame = null;
		public ISocket mTcpCmdChannel; 	
		public ISocket mTcpDataChannel;
		@Override
		public boolean equals(Object obj) {
			boolean result = false;
			if (obj != null && obj instanceof SvrDevice)
			{
				SvrDevice tmp = (SvrDevice)obj;
				result = (this.hashCode() == tmp.hashCode());
			}
			return result;
		}
		@Override
		public int hashCode() {
			int result = deviceMac.hashCode() * 3 + deviceIp.hashCode() *7
					 + deviceType * 9 + tcpCmdPort * 11 + tcpDataPort *13 + tcpDownloadport * 15;
			return result;
		}
	}
	private class HeaderInfo{
		byte  flag;
		int   cmd;
		int   lenth;
		int   seq;
		int   handle;
		int   headerLenth;
	}
	private class TlvAttr
	{
		public int type;
		public int lenth;
		public String value;
		public byte[] bValue;
		public TlvAttr(){}
		public TlvAttr(int t,int l,String v, byte[] b)
		{
			type = t;
			lenth = l;
			value = v;
			bValue = b;
		}
	}
	public void decode2CmdProtocol(String msg,ClientInfo client) {
		HeaderInfo head = decodeHeader(msg);
		if (head == null){
			Log.v("fanfan", "出错了 decodeHeader==null");
			return;
		}
		int index = head.headerLenth;//取头，指向text
		client.seq = head.seq;
		if(head.cmd != 261){
			Log.v("fanfan", "decode2CmdProtocol handle="+client.handle+" cmd=0x"+Integer.toHexString(head.cmd)
				+":"+Util.getMsgString(head.cmd)+" index="+index);
		}
		
		switch(head.cmd)
		{
		case 259:
		{	
			if(msg.length() >= index + 12){
				String authinfo = msg.substring(index,msg.length());
				sendCreateSocketRsp(authinfo,client);
			    	client.clientType = 16;
			}
			break;
		}
		 //心跳包信息
		case 261:
			{
				sendSocketKeepAliveRsp(client);
			}
			break;	
		case 263:
		{
				Log.e("SourceService", "msg = "+Util.String2HexString(msg));
				ArrayList<TlvAttr> attr = decodeTlv(msg,head.cmd,index,0);
				Log.v("SourceService", "Cmd_attribute_get_req 属性查询失败? attr="+(attr!=null));
				if (attr != null){
					byte[] sendbuffer = getInquriyRsp(client,263,attr);
					Log.e("SourceService", "sendBuffer = "+Util.Byte2HexString(sendbuffer, 0, sendbuffer.length));
					client.clientType = 16;
					mSocket2cmdTcpServer.insertJob(32772,client.handle,sendbuffer,true);
				}
			}
			break;
		//设置新的编号和机房编号
		case 265:
			{
				String newName = null, roomNum=null;
				client.clientType = 16;
				ArrayList<TlvAttr> attr = decodeTlv(msg,head.cmd,index,0);
				if (null == attr){
					break;
				}
				for(TlvAttr one : attr){
					switch (one.type) {						
						case 1:{
							newName = one.value;
							mSourceName = new byte[newName.length()];
							for (int j = 0; j< newName.length(); j++){
								mSourceName[j] = (byte) newName.charAt(j);
							}
							try {
								Log.v("fanfan", "设置了新名字:"+new String(mSourceName,"utf-8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							break;
						}
						case 2:{
							roomNum = one.value;
							mSourceRoom = new byte[roomNum.length()];
							for (int j = 0; j< roomNum.length(); j++){
								mSourceRoom[j] = (byte) roomNum.charAt(j);
							}
							break;
						}
						default:
							break;
					};
				}	
				//广播上编号已经发生变化了,需要再发一次编号上去
				byte[] msgsend = getInquriyRsp(client,265,attr);
				sendToAllClient(msgsend);	
				if (mSocket1multicastUdp != null){
					mSocket1multicastUdp.SendUdp(msgsend);
				}
				helpSendBroadcast(msgsend);
			}
			break;
		case 513:
			if(index == msg.length()){
				//获取全部列表
				sendMp3ID3V1Rsp(client,AudioSourceData.songlist);
			}else{
				ArrayList<TlvAttr> attrs = decodeTlvEx(msg,index,0);
				if (attrs != null){
					String keyTitle=null;
					String keyArtist = null;
					String keyAlbum = null;
					byte[] type=null;
					for(int i=0; i<attrs.size(); i++){
						TlvAttr tlv = attrs.get(i);
						if (tlv.type ==  1){
							keyTitle = tlv.value;
						}else if (tlv.type ==  2){
							keyArtist = tlv.value;
						}else if (tlv.type ==  3){
							keyAlbum = tlv.value;
						}else if (tlv.type ==  4){
							type = tlv.bValue;
						}
					}
					ArrayList<AudioSourceData.Song> songlist = AudioSourceData.songSearch(keyTitle,keyArtist,keyAlbum,type);
					client.clientType = 16;
					sendMp3ID3V1Rsp(client,songlist);
				}
			}	
			break;
		case 515:
		{
			int songcount = (msg.length() - index)/4;
			if (songcount > 0){
				int[] songs = new int[songcount];
				for(int j=0; j<songcount && msg.length() >= index+4; j++){
					songs[j] = (int)( msg.charAt(index) + (msg.charAt(index+1)<<8) + (msg.charAt(index+2)<<16) + (msg.charAt(index+3)<<24));
					int tempseq = client.seq;
					// 除最后一首外都带上后续标志
					if (j+1 < songcount){
						tempseq |= 0x8000;
					}
					mSocket2cmdTcpServer.addJob(32773,client.handle,tempseq,songs[j]);
					index += 4;
					client.clientType = 16;
				}
			}
		}
		break;
		case 517:
		case 533:
		{
			if(msg.length() >= index+4){
				int songid = (int)( msg.charAt(index) + (msg.charAt(index+1)<<8) + (msg.charAt(index+2)<<16) + (msg.charAt(index+3)<<24));
				index += 4;
				int rate = 0;
				if(head.cmd == 517){
					rate = msg.charAt(index++);
				}else{
					index += 4;
				}
				mSocket3streamTcpServer.stopSendAll(client.remoteIp);
				ClientInfo streamclient = mSocket3streamTcpServer.get_ClientInfo(client.remoteIp);
				if(streamclient != null){
					if (null == streamclient.mCStreamThread){
						Log.v("fanfan", "------------->get song1: 找到stream="+streamclient.handle+" 无thread(新建发送thread)");
					}else{
						Log.v("fanfan", "------------->get song2: 找到stream="+streamclient.handle+" 有thread(清除task，中断thread;重建发送thread)");
						Log.v("fanfan", "中断：threadid="+streamclient.mCStreamThread.getId()+" handle="+streamclient.handle+" song="+streamclient.mCStreamThread.mSong.songId);
						mPlayTaskMap.remove(client.remoteIp);
						streamclient.mCStreamThread.mRunflag = false;
						streamclient.mCStreamThread.interrupt();
						streamclient.mCStreamThread = null;
					}
					PlayTask task = new PlayTask(client.remoteIp, songid, rate);
					task.mType  = (head.cmd == 533) ? 1 : 0;
					mPlayTaskMap.put(client.remoteIp,task);
					doPlayTask(streamclient,songid,task);
					task.mThread = streamclient.mCStreamThread;
				}else{
					Log.v("fanfan", "------------->get song:找不到stream,不需要中断 ");
					PlayTask task = new PlayTask(client.remoteIp, songid, rate);
					task.mType  = (head.cmd == 533) ? 1 : 0;
					mPlayTaskMap.put(client.remoteIp,task);
				}
			}
		}
		break;
		case 518:
		case 534:
		{
			ClientInfo streamclient = mSocket3streamTcpServer.get_ClientInfo(client.remoteIp);
			if(streamclient != null){
				if(streamclient.mCStreamThread != null){
					streamclient.mCStreamThread.mStreamStatus = 2;
					streamclient.mCStreamThread.mRunflag = false;
					streamclient.mCStreamThread.interrupt();
					streamclient.mCStreamThread = null;
				}
			}else{
				Log.v("fanfan", "	error 找不到流通道");
			}
		}
		break;
		case 522:
		{
			 ClientInfo streamclient = mSocket3streamTcpServer.get_ClientInfo(client.remoteIp);
			 if (streamclient != null){
				 streamclient.clientType = 1;
				 int songid = streamclient.mSongid;
				 if (songid == -252){
					 IAudioRecord audioRecord = new IAudioRecord();
					 Log.v("fanfan", "mStreamStatus="+audioRecord.isRecording);
					 sendStreamInquiryRsp(client,(audioRecord.isRecording==true)?0:1,songid);
				 }else{
					 if (streamclient.mCStreamThread != null){
						 Log.v("fanfan", "mStreamStatus="+streamclient.mCStreamThread.mStreamStatus);
						 sendStreamInquiryRsp(client,streamclient.mCStreamThread.mStreamStatus,songid);
					 }else{
						 Log.v("fanfan", "mStreamStatus  mCStreamThread == null");
						 sendStreamInquiryRsp(client,1,songid);
					 }
				 }
			 }else{
				 Log.v("fanfan", "mStreamStatus =FAILED 因为找不到数据流通道");
				 sendStreamInquiryRsp(client,3,0);
			 }
			break;
		}
		case 524:
		{
			ArrayList<TlvAttr> attrs = decodeTlvEx(msg,index,0);
			if (attrs != null){
				String keyTitle=null;
				String keyArtist = null;
				String keyAlbum = null;
				byte[] type=null;
				for(int i=0; i<attrs.size(); i++){
					TlvAttr tlv = attrs.get(i);
					if (tlv.type ==  1){
						keyTitle = tlv.value;
					}else if (tlv.type ==  2){
						keyArtist = tlv.value;
					}else if (tlv.type ==  3){
					    keyAlbum = tlv.value;
					}else if (tlv.type ==  4){
						type = tlv.bValue;
					}
				}
				ArrayList<AudioSourceData.Song> songlist = AudioSourceData.songSearch(keyTitle,keyArtist,keyAlbum,type);
				sendMp3SearchRsp(client,songlist);
				client.clientType = 16;
			}
		}
		break;
		case 529:
		{
			int type = msg.charAt(index);
			int id = -252;
			if (type == 1){
				IAudioRecord audioRecord = new IAudioRecord();
				IAudioRecord.mSourceServiceCmdHandler=mHandler2CmdTcp;
				IAudioRecord.mRecordClient = client;
				int ret = audioRecord.startRecord();
				sendRTVoiceRsp(client,(ret == -1)? 1 : 0,id);
			}
		}
		 break;
		case 531:
		{
			IAudioRecord audioRecord = new IAudioRecord();
			audioRecord.stopRecord();
		}
		 break;
		case 65534:
		{
			IAudioRecord audioRecord = new IAudioRecord();
			audioRecord.stopRecord();
		}
		 break;
		case 65535:
		{
			IAudioRecord audioRecord = new IAudioRecord();
			IAudioRecord.mSourceServiceCmdHandler=mHandler2CmdTcp;
			IAudioRecord.mRecordClient = client;
			audioRecord.startRecord();			
			audioRecord.setPlayClient(client.client_channel,client.remoteIp);
		}
		 break;	 
		case 536:
			client.clientType = 16;
			sendFileDownInquiryRsp(client);
			break;
		case 538:
			client.clientType = 16;
			int downCount = (msg.length()-index)/11;
			if(downCount > 0) {
				SvrDevice svrDevice = null;
				String svrMac;
				long songID;
				byte action;
				String songMac = null;
				for(int i=0;i<downCount;i++) {
					svrMac = msg.substring(index, index+6);//根据协议服务器的MAC地址
					index +=6;	
					try {
						songMac = Util.dealWithMacAddress(svrMac.getBytes("ISO-8859-1"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					svrDevice = getSvrDeviceByID(songMac,2);//根据MAC地址获取设备
					songID = ((long)msg.charAt(index) 
							| ((long)msg.charAt(index+1)<<8)
							| ((long)msg.charAt(index+2)<<16)
							| ((long)msg.charAt(index+3)<<24));
					index += 4;
					action = (byte) msg.charAt(index);
					index++;
					FileDownloadJob job = new FileDownloadJob();
					job.svrDevice = svrDevice;
					job.songId = songID;
					job.downLoadRate = 0;
					job.songMac = songMac;
					if (svrDevice == null)
					{
						if (action==0){
							job.action = FileDownloadAction.add;
						}else if (1==action){
							job.action = FileDownloadAction.del;
						}
						job.fileDownloadActiontRes = 3;
						/* 因为设备为空,所以不能执行下载,但要向客户端回传下载信息.*/
						sendFileDownloadJobOptResToAllCnlClient(job);
						
					} else {
						
						if (action==0){
							job.action = FileDownloadAction.add;
							
							if (!fileDownloadJobs.contains(job)){
								fileDownloadJobs.add(job);
								job.isDownloadCmdSend = false;
								dispatchFileDownloadJob(job);
								
								job.fileDownloadActiontRes = 0;
								sendFileDownloadJobOptResToAllCnlClient(job);
							}else{
								job.fileDownloadActiontRes = 2;
								// 该歌曲已在下载队列中
								int inx = fileDownloadJobs.indexOf(job);
								FileDownloadJob oldJob = fileDownloadJobs.get(inx);
								if (!oldJob.isSetupDataChannelRunning || !oldJob.isDownloadInProcess){
									dispatchFileDownloadJob(oldJob);
								}
								/* 已经在下载中，回传一次结果*/
								sendFileDownloadJobOptResToAllCnlClient(job);
							}
						}
						else if (1==action){
							job.action = FileDownloadAction.del;
							int fdIndex = fileDownloadJobs.indexOf(job);
							if (fdIndex>-1) {
								FileDownloadJob delFdJob = fileDownloadJobs.remove(fdIndex);
								delFdJob.action = FileDownloadAction.del;
								SvrDevice csvrDevice = delFdJob.svrDevice;
								//1,关闭在下载的那个socket。
								ISocket idsock =  delFdJob.dataSocket;
								if (idsock != null){			
									idsock.closeSocket();
								}
								//查看在队列中的同机下载任务.
								ArrayList<FileDownloadJob> thisSvrRDfJobs = this.getAllFileDownloadJobsBySvrDevice(delFdJob.svrDevice);
								int sameSvrDownloadJobCount = -1;
								if (thisSvrRDfJobs != null){
									sameSvrDownloadJobCount = thisSvrRDfJobs.size();
								}
								/* 该服务器已没有下载任务时关闭其命令通道*/
								if (sameSvrDownloadJobCount < 1){
									ISocket icmdsock = csvrDevice.mTcpCmdChannel;
									if (icmdsock != null){						
										icmdsock.closeSocket();
									}
								}
								/*发出一个取消的事件*/
								delFdJob.fileDownloadActiontRes = 0;
								sendFileDownloadJobOptResToAllCnlClient(delFdJob);
								
							}else {
								job.fileDownloadActiontRes = 0;
								sendFileDownloadJobOptResToAllCnlClient(job);
							}
						}
						Log.d("fanfan", "song_opt_mng:" + songMac+":"+songID+":"+FileDownloadAction.getAction(action));
					}
				}
			}		
			break;
		case 540:
		{
			Log.v("lzf", " Mp3列表ID3V1请求, Json       ");
			if(index == msg.length()){
				//获取全部列表
				sendMp3ID3V1JsonRsp(client,AudioSourceData.songlist);
			}else{
				ArrayList<TlvAttr> attrs = decodeTlvEx(msg,index,0);
				if (attrs != null){
					String keyTitle=null;
					String keyArtist = null;
					String keyAlbum = null;
					byte[] type=null;
					for(int i=0; i<attrs.size(); i++){
						TlvAttr tlv = attrs.get(i);
						if (tlv.type ==  1){
							keyTitle = tlv.value;
						}else if (tlv.type ==  2){
							keyArtist = tlv.value;
						}else if (tlv.type ==  3){
							keyAlbum = tlv.value;
						}else if (tlv.type ==  4){
							type = tlv.bValue;
						}
					}
					ArrayList<AudioSourceData.Song> songlist = AudioSourceData.songSearch(keyTitle,keyArtist,keyAlbum,type);
					client.clientType = 16;
					sendMp3ID3V1JsonRsp(client,songlist);
				}
			}
		}
		break;
		default:
			break;
		}
	}

}
