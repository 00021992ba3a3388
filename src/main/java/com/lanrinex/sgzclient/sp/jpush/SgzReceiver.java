/*
 * Receives JPush broadcasts and routes each one by its action. Registration and connection changes
 * are only logged. Custom messages, arrived notifications and rich-push callbacks are forwarded to
 * the game through ServiceProvider.sendGameMessage, using the shared GameSP.sp. A tapped
 * notification is reported back to JPush and opens PushActivity. Every broadcast is first logged
 * with a readable dump of its extras built by printBundle, and forwarding happens only while
 * GameSP.sp is set.
 */
package com.lanrinex.sgzclient.sp.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.lanrinex.sgzclient.MainActivity;
import com.lanrinex.sgzclient.sp.core.GameSP;
import com.lanrinex.sgzclient.sp.core.ServiceProvider;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SgzReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";

	enum ELocalNotificationId
	{
		eln_resource,
		eln_Guner,
		eln_Cannon,
		eln_Plane,
		eln_Tank,
		eln_Trap,
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

		// Read once so every branch below uses the same provider; null means nothing is forwarded
		// and the broadcast is only logged.
		ServiceProvider sp = GameSP.sp;
		
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
		

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
			// Custom messages reach the game only while MainActivity reports it is in the
			// foreground, and the payload sent is the EXTRA_EXTRA string, not the EXTRA_MESSAGE
			// text logged above.
			if(MainActivity.sIsForeground) {
				String message = bundle.getString(JPushInterface.EXTRA_EXTRA);
				if(sp != null){
					ServiceProvider.sendGameMessage(sp, ServiceProvider.JM_ACTION_MESSAGE_RECEIVED, message);
				}
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
			int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
			
			if(sp != null){
				// The integer notification id is sent as text, so id 42 becomes "42".
				ServiceProvider.sendGameMessage(sp, ServiceProvider.JM_ACTION_NOTIFICATION_RECEIVED, String.valueOf(notifactionId));
			}
			
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
			
			JPushInterface.reportNotificationOpened(context, bundle.getString(JPushInterface.EXTRA_MSG_ID));
			
			String notifyExtra = bundle.getString(JPushInterface.EXTRA_EXTRA);
			
			//打开自定义的Activity
			Intent i = new Intent(context, PushActivity.class);
			// Copies all extras so PushActivity sees the same message and notification fields.
			i.putExtras(bundle);
			// Required because a receiver's context is not an Activity, and starting an activity
			// from such a context needs a new task.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		   
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
			
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			String filePath = bundle.getString(JPushInterface.EXTRA_RICHPUSH_FILE_PATH);
			
			if(sp != null){
				ServiceProvider.sendGameMessage(sp, ServiceProvider.JM_ACTION_RICHPUSH_CALLBACK, extras);
			}
		} else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())){
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.w(TAG, "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
			if(MainActivity.singleton != null){
				String registrationID = JPushInterface.getRegistrationID(MainActivity.singleton);
			}
		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}
	
	// 打印所有的 intent extra 数据
 	private static String printBundle(Bundle bundle) {
        // Builds one "\nkey:..., value:..." line per extra. The notification id and the connection
        // flag are read with their typed getters because they are stored as int and boolean.
        // EXTRA_EXTRA is parsed as a JSON object and expanded into one line per field, so
        // {"a":"1","b":"2"} gives two lines tagged with the EXTRA_EXTRA key. Invalid JSON only
        // logs an error and adds no lines.
        StringBuilder sb = new StringBuilder();

        for (String key : bundle.keySet()) {
        	if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)){
        		sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
        	} else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)){
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			}else if(key.equals(JPushInterface.EXTRA_EXTRA)){
        		if (bundle.getString(JPushInterface.EXTRA_EXTRA).isEmpty()) {
        			Log.i(TAG, "This message has no Extra data");
        			// Moves to the next key, so an empty extra adds nothing to the dump.
        			continue;
        		}
        		
        		try {
        			JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
    				Iterator<String> it = json.keys();
    				
    				while (it.hasNext()) {
    					String myKey = it.next();
    					sb.append("\nkey:" + key + ", value: [" + myKey + " - " + json.optString(myKey) + "]");
    				}
        		} catch (JSONException e) {
        			Log.e(TAG, "Get message extra JSON error!");
        		}
        		
        	} else {
        		sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
        	}
        }
        return sb.toString();
	}
}
