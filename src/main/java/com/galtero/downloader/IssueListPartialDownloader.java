/*
 * Keeps a local SQLite cache of a publication's issue list and fills it from a paged XML archive
 * service through the shared ParallelDownloader. Requests start on the caller's thread and
 * download results arrive in the memory-download listener methods. Parsing and database writes run
 * on a private HandlerThread, and listener callbacks are posted back to the main looper. The cache
 * is a Magazine stored as one header row (issueid -1, order_index -1) plus one JSON row per issue;
 * when the server's issue_count differs from the cached one, every cached order index is shifted
 * by the difference. After each page, orientation data is fetched per issue and merged before the
 * issues are stored, and a full-list mode scans the table for gaps and fetches each missing range.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.Xml;

import com.GalneRen.GalneRen.R;
import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Registered with the ParallelDownloader in the constructor and removed by shutdown(true); the
 * listener methods tell apart the four kinds of download (partial page, orientation group,
 * full-list parts, first-issue probe) only by the group id each one returned.
 */
public class IssueListPartialDownloader implements IOnDownloadToMemoryCompleteListener {

	/**
	 * Listener for one partial range request. The index and limit it receives are the caller's own
	 * values, moved by any count shift. It is normally called through the main-looper handler, but
	 * it is also called directly from requestPartialIssueList when the range is fully cached and
	 * from the downloader's error callback.
	 */
	public interface IOnIssueListPartLoadListener {

		/**
		 * 
		 * @param requiresScreenUpdate
		 *            - true when the cached issue order was shifted
		 */
		public void onXMLIssueListLoad(boolean requiresScreenUpdate, int origIndex, int origLimit);

		public void onXMLIssueListFail(String err);
	}

	/**
	 * Receives true when the server's first issue id differs from the first cached issue row, or
	 * when no issue rows are cached; receives false on a parse failure, an empty server list or a
	 * failed or empty download.
	 */
	public interface IOnFirstIssueProbeListener {
		public void onFirstIssueChanged(boolean hasChanged);
	}

	/**
	 * Fired when every gap part has been stored, when no gaps exist, and also before each delayed
	 * restart after a failure, so it does not by itself mean success. It can run on the working
	 * thread, the full-load thread or the downloader's callback thread.
	 */
	public interface IOnFullIssueLoadListener {
		public void onFullIssueLoadCompleted();
	}

	/**
	 * Delivered on the main looper by getMagazineAsync; the Magazine passed in can be null when
	 * the table could not be read.
	 */
	public interface IGetMagazineAsyncCallback {
		public void onGetMagazineAsync(Magazine m);
	}

	private static final boolean DEBUG = true;

	private static final String TAG = IssueListPartialDownloader.class.getSimpleName();

	/**
	 * Codes named MSG_HANDLE_ or MSG_PROCESS_ are sent to the working handler, and the others are
	 * sent to the UI handler; each handler compares msg.what against them, so the values only need
	 * to differ within one handler.
	 */
	private static final int MSG_HANDLE_FIRSTPROBE = -1221268130;

	private static final int MSG_HANDLE_LOADMAGAZINECACHE = -1176136826;

	private static final int MSG_HANDLE_DEBUGDELETELASTISSUE = 1874079769;

	private static final int MSG_HANDLE_DEBUGDUMP = 1929281490;

	private static final int MSG_PROCESS_RESPONSE = 1950644919;

	private static final int MSG_PROCESS_ORIENTATIONS = 1950644920;

	private static final int MSG_PROCESS_FULLISSUEPART = 1950644921;

	private static final int MSG_PROCESS_FULLISSUEORIENTATION = 1950644928;

	private static final int MSG_FIRSTPROBE = -1449588989;

	private static final int MSG_LOADMAGAZINECACHE = 1950963870;

	private static final int MSG_SUCCESS_CALLBACK = -1409667153;

	private static final int MSG_FAIL_CALLBACK = -1345483576;

	private static final int MSG_RESTART_FULLISSUELIST = -1409667152;

	/**
	 * Carries one partial range request through download, parsing, orientation fetch and the final
	 * callback. The original fields hold what the caller asked for, while the aligned fields hold
	 * the trimmed range actually sent to the server.
	 */
	private static class DLObject {
		public int mOriginalIndex;

		public int mOriginalLimit;

		public int mAlignedIndex;

		public int mAlignedLimit;

		/**
		 * Set from the latest response: true when the server's issue_count differs from the cached
		 * count. It is passed to the listener as requiresScreenUpdate, and a flip of its value
		 * makes the request be re-sent.
		 */
		public boolean mIsAlignmentRequired;

		/**
		 * When true, doMsgProcessResponse rebuilds the cache from the table before merging the
		 * response.
		 */
		public boolean mResetMagazineCacheRequired;

		public IOnIssueListPartLoadListener mCallback;

		public String mSearchPattern;

		public String mXMLString;

		public Magazine mPartialIssueList;

		/**
		 * Keyed by the order index of each issue in mPartialIssueList. It holds one XML string per
		 * finished orientation download, and processing continues once its size equals the number
		 * of issues.
		 */
		public SparseArray<String> mOrientationData;

		/**
		 * The completion callback only knows the URL it fetched, so this map turns that URL back
		 * into the order-index key for mOrientationData.
		 */
		public HashMap<String, Integer> mOrientationURLToIndex;

		public DLObject(int index, int limit, String textPattern, IOnIssueListPartLoadListener callback) {
			mOriginalIndex = index;
			mOriginalLimit = limit;
			mSearchPattern = textPattern;
			mCallback = callback;
			mIsAlignmentRequired = false;
		}
	}

	/**
	 * mResult starts as true and is overwritten by doMsgProcessFirstProbe before the object is
	 * posted to the UI handler.
	 */
	private static class FirstProbeObject {

		public FirstProbeObject(String xmlString, IOnFirstIssueProbeListener callback) {
			mXMLString = xmlString;
			mCallback = callback;
			mResult = true;
		}

		public void doCallback() {
			if (mCallback != null) {
				mCallback.onFirstIssueChanged(mResult);
			}
		}

		private String mXMLString;

		private IOnFirstIssueProbeListener mCallback;

		private boolean mResult;
	}

	/**
	 * State for one full-list part. It is handed to GroupOrientationLoader as the user object and
	 * comes back unchanged in MSG_PROCESS_FULLISSUEORIENTATION.
	 */
	private class FullDLObject {
		private Magazine mPartialResult;

		private HashMap<String, Integer> mOrientationUrlToIssueId;

		SparseArray<String> mOrientationData;
	}

	/**
	 * Holds the archive header and two maps: mIssues from order index to Issue, and mIDToIndex
	 * from portrait issue id to order index. Whenever a search string is set, index-based access
	 * goes through mDirectTransTable instead.
	 */
	public static class Magazine {
		/**
		 * Magazine header.
		 */
		private boolean mIsRightToLeft;

		private boolean mReportGeo;

		private String mNewsIconURL;

		private String mNewsURL;

		private String mNewsHeader;

		private String mPublicationName;

		private String mIPhoneURL;

		private String mIPadURL;

		private String mIPhoneAppleIdentifier;

		private String mIPadAppleIdentifier;

		private String mSkyscraperBannerURL;

		private String mSkyscraperFunction;

		private String mSkyscraperUrl;

		private String mSkyscraperBannerURL2;

		private String mSkyscraperFunction2;

		private String mSkyscraperUrl2;

		private int mPrinterId;

		private int mPublisherId;

		/**
		 * Server-reported total number of issues; -1 means unknown, which is the value a new
		 * Magazine starts with until a header provides one.
		 */
		private int mIssueCount;

		private String mSearchString;

		/**
		 * Dense table from match position 0..n-1 to order index, rebuilt by setSearchString; it is
		 * empty whenever no search is active.
		 */
		private SparseIntArray mDirectTransTable = new SparseIntArray();

		private SparseArray<Issue> mIssues;

		private SparseIntArray mIDToIndex;

		/**
		 * Integer fields start at Integer.MIN_VALUE as an unset marker, so isEmpty is true only
		 * while none of the four numeric ids has been filled from XML or a table row.
		 */
		public static class Issue {

			private boolean mIsDualOrientation = false;

			private boolean mIsRightToLeft = false;

			private int mOrderIndex = Integer.MIN_VALUE;

			private int mIssueId = Integer.MIN_VALUE;

			private int mLandscapeIssueId = Integer.MIN_VALUE;

			private int mPreviewPages = Integer.MIN_VALUE;

			private int mDeleted;

			private int mActive;

			private String mIssueName;

			private String mImgURL;

			private String mImgUrl320;

			private String mImgURL960;

			private String mPDFURL;

			private String mURL;

			private String mPublicationURL;

			private String mEmail;

			private String mDescription;

			private String mIssueCode;

			private String mPrice;

			public Issue() {
			}

			public boolean isEmpty() {
				return mLandscapeIssueId == Integer.MIN_VALUE && mIssueId == Integer.MIN_VALUE
						&& mOrderIndex == Integer.MIN_VALUE && mPreviewPages == Integer.MIN_VALUE;
			}

			/**
			 * Column positions must match the query in Magazine(boolean): issueid, order_index,
			 * deleted, active, issuedata. An empty JSON object leaves the issue empty, while a
			 * missing mIsRightToLeft or mPreviewPages key throws JSONException out of the whole
			 * Magazine load.
			 */
			protected Issue(Cursor cr) throws JSONException {
				this();

				String jsonString = cr.getString(4);
				JSONObject obj = new JSONObject(jsonString);
				if (obj.length() != 0) {
					mIssueId = cr.getInt(0);
					mOrderIndex = cr.getInt(1);
					mDeleted = cr.getInt(2);
					mActive = cr.getInt(3);

					mIsRightToLeft = obj.getBoolean("mIsRightToLeft");

					if (obj.has("mIsDualOrientation")) {
						mIsDualOrientation = obj.getBoolean("mIsDualOrientation");
					} else {
						mIsDualOrientation = false;
					}

					// The landscape id falls back to the issue's own id when the issue is
					// single-orientation or the stored JSON lacks the key, which mirrors
					// storeInTable writing it only for dual issues.
					if (mIsDualOrientation) {
						if (obj.has("mLandscapeIssueId")) {
							mLandscapeIssueId = obj.getInt("mLandscapeIssueId");
						} else {
							mLandscapeIssueId = mIssueId;
						}
					} else {
						mLandscapeIssueId = mIssueId;
					}

					mPreviewPages = obj.getInt("mPreviewPages");

					if (obj.has("mIssueName")) {
						mIssueName = obj.getString("mIssueName");
					}

					if (obj.has("mImgURL")) {
						mImgURL = obj.getString("mImgURL");
					}

					if (obj.has("mImgUrl320")) {
						mImgUrl320 = obj.getString("mImgUrl320");
					}

					if (obj.has("mImgURL960")) {
						mImgURL960 = obj.getString("mImgURL960");
					}

					if (obj.has("mPDFURL")) {
						mPDFURL = obj.getString("mPDFURL");
					}

					if (obj.has("mURL")) {
						mURL = obj.getString("mURL");
					}

					if (obj.has("mPublicationURL")) {
						mPublicationURL = obj.getString("mPublicationURL");
					}

					if (obj.has("mEmail")) {
						mEmail = obj.getString("mEmail");
					}

					if (obj.has("mDescription")) {
						mDescription = obj.getString("mDescription");
					}

					if (obj.has("mIssueCode")) {
						mIssueCode = obj.getString("mIssueCode");
					}

					if (obj.has("mPrice")) {
						mPrice = obj.getString("mPrice");
					}
				}
			}

			public boolean hasDualOrientation() {
				return mIsDualOrientation;
			}

			/**
			 * Single-orientation issues report their portrait id here, so callers can always use
			 * the result as an issue id.
			 */
			public int getLandscapeIssueId() {
				return mIsDualOrientation ? mLandscapeIssueId : mIssueId;
			}

			public void setDualOrientation(boolean isDual) {
				mIsDualOrientation = isDual;
			}

			public void setLandscapeIssueId(int lid) {
				mLandscapeIssueId = lid;
			}

			public boolean isRightToLeft() {
				return mIsRightToLeft;
			}

			public int getIssueId() {
				return mIssueId;
			}

			public void setIssueId(int newId) {
				mIssueId = newId;
			}

			public int getOrderIndex() {
				return mOrderIndex;
			}

			public int getDeletedFlag() {
				return mDeleted;
			}

			public int getActiveFlag() {
				return mActive;
			}

			public int getPreviewNumPages() {
				return mPreviewPages;
			}

			public String getIssueName() {
				return mIssueName;
			}

			public String getImgURL() {
				return mImgURL;
			}

			public String getImgURL320() {
				return mImgUrl320;
			}

			public String getImgURL960() {
				return mImgURL960;
			}

			public String getPDFURL() {
				return mPDFURL;
			}

			public String getURL() {
				return mURL;
			}

			public String getPublicationURL() {
				return mPublicationURL;
			}

			public String getEmail() {
				return mEmail;
			}

			public String getDescription() {
				return mDescription;
			}

			public String getIssueCode() {
				return mIssueCode;
			}

			public String getPrice() {
				return mPrice;
			}

			/**
			 * Serialises the issue into one partissuelist row, with the identifying ints as
			 * columns and everything else as JSON in issuedata. Null or empty strings are left
			 * out, and the reader leaves absent keys null, so an empty issue name reads back as
			 * null. SQLite replace inserts the row or replaces a row that clashes on a unique
			 * constraint.
			 */
			protected void storeInTable(SQLiteDatabase db) throws JSONException {
				ContentValues cv = new ContentValues();
				JSONObject obj = new JSONObject();

				cv.put("issueid", mIssueId);
				cv.put("order_index", mOrderIndex);
				cv.put("deleted", mDeleted);
				cv.put("active", mActive);

				obj.put("mIsRightToLeft", mIsRightToLeft);
				obj.put("mIsDualOrientation", mIsDualOrientation);
				if (mIsDualOrientation) {
					obj.put("mLandscapeIssueId", mLandscapeIssueId);
				}
				obj.put("mPreviewPages", mPreviewPages);
				if (mIssueName != null && !mIssueName.equals("")) {
					obj.put("mIssueName", mIssueName);
				}
				if (mImgURL != null && !mImgURL.equals("")) {
					obj.put("mImgURL", mImgURL);
				}
				if (mImgUrl320 != null && !mImgUrl320.equals("")) {
					obj.put("mImgUrl320", mImgUrl320);
				}
				if (mImgURL960 != null && !mImgURL960.equals("")) {
					obj.put("mImgURL960", mImgURL960);
				}
				if (mPDFURL != null && !mPDFURL.equals("")) {
					obj.put("mPDFURL", mPDFURL);
				}
				if (mURL != null && !mURL.equals("")) {
					obj.put("mURL", mURL);
				}
				if (mPublicationURL != null && !mPublicationURL.equals("")) {
					obj.put("mPublicationURL", mPublicationURL);
				}
				if (mEmail != null && !mEmail.equals("")) {
					obj.put("mEmail", mEmail);
				}
				if (mDescription != null && !mDescription.equals("")) {
					obj.put("mDescription", mDescription);
				}
				if (mIssueCode != null && !mIssueCode.equals("")) {
					obj.put("mIssueCode", mIssueCode);
				}
				if (mPrice != null && !mPrice.equals("")) {
					obj.put("mPrice", mPrice);
				}

				String retString = obj.toString();
				cv.put("issuedata", retString);
				db.replace("partissuelist", null, cv);
			}
		}

		/**
		 * Output looks like ['Name': issue count 3, issues: {0->17,1->15}], listing each cached
		 * order index with its issue id.
		 */
		@Override
		public String toString() {
			StringBuilder ret = new StringBuilder();
			ret.append("['").append(mPublicationName).append("': issue count ").append(mIssueCount);
			if (mIssues != null && mIssues.size() > 0) {
				ret.append(", issues: {");
				for (int i = 0; i < mIssues.size(); i++) {
					ret.append(mIssues.keyAt(i)).append("->").append(mIssues.valueAt(i).getIssueId());
					if (i < mIssues.size() - 1) {
						ret.append(',');
					}
				}
				ret.append('}');
			}
			ret.append(']');
			return ret.toString();
		}

		public static final void eraseDB() {
			GalteRoApplication.getInstance().getDatabaseHelper().getPartialIssueListWritableDB();
		}

		/**
		 * Rows are sorted by order_index, so the header row (-1) comes first. With readTable
		 * false, or with an empty table, or when the first row is not the header, the result has
		 * no issues and a count of -1. The issue parser builds its results with readTable false.
		 */
		protected Magazine(boolean readTable) throws JSONException {
			SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getPartialIssueListDB();
			Cursor cr = db.query("partissuelist", new String[] { "issueid", "order_index", "deleted", "active", "issuedata" }, null, null,
					null, null, "order_index");

			mIssues = new SparseArray<Issue>();
			mIDToIndex = new SparseIntArray();
			mIssueCount = -1;

			if (!readTable) {
				cr.close();
				return;
			}

			cr.moveToFirst();
			if (cr.getCount() == 0) {
				cr.close();
				return;
			}

			// Only the header row uses issueid -1; any other first row means there is no usable
			// header, and the cache is then treated as empty.
			if (cr.getInt(0) != -1) {
				cr.close();
				return;
			}

			String jsonString = cr.getString(4);
			JSONObject obj = new JSONObject(jsonString);
			if (obj.has("mIssueCount")) {
				mIssueCount = obj.getInt("mIssueCount");
			}
			// getBoolean and getInt throw when these keys are missing, so a header row without
			// them makes the constructor fail with JSONException.
			mIsRightToLeft = obj.getBoolean("mIsRightToLeft");
			mReportGeo = obj.getBoolean("mReportGeo");
			mPrinterId = obj.getInt("mPrinterId");
			mPublisherId = obj.getInt("mPublisherId");
			if (obj.has("mNewsIconURL")) {
				mNewsIconURL = obj.getString("mNewsIconURL");
			}
			if (obj.has("mNewsURL")) {
				mNewsURL = obj.getString("mNewsURL");
			}
			if (obj.has("mNewsHeader")) {
				mNewsHeader = obj.getString("mNewsHeader");
			}
			if (obj.has("mPublicationName")) {
				mPublicationName = obj.getString("mPublicationName");
			}
			if (obj.has("mIPhoneURL")) {
				mIPhoneURL = obj.getString("mIPhoneURL");
			}
			if (obj.has("mIPadURL")) {
				mIPadURL = obj.getString("mIPadURL");
			}
			if (obj.has("mIPhoneAppleIdentifier")) {
				mIPhoneAppleIdentifier = obj.getString("mIPhoneAppleIdentifier");
			}
			if (obj.has("mIPadAppleIdentifier")) {
				mIPadAppleIdentifier = obj.getString("mIPadAppleIdentifier");
			}
			if (obj.has("mSkyscraperBannerURL")) {
				mSkyscraperBannerURL = obj.getString("mSkyscraperBannerURL");
			}
			if (obj.has("mSkyscraperFunction")) {
				mSkyscraperFunction = obj.getString("mSkyscraperFunction");
			}
			if (obj.has("mSkyscraperUrl")) {
				mSkyscraperUrl = obj.getString("mSkyscraperUrl");
			}
			if (obj.has("mSkyscraperBannerURL2")) {
				mSkyscraperBannerURL2 = obj.getString("mSkyscraperBannerURL2");
			}
			if (obj.has("mSkyscraperFunction2")) {
				mSkyscraperFunction2 = obj.getString("mSkyscraperFunction2");
			}
			if (obj.has("mSkyscraperUrl2")) {
				mSkyscraperUrl2 = obj.getString("mSkyscraperUrl2");
			}

			// Every remaining row becomes an Issue keyed by its stored order index; a row with an
			// empty JSON object still goes in, keyed and indexed by Integer.MIN_VALUE.
			cr.moveToNext();
			if (!cr.isAfterLast()) {
				do {
					Issue nextIssue = new Issue(cr);
					mIssues.put(nextIssue.getOrderIndex(), nextIssue);
					mIDToIndex.put(nextIssue.getIssueId(), nextIssue.getOrderIndex());
				} while (cr.moveToNext());
			}

			cr.close();
		}

		public boolean isRightToLeft() {
			return mIsRightToLeft;
		}

		public boolean isReportGeo() {
			return mReportGeo;
		}

		public String getNewsIconURL() {
			return mNewsIconURL;
		}

		public String getNewsURL() {
			return mNewsURL;
		}

		public String getNewsHeader() {
			return mNewsHeader;
		}

		public String getPublicationName() {
			return mPublicationName;
		}

		public String getIPhoneURL() {
			return mIPhoneURL;
		}

		public String getIPadURL() {
			return mIPadURL;
		}

		public String getIPhoneAppleIdentifier() {
			return mIPhoneAppleIdentifier;
		}

		public String getIPadAppleIdentifier() {
			return mIPadAppleIdentifier;
		}

		public String getSkyscraperBannerURL() {
			return mSkyscraperBannerURL;
		}

		public String getSkyscraperFunction() {
			return mSkyscraperFunction;
		}

		public String getSkyscraperUrl() {
			return mSkyscraperUrl;
		}

		public String getSkyscraperBannerURL2() {
			return mSkyscraperBannerURL2;
		}

		public String getSkyscraperFunction2() {
			return mSkyscraperFunction2;
		}

		public String getSkyscraperUrl2() {
			return mSkyscraperUrl2;
		}

		public int getPrinterId() {
			return mPrinterId;
		}

		public int getPublisherId() {
			return mPublisherId;
		}

		/**
		 * Every call empties the match table first; a null or blank text ends search mode so
		 * indexed access goes back to mIssues.
		 */
		public void setSearchString(String text) {
			mDirectTransTable.clear();

			if (text == null || text.trim().equals("")) {
				mSearchString = null;
				return;
			}

			// Each whitespace-separated word is quoted literally and joined with ".+", and find()
			// looks for the result anywhere in the name, ignoring case. For "blue sea", "Deep Blue
			// Open Sea" matches but "BlueSea" does not, because ".+" needs at least one character
			// between the words.
			final String searchParts[] = text.split("\\s+");
			// create regex that matches all parts in the given order

			StringBuilder regexPatternBuilder = new StringBuilder();
			mSearchString = text;

			int i;
			for (i = 0; i < searchParts.length; i++) {
				regexPatternBuilder.append(Pattern.quote(searchParts[i]));
				if (i < searchParts.length - 1) {
					regexPatternBuilder.append(".+");
				}
			}

			final Pattern regexPattern = Pattern.compile(regexPatternBuilder.toString(), Pattern.CASE_INSENSITIVE);

			// Matches get positions in ascending order-index order, since SparseArray iterates
			// keys in sorted order; issues with no name are never matched.
			for (i = 0; i < mIssues.size(); i++) {
				String issueName = mIssues.valueAt(i).getIssueName();
				if (issueName == null) {
					continue;
				}
				final Matcher nameMatcher = regexPattern.matcher(issueName);
				if (nameMatcher.find()) {
					final int k = mDirectTransTable.size();
					mDirectTransTable.append(k, mIssues.keyAt(i));
				}
			}
		}

		/**
		 * With a search active, this counts only the matches, not all cached issues.
		 */
		public int getNumCachedIssues() {
			return mSearchString == null ? (mIssues == null ? 0 : mIssues.size()) : mDirectTransTable.size();
		}

		public int getRawIssuesSize() {
			return mIssues.size();
		}

		public Issue getIssueAtRawIndex(int ndx) {
			return mIssues.valueAt(ndx);
		}

		/**
		 * Without a search this is the server total from the header, which can exceed the cached
		 * count; with a search it is only the number of local matches.
		 */
		public int getIssueCount() {
			return mSearchString == null ? mIssueCount : mDirectTransTable.size();
		}

		/**
		 * Without a search, index is an order index and the result is null when nothing is cached
		 * there. With a search, index is a position in the match table.
		 */
		public Issue getIssue(int index) {
			Issue issue;
			if (mSearchString == null) {
				issue = mIssues.get(index);
			} else {
				int ri = mDirectTransTable.get(index);
				issue = mIssues.get(ri);
			}
			return issue;
		}

		/**
		 * Keys of null entries are collected first and deleted afterwards, because deleting during
		 * the indexed loop would shift later positions. mIssueCount is lowered by the number
		 * removed.
		 */
		public void verifyIntegrity() {
			int i;
			SparseIntArray invalidKeys = null;

			for (i = 0; i < mIssues.size(); i++) {
				final Issue nextIssue = mIssues.valueAt(i);
				if (nextIssue == null) {
					if (invalidKeys == null) {
						invalidKeys = new SparseIntArray();
					}
					invalidKeys.put(invalidKeys.size(), mIssues.keyAt(i));
				}
			}

			if (invalidKeys != null) {
				for (i = 0; i < invalidKeys.size(); i++) {
					mIssues.delete(invalidKeys.valueAt(i));
				}
				mIssueCount -= invalidKeys.size();
			}
		}

		/**
		 * Accepts a portrait or landscape id: getPortraitIdBy maps it to the portrait id,
		 * mIDToIndex gives the order index, and getIssue fetches the issue.
		 */
		public Issue getIssueByID(int issueId) {
			int indexOfId = mIDToIndex.indexOfKey(getPortraitIdBy(issueId));
			return indexOfId < 0 ? null : getIssue(mIDToIndex.valueAt(indexOfId));
		}

		/**
		 * Looks the id up directly in mIDToIndex and reads mIssues, without the landscape mapping
		 * or the match table.
		 */
		public Issue getIssueByIDWithoutSearchString(int issueId) {
			int indexOfId = mIDToIndex.indexOfKey(issueId);
			return indexOfId < 0 ? null : mIssues.get(mIDToIndex.valueAt(indexOfId));
		}

		/**
		 * 
		 * @return -1 if not found
		 */
		public int getPortraitIdBy(int portraitOrLandscapeIssueId) {
			// Linear scan in order-index order, where the first issue that matches wins. A
			// portrait id is returned unchanged, while a landscape id of a dual issue is mapped to
			// that issue's portrait id. For example, if issue 40 has landscape id 41, passing 41
			// returns 40.
			int ret = -1;
			if (mIssues.size() > 0) {
				for (int i = 0; i < mIssues.size(); i++) {
					Issue issue = mIssues.valueAt(i);
					if (issue.getIssueId() == portraitOrLandscapeIssueId) {
						ret = portraitOrLandscapeIssueId;
						break;
					} else if (issue.hasDualOrientation() && issue.getLandscapeIssueId() == portraitOrLandscapeIssueId) {
						ret = issue.getIssueId();
						break;
					}
				}
			}
			return ret;
		}

		/**
		 * The header row is always written with the fixed key -1/-1. Issue rows are written in one
		 * transaction only when storeIssues is true and issues exist, and a JSON failure on one
		 * issue skips only that row.
		 */
		protected void storeInTable(boolean storeIssues) {
			SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getPartialIssueListWritableDB();
			ContentValues cv = new ContentValues();

			cv.put("issueid", -1);
			cv.put("order_index", -1);
			cv.put("deleted", 0);
			cv.put("active", 1);

			JSONObject obj = new JSONObject();
			try {
				obj.put("mIsRightToLeft", mIsRightToLeft);
				obj.put("mReportGeo", mReportGeo);
				obj.put("mPrinterId", mPrinterId);
				obj.put("mPublisherId", mPublisherId);
				obj.put("mIssueCount", mIssueCount);
				if (mNewsIconURL != null && !mNewsIconURL.equals("")) {
					obj.put("mNewsIconURL", mNewsIconURL);
				}
				if (mNewsURL != null && !mNewsURL.equals("")) {
					obj.put("mNewsURL", mNewsURL);
				}
				if (mNewsHeader != null && !mNewsHeader.equals("")) {
					obj.put("mNewsHeader", mNewsHeader);
				}
				if (mPublicationName != null && !mPublicationName.equals("")) {
					obj.put("mPublicationName", mPublicationName);
				}
				if (mIPhoneURL != null && !mIPhoneURL.equals("")) {
					obj.put("mIPhoneURL", mIPhoneURL);
				}
				if (mIPadURL != null && !mIPadURL.equals("")) {
					obj.put("mIPadURL", mIPadURL);
				}
				if (mIPhoneAppleIdentifier != null && !mIPhoneAppleIdentifier.equals("")) {
					obj.put("mIPhoneAppleIdentifier", mIPhoneAppleIdentifier);
				}
				if (mIPadAppleIdentifier != null && !mIPadAppleIdentifier.equals("")) {
					obj.put("mIPadAppleIdentifier", mIPadAppleIdentifier);
				}
				if (mSkyscraperBannerURL != null && !mSkyscraperBannerURL.equals("")) {
					obj.put("mSkyscraperBannerURL", mSkyscraperBannerURL);
				}
				if (mSkyscraperFunction != null && !mSkyscraperFunction.equals("")) {
					obj.put("mSkyscraperFunction", mSkyscraperFunction);
				}
				if (mSkyscraperUrl != null && !mSkyscraperUrl.equals("")) {
					obj.put("mSkyscraperUrl", mSkyscraperUrl);
				}
				if (mSkyscraperBannerURL2 != null && !mSkyscraperBannerURL2.equals("")) {
					obj.put("mSkyscraperBannerURL2", mSkyscraperBannerURL2);
				}
				if (mSkyscraperFunction2 != null && !mSkyscraperFunction2.equals("")) {
					obj.put("mSkyscraperFunction2", mSkyscraperFunction2);
				}
				if (mSkyscraperUrl2 != null && !mSkyscraperUrl2.equals("")) {
					obj.put("mSkyscraperUrl2", mSkyscraperUrl2);
				}
			} catch (JSONException e1) {
			}

			String ret = obj.toString();
			cv.put("issuedata", ret);
			db.replace("partissuelist", null, cv);

			if (mIssues.size() > 0 && storeIssues) {
				db.beginTransaction();
				for (int i = 0; i < mIssues.size(); i++) {
					Issue nextIssue = mIssues.valueAt(i);
					try {
						nextIssue.storeInTable(db);
					} catch (JSONException e) {
					}
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		}

		/**
		 * Copies every header field, including mIssueCount, from a freshly parsed Magazine and
		 * persists only the header row; the cached issues are left as they are.
		 */
		protected void updateArchiveHeader(Magazine src, SQLiteDatabase pidb) {
			mIsRightToLeft = src.mIsRightToLeft;
			mReportGeo = src.mReportGeo;
			mNewsIconURL = src.mNewsIconURL;
			mNewsURL = src.mNewsURL;
			mNewsHeader = src.mNewsHeader;
			mPublicationName = src.mPublicationName;
			mIPhoneURL = src.mIPhoneURL;
			mIPadURL = src.mIPadURL;
			mIPhoneAppleIdentifier = src.mIPhoneAppleIdentifier;
			mIPadAppleIdentifier = src.mIPadAppleIdentifier;
			mSkyscraperBannerURL = src.mSkyscraperBannerURL;
			mSkyscraperFunction = src.mSkyscraperFunction;
			mSkyscraperUrl = src.mSkyscraperUrl;

			mSkyscraperBannerURL2 = src.mSkyscraperBannerURL2;
			mSkyscraperFunction2 = src.mSkyscraperFunction2;
			mSkyscraperUrl2 = src.mSkyscraperUrl2;

			mPrinterId = src.mPrinterId;
			mPublisherId = src.mPublisherId;
			mIssueCount = src.mIssueCount;
			storeInTable(false);
		}
	}

	/**
	 * The callback is cleared after it runs, so a second doCallback on the same object does
	 * nothing.
	 */
	private class MagazineContentObject {
		private Magazine mMagCache;

		private IGetMagazineAsyncCallback mCallback;

		public MagazineContentObject(IGetMagazineAsyncCallback callback) {
			mCallback = callback;
		}

		public void doCallback() {
			if (mCallback != null) {
				mCallback.onGetMagazineAsync(mMagCache);
				mCallback = null;
			}
		}
	}

	/**
	 * Group ids returned by the ParallelDownloader, with -1 meaning none pending. The listener
	 * methods compare incoming group ids against these, so a response for a replaced group is
	 * ignored.
	 */
	private int mIssueListDLGroup = -1;

	private int mOrDLGroup = -1;

	private int mFullIssueLoadingGroup = -1;

	private int mIssueListFirstProbeGroup = -1;

	/**
	 * Number of gap ranges still to be stored in full-list mode. It is set by the load thread,
	 * lowered once per stored part, reset to -1 by a restart, and completion is reported when it
	 * reaches 0.
	 */
	private int mFullIssueListPartsCount = -1;

	private boolean mIsFullLoadInProcess = false;

	private Thread mFullIssueListLoadThread;

	private GroupOrientationLoader mOrGroupLoader;

	private int magazineId;

	private GalteRoApplication mApp;

	/**
	 * Replaced and mutated on the working thread and the full-load thread, and returned as is by
	 * getMagazine.
	 */
	private Magazine mMagazineCache;

	private int mInitialXMLPortionSize;

	private int mOnScrollXMLPortionSize;

	private IOnFullIssueLoadListener mFullIssueLoadListener;

	private String mOrientationBaseUrl;

	private HandlerThread mWorkingThread;

	private Handler mWorkingHandler;

	private Handler mUIHandler;

	private ParallelDownloader mPD;

	/**
	 * The HandlerThread is started before its looper is used, because getLooper waits until the
	 * looper is ready. The cache is loaded at once, and if the table holds bad JSON it is set to
	 * null so the message handlers rebuild it later.
	 */
	public IssueListPartialDownloader() {
		mWorkingThread = new HandlerThread(getClass().getSimpleName());
		mWorkingThread.start();
		mWorkingHandler = new Handler(mWorkingThread.getLooper(), mWorkingCallback);
		mUIHandler = new Handler(Looper.getMainLooper(), mUICallback);

		mApp = GalteRoApplication.getInstance();
		mPD = GalteRoApplication.getParallelDownloaderInstance();

		mInitialXMLPortionSize = mApp.getResources().getInteger(R.integer.archivePHPInitialPortionSize);
		mOnScrollXMLPortionSize = mApp.getResources().getInteger(R.integer.archivePHPOnScrollPortionSize);

		mOrientationBaseUrl = Config.generateAbsServerURL(R.string.ISSUE_ORIENTATION_URL);

		magazineId = Integer.parseInt(mApp.getResources().getString(R.string.magazine_id));

		mPD.addMemoryDownloadListener(this);

		try {
			mMagazineCache = new Magazine(true);
		} catch (JSONException e) {
			Magazine.eraseDB();
			mMagazineCache = null;
			Log.e(TAG, "JSONException on restore issue list from database", e);
		}
	}

	/**
	 * Runs on the private HandlerThread, so every parse and table write goes through this one
	 * queue, one message at a time.
	 */
	private Handler.Callback mWorkingCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			boolean ret = true;
			if (MSG_PROCESS_RESPONSE == msg.what) {
				doMsgProcessResponse(msg);
			} else if (MSG_PROCESS_ORIENTATIONS == msg.what) {
				doMsgProcessOrientation(msg);
			} else if (MSG_PROCESS_FULLISSUEPART == msg.what) {
				doMsgProcessFullIssuePortion(msg);
			} else if (MSG_PROCESS_FULLISSUEORIENTATION == msg.what) {
				doMsgProcessFullOrientation(msg);
			} else if (MSG_HANDLE_FIRSTPROBE == msg.what) {
				doMsgProcessFirstProbe(msg);
			} else if (MSG_HANDLE_LOADMAGAZINECACHE == msg.what) {
				doMsgProcessLoadCache(msg);
			} else if (MSG_HANDLE_DEBUGDELETELASTISSUE == msg.what) {
				doMsgProcessDebugLastIssueDeletion();
			} else if (MSG_HANDLE_DEBUGDUMP == msg.what) {
				doMsgProcessDebugDump();
			} else {
				ret = false;
			}
			return ret;
		}
	};

	/**
	 * Merges one downloaded page into the cache. On a count change it shifts the cache and
	 * re-sends the request; otherwise it starts the orientation downloads for the page. Any
	 * failure before merging is reported through MSG_FAIL_CALLBACK on the main looper.
	 */
	private void doMsgProcessResponse(Message msg) {

		final SQLiteDatabase partialIssueDB = GalteRoApplication.getInstance().getDatabaseHelper().getPartialIssueListWritableDB();

		final DLObject obj = (DLObject) msg.obj;

		if (mMagazineCache == null || obj.mResetMagazineCacheRequired) {
			try {
				mMagazineCache = new Magazine(true);
			} catch (JSONException e) {
			}
		}

		if (mMagazineCache == null) {
			mUIHandler.obtainMessage(MSG_FAIL_CALLBACK, obj).sendToTarget();
			return;
		}

		IssuesListHandler h = new IssuesListHandler();
		try {
			Xml.parse(obj.mXMLString, h);
		} catch (SAXException e) {
			mUIHandler.obtainMessage(MSG_FAIL_CALLBACK, obj).sendToTarget();
			return;
		}

		boolean alignmentFlagChanged = false;
		int indexIncrement = 0;
		Magazine partialResult = h.getMagazineStructure();
		
		Log.d(TAG, "Issue list partial (" + obj.mAlignedIndex + "," + obj.mAlignedLimit + ") response received " + partialResult.toString());
		// A response whose archive element has no attributes skips all count handling and header
		// updates, and goes straight to the orientation step.
		if (!h.isArchiveHeaderEmpty()) {
			// A count change is recognised only when both counts are known (>= 0) and differ.
			final boolean newFlag = mMagazineCache != null && (mMagazineCache.mIssueCount >= 0) && partialResult.mIssueCount >= 0
					&& (partialResult.mIssueCount != mMagazineCache.mIssueCount);
			// Example: with 10 cached, the server reports 12, and the flag was false. newFlag is
			// true, the XOR gives a change, the increment is 2, the cache count becomes 12 and the
			// request is re-sent. The next response sees equal counts, flips the flag back to
			// false and re-sends once more, and only a response that leaves the flag unchanged is
			// processed.
			alignmentFlagChanged = (newFlag ^ obj.mIsAlignmentRequired);
			obj.mIsAlignmentRequired = newFlag;

			if (obj.mIsAlignmentRequired) {
				indexIncrement = partialResult.mIssueCount - mMagazineCache.mIssueCount;
				mMagazineCache.mIssueCount = partialResult.mIssueCount;
			}

			// Only responses without a search pattern update the stored header, so a search page
			// never replaces it.
			if (obj.mSearchPattern == null || obj.mSearchPattern.equals("")) {
				mMagazineCache.updateArchiveHeader(partialResult, partialIssueDB);
			}

			// issue count changed: shift all cached order indexes by the difference
			if (obj.mIsAlignmentRequired) {
				// Both the caller's index and the aligned index move with the shift, so they still
				// point at the same issues after it.
				obj.mOriginalIndex += indexIncrement;
				obj.mAlignedIndex += indexIncrement;

				SparseArray<Magazine.Issue> updatedCache = new SparseArray<Magazine.Issue>(mMagazineCache.mIssueCount);
				int iid;
				int i;
				Magazine.Issue issue;

				mMagazineCache.mIDToIndex.clear();

				// A new SparseArray is built because keys cannot be changed in place. Each issue's
				// own mOrderIndex is moved along with its key, and mIDToIndex is rebuilt from
				// scratch.
				for (i = mMagazineCache.mIssues.size() - 1; i >= 0; i--) {
					iid = mMagazineCache.mIssues.keyAt(i);
					issue = mMagazineCache.mIssues.valueAt(i);
					iid += indexIncrement;
					issue.mOrderIndex += indexIncrement;
					updatedCache.put(iid, issue);
					mMagazineCache.mIDToIndex.put(issue.getIssueId(), iid);
					
				}

				mMagazineCache.mIssues = updatedCache;

				// Applies the same shift to every stored issue row and leaves the header row
				// (order_index -1) alone. An increment of -3 produces "SET
				// order_index=order_index-3".
				partialIssueDB.execSQL("UPDATE partissuelist SET order_index=order_index" + (indexIncrement >= 0 ? ("+" + indexIncrement) : ("-" + Math.abs(indexIncrement)))
						+ " WHERE " + "order_index" + ">=0");
			}
		}

		// A flip re-sends the request. When the count grew, the aligned index is moved back by the
		// increment it had just received and the limit grows by that amount, which widens the
		// range by the number of new issues.
		if (alignmentFlagChanged) {
			if (indexIncrement > 0) {
				obj.mAlignedLimit += indexIncrement;
				obj.mAlignedIndex -= indexIncrement;
			}
			initPartialDownload(obj);
		} else {
			obj.mPartialIssueList = partialResult;

			final int n = obj.mPartialIssueList.mIssues.size();

			if (n > 0) {
				final HashMap<String, Integer> issueIds = new HashMap<String, Integer>(n);
				final ArrayList<String> issueOrientationURLs = new ArrayList<String>(n);
				obj.mOrientationData = new SparseArray<String>(n);

				for (int i = 0; i < n; i++) {
					Magazine.Issue issue = partialResult.mIssues.valueAt(i);
					final int index = partialResult.mIssues.keyAt(i);
					// Each issue gets its own orientation URL, <orientation base>?id_issue=<issue
					// id>, and the map remembers the order-index key for it.
					String orientationUrl = mOrientationBaseUrl + "?id_issue=" + issue.getIssueId();
					issueOrientationURLs.add(orientationUrl);
					issueIds.put(orientationUrl, index);
				}

				obj.mOrientationURLToIndex = issueIds;
				mOrDLGroup = mPD.downloadGroupToMemory(issueOrientationURLs, obj);
			} else {
				// A page with no issues finishes at once with a success callback, and no
				// orientation downloads are started.
				mUIHandler.obtainMessage(MSG_SUCCESS_CALLBACK, 0, 0, obj).sendToTarget();
			}
		}
	}

	/**
	 * Runs once every orientation download of a page has finished or been replaced by an empty
	 * element. Each XML is parsed into its issue by OrientationXMLHandler, and a parse failure
	 * leaves that issue as it came from the archive XML.
	 */
	private void doMsgProcessOrientation(Message msg) {

		final SQLiteDatabase partialIssueDB = GalteRoApplication.getInstance().getDatabaseHelper().getPartialIssueListWritableDB();

		DLObject obj = (DLObject) msg.obj;
		int i;
		for (i = 0; i < obj.mOrientationData.size(); i++) {
			int iid = obj.mOrientationData.keyAt(i);
			String xmlString = obj.mOrientationData.valueAt(i);
			Magazine.Issue issue = obj.mPartialIssueList.mIssues.get(iid);

			OrientationXMLHandler orh = new OrientationXMLHandler(issue);
			try {
				Xml.parse(xmlString, orh);
			} catch (SAXException e) {
			}
		}

		partialIssueDB.beginTransaction();

		// Issues are copied into the cache and stored inside one transaction, and the success
		// callback is posted only after the commit.
		for (i = 0; i < obj.mPartialIssueList.mIssues.size(); i++) {
			Magazine.Issue issue = obj.mPartialIssueList.mIssues.valueAt(i);
			// Each issue's order index is lowered by one before caching and storing, so an issue
			// with order_index 5 in the XML lands at key 4. Only the Issue's field changes, while
			// the keys of mPartialIssueList stay as parsed.
			issue.mOrderIndex--;
			mMagazineCache.mIssues.put(issue.mOrderIndex, issue);
			mMagazineCache.mIDToIndex.put(issue.mIssueId, issue.mOrderIndex);
			
			try {
				issue.storeInTable(partialIssueDB);
			} catch (JSONException e) {
			}
		}

		partialIssueDB.setTransactionSuccessful();
		partialIssueDB.endTransaction();
		mUIHandler.obtainMessage(MSG_SUCCESS_CALLBACK, 0, 0, obj).sendToTarget();
	}

	/**
	 * Handles one downloaded gap range in full-list mode. A parse failure or a response without a
	 * positive issue_count restarts the whole full load after a delay.
	 */
	private void doMsgProcessFullIssuePortion(Message m) {
		String xmlString = (String) m.obj;
		IssuesListHandler h = new IssuesListHandler();
		boolean isOk = true;

		try {
			Xml.parse(xmlString, h);
		} catch (SAXException e) {
			isOk = false;
		}

		if (isOk) {
			if (mMagazineCache == null) {
				try {
					mMagazineCache = new Magazine(true);
				} catch (JSONException e) {
				}
			}

			final SQLiteDatabase partialIssueDB = GalteRoApplication.getInstance().getDatabaseHelper().getPartialIssueListWritableDB();
			final Magazine partialResult = h.getMagazineStructure();

			Log.d(TAG, partialResult.toString());

			if (partialResult.mIssueCount > 0) {
				// how many rows do we need to shift down?
				if (partialResult.mIssueCount > mMagazineCache.mIssueCount) {
					final int indexIncrement = partialResult.mIssueCount - mMagazineCache.mIssueCount;
					int iid;
					int i;
					Magazine.Issue issue;
					final SparseArray<Magazine.Issue> updatedCache = new SparseArray<Magazine.Issue>(mMagazineCache.mIssueCount);

					mMagazineCache.mIDToIndex.clear();
					
					for (i = mMagazineCache.mIssues.size() - 1; i >= 0; i--) {
						iid = mMagazineCache.mIssues.keyAt(i);
						issue = mMagazineCache.mIssues.valueAt(i);
						iid += indexIncrement;
						issue.mOrderIndex += indexIncrement;
						updatedCache.put(iid, issue);
						mMagazineCache.mIDToIndex.put(issue.getIssueId(), iid);
					}

					mMagazineCache.mIssues = updatedCache;

					partialIssueDB.execSQL("UPDATE partissuelist SET order_index=order_index" + (indexIncrement >= 0 ? ("+" + indexIncrement) : ("-" + Math.abs(indexIncrement)))
							+ " WHERE " + "order_index" + ">=0");

					mMagazineCache.mIssueCount = partialResult.mIssueCount;
				}
				final int n = partialResult.mIssues.size();

				final FullDLObject fdlobj = new FullDLObject();

				fdlobj.mOrientationData = new SparseArray<String>(n);
				fdlobj.mPartialResult = partialResult;

				// GroupOrientationLoader is given fdlobj as its user object, and on completion the
				// object is posted to the working thread as MSG_PROCESS_FULLISSUEORIENTATION,
				// which stores the issues.
				mOrGroupLoader = new GroupOrientationLoader(partialResult, new GroupOrientationLoader.IOnGroupOrientationLoadingListener() {
					@Override
					public void onGroupOrientationLoadingComplete(Magazine m, Object userObject) {
						mWorkingHandler.obtainMessage(MSG_PROCESS_FULLISSUEORIENTATION, userObject).sendToTarget();
					}
				}, fdlobj);
			} else {
				isOk = false;
			}
		}

		if (!isOk) {
			restartFullLoadDelayed();
		}
	}

	/**
	 * Cancels the running part downloads and orientation loader, clears the progress state and
	 * notifies the full-load listener. The restart message is then sent after 1000 ms, and on the
	 * main looper it calls requestFullIssueListDownload, which scans the table for gaps again.
	 */
	private void restartFullLoadDelayed() {
		final Message m = mUIHandler.obtainMessage(MSG_RESTART_FULLISSUELIST);

		if (mFullIssueLoadingGroup > 0) {
			mPD.removeGroup(mFullIssueLoadingGroup);
		}

		if (mOrGroupLoader != null) {
			mOrGroupLoader.shutdown();
			mOrGroupLoader = null;
		}

		mFullIssueLoadingGroup = -1;
		mIsFullLoadInProcess = false;
		mFullIssueListPartsCount = -1;

		callOnCompleteFullIssueLoadListeners();

		mUIHandler.sendMessageDelayed(m, 1000);
	}

	/**
	 * Stores one finished part with the same minus-one order-index adjustment as the partial path,
	 * inside one transaction.
	 */
	private void doMsgProcessFullOrientation(Message m) {

		final SQLiteDatabase partialIssueDB = GalteRoApplication.getInstance().getDatabaseHelper().getPartialIssueListWritableDB();

		FullDLObject obj = (FullDLObject) m.obj;
		int i;

		partialIssueDB.beginTransaction();

		for (i = 0; i < obj.mPartialResult.mIssues.size(); i++) {
			Magazine.Issue issue = obj.mPartialResult.mIssues.valueAt(i);
			issue.mOrderIndex--;
			mMagazineCache.mIssues.put(issue.mOrderIndex, issue);
			mMagazineCache.mIDToIndex.put(issue.mIssueId, issue.mOrderIndex);
			
			try {
				issue.storeInTable(partialIssueDB);
			} catch (JSONException e) {
			}
		}

		partialIssueDB.setTransactionSuccessful();
		partialIssueDB.endTransaction();

		// The > 0 guard means a part finishing after a restart has reset the counter to -1 does
		// not report completion.
		if (mFullIssueListPartsCount > 0) {
			mFullIssueListPartsCount--;

			if (mFullIssueListPartsCount == 0) {
				mIsFullLoadInProcess = false;
				callOnCompleteFullIssueLoadListeners();
			}
		}
	}

	/**
	 * Compares the server's first issue with the cached issue row that has the lowest order_index.
	 * The result is posted back to the main looper in every case.
	 */
	private void doMsgProcessFirstProbe(Message m) {
		final FirstProbeObject fpObj = (FirstProbeObject) m.obj;

		IssuesListHandler h = new IssuesListHandler();
		try {
			Xml.parse(fpObj.mXMLString, h);
		} catch (SAXException e) {
			fpObj.mResult = false;
			mUIHandler.obtainMessage(MSG_FIRSTPROBE, fpObj).sendToTarget();
			return;
		}

		Magazine partialResult = h.getMagazineStructure();

		Log.d(TAG, "Issue list probe result received " + partialResult);

		if (partialResult.mIssues != null && partialResult.mIssues.size() > 0) {
			// valueAt(0) is the issue with the smallest order_index key in the response.
			Magazine.Issue issue = partialResult.mIssues.valueAt(0);
			SQLiteDatabase partialIssueDB = GalteRoApplication.getInstance().getDatabaseHelper().getPartialIssueListDB();
			Cursor cr = partialIssueDB.query("partissuelist", new String[] { "issueid" },
					"order_index>=0", null, null, null, "order_index LIMIT 1");
			cr.moveToFirst();
			if (cr.getCount() > 0) {
				int cachedFirstIssueId = cr.getInt(0);
				int serverFirstIssueId = issue.getIssueId();
				fpObj.mResult = (cachedFirstIssueId != serverFirstIssueId);
			} else {
				fpObj.mResult = true;
			}
			cr.close();
		} else {
			fpObj.mResult = false;
		}

		mUIHandler.obtainMessage(MSG_FIRSTPROBE, fpObj).sendToTarget();
	}

	/**
	 * Rebuilds the cache if it is missing and hands the current instance, possibly null, to the
	 * main looper for delivery.
	 */
	private void doMsgProcessLoadCache(Message msg) {
		final MagazineContentObject mcObj = (MagazineContentObject) msg.obj;

		if (mMagazineCache == null) {
			try {
				mMagazineCache = new Magazine(true);
			} catch (Exception e) {
				mMagazineCache = null;
				Log.e(TAG, "doMsgProcessLoadCache(...) - magazine cache read exception", e);
			}
		}

		mcObj.mMagCache = mMagazineCache;

		mUIHandler.obtainMessage(MSG_LOADMAGAZINECACHE, 0, 0, mcObj).sendToTarget();
	}

	/**
	 * In one transaction it lowers the header's mIssueCount by one, deletes the row at order_index
	 * 0 and moves every issue row down by one, then reloads the cache from the table. If the
	 * header is missing or its JSON fails, the header stays untouched but the delete and shift
	 * still run.
	 */
	private void doMsgProcessDebugLastIssueDeletion() {
		final SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getPartialIssueListWritableDB();
		boolean upd = false;
		JSONObject hdrObject = null;

		final ContentValues cv = new ContentValues();

		db.acquireReference();
		db.beginTransaction();

		final Cursor cr = db.query("partissuelist",
				new String[] { "issueid", "order_index", "issuedata" }, "issueid=-1 AND order_index=-1", null, null, null, null);
		cr.moveToFirst();
		upd = (cr.getCount() == 1);
		if (upd) {
			final String jsonString = cr.getString(2);
			try {
				hdrObject = new JSONObject(jsonString);
				if (hdrObject.has("mIssueCount")) {
					int issueCount = hdrObject.getInt("mIssueCount");
					hdrObject.remove("mIssueCount");
					hdrObject.put("mIssueCount", --issueCount);
				}
			} catch (JSONException e) {
				Log.e(TAG, "doMsgProcessDebugLastIssueDeletion()", e);
				upd = false;
			}
		}
		cr.close();
		if (upd) {
			cv.put("issueid", -1);
			cv.put("order_index", -1);
			cv.put("deleted", 0);
			cv.put("active", 1);

			final String jsonString = hdrObject.toString();
			cv.put("issuedata", jsonString);
			db.replace("partissuelist", null, cv);
		}

		// The delete comes before the shift, so the row that was at 1 can take index 0 without
		// meeting an existing row there.
		db.delete("partissuelist", "order_index=0", null);
		db.execSQL("UPDATE partissuelist SET order_index=order_index-1 WHERE issueid>0");

		db.setTransactionSuccessful();
		db.endTransaction();
		db.releaseReference();

		try {
			mMagazineCache = new Magazine(true);
		} catch (JSONException e) {
			Log.e(TAG, "doMsgProcessDebugLastIssueDeletion() - exception on cache re-creation", e);
		}
	}

	/**
	 * Builds a text listing of the header's issue count and each row's issue id and order index.
	 * It throws IllegalStateException when the first row is not the header.
	 */
	private void doMsgProcessDebugDump() {
		final SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getPartialIssueListDB();

		db.acquireReference();
		final Cursor cr = db.query("partissuelist", new String[] { "issueid", "order_index", "deleted", "active", "issuedata" },
				null, null, null, null, "order_index");
		final StringBuilder debugOut = new StringBuilder("Issue cache table content:\n");

		cr.moveToFirst();
		if (cr.getCount() == 0) {
			cr.close();
			return;
		}

		if (cr.getInt(0) != -1) {
			throw new IllegalStateException("No header row, first row issue id==" + cr.getInt(0));
		}

		final String jsonString = cr.getString(4);
		try {
			JSONObject obj = new JSONObject(jsonString);
			if (obj.has("mIssueCount")) {
				debugOut.append("Issue count ").append(obj.getInt("mIssueCount")).append('\n');
			}

			debugOut.append('\n');

			cr.moveToNext();

			if (!cr.isAfterLast()) {
				do {
					debugOut.append("Issue id ").append(cr.getInt(0)).append(", order index ").append(cr.getInt(1)).append('\n');
				} while (cr.moveToNext());
			}

			cr.close();
		} catch (JSONException e) {
			Log.e(TAG, "doMsgProcessDebugDump()", e);
		}

		db.releaseReference();
	}

	/**
	 * Runs on the main looper. Every listener call except the ones made directly from the download
	 * listener methods goes through here.
	 */
	private Handler.Callback mUICallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			boolean ret = true;

			switch (msg.what) {
			case MSG_SUCCESS_CALLBACK: {
				final DLObject ob = (DLObject) msg.obj;
				if (ob.mCallback != null) {
					ob.mCallback.onXMLIssueListLoad(ob.mIsAlignmentRequired, ob.mOriginalIndex, ob.mOriginalLimit);
				}
				break;
			}
			case MSG_FAIL_CALLBACK: {
				final DLObject ob = (DLObject) msg.obj;
				if (ob.mCallback != null) {
					ob.mCallback.onXMLIssueListFail("IssueListPartialDownloader: handleMessage");
				}
				break;
			}

			case MSG_FIRSTPROBE: {
				final FirstProbeObject fpObj = (FirstProbeObject) msg.obj;
				fpObj.doCallback();
				break;
			}
			case MSG_LOADMAGAZINECACHE: {
				final MagazineContentObject mcObj = (MagazineContentObject) msg.obj;
				mcObj.doCallback();
				break;
			}
			// The delayed restart ends here, on the main looper, and starts a new gap-scanning
			// thread.
			case MSG_RESTART_FULLISSUELIST: {
				requestFullIssueListDownload();
				break;
			}
			default:
				ret = false;
				break;
			}

			return ret;
		}
	};

	/**
	 * Returns the live shared instance, not a copy.
	 */
	public Magazine getMagazine() {
		// returned cache instance can be obsolete while processed in background thread!
		return mMagazineCache;
	}

	public void getMagazineAsync(IGetMagazineAsyncCallback callback) {
		final MagazineContentObject mObj = new MagazineContentObject(callback);
		mWorkingHandler.obtainMessage(MSG_HANDLE_LOADMAGAZINECACHE, 0, 0, mObj).sendToTarget();
	}

	public void deleteLastIssue() {
		mWorkingHandler.obtainMessage(MSG_HANDLE_DEBUGDELETELASTISSUE).sendToTarget();
	}

	public void dumpDB() {
		mWorkingHandler.obtainMessage(MSG_HANDLE_DEBUGDUMP).sendToTarget();
	}

	public int getIssueListInitialPortionSize() {
		return mInitialXMLPortionSize;
	}

	public int getIssueListOnScrollPortionSize() {
		return mOnScrollXMLPortionSize;
	}

	/**
	 * Fetches only index 0 with limit 1 and no search. The listener itself is the downloader's
	 * user object and comes back in the completion or error callback.
	 */
	public void probeForNewIssue(IOnFirstIssueProbeListener callback) {
		String probeUrl = getIssueXMLListUrl(0, 1, null);
		mIssueListFirstProbeGroup = mPD.downloadToMemory(probeUrl, callback);
	}

	/**
	 * Requests the given range of issues; if the whole range is already cached the listener is called at once with false.
	 */
	public void requestPartialIssueList(int index, int limit, String textPattern, boolean resetMagazineCache, IOnIssueListPartLoadListener issuePartLoadListener) {
		// Cancels any partial request still running, so its listener never hears back. Then the
		// range is trimmed of cached issues at both ends and the remaining range is sent.
		int aIndex = index, aLimit = limit;
		final DLObject userObject = new DLObject(index, limit, textPattern, issuePartLoadListener);

		shutdown(false);

		if (mMagazineCache != null && !resetMagazineCache) {
			// trim issues already present in cache from both ends of the range
			int i;
			// Forward pass: each cached issue from the start shortens the limit, and the first
			// missing one becomes the new start. Example: index 10, limit 5, with 10, 11 and 14
			// cached, gives start 12 and limit 3.
			for (i = index; i < (index + limit); i++) {
				if (mMagazineCache.getIssue(i) == null) {
					aIndex = i;
					break;
				}
				aLimit--;
			}
			// Every issue in the range is cached, so the listener is answered at once and nothing
			// is downloaded.
			if(aLimit == 0) {
			    if(issuePartLoadListener != null) {
			        issuePartLoadListener.onXMLIssueListLoad(false, index, limit);
			    }
			    return;
			}
			
			// Backward pass: cached issues at the tail are dropped until a missing one is found.
			// In the example, 14 is cached and 13 is missing, so the request becomes index 12,
			// limit 2. Cached issues in the middle of the range are still requested again.
			for (i = (index + limit - 1); i > aIndex; i--) {
				if (mMagazineCache.getIssue(i) == null) {
					break;
				}
				aLimit--;
			}
		}

		userObject.mAlignedIndex = aIndex;
		userObject.mAlignedLimit = aLimit;
		userObject.mResetMagazineCacheRequired = resetMagazineCache;

		initPartialDownload(userObject);
	}

	/**
	 * Reads the stored issue order indexes in ascending order and turns each gap into a [first,
	 * last] range, then asks for all ranges as one download group. Example: rows 0, 1, 4, 5 with a
	 * count of 9 give [2,3] and [6,8]. Indexes before the first stored row do not form a range,
	 * and an empty table gives no ranges.
	 */
	private class FullIssueListLoadThread extends Thread {

		@Override
		public void run() {
			final GalteRoApplication app = GalteRoApplication.getInstance();
			final Resources r = app.getResources();

			final SQLiteDatabase db = app.getDatabaseHelper().getPartialIssueListDB();

			Cursor pcr = db.query("partissuelist", new String[] { "order_index" },
					"order_index>=0", null, null, null, "order_index");

			ArrayList<int[]> intervals = new ArrayList<int[]>();

			pcr.moveToFirst();
			if (pcr.getCount() > 0) {
				int intervalStart = -1, orderIndex, intervalEnd;

				do {
					orderIndex = pcr.getInt(0);

					if (intervalStart >= 0) {
						if ((orderIndex - 1) > intervalStart) {
							intervalEnd = orderIndex - 1;
							int[] interval = new int[] { intervalStart + 1, intervalEnd };
							intervals.add(interval);
						}
					}

					intervalStart = orderIndex;
				} while (pcr.moveToNext());

				if (mMagazineCache == null) {
					try {
						mMagazineCache = new Magazine(true);
					} catch (JSONException e) {
					}
				}

				// Indexes from just past the last stored row up to mIssueCount-1 form the trailing
				// range.
				if (mMagazineCache.mIssueCount > (intervalStart + 1)) {
					int[] interval = new int[] { intervalStart + 1, mMagazineCache.mIssueCount - 1 };
					intervals.add(interval);
				}
			}

			pcr.close();

			if (intervals.size() > 0) {
				final ArrayList<String> urls = new ArrayList<String>(intervals.size());
				final StringBuilder urlBuilder = new StringBuilder();

				// Set before the group starts so that doMsgProcessFullOrientation can count the
				// finished parts down to zero.
				mFullIssueListPartsCount = intervals.size();

				for (int i = 0; i < intervals.size(); i++) {
					int[] interval = intervals.get(i);

					urlBuilder.setLength(0);
					urlBuilder.append(Config.generateAbsServerURL(R.string.ARCHIVE_URL));

					urlBuilder.append('=').append(magazineId);
					// The limit is the size of the inclusive range: [6,8] sends limit=3 and
					// index=6.
					urlBuilder.append("&limit=").append(interval[1] - interval[0] + 1);
					urlBuilder.append("&index=").append(interval[0]);

					if (app.isAmazonIAPEnabled()) {
						urlBuilder.append("&sub_info=amazon");
					} else if (r.getInteger(R.integer.useTestSubInfoParameterInArchiveRequest) != 0) {
						urlBuilder.append("&sub_info=itunes");
					}

					urls.add(urlBuilder.toString());
				}

				// shutdown(true) interrupts this thread; checking here stops the downloads from
				// starting after such a shutdown.
				if (!isInterrupted()) {
					mFullIssueLoadingGroup = mPD.downloadGroupToMemory(urls, null);
				}
			} else {
				// With nothing to fetch, the load is finished at once.
				mIsFullLoadInProcess = false;
				callOnCompleteFullIssueLoadListeners();
			}
		}

	}

	/**
	 * The flag is set before the thread starts, so isFullIssueLoaderInProcess reports true at
	 * once; each call starts a new thread.
	 */
	public void requestFullIssueListDownload() {
		mIsFullLoadInProcess = true;
		mFullIssueListLoadThread = new FullIssueListLoadThread();
		mFullIssueListLoadThread.start();
	}

	public boolean isFullIssueLoaderInProcess() {
		return mIsFullLoadInProcess;
	}

	public void setFullIssueListLoadCallback(IOnFullIssueLoadListener cbk) {
		mFullIssueLoadListener = cbk;
	}

	private void callOnCompleteFullIssueLoadListeners() {
		if (mFullIssueLoadListener != null) {
			mFullIssueLoadListener.onFullIssueLoadCompleted();
		}
	}

	/**
	 * Replaces the tracked group id, so a response still arriving for an earlier request no longer
	 * matches and is ignored.
	 */
	private void initPartialDownload(DLObject userObject) {
		mIssueListDLGroup = mPD.downloadToMemory(getIssueXMLListUrl(userObject.mAlignedIndex, userObject.mAlignedLimit, userObject.mSearchPattern),
				userObject);
	}

	/**
	 * Example: magazine id 7, index 20, limit 10 and search "blue sea" give <archive
	 * url>=7&limit=10&index=20&search_string=blue%20sea. The sub_info parameter depends on an
	 * application flag and a resource integer.
	 */
	private String getIssueXMLListUrl(int index, int limit, String searchPattern) {
		StringBuilder urlBuilder = new StringBuilder(Config.generateAbsServerURL(R.string.ARCHIVE_URL));
		urlBuilder.append('=').append(magazineId);
		urlBuilder.append("&limit=").append(limit);
		urlBuilder.append("&index=").append(index);

		if (searchPattern != null && !searchPattern.equals("")) {
			urlBuilder.append("&search_string=").append(Uri.encode(searchPattern));
		}

		if (mApp.isAmazonIAPEnabled()) {
			urlBuilder.append("&sub_info=amazon");
		} else if (mApp.getResources().getInteger(R.integer.useTestSubInfoParameterInArchiveRequest) != 0) {
			urlBuilder.append("&sub_info=itunes");
		}
		return urlBuilder.toString();
	}

	/**
	 * With stopLoader false, only the partial, orientation, probe and cache-loading work is
	 * cancelled, and the full load keeps running. With true it also stops the full load, quits the
	 * working thread and unregisters from the downloader, after which messages sent to the working
	 * handler are no longer handled.
	 */
	public void shutdown(boolean stopLoader) {

		try {
			// Any Throwable from removeGroup is swallowed so the message cleanup below still runs.
			if (mIssueListDLGroup > 0) {
				mPD.removeGroup(mIssueListDLGroup);
				mIssueListDLGroup = -1;
			}
			if (mOrDLGroup > 0) {
				mPD.removeGroup(mOrDLGroup);
				mOrDLGroup = -1;
			}
		} catch (Throwable e) {
		}

		mWorkingHandler.removeMessages(MSG_PROCESS_RESPONSE);
		mWorkingHandler.removeMessages(MSG_PROCESS_ORIENTATIONS);
		mWorkingHandler.removeMessages(MSG_HANDLE_FIRSTPROBE);
		mWorkingHandler.removeMessages(MSG_HANDLE_LOADMAGAZINECACHE);

		mUIHandler.removeMessages(MSG_FAIL_CALLBACK);
		mUIHandler.removeMessages(MSG_SUCCESS_CALLBACK);

		if (stopLoader) {
			mUIHandler.removeMessages(MSG_RESTART_FULLISSUELIST);
			mUIHandler.removeMessages(MSG_LOADMAGAZINECACHE);
			mWorkingHandler.removeMessages(MSG_PROCESS_FULLISSUEORIENTATION);
			mWorkingHandler.removeMessages(MSG_PROCESS_FULLISSUEPART);
			try {
				if (mFullIssueLoadingGroup > 0) {
					mPD.removeGroup(mFullIssueLoadingGroup);
					mFullIssueLoadingGroup = -1;
				}
			} catch (Throwable e) {
			}

			if (mFullIssueListLoadThread != null) {
				mFullIssueListLoadThread.interrupt();
				mFullIssueListLoadThread = null;
			}

			mWorkingThread.interrupt();
			mWorkingThread.quit();
			mPD.removeMemoryDownloadListener(this);
		}
	}

	/**
	 * Handles failed downloads for this object's groups. Listeners called from here run directly
	 * on the downloader's callback thread, not through the UI handler.
	 */
	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if ((mIssueListDLGroup != -1 && mIssueListDLGroup == dmi.groupId) || (mOrDLGroup != -1 && mOrDLGroup == dmi.groupId)
				|| (mFullIssueLoadingGroup != -1 && mFullIssueLoadingGroup == dmi.groupId)
				|| (mIssueListFirstProbeGroup != -1 && mIssueListFirstProbeGroup == dmi.groupId)) {
			if (mIssueListDLGroup == dmi.groupId) {
				DLObject userObj = (DLObject) dmi.user;
				mIssueListDLGroup = -1;

				if (userObj.mCallback != null) {
					// When the forward trim moved the start, the front of the caller's range was
					// already cached. For example, original 10 and aligned 12 give
					// onXMLIssueListLoad(false, 10, 2); otherwise the request fails and its
					// listener is cleared.
					if (userObj.mAlignedIndex <= userObj.mOriginalIndex) {
						userObj.mCallback.onXMLIssueListFail("IssueListPartialDownloader: onDownloadToMemoryErrorListener");
						userObj.mCallback = null;
					} else {
						userObj.mCallback.onXMLIssueListLoad(false, userObj.mOriginalIndex, userObj.mAlignedIndex - userObj.mOriginalIndex);
					}
				}
			} else if (mOrDLGroup == dmi.groupId) {
				DLObject userObj = (DLObject) dmi.user;
				// A failed orientation download becomes an empty orientations element, so the
				// count still reaches the issue total and the page is processed.
				userObj.mOrientationData.put(userObj.mOrientationURLToIndex.get(dmi.url), new String("<orientations/>"));
				if (userObj.mOrientationData.size() == userObj.mPartialIssueList.mIssues.size()) {
					mOrDLGroup = -1;
					mWorkingHandler.obtainMessage(MSG_PROCESS_ORIENTATIONS, userObj).sendToTarget();
				}
			} else if (mFullIssueLoadingGroup == dmi.groupId) {
				mFullIssueLoadingGroup = -1;
				restartFullLoadDelayed();
			} else if (mIssueListFirstProbeGroup == dmi.groupId) {
				mIssueListFirstProbeGroup = -1;
				IOnFirstIssueProbeListener cbk = (IOnFirstIssueProbeListener) dmi.user;
				if (cbk != null) {
					cbk.onFirstIssueChanged(false);
				}
			}
		}
	}

	/**
	 * Handles finished downloads for this object's groups. Byte data is turned into a String with
	 * the platform default charset and then passed on to the working thread for parsing.
	 */
	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if ((mIssueListDLGroup != -1 && mIssueListDLGroup == dmi.groupId) || (mOrDLGroup != -1 && mOrDLGroup == dmi.groupId)
				|| (mFullIssueLoadingGroup != -1 && mFullIssueLoadingGroup == dmi.groupId)
				|| (mIssueListFirstProbeGroup != -1 && mIssueListFirstProbeGroup == dmi.groupId)) {

			if (mIssueListDLGroup == dmi.groupId) {
				DLObject userObj = (DLObject) dmi.user;
				mIssueListDLGroup = -1;

				// An empty body fails the request at once, called directly from this thread.
				if (dmi.data == null || dmi.data.length == 0) {
					if (userObj.mCallback != null) {
						userObj.mCallback.onXMLIssueListFail("IssueListPartialDownloader: onDownloadToMemoryCompletionListener");
					}
					return;
				}

				userObj.mXMLString = new String(dmi.data);

				Message m = mWorkingHandler.obtainMessage();
				m.obj = userObj;
				m.what = MSG_PROCESS_RESPONSE;
				m.sendToTarget();
			} else if (mOrDLGroup == dmi.groupId) {
				DLObject userObj = (DLObject) dmi.user;

				if (dmi.data == null || dmi.data.length == 0) {
					// An empty orientation response also becomes an empty orientations element, so
					// each issue gets exactly one entry.
					userObj.mOrientationData.put(userObj.mOrientationURLToIndex.get(dmi.url), new String("<orientations/>"));
				} else {
					userObj.mOrientationData.put(userObj.mOrientationURLToIndex.get(dmi.url), new String(dmi.data));
				}

				if (userObj.mOrientationData.size() == userObj.mPartialIssueList.mIssues.size()) {
					mOrDLGroup = -1;
					mWorkingHandler.obtainMessage(MSG_PROCESS_ORIENTATIONS, userObj).sendToTarget();
				}
			} else if (mFullIssueLoadingGroup == dmi.groupId) {
				// The full-load group id stays set while its parts arrive, since one group holds
				// every gap URL; only an empty part clears it and schedules a restart.
				if (dmi.data == null || dmi.data.length == 0) {
					mFullIssueLoadingGroup = -1;
					restartFullLoadDelayed();
					return;
				}

				mWorkingHandler.obtainMessage(MSG_PROCESS_FULLISSUEPART, new String(dmi.data)).sendToTarget();
			} else if (mIssueListFirstProbeGroup == dmi.groupId) {

				mIssueListFirstProbeGroup = -1;
				IOnFirstIssueProbeListener cbk = (IOnFirstIssueProbeListener) dmi.user;

				if (cbk != null) {
					// An empty probe body counts as no change. Otherwise the XML is compared on
					// the working thread, because that step reads the table.
					if (dmi.data == null || dmi.data.length == 0) {
						cbk.onFirstIssueChanged(false);
						return;
					}

					Message m = mWorkingHandler.obtainMessage();
					m.obj = new FirstProbeObject(new String(dmi.data), cbk);
					m.what = MSG_HANDLE_FIRSTPROBE;
					m.sendToTarget();
				}
			}
		}
	}

	/**
	 * SAX handler that builds a Magazine from one archive element and its issue children. The
	 * header comes from the archive attributes, and issues are collected in a list and added to
	 * the Magazine only when the archive element ends. Without an archive element,
	 * getMagazineStructure returns null.
	 */
	private class IssuesListHandler extends DefaultHandler {

		private Magazine mMagazinePartialResult = null;

		private boolean mIsArchiveHeaderEmpty;

		private ArrayList<Magazine.Issue> mArchiveXMLIssues;

		public Magazine getMagazineStructure() {
			return mMagazinePartialResult;
		}

		public boolean isArchiveHeaderEmpty() {
			return mIsArchiveHeaderEmpty;
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);

			if (localName.equals("archive")) {
				try {
					mMagazinePartialResult = new Magazine(false);
				} catch (JSONException e) {
					throw new SAXException("Error create empty Magazine structure");
				}

				int i;
				String attrName;
				String attrValue;

				int j = attributes.getLength();
				// True when the archive element carries no attributes at all; doMsgProcessResponse
				// then skips count and header handling.
				mIsArchiveHeaderEmpty = (j == 0);

				for (i = 0; i < j; i++) {
					attrName = attributes.getLocalName(i);
					attrValue = attributes.getValue(i);

					if (attrName.equals("rightToLeft")) {
						mMagazinePartialResult.mIsRightToLeft = Boolean.parseBoolean(attrValue);
					} else if (attrName.equals("news_icon")) {
						mMagazinePartialResult.mNewsIconURL = attrValue;
					} else if (attrName.equals("news_url")) {
						mMagazinePartialResult.mNewsURL = attrValue;
					} else if (attrName.equals("news")) {
						mMagazinePartialResult.mNewsHeader = attrValue;
					} else if (attrName.equals("name")) {
						mMagazinePartialResult.mPublicationName = attrValue;
					} else if (attrName.equals("iphone_url")) {
						mMagazinePartialResult.mIPhoneURL = attrValue;
					} else if (attrName.equals("ipad_url")) {
						mMagazinePartialResult.mIPadURL = attrValue;
					} else if (attrName.equals("iphone_apple_identifier")) {
						mMagazinePartialResult.mIPhoneAppleIdentifier = attrValue;
					} else if (attrName.equals("ipad_apple_identifier")) {
						mMagazinePartialResult.mIPadAppleIdentifier = attrValue;
					} else if (attrName.equals("printerid")) {
						mMagazinePartialResult.mPrinterId = Integer.parseInt(attrValue);
					} else if (attrName.equals("publisherid")) {
						mMagazinePartialResult.mPublisherId = Integer.parseInt(attrValue);
					} else if (attrName.equals("reportGeo")) {
						mMagazinePartialResult.mReportGeo = Boolean.parseBoolean(attrValue);
					} else if (attrName.equals("skyscraper")) {
						mMagazinePartialResult.mSkyscraperBannerURL = attrValue.trim();
					} else if (attrName.equals("skyscraper_url")) {
						mMagazinePartialResult.mSkyscraperUrl = attrValue.trim();
					} else if (attrName.equals("skyscraper_function")) {
						mMagazinePartialResult.mSkyscraperFunction = attrValue.trim();
					} else if (attrName.equals("skyscraper2")) {
						mMagazinePartialResult.mSkyscraperBannerURL2 = attrValue.trim();
					} else if (attrName.equals("skyscraper2_url")) {
						mMagazinePartialResult.mSkyscraperUrl2 = attrValue.trim();
					} else if (attrName.equals("skyscraper2_function")) {
						mMagazinePartialResult.mSkyscraperFunction2 = attrValue.trim();
					} else if (attrName.equals("issue_count")) {
						// Integer attributes go through Integer.parseInt, so a non-numeric value
						// throws NumberFormatException rather than SAXException.
						mMagazinePartialResult.mIssueCount = Integer.parseInt(attrValue);
					}
				}

			} else if (localName.equals("issue")) {
				Magazine.Issue newIssue = new Magazine.Issue();

				if (mArchiveXMLIssues == null) {
					mArchiveXMLIssues = new ArrayList<Magazine.Issue>();
				}

				int i;
				String attrName;
				String attrValue;

				int j = attributes.getLength();
				for (i = 0; i < j; i++) {
					attrName = attributes.getLocalName(i);
					attrValue = attributes.getValue(i);
					if (attrName.equals("rightToLeft")) {
						newIssue.mIsRightToLeft = Boolean.parseBoolean(attrValue);
					} else if (attrName.equals("issue_id") || attrName.equals("issueid")) {
						// Both attribute spellings are accepted, and the landscape id starts equal
						// to the issue id until orientation data changes it.
						newIssue.mIssueId = Integer.parseInt(attrValue);
						newIssue.mLandscapeIssueId = newIssue.mIssueId;
					} else if (attrName.equals("order_index")) {
						newIssue.mOrderIndex = Integer.parseInt(attrValue);
					} else if (attrName.equals("issue_name")) {
						newIssue.mIssueName = attrValue.trim();
					} else if (attrName.equals("img")) {
						newIssue.mImgURL = attrValue.trim();
					} else if (attrName.equals("url")) {
						newIssue.mURL = attrValue.trim();
					} else if (attrName.equals("pub_url")) {
						newIssue.mPublicationURL = attrValue.trim();
					} else if (attrName.equals("email")) {
						newIssue.mEmail = attrValue.trim();
					} else if (attrName.equals("deleted")) {
						newIssue.mDeleted = Integer.parseInt(attrValue);
					} else if (attrName.equals("active")) {
						newIssue.mActive = Integer.parseInt(attrValue);
					} else if (attrName.equals("description")) {
						newIssue.mDescription = attrValue.trim();
					} else if (attrName.equals("issue_code")) {
						newIssue.mIssueCode = attrValue.trim();
					} else if (attrName.equals("img_320")) {
						newIssue.mImgUrl320 = attrValue.trim();
					} else if (attrName.equals("img_960")) {
						newIssue.mImgURL960 = attrValue.trim();
					} else if (attrName.equals("pdf")) {
						newIssue.mPDFURL = attrValue.trim();
					} else if (attrName.equals("preview_pages")) {
						newIssue.mPreviewPages = Integer.parseInt(attrValue);
					} else if (attrName.equals("price")) {
						newIssue.mPrice = attrValue.trim();
					}
				}

				mArchiveXMLIssues.add(newIssue);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Issues are keyed by their order_index, so a later issue with the same index replaces
			// an earlier one. An issue without an order_index attribute is keyed by
			// Integer.MIN_VALUE.
			if (localName.equals("archive")) {
				// add all parsed issues into magazine structure
				if (mArchiveXMLIssues != null && mArchiveXMLIssues.size() > 0) {
					for (int i = 0; i < mArchiveXMLIssues.size(); i++) {
						Magazine.Issue issue = mArchiveXMLIssues.get(i);
						mMagazinePartialResult.mIssues.put(issue.getOrderIndex(), issue);
						mMagazinePartialResult.mIDToIndex.put(issue.getIssueId(), issue.getOrderIndex());
					}
				}
			}
			super.endElement(uri, localName, qName);
		}
	};
}
