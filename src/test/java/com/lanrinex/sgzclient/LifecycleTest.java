/*
 * Checks how MainActivity handles the back key before and after init, how it runs registered
 * lifecycle handlers, and that a device without OpenGL ES 2 gets the init error dialog instead of
 * a view. Each test drives the activity through Robolectric and reads dialogs and engine calls
 * back through ClientTestBase.
 */
package com.lanrinex.sgzclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class LifecycleTest extends ClientTestBase {

    @Test
    public void backBeforeTheEngineWaitsForInit() {
        // Only create() runs and nothing waits for init, so back must neither finish the activity
        // nor reach the engine.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertFalse(engine().stream().anyMatch(c -> c.startsWith("applicationDoCustomExit")));
    }

    @Test
    public void backAsksTheEngineThenTheQuitDialog() {
        MainActivity activity = launch();
        activity.onBackPressed();
        assertTrue(engine().contains("applicationDoCustomExit(null) = false"));
        AlertDialog quit = awaitDialog(LanguageTips.getLanguageTips(15));
        // Negative dismisses the dialog and keeps the game running; a second back brings the
        // dialog again, and positive then finishes the activity.
        click(quit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        click(awaitDialog(LanguageTips.getLanguageTips(15)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backHandlersReplaceTheQuitDialog() {
        MainActivity activity = launch();
        List<String> ran = new ArrayList<String>();
        // A registered back handler runs in place of the quit dialog.
        activity.registerOnBackPressedHandler(() -> ran.add("back"));
        activity.onBackPressed();
        assertEquals(List.of("back"), ran);
        assertTrue(org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof AlertDialog
                && LanguageTips.getLanguageTips(15).equals(shadowOf((AlertDialog) d).getTitle())));
    }

    @Test
    public void handlersRunInOrderAndAThrowingOneIsSkipped() {
        MainActivity activity = launch();
        List<String> ran = new ArrayList<String>();
        // This pause handler throws, yet the next one is expected to run, so one failing handler
        // does not stop the rest.
        activity.registerPauseHandler(() -> { throw new IllegalStateException(); });
        activity.registerPauseHandler(() -> ran.add("pause"));
        activity.registerStopHandler(() -> ran.add("stop"));
        activity.registerStartHandler(() -> ran.add("start"));
        activity.registerResumeHandler(() -> ran.add("resume 1"));
        activity.registerResumeHandler(() -> ran.add("resume 2"));
        activity.registerWindowFocusChanged(focus -> ran.add("focus " + focus));
        activity.registerPreActivityResultHandler((req, rst, data) -> ran.add("pre result " + req));
        activity.registerActivityResultHandler((req, rst, data) -> ran.add("result " + req));
        activity.registerPreNewIntentHandler(intent -> ran.add("pre intent"));
        activity.registerNewIntentHandler(intent -> ran.add("intent"));
        activity.registerSaveInstanceStateHandler(state -> ran.add("save"));
        activity.registerConfigChangeHandler(config -> ran.add("config"));
        activity.registerRequestPermissionsHandlers((req, p, g) -> ran.add("permissions " + req));

        // The controller steps and direct calls fire each kind of handler once. The expected list
        // follows that order, keeps the two resume handlers in registration order and puts each
        // pre handler before its main one.
        controller.pause().stop().restart().resume().windowFocusChanged(true);
        activity.onActivityResult(7, 0, null);
        activity.onNewIntent(new Intent());
        controller.saveInstanceState(new android.os.Bundle()).configurationChange(new android.content.res.Configuration());
        activity.onRequestPermissionsResult(9, new String[0], new int[0]);
        assertEquals(List.of("pause", "stop", "start", "resume 1", "resume 2", "focus true", "pre result 7", "result 7",
                "pre intent", "intent", "save", "config", "permissions 9"), ran);
    }

    @Test
    public void anInitErrorShowsItsDialog() {
        ActivityManager am = (ActivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // A fresh ConfigurationInfo leaves the GL ES version unset and replaces the 2.0 config set
        // by the base class, so init fails its OpenGL check.
        shadowOf(am).setDeviceConfigurationInfo(new ConfigurationInfo());
        // setup() is used instead of launch(), which would wait for a GLES view that never comes.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog error = awaitDialog("InitApp");
        assertEquals("OpenGL 2.0 unsupport!", shadowOf(error).getMessage());
        assertEquals(LanguageTips.getLanguageTips(8), error.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(null, activity.getGLESView());
    }
}
