package com.galtero.structure.links;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.galtero.ui.action.Action;

/**
 * Represents an e-mail link; its URL is the address.
 *
 */
public class EmailLink extends Link {

	private static final String LOG_TAG = "EmailLink";

	/**
	  Constructor sets the type to the e-mail link type.

	  @param issueId  Id of issue
	  @param pageId   Id of page
	 */
	public EmailLink(int issueId, int pageId) {
		super(issueId, pageId, 3);
	}

	public Link copy() {
		EmailLink ret = new EmailLink(-1, -1);
		copyBaseFields(ret);
		return ret;
	}

	public void action(Context context) {
		// A null URL gives just "mailto:". The case-insensitive check keeps "MAILTO:a@b" from
		// getting a second prefix.
		String address = url == null ? "" : url.trim();
		if (!address.toLowerCase().startsWith("mailto:"))
			address = "mailto:" + address;
		// SENDTO with a mailto URI is answered only by e-mail programs.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(address));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// With no e-mail program the tap only logs and nothing is shown.
			Log.e(LOG_TAG, "No e-mail program for " + address);
		}
	}

	/**
	  Get the default action.
	 */
	public Action getDefaultAction(Context activity) {
		return new Action(activity, this) {
			@Override
			public void action() {
				EmailLink.this.action(context);
			}
		};
	}
}
