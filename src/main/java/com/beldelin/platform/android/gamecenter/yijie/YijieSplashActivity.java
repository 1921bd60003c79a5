package com.beldelin.platform.android.gamecenter.yijie;

import android.content.Intent;
import android.graphics.Color;

import com.beldelin.platform.android.BeldelinUtil;
import com.snowfish.cn.ganga.helper.SFOnlineSplashActivity;

public class YijieSplashActivity extends SFOnlineSplashActivity {
    public void onSplashStop() {
        try {
            Class<?> cls = null;
            // The target activity's class name comes from the "Beldelin.cp.activity" metadata. If
            // that class is missing, the error is logged and the splash screen is not finished.
            cls = Class.forName(BeldelinUtil.getMetadata(this, "Beldelin.cp.activity"));
            startActivity(new Intent(this, cls));
            finish();
        } catch (ClassNotFoundException e) {
            BeldelinUtil.logd("Kunlun4yijie", e.getMessage());
        }
    }

    public int getBackgroundColor() {
        return Color.WHITE;
    }
}
