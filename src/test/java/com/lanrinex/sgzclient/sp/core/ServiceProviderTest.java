/*
 * Checks the game messages every provider handles through ServiceProvider: entering the game,
 * level changes, opening a URL, JPush alias and tags, the registration id and local notifications.
 * Each test launches MainActivity and drives GameSP.sp through handleGameMessage. It then reads
 * the results from engine() call strings, the activity's started intents and the static fields of
 * JPushInterface.
 */
package com.lanrinex.sgzclient.sp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushLocalNotification;

import com.lanrinex.sgzclient.ClientTestBase;
import com.lanrinex.sgzclient.MainActivity;

import org.junit.Test;

import java.util.List;
import java.util.Set;

public class ServiceProviderTest extends ClientTestBase {

    private static long sent() {
        // Counts every reply sent to the game, whatever its id.
        return engine().stream().filter(c -> c.startsWith("sendGameMessage(")).count();
    }

    @Test
    public void gameMessagesReachTheProvider() {
        MainActivity activity = launch();
        ServiceProvider sp = GameSP.sp;
        // Four fields leave m_ServerName empty; the fifth field sets it.
        sp.handleGameMessage(ServiceProvider.CM_USER_ENTER_GAME, "30/role1/server/2");
        assertEquals("", sp.m_ServerName);
        sp.handleGameMessage(ServiceProvider.CM_USER_ENTER_GAME, "30/role1/server/2/North");
        assertEquals("North", sp.m_ServerName);
        sp.handleGameMessage(ServiceProvider.CM_CHAR_LEVEL_CHANGE, "1/2/3/4");
        sp.handleGameMessage(ServiceProvider.CM_CHAR_LEVEL_UP, "2/North/5");

        sp.handleGameMessage(ServiceProvider.CM_OPEN_URL, "news.game.example/today");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://news.game.example/today"), browser.getData());

        sp.handleGameMessage(9999, "not understood");
        // Zero replies also covers the enter-game and level messages above, so none of them
        // answers the game.
        assertEquals(0, sent());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pushSettingsKeepAliasAndValidTags() {
        launch();
        ServiceProvider sp = GameSP.sp;
        sp.handleGameMessage(ServiceProvider.CM_SET_PUSH, "{\"type\":\"alias\",\"value1\":\"hero\"}");
        assertEquals("hero", JPushInterface.alias);
        // "tag" replaces the tag set, "addtag" adds to it, and an empty addtag value changes
        // nothing.
        sp.handleGameMessage(ServiceProvider.CM_SET_PUSH, "{\"type\":\"tag\",\"value1\":\"vip\"}");
        sp.handleGameMessage(ServiceProvider.CM_SET_PUSH, "{\"type\":\"addtag\",\"value1\":\"guild\"}");
        sp.handleGameMessage(ServiceProvider.CM_SET_PUSH, "{\"type\":\"addtag\",\"value1\":\"\"}");
        assertEquals(List.of("vip", "guild"), List.copyOf(JPushInterface.tags));
        // An empty "tag" value empties the set.
        sp.handleGameMessage(ServiceProvider.CM_SET_PUSH, "{\"type\":\"tag\",\"value1\":\"\"}");
        assertEquals(Set.of(), JPushInterface.tags);
        // Text that is not JSON is ignored and leaves the alias as it was.
        sp.handleGameMessage(ServiceProvider.CM_SET_PUSH, "not json");
        assertEquals("hero", JPushInterface.alias);
    }

    @Test
    public void regIdAndLocalNotifications() {
        MainActivity activity = launch();
        ServiceProvider sp = GameSP.sp;
        sp.handleGameMessage(ServiceProvider.CM_REQ_JPUSH_REG_ID, "");
        // The registration id comes back to the game as message 3101.
        assertTrue(engine().contains("sendGameMessage(3101, " + JPushInterface.getRegistrationID(activity) + ")"));

        long before = System.currentTimeMillis();
        // Fields are id/content/delay in seconds/flag: flag 0 schedules id 7 for 60 × 1000 ms
        // after now, and the check allows 5 s of slack.
        sp.handleGameMessage(ServiceProvider.CM_SET_LOCAL_NOTIFICATION, "7/Harvest ready/60/0");
        JPushLocalNotification scheduled = JPushInterface.localNotifications.get(7L);
        assertEquals("SGZ Client", scheduled.getTitle());
        assertEquals("Harvest ready", scheduled.getContent());
        long in = scheduled.getBroadcastTime().getTime() - before;
        assertTrue(in >= 60000 && in < 65000);

        // Flag 1 removes notification 7 instead of scheduling it.
        sp.handleGameMessage(ServiceProvider.CM_SET_LOCAL_NOTIFICATION, "7/Harvest ready/60/1");
        assertEquals(null, JPushInterface.localNotifications.get(7L));
        sp.handleGameMessage(ServiceProvider.CM_SET_LOCAL_NOTIFICATION, "8/Tomorrow/3600/0");
        // A delay of 0 removes the notification 8 scheduled just before.
        sp.handleGameMessage(ServiceProvider.CM_SET_LOCAL_NOTIFICATION, "8/Tomorrow/0/0");
        assertEquals(null, JPushInterface.localNotifications.get(8L));
    }
}
