/*
 * Looks up its control by the key in the launching intent, sets itself as the control's activity,
 * and forwards onCreate, onResume and onActivityResult to it. Since take removes the control, any
 * later creation of this activity from the same intent finds nothing and finishes at once.
 */
package com.beldelin.platform.android.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The one activity BeldelinActivityUtil starts: it hands onCreate, onResume and onActivityResult to its control. */
public class BeldelinHostActivity extends Activity {
    private BeldelinActivityControl control;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        control = BeldelinActivityUtil.take(getIntent().getStringExtra(BeldelinActivityUtil.EXTRA_CONTROL));
        if (control == null) {
            // Recreated after the process died: the control is gone.
            finish();
            return;
        }
        control.activity = this;
        control.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // control stays null after the early finish, so the later hooks are skipped.
        if (control != null) control.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (control != null) control.onActivityResult(requestCode, resultCode, data);
    }
}
