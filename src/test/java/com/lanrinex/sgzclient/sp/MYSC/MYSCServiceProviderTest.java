/*
 * Checks how the MYSC service provider turns game messages and YSDK callbacks into replies to the
 * game, toasts, dialogs and local broadcasts. The game messages are login, login by account type
 * and recharge; the callbacks are login, wake-up, friend relations and crash extras. Each test
 * starts from a signed-out YSDKApi, a newly launched MainActivity and the provider in GameSP.sp.
 * It then drives the provider through handleGameMessage or by calling a YSDKCallback directly.
 * Replies are read back from engine(), whose entries are call strings such as
 * sendGameMessage(1001, id). Sign-in and the paid-next-recharge switch sit in static fields of
 * YSDKApi, so they carry over between steps.
 */
package com.lanrinex.sgzclient.sp.MYSC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrinex.sgzclient.ClientTestBase;
import com.lanrinex.sgzclient.MainActivity;
import com.lanrinex.sgzclient.sp.core.GameSP;
import com.lanrinex.sgzclient.sp.core.ServiceProvider;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class MYSCServiceProviderTest extends ClientTestBase {
    private MainActivity activity;
    private MYSCServiceProvider sp;

    @Before
    public void signedOut() throws Exception {
        // YSDKApi keeps the signed-in platform in a static field, so without this a sign-in from
        // an earlier test would still be active here.
        YSDKApi.logout();
        activity = launch();
        // The cast fails with ClassCastException if launch made any other provider active.
        sp = (MYSCServiceProvider) GameSP.sp;
        gameServer();
    }

    private static boolean sent(String what) {
        // A prefix match: sent("1001") is true for any 1001 reply, while a trailing ")" pins the
        // whole argument, which is how "1002, null)" and "1002, )" are told apart.
        return engine().stream().anyMatch(c -> c.startsWith("sendGameMessage(" + what));
    }

    /**
     * Flag 0 is the success flag the shown YSDKApi writes into a login record.
     */
    private static UserLoginRet loginRet(int flag, String openId) {
        UserLoginRet ret = new UserLoginRet();
        ret.flag = flag;
        ret.platform = 1;
        ret.open_id = openId;
        return ret;
    }

    /** The platform signs the QQ account in at start, then the game logs in. */
    private void signIn() {
        YSDKApi.login(ePlatform.QQ);
        // The platform sign-in alone sends nothing; the 1001 reply waits for the game's own
        // CM_LOGIN.
        assertFalse(sent("1001"));
        sp.handleGameMessage(ServiceProvider.CM_LOGIN, "");
        assertTrue(sent("1001, " + sp.userId + ")"));
        // The shown YSDKApi builds the open id as platform name, underscore, then a per-install
        // random id, hence the QQ_ prefix.
        assertTrue(sp.userId.startsWith("QQ_"));
        assertTrue(sent("1113, "));
    }

    private List<String> payResults() {
        List<String> results = new ArrayList<String>();
        // LocalBroadcastManager delivers on the main looper, not inside sendBroadcast, so callers
        // idle the looper or waitFor before reading the list.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getStringExtra("Result"));
            }
        }, new IntentFilter(MYSCServiceProvider.LOCAL_ACTION));
        return results;
    }

    @Test
    public void accountTypesPickThePlatform() {
        sp.handleGameMessage(ServiceProvider.CM_LOGIN_BY_ACCOUNT_TYPE, "wx");
        // Lower-case "wx" still picks WeChat, so the account type is matched regardless of case.
        assertTrue(sent("1001, WX_"));
        sp.handleGameMessage(ServiceProvider.CM_LOGIN_BY_ACCOUNT_TYPE, "QQ");
        assertTrue(sent("1001, QQ_"));

        sp.handleGameMessage(ServiceProvider.CM_LOGIN_BY_ACCOUNT_TYPE, "other");
        assertEquals("没有安装微信或QQ", ShadowToast.getTextOfLatestToast());
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        // com.tencent.mm is the package YSDKApi.isPlatformInstalled looks up for WX; once it is
        // installed, the unknown type falls to WeChat.
        shadowOf(activity.getPackageManager()).installPackage(wx);
        YSDKApi.logout();
        sp.handleGameMessage(ServiceProvider.CM_LOGIN_BY_ACCOUNT_TYPE, "other");
        assertEquals("WX", sp.mLoginPlatform);
    }

    @Test
    public void loginResultsAndFailures() {
        YSDKCallback callback = new YSDKCallback(activity);
        // A successful login notice that comes before the game asks is held; CM_LOGIN then reports
        // the held open id "early".
        callback.OnLoginNotify(loginRet(0, "early"));
        assertFalse(sent("1001"));
        sp.handleGameMessage(ServiceProvider.CM_LOGIN, "");
        assertTrue(sent("1001, early)"));

        // Flag 3101 sends no failure reply, while flag 1002 shows the retry toast and sends 1002
        // with a null argument.
        callback.OnLoginNotify(loginRet(3101, ""));
        assertFalse(sent("1002"));
        callback.OnLoginNotify(loginRet(1002, ""));
        assertEquals("QQ登录失败，请重试", ShadowToast.getTextOfLatestToast());
        assertTrue(sent("1002, null)"));
    }

    @Test
    public void wakeUpFlags() {
        sp.handleGameMessage(ServiceProvider.CM_LOGIN, "");
        YSDKCallback callback = new YSDKCallback(activity);
        WakeupRet wake = new WakeupRet();
        wake.flag = 3302;
        // Of the three wake-up flags, 3302 sends nothing, 3303 opens the dialog with the text
        // 异账号提示, and 3301 sends 1002 with null.
        callback.OnWakeupNotify(wake);
        assertFalse(sent("1002"));
        wake.flag = 3303;
        callback.OnWakeupNotify(wake);
        awaitDialog("异账号提示");
        wake.flag = 3301;
        callback.OnWakeupNotify(wake);
        assertTrue(sent("1002, null)"));
    }

    @Test
    public void relationResultsAreBroadcast() {
        // Relation results travel on the same LOCAL_ACTION broadcast as pay results, so this
        // receiver collects them too.
        List<String> results = payResults();
        UserRelationRet relation = new UserRelationRet();
        PersonInfo friend = new PersonInfo();
        friend.nickName = "Wang Fang";
        relation.persons.add(friend);
        new YSDKCallback(activity).OnRelationNotify(relation);
        new YSDKCallback(activity).OnRelationNotify(new UserRelationRet());
        // Both broadcasts wait on the main looper until this idle and then arrive in sending
        // order.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(results.get(0).contains("nick_name: Wang Fang\n"));
        assertTrue(results.get(1).endsWith("relationRet.persons is bad"));
    }

    @Test
    public void rechargeBeforeAnyLoginAsksForAnAccount() {
        sp.handleGameMessage(ServiceProvider.CM_RECHARGE, "1/6/100/char1/Li Lei/ord9/North/acct");
        assertEquals("没有安装微信或QQ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rechargeWhileSignedOutSignsInAgainAndPays() {
        signIn();
        List<String> results = payResults();
        YSDKApi.logout();
        // Without payNextRecharge, YSDKApi never reports the recharge paid; the result begins with
        // the cancel text and the pending order is cleared.
        sp.handleGameMessage(ServiceProvider.CM_RECHARGE, "1/6/100/char1/Li Lei/ord9/North/acct");
        waitFor(() -> !results.isEmpty());
        assertTrue(results.get(0).startsWith("用户取消支付"));
        assertEquals(0, sp.mOrderData.gold);
        assertEquals("", sp.mOrderData.orderId);
    }

    @Test
    public void pendingOrderIsRefusedForAnotherAccount() {
        signIn();
        sp.mOrderData.setData(60, 1, "ord", "Li Lei", "char1", 100, "North", "acct");
        new YSDKCallback(activity).OnLoginNotify(loginRet(0, "someone-else"));
        assertEquals("登录的不是同一个账号,请重新登录游戏", ShadowToast.getTextOfLatestToast());
        // A refused login sends 1002 with an empty argument, unlike the null of a failed login.
        assertTrue(sent("1002, )"));
    }

    @Test
    public void paidRechargeIsValidated() {
        signIn();
        YSDKApi.payNextRecharge();
        sp.handleGameMessage(ServiceProvider.CM_RECHARGE, "1/6/100/char1/Li Lei/ord9/North/acct");
        waitFor(() -> sent("1110"));
        String data = engine().stream().filter(c -> c.startsWith("sendGameMessage(1110, ")).findFirst().get();
        // 22 is the length of "sendGameMessage(1110, " and the last character is ")"; a limit of 5
        // keeps any "|" in the path inside the last part.
        String[] parts = data.substring(22, data.length() - 1).split("\\|", 5);
        // For "1/6/…" the payload is a 33-character order id, char1, 60, the path length, then the
        // path, with the space in the name form-encoded as "+".
        assertEquals(33, parts[0].length());
        assertEquals("char1", parts[1]);
        assertEquals("60", parts[2]);
        assertEquals(parts[4].length(), Integer.parseInt(parts[3]));
        assertTrue(parts[4].startsWith("/pay/and/ysc/pay.php?act=pay&orderId=" + parts[0] + "&serverId=1&amt=60&charName=Li+Lei"));
        assertEquals(0, sp.mOrderData.gold);
    }

    @Test
    public void pendingBalanceIsTakenWithoutPaying() throws Exception {
        signIn();
        // Maps this user id to a balance of 30; the list staying empty shows that no pay result
        // was broadcast, even with payNextRecharge set.
        gameServer("balances.json", "{\"" + sp.userId + "\": 30}");
        List<String> results = payResults();
        YSDKApi.payNextRecharge();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        sp.handleGameMessage(ServiceProvider.CM_RECHARGE, "1/6/100/char1/Li Lei/ord9/North/acct");
        // The query runs off the UI thread; its answer shows once the UI thread runs again.
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        click(awaitDialog("温馨提示"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(sent("1110, "));
        // The amount is the balance, 30, not the 60 the recharge data asked for.
        assertTrue(engine().stream().anyMatch(c -> c.startsWith("sendGameMessage(1110, ") && c.contains("|char1|30|")));
        assertTrue(results.isEmpty());
    }

    @Test
    public void zeroAmountIsRefused() {
        signIn();
        sp.handleGameMessage(ServiceProvider.CM_RECHARGE, "1/0/100/char1/Li Lei/ord9/North/acct");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("非法金额:0,请重新打开充值界面", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void crashReportsCarryTheirExtras() {
        // The match shows launch registered a BuglyListener, since crashExtMessage is null without
        // one.
        assertTrue(YSDKApi.crashExtMessage().matches("new Upload extra crashing message for bugly on \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(null, new YSDKCallback(activity).OnCrashExtDataNotify());
    }
}
