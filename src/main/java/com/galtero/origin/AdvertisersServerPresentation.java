package com.galtero.origin;

import com.galtero.structure.Advertiser;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Parsed advertisers list of one issue variant, as the advertisers loader receives it.
 * Serializable so that it can be kept as a BLOB in the advertisers table.
 */
public class AdvertisersServerPresentation implements Serializable {
	/**
	 * Stored rows hold the serialized form. Changing this value or the fields makes them
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private final ArrayList<Advertiser> mAdvertisers = new ArrayList<Advertiser>();

	public AdvertisersServerPresentation() {
	}

	public void addAdvertiser(Advertiser advertiser) {
		// Nulls are skipped, so every index below getAdvertisersSize() holds an advertiser.
		if (advertiser != null) {
			mAdvertisers.add(advertiser);
		}
	}

	public int getAdvertisersSize() {
		return mAdvertisers.size();
	}

	public Advertiser getAdvertiserAt(int index) {
		return mAdvertisers.get(index);
	}
}
