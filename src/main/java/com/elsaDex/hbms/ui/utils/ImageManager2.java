/*
 * Loads scaled pictures from files into ImageViews. displayImage answers from the LRU cache when
 * it can; otherwise it shows the placeholder and submits one decode per key to a single background
 * thread. The finished decode is posted back to the main thread, which removes it from mPending,
 * caches it, and sets it on every view whose current key in mViewKeys still matches. mViewKeys and
 * mPending are not synchronized, so displayImage, stop and the posted results all run on the main
 * thread.
 */
package com.elsaDex.hbms.ui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.elsaDex.utils.Tools;

import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Shows album pictures from the cached files under <sdcard>/hbms/albumpic. The placeholder is shown
 * at once; the file is decoded and scaled off the main thread, kept in a memory cache, and set on
 * the main thread only if the ImageView still asks for that picture (list rows are recycled).
 * Called on the main thread.
 */
public class ImageManager2 {

	private static ImageManager2 instance;
	// Only local files are loaded, so the "client" that shutdownHttpClient releases is this pool.
	private static ExecutorService sLoaderPool;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final LruCache<String, Bitmap> mCache;
	/**
	 * Weak keys let recycled or destroyed views drop out without explicit removal; each value is
	 * the key of the picture that view should show now.
	 */
	private final WeakHashMap<ImageView, String> mViewKeys = new WeakHashMap<ImageView, String>();
	private final HashMap<String, Future<?>> mPending = new HashMap<String, Future<?>>();

	private ImageManager2() {
		// An eighth of the heap, counted in bytes by sizeOf: with a 64 MB heap, about 8 MB of
		// bitmaps stay cached before the least recently used are evicted.
		int cacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		mCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	/**
	 * One manager for the whole app, whatever screen asks for it.
	 */
	public static synchronized ImageManager2 from(Context context) {
		if (instance == null) {
			instance = new ImageManager2();
		}
		return instance;
	}

	/**
	 * path null (no cached picture) shows the placeholder only.
	 */
	public void displayImage(final ImageView view, final String path, int defaultResId,
			final int width, final int height) {
		if (path == null) {
			// Forgets the view's key, so a load still running for its old picture does not
			// overwrite the placeholder.
			mViewKeys.remove(view);
			view.setImageResource(defaultResId);
			return;
		}
		// The size is part of the key, so /a.jpg at 100x100 and at 200x200 are cached and loaded
		// separately.
		final String key = path + "_" + width + "x" + height;
		Bitmap cached = mCache.get(key);
		if (cached != null) {
			mViewKeys.put(view, key);
			view.setImageBitmap(cached);
			return;
		}
		if (key.equals(mViewKeys.get(view)) && mPending.containsKey(key)) {
			return;	// already on its way to this view
		}
		mViewKeys.put(view, key);
		view.setImageResource(defaultResId);
		// Another view already started this load; this view gets the result through the mViewKeys
		// scan when it arrives.
		if (mPending.containsKey(key)) {
			return;
		}
		mPending.put(key, loaderPool().submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decode(path, width, height);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Removed even on failure, so a later displayImage for the same key tries
						// the file again.
						mPending.remove(key);
						if (bitmap == null) {
							return;
						}
						mCache.put(key, bitmap);
						// Every view currently mapped to this key gets the picture, which covers
						// several rows showing the same file at the same size.
						for (ImageView v : mViewKeys.keySet()) {
							if (key.equals(mViewKeys.get(v))) {
								v.setImageBitmap(bitmap);
							}
						}
					}
				});
			}
		}));
	}

	/**
	 * Cancels the loads not done yet; later displayImage calls load again.
	 */
	public void stop() {
		for (Future<?> f : mPending.values()) {
			// A decode that is already running may still finish; its picture then goes into the
			// cache and only to views that displayImage has mapped to the key again.
			f.cancel(true);
		}
		mPending.clear();
		mViewKeys.clear();
	}

	/**
	 * Releases the loader threads; the next displayImage starts new ones.
	 */
	public static synchronized void shutdownHttpClient() {
		if (sLoaderPool != null) {
			sLoaderPool.shutdownNow();
			sLoaderPool = null;
		}
		if (instance != null) {
			// Without this, keys of loads dropped by shutdownNow would stay in mPending and keep
			// those pictures from ever being loaded.
			instance.mPending.clear();
		}
	}

	private static synchronized ExecutorService loaderPool() {
		if (sLoaderPool == null) {
			sLoaderPool = Executors.newSingleThreadExecutor();
		}
		return sLoaderPool;
	}

	private static Bitmap decode(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Picks the largest power of two that keeps both sides at least the target size. For
		// 1600x1200 at 200x200 it stops at 4, since at 8 the height would be 150.
		while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		// The sampled bitmap is then brought to the requested size by Tools.getBitmapThumbnail.
		return Tools.getBitmapThumbnail(BitmapFactory.decodeFile(path, opts), width, height);
	}
}
