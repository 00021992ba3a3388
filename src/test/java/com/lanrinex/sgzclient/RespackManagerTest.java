package com.lanrinex.sgzclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;

import com.lanrinex.sg2d.android.SG2DAppIniter;
import com.lanrinex.sg2d.android.SG2DNative;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class RespackManagerTest extends ClientTestBase {

    /**
     * An init term with no work of its own that records complete(); the flag is volatile because
     * waitFor polls it for installs that finish later.
     */
    static class Term extends SG2DAppIniter.InitTerm {
        volatile boolean completed;

        public void run() {
        }

        @Override
        public void complete() {
            completed = true;
        }
    }

    private static long extractions() {
        return engine().stream().filter(c -> c.startsWith("uncompressZipFile(")).count();
    }

    /** A package whose only entry is assets/common.sfd with these bytes, or with none. */
    private RespackManager packageWith(MainActivity activity, byte[] disk, boolean stored) throws Exception {
        File pkg = File.createTempFile("pkg", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg))) {
            // With no bytes given, the entry gets another name, so the package holds no disk at
            // all.
            ZipEntry e = new ZipEntry(disk == null ? "assets/other" : "assets/common.sfd");
            byte[] data = disk == null ? new byte[1] : disk;
            // A stored entry must have its size and CRC set before putNextEntry; a deflated entry
            // gets them from the stream.
            if (stored) {
                CRC32 crc = new CRC32();
                crc.update(data);
                e.setMethod(ZipEntry.STORED);
                e.setSize(data.length);
                e.setCrc(crc.getValue());
            }
            zip.putNextEntry(e);
            zip.write(data);
        }
        // Only the package path is overridden, so the manager reads this zip while every other
        // context call goes to the activity.
        return new RespackManager(new ContextWrapper(activity) {
            @Override
            public String getPackageResourcePath() {
                return pkg.getPath();
            }
        });
    }

    @Test
    public void installedDiskIsKeptUntilItsCrcDiffers() throws Exception {
        MainActivity activity = launch();
        SG2DNative.JNIProgressDialog progress = (SG2DNative.JNIProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof SG2DNative.JNIProgressDialog).findFirst().get();
        // Launch has already installed the disk once, and its progress dialog ends full at 8191,
        // the same figure as the installed file's length checked in StartTest.
        assertEquals(8191, progress.getMax());
        assertEquals(8191, progress.getProgress());
        assertEquals(1, extractions());

        RespackManager manager = new RespackManager(activity);
        String disk = manager.getReadOnlyDiskInstallLocation();
        Term kept = new Term();
        // The .crc file matches the package entry, so the install completes at once and no second
        // extraction happens.
        manager.installReadOnlyDisk(disk, kept);
        assertTrue(kept.completed);
        assertEquals(1, extractions());

        try (DataOutputStream crc = new DataOutputStream(new FileOutputStream(disk + ".crc"))) {
            // A CRC of 0 no longer matches the package, so the next install extracts again, and
            // the test waits for it to complete.
            crc.writeInt(0);
        }
        Term reinstalled = new Term();
        manager.installReadOnlyDisk(disk, reinstalled);
        waitFor(() -> reinstalled.completed);
        assertEquals(2, extractions());
    }

    @Test
    public void locationFollowsWhatThePackageHolds() throws Exception {
        MainActivity activity = launch();
        RespackManager manager = new RespackManager(activity);
        String installed = manager.getReadOnlyDiskInstallLocation();
        // An old disk larger than the free space is reclaimed by the install, so its place still has room.
        try (RandomAccessFile old = new RandomAccessFile(installed, "rw")) {
            old.setLength(2 * new File(installed).getParentFile().getFreeSpace());
        }
        assertEquals(installed, manager.getReadOnlyDiskInstallLocation());

        // A stored entry gives a location inside the package itself, so nothing needs extracting.
        assertEquals("./assets/common.sfd", packageWith(activity, new byte[]{1, 2, 3}, true).getReadOnlyDiskInstallLocation());

        // With no disk in the package, an existing installed disk is used and installing it
        // completes at once; once that file is gone, the location is empty and install throws an
        // Error with tip 19.
        RespackManager none = packageWith(activity, null, false);
        assertEquals(installed, none.getReadOnlyDiskInstallLocation());
        Term external = new Term();
        none.installReadOnlyDisk(installed, external);
        assertTrue(external.completed);

        assertTrue(new File(installed).delete());
        assertEquals("", none.getReadOnlyDiskInstallLocation());
        try {
            none.installReadOnlyDisk(installed, new Term());
            fail();
        } catch (Error e) {
            assertEquals(LanguageTips.getLanguageTips(19), e.getMessage());
        }

        try {
            // A deflated entry of zero bytes makes the location lookup throw an Error with tip 23.
            packageWith(activity, new byte[0], false).getReadOnlyDiskInstallLocation();
            fail();
        } catch (Error e) {
            assertEquals(LanguageTips.getLanguageTips(23), e.getMessage());
        }
    }

    @Test
    public void failedExtractionIsReported() {
        MainActivity activity = launch();
        RespackManager manager = new RespackManager(activity);
        String disk = manager.getReadOnlyDiskInstallLocation();
        File target = new File(disk);
        // A directory at the disk's path makes extraction fail; the term belongs to an
        // SG2DAppIniter, the failure shows as an InstallRes dialog with tip 22, and the term never
        // completes.
        assertTrue(target.delete() && target.mkdir());

        SG2DAppIniter initer = new SG2DAppIniter(activity);
        Term term = new Term();
        initer.addInitializer(term);
        manager.installReadOnlyDisk(disk, term);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("InstallRes", shadowOf(error).getTitle());
        assertEquals(LanguageTips.getLanguageTips(22), shadowOf(error).getMessage());
        assertFalse(term.completed);
    }
}
