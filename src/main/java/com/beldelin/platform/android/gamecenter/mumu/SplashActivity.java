/*
 * Splash screen for the yofun SDK: shows its layout, registers a hub callback, then starts the SDK
 * splash. When the splash ends the activity finishes; on a quit request the whole task's
 * activities are finished. finishRequested ensures at most one of the two finish calls runs, and
 * onDestroy unregisters the callback.
 */
package com.beldelin.platform.android.gamecenter.mumu;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.netease.yofun.external.Api;
import com.netease.yofun.external.HubAction;

public class SplashActivity extends Activity {
    private HubAction hubAction;
    private boolean finishRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is resolved by name at runtime, so the resource has to exist in the app's
        // package.
        setContentView(getResources().getIdentifier("netease_yofun_splash_activity_layout", "layout", getPackageName()));
        hubAction = new HubActionAdapter() {
            @Override
            public void onSplash() {
                Log.e("SplashActivity", "onSplash");
                // Guards against onSplash and onQuit both firing, or either firing twice, which
                // would finish the activity again.
                if (!finishRequested) {
                    finishRequested = true;
                    finish();
                }
            }

            @Override
            public void onQuit(boolean force) {
                Log.e("SplashActivity", "onQuit:" + force);
                if (!finishRequested) {
                    finishRequested = true;
                    finishAffinity();
                }
            }
        };
        // Registered before splashCreate so events raised during the splash reach this callback.
        Api.getInstance().register(hubAction);
        Api.getInstance().splashCreate(this);
    }
    @Override
    public void onDestroy() {
        // Null when onCreate did not get as far as creating the callback.
        if (hubAction != null) {
            Api.getInstance().unregister(hubAction);
        }
        super.onDestroy();
    }
}
