package com.galtero.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.structure.links.RolloverLink;

/**
 * Rows of the SKUs (price variants) of a rollover product (R.layout.price_item). Row 0 is the
 * product itself, row i its SKU i - 1: the numbering of the rollover dialog's image carousel.
 */
public class SkuAdapter extends BaseAdapter {
	private static final String LOG_TAG = "SkuAdapter";

	private final LayoutInflater mInflater;
	private final RolloverLink mRollover;

	public SkuAdapter(Context context, RolloverLink rollover) {
		mInflater = LayoutInflater.from(context);
		mRollover = rollover;
	}

	@Override
	public int getCount() {
		// Row 0 is the product, so there is always one row more than there are SKUs. With no SKUs,
		// the list still shows the product.
		return mRollover.getSkuListSize() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Callers get a RolloverLink for row 0 and a RolloverLink.SKUElement for every other row,
		// so they must check the type.
		return position == 0 ? mRollover : mRollover.getSkuElement(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// The listener is set again on every bind, so a reused row never keeps the position it had
		// before.
		final View row = convertView != null ? convertView : mInflater.inflate(R.layout.price_item, parent, false);
		TextView name = (TextView) row.findViewById(R.id.item_issue_name);
		TextView data = (TextView) row.findViewById(R.id.item_data);
		if (position == 0) {
			name.setText(mRollover.getTitle());
			data.setText(mRollover.getPrice());
		} else {
			RolloverLink.SKUElement sku = mRollover.getSkuElement(position - 1);
			name.setText(sku.getName());
			String currency = sku.getCurrency();
			String price = sku.getPrice();
			// A null part shows as empty. A null currency with price "9.99" shows "9.99".
			data.setText((currency == null ? "" : currency) + (price == null ? "" : price));
		}
		Button select = (Button) row.findViewById(R.id.prcie_button);
		// The cast assumes the list holding the rows is an AdapterView. The id passed equals the
		// position, as getItemId returns.
		select.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// the button picks its row like a tap on the row
				((AdapterView<?>) parent).performItemClick(row, position, position);
			}
		});
		return row;
	}
}
