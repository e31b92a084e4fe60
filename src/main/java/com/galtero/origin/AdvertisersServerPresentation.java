package com.galtero.origin;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Parsed advertisers list of one issue variant, as the advertisers loader receives it.
 * Serializable so that it can be kept as a BLOB in the advertisers table.
 */
public class AdvertisersServerPresentation implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<Entry> mAdvertisers = new ArrayList<Entry>();

	public AdvertisersServerPresentation() {
	}

	public void addAdvertiser(Entry advertiser) {
		if (advertiser != null) {
			mAdvertisers.add(advertiser);
		}
	}

	public int getAdvertisersSize() {
		return mAdvertisers.size();
	}

	public Entry getAdvertiserAt(int index) {
		return mAdvertisers.get(index);
	}

	/** One advertiser entry: who it is, how to reach it and its sequential page. */
	public static class Entry implements Serializable {
		private static final long serialVersionUID = 1L;

		private final int mId;
		private final String mName;
		private final String mPhone;
		private final String mEmail;
		private final String mUrl;
		private final int mPageNumber;

		public Entry(int id, String name, String phone, String email, String url, int pageNumber) {
			mId = id;
			mName = name;
			mPhone = phone;
			mEmail = email;
			mUrl = url;
			mPageNumber = pageNumber;
		}

		public int getId() {
			return mId;
		}

		public String getName() {
			return mName;
		}

		public String getPhone() {
			return mPhone;
		}

		public String getEmail() {
			return mEmail;
		}

		public String getUrl() {
			return mUrl;
		}

		/** Sequential page number of the advertisement. */
		public int getPageNumber() {
			return mPageNumber;
		}
	}
}
