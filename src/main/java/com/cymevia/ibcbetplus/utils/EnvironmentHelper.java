/*
 * A lazily created singleton that reports whether external storage is mounted and gives its root
 * directory; DiskLruImageCache uses it to choose where to place its cache folder.
 */
package com.cymevia.ibcbetplus.utils;

import android.os.Environment;

import java.io.File;

public class EnvironmentHelper {
	private static EnvironmentHelper instance = null;

	public static synchronized EnvironmentHelper getInstance() {
		if (instance == null) {
			instance = new EnvironmentHelper();
		}
		return instance;
	}

	private EnvironmentHelper() {
	}

	public boolean sdcardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public File sdcardRoot() {
		return Environment.getExternalStorageDirectory();
	}
}
