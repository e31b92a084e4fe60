package com.galtero.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galtero.structure.links.RolloverLink;
import com.galtero.ui.action.RolloverDialog;

import java.util.ArrayList;

/**
 * Rows of the wish list (R.layout.rollover_wishlist_item): the rollover products marked for the issue.
 */
public class WishlistAdapter extends BaseAdapter {

	public WishlistAdapter(Context context, int issueId, int pageId, RolloverDialog.OnWishlistItemDeletedListener listener) {
		throw new UnsupportedOperationException("gap");
	}

	/** Reads the wish-list products of the issue from the database. */
	public void checkWishlistDB() {
		throw new UnsupportedOperationException("gap");
	}

	public ArrayList<RolloverLink> getRolloverList() {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public int getCount() {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public Object getItem(int position) {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public long getItemId(int position) {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		throw new UnsupportedOperationException("gap");
	}
}
