// Stand-in for Tencent YSDK (sign-in and pay), which cannot run here; see README.
package com.tencent.ysdk.module.bugly;

public interface BuglyListener {
    String OnCrashExtMessageNotify();

    byte[] OnCrashExtDataNotify();
}
