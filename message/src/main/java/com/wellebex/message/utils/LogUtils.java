/*
 * Appends timestamped entries to "h5sdk.log" through one lazily created instance. A static
 * FileWriter shared by all callers opens the file in append mode on the first write, and each
 * entry is flushed at once.
 */
package com.wellebex.message.utils;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtils {

	static FileWriter logFile = null;
	
	public static LogUtils getInstance() {
		return LogUtilsHolder.instance;
	}

	private static class LogUtilsHolder {
		/**
		 * The holder class loads on the first getInstance call.
		 */
		private static LogUtils instance = new LogUtils(); 
	}
   

	// 写日志
	public void write(String content) {

		try {
			if (null == logFile) {
				logFile = new FileWriter("h5sdk.log", true);
			}
			// The line break comes before each entry, so the file begins with a blank line.
			logFile.write("\r\n" + this.getNowTimer() + "  " + content);
			logFile.flush();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				logFile.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 获得当前系统日期（格式：[yyyy/MM/dd HH:mm:ss.SSS]，日期与时间之间为不换行空格）
	public String getNowTimer() {

		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd\u00a0HH:mm:ss.SSS");
		return "[" + sdf.format(date) + "]";
	}
}
