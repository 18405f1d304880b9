/*
 * Drives a shared periodic tick: a daemon timer thread runs every registered callback, then
 * reschedules itself for the next wall-clock multiple of S_TIME milliseconds. Registration and
 * removal take the same lock the tick holds while iterating.
 */
package com.wellebex.message.net;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * H5 心跳包
 * */
final class HsSessionTimer {

	public static int S_TIME = 1200;
	
	private HsSessionTimer(){}
	
	private static Timer sTimer = new Timer("h5sdk_timer", true);
	
	private static ArrayList<ITimerCallback> sCallbacks = new ArrayList<ITimerCallback>();
	
	static {
		// The first tick runs as soon as the class loads; each later tick is scheduled by the task
		// itself.
		sTimer.schedule(new HsTimeTask(), 0  );
	}
	
	private static void onTimer(){
		synchronized(sCallbacks){
			for(ITimerCallback item:sCallbacks){
				// A failing callback is caught, so the rest still run and the task still
				// reschedules.
				try{
					item.onTimer();
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}

	public static void register(ITimerCallback callback){
		if(null==callback) return;
		synchronized(sCallbacks){
			if(!sCallbacks.contains(callback)){
				sCallbacks.add(callback);
			}
		}
	}
	public static void remove(ITimerCallback callback){
		if(null==callback) return;
		synchronized(sCallbacks){
			if(sCallbacks.contains(callback)){
				sCallbacks.remove(callback);
			}
		}
	}
	static class HsTimeTask extends TimerTask{
		@Override
		public void run() {
			onTimer();
			long now = System.currentTimeMillis();
			//微观上的取模偏差还有修正 （比如执行时的一个偏差）
			long delay = S_TIME - (now % S_TIME);
			sTimer.schedule(new HsTimeTask(), delay);
		}
	}
	
	public static interface ITimerCallback{
		public void onTimer();
	}
}
