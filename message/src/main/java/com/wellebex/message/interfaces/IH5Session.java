package com.wellebex.message.interfaces;

import com.wellebex.message.HsCommMessage;

import java.util.HashMap;

/**
 * Contract for a messaging session. Lifecycle calls (initiate, pause, resume, destroy) report
 * SessionErrors. Requests are built with createMessage and sent through one of the sendMessage
 * overloads. The two setPushCallback overloads differ only by parameter type, so a bare null
 * argument needs a cast to compile.
 */
public interface IH5Session {

	
	/**
	 * Session状态
	 *
	 */
	enum SessionStatus {
		/**
		 * Declared in lifecycle order: NEW before initiate, INITIATING while it runs, INITIATED
		 * when done, DESTROY after destroy.
		 */
		NEW, //new初始化
		INITIATING, //init初始化中
		INITIATED, //初始化完成
		DESTROY //被销毁
	}
	
	/**
	 * Session错误码
	 *
	 */
	enum SessionErrors {
		/**
		 * Session-level results. Failures of a single request are reported separately through
		 * MessageErrors.
		 */
		SUCCESS, //成功
		CONNECT_FAILED, //连接失败
		NETWORK_UNAVAILABLE, //网络不可用
		FILE_PERMISSION_DENIED, //文件访问权限错误
		NET_PERMISSION_DENIED,//网络权限错误
		TEMPLATE_SYNC_FAILED, //模版同步失败
		LOGIN_FAILED //登录失败
	}
	
	/**
	 * 协议的错误码
	 *
	 */
	enum MessageErrors {
		/**
		 * Per-request results, kept apart from the session-level SessionErrors.
		 */
		MSG_SUCCESS, //成功
		MSG_TIMEOUT, //超时
		MSG_SERIALIZE_FAIL, //请求序列化失败
		MSG_PARSE_FAIL, //请求解析失败
		MSG_TOO_LONG,//消息过长
		MSG_QUEUE_FULL//发送队列满
	}
	
	/**
	 * Session事件
	 *
	 */
	enum SessionEvents {
		INITIATED, //初始化完成
		CONNECTED_FAIL //连接或模版同步失败
	}
	
	/**
	 * 获得Session配置
	 * 
	 * @return Session配置
	 */
	public IH5SessionSettings getSessionSettings();
	
	/**
	 * 初始化接口
	 * @param callback Session事件回调
	 */
	public void initiate(IOnSessionEvent callback);
	
	/**
	 * Session暂停
	 * @return 错误码
	 */
	public SessionErrors pause();
	
	/**
	 * Session恢复
	 * @return 错误码
	 */
	public SessionErrors resume();
	
	/**
	 * Session销毁
	 * @return 错误码
	 */
	public SessionErrors destroy();
	
	/**
	 * 创建标准请求协议
	 * @param biz 业务号
	 * @param funcId 功能号
	 * @param packageType 包类型
	 * @return 请求协议
	 */
	public HsCommMessage createMessage(int biz, int funcId, int packageType);
	
	/**
	 * 发送请求协议
	 * @param request 请求协议
	 * @param callback 响应的回调
	 */
	public void sendMessage(HsCommMessage request, INetworkResponse callback);
	
	/**
	 * 发送请求协议
	 * @param request 请求协议
	 * @param callback 响应的回调
	 * @param userData 用户自定义数据
	 */
	public void sendMessage(HsCommMessage request, INetworkResponse callback, Object userData);
	
	/**
	 * 发送请求协议
	 * @param request 请求协议
	 * @param callback 响应的回调
	 * @param userData 用户自定义数据
	 * @param timeout 请求超时时间
	 * @param retryNum 尝试次数
	 */
	public void sendMessage(HsCommMessage request, INetworkResponse callback, Object userData, int timeout, int retryNum);
	
	/**
	 * 获得Session状态
	 * @return Session状态
	 */
	public SessionStatus getStatus();
	
	/**
	 * 设置主推回调
	 * @param callback
	 * @return 是否设置成功
	 */
	public boolean setPushCallback(INetworkServerPush callback);
	
	/**
	 * 设置登录回调
	 * @param callback
	 * @return 是否设置成功
	 */
	public boolean setPushCallback(INetworkResponse callback);
	
	/**
	 * 输出消息队列内信息
	 */
	public void printSessionId();

	/**
	 * 通过用户名、密码登录
	 * @param userName
	 * @param password
	 * @param callback
	 */
	public void loginByUser(String userName, String password, IUserOperationCallback callback);

	/**
	 * 通过第三方、authCode登录
	 * @param type 第三方类型 qq、wecha
	 * @param authCode 第三方登录code
	 * @param callback
	 */
	public void loginByAuthId(String type, String authCode, IUserOperationCallback callback);

	/**
	 * 更新用户信息
	 * @param userInfo
	 * @param callback
	 */
	public void updateUserInfo(HashMap<String, String> userInfo, IUserOperationCallback callback);

	/**
	 * 注册用户
	 * @param userName
	 * @param password
	 * @param userInfo
	 * @param callback
	 */
	public void registerUser(String userName, String password, HashMap<String, String> userInfo, IUserOperationCallback callback);
	
}
