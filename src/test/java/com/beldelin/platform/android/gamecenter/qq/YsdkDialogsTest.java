/*
 * Tests the YSDK login and pay dialogs against the shared server. Each test logs in for a `klsso`
 * and uses a new `openid`, so every QQ balance starts at 0. `QqPayDialog` supplies the fields its
 * pay requests carry, and each dialog result arrives in `result` as "code msg". The balance is
 * raised either directly with `server.recharge` or through a cashier set on `YSDKApi`. The
 * cashier's `PayRet` decides whether a recharge succeeds, is cancelled or fails.
 */
package com.beldelin.platform.android.gamecenter.qq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldelin.platform.android.BeldelinConf;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.SdkTestSupport;
import com.beldelin.platform.android.BeldelinUtil;
import com.beldelin.stubs.server.BeldelinServer;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.pay.PayRet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class YsdkDialogsTest {
    /**
     * Holds the "code msg" of the latest dialog callback, or null when none has come since it was
     * last cleared.
     */
    private final AtomicReference<String> result = new AtomicReference<String>();
    private BeldelinServer server;
    private Activity activity;
    private String klsso;
    /** A new QQ account for each test, so each starts with a balance of 0. */
    private static String openid;

    /** Plays the QQ channel's part: the fields its pay requests carry. */
    static class QqPayDialog extends YsdkPayDialog {
        String klsso;

        QqPayDialog(Context context, String name, int price, String klsso, YsdkDialogsTest test) {
            super(context, name, price, 10, (code, msg) -> test.result.set(code + " " + msg));
            this.klsso = klsso;
        }

        @Override
        protected Bundle getParam(int price) {
            Bundle bundle = new Bundle();
            bundle.putString("klsso", klsso);
            bundle.putString("openid", openid);
            bundle.putString("zoneId", "1");
            bundle.putString("saveValue", String.valueOf(price));
            return bundle;
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = SdkTestSupport.initialisedActivity();
        server = SdkTestSupport.server();
        openid = "qq-" + System.nanoTime();
        Bundle login = new Bundle();
        login.putString("uname", "player");
        login.putString("pwd", "pw");
        // Logs in directly against the server, and the `klsso` from the reply is what the dialogs
        // send.
        klsso = new JSONObject(BeldelinUtil.openUrl(BeldelinConf.getConf().apiUrl().text("?act=user.login"), "POST", login, ""))
                .getJSONObject("data").getString("klsso");
    }

    private static TextView find(View view, String prefix) {
        // Matches on a prefix rather than the whole text, searching depth first from the given
        // view.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }

    private static TextView find(Dialog dialog, String prefix) {
        return find(dialog.getWindow().getDecorView(), prefix);
    }

    /** Opens the pay dialog and waits until it shows the balance. */
    private QqPayDialog open(int price, String balance) throws InterruptedException {
        QqPayDialog dialog = new QqPayDialog(activity, "gem", price, klsso, this);
        dialog.show();
        // Waits for the balance text, such as "10.0 元", which appears once the balance request has
        // come back.
        SdkTestSupport.waitFor(() -> find(dialog, balance + " 元") != null);
        return dialog;
    }

    private static PayRet payRet(int ret, int payState, int flag) {
        PayRet payRet = new PayRet();
        payRet.ret = ret;
        payRet.payState = payState;
        payRet.flag = flag;
        return payRet;
    }

    @Test
    public void loginDialogOffersQqAndWeChatCutFromItsImage() {
        List<String> clicked = new ArrayList<String>();
        YsdkLoginDialog dialog = new YsdkLoginDialog(activity, v -> clicked.add("qq"), v -> clicked.add("wechat"),
                (code, msg, user) -> result.set(code + " " + msg));
        dialog.show();
        List<Bitmap> icons = new ArrayList<Bitmap>();
        for (String text : new String[]{"用QQ登录", "用微信登录"}) {
            // The text sits inside the button, and the button's first child holds its icon.
            ViewGroup button = (ViewGroup) find(dialog, text).getParent();
            icons.add(((BitmapDrawable) ((ImageView) button.getChildAt(0)).getDrawable()).getBitmap());
            button.performClick();
        }
        assertEquals(List.of("qq", "wechat"), clicked);
        assertEquals(56, icons.get(1).getWidth());
        // The two icons are different bitmaps, and the WeChat one is 56 pixels wide.
        assertFalse(icons.get(0).sameAs(icons.get(1)));
        // Pressing back reports a -1 result and closes the dialog.
        dialog.onBackPressed();
        assertEquals("-1 登录取消", result.get());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aMissingNameOrAPriceUnderOneIsRefused() {
        // One dialog has a null name and the other a price of 0. Both report a -1 result when
        // shown.
        for (QqPayDialog dialog : List.of(new QqPayDialog(activity, null, 600, klsso, this), new QqPayDialog(activity, "gem", 0, klsso, this))) {
            result.set(null);
            dialog.show();
            // Runs the callback that `show` posted before `result` is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertEquals("-1 参数错误", result.get());
        }
    }

    @Test
    public void buysWithTheBalanceOrRechargesTheShortfallFirst() throws Exception {
        // A recharge of 100 shows as a balance of 10.0. A 600 buy, shown as 6.0, then leaves 4.0.
        server.recharge(openid, 100);
        QqPayDialog dialog = open(600, "10.0");
        find(dialog, "确认购买").performClick();
        SdkTestSupport.waitFor(() -> "0 购买成功".equals(result.get()));
        assertFalse(dialog.isShowing());

        result.set(null);
        dialog = open(600, "4.0");
        // The cashier credits whatever amount is asked for, but answers success only for "20",
        // which is the 2.0 shortfall. Any other amount gets a null answer.
        YSDKApi.setCashier((zoneId, saveValue) -> {
            server.recharge(openid, Integer.parseInt(saveValue));
            return saveValue.equals("20") ? payRet(0, 0, 0) : null;
        });
        find(dialog, "支付 2.0 元购买").performClick();
        SdkTestSupport.waitFor(() -> "0 购买成功".equals(result.get()));
        // After the second buy the balance shows 0.0, and the dialog is dismissed unused.
        dialog = open(600, "0.0");
        dialog.dismiss();
    }

    @Test
    public void aFailedOrCancelledRechargeShowsItsTextAndBackCancels() throws Exception {
        QqPayDialog dialog = open(600, "0.0");
        // A null answer and payState 1 show one message, while payState 2 and a nonzero `ret` show
        // another. None of them closes the dialog or reports a result.
        PayRet[] answers = {null, payRet(0, 1, 0), payRet(0, 2, 0), payRet(1, 0, 4002)};
        String[] texts = {"取消支付", "取消支付", "支付失败", "支付失败"};
        for (int i = 0; i < answers.length; i++) {
            PayRet answer = answers[i];
            YSDKApi.setCashier((zoneId, saveValue) -> answer);
            find(dialog, "支付 6.0 元购买").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(texts[i], ShadowToast.getTextOfLatestToast());
        }
        assertNull(result.get());
        dialog.onBackPressed();
        // Only pressing back ends the dialog, and it reports code 2.
        assertEquals("2 取消购买", result.get());
    }

    @Test
    public void anExpiredLoginTellsTheLogoutListener() throws Exception {
        AtomicReference<Object> logout = new AtomicReference<Object>();
        BeldelinProxy.getInstance().setLogoutListener(reason -> logout.set(reason));
        server.recharge(openid, 100);
        QqPayDialog dialog = open(600, "10.0");
        // Swapping in a `klsso` the server does not accept makes the purchase report code 2. The
        // logout listener receives the same message.
        dialog.klsso = "expired";
        find(dialog, "确认购买").performClick();
        SdkTestSupport.waitFor(() -> result.get() != null);
        assertEquals("2 登录信息失效", result.get());
        assertEquals("登录信息失效", logout.get());
    }
}
