/*
 * Loads remote thumbnails into ImageViews through two cache levels: an in-memory LruCache and a
 * disk cache, both keyed by the last path segment of the image URL. loadThumbnail builds the full
 * URL and sets a memory hit directly. Otherwise it starts a ThumbnailTask that checks the disk
 * cache, downloads and samples the image, stores it in both caches, and sets it on the view in
 * onPostExecute. Tasks are tracked per view in a map that every caller locks on. Disk reads block
 * on mDiskCacheLock until the InitDiskCacheTask started by the constructor has built the cache.
 */
package com.cymevia.ibcbetplus.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.cymevia.ibcbetplus.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@SuppressLint("NewApi")
public class ThumbnailUtil {
	private static DiskLruImageCache mDiskLruCache;
	private static LruCache<String, Bitmap> mMemoryCache;
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 30; // 30MB
	private static BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	/**
	 * Holds the latest task per view so that a new request or reset() can cancel it; every access
	 * synchronizes on this map.
	 */
	private static HashMap<ImageView, ThumbnailTask> hmThumbnailTask = new HashMap<ImageView, ThumbnailTask>();
	public static int MAX_THUMBNAIL_CACHE_COUNT = 30;
	/**
	 * taskCount starts equal to taskCountLimit, so the cancel check in loadThumbnail passes from
	 * the very first request.
	 */
	private static int taskCount = MAX_THUMBNAIL_CACHE_COUNT, taskCountLimit = MAX_THUMBNAIL_CACHE_COUNT;
	private static boolean bPauseLoading = false;
	private static boolean bCacheThumb = EnvironmentHelper.getInstance().sdcardAvailable();
	private static File thumbFolder = null;

	private static final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	/**
	 * Both values are in KB to match sizeOf; for example, a 256 MB heap gives 262144 KB and a
	 * cache of 32768 KB.
	 */
	private static final int cacheSize = maxMemory / 8;
	private static final Object mDiskCacheLock = new Object();
	/**
	 * Stays true until InitDiskCacheTask finishes; getBitmapFromDiskCache waits on mDiskCacheLock
	 * while it is set.
	 */
	private static boolean mDiskCacheStarting = true;

	private Context context = null;

	private static ThumbnailUtil instance = null;

	/**
	 * Lazy singleton without locking, so it is meant to be called from one thread; the Context
	 * from the first call is kept for the life of the instance.
	 */
	public static ThumbnailUtil getInstance(Context context) {
		if (instance == null) {
			instance = new ThumbnailUtil(context);
		}
		return instance;
	}

	/**
	 * Keys stored during this run; doInBackground downloads any key not listed here again, even on
	 * a disk hit.
	 */
	private ArrayList<String> updateImageList = new ArrayList<String>();

	private ThumbnailUtil(Context context) {
		this.context = context;
		// One options object is shared by all tasks, so its bounds and sample fields are
		// overwritten by whichever task runs last.
		bitmapOptions.inPurgeable = true;
		bitmapOptions.inInputShareable = true;
		thumbFolder = new File(EnvironmentHelper.getInstance().sdcardRoot(), "IBCBET_IMG");
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// size in KB of the PNG-compressed bitmap
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				// The PNG is re-encoded on every put; a 40,000-byte PNG counts as 39 KB, and
				// anything under 1024 bytes counts as 0.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, bao);
				byte[] ba = bao.toByteArray();
				int size = ba.length;
				return size / 1024;
			}
		};

		new InitDiskCacheTask().execute();
	}

	public void loadThumbnail(ImageView imgView, int width, int height, String picUrl) {
		if (bPauseLoading) {
			return;
		}

		if (picUrl == null) {
			return;
		}

		if (picUrl.trim().equals(""))
			return;

		if (imgView == null) {
			return;
		}

		// For example, "img/a.png" becomes base + "/OneServer/img/a.png" with the key "a.png", so
		// two URLs that end in the same file name share one cache entry.
		picUrl = ConstantUtil.getDefaultAdapter(context, SharedPreferenceUtil.getInstance(context).getSiteID())[0] + "/OneServer/" + picUrl;
		String[] picUrlSplit = picUrl.split("/");

		// Clears a reused view so it does not show the previous image while this one loads.
		imgView.setImageBitmap(null);

		String type = picUrlSplit[picUrlSplit.length - 1];
		Bitmap bitmap = getBitmapFromMemCache(type);
		CommonOperationUtil.log("loadThumbnail", "updateSize():" + updateImageList.size());
		if (bitmap != null) {
			imgView.setImageBitmap(bitmap);
			CommonOperationUtil.log("loadThumbnail", "updateSize():load from memory");
		} else {
			try {
				try {
					ThumbnailTask t = new ThumbnailTask(imgView, width, height, picUrl, type);
					synchronized (hmThumbnailTask) {
						// Cancels the view's earlier task before replacing it, so a stale download
						// cannot overwrite the new image.
						if (taskCount >= taskCountLimit) {
							ThumbnailTask ttask = hmThumbnailTask.get(imgView);
							if (ttask != null) {
								ttask.cancel(true);
							}
						}
						taskCount++;
						hmThumbnailTask.put(imgView, t);
					}

					// Runs after the task is registered, so onCancelled and onPostExecute find
					// their map entry.
					t.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} finally {

			}

		}
	}

	public Bitmap getBitmapFromDiskCache(String key) {
		synchronized (mDiskCacheLock) {
			// Wait while disk cache is started from background thread
			while (mDiskCacheStarting) {
				try {
					mDiskCacheLock.wait();
				} catch (InterruptedException e) {
				}
			}
			if (mDiskLruCache != null) {
				return mDiskLruCache.getBitmap(key);
			}
		}
		return null;
	}

	public void reset() {
		synchronized (hmThumbnailTask) {
			Iterator<ThumbnailTask> it = hmThumbnailTask.values().iterator();
			while (it.hasNext()) {
				ThumbnailTask task = it.next();
				task.cancel(true);
			}
			hmThumbnailTask.clear();
		}
		// Only the limit is restored; taskCount keeps its value.
		taskCountLimit = MAX_THUMBNAIL_CACHE_COUNT;
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		// Add to memory cache as before
		if (getBitmapFromMemCache(key) == null) {
			addBitmapToMemoryCache(key, bitmap);
		}

		// Also add to disk cache
		synchronized (mDiskCacheLock) {
			// The disk copy is written only when absent, so a re-downloaded bitmap never replaces
			// an existing file.
			if (mDiskLruCache != null && mDiskLruCache.getBitmap(key) == null) {
				mDiskLruCache.put(key, bitmap);
			}
		}
		// The key is appended on every call, so it can appear more than once; the contains check
		// does not depend on that.
		updateImageList.add(key);
	}

	// accepts any host name without checking it
	final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	public void deleteCache() {
		// Only the key list is cleared, which makes each later load download again; neither cache
		// is emptied.
		updateImageList.clear();
	}

	private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
		private ImageView imgView = null;
		private String picUrl = null;
		private int width, height;
		private String type = null;

		public ThumbnailTask(ImageView imgView, int width, int height, String picUrl, String type) {
			this.type = type;
			this.imgView = imgView;
			this.width = width;
			this.height = height;
			this.picUrl = picUrl;
		}

		public String getPicUrl() {
			return picUrl;
		}

		@Override
		protected Bitmap doInBackground(Void... args) {
			CommonOperationUtil.log("ThumbnailUtil", "Load thumbnail from '" + picUrl + "'");
			Bitmap bmp = getBitmapFromDiskCache(type);
			if (bmp == null || !updateImageList.contains(type)) {
				try {
					if (!this.isCancelled()) {
						// First pass reads only the dimensions, so no pixel memory is allocated.
						bitmapOptions.inJustDecodeBounds = true;

						try {
							int ratio = 1, thumbnailSize = 200;
							InputStream is = getHttpConnection(picUrl);
							BitmapFactory.decodeStream(is, null, bitmapOptions);
							if (is != null) is.close();
							// A 1000 px wide image gives 1000/200 = 5; a 350 px image gives 1,
							// which means no downsampling.
							ratio = bitmapOptions.outWidth / thumbnailSize;
							if (ratio <= 1) ratio = 1;
							bitmapOptions.inJustDecodeBounds = false;
							bitmapOptions.inSampleSize = ratio;
							is = getHttpConnection(picUrl);
							try {
								// Download image as thumbnail anyway
								bmp = BitmapFactory.decodeStream(is, null, bitmapOptions);
							} finally {
								is.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}

						addBitmapToCache(type, bmp);
					}
				} catch (Exception e) {
					System.out.println("error path:" + picUrl);
					e.printStackTrace();
				} catch (Error err) {
					// Also catches Errors such as OutOfMemoryError during decoding; bmp keeps
					// whatever value it reached.
					err.printStackTrace();
				}
			}

			return bmp;
		}

		/**
		 * Returns null for any response other than 200 and when the request throws; HTTPS
		 * connections use the factory built from the bundled keystore.
		 */
		private InputStream getHttpConnection(String urlString) throws IOException {
			InputStream stream = null;
			URL url = new URL(urlString);

			URLConnection connection;
			if (url.getProtocol().toLowerCase().equals("https")) {
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				https.setSSLSocketFactory(getSSLSocketFactory());
				connection = https;
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}

			try {
				HttpURLConnection httpConnection = (HttpURLConnection) connection;
				httpConnection.setRequestMethod("GET");
				httpConnection.connect();

				if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					stream = httpConnection.getInputStream();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return stream;
		}

		private SSLSocketFactory getSSLSocketFactory() throws IOException {
			try {
				KeyStore trustStore = KeyStore.getInstance("BKS");
				// Trusts only the certificates in the BKS file from the assets, opened with the
				// password from the string resources; security exceptions are rethrown as
				// IOException.
				trustStore.load(context.getAssets().open(ConstantUtil.getBKSFile(context)), context.getString(R.string.passwd).toCharArray());
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(trustStore);
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(null, tmf.getTrustManagers(), null);
				return ssl.getSocketFactory();
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}

		// is invoked on the UI thread
		@Override
		protected void onCancelled(Bitmap bmp) {
			synchronized (hmThumbnailTask) {
				// Removes the entry only if this task still owns it, so cancelling an old task
				// leaves a newer task's entry in place.
				if (hmThumbnailTask.get(imgView) == this) {
					hmThumbnailTask.remove(imgView);
				}
			}
		}

		// is invoked on the UI thread
		@Override
		protected void onPostExecute(Bitmap bmp) {
			synchronized (hmThumbnailTask) {
				// A cancelled task gets onCancelled instead of this callback, so the entry removed
				// here belongs to this task.
				hmThumbnailTask.remove(imgView);
			}
			if (!this.isCancelled() && bmp != null) {
				imgView.setImageBitmap(bmp);
				imgView.invalidate();
			}
		}
	}

	private class InitDiskCacheTask extends AsyncTask<File, Void, Void> {
		@Override
		protected Void doInBackground(File... params) {
			synchronized (mDiskCacheLock) {
				// Up to 30 MB, with bitmaps stored as PNG at quality 100.
				mDiskLruCache = new DiskLruImageCache(context, "IBCBET_IMG", DISK_CACHE_SIZE, Bitmap.CompressFormat.PNG, 100);
				// The flag is cleared and waiters are woken while the lock is still held, so each
				// waiter sees the built cache when it wakes.
				mDiskCacheStarting = false; // Finished initialization
				mDiskCacheLock.notifyAll(); // Wake any waiting threads
				return null;
			}
		}
	}

}
