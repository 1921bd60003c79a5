/*
 * Does all toast and progress-dialog work on the main looper by posting to one shared Handler, so
 * the effects happen in the order the calls were made. progressDialog is only read and written
 * inside posted runnables, so it stays on the main thread without a lock.
 */
package com.beldelin.platform.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Toasts and the SDK's one progress dialog; every call is safe from any thread. */
public class BeldelinToastUtil {
    /**
     * Public because BeldelinProxy posts its dialog creation here too, which orders that work with
     * the toasts and the progress dialog.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    private static ProgressDialog progressDialog;

    public static void showMessage(final Context context, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showProgressDialog(final Context context, final String title, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Dismisses any dialog already showing, so at most one is open. The new one is
                // indeterminate and the user cannot cancel it.
                if (progressDialog != null) progressDialog.dismiss();
                progressDialog = ProgressDialog.show(context, title, message, true, false);
            }
        });
    }

    public static void hideProgressDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) progressDialog.dismiss();
                // Cleared so that a second hide does nothing.
                progressDialog = null;
            }
        });
    }
}
