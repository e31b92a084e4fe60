package com.galtero.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.galtero.ThumbPageActivity;
import com.galtero.origin.Issue;

/**
 * Rows of the page thumbnails overview; each row holds several thumbnails.
 */
public class ThumbColumnAdapter extends BaseAdapter {

	public ThumbColumnAdapter(ThumbPageActivity activity, AdapterView<ThumbColumnAdapter> view, Issue issue) {
		throw new UnsupportedOperationException("gap");
	}

	/** @return the page whose thumbnail was touched last */
	public Issue.Page getClickedItemPage() {
		throw new UnsupportedOperationException("gap");
	}

	public void setThumbSize(int width, int height) {
		throw new UnsupportedOperationException("gap");
	}

	/** Tells the adapter that the thumbnail of {@code url} is stored at {@code localFile}. */
	public void setItem(String url, String localFile) {
		throw new UnsupportedOperationException("gap");
	}

	public int getPositionByUrl(String url) {
		throw new UnsupportedOperationException("gap");
	}

	/** Stops the thumbnails' decoding work. */
	public void shutdown() {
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
