// Stand-in for Tencent YSDK's com.tencent.ysdk.module.pay.PayListener.
package com.tencent.ysdk.module.pay;

/** Told the result of a YSDK recharge. */
public interface PayListener {
    void OnPayNotify(PayRet ret);
}
