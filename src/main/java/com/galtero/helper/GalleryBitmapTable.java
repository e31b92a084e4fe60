package com.galtero.helper;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Small cache of the decoded full-page bitmaps shown by the page gallery.
 * Every bitmap is keyed by its file name and tagged with its gallery position,
 * so the entries that scroll out of the visible window can be dropped.
 * Thread-safe: the bitmaps are looked up from background decoding tasks.
 */
public class GalleryBitmapTable {
	/**
	 * Created lazily under the class lock in getInstance; one table per process.
	 */
	private static GalleryBitmapTable mInstance = null;

	private final HashMap<String, Entry> mTable = new HashMap<String, Entry>();

	private static class Entry {
		final int mGalleryPos;
		final Bitmap mBitmap;

		Entry(int galleryPos, Bitmap bitmap) {
			mGalleryPos = galleryPos;
			mBitmap = bitmap;
		}
	}

	private GalleryBitmapTable() {
	}

	public static synchronized GalleryBitmapTable getInstance() {
		if (mInstance == null) {
			mInstance = new GalleryBitmapTable();
		}
		return mInstance;
	}

	/** Bitmap decoded from largeFileName, or null if it is not in the table. */
	public synchronized Bitmap getBitmap(String largeFileName) {
		if (largeFileName == null) {
			return null;
		}
		Entry e = mTable.get(largeFileName);
		if (e == null) {
			return null;
		}
		// An entry whose bitmap was recycled elsewhere is removed here rather than returned.
		if (e.mBitmap == null || e.mBitmap.isRecycled()) {
			mTable.remove(largeFileName);
			return null;
		}
		return e.mBitmap;
	}

	public synchronized void addBitmap(int galleryPos, String largeFileName, Bitmap bmp) {
		if (largeFileName == null || bmp == null) {
			return;
		}
		// Replaces any entry for the same file name; the old bitmap is not recycled.
		mTable.put(largeFileName, new Entry(galleryPos, bmp));
	}

	/**
	 * Drops the bitmaps whose gallery position is outside [firstVisible-1, lastVisible].
	 * The bitmaps are not recycled: a view may still be drawing them.
	 */
	public synchronized void purgeUnusedBitmaps(int firstVisible, int lastVisible) {
		Iterator<Map.Entry<String, Entry>> it = mTable.entrySet().iterator();
		while (it.hasNext()) {
			int pos = it.next().getValue().mGalleryPos;
			// One position before the first visible one is kept; e.g. visible 5..7 keeps 4..7.
			if (pos < firstVisible - 1 || pos > lastVisible) {
				it.remove();
			}
		}
	}

	public synchronized void purgeAllBitmaps() {
		// As with purging, the bitmaps are only dropped, never recycled.
		mTable.clear();
	}
}
