/*
 * Handles YSDK login, wake-up and relation-chain callbacks and Bugly crash callbacks by acting on
 * the MYSCServiceProvider held in GameSP.sp. Each user callback reads that provider and casts it,
 * so GameSP.sp must already hold a MYSCServiceProvider when the SDK calls back. A successful login
 * does one of three things: it resumes a pending recharge, it saves the result until the game is
 * initialized, or it forwards the open id to the game through ServiceProvider.sendGameMessage.
 * Failed logins show a toast and log out. The constructor stores the activity in a static field
 * used for toasts, so the most recently constructed instance decides which activity that is.
 */
package com.lanrinex.sgzclient.sp.MYSC;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.lanrinex.sgzclient.MainActivity;
import com.lanrinex.sgzclient.sp.core.GameSP;
import com.lanrinex.sgzclient.sp.core.ServiceProvider;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class YSDKCallback implements UserListener, BuglyListener {

    // Local Action: 本地广播Action
    public final static String LOCAL_ACTION = "com.lanrinex.sgzclient.sp.MYBC";
    /**
     * Static, so every instance shares it; it stays null until the first constructor call and is
     * overwritten by each later one.
     */
    public static MainActivity mainActivity;
    public static String LOG_TAG = "MsdkCallback";

    /**
     * Throws ClassCastException when the activity is not a MainActivity.
     */
    YSDKCallback(Activity activity) {
        mainActivity = (MainActivity) activity;
    }

    /**
     * 处理登录回调结果
     *
     * @param loginRet
     *            用户登录返回参数
     */
    @Override
    public void OnLoginNotify(UserLoginRet loginRet) {
        // Throws ClassCastException if GameSP.sp holds any other ServiceProvider subclass.
        MYSCServiceProvider sp = (MYSCServiceProvider) GameSP.sp;
        Log.d(LOG_TAG, "called");

        Log.d(LOG_TAG, "ret.flag" + loginRet.flag);
        switch (loginRet.flag) {
            case 0: { // 登录成功
                String openId = loginRet.open_id;
                Log.d(LOG_TAG, "登录成功,openid:" + openId);
                // Only the QQ and WX platforms set mLoginPlatform; any other value leaves the
                // previous platform string in place.
                if (loginRet.platform == ePlatform.QQ.val()) {
                    sp.mLoginPlatform = "QQ";
                } else if (loginRet.platform == ePlatform.WX.val()) {
                    sp.mLoginPlatform = "WX";
                }
                // 有待处理的充值订单时，只有同一账号才继续充值
                if (sp.mOrderData.gold > 0) {
                    if (sp.isSamePlatformId(openId)) {
                        sp.reRecharge();
                        break;
                    }
                    Toast.makeText(mainActivity, "登录的不是同一个账号,请重新登录游戏", Toast.LENGTH_LONG).show();
                    // A mismatched account is logged out and its login is not forwarded to the
                    // game.
                    sp.sendLogout();
                    break;
                }
                // 游戏尚未初始化时先保存登录结果
                if (!sp.mGameInit) {
                    // The login is only stored on this path; JM_LOGIN is not sent until something
                    // else reads the saved result.
                    sp.setUserLoginRet(loginRet);
                    break;
                }
                ServiceProvider.sendGameMessage(sp, ServiceProvider.JM_LOGIN, openId);
                break;
            }
            // Each failure flag below pairs one toast text with logout(), so adding a flag means
            // adding both.
            case 3100:
                sp.showToastTips("您尚未登录或者之前的登录已过期，请重试");
                sp.logout();
                break;
            case 1002:
                sp.showToastTips("QQ登录失败，请重试");
                sp.logout();
                break;

            case 1003:
                sp.showToastTips("QQ登录异常，请重试");
                sp.logout();
                break;

            case 1004:
                sp.showToastTips("手机未安装手Q，请安装后重试");
                sp.logout();
                break;

            case 1005:
                sp.showToastTips("手机手Q版本太低，请升级后重试");
                sp.logout();
                break;

            case 1001:
                sp.showToastTips("用户取消授权，请重试");
                sp.logout();
                break;

            case 2000:
                sp.showToastTips("手机未安装微信，请安装后重试");
                sp.logout();
                break;

            case 2001:
                sp.showToastTips("手机微信版本太低，请升级后重试");
                sp.logout();
                break;

            case 2002:
                sp.showToastTips("用户取消授权，请重试");
                sp.logout();
                break;

            case 2003:
                sp.showToastTips("用户拒绝了授权，请重试");
                sp.logout();
                break;

            case 2004:
                sp.showToastTips("微信登录失败，请重试");
                sp.logout();
                break;
            // Flag 3101 is the only listed case that neither shows a toast nor logs out.
            case 3101:
                break;
            // Unlisted flags log out silently, without a toast.
            default:
                sp.logout();
                break;
        }

        if (sp.mOrderData.gold > 0) {
        }
    }

    /**
     * 处理拉起的回调事件
     *
     * @param ret
     *            回调拉起返回参数
     */
    @Override
    public void OnWakeupNotify(WakeupRet ret) {
        MYSCServiceProvider sp = (MYSCServiceProvider) GameSP.sp;
        Log.d(LOG_TAG, "called");
        Log.d(LOG_TAG, "flag" + ":" + ret.flag);
        Log.d(LOG_TAG, "msg" + ":" + ret.msg);
        Log.d(LOG_TAG, "platform" + ":" + ret.platform);
        // Stored before any flag check, so the platform is recorded even when flag 3302 returns
        // early.
        MYSCServiceProvider.platform = ret.platform;
        // 3302 is the only flag that leaves the session untouched.
        if (3302 == ret.flag) {
            return;
        }
        if (ret.flag == 3303) {
            Log.d(LOG_TAG, "diff account");
            sp.showDiffLogin();
        } else if (ret.flag == 3301) {
            Log.d(LOG_TAG, "need login");
            sp.logout();
        } else {
            Log.d(LOG_TAG, "logout");
            sp.logout();
        }
    }

    /**
     * 好友关系链回调
     *
     * @param relationRet
     *            关系链返回参数
     */
    @Override
    public void OnRelationNotify(UserRelationRet relationRet) {
        MYSCServiceProvider sp = (MYSCServiceProvider) GameSP.sp;
        String strRet = "flag:" + relationRet.flag + "\n";
        strRet += "msg:" + relationRet.msg + "\n";
        strRet += "platform:" + relationRet.platform + "\n";

        // Only the first person is reported. A null or empty list appends a fixed marker instead
        // of throwing.
        if (null != relationRet.persons && relationRet.persons.size() > 0) {
            PersonInfo person = relationRet.persons.firstElement();
            strRet += "UserInfoResponse json: \n"
                    + "nick_name: "
                    + person.nickName
                    + "\n"
                    + "open_id: "
                    + person.openId
                    + "\n"
                    + "userId: "
                    + person.userId
                    + "\n"
                    + "gender: "
                    + person.gender
                    + "\n"
                    + "picture_small: "
                    + person.pictureSmall
                    + "\n"
                    + "picture_middle: "
                    + person.pictureMiddle
                    + "\n"
                    + "picture_large: "
                    + person.pictureLarge
                    + "\n"
                    + "provice: "
                    + person.province
                    + "\n"
                    + "city: "
                    + person.city + "\n" + "country: " + person.country + "\n";
        } else {
            strRet += "relationRet.persons is bad";
        }

        Log.d(LOG_TAG, "OnRelationNotify" + strRet);
        sp.sendResult(strRet);
    }

    @Override
    public String OnCrashExtMessageNotify() {
        // 返回崩溃时附带上报的信息
        Log.d(LOG_TAG, String.format(Locale.CHINA, "OnCrashExtMessageNotify called"));

        Date date = new Date();
        // HH is the 24-hour clock, so morning and evening times differ.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The formatter is built without a locale or time zone, so the timestamp follows the
        // device defaults.
        return "new Upload extra crashing message for bugly on " + sdf.format(date);
    }

    /**
     * 崩溃时附带上报的额外数据
     *
     * @return 没有额外数据，返回null
     */
    @Override
    public byte[] OnCrashExtDataNotify() {
        return null;
    }
}
