// Stand-in for the JPush push service, which cannot run here; see README.
// It keeps what the client sets (alias, tags, local notifications by id, opened reports) and
// gives this install a registration id; nothing is pushed.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.android.data.JPushLocalNotification;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";

    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
    public static final String EXTRA_RICHPUSH_FILE_PATH = "cn.jpush.android.FILE_PATH";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

    public static String alias;
    public static Set<String> tags = new LinkedHashSet<String>();
    public static final Map<Long, JPushLocalNotification> localNotifications = new LinkedHashMap<Long, JPushLocalNotification>();
    public static final List<String> openedReports = new ArrayList<String>();

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    /** A random id kept for this install. */
    public static String getRegistrationID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("jpush_standin", Context.MODE_PRIVATE);
        String id = prefs.getString("registration_id", null);
        if (id == null) {
            // JPush returns an empty id until the device has registered; this stub makes and
            // stores one at the first call.
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("registration_id", id).apply();
        }
        return id;
    }

    public static void setAlias(Context context, String newAlias, TagAliasCallback callback) {
        alias = newAlias;
        // The callback runs at once, inside the call, with code 0; JPush sets the alias through
        // its server and calls back later.
        callback.gotResult(0, alias, tags);
    }

    public static void setTags(Context context, Set<String> newTags, TagAliasCallback callback) {
        tags = new LinkedHashSet<String>(newTags);
        callback.gotResult(0, alias, tags);
    }

    /** Drops null and empty tags. */
    public static Set<String> filterValidTags(Set<String> candidates) {
        Set<String> valid = new LinkedHashSet<String>();
        for (String tag : candidates) {
            if (tag != null && !tag.isEmpty())
                valid.add(tag);
        }
        return valid;
    }

    public static void addLocalNotification(Context context, JPushLocalNotification notification) {
        // Only stored in this stub; JPush also shows the notification at its broadcast time.
        localNotifications.put(notification.getNotificationId(), notification);
    }

    public static void removeLocalNotification(Context context, long notificationId) {
        localNotifications.remove(notificationId);
    }

    public static void reportNotificationOpened(Context context, String msgId) {
        openedReports.add(msgId);
    }
}
