/*
 * Loads song album pictures on background threads and caches them as soft references keyed by
 * song. Each result goes to an OnImageLoadListener through a Handler created with the loader.
 * lock() and unlock() gate the workers: while locked, new workers block on a shared monitor and
 * finished bitmaps are not delivered. Once lock() has cleared firstLoad, setLoadLimit() limits
 * loading to an inclusive position window; restore() reopens loading for every position.
 */
package com.elsaDex.hbms.ui.utils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;

import com.elsaDex.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class SyncImageLoader {
	private Object lock = new Object();
	private boolean mAllowLoad = true;
	/**
	 * True after construction and after restore(); while it is true a worker loads regardless of
	 * the position window.
	 */
	private boolean firstLoad = true;
	private int mStartLoadLimit = 0;
	private int mStopLoadLimit = 0;
	final Handler handler = new Handler();
	private HashMap<Song, SoftReference<Bitmap>> imageCache;
	public SyncImageLoader() {
		imageCache = new HashMap<Song, SoftReference<Bitmap>>();
	}

	
	/**
	 * A window whose start exceeds its stop is ignored and the old bounds stay; for example (8, 3)
	 * changes nothing.
	 */
	public void setLoadLimit(int startLoadLimit, int stopLoadLimit) {
		if (startLoadLimit > stopLoadLimit) {
			return;
		}
		mStartLoadLimit = startLoadLimit;
		mStopLoadLimit = stopLoadLimit;
	}
	
	
	public void restore() {
		mAllowLoad = true;
		firstLoad = true;
	}
	
	
	public void lock() {
		mAllowLoad = false;
		firstLoad = false;
	}
	
	
	public void unlock() {
		mAllowLoad = true;
		synchronized (lock) {
			lock.notifyAll();
		}
	}
	
	
	/**
	 * Starts one new thread per call. After waiting for unlock(), the worker loads if firstLoad is
	 * still set or if position lies in [mStartLoadLimit, mStopLoadLimit]. With limits 5..12 after
	 * a lock(), position 13 loads nothing.
	 */
	public void loadImage(final ImageView view, final Integer position, final Song song,final int thumbnail_width, final OnImageLoadListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {						
				synchronized (lock) {
					if (!mAllowLoad) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if (mAllowLoad && firstLoad) {
					loadImage(view, song, position, thumbnail_width, listener);
				}
				if (mAllowLoad && position <= mStopLoadLimit && position >= mStartLoadLimit) {
					loadImage(view, song, position, thumbnail_width, listener);
				}
			}
		}).start();
	}
	
	
	private void loadImage(final ImageView view,final Song song,final Integer mt, int album_thumbnail_width, final OnImageLoadListener mListener) {
		SoftReference<Bitmap> softRef;
		synchronized (imageCache) {
			softRef = imageCache.get(song);
		}
		// The soft reference may have been cleared; only a bitmap it still holds is served from
		// the cache, otherwise the picture is loaded again.
		final Bitmap cachedBitmap = softRef != null ? softRef.get() : null;
		if (cachedBitmap != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (mAllowLoad) {
						mListener.onImageLoad(view, cachedBitmap);
					}
				}
			});
		} else {
			try {		
				// Null when storage is unmounted or no picture file exists; a null bitmap is not
				// cached but is still passed to the listener.
				final Bitmap bitmap = loadImageFromSD(song,album_thumbnail_width);
				if (bitmap != null) {
					synchronized (imageCache) {
						imageCache.put(song, new SoftReference<Bitmap>(bitmap));
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (mAllowLoad) {
							mListener.onImageLoad(view, bitmap);
						}
					}
					
				});
			} catch (IOException e) {
				// Errors are reported with the position and, unlike bitmaps, are delivered even
				// while loading is locked.
				handler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onError(mt);
					}
				});		
				e.printStackTrace();
			}
		}
	}
	
	public static Bitmap loadImageFromSD(final Song song,int album_thumbnail_width) throws IOException  {		
		
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return null;
		}		

		// The file is named from the song's source id and song id under the external storage
		// directory; only its existence is tested here.
		File   f=new File(Environment.getExternalStorageDirectory()+"/hbms/albumpic/"+song.getSongSourceID() + "_" + song.getSongID()+".png");
		if(f.exists()){
			return Tools.getAlbumPictureFromRmmc(song, album_thumbnail_width, album_thumbnail_width);
		}
		return null;

	}
		


	public interface OnImageLoadListener {
		public void onImageLoad(ImageView view, Bitmap bitmap);
		public void onError(Integer t);
	}
	
}
