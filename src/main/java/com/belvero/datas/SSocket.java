/*
 * Runs one non-blocking TCP server on a port and a queue for sending bytes to its clients. The
 * constructor binds a ServerSocketChannel, registers it with a Selector and starts SReceiveThread.
 * That thread loops on select() and hands ready keys to handle_selector, which accepts clients
 * into m_ClientList, decodes incoming bytes and posts them to the callback Handler, and wakes a
 * client's CStreamThread when its channel turns writable. Outgoing data is queued as SendJob by
 * addJob or insertJob. ssocketMainHandler picks the next job and passes it to SendHandler on the
 * thread made by createSendThread. SendHandler writes it, then posts back for the next job, so
 * createSendThread must run before the first job is queued.
 */
package com.belvero.datas;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import junit.framework.Assert;

public class SSocket {
	// 使用了源码中默认的charset编码ISO-8859-1，能将一个字节码直接转化为字符，不需要考虑UTF-8中某些字符的特殊性，
    // 在网络传播中比较安全。
    private static Charset charset = Charset.forName("ISO-8859-1");
    private static String s_code_datafile = "ISO-8859-1";
    /**
     * A running total of the bytes built by getMp3ID3V2SendData, summed across every SSocket
     * instance because the field is static.
     */
    public static int allV1Size = 0;

    /**
     * Both are opened in the constructor and closed by closeServer. The selector also receives
     * every accepted client channel.
     */
    Selector selector = null;
	ServerSocketChannel ssc =null;

	public List<ClientInfo> m_ClientList = new ArrayList<ClientInfo>();

    /**
     * MAX_ENCODE_CHAR sets the size of encode_buffer, which every read in handle_selector shares,
     * so one read returns at most 40961 bytes. It is also used as the receive buffer size of the
     * listening socket.
     */
    private final int MAX_DECODE_CHAR = 40960 + 1;
    private char[] decode_data =   new char[MAX_DECODE_CHAR+1];
    private final int MAX_ENCODE_CHAR = 40960 + 1;
    private ByteBuffer encode_buffer = ByteBuffer.allocate(MAX_ENCODE_CHAR);

    private ServerSocketChannel serverChannel = null;

	private int mPort = 0;
	public String serverIp = null;
	private boolean keyAttachmentByte = false;

	public SReceiveThread  m_SReceivedThread = null;
	
	/**
	 * The receive loop checks this flag. closeServer clears it to end the loop.
	 */
	public boolean runflag =true;
	/**
	 * Set only after bind, registration and the thread start all succeed. The catch path never
	 * sets it.
	 */
	public boolean isBindOk = false;
	private android.os.Handler mCallbackHandler =null;
	private int opWriteCount = 0;


	/**
	 * If setup fails, this waits 3 s, then moves both the static port (if it still matches) and
	 * mPort up by 2. It then posts Util.MSG_SSocket_Error_Ind with the new port in arg1, and
	 * isBindOk stays false. The caller is blocked for those 3 s.
	 */
	public SSocket(int port,Handler h){
		Assert.assertTrue(port >0);
		mPort =port;
	    mCallbackHandler =h;
		if(port == SourceService.streamTcpServer_port)
			keyAttachmentByte =true;
		try {
			selector = Selector.open();   
	        ssc = ServerSocketChannel.open();   
	        ssc.socket().bind(new InetSocketAddress(mPort));   
	        ssc.configureBlocking(false); 
	        ssc.socket().setReceiveBufferSize(MAX_ENCODE_CHAR);
	        // The listening channel only waits for accepts. Client channels are registered for
	        // read or write in handle_selector.
	        ssc.register(selector, SelectionKey.OP_ACCEPT);
	        Log.v("fanfan","SSocket main:tid="+Thread.currentThread().getId());
	        Log.v("fanfan","SSocket begin listening..."+port+" "+ssc.socket().getReceiveBufferSize()/1024+"K");
	        
	        m_SReceivedThread=new SReceiveThread() ;
	        m_SReceivedThread.setName("SReceiveThread-"+mPort);
	        // For the stream port the priority is 5 + 5 = 10, which is Thread.MAX_PRIORITY.
	        if(mPort == SourceService.streamTcpServer_port)
		        m_SReceivedThread.setPriority(Thread.NORM_PRIORITY+5);
	        m_SReceivedThread.start();
	        isBindOk = true;
		}catch(Exception e)
		{
			e.printStackTrace();
			Log.v("fanfan","出大错了 #########   SSocket e="+e.toString());
			// This closes whatever was already opened. Exceptions inside closeServer are caught
			// there.
			closeServer();
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// The shared SourceService port moves by the same step as mPort, for example 8000 to
			// 8002, so its value matches the arg1 posted below.
			if(mPort == SourceService.cmdTcpServer_port){
				SourceService.cmdTcpServer_port+=2;
			}else if(mPort == SourceService.streamTcpServer_port){
				SourceService.streamTcpServer_port+=2;
			}
			mPort=mPort+2;
			this.SendMsg_to_MainThread(mPort, Util.MSG_SSocket_Error_Ind,null);
		}
	}
	
	/**
	 * One queued send. msgId chooses the payload: for Util.SSocket_Send_SongID3V2 the bytes are
	 * built from handle, seq and songId at send time, and for any other msgId bytebuffer is sent
	 * as is.
	 */
	public class SendJob{
		int msgId=0;
		int handle =0;
		int seq = 0;
		int songId=0;
		byte[] bytebuffer=null;
		boolean isSend=false;
		/**
		 * Taken from the static g_jobId, so numbers rise across all SSocket instances. Each job is
		 * logged and posted back with this number.
		 */
		int jobId =g_jobId++;
		boolean isPrint = false;
	}
	static int g_jobId=0;
	
	/**
	 * Appended to by addJob and insertJob, changed by SendHandler's finally block through isSend,
	 * and scanned and trimmed in ssocketMainHandler. The copy-on-write list lets these run without
	 * explicit locking.
	 */
	private CopyOnWriteArrayList<SendJob> mSendJobs = new CopyOnWriteArrayList<SendJob>();	
	/**
	 * This removes at most one sent job per call, and it runs once per
	 * Util.SSocket_Prepare_SendJob, which each finished job posts once. The CopyOnWriteArrayList
	 * iterator works on a snapshot, so removing during the loop does not throw.
	 */
	public void deleteJob (){
		Iterator<SendJob> iter = mSendJobs.iterator();
		while(iter.hasNext()){
			SendJob one = iter.next();
			if(one != null && one.isSend == true){
				mSendJobs.remove(one);
				break;
			}
		}
	}
    //找到要发送的job,msgId为Util.SSocket_Send_Msg的任务最先发送
    public SendJob findJob (){
    	if(mSendJobs.size() == 0) 
    		return null;
    	SendJob highjob = null;
    	SendJob lowjob = null;
		Iterator<SendJob> iter = mSendJobs.iterator();
		while(iter.hasNext()){
			SendJob one = iter.next();
			// Jobs already sent are skipped. The first unsent Util.SSocket_Send_Msg job wins at
			// once. Otherwise the earliest unsent job is kept as the fallback.
			if(one != null && one.isSend == false){
				if(one.msgId == Util.SSocket_Send_Msg){
					highjob = one;
					break;
				}else if(lowjob == null){
					lowjob = one;
				}
			}
		}
		// Example: for a queue of [A other, B Send_Msg, C other], all unsent, B is returned. For a
		// queue of [A other, C other], A is returned.
		if(highjob == null){
			return lowjob;
		}
		return highjob;
    }
    /**
     * Only the move from an empty queue to one job posts Util.SSocket_Prepare_SendJob. Later jobs
     * are reached through the Util.SSocket_Prepare_SendJob that each finished send posts from
     * SendHandler's finally block. This form leaves bytebuffer null, so it only sends when msg is
     * Util.SSocket_Send_SongID3V2, whose payload is built at send time.
     */
    public void addJob(int msg,int handle,int seq,int songid){
    	SendJob job = new SendJob();
    	job.msgId=msg;
    	job.handle = handle;
    	job.seq = seq;
    	job.songId = songid;
    	job.isPrint =true;
    	mSendJobs.add(job);
    	if(mSendJobs.size() == 1){
    		ssocketMainHandler.sendEmptyMessage(Util.SSocket_Prepare_SendJob);
    	}
    }
    /**
     * A null payload is ignored, so no job is queued and no dispatch message is posted.
     */
    public void addJob(int msg,int handle,byte[] data){
    	if(data == null) return;
    	SendJob job = new SendJob();
    	job.msgId=msg;
    	job.handle = handle;
    	job.bytebuffer=data;
    	job.isPrint = true;
    	mSendJobs.add(job);
    	if(mSendJobs.size() == 1){
    		ssocketMainHandler.sendEmptyMessage(Util.SSocket_Prepare_SendJob);
    	}
    }
    /**
     * Works like addJob with bytes, appending to the end of the queue. The caller decides whether
     * this job is logged.
     */
    public void insertJob(int msg,int handle,byte[] data,boolean isprint){
    	if(data == null) return;
    	SendJob job = new SendJob();
    	job.msgId=msg;
    	job.handle = handle;
    	job.bytebuffer=data;
    	job.isPrint = isprint;
    	mSendJobs.add(job);
    	if(isprint){
    		Log.v("fanfan","insertJob 任务数量="+mSendJobs.size());
    	}
    	if(mSendJobs.size() == 1){
    		ssocketMainHandler.sendEmptyMessage(Util.SSocket_Prepare_SendJob);
    	}
    }


    /**
     * 150 * 1024 = 153600 bytes. The scratch buffer is allocated one byte larger.
     */
    private static final int MAX_CMDTCP_SEND_BUFFER_LENTH = 150*1024;
    /**
     * The scratch area for getMp3ID3V2SendData. It is allocated only in createSendThread, so ID3V2
     * jobs need that call first.
     */
    private byte[] mbyteCmdSendbuffer=null;
    private HandlerThread m_SendThread=null;//专门发送数据的线程
    private SendHandler cmdSendTcpHandler =null;
    /**
     * Any earlier send thread is stopped by quitting its looper before a new HandlerThread and
     * SendHandler replace it. The argument 5 is an android.os.Process priority value, not a Java
     * Thread priority.
     */
    public void createSendThread(){
		mbyteCmdSendbuffer=new byte[MAX_CMDTCP_SEND_BUFFER_LENTH+1];
	    if(m_SendThread != null){   
	        Looper loop = m_SendThread.getLooper();
	        if(loop != null)
	        	loop.quit();
	        cmdSendTcpHandler = null;
	        m_SendThread.interrupt();   
	        m_SendThread = null; 
	    }
        m_SendThread = new HandlerThread("SSocketSendThread-"+mPort,5);
        m_SendThread.start();
        // getLooper() blocks until the new thread has prepared its Looper, so the handler below is
        // bound to a running loop.
        Looper mServiceLooper = m_SendThread.getLooper();
        cmdSendTcpHandler = new SendHandler(mServiceLooper);
    }
    private class SendHandler extends Handler {
    	
        public SendHandler(Looper looper) {
        	super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	// Jobs arrive in msg.obj. For other message kinds it can be null, which the finally
        	// block checks.
        	SendJob job = (SendJob)msg.obj;
    	try {
	      switch (msg.what) {
		      case Util.SSocket_Do_SendJob:{
		    	  // While SourceService.mp3SendCount is positive, each ID3V2 job first waits 200
		    	  // ms, and the whole send thread waits with it.
		    	  if(SourceService.mp3SendCount>0 && job.msgId == Util.SSocket_Send_SongID3V2){
		    		  Log.v("fanfan", "SourceService.mp3SendCount ="+SourceService.mp3SendCount);
		    		  try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		    	  }
		    	  byte[] jobbuffer;
		    	  if(job.msgId == Util.SSocket_Send_SongID3V2){
		    		  jobbuffer = getMp3ID3V2SendData(job);
		    	  }else{
		    		  jobbuffer = job.bytebuffer;
		    	  }
		    	  // The cast keeps the low 16 bits of the handle, and the char then widens to int,
		    	  // which selects the handle overload. For example, 70000 looks up handle 4464.
		    	  ClientInfo client = get_ClientInfo((char)job.handle);
		    	  // This break leaves the switch, and the finally block still marks the job sent.
		    	  if(client == null || jobbuffer == null)
		    		  break;
		    	  byte[] sendbuffer = jobbuffer;
		    	  int count =jobbuffer.length;
		    	  int bufferOffset=0;
		    	  int realwrite;
		    	  int zero_count=0;
		    	  if(job.isPrint)
		    		  Log.v("fanfan", ">>>发送任务 "+client.handle+" "+client.remoteIp+" jobid="+job.jobId+" length="+count+":"+Util.Byte2HexString(sendbuffer, 0, count>32?32:count));
	              // A non-blocking write can take fewer bytes than offered, so the loop resends
	              // the unsent tail until bufferOffset reaches count.
	              while (true){
	                  if(bufferOffset >= count)
	                	  break;
		              // The wrap sets position to bufferOffset and limit to count, so only the
		              // unsent part is offered.
		              ByteBuffer bytebuffer = ByteBuffer.wrap(sendbuffer, bufferOffset, count-bufferOffset);
		              realwrite=0;
		              try {
		            	  // An IOException leaves realwrite at 0 and counts as a zero-byte write.
		            	  // A NullPointerException, when client_channel has been set to null, ends
		            	  // the loop.
		            	  realwrite = client.client_channel.write(bytebuffer); 
		              } catch (IOException e) {
						e.printStackTrace();
		              }catch (NullPointerException e) {
						e.printStackTrace();
					    break;
		              }
		              bytebuffer.flip();
		              //ID3V2太大，需要分割发
		              if(realwrite < count - bufferOffset && realwrite == 0){
		            	  zero_count++;
		            	  if(zero_count%3 == 0)
		            	  {
			            	  try {
								Thread.sleep(20);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
			            	  bufferOffset+=realwrite;
		            	  }else if(zero_count <= 500){
		                	  bufferOffset+=realwrite;
		            	  }else{
		            		//多次写入为0，通知网络出错并放弃本次发送
		            		SendMsg_to_DispathHandler(0, Util.SSocket_Send_Fail_to_Close,null);
		            		break;
		            	  }
		              }else{
		                  // Partial or full progress moves the offset by the bytes accepted.
		                  bufferOffset+=realwrite;
		              }
		          }
		          if(job.isPrint)
	                  Log.v("fanfan", "send success!!!");
		      }
		        break;
	        default:
	    		break;
	      }
    	} catch (Exception e) {
      	    e.printStackTrace();
      		Log.v("fanfan", "##########出大错了 SSocket SendHandler 异常  e="+e.toString());
      		SourceService.saveExceptionInfoToFile(e);
      	}finally{
          	// The job is marked sent and Util.SSocket_Prepare_SendJob is posted even when the
          	// client is gone, the buffer is null or an exception was thrown, so the queue keeps
          	// moving.
          	if(job != null){
	        	job.isSend =true;
	       		SendMsg_to_DispathHandler(job.jobId, Util.SSocket_Prepare_SendJob,null);
      		}
      	}
   	  }
    }
    //组织播放id3v2数据
	public byte[] getMp3ID3V2SendData(SendJob param)
	{
        // The layout is a fixed byte 7, then four length bytes filled in afterwards, then fixed
        // bytes 4 and 2. After these come handle (2 bytes), seq (2 bytes) and songId (4 bytes),
        // each little-endian, making a 15-byte header.
        int stringCount = 0;
        //开始组织字符串数据

        //发送之前先假装5个字节的消息开头，用于之后填充进真是消息
        mbyteCmdSendbuffer[stringCount++] = 7;
        int nHead = stringCount;
        mbyteCmdSendbuffer[stringCount++] = 0;
        mbyteCmdSendbuffer[stringCount++] = 0;
        mbyteCmdSendbuffer[stringCount++] = 0;
        mbyteCmdSendbuffer[stringCount++] = 0;
        mbyteCmdSendbuffer[stringCount++] = 4;
        mbyteCmdSendbuffer[stringCount++] = 2;

        // 填充handle 2B
        mbyteCmdSendbuffer[stringCount++] = (byte)(param.handle & 0xFF);
        // Only bits 8 to 15 of handle and seq fit in the second byte. Higher bits are dropped by
        // the byte cast.
        mbyteCmdSendbuffer[stringCount++] = (byte)(param.handle >> 8);

        //种子 2B
        mbyteCmdSendbuffer[stringCount++] = (byte)(param.seq & 0xFF);
        mbyteCmdSendbuffer[stringCount++] = (byte)(param.seq >> 8);

        // id 4B
        mbyteCmdSendbuffer[stringCount++] = (byte)(param.songId & 0xFF);
        mbyteCmdSendbuffer[stringCount++] = (byte)((param.songId & 0xff00)>>8);
        mbyteCmdSendbuffer[stringCount++] = (byte)((param.songId & 0xff0000)>>16);
        mbyteCmdSendbuffer[stringCount++] = (byte)((param.songId & 0xff000000)>>24);

        //填充id3V2
        AudioSourceData.Song song = AudioSourceData.getSongById(param.songId);
        if(null == song){
            Log.v("fanfan", "songid "+param.songId+" 找不到歌曲");
        }else{
             byte[] v2 = AudioSourceData.readID3V2(song.filePath,song);
             Log.v("fanfan"," s.tagID3V2Lenth="+song.tagID3V2Lenth+";v2="+(v2!=null));
             // The tag is copied without its first 10 bytes. It must be at least 128 long and
             // small enough that the 15 header bytes plus tagID3V2Lenth-10 fit in the 153601-byte
             // buffer.
             if(v2 != null && song.tagID3V2Lenth >=128 && (song.tagID3V2Lenth+15-10) <= mbyteCmdSendbuffer.length){
                //复制ID3V2标签
                System.arraycopy(v2, 0, mbyteCmdSendbuffer, stringCount, song.tagID3V2Lenth-10);
                stringCount+=song.tagID3V2Lenth-10;
             }else{
             	Log.v("fanfan",
                        "ID3V2 v2==null 太长了或太短了，取消发送！！ "+song.filePath);
             }
        }
        //具体消息长度
        int messageLength = stringCount - 5;
        //填充消息长度
        mbyteCmdSendbuffer[nHead++] = (byte)(messageLength & 0xff);
        mbyteCmdSendbuffer[nHead++] = (byte)((messageLength & 0xff00)>>8);
        mbyteCmdSendbuffer[nHead++] = (byte)((messageLength & 0xff0000)>>16);
        mbyteCmdSendbuffer[nHead++] = (byte)((messageLength & 0xff000000)>>24);

        // A copy is returned because the next call overwrites mbyteCmdSendbuffer.
        byte[] sendbuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, stringCount);
        allV1Size+=stringCount;
        return sendbuffer;
	}
	/**
	 * Closes each client channel and sets it to null, while the entries stay in m_ClientList and
	 * the listening channel stays open.
	 */
	public void disconectClientSocket(){
		   try {
		   		  Log.v("fanfan","disconectServerSocket:"+mPort);
			      Iterator<ClientInfo> m_ClientIterator = m_ClientList.iterator();
			      ClientInfo one = null;
			      while (m_ClientIterator.hasNext()) {
			    	  one = m_ClientIterator.next();
		    		  Log.v("fanfan", "	close handle="+one.handle+" "+( one.client_channel!=null));
		    		  if(one.client_channel != null)
		    			  one.client_channel.close();
		    		  one.client_channel = null;
			      }
		         }catch (Exception e) {
		        	e.printStackTrace();
		   		} finally{
		   			System.out.println("cmd Runtime.getRuntime().exec...");
		   		}
	   }
	   /**
	    * Stops the receive loop by clearing runflag and interrupting the thread, which makes a
	    * blocked select() return. It then closes every client channel, iterating over a copy of
	    * m_ClientList, and finally the selector and the listening channel.
	    */
	   public void closeServer(){
		   try {
			   if(m_SReceivedThread != null){
				   runflag =false;
				   m_SReceivedThread.interrupt();
				   m_SReceivedThread=null;
			   }
			   Log.v("fanfan","SSocket 主动关闭"+mPort);
		      Iterator<ClientInfo> m_ClientIterator = new ArrayList<ClientInfo>(m_ClientList).iterator();
		      ClientInfo one = null;
		      while (m_ClientIterator.hasNext()) {
		    	  one = m_ClientIterator.next();
	    		  Log.v("fanfan", "	close handle="+one.handle+" "+( one.client_channel!=null));
	    		  if(one.client_channel != null)
	    			  one.client_channel.close();
	    		  one.client_channel = null;
		      }
		   	  selector.close();
		      ssc.close();
	         }catch (Exception e) {
	        	e.printStackTrace();
	   		} finally{
	   			System.out.println("cmd Runtime.getRuntime().exec...");
	   		}
	   }

	/**
	 * arg1 carries a client handle for client events, or the port for error indications.
	 */
	public void SendMsg_to_MainThread(int handle, int MsgType, Object o) {
		if (mCallbackHandler != null) {
			Message msg = mCallbackHandler .obtainMessage();
			msg.what = MsgType;
			msg.arg1 = handle;
			msg.obj = o;
			 mCallbackHandler .sendMessage(msg);
		}
	}

  /**
   * 发送消息到本类的ssocketMainHandler,此handler在构造时创建
   * 
   */
  public void SendMsg_to_DispathHandler(int arg1, int MsgType, Object o) {
  	// If the handler is null, the message is dropped without any error.
  	if (ssocketMainHandler != null) {
	      Message msg = ssocketMainHandler.obtainMessage();
	      msg.what =MsgType;
	      msg.arg1 = arg1;
	      msg.obj = o;
	      ssocketMainHandler.sendMessage(msg);
  	}
  }

	  /**
	   * Stores the buffer as the key's attachment and adds OP_WRITE to its interest set. wakeup()
	   * makes a select() that is already blocked return, so the new interest takes effect.
	   */
	  public void write_to_oneClient(SelectionKey key, ByteBuffer bytebuffer) {
		  if (bytebuffer != null) {
			  Log.v("fanfan", "write_to_oneClient 2 opts=" + key.interestOps());
			  key.attach(bytebuffer);
			  key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
			  this.selector.wakeup();
		  }
	  }

	  /**
	   * Built with the no-argument Handler constructor, so it runs on the Looper of the thread
	   * that constructs SSocket. Every queue step therefore happens on that single thread.
	   */
	  public Handler ssocketMainHandler = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {  
			   try{
				   switch (msg.what){
				   case Util.SSocket_Prepare_SendJob:
				   {
					   // First one finished job is dropped, then the next unsent job goes to the
					   // send thread. Each finished job posts one Util.SSocket_Prepare_SendJob, so
					   // removals keep pace with completed sends.
					   deleteJob();
					   SendJob job = findJob();
					   if(job != null){
						   Message jobmsg = cmdSendTcpHandler.obtainMessage();
						   jobmsg.what=Util.SSocket_Do_SendJob;
						   jobmsg.obj=job;
						   cmdSendTcpHandler.sendMessage(jobmsg);
					   }
				   }
				   break;
				   case Util.SSocket_Socket_Error_to_Close:
						{
							int handle = msg.arg1;
							String ip = (String)msg.obj;
							Log.v("fanfan","SSocket mainHandler "+handle+" ip:"+ip);
							// The handle comes from msg.arg1, and only the list entry with that
							// handle is removed.
							removeAndCloseSameIp(handle);
						}
						break;
				   }
				   super.handleMessage(msg);
			   }catch(Exception e)
			   {
				   e. printStackTrace();
				   Log.v("fanfan","##########出大错了 SSocket ssocketMainHandler 异常  e="+e.toString());
				   SourceService.saveExceptionInfoToFile(e);
			   }
		   }
	  };
	  
	  public void handle_selector() {
		  java.util.Iterator<SelectionKey> it = selector.selectedKeys().iterator();   
	        while (it.hasNext()) {   
	        	SelectionKey key = it.next();   
	            // Removing the key from the selected set stops the same event from being handled
	            // again after the next select().
	            it.remove();   
	        	if (key.isAcceptable()) {   
	        		Log.v("fanfan","selector Acceptable...");
	         	  	ServerSocketChannel ssc = (ServerSocketChannel) key.channel();   
		            SocketChannel channel =null;
		            String remoteIp =null;
		            try {
		            channel = ssc.accept();
		       		// While the source is switched off, a new connection is closed at once and
		       		// never added to the list.
		       		if(SourceService.mSourcePowernOnOff == false){
		            	Log.v("fanfan","新客户端：音源处于关闭状态,断开连接 "+channel.socket().getInetAddress().getHostAddress());
		            	channel.close();
		            	continue;
		            }
		            channel.configureBlocking(false);
		            // On the stream port each client gets a send buffer of 2048 * 3 = 6144 bytes.
		            if(mPort == SourceService.streamTcpServer_port)
		            	channel.socket().setSendBufferSize(2048*3);
		            //不采用缓冲技术，让数据立刻发出
		            channel.socket().setTcpNoDelay(true);

		            remoteIp=channel.socket().getInetAddress().getHostAddress();
		            Log.v("fanfan","getSendBufferSize1:"+remoteIp+":"+mPort+" ="+channel.socket().getSendBufferSize() );
		            } catch (IOException e) {
		            	e.printStackTrace();
					}
		            ClientInfo one = new ClientInfo();
		            one.selector = selector;
		            one.client_channel = channel;
		            one.remoteIp = remoteIp;
		            one.remotePort =channel.socket().getPort();

		            //同一ip的通道过多时，删除多余的旧通道
		            removeAndCloseSameIpIfMore2Channels(one.remoteIp);
		            
	                synchronized(this){
	                	m_ClientList.add(one);
	                }
		            try {               
		            channel.configureBlocking(false);
		            //只发命令的tcp注册读事件
		            if(mPort == SourceService.streamTcpServer_port){
		                Log.v("fanfan", mPort+"SSocket_Socket_New_Client");
		            	SendMsg_to_MainThread(one.handle, Util.SSocket_Socket_New_Client,one);
		                channel.register(selector, SelectionKey.OP_WRITE);
		            }else{
		                channel.register(selector, SelectionKey.OP_READ);
		            }
		            } catch (Exception e) {
		            	e.printStackTrace();
					}
	            	Log.v("fanfan", "新客户端"+mPort+" handle="+one.handle+" "+one.remoteIp+":"+one.remotePort);
	                printClient();                 	
		         } else if (key.isReadable()) {   
		        	 SocketChannel channel = (SocketChannel) key.channel();   
	        		 ClientInfo readClient = get_ClientInfo(channel);
		        	 if(channel == null){
		        		 Log.v("fanfan", "出大错了############ channel==null");
		        		 continue;
		        	 }
		        	 int count = -1;
	                 // The same buffer serves every read and is cleared first, so a read fills it
	                 // from position 0.
	                 ByteBuffer tmpBuffer = encode_buffer; 
		    		 tmpBuffer.clear(); 
		    		 try {
		    			 channel.configureBlocking(false);
		    			 // If the read throws, the client's entry is removed, the key is cancelled
		    			 // and the channel is closed.
		    			 count = channel.read(tmpBuffer);
		    	     }catch (Exception e) {
		    	    	 e.printStackTrace();
		    	    	//退出
		    	    	if(readClient != null){
		    	    		Log.v("fanfan", "本地读取异常,删除socket:"+mPort+" "+readClient.remoteIp+":"+readClient.remotePort+";localport="+mPort+";handle="+readClient.handle);
			        		// The list entry is dropped here. The channel is closed and its key
			        		// cancelled below.
			        		synchronized(this){
			        			m_ClientList.remove(readClient);
			        		}
		    	    	}
		    	    	key.cancel();
		    	    	try {
		    	    		channel.close();
		    	    	} catch (IOException e1) {
		    	    		e1.printStackTrace();
		    	    	}
		        		continue;
		    		}	
		            tmpBuffer.flip(); 
		    		String recmsg = charset.decode(tmpBuffer).toString(); 
		        	// A count of -1 means the peer closed its end. The entry is removed, and
		        	// closing the channel also cancels its key.
		        	if (count == -1) {   
		                // 对端链路关闭   
		        		if(readClient != null){
		        			Log.v("fanfan", "对端关闭read= -1,删除socket:"+mPort+" "+readClient.remoteIp+":"+readClient.remotePort+" handle="+readClient.handle+" channel:"+channel);
			        		synchronized(this){
			        			m_ClientList.remove(readClient);
			        		}
		        		}else{
		        			Log.v("fanfan", "对端关闭read= -1,删除socket:"+mPort+" channel:"+channel);
		        		}
		        		if(channel != null)
		        			try {
						      	channel.close();
						      	} catch (IOException e) {
						      		e .printStackTrace();
						    	 }
		               printClient();                 	
			        }else if(count >0){  
					  // Both branches post Util.MSG_Received_NewData. This 7-byte form with bytes
					  // 3 and 4 equal to 5 and 1 only skips the logging.
					  if(recmsg.length() == 7 && recmsg.charAt(3) == 5 && recmsg.charAt(4) == 1){
			            	if(readClient != null)
			            	SendMsg_to_MainThread(readClient.handle,Util.MSG_Received_NewData,recmsg);
			            	continue;
			            }
			            else{
			            if(readClient != null){
				            Log.v("fanfan", "<<<From:"+readClient.remoteIp+":"+readClient.remotePort+";Localport="+mPort+";handle="+readClient.handle+";Length="+count);
	            		  	Log.v("fanfan", "<<<new Msg2:"+Util.String2HexString(recmsg));
							SendMsg_to_MainThread(readClient.handle,Util.MSG_Received_NewData,recmsg);
		            	}else if(readClient ==null){
		            		Log.v("fanfan", "<<<出大错了####### client关闭之后还有数据到 From:null"+" Length="+count);
		            		Log.v("fanfan", "<<<new Msg2:"+Util.String2HexString(recmsg));
		            	}
                    }
		          }   
		         }else if (key.isValid()&&key.isWritable()){
		        	// OP_WRITE is cleared so that a socket which stays writable does not fire on
		        	// every select(). The client's CStreamThread is then woken through its own
		        	// monitor.
		        	key.interestOps(key.interestOps()&(~SelectionKey.OP_WRITE));  
		        	SocketChannel channel = (SocketChannel)key.channel();
		        	channel.socket(); 
		        	ClientInfo client =get_ClientInfo(channel);
		        	//取消写事件关注，通知该客户端的发送线程
		        	key.interestOps(key.interestOps()&(~SelectionKey.OP_WRITE));
		        	if(client != null){
		        		CStreamThread thread = client.mCStreamThread;
		        		if(thread != null){
		        			synchronized(thread){
		        				thread.notify();
		        			}
		        		}
		        	}
		         }
	        } 
	  }
	  
	  public synchronized void printClient(){
		    Log.v("fanfan", "Server "+mPort);
		    Iterator<ClientInfo> m_ClientIterator = m_ClientList.iterator();
		      ClientInfo one = null;
		      while (m_ClientIterator.hasNext()) {
		    	 one = m_ClientIterator.next();
	    		  Log.v("fanfan", "	"+one.remoteIp+"	"+one.remotePort+" handle="+one.handle);
		      }
	  } 
	  /**
	   * Finds the entry whose client_channel equals the given channel. Returns null for a null
	   * channel or when nothing matches.
	   */
	  public synchronized ClientInfo get_ClientInfo(SocketChannel channel){
		  if(channel == null) return null;
	      Iterator<ClientInfo> m_ClientIterator = m_ClientList.iterator();
	      ClientInfo one = null;
	      try { 
		      while (m_ClientIterator.hasNext()) {
		         one = m_ClientIterator.next();
		    	  if(one.client_channel!= null && one.client_channel.equals(channel)){ 
		    		  return one;
		    	  }
		      }
	     }catch (Exception e) {
	    	 e.printStackTrace();
	      }
	      return null;
	  }
	  
	  //查找指定handle的client
	  public synchronized ClientInfo get_ClientInfo(int handle){
	      Iterator<ClientInfo> m_ClientIterator = m_ClientList.iterator();
	      ClientInfo one = null;
	      try { 
		      while (m_ClientIterator.hasNext()) {
		          one = m_ClientIterator.next();
		    	  if(one.handle == handle){ 
		    		  return one;
		    	  }
		      }
	     }catch (Exception e) {
	    	  e.printStackTrace();
	     }
	     return null;
	  }
	  
	  //从后往前查找指定ip的client
	  public synchronized ClientInfo get_ClientInfo(String remoteip){
	      ClientInfo one = null;
	      try { 
	    	  int lenth = m_ClientList.size();
	    	  if(lenth == 0 || remoteip == null)
	    		  return null;
	      for(int i=lenth -1;i >= 0; i--){
	         one =  m_ClientList.get(i);
	    	  if(one.remoteIp != null ){
	    		  if(one.remoteIp.equals(remoteip)){
	    			  return one;
	    		  }
	    	  }
	      }
	     }catch (Exception e) {
	    	  e.printStackTrace();
	     }
	     return null;
	  }
	  //停止指定ip的所有发送线程
	  public synchronized void stopSendAll(String remoteip){
	      ClientInfo one = null;
	      try { 
	    	  int lenth = m_ClientList.size();
	    	  if(lenth ==0 || remoteip == null){
	    		  return;
	    	  }
		      for(int i=0;i<lenth; i++){
		         one =  m_ClientList.get(i);
		    	  if(one.remoteIp != null ){
		    		  if(one.remoteIp.equals(remoteip)){
		    			  if(one.mCStreamThread != null){
			    			  Log.v("fanfan","停止stop:"+remoteip+" handle:"+one.mCStreamThread.handle);
			    			  one.mCStreamThread.mRunflag =false;
		                	  one.mCStreamThread.interrupt();
		                	  one.mCStreamThread=null;
		                	  SourceService.mPlayTaskMap.remove(remoteip);
		    			  }
		    		  }
		    	  }
		      }
	     }catch (Exception e) {
	    	  e.printStackTrace();
	     }
	  }

	/**
	 * Removes only the first entry with this handle, and works on the list alone.
	 */
	private synchronized void removeAndCloseSameIp(int handle){
		try {
   		 	ClientInfo one=null;
	   		Iterator<ClientInfo> iterator = m_ClientList.iterator();
	   		while (iterator.hasNext()) {
	   			one = iterator.next();
		   		if(one.handle == handle){
		   		 	Log.v("fanfan", "removeAndCloseSameIp 删除了一个客户端:"+mPort+" handle="+one.handle+" "+one.remoteIp+":"+one.remotePort);
		   			iterator.remove();
		   			break;
		   		}
	   		}
	   	}catch(Exception e)
	   	{
	   		e. printStackTrace();
	   	}
	}
    //同一ip已有2个及以上通道时，从前往后删除多余的通道，只保留一个
    private synchronized void removeAndCloseSameIpIfMore2Channels(String remoteip){
    	try {
    		int count = 0;
    		ClientInfo one=null;
    		Iterator<ClientInfo> iter = m_ClientList.iterator();
    		while(iter.hasNext()){
	   			one = iter.next();
	   			if(one != null){
		   			if(one.remoteIp.equals(remoteip)){
		   				count++;
		   			}
	   			}
    		}
    		if(count < 2)
    			return;
    		int deletecount =0;
    		iter = m_ClientList.iterator();
    		while(iter.hasNext()){
    			one = iter.next();
   	   			if(one != null){
    	   			if(one.remoteIp.equals(remoteip)){
    	   				iter.remove();
    		   			Log.v("fanfan", "removeAndCloseSameIpIfMore2Channels 删除了多余的客户端:"+mPort+" handle="+one.handle+" "+one.remoteIp+":"+one.remotePort);
    	   				deletecount++;
    	   				if(deletecount == (count-1))
    	   					break;
    	   			}
   	   			}	
    		}
    	}catch(Exception e)
    	{
    		e. printStackTrace();
    	}
    
	}
	  

	  //采用NIO，可以监听多个SocketChannel的IO状态，负责监听channel的read ready。
	 class SReceiveThread extends Thread{
		 @Override
		public void run() {
			synchronized(this){
				Log.v("fanfan","SReceiveThread select...thread="+Thread.currentThread().getId());
				// The loop ends when closeServer clears runflag, when the thread is interrupted,
				// or after an exception.
				while ( (runflag &&!interrupted()) ) {
					try {
						// select() returns 0 after a wakeup() or an interrupt with no key ready.
						// Such passes are skipped.
						if (selector.select() >=1) {
							handle_selector();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.v("fanfan", "##########出大错了  SSocket handle_selector e="+e.toString());
						SourceService.saveExceptionInfoToFile(e);
						// This shuts the server down and waits 3 s, then posts
						// Util.MSG_SSocket_Error_Ind with the current mPort. Unlike the
						// constructor, this path does not change the port.
						closeServer();
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						SendMsg_to_MainThread(mPort, Util.MSG_SSocket_Error_Ind,null);
						//跳出while循环
						break;
					}
				}
			}
		}
	 }   

}
