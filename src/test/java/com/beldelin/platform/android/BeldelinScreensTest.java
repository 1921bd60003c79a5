/*
 * Checks two screens. The first is BeldelinDialog's button behaviour: a button built to stay open,
 * a dismissing button, and a button with no listener. The second is the login-notice page shown to
 * a user whose account carries a notice. The notice case first logs in through the web page and
 * then destroys the account on the server. A fresh autoPlay login then returns a user with a
 * notice text for the page to show.
 */
package com.beldelin.platform.android;

import static com.beldelin.platform.android.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;

import com.beldelin.platform.widget.BeldelinDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BeldelinScreensTest {

    @Test
    public void dialogShowsItsTextsAndKeepsOpenWithoutDismiss() {
        Activity activity = initialisedActivity();
        List<Integer> clicks = new ArrayList<>();
        BeldelinDialog dialog = new BeldelinDialog(activity);
        dialog.setTitle("Title");
        dialog.setMessage("Message");
        // The false flag keeps the dialog open after this button's listener runs.
        dialog.setNegativeButton("Details", false, (d, which) -> clicks.add(which));
        dialog.setPositiveButton("Accept", (d, which) -> clicks.add(which));
        dialog.show();
        assertNotNull(find(dialog.getWindow().getDecorView(), TextView.class, "Title"));
        assertNotNull(find(dialog.getWindow().getDecorView(), TextView.class, "Message"));
        click(dialog, "Details");
        assertTrue(dialog.isShowing());
        click(dialog, "Accept");
        assertFalse(dialog.isShowing());
        // Listeners receive the standard DialogInterface button ids, in click order.
        assertEquals(List.of(android.content.DialogInterface.BUTTON_NEGATIVE, android.content.DialogInterface.BUTTON_POSITIVE), clicks);

        BeldelinDialog noListener = new BeldelinDialog(activity);
        // A button without a listener still closes the dialog.
        noListener.setNegativeButton("Close", null);
        noListener.show();
        click(noListener, "Close");
        assertFalse(noListener.isShowing());
    }

    @Test
    public void noticePageCompletesTheLogin() throws Exception {
        Activity activity = initialisedActivity();
        AtomicReference<Object[]> login = new AtomicReference<>();
        BeldelinProxy.getInstance().doLogin(activity, (code, info, entity) -> login.set(new Object[]{code}));
        idle();
        completeLoginPage("notice-user", "pw");
        await(login);
        AtomicReference<Object[]> destroyed = new AtomicReference<>();
        // Destroying the account makes the next login return a user with a notice, which the
        // notice page below displays.
        Beldelin.request("user.destroy", null, (code, msg, json) -> destroyed.set(new Object[]{code}));
        await(destroyed);
        login.set(null);
        Beldelin.autoPlay(activity, "beldelin", (code, info, entity) -> login.set(new Object[]{code}));
        await(login);

        AtomicReference<Object[]> completed = new AtomicReference<>();
        BeldelinLoginAppDialog dialog = new BeldelinLoginAppDialog(activity, (code, info, entity) -> completed.set(new Object[]{code, entity}));
        dialog.setShowPage(BeldelinLoginAppDialog.PAGE_NOTICE);
        // The page and the flag are both set before show, so showLoginNotice renders the notice
        // rather than the login form.
        dialog.isShowNotice = true;
        dialog.show();
        dialog.showLoginNotice();
        assertNotNull(find(dialog.getWindow().getDecorView(), TextView.class, Beldelin.getUser().getNotice()));
        // Confirming the notice completes the login with code 0 and hands over the very user
        // object Beldelin holds.
        click(dialog, "OK");
        assertEquals(0, completed.get()[0]);
        assertSame(Beldelin.getUser(), completed.get()[1]);
        assertFalse(dialog.isShowing());
    }
}
