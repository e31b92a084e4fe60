/*
 * Reads the cached variants synchronously and downloads only when a needed variant is missing; in
 * that case the portrait URL and, for dual issues, the landscape URL go out as one
 * ParallelDownloader group. The shared download listener ignores events of other groups. Each
 * finished or failed URL leaves the pending list, and when the list is empty the listener is
 * detached and callOnCompleted reports. The listener reference is cleared before it is called, so
 * it runs at most once, and stop() clears it beforehand and drops the group. Success needs the
 * portrait variant; a missing landscape variant only leaves index 1 absent.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.Xml;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.db.DBOpenHelper;
import com.galtero.origin.AdvertisersServerPresentation;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Advertiser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Loads the advertisers index of an issue: index 0 of the results is the portrait (main)
 * issue, index 1 the landscape issue of a dual-orientation issue. Each parsed list is cached
 * (serialized) in table advertisers. The constructor starts the load; the listener is called
 * at once when everything is cached, else on the UI thread when the download ends.
 * <p>
 * Request: ADVERTISERS_URL + "?id_issue=-" + issueId (with the issue cookies). Answer:
 * <pre>
 * &lt;advertisers&gt;
 *   &lt;advertiser id="1" name="Acme" phone="+1 555 0100" email="ads@acme.example" url="http://acme.example/" page="3"/&gt;
 * &lt;/advertisers&gt;
 * </pre>
 * page is the sequential page of the advertisement.
 */
public class AdvertisersDownloader {
	private static final String LOG_TAG = "AdvertisersDownloader";

	public interface IAdvertisersListener {
		/**
		 * @param advs parsed data per variant (0 = portrait, 1 = landscape)
		 * @param advsList advertiser lists per variant (0 = portrait, 1 = landscape)
		 */
		void onAdvertisersLoadCompleted(SparseArray<AdvertisersServerPresentation> advs, SparseArray<List<Advertiser>> advsList);

		void onAdvertisersLoadFail();
	}

	/** Receives the downloads of this loader's group. */
	private final IOnDownloadToMemoryCompleteListener mDownloadListener = new IOnDownloadToMemoryCompleteListener() {
		@Override
		public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
			onDownloaded(dmi);
		}

		@Override
		public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
			// An error counts its URL as done, so the load still finishes, but that variant stays
			// absent from the result.
			if (mGroupId != -1 && dmi.groupId == mGroupId) {
				urlDone(dmi.url);
			}
		}
	};

	private IAdvertisersListener mListener;
	private ParallelDownloader mDL;
	/**
	 * -1 means that no group is active: before a download, after stop() or after every URL is
	 * done. Both download callbacks ignore events then.
	 */
	private int mGroupId = -1;
	/**
	 * first is the portrait issue and second the landscape issue; equal ids mean an issue with one
	 * orientation.
	 */
	private Pair<Integer, Integer> mIssueIds;
	/**
	 * A copy of mUrls that shrinks as responses arrive; mUrls itself keeps its order.
	 */
	private List<String> mPendingUrls;
	/**
	 * A URL's position here is its variant index: 0 is portrait and 1 is landscape.
	 */
	private final List<String> mUrls = new ArrayList<String>();
	private final SparseArray<AdvertisersServerPresentation> mResult = new SparseArray<AdvertisersServerPresentation>();

	/**
	 * Starts loading the advertisers of an issue.
	 */
	public AdvertisersDownloader(int issueId, IAdvertisersListener l) {
		mListener = l;
		mIssueIds = IssueOrientationDB.getDualIssueInfo(issueId);
		// Compared as ints, because == on two Integer objects would compare references.
		boolean singleIssue = mIssueIds.first.intValue() == mIssueIds.second.intValue();

		AdvertisersServerPresentation portrait = loadAdvertisers(mIssueIds.first.intValue());
		AdvertisersServerPresentation landscape = singleIssue ? null : loadAdvertisers(mIssueIds.second.intValue());

		// The cache is used only when every needed variant is there; if one of two is missing,
		// both are downloaded again.
		if (portrait != null && (singleIssue || landscape != null)) {
			mResult.put(0, portrait);
			if (!singleIssue) {
				mResult.put(1, landscape);
			}
			// Here the listener runs synchronously inside the constructor, before the caller holds
			// the new object.
			callOnCompleted();
			return;
		}

		mUrls.add(buildUrl(mIssueIds.first.intValue()));
		if (!singleIssue) {
			mUrls.add(buildUrl(mIssueIds.second.intValue()));
		}
		// A separate copy, so removing done URLs never shifts the indexes that onDownloaded reads
		// from mUrls.
		mPendingUrls = new ArrayList<String>(mUrls);

		mDL = ParallelDownloader.getInstance();
		// The listener is registered before the group is queued, so the group's first event can
		// already reach it.
		mDL.addMemoryDownloadListener(mDownloadListener);
		// Both variants are requested with the cookies of the issue id passed in.
		mGroupId = mDL.downloadGroupToMemoryWithCookies(new ArrayList<String>(mUrls), null,
				GalteRoApplication.getInstance().getCookieString(issueId));
	}

	/** Stops the load; the listener is not called afterwards. */
	public void stop() {
		// Cleared first, so a later callOnCompleted finds no listener and returns.
		mListener = null;
		if (mDL != null) {
			mDL.removeMemoryDownloadListener(mDownloadListener);
			// Only a group still running (id 0 or above) is removed from the downloader.
			if (mGroupId >= 0) {
				mDL.removeGroup(mGroupId);
			}
			mGroupId = -1;
			mDL = null;
		}
	}

	/**
	 * @return the cached advertisers of one issue variant, or null when not cached
	 */
	public static AdvertisersServerPresentation loadAdvertisers(int issueId) {
		AdvertisersServerPresentation ret = null;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cr = db.query(DBOpenHelper.PARSEDADVERTISERS_TABLE_NAME,
				new String[] { DBOpenHelper.PARSEDADVERTISERS_FIELD_BINARYPARSEDADVERTISERS },
				DBOpenHelper.PARSEDADVERTISERS_FIELD_ISSUEID + "=" + issueId, null, null, null, null);
		if (cr.moveToFirst()) {
			byte[] data = cr.getBlob(0);
			// A null or empty blob counts as not cached.
			if (data != null && data.length > 0) {
				ObjectInputStream in = null;
				try {
					in = new ObjectInputStream(new ByteArrayInputStream(data));
					ret = (AdvertisersServerPresentation) in.readObject();
				} catch (Exception e) {
					Log.e(LOG_TAG, "Can't read cached advertisers of issue " + issueId, e);
					ret = null;
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
		cr.close();
		return ret;
	}

	private void onDownloaded(ParallelDownloader.DownloadMemoryInfo dmi) {
		// Events of another group, or events that arrive after completion or stop(), are ignored.
		if (mGroupId == -1 || dmi.groupId != mGroupId) {
			return;
		}
		// A URL not in the list gives -1 and is only marked done.
		int ndx = mUrls.indexOf(dmi.url);
		if (ndx >= 0 && dmi.data != null && dmi.data.length > 0) {
			// Index 0 maps to the portrait id and any other index to the landscape id.
			int issueId = ndx == 0 ? mIssueIds.first.intValue() : mIssueIds.second.intValue();
			try {
				AdvertisersXMLHandler h = new AdvertisersXMLHandler();
				// Decoded with the platform's default charset, which is UTF-8 on Android.
				Xml.parse(new String(dmi.data), h);
				AdvertisersServerPresentation advs = h.getResult();
				// Cached before it is added to the result; a parse error skips both, so that
				// variant ends up absent.
				storeAdvertisers(issueId, advs);
				mResult.put(ndx, advs);
			} catch (SAXException e) {
				Log.e(LOG_TAG, "Invalid advertisers XML of issue " + issueId, e);
			} catch (RuntimeException e) {
				Log.e(LOG_TAG, "Can't process advertisers of issue " + issueId, e);
			}
		}
		// Runs whether the URL gave a result or not, so the pending list always empties.
		urlDone(dmi.url);
	}

	private void urlDone(String url) {
		mPendingUrls.remove(url);
		if (mPendingUrls.size() == 0) {
			// Reset before reporting, so events arriving during or after the callback are ignored.
			mGroupId = -1;
			if (mDL != null) {
				mDL.removeMemoryDownloadListener(mDownloadListener);
				mDL = null;
			}
			callOnCompleted();
		}
	}

	private void callOnCompleted() {
		// Taking and clearing the reference makes any further call, from stop() or from a late
		// event, do nothing.
		IAdvertisersListener l = mListener;
		mListener = null;
		if (l == null) {
			return;
		}
		// The portrait variant is required; if only the landscape variant loaded, the load still
		// fails.
		if (mResult.get(0) == null) {
			l.onAdvertisersLoadFail();
			return;
		}
		// Built under the same keys as mResult; for a single issue both arrays have only key 0.
		SparseArray<List<Advertiser>> lists = new SparseArray<List<Advertiser>>(mResult.size());
		for (int i = 0; i < mResult.size(); i++) {
			AdvertisersServerPresentation advs = mResult.valueAt(i);
			List<Advertiser> list = new ArrayList<Advertiser>(advs.getAdvertisersSize());
			for (int j = 0; j < advs.getAdvertisersSize(); j++) {
				list.add(advs.getAdvertiserAt(j));
			}
			lists.put(mResult.keyAt(i), list);
		}
		l.onAdvertisersLoadCompleted(mResult, lists);
	}

	private static String buildUrl(int issueId) {
		// Issue 42 gives the advertisers URL followed by "?id_issue=-42".
		return Config.getAdvertisersUrl(GalteRoApplication.getInstance()) + "?id_issue=-" + issueId;
	}

	private static void storeAdvertisers(int issueId, AdvertisersServerPresentation advs) {
		ObjectOutputStream out = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			out = new ObjectOutputStream(bytes);
			out.writeObject(advs);
			out.flush();
			ContentValues cv = new ContentValues();
			cv.put(DBOpenHelper.PARSEDADVERTISERS_FIELD_ISSUEID, issueId);
			// The whole parsed result is stored as Java-serialized bytes, which loadAdvertisers
			// reads back with ObjectInputStream.
			cv.put(DBOpenHelper.PARSEDADVERTISERS_FIELD_BINARYPARSEDADVERTISERS, bytes.toByteArray());
			// replace inserts the row or, when the key conflicts, overwrites the existing row; a
			// failed write returns -1 and is not logged.
			GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB()
					.replace(DBOpenHelper.PARSEDADVERTISERS_TABLE_NAME, null, cv);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Can't cache advertisers of issue " + issueId, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Parses the advertisers answer. */
	private static class AdvertisersXMLHandler extends AbstractInterruptibleXMLHandler {
		private final AdvertisersServerPresentation mResult = new AdvertisersServerPresentation();

		public AdvertisersServerPresentation getResult() {
			return mResult;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			// Only advertiser elements add entries; the root and any other elements are passed
			// over.
			if (localName.equals("advertiser")) {
				// A missing or blank id becomes -1 and a missing page 0; values are trimmed, so
				// page=" 3 " gives 3.
				mResult.addAdvertiser(new Advertiser(
						parseInt(attributes.getValue("id"), -1),
						trim(attributes.getValue("name")),
						trim(attributes.getValue("phone")),
						trim(attributes.getValue("email")),
						trim(attributes.getValue("url")),
						parseInt(attributes.getValue("page"), 0)));
			}
		}

		private static String trim(String s) {
			return s == null ? null : s.trim();
		}

		private static int parseInt(String value, int defaultValue) throws SAXException {
			if (value == null || value.trim().length() == 0) {
				return defaultValue;
			}
			try {
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				// One bad number aborts the whole parse; onDownloaded catches it as a
				// SAXException, and that variant fails.
				throw new SAXException("Invalid number in advertisers XML: " + value);
			}
		}
	}
}
