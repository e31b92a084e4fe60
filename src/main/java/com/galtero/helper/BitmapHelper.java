package com.galtero.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Bitmap decoding and scaling helpers. They may run on any thread.
 */
public class BitmapHelper {
	private static final String LOG_TAG = "BitmapHelper";

	private BitmapHelper() {
	}

	/**
	 * Decodes the image file at path.
	 * @param tempStorage reusable decoding buffer, or null
	 * @return the bitmap, or null on failure
	 */
	public static Bitmap loadFromFile(String path, byte[] tempStorage) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inDither = true;
		if (tempStorage != null) {
			opts.inTempStorage = tempStorage;
		}
		return decode(path, opts);
	}

	/**
	 * Decodes the image file at path and scales it to width x height.
	 * A size that is &lt;= 0 is derived from the other one keeping the aspect ratio.
	 * @param exactSize true: scale to width x height even if that distorts the image;
	 *                  false: keep the aspect ratio and fit into width x height
	 * @return the bitmap, or null on failure
	 */
	public static Bitmap loadFromFile(String path, byte[] tempStorage, int width, int height, boolean exactSize) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The bounds pass presets -1, so an unreadable file reaches the check below as -1 and
		// yields null.
		getFileDimensions(path, opts);
		int srcW = opts.outWidth;
		int srcH = opts.outHeight;
		if (srcW <= 0 || srcH <= 0) {
			return null;
		}
		if (width <= 0 && height <= 0) {
			return loadFromFile(path, tempStorage);
		}

		int dstW;
		int dstH;
		if (width <= 0) {
			dstH = height;
			// The float cast keeps the product from being truncated or overflowing as an int; e.g.
			// 1200x1600 at height 400 gives width 300. The max(1) stops a very thin image rounding
			// to 0.
			dstW = Math.max(1, Math.round((float) srcW * height / srcH));
		} else if (height <= 0) {
			dstW = width;
			dstH = Math.max(1, Math.round((float) srcH * width / srcW));
		} else if (exactSize) {
			dstW = width;
			dstH = height;
		} else {
			// The smaller ratio makes both sides fit; e.g. 2000x1000 into 500x500 gives scale
			// 0.25, so 500x250.
			float scale = Math.min((float) width / srcW, (float) height / srcH);
			dstW = Math.max(1, Math.round(srcW * scale));
			dstH = Math.max(1, Math.round(srcH * scale));
		}

		// subsample while the decoded image stays at least as large as the target
		int sample = 1;
		// E.g. 2000x1500 to 300x225: halving to 1000x750 and 500x375 stays large enough, 250 does
		// not, so sample is 4. The sample is always a power of two.
		while ((srcW / (sample * 2)) >= dstW && (srcH / (sample * 2)) >= dstH) {
			sample *= 2;
		}

		// Fresh options, so nothing from the bounds pass carries into the pixel decode.
		opts = new BitmapFactory.Options();
		opts.inDither = true;
		opts.inSampleSize = sample;
		if (tempStorage != null) {
			opts.inTempStorage = tempStorage;
		}
		Bitmap decoded = decode(path, opts);
		if (decoded == null) {
			return null;
		}
		if (decoded.getWidth() == dstW && decoded.getHeight() == dstH) {
			return decoded;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(decoded, dstW, dstH, true);
		// createScaledBitmap can hand back its input; recycling it then would destroy the result.
		if (scaled != decoded) {
			decoded.recycle();
		}
		return scaled;
	}

	/**
	 * Returns a new bitmap, src scaled to the given width keeping the aspect ratio.
	 * The source is left untouched; the caller may recycle it.
	 */
	public static Bitmap fitWidth(Bitmap src, int width) {
		if (src == null || src.getWidth() <= 0 || width <= 0) {
			return null;
		}
		int height = Math.max(1, Math.round((float) src.getHeight() * width / src.getWidth()));
		Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
		// Callers may recycle src, so the result must never be the same instance.
		if (scaled == src) {
			// getConfig can be null for some decoded formats; ARGB_8888 is the fallback.
			Bitmap.Config conf = src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888;
			scaled = src.copy(conf, false);
		}
		return scaled;
	}

	/**
	 * Reads the image size of the file at path into opts.outWidth / opts.outHeight
	 * without decoding the pixels.
	 */
	public static void getFileDimensions(String path, BitmapFactory.Options opts) {
		opts.inJustDecodeBounds = true;
		opts.outWidth = -1;
		opts.outHeight = -1;
		decode(path, opts);
		// Reset because callers reuse opts for the real decode.
		opts.inJustDecodeBounds = false;
	}

	private static Bitmap decode(String path, BitmapFactory.Options opts) {
		if (path == null) {
			return null;
		}
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(path, "r");
			// The descriptor is closed in finally, so decoding has to complete inside this try.
			return BitmapFactory.decodeFileDescriptor(raf.getFD(), null, opts);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Cannot decode " + path + ": " + e.getMessage());
			return null;
		} catch (OutOfMemoryError e) {
			Log.e(LOG_TAG, "Out of memory decoding " + path);
			return null;
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
