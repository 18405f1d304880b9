package com.wellebex.message.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class HsWatchTimeUtil {
	static long lastTime = 0;
	public static void startWatch() {
		System.out.println("startWatch");
		lastTime = System.currentTimeMillis(); 
	}

	public static void stopWatch() {
		lastTime = 0;
	}

	public static void logTime(String msg) {
		// Until startWatch runs, and after stopWatch, lastTime is 0, so logTime prints nothing.
		if (lastTime <= 0)
			return;
		// Elapsed milliseconds since the last startWatch.
		long time = System.currentTimeMillis() - lastTime;
		System.out.println(String.format(" time %s is : %d", msg, time));
	}


	 static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	 public static void printMessage(String msg)
	 {
		 System.out.println(String.format(" %s %s",format.format(new Date()),msg));
	 }
}
