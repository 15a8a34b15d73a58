/*
 * Builds paths under the agent's root folder on external storage, and writes, copies and empties
 * files there. Every path comes from buildAbsolutePath. writeDisk and copyFile first create their
 * target folder through ensureFolder, then open their streams. I/O failures are logged rather than
 * thrown, and each opened stream is closed through close, whatever the outcome.
 */
package com.iv.ant;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Files of the agent, under <external storage>/AntConfig.AntAppRootFolder. */
public class AntFileUtils {
    private static final String TAG = "AntFileUtils";

    /** root[/folder][/file]; folder and file may be null. */
    public static String buildAbsolutePath(String folder, String file) {
        // Example: folder "cfg" and file "a.json" give <storage>/<root>/cfg/a.json, and both null
        // give the root folder alone.
        String path = Environment.getExternalStorageDirectory() + "/" + AntConfig.AntAppRootFolder;
        if (folder != null) {
            path += "/" + folder;
        }
        if (file != null) {
            path += "/" + file;
        }
        return path;
    }

    public static File ensureFolder(String folder) {
        File dir = new File(buildAbsolutePath(folder, null));
        // mkdirs also creates missing parent folders and does nothing when the folder already
        // exists, so no existence check is needed first.
        dir.mkdirs();
        return dir;
    }

    public static void writeDisk(String folder, String fileName, byte[] data) {
        OutputStream out = null;
        try {
            // FileOutputStream truncates an existing file, so the data replaces the old contents
            // rather than being appended.
            out = new FileOutputStream(new File(ensureFolder(folder), fileName));
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "writeDisk " + fileName + " failed: " + e);
        } finally {
            close(out);
        }
    }

    public static String fileNameFromUrl(String path) {
        // With no '/' present, lastIndexOf gives -1 and the whole string is returned. Example:
        // "a/b/c.jpg" gives "c.jpg".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String folderPathOfFile(String path) {
        int end = path.lastIndexOf('/');
        // Example: "a/b/c.jpg" gives "a/b", and a path with no '/' gives "".
        return end < 0 ? "" : path.substring(0, end);
    }

    public static void copyFile(String srcFolder, String fileName, String dstFolder, boolean overwrite) {
        File dst = new File(ensureFolder(dstFolder), fileName);
        // An existing destination with overwrite off returns before the source is even opened.
        if (dst.exists() && !overwrite) {
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(buildAbsolutePath(srcFolder, fileName));
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // Only the len bytes actually read are written, so a short last block is copied
                // without padding.
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            Log.e(TAG, "copyFile " + fileName + " failed: " + e);
        } finally {
            close(in);
            close(out);
        }
    }

    /** Removes all files and folders in dir, keeping dir. */
    public static void emptyDir(String dir) {
        // listFiles returns null when dir is missing or is not a directory, and then nothing is
        // removed.
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Children are removed first because File.delete fails on a folder that still has
                // entries.
                emptyDir(file.getPath());
            }
            file.delete();
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "close failed: " + e);
        }
    }
}
