/*
 * Holds a session's configuration in memory as plain fields with getters and setters, filled at
 * construction with defaults: a 180 s timeout, a 30000 ms heartbeat, the "mobile" client type and
 * the OS name and version. The server list is owned here and replaced whole by either address
 * setter, while the default index is stored apart and never checked against it. User name,
 * password and communication secret are extra to the interface and reachable only through this
 * class.
 */
package com.wellebex.message.net;

import com.wellebex.message.interfaces.IH5SessionSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SessionSettings implements IH5SessionSettings {

	/**
	 * Default for mTimeout until setTimeout is called: 180 s.
	 */
	final int TIMEOUT = 180;
	
	private int mHeartbeatTime;//心跳间隔
	private int mTimeout = TIMEOUT;//请求超时时间
	private String mTemplatePath;//模版存放路径
	private int mQueueSize;//消息队列大小
	private String mClientId;//Client ID
	private String mClientSecret;//Client Secret
	private String mClientVersion;//Client Version
	private String mUserName;
	private String mUserPassword;
	/**
	 * getNetworkAddrList hands out this same list, so changes a caller makes to it change these
	 * settings.
	 */
	private ArrayList<NetworkAddr> mNetworkAddrList = new ArrayList<NetworkAddr>();//网络地址列表
	private int mDefaultNetworkAddr = 0;//默认连接服务器地址
	private String mSecret;//通信密钥
	private String mClientType = "mobile";//客户端类型
	private String mOSType; //操作系统类型
	
	public SessionSettings(){
		
		Properties props=System.getProperties(); //获得系统属性集
		// Joins the two system properties with a space; a missing property shows up as the text
		// "null".
		mOSType = props.getProperty("os.name") + " " + props.getProperty("os.version");//系统名称 
		mHeartbeatTime = 30000;
	}
	
	public void setHeartbeatTime(int milliseconds){
		mHeartbeatTime = milliseconds;
	}
	
	@Override
	public int getHeartbeatTime() {
		return mHeartbeatTime;
	}

	@Override
	public void setTimeout(int seconds) {
		mTimeout = seconds;
	}

	@Override
	public int getTimeout() {
		return mTimeout;
	}

	@Override
	public void setTemplatePath(String path) {
		mTemplatePath = path;
	}

	@Override
	public String getTemplatePath() {
		return mTemplatePath;
	}

	@Override
	public void setQueueSize(int size) {
		mQueueSize = size;
	}

	@Override
	public int getQueueSize() {
		return mQueueSize;
	}

	@Override
	public void setAppKey(String clientID) {
		mClientId = clientID;
	}

	@Override
	public void setAppSecret(String clientSecret) {
		mClientSecret = clientSecret;
	}

	@Override
	public void setAppVersion(String clientVersion) {
		mClientVersion = clientVersion;
	}
	
	@Override
	public void setNetworkAddr(NetworkAddr address) {
		// Replaces any earlier servers, so only index 0 is valid afterwards; a default index set
		// before, say 1, is kept, and getNetworkAddr(1) then returns null.
		mNetworkAddrList.clear();
		mNetworkAddrList.add(address);
	}
	
	@Override
	public void setNetworkAddrList(List<NetworkAddr> address) {
		mNetworkAddrList.clear();
		// Copies the given elements into the owned list, so later changes to the caller's list are
		// not seen here.
		mNetworkAddrList.addAll(address);
	}

	@Override
	public NetworkAddr getNetworkAddr(int index) {
		// With two servers, indexes 0 and 1 return entries, while 2 or -1 return null instead of
		// throwing.
		if(0 <= index && index < mNetworkAddrList.size())
			return mNetworkAddrList.get(index);
		return null;
	}
	
	@Override
	public void setDefaultNetworkAddr(int index){
		 // Stored as given, with no check against the list size.
		 mDefaultNetworkAddr = index;
	}

	@Override
	public List<NetworkAddr> getNetworkAddrList() {
		return mNetworkAddrList;
	}

	@Override
	public void setClientType(String clientType) {
		mClientType = clientType;
	}

	@Override
	public String getClientType() {
		return mClientType;
	}

	@Override
	public void setOSType(String ostype) {
		mOSType = ostype;
	}

	@Override
	public String getOSType() {
		return mOSType;
	}

	@Override
	public String getAppKey() {
		return mClientId;
	}

	@Override
	public String getAppSecret() {
		return mClientSecret;
	}

	@Override
	public String getAppVersion() {
		return mClientVersion;
	}

	@Override
	public int getDefaultNetworkAddr() {
		return mDefaultNetworkAddr;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		this.mUserName = userName;
	}

	public String getUserPassword() {
		return mUserPassword;
	}

	public void setUserPassword(String userPassword) {
		this.mUserPassword = userPassword;
	}
	
	public void setCommunicationSecret(String secret){
		mSecret = secret;
	}
	
	public String getSecret(){
		return mSecret;
	}
}
