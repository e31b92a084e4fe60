/*
 * Lists online search results, each row showing issue name, text and a thumbnail. Thumbnails are
 * cached as blobs in the SQLite table search_thumbs keyed by picture URL. A cached blob is decoded
 * and shown as it is; otherwise offline results read the URL as a local file path and online
 * results download it in an AsyncTask. A newly loaded image goes through
 * BitmapHelper.fitWidth(decoded, 80), is shown, and is stored as JPEG at quality 33. shutdown
 * empties the whole cache table.
 */
package com.galtero.ui.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.GalteRoApplication;
import com.galtero.helper.BitmapHelper;
import com.galtero.origin.OnlineSearchResultsPresentation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class SearchResultsAdapter extends ArrayAdapter<OnlineSearchResultsPresentation.Search> {
	private final String LOG_TAG = getClass().getName().toString();
	final String TAG = getClass().getCanonicalName();

	/**
	 * Layout resource inflated for each new row.
	 */
	private int mViewId;
	/**
	 * Fetched again on every getView call; the download task also writes through it when it
	 * finishes.
	 */
	private SQLiteDatabase db;

	public SearchResultsAdapter(Context c, int viewId, ArrayList<OnlineSearchResultsPresentation.Search> results) {
		super(c, viewId, results);

		mViewId = viewId;		
	}

	/**
	 * Deletes every cached thumbnail, not only those of the current results.
	 */
	public void shutdown() {
		GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB().delete("search_thumbs", null, null);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		OnlineSearchResultsPresentation.Search search = this.getItem(position);
		InputStream is = null;
		boolean isCached = false;
		Bitmap bm = null;

		db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();

		final ViewWrapper viewWrapper;

		// A new row gets a ViewWrapper in its tag; a recycled row reuses the one stored there.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(mViewId, null);

			viewWrapper = new ViewWrapper(v);
			v.setTag(viewWrapper);
		}

		else
			viewWrapper = (ViewWrapper)v.getTag();

		// clear previous image from viewWrapper
		viewWrapper.getThumbView().setImageBitmap(null);
		viewWrapper.getThumbView().setTag(search.getPicUrl());

		String url = search.getPicUrl();

		Cursor c = db.query(  "search_thumbs", 
							  new String[] { "data" }, 
							  "picurl=?", 
							  new String[] { String.valueOf(url) },
							  null,
							  null,
							  null);
		
		if (c != null) {
			c.moveToFirst();

			// Only exactly one matching row counts as cached; with no match the thumbnail is
			// loaded again.
			if (c.getCount() == 1) {
				byte[] blobData = c.getBlob(0);
				is = new ByteArrayInputStream(blobData);
				isCached = true;
			}
			
			c.close();
		}
		
		if (!isCached) {
			if (!search.isOfflineResult()) {
				// remote thumbnail: load it off the UI thread and cache it afterwards
				AsyncTask<Object, Object, Bitmap> r = new AsyncTask<Object, Object, Bitmap>() {
					private String url;
					private ViewWrapper viewWrapper;
					private int position;
					private boolean isCached;

					@Override
					protected Bitmap doInBackground(Object... params) {
						InputStream is = (InputStream) params[0];
						Bitmap bm = (Bitmap) params[1];
						viewWrapper = (ViewWrapper) params[2];
						url = (String) params[3];
						position = (Integer) params[4];
						isCached = (Boolean) params[5];

						// A bad URL or failed read is logged and leaves the stream null, so the
						// task returns null and nothing is shown or stored.
						try {
							URL remoteURL = new URL(url);
							is = remoteURL.openStream();
						}
						catch (MalformedURLException e) {
							Log.e(TAG, "Invalid thumb URL " + url);
						}
						catch (IOException e) {
							Log.e(TAG, "Cannot load thumb from " + url);
						}

						if (is != null) {
							Bitmap decoded = BitmapFactory.decodeStream(is);
							// The task is started only for uncached thumbnails, so isCached is
							// false here: the decoded image is replaced by the fitWidth result and
							// then recycled.
							bm = isCached ? decoded : 
								(decoded != null ?
								 BitmapHelper.fitWidth(decoded, 80) : 
								 null);
							if (!isCached && (decoded != null)) {
								decoded.recycle();
							}
							try {
								is.close();
							} catch (IOException e) {
								;
							}
						}

						return bm;
					}

					@Override
					protected void onPostExecute(Bitmap bm) {
						if (bm != null) {
							// The image is drawn only if the row's thumbnail is still tagged with
							// this URL; the cache is written either way.
							if (url.equals(viewWrapper.getThumbView().getTag())) {
								viewWrapper.getThumbView().setImageBitmap(bm);
							}

							if (!isCached) {
								ByteArrayOutputStream os = new ByteArrayOutputStream();
								bm.compress(Bitmap.CompressFormat.JPEG,  33,  os);
								try {
									os.flush();
								}
								catch (IOException e) {
									;
								}
								byte[] blobData = os.toByteArray();
								ContentValues cv = new ContentValues();
								cv.put("picurl", url);
								cv.put("data",	 blobData);
								
								try {
									// replace overwrites an existing row for the same URL, and any
									// database error is printed rather than thrown into the UI
									// thread.
									db.replace("search_thumbs", null, cv);
								}
								catch (Exception e) {
									e.printStackTrace();
								}
								
								try {
									os.close();
								}
								catch (IOException e) {
									; // Do nothing
								}
							}

						}
					}
				};

				r.execute(is, bm, viewWrapper, url, position, isCached);
			}

			else {
				// Offline results store a file path; if it cannot be opened the stream stays null
				// and the row shows no thumbnail.
				try {
					is = new FileInputStream(url);
				}
				catch (IOException e) {
					; // Do nothing
				}
			}
		}

		// Runs on the UI thread for cached blobs and offline files; an online uncached result
		// reaches here with a null stream and is handled only by its task.
		if (is != null) {
			Bitmap decoded = BitmapFactory.decodeStream(is);
			bm = isCached ? decoded : 
				(decoded != null ?
				 BitmapHelper.fitWidth(decoded, 80) : 
				 null);
			if (!isCached && (decoded != null)) {
				decoded.recycle();
			}
			try {
				is.close();
			} catch (IOException e) {
				;
			}
			if (bm != null) {
				viewWrapper.getThumbView().setImageBitmap(bm);
				// Cached images are not written back; a newly read offline image is inserted into
				// the table.
				if (!isCached) {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					bm.compress(Bitmap.CompressFormat.JPEG,  33,  os);
					try {
						os.flush();
					}
					catch (IOException e) {
						;
					}

					byte[] blobData = os.toByteArray();
					ContentValues cv = new ContentValues();
					cv.put("picurl", url);
					cv.put("data",	 blobData);
					
					db.insert("search_thumbs", null, cv);

					try {
						os.close();
					}
					catch (IOException e) {
						; // Do nothing
					}
				}
			}
		}

		viewWrapper.getIssueNameView().setText(search.getIssueName());
		viewWrapper.getTextView().setText(search.getText());

		v.invalidate();
        return v;
	}
	
	/**
	 * Finds each child view on first use and keeps it, so a recycled row does not search its view
	 * tree again.
	 */
	public class ViewWrapper {
		private View mBase;
		private TextView mIssueName;
		private TextView mSearchText;
		private ImageView mThumb;
		
		public ViewWrapper(View base) {
			mBase = base;
		}
		
		public ImageView getThumbView() {
			if (mThumb == null) {
				mThumb = (ImageView)mBase.findViewById(R.id.search_thumb);
			}
			return mThumb;
		}
		
		public TextView getIssueNameView() {
			if (mIssueName == null) {
				mIssueName = (TextView)mBase.findViewById(R.id.search_issue);
			}
			return mIssueName;
		}
		
		public TextView getTextView() {
			if (mSearchText == null) {
				mSearchText = (TextView)mBase.findViewById(R.id.search_body);
			}
			return mSearchText;
		}
	}
	
}
