/*
 * Makes the game's read-only disk file, the common.sfd entry inside the installed package,
 * available on storage. getReadOnlyDiskInstallLocationWithOptions picks where the disk should
 * live: an existing file when the package lacks the entry, a ./assets path when the entry is
 * stored uncompressed and can be read in place, or else the first storage directory with enough
 * free space. installReadOnlyDisk takes that location and compares the file's size and a .crc
 * sidecar with the package entry. Only when they differ does it extract the entry on a worker
 * thread behind a progress dialog, ending with term.complete() or term.reportError().
 */
package com.lanrinex.sgzclient;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.lanrinex.sg2d.android.SG2DAppIniter;
import com.lanrinex.sg2d.android.SG2DNative;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RespackManager {

    private Context mContext;
    /**
     * Entry path inside the application package archive, shared by the lookup and the extraction.
     */
    private static final String PackageDiskFileName = "assets/common.sfd";
    private static final String TAG = "RespackManager";

    public RespackManager(Context context) {
        this.mContext = context;
    }

    /**
     * Calls complete() and returns at once when nothing must be extracted. Otherwise complete() or
     * reportError() comes later from the worker thread, so callers must wait on term rather than
     * on the return. A missing entry with no external file throws Error on the calling thread.
     */
    public void installReadOnlyDisk(String readOnlyDiskLocation, final SG2DAppIniter.InitTerm term) {

        // An empty location means no disk was found, and a leading '.' marks the in-place ./assets
        // path, so neither needs extraction.
        if (readOnlyDiskLocation.isEmpty() || readOnlyDiskLocation.charAt(0) == '.') {
            if (term != null)
                term.complete();
            return;
        }
        final String archivePath = mContext.getPackageResourcePath();
        final SG2DNative.ZipLocalFileInfo zfInfo = new SG2DNative.ZipLocalFileInfo();
        if (!SG2DNative.getZipLocalFileInfo(archivePath,
                PackageDiskFileName, zfInfo)) {
            Log.d(TAG, "包中不包含只读磁盘");
            // Without the packaged entry, a disk already present at the location is accepted as it
            // is.
            if ((new File(readOnlyDiskLocation)).exists()) {
                Log.d(TAG, "存在外部只读RD于：" + readOnlyDiskLocation);
                if (term != null)
                    term.complete();
                return;
            }
            throw new Error(LanguageTips.getLanguageTips(19));
        }
        boolean isInstall = false;
        final File crcFile = new File(readOnlyDiskLocation + ".crc");
        final File readOnlyDisk = new File(readOnlyDiskLocation);

        // Reinstalls when the disk or its .crc file is missing, or when the disk size differs from
        // the entry's uncompressed size. The stored CRC is read only if these checks pass.
        if (!readOnlyDisk.exists() || !crcFile.exists()
                || readOnlyDisk.length() != zfInfo.uncompressedSize) {
            isInstall = true;
        } else {
            try {
                final DataInputStream inDataFile = new DataInputStream(
                        new FileInputStream(crcFile.getPath()));
                try {
                    // The .crc file holds one 4-byte big-endian int written by DataOutputStream. A
                    // short or unreadable file forces a reinstall.
                    int readFileCrc = inDataFile.readInt();
                    if (readFileCrc != zfInfo.crc32) {
                        isInstall = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    isInstall = true;
                } finally {
                    try {
                        inDataFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                isInstall = true;
            }
        }
        if (!isInstall) {
            if (term != null)
                term.complete();
            return;
        }

        // The dialog is shown on the calling thread, handed to uncompressZipFile, and dismissed
        // from the worker thread on both outcomes.
        final SG2DNative.JNIProgressDialog dialog = new SG2DNative.JNIProgressDialog(
                mContext, Resources.DefaultIcon);
        dialog.setTitle(LanguageTips.getLanguageTips(20));
        dialog.setMessage(LanguageTips.getLanguageTips(21));
        dialog.show();

        final String targetPath = readOnlyDiskLocation;

        Thread installThread = new Thread() {
            public void run() {
                try {
                    if (!SG2DNative.uncompressZipFile(archivePath,
                            PackageDiskFileName, targetPath, dialog)) {
                        // Throwing Error sends an extraction failure to the catch below, which
                        // reports it through term.
                        throw new Error(LanguageTips.getLanguageTips(22));
                    }
                    try {
                        // The CRC is recorded only after a successful extraction. A failure to
                        // write it is only logged, and completion is still reported.
                        DataOutputStream outDataFile = new DataOutputStream(
                                new FileOutputStream(crcFile.getPath()));
                        try {
                            outDataFile.writeInt((int) zfInfo.crc32);
                            outDataFile.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                outDataFile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                    if (term != null)
                        term.complete();

                } catch (Error e) {
                    // On the error path the progress dialog is dismissed and complete() is not
                    // called.
                    dialog.dismiss();
                    if (term != null)
                        term.reportError("InstallRes", e.getMessage());
                }
            }
        };
        installThread.start();
    }

    /**
     * Prefers reading an uncompressed packaged disk in place over extracting it.
     */
    public String getReadOnlyDiskInstallLocation() {
        return getReadOnlyDiskInstallLocationWithOptions(false);
    }

    public File getSDCardDir() {
        // Returns null when external storage is not mounted. The location search skips null
        // directories.
        String sdState = Environment.getExternalStorageState();
        if (sdState.equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory();
        } else {
            return null;
        }
    }

    public File getDataDir() {
        return mContext.getFilesDir();
    }

    public File getCacheDir() {
        return mContext.getCacheDir();
    }

    public String getReadOnlyDiskInstallLocationWithOptions(boolean cacheDirFirst) {

        // Fallback used only when the package's own info cannot be fetched.
        String readOnlyDiskRelPath = "lanrinex/sgz/common.sfd";

        PackageManager pn = mContext.getPackageManager();
        try {
            ApplicationInfo ai = pn.getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            // When the package name resolves, the relative path becomes
            // "/lanrinex/<package>/common.sfd"; the fallback has no leading slash, so appending
            // it to a directory path joins without a separator.
            readOnlyDiskRelPath = "/lanrinex/" + ai.packageName + "/common.sfd";
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "getReadOnlyDiskLocation:" + e.getMessage());
        }

        // Candidates are tried in this order: external storage before the app's private files
        // directory.
        File[] sdCardDirAry = new File[]{getSDCardDir(), getDataDir()};

        SG2DNative.ZipLocalFileInfo zfInfo = new SG2DNative.ZipLocalFileInfo();
        // Without the packaged entry, only a file that already exists in a candidate directory is
        // accepted. If none is found, the result is "", which installReadOnlyDisk treats as
        // nothing to install.
        if (!SG2DNative.getZipLocalFileInfo(mContext.getPackageResourcePath(),
                PackageDiskFileName, zfInfo)) {
            Log.d(TAG, "包中未包含只读磁盘，将从固定路径查找");
            for (int i = 0; i < sdCardDirAry.length; i++) {
                File sdCardDir = sdCardDirAry[i];
                if (sdCardDir != null) {
                    File tryReadOnlyDiskFile = new File(sdCardDir.getPath()
                            + readOnlyDiskRelPath);
                    if (tryReadOnlyDiskFile.exists()) {
                        Log.d(TAG, "找到RD文件于：" + tryReadOnlyDiskFile.getPath());
                        return tryReadOnlyDiskFile.getPath();
                    }
                }
            }
            return "";
        }
        // compressType 0 means the zip entry is stored uncompressed. Unless cacheDirFirst is set,
        // the entry is read from the package, and the leading '.' makes installReadOnlyDisk skip
        // extraction. cacheDirFirst does not change the candidate directories.
        if (zfInfo.compressType == 0 && !cacheDirFirst) {
            return "./assets/common.sfd";
        }

        long freeSpaceNeeded = zfInfo.uncompressedSize;
        // A zero or negative uncompressed size is rejected with an Error carrying a localized
        // message.
        if (freeSpaceNeeded <= 0) {
            throw new Error(LanguageTips.getLanguageTips(23));
        }

        for (int i = 0; i < sdCardDirAry.length; i++) {
            File sdCardDir = sdCardDirAry[i];
            if (sdCardDir != null) {
                File tryReadOnlyDiskFile = new File(sdCardDir.getPath()
                        + readOnlyDiskRelPath);
                long usableSpace = sdCardDir.getFreeSpace();
                if (tryReadOnlyDiskFile.exists()) {
                    // An existing disk counts as reclaimable space. Example: 70 MB free with a 30
                    // MB old disk gives 100 MB, enough for an 80 MB disk.
                    usableSpace += tryReadOnlyDiskFile.length();
                }
                if (usableSpace >= freeSpaceNeeded) {
                    Log.d(TAG,
                            "即将生成RD文件于：" + tryReadOnlyDiskFile.getPath());
                    return tryReadOnlyDiskFile.getPath();
                }
            }
        }
        // Reached when no candidate directory has enough room, so the caller gets null instead of
        // a path.
        return null;
    }

}
