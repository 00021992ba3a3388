/*
 * Base class for a platform-SDK adapter that links the game engine to Android. Requests from the
 * game arrive through handleGameMessage as an integer code plus a slash-separated argument string.
 * They run on the UI thread and are routed to login, recharge, reporting, URL and JPush methods;
 * many of these do nothing by default, so a subclass overrides only what it needs. Replies go back
 * to the game through the native sendGameMessage using JM_* codes. initialize must run first,
 * because almost every method uses the activity it stores.
 */
package com.lanrinex.sgzclient.sp.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.android.data.JPushLocalNotification;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public abstract class ServiceProvider {
    /**
     * Shared by all instances; genUUID cycles it through 0 to 9 and uses it as the last character
     * of each id.
     */
    private static int series = 0;

    /**
     * JM_* codes used in this class are passed to sendGameMessage, and CM_* codes are the cases of
     * handleGameMessage. CM_REQ_JPUSH_REG_ID is also sent back as a reply code.
     */
    public static final int JM_LOGIN = 1001; // 登录
    public static final int JM_LOGOUT = 1002; // 登出

    // 充值
    public static final int JM_RECHARGE_RESULT = 1003;

    // 自定义退出，上报值为true
    public static final int JM_SET_CUSTOM_EXIT = 1004;
    public static final int JM_ADD_RECHARGE_RECORD = 1110; // 增加记录

    public static final int JM_CHANNEL = 1112; // 渠道
    public static final int JM_NETINFO = 1113; // 网络信息
    public static final int JM_RESULTION = 1114; // 分辨率
    public static final int JM_ENABLESOUND = 1115; // 声音开关
    public static final int JM_BOXCONTROL_DOWN = 1212; // 按下
    public static final int JM_BOXCONTROL_UP = 1213; // 抬起
    public static final int JM_BOXCONTROL_MOVE = 1214; // 拖动


    public static final int CM_LOGIN = 2001; // 登录
    public static final int CM_LOGOUT = 2002; // 登出
    // 进入用户中心
    public static final int CM_ENTER_USER_CENTER = 2003;
    // 进入游戏论坛
    public static final int CM_ENTER_GAME_BBS = 2004;
    public static final int CM_RECHARGE = 2005; // 充值
    public static final int CM_DO_CUSTOM_EXIT = 2006; // 自定义退出
    public static final int CM_USER_ENTER_GAME = 2007; // 上报进入游戏
    // 上报角色创建
    public static final int CM_USER_CREATE_CHAR = 2008;

    public static final int CM_LOGIN_BY_ACCOUNT_TYPE = 2009; // 根据类型登录

    // 角色等级变化
    public static final int CM_CHAR_LEVEL_CHANGE = 2011;
    // 角色vip等级变化
    public static final int CM_CHAR_VIP_LEVEL_CHANGE = 2013;
    // 角色等级提升
    public static final int CM_CHAR_LEVEL_UP = 2103;
    // 打开URL
    public static final int CM_OPEN_URL = 2104;

    /* 极光推送Js 调用  */
    public static final int CM_REQ_JPUSH_REG_ID = 3101;     // 请求极光推送的Registration ID
    public static final int CM_SET_PUSH = 3102;              // 设置推送
    public static final int CM_SET_LOCAL_NOTIFICATION = 3103;   // 本地推送
    public static final int CM_SET_NOT_RECHARGE_FLAG = 3104;    // 是否可以充值
    /* 极光推送Java 通知 Lua ： BroadCast Message */
    public static final int JM_ACTION_REGISTRATION = 3101;
    public static final int JM_ACTION_MESSAGE_RECEIVED = 3102;
    public static final int JM_ACTION_NOTIFICATION_RECEIVED = 3103;
    public static final int JM_ACTION_NOTIFICATION_OPENED = 3104;
    public static final int JM_ACTION_RICHPUSH_CALLBACK = 3105;
    public static final int JM_ACTION_CONNECTION_CHANGE = 3106;

    /**
     * Both are set only by initialize and are null before it runs.
     */
    protected String mSPID;
    protected Activity mActivity;

    public String getSPID() {
        return mSPID;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Returns 32 hex characters from a random UUID with its dashes removed, followed by one digit.
     * The first call appends 0, the tenth appends 9 and the eleventh appends 0 again.
     */
    public String genUUID() {
        String sessionId = UUID.randomUUID().toString().replaceAll("-", "");
        sessionId = sessionId + String.valueOf(series);
        series++;
        if (series >= 10) {
            series = 0;
        }
        return sessionId;
    }

    /**
     * Must come before login, messaging, push and URL calls, since they all dereference mActivity.
     * It also reads the device's ANDROID_ID through the activity's content resolver.
     */
    public void initialize(String SPID, Activity activity) {
        mSPID = SPID;
        mActivity = activity;
        android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public abstract void uninitialize();

    // 登录
    public abstract void login();

    // 注销
    public abstract void logout();

    // 根据账号类型登录
    public void loginBy(String SPID, String accountLogin) {
    }

    public int getSuffix() {
        return -1;
    }

    public void loginByAccountType(String args) {

    }

    // 是否使用多账号系统，默认false
    public boolean checkMultiAccount() {
        return false;
    }

    // 账号登出通知
    public void notifyAccountLogout(String args) {
    }

    // 充值
    public abstract void recharge(int serverID, int productCode,
                                  int productCount, String transID,
                                  String roleID, String productID,
                                  String currency, String totalPrice);

    // 进入用户中心
    public abstract void showUserCenter();

    // 进入论坛
    public abstract void showGameBBS();

    // 是否使用游戏内注册
    public boolean usingGameRegiste() {
        return false;
    }

    // 使用社交分享
    public boolean checkShareOpen(String shareTo) {
        return false;
    }

    public boolean usingGameChangePswd() {
        return false;
    }

    public boolean usingGameSavePswd() {
        return false;
    }

    public void registe(String userName, String passWord) {
    }

    public void registe(String name, String pwd, String nick, String phone) {

    }

    public void findPswd(String userName, String phone) {
    }

    public void changePswd(String loginName, String oldPassWord, String newPassWord) {
    }

    // 是否使用平台自己的账号系统
    public boolean usingSelfAccountSys() {
        return false;
    }

    // 角色等级变化
    public void charLevelChange(int charID, int oldLevel, int newLevel,
                                int serverID) {
    }

    // 角色等级提升
    public void charLevelUp(String serverID, String charName, int level) {
    }

    /**
     * Holds the empty string from construction until initialize overwrites it.
     */
    protected String android_id = ""; // 设备id
    /**
     * Filled only from the optional fifth field of a CM_USER_ENTER_GAME message.
     */
    protected String m_ServerName = ""; // 服务器名字
    /**
     * Set to true by setNotRechargeFlag; nothing in this class sets it back to false.
     */
    protected boolean mNorRechargeFlag = false;

    // 角色详细信息(上报服务器使用)
    public void userEnterGame(int level, String roleId, String serverName,
                              int serverId) {
    }

    // 创建角色(上报服务器使用)
    public void userCreateChar(int level, String roleId, String serverName,
                               int serverId) {

    }

    // 角色vip等级变化
    public void charVipLevelChange(int vipLevel, int preVipLevel, int charId) {
    }

    // 自定义退出
    public void customExit() {
    }

    /**
     * Posts JM_SET_CUSTOM_EXIT with "true" on the UI thread, so it can be called from any thread.
     */
    protected void setupCustomExit() {
        final ServiceProvider sp = this;
        this.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ServiceProvider.sendGameMessage(sp, ServiceProvider.JM_SET_CUSTOM_EXIT, "true");
            }
        });
    }

    /**
     * Ignores the result code, alias and tags of every alias or tag update, including failures.
     */
    private final TagAliasCallback mTagAliasCallBackHandler = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {

        }
    };
    /**
     * Kept across calls so that "addtag" accumulates. After each update it is replaced by the set
     * filterValidTags returns.
     */
    public Set<String> mTags = new HashSet<String>();

    /**
     * args is a JSON object with "type" and an optional "value1". For example,
     * {"type":"addtag","value1":"vip"} adds vip to the current tags and pushes the whole set to
     * JPush.
     */
    public void setPushParams(final String args) {
        String type = "";
        String v1 = "";
        try {
            // If parsing fails or "type" is missing, the exception is caught, type stays empty and
            // none of the branches below run.
            JSONObject params = new JSONObject(args);
            type = params.getString("type");
            if (params.has("value1"))
                v1 = params.getString("value1");
            if (params.has("value2"))
                params.getString("value2");
            if (params.has("value3"))
                params.getString("value3");
            if (params.has("value4"))
                params.getString("value4");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no value1, the alias is set to the empty string.
        if (type.equals("alias")) {
            JPushInterface.setAlias(mActivity, v1, mTagAliasCallBackHandler);
        } else if (type.equals("tag")) {
            // "tag" replaces the whole set; with an empty value1 it sends an empty tag set.
            mTags.clear();
            if (!v1.isEmpty()) {
                mTags.add(v1);
            }
            mTags = JPushInterface.filterValidTags(mTags);
            JPushInterface.setTags(mActivity, mTags, mTagAliasCallBackHandler);
        } else if (type.equals("addtag")) {
            if (!v1.isEmpty()) {
                mTags.add(v1);
            }
            mTags = JPushInterface.filterValidTags(mTags);
            JPushInterface.setTags(mActivity, mTags, mTagAliasCallBackHandler);
        }
    }

    /**
     * Replies using CM_REQ_JPUSH_REG_ID as the message code, and sends nothing while the
     * registration id is empty.
     */
    public void requestJPushRegId() {
        String regId = JPushInterface.getRegistrationID(mActivity);
        Log.d("java-------ServiceProvider", "requestJPushRegId:" + regId);
        if (!regId.isEmpty() && regId != "") {
            sendGameMessage(this, CM_REQ_JPUSH_REG_ID, regId);
        }
    }

    public void setLocalNotification(int notifyid, String content, int time_sec, boolean del) {
        String param = "notifyid:" + notifyid + ", content:" + content + ", time:" + time_sec + ", del:" + del;
        Log.d("ServiceProvider", "setLocalNotification:" + param);
        // Removing first means every call cancels any pending notification with this id, so
        // rescheduling replaces an entry instead of adding a second one.
        JPushInterface.removeLocalNotification(mActivity, notifyid);
        // A time of zero or less, or del set to true, ends here, after the cancel.
        if (time_sec > 0 && del == false) {
            JPushLocalNotification ln = new JPushLocalNotification();
            ln.setBuilderId(0);
            ln.setContent(content);
            // The title is the app_name string resource, looked up by name at run time.
            int app_name_id = mActivity.getResources().getIdentifier("app_name", "string", mActivity.getPackageName());
            ln.setTitle(mActivity.getString(app_name_id));
            ln.setNotificationId(notifyid);
            // The 1000L literal makes the multiplication long, so a large time_sec does not
            // overflow int. For example, 600 gives now plus 600000 ms.
            long broadcastTime = System.currentTimeMillis() + time_sec * 1000L;
            ln.setBroadcastTime(new Date(broadcastTime));
            JPushInterface.addLocalNotification(mActivity, ln);
        }
    }

    public void setNotRechargeFlag() {
        mNorRechargeFlag = true;
    }

    // 透传消息;消息是来自lua的
    public void handleGameMessage(final int what, final String args) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Codes with no case here are ignored without any log.
                switch (what) {
                    case CM_LOGIN:
                        login();
                        // The network type is reported to the game right after each login request.
                        UpdateNetInfo();
                        break;
                    case CM_LOGOUT:
                        logout();
                        break;
                    case CM_ENTER_USER_CENTER:
                        showUserCenter();
                        break;
                    case CM_ENTER_GAME_BBS:
                        showGameBBS();
                        break;
                    case CM_RECHARGE: {
                        // Expects
                        // serverID/productCode/productCount/transID/roleID/productID/currency/totalPrice.
                        // Fewer than eight fields throws ArrayIndexOutOfBoundsException, and a
                        // non-numeric value in any of the first three fields throws
                        // NumberFormatException.
                        String[] params = args.split("/");
                        recharge(Integer.parseInt(params[0]),
                                Integer.parseInt(params[1]),
                                Integer.parseInt(params[2]), params[3], params[4],
                                params[5], params[6], params[7]);
                    }
                    break;
                    case CM_DO_CUSTOM_EXIT:
                        customExit();
                        break;
                    case CM_USER_ENTER_GAME: {
                        // Expects level/roleId/serverName/serverId with an optional fifth field.
                        // For example, "30/r1/S1/5/Main" stores "Main" in m_ServerName and then
                        // calls userEnterGame(30, "r1", "S1", 5).
                        String[] params = args.split("/");
                        if (params.length > 4)
                            m_ServerName = params[4];
                        userEnterGame(Integer.parseInt(params[0]), params[1],
                                params[2], Integer.parseInt(params[3]));
                    }
                    break;
                    case CM_USER_CREATE_CHAR: {
                        // Takes the same four fields as CM_USER_ENTER_GAME, with no optional fifth
                        // field.
                        String[] params = args.split("/");
                        userCreateChar(Integer.parseInt(params[0]), params[1],
                                params[2], Integer.parseInt(params[3]));
                    }
                    break;
                    case CM_LOGIN_BY_ACCOUNT_TYPE:
                        loginByAccountType(args);
                        break;
                    case CM_CHAR_LEVEL_CHANGE: {
                        // Four integers in the order charID/oldLevel/newLevel/serverID.
                        String[] params = args.split("/");
                        charLevelChange(Integer.parseInt(params[0]),
                                Integer.parseInt(params[1]),
                                Integer.parseInt(params[2]),
                                Integer.parseInt(params[3]));
                    }
                    break;
                    case CM_CHAR_LEVEL_UP: {
                        Log.d("sp", "data:" + args);
                        // serverID/charName/level; only the level is parsed as a number.
                        String[] params = args.split("/");
                        charLevelUp(params[0], params[1],
                                Integer.parseInt(params[2]));
                    }
                    break;
                    case CM_CHAR_VIP_LEVEL_CHANGE: {
                        // Three integers in the order vipLevel/preVipLevel/charId.
                        String[] params = args.split("/");
                        charVipLevelChange(Integer.parseInt(params[0]),
                                Integer.parseInt(params[1]),
                                Integer.parseInt(params[2]));
                    }
                    break;
                    case CM_OPEN_URL:
                        openURL(args);
                        break;
                    /* 极光推送Js 调用  */

                    case CM_REQ_JPUSH_REG_ID:
                        requestJPushRegId();
                        break;
                    case CM_SET_PUSH:
                        setPushParams(args);
                        break;
                    case CM_SET_LOCAL_NOTIFICATION: {
                        // Expects id/content/seconds/del. "7/Daily/600/0" schedules id 7 in 600
                        // seconds, while "7/x/0/1" only cancels it. A slash inside the content
                        // shifts the later fields.
                        String[] params = args.split("/");
                        int id = Integer.parseInt(params[0]);
                        String content = params[1];
                        int time = Integer.parseInt(params[2]);
                        boolean del = Integer.parseInt(params[3]) != 0;
                        setLocalNotification(id, content, time, del);
                    }
                    break;
                    case CM_SET_NOT_RECHARGE_FLAG:
                        setNotRechargeFlag();
                        break;
                }
            }
        });
    }

    /**
     * Implemented in native code through JNI; this is the single path from Java back to the game.
     */
    public static native void sendGameMessage(ServiceProvider sp, int what, String args);

    // 打开URL
    public void openURL(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        mActivity.startActivity(i);
    }

    // 调用游戏内界面来实现登陆
    public boolean usingGameLoginInput() {
        return false;
    }

    // 上报网络类型
    public void UpdateNetInfo() {
        // getActiveNetworkInfo returns null when there is no active network; that case is reported
        // as -111.
        NetworkInfo networkInfo = ((ConnectivityManager) mActivity.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        String netType;
        if (networkInfo == null) {
            netType = "-111";
        } else {
            netType = "" + networkInfo.getSubtype();
        }
        // The same value is sent twice, so with no connection the game receives "-111/-111".
        sendGameMessage(this, JM_NETINFO, netType + "/" + netType);
    }

    // 上报屏幕分辨率
    public void UpdateResolution() {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        Integer width = metrics.widthPixels;
        Integer height = metrics.heightPixels;
        // Sent as width/height in pixels, for example "1080/1920".
        sendGameMessage(this, JM_RESULTION, width + "/" + height);
    }

    public static class EAccountType {
        public static final int eat_gamecenter = 1; // 游戏中心
        public static final int eat_google = 2;    //google账号
        public static final int eat_facebook = 3;  //facebook 账号
        public static final int eat_qq = 4;   //qq 账号
        public static final int eat_weixin = 5; //weixin 账号
    }

    /**
     * 计算字符串的md5
     *
     * @param string 需要计算的字符串
     * @return 返回md5之后的十六进制字符串
     */
    public static String getMD5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(
                    string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        // Each byte adds exactly two characters, so an MD5 digest gives 32 lowercase hex
        // characters.
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // b & 0xFF maps the signed byte onto 0 to 255. A value below 16 needs a leading zero:
            // 10 becomes "0a", while -1 becomes 255 and then "ff".
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }
}
