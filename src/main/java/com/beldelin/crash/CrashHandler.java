/*
 * Installs a process-wide handler for uncaught Java exceptions that writes a crash record through
 * Helper, including the pairs gathered by AddCustomInfo, shows a toast, and then hands the
 * exception on to the handler that was installed before, or kills the process. init must run
 * first, because it saves the earlier handler, sets Helper's context and calls initJni.
 */
package com.beldelin.crash;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "KLCrashHandler";
    /**
     * Stays null when no default handler was set before init, in which case uncaughtException ends
     * the process itself.
     */
    private static Thread.UncaughtExceptionHandler mDefaultHandler; // 默认处理Handler
    public static CrashHandler instnce = new CrashHandler(); // 单例模式
    /**
     * Shared by both crash paths; entries persist, and adding an existing key replaces its value.
     */
    static HashMap<String, String> s_info = new HashMap<String, String>();

    static native void initJni();
    static {
        // Runs when the class is first used, so the library is loaded before init or any native
        // method is reached.
        System.loadLibrary("crashhandler");
    }

    public static void init(Context context) {
        Log.i(TAG, "Init");
        // Read before the replacement so the earlier handler can still be called after the crash
        // is saved.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(instnce);
        Helper.context = context;
        initJni();
    }
    
    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e(TAG, "uncaughtException");

        String trace = Helper.GetStacktrace(e);

        Helper.SaveCrashInfo("java crash", s_info, trace);
        Helper.ShowCrashTips();
        if (mDefaultHandler != null) {
            Log.e(TAG, "call default handler");
            mDefaultHandler.uncaughtException(thread, e);
        } else {
            Log.e(TAG, "exit process");
            ExitProcess();
        }
    }

    static void ExitProcess() {
        // System.exit(1) follows as a second way out in case killProcess returns.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * 添加自定义信息,该信息在崩溃时写入文件
     * 
     * @param key
     *            键
     * @param val
     *            值
     */
    
    public static void AddCustomInfo(String key, String val) {
        s_info.put(key, val);
    }


    /**
     * Only a signal number is available here, so the saved trace is just text such as "signal 11";
     * unlike uncaughtException, this method neither chains to another handler nor exits.
     */
    public static void onNativeExcetion(int signal) {
        Log.e(TAG, "onNativeExcetion, signal:" + signal);

        String trace = String.format("signal %d", signal);

        Helper.SaveCrashInfo("native crash", s_info, trace);
        Helper.ShowCrashTips();
    }

    public static native void makeNativeCrash();
    public static native String getJniVersion();
}
