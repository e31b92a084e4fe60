/*
 * Builds one row per advertiser with its name and up to four tap targets: page, website, e-mail
 * and phone. A page tap reports the click to the stats collector, then goes through
 * ContentAdapter.openReaderAt, which returns to an open reader or starts one at the page index.
 * The website, e-mail and phone icons appear only when the advertiser has that value, and each
 * starts a system intent from the hosting activity.
 */
package com.galtero.ui.adapter;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.AdvertisersActivity;
import com.galtero.GalteRoApplication;
import com.galtero.structure.Advertiser;
import com.galtero.structure.links.EmailLink;
import com.galtero.structure.links.Link;

import java.util.List;

/**
 * Rows of the advertisers index (R.layout.advertiser_item): go to the page, web, e-mail, call.
 */
public class AdvertiserAdapter extends BaseAdapter {

	private final AdvertisersActivity mActivity;
	private final LayoutInflater mInflater;
	private final int mIssueId;
	private final int mPageId;
	private final List<Advertiser> mAdvertisers;
	/**
	 * Read by row position, so it must have an entry for every advertiser; the value only goes
	 * into the page-click report.
	 */
	private final int[] mPageIds;

	/**
	 * @param pageIds page id of each advertiser's page, in the order of {@code advertisers}
	 */
	public AdvertiserAdapter(AdvertisersActivity activity, int issueId, int pageId, List<Advertiser> advertisers, int[] pageIds) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
		mIssueId = issueId;
		mPageId = pageId;
		mAdvertisers = advertisers;
		mPageIds = pageIds;
	}

	@Override
	public int getCount() {
		return mAdvertisers.size();
	}

	@Override
	public Object getItem(int position) {
		return mAdvertisers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row still carries the previous advertiser's listeners and icon visibility, so
		// every icon is set again below.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.advertiser_item, parent, false);
		}
		final Advertiser adv = mAdvertisers.get(position);

		((TextView) convertView.findViewById(R.id.ad_title)).setText(adv.getName());

		ImageView page = (ImageView) convertView.findViewById(R.id.ad_page);
		page.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reader opens at the advertiser's page number; this page id is used only in
				// the stats report.
				openPage(adv, mPageIds[position]);
			}
		});

		ImageView url = (ImageView) convertView.findViewById(R.id.ad_url);
		setAction(url, adv.getUrl(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String site = adv.getUrl();
				if (!site.startsWith("http://") && !site.startsWith("https://")) {
					site = "http://" + site;
				}
				mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(site)));
			}
		});

		ImageView email = (ImageView) convertView.findViewById(R.id.ad_email);
		setAction(email, adv.getEmail(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The EmailLink only carries this screen's issue and page ids, the address and the
				// advertiser id into the stats report.
				Link l = new EmailLink(mIssueId, mPageId);
				l.setUrl(adv.getEmail());
				l.setAdvertiserId(adv.getId());
				GalteRoApplication.getStatsCollectorInstance().reportAdMenuEmailLinkClick(l, adv.getId());
				mActivity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + adv.getEmail())));
			}
		});

		ImageView call = (ImageView) convertView.findViewById(R.id.ad_call);
		setAction(call, adv.getPhone(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL opens the dialer with the number filled in and leaves placing the
				// call to the user.
				mActivity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + adv.getPhone())));
			}
		});
		return convertView;
	}

	/** Shows the icon with its action when the advertiser has the value, else hides it. */
	private static void setAction(ImageView icon, String value, View.OnClickListener l) {
		// TextUtils.isEmpty counts null and "" as empty; clearing the listener stops a recycled
		// row from keeping the previous advertiser's action.
		if (TextUtils.isEmpty(value)) {
			icon.setVisibility(View.GONE);
			icon.setOnClickListener(null);
		} else {
			icon.setVisibility(View.VISIBLE);
			icon.setOnClickListener(l);
		}
	}

	/** Opens the reader at the advertisement's page, in the open reader if there is one. */
	private void openPage(Advertiser adv, int destPageId) {
		GalteRoApplication.getStatsCollectorInstance().reportAdMenuPageLinkClick(mPageId, destPageId, adv.getId());
		// Page numbers are 1-based and the reader takes a 0-based index: page 5 opens index 4.
		ContentAdapter.openReaderAt(mActivity, mIssueId, adv.getPageNumber() - 1);
	}
}
