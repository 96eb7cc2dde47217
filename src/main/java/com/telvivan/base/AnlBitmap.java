/*
 * Shows http pictures in ImageViews: display records which URL each view wants, serves hits from a
 * shared LRU memory cache, and sends misses to a three-thread pool. Each finished download is
 * cached and posted back to the main thread, and it is applied only if the view still wants that
 * URL. The cache, pool and wanted map are static, so every instance shares them.
 */
package com.telvivan.base;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Loads pictures from http URLs into ImageViews, keeping them in a memory cache.
 */
public class AnlBitmap {
	/**
	 * The budget is one eighth of the heap limit, in bytes, because sizeOf counts bitmap bytes; a
	 * 256 MB limit gives a 32 MB cache with least recently used eviction.
	 */
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "AnlBitmap");
		t.setDaemon(true);
		return t;
	});
	/** The URL each view asked for last (main thread only), so a late answer cannot overwrite it. */
	private static final Map<ImageView, String> WANTED = new WeakHashMap<ImageView, String>();
	/**
	 * Each instance posts its results through its own main-looper handler; the Context passed to
	 * create is not used.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private AnlBitmap() {
	}

	public static AnlBitmap create(Context context) {
		return new AnlBitmap();
	}

	public void display(final ImageView imageView, final String uri) {
		// The URL is recorded before the empty check, so an empty uri still stops an older pending
		// load from landing; the view keeps whatever image it showed.
		WANTED.put(imageView, uri);
		if (TextUtils.isEmpty(uri)) {
			return;
		}
		Bitmap cached = CACHE.get(uri);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// Two display calls for the same uncached URL both download it; the later put simply
		// replaces the cache entry.
		EXECUTOR.execute(() -> {
			final Bitmap bitmap = load(uri);
			if (bitmap == null) {
				return;
			}
			CACHE.put(uri, bitmap);
			handler.post(() -> {
				// If the view has since been given another URL, or an empty one, this result is
				// only cached and not shown.
				if (uri.equals(WANTED.get(imageView))) {
					imageView.setImageBitmap(bitmap);
				}
			});
		});
	}

	private static Bitmap load(String uri) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// Integer division keeps every 2xx code: 200 and 206 give 2, while 304 gives 3 and
			// returns null. Null results, including failed decodes, are never cached.
			if (conn.getResponseCode() / 100 != 2) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
