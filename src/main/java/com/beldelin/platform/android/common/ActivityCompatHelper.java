/*
 * Isolates the API 23 call Activity.requestPermissions in its own small class, so it is only
 * linked when actually called.
 */
package com.beldelin.platform.android.common;

import android.app.Activity;

/** Calls that exist from Android 6 (M) on; CompatUtil checks the version first. */
class ActivityCompatHelper {
    static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
