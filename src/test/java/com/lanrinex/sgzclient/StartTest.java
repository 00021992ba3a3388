/*
 * Checks what a normal launch leaves behind: the engine parameters and application start, the
 * view, the orientation, the screen-on flag, the service provider, and the extracted disk with its
 * CRC file. It also checks that launch still works without the phone state permission.
 */
package com.lanrinex.sgzclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lanrinex.sg2d.android.GLESView;
import com.lanrinex.sgzclient.sp.MYSC.MYSCServiceProvider;
import com.lanrinex.sgzclient.sp.core.GameSP;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipFile;

public class StartTest extends ClientTestBase {

    @Test
    public void launchRunsTheWholeInitChain() throws Exception {
        MainActivity activity = launch();

        // The disk goes under the files directory, in a folder named after the application id that
        // applicationInitialize receives.
        String disk = activity.getFilesDir() + "/lanrinex/com.tencent.tmgp.scsg/common.sfd";
        assertTrue(engine().contains("applicationSetParam(readOnlyDisk, " + disk + ")"));
        assertTrue(engine().contains("applicationSetParam(language, zh-CN)"));
        assertTrue(engine().contains("applicationSetParam(spid, MYSC)"));
        assertTrue(engine().contains("applicationSetParam(loadingLogoName, loading.png)"));
        assertTrue(engine().stream().anyMatch(c -> c.startsWith("applicationInitialize(com.tencent.tmgp.scsg, ")));
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof GLESView);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(GameSP.sp instanceof MYSCServiceProvider);

        // The CRC file holds the package entry's CRC32 as a 4-byte int written by
        // DataOutputStream; the cast keeps the low 32 bits of the long so that the two values
        // compare.
        long crc;
        try (ZipFile pkg = new ZipFile(activity.getPackageResourcePath())) {
            crc = pkg.getEntry("assets/common.sfd").getCrc();
        }
        assertEquals(8191, new File(disk).length());
        try (DataInputStream in = new DataInputStream(new FileInputStream(disk + ".crc"))) {
            assertEquals((int) crc, in.readInt());
        }
    }

    @Test
    public void startsWithoutThePhoneStatePermission() {
        // Denying the permission makes the extrainfo parameter null, while other parameters such
        // as language are still set.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        launch();
        assertTrue(engine().contains("applicationSetParam(extrainfo, null)"));
        assertTrue(engine().contains("applicationSetParam(language, zh-CN)"));
    }
}
