/*
 * A titleless dialog over the game that, on the notice page, shows the logged-in user's notice
 * text and an OK button. onCreate builds an empty white vertical layout, and showLoginNotice fills
 * it. So showLoginNotice must run after the dialog is created, with setShowPage(PAGE_NOTICE)
 * called and isShowNotice set. The OK button closes the dialog and hands the user to the listener
 * as a successful login.
 */
package com.beldelin.platform.android;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The SDK's login pages shown over the game. This version has the notice page (12): the logged-in
 * user's notice and one button that completes the login.
 */
public class BeldelinLoginAppDialog extends Dialog {
    public static final int PAGE_NOTICE = 12;

    private final Beldelin.LoginListener listener;
    private int showPage;
    public boolean isShowNotice = false;
    private LinearLayout content;

    public BeldelinLoginAppDialog(Activity activity, Beldelin.LoginListener listener) {
        super(activity);
        // requestWindowFeature must come before content is set, so it is done in the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.listener = listener;
    }

    public void setShowPage(int page) {
        showPage = page;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 16 dp converted to pixels for the current density; e.g. at density 2.0 the padding is 32
        // px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getContext().getResources().getDisplayMetrics());
        content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        content.setBackgroundColor(Color.WHITE);
        setContentView(content);
    }

    /** Shows the logged-in user's notice; its button hands the login to the listener. */
    public void showLoginNotice() {
        // If either condition is unmet, nothing is shown and the listener is not called.
        if (showPage != PAGE_NOTICE || !isShowNotice) {
            return;
        }
        // The user is read once, when the page is built; the button later reports that same user,
        // which is null if no one was logged in.
        final BeldelinEntity user = Beldelin.getUser();
        // Clears earlier views, so a second call does not stack another notice and button.
        content.removeAllViews();
        TextView notice = new TextView(getContext());
        notice.setText(user == null ? "" : user.getNotice());
        notice.setTextColor(Color.BLACK);
        notice.setGravity(Gravity.CENTER);
        content.addView(notice);
        Button ok = new Button(getContext());
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onComplete(0, "login success", user);
            }
        });
        content.addView(ok);
    }
}
