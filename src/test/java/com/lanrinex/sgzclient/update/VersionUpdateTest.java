/*
 * Checks the update check the client runs at launch against version.json on the test game server.
 * A newer version brings up a dialog. Accepting it downloads the tiny package into external
 * storage under the package-and-version name, with a progress dialog, and then offers to install
 * it. A failed download instead offers the full package in a browser. Declining, or an unchanged
 * version, only logs. External storage is set as mounted before each test, and afterwards the
 * server is reset so that later launches find no update.
 */
package com.lanrinex.sgzclient.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.lanrinex.sg2d.android.SG2DNative;
import com.lanrinex.sgzclient.ClientTestBase;
import com.lanrinex.sgzclient.LanguageTips;
import com.lanrinex.sgzclient.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

public class VersionUpdateTest extends ClientTestBase {
    /**
     * The rest of version.json after the version value; it starts with the closing quote, so each
     * test writes "{\"version\": \"X" + URLS.
     */
    private static final String URLS = "\", \"releaseDate\": \"2026-12-01\", \"tinyPackage\": \"http://update.game.example/packages/tiny.apk\", "
            + "\"fullPackage\": \"http://update.game.example/packages/full.apk\"}";

    @Before
    public void sdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Later tests' starts find no update. */
    @After
    public void noUpdate() throws Exception {
        gameServer();
    }

    private static File download(String version) {
        // Where a downloaded package is expected: external storage, com.tencent.tmgp.scsg_ plus
        // the version plus .apk.
        return new File(Environment.getExternalStorageDirectory(), "com.tencent.tmgp.scsg_" + version + ".apk");
    }

    @Test
    public void acceptedUpdateDownloadsTheTinyPackageAndOffersIt() throws Exception {
        // After version.json come file-and-content pairs the server serves; here both packages
        // exist.
        gameServer("version.json", "{\"version\": \"2.0.0" + URLS, "packages/tiny.apk", "tiny package", "packages/full.apk", "full package");
        MainActivity activity = launch();
        AlertDialog ask = awaitDialog(LanguageTips.getLanguageTips(0) + " 2.0.0");
        click(ask, DialogInterface.BUTTON_POSITIVE);

        AlertDialog install = awaitDialog(LanguageTips.getLanguageTips(12));
        assertEquals("tiny package", new String(Files.readAllBytes(download("2.0.0").toPath())));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.getClass() == ProgressDialog.class).reduce((a, b) -> b).get();
        // The maximum is the package's byte count: "tiny package" is 12 bytes.
        assertEquals(12, progress.getMax());
        // The progress dialog is closed once the download ends.
        assertFalse(progress.isShowing());

        click(install, DialogInterface.BUTTON_POSITIVE);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The install is offered as ACTION_VIEW on the downloaded file with the package-archive
        // type.
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertEquals(Uri.fromFile(download("2.0.0")), started.getData());
    }

    @Test
    public void declinedUpdateDownloadsNothing() throws Exception {
        // Each test uses its own version, so a file another test downloaded cannot make exists()
        // true here.
        gameServer("version.json", "{\"version\": \"2.0.1" + URLS, "packages/tiny.apk", "tiny package");
        launch();
        click(awaitDialog(LanguageTips.getLanguageTips(0) + " 2.0.1"), DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> logged("VersionUpdate", "用户未启动更新"));
        assertFalse(download("2.0.1").exists());
    }

    @Test
    public void sameVersionAsksNothing() throws Exception {
        // 1.0.0 counts as the current version, as the log shows, so no question dialog opens; only
        // the engine's own progress dialogs were shown.
        gameServer("version.json", "{\"version\": \"1.0.0" + URLS);
        launch();
        waitFor(() -> logged("VersionUpdate", "已是最新版本"));
        assertTrue(ShadowDialog.getShownDialogs().stream().allMatch(d -> d instanceof SG2DNative.JNIProgressDialog));
    }

    @Test
    public void failedDownloadOffersTheBrowser() throws Exception {
        // No package files are served, so the download fails and the dialog with tip 2 offers the
        // fullPackage address.
        gameServer("version.json", "{\"version\": \"2.0.2" + URLS);
        MainActivity activity = launch();
        click(awaitDialog(LanguageTips.getLanguageTips(0) + " 2.0.2"), DialogInterface.BUTTON_POSITIVE);
        click(awaitDialog(LanguageTips.getLanguageTips(2)), DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("http://update.game.example/packages/full.apk"), browser.getData());
    }
}
