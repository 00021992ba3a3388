/*
 * Sends JPush broadcasts to the app's receiver and checks what reaches the game. A custom message
 * is sent as 3102 with its extra JSON, but only while the activity is not paused. A received
 * notification is sent as 3103 with its id, and a rich push as 3105 with its extra. An opened
 * notification is reported to JPushInterface and reaches MainActivity through PushActivity, which
 * hands on the extra and then finishes.
 */
package com.lanrinex.sgzclient.sp.jpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.lanrinex.sgzclient.ClientTestBase;
import com.lanrinex.sgzclient.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SgzReceiverTest extends ClientTestBase {

    /** The push service's part: a broadcast to the package's receiver. */
    private static void push(String action, Bundle extras) {
        // The category is the app's package name, as the receiver's filter expects; idling the
        // main looper runs the delivery before the test checks.
        Intent intent = new Intent(action).addCategory("com.tencent.tmgp.scsg").putExtras(extras);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bundle extras(String... keyAndValue) {
        Bundle b = new Bundle();
        // Arguments come in key-value pairs; an odd count throws ArrayIndexOutOfBoundsException at
        // keyAndValue[i + 1].
        for (int i = 0; i < keyAndValue.length; i += 2)
            b.putString(keyAndValue[i], keyAndValue[i + 1]);
        return b;
    }

    @Test
    public void pushesReachTheGame() {
        launch();
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, extras(JPushInterface.EXTRA_MESSAGE, "hi", JPushInterface.EXTRA_EXTRA, "{\"k\":\"v\"}"));
        assertTrue(engine().contains("sendGameMessage(3102, {\"k\":\"v\"})"));

        // Once the activity is paused, the same kind of message no longer reaches the game.
        controller.pause();
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, extras(JPushInterface.EXTRA_MESSAGE, "bg", JPushInterface.EXTRA_EXTRA, "{\"k\":\"bg\"}"));
        assertFalse(engine().contains("sendGameMessage(3102, {\"k\":\"bg\"})"));

        Bundle notified = new Bundle();
        // The notification id is an int extra, so extras(), which only puts strings, cannot build
        // this bundle.
        notified.putInt(JPushInterface.EXTRA_NOTIFICATION_ID, 42);
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, notified);
        assertTrue(engine().contains("sendGameMessage(3103, 42)"));

        push(JPushInterface.ACTION_RICHPUSH_CALLBACK, extras(JPushInterface.EXTRA_EXTRA, "{\"rich\":1}"));
        assertTrue(engine().contains("sendGameMessage(3105, {\"rich\":1})"));
    }

    @Test
    public void openedNotificationIsReportedAndBringsTheGameUp() {
        launch();
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, extras(JPushInterface.EXTRA_MSG_ID, "m1", JPushInterface.EXTRA_EXTRA, "{\"go\":\"mail\"}"));
        assertTrue(JPushInterface.openedReports.contains("m1"));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PushActivity.class.getName(), opened.getComponent().getClassName());

        // Starting PushActivity with the intent the receiver started shows the next hop: it opens
        // MainActivity with the same extra and finishes.
        PushActivity push = Robolectric.buildActivity(PushActivity.class, opened).create().get();
        Intent game = shadowOf(push).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("{\"go\":\"mail\"}", game.getStringExtra(JPushInterface.EXTRA_EXTRA));
        assertTrue(push.isFinishing());
    }
}
