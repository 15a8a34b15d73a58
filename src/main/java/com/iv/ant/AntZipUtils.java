/*
 * Writes a directory tree into one zip file. zipFileAtPath opens the output stream and hands the
 * root folder to addFolder, which walks subdirectories recursively and copies each regular file
 * into its own entry.
 */
package com.iv.ant;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AntZipUtils {
    private static final String TAG = "AntZipUtils";

    /** Zips the files under srcDir (entries named relative to it) into zipPath; a missing srcDir gives an empty zip. */
    public static void zipFileAtPath(String srcDir, String zipPath) {
        ZipOutputStream zip = null;
        try {
            zip = new ZipOutputStream(new FileOutputStream(zipPath));
            addFolder(zip, new File(srcDir), "");
        } catch (IOException e) {
            // Failures are only logged, and the method returns normally either way.
            Log.e(TAG, "zip " + srcDir + " failed: " + e);
        } finally {
            try {
                if (zip != null) {
                    // Closing writes the zip's central directory, without which the archive cannot
                    // be read.
                    zip.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close " + zipPath + " failed: " + e);
            }
        }
    }

    private static void addFolder(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a readable directory, so such a folder adds
        // nothing.
        if (files == null) {
            return;
        }
        byte[] buffer = new byte[4096];
        for (File file : files) {
            if (file.isDirectory()) {
                // Directories get no entry of their own, so an empty subdirectory leaves nothing
                // in the archive.
                addFolder(zip, file, prefix + file.getName() + "/");
                continue;
            }
            zip.putNextEntry(new ZipEntry(prefix + file.getName()));
            FileInputStream in = new FileInputStream(file);
            try {
                int len;
                while ((len = in.read(buffer)) != -1) {
                    zip.write(buffer, 0, len);
                }
            } finally {
                // Closing in finally releases the file even when a read or write throws; that
                // exception then skips closeEntry and reaches zipFileAtPath.
                in.close();
            }
            zip.closeEntry();
        }
    }
}
