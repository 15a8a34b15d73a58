/*
 * Static helpers that map a camera URL path onto a two-level folder layout under external storage
 * and save downloaded image bytes there. The last two path segments become the album folder and
 * the file name; saveImageToStorage creates the folders, probes that they accept writes, confirms
 * the target stays inside the app root, then writes the buffer. Storage helpers return null or
 * false when external storage is not mounted, and the save reports its outcome as one of the ERR_
 * codes.
 */
package com.nordevik.utils;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public final class FileUtils {

	private static final String TAG = "FileUtils";
	private static final boolean DEBUG = false;

	/**
	 * Every folder created and every path built by these helpers sits directly under this folder
	 * in the external storage root.
	 */
	public static final String APP_ROOT_FOLDER = "WeyeFeye";
	public static final int ERR_UNKONWN = 0;
	public static final int ERR_MOUNT_FAIL = 1;
	public static final int ERR_READONLY = 2;
	public static final int ERR_IO_ERROR = 3;
	public static final int ERR_NO_SPACE = 4;
	public static final int ERR_NOT_FOUND = 5;
	/**
	 * Success is -1, so it never collides with the failure codes 0 to 5.
	 */
	public static final int ERR_NONE = -1;

	public static String folderNameFromUrl(URL url) {
		return folderNameFromUrl(url.getPath());
	}

	/**
	 * For "/DCIM/100ABC/IMG_1.JPG" the last slashes are at 12 and 5, giving "100ABC"; a path with
	 * a single leading slash gives "", and a path with no slash throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String folderNameFromUrl(String urlPath) {
		int indexLastSlash = urlPath.lastIndexOf('/');
		int indexSecondLastSlash = urlPath.lastIndexOf('/', indexLastSlash - 1);
		String folderName = urlPath.substring(indexSecondLastSlash + 1,
				indexLastSlash);
		return folderName;
	}

	public static String fileNameFromUrl(URL url) {
		return fileNameFromUrl(url.getPath());
	}

	/**
	 * Takes everything after the last slash; with no slash the whole string is returned, with a
	 * trailing slash "".
	 */
	public static String fileNameFromUrl(String urlPath) {
		int indexLastSlash = urlPath.lastIndexOf('/');
		String fileName = urlPath.substring(indexLastSlash + 1);
		return fileName;
	}

	public static boolean checkFileExists(URL url) {
		String folderName = folderNameFromUrl(url);
		String fileName = fileNameFromUrl(url);

		String absPath = buildAbsolutePath(folderName, fileName);
		if (absPath == null) {
			return false;
		}

		File f = new File(absPath);

		return f.exists();
	}

	public static boolean checkFileExists(String absPath) {
		if (absPath == null) {
			return false;
		}

		File f = new File(absPath);

		return f.exists();
	}

	/**
	 * mkdir creates only one level, so the root is made first; existence is rechecked rather than
	 * trusting mkdir's ignored result. Returns null if unmounted or either folder is missing
	 * afterwards.
	 */
	public static File ensureFolder(String folderName) {
		File folder = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {

			File sdCard = Environment.getExternalStorageDirectory();
			File rootFolder = new File(sdCard, APP_ROOT_FOLDER);

			if (!rootFolder.exists()) {
				rootFolder.mkdir();
			}

			if (!rootFolder.exists()) {
				return null;
			}

			folder = new File(rootFolder, folderName);

			if (!folder.exists()) {
				folder.mkdir();
			}

			if (!folder.exists()) {
				return null;
			}
		}
		return folder;
	}

	/**
	 * Builds the same layout as ensureFolder as a string only, without touching the disk.
	 */
	public static String buildAbsolutePath(String folderName, String fileName) {
		String absPath = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {

			File sdCard = Environment.getExternalStorageDirectory();
			String path = sdCard.getPath();

			StringBuilder sb = new StringBuilder();
			sb.append(path).append("/").append(APP_ROOT_FOLDER).append("/")
					.append(folderName).append("/").append(fileName);
			absPath = sb.toString();
		}
		return absPath;
	}

	public static boolean storageWritable(File folder) {
		boolean writable = false;
		// A probe file is written and closed, then deleted in finally, so true means a real write
		// succeeded.
		File test = new File(folder, ".writable");
		BufferedOutputStream bosTest = null;
		try {
			bosTest = new BufferedOutputStream(
					new FileOutputStream(test));
			bosTest.write("test!".getBytes(), 0, "test!".getBytes().length);
			bosTest.close();
			writable = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bosTest != null)
					bosTest.close();
			} catch (IOException e) {
			}
			test.delete();
		}

		return writable;
	}

	public static boolean isRawFile(URL url) {
		return isRawFile(url.getPath());
	}
	
	public static boolean isValidJpeg(URL url) {
		boolean result = true;
		if (isRawFile(url.getPath())) {
			result = false;
		}

		if (isThumb(url)) {
			result = false;
		}
		return result;
	}

	public static boolean isThumb(URL url) {
		return isThumb(url.toString());
	}

	/**
	 * The full URL string is searched, so a "thumb=1" query parameter is found even though getPath
	 * would drop it.
	 */
	public static boolean isThumb(String urlToString) {
		boolean result = false;
		if (urlToString.contains("thumb=1")) {
			result = true;
		}
		return result;
	}

	/**
	 * The match is case-sensitive, so ".cr2" is not treated as raw.
	 */
	public static boolean isRawFile(String urlPath) {
		return urlPath.endsWith(".CR2") || urlPath.endsWith(".NEF");
	}

	/**
	 * Returns one of the ERR_ result codes.
	 */
	public static int saveImageToStorage(URL url, byte[] buffer, int size) {
		String folderName = folderNameFromUrl(url);
		String fileName = fileNameFromUrl(url);

		File album = ensureFolder(folderName);
		if (album == null) {
			return ERR_MOUNT_FAIL;
		}

		if (!storageWritable(album)) {
			return ERR_READONLY;
		}
		File output = new File(album, fileName);
		File rootFolder = new File(Environment.getExternalStorageDirectory(),
				APP_ROOT_FOLDER);
		// A folder segment of ".." puts the album at the root's parent, so the canonical output
		// falls outside the root and ERR_NOT_FOUND is returned.
		if (!isWithinFolder(rootFolder, output)) {
			return ERR_NOT_FOUND;
		}
		if (output.exists()) {
		}

		FileOutputStream fouput = null;
		try {
			fouput = new FileOutputStream(output);
			BufferedOutputStream bos = new BufferedOutputStream(fouput);
			bos.write(buffer, 0, size);
			bos.close();
			return ERR_NONE;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return ERR_NOT_FOUND;
		} catch (Exception e) {
			e.printStackTrace();
			return ERR_IO_ERROR;
		} finally {
			// Closes the raw stream when the write threw before bos.close ran.
			try {
				if (fouput != null)
					fouput.close();
			} catch (IOException e) {
			}
		}
	}

	private static boolean isWithinFolder(File base, File file) {
		try {
			// The trailing separator keeps a sibling whose name merely starts with the root's name
			// from passing; canonicalization failure counts as outside.
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

}
