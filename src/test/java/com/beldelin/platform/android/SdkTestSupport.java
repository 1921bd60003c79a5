/*
 * Helpers shared by the SDK tests. A single server is started lazily on a fixed port and reused by
 * every test in the JVM, and `initialisedActivity` initialises the SDK against it. `waitFor`
 * drives the Robolectric main looper while also letting real time pass, because server replies
 * come back on other threads. `lastReceived` searches the forms the server has recorded. The
 * dialog helpers find views by type and text and act as the login web page would.
 */
package com.beldelin.platform.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.beldelin.stubs.server.BeldelinServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Shared by the SDK tests: the server stand-in on the manifest's port, an initialised activity, waits. */
public class SdkTestSupport {
    /**
     * Created on first use and never stopped, so forms recorded by earlier tests stay visible to
     * later ones.
     */
    private static BeldelinServer server;

    /**
     * Synchronized so that two first calls cannot start two servers on the same port. A start
     * failure, such as the port already being taken, is rethrown unchecked.
     */
    public static synchronized BeldelinServer server() {
        try {
            if (server == null) server = BeldelinServer.start(18765);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return server;
    }

    /** An activity with the SDK initialised against the server stand-in. */
    public static Activity initialisedActivity() {
        // Starts the server before `init`, so the SDK's first requests find it listening.
        server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BeldelinProxy.getInstance().init(activity, new Beldelin.initCallback() {
            @Override
            public void onComplete(int resultCode, Object obj) {
            }
        });
        // Runs the main-looper tasks that `init` posted before the activity is handed out.
        idle();
        return activity;
    }

    /** FileProvider keeps its roots in a static cache, and each test has new directories. */
    public static void clearFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper on, 20 ms a step, until the condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The condition is checked once before any stepping, so a condition that already holds
        // returns at once. The loop allows 500 steps of 20 ms each, which is 10 s.
        boolean done = condition.getAsBoolean();
        for (int i = 0; i < 500 && !done; i++) {
            // Advancing the looper clock runs delayed main-thread tasks, and the real sleep lets
            // background threads make progress. Both are needed before the condition is checked
            // again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
            done = condition.getAsBoolean();
        }
        assertTrue("timed out", done);
    }

    public static <T> T await(AtomicReference<T> ref) {
        waitFor(() -> ref.get() != null);
        return ref.get();
    }

    /** The form of the last call of act that the server received with the given field value. */
    public static Map<String, String> lastReceived(String act, String key, String value) {
        // `found` is overwritten on every match, so the last match wins, and null is returned when
        // nothing matches. `value` must not be null, although the recorded field may be.
        Map<String, String> found = null;
        for (Map<String, String> form : server().received(act)) {
            if (value.equals(form.get(key))) found = form;
        }
        return found;
    }

    /** Does what the web login page does: posts user.login, then loads beldelin://login with the klsso. */
    public static void completeLoginPage(String uname, String pwd) throws Exception {
        Bundle form = new Bundle();
        form.putString("uname", uname);
        form.putString("pwd", pwd);
        // The `klsso` is taken from the `data` object of the `user.login` reply.
        String klsso = BeldelinUtil.parseJson(BeldelinUtil.openUrl(BeldelinConf.getConf().apiUrl().text("?act=user.login"), "POST", form, ""))
                .getJSONObject("data").getString("klsso");
        loadInLatestDialog("beldelin://login?type=beldelin&klsso=" + klsso);
    }

    /** Has the web page in the newest dialog load url, as its script would. */
    public static boolean loadInLatestDialog(String url) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView webView = find(dialog.getWindow().getDecorView(), WebView.class, null);
        // Returns whatever the dialog's WebViewClient decides. The newest dialog must hold a
        // WebView, or this line throws.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** The first view of that type under root (with that text, when text is given). */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        // The search is depth first and checks the root before its children. When `text` is given,
        // only a TextView whose text is equal to it can match.
        if (type.isInstance(root) && (text == null || (root instanceof TextView && text.contentEquals(((TextView) root).getText())))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void click(Dialog dialog, String text) {
        // Throws if no view with that text exists. The looper is then idled so that the click's
        // effects take place.
        find(dialog.getWindow().getDecorView(), TextView.class, text).performClick();
        idle();
    }
}
