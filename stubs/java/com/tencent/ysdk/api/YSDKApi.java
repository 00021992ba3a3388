// Stand-in for Tencent YSDK (sign-in and pay), which cannot run here; see README.
// Sign-in answers for this device's stand-in account of the platform asked; a recharge is never
// paid unless a test first calls payNextRecharge(). Lifecycle calls do nothing.
package com.tencent.ysdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserToken;

import java.util.UUID;

public class YSDKApi {
    /** The flag of a login record when nobody is signed in. */
    public static final int FLAG_NOT_LOGGED_IN = 3100;

    private static Context sContext;
    private static UserListener sUserListener;
    private static BuglyListener sBuglyListener;
    private static ePlatform sSignedIn;
    private static boolean sPayNext;

    public static void onCreate(Activity activity) {
        sContext = activity.getApplicationContext();
    }

    public static void setUserListener(UserListener listener) {
        sUserListener = listener;
    }

    public static void setBuglyListener(BuglyListener listener) {
        sBuglyListener = listener;
    }

    /** What a crash report carries besides the crash: the registered listener's extras. */
    public static String crashExtMessage() {
        return sBuglyListener == null ? null : sBuglyListener.OnCrashExtMessageNotify();
    }

    public static void handleIntent(Intent intent) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onRestart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Signs this device's account of that platform in and tells the user listener. */
    public static void login(ePlatform platform) {
        // The listener is told at once, without opening the QQ or WeChat app as YSDK does.
        sSignedIn = platform;
        UserLoginRet ret = new UserLoginRet();
        getLoginRecord(ret);
        if (sUserListener != null)
            sUserListener.OnLoginNotify(ret);
    }

    public static void logout() {
        sSignedIn = null;
    }

    /** Keeping the local account works while one is signed in; there is never a woken account. */
    public static boolean switchUser(boolean useLaunchUser) {
        return !useLaunchUser && sSignedIn != null;
    }

    public static int getLoginRecord(UserLoginRet ret) {
        if (sSignedIn == null || sSignedIn == ePlatform.None) {
            ret.flag = FLAG_NOT_LOGGED_IN;
            ret.msg = "not logged in";
            return ret.flag;
        }
        ret.flag = 0;
        ret.platform = sSignedIn.val();
        ret.open_id = sSignedIn.name() + "_" + deviceId();
        // type 2 is QQ's pay token, type 3 WX's access token
        UserToken token = new UserToken();
        token.type = sSignedIn == ePlatform.QQ ? 2 : 3;
        token.value = ("token" + token.type + ret.open_id).toLowerCase();
        ret.token.add(token);
        return ret.flag;
    }

    public static String getPf() {
        return sSignedIn == null ? "" : "standin-" + sSignedIn.name().toLowerCase();
    }

    public static String getPfKey() {
        return sSignedIn == null ? "" : Integer.toHexString(getPf().hashCode());
    }

    public static boolean isPlatformInstalled(ePlatform platform) {
        String app = platform == ePlatform.QQ ? "com.tencent.mobileqq" : platform == ePlatform.WX ? "com.tencent.mm" : null;
        try {
            return app != null && sContext.getPackageManager().getPackageInfo(app, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Makes the next recharge paid. Only a test calls this. */
    public static void payNextRecharge() {
        sPayNext = true;
    }

    /**
     * OnPayNotify is called at once on the caller's thread with no pay screen, unlike YSDK, which
     * answers after its pay UI closes.
     */
    public static void recharge(String zoneId, String saveValue, boolean isCanChange, byte[] appResData, String ysdkExt,
                                PayListener listener) {
        PayRet ret = new PayRet();
        ret.extendInfo = ysdkExt;
        if (sSignedIn == null) {
            ret.ret = -1;
            ret.flag = FLAG_NOT_LOGGED_IN;
        } else if (sPayNext) {
            sPayNext = false;
            ret.payState = 0;
            ret.realSaveNum = Integer.parseInt(saveValue);
        } else {
            ret.payState = 1;
        }
        listener.OnPayNotify(ret);
    }

    /** A random id kept for this install. */
    private static String deviceId() {
        SharedPreferences prefs = sContext.getSharedPreferences("ysdk_standin", Context.MODE_PRIVATE);
        String id = prefs.getString("device", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device", id).apply();
        }
        return id;
    }
}
