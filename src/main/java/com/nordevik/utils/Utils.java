package com.nordevik.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class Utils {

	/** Memory class of the device in megabytes. */
	public static int getMemoryClass(Context context) {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}

	/** Power of two sample size that brings the encoded image in data down to about reqWidth x reqHeight. */
	public static int computeSampleSizeFromMemory(byte[] data, int offset, int length, int reqWidth, int reqHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, offset, length, opts);
		return computeSampleSize(opts, reqWidth, reqHeight);
	}

	/** As computeSampleSizeFromMemory, for a file; the descriptor's position is left where it was. */
	public static int computeSampleSizeFromFile(FileDescriptor fd, int maxWidth, int maxHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		FileChannel channel = new FileInputStream(fd).getChannel();
		try {
			long position = channel.position();
			BitmapFactory.decodeFileDescriptor(fd, null, opts);
			channel.position(position);
		} catch (IOException e) {
			return 1;
		}
		return computeSampleSize(opts, maxWidth, maxHeight);
	}

	private static int computeSampleSize(BitmapFactory.Options opts, int reqWidth, int reqHeight) {
		int sampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			while (opts.outWidth / (sampleSize * 2) >= reqWidth && opts.outHeight / (sampleSize * 2) >= reqHeight) {
				sampleSize *= 2;
			}
		}
		return sampleSize;
	}
}
