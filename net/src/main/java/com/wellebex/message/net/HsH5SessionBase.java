/*
 * Runs a client session that sends HsCommMessage requests over a NetworkConnection and routes the
 * answers back to per-request callbacks or to a push listener. A request is wrapped in an
 * HsSdkMessage, sent, and kept in the shared HsSdkMessageQueue. Received messages go from the
 * connection callback to the dispatcher thread, which takes the matching request out of that queue
 * and hands over the result. The constructor registers the session with HsSessionTimer and starts
 * the sender and dispatcher threads, and destroy undoes both. HsSessionTimer drives onTimer, which
 * checks timeouts and heartbeats only in status INITIATED; pause and resume drop the connection
 * and thread pool and set status NEW.
 */
package com.wellebex.message.net;

import com.wellebex.message.HSMessageFoctory;
import com.wellebex.message.HsCommMessage;
import com.wellebex.message.HsProtoHeader;
import com.wellebex.message.HsSdkMessage;
import com.wellebex.message.interfaces.IH5Session;
import com.wellebex.message.interfaces.IH5SessionSettings;
import com.wellebex.message.interfaces.INetworkResponse;
import com.wellebex.message.interfaces.INetworkServerPush;
import com.wellebex.message.interfaces.IOnSessionEvent;
import com.wellebex.message.template.TemplateParser;
import com.wellebex.message.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

abstract class HsH5SessionBase extends HSMessageFoctory implements IH5Session,
		HsSessionTimer.ITimerCallback {
	protected final static int RESEND_TIMES = 3;
	protected static final String TEMPLATE_VERSION = "template_version_";
	protected static final String TEMPLATE_CRC = "template_crc_";

	static final int H5SDK_BIZ = 3;
	static final int SESSION_ID_TAG = 8;

	public static final int H5SDK_MSG_LOGIN = 1001;
	public static final int H5SDK_MSG_LOGOUT = 1002;
	public static final int H5SDK_MSG_HEARTBEAT = 1003;
	public static final int H5SDK_MSG_REGISTER_USER = 1004;
	public static final int H5SDK_MSG_CHANGE_USER_INFO = 1007;
	public static final int H5SDK_MSG_PACKAGE_REQUEST = 0;
	public static final int H5SDK_MSG_PACKAGE_ANSWER = 1;
	public static final int H5SDK_MSG_PACKAGE_PUSH = 4;

	public static final String H5_PROTOCOL_TEMPLATE = "h5_protocol_template";
	
	/**
	 * Used by reSendMessage: writes the message out on the sender thread only while a connection
	 * is up. A message taken while disconnected is dropped here, not put back on any queue.
	 */
	private final HsMessageThread.Callback mSendMessageCallback = new HsMessageThread.Callback() {

		@Override
		public boolean handleMessage(final HsSdkMessage msg) {
			if (null == msg) {
				return false;
			}

			if (null != mConnection && mConnection.isConnected()) {
				send(msg);
			}

			return true;
		}

	};

	/**
	 * Runs on the dispatcher thread. Answers (isMessage) are passed with their matched request to
	 * dispatchMessage, and sync packets go to processSync. removeSdkMessageFromQueue runs first
	 * for both kinds, so a matched request leaves the queue on the sync path too.
	 */
	private final HsMessageThread.Callback mDispatchMessageCallback = new HsMessageThread.Callback() {

		@Override
		public boolean handleMessage(final HsSdkMessage msg) {
			if (null == msg) {
				return false;
			}

			HsSdkMessage sendedmsg = removeSdkMessageFromQueue(msg);
			if (msg.isMessage()) {
				if (sendedmsg == null) {
					return true;
				}
				dispatchMessage(msg, sendedmsg); // 分发消息到客户
			} else if (msg.isSyn()) {
				processSync(msg);
			}

			return true;
		}

	};

	protected SessionSettings mSettings;

	protected String mSessionId;
	/**
	 * Written into header field SESSION_ID_TAG of each request by the five-argument sendMessage.
	 */
	protected byte[] mServerSessionId;

	protected IH5Session.SessionStatus mStatus;

	protected NetworkConnection mConnection;
	protected int mCurrentNetworkAddressIndex;
	protected IOnSessionEvent mSessionReadyListener;
	protected INetworkServerPush mPushCallbackListener;
	protected final HsSdkMessageQueue mQueue;
	protected HsMessageThread mSenderHandler;
	protected HsMessageThread mDispatchHandler;
	/**
	 * Time in ms of the last heartbeat answer, or -1 when none has come since creation or the last
	 * pause; sendHeartbeatMessage reads -1 as send now.
	 */
	protected long mLastHeartbeatSendedTime = -1;
	protected boolean isReconnect;
	
	/**
	 * 线程池
	 */
	protected HsThreadPool mHsThreadPool;
	
	/**
	 * Starts the thread pool and the sender and dispatcher threads and registers with the timer,
	 * so a new session is already ticking. Among the methods here, only destroy stops the threads
	 * and unregisters.
	 */
	protected HsH5SessionBase() {
		this.mStatus = IH5Session.SessionStatus.NEW;
		mSettings = new SessionSettings();
		mQueue = new HsSdkMessageQueue(this);
		
		// 将session放入定时器中
		HsSessionTimer.register(this);
		startThreads();
	}

	public String getNowTimer() {
		Date date = new Date();// 取当前时间
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd\u00a0HH:mm:ss.SSS");
		return sdf.format(date) + " ";
	}

	/**
	 * 初始化连接session
	 */
	public void init() {
		// The path includes the current server's IP and port, so which file is parsed follows the
		// address list and mCurrentNetworkAddressIndex.
		TemplateParser tpl = new TemplateParser(getTemplateFilePath());
		mBizs = tpl.getBizs();// 获取biz业务信息
	}

	public IH5SessionSettings getSessionSettings() {
		return this.mSettings;
	}

	@Override
	public void initiate(IOnSessionEvent resp) {
		this.mSessionReadyListener = resp;
	}

	private void startThreads() {
		mHsThreadPool = new HsThreadPool();
		
		// 发送线程
		mSenderHandler = new HsMessageThread("sender", mSendMessageCallback);
		mSenderHandler.start();

		// 分发线程
		mDispatchHandler = new HsMessageThread("Dispatcher",
				mDispatchMessageCallback);
		mDispatchHandler.start();
	}

	/**
	 * Each handle is nulled after stopping, so later calls skip it, and reSendMessage and the
	 * receive callback see null and return.
	 */
	protected synchronized void stopThreads() {
		if (null != mHsThreadPool) {
			mHsThreadPool.shutdownNow();
			mHsThreadPool = null;
		}
		if (null != mSenderHandler) {
			mSenderHandler.stop();
			mSenderHandler = null;
		}

		if (null != mDispatchHandler) {
			mDispatchHandler.stop();
			mDispatchHandler = null;
		}
	}

	@Override
	public SessionErrors pause() {
		// Status NEW makes sendMessage skip queueing and makes onTimer reset queued send counts
		// instead of checking timeouts. Clearing the pool makes the asynchronous sendMessage
		// overloads do nothing until resume.
		mStatus = SessionStatus.NEW;

		if (null != mConnection) {
			// A close that the session asks for is not reported, so it leads to no reconnect.
			mConnection.setHandler(null);
			mConnection.shutdown();
			mConnection = null;
		}

		if (null != mHsThreadPool) {
			mHsThreadPool.getThreadPoolInstance().shutdownNow();
			mHsThreadPool = null;
		}

		// Resetting to -1 lets the first heartbeat after reconnecting go out at once and keeps a
		// stale time from setting off the 60 s reconnect.
		mLastHeartbeatSendedTime = -1;
		return SessionErrors.SUCCESS;
	}

	@Override
	public SessionErrors resume() {
		// Leaves status NEW; this only makes a fresh pool and calls initiate with the stored
		// listener.
		mStatus = SessionStatus.NEW;

		if (null == mHsThreadPool) {
			mHsThreadPool = new HsThreadPool();
		}

		initiate(mSessionReadyListener);

		return SessionErrors.SUCCESS;
	}

	public SessionErrors destroy() {
		// 主动断开
		if (null != mConnection) {// 关闭连接
			mConnection.setHandler(null);
			mConnection.shutdown();
			mConnection = null;
		}
		stopThreads();
		// 从定时器中删除
		HsSessionTimer.remove(this);
		this.mStatus = SessionStatus.DESTROY;
		// Removes the id from HsSessionManager, so a later createSession with the same id builds a
		// new session.
		HsSessionManager.removeSession(mSessionId);

		return SessionErrors.SUCCESS;
	}

	/**
	 * Body length is taken from data.length, so data must be non-null and already serialized. flag
	 * and funcId become the protocol flag and message id, and the attribute is always 1.
	 */
	protected HsProtoHeader createHeader(byte flag, int funcId, byte[] data) {
		HsProtoHeader header = new HsProtoHeader();
		header.setProtoFlag(flag);
		header.setmBodyLength(data.length);
		header.setMessageAttr((short) 1);
		header.setMessageId(funcId);
		return header;
	}

	protected HsSdkMessage createSdkMessage(byte[] data, HsProtoHeader header) {
		HsSdkMessage sdkMessage = new HsSdkMessage(this);
		sdkMessage.setHeader(header); // 包头
		sdkMessage.setMessage(data); // 包体
		return sdkMessage;
	}

	/**
	 * Serializes msg only to size the header, then stores the HsCommMessage itself as the body.
	 */
	private HsSdkMessage createSdkMessage(HsCommMessage msg) {
		HsSdkMessage sdkMessage = new HsSdkMessage(this);
		HsProtoHeader header = createHeader(HsSdkMessage.SDK_MSG,
				msg.getFuncId(), msg.serialize());
		sdkMessage.setHeader(header); // 包头
		sdkMessage.setMessage(msg); // 包体
		return sdkMessage;
	}

	protected NetworkConnection.IConnectResponse mRecvCallback = new NetworkConnection.IConnectResponse() {
		// Counts closes since the last successful connect; handleConnected sets it back to 0.
		private int mTryCount = 0;

		@Override
		public void handleTimeout(HsSdkMessage msg) {

		}

		@Override
		public void handleMessage(final HsSdkMessage sdkMessage) {
			// Null after stopThreads, so messages arriving after destroy are dropped.
			if (null == mDispatchHandler) {
				return;
			}
			mDispatchHandler.sendMessage(sdkMessage);// 分发线程处理消息
		}

		@Override
		public void handleConnectClosed() {
			System.out.println(LogUtils.getInstance().getNowTimer()
					+ " HsH5Session handleConnectClosed  " + mStatus);
			// Worked case: closes with the count at 0, 1 and 2 each pause and resume, raising it
			// to 3. A fourth close in a row with no connect in between stops the session and
			// reports CONNECTED_FAIL.
			if (mTryCount < 3) {// 如果重连次数小于三次
				mTryCount++;
				isReconnect = true;
				pause();
				resume();
			} else if (mTryCount >= 3) {// 如果连接3次都失败了
				isReconnect = false;
				pause();
				if (mSessionReadyListener != null) {
					mSessionReadyListener.onEvent(SessionEvents.CONNECTED_FAIL,
							null, HsH5SessionBase.this);
				}
			}
		}

		@Override
		public void handleConnected() {
			mTryCount = 0;
			isReconnect = false;
		}
	};

	/**
	 * 处理同步返回包
	 * 
	 * @param msg
	 */
	protected void processSync(HsSdkMessage msg) {
	}

	/**
	 * 分发消息
	 */
	protected void dispatchMessage(HsSdkMessage recvMsg,
			HsSdkMessage sendedMsg) {
		try {
			HsCommMessage commMessage = recvMsg.getCommMessage();

			// 返回包类型
			int packageType = commMessage.getPackageType();
			long errorNo = commMessage.getErrorNo();
			// Integer.MIN_VALUE in errorNo means no error, giving MSG_SUCCESS; any other number is
			// logged and reported as MSG_PARSE_FAIL. Either way, push packages (type 4) go to the
			// push listener and all other types go to the matched request's callback.
			if (errorNo != Integer.MIN_VALUE) {// 如果errorno不是-2147483648 则报错
				String infoStr = String.format(" ErrorNo: %d  , ErrorInfo: %s",
						errorNo, commMessage.getErrorInfo());
				System.out.println(LogUtils.getInstance().getNowTimer()
						+ infoStr);

				// 推送消息
				if (H5SDK_MSG_PACKAGE_PUSH == packageType) {
					if (null != mPushCallbackListener) {
						mPushCallbackListener
								.handleMessage(
										MessageErrors.MSG_PARSE_FAIL,
										commMessage, this);
					}
				} else { // 请求消息的返回
					if (sendedMsg != null && sendedMsg.callback != null) {
						sendedMsg.callback.handleMessage(
								MessageErrors.MSG_PARSE_FAIL, commMessage);
					}
				}
			} else {
				// 推送消息
				if (H5SDK_MSG_PACKAGE_PUSH == packageType) {
					if (null != mPushCallbackListener) {
						mPushCallbackListener.handleMessage(
								MessageErrors.MSG_SUCCESS, commMessage, this);
					}
				} else { // 请求消息的返回
					if (sendedMsg != null && sendedMsg.callback != null) {
						sendedMsg.callback.handleMessage(
								MessageErrors.MSG_SUCCESS, commMessage);
					}
				}
			}
		} catch (Exception e) {

			// Exceptions from parsing or from a callback are printed and swallowed, so the
			// dispatcher callback still returns true.
			e.printStackTrace();
		}
	}

	/**
	 * 从队列中删除消息
	 * 
	 * @param sdkMessage
	 * @return
	 */
	protected HsSdkMessage removeSdkMessageFromQueue(HsSdkMessage sdkMessage) {
		if (null == sdkMessage) {
			return null;
		}

		synchronized (mQueue) {
			HsSdkMessage msg = mQueue.removeMessage(sdkMessage);
			if (null == msg) {
				// No queued request matched: the received message itself is returned, so for
				// non-null input the result is non-null and dispatchMessage reads the received
				// message's own callback.
				return sdkMessage;
			}
			return msg;
		}
	}

	/**
	 * 发送一个封装好的包
	 * 
	 * @param msg
	 * @param resp
	 */
	public void sendMessage(final HsCommMessage msg,final INetworkResponse resp) {
		// Runs the send on a pool thread with the settings' timeout and 3 tries. When the pool is
		// null, as between pause and resume, the request is dropped without any callback.
		if (mHsThreadPool != null) {
			mHsThreadPool.getThreadPoolInstance().execute(new Runnable() {
				public void run() {
					sendMessage(msg, resp, null, mSettings.getTimeout(),  RESEND_TIMES);
				}
			});
		}
	}

	/**
	 * 发送一个封装好的包
	 * 
	 * @param msg
	 *            请求报文
	 * @param resp
	 *            回调接口
	 * @param userinfo
	 *            自定义属性
	 */
	public void sendMessage(final HsCommMessage msg,final INetworkResponse resp,
			final Object userinfo) {
		// Same as the two-argument form, with userinfo kept in the message's extra field.
		if (mHsThreadPool != null) {
			mHsThreadPool.getThreadPoolInstance().execute(new Runnable() {
				public void run() {
					sendMessage(msg, resp, userinfo, mSettings.getTimeout(),  RESEND_TIMES);
				}
			});
		}
	}
	
	/**
	 * 发送一个封装好的包
	 * 
	 * @param msg
	 *            请求报文
	 * @param handler
	 *            回调接口
	 * @param userinfo
	 *            自定义属性
	 * @param timeout
	 *            超时时间
	 * @param resendTimes
	 *            重发次数
	 */
	public void sendMessage(final HsCommMessage msg,
			final INetworkResponse handler, final Object userinfo,
			final int timeout, final int resendTimes) {
		// Stamps the server session id into header field 8 before wrapping, since createSdkMessage
		// serializes msg.
		msg.getHeaderRecord().setFieldValue(SESSION_ID_TAG,
				mServerSessionId);
		final HsSdkMessage sdkMsg = createSdkMessage(msg);
		sdkMsg.extra = userinfo;
		sdkMsg.maxSendTimes = resendTimes;
		// timeout arrives in seconds and is stored in ms: 30 becomes 30000, the value
		// checkMessageTimeout compares against.
		sdkMsg.timeout = timeout * 1000;
		sdkMsg.callback = handler;

		if (null == mConnection || !mConnection.isConnected()) {
			// In this class this only stores the listener again; send below still skips while
			// disconnected.
			this.initiate(mSessionReadyListener);
		}

		// Sending and queueing run under the mQueue lock, the same lock removeSdkMessageFromQueue
		// takes, so a quick answer is matched only once its request is queued.
		synchronized (mQueue) {
			// 先发消息出去
			send(sdkMsg);

			// 再加入消息缓存队列
			if (mStatus == SessionStatus.NEW
					|| mStatus == SessionStatus.DESTROY) {
				// A request sent in status NEW or DESTROY is not queued, so it never times out
				// through the queue and an answer to it finds no queued request.
				return;
			}

			if (null != mQueue) {
				mQueue.addSdkMessage(sdkMsg);
			}
		}
	}

	
	/**
	 * 发送请求包
	 * @param sdkMsg
	 */
	private void send(final HsSdkMessage sdkMsg) {
		// Read once, as pause() may null it on another thread.
		NetworkConnection connection = mConnection;
		if (null == connection || !connection.isConnected()) {
			return;
		}
		connection.send(sdkMsg.serialize());
		// Send time and count are set after writing, and only when a connection was there; a
		// skipped send leaves both unchanged.
		sdkMsg.setSendTime(System.currentTimeMillis());//发送时间
		sdkMsg.sendedTimes++;//发送次数+1
	}

	/**
	 * 发送一个sdk消息(同步方式)
	 * 
	 * @param msg
	 * @return result 返回结果包
	 */
	public HsSyncMessage sendMessagesync(final HsCommMessage msg,
			final Object userinfo, final int timeout, final int resendTimes) {
		// result holds the answer and is also the monitor the callback notifies.
		final HsSyncMessage result = new HsSyncMessage();
		INetworkResponse tHandler = new INetworkResponse() {
			@Override
			public void handleMessage(MessageErrors errors, HsCommMessage msg) {
				result.setErrors(errors);
				result.setMessage(msg);
				synchronized (result) {
					result.notify();
				}
			}
		};
		this.sendMessage(msg, tHandler, userinfo, timeout, resendTimes);
		try {
			synchronized (result) {
				// Waits up to timeout*1000 ms, for example 5000 for a timeout of 5. If errors is
				// still null afterwards, no callback ran, so the result becomes MSG_TIMEOUT
				// carrying the request itself.
				result.wait(timeout * 1000);
				if (null == result.getErrors()) {
					result.setErrors(MessageErrors.MSG_TIMEOUT);
					result.setMessage(msg);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			// The caller keeps its interrupt, and a request with no answer ends as a timeout.
			Thread.currentThread().interrupt();
			if (null == result.getErrors()) {
				result.setErrors(MessageErrors.MSG_TIMEOUT);
				result.setMessage(msg);
			}
		}
		return result;
	}

	/**
	 * 消息重发
	 * 
	 * @param sdkMsg
	 */
	protected void reSendMessage(HsSdkMessage sdkMsg) {
		// Hands the message to the sender thread, which writes it only if connected; the handle is
		// null after destroy.
		if (null != mSenderHandler) {
			mSenderHandler.sendMessage(sdkMsg);
		}
	}

	public IH5Session.SessionStatus getStatus() {
		return this.mStatus;
	}

	/**
	 * Session接收到服务器推送数据转发
	 */
	@Override
	public boolean setPushCallback(INetworkServerPush handler) {
		mPushCallbackListener = handler;
		return true;
	}

	@Override
	public void onTimer() {
		// 未连接时，重置消息队列的发送信息
		if (mStatus == SessionStatus.NEW) {
			// While not connected, each queued request gets sendedTimes 0 and a new send time, so
			// its timeout counts from the reset instead of running out while the link is down.
			if (!mQueue.isEmpty()) {
				mQueue.cleanSdkMessageInfo();
			}
		}

		// 询问队列，是否超时
		if (mStatus == SessionStatus.INITIATED) {
			// Only in INITIATED: expire overdue requests, then send a heartbeat if one is due.
			mQueue.checkMessageTimeout();
			sendHeartbeatMessage(false);
		}
	}

	/**
	 * Called by the queue's timeout scan with the queue lock held; the callback gets MSG_TIMEOUT
	 * and the request's own message.
	 */
	void onMessageTimeout(HsSdkMessage hsSdkMessage) {
		if (hsSdkMessage == null || hsSdkMessage.callback == null) {
			return;
		}
		hsSdkMessage.callback.handleMessage(MessageErrors.MSG_TIMEOUT,
				hsSdkMessage.getCommMessage());
	}

	void onSyncTimeout(HsSdkMessage hsSdkMessage) {
		hsSdkMessage.getSequenceNo();
	}

	protected String getHostAndPort() {
		// Joins IP and port with no separator, and gives an empty string when the index is past
		// the list, for example index 2 with two addresses.
		int addressCount = mSettings.getNetworkAddrList().size();
		if (addressCount > mCurrentNetworkAddressIndex) {
			final NetworkAddr address = mSettings
					.getNetworkAddr(mCurrentNetworkAddressIndex);
			return address.getServerIP() + address.getServerPort();
		}
		return "";
	}

	/**
	 * 获取模版文件地址
	 * 
	 * @return
	 */
	protected String getTemplateFilePath() {
		if (mSettings != null) {
			// The path is the template directory, the fixed name and the host-port string, so each
			// server has its own template file.
			return mSettings.getTemplatePath() + H5_PROTOCOL_TEMPLATE
					+ getHostAndPort();
		}
		return null;
	}

	public String getSessionId() {
		return mSessionId;
	}

	public void setSessionId(String sessionId) {
		mSessionId = sessionId;
	}

	/**
	 * 发送心跳消息
	 * @param forceSend 强制发送
	 */
	public void sendHeartbeatMessage(boolean forceSend) {
		if (mConnection != null && mConnection.isConnected()) {
			long time = System.currentTimeMillis() - mLastHeartbeatSendedTime;
			// Sends when no answer is recorded, when the time since the last answer is between the
			// settings' heartbeat time and 60000 ms, or when forced. Example with heartbeat time
			// 30000: 45 s since the answer sends one; 61 s sends nothing and reconnects below.
			if ((mLastHeartbeatSendedTime == -1)
					|| (mSettings != null && time >= mSettings
							.getHeartbeatTime() && time <= 60000)
					|| forceSend) {
				HsCommMessage heartbeatMsg = createMessage(
						H5SDK_BIZ, H5SDK_MSG_HEARTBEAT,
						H5SDK_MSG_PACKAGE_REQUEST);
				this.sendMessage(heartbeatMsg, new INetworkResponse() {
					@Override
					public void handleMessage(MessageErrors result,
							HsCommMessage msg) {
						// The time is taken when a result arrives, so the wait counts from the
						// answer. The request has a 60 s timeout and one send.
						mLastHeartbeatSendedTime = System.currentTimeMillis();
					}
				}, null, 60, 1);
			}else{
				// More than 60000 ms with no heartbeat answer: pause and resume drop and rebuild
				// the connection.
				if (mLastHeartbeatSendedTime != -1 && time > 60000) {
					System.out
							.println(LogUtils.getInstance().getNowTimer()
									+ " sendHeartbeatMessage,heart beat timeout!");
					pause();
					resume();
				}
			}
		}
	}
	
	static class TempCls {
		public HsCommMessage message;
	}
}
