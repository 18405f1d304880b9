/*
 * Tracks the requests a session has sent until an answer or a timeout takes them out. They sit in
 * a LinkedList kept in send order plus a map from sequence-number string to message for lookup.
 * Each change to both happens under this object's monitor, so the two stay in step. The session
 * adds after sending and removes on each received message, and its timer calls
 * checkMessageTimeout, which reports overdue requests back through the session.
 */
package com.wellebex.message.net;

import com.wellebex.message.HsSdkMessage;
import com.wellebex.message.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 消息队列
 * 
 */
public class HsSdkMessageQueue
{
	private final LinkedList<HsSdkMessage> mQueue;
	// 序列号 -> HsSdkMessage
	private final HashMap<String, HsSdkMessage> mSdkMessageMap;
	private HsH5SessionBase mSession;
	
	private int mMaxQueueSize = 30;
	private int mTimeOutTimes = 0;
	
	private final static int SEND_TIMES =1 ;

	public HsSdkMessageQueue(HsH5SessionBase session)
	{
		mSession = session;
		mQueue = new LinkedList<HsSdkMessage>();
		mSdkMessageMap = new HashMap<String, HsSdkMessage>();
	}

	/**
	 * @param sdkMessage
	 */
	public void addSdkMessage(final HsSdkMessage sdkMessage)
	{
		if (sdkMessage == null)
		{
			return;
		}
		synchronized (this) {
			String key = String.valueOf(sdkMessage.getSequenceNo());
			// A second message with a sequence number already queued is ignored, and the first is
			// kept.
			if (mSdkMessageMap.containsKey(key)) 
			{
				return;
			}
			
			// The size check runs before adding, so the queue holds at most 31. At 31 the oldest
			// is dropped, and the new one brings the size back to 31.
			if (mQueue.size() > mMaxQueueSize) 
			{
				long tmpkey = mQueue.removeFirst().getSequenceNo();
				mSdkMessageMap.remove(String.valueOf(tmpkey));
			}

			mQueue.add(sdkMessage);
			mSdkMessageMap.put(key, sdkMessage);
		}
	}

	/**
	 * 清空消息维护信息
	 */
	public void cleanSdkMessageInfo() {
		synchronized (this) {
			int size = mQueue.size();
			for (int i = 0; i < size; i++) {
				mQueue.get(i).sendedTimes = 0;
				mQueue.get(i).setSendTime(System.currentTimeMillis());
			}
		}
	}

	/**
	 * @param sdkMessage
	 */
	public HsSdkMessage removeMessage(HsSdkMessage sdkMessage)
	{
		synchronized (this)
		{
			String key = String.valueOf(sdkMessage.getSequenceNo());
			if (mSdkMessageMap.containsKey(key))
			{
				HsSdkMessage msg = mSdkMessageMap.get(key);

				// An answer with no comm message, or with the same funcId, takes the request out.
				// A different funcId returns the request but leaves it queued.
				if (sdkMessage.getCommMessage() == null
						|| msg.getCommMessage().getFuncId() == sdkMessage
								.getCommMessage().getFuncId())
				{
					mSdkMessageMap.remove(key);
					mQueue.remove(msg);
				}
				return msg;
			}
		}
		return null;
	}

	/**
	 * @return
	 */
	public boolean isEmpty()
	{
		return mQueue.isEmpty();
	}

	/**
	 * 检查超时
	 */
	protected void checkMessageTimeout()
	{
		synchronized (this) 
		{
			if (mQueue.isEmpty())
			{
				return;
			}
		}

		ArrayList<HsSdkMessage> messagesToRemove = new ArrayList<HsSdkMessage>();

		synchronized (this) 
		{
			for (HsSdkMessage hsSdkMessage : mQueue) 
			{
				// Heartbeats never expire here; sendHeartbeatMessage tracks their timing through
				// its 60000 ms check.
				if (hsSdkMessage.getCommMessage().getFuncId() != HsH5SessionBase.H5SDK_MSG_HEARTBEAT) 
				{
					long intervaltime = hsSdkMessage.getIntervalTime();
					// Both values are in ms, since sendMessage stores timeout*1000. The callbacks
					// run here on the timer's thread with this lock held.
					if (intervaltime >= hsSdkMessage.timeout) // 超时
					{
						// 超时处理
						System.out.println(LogUtils.getInstance().getNowTimer()
								+" HsSdkMessageQueue 请求超时=>" + hsSdkMessage.getCommMessage().getFuncId());
						if (hsSdkMessage.isMessage()) {
							mSession.onMessageTimeout(hsSdkMessage);
						}else if (hsSdkMessage.isSyn()) {//如果是同步消息的超时处理
							mSession.onSyncTimeout(hsSdkMessage);
						}
						messagesToRemove.add(hsSdkMessage);
					}
				}
			}
			if (messagesToRemove.isEmpty()) 
			{
				return;
			}
			mQueue.removeAll(messagesToRemove);
			// A late answer then matches no request.
			for (HsSdkMessage removed : messagesToRemove) {
				mSdkMessageMap.remove(String.valueOf(removed.getSequenceNo()));
			}
		}
	}

	/**
	 * 获取最新的消息
	 * @return
	 */
	public HsSdkMessage getLast() 
	{
		if (mQueue == null || mQueue.isEmpty()) 
		{
			return null;
		}
		return mQueue.getLast();
	}
	
	/**
	 * 按包类型移除消息
	 * @param type
	 */
	public synchronized void removeMessageByType(int type) 
	{
		Iterator<HsSdkMessage> iterator = mQueue.iterator();
		while (iterator.hasNext()) 
		{
			HsSdkMessage msg = iterator.next();
			// Matches on package type, for example 4 for push, and removes each match from the
			// list and the map together.
			if (msg.getCommMessage().getPackageType() == type) 
			{
				iterator.remove();
				mSdkMessageMap.remove(String.valueOf(msg.getSequenceNo()));
			}
		}
	}
}
