/*
 * Opens one network endpoint chosen by a type code (0 TCP, 1 UDP, 2 multicast, 3 UDP broadcast),
 * sends strings or bytes through it, and reports events and incoming data as Handler messages. The
 * constructor picks the create path. UDP and multicast start their receive threads at once. TCP
 * connects on its own thread and posts MSG_CreateSocket_Success, but it reads only after
 * createReceivedTcpThread is called. All receive threads of an instance share mMsgbuf and loop
 * while runflag holds, which closeSocket clears after closing the endpoint.
 */
package com.belvero.datas;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Wraps one TCP, UDP, multicast or UDP broadcast endpoint and reports to the main thread Handler:
 * Util.MSG_CreateSocket_Success connected or bound, Util.MSG_DisConnect_Ind TCP rebuild request,
 * Util.MSG_Received_NewData received data, Util.MSG_ConnectSocket_Timeout TCP connect failed.
 */
public class ISocket {

    /**
     * Upper bound for one TCP read (20480 bytes); mMsgbuf is one byte longer.
     */
    private final static int MAX_FRAME_LENTH = 1024*20;//每帧最大长度
    /**
     * Size used to allocate mbytePackbuffer after each successful TCP setup; 153600 = 150 * 1024
     * bytes.
     */
    public final static int MAX_CMDTCP_SEND_BUFFER_LENTH = 153600;//每次最大发送数据

    /**
     * Receive length for UDP and multicast packets; DatagramSocket.receive drops any bytes of a
     * larger datagram beyond 1024.
     */
    private final static int MAX_UDP_FRAME_LENTH = 1024;//每帧最大长度

    private static final String s_charset_utf8 = "utf-8";
    private static final String s_charset_gb2312 = "gb2312";
    /**
     * ISO-8859-1 maps each char 0-255 to exactly one byte, so string sends and multicast receives
     * convert bytes and chars one-to-one.
     */
    private static final String s_charset = "ISO-8859-1";//编码
    /**
     * Static, so every instance shares it and the last constructor overwrites it.
     */
    private static Context mContext = null;
    /**
     * Rebuilt from HOST and mPeerPort on every connect attempt; an unresolvable host only fails
     * later inside connect.
     */
    private InetSocketAddress isa = null;

    /**
     * The current TCP reader; createTcp clears its threadRunFlag before a new connection is built.
     */
    private ReceiveTcpThread m_ReceivedTcpThread;
    ReceiveUdpThread m_ReceivedUdpThread;
    
    InterfaceSocket notifyinterface = null;//在线程里即时用

    private int socketType = 0;//0=TCP，1=UDP，2=MulticastSocket 3=UDP广播

    public String HOST = null;
    /**
     * Local port for DatagramSocket/MulticastSocket; type 1 keeps this 6000 default while types 2
     * and 3 overwrite it with the peer port, and TCP never binds it.
     */
    public int mBindPort = 6000;
    public int mPeerPort = 0;
    //---------------------------------------------------------------------
    //接收Buffer
    private byte[] mMsgbuf = new byte[MAX_FRAME_LENTH+1];//多一个字节，以防溢出
    public int mPackIndex = 0;
    public int m_state = 0;//0=未连接
    //------------------------------------------
    //象征性的标志位:运行标志位

    public boolean runflag = true;//新建一套放在基类通信，是因为m_receiveThread会用到此标志
    //-------------------------------------------------------------------
    // WIFI和锁
    PowerManager.WakeLock mWakeLock = null;
    /*
     * 允许程序接收多播形式的wifi数据包，待验证
     */
    WifiManager.MulticastLock mMuiltiWifiLock = null;//多播遇到MulticastSocket需要
    WifiManager.WifiLock mWifiLock = null;//连接WiFi的锁
    //-------------------------------------------------------------------
    private DataInputStream din = null;
    private DataOutputStream dout = null;
    private Socket socket = null;
    /**
     * Both channel flags are only stored and returned here; they do not change how data is sent or
     * read.
     */
    private boolean isTcpCmdChannel = false;
    private boolean isTcpDataChannel = false;
    
    /*
     * UDP Multicast
     */
    InetAddress group = null;
    MulticastSocket mss = null;
    ReceiveMulticastThread m_ReceivedMulticastThread = null;
    
    //UDP普通
    DatagramSocket ds = null;
    /**
     * Posted as msg.obj for UDP types: sender address, sender port, and a copy of the packet sized
     * to its received length.
     */
    public class UdpMessage{
    	public String mHost;
    	public int mPort;
    	public byte[] mBuffer;
    	public UdpMessage(String host, int port, byte[] buffer){
    		mHost = host;
    		mPort = port;
    		mBuffer = buffer;
    	}
    }
    
    //-------------------------------------------------------------------
    private Handler mainthreadHandler = null;
    /**
     * Example: type 3 with peerport 6001 binds local port 6001 with broadcast enabled and sends to
     * HOST:6001, while type 1 with 6001 binds 6000 and sends to 6001. An unknown type creates
     * nothing. A null host throws from new String before anything is opened.
     */
    public ISocket(Context context, int Type, String host, 
    		int peerport, Handler mainthreadhandler)
    {

        mContext = context;
        socketType = Type;
        HOST = new String(host);
        mainthreadHandler = mainthreadhandler;
        Log.v("fanfan", "ISocket type="+Type+":"+HOST+":"+peerport);
        // Must be set before the create calls, because UDP and multicast receive threads start
        // inside them and exit if it is false.
        runflag = true;
        if(Type == 0){//TCP
            mPeerPort = peerport;
            createTcp();
        }
        else if(Type == 2){//多播
        	mPeerPort = peerport;
        	mBindPort = peerport;
        	createmulticast();
        }
        else if(Type == 1){//UDP 发命令
            mPeerPort = peerport;
            createUdp();
        }
        else if(Type == 3){//UDP 广播收命令，点赞
        	mPeerPort = peerport;//广播是对方收听端口（如发到6001，要绑定此端口收听）
        	mBindPort = peerport;
            createUdp();
        }
    }
  //----------------------------------------------------------------
    public void setinterface(InterfaceSocket inter)
    {
    	notifyinterface = inter;
    }
  //----------------------------------------------------------------

    public void closeSocket() {
        m_state = 0;
        if(socketType == 0){//TCP
            closeTcp();
        }
        else if(socketType == 2){//多播
        	closeMulticast();
        }
        else if(socketType == 1 || socketType == 3){//普通UDP 
        	closeUdp();
        }
        
        runflag = false;
        Log.v("fanfan", "closeISocket m_state="+m_state);

    }

    public Socket getSocket()
    {
    	return socket;
    }
    public void setTcpCmdChannel(boolean flag)
    {
    	isTcpCmdChannel = flag;
    }
    public void setTcpDataChannel(boolean flag)
    {
    	isTcpDataChannel = flag;
    }

    public boolean isTcpCmdChannel()
    {
    	return isTcpCmdChannel;
    }
    public boolean isTcpDataChannel()
    {
    	return isTcpDataChannel;
    }
    
    /**
     * Socket.isConnected stays true once a connection was made, even after close, so this reports
     * false only for a null or never-connected socket.
     */
    public boolean isSocketValid()
    {
    	if(socket != null && socket.isConnected())
    		return true;
    	else
    		return false;
    }
    //-------------------------------------------------------------------
    public void createReceivedTcpThread()
    {

        //----------------------------------------------------------------------
        m_ReceivedTcpThread = new ReceiveTcpThread();
        m_ReceivedTcpThread.start();
    }
    //-------------------------------------------------------------------
    public void reConnectTcp()
    {
    	createTcp();
    }
    private void  createTcp()
    {
    	if(m_ReceivedTcpThread != null)
    		m_ReceivedTcpThread.threadRunFlag = false;//干掉老线程
    	startCreateTcpSocketThread();
       
    }
    /**
     * Streams close before the socket; the first exception is logged and skips the remaining
     * closes.
     */
    private void closeTcp() {
        try{
        	Log.v("fanfan", "closeTcp ");
            if (din != null){
                din.close();
            }
      		
            if (dout != null){
                dout.close();
            }
       		
            if (socket != null){
                socket.close();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Runs on the connect thread and blocks up to 20 s in connect. On any failure the exception is
     * logged and socket keeps the new unconnected Socket, so callers test isConnected rather than
     * null.
     */
    private void creatTcpSocket() {
		try {
			Log.v("fanfan", "creatSocket threadId="+Thread.currentThread().getId());
			
    		isa = new InetSocketAddress(HOST, mPeerPort);
    		Log.v("fanfan", "creatSocket:"+HOST+";port:"+mPeerPort+";isa="+isa);
			socket = new Socket();
			socket.connect(isa, 20000);
			Log.v("fanfan", "creatSocket 2 sendbufsize="+socket.getSendBufferSize() );
			
			// The 8 s read timeout makes din.read throw SocketTimeoutException, so the TCP reader
			// rechecks its flags at least that often.
			socket.setSoTimeout(8000);//8秒read超时
			
			InputStream in = socket.getInputStream();//读取服务器返回的消息
			din = new DataInputStream(in);
  			
  			OutputStream out = socket.getOutputStream();
  			dout = new DataOutputStream(out);
  			
  			Log.v("fanfan", "creatSocket ok  socket="+socket.toString());
  			
  			// Allocated only after both streams exist, so a failed connect leaves the previous
  			// buffer or null.
  			mbytePackbuffer = new byte[MAX_CMDTCP_SEND_BUFFER_LENTH];
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    //---------------------------------------------------------------------
    private void startCreateTcpSocketThread() {
    	
    	// Its local runflag is cleared at the end of the first pass, so the body runs once per
    	// call.
    	Thread thread = new Thread(){
    		
    		boolean runflag = true;
        	public void run(){
        		
        		// Runs exactly once: a failed connect waits 10 s, posts
        		// Util.MSG_ConnectSocket_Timeout and does not retry.
        		while(runflag){
        			
        			//构建一个TCP
        			creatTcpSocket();
        			
        			if(socket != null && socket.isConnected() ){
        				SendMsg_to_MainThread(Util.MSG_CreateSocket_Success, ISocket.this);//连接成功
        			}
        			else{
        				Log.v("fanfan", "send MSG_ConnectSocket_Timeout");
        				
        				try {
							// A failed attempt therefore reports MSG_ConnectSocket_Timeout 10 s
							// after it ended, up to 30 s after start when connect waited its full
							// 20 s.
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
        				SendMsg_to_MainThread(Util.MSG_ConnectSocket_Timeout,ISocket.this);
        				
        			}
        			runflag = false;
        		}
			}
        };
        thread.start();
	}
    
    
    public byte[] mbytePackbuffer;//多倍分真长度BUF
    /**
     * Synchronized on this, so both SendTcp overloads never interleave writes. The result is false
     * for null input or a socket that is not connected. Otherwise it is true, even when the write
     * throws, because write exceptions are only logged.
     */
    public boolean SendTcp(byte[] outmsg)
    {
        boolean result = false;
        synchronized (this)
        {
            if (outmsg != null){
            	Log.v("fanfan", "Send TcpSocket = "+ socket);
                if(socket == null || !socket.isConnected() )
                	Log.v("fanfan", "Sending not connected? ");
                else
                {
                    result = true;//有格式
                }
                
                
                // Writing is also skipped after shutdownOutput, though result may already be true.
                if(socket != null && socket.isConnected() && !socket.isOutputShutdown())
                {
                	Log.v("fanfan", ">>>sendTcp2:"+Util.Byte2HexString(outmsg, 0, outmsg.length));

                    try {
                    	
                    	dout.write(outmsg);
                    	
                    } catch (InterruptedIOException e) {//超时，说明发送缓冲区中仍然剩有这么多未发出的数据--
{
Log.v("fanfan", "m_SendThread timeOut  InterruptedIOException");
}

                    	
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    
                }
            }
            
        }
        
        return result;
    } 
    /**
     * Characters above 255 cannot be mapped in ISO-8859-1 and are replaced by '?' during encoding.
     * Only Send calls this, and its result follows the same rule as the byte overload.
     */
    private boolean SendTcp(String outmsg)
    {
        boolean result = false;
        synchronized (this)
        {
            byte[] outbuf = null;
            Log.v("fanfan", "Send TcpSocket = "+ socket);
            if(socket == null || !socket.isConnected() )
            	Log.v("fanfan", "Sending not connected? ");
            else
            {
                result = true;//有格式
            }
            
            
            if(socket != null && socket.isConnected() && !socket.isOutputShutdown())
            {
                try {
                	Log.v("fanfan", ">>>sendTcp:"+outmsg);
                	Log.v("fanfan", ">>>sendTcp2:"+Util.String2HexString(outmsg));
                	
                	outbuf = outmsg.getBytes(s_charset);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
                try {
                	dout.write(outbuf);
                	
                } catch (InterruptedIOException e) {//超时，说明发送缓冲区中仍然剩有这么多未发出的数据--
{
Log.v("fanfan", "m_SendThread timeOut  InterruptedIOException");
}

                	
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                Log.v("fanfan", "send ok!");
                
            }
        }
        
        return result;
    } 

    //----------------------------------------------------------------------
    /*
     * 多播函数
     */
    private void createmulticast()
    {
        Log.v("fanfan", "zuboController...");
        try
        {
        	group = InetAddress.getByName(HOST);
            Log.v("fanfan", "group="+group.toString());
            
        }
        catch (UnknownHostException e1)
        {
            e1.printStackTrace();
        }



        try
        {
            mss = new MulticastSocket(mBindPort);
            Log.v("fanfan", "MulticastSocket="+mss);
            // TTL 1 keeps outgoing multicast packets from being forwarded past the first router.
            mss.setTimeToLive(1);
            mss.joinGroup(group);
            Log.v("fanfan", "getLocalAddress="+mss.getLocalAddress().toString()+";port="+mss.getLocalPort());
            //注册成功
            SendMsg_to_MainThread(Util.MSG_CreateSocket_Success, null);//---------------------------
            
            m_ReceivedMulticastThread = new ReceiveMulticastThread();
            m_ReceivedMulticastThread.start();
            
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    //------------------------------------------------------------------------
    private class ReceiveMulticastThread extends Thread{
    	boolean hasSendReCreateSocketReq = false;
    	public void run(){
    		synchronized (this)
            {
		    	Log.v("fanfan", "ReceiveMulticastThread threadId="+Thread.currentThread().getId());
		    	//----------------------------------------------------------------------------
		    	while(runflag && !isInterrupted()){
		            DatagramPacket dp;  
		            // A fresh packet each pass resets the usable length to 1024, since receive
		            // shrinks it to the last datagram's size.
		            dp = new DatagramPacket(mMsgbuf,MAX_UDP_FRAME_LENTH);  
		            try
		            {
		                mss.receive(dp);
		                String str = null;
		                
		                // A packet whose sender address equals SourceService.serverIp is
		                // treated as our own and not forwarded; with serverIp null every packet is
		                // forwarded.
		                boolean isReceiveFromSelfMachine = false;
		                if(SourceService.serverIp != null){
		                	if(dp.getAddress().getHostAddress().equals(SourceService.serverIp))
		                		isReceiveFromSelfMachine = true;
		                	else
		                		isReceiveFromSelfMachine = false;
		                }
		                
		                if(!isReceiveFromSelfMachine){//取得其它机型发来的
		                	Log.v("fanfan", "dp.getAddress="+dp.getAddress().toString()+";dp.port="+dp.getPort());
		                }
		                else{
		                	Log.v("fanfan", "自己发出的数据");
		                }
		                // Only the received length is decoded, one char per byte. Handlers
		                // therefore get a String here, a UdpMessage from UDP types and a byte[]
		                // from TCP.
		                str = new String(dp.getData(), 0 ,dp.getLength(), s_charset);
		                if(!isReceiveFromSelfMachine){
		                	Log.v("fanfan", "<<<new Multi1="+str);
		                	Log.v("fanfan", "<<<new Multi1="+Util.String2HexString(str));
		                    SendMsg_to_MainThread(Util.MSG_Received_NewData, str);
		                }

		            }catch(SocketTimeoutException e){
		            	Log.v("fanfan", "SocketTimeoutException");
		            	e.printStackTrace();
		            	return;
		            }catch(SocketException e){
		            	Log.v("fanfan", "SocketException");
		            	e.printStackTrace();
		            	return;
		            }catch(IOException e){
		            	Log.v("fanfan", "IOException");
		            	e.printStackTrace();
		            	return;
		            }
		        }
            }
    	}
    }
    //-------------------------------------------------------------------------
    private void closeMulticast() {
    	Log.v("fanfan", "closeMulticast leaveGroup.");
    	if(mss != null){
	    	try
	    	{
	    		mss.leaveGroup(group);
	    		mss.close();
	    	}
	    	catch (IOException e)
	    	{
	    	}
    	}
    	runflag = false;
    	if(m_ReceivedMulticastThread != null)
    		m_ReceivedMulticastThread.interrupt();
    }
    /**
     * Sends to group:mPeerPort, the same port this socket bound and joined.
     */
    private void SendMulticast(String message) {
    	try
        {
            byte[] buffer2 = null;
            DatagramPacket dp2 = null;
            
            buffer2 = message.getBytes(s_charset);

            //发送数据，给出IP地址和端口号，由于使用的是MulticastSocket了所以是联系前面分配得到的MulticastSocket  
            dp2 = new DatagramPacket(buffer2, buffer2.length, group, mPeerPort);
            Log.v("fanfan", "SendMulticast mss="+(mss!=null)+";dp2="+(dp2!=null));
            mss.send(dp2);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        Log.v("fanfan", "SendMulticast 1>>>:"+message);
        Log.v("fanfan", "SendMulticast 2>>>:"+Util.String2HexString(message));
        
  
    }
    
    //-------------------------------------------------------------------------
    /*
     * UDP函数
     */

    public void bindUdp()
    {
    	//新建一个udpsocket,并绑定端口 
    	try
		{
			ds = new DatagramSocket(mBindPort);
			
			if(socketType == 3)//广播
				ds.setBroadcast(true);
			SendMsg_to_MainThread(Util.MSG_CreateSocket_Success, null);
			
		}
		catch (SocketException e)
		{
			e.printStackTrace();
		}
		
    }
    /**
     * The receiver starts even when bindUdp failed; it then finds ds null and exits on its first
     * pass.
     */
    private void createUdp()
    {

		try{
			bindUdp();
			
			
			Log.v("fanfan", "createUdp ds="+ds);
			
			m_ReceivedUdpThread = new ReceiveUdpThread();
			m_ReceivedUdpThread.start();

		}
		catch(Exception e){
			e.printStackTrace();
		}
    }
    /**
     * ds keeps its closed instance after this, which makes a running receiver leave its loop.
     */
    private void closeUdp() {
        try
        {
            if(ds != null && !ds.isClosed() ){
            	Log.v("fanfan", "关闭UDP绑定 "+mPeerPort+";mBindPort="+mBindPort);
                ds.close();
            }         
        }catch(Exception e){
        	e.printStackTrace();
        }
    }
    
    /**
     * HOST is resolved on every send and the text encoded as ISO-8859-1. Resolution, encoding and
     * send errors are logged and swallowed.
     */
    private void SendUdp(String str){
    	
    	if(ds != null){
	        try {
	        	byte[] buffer = null;
	        	DatagramPacket dp = null;
	        	
	        	buffer = str.getBytes(s_charset);
				dp = new DatagramPacket(buffer, buffer.length,InetAddress.getByName(HOST),mPeerPort);
	
	            if(socketType == 1)
	            	Log.v("fanfan", "SendUdp2>>>:"+Util.Byte2HexString(buffer, 0, buffer.length));
	            try {
					ds.send(dp);
				} catch (SocketException e) {
					e.printStackTrace();
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
    	}
    	
    }
    /**
     * Sends the caller's array as given to HOST:mPeerPort; a null ds makes this a no-op.
     */
    public void SendUdp(byte[] buffer){
    	if(ds != null){
	        try {
	        	DatagramPacket dp = null;
	        	
				dp = new DatagramPacket(buffer, buffer.length,InetAddress.getByName(HOST),mPeerPort);
	
	            if(socketType == 1)
	            	Log.v("fanfan", "SendUdp2>>>:"+Util.Byte2HexString(buffer, 0, buffer.length));
	            try {
					ds.send(dp);
				} catch (SocketException e) {
					e.printStackTrace();
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
    	}
    	
    }
    /**
     * Loops while runflag holds and exits when ds is null or closed. A SocketException pauses 3 s
     * and retries, and other IOExceptions retry at once.
     */
    private class ReceiveUdpThread extends Thread{
    	boolean hasSendReCreateSocketReq = false;
    	public void run(){
    		synchronized (this)
            {
    			Log.v("fanfan", "ReceiveUdpThread threadId="+Thread.currentThread().getId());
		    	while(runflag){
		            
		            try{
		            	DatagramPacket dp = new DatagramPacket(mMsgbuf,MAX_UDP_FRAME_LENTH); 
		            	
		            	if(ds == null){
		            		Log.v("fanfan", "ReceiveUdpThread ds==null");
		            		break;//跳出循环
		            	}
		            	else if( ds != null && ds.isClosed()){//被close了，跑路，再new试试
		            		Log.v("fanfan", "ReceiveUdpThread ds已经被close，重new");
		            		break;
		            	}
		                ds.receive(dp);
		                //--------------------------------------------
		                boolean isReceiveFromSelfMachine = false;
		                if(SourceService.serverIp != null){
		                	if(dp.getAddress().getHostAddress().equals(SourceService.serverIp))
		                		isReceiveFromSelfMachine = true;
		                	else
		                		isReceiveFromSelfMachine = false;
		                }
		                
		                if(!isReceiveFromSelfMachine){//取得其它机型发来的
		                	
		                	// Copying out of mMsgbuf keeps the posted bytes stable while the next
		                	// receive overwrites it; a 12-byte datagram yields a 12-byte array.
		                	int lenth = dp.getLength();
		                	byte[] srcbuffer = dp.getData();
		                	byte[] buffer = new byte[lenth];
		                	System.arraycopy(srcbuffer, 0, buffer, 0, lenth);
		                	if(socketType == 1){
			                	Log.v("fanfan", "from:"+ dp.getAddress().getHostAddress() +":"+dp.getPort()+";lenth="+lenth);
			                	Log.v("fanfan", "<<<newUdp="+Util.Byte2HexString(buffer, 0, lenth));
		                	}
		                	UdpMessage recUdpMsg = new UdpMessage(dp.getAddress().getHostAddress(), dp.getPort(), buffer);
		                    SendMsg_to_MainThread(Util.MSG_Received_NewData, recUdpMsg);//不用做BODY拿到的是全包
		                }
		            }catch(SocketException e){
		            	e.printStackTrace();
		            	Log.v("fanfan", "ReceiveUdpThread fail SocketException socketType="+socketType
		            			+" mPeerPort="+mPeerPort+" mBindPort="+mBindPort);
		            	try {
							Thread.sleep(3000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
		            }catch(IOException e){
		            	e.printStackTrace();
		            }
		        }
            }
    	}
    	
    }
    //----------------------------------------------------------------
    public boolean Send(String message)
    {
    	boolean result = true;
    	if(socketType == 0){//TCP
    		result = SendTcp(message);
        }
        else if(socketType == 2){//多播
        	SendMulticast(message);
        }
        else if(socketType == 1 || socketType ==3){//UDP 发命令、广播点赞
        	SendUdp(message);
        }
    	return result;
    }
    //----------------------------------------------------------------
    private class ReceiveTcpThread extends Thread{
    	public boolean threadRunFlag = true;//独立旗帜，因为tcp业务重建后，这个线程还没一定来得及退出，于是拿两个标志同时判断，退出本线程
    	/**
    	 * Ensures at most one MSG_DisConnect_Ind per outage; it is cleared again only when data
    	 * arrives.
    	 */
    	boolean hasSendReCreateSocketReq = false;//避免可能的多次重建
    	public void run(){
    		
    		synchronized (this)
            {
            	setName("ReceiveTcpThread:"+mPeerPort);
                int count=0; 
                Log.v("fanfan", "m_ReceiveThread threadId="+Thread.currentThread().getId());
                while (runflag && threadRunFlag)//防止在创建新业务时，只是标志退出,还没来得及退出的线程,会仍然不停的吃指令
                { 
                	if(socket == null || !socket.isConnected()){
                		try {
    						sleep(5000);
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
    					continue;
                	}
                	
                	if(din != null && !socket.isInputShutdown()){
                		
                		try{
                			// Returns 1..20480 bytes or -1 at end of stream; a timeout leaves
                			// count 0, so the loop just reads again.
                			count = din.read(mMsgbuf, 0 , MAX_FRAME_LENTH); 
                		}catch(SocketException e){
                			// Covers a connection reset or a local close during the read. After at
                			// most one rebuild request it waits 2 s and loops, leaving when either
                			// flag has been cleared.
                			count = 0;
                			e.printStackTrace();
                			Log.v("fanfan", "SocketException1, "+e.toString());
                			Log.v("fanfan", "SocketException2,异常 kill Process");
                			//-------------------------------------------------------------
                			//通知重建
                			if(!hasSendReCreateSocketReq){//避免多次申请重建
                				SendMsg_to_MainThread(Util.MSG_DisConnect_Ind, ISocket.this);//异常，通知重建,线程运行标志和socket管理不在一起
                				hasSendReCreateSocketReq = true;
                			}
                			//-------------------------------------------------------------
                			try {
        						sleep(2000);
        					} catch (InterruptedException e2) {
        						e2.printStackTrace();
        					}
                			continue;
                		}catch(SocketTimeoutException e){
                			count = 0;
                			//自己主动的超时似乎不用管，继续
                		}catch(IOException e){
                			count = 0;
                			Log.v("fanfan", "reading 普通 IOException problem occurs.");
                            e.printStackTrace();
                        }

                        // Example: count 100 posts a 100-byte copy, while the log shows only the
                        // first 32 bytes.
                        if(count>0)
                        {
                        	//-------------------------------------------
                        	byte[] tcpbody = new byte[count];
                        	for(int i = 0; i<count; i++)
                        		tcpbody[i] = mMsgbuf[i];
                        	//-------------------------------------------
                        	String fromip = socket.getInetAddress().getHostAddress();
                        	Log.d("fanfan", "from "+fromip+" <<<Tcp length="+count);
                        	Log.d("fanfan", "from "+fromip+" <<<Tcp:"+ Util.Byte2HexString(mMsgbuf, 0, (count>32)?32:count));
        					SendMsg_to_MainThread(Util.MSG_Received_NewData, tcpbody);
        					hasSendReCreateSocketReq = false;//恢复重建标志,可能多次被置位
        				}
        				else if(count == -1){//到达流的末尾，-1则表示对端已经断开
        					Log.v("fanfan", "read empty  count =-1,有一方主动断连");
        					//--------重新创建Tcp连接---
        					if(!hasSendReCreateSocketReq){//避免多次申请重建
        						SendMsg_to_MainThread(Util.MSG_DisConnect_Ind, ISocket.this);//异常，通知重建，线程运行标志和socket管理不在一起
        						hasSendReCreateSocketReq = true;
							}
        					try {
								sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
        					break;
        				}
                    } 
            	}
            	    
		    }
		}
          
	}

    //-------------------------------------------------------------------
    private void SendMsg_to_MainThread(int msgtype, Object obj) {
    	if(mainthreadHandler != null)
    	{
	        Message msg = mainthreadHandler.obtainMessage();
	        msg.what = msgtype;
	        msg.obj = obj;
	        msg.arg2 = hashCode();
	        mainthreadHandler.sendMessage(msg);
    	}
		
	}

}
