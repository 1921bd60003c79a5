/*
 * Receives Firebase Cloud Messaging data messages and turns them into either an in-app callback or
 * a notification, and keeps the current FCM registration token in the "BeldelinUser" preferences
 * under "devicetoken". Messages whose data carry version "2" are stored by batch id, reported
 * through BeldelinNoticeUtil, then sent to its callback when the app is in the foreground or shown
 * as a notification otherwise. All other messages show a notification from text, href and title,
 * gated by the static receiverMsgEnabled flag that setIsReceiverMsg changes. The token is written
 * both by onNewToken and by initToken.
 */
package com.beldelin.platform.android.google;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinNoticeUtil;
import com.beldelin.platform.android.BeldelinUtil;

public class MessagingService extends FirebaseMessagingService {
    /**
     * Gates only the non-version-2 branch; version 2 messages are handled regardless. Being
     * static, it is shared by every service instance and starts as true in each new process.
     */
    private static boolean receiverMsgEnabled = true;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        BeldelinUtil.logd("beldelinMessagingService", "type:" + remoteMessage.getMessageType() + "  From: " + remoteMessage.getFrom() + ":Date:" + remoteMessage.getData());
        System.out.println("dfp_push:From: " + remoteMessage.getFrom() + ":Date:" + remoteMessage.getData());
        String version = "";
        // With no "version" key the string stays empty; if the key maps to null, the concatenation
        // yields "null". Either way only an exact "2" takes the first branch.
        if (remoteMessage.getData().containsKey("version")) {
            version = "" + remoteMessage.getData().get("version");
        }
        if (!TextUtils.isEmpty(version) && "2".equals(version)) {
            // A missing batch_id becomes the text "null", which is then used as both the prefs key
            // and the callback id.
            String batchId = "" + remoteMessage.getData().get("batch_id");
            Bundle bundle = buildPushBundle(remoteMessage);
            // Stores the data map's toString form in the "push_data" prefs, keyed by batch id,
            // before reporting.
            BeldelinUtil.savePrefs(this, "push_data", batchId, remoteMessage.getData().toString());
            BeldelinNoticeUtil.reportMsg(this, bundle);
            String body = remoteMessage.getData().get("body");
            String title = remoteMessage.getData().get("title");
            // In the foreground no notification is posted; if no callback is registered, the
            // message goes no further after being reported.
            if (BeldelinUtil.isRunForeground(this)) {
                if (BeldelinNoticeUtil.callback != null)
                    BeldelinNoticeUtil.callback.onMessageRecived(batchId, bundle.getString("ext"), bundle.getString("appEvent"));
            } else
                BeldelinNoticeUtil.showNotification(this, body, "", title, bundle);
        } else {
            String text = remoteMessage.getData().get("text");
            String href = remoteMessage.getData().get("href");
            String title = remoteMessage.getData().get("title");
            if (receiverMsgEnabled)
                BeldelinNoticeUtil.showNotification(this, text, href, title, new Bundle());
        }
    }

    /**
     * Builds the report bundle with "version" fixed to "2". The values t and batchId pass through
     * "" + value, so a missing key gives "null", while sign and isTest stay null when absent.
     * appEvent, ext and attachPath are set only when their keys exist.
     */
    private Bundle buildPushBundle(RemoteMessage remoteMessage) {
        Bundle bundle = new Bundle();
        bundle.putString("status", "1");
        bundle.putString("t", "" + remoteMessage.getData().get("t"));
        bundle.putString("batchId", "" + remoteMessage.getData().get("batch_id"));
        bundle.putString("sign", remoteMessage.getData().get("sign"));
        if (remoteMessage.getData().containsKey("app_event"))
            bundle.putString("appEvent", remoteMessage.getData().get("app_event"));
        if (remoteMessage.getData().containsKey("ext"))
            bundle.putString("ext", remoteMessage.getData().get("ext"));
        bundle.putString("isTest", remoteMessage.getData().get("is_test"));
        bundle.putString("deviceId", BeldelinUtil.getLocalAndroidId(this));
        bundle.putString("package", getPackageName());
        bundle.putString("version", "2");
        bundle.putString("pid", Beldelin.getProductId());
        if (remoteMessage.getData().containsKey("attach_path"))
            bundle.putString("attachPath", remoteMessage.getData().get("attach_path"));
        return bundle;
    }

    @Override
    public void onNewToken(String token) {
        // initToken writes the same file and key, so whichever runs last wins.
        SharedPreferences sharedPreferences = getSharedPreferences("BeldelinUser", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("devicetoken", token).apply();
    }

    /**
     * 获取Firebase的Token
     *
     * @param listener receives 0 and the token on success, -1 and an error message otherwise
     */
    public static void getToken(final Beldelin.DialogListener listener) {
        // Asynchronous: the listener is called once the token task finishes, on the main thread,
        // since no executor is given.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // The task's exception is dropped; callers only see code -1 and a fixed message.
                if (!task.isSuccessful()) {
                    listener.onComplete(-1, "Got firebase token err.");
                    return;
                }
                String token = task.getResult();
                listener.onComplete(0, token);
            }
        });
    }

    public static void initToken(final Context context) {
        getToken(new Beldelin.DialogListener() {
            @Override
            public void onComplete(int state, String token) {
                // Only a success stores the token; a failure is ignored without logging.
                if (state == 0) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("BeldelinUser", Context.MODE_PRIVATE);
                    sharedPreferences.edit().putString("devicetoken", token).apply();
                    BeldelinUtil.logd("beldelinMessagingService", "FCM_Token::" + token);
                }
            }
        });
    }

    public static void setIsReceiverMsg(boolean isReceiverMsg) {
        // Not persisted, so it applies only until the process ends.
        receiverMsgEnabled = isReceiverMsg;
    }
}
