/*
 * Defines the transport contract a session uses: a subclass connects to an address set beforehand,
 * sends raw byte arrays, and reports received messages, timeouts, closure and connection through
 * the IConnectResponse handler. The connect timeout, header size and message factory held here are
 * shared with every subclass.
 */
package com.wellebex.message.net;

import com.wellebex.message.HSMessageFoctory;
import com.wellebex.message.HsProtoHeader;
import com.wellebex.message.HsSdkMessage;

import java.net.InetSocketAddress;

public abstract class NetworkConnection {

	/**
	 * Connect timeout, 5000 until setTimeout is called; TcpConnection passes it to Socket.connect,
	 * which reads it as milliseconds.
	 */
	protected int mTimeout = 5000;
	protected IConnectResponse mHandler;
	/**
	 * Number of header bytes read before each body; TcpConnection sizes its header array from it
	 * when its reader starts.
	 */
	protected int mHeaderSize = HsProtoHeader.HEADER_SIZE;
    protected HSMessageFoctory mFoctory;

	public void setHeaderSize(int headerLen){
		mHeaderSize = headerLen;
	}
	
	public NetworkConnection(HSMessageFoctory foctory){
		this.mFoctory = foctory;
	}
	
	public abstract boolean connect();
	
	public abstract boolean shutdown();
	
	public abstract boolean reConnect();

	public abstract void setAddress(InetSocketAddress address);
	
	public void setTimeout(int timeout) {
		mTimeout = timeout;
	}
	
	public int getTimeout() {
		return mTimeout;
	}
	
	public abstract void send(byte[] message);
	
	public void setHandler(IConnectResponse handler) {
		mHandler = handler;
	}
	
	public abstract boolean isConnected();
	
	public interface IConnectResponse {
		public void handleMessage(HsSdkMessage response);
		public void handleTimeout(HsSdkMessage originalRequest);
		public void handleConnectClosed();
		public void handleConnected();
	}
}
