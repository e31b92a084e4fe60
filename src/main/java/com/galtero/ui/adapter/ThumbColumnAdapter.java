package com.galtero.ui.adapter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.GalneRen.GalneRen.R;
import com.galtero.ThumbPageActivity;
import com.galtero.helper.BitmapHelper;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.Issue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Rows of the page thumbnails overview; each row holds several thumbnails: two in portrait
 * (R.layout.thumbs2), four in landscape (R.layout.thumbs4). The pages are the issue's visible
 * pages with its left and right add-on pages around them. A touched thumbnail is remembered
 * and the row is clicked on the list, whose listener asks for {@link #getClickedItemPage()}.
 * Thumbnail files arrive through {@link #setItem(String, String)} and are decoded off the UI thread.
 */
public class ThumbColumnAdapter extends BaseAdapter {

	private static final String LOG_TAG = "ThumbColumnAdapter";

	private static final int[] THUMB_IDS = { R.id.thumb1, R.id.thumb2, R.id.thumb3, R.id.thumb4 };

	private final AdapterView<ThumbColumnAdapter> mView;
	private final LayoutInflater mInflater;
	private final List<Issue.Page> mPages = new ArrayList<Issue.Page>();
	private final int mColumns;
	private final Map<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();
	private final ExecutorService mDecoder = Executors.newSingleThreadExecutor();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private Issue.Page mClickedPage;
	private int mThumbWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
	private int mThumbHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

	public ThumbColumnAdapter(ThumbPageActivity activity, AdapterView<ThumbColumnAdapter> view, Issue issue) {
		mView = view;
		mInflater = LayoutInflater.from(activity);
		DisplayHelper dh = DisplayHelper.getInstance();
		// Height greater than width counts as portrait. A square display gets four columns.
		mColumns = (dh.getDisplayHeight() > dh.getDisplayWidth()) ? 2 : 4;

		// Order is left add-on, pages, right add-on. An index into mPages is the thumbnail's place
		// in the grid.
		if (issue.getLeftAddon() != null) {
			mPages.add(issue.getLeftAddon());
		}
		for (int i = 0; i < issue.getPagesSize(); i++) {
			mPages.add(issue.getPageAt(i));
		}
		if (issue.getRightAddon() != null) {
			mPages.add(issue.getRightAddon());
		}
	}

	/** @return the page whose thumbnail was touched last */
	public Issue.Page getClickedItemPage() {
		return mClickedPage;
	}

	/** Size of the downloaded thumbnails: the thumbnails fill the row's width with this aspect. */
	public void setThumbSize(int width, int height) {
		if (width <= 0 || height <= 0) {
			return;
		}
		// Example: display width 1080 with 2 columns gives 540 px. Thumbnails of 200 x 300 then
		// get 540 * 300 / 200 = 810 px height. Sizes of 0 or less keep the previous size, which is
		// WRAP_CONTENT at first.
		mThumbWidth = DisplayHelper.getInstance().getDisplayWidth() / mColumns;
		mThumbHeight = mThumbWidth * height / width;
	}

	/** Tells the adapter that the thumbnail of {@code url} is stored at {@code localFile}. */
	public void setItem(final String url, final String localFile) {
		// An executor that has been shut down throws on execute, so calls after shutdown() are
		// dropped.
		if (url == null || localFile == null || mDecoder.isShutdown()) {
			return;
		}
		mDecoder.execute(new Runnable() {
			@Override
			public void run() {
				// One background thread decodes the files one at a time, in call order.
				final Bitmap bmp = BitmapHelper.loadFromFile(localFile, null);
				if (bmp == null) {
					return;
				}
				// mBitmaps and notifyDataSetChanged are touched only on the main thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// shutdown() may have run between the decode and this post. The bitmap
						// would never be shown, so it is recycled.
						if (mDecoder.isShutdown()) {
							bmp.recycle();
							return;
						}
						mBitmaps.put(url, bmp);
						notifyDataSetChanged();
					}
				});
			}
		});
	}

	/** Row that holds the thumbnail of url, or -1. */
	public int getPositionByUrl(String url) {
		for (int i = 0; i < mPages.size(); i++) {
			String thumbUrl = mPages.get(i).getPageThumbUrl();
			if (thumbUrl != null && thumbUrl.equals(url)) {
				// Example: with 2 columns, page index 5 sits in row 2.
				return i / mColumns;
			}
		}
		return -1;
	}

	/** Stops the thumbnails' decoding work. */
	public void shutdown() {
		// shutdownNow interrupts a running decode. Removing the callbacks drops results that were
		// posted but have not run yet.
		mDecoder.shutdownNow();
		mHandler.removeCallbacksAndMessages(null);
		mBitmaps.clear();
	}

	@Override
	public int getCount() {
		// Rounds up: 9 pages in 4 columns give 3 rows, and the last row holds one thumbnail.
		return (mPages.size() + mColumns - 1) / mColumns;
	}

	@Override
	public Object getItem(int position) {
		// A row's item is its first page.
		return mPages.get(position * mColumns);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = mInflater.inflate(mColumns == 2 ? R.layout.thumbs2 : R.layout.thumbs4, parent, false);
		}
		final View rowView = row;
		for (int c = 0; c < mColumns; c++) {
			ImageView thumb = (ImageView) row.findViewById(THUMB_IDS[c]);
			int index = position * mColumns + c;
			// Empty slots of the last row stay INVISIBLE, so they keep their space. Their listener
			// is cleared because the row may be reused.
			if (index >= mPages.size()) {
				thumb.setVisibility(View.INVISIBLE);
				thumb.setOnClickListener(null);
				continue;
			}
			final Issue.Page page = mPages.get(index);
			thumb.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams lp = thumb.getLayoutParams();
			lp.width = mThumbWidth;
			lp.height = mThumbHeight;
			thumb.setLayoutParams(lp);
			// The bitmap is null until it is decoded, which also clears the image a reused row
			// showed before.
			thumb.setImageBitmap(mBitmaps.get(page.getPageThumbUrl()));
			thumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Set before performItemClick so the list's listener reads this page from
					// getClickedItemPage().
					mClickedPage = page;
					mView.performItemClick(rowView, position, getItemId(position));
				}
			});
		}
		return row;
	}
}
