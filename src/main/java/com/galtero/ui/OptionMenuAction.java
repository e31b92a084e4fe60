/*
 * Maps a chosen options-menu item to an action for the current issue. The issue id is read from
 * the ToolBarState instance and passed as an extra to whichever screen the item opens: favorites,
 * search, audio or video lists, help, a share sheet, the publisher's site, an email chooser or a
 * wishlist dialog. Items not matched here are handed back to the activity's own
 * onOptionsItemSelected, whose answer is returned.
 */
package com.galtero.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.MenuItem;

import com.GalneRen.GalneRen.R;
import com.galtero.HelpActivity;
import com.galtero.MediaListActivity;
import com.galtero.GalteRoApplication;
import com.galtero.MyFavoritesActivity;
import com.galtero.PageActivity;
import com.galtero.SearchActivity;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.ui.action.WishlistDialog;
import com.galtero.ui.toolbar.ToolBarState;

public class OptionMenuAction{
	
	/**
	 * Calls when item in OptionMenu clicked.
	 * @param parentActivity activity in which Options Menu was shown.
	 * @param item the item in OptionsMenu that was chosen by the user
	 * @return false for the more-actions item, otherwise whether the item was handled
	 */
	public static boolean action(Activity parentActivity,MenuItem item){
		ToolBarState state = ToolBarState.getInstance();
		Object oIssueId = state.get("issueId");
		state.get("pageNum");
		// A missing issueId becomes 0; any stored value must be an Integer, or the cast throws
		// ClassCastException.
		int issueId = (oIssueId == null)?0:((Integer)oIssueId).intValue();
		boolean rt = true;
		if(item.getItemId() == R.id.mi_my_favorites){
			Intent intent = new Intent(parentActivity, MyFavoritesActivity.class);
			intent.putExtra("issueId", issueId);
			// Started for a result, so the outcome reaches parentActivity's onActivityResult under
			// PageActivity.REQUESTISSUE_CODE.
			parentActivity.startActivityForResult(intent,PageActivity.REQUESTISSUE_CODE);
		} else if (item.getItemId() == R.id.mi_search){ 
			Intent intent = new Intent(parentActivity, SearchActivity.class);
			intent.putExtra(SearchActivity.BUNDLE_KEY_ISSUEID, issueId);
			// Both arrays are taken as they stand from the toolbar state; when a key is absent, a
			// null extra is put.
			intent.putExtra(SearchActivity.BUNDLE_KEY_SEARCH_NAMES, (String[])state.get(SearchActivity.BUNDLE_KEY_SEARCH_NAMES));
			intent.putExtra(SearchActivity.BUNDLE_KEY_SEARCH_URLPARTS, (String[])state.get(SearchActivity.BUNDLE_KEY_SEARCH_URLPARTS));
			parentActivity.startActivityForResult(intent, PageActivity.RESUESTSEARCH_CODE);
		} else if (item.getItemId() == R.id.mi_share){
			// The issue is needed only for its publication name, which becomes the subject, e.g. a
			// name X gives "X Android App".
			Issue issue = IssueDownload.loadIssueFromDB(issueId);
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, parentActivity.getString(R.string.APP_MARKET_URL));
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, issue.getPublicationName() + " Android App");
			// Request code 1 is also used by the email and website launches, so results from these
			// three cannot be told apart by code.
			parentActivity.startActivityForResult(sendIntent, 1);
			// The share is counted as soon as the send intent is launched, not when the user
			// actually sends.
			GalteRoApplication.getStatsCollectorInstance().reportShareEvent();
		}
		else if (item.getItemId() == R.id.mi_publisher_website){
			openPublisherSite(parentActivity, issueId);
		} else if (item.getItemId() == R.id.mi_contacts_us){
			openEmailClient(parentActivity, issueId);
		} else if (item.getItemId() == R.id.mi_audio){
			Intent intent = new Intent(parentActivity, MediaListActivity.class);
			intent.putExtra("MediaListActivity_issueid_key", issueId);
			// The video branch opens the same list screen; only the boolean key differs.
			intent.putExtra("MediaListActivity_viewonlyaudio_key", true);
			parentActivity.startActivity(intent);
		} else if (item.getItemId() == R.id.mi_video){
			Intent intent = new Intent(parentActivity, MediaListActivity.class);
			intent.putExtra("MediaListActivity_issueid_key", issueId);
			intent.putExtra("MediaListActivity_viewonlyvideo_key", true);
			parentActivity.startActivity(intent);
		} else if (item.getItemId() == R.id.mi_help){
			Intent intent = new Intent(parentActivity, HelpActivity.class);
			intent.putExtra("issue_id", issueId);
			intent.putExtra("thermostats_report", true);
			parentActivity.startActivity(intent);
		} else if (item.getItemId() == R.id.global_wishlist) {
			// Shown as a dialog over parentActivity instead of as a new activity.
			WishlistDialog dlg = new WishlistDialog(parentActivity, issueId, 10, null);
			dlg.show();
		} else if(item.getItemId() == R.id.mi_moreactions){
			// Returning false lets the platform carry on with its normal processing of this item.
			rt = false;
		}else{
			rt = parentActivity.onOptionsItemSelected(item);
		}
		return rt;
	}
	
	/**
	 * Opens an email chooser addressed to the publisher, only for a positive issueId, so the 0
	 * fallback from action does nothing. The mail string is split on a comma followed by one
	 * whitespace character: "a, b" gives two addresses, while "a,b" stays a single entry.
	 */
	private static void openEmailClient(Activity activity,int issueId) {
		if(issueId > 0) {
			Issue issue = IssueDownload.loadIssueFromDB(issueId);
			String mailString = issue.getPublisherMail(); 
			String[] mails = mailString.split("\\,\\s");
			if(mails == null || mails.length == 1) {
				mails = new String[] { mailString };
			}
			
			Intent i = new Intent(Intent.ACTION_SEND);
			// The message/rfc822 type limits the chooser to apps that handle email messages.
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, mails);
			i.putExtra(Intent.EXTRA_SUBJECT, "");
			i.putExtra(Intent.EXTRA_TEXT, "");

			activity.startActivityForResult(Intent.createChooser(i,"Select email application."),1);
		}
	}
	
	private static void openPublisherSite(Activity activity, int issueId){
		if(issueId > 0) {
			IssueListPartialDownloader.Magazine.Issue localIssue = GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine().getIssueByID(issueId);
			String publisherSite = localIssue.getPublicationURL();
			if(!publisherSite.startsWith("http://") && !publisherSite.startsWith("https://")) {
				publisherSite = "http://"+publisherSite;
			}
			try {
				Intent website = new Intent(Intent.ACTION_VIEW, Uri.parse(publisherSite));
				website.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivityForResult(website, 1);
			} catch (Exception e) {
				Log.e(activity.getClass().getName(), "Can't load page: \""+publisherSite+"\"");
			}
		}
	}
	
}
