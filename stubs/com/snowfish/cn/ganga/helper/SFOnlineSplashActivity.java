// Stand-in for Snowfish's com.snowfish.cn.ganga.helper.SFOnlineSplashActivity: the splash screen
// YijieSplashActivity extends.
package com.snowfish.cn.ganga.helper;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** Shows getBackgroundColor() as its whole content, then calls onSplashStop() on the main looper. */
public class SFOnlineSplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View splash = new View(this);
        splash.setBackgroundColor(getBackgroundColor());
        setContentView(splash);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onSplashStop();
            }
        });
    }

    public void onSplashStop() {
    }

    public int getBackgroundColor() {
        return Color.WHITE;
    }
}
