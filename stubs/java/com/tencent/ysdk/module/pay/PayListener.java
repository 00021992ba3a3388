// Stand-in for Tencent YSDK (sign-in and pay), which cannot run here; see README.
package com.tencent.ysdk.module.pay;

public interface PayListener {
    void OnPayNotify(PayRet ret);
}
