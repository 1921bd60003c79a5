/*
 * Hosts a MyKlProxy and forwards every lifecycle callback to it. The bridge's activity and context
 * are set in onCreate, before the other callbacks run, so bridge calls made after setup see them.
 * Start-side callbacks reach the bridge after super and stop-side ones before super, so the bridge
 * always sees the activity alive.
 */
package com.beldelin.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.beldelin.kl.MyKlProxy;

/** The example's game: it owns the bridge, hands it its activity and forwards its lifecycle. */
public class GameActivity extends Activity {
    /**
     * Package-private so the example run can reach the bridge after building the activity.
     */
    final MyKlProxy proxy = new MyKlProxy();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        proxy.mainActivity = this;
        proxy.mainContext = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        proxy.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        proxy.onResume(this);
    }

    @Override
    protected void onPause() {
        proxy.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        proxy.onStop(this);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        proxy.onRestart(this);
    }

    @Override
    protected void onDestroy() {
        proxy.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        proxy.onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        proxy.onActivityResult(this, requestCode, resultCode, data);
    }
}
