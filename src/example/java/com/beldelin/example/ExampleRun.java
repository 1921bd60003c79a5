/*
 * Drives a whole game session through the MyKlProxy bridge inside Robolectric. It starts a local
 * BeldelinServer on port 18765 and builds GameActivity so the bridge has an activity. It then
 * calls init, login, SubmitData, GetServerList, GetProductInfo and exit in turn, printing each
 * callback's text. One AtomicReference carries every callback's result; await polls it while
 * advancing the main looper and then clears it, so each step must be awaited before the next one
 * sets it. Dialogs the SDK shows are driven by hand: load hands a URL to a dialog's WebViewClient,
 * and click presses a view found by its text.
 */
package com.beldelin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.beldelin.kl.MyKlProxy;
import com.beldelin.platform.android.BeldelinUtil;
import com.beldelin.stubs.server.BeldelinServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The example: plays a game's part under Robolectric against the server stand-in and prints what
 * each bridge call returns. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void playTheGame() throws Exception {
        // The port must match the localhost URL used for the login POST below; the finally block
        // stops the server even when a step throws.
        BeldelinServer server = BeldelinServer.start(18765);
        try {
            // setup() runs create, start and resume, so onCreate has given the bridge its activity
            // and context before any bridge call.
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            MyKlProxy proxy = game.proxy;

            AtomicReference<String> result = new AtomicReference<>();
            // The same reference is reused for every callback; await returns its value and resets
            // it to null, which lets the next step's await wait for a fresh result.
            proxy.init("", (code, obj) -> result.set(code + " " + obj));
            print("init", await(result));

            proxy.loginlistener = (code, response) -> result.set(code + " " + response);
            proxy.doLogin();
            // Runs the main-looper tasks doLogin posted, so its login dialog exists before
            // ShadowDialog.getLatestDialog is read.
            idle();
            // What the web login page does: it posts user.login, then loads beldelin://login.
            Bundle form = new Bundle();
            form.putString("uname", "player1");
            form.putString("pwd", "secret");
            String page = BeldelinUtil.openUrl("http://localhost:18765/api?act=user.login", "POST", form, "");
            String klsso = BeldelinUtil.parseJson(page).getJSONObject("data").getString("klsso");
            // No page is really loaded here: the URL goes straight to the dialog's WebViewClient,
            // which makes the dialog log in with that klsso.
            load(ShadowDialog.getLatestDialog(), "beldelin://login?type=beldelin&klsso=" + klsso);
            print("login", await(result));

            proxy.setBeldelinServerId("1");
            proxy.SubmitData("{\"roleType\":\"1\",\"roleId\":\"r1\",\"roleName\":\"Hero\",\"roleLevel\":\"1\",\"roleCTime\":1700000000}", "koram");
            // SubmitData gives no callback here; after idling, the bridge's roleinfo_data field is
            // printed instead.
            idle();
            print("SubmitData", "bundle " + proxy.roleinfo_data);

            proxy.GetServerList((code, response) -> result.set(code + " " + response));
            print("GetServerList", await(result));

            // The store's catalogue (the billing stand-in's), as the Play Console would hold it.
            BillingClient.addProduct("gem_pack", "USD", "$0.99");
            proxy.GetProductInfo(new ArrayList<>(Arrays.asList("gem_pack")), result::set);
            print("GetProductInfo", await(result));

            proxy.exit("Quit?", "Stay", "Leave", new MyKlProxy.ExitCallback() {
                @Override
                public void onComplete() {
                    result.set("onComplete");
                }

                @Override
                public void onCancel() {
                    result.set("onCancel");
                }
            });
            // Lets the exit dialog be shown before its decor view is searched for the Leave
            // button.
            idle();
            // click presses every TextView under the decor view whose text equals Leave; the exit
            // callback then sets onComplete or onCancel.
            click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Leave");
            print("exit", await(result));
        } finally {
            server.stop();
        }
    }

    private static void print(String call, String returned) {
        System.out.println("[example] " + call + " -> " + returned);
    }

    private static void idle() {
        // Runs the tasks already queued on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (at most 10 s) for a callback, which may come from the SDK's threads, and clears it. */
    private static String await(AtomicReference<String> result) throws InterruptedException {
        // 500 rounds of 20 ms make the 10 s limit. Each round advances the main looper's clock, so
        // posted main-thread work runs, and also sleeps, so callbacks from pool threads get real
        // time. The method returns null if nothing arrives.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // getAndSet clears the reference, so the next await never reads a stale result.
        return result.getAndSet(null);
    }

    private static void load(Dialog dialog, String url) {
        // find searches the dialog's decor view depth-first for the first WebView.
        WebView webView = find(dialog.getWindow().getDecorView(), WebView.class);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /**
     * Pre-order search: the root itself is checked first, then each child's subtree in order; the
     * result is null when no view of that type exists.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static void click(View root, String text) {
        // contentEquals compares the CharSequence text as it is. The walk carries on into children
        // after a match, so every matching view is clicked.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            root.performClick();
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            click(((ViewGroup) root).getChildAt(i), text);
        }
    }
}
