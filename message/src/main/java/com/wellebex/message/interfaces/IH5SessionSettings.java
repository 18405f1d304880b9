package com.wellebex.message.interfaces;

import com.wellebex.message.net.NetworkAddr;

import java.util.List;

/**
 * Configuration read by a session. The heartbeat is in milliseconds; the request timeout is in
 * seconds, as the session's sendMessage reads it. Servers are held as a list indexed from zero, and getDefaultNetworkAddr returns an
 * index into that list, not an address. This interface has no heartbeat setter.
 */
public interface IH5SessionSettings {
	
	/**
	 * 获取心跳间隔
	 * @return 心跳时间间隔
	 */
	public int getHeartbeatTime();
		
	/**
	 * 设置请求超时时间
	 * @param seconds
	 */
	public void setTimeout(int seconds);
	
	/**
	 * 获取请求超时时间
	 * @return 超时时间
	 */
	public int getTimeout();
	
	/**
	 * 设置模版存放路径
	 * @param path 模版存放路径
	 */
	public void setTemplatePath(String path);
	
	/**
	 * 获取模版存放路径
	 * @return 模版存放路径
	 */
	public String getTemplatePath();
	
	/**
	 * 设置消息队列大小
	 * @param size 消息队列大小
	 */
	public void setQueueSize(int size);
	
	/**
	 * 获取消息队列大小
	 * @return 消息队列大小
	 */
	public int getQueueSize();
	
	/**
	 * 设置Client ID
	 * @param clientID Client ID
	 */
	public void setAppKey(String clientID);
	
	/**
	 * 获取Client ID
	 * @return Client ID
	 */
	public String getAppKey();
	
	/**
	 * 设置Client Secret
	 * @param clientSecret
	 */
	public void setAppSecret(String clientSecret);
	
	/**
	 * 获取Client Secret
	 * @return
	 */
	public String getAppSecret();
	
	/**
	 * 设置App Version
	 * @param appVersion
	 */
	public void setAppVersion(String appVersion);
	
	/**
	 * 获取App Version
	 * @return
	 */
	public String getAppVersion();
		
	/**
	 * 设置服务器网络地址（单个服务器）
	 * @param address 网络地址
	 */
	public void setNetworkAddr(NetworkAddr address);
	
	/**
	 * 设置服务器网络地址（多个服务器）
	 * @param address 网络地址列表
	 */
	public void setNetworkAddrList(List<NetworkAddr> address);
	
	/**
	 * 根据索引获取服务器网络地址
	 * @param index 网络地址索引
	 * @return 网络地址
	 */
	public NetworkAddr getNetworkAddr(int index);
	
	/**
	 * 设置默认网络地址
	 * @param index 使用default时链接的网络地址索引
	 */
	public void setDefaultNetworkAddr(int index);

	/**
	 * 获取默认的网络地址
	 * @return 默认的网络地址
	 */
	public int getDefaultNetworkAddr();
	
	/**
	 * 获取服务器网络地址列表
	 * @return 服务器网络地址列表
	 */
	public List<NetworkAddr> getNetworkAddrList();
	
	/**
	 * 设置客户端类型
	 * @param clientType 客户端类型
	 */
	public void setClientType(String clientType);
	
	/**
	 * 获取客户端类型
	 * @return 客户端类型
	 */
	public String getClientType();
	
	/**
	 * 设置操作系统类型
	 * @param ostype 操作系统信息
	 */
	public void setOSType(String ostype);
	
	/**
	 * 获取操作系统类型
	 * @return 操作系统信息
	 */
	public String getOSType();
	
}
