/*
 * Picks a cache directory and passes it to one recursive helper, which deletes the directory's
 * contents depth-first. The external directory is used only while storage reports MEDIA_MOUNTED.
 */
package com.meldalix.vvtrip.custom;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Empties the app's cache folders (the folders themselves stay).
 */
public class DataCleanManager {

	/** Deletes everything under /data/data/<package>/cache, Volley's disk cache included. */
	public static void cleanInternalCache(Context context) {
		deleteContents(context.getCacheDir());
	}

	/** Deletes everything under <external storage>/Android/data/<package>/cache when mounted. */
	public static void cleanExternalCache(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			deleteContents(context.getExternalCacheDir());
		}
	}

	private static void deleteContents(File dir) {
		// listFiles gives null for a null directory, a plain file or an unreadable directory, and
		// that null ends the recursion; this is how plain files stop the descent.
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Children are emptied before the delete because File.delete fails on a non-empty
			// directory. A failed delete is ignored and the loop goes on.
			deleteContents(file);
			file.delete();
		}
	}
}
