// Stand-in for Tencent YSDK's com.tencent.ysdk.module.pay.PayRet: the fields YsdkPayDialog reads.
package com.tencent.ysdk.module.pay;

/**
 * A recharge result: ret 0 means payState holds the outcome (0 paid, 1 cancelled, 2 failed);
 * otherwise flag says why (4001 cancelled, 4002 failed, 3100 login expired).
 */
public class PayRet {
    public int ret;
    public int payState;
    public int flag;
}
