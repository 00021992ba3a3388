/*
 * Connects the game client to the YSDK login and payment SDK and drives a recharge from order to
 * game record. initialize wires YSDK into the main activity's lifecycle callbacks and prepares the
 * PNG bytes that payment needs. login and loginByAccountType start or report a QQ or WX login.
 * recharge stores the order in mOrderData; without a login record it starts a login, otherwise it
 * asks a balance server on a worker thread, and the reply decides between opening the YSDK payment
 * screen and claiming an existing balance. A successful payment reaches validPay through a
 * Handler, which sends the order to the game as JM_ADD_RECHARGE_RECORD and clears mOrderData.
 */
package com.lanrinex.sgzclient.sp.MYSC;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lanrinex.sgzclient.MainActivity;
import com.lanrinex.sgzclient.sp.core.ServiceProvider;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.io.ByteArrayOutputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MYSCServiceProvider extends ServiceProvider {
	public LocalBroadcastManager lbm;
	public BroadcastReceiver mReceiver;
	/**
	 * Used both to register mReceiver and as the action of every sendResult intent, so each result
	 * broadcast reaches that receiver.
	 */
	public static final String LOCAL_ACTION = "com.tencent.tmgp.scsg";
	public String tag = "MYSCServiceProvider";
	
	public int spLoginType = 0;
	/**
	 * Set by recharge from the login record's platform ("WX" or "QQ") and sent as the channel
	 * parameter to both servers.
	 */
	private String mChannel = "";
	/**
	 * Fixed zone sent to the balance server, to YSDKApi.recharge and inside the validPay record.
	 */
	private String mZoneId = "1";
	
	/**
	 * Both are static, so the drawable lookup and PNG encoding in initialize happen once per
	 * process and are shared by every instance.
	 */
	private static int resId = 0;
	private static byte[] appResData = null;
	protected static int platform = ePlatform.None.val();
	/**
	 * Base address; getBalance appends the whole query string to it.
	 */
	private final String BALANCE_URL = "https://pay.game-host.example/pay/and/ysc/get_balance.php";
		
	/**
	 * Returns the hardware address of the last interface that has one, as lowercase hex without
	 * separators: bytes {0x0A, 0xFF} give "0aff". Each such interface resets macSerial, and the
	 * result is "" if none has an address or enumeration throws SocketException.
	 */
	public String getMac() {
		String macSerial = "";
		try {
			for (Enumeration<NetworkInterface> nilist = NetworkInterface
					.getNetworkInterfaces(); nilist.hasMoreElements();) {
				NetworkInterface ni = nilist.nextElement();
				byte[] macAddress = ni.getHardwareAddress();
				if (macAddress != null) {
					macSerial = "";
					String str = "";
					for (int i = 0; i < macAddress.length; i++) {
						int iVal = macAddress[i];
						// Java bytes are signed, so 0xFF arrives as -1 and becomes 255, which
						// prints as "ff" rather than a negative hex string.
						if (iVal < 0) {
							iVal += 256;
						}
						str = Integer.toHexString(iVal);
						// Pads single-digit values: 10 gives "a", written as "0a", so each byte
						// takes exactly two characters.
						if (str.length() < 2) {
							macSerial += "0" + str;

						} else {
							macSerial += str;
						}
					}
					Log.d("###", macSerial);

				}
			}
		} catch (SocketException e) {
		}
		return macSerial;
	}
	

   public ProgressDialog mAutoLoginWaitingDlg;
   /**
    * Shows a progress dialog titled as logging in; the work is posted with runOnUiThread so it can
    * be called from any thread.
    */
   public void startWaiting()
   {
       mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Log.d(tag, "startWaiting");
				// The previous dialog is dismissed before a new one takes its place.
				stopWaiting();
				mAutoLoginWaitingDlg = new ProgressDialog(mActivity);
				mAutoLoginWaitingDlg.setTitle("登录中...");
				mAutoLoginWaitingDlg.show();
			}             
	   });
   }
   
   /**
    * Dismisses only a dialog that is showing; the field keeps pointing at the dismissed dialog.
    */
   public void stopWaiting()
   {
       mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Log.d(tag, "stopWaiting");
				if(null != mAutoLoginWaitingDlg && mAutoLoginWaitingDlg.isShowing())         
				{  
					mAutoLoginWaitingDlg.dismiss();                
				}       
		    }       
       });
   }
	
	public MYSCServiceProvider() {
	}
	
	/**
	 * Stores a pending login result for login() to read; nothing is sent to the game here.
	 */
	public void setUserLoginRet(UserLoginRet ret)
	{
		mRet = ret;
	}
	/**
	 * Sends JM_LOGIN only when userId is non-null and non-empty, so a login on an unrecognised
	 * platform before any QQ or WX login sends nothing.
	 */
	private void sendLogin()
	{
		if(null != userId)
		{
			 if(!userId.isEmpty())
				 sendGameMessage(this, JM_LOGIN, userId);	
		}
	}
	
	public void sendLogout()
	{
		sendGameMessage(this, JM_LOGOUT, "");
	}
	
	@Override
     public void initialize(String SPID, Activity activity) {
        // The base class is initialized first; the YSDK calls below use mActivity.
        super.initialize(SPID, activity);
        
	    CrashReport.initCrashReport(activity.getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
	    YSDKApi.onCreate(mActivity);
	    // User and Bugly events each get their own YSDKCallback instance.
	    YSDKApi.setUserListener(new YSDKCallback(mActivity));
	    YSDKApi.setBuglyListener(new YSDKCallback(mActivity));
	    // Passes the launch intent to YSDK; later intents reach it through the new-intent handler
	    // registered below.
	    YSDKApi.handleIntent(mActivity.getIntent());
	    
	    lbm = LocalBroadcastManager.getInstance(mActivity.getApplicationContext());
		mReceiver = new BroadcastReceiver(){
	
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reads the "Result" extra that sendResult puts on the intent and only logs it.
				String result = intent.getExtras().getString("Result");
				Log.d(tag, result);
			}
		};
	
		lbm.registerReceiver(mReceiver, new IntentFilter(LOCAL_ACTION));
	    
        // Each handler registered with MainActivity.singleton forwards one activity event to the
        // matching YSDK call, so YSDK follows the activity's lifecycle.
        MainActivity.singleton.registerNewIntentHandler(new MainActivity.NewIntentHandler() {
            public void onNewIntent(Intent intent) {
                YSDKApi.handleIntent(intent);
            }
        });
        
        MainActivity.singleton.registerResumeHandler(new Runnable() {
            public void run() {
        		YSDKApi.onResume(mActivity);
            }
        });
        
        MainActivity.singleton.registerPauseHandler(new Runnable() {
            public void run() {
        		YSDKApi.onPause(mActivity);
            }
        });
        
        MainActivity.singleton.registerRestartHandler(new Runnable() {
            public void run() {
        		YSDKApi.onRestart(mActivity);
            }
        });
        
        MainActivity.singleton.registerStopHandler(new Runnable() {
            public void run() {
        		YSDKApi.onStop(mActivity);
            }
        });
        
        MainActivity.singleton.registerDestoryandler(new Runnable() {
            public void run() {
        		YSDKApi.onDestroy(mActivity);
        		// The receiver is unregistered only here, when the activity is destroyed.
        		if(null != lbm)
        		{
        			lbm.unregisterReceiver(mReceiver);
        		}
        	}
        });
        
        MainActivity.singleton.registerActivityResultHandler(new MainActivity.ActivityResultHandler() {
			public void onResult(int requestCode, int resultCode, Intent data) {
				YSDKApi.onActivityResult(requestCode, resultCode, data);
			}
		});
       
       //初始化支付相关信息
        if(resId == 0)
        {
        	// A name lookup that returns 0 when no such drawable exists; once nonzero, it is not
        	// repeated.
        	resId = mActivity.getResources().getIdentifier("sample_yuanbao", "drawable", mActivity.getPackageName());
        }
        if(appResData == null)
        {
        	Bitmap bitmap = BitmapFactory.decodeResource(mActivity.getResources(), resId);
        	ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
        	// PNG is lossless, so the quality value 100 has no effect. The bytes become the
        	// resource data argument of YSDKApi.recharge.
        	bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream); 
        	appResData = stream.toByteArray(); 
        }
    } 

	@Override
	public void loginByAccountType(String accountType)
	{
		// Set before any login starts, so later login() calls return at once, and logout and
		// showToastTips are enabled.
		mGameInit = true;
		int type = 0;
		// Matching is case-sensitive on two spellings each: "Qq" matches neither, leaves type at 0
		// and goes to the default branch. accountType must be non-null.
		if(accountType.equals("qq")||accountType.equals("QQ"))
		{
			type = EAccountType.eat_qq;
		}
		else if(accountType.equals("wx")||accountType.equals("WX"))
		{
			type = EAccountType.eat_weixin;
		}
		
		switch (type) {
		case EAccountType.eat_qq:
			YSDKApi.login(ePlatform.QQ);
			break;
		case EAccountType.eat_weixin:
			YSDKApi.login(ePlatform.WX);
			break;

		default:
			// Without an explicit account type, QQ is tried first if installed, then WX; with
			// neither installed the user only sees a toast.
			if(YSDKApi.isPlatformInstalled(ePlatform.QQ))
			{
				YSDKApi.login(ePlatform.QQ);
				
			}
			else if(YSDKApi.isPlatformInstalled(ePlatform.WX))
			{
				YSDKApi.login(ePlatform.WX);
			}
			else
			{
				Toast.makeText(mActivity,"没有安装微信或QQ", Toast.LENGTH_LONG).show();
			}
			break;
		}
		
	}
	
	@Override
    public void uninitialize() {
		// Cancels the waiting dialog if one was ever created; receiver cleanup happens in the
		// destroy handler instead.
		if(null != mAutoLoginWaitingDlg)
		{
			mAutoLoginWaitingDlg.cancel();
		}
	}

	/**
	 * Pending login result from setUserLoginRet, cleared by login once used.
	 */
	public UserLoginRet mRet = null;
	
	/**
	 * Open id of the logged-in user; sent as openId to the balance server and in the validPay
	 * record.
	 */
	public String userId = "";
	/**
	 * userKey holds the platform token read in recharge; pf and pfKey come from YSDK. All three
	 * are sent to both servers.
	 */
	public String userKey = "";
	public String pf = "";
	public String pfKey = "";

	
	/**
	 * "QQ" or "WX" once a login result sets it, else empty; recharge passes it back to
	 * loginByAccountType when no login record exists.
	 */
	public String mLoginPlatform = "";
	/**
	 * Gates login, logout and showToastTips; it is set by the first login or loginByAccountType
	 * call.
	 */
	public boolean mGameInit = false;
	@Override
    public void login()
    {
    	// Runs only once: the first call consumes mRet and sends JM_LOGIN. Later calls do nothing,
    	// even if setUserLoginRet supplies a new result.
    	if (mGameInit) {
			return;
		}
		mGameInit = true;
		if (null != mRet) {
	    	Log.d("openId", "openid:" + mRet.open_id);
			if (mRet.platform == ePlatform.QQ.val()) {
	        	userId = mRet.open_id;
	        	mLoginPlatform = "QQ";
			}
			else if (mRet.platform == ePlatform.WX.val()) {
				userId = mRet.open_id;
				mLoginPlatform = "WX";
			}
			// Platforms other than QQ and WX leave userId unchanged, so a previous id may be sent
			// again.
			sendLogin();
			mRet = null;
		}
	}     

	@Override
    public void logout()
    {
    	// Before the game has started a login, logout does nothing, neither notifying the game nor
    	// calling YSDK.
    	if (mGameInit) {
    		// JM_LOGOUT is sent with null here but with "" from sendLogout.
    		sendGameMessage(this, JM_LOGOUT, null);
        	YSDKApi.logout();
		}
	}
    
    /**
     * Asks the user which of two accounts to keep. The positive button calls switchUser(false) and
     * the neutral one switchUser(true); if the switch fails, the user is logged out.
     */
    public void showDiffLogin() {
		//弹窗，提醒用户当前拉起的账号与本地的账号不一致，需要选择登陆的是哪一个账号。
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle("异账号提示");
				builder.setMessage("你当前拉起的账号与你本地的账号不一致，请选择使用哪个账号登陆：");
				builder.setPositiveButton("本地账号", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showToastTips("选择使用本地账号");
						if (!YSDKApi.switchUser(false)) {
							logout();
						}
					}
				});
				builder.setNeutralButton("拉起账号", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showToastTips("选择使用拉起账号");
						if (!YSDKApi.switchUser(true)) {
							logout();
						}
					}
				});
				builder.show();
			}
		});
    }

 	@Override
	public void showUserCenter()
	{

    }

	@Override
	public void showGameBBS()
	{
		
    }
	
	public void showToastTips(final String msg) {
		// Toasts appear only after the game has started a login; earlier calls are dropped
		// silently.
		if(mGameInit)
			Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
	}
	
    /**
     * One pending order. recharge stores gold as ten times the requested amount, and the balance
     * dialog may replace it with the server balance.
     */
    public class RechargeInfo{
    	
		public int gold;
		public String charId;
 		public int serverId;
		public String orderId;
		public String charName;
		public int productId;
		public String serverName;
		public String account;
		public RechargeInfo() {
			gold = 0;
			orderId = "";
			serverId = 0;
			charName = "";
			charId = "" ;
			productId = 0;
			serverName = "";
			account = "";
		}
		
		public void setData(int gold,int serverId,String orderId,String charName,String charId
				,int productId,String serverName, String account)
		{
			this.gold = gold;
			this.serverId = serverId;
			this.orderId = orderId;
			this.charId = charId;
			this.charName = charName;
			this.productId = productId;
			this.serverName = serverName;
			this.account = account;
		}
		/**
		 * Resets to the same values as the constructor, so a cleared order has gold 0 and
		 * launchPay would refuse it.
		 */
		public void clearData() {
			gold = 0;
			orderId = "";
			serverId = 0;
			charName = "";
			charId = "" ;
			productId = 0;
			serverName = "";
			account = "";
		}
	}
    
    /**
     * The only order slot: each recharge overwrites it, and validPay and payListener clear it, so
     * only one payment can be in progress at a time.
     */
    public RechargeInfo mOrderData = new RechargeInfo(); 
	public void reRecharge()
	{
		// Dividing by 10 undoes the scaling in recharge: a stored 60 calls recharge with 6, which
		// stores 60 again, under a newly generated order id.
		recharge(mOrderData.serverId, mOrderData.gold/10, mOrderData.productId, mOrderData.charId
				, mOrderData.charName, mOrderData.orderId, mOrderData.serverName, mOrderData.account);
				
	};
	
    @Override
	public void recharge(final int serverId, final int gold, final int productId, final String charId
			, final String charName, final String oriOrderId, final String serverName, final String account)
	{ 	
		// The order id comes from genUUID, not from oriOrderId.
		String orderId = genUUID();
		mOrderData.setData(gold*10, serverId, orderId, charName, charId,productId,serverName, account);
		//先判断，如果未拉起，那么就拉起一下
		UserLoginRet ret = new UserLoginRet();
		YSDKApi.getLoginRecord(ret);
		// A nonzero flag means there is no usable login record; a login is started and this call
		// ends with the order left in mOrderData, without querying or paying.
		if(ret.flag != 0)
		{
			log("login platform:" + mLoginPlatform);
			// mLoginPlatform is still empty here if login never set it; loginByAccountType then
			// takes its default branch.
			loginByAccountType(mLoginPlatform);
		}
		else
		{
			//else中说明当前已经登陆了，可以直接去查询余额了。
			log("login record flag:" + ret.flag);

	        userId = ret.open_id;
	        // The token type read differs by platform, and any platform other than QQ is treated
	        // as WX for userKey and mLoginPlatform.
	        if (ret.platform == ePlatform.QQ.val()) {
	        	userKey = ret.getTokenByType(2).value;
	        	mLoginPlatform = "QQ";
			} else {
	        	userKey = ret.getTokenByType(3).value;
	        	mLoginPlatform = "WX";
			}
				        
	        pf = YSDKApi.getPf();
	        pfKey = YSDKApi.getPfKey();
	        if (ret.platform == ePlatform.WX.val()) {
	        	mChannel = "WX";
			} else {
	        	mChannel = "QQ";
			}

			// The balance query goes over the network, so it runs off the UI thread.
			new Thread(new Runnable() {
				public void run() {
					getBalance();
				}
			}).start();
		}
	}
    
    private void launchPay(int gold){
    	// gold here is mOrderData.gold, already scaled: a request of 6 passes "60" to YSDK. A
    	// cleared order (0) only shows a toast.
    	if(gold <= 0)
    	{
    		Toast.makeText(mActivity, "非法金额:" + gold + ",请重新打开充值界面", Toast.LENGTH_SHORT).show();
    		return ;
    	}
    	
	    
	    // The outcome arrives asynchronously in payListener.OnPayNotify.
	    YSDKApi.recharge(mZoneId, String.valueOf(gold), false , appResData, "ysdkExt", payListener);
    	
    }


    /**
     * Blocking GET that returns the body only for HTTP 200; any other status or an exception
     * yields "", which getBalance treats as a failed query.
     */
    private String getResponseFromPhp(String url)
	{
		DefaultHttpClient client = new DefaultHttpClient();

		Log.d("UnipayPlugAPI", "url=" + url);
		String response="";
		HttpGet httpGet= new HttpGet(url);
		try {
			HttpResponse httpResponse = client.execute(httpGet);
		    if (httpResponse.getStatusLine().getStatusCode() == 200) {
		    	response = EntityUtils.toString(httpResponse.getEntity());
		    	Log.i("收到php回复", response);
		    } 
		} catch (Exception e) {
	        e.printStackTrace();
		}
		// Aborting releases the request's connection whether or not the call succeeded.
		httpGet.abort();
		return response;		
	}
    
    private void getBalance()
	{  
		String encodedCharName = mOrderData.charName;
		try {
			// If encoding throws, the raw character name is sent instead.
			encodedCharName = URLEncoder.encode(mOrderData.charName, "UTF-8");
		} catch (Exception e) {
		}

		String postBody;
		// The amount sent is gold times ten again, so a recharge of 6 is stored as 60 and queried
		// as amt=600. The request blocks until the server answers, so recharge calls this on a
		// worker thread.
		postBody = BALANCE_URL + "?act=getBalance&serverId=" + mOrderData.serverId + "&amt=" + (mOrderData.gold * 10)
						+ "&charName=" + encodedCharName + "&zoneId=" + mZoneId + "&openId=" + userId
						+ "&openkey=" + userKey + "&pf=" + pf
						+ "&pfKey=" + pfKey + "&channel=" + mChannel;	

	    Log.d(tag, "url:" + postBody);
	    
        final String response = getResponseFromPhp(postBody);
        // The answer is handled back on the UI thread, where the dialog and the payment start.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
		        // Every path ends in a payment or a dialog: an empty reply, a status other than
		        // "0", unparsable JSON or a zero balance opens the payment screen with the stored
		        // amount.
		        if (!TextUtils.isEmpty(response)) {
		        	JSONObject res_json;
					try {
						res_json = new JSONObject(response);
			        	if (!res_json.getString("status").equals("0")) {
			        		//查询失败，直接发起支付
							launchPay(mOrderData.gold);
						} else {
							final int balance = Integer.parseInt(res_json.getString("balance"));
							Log.i("查询到游戏币余额为： ",String.valueOf(balance));
							if (balance==0) {
								launchPay(mOrderData.gold);
							} else {
								// With a nonzero balance, the user can claim it: confirming
								// replaces the order amount with the balance and records it
								// through validPay without opening the payment screen, while
								// cancelling pays the original amount.
								String content = "检测到您之前有"+balance+"元宝未到账，是否立即获取？";
								new AlertDialog.Builder(mActivity).setTitle("温馨提示").setMessage(content).setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										mOrderData.gold = balance;
										validPay();
									}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										launchPay(mOrderData.gold);
									}
								}).show();
							}
	        		
						}
					} catch (JSONException e) {
						e.printStackTrace();
						launchPay(mOrderData.gold);
					}  
		        } else {
		        	launchPay(mOrderData.gold);
		        }
            }
        });
	}
	
    /**
     * Builds the pay path and query and sends the game one string
     * "orderId|charId|gold|length|path". With orderId "A", charId "7", gold 60 and a 150-character
     * path it sends "A|7|60|150|/pay/and/ysc/pay.php?...". The length field lets the receiver take
     * the path exactly.
     */
    public void validPay() {
		String postBody;
		try {
			postBody = "/pay/and/ysc/pay.php?act=pay&orderId="
					+ URLEncoder.encode(mOrderData.orderId, "UTF-8") + "&serverId=" + mOrderData.serverId 
					+ "&amt=" + mOrderData.gold + "&charName=" + URLEncoder.encode(mOrderData.charName,"UTF-8") 
					+ "&zoneId=" + mZoneId + "&openId=" + URLEncoder.encode(userId, "UTF-8") + "&openkey="
					+ URLEncoder.encode(userKey,"UTF-8") + "&pf=" + URLEncoder.encode(pf,"UTF-8")
					+ "&pfKey=" + URLEncoder.encode(pfKey,"UTF-8") 
					+ "&channel=" + mChannel + "&charid=" + mOrderData.charId + "&product=" + mOrderData.productId;	
			
			String hValidPostLength = String.valueOf(postBody.length());
	        String data = mOrderData.orderId +"|"+ mOrderData.charId +"|" + mOrderData.gold + "|" + hValidPostLength +"|"+postBody; 
	        log(data);
	        sendGameMessage(this,JM_ADD_RECHARGE_RECORD, data);

		} catch (Exception e) {

		}
		
		// Runs even if building the message threw, so the order is cleared in every case.
		mOrderData.clearData();
	}
	
    
    
    public void log(String msg)
    {
    	Log.d(tag, msg);
    }
	
	/**
	 * Scans every installed package for a fixed name, ignoring case, and returns true at the first
	 * match.
	 */
	private boolean isTencentRechargeAvilible() {
		List<PackageInfo> installedPackages = mActivity.getPackageManager().getInstalledPackages(0);
		for (PackageInfo info : installedPackages) {
			String packageName = info.packageName;
			if (packageName.equalsIgnoreCase("com.tencent.unipay"))
			{
				return true;
			}
		}
		return false;
	}
	
	//-------------------------------------------------------------------------------------------------------
    // Send message to local broadcast
    //-------------------------------------------------------------------------------------------------------
	public void sendResult(String msg) {
		Log.d(tag, "send: " + msg);
		// Before initialize has set lbm, the message is only logged and not broadcast.
		if (null == lbm) {
			return;
		}
		Log.d(tag, "sended: " + msg);
		Intent intent = new Intent(LOCAL_ACTION);
		intent.putExtra("Result", msg);
		lbm.sendBroadcast(intent);
	}
	
	//-------------------------------------------------------------------------------------------------------
    // Check whether the given id matches the logged-in user id
    //-------------------------------------------------------------------------------------------------------
	public boolean isSamePlatformId(String pid)
	{
		// An empty userId always gives false, even if pid is also empty; otherwise the match is
		// exact and case-sensitive.
		if (userId.isEmpty() || userId == "")
		{
			return false;
		}
		
		return 0 == userId.compareTo(pid);
	}

	/**
	 * Handles each payment outcome. Only payState 0 with ret 0 keeps the order and posts to the
	 * handler, which then calls validPay; every other outcome broadcasts a message (an unknown
	 * payState broadcasts nothing) and clears the order.
	 */
	PayListener payListener = new PayListener() {
		@Override
		public void OnPayNotify(PayRet ret) {
			Log.d(tag,"OnPayNotify, ret:" + ret.ret + ", payState:" + ret.payState + ", ret:" + ret.toString());
			if (ret.ret == 0) {
				//ret==0表明支付调用成功，用户支付的结果见ret.payState的返回值。
				switch (ret.payState) {
					case -1:
						sendResult("用户支付结果未知，建议查询余额：" + ret.toString());
						break;
					case 0:
						sendResult("用户支付成功，支付金额"+ ret.realSaveNum +
								";使用渠道：" + ret.payChannel + ";发货状态：" + ret.provideState +
								";业务类型：" + ret.extendInfo + ";建议查询余额：" + ret.toString());
						
						//通知主线程发起支付校验，订单数据在校验后清空
						Message msg = new Message();
						// The handler checks only what; the bundle values are carried with the
						// message but not read there.
						msg.what = HMSG_WHAT;
						Bundle data = new Bundle();
						data.putInt(HMSG_KEY_STATE, ret.payState);
						data.putInt(HMSG_KEY_CODE, ret.ret);
						data.putString(HMSG_KEY_MESSAGE, ret.toString());
						msg.setData(data);
						handler.sendMessage(msg);
						
						return;
					case 1:
						sendResult("用户取消支付：" + ret.toString());
						break;
					case 2:
						sendResult("支付异常" + ret.toString());
						break;
				}
			} else {
				//ret!=0调用异常，根据错误码处理。
				switch (ret.flag) {
					case 4001:
						sendResult("用户取消支付：" + ret.toString());
						break;
					case 4002:
						sendResult("支付失败，参数错误" + ret.toString());
						break;
					default:
						sendResult("支付异常" + ret.toString());
						break;
				}
			}   
			mOrderData.clearData();
			
		}
		
	};
	
    /**
     * Identifies the success message that handleMessage turns into validPay; other what values are
     * ignored.
     */
    private final int HMSG_WHAT = 0x12345678;
    private final String HMSG_KEY_STATE = "hMsgState";
    private final String HMSG_KEY_CODE = "hMsgCode";
    private final String HMSG_KEY_MESSAGE = "hMsgMessage";

    /**
     * Created in a field initializer with no Looper argument, so it is bound to the looper of the
     * thread that constructs this provider, and validPay runs on that thread.
     */
    Handler handler = new Handler () {
		public void handleMessage(Message msg) {
			switch (msg.what) {
	        case HMSG_WHAT:
	        	validPay();
	            break;
	        default:
	            break;
			}
		}
	};
}
