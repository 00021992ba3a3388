package com.lanrinex.sgzclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;

import com.lanrinex.sg2d.android.SG2DNative;
import com.lanrinex.sgzclient.sp.core.GameSP;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts each test as a new process would, and plays the device's and the engine's parts. */
@RunWith(RobolectricTestRunner.class)
public abstract class ClientTestBase {

    @Before
    public void newProcess() {
        // These statics outlive a test, so clearing them starts each test as a fresh process
        // would.
        MainActivity.singleton = null;
        SG2DNative.context = null;
        GameSP.sp = null;
        // Engine calls are read back from this log, so it starts empty.
        ShadowLog.clear();
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // 0x20000 is OpenGL ES 2.0 in reqGlEsVersion's major << 16 | minor form. Without it, init
        // stops with the OpenGL error.
        gles2.reqGlEsVersion = 0x20000;
        shadowOf(am).setDeviceConfigurationInfo(gles2);
    }

    protected ActivityController<MainActivity> controller;

    /** Launches the game and waits until its init chain has run. */
    protected MainActivity launch() {
        // setup() runs create, start and resume, but the init chain may go on after it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> activity.getGLESView() != null);
        return activity;
    }

    /** The handle that the engine stand-in answered to the first call that starts so. */
    public static String handle(String callStart) {
        for (String call : engine()) {
            if (call.startsWith(callStart))
                return call.substring(call.lastIndexOf(" = ") + 3);
        }
        throw new AssertionError("no " + callStart);
    }

    /** Runs the UI thread's due work until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails after 10 000 ms rather than hanging the run.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets worker threads make progress between idles.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs what was posted as the condition came true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the engine stand-in was handed, call by call. */
    public static List<String> engine() {
        List<String> calls = new ArrayList<String>();
        // Each engine call is one message under the tag "sgzClient".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("sgzClient"))
            calls.add(item.msg);
        return calls;
    }

    /** Waits until an alert dialog with this title shows. */
    public static AlertDialog awaitDialog(String title) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog's button; the dialog hands the press on through the UI thread. */
    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    /** Starts the stand-in game servers (stubs/server) on a new data folder holding these files. */
    public static Path gameServer(String... nameAndContent) throws Exception {
        Path data = Files.createTempDirectory("server");
        // Arguments pair a relative path with its content; an odd count throws on the missing
        // content.
        for (int i = 0; i < nameAndContent.length; i += 2) {
            Path file = data.resolve(nameAndContent[i]);
            Files.createDirectories(file.getParent());
            Files.write(file, nameAndContent[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        // The server class is loaded by name, so this code compiles without it.
        Class.forName("GameServer").getMethod("start", String.class, String.class)
                .invoke(null, data.toString(), System.getProperty("keystore"));
        return data;
    }

    /** Waits until the engine was handed this call. */
    public static void awaitEngine(String call) {
        waitFor(() -> engine().contains(call));
    }
}
