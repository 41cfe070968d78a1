/*
 * Two bitmap file helpers: one writes a bitmap to disk as JPEG, creating parent directories first;
 * the other decodes a downsampled copy of an image file and center-crops it to a requested size.
 */
package com.welnovex.app.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

/**
 * 图片操作工具包
 */
public class ImageUtils {

	/**
	 * 把图片以JPEG格式写到SD卡上的filePath，quality为压缩质量（0-100）；目录不存在时先创建
	 */
	public static void saveImageToSD(String filePath, Bitmap bitmap, int quality)
			throws IOException {
		// A null bitmap writes nothing and creates no file or directory.
		if (bitmap != null) {
			File file = new File(filePath);
			File dir = file.getParentFile();
			if (dir != null && !dir.exists())
				dir.mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				bitmap.compress(CompressFormat.JPEG, quality, fos);
				fos.flush();
			} finally {
				fos.close();
			}
		}
	}

	/**
	 * 读取图片文件的缩略图（居中裁剪为w×h），读取失败返回null
	 */
	public static Bitmap loadImgThumbnail(String filePath, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// Bounds-only decode fills outWidth and outHeight without allocating any pixels.
		BitmapFactory.decodeFile(filePath, opts);
		// 先按比例缩小读取，避免把大图整张读进内存
		int sampleSize = 1;
		// Doubles the sample size while half the current size still covers w×h; e.g. a 1000×800
		// file for 100×100 stops at 8 (125×100), since 16 would give 62×50.
		while (opts.outWidth / (sampleSize * 2) >= w
				&& opts.outHeight / (sampleSize * 2) >= h) {
			sampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
		if (bitmap == null)
			return null;
		// The decoded input is recycled once the crop is made, so only the returned bitmap stays
		// in use.
		return ThumbnailUtils.extractThumbnail(bitmap, w, h,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}
}
