/*
 * Base class that callers extend and pass to BeldelinActivityUtil.start. The host activity fills
 * in the activity field and then calls these empty hooks, which subclasses override as needed.
 */
package com.beldelin.platform.android.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Work that runs inside the host activity started by BeldelinActivityUtil; the host hands it its lifecycle. */
public class BeldelinActivityControl {
    /** The host activity, set before onCreate is called. */
    protected Activity activity;

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
