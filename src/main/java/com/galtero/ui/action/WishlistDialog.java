/*
 * Shows the wishlist for an issue and page in a title-less dialog and can email it. init builds a
 * WishlistAdapter from issueId, pageId and the deletion callback, calls checkWishlistDB, and keeps
 * the adapter's rollover list. The email button turns that list into an HTML body, with one styled
 * block per item between a fixed header and footer, and offers it through a chooser for a mailto:
 * SENDTO intent. Back cancels the dialog and close dismisses it.
 */
package com.galtero.ui.action;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.GalneRen.GalneRen.R;
import com.galtero.GalteRoApplication;
import com.galtero.origin.Issue;
import com.galtero.structure.links.RolloverLink;
import com.galtero.ui.adapter.WishlistAdapter;

import java.util.ArrayList;

public class WishlistDialog extends Dialog {

	private static final String LOG_TAG = "WishlistDialog";

	private Context context;
	/**
	 * Read once at construction. It may be null, and both the email subject and the page-name
	 * lookup allow for that.
	 */
	private Issue issue = GalteRoApplication.getInstance().getCurrentIssue();
	
	private ImageView backButton;
	private ImageView closeButton;
	private ImageView emailButton;
	private RolloverDialog.OnWishlistItemDeletedListener callback;
	private Button removeItem;
	private ListView lv;
	private int issueId;
	private int pageId;

	private ArrayList<RolloverLink> rolloverList;
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cancel();
		}

	};

	private View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}

	};

	private View.OnClickListener emailListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			StringBuilder body_content_elements = new StringBuilder("");
			// A null list gives a body with only the header and footer.
			if(rolloverList != null) {
				for(RolloverLink rl : rolloverList) {
					body_content_elements.append( new BodyContentElement(rl).toString() );
				}
			}
			String body = body_header + body_content_elements + body_end;
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
			emailIntent.setType("text/html");
			String data = "mailto:";
			// Html.fromHtml turns the markup into styled text for the mail body, so only the
			// formatting it supports survives.
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
			// Without a current issue, the subject falls back to the publication name of the
			// magazine held by the issue list downloader.
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, issue != null ? issue.getPublicationName()
					: GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine().getPublicationName());
			emailIntent.setData(Uri.parse(data));
			
			context.startActivity(Intent.createChooser(emailIntent, "Send email"));

		}

	};
	

	private String body_header = "<html><!-- logo --><h2 style=\"font-family:20px; display:block; margin:0px; padding:10px 0px;\">Wishlist</h2>";
	private String body_end = "</div></body></html>";
	
	/**
	 * The first two constructors leave issueId and pageId at 0 and callback null before init
	 * builds the adapter.
	 */
	public WishlistDialog(Context context) {
		super(context);
		this.context = context;
		init();
	}

	
	public WishlistDialog(Context context, RolloverLink rollover){
		super(context);
		this.context = context;
		init();
	}
	
	/**
	 * Fields are assigned before init because init passes them straight to the adapter.
	 */
	public WishlistDialog(Context context, int issueId, int pageId, RolloverDialog.OnWishlistItemDeletedListener callback) {
		super(context);
		this.callback = callback;
		this.context = context;
		this.issueId = issueId;
		this.pageId = pageId;
		init();
	}

	private class BodyContentElement {
		String body_content_element;
		
		BodyContentElement(RolloverLink rollover){
			String description;
			// A missing description is replaced by the literal QWERTY.
			if(rollover.getRolloverDescription() == null) description = "QWERTY";
			else description = rollover.getRolloverDescription();
			String pageName = "";
			// Resolves page id to index, index to page, then page to name. Any failure, such as a
			// null issue or an unknown page id, leaves the name empty.
			try {
				pageName = issue.getPageAt(issue.getIndexByPageId(rollover.getPageId())).getPageName();
			} catch(Exception ex) {
				
			}
			body_content_element = "<div style=\"background-color:#e6e6e6; display:block; height:auto; width:600px; padding:10px 15px; border:1px solid #c5c5c5; background: -moz-linear-gradient(top,#fefefe,#e6e6e6); background: -webkit-gradient(linear,left top, left bottom,from(#fefefe),to(#e6e6e6)); filter: progid:DXImageTransform.Microsoft.gradient(GradientType=0,startColorstr=#fffefefe, endColorstr=#ffe6e6e6); background-image: -o-linear-gradient(rgb(254,254,254),rgb(230,230,230));\">" +
					"<div style=\"width:10px; float:left;\">&nbsp;</div>" +
					"<div style=\"float:left;\"><h3 style=\"font-size:14px; margin:0px;padding-bottom:3px;\">"+ rollover.getTitle() +"</h3>" +
					"<div style=\"padding-bottom:8px;\">" + description + "</div>" + 
					"               Price: " + rollover.getPrice() + 
					"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;               " + pageName + "</div>" +
					"<br style=\"clear:both\" /></div>";
		}

		@Override
		public String toString(){
			return body_content_element;
		}
		
	}
	

	private void init() {
		// Must precede setContentView, which fixes the window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wishlist_dialog);
		
		lv = (ListView) findViewById(R.id.rollover_wishlist_list);
		WishlistAdapter adapter = new WishlistAdapter(context, issueId, pageId, callback);
		// The list is fetched after checkWishlistDB, and this reference is what the email button
		// reads later.
		adapter.checkWishlistDB();
		rolloverList = adapter.getRolloverList();
		lv.setAdapter(adapter);
		
		backButton = (ImageView) findViewById(R.id.wishlist_back_button);
		backButton.setOnClickListener(backListener);

		closeButton = (ImageView) findViewById(R.id.wishlist_delete_button);
		closeButton.setOnClickListener(closeListener);
		
		emailButton = (ImageView) findViewById(R.id.wishlist_email_button);
		emailButton.setOnClickListener(emailListener);
	}
}
