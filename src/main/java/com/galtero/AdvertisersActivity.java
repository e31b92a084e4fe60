/*
 * Shows the advertisers of one issue as a list that links each advertiser to a page. onCreate
 * reads the issue and page ids from the intent, maps the issue id through IssueOrientationDB, and
 * picks portrait or landscape from the display size. It then starts an AdvertisersDownloader,
 * which reports back through the listener callbacks. On completion the list for the current
 * orientation is chosen, each advertiser's page number is resolved to a page row id from the
 * "pages" table, and the adapter is attached. Back, the options menu and touch handling work with
 * the PageNavigator bar.
 */
package com.galtero;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.GalneRen.GalneRen.R;
import com.galtero.downloader.AdvertisersDownloader;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.IssueOrientationDB;
import com.galtero.downloader.MediaLinksDownloader;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.AdvertisersServerPresentation;
import com.galtero.structure.Advertiser;
import com.galtero.ui.OptionMenuAction;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.adapter.AdvertiserAdapter;

import java.util.List;

public class AdvertisersActivity extends ManagedActivity implements
		AdvertisersDownloader.IAdvertisersListener {
	public static final String PAGEID_KEY = "pageId";
	public static final String ISSUEID_KEY = "issueId";
	private final String LOG_TAG = getClass().getName().toString();
	private ListView lv;
	private List<Advertiser> advertisers;
	private int issueId;
	private Drawable mAndroidDefaultOptionsMenuMoreIcon;
	private int pageId;
	private PageNavigator pageNavigator;
	private int motionCounter;
	private int orientation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.advertisers);
		mAndroidDefaultOptionsMenuMoreIcon = getResources().getDrawable(
				android.R.drawable.ic_menu_more);

		DisplayHelper displayHelper = DisplayHelper.getInstance();
		displayHelper.init(this);

		// Portrait only when the height is strictly greater than the width, so a square display
		// counts as landscape.
		orientation = displayHelper.getDisplayHeight() > displayHelper
				.getDisplayWidth() ? Config.ORIENTATION_PORTRAIT
				: Config.ORIENTATION_LANDSCAPE;

		// The bar animates only when the autohide integer for the current orientation is above
		// 100; a portrait value of exactly 100 gives false.
		boolean isAnimated = (Config.ORIENTATION_PORTRAIT == orientation && getResources()
				.getInteger(R.integer.portrait_menu_autohide) > 100)
				|| (Config.ORIENTATION_LANDSCAPE == orientation && getResources()
						.getInteger(R.integer.landscape_menu_autohide) > 100);

		lv = (ListView) findViewById(R.id.advertiser_list);

		Bundle b = getIntent().getExtras();

		int issueIdFromIntent = b.getInt(ISSUEID_KEY);
		// The extra is turned into an orientation-specific id, and that id drives the download,
		// the page lookup and the menu checks below.
		issueId = IssueOrientationDB.getIssueIdByOrientation(
				issueIdFromIntent, this);
		pageId = b.getInt(PAGEID_KEY);
		pageNavigator = (PageNavigator) findViewById(R.id.advertisers_buttons);
		pageNavigator.setAnimated(orientation, isAnimated);
		// Stays null until the load callback fills it, so verifyIssueDataAndAdvertisersListLoading
		// does nothing before then.
		advertisers = null;

		// The downloader object is not kept; its results arrive only through
		// onAdvertisersLoadCompleted or onAdvertisersLoadFail.
		new AdvertisersDownloader(issueId, this);
	}

	@Override
	public void onAdvertisersLoadFail() {}

	@Override
	public void onAdvertisersLoadCompleted(
			SparseArray<AdvertisersServerPresentation> adr,
			SparseArray<List<Advertiser>> advrs) {
		// A null or empty result leaves the list without an adapter.
		if (advrs == null || advrs.size() == 0) {
			return;
		}

		advertisers = advrs.get(0);

		// the landscape list is the second entry when present
		if (Config.ORIENTATION_LANDSCAPE == orientation && advrs.size() == 2) {
			advertisers = advrs.get(1);
		}

		verifyIssueDataAndAdvertisersListLoading();
	}

	private void verifyIssueDataAndAdvertisersListLoading() {
		// The adapter and the stats report happen only for a non-empty list.
		if (advertisers != null && advertisers.size() > 0) {

			// Parallel to advertisers: entry i holds the page row id for advertiser i.
			int[] pageIds = getPageIds(advertisers);
			AdvertiserAdapter adapter = new AdvertiserAdapter(this, issueId,
					pageId, advertisers, pageIds);
			lv.setAdapter(adapter);
			GalteRoApplication.getStatsCollectorInstance()
					.reportAdvertisersMenuOpen(pageId);
		}
	}

	/**
	 * Joins all advertiser page numbers into a comma list and queries the "pages" rows that match
	 * the magazine id resource, issueId and those sequential pages. Each returned row's id is then
	 * written into every index whose advertiser has that page number. For example, page numbers
	 * [3,7,3] give "3,7,3", and a row (3, 41) sets result[0] and result[2] to 41. Indices with no
	 * matching row stay 0.
	 */
	private int[] getPageIds(List<Advertiser> advList) {
		StringBuilder pagesNumberStringPar = new StringBuilder();
		int advCount = advList.size();
		SQLiteDatabase db = GalteRoApplication.getInstance()
				.getDatabaseHelper().getReadableDB();

		int number;

		String magazineId = getResources().getString(R.string.magazine_id);

		for (int i = 0; i < advCount; i++) {
			number = advList.get(i).getPageNumber();
			pagesNumberStringPar.append(number);
			// The comma goes only between entries, never after the last one.
			if (i < advCount - 1){
				pagesNumberStringPar.append(',');
			}
		}

		Cursor pageCursor = db.query(
				"pages",
				new String[] { "sequential_page",
						"id" },
				"mid=" + magazineId + " AND "
						+ "iid=" + issueId + " AND "
						+ "sequential_page IN ( "
						+ pagesNumberStringPar.toString() + " )", null, null,
				null, null);

		
		int[] result = new int[advCount];
		int sequential_page = 0;
		int _id = 0;
		if (pageCursor.moveToFirst()) {
			do {
				sequential_page= pageCursor.getInt(0);
				_id= pageCursor.getInt(1);
				// The loop scans all advertisers without stopping at the first match, because
				// several advertisers can share one page.
				for (int i = 0; i < advCount; i++) {
					if (sequential_page == advList.get(i).getPageNumber()){
						result[i] = _id;
					}
				}
			} while (pageCursor.moveToNext());
		}
		pageCursor.close();

		return result;
	}

	@Override
	public void onBackPressed() {
		// When the navigator state carries an issue id, back returns to the page view through
		// PageNavigator; otherwise the default back behaviour runs.
		Object oIssueId = pageNavigator.getState().get(
				ISSUEID_KEY);
		if (oIssueId != null) {
			PageNavigator.backToPages(this, pageNavigator.getState(), false,
					null);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.page_menu, menu);

		MenuItem mi = menu.findItem(R.id.mi_moreactions);
		// Puts the platform "more" drawable loaded in onCreate on the more-actions item.
		mi.setIcon(mAndroidDefaultOptionsMenuMoreIcon);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);

		MenuItem mi = menu.findItem(R.id.mi_audio);
		// Audio and video items are shown or hidden each time the menu is prepared, based on the
		// media links known for issueId.
		mi.setVisible(MediaLinksDownloader.hasAudio(issueId));

		mi = menu.findItem(R.id.mi_video);
		mi.setVisible(MediaLinksDownloader.hasVideo(issueId));

		mi = menu.findItem(R.id.global_wishlist);
		// The wishlist item may be absent from the inflated menu, so it is null-checked before
		// use.
		if (mi != null) {
			mi.setVisible(GalteRoApplication.getInstance()
					.getIssueWishlistFlags().getFlag(issueId));
		}

		IssueListPartialDownloader.Magazine.Issue localIssue = GalteRoApplication.getInstance()
				.getIssueListPartialDownloader().getMagazine().getIssueByID(
						issueId);
		String publisherSite = localIssue.getPublicationURL();

		// Hides the publisher website entry when the issue has no publication URL, whether null or
		// empty.
		if (publisherSite == null || publisherSite.equals("")){
			menu.findItem(R.id.mi_publisher_website).setVisible(false);
		}
		
		
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return OptionMenuAction.action(this, item);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The event is dispatched first so the views still receive it; the counting below only
		// watches the gesture.
		boolean ret = super.dispatchTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			motionCounter = 0;
		}
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			motionCounter++;
		}
		// A gesture with fewer than 5 move events between down and up counts as a tap and reveals
		// the navigator bar; longer drags leave it as it is.
		if (ev.getAction() == MotionEvent.ACTION_UP && motionCounter < 5) {
			pageNavigator.setVisibility(View.VISIBLE);
		}
		return ret;
	}

}
