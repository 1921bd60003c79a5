/*
 * Shows a purchase dialog for one product and settles it against an account balance held on a
 * payment server, topping it up through the YSDK recharge call when the balance is too low. A
 * subclass supplies getParam, which builds the request bundle for every server call and for the
 * recharge. Control runs through a main-looper handler keyed by message codes: 0 queries the
 * balance, 2 shows it, 1 acts on the buy button, 3 closes after a successful order, and 4 to 7
 * poll the balance after a recharge. Network calls run on ThreadPool workers, which write balance
 * and balanceToken and then post back to the handler.
 */
package com.beldelin.platform.android.gamecenter.qq;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;
import com.beldelin.platform.android.common.ThreadPool;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;

import org.json.JSONObject;

public abstract class YsdkPayDialog extends Dialog {
    private Context context;

    private TextView buyButton;
    private TextView balanceView;
    private TextView titleView;
    private Beldelin.PurchaseDialogListener listener;
    private String productName;
    /**
     * Price in hundredths of a yuan, shown as price / 100; onCreate rejects values below 1.
     */
    private int price;
    /**
     * Token from the last successful balance query, sent with finishOrder; message 0 empties it,
     * so buying waits until a new query returns one.
     */
    private String balanceToken;
    /**
     * Balance in the same units as price, converted as server balance * 100 / exchangeRate, e.g.
     * server balance 60 at rate 10 gives 600, shown as 6.0 元.
     */
    private int balance;
    /**
     * Server units per yuan, applied as amount * exchangeRate / 100 with integer division, so
     * fractions are dropped (price 605 at rate 10 sends 60).
     */
    private int exchangeRate;

    public YsdkPayDialog(Context context, String productName, int price, int exchangeRate, Beldelin.PurchaseDialogListener listener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.context = context;
        this.productName = productName;
        this.price = price;
        this.exchangeRate = exchangeRate;
        this.listener = listener;
        balance = 0;
    }

    /**
     * Bound to the main looper so results from pool threads land on the UI thread, where the views
     * may be touched.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            BeldelinUtil.logd("beldelin.QQPayDialog", "msg.what:" + msg.what);
            switch (msg.what) {
                case 0: // 获取余额
                    // Emptied before the query, so a buy tap made during the query is refused
                    // until a new token arrives.
                    balanceToken = "";
                    BeldelinToastUtil.showProgressDialog(context, "", "正在查询余额，请稍后...");
                    // Queries with the full price in server units, e.g. price 600 at rate 10 sends
                    // 60; waiting 0 marks a manual query whose failure is always reported.
                    queryBalance(price * exchangeRate / 100, 0);
                    break;
                case 1: // 确认消费
                    // An empty token means no query has succeeded since the last message 0.
                    if (TextUtils.isEmpty(balanceToken)) {
                        BeldelinToastUtil.showMessage(context, "获取余额失败，请刷新余额");
                        break;
                    }
                    if (balance < price) { // 余额不足
                        // Recharges only the shortfall, e.g. price 600, balance 250, rate 10 gives
                        // (350 * 10) / 100 = 35.
                        pay((price - balance) * exchangeRate / 100);
                    } else {
                        finishOrder(price * exchangeRate / 100);
                    }
                    break;
                case 2:// 到账
                    // A fresh balance ends any polling still queued from a recharge.
                    for (int i = 4; i < 8; i++) {
                        removeMessages(i);
                    }
                    // Queues another balance query after 30 * 10000 = 300000 ms, five minutes, for
                    // as long as the dialog stays open.
                    sendEmptyMessageDelayed(0, 30 * 10000);
                    balanceView.setText(((float) balance / (float) 100) + " 元");
                    // The button label shows what tapping it will do: recharge the gap or spend
                    // the balance.
                    if (balance < price) {
                        buyButton.setText("支付 " + ((float) (price - balance) / 100) + " 元购买");
                    } else {
                        buyButton.setText("确认购买");
                    }
                    BeldelinToastUtil.hideProgressDialog();
                    break;
                case 3: // 发货成功
                    dismiss();
                    listener.onComplete(0, "购买成功");
                    break;
                default: // 不停的查询余额
                    // Codes 4 to 7 each run one query with waiting set to the code, and codes 4 to
                    // 6 queue the next one 5000 ms later, so at most four queries run over about
                    // 15 seconds.
                    if (msg.what > 3) {
                        if (msg.what == 4) {
                            BeldelinToastUtil.showProgressDialog(context, "", "正在查询充值结果，请稍后...");
                        }
                        queryBalance(price * exchangeRate / 100, msg.what);
                        if (msg.what < 7) {
                            sendEmptyMessageDelayed(msg.what + 1, 5000);
                        }
                    }
            }
        }
    };

    /**
     * Adds 0.5 before truncating to round to the nearest pixel, e.g. 15 dp at density 1.5 gives
     * 22.5 + 0.5, which is 23.
     */
    private int dpToPx(int dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }


    /**
     * A radius or stroke width of 0 leaves that property unset, giving square corners or no
     * border.
     */
    private GradientDrawable createRoundedBackground(int radiusPx, int strokeWidthPx, int strokeColor, int backgroundColor) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(backgroundColor);
        if (radiusPx > 0) {
            gd.setCornerRadius(radiusPx);
        }
        if (strokeWidthPx > 0) {
            gd.setStroke(strokeWidthPx, strokeColor);
        }
        return gd;
    }

    /**
     * serverAmount is the server amount passed to getParam; waiting is 0 for a manual query or the
     * polling message code 4 to 7.
     */
    private void queryBalance(final int serverAmount, final int waiting) {
        // The request runs off the main thread; results reach the UI only through handler messages
        // or the toast helper.
        ThreadPool.INSTANCE.addTask(new Runnable() {
            public void run() {
                Bundle bundle = getParam(serverAmount);
                BeldelinUtil.logd("beldelin.QQPayDialog", ":qqGetBalance:" + bundle);
                try {
                    JSONObject json = BeldelinUtil.parseJson(BeldelinUtil.openUrl(Beldelin.getPayInterfaceUrl("myapp/getbalance.php"), "POST", bundle, ""));
                    int retcode = json.getInt("retcode");
                    JSONObject data = json.getJSONObject("data");
                    if (retcode == 0) {
                        // Balance and token are written here on the pool thread and read later by
                        // the handler on the main thread.
                        balance = data.getInt("balance") * 100 / exchangeRate;
                        balanceToken = data.getString("token");
                        handler.sendEmptyMessage(2);
                    } else if (retcode == 10 && waiting > 0) {
                        balance = data.getInt("balance") * 100 / exchangeRate;
                        balanceToken = data.getString("token");
                        finishOrder(price * exchangeRate / 100);
                    } else {
                        // Polls 4 to 6 fail silently so the remaining polls can still succeed;
                        // only a manual query or the last poll hides the progress dialog and
                        // reports the error.
                        if (waiting == 0 || waiting == 7) {
                            BeldelinToastUtil.hideProgressDialog();
                            BeldelinToastUtil.showMessage(context, "查询失败，" + json.get("msg"));
                        }
                    }

                } catch (Exception e) {
                    // Parse errors, missing keys and network failures follow the same rule as a
                    // nonzero retcode.
                    if (waiting == 0 || waiting == 7) {
                        BeldelinToastUtil.hideProgressDialog();
                        BeldelinToastUtil.showMessage(context, "查询失败，请稍后再试");
                    }
                }
            }
        });

    }

    /**
     * Builds the whole card in code; views are cleared first, so a second call replaces the
     * content rather than adding to it.
     */
    private void buildContent(RelativeLayout parent) {
        parent.removeAllViews();

        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(290),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        container.setPadding(dpToPx(15), 0, dpToPx(15), 0);
        // 圆角背景色
        container.setBackgroundDrawable(createRoundedBackground(dpToPx(3),
                0, 0, 0xffffffff));
        parent.addView(container);

        RelativeLayout titleBar = new RelativeLayout(this.context);
        titleBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        container.addView(titleBar);

        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        final TextView closeButton = new TextView(this.context);
        closeButton.setText("×");
        closeButton.setTextColor(0xffcccccc);
        closeButton.setTypeface(Typeface.DEFAULT_BOLD);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(30));
        closeButton.setIncludeFontPadding(false);
        closeButton.setLayoutParams(btnParams);
        // This top padding is 5 raw pixels, not dp, unlike the other sizes.
        closeButton.setPadding(0, 5, 0, 0);
        titleBar.addView(closeButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing goes through onBackPressed, so the close button and the back key both
                // report code 2 to the listener.
                onBackPressed();
            }
        });

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleParams.setMargins(0, dpToPx(12), 0, dpToPx(12));
        titleView = new TextView(getContext());
        titleView.setText("购买商品");
        titleView.setTextColor(Color.parseColor("#567ea8"));
        titleView.setTextSize(24);
        titleView.setLayoutParams(titleParams);
        titleBar.addView(titleView);

        // One LayoutParams object is shared by the three rows and the buy button, so changing it
        // changes all four.
        LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textLayout.bottomMargin = dpToPx(12);

        LinearLayout productNameLayout = new LinearLayout(getContext());
        container.addView(productNameLayout);
        productNameLayout.setLayoutParams(textLayout);
        productNameLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView productNameLabel = new TextView(getContext());
        productNameLabel.setTextSize(18);
        productNameLabel.setTextColor(Color.parseColor("#b8b8b8"));
        productNameLabel.setText("商品名称：");
        productNameLayout.addView(productNameLabel);

        TextView productNameTextView = new TextView(getContext());
        productNameTextView.setTextSize(18);
        productNameTextView.setTextColor(Color.parseColor("#313131"));
        productNameTextView.setText(productName);
        productNameLayout.addView(productNameTextView);

        LinearLayout productPriceLayout = new LinearLayout(getContext());
        container.addView(productPriceLayout);
        productPriceLayout.setLayoutParams(textLayout);
        productPriceLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView productPriceLabel = new TextView(getContext());
        productPriceLabel.setTextSize(18);
        productPriceLabel.setTextColor(Color.parseColor("#b8b8b8"));
        productPriceLabel.setText("商品价格：");
        productPriceLayout.addView(productPriceLabel);

        TextView productPriceTextView = new TextView(getContext());
        productPriceTextView.setTextSize(18);
        productPriceTextView.setTextColor(Color.parseColor("#313131"));
        productPriceTextView.setText((float) price / 100 + " 元");
        productPriceLayout.addView(productPriceTextView);

        LinearLayout accountBalanceLayout = new LinearLayout(getContext());
        container.addView(accountBalanceLayout);
        accountBalanceLayout.setLayoutParams(textLayout);
        accountBalanceLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView accountBalanceLabel = new TextView(getContext());
        accountBalanceLabel.setTextSize(18);
        accountBalanceLabel.setTextColor(Color.parseColor("#b8b8b8"));
        accountBalanceLabel.setText("账号余额：");
        accountBalanceLayout.addView(accountBalanceLabel);

        balanceView = new TextView(getContext());
        balanceView.setTextSize(18);
        balanceView.setTextColor(Color.parseColor("#313131"));
        balanceView.setWidth(dpToPx(80));
        balanceView.setText("0 元");
        accountBalanceLayout.addView(balanceView);

        TextView accountBalanceRefresh = new TextView(getContext());
        accountBalanceRefresh.setTextSize(18);
        accountBalanceRefresh.setTextColor(Color.parseColor("#0000FF"));
        accountBalanceRefresh.setText("刷新余额");
        accountBalanceRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TextView refreshView = (TextView) view;
                //禁用刷新显示效果
                refreshView.setClickable(false);
                refreshView.setTextColor(Color.GRAY);
                //添加三秒点击限制冷却时间
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //重新开放刷新余额的使用
                        refreshView.setClickable(true);
                        refreshView.setTextColor(Color.parseColor("#0000FF"));
                    }
                }, 3000);
                // Message 0 clears the token and starts a manual query with waiting 0.
                handler.sendEmptyMessage(0);
            }
        });
        accountBalanceLayout.addView(accountBalanceRefresh);

        buyButton = new TextView(getContext());

        buyButton.setLayoutParams(textLayout);
        buyButton.setGravity(Gravity.CENTER);

        buyButton.setHeight(dpToPx(42));
        buyButton.setTextColor(Color.WHITE);
        buyButton.setTextSize(22);
        buyButton.setBackgroundDrawable(createRoundedBackground(
                dpToPx(2), 0, 0, Color.parseColor("#5d86b1")));
        buyButton.setText("购买道具");
        buyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                //禁用确认支付显示效果
                buyButton.setClickable(false);
                buyButton.setTextColor(Color.parseColor("#D9D9D9"));
                //添加三秒点击限制冷却时间
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //重新开放确认支付的使用
                        buyButton.setClickable(true);
                        buyButton.setTextColor(Color.WHITE);
                    }
                }, 3000);
                handler.sendEmptyMessage(1);
            }
        });
        container.addView(buyButton);
    }

    /**
     * Starts a YSDK recharge for serverAmount; the dialog learns of the new balance only through
     * the polling that success triggers.
     */
    private void pay(int serverAmount) {
        // Without a context no toasts or dialogs can be shown, so the purchase ends at once with
        // code 1.
        if (this.context == null) {
            dismiss();
            listener.onComplete(1, "系统错误");
            return;
        }
        Bundle bundle = getParam(serverAmount);
        BeldelinUtil.logd("beldelin.QQPayDialog", "doPay param:" + bundle);
        // These keys must be filled in by the subclass's getParam; the bundle is passed to YSDK
        // field by field.
        String zoneId = bundle.getString("zoneId");
        String saveValue = bundle.getString("saveValue");
        byte[] resData = bundle.getByteArray("resData");
        boolean isCanChange = bundle.getBoolean("isCanChange");
        String ysdkExt = bundle.getString("ext");
        YSDKApi.recharge(zoneId, saveValue, isCanChange, resData, ysdkExt, new PayListener() {
            @Override
            public void OnPayNotify(PayRet ret) {
                if (ret.ret == 0) {
                    switch (ret.payState) {
                        // 支付失败
                        case 2: {
                            BeldelinToastUtil.showMessage(context, "支付失败");
                        }
                        break;
                        // 支付取消
                        case 1: {
                            BeldelinToastUtil.showMessage(context, "取消支付");
                        }
                        break;
                        // 支付成功
                        case 0: {
                            // A successful recharge does not finish the order here: polling
                            // starts, and a poll returning retcode 10 finishes it, while retcode 0
                            // only shows the new balance for the user to confirm.
                            handler.sendEmptyMessage(4);
                            break;
                        }
                    }
                } else {
                    switch (ret.flag) {
                        // 用户取消
                        case 4001: {
                            BeldelinToastUtil.showMessage(context, "取消支付");
                        }
                        break;
                        case 4002: {
                            BeldelinToastUtil.showMessage(context, "支付失败");
                        }
                        break;
                        // 登录态失效，需重新登录
                        case 3100: {
                            BeldelinUtil.logd("beldelin.QQPayDialog", "UnipayPlugAPI UnipayNeedLogin");
                            BeldelinToastUtil.hideProgressDialog();
                            BeldelinToastUtil.showMessage(context, "登录态失效，请重新登录");
                            // Logs out of YSDK and tells the platform's logout listener, if one is
                            // set; the dialog stays open.
                            YSDKApi.logout();

                            if (BeldelinProxy.getInstance().logoutListener != null) {
                                BeldelinProxy.getInstance().logoutListener.onLogout("登录态失效，请重新登录");
                            }
                            break;
                        }
                        default: {
                            BeldelinToastUtil.showMessage(context, "支付失败");
                        }
                    }
                }

            }
        });
    }

    /**
     * Sends the order with the stored token to the server; serverAmount is the full price in
     * server units, as the balance is expected to cover it.
     */
    private void finishOrder(final int serverAmount) {
        BeldelinToastUtil.showProgressDialog(context, "", "请稍后...");
        ThreadPool.INSTANCE.addTask(new Runnable() {
            public void run() {
                Bundle bundle = getParam(serverAmount);
                // The token proves which balance query this order relies on; it is the only key
                // added beyond getParam.
                bundle.putString("token", balanceToken);
                BeldelinUtil.logd("beldelin.QQPayDialog", ":finishOrder:" + bundle);
                try {
                    JSONObject json = BeldelinUtil.parseJson(BeldelinUtil.openUrl(Beldelin.getPayInterfaceUrl("myapp/payinterface.php"), "POST", bundle, ""));
                    int retcode = json.getInt("retcode");
                    if (retcode == 0) {
                        BeldelinToastUtil.showMessage(context, "购买成功");
                        handler.sendEmptyMessage(3);
                    } else if (retcode == 4) {
                        BeldelinToastUtil.showMessage(context, "登录信息失效，请重新登录");
                        if (BeldelinProxy.getInstance().logoutListener != null) {
                            BeldelinProxy.getInstance().logoutListener.onLogout("登录信息失效");
                        }
                        dismiss();
                        listener.onComplete(2, "登录信息失效");
                    } else {
                        BeldelinToastUtil.showMessage(context, "购买失败，请稍后再试[" + json.get("retmsg") + "]");
                    }
                } catch (Exception e) {
                    BeldelinUtil.logd("beldelin.QQPayDialog", ":finishOrder error:" + e.getMessage());
                    BeldelinToastUtil.showMessage(context, "购买失败，请稍后再试");
                }
                // Runs after every outcome, including exceptions, so the progress dialog shown
                // above is always hidden.
                BeldelinToastUtil.hideProgressDialog();
            }
        });
    }

    @Override
    public void dismiss() {
        // Removing codes 0 to 7 stops polling and the five-minute refresh after closing; the
        // cooldown runnables queued with postDelayed are not removed by this.
        for (int i = 0; i < 8; i++)
            handler.removeMessages(i);
        super.dismiss();
    }

    /**
     * Called with an amount in server units, from both the main thread and pool threads; the
     * bundle must carry the keys that pay reads.
     */
    protected abstract Bundle getParam(int price);

    @Override
    public void onBackPressed() {
        // The base class closes the dialog first; the listener then gets code 2, as it does for an
        // expired login.
        super.onBackPressed();
        BeldelinToastUtil.showMessage(getContext(), "取消购买");
        listener.onComplete(2, "取消购买");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An empty name or a price below one hundredth of a yuan cannot be sold.
        boolean invalid = TextUtils.isEmpty(productName) || price < 1;
        if (invalid) {
            // Returns before any content is set, and reports the error 50 ms later from the main
            // looper, after onCreate has finished.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    BeldelinToastUtil.showMessage(getContext(), "参数错误");
                    listener.onComplete(-1, "参数错误");
                    dismiss();
                }
            }, 50);
            return;
        }
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        relativeLayout.setGravity(Gravity.CENTER);
        relativeLayout.setBackgroundColor(Color.BLACK);
        // An alpha of 50 out of 255 dims the screen behind the card.
        relativeLayout.getBackground().setAlpha(50);
        // The dimmed backdrop fills the screen.
        setContentView(relativeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        buildContent(relativeLayout);
        // Starts the first balance query as soon as the views exist.
        handler.sendEmptyMessage(0);
    }
}
