/*
 * Shows an issue's table of contents. onCreate normalises the intent's issue id to the main id,
 * looks up its portrait/landscape id pair, and loads the issue for the current orientation from
 * the database on a background thread. Only when that load calls back does it start a
 * ContentsDownloader. The downloaded contents list for the current orientation is then bound to
 * the adapter together with the loaded Issue. onDestroy interrupts whichever loader is still
 * referenced, and menu, back and touch handling work with the PageNavigator bar.
 */
package com.galtero;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.GalneRen.GalneRen.R;
import com.galtero.downloader.ContentsDownloader;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.IssueOrientationDB;
import com.galtero.downloader.MediaLinksDownloader;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.structure.Content;
import com.galtero.ui.OptionMenuAction;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.adapter.ContentAdapter;

import java.util.List;

public class ContentsActivity extends ManagedActivity implements
		ContentsDownloader.IIssueContentListener {
	public static final String PAGEID_KEY = "pageId";
	public static final String ISSUEID_KEY = "issueId";
	private ListView lv;
	private Drawable mAndroidDefaultOptionsMenuMoreIcon;
	private int pageId;
	private ContentsDownloader contentLoader;
	private PageNavigator pageNavigator;
	private int motionCounter;
	private MenuItem wishlistItem;
	private int orientation;
	private Thread issueLoaderThread;
	/**
	 * Created with the activity, so it is bound to the thread that builds the activity; it is
	 * handed to the database loader for its callback.
	 */
	private Handler hLocal = new Handler();
	private Issue issue;
	private int issueId;
	private Pair<Integer,Integer> issueIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contents);
		mAndroidDefaultOptionsMenuMoreIcon = getResources().getDrawable(
				android.R.drawable.ic_menu_more);
		
		DisplayHelper displayHelper = DisplayHelper.getInstance();
		displayHelper.init(this);
		
		orientation = displayHelper.getDisplayHeight() > displayHelper
				.getDisplayWidth() ? Config.ORIENTATION_PORTRAIT
				: Config.ORIENTATION_LANDSCAPE;
				
		boolean isAnimated = (Config.ORIENTATION_PORTRAIT == orientation && getResources()
				.getInteger(R.integer.portrait_menu_autohide) > 100)
				|| (Config.ORIENTATION_LANDSCAPE == orientation && getResources()
						.getInteger(R.integer.landscape_menu_autohide) > 100);

		Bundle b = getIntent().getExtras();
		
		// Normalising to the main id means the media, wishlist and publisher checks use the same
		// id whichever variant the intent carried.
		issueId = IssueOrientationDB.getMainIssueId(b.getInt(ISSUEID_KEY));
		
		issueIds = IssueOrientationDB.getDualIssueInfo(issueId);
		pageId = b.getInt(PAGEID_KEY);
		pageNavigator = (PageNavigator) findViewById(R.id.contents_buttons);
		pageNavigator.setAnimated(orientation, isAnimated);
		
		lv = (ListView) findViewById(R.id.content_list);
		
		 

		// The first id of the pair is used for portrait and the second for landscape.
		int id =orientation == Config.ORIENTATION_PORTRAIT ? issueIds.first: issueIds.second;
		
		issueLoaderThread = IssueDownload.loadIssueFromDBAsync(
				id,
				hLocal, new IssueDownload.IOnLoadIssueDataFromDBListener() {

					@Override
					public void onLoadIssueDataFromDB(Issue issue) {
						// The issue is stored before the contents download starts, so the adapter
						// built later receives it. Clearing the thread reference stops onDestroy
						// from interrupting a finished loader. The download uses the main issueId,
						// not the orientation-specific id.
						ContentsActivity.this.issue = issue;
						issueLoaderThread = null;
						
						contentLoader = new ContentsDownloader(issueId,
								ContentsActivity.this);

					}
				});

	}

	@Override
	protected void onDestroy() {
		// The loader thread is interrupted only while it is still running.
		if (issueLoaderThread != null && issueLoaderThread.isAlive()) {
			issueLoaderThread.interrupt();
			issueLoaderThread = null;
		}
		if (contentLoader != null) {
			contentLoader.interrupt();
			contentLoader = null;
		}
		super.onDestroy();
	}

	@Override
	public void onIssueContentFails(int issueId) {
	}

	@Override
	public void onIssueContentLoad(int issueId,
			SparseArray<List<Content>> contents) {
		// A null or empty result leaves the list without an adapter.
		if (contents == null || contents.size() == 0) {
			return;
		}
		List<Content> content = contents.get(0);
		// the landscape list is the second entry when present
		if (Config.ORIENTATION_LANDSCAPE == orientation && contents.size() == 2) {
			content = contents.get(1);
		}
		
		// The parameter issueId shadows the field, so this.issueId selects the main id.
		ContentAdapter adapter = new ContentAdapter(this, this.issueId, content,
				issue);

		lv.setAdapter(adapter);
		GalteRoApplication.getStatsCollectorInstance().reportContentsMenuOpen(pageId);

	}

	@Override
	public void onBackPressed() {
		Object oIssueId = pageNavigator.getState().get(ISSUEID_KEY);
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
		mi.setIcon(mAndroidDefaultOptionsMenuMoreIcon);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);

		MenuItem mi = menu.findItem(R.id.mi_audio);
		mi.setVisible(MediaLinksDownloader.hasAudio(issueId));

		mi = menu.findItem(R.id.mi_video);
		mi.setVisible(MediaLinksDownloader.hasVideo(issueId));

		// Kept so setWishListVisibility can update the item after the menu exists.
		wishlistItem = menu.findItem(R.id.global_wishlist);

		// The wishlist item is shown only when checkWishlistPresence is nonzero and the wishlist
		// flag is set for this issue; any other case hides it.
		if (checkWishlistPresence() == 0
				|| !GalteRoApplication.getInstance()
						.getIssueWishlistFlags().getFlag(issueId)) {
			wishlistItem.setVisible(false);
		} else {
			wishlistItem.setVisible(true);
		}

		IssueListPartialDownloader.Magazine.Issue localIssue = GalteRoApplication.getInstance()
				.getIssueListPartialDownloader().getMagazine().getIssueByID(
						issueId);
		String publisherSite = localIssue.getPublicationURL();

		if (publisherSite == null || publisherSite.equals("")) {
			menu.findItem(R.id.mi_publisher_website).setVisible(false);
		}

		return result;
	}

	@Override
	public void setWishListVisibility(boolean wishlistVisible) {
		this.wishlistVisible = wishlistVisible;
		// Before the menu has been prepared there is no item to update, so only the flag is
		// stored.
		if (wishlistItem != null) {
			wishlistItem.setVisible(wishlistVisible);
			callInvalidateOptionsMenu();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return OptionMenuAction.action(this, item);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = super.dispatchTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			motionCounter = 0;
		}
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			motionCounter++;
		}
		// Fewer than 5 move events between down and up counts as a tap and reveals the navigator
		// bar.
		if (ev.getAction() == MotionEvent.ACTION_UP && motionCounter < 5) {
			pageNavigator.setVisibility(View.VISIBLE);
		}
		return ret;
	}

}
