/*
 * Lists the products on the wish list. Each row of the "wishlist" table gives a page id and a
 * rollover id; that page's links are read through LinkDB once per page, and its link of type 12
 * with the same rollover id is added. checkWishlistDB must be called to fill the list, which is
 * empty until then. The delete button removes the product from both wish-list tables, clears the
 * link's wish-list flag, drops the row and tells the listener.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.GalteRoApplication;
import com.galtero.downloader.LinkDB;
import com.galtero.helper.BitmapHelper;
import com.galtero.origin.FileCache;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.RolloverLink;
import com.galtero.ui.action.RolloverDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rows of the wish list (R.layout.rollover_wishlist_item): the rollover products marked for the issue
 * (issue id 0: for every issue, the shelf's wish list).
 */
public class WishlistAdapter extends BaseAdapter {
	private static final String LOG_TAG = "WishlistAdapter";

	private final LayoutInflater mInflater;
	private final int mIssueId;
	private final RolloverDialog.OnWishlistItemDeletedListener mListener;
	private final ArrayList<RolloverLink> mRolloverList = new ArrayList<RolloverLink>();
	/**
	 * A single 16 KiB buffer is handed to every image decode in getView.
	 */
	private byte[] mTempImageBuffer = new byte[16 * 1024];

	/**
	 * @param pageId page the list is opened from (the wish list holds the products of all pages)
	 */
	public WishlistAdapter(Context context, int issueId, int pageId, RolloverDialog.OnWishlistItemDeletedListener listener) {
		mInflater = LayoutInflater.from(context);
		mIssueId = issueId;
		mListener = listener;
	}

	/** Reads the wish-list products of the issue from the database. */
	public void checkWishlistDB() {
		mRolloverList.clear();
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		// Issue id 0 passes a null selection and reads the rows of every issue; issue 7 gives the
		// selection "wiid=7".
		Cursor cr = db.query("wishlist", new String[] {"wpid", "wrolloverid"}, mIssueId == 0 ? null : "wiid=" + mIssueId,
				null, null, null, null);
		// Links are kept per page id, so a page with several wished products is read from LinkDB
		// only once.
		HashMap<Integer, List<Link>> pageLinks = new HashMap<Integer, List<Link>>();
		try {
			while (cr.moveToNext()) {
				int pageId = cr.getInt(0);
				int rolloverId = cr.getInt(1);
				List<Link> links = pageLinks.get(pageId);
				if (links == null) {
					links = LinkDB.checkLinkDB(pageId);
					pageLinks.put(pageId, links);
				}
				// A page whose links cannot be read adds nothing for that row.
				if (links == null)
					continue;
				for (Link link : links) {
					// Only the first matching link of the page is added per row; two rows naming
					// the same rollover on the same page add the same object twice.
					if (link.getType() == 12 && link.getRolloverId() == rolloverId) {
						mRolloverList.add((RolloverLink) link);
						break;
					}
				}
			}
		} finally {
			// The cursor is closed even when reading links throws.
			cr.close();
		}
		// The list is cleared at the start, so calling this again rebuilds it instead of
		// appending.
		notifyDataSetChanged();
	}

	public ArrayList<RolloverLink> getRolloverList() {
		return mRolloverList;
	}

	@Override
	public int getCount() {
		return mRolloverList.size();
	}

	@Override
	public Object getItem(int position) {
		return mRolloverList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the rollover id, not the row position.
		return mRolloverList.get(position).getRolloverId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : mInflater.inflate(R.layout.rollover_wishlist_item, parent, false);
		final RolloverLink rollover = mRolloverList.get(position);

		((TextView) row.findViewById(R.id.wishlist_productname)).setText(rollover.getTitle());
		String description = rollover.getRolloverDescription();
		((TextView) row.findViewById(R.id.wishlist_productdescription)).setText(
				description == null ? "" : Html.fromHtml(description));
		((TextView) row.findViewById(R.id.wishlist_productprice)).setText(rollover.getPrice());

		ImageView image = (ImageView) row.findViewById(R.id.wishlist_productimage);
		Bitmap bmp = null;
		String imageUrl = rollover.getImageUrl();
		if (imageUrl != null) {
			// The image comes only from the local file cache and is decoded on the calling thread
			// each time the row is bound; when it is not cached or cannot be decoded, the
			// placeholder is shown.
			FileCache.CachedFileInfo info = GalteRoApplication.getInstance().getFileCacheInstance().checkFile(imageUrl);
			if (info != null)
				bmp = BitmapHelper.loadFromFile(info.getFileName(), mTempImageBuffer);
		}
		if (bmp != null)
			image.setImageBitmap(bmp);
		else
			image.setImageResource(R.drawable.nop_image_available);

		row.findViewById(R.id.wishlist_swipe_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteItem(rollover);
			}
		});
		return row;
	}

	/** Removes a product from the wish list and tells the listener. */
	private void deleteItem(RolloverLink rollover) {
		int rolloverId = rollover.getRolloverId();
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		db.beginTransaction();
		try {
			// Both deletes match only the rollover id, so the product leaves the wish list of
			// every issue; inside the transaction either both tables change or neither does.
			db.delete("wishlist", "wrolloverid=" + rolloverId, null);
			db.delete("wishlist_checkbox", "w_checkbox_rid=" + rolloverId, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Clears the flag on the shared link object so that other holders of it see the product as
		// no longer wished.
		rollover.setAddedToWishlist(false);
		// remove(Object) drops only the first entry equal to this link.
		mRolloverList.remove(rollover);
		notifyDataSetChanged();
		// The listener is told after the database and the list have both been updated.
		if (mListener != null)
			mListener.onWishlistItemDeleted(rolloverId);
	}
}
