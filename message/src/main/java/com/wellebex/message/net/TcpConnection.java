/*
 * Runs the TCP transport: connect opens a socket to the address from setAddress, and send writes
 * raw bytes and starts a daemon reader thread when none is alive. The reader takes a header of
 * mHeaderSize bytes, reads the body length that header names, and passes each HsSdkMessage to the
 * handler; a failed read stops it and reports closure. mSocket, the streams and mToStop are shared
 * between callers and the reader.
 */
package com.wellebex.message.net;

import com.wellebex.message.HSMessageFoctory;
import com.wellebex.message.HsMessageException;
import com.wellebex.message.HsProtoHeader;
import com.wellebex.message.HsSdkMessage;
import com.wellebex.message.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class TcpConnection extends NetworkConnection {

	private Socket mSocket;
	private InetSocketAddress mAddress;
	private OutputStream mOutputStream;
	private InputStream mInputStream;
	private Thread mRecvThread;
	
	public TcpConnection(HSMessageFoctory foctory) {
		super(foctory);
	}

	private boolean mToStop=false;
	@Override
	public boolean connect() {
		// Each call makes a new Socket, even when no address is set and false is returned;
		// handleConnected fires only after a successful connect, and any exception gives false.
		boolean isConnected;
		mSocket = new Socket();
		if(null == mAddress)
			return false;
		try {	
			mSocket.connect(mAddress,mTimeout);
			mOutputStream = mSocket.getOutputStream();
			mInputStream = mSocket.getInputStream();
			isConnected = mSocket.isConnected();
			if(null != mHandler && isConnected) {
				mHandler.handleConnected();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return isConnected;
	}

	@Override
	public synchronized boolean shutdown() {
	
		// Gives false when nothing is open; after a close, mSocket is null, so send, isConnected
		// and the reader all see no socket.
		if(null == mSocket || !mSocket.isConnected() || mSocket.isClosed())
			return false;
		try {
			mSocket.close();
			mSocket = null;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean reConnect() {
		return connect();
	}

	@Override
	public boolean isConnected() {
		if(null != mSocket)
			return	mSocket.isConnected() && !mSocket.isClosed() && !mSocket.isInputShutdown();
		else
			return false;
	}

	@Override
	public void setAddress(InetSocketAddress addr) {
		mAddress = addr;
	}

	@Override
	public void send(byte[] message) {
		if(null == mSocket || !mSocket.isConnected() || mSocket.isClosed())
			return;
		try {
				if(mOutputStream != null){
					mOutputStream.write(message);
					// Reading starts lazily here, so a reader that was stopped or died is
					// restarted by the next successful write.
					if(null == mRecvThread || !mRecvThread.isAlive())
						startReadThread();
				}else{
					if(mSocket != null){
						try {
							mSocket.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
		} catch (Exception e) {
			// A failed write only closes the socket; this method never notifies the handler, and
			// closure is reported only by the reader's onConnectClosed.
			e.printStackTrace();
			if(mSocket != null){
				try {
					mSocket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	
	private Runnable mReadRunnable = new Runnable() {
		
		@Override
		public void run() {
			byte []buffer = new byte[4096];
			// Sized once per thread start, so a setHeaderSize call takes effect only at the next
			// startReadThread.
			byte []head = new byte[mHeaderSize];
			try {
				synchronized (mInputStream) {
					while (true) {
						// The stop flag is checked only between messages, not while a read is
						// blocked.
						if(mToStop)
							return;
						
						int len = recvDataForLength(head, 0, mHeaderSize);
						if (-1 == len) {
							onConnectClosed();
							return;
						}
						try {
							buffer = handleSdkMessage(buffer, head);
						} catch (HsMessageException e) {
							e.printStackTrace();
							onConnectClosed();
							return;
						}
					}
				}

			} catch (Exception e) {
				// Clearing mSocket makes any later recvDataForLength return -1 at once.
				mSocket = null;
				onConnectClosed();
				e.printStackTrace();
			}
		}
	};	
	/**
	 * 接受数据
	 * @param data
	 * @param offset
	 * @param len
	 * @return 已读取的长度, 失败返回-1
	 * @throws IOException
	 */
	int recvDataForLength(byte[] data, int offset, int len) throws IOException {
		// Loops until exactly len bytes are in data, since one read may return fewer; for len 16,
		// reads of 10 then 6 return 16. Gives -1 for a missing socket, a socket timeout or error,
		// or end of stream, and lets other IOExceptions propagate.
		int read = 0;
		while (read != len) {
			if (mSocket == null ) {
				return -1;
			}
			int ret = 0;
			synchronized (mInputStream) {
				try {
					if(mInputStream != null )
						ret = mInputStream.read(data, offset, len - offset);
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					System.out.println(LogUtils.getInstance().getNowTimer()+" recvDataForLength error1,read="+read);
					return -1;
				} catch (SocketException e) {
					e.printStackTrace();
					System.out.println(LogUtils.getInstance().getNowTimer()+" recvDataForLength error2,read="+read);
					return -1;
				}
			}
			offset += ret;
			if (ret == -1) {
				System.out.println(LogUtils.getInstance().getNowTimer()+" recvDataForLength error3,read="+read);
				// End of stream closes the socket, so isConnected and send then treat it as gone.
				mSocket.close();
				return -1;
			}
			read += ret;
		}

		return read;
	}	
	

	public void startReadThread(){
		mToStop = false;
		mRecvThread = new Thread(mReadRunnable);
		mRecvThread.setName("QuoteL2RecvThread");
		mRecvThread.setDaemon(true);
		mRecvThread.start();
	}
	public void stopReadThread(){
		if(null != mRecvThread && mRecvThread.isAlive()){
			try{
				mToStop = true;
				mRecvThread.interrupt();
				// Dropping the reference lets the next send start a new reader.
				mRecvThread = null;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	private byte[] handleSdkMessage(byte[] buffer, byte[] head) throws HsMessageException, IOException {
		HsProtoHeader aProtoHeader = new HsProtoHeader(head);
	    HsSdkMessage aSdkMessage = new HsSdkMessage(mFoctory);
	    aSdkMessage.setHeader(aProtoHeader);
	    //处理包体
    	int length = aProtoHeader.getBodyLength();
    	// Only bodies of 1 to 1677215 bytes are read; otherwise no body is set and the passed-in
    	// buffer is returned unchanged.
    	if(length > 0 && length < 1677216)
    	{
    		buffer = new byte[length];
    		int result = recvDataForLength(buffer, 0, length);
    		if(result == -1){
    			System.out.println(LogUtils.getInstance().getNowTimer()+" TCPConnection,recvDataForLength return -1");
    			// A failed body read still delivers the message to the handler, with a null body.
    			aSdkMessage.setMessage((byte[]) null);
    		}else
    			aSdkMessage.setMessage(buffer);
    	}
    	if(null != mHandler)
    	{
    		mHandler.handleMessage(aSdkMessage);
    	}else
    	{
    		System.out.println(LogUtils.getInstance().getNowTimer()+" mHandler is null");
    	}
		return buffer;
	}
	
	  private void onConnectClosed(){
		 // Runs on the reader thread itself, so it interrupts that thread and clears mRecvThread
		 // before the handler is told.
		 stopReadThread();
	     if(null != mHandler){
	         mHandler.handleConnectClosed();
	     }
	  }

}
