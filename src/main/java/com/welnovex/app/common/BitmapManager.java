/*
 * Loads network images into ImageViews. loadBitmap shows a cached bitmap at once; otherwise it
 * shows the default bitmap and queues a download on a shared pool of five threads. A finished
 * download goes into the url cache as a soft reference and is handed to the main thread, which
 * sets it only if the view still maps to that url in imageViews. The cache, pool and view map are
 * static and shared by every instance; only the default bitmap and the handler belong to each
 * instance.
 */
package com.welnovex.app.common;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * 异步加载网络图片：先显示默认图片，在后台线程下载，下载完成后在主线程设置到ImageView上。
 * 下载的图片按url缓存在内存中。
 */
public class BitmapManager {

	/**
	 * Soft references let the system reclaim bitmaps under memory pressure; a cleared entry reads
	 * as a miss and triggers a new download.
	 */
	private static final Map<String, SoftReference<Bitmap>> cache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	private static final ExecutorService pool = Executors.newFixedThreadPool(5);
	// 每个ImageView最后一次要显示的url；列表复用的ImageView换了url时，旧的下载结果不再设置
	private static final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	private Bitmap defaultBmp;
	private Handler handler = new Handler(Looper.getMainLooper());

	public BitmapManager(Bitmap defaultBmp) {
		this.defaultBmp = defaultBmp;
	}

	public void loadBitmap(String url, ImageView imageView) {
		loadBitmap(url, imageView, false, 0);
	}

	/**
	 * 加载图片，rounded为true时图片显示为圆角，radius为圆角半径（像素）
	 */
	public void loadBitmap(final String url, final ImageView imageView,
			final boolean rounded, final float radius) {
		// Recorded before any early return, so a download still running for an older url on the
		// same view is dropped when it finishes.
		imageViews.put(imageView, url);
		Bitmap bitmap = getBitmapFromCache(url);
		if (bitmap != null) {
			// Rounding builds a new bitmap on each call while the cache keeps only the square
			// original, so one url can be shown square or with different radii.
			imageView.setImageBitmap(rounded ? toRoundCorner(bitmap, radius) : bitmap);
			return;
		}
		imageView.setImageBitmap(defaultBmp);
		pool.execute(new Runnable() {
			public void run() {
				final Bitmap bmp = downloadBitmap(url);
				// On a failed download the view keeps the default bitmap and nothing is cached, so
				// the next call for this url downloads again.
				if (bmp == null)
					return;
				cache.put(url, new SoftReference<Bitmap>(bmp));
				// ImageView may only be changed on the main thread, hence the post to a handler
				// bound to the main looper.
				handler.post(new Runnable() {
					public void run() {
						if (url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(rounded ? toRoundCorner(bmp, radius) : bmp);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmapFromCache(String url) {
		SoftReference<Bitmap> ref = cache.get(url);
		return ref == null ? null : ref.get();
	}

	private static Bitmap downloadBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			try {
				// decodeStream returns null for data it cannot decode, which the caller treats
				// like a failed download.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Draws an opaque rounded rectangle as a mask, then SRC_IN keeps the source pixels only where
	 * the mask is; e.g. radius 10 on a 100x100 bitmap leaves the corners outside 10-pixel arcs
	 * transparent.
	 */
	private static Bitmap toRoundCorner(Bitmap bitmap, float radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
