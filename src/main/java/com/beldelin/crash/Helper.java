/*
 * Static helpers for the crash handler: they turn a throwable and its causes into text, format
 * timestamps, write one crash record to crash.txt in the app's external files directory, and show
 * a toast. The shared context field is set by CrashHandler.init and read by SaveCrashInfo and
 * ShowCrashTips, so both need init to have run.
 */
package com.beldelin.crash;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class Helper {

	static final String TAG = "KLHelper"; 
	
	public static Context context;
	
	public static String GetStacktrace(Throwable e){
		final StringWriter writer = new StringWriter();
	    final PrintWriter printWriter = new PrintWriter(writer);
	    e.printStackTrace(printWriter);
	    // printStackTrace already includes the cause chain, so this loop prints each cause again
	    // as its own full trace after e's trace.
	    Throwable cause = e.getCause();
	    while (cause != null){
	    	cause.printStackTrace(printWriter);
	    	cause = cause.getCause();
	    }
	    // Closing flushes the PrintWriter into the StringWriter before toString reads it.
	    printWriter.close();
	    
	    return writer.toString();
	}
	
	/**
	 * 判断外部存储是否就绪
	 */
	public static boolean IsExternalStorageReady() {
		String state = Environment.getExternalStorageState();
		// Only a read-write mount counts; a read-only or removed medium returns false.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
	
		return false;
	}	
	
	/**
	 * One formatter instance is shared by every call of GetDateStr.
	 */
	static DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
			Locale.SIMPLIFIED_CHINESE);

	/**
	 * 获得日期字符串，格式为yyyy-MM-dd HH:mm:ss
	 * 
	 * @param date 为null时使用当前时间
	 */
	public static String GetDateStr(Date date) {
		if (date == null) {
			date = new Date();
		}

		return formatter.format(date);
	}
	
	/**
	 * 保存崩溃信息到文件
	 *
	 *@param type native crash / java crash
	 *@param info 参数列表
	 *@param content 堆栈内容
	 */	
	public static void SaveCrashInfo(String type, HashMap<String, String> info, String content) {
		if (!IsExternalStorageReady()) {
			Log.e(TAG, "SaveCrashFile, external storage not mounted");
			return;
		}

		FileWriter writer = null;
		try {
			// A null context or a null directory ends in the NullPointerException branch; a null
			// value in info is written as "null".
			File dir = context.getExternalFilesDir(null);
			String path = dir.toString() + "/crash.txt";
			Log.i(TAG, "save file:" + path);

			// FileWriter opened without the append flag truncates the file, so crash.txt holds
			// only the latest crash.
			writer = new FileWriter(path);
			// The record is written as a timestamp line, then the type, then one key=value line
			// per info entry in HashMap order, then the trace; AddCustomInfo("user","a") gives the
			// line "user=a".
			String date = GetDateStr(null);

			writer.write(date);
			writer.write("\n");
			writer.write(type);
			writer.write("\n");
			for (Map.Entry<String, String> e : info.entrySet()) {
				String key = e.getKey();
				String value = e.getValue();
				writer.write(key);
				writer.write("=");
				writer.write(String.valueOf(value));
				writer.write("\n");
			}

			writer.write(content);
			writer.write("\n");
			writer.close();
		} catch (NullPointerException e) {
			Log.e(TAG, "SaveCrashFile, error", e);
		} catch (IOException e) {
			Log.e(TAG, "SaveCrashFile, error", e);
		} finally {
			// Closes the file after a failed write too; a second close does nothing.
			try {
				if (writer != null) writer.close();
			} catch (IOException e) {
				Log.e(TAG, "SaveCrashFile, close error", e);
			}
		}
	}
	
	/**
	 * 提示客户,程序出现异常,即将退出
	 */
	public static void ShowCrashTips() {
		new Thread() {
			@Override
			public void run() {
				// A new thread has no Looper, and Toast needs one, so it is prepared here; loop
				// then blocks and keeps this thread alive while the toast is shown.
				Looper.prepare();
				Toast.makeText(context, "很抱歉,程序出现异常,即将退出.",
						Toast.LENGTH_SHORT).show();
				Looper.loop();

			}
		}.start();
	}

}
