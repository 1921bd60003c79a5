package com.beldelin.platform.android;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldelin.platform.android.common.CompatUtil;

/**
 * A full-screen web page of the SDK (login, user center, pay). The page ends by loading
 * beldelin://login?type=T&amp;klsso=K (a login) or beldelin://close?retcode=N&amp;retmsg=M.
 */
public class BeldeLinLoginDialog extends Dialog {
    private final String url;
    private Beldelin.LoginListener loginListener;
    private Beldelin.DialogListener dialogListener;

    public BeldeLinLoginDialog(Context context, String url) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.url = url;
    }

    /** The login page: a login logs in its klsso, then the listener gets 0 and the user. */
    public void showLogin(Beldelin.LoginListener listener) {
        loginListener = listener;
        show();
    }

    public void showWeb(Beldelin.DialogListener listener) {
        dialogListener = listener;
        show();
    }

    private void finish(int retcode, String retmsg) {
        dismiss();
        // If both listeners were set, the login listener wins; with neither set, the dialog just
        // closes.
        if (loginListener != null) {
            // No user is passed here; a login listener receives a user only through loginBySso.
            loginListener.onComplete(retcode, retmsg, null);
        } else if (dialogListener != null) {
            dialogListener.onComplete(retcode, retmsg);
        }
    }

    /** Handles the page's ending; other urls load in the page. */
    boolean onPageUrl(String pageUrl) {
        Uri uri = Uri.parse(pageUrl);
        // Returning false lets http and other schemes load in the WebView as usual.
        if (!"beldelin".equals(uri.getScheme())) {
            return false;
        }
        // A login URL reaching a dialog opened with showWeb falls to the else branch and ends with
        // its retcode, which is absent and so becomes -1.
        if ("login".equals(uri.getHost()) && loginListener != null) {
            dismiss();
            Beldelin.loginBySso(getContext(), uri.getQueryParameter("type"), uri.getQueryParameter("klsso"), loginListener);
        } else {
            String retcode = uri.getQueryParameter("retcode");
            finish(retcode == null ? -1 : Integer.parseInt(retcode), uri.getQueryParameter("retmsg"));
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        finish(-1, "cancel");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(getContext());
        // JavaScript and cookies, third-party ones included through CompatUtil, are turned on
        // before the page loads.
        webView.getSettings().setJavaScriptEnabled(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CompatUtil.setAcceptThirdPartyCookies(cookieManager, webView, true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String pageUrl) {
                return onPageUrl(pageUrl);
            }
        });
        setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The url is loaded last, after the client is attached, so even the first redirect goes
        // through onPageUrl.
        webView.loadUrl(url);
    }
}
