/*
 * Hands a control object to a new activity without putting the object in the intent. The object
 * waits in a static map under a random UUID, and only that UUID travels as a string extra.
 * BeldelinHostActivity removes it with take when it is created, so an entry lives from start until
 * that moment.
 */
package com.beldelin.platform.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Starts BeldelinHostActivity for a control; the control waits here, under the key in the intent, until the activity takes it. */
public class BeldelinActivityUtil {
    static final String EXTRA_CONTROL = "beldelin.control";
    /**
     * A concurrent map, because start and take may run on different threads.
     */
    private static final Map<String, BeldelinActivityControl> pending = new ConcurrentHashMap<String, BeldelinActivityControl>();

    public static void start(Context context, BeldelinActivityControl control) {
        String key = UUID.randomUUID().toString();
        pending.put(key, control);
        Intent intent = new Intent(context, BeldelinHostActivity.class);
        intent.putExtra(EXTRA_CONTROL, key);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The control waiting under key, or null; each control is handed out once. */
    static BeldelinActivityControl take(String key) {
        // Because remove is used, a second take with the same key, such as after the activity is
        // recreated from the same intent, returns null.
        return key == null ? null : pending.remove(key);
    }
}
