package com.wellebex.message.net;

/**
 * Plain holder for a server name, an IP string and a port. Name and IP stay null and the port
 * stays 0 until their setters are called.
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
	
	public NetworkAddr(String addressString) {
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
