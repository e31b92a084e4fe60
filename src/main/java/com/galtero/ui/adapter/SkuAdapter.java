package com.galtero.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galtero.structure.links.RolloverLink;

/**
 * Rows of the SKUs (price variants) of a rollover product.
 */
public class SkuAdapter extends BaseAdapter {

	public SkuAdapter(Context context, RolloverLink rollover) {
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
