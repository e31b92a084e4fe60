package com.galtero.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galtero.AdvertisersActivity;
import com.galtero.structure.Advertiser;

import java.util.List;

/**
 * Rows of the advertisers index (R.layout.advertiser_item): go to the page, web, e-mail, call.
 */
public class AdvertiserAdapter extends BaseAdapter {

	/**
	 * @param pageIds page id of each advertiser's page, in the order of {@code advertisers}
	 */
	public AdvertiserAdapter(AdvertisersActivity activity, int issueId, int pageId, List<Advertiser> advertisers, int[] pageIds) {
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
