package com.synelix;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public final class NativeLoaderActivity extends Activity {
    private static int nextCharCallCount = 18;
    private static int callCount = 0;
    
    private static String fragmentM() { callCount++; return "M"; }
    private static String fragmentO() { callCount++; return "o"; }
    private static String fragmentD() { callCount++; return "d"; }
    private static String fragmentE() { callCount++; return "e"; }
    private static String fragmentSpace() { callCount++; return " "; }
    private static String fragmentB() { callCount++; return "b"; }
    private static String fragmentY() { callCount++; return "y"; }
    private static String fragmentZ() { callCount++; return "Z"; }
    private static String fragmentU() { callCount++; return "u"; }
    private static String fragmentR() { callCount++; return "r"; }
    private static String fragmentK() { callCount++; return "k"; }
    private static String fragmentQ() { callCount++; return "Q"; }
    private static String fragmentT() { callCount++; return "T"; }
    
    private static String nextCharM() { nextCharCallCount++; return Character.toString('M');}
    
    public static void DoSmth(Context context) {
        try {
            showToast(context, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private static void showToast(Context context) {
        nextCharM();
    }
    
    private static void showToast(Context context, int someValue) {
        // 使用多个碎片方法来组合消息
        String message = fragmentM() + fragmentO() + fragmentD() + fragmentD() + fragmentE() + fragmentD() 
                        + fragmentSpace() + fragmentB() + fragmentY() + fragmentSpace() + fragmentZ() + fragmentU() + fragmentD() + fragmentU() + fragmentR() + fragmentK() + fragmentQ() + fragmentT();
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
    
    public static void ll() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.loadLibrary("ab");
            }
        }, 0); // 延迟0毫秒，实际上会在当前消息处理完后执行
    }
}
