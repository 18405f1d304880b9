/*
 * Runs a named daemon thread that hands queued HsSdkMessages to one Callback in arrival order.
 * sendMessage adds to mMessagesQueue under mSyncLock and wakes the loop through mLock. Each loop
 * turn waits up to one second, moves every pending message into mMessagesProcessingQueue, and
 * calls the callback on each one outside the lock.
 */
package com.wellebex.message.net;

import com.wellebex.message.HsSdkMessage;

import java.util.LinkedList;

public class HsMessageThread {
	Thread mThread;
	MessageRunnable mMessageRunnable;
	Object mLock;
	Object mSyncLock;
	Callback mCallback;
	LinkedList<HsSdkMessage> mMessagesQueue;
	LinkedList<HsSdkMessage> mMessagesProcessingQueue;
	private boolean mStopped;
	private String mName = "";

	interface Callback {
		boolean handleMessage(final HsSdkMessage msg);
	}
	
	class MessageRunnable implements Runnable {

		@Override
		public void run() {
			while (!mStopped) {
				try {
					handleMessages();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public HsMessageThread(String name, Callback callback) {
		mThread = new Thread(new MessageRunnable(), name);
		mThread.setDaemon(true);
		mLock = new Object();
		mSyncLock = new Object();
		mMessagesQueue = new LinkedList<HsSdkMessage>();
		mMessagesProcessingQueue = new LinkedList<HsSdkMessage>();
		mCallback = callback;
		mName = name;
	}

	public synchronized void start() {
		mStopped = false;
		mThread.start();
	}
	
	public synchronized void restart() {
		if (null != mThread && mThread.isAlive()) {
			stop();
			// The old thread ends before the new one starts, so one thread takes the messages.
			try {
				mThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mThread = null;
		}

		// A Java Thread can be started only once, so restart always builds a new one.
		mThread = new Thread(new MessageRunnable(), mName);
		mThread.setDaemon(true);
		start();
	}

	void handleMessages() throws InterruptedException {
		synchronized (mLock) {
			// The one-second timeout also picks up messages whose notify came while the loop was
			// busy, so the delay stays near a second at most.
			mLock.wait(1000);
		}

		HsSdkMessage msg = null;
		synchronized (mSyncLock) {
			// Example: sends A, B, C make the queue [C, B, A]. Moving with removeLast and addFirst
			// gives [C, B, A] in processing, and removeLast there calls back A, then B, then C.
			while (!mMessagesQueue.isEmpty()) {
				msg = mMessagesQueue.removeLast();
				mMessagesProcessingQueue.addFirst(msg);
			}
		}

		while (!mMessagesProcessingQueue.isEmpty()) {
			msg = mMessagesProcessingQueue.removeLast();
			mCallback.handleMessage(msg);
		}
	}

	public void sendMessage(HsSdkMessage msg) {
		if (null == msg) {
			return;
		}

		synchronized (mSyncLock) {
			mMessagesQueue.addFirst(msg);
		}

		synchronized (mLock) {
			mLock.notify();
		}
	}

	public void stop() {
		// The loop checks the flag only between turns, so the thread ends after its current turn,
		// within about a second.
		mStopped = true;
	}
}
