package com.wellebex.message.net;

/**
 * Plain holder for a server name, an IP string and a port. Name and IP stay null and the port
 * stays 0 until their setters, or the host:port constructor, set them.
 */
public class NetworkAddr {
	private String mServerName;
	private String mServerIP;
	private int mServerPort;
	

	public NetworkAddr() {
		
	}
	
	public String getmServerName() {
		return mServerName;
	}
	
	/**
	 * @param addressString 服务器地址，格式 host:port
	 */
	public NetworkAddr(String addressString) {
		int colon = addressString.lastIndexOf(':');
		mServerIP = addressString.substring(0, colon);
		mServerPort = Integer.parseInt(addressString.substring(colon + 1));
	}


	/**
	 * 设置服务器名
	 * 
	 * @param serverName
	 *            服务器名
	 */
	public void setServerName(String serverName) {
		mServerName = serverName;
	}
	
	/**
	 * 获取服务器地址
	 * 
	 * @return
	 */
	public String getServerIP() {
		return mServerIP;
	}
	
	/**
	 * 设置服务器地址
	 * 
	 * @param serverIP
	 *            服务器地址
	 */
	public void setServerIP(String serverIP) {
		mServerIP = serverIP;
	}
	
	/**
	 * 获取服务器端口
	 * @return
	 */
	public int getServerPort() {
		return mServerPort;
	}
	
	/**
	 * 设置服务器端口
	 * 
	 * @param serverPort
	 *            服务器端口
	 */
	public void setServerPort(int serverPort) {
		mServerPort = serverPort;
	}
	
	
}
