// Stand-in for Bugly's crash reporting, whose reports go to a server that can't be reached here;
// see README. It keeps the app id.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    private static String appId;

    /**
     * This only keeps the id and installs no crash handler, unlike Bugly, which catches and
     * uploads crashes.
     */
    public static void initCrashReport(Context context, String id, boolean debug) {
        appId = id;
    }
}
