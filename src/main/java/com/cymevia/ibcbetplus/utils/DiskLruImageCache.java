/*
 * Keeps bitmaps on disk in a DiskLruCache, in a folder on external storage when it is mounted and
 * in the app cache folder otherwise. Bitmaps are compressed with the format and quality given at
 * construction and decoded again on read. Each key is MD5-hashed before it reaches the cache. When
 * the cache cannot be opened, every get returns null and every put does nothing.
 */
package com.cymevia.ibcbetplus.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DiskLruImageCache {
	private static final String TAG = "DiskLruImageCache";
	/**
	 * If open is given a different version than the one in the existing journal, DiskLruCache
	 * discards the existing entries.
	 */
	private static final int APP_VERSION = 1;
	/**
	 * Each entry has one file, so index 0 is used for both reading and writing.
	 */
	private static final int VALUE_COUNT = 1;

	private DiskLruCache diskCache = null;
	private CompressFormat compressFormat;
	private int quality;

	public DiskLruImageCache(Context context, String name, int size, CompressFormat compressFormat, int quality) {
		this.compressFormat = compressFormat;
		this.quality = quality;
		File root = EnvironmentHelper.getInstance().sdcardAvailable()
				? EnvironmentHelper.getInstance().sdcardRoot() : context.getCacheDir();
		try {
			diskCache = DiskLruCache.open(new File(root, name), APP_VERSION, VALUE_COUNT, size);
		} catch (IOException e) {
			CommonOperationUtil.log(TAG, "open " + name + ": " + e.getMessage());
		}
	}

	public Bitmap getBitmap(String key) {
		if (diskCache == null) {
			return null;
		}
		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = diskCache.get(diskKey(key));
			if (snapshot == null) {
				return null;
			}
			return BitmapFactory.decodeStream(new BufferedInputStream(snapshot.getInputStream(0)));
		} catch (IOException e) {
			CommonOperationUtil.log(TAG, "get " + key + ": " + e.getMessage());
			return null;
		} finally {
			if (snapshot != null) {
				snapshot.close();
			}
		}
	}

	public void put(String key, Bitmap bitmap) {
		if (diskCache == null) {
			return;
		}
		DiskLruCache.Editor editor = null;
		try {
			editor = diskCache.edit(diskKey(key));
			// DiskLruCache returns null while another edit of the same key is open, so this put is
			// then skipped.
			if (editor == null) {
				return;
			}
			boolean written;
			OutputStream out = new BufferedOutputStream(editor.newOutputStream(0));
			try {
				written = bitmap.compress(compressFormat, quality, out);
			} finally {
				out.close();
			}
			// A failed compress aborts the edit, so no partial file becomes the entry; flush after
			// commit writes the journal.
			if (written) {
				editor.commit();
				diskCache.flush();
			} else {
				editor.abort();
			}
		} catch (IOException e) {
			CommonOperationUtil.log(TAG, "put " + key + ": " + e.getMessage());
			if (editor != null) {
				editor.abortUnlessCommitted();
			}
		}
	}

	// DiskLruCache keys must match [a-z0-9_-]{1,64}; image names (e.g. "soccer.png") do not
	private static String diskKey(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
			// %032x pads with leading zeros, so every key is exactly 32 lowercase hex characters.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
