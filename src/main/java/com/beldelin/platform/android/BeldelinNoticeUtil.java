/*
 * Handles push messages: keeps the game's callback in a static field, reports message status to
 * the server's push.report act, and posts system notifications. reportMsgOpened and
 * reportMsgClosed build a report from the batch id, a status code and the device's Android id,
 * then send it through Beldelin.request, whose answer is only logged. showNotification creates its
 * channel, picks an intent, and posts each notification under a new id so earlier ones stay.
 */
package com.beldelin.platform.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/** Push messages: the game's callback, reports to push.report and system notifications. */
public class BeldelinNoticeUtil {
    private static final String CHANNEL_ID = "beldelin_push";
    /**
     * Counts up once per notification in this process and serves as both the notification id and
     * the PendingIntent request code, so each notification keeps its own intent. It starts at 0,
     * so the first id is 1.
     */
    private static int lastNotificationId = 0;

    public interface PushCallback {
        void onMessageRecived(String title, String msg, String msgId);
    }

    public static PushCallback callback;

    public static void setOnMessageRecived(PushCallback pushCallback) {
        callback = pushCallback;
    }

    /** Reports a received message (status 1, or the status the bundle carries). */
    public static void reportMsg(Context context, Bundle bundle) {
        // Copied, so the common fields request adds do not land in the caller's bundle.
        Bundle params = new Bundle(bundle);
        // Statuses used here are 1 when none is given, 2 for opened and 3 for closed; a status
        // already in the bundle is kept.
        if (!params.containsKey("status")) params.putString("status", "1");
        Beldelin.request("push.report", params, new Beldelin.Answer() {
            @Override
            public void onAnswer(int retcode, String retmsg, org.json.JSONObject response) {
                BeldelinUtil.logd("BeldelinNoticeUtil", "push.report " + retcode + " " + retmsg);
            }
        });
    }

    private static void reportStatus(Context context, String batchId, String status) {
        Bundle bundle = new Bundle();
        bundle.putString("batchId", batchId);
        bundle.putString("status", status);
        bundle.putString("deviceId", BeldelinUtil.getLocalAndroidId(context));
        reportMsg(context, bundle);
    }

    public static void reportMsgOpened(Context context, String batchId) {
        reportStatus(context, batchId, "2");
    }

    public static void reportMsgClosed(Context context, String batchId) {
        reportStatus(context, batchId, "3");
    }

    /** Posts a notification that opens href, or the app when href is empty. */
    public static void showNotification(Context context, String text, String href, String title, Bundle extras) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating the channel on every call is allowed: a channel with an existing id is not
        // duplicated. Channels need API level 26.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = TextUtils.isEmpty(href)
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(href));
        // getLaunchIntentForPackage returns null when the app has no launcher activity; an empty
        // intent is used then.
        if (intent == null) intent = new Intent();
        intent.putExtras(extras);
        // NEW_TASK lets the activity start from a context outside any task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int id = ++lastNotificationId;
        // A mutability flag is required for PendingIntents from API level 31. With a new request
        // code each time, FLAG_UPDATE_CURRENT delivers exactly the extras set here.
        PendingIntent pending = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.sym_def_app_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        manager.notify(id, notification);
    }
}
