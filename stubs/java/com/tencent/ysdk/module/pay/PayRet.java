// Stand-in for Tencent YSDK (sign-in and pay), which cannot run here; see README.
package com.tencent.ysdk.module.pay;

/** A payment's outcome: ret 0 with payState 0 is paid, 1 is cancelled; ret != 0 fails with flag. */
public class PayRet {
    public int ret;
    public int flag;
    public String msg = "";
    public int payState;
    public int realSaveNum;
    public int payChannel;
    public int provideState;
    public String extendInfo = "";

    @Override
    public String toString() {
        return "ret=" + ret + " flag=" + flag + " msg=" + msg + " payState=" + payState + " realSaveNum=" + realSaveNum
                + " payChannel=" + payChannel + " provideState=" + provideState + " extendInfo=" + extendInfo;
    }
}
