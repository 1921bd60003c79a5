/*
 * Builds a full-screen, translucent login dialog entirely in code, offering a QQ button and a
 * WeChat button. onCreate sets up a dimmed root view and a rounded panel, then addLoginButtons
 * fills the panel with the two buttons, whose icons are cut from one embedded image. Button clicks
 * go straight to the two listeners the caller supplies, so the dialog does not log in or close on
 * a click. Only the back key is handled here: it reports a cancel through the login listener and
 * then closes the dialog. The constructor's context is used by every view and by the dp-to-pixel
 * conversion.
 */
package com.beldelin.platform.android.gamecenter.qq;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinUtil;

public class YsdkLoginDialog extends Dialog {
    private String logTag = "YsdkLoginDialog";
    private Context context;
    /**
     * Stays null until onCreate builds it, and addLoginButtons depends on that.
     */
    private LinearLayout loginPanel;
    private View.OnClickListener qqClickListener;
    private View.OnClickListener wechatClickListener;
    /**
     * Only onBackPressed calls it, to report a cancel.
     */
    Beldelin.LoginListener loginListener;
    // One image holding both icons side by side: QQ at x=0, WeChat at x=56, each 56x56
    private String qqLogoImgBase64 = "iVBORw0KGgoAAAANSUhEUgAAAHAAAAA4CAMAAAASNYx4AAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA2RpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMC1jMDYwIDYxLjEzNDc3NywgMjAxMC8wMi8xMi0xNzozMjowMCAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDowMEFBRTJENUVDMDBFODExQTg0MkExNzJBRUFCNEUxMSIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDo1RTlDMDdERTAwRUUxMUU4QUNGNjk3QTEwQTZBRjg1MyIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDo1RTlDMDdERDAwRUUxMUU4QUNGNjk3QTEwQTZBRjg1MyIgeG1wOkNyZWF0b3JUb29sPSJBZG9iZSBQaG90b3Nob3AgQ1M1IFdpbmRvd3MiPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDowMkFBRTJENUVDMDBFODExQTg0MkExNzJBRUFCNEUxMSIgc3RSZWY6ZG9jdW1lbnRJRD0ieG1wLmRpZDowMEFBRTJENUVDMDBFODExQTg0MkExNzJBRUFCNEUxMSIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/PsLiaDMAAAAGUExURf///////1V89WwAAAACdFJOU/8A5bcwSgAAATVJREFUeNrM2MsWgyAMBNDJ//90F+05gvLITEIsO1vwAoImwJ4FTbHsgiV3gMSGSyex93JFOLxUER4vU3SCOAJCB/1V4fOWt+Eqh0G2utOb3YLuYRAUehgClS66QbDepI9uD7Q3FAMgoIgpYN+8vcoE+z9WVyqIvwEfU7p8EOoKgLNUgsuNT/d2W3fS8Bg4a3sEXMV+UFcA+HKB/MRIIAQQIRA/UHn2sgi25S6WqQaHb7j23Qp5Qznii9H3KgCad4S3dzsODTGvWLVo1aJVi2bV5KtDfAds9rgvEHB31EbL1OjIwz0z34r9/dmESg4xuIRYA53HFPsPsJ57CVl4NMdnxFjkzYtdXAqkilYOzk+LKJA9ceuDjQLwhm9AS/WurGI25ZYOrlPuwW/p56XrMCnrgPYjwADY2woeDVHOCgAAAABJRU5ErkJggg==";

    public YsdkLoginDialog(Context context, View.OnClickListener qqClickListener, View.OnClickListener wechatClickListener, Beldelin.LoginListener iLoginListener) {
        // The translucent, title-less, full-screen theme lets the dimmed root view from onCreate
        // cover the whole screen over the activity behind it.
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.context = context;
        this.qqClickListener = qqClickListener;
        this.wechatClickListener = wechatClickListener;
        this.loginListener = iLoginListener;
    }

    /**
     * Scales by screen density and adds 0.5 before the int cast, so non-negative results round to
     * the nearest pixel. At density 1.5, 3 dp gives 4.5 + 0.5 = 5 px; at density 2.0 it gives 6.5,
     * which the cast cuts to 6.
     */
    private int dpToPx(int dp){
        return (int) ((dp * this.context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Both sizes are in pixels, so callers pass dpToPx values. A radius or stroke width of zero or
     * less leaves square corners or no border, while the fill color is always applied. The buttons
     * pass stroke 0, so their strokeColor is ignored.
     */
    private GradientDrawable createRoundedBackground(int rounded, int stroked, int strokeColor, int bgColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(bgColor);
        if (rounded > 0) {
            gradientDrawable.setCornerRadius(rounded);
        }
        if (stroked > 0) {
            gradientDrawable.setStroke(stroked, strokeColor);
        }
        return gradientDrawable;
    }

    /**
     * Builds one row: a 56x46 dp icon, a thin divider and white label text on a rounded colored
     * background. The caller passes in the layout params so each button can have its own margins,
     * and the caller also attaches the click listener.
     */
    private LinearLayout createLoginButton(LinearLayout.LayoutParams l, String bgColor, Bitmap bitmap, String text) {
        LinearLayout llmenu = new LinearLayout(this.context);
        llmenu.setGravity(Gravity.CENTER_VERTICAL);
        llmenu.setLayoutParams(l);
        llmenu.setOrientation(LinearLayout.HORIZONTAL);
        // bgColor must be a color string that Color.parseColor accepts, or it throws
        // IllegalArgumentException.
        llmenu.setBackgroundDrawable(createRoundedBackground(dpToPx(3), 0, 0, Color.parseColor(bgColor)));
        llmenu.setPadding(dpToPx(1), 0, dpToPx(1), 0);
        ImageView img = new ImageView(this.context);
        img.setLayoutParams(new ViewGroup.LayoutParams(dpToPx(56), dpToPx(46)));
        img.setImageBitmap(bitmap);
        img.setPadding(dpToPx(0), dpToPx(8), dpToPx(0), dpToPx(8));
        llmenu.addView(img);
        View view = new View(this.context);
        // This is a 1 dp vertical divider that stretches to the button's full height.
        view.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(1), LinearLayout.LayoutParams.MATCH_PARENT));
        // The color is #AARRGGBB: black at low alpha, so the divider is a faint shade over the
        // button color.
        view.setBackgroundColor(Color.parseColor("#15000000"));
        llmenu.addView(view);
        TextView vtitle = new TextView(this.context);
        vtitle.setGravity(Gravity.LEFT);
        vtitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        vtitle.setText(text);
        vtitle.setTextColor(Color.WHITE);
        // The size is given in pixels computed from dp, so it follows screen density but not the
        // user's font-scale setting.
        vtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) dpToPx(24));
        vtitle.setPadding(dpToPx(15), 0, dpToPx(2), 0);
        llmenu.addView(vtitle);
        return llmenu;
    }

    /**
     * Adds the QQ button and then the WeChat button, in that order; loginPanel must already exist.
     * Clearing the panel first means a second call replaces the buttons instead of stacking four.
     */
    private void addLoginButtons() {
        this.loginPanel.removeAllViews();

        // Both icons are cropped from this one decoded bitmap in its own pixel coordinates, not
        // dp. Bitmap.createBitmap throws IllegalArgumentException if the decoded image is smaller
        // than 112x56.
        Bitmap bitmap = BeldelinUtil.Str2Img(qqLogoImgBase64);
        LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(56));
        // The QQ button gets a 15 dp top margin; the WeChat button gets 20 dp above it and 15 dp
        // below, on top of the panel's own padding.
        l1.setMargins(dpToPx(0), dpToPx(15), dpToPx(0), dpToPx(0));
        // The label reads "Log in with QQ"; the crop takes the image's left 56 pixels.
        LinearLayout qqLoginButton = createLoginButton(l1, "#00BFFF", Bitmap.createBitmap(bitmap, 0, 0, 56, 56, null, false),"用QQ登录");
        qqLoginButton.setOnClickListener(this.qqClickListener);
        this.loginPanel.addView(qqLoginButton);

        LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(56));
        l2.setMargins(dpToPx(0), dpToPx(20), dpToPx(0), dpToPx(15));
        // The label reads "Log in with WeChat"; the crop starts at x=56.
        LinearLayout wechatLoginButton = createLoginButton(l2, "#9ACD32", Bitmap.createBitmap(bitmap, 56, 0, 56, 56, null, false), "用微信登录");
        wechatLoginButton.setOnClickListener(this.wechatClickListener);
        this.loginPanel.addView(wechatLoginButton);

        BeldelinUtil.logd(this.logTag, "show beldelin ysdk login dialog already.");
    }

    @Override
    public void onBackPressed() {
        BeldelinUtil.logd(this.logTag, "login cancel");
        this.loginListener.onComplete(-1, "登录取消", null);
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout contentView = new RelativeLayout(this.context);
        // Center gravity on the root keeps the panel in the middle of the screen.
        contentView.setGravity(Gravity.CENTER);
        contentView.setBackgroundColor(Color.BLACK);
        // An alpha of 50 out of 255 makes the black about 20 percent opaque, a light dim over the
        // screen behind.
        contentView.getBackground().setAlpha(50);
        setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.loginPanel = new LinearLayout(this.context);
        this.loginPanel.setOrientation(LinearLayout.VERTICAL);
        this.loginPanel.setGravity(Gravity.CENTER);
        // 270 dp wide; the height wraps the two buttons.
        this.loginPanel.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(270), LinearLayout.LayoutParams.WRAP_CONTENT));
        this.loginPanel.setPadding(dpToPx(15), dpToPx(10), dpToPx(15), dpToPx(10));
        // The colors are #AARRGGBB: a 2 dp cyan border at alpha 0x50 around a white fill at alpha
        // 0x75, so the panel background is semi-transparent.
        this.loginPanel.setBackgroundDrawable(createRoundedBackground(dpToPx(3), dpToPx(2), Color.parseColor("#5000FFFF"), Color.parseColor("#75FFFFFF")));
        // Parses to 1.0, full view opacity, so any translucency comes only from the background
        // colors.
        this.loginPanel.setAlpha(Float.parseFloat("1"));
        contentView.addView(this.loginPanel);
        // Must run after loginPanel is created above, because addLoginButtons dereferences it.
        addLoginButtons();
    }

}
