// Stand-in for Tencent YSDK's com.tencent.ysdk.api.YSDKApi: recharge and logout, as YsdkPayDialog
// calls them. No pay page exists here: a recharge answers unpaid (the user left the pay page)
// unless a test's own call has set a Cashier for it.
package com.tencent.ysdk.api;

import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;

/** Recharges through the Cashier a caller set, once; without one the user cancels. */
public class YSDKApi {
    /** Plays the user and Tencent's pay page for one recharge and gives its result. */
    public interface Cashier {
        PayRet pay(String zoneId, String saveValue);
    }

    private static Cashier cashier;

    /** Sets who answers the next recharge. */
    public static void setCashier(Cashier next) {
        cashier = next;
    }

    public static void recharge(String zoneId, String saveValue, boolean isCanChange, byte[] resData, String ext, PayListener listener) {
        Cashier current = cashier;
        cashier = null;
        PayRet ret = current == null ? null : current.pay(zoneId, saveValue);
        if (ret == null) {
            ret = new PayRet();
            ret.ret = 1;
            ret.flag = 4001;
        }
        listener.OnPayNotify(ret);
    }

    /** The stand-in keeps no login, so there is nothing to end. */
    public static void logout() {
    }
}
